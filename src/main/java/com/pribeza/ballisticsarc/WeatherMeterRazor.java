/*
 * Scans Bluetooth LE advertisements and reports devices whose names start with WFANO or WFPSM to
 * JS as weatherMeterFound events carrying name, RSSI and address. start either asks the user to
 * enable Bluetooth or begins the scan. stop ends the scan and closes any GATT connection held in
 * mBluetoothGatt. mScanning tracks the scan state, so the two calls can be repeated without side
 * effects.
 */
package com.pribeza.ballisticsarc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class WeatherMeterRazor extends ReactContextBaseJavaModule {

  private BluetoothGatt mBluetoothGatt;

  private BluetoothAdapter mBluetoothAdapter;

  private boolean mScanning = false;
  /**
   * The BLE scan APIs arrived in API level 18, so below it no adapter is fetched and the scan
   * callback is null.
   */
  private static final boolean BLE_AVAIL = android.os.Build.VERSION.SDK_INT >= 18;
  private static final int REQUEST_ENABLE_BT = 1003;

  private final BluetoothAdapter.LeScanCallback mLeScanCallback = BLE_AVAIL ? new BluetoothAdapter.LeScanCallback() {

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
      String name = device.getName();
      if (name != null) {
        // Only names with one of these two prefixes are reported; the device address is sent under
        // the key "uuid".
        if (name.startsWith("WFANO") || name.startsWith("WFPSM")) {
          WritableMap map = Arguments.createMap();
          map.putString("name", device.getName());
          map.putInt("rssi", rssi);
          map.putString("uuid", device.getAddress());
          getReactApplicationContext()
              .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("weatherMeterFound", map);
        }
      }
    }
  } : null;

  public WeatherMeterRazor(ReactApplicationContext reactContext) {
    super(reactContext);

    if (BLE_AVAIL) {
      BluetoothManager bluetoothManager = (BluetoothManager) reactContext.getSystemService(Context.BLUETOOTH_SERVICE);

      if (bluetoothManager != null) {

        mBluetoothAdapter = bluetoothManager.getAdapter();

      }
    }
  }

  @Override
  public String getName() {
    return "WeatherMeterRazor";
  }

  private void scanLe(boolean start) {
    // Calls that match the current mScanning state do nothing. A null UUID filter scans for all
    // devices.
    if (mBluetoothAdapter != null && start != mScanning && BLE_AVAIL) {
      mScanning = start;
      if (mScanning) {
        mBluetoothAdapter.startLeScan(null, mLeScanCallback);
      } else {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
      }
    }
  }

  @ReactMethod
  public void start(Promise promise) {
    try {
      if (mBluetoothAdapter != null) {
        // If Bluetooth is off, the user is asked to enable it and no scan starts. The promise
        // still resolves 0, so start must be called again afterwards.
        if (!mBluetoothAdapter.isEnabled()) {
          Activity act = getCurrentActivity();
          if (act != null) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            act.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
          }
        }
        else{
          scanLe(true);
        }
      }

      promise.resolve(0);
    } catch (Exception e) {
      promise.reject("ERR_SCAN", e);
    }
  }

  @ReactMethod
  public void stop(Promise promise) {
    try {
      scanLe(false);
      if (BLE_AVAIL && mBluetoothGatt != null) {
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
      }

      promise.resolve(0);
    } catch (Exception e) {
      promise.reject("ERR_SCAN", e);
    }
  }
}
