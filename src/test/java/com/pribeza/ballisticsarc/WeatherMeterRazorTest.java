/*
 * Checks the WeatherMeterRazor scan: with Bluetooth on, start reports only meters whose names
 * begin with WFANO or WFPSM, each of them once, and stop ends the reports; with Bluetooth off,
 * start only asks for Bluetooth to be turned on.
 */
package com.pribeza.ballisticsarc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.BlePeripheral;
import standin.NamedMeter;

@RunWith(RobolectricTestRunner.class)
public class WeatherMeterRazorTest {
  private ReactHost host;
  private WeatherMeterRazor meters;

  @Before
  public void setUp() {
    BlePeripheral.reset();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    host = new ReactHost();
    meters = host.module("WeatherMeterRazor");
    NamedMeter.appear("AA:BB:CC:DD:EE:11", "WFANO12345");
    NamedMeter.appear("AA:BB:CC:DD:EE:12", "WFPSM777");
    // Contains WFANO but does not begin with it, so the filter must match a prefix.
    NamedMeter.appear("AA:BB:CC:DD:EE:13", "XWFANO1");
  }

  @Test
  public void startReportsWfanoAndWfpsmNamesOnlyUntilStop() {
    meters.start(new ReactHost.Call());
    ReactHost.idle();
    List<Object> found = host.events("weatherMeterFound");
    Set<String> names = new HashSet<>();
    for (Object o : found) {
      names.add(((ReadableMap) o).getString("name"));
    }
    assertEquals(new HashSet<>(java.util.Arrays.asList("WFANO12345", "WFPSM777")), names);
    assertEquals(2, found.size());

    ReactHost.Call stop = new ReactHost.Call();
    meters.stop(stop);
    // stop resolves 0, and no meter is reported in the 2000 ms after it.
    assertEquals(0, stop.value);
    ReactHost.idleFor(2000);
    assertEquals(2, host.events("weatherMeterFound").size());
  }

  @Test
  public void startWithBluetoothOffOnlyAsksToEnable() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    meters.start(new ReactHost.Call());
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
        shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // Turning Bluetooth on later does not start the scan by itself.
    ReactHost.idleFor(1500);
    assertEquals(0, host.events("weatherMeterFound").size());
  }
}
