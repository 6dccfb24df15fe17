// Stand-in for a device: the NFC e-paper card that EDopeDisplay draws on (and the phone's NFC
// reader it is held to). It answers the FeliCa frames of SmartTagCore's card-side command layout
// (see its header comment) as a card of product type 20 (200x96), 27 (264x176) or 29 (300x200):
// status with a busy flag that stays set for a moment after each command, battery and firmware
// version; 1024 bytes of user data; an image buffer shown into the panel; four stored layouts;
// clear. After every change of the panel it saves the panel as a PNG (image() gives the path). It
// leaves the field once it has answered a Polling frame (the user takes the card away after the
// release poll). It is handed to the app as Android hands a tag: an android.nfc.Tag with NfcF
// tech (IDm, PMm, system code) whose tag service routes connect, close and transceive here.
// Ways in: reader (the phone's NFC), place/placeForeign (the intent Android builds for a card
// held to the phone), tap/tapForeign (place, then deliver the intent to the activity holding
// foreground dispatch, as Android does, only while it is on: see ShadowNfcDispatch), intent, image.
package standin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcF;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class EDopeCard extends INfcTag.Default {
  private static final int SYSTEM_CODE = 0x8E30;
  private static final int USER_BLOCKS = 64;
  private static final int IMAGE_BLOCKS = 475;
  private static final int LAYOUTS = 4;
  private static final long BUSY_FULL_MS = 300;
  private static final long BUSY_FAST_MS = 100;
  private static final long BUSY_OTHER_MS = 50;

  private static EDopeCard sCard;
  private static Intent sIntent;
  private static int sSerial;

  private final byte[] mIdm;
  private final byte[] mPmm = {0x00, (byte) 0xF1, 0x00, 0x00, 0x00, 0x01, 0x43, 0x00};
  private final int mSystemCode;
  private final int mType;
  private final int mWidth;
  private final int mHeight;
  private final byte[] mUserData = new byte[USER_BLOCKS * 16];
  private final byte[] mImage = new byte[IMAGE_BLOCKS * 16];
  private final boolean[][] mPanel;
  private final boolean[][][] mLayouts = new boolean[LAYOUTS][][];
  private final int mBattery = 0;
  private final int mVersion = 0x21;
  private int mLayout;
  private long mBusyUntil;
  private boolean mInField = true;
  private File mSaved;

  private EDopeCard(int type, int systemCode, byte[] userData) {
    mType = type;
    mSystemCode = systemCode;
    mWidth = type == 20 ? 200 : type == 27 ? 264 : 300;
    mHeight = type == 20 ? 96 : type == 27 ? 176 : 200;
    mPanel = new boolean[mHeight][mWidth];
    sSerial++;
    mIdm = new byte[] {0x03, (byte) type, 0x10, 0x20, 0x30, 0x40, (byte) (sSerial >> 8), (byte) sSerial};
    System.arraycopy(userData, 0, mUserData, 0, Math.min(userData.length, mUserData.length));
  }

  /** The phone's NFC: whether it has a reader, and whether the reader is switched on. */
  public static void reader(boolean present, boolean enabled) {
    ShadowNfcAdapter.setNfcHardwareExists(present);
    Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_NFC, present);
    if (present) {
      Shadows.shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(enabled);
    }
  }

  /**
   * A card of the product type (20, 27 or 29) whose user data holds text and a newline is held to
   * the phone; returns the tech-discovered intent Android builds for it.
   */
  public static Intent place(int productType, String userText) {
    byte[] text = (userText + "\n").getBytes(StandardCharsets.US_ASCII);
    return enter(new EDopeCard(productType, SYSTEM_CODE, text));
  }

  /** Another FeliCa card (for example a transit card with system code 3) is held to the phone. */
  public static Intent placeForeign(int systemCode) {
    return enter(new EDopeCard(0, systemCode, new byte[0]));
  }

  /**
   * place, then Android's part: the intent goes to the activity holding foreground dispatch for
   * NfcF tags. Returns what happened to it.
   */
  public static String tap(int productType, String userText) {
    return dispatch(place(productType, userText));
  }

  /** placeForeign, then Android's part as in tap. */
  public static String tapForeign(int systemCode) {
    return dispatch(placeForeign(systemCode));
  }

  /** The tech-discovered intent of the card placed last, or null. */
  public static Intent intent() {
    return sIntent;
  }

  /** The PNG of the last card's panel as last changed, or null. */
  public static String image() {
    return sCard != null && sCard.mSaved != null ? sCard.mSaved.getAbsolutePath() : null;
  }

  private static String dispatch(Intent tagIntent) {
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
    if (adapter == null || !adapter.isEnabled()) {
      return "the phone's NFC is off: card not seen";
    }
    ShadowNfcAdapter nfc = Shadows.shadowOf(adapter);
    Activity activity = nfc.getEnabledActivity();
    String[][] techs = nfc.getTechLists();
    if (activity == null || nfc.getIntent() == null || techs == null
        || !Arrays.asList(techs[0]).contains(NfcF.class.getName())) {
      return "no app holds foreground dispatch: card ignored";
    }
    Intent intent = new Intent(Shadows.shadowOf(nfc.getIntent()).getSavedIntent());
    intent.setAction(tagIntent.getAction());
    intent.putExtras(tagIntent);
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
    return "delivered to " + activity.getClass().getName();
  }

  private static Intent enter(EDopeCard card) {
    sCard = card;
    Bundle extras = new Bundle();
    extras.putByteArray(NfcF.EXTRA_SC, new byte[] {(byte) (card.mSystemCode >> 8), (byte) card.mSystemCode});
    extras.putByteArray(NfcF.EXTRA_PMM, card.mPmm);
    Tag tag = new Tag(card.mIdm, new int[] {TagTechnology.NFC_F}, new Bundle[] {extras}, sSerial, 0, card);
    Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
    intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
    intent.putExtra(NfcAdapter.EXTRA_ID, card.mIdm.clone());
    sIntent = intent;
    return intent;
  }

  // The tag service: what the phone's NFC controller does with this card.

  @Override public boolean isTagUpToDate(long cookie) { return true; }
  @Override public synchronized boolean isPresent(int handle) { return mInField; }
  @Override public synchronized int connect(int handle, int technology) {
    return mInField && technology == TagTechnology.NFC_F ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_DISCONNECT;
  }
  @Override public synchronized int reconnect(int handle) {
    return mInField ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_DISCONNECT;
  }
  @Override public int getMaxTransceiveLength(int technology) { return 255; }

  @Override
  public synchronized TransceiveResult transceive(int handle, byte[] data, boolean raw) {
    if (!mInField) {
      return new TransceiveResult(2, null);
    }
    if (data.length > 255) {
      return new TransceiveResult(3, null);
    }
    if (data.length < 2 || (data[0] & 0xFF) != data.length) {
      return new TransceiveResult(1, null);
    }
    if (data[1] == 0x00 && data.length == 6) {
      byte[] response = poll(data);
      return new TransceiveResult(response != null ? 0 : 1, response);
    }
    if (data.length < 14 || !Arrays.equals(Arrays.copyOfRange(data, 2, 10), mIdm)) {
      return new TransceiveResult(1, null); // a frame for another card: no answer
    }
    byte[] response = data[1] == 0x06 ? read(data) : data[1] == 0x08 ? write(data) : answer(data[1] + 1, 0xFF, 0xA1);
    return new TransceiveResult(0, response);
  }

  private byte[] poll(byte[] data) {
    int code = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
    if (code != mSystemCode && code != 0xFFFF) {
      return null; // polled for another system: no answer
    }
    byte[] response = new byte[18];
    response[0] = 18;
    response[1] = 0x01;
    System.arraycopy(mIdm, 0, response, 2, 8);
    System.arraycopy(mPmm, 0, response, 10, 8);
    mInField = false; // answered the release poll: the user takes the card away
    return response;
  }

  private byte[] read(byte[] data) {
    int service = service(data);
    int n = data[13] & 0xFF;
    if (data.length != 14 + 3 * n || n == 0 || n > 15) {
      return answer(0x07, 0xFF, 0xA2);
    }
    if (mType == 0) {
      return answer(0x07, 0xFF, 0xA6);
    }
    byte[] out = new byte[n * 16];
    for (int i = 0; i < n; i++) {
      int block = block(data, i);
      if (service == 0x100B && block == 0) {
        out[16 * i] = (byte) (busy() ? 1 : 0);
        out[16 * i + 1] = (byte) mBattery;
        out[16 * i + 2] = (byte) mVersion;
        out[16 * i + 3] = (byte) mLayout;
      } else if (service == 0x2009 && block < USER_BLOCKS) {
        System.arraycopy(mUserData, block * 16, out, 16 * i, 16);
      } else {
        return answer(0x07, 0xFF, service == 0x100B || service == 0x2009 ? 0xA8 : 0xA6);
      }
    }
    byte[] head = answer(0x07, 0, 0);
    byte[] response = Arrays.copyOf(head, head.length + 1 + out.length);
    response[0] = (byte) response.length;
    response[head.length] = (byte) n;
    System.arraycopy(out, 0, response, head.length + 1, out.length);
    return response;
  }

  private byte[] write(byte[] data) {
    int service = service(data);
    int n = data[13] & 0xFF;
    if (data.length != 14 + 19 * n || n == 0) {
      return answer(0x09, 0xFF, 0xA2);
    }
    if (mType == 0 || (service != 0x1049 && service != 0x2009 && service != 0x3009)) {
      return answer(0x09, 0xFF, 0xA6);
    }
    if (service != 0x2009 && busy()) {
      return answer(0x09, 0xFF, 0xC1);
    }
    int limit = service == 0x2009 ? USER_BLOCKS : service == 0x3009 ? IMAGE_BLOCKS : 1;
    for (int i = 0; i < n; i++) {
      if (block(data, i) >= limit) {
        return answer(0x09, 0xFF, 0xA8);
      }
    }
    for (int i = 0; i < n; i++) {
      byte[] block = Arrays.copyOfRange(data, 14 + 3 * n + 16 * i, 14 + 3 * n + 16 * (i + 1));
      if (service == 0x2009) {
        System.arraycopy(block, 0, mUserData, block(data, i) * 16, 16);
      } else if (service == 0x3009) {
        System.arraycopy(block, 0, mImage, block(data, i) * 16, 16);
      } else if (!command(block)) {
        return answer(0x09, 0xFF, 0xC2);
      }
    }
    return answer(0x09, 0, 0);
  }

  /** Runs a command block; false when the command or its parameters are not known. */
  private boolean command(byte[] b) {
    int op = b[0];
    if (op == 0x01) {
      int x = word(b, 1), y = word(b, 3), w = word(b, 5), h = word(b, 7);
      int stride = (w + 7) / 8;
      if (stride * h > mImage.length || (b[9] != 0 && b[9] != 1) || (b[10] != 0 && b[10] != 1)) {
        return false;
      }
      for (int py = 0; py < h && y + py < mHeight; py++) {
        for (int px = 0; px < w && x + px < mWidth; px++) {
          boolean black = (mImage[py * stride + px / 8] & (0x80 >> (px % 8))) != 0;
          mPanel[y + py][x + px] = black ^ (b[10] == 1);
        }
      }
      changed(b[9] == 0 ? BUSY_FULL_MS : BUSY_FAST_MS);
    } else if ((op == 0x02 || op == 0x03) && b[1] >= 0 && b[1] < LAYOUTS) {
      if (op == 0x03) {
        mLayouts[b[1]] = copy(mPanel);
        mBusyUntil = System.nanoTime() + BUSY_OTHER_MS * 1000000;
        return true;
      }
      boolean[][] layout = mLayouts[b[1]] != null ? mLayouts[b[1]] : new boolean[mHeight][mWidth];
      for (int r = 0; r < mHeight; r++) {
        mPanel[r] = layout[r].clone();
      }
      mLayout = b[1];
      changed(BUSY_FULL_MS);
    } else if (op == 0x04) {
      for (boolean[] row : mPanel) {
        Arrays.fill(row, false);
      }
      changed(BUSY_FULL_MS);
    } else {
      return false;
    }
    return true;
  }

  /** The panel changed: busy while it refreshes; saved as a PNG to be looked at. */
  private void changed(long busyMs) {
    mBusyUntil = System.nanoTime() + busyMs * 1000000;
    BufferedImage png = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_BYTE_BINARY);
    for (int r = 0; r < mHeight; r++) {
      for (int c = 0; c < mWidth; c++) {
        png.setRGB(c, r, mPanel[r][c] ? 0xFF000000 : 0xFFFFFFFF);
      }
    }
    File file = new File(System.getProperty("java.io.tmpdir"), "edope-card-" + mType + ".png");
    try {
      ImageIO.write(png, "png", file);
      mSaved = file;
    } catch (IOException e) {
      mSaved = null;
    }
  }

  private boolean busy() {
    return System.nanoTime() < mBusyUntil;
  }

  private byte[] answer(int code, int status1, int status2) {
    byte[] response = new byte[12];
    response[0] = 12;
    response[1] = (byte) code;
    System.arraycopy(mIdm, 0, response, 2, 8);
    response[10] = (byte) status1;
    response[11] = (byte) status2;
    return response;
  }

  private static int service(byte[] data) {
    return data[10] != 1 ? -1 : (data[11] & 0xFF) | (data[12] & 0xFF) << 8;
  }

  /** Block number i of the list: three-byte elements (0x00, number little-endian). */
  private static int block(byte[] data, int i) {
    return data[14 + 3 * i] != 0 ? Integer.MAX_VALUE : word(data, 15 + 3 * i);
  }

  private static int word(byte[] b, int at) {
    return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
  }

  private static boolean[][] copy(boolean[][] panel) {
    boolean[][] out = new boolean[panel.length][];
    for (int r = 0; r < panel.length; r++) {
      out[r] = panel[r].clone();
    }
    return out;
  }
}
