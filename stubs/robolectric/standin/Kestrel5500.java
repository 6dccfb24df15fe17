// Stand-in, not product code: a Kestrel 5500 weather meter in the air, replacing the real meter's
// Bluetooth LE side. It advertises its sensor service, and over GATT serves the 12-byte sensor
// measurements packet (read and notified) and the standard battery level, from readings the
// example or a test sets.
package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Way in: {@code appear(address, name)}, then {@code reading(address, windMs, windDeg,
 * temperatureC, humidityPct, pressureMb)} (null = the sensor gives no reading, sent as the
 * meter's missing-value marker) and {@code battery(address, percent)}.
 */
public class Kestrel5500 extends BlePeripheral {

  static final UUID SERVICE = UUID.fromString("03290000-eab4-dea1-b24e-44ec023874db");
  static final UUID MEASUREMENTS = UUID.fromString("03290310-eab4-dea1-b24e-44ec023874db");
  static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
  static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

  /** Missing-value markers: 0xFFFF in the unsigned fields, 0x8001 in the signed temperature. */
  private static final int NO_VALUE = 0xFFFF;
  private static final int NO_TEMPERATURE = 0x8001;

  private Double mWindMs;
  private Double mWindDeg;
  private Double mTemperatureC;
  private Double mHumidityPct;
  private Double mPressureMb;
  private int mBattery = 100;

  public Kestrel5500(String address, String name) {
    super(address, name, concat(ad(AD_FLAGS, new byte[] {0x06}), ad(AD_UUIDS_128, le128(SERVICE)),
        ad(AD_NAME, name.getBytes())));
  }

  /** Brings a meter with that address into the air (the one already there, if any). */
  public static Kestrel5500 appear(String address, String name) {
    BlePeripheral device = find(address);
    Kestrel5500 meter = device instanceof Kestrel5500 ? (Kestrel5500) device : new Kestrel5500(address, name);
    meter.appear();
    return meter;
  }

  /** A new measurement; returns how many connections were notified of it. */
  public static int reading(String address, Double windMs, Double windDeg, Double temperatureC, Double humidityPct,
                            Double pressureMb) {
    Kestrel5500 meter = (Kestrel5500) find(address);
    meter.mWindMs = windMs;
    meter.mWindDeg = windDeg;
    meter.mTemperatureC = temperatureC;
    meter.mHumidityPct = humidityPct;
    meter.mPressureMb = pressureMb;
    return meter.notify(MEASUREMENTS, meter.packet());
  }

  public static void battery(String address, int percent) {
    ((Kestrel5500) find(address)).mBattery = percent;
  }

  /** The measurements packet: little-endian 16-bit fields (see KestrelLink.emitData). */
  byte[] packet() {
    byte[] p = new byte[12];
    put(p, 0, scaled(mWindMs, 0.001, NO_VALUE));
    put(p, 2, scaled(mTemperatureC, 0.01, NO_TEMPERATURE));
    put(p, 4, NO_VALUE); // a field the app does not read
    put(p, 6, scaled(mHumidityPct, 0.01, NO_VALUE));
    put(p, 8, scaled(mPressureMb, 0.1, NO_VALUE));
    put(p, 10, scaled(mWindDeg, 1, NO_VALUE));
    return p;
  }

  private static int scaled(Double value, double unit, int missing) {
    return value == null ? missing : (int) Math.round(value / unit);
  }

  private static void put(byte[] p, int offset, int value) {
    p[offset] = (byte) value;
    p[offset + 1] = (byte) (value >> 8);
  }

  @Override
  protected List<BluetoothGattService> services() {
    return Arrays.asList(
        service(SERVICE, characteristic(MEASUREMENTS,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY)),
        service(BATTERY_SERVICE, characteristic(BATTERY_LEVEL,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
  }

  @Override
  protected byte[] onRead(BluetoothGattCharacteristic characteristic) {
    if (characteristic.getUuid().equals(MEASUREMENTS)) {
      return packet();
    }
    if (characteristic.getUuid().equals(BATTERY_LEVEL)) {
      return new byte[] {(byte) mBattery};
    }
    return null;
  }
}
