/*
 * Tests EDopeDisplay end to end against a simulated card reader and a placed card of product type
 * 29, the 300x200 card. Each test starts one session, waits for the listener to report success,
 * then reads the image the card received and checks which panel regions are dark. The setup order
 * matters: the reader is prepared, initialize must succeed, and only then is the target set.
 */
package com.jalsazo.edopesdk;

import static com.pribeza.ballisticsarc.EDopeWriterTest.CODE;
import static com.pribeza.ballisticsarc.EDopeWriterTest.dark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pribeza.ballisticsarc.ReactHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import standin.EDopeCard;

@RunWith(RobolectricTestRunner.class)
public class EDopeDisplayTest {
  /**
   * Filled by listener callbacks while the test's wait loop reads it, hence the synchronized list.
   */
  private final List<String> mCalls = Collections.synchronizedList(new ArrayList<>());
  private EDopeDisplay mDisplay;

  @Before
  public void holdCard() {
    // The reader must exist before initialize, which is asserted to succeed next.
    EDopeCard.reader(true, true);
    ReactHost host = new ReactHost();
    mDisplay = new EDopeDisplay(host.activity, new EDopeListener() {
      @Override public void onInit() { mCalls.add("init"); }
      @Override public void onError(String error) { mCalls.add("error " + error); }
      @Override public void onSuccess() { mCalls.add("success"); }
      @Override public void onProgress(int progress) { }
      @Override public void onStartProgress(int maxProgress) { }
    });
    assertEquals(EDopeDisplay.INIT_NFC_OK, mDisplay.initialize());
    mDisplay.setTarget(EDopeCard.place(29, CODE));
  }

  private BufferedImage cardAfterSession() throws Exception {
    // Waits at most 10 seconds, in 50 ms steps, for the success callback.
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end && !mCalls.contains("success")) {
      ReactHost.idleFor(50);
    }
    // Exact equality fails on any error callback, repeated call or wrong order.
    assertEquals(Arrays.asList("init", "success"), mCalls);
    return ImageIO.read(new File(EDopeCard.image()));
  }

  @Test
  public void stringTargetsDrawRowsAndNotesAtTheBottom() throws Exception {
    StringTarget target = StringTarget.fromJSON(new JSONObject("{name:'Steel',drop:'2.5',wind:'L1.2'}"));
    mDisplay.sendStringTargets("Stage 2", "Wind 5 mph~Temp 20", new ArrayList<>(List.of(target)), true, false);
    BufferedImage card = cardAfterSession();
    assertTrue(dark(card, 6, 2, 200, 27) > 100);
    assertTrue(dark(card, 6, 34, 300, 58) > 100);
    // With one target, the band between its row and the notes stays entirely white.
    assertEquals(0, dark(card, 0, 61, 300, 140));
    // Two note lines: y 142 and 169, 27 px each.
    assertTrue(dark(card, 6, 143, 300, 167) > 100);
    assertTrue(dark(card, 6, 170, 300, 196) > 100);
  }

  @Test
  public void doubleTargetsInPortraitRunDownThePanel() throws Exception {
    DoubleTarget target = DoubleTarget.fromJSON(new JSONObject("{name:'Plate',drop:3.25,wind:1.5,wind2:2.5,windDir:true}"));
    mDisplay.sendDoubleTargets("Stage 3", new ArrayList<>(List.of(target, target)), false, true);
    BufferedImage card = cardAfterSession();
    // Held in portrait: the page's y runs along the panel's x, its x up from the panel's bottom.
    assertTrue(dark(card, 1, 6, 21, 194) > 100);
    assertTrue(dark(card, 23, 8, 26, 192) > 300);
    assertTrue(dark(card, 26, 6, 45, 194) > 100);
    assertTrue(dark(card, 46, 6, 65, 194) > 100);
    // Panel x equals page y in the turned frame, so everything from panel x 68 on is page below y
    // 68, which two targets leave blank.
    assertEquals(0, dark(card, 68, 0, 300, 200));
  }
}
