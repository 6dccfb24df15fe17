/*
 * Tests KestrelLink's scan, connect, read and disconnect paths against BLE peripherals that
 * Kestrel5500 and KestrelDrop make appear at fixed addresses. setUp calls BlePeripheral.reset(),
 * turns the default adapter on and takes the module from a fresh ReactHost. Results come back as
 * host events: kestrelDeviceFound for each device found, kestrelStateChanged true or false for
 * each connection change, and kestrelValueChanged with a map of windSpeed, windDir, temperature,
 * humidity and pressure for each reading. Each action is followed by ReactHost.idle() or idleFor
 * before events are read, so queued Bluetooth work has run.
 */
package com.pribeza.ballisticsarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import standin.BlePeripheral;
import standin.Kestrel5500;
import standin.KestrelDrop;
import standin.PhoneSensors;

@RunWith(RobolectricTestRunner.class)
public class KestrelLinkTest {
  private static final String K5500 = "AA:BB:CC:DD:EE:01";
  private static final String DROP = "AA:BB:CC:DD:EE:02";
  /**
   * The characteristic a test notifies directly to push raw Drop temperature bytes.
   */
  private static final UUID DROP_TEMPERATURE = UUID.fromString("12630001-cc25-497d-9854-9b6c02c77054");

  private ReactHost host;
  private KestrelLink link;

  @Before
  public void setUp() {
    BlePeripheral.reset();
    bluetooth(true);
    host = new ReactHost();
    link = host.module("KestrelLink");
  }

  private static void bluetooth(boolean on) {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
  }

  private List<Object> values() {
    return host.events("kestrelValueChanged");
  }

  /**
   * Returns the latest value map; throws if none was sent.
   */
  private ReadableMap lastValue() {
    List<Object> values = values();
    return (ReadableMap) values.get(values.size() - 1);
  }

  private void connect(String address) {
    link.connect(address, "", new ReactHost.Call());
    ReactHost.idle();
  }

  /**
   * Returns the resolved battery level: "--" until it is read from a connected device and again
   * after stop, otherwise the number.
   */
  private Object battery() {
    ReactHost.Call call = new ReactHost.Call();
    link.getBatteryLevel(call);
    return call.value;
  }

  @Test
  public void startFindsThe5500AsType0AndTheDropAsType1() {
    Kestrel5500.appear(K5500, "K5500");
    KestrelDrop.appear(DROP, "Drop");
    link.start(false, new ReactHost.Call());
    ReactHost.idle();
    List<Object> found = host.events("kestrelDeviceFound");
    assertEquals(2, found.size());
    for (Object o : found) {
      ReadableMap m = (ReadableMap) o;
      assertEquals(m.getString("uuid").equals(K5500) ? 0 : 1, m.getInt("type"));
    }

    // Destroyed while scanning, then started again: the scan starts again.
    host.destroy();
    link.start(false, new ReactHost.Call());
    // After destroy the restart needs time: within 1.5 s of idle, more than the first two finds
    // must arrive.
    ReactHost.idleFor(1500);
    assertTrue(host.events("kestrelDeviceFound").size() > 2);
  }

  @Test
  public void connectReadsThe5500ThenFollowsItsNotificationsWithEitherCompass() {
    Kestrel5500.appear(K5500, "K5500");
    Kestrel5500.reading(K5500, 2.35, 270.0, 21.5, 45.2, 1013.2);
    link.start(true, new ReactHost.Call());
    connect(K5500);
    assertEquals(Arrays.asList(true), host.events("kestrelStateChanged"));
    assertEquals(1, values().size());
    ReadableMap first = lastValue();
    assertEquals(2.35, first.getDouble("windSpeed"), 1e-9);
    assertEquals(270, first.getDouble("windDir"), 1e-9);
    assertEquals(21.5, first.getDouble("temperature"), 1e-9);
    assertEquals(45.2, first.getDouble("humidity"), 1e-9);
    assertEquals(1013.2, first.getDouble("pressure"), 1e-9);

    // The 5500 reading returns 1 and yields one event holding all five values.
    assertEquals(1, Kestrel5500.reading(K5500, 3.0, 90.0, -4.25, 80.0, 990.0));
    ReactHost.idle();
    assertEquals(2, values().size());
    assertEquals(90, lastValue().getDouble("windDir"), 1e-9);
    assertEquals(-4.25, lastValue().getDouble("temperature"), 1e-9);

    PhoneSensors.accelerometer(0f, 0f, 9.81f);
    PhoneSensors.magnetometer(20f, 0f, -40f);
    // Switching to the phone's compass makes windDir follow link.mCompass. A flat phone with its
    // field along x gives a heading other than the 90 the meter sends, so the two sources can be
    // told apart.
    link.setUseKestrelCompass(false);
    Kestrel5500.reading(K5500, 3.0, 90.0, -4.25, 80.0, 990.0);
    ReactHost.idle();
    assertNotEquals(90, lastValue().getDouble("windDir"), 1e-3);
    assertEquals(link.mCompass.getAzim(), lastValue().getDouble("windDir"), 1e-3);
  }

  @Test
  public void dropReadChainGivesTemperatureHumidityPressureThenBattery() {
    KestrelDrop.appear(DROP, "Drop");
    KestrelDrop.reading(DROP, 23.46, 51.5, 1009.8);
    KestrelDrop.battery(DROP, 57);
    assertEquals("--", battery());
    connect(DROP);
    // The Drop is read one characteristic at a time and each step sends a whole map. The first map
    // holds only temperature, the second adds humidity and the third adds pressure; fields not yet
    // read are 0 and windSpeed stays 0. Battery is read after them, so it is known by the end.
    assertEquals(3, values().size());
    ReadableMap afterTemperature = (ReadableMap) values().get(0);
    assertEquals(23.46, afterTemperature.getDouble("temperature"), 1e-9);
    assertEquals(0, afterTemperature.getDouble("humidity"), 1e-9);
    assertEquals(51.5, ((ReadableMap) values().get(1)).getDouble("humidity"), 1e-9);
    assertEquals(0, ((ReadableMap) values().get(1)).getDouble("pressure"), 1e-9);
    assertEquals(1009.8, lastValue().getDouble("pressure"), 1e-9);
    assertEquals(0, lastValue().getDouble("windSpeed"), 1e-9);
    assertEquals(57, battery());

    // For the Drop, reading returns 3 and three new events follow, one per value, so 3 becomes 6.
    assertEquals(3, KestrelDrop.reading(DROP, 25.0, 51.5, 1009.8));
    ReactHost.idle();
    assertEquals(6, values().size());
    assertEquals(25.0, lastValue().getDouble("temperature"), 1e-9);
  }

  @Test
  public void requestUpdateRepeatsTheLastReading() {
    KestrelDrop.appear(DROP, "Drop");
    KestrelDrop.reading(DROP, 23.46, 51.5, 1009.8);
    connect(DROP);
    ReadableMap last = lastValue();
    // requestUpdate resends the last map at once, with no idle needed, as a fourth equal event.
    link.requestUpdate();
    assertEquals(4, values().size());
    assertEquals(last.toHashMap(), lastValue().toHashMap());
  }

  @Test
  public void stopAndDisconnectEndTheConnectionAndForgetTheBattery() {
    Kestrel5500 meter = Kestrel5500.appear(K5500, "K5500");
    Kestrel5500.battery(K5500, 80);
    connect(K5500);
    assertEquals(80, battery());
    // stop ends the link as disconnect does: a false state event, the meter disconnected and the
    // battery back to "--".
    link.stop(new ReactHost.Call());
    ReactHost.idle();
    assertEquals(Arrays.asList(true, false), host.events("kestrelStateChanged"));
    assertFalse(meter.isConnected());
    assertEquals("--", battery());

    connect(K5500);
    assertTrue(meter.isConnected());
    link.disconnect(new ReactHost.Call());
    ReactHost.idle();
    assertEquals(Arrays.asList(true, false, true, false), host.events("kestrelStateChanged"));
    assertFalse(meter.isConnected());
  }

  @Test
  public void startWithBluetoothOffAsksToEnableAndScansOnlyAfterOk() {
    bluetooth(false);
    Kestrel5500.appear(K5500, "K5500");
    ReactHost.Call call = new ReactHost.Call();
    link.start(false, call);
    // With the adapter off, start resolves 0 at once and launches the enable request for a result
    // rather than scanning.
    assertEquals(0, call.value);
    Intent request = shadowOf(host.activity).getNextStartedActivityForResult().intent;
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    bluetooth(true);
    // Results use request code 1001: a cancelled one starts no scan even though the adapter is on
    // by then, and only RESULT_OK starts it.
    host.activityResult(1001, Activity.RESULT_CANCELED, null);
    ReactHost.idleFor(1500);
    assertTrue(host.events("kestrelDeviceFound").isEmpty());
    host.activityResult(1001, Activity.RESULT_OK, null);
    ReactHost.idleFor(1500);
    assertFalse(host.events("kestrelDeviceFound").isEmpty());
  }

  @Test
  public void missingValueMarkersOfThe5500ReadAsZero() {
    Kestrel5500.appear(K5500, "K5500");
    // Nulls make the 5500 send its missing-value markers; every field must read 0.
    Kestrel5500.reading(K5500, null, null, null, null, null);
    link.start(true, new ReactHost.Call());
    connect(K5500);
    ReadableMap m = lastValue();
    for (String key : new String[] {"windSpeed", "windDir", "temperature", "humidity", "pressure"}) {
      assertEquals(key, 0, m.getDouble(key), 1e-9);
    }
  }

  @Test
  public void dropValuesOfTheWrongLengthOrWithoutTheValidBitsAreIgnored() {
    KestrelDrop drop = KestrelDrop.appear(DROP, "Drop");
    KestrelDrop.reading(DROP, 23.46, null, 1009.8);
    connect(DROP);
    assertEquals(2, values().size());
    // These are dropped: two bytes, four bytes, and three bytes led by 3 instead of 7, so the
    // count stays at 2.
    drop.notify(DROP_TEMPERATURE, new byte[] {7, 0x2A});
    drop.notify(DROP_TEMPERATURE, new byte[] {7, 0x2A, 0x09, 0});
    drop.notify(DROP_TEMPERATURE, new byte[] {3, 0x2A, 0x09});
    ReactHost.idle();
    assertEquals(2, values().size());
    // This one is accepted: 2A 08 read low byte first is 2090, that is 20.90 in hundredths.
    drop.notify(DROP_TEMPERATURE, new byte[] {7, 0x2A, 0x08});
    ReactHost.idle();
    assertEquals(20.90, lastValue().getDouble("temperature"), 1e-9);
  }
}
