// Stand-in, not product code: a Kestrel Drop weather logger in the air, replacing the real
// logger's Bluetooth LE side. It advertises its service, and over GATT serves the temperature,
// humidity and pressure characteristics (3-byte values, read and notified) and the standard
// battery level, from readings the example or a test sets.
package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Way in: {@code appear(address, name)}, then {@code reading(address, temperatureC, humidityPct,
 * pressureMb)} (null = no reading from that sensor) and {@code battery(address, percent)}. A raw
 * value of any length goes out through {@code notify(uuid, bytes)}.
 */
public class KestrelDrop extends BlePeripheral {

  static final UUID SERVICE = UUID.fromString("12630000-cc25-497d-9854-9b6c02c77054");
  static final UUID TEMPERATURE = UUID.fromString("12630001-cc25-497d-9854-9b6c02c77054");
  static final UUID HUMIDITY = UUID.fromString("12630002-cc25-497d-9854-9b6c02c77054");
  static final UUID PRESSURE = UUID.fromString("12630007-cc25-497d-9854-9b6c02c77054");

  /** First byte of a value: its low three bits set when the sensor has a reading. */
  private static final int VALID = 0x07;

  private Double mTemperatureC;
  private Double mHumidityPct;
  private Double mPressureMb;
  private int mBattery = 100;

  public KestrelDrop(String address, String name) {
    super(address, name, concat(ad(AD_FLAGS, new byte[] {0x06}), ad(AD_UUIDS_128, le128(SERVICE)),
        ad(AD_NAME, name.getBytes())));
  }

  /** Brings a logger with that address into the air (the one already there, if any). */
  public static KestrelDrop appear(String address, String name) {
    BlePeripheral device = find(address);
    KestrelDrop drop = device instanceof KestrelDrop ? (KestrelDrop) device : new KestrelDrop(address, name);
    drop.appear();
    return drop;
  }

  /** New readings, each notified on its own characteristic; returns the notifications sent. */
  public static int reading(String address, Double temperatureC, Double humidityPct, Double pressureMb) {
    KestrelDrop drop = (KestrelDrop) find(address);
    drop.mTemperatureC = temperatureC;
    drop.mHumidityPct = humidityPct;
    drop.mPressureMb = pressureMb;
    return drop.notify(TEMPERATURE, drop.value(TEMPERATURE)) + drop.notify(HUMIDITY, drop.value(HUMIDITY))
        + drop.notify(PRESSURE, drop.value(PRESSURE));
  }

  public static void battery(String address, int percent) {
    ((KestrelDrop) find(address)).mBattery = percent;
  }

  /** Flags byte, then the reading as a little-endian 16-bit number: 0.01 C, 0.01 %, 0.1 mb. */
  byte[] value(UUID characteristic) {
    Double reading = characteristic.equals(TEMPERATURE) ? mTemperatureC
        : characteristic.equals(HUMIDITY) ? mHumidityPct : mPressureMb;
    if (reading == null) {
      return new byte[3];
    }
    int raw = (int) Math.round(reading / (characteristic.equals(PRESSURE) ? 0.1 : 0.01));
    return new byte[] {VALID, (byte) raw, (byte) (raw >> 8)};
  }

  @Override
  protected List<BluetoothGattService> services() {
    int readNotify = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    return Arrays.asList(
        service(SERVICE, characteristic(TEMPERATURE, readNotify), characteristic(HUMIDITY, readNotify),
            characteristic(PRESSURE, readNotify)),
        service(Kestrel5500.BATTERY_SERVICE, characteristic(Kestrel5500.BATTERY_LEVEL, readNotify)));
  }

  @Override
  protected byte[] onRead(BluetoothGattCharacteristic characteristic) {
    UUID uuid = characteristic.getUuid();
    if (uuid.equals(TEMPERATURE) || uuid.equals(HUMIDITY) || uuid.equals(PRESSURE)) {
      return value(uuid);
    }
    if (uuid.equals(Kestrel5500.BATTERY_LEVEL)) {
      return new byte[] {(byte) mBattery};
    }
    return null;
  }
}
