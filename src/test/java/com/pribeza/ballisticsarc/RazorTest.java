/*
 * Drives the Razor module against a RangeFinder that appears at a fixed address, covering
 * scanning, connecting, turning device packets into events, the packets each command writes,
 * refusals and firmware updates. Each test calls a module method, lets the host run queued work
 * with ReactHost.idle or idleFor, and then reads either the events the host recorded or the
 * RangeFinder's log of writes. Payloads are read through last, which takes the newest event of a
 * name, and written, which takes the newest write of a packet type. Commands with a promise reject
 * with ERR_NOT_CONNECTED until connect has resolved, so most tests connect first.
 */
package com.pribeza.ballisticsarc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.BlePeripheral;
import standin.PhoneSettings;
import standin.RangeFinder;

@RunWith(RobolectricTestRunner.class)
public class RazorTest {
  private static final String ADDRESS = "AA:BB:CC:DD:EE:06";

  private ReactHost host;
  private Razor razor;
  private RangeFinder finder;

  @Before
  public void setUp() {
    // Clears peripherals left by earlier tests, then grants the scan and connect permissions and
    // turns Bluetooth on, so the module can scan and connect as soon as a test starts.
    BlePeripheral.reset();
    PhoneSettings.grant(new String[] {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"});
    PhoneSettings.bluetooth(true);
    host = new ReactHost();
    razor = host.module("Razor");
    // The finder must appear before start or connect, because the scan reports it under this
    // address and name.
    finder = RangeFinder.appear(ADDRESS, "LRF-1");
  }

  /**
   * Returns the promise after idle so callers can check resolved; tests that ignore it still
   * depend on the link it leaves open.
   */
  private ReactHost.Call connect() {
    ReactHost.Call call = new ReactHost.Call();
    razor.connect(ADDRESS, call);
    ReactHost.idle();
    return call;
  }

  /**
   * Throws an index error if the event was never sent, which makes each call a check that it was.
   */
  private ReadableMap last(String event) {
    List<Object> found = host.events(event);
    return (ReadableMap) found.get(found.size() - 1);
  }

  /** The device's last write of that type. */
  private byte[] written(int type) {
    List<byte[]> writes = finder.writes();
    for (int i = writes.size() - 1; i >= 0; i--) {
      // Searches newest first and casts the type to byte, so types above 0x7F still match: 0xF2 is
      // 242, which as a byte is -14. Empty writes are skipped, so index 0 is never read from them.
      if (writes.get(i).length > 0 && writes.get(i)[0] == (byte) type) {
        return writes.get(i);
      }
    }
    throw new AssertionError("no write of type " + type);
  }

  @Test
  public void scanConnectAndStop() {
    ReactHost.Call start = new ReactHost.Call();
    razor.start(start);
    ReactHost.idle();
    assertTrue(start.resolved);
    assertEquals(ADDRESS, last("razorFound").getString("uuid"));
    assertEquals("LRF-1", last("razorFound").getString("name"));

    assertTrue(connect().resolved);
    // One true so far; stop below must add exactly one false.
    assertEquals(Arrays.asList(true), host.events("razorStateChanged"));
    // The revision arrives as a C string: its terminator is no digit.
    assertEquals(Arrays.asList(2031), host.events("razorFirmwareVersion"));
    // The info request at connection brings the device's state.
    assertEquals(3, last("razorUnitSettings").getInt("windSpeedUnits"));

    razor.stop(new ReactHost.Call());
    ReactHost.idle();
    assertEquals(Arrays.asList(true, false), host.events("razorStateChanged"));
    assertFalse(finder.isConnected());
  }

  @Test
  public void devicePacketsBecomeEventsInSiUnits() {
    connect();
    RangeFinder.units(ADDRESS, 2, 2, 5, 2); // yards, Fahrenheit, inHg, mph
    RangeFinder.distance(ADDRESS, 500.0, -3.5, 271.2);
    ReactHost.idle();
    ReadableMap distance = last("razorDistance");
    // 500 yards times 0.9144 gives 457.2 metres, so range is converted with the units reported
    // just before, while both angles pass through unchanged.
    assertEquals(457.2, distance.getDouble("rangeM"), 1e-4);
    assertEquals(-3.5, distance.getDouble("inclinationDeg"), 1e-9);
    assertEquals(271.2, distance.getDouble("azimuthDeg"), 1e-9);
    ReadableMap units = last("razorUnitSettings");
    assertEquals(2, units.getInt("rangeUnits"));
    assertEquals(5, units.getInt("pressureUnits"));

    // A reading the device marks missing arrives as null.
    RangeFinder.hiAccDistance(ADDRESS, 1000.25, null, 12.5);
    RangeFinder.enviro(ADDRESS, 70.0, 29.92, 45.5, 10.0, null);
    RangeFinder.mode(ADDRESS, 2);
    RangeFinder.calibration(ADDRESS, 87);
    RangeFinder.userSettings(ADDRESS, 300);
    RangeFinder.selectProfile(ADDRESS, 3);
    ReactHost.idle();
    distance = last("razorDistance");
    // 1000.25 yards times 0.9144 is 914.6286 metres.
    assertEquals(914.6286, distance.getDouble("rangeM"), 1e-3);
    assertTrue(distance.isNull("inclinationDeg"));
    assertEquals(12.5, distance.getDouble("azimuthDeg"), 1e-9);
    ReadableMap enviro = last("razorEnviro");
    // 70 °F is (70 - 32) × 5 / 9 ≈ 21.111 °C, 29.92 inHg × 33.8639 ≈ 1013.21 mb and 10 mph ×
    // 0.44704 = 4.4704 m/s, all under the units set earlier in this test.
    assertEquals(21.111, enviro.getDouble("tempC"), 1e-3);
    assertEquals(1013.21, enviro.getDouble("pressMb"), 1e-2);
    assertEquals(45.5, enviro.getDouble("humidityRel"), 1e-9);
    assertEquals(4.4704, enviro.getDouble("windSpeedMs"), 1e-9);
    assertTrue(enviro.isNull("windDirDeg"));
    assertEquals(2, last("razorCurrentMode").getInt("currentMode"));
    assertEquals(87, last("razorCalibration").getInt("healthPct"));
    assertEquals(300, last("razorUserSettings").getInt("sleepDelay"));
    assertEquals(3, last("razorSelectProfile").getInt("profileId"));
  }

  @Test
  public void commandsReachTheDevice() {
    connect();
    JavaOnlyMap profile = JavaOnlyMap.of("profileId", 2, "name", "308 Match", "zeroRange", 100.0, "sightHeight", 1.5,
        "solutionUnits", 1, "elevOffset", 0.0, "elevSSF", 0.75, "windageOffset", 0.0, "windageSSF", 1.0, "barrelTwist", 10.0,
        "bulletDiameter", 0.308, "bulletWeight", 175.0, "bulletLength", 1.24, "dragCurve", 1, "metro", 0);
    profile.putArray("mvTemp", JavaOnlyArray.of(JavaOnlyMap.of("velocity", 2600.0, "temperature", 59.0)));
    profile.putArray("bulletBcSpeeds", JavaOnlyArray.of(2000.0, 2500.0));
    profile.putArray("bulletBcDrags", JavaOnlyArray.of(0.5, 0.49));
    ReactHost.Call profiles = new ReactHost.Call();
    razor.setBallisticSettings(true, false, true, new ReactHost.Call());
    razor.sendRifleProfiles(JavaOnlyArray.of(profile), profiles);
    ReactHost.idle();
    assertTrue(profiles.resolved);
    byte[] exit = written(0x18);
    assertArrayEquals(new byte[] {0x18, 4, 2, -2}, exit);
    // The last three bytes follow the flags given to setBallisticSettings: 1, 0, 1 here and 0, 1,
    // 0 after the second call below.
    assertArrayEquals(new byte[] {0x1A, 4, 1, 0, 1}, written(0x1A));
    boolean zeroRange = false;
    boolean elevSSF = false;
    for (byte[] w : finder.writes()) {
      // Scans every write for 8-byte 0x18 packets whose third byte is the profile id 2 and whose
      // fourth byte picks the field, with the float at offset 4; exact float equality holds
      // because 100 and 0.75 are exactly representable.
      zeroRange |= w.length == 8 && w[0] == 0x18 && w[2] == 2 && w[3] == 4 && RazorUtil.parseFloat(w, 4) == 100f;
      elevSSF |= w.length == 8 && w[0] == 0x18 && w[2] == 2 && w[3] == 24 && RazorUtil.parseFloat(w, 4) == 0.75f;
    }
    assertTrue(zeroRange && elevSSF);
    razor.setBallisticSettings(false, true, false, new ReactHost.Call());
    razor.sendRifleProfiles(JavaOnlyArray.of(profile), new ReactHost.Call());
    ReactHost.idle();
    assertArrayEquals(new byte[] {0x1A, 4, 0, 1, 0}, written(0x1A));

    ReactHost.Call select = new ReactHost.Call();
    razor.selectRifleProfile(3, select);
    razor.sendUserSettings(300);
    razor.sendLocation(45.5, -122.25);
    razor.sendSolution(JavaOnlyMap.of("profileId", 3, "dropUnits", 1, "elevation", 2.5, "windage", -0.4,
        "timeSec", 1.25, "velocityFps", 1620.0));
    razor.measure();
    ReactHost.idle();
    assertTrue(select.resolved);
    assertArrayEquals(new byte[] {0x18, 4, 3, -4}, written(0x18));
    // 300 is 0x012C, written low byte first as 0x2C, 0x01.
    assertArrayEquals(new byte[] {-14, 4, 0x2C, 0x01}, written(0xF2));
    byte[] location = written(13);
    // Only the first eight bytes of the location packet are compared.
    assertArrayEquals(new byte[] {13, 4, 45, 30, 0, -122, 15, 0}, Arrays.copyOf(location, 8));
    byte[] solution = written(0x19);
    // Twenty bytes: a four-byte header carrying type, 4, profile id 3 and drop units 1, then
    // floats, of which the one at offset 4 holds the elevation and the one at offset 16 the
    // velocity.
    assertEquals(20, solution.length);
    assertArrayEquals(new byte[] {0x19, 4, 3, 1}, Arrays.copyOf(solution, 4));
    assertEquals(2.5f, RazorUtil.parseFloat(solution, 4), 0f);
    assertEquals(1620f, RazorUtil.parseFloat(solution, 16), 0f);
    // Only asserts that measure wrote a 0xB0 packet; written throws if none was sent.
    written(0xB0);
    // The measurement fired at no target: a distance event with no readings.
    assertTrue(last("razorDistance").isNull("rangeM"));

    // Units: imperial, then metric; the device reports back what it keeps.
    razor.sendUnitSettings(0, 0, 0, 0);
    ReactHost.idle();
    assertArrayEquals(new byte[] {-15, 4, 5, 1, 1, 1, 1, 2, 0, 1, 2, 1, 2, 0, 0}, written(0xF1));
    // The device reports the units it keeps, which need not equal the values passed in: 0, 0, 0, 0
    // comes back as range units 5.
    assertEquals(5, last("razorUnitSettings").getInt("rangeUnits"));
    assertEquals(2, last("razorUnitSettings").getInt("windSpeedUnits"));
    razor.sendUnitSettings(1, 1, 1, 1);
    ReactHost.idle();
    assertArrayEquals(new byte[] {-15, 4, 4, 1, 1, 1, 1, 1, 0, 1, 1, 1, 3, 0, 0}, written(0xF1));
    assertEquals(4, last("razorUnitSettings").getInt("rangeUnits"));
    assertEquals(1, last("razorUnitSettings").getInt("temperatureUnits"));

    razor.startCompassCalibration();
    ReactHost.idleFor(1500);
    // Full health is reported once 1500 ms of idle time have passed after the calibration starts.
    assertEquals(100, last("razorCalibration").getInt("healthPct"));

    // A Kestrel target is reported as paired; dropping it and pairing a WeatherFlow meter is not.
    razor.connectPeripheralKestrel("Kestrel 5500 X");
    ReactHost.idle();
    assertEquals(Arrays.asList("Kestrel 5500 X"), host.events("razorPairedKestrel"));
    razor.disconnectPeripheralKestrel();
    ReactHost.idle();
    assertArrayEquals(new byte[] {-12, 4, 0, 1, 0}, written(0xF4));
    razor.connectPeripheralKestrel("WFPSM12345");
    ReactHost.idleFor(1000);
    assertEquals(1, host.events("razorPairedKestrel").size());
    // A name that fills the notification comes back with no terminator.
    razor.connectPeripheralKestrel("Kestrel 5700 Elite 1");
    ReactHost.idle();
    // The twenty-character name comes back cut to its first sixteen characters.
    assertEquals(Arrays.asList("Kestrel 5500 X", "Kestrel 5700 Eli"), host.events("razorPairedKestrel"));

    // The device drops out while profiles are still being written: the promise fails.
    profiles = new ReactHost.Call();
    razor.sendRifleProfiles(JavaOnlyArray.of(profile), profiles);
    finder.vanish();
    ReactHost.idle();
    // vanish drops the link before idle lets the queued profile writes run, so the promise rejects
    // instead of resolving.
    assertEquals("ERR_NOT_CONNECTED", profiles.code);
  }

  @Test
  public void refusals() {
    ReactHost.Call notConnected = new ReactHost.Call();
    razor.sendRifleProfiles(JavaOnlyArray.of(), notConnected);
    // These rejections come with no idle, so the connection check happens inside the call itself.
    assertEquals("ERR_NOT_CONNECTED", notConnected.code);
    notConnected = new ReactHost.Call();
    razor.selectRifleProfile(1, notConnected);
    assertEquals("ERR_NOT_CONNECTED", notConnected.code);
    // Commands with no promise are dropped; an update fails at once.
    razor.connectPeripheralKestrel("Kestrel 5500 X");
    razor.disconnectPeripheralKestrel();
    razor.updateFirmware(2040, JavaOnlyArray.of());
    // updateFirmware takes no promise, so its refusal is counted as a failure event.
    assertEquals(1, host.events("razorFirmwareUpdateFailure").size());

    connect();
    JavaOnlyMap unequal = JavaOnlyMap.of("bulletBcSpeeds", JavaOnlyArray.of(2000.0, 2500.0),
        "bulletBcDrags", JavaOnlyArray.of(0.5));
    ReactHost.Call profiles = new ReactHost.Call();
    razor.sendRifleProfiles(JavaOnlyArray.of(unequal), profiles);
    // Two speeds against one drag value reject at once, with no idle.
    assertEquals("LRF_ERROR", profiles.code);

    ReactHost.Call invalid = new ReactHost.Call();
    razor.connect("not-an-address", invalid);
    // The address check rejects at once, even with a link already open.
    assertEquals("ERR_INVALID_ADDRESS", invalid.code);
  }

  @Test
  public void firmwareUpdateRunsLineByLine() {
    connect();
    JavaOnlyArray lines = JavaOnlyArray.of(JavaOnlyArray.of("0x0001", "0x12345678"), JavaOnlyArray.of("0x0002"));
    razor.updateFirmware(2040, lines);
    ReactHost.idleFor(500);
    // Only one progress value, 100.0, is sent, even for two lines.
    assertEquals(Arrays.asList(100.0), host.events("razorFirmwareUpdateProgress"));
    assertEquals(1, host.events("razorFirmwareUpdateSuccess").size());
    assertTrue(host.events("razorFirmwareUpdateFailure").isEmpty());
    assertEquals("2.0.4.0", finder.revision());

    RangeFinder.refuseUpdate(ADDRESS, true, false);
    razor.updateFirmware(2050, lines);
    ReactHost.idleFor(500);
    // The refused start gives this message, and it is the only failure event, so the first update
    // sent none.
    assertEquals(Arrays.asList("Error beginning firmware update"), host.events("razorFirmwareUpdateFailure"));
    assertEquals("2.0.4.0", finder.revision());
  }
}
