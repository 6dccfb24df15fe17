/*
 * Lets the JavaScript side ask whether the device's default Bluetooth adapter exists and is
 * switched on. Both methods resolve false when there is no adapter, and they reject only when the
 * adapter call throws.
 */
package com.pribeza.ballisticsarc;

import android.bluetooth.BluetoothAdapter;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class BluetoothHelper extends ReactContextBaseJavaModule {

	public BluetoothHelper(ReactApplicationContext context) {
		super(context);
	}

	@Override
	public String getName() {
		return "BluetoothHelper";
	}

	@ReactMethod
	public void initializeBluetooth(Promise promise) {
		try {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter == null) {
				promise.resolve(false);
			} else {
				promise.resolve(bluetoothAdapter.isEnabled());
			}
		}
		catch(Exception e) {
			promise.reject(e);
		}
	}

	@ReactMethod
	public void isBluetoothEnabled(Promise promise) {
		try {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
				promise.resolve(false);
			} else {
				promise.resolve(true);
			}
		}
		catch(Exception e) {
			promise.reject(e);
		}
	}
}
