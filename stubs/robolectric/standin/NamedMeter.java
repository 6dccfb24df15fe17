// Stand-in, not product code: a Bluetooth LE weather meter that the app knows only by the name it
// advertises (WeatherMeterRazor reports names beginning WFANO or WFPSM). It replaces the real
// meter's advertising; the app never connects to it, so its GATT table is empty.
package standin;

import android.bluetooth.BluetoothGattService;

import java.util.Collections;
import java.util.List;

/** Way in: {@code appear(address, name)}; it then advertises that name every second. */
public class NamedMeter extends BlePeripheral {

  public NamedMeter(String address, String name) {
    super(address, name, concat(ad(AD_FLAGS, new byte[] {0x06}), ad(AD_NAME, name.getBytes())));
  }

  public static NamedMeter appear(String address, String name) {
    NamedMeter meter = new NamedMeter(address, name);
    meter.appear();
    return meter;
  }

  @Override
  protected List<BluetoothGattService> services() {
    return Collections.emptyList();
  }
}
