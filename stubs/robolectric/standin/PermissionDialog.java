// Stand-in for Android's runtime permission dialog: the user's answer to the permission request
// the JavaScript app makes (PermissionsAndroid) before it uses Bluetooth. Robolectric grants no
// runtime permission by itself; this grants the ones the user accepts to the application.
package standin;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

/** Way in: {@code PermissionDialog grant '[["android.permission.BLUETOOTH_SCAN", ...]]'}. */
public class PermissionDialog {
  public static void grant(String[] permissions) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
  }
}
