// Stand-in, not the mcumgr library: replaces io.runtime.mcumgr.ble.McuMgrBleTransport, which no
// registry here serves. It only holds the device and the connection priority asked for; the
// device-side upgrade is played by the stand-in FirmwareUpgradeManager, nothing goes over the air.
package io.runtime.mcumgr.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class McuMgrBleTransport {

    private final Context mContext;
    private final BluetoothDevice mDevice;
    private int mConnPriority = -1;

    public McuMgrBleTransport(Context context, BluetoothDevice device) {
        mContext = context;
        mDevice = device;
    }

    public void requestConnPriority(int priority) {
        mConnPriority = priority;
    }

}
