/*
 * Tests Filesystem's saveSvgToPng and shareCsv under Robolectric. setUp installs
 * MediaStoreProvider over a fresh temporary folder, so a saved picture becomes one row whose DATA
 * column names a real file that BitmapFactory can decode. shareCsv is checked through the chooser
 * the host activity started, and by reading the shared URI back through the content resolver. Both
 * methods settle a ReactHost.Call, rejecting on bad drawings or when there is no activity.
 */
package com.pribeza.ballisticsarc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class FilesystemTest {
  /**
   * The drawing is 40 by 20 px with only the left 20 px square red, so x 10 must be red and x 30
   * transparent: this checks the size and that no background is painted.
   */
  private static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' width='40' height='20'>"
      + "<rect width='20' height='20' fill='#ff0000'/></svg>";

  @Rule public TemporaryFolder mFolder = new TemporaryFolder();

  @Before
  public void setUp() {
    MediaStoreProvider.install(mFolder.getRoot().getPath());
  }

  @Test
  public void saveSvgToPngPutsTheDrawingIntoThePicturesFolder() {
    ReactHost host = new ReactHost();
    ReactHost.Call call = new ReactHost.Call();
    host.<Filesystem>module("Filesystem").saveSvgToPng("target", SVG, call);

    // Resolves with the top folder only; the row's relative path adds a subfolder under it.
    assertEquals("resolved Pictures", call.toString());
    List<ContentValues> rows = MediaStoreProvider.rows();
    assertEquals(1, rows.size());
    ContentValues row = rows.get(0);
    assertEquals("target.png", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("Pictures/PribeZa", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals("image/png", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    // IS_PENDING is back at 0, meaning the row was published after the write.
    assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    Bitmap png = BitmapFactory.decodeFile(row.getAsString(MediaStore.MediaColumns.DATA));
    assertEquals(40, png.getWidth());
    assertEquals(20, png.getHeight());
    assertEquals(Color.RED, png.getPixel(10, 10));
    assertEquals(Color.TRANSPARENT, png.getPixel(30, 10));
  }

  @Test
  public void saveSvgToPngRejectsMalformedOrEmptyDrawings() {
    ReactHost host = new ReactHost();
    Filesystem filesystem = host.module("Filesystem");
    // An unclosed tag and a zero-size drawing must both reject, settled but unresolved, and leave
    // no row.
    for (String svg : new String[] {"<svg", "<svg xmlns='http://www.w3.org/2000/svg' width='0' height='0'/>"}) {
      ReactHost.Call call = new ReactHost.Call();
      filesystem.saveSvgToPng("bad", svg, call);
      assertTrue(svg, call.settled && !call.resolved);
    }
    assertTrue(MediaStoreProvider.rows().isEmpty());
  }

  @Test
  public void shareCsvOffersTheFileThroughTheFileProvider() throws Exception {
    ReactHost host = new ReactHost();
    ReactHost.Call call = new ReactHost.Call();
    host.<Filesystem>module("Filesystem").shareCsv("shots", "range,drop\n100,0.2\n", call);

    assertEquals("resolved 0", call.toString());
    Intent chooser = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/csv", send.getType());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The file is named after the first argument plus ".csv" and is served under the provider's
    // csv path.
    assertEquals("content://com.pribeza.ballisticsarc.fileprovider/csv/shots.csv", uri.toString());
    byte[] bytes;
    try (InputStream in = host.context.getContentResolver().openInputStream(uri)) {
      bytes = in.readAllBytes();
    }
    byte[] csv = "range,drop\n100,0.2\n".getBytes(StandardCharsets.UTF_8);
    // Expected bytes are the UTF-8 byte order mark EF BB BF followed by the CSV text unchanged.
    byte[] expected = new byte[csv.length + 3];
    expected[0] = (byte) 0xEF;
    expected[1] = (byte) 0xBB;
    expected[2] = (byte) 0xBF;
    System.arraycopy(csv, 0, expected, 3, csv.length);
    assertArrayEquals(expected, bytes);
  }

  @Test
  public void shareCsvRejectsWithoutAnActivity() {
    ReactHost host = new ReactHost();
    // After destroy the host has no activity, so shareCsv must settle by rejecting instead of
    // starting a chooser.
    host.destroy();
    ReactHost.Call call = new ReactHost.Call();
    host.<Filesystem>module("Filesystem").shareCsv("shots", "a,b\n", call);
    assertTrue(call.settled);
    assertFalse(call.resolved);
  }
}
