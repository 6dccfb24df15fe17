/*
 * Tests EDopeWriter, which draws a stage title and one line per target onto a card presented
 * through EDopeCard. EDopeCard.reader sets whether NFC is present and enabled before start() takes
 * the module from a fresh ReactHost and calls startListening with two targets. A card is then
 * tapped, or placed as a new intent, and settle() waits for edopeComplete. The module answers only
 * through host events: edopeInit and edopeComplete on success, and edopeError with a message
 * otherwise.
 */
package com.pribeza.ballisticsarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import standin.EDopeCard;

@RunWith(RobolectricTestRunner.class)
public class EDopeWriterTest {
  public static final String CODE = "8sdD7fGjksdI9avs56daSdVv";

  private ReactHost mHost;
  private EDopeWriter mWriter;

  private void start() {
    mHost = new ReactHost();
    mWriter = mHost.module("EDopeWriter");
    mWriter.startListening("Stage 1", JavaOnlyArray.of(
        JavaOnlyMap.of("name", "Steel", "distance", 300.0, "elevation", 2.5, "windage", -1.2),
        JavaOnlyMap.of("name", "Plate", "distance", 600.0, "elevation", -0.7, "windage", 0.4)),
        1, false, 0, true);
  }

  /** Lets the card session run until the module reports its end. */
  private void settle() {
    // Polls in 50 ms idle steps for at most ten seconds of wall time, so a session that never
    // completes fails the later assertions instead of hanging.
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end && mHost.events("edopeComplete").isEmpty()) {
      ReactHost.idleFor(50);
    }
  }

  /** Dark pixels of the card's image in a rectangle. */
  public static int dark(BufferedImage image, int x0, int y0, int x1, int y1) {
    // Counts pixels whose RGB is exactly black, with alpha ignored; x1 and y1 are exclusive.
    int n = 0;
    for (int y = y0; y < y1; y++) {
      for (int x = x0; x < x1; x++) {
        n += (image.getRGB(x, y) & 0xFFFFFF) == 0 ? 1 : 0;
      }
    }
    return n;
  }

  @Test
  public void tagIntentDrawsTitleAndOneLinePerTarget() throws Exception {
    EDopeCard.reader(true, true);
    start();
    // While the app is paused its dispatch is off: a card tapped then reaches nothing.
    mHost.pause();
    EDopeCard.tap(29, CODE);
    // Half a second while paused must yield no edope event.
    ReactHost.idleFor(500);
    assertTrue(names().isEmpty());
    mHost.resume();
    EDopeCard.tap(29, CODE);
    settle();
    assertEquals(mHost.events.toString(), Arrays.asList("edopeInit", "edopeComplete"), names());
    BufferedImage card = ImageIO.read(new File(EDopeCard.image()));
    assertEquals(300, card.getWidth());
    // Landscape rows are 27 px: title, a rule at y 31, then one row per target from y 32.
    assertTrue(dark(card, 6, 2, 200, 27) > 100);
    // The rule band is 188 px wide and 3 rows high, 564 pixels, so more than 300 dark pixels means
    // over half of it is drawn.
    assertTrue(dark(card, 6, 30, 194, 33) > 300);
    assertTrue(dark(card, 6, 34, 300, 58) > 100);
    assertTrue(dark(card, 6, 61, 300, 85) > 100);
    // Nothing is drawn below y 88: the two targets fill exactly two rows.
    assertEquals(0, dark(card, 0, 88, 300, 200));
  }

  @Test
  public void missingOrDisabledNfcIsReported() {
    // No NFC, then NFC present but off: each startListening reports its own error, and they arrive
    // in that order.
    EDopeCard.reader(false, false);
    start();
    EDopeCard.reader(true, false);
    mWriter.startListening("Stage 1", JavaOnlyArray.of(), 1, false, 0, true);
    assertEquals(Arrays.asList("Phone does not have NFC",
        "NFC not enabled, please enable NFC in phone settings"), mHost.events("edopeError"));
  }

  @Test
  public void otherTagsAreNotDrawnOn() {
    EDopeCard.reader(true, true);
    start();
    mHost.newIntent(EDopeCard.placeForeign(0x0003));
    ReactHost.idle();
    assertEquals(Arrays.asList("DRS E-Dope Card not found"), mHost.events("edopeError"));
    mHost.newIntent(EDopeCard.place(29, "another app's data"));
    settle();
    assertEquals("EDope Card not found", mHost.events("edopeError").get(1));
    assertNull(EDopeCard.image());
  }

  private java.util.List<String> names() {
    java.util.List<String> names = new java.util.ArrayList<>();
    for (ReactHost.Event event : mHost.events) {
      if (event.name.startsWith("edope")) {
        names.add(event.name);
      }
    }
    return names;
  }
}
