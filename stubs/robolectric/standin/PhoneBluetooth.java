// Stand-in for the phone's Bluetooth switch: turns Robolectric's Bluetooth adapter on or off, as
// the user does in the system settings (or by agreeing to the app's enable request). Robolectric's
// adapter starts switched off.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

public class PhoneBluetooth {
  public static void on() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
  }

  public static void off() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
  }
}
