/*
 * Checks that building a ReactHost creates the native modules, each under the expected name, by
 * gathering every module's getName() into a set and comparing it with the fourteen known names.
 */
package com.pribeza.ballisticsarc;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NativePackageTest {
  @Test
  public void startCreatesEveryModuleUnderItsOwnName() {
    ReactHost host = new ReactHost();
    Set<String> names = new HashSet<>();
    for (NativeModule module : host.modules) {
      names.add(module.getName());
    }
    assertEquals(new HashSet<>(Arrays.asList("NativeBallistics1219", "WeatherMeter", "WindMeter", "Compass",
        "Lifecycle", "Filesystem", "", "KestrelLink", "EDopeWriter", "Razor", "WeatherMeterRazor",
        "Vortex", "AppUpdate", "BluetoothHelper")), names);
    // The set drops repeats, so this size check is what shows that no two modules share a name.
    assertEquals(14, host.modules.size());
  }
}
