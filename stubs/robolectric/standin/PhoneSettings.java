// Stand-in for what the phone's user sets outside the app: the runtime permissions granted in the
// permission dialog the JavaScript app shows (PermissionsAndroid) and the Bluetooth switch.
// Robolectric grants no runtime permission and starts with Bluetooth off; this sets both through
// its shadows.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.RuntimeEnvironment;

/**
 * Way in: {@code PhoneSettings grant '[["android.permission.BLUETOOTH_SCAN", ...]]'},
 * {@code PhoneSettings bluetooth '[true]'}.
 */
public class PhoneSettings {
  /** The user accepts the app's request for these permissions. */
  public static void grant(String[] permissions) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
  }

  /** The user switches Bluetooth on or off. */
  public static void bluetooth(boolean on) {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
  }
}
