// Stand-in, not product code: a laser range finder in the air, replacing the real device's
// Bluetooth LE side (advertising, Device Information service, the LRI service the Razor module
// talks to). It accepts the unlock write, serves its firmware revision (a C string), sends readings and
// settings in the packet layouts of src/main/c/razor.c when told to, records what the app writes,
// acts on the app's commands in the layouts razor.c gives and answers a firmware update from the
// lines it receives.
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Way in (address first): {@code appear(address, name)}; readings in the device's current units
 * (null = no reading): {@code distance}, {@code hiAccDistance}, {@code enviro}; settings:
 * {@code units(address, range, temperature, pressure, windSpeed)} (unit codes of razor.c),
 * {@code userSettings}, {@code mode}, {@code calibration}, {@code connectTarget},
 * {@code selectProfile}; {@code written(address)} lists the app's writes as hex;
 * {@code state(address)} what the device keeps; {@code refuseUpdate(address, atInit, atFinish)}
 * makes it answer an update's sequence init or finish with error status 1.
 *
 * <p>Unlock, whatever it holds: the first write of a connection; the firmware unlock (a write
 * with no packet header, shorter than two bytes) is taken too. The app's commands: an info
 * request {0x80, 4} is answered with the mode, unit settings, user settings and, once per
 * connection and change, the connect target; ballistic settings (0x1A) and user settings (0xF2) are kept; unit settings
 * (0xF1) are kept (a code 0 leaves that unit as it is) and reported back, and set the units of
 * the readings (range settings code 4 reads as meters, 5 as yards); a calibration request (0xDF)
 * is followed by calibration packets up to 100 %; a connect-target write (0xF4) connects or drops
 * the named meter and reports the target (a name too long for a notification is cut, with no
 * terminator). Update: the begin request {0xFE, 4, 0x80} is answered
 * with sequence init; each line of firmware data packets ({0xFE, 4, seq, data...}, seq from 0
 * within a line) once the app pauses, status 0 when the sequence numbers ran without a gap, 1
 * otherwise; after a line, {0xFE, 4, 0x90, version} (int, little-endian, 2031 = "2.0.3.1") with
 * sequence finished. A measure packet {0xB0, 4} fires at the current target.
 */
public class RangeFinder extends BlePeripheral {

  static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
  static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
  static final UUID LRI = UUID.fromString("5c3a0001-8f2e-4b7a-9d61-2a7c4e1b0d10");
  static final UUID LRI_READ = UUID.fromString("5c3a0002-8f2e-4b7a-9d61-2a7c4e1b0d10");
  static final UUID LRI_WRITE = UUID.fromString("5c3a0003-8f2e-4b7a-9d61-2a7c4e1b0d10");

  private static final int FORMAT = 4;
  private static final int FIRMWARE = 0xFE;
  private static final int LINE_PAUSE_MS = 50;

  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private final List<byte[]> mWritten = new ArrayList<>();
  private String mRevision = "2.0.3.1";
  private boolean mUnlocked;
  // range, inclination, azimuth, latitude, longitude, temperature, pressure, humidity, wind,
  // direction, drop-table output: the unit-settings packet's bytes 2 to 12
  private final byte[] mUnits = {1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 0};
  private final boolean[] mBallistic = new boolean[3];
  private int mMode;
  private int mSleepDelay;
  private String mMeter;
  private boolean mTargetReported;
  private boolean mRefuseInit;
  private boolean mRefuseFinish;
  private Double[] mTarget = new Double[3];
  private byte[] mLastSent = {(byte) 0x80, FORMAT, 0};
  private boolean mUpdating;
  private int mLines;
  private int mNextSeq;
  private boolean mLineOk;
  private int mLineGeneration;

  public RangeFinder(String address, String name) {
    super(address, name, concat(ad(AD_FLAGS, new byte[] {0x06}), ad(AD_UUIDS_128, le128(LRI)),
        ad(AD_NAME, name.getBytes(StandardCharsets.US_ASCII))));
  }

  /** Brings a range finder with that address into the air (the one already there, if any). */
  public static RangeFinder appear(String address, String name) {
    BlePeripheral device = find(address);
    RangeFinder finder = device instanceof RangeFinder ? (RangeFinder) device : new RangeFinder(address, name);
    finder.appear();
    return finder;
  }

  private static RangeFinder at(String address) {
    return (RangeFinder) find(address);
  }

  /** The app's writes so far, oldest first, as hex. */
  public static List<String> written(String address) {
    List<String> hex = new ArrayList<>();
    for (byte[] packet : at(address).mWritten) {
      StringBuilder s = new StringBuilder();
      for (byte b : packet) {
        s.append(String.format("%02X", b & 0xFF));
      }
      hex.add(s.toString());
    }
    return hex;
  }

  /** The raw writes, for tests. */
  public List<byte[]> writes() {
    return mWritten;
  }

  public String revision() {
    return mRevision;
  }

  /** Ranges a target (range in the range units, angles in degrees) and sends the distance vector. */
  public static int distance(String address, Double range, Double inclinationDeg, Double azimuthDeg) {
    RangeFinder finder = at(address);
    finder.mTarget = new Double[] {range, inclinationDeg, azimuthDeg};
    return finder.send(finder.distancePacket());
  }

  public static int hiAccDistance(String address, Double range, Double inclinationDeg, Double azimuthDeg) {
    RangeFinder finder = at(address);
    ByteBuffer p = packet(18, 0x06);
    floatReading(p, range, finder.rangeUnits());
    floatReading(p, inclinationDeg, 1);
    floatReading(p, azimuthDeg, 1);
    return finder.send(p.array());
  }

  /** Weather readings in the device's temperature, pressure and wind units; direction in degrees. */
  public static int enviro(String address, Double temperature, Double pressure, Double humidityPct,
                           Double windSpeed, Double windDirDeg) {
    RangeFinder finder = at(address);
    ByteBuffer p = packet(17, 0x0A);
    shortReading(p, temperature, finder.mUnits[5], true);
    shortReading(p, pressure, finder.mUnits[6], false);
    shortReading(p, humidityPct, 1, false);
    shortReading(p, windSpeed, finder.mUnits[8], false);
    shortReading(p, windDirDeg, 1, false);
    return finder.send(p.array());
  }

  /** Switches the device's units and sends its unit settings. */
  public static int units(String address, int range, int temperature, int pressure, int windSpeed) {
    RangeFinder finder = at(address);
    finder.mUnits[0] = (byte) range;
    finder.mUnits[5] = (byte) temperature;
    finder.mUnits[6] = (byte) pressure;
    finder.mUnits[8] = (byte) windSpeed;
    return finder.send(finder.unitsPacket());
  }

  public static int userSettings(String address, int sleepDelay) {
    RangeFinder finder = at(address);
    finder.mSleepDelay = sleepDelay;
    return finder.send(finder.userSettingsPacket());
  }

  public static int mode(String address, int mode) {
    RangeFinder finder = at(address);
    finder.mMode = mode;
    return finder.send(finder.modePacket());
  }

  public static int calibration(String address, int healthPct) {
    return at(address).send(packet(5, 0xDF).put((byte) 0x80).put((byte) 1).put((byte) healthPct).array());
  }

  /** The meter the device paired with, by name. */
  public static int connectTarget(String address, String meterName) {
    RangeFinder finder = at(address);
    finder.mMeter = meterName;
    return finder.reportTarget();
  }

  /** What the device keeps: its connected meter, ballistic flags, unit codes, mode, sleep delay. */
  public static Map<String, Object> state(String address) {
    RangeFinder finder = at(address);
    Map<String, Object> state = new LinkedHashMap<>();
    state.put("target", finder.mMeter);
    state.put("coriolis", finder.mBallistic[0]);
    state.put("crossWindJump", finder.mBallistic[1]);
    state.put("spinDrift", finder.mBallistic[2]);
    state.put("units", Arrays.toString(finder.mUnits));
    state.put("mode", finder.mMode);
    state.put("sleepDelay", finder.mSleepDelay);
    return state;
  }

  /** Whether the device answers an update's sequence init, or its finish, with an error. */
  public static void refuseUpdate(String address, boolean atInit, boolean atFinish) {
    RangeFinder finder = at(address);
    finder.mRefuseInit = atInit;
    finder.mRefuseFinish = atFinish;
  }

  /** The user picked a profile on the device. */
  public static int selectProfile(String address, int profileId) {
    return at(address).send(packet(4, 0x18).put((byte) profileId).put((byte) 0xFC).array());
  }

  // ---- Packets ----

  private static ByteBuffer packet(int length, int type) {
    return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).put((byte) type).put((byte) FORMAT);
  }

  private static byte unitPrec(int units, int precision) {
    return (byte) ((precision << 4) | (units & 0x0F));
  }

  /** Units byte and float; a missing reading has units 0. */
  private static void floatReading(ByteBuffer p, Double value, int units) {
    p.put(unitPrec(value == null ? 0 : units, 0)).putFloat(value == null ? 0f : value.floatValue());
  }

  /** Units-and-precision byte and a 16-bit value, at the finest precision (down to 0.01) that fits. */
  private static void shortReading(ByteBuffer p, Double value, int units, boolean signed) {
    if (value == null) {
      p.put(unitPrec(0, 0)).putShort((short) 0);
      return;
    }
    int precision = -2;
    long raw = Math.round(value * 100);
    long max = signed ? Short.MAX_VALUE : 0xFFFF;
    long min = signed ? Short.MIN_VALUE : 0;
    while (precision < 0 && (raw > max || raw < min)) {
      precision++;
      raw = Math.round(value * Math.pow(10, -precision));
    }
    p.put(unitPrec(units, precision)).putShort((short) Math.max(min, Math.min(max, raw)));
  }

  private int rangeUnits() {
    return mUnits[0] == 4 ? 1 : mUnits[0] == 5 ? 2 : mUnits[0];
  }

  private byte[] modePacket() {
    return packet(3, 0x80).put((byte) mMode).array();
  }

  private byte[] unitsPacket() {
    return packet(15, 0xF1).put(mUnits).array();
  }

  private byte[] userSettingsPacket() {
    return packet(4, 0xF2).putShort((short) mSleepDelay).array();
  }

  /** The connected meter (byte 3: 0) or none (1). */
  private int reportTarget() {
    mTargetReported = true;
    byte[] name = mMeter == null ? new byte[0] : mMeter.getBytes(StandardCharsets.US_ASCII);
    return send(packet(5 + name.length, 0xF4).put((byte) 0).put((byte) (mMeter == null ? 1 : 0)).put(name).array());
  }

  private byte[] distancePacket() {
    ByteBuffer p = packet(13, 0x05);
    floatReading(p, mTarget[0], rangeUnits());
    shortReading(p, mTarget[1], 1, true);
    shortReading(p, mTarget[2], 1, false);
    return p.array();
  }

  /** A notification carries at most 20 bytes (the default MTU of 23, less 3): a longer packet is cut. */
  private int send(byte[] packet) {
    packet = Arrays.copyOf(packet, Math.min(packet.length, 20));
    mLastSent = packet;
    return notify(LRI_READ, packet);
  }

  // ---- GATT ----

  @Override
  protected List<BluetoothGattService> services() {
    return Arrays.asList(
        service(DEVICE_INFORMATION, characteristic(FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ)),
        service(LRI,
            characteristic(LRI_READ, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE),
            characteristic(LRI_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE)));
  }

  @Override
  protected void onConnected() {
    mUnlocked = false;
    mUpdating = false;
    mTargetReported = false;
  }

  @Override
  protected byte[] onRead(BluetoothGattCharacteristic characteristic) {
    if (characteristic.getUuid().equals(FIRMWARE_REVISION)) {
      return (mRevision + "\0").getBytes(StandardCharsets.US_ASCII); // a C string, with its terminator
    }
    if (characteristic.getUuid().equals(LRI_READ)) {
      return mLastSent;
    }
    return null;
  }

  @Override
  protected int onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
    if (!characteristic.getUuid().equals(LRI_WRITE)) {
      return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
    }
    mWritten.add(value);
    if (!mUnlocked || value.length < 2) {
      mUnlocked = true;
      return BluetoothGatt.GATT_SUCCESS;
    }
    switch (value[0] & 0xFF) {
      case 0x80:
        send(modePacket());
        send(unitsPacket());
        send(userSettingsPacket());
        if (mMeter != null && !mTargetReported) {
          reportTarget();
        }
        break;
      case 0x1A:
        for (int i = 0; i < mBallistic.length && i + 2 < value.length; i++) {
          mBallistic[i] = value[i + 2] != 0;
        }
        break;
      case 0xF1:
        for (int i = 0; i < mUnits.length && i + 2 < value.length; i++) {
          mUnits[i] = value[i + 2] != 0 ? value[i + 2] : mUnits[i];
        }
        send(unitsPacket());
        break;
      case 0xF2:
        mSleepDelay = value.length > 3 ? ByteBuffer.wrap(value, 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() : mSleepDelay;
        break;
      case 0xDF:
        for (int health = 25; health <= 100; health += 25) {
          final byte[] packet = packet(5, 0xDF).put((byte) 0x80).put((byte) 1).put((byte) health).array();
          mHandler.postDelayed(() -> {
            if (isConnected()) {
              send(packet);
            }
          }, health * 10L);
        }
        break;
      case 0xF4:
        int end = 4;
        while (end < value.length && value[end] != 0) {
          end++;
        }
        String name = new String(value, 4, Math.max(0, end - 4), StandardCharsets.US_ASCII);
        if (value.length > 3 && value[3] == 0) {
          mMeter = name;
        } else if (name.isEmpty() || name.equals(mMeter)) {
          mMeter = null;
        }
        reportTarget();
        break;
      case FIRMWARE:
        firmware(value);
        break;
      case 0xB0:
        send(distancePacket());
        break;
    }
    return BluetoothGatt.GATT_SUCCESS;
  }

  private void firmware(byte[] value) {
    if (value.length == 3 && value[2] == (byte) 0x80) {
      mUpdating = !mRefuseInit;
      mLines = 0;
      startLine();
      send(new byte[] {(byte) FIRMWARE, FORMAT, (byte) 0x80, (byte) (mRefuseInit ? 1 : 0)});
    } else if (mUpdating && mLines > 0 && mNextSeq == 0 && value.length == 7 && value[2] == (byte) 0x90) {
      mUpdating = false;
      if (!mRefuseFinish) {
        mRevision = dotted(ByteBuffer.wrap(value, 3, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
      }
      send(new byte[] {(byte) FIRMWARE, FORMAT, (byte) 0x90, (byte) (mRefuseFinish ? 1 : 0)});
    } else if (mUpdating && value.length > 3) {
      mLineOk &= (value[2] & 0xFF) == mNextSeq++;
      final int generation = ++mLineGeneration;
      mHandler.postDelayed(() -> {
        if (generation == mLineGeneration && isConnected()) {
          send(new byte[] {(byte) FIRMWARE, FORMAT, 0x20, (byte) (mLineOk ? 0 : 1)});
          mLines++;
          startLine();
        }
      }, LINE_PAUSE_MS);
    }
  }

  private void startLine() {
    mNextSeq = 0;
    mLineOk = true;
  }

  /** 2031 -> "2.0.3.1": one digit per part, as the app counts versions. */
  private static String dotted(int version) {
    return String.join(".", Integer.toString(version).split(""));
  }
}
