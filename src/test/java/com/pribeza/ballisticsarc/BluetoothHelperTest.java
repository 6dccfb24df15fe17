/*
 * Checks that initializeBluetooth and isBluetoothEnabled each resolve with whether the default
 * Bluetooth adapter is on. ask sets that state through Robolectric's shadow adapter before
 * calling, so one module instance sees both states.
 */
package com.pribeza.ballisticsarc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHelperTest {
  private static Object ask(BluetoothHelper helper, boolean initialize, boolean adapterOn) {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(adapterOn);
    ReactHost.Call call = new ReactHost.Call();
    if (initialize) {
      helper.initializeBluetooth(call);
    } else {
      helper.isBluetoothEnabled(call);
    }
    // Compared with Boolean true or false, so the module must resolve a Boolean, not a string or a
    // number.
    return call.value;
  }

  @Test
  public void initializeBluetoothAnswersWhetherTheAdapterIsOn() {
    BluetoothHelper helper = new ReactHost().module("BluetoothHelper");
    assertEquals(true, ask(helper, true, true));
    assertEquals(false, ask(helper, true, false));
  }

  @Test
  public void isBluetoothEnabledAnswersWhetherTheAdapterIsOn() {
    BluetoothHelper helper = new ReactHost().module("BluetoothHelper");
    assertEquals(true, ask(helper, false, true));
    assertEquals(false, ask(helper, false, false));
  }
}
