/*
 * Connects JavaScript to Bluetooth LE weather meters. start scans for advertisements that contain
 * one of two fixed byte signatures and emits kestrelDeviceFound for each match; connect then opens
 * GATT to the chosen address. After service discovery, the GATT callback runs a chain of reads,
 * each followed by a notification registration. Every value, whether from a read or a later
 * notification, is decoded into shared wind, temperature, humidity and pressure fields and emitted
 * whole as kestrelValueChanged. Connection changes are emitted as kestrelStateChanged, and on
 * disconnect the GATT handle is closed and cleared.
 */
package com.pribeza.ballisticsarc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.UUID;

public class KestrelLink extends ReactContextBaseJavaModule implements LifecycleEventListener, ActivityEventListener {

    /**
     * Supplies wind direction when mUseKestrelCompass is false; it is created in the constructor
     * next to the adapter.
     */
    Compass mCompass;
    private static final String TAG = "KestrelLink";

    /**
     * onActivityResult matches this request code to start scanning after the user agrees to turn
     * Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 1001;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Tracks whether a scan is running so scanLe starts or stops the scan only on a real change.
     */
    private boolean mScanning = false;
    /**
     * Set in connect and cleared on the next connection state change, on disconnect, or when
     * connect fails.
     */
    private boolean mConnectingDevice = false;

    /**
     * This is a constant true, so every BLE_AVAIL check passes and both callback objects are
     * created.
     */
    private static final boolean BLE_AVAIL = true;
    /**
     * Chooses the wind direction source for 5500 payloads: the payload itself or mCompass.
     */
    private boolean mUseKestrelCompass = false;

    // Kestrel 5500
    private static final byte[] KESTREL_5500_SCAN_RESP = {
            (byte) 0xdb, 0x74, 0x38, 0x02, (byte) 0xec, 0x44, 0x4e, (byte) 0xb2, (byte) 0xa1, (byte) 0xde, (byte) 0xb4, (byte) 0xea, 0x00, 0x00, 0x29, 0x03 };

    // Kestrel Drop
    private static final byte[] KESTREL_DROP_SCAN_RESP = {
            0x54, 0x70, (byte) 0xc7, 0x02, 0x6c, (byte) 0x9b, 0x54, (byte) 0x98, 0x7d, 0x49, 0x25, (byte) 0xcc, 0x00, 0x00, 0x63, 0x12 };

    /**
     * These service UUIDs are sent to JavaScript as serviceUuid and matched during service
     * discovery to choose which read chain to start.
     */
    private static final UUID KESTREL_DROP_SERVICE = UUID.fromString("12630000-cc25-497d-9854-9b6c02c77054");

    // Kestrel 5500
    private static final UUID KESTREL_5500_SERVICE = UUID.fromString("03290000-eab4-dea1-b24e-44ec023874db");
    /**
     * One characteristic carries every 5500 reading; emitData decodes it field by field.
     */
    private static final UUID KESTREL_5500_SENSOR_MEASUREMENTS = UUID.fromString("03290310-eab4-dea1-b24e-44ec023874db");

    // Kestrel Drop
    private static final UUID KESTREL_DROP_TEMPERATURE = UUID.fromString("12630001-cc25-497d-9854-9b6c02c77054");
    private static final UUID KESTREL_DROP_HUMIDITY = UUID.fromString("12630002-cc25-497d-9854-9b6c02c77054");
    private static final UUID KESTREL_DROP_PRESSURE = UUID.fromString("12630007-cc25-497d-9854-9b6c02c77054");

    /**
     * Written to turn notifications on. When this write completes, onDescriptorWrite starts the
     * next read in the chain.
     */
    private static final UUID DESCRIPTOR_NOTIFY_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * Read once at the end of each chain; no notification is ever registered for it.
     */
    private static final UUID BATTERY_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Type codes sent to JavaScript. Index 0 is set at construction and on disconnect, index 1 on
     * a 5500 match, and index 2 on a Drop match.
     */
    private static final int [] KESTREL_TYPES = { -1, 0, 1 };
    private int mKestrelType;

    /**
     * These fields hold the last decoded readings. emitData, the Drop branch and requestUpdate all
     * share them, so every event carries all five fields even when only one changed.
     */
    private double mWindMs;
    private double mWindDeg;
    private double mTempC;
    private double mRelHum;
    private double mPressMb;

    /**
     * Zero means no reading yet. It is reset on disconnect, and getBatteryLevel reports it as --.
     */
    private int mBattery;

    public KestrelLink(ReactApplicationContext reactContext) {
        super(reactContext);

        // These registrations let onActivityResult resume scanning and let onHostDestroy release
        // the connection.
        reactContext.addLifecycleEventListener(this);
        reactContext.addActivityEventListener(this);

        mKestrelType = KESTREL_TYPES [0];

        if (BLE_AVAIL) {
            BluetoothManager bluetoothManager = (BluetoothManager) reactContext.getSystemService(Context.BLUETOOTH_SERVICE);
            // A missing manager leaves mBluetoothAdapter null. The methods that use the adapter
            // check for null and skip their Bluetooth work.
            if (bluetoothManager != null) {
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
            mCompass = new Compass(reactContext);
        }
    }

    // Device scan callback.
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = BLE_AVAIL ? new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                // The 5500 signature is checked first, so a record that contains both signatures
                // counts as a 5500. A match also overwrites mKestrelType, so the type reflects the
                // last matching advertisement, not necessarily the device later connected.
                UUID deviceUUID = new UUID(0, 0);
                boolean found = false;

                // Check for Kestrel 5500 first
                if (containsSubArray(scanRecord, KESTREL_5500_SCAN_RESP)) {
                    deviceUUID = KESTREL_5500_SERVICE;
                    mKestrelType = KESTREL_TYPES [1];
                    found = true;

                } else if (containsSubArray(scanRecord, KESTREL_DROP_SCAN_RESP)) {
                    deviceUUID = KESTREL_DROP_SERVICE;
                    mKestrelType = KESTREL_TYPES [2];
                    found = true;
                }

                // Each matching callback emits an event and no de-duplication is done here. The
                // uuid entry carries the hardware address that connect later expects.
                if (found) {
                    WritableMap map = Arguments.createMap();
                    map.putString("name", device.getName());
                    map.putInt("rssi", rssi);
                    map.putString("serviceUuid", String.valueOf(deviceUUID));
                    map.putString("uuid", device.getAddress());
                    map.putInt("type", mKestrelType);

                    KestrelLink.this.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("kestrelDeviceFound", map);
                }
            }
        } : null;

    private final BluetoothGattCallback mGattCallback = BLE_AVAIL ? new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // Called when the Bluetooth GATT server device connect state changes.
            // This may be from user action or from the device disconnected / lost.
            boolean deviceConnected = (newState == BluetoothProfile.STATE_CONNECTED);
            boolean deviceDisconnected = (newState == BluetoothProfile.STATE_DISCONNECTED);

            // Events from a GATT object that a later connect call has replaced are ignored.
            if (gatt != mBluetoothGatt) {
                return;
            }

            if (mConnectingDevice) {
                mConnectingDevice = false;
            }

            // Discovery starts the read chain. The connected event is emitted at once, without
            // waiting for discovery to finish.
            if (deviceConnected) {

                // Attempt to discover the Bluetooth device's GATT characteristics and services.
                gatt.discoverServices();

                KestrelLink.this.getReactApplicationContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("kestrelStateChanged", true);
            }

            if (deviceDisconnected) {

                KestrelLink.this.getReactApplicationContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("kestrelStateChanged", false);

                // On disconnect the battery goes back to unknown, and the handle is closed and
                // cleared so the next connect starts fresh.
                mBattery = 0;

                // Always close disconnected GATT connections
                mBluetoothGatt.close();
                mBluetoothGatt = null;
                mConnectingDevice = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Called when discovery of GATT characteristics and services completes
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            // Whichever known service is present starts its own chain of reads.
            List<BluetoothGattService> services = gatt.getServices();

            for (BluetoothGattService service : services) {

                if (service.getUuid().compareTo(KESTREL_5500_SERVICE) == 0) {

                    // Read Kestrel 5500 characteristic immediately once found
                    BluetoothGattCharacteristic characteristic =
                            service.getCharacteristic(KESTREL_5500_SENSOR_MEASUREMENTS);
                    // 5500 chain: this read is decoded in onCharacteristicRead, which turns on
                    // notifications; that descriptor write then leads to the battery read.
                    gatt.readCharacteristic(characteristic);

                } else if (service.getUuid().compareTo(KESTREL_DROP_SERVICE) == 0) {

                    // The Drop provides no wind, so the wind fields are zeroed before its readings
                    // are emitted.
                    mWindDeg = 0.0;
                    mWindMs = 0.0;

                    // Read Kestrel Drop chain starting with temperature
                    BluetoothGattCharacteristic tempCharacteristic =
                            service.getCharacteristic(KESTREL_DROP_TEMPERATURE);
                    // Temperature comes first. Humidity and then pressure are read one at a time
                    // from onDescriptorWrite, because Android's GATT client handles only one
                    // request at a time.
                    gatt.readCharacteristic(tempCharacteristic);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {

            // Called when a characteristic read completes.
            // Read the value and register the notification callback to watch for changes
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A read value goes through the same decoding as a notification, so the first read
                // emits values at once.
                onCharacteristicChanged(gatt, characteristic);

                // No notification is registered for the battery, so no descriptor write follows it
                // and both chains end there.
                if (characteristic.getUuid().compareTo(BATTERY_CHARACTERISTIC) != 0) {
                    setNotify(gatt, characteristic);
                }
            } else {
                Log.w(TAG, "ERROR reading characteristic: " + status);
            }
        }

        private void setNotify(BluetoothGatt gatt,
                               BluetoothGattCharacteristic characteristic) {
            // Both the descriptor write and the local notification flag are needed before changes
            // arrive in onCharacteristicChanged. The write completes in onDescriptorWrite.
            android.bluetooth.BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR_NOTIFY_UUID);
            descriptor.setValue(android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (gatt.writeDescriptor(descriptor) == true) {
                // Success!
                gatt.setCharacteristicNotification(characteristic, true);
            } else {
                // Failed.
                Log.w(TAG, "Descriptor write not initiated");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Called when the notification is set and the observed characteristic changes
            UUID charUuid = characteristic.getUuid();
            byte[] charValue = characteristic.getValue();

            // The 5500 payload layout is decoded in emitData.
            if (charUuid.compareTo(KESTREL_5500_SENSOR_MEASUREMENTS) == 0) {
                emitData(characteristic);

            } else { // Kestrel Drop or battery

                // A Drop value is accepted only as a 3-byte payload whose first byte has its low
                // three bits all set; the 16-bit reading starts at offset 1. A battery value
                // reaches the branch below only if it fails this test.
                if (charValue.length == 3 && (charValue[0] & 7) == 7) {

                    // Characteristic value changed - extract the value
                    if (charUuid.compareTo(KESTREL_DROP_TEMPERATURE) == 0) {

                        // (Units = 0.01C)
                        mTempC = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 1).shortValue() * 0.01;

                    } else if (charUuid.compareTo(KESTREL_DROP_HUMIDITY) == 0) {

                        // (Units = 0.01%RH)
                        mRelHum = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1).shortValue() * 0.01;

                    } else if (charUuid.compareTo(KESTREL_DROP_PRESSURE) == 0) {

                        // (Units = 0.1mb)
                        mPressMb = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1).shortValue() * 0.1;
                    }

                    // Send values back to JS
                    WritableMap map = Arguments.createMap();
                    // For example, a temperature reading of 2150 becomes 21.5 and a pressure
                    // reading of 10132 becomes 1013.2. The other fields keep their stored values,
                    // and wind stays at the zero set during discovery.
                    map.putDouble("windSpeed", mWindMs);
                    map.putDouble("windDir", mWindDeg);
                    map.putDouble("temperature", mTempC);
                    map.putDouble("pressure", mPressMb);
                    map.putDouble("humidity", mRelHum);

                    KestrelLink.this.getReactApplicationContext()
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("kestrelValueChanged", map);

                } else if (charUuid.compareTo(BATTERY_CHARACTERISTIC) == 0) {
                    // The level is taken from the first byte. A level of 0 cannot be told apart
                    // from no reading in getBatteryLevel.
                    mBattery = charValue[0];
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {

            // Called when wrote confirmation descriptor
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // A failed write is only logged; the chain still goes on to the next read below.
                Log.w(TAG, "ERROR writing descriptor: " + status);
            }

            if (descriptor.getUuid().compareTo(DESCRIPTOR_NOTIFY_UUID) == 0) {
                UUID charUuid = descriptor.getCharacteristic().getUuid();

                // Each completed notification write moves the Drop chain forward one step:
                // temperature, then humidity, then pressure.
                if (charUuid.compareTo(KESTREL_DROP_TEMPERATURE) == 0) {
                    BluetoothGattCharacteristic nextCharacteristic =
                            gatt.getService(KESTREL_DROP_SERVICE)
                                    .getCharacteristic(KESTREL_DROP_HUMIDITY);
                    gatt.readCharacteristic(nextCharacteristic);

                } else if (charUuid.compareTo(KESTREL_DROP_HUMIDITY) == 0) {
                    BluetoothGattCharacteristic nextCharacteristic =
                            gatt.getService(KESTREL_DROP_SERVICE)
                                    .getCharacteristic(KESTREL_DROP_PRESSURE);
                    gatt.readCharacteristic(nextCharacteristic);

                } else if (charUuid.compareTo(KESTREL_DROP_PRESSURE) == 0 ||
                        charUuid.compareTo(KESTREL_5500_SENSOR_MEASUREMENTS) == 0) {

                    // Both read chains end with the battery level
                    BluetoothGattCharacteristic nextCharacteristic =
                            gatt.getService(BATTERY_SERVICE)
                                    .getCharacteristic(BATTERY_CHARACTERISTIC);
                    gatt.readCharacteristic(nextCharacteristic);
                }
            }
        }
    } : null;

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            // Scanning starts here once the user accepts the enable-Bluetooth prompt raised by
            // start.
            this.scanLe(true);
        }
    }

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
        // On host destruction the connection is disconnected and closed without waiting for a
        // state callback, and any scan is stopped.
        if (BLE_AVAIL) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }

            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                mScanning = false;
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public String getName() {
        return "KestrelLink";
    }

    private void emitData(BluetoothGattCharacteristic characteristic) {
        int val;

        // The 5500 payload is read as 16-bit fields: wind at offset 0 (scale 0.001), temperature
        // at 2 (signed, 0.01), humidity at 6 (0.01), pressure at 8 (0.1) and direction at 10. A
        // value of 65535 means no reading and becomes 0.0. For example, 4200 at offset 0 gives
        // 4.2.
        val = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        mWindMs = (val == 65535) ? 0.0 : val * 0.001;

        if (mUseKestrelCompass) {
            val = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 10);
            mWindDeg = (val == 65535) ? 0.0 : val * 1.0;
        } else {
            // The azimuth from mCompass replaces the device direction whenever the Kestrel compass
            // is not selected.
            mWindDeg = mCompass.getAzim();
        }

        val = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);
        // The cast makes the compared value -32767; that reading maps to 0.0.
        mTempC = (val == (short) 32769) ? 0.0 : val * 0.01;

        val = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 8);
        mPressMb = (val == 65535) ? 0.0 : val * 0.1;

        val = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 6);
        mRelHum = (val == 65535) ? 0.0 : val * 0.01;

        WritableMap map = Arguments.createMap();
        map.putDouble("windSpeed", mWindMs);
        map.putDouble("windDir", mWindDeg);
        map.putDouble("temperature", mTempC);
        map.putDouble("pressure", mPressMb);
        map.putDouble("humidity", mRelHum);

        KestrelLink.this.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("kestrelValueChanged", map);
    }

    /**
     * Tries each start index in array and counts how many bytes in a row match. It returns true
     * once all of subArray has matched; a match that would run past the end of array stops short
     * and fails. For example, with {1,2,3} and {2,3}, the match succeeds at index 1. An empty
     * subArray matches any non-empty array, and an empty array always gives false.
     */
    private static boolean containsSubArray(byte[] array, byte[] subArray) {
        for (int i = 0; i < array.length; i++) {
            int j = 0;
            while (i + j < array.length && j < subArray.length && array[i + j] == subArray[j]) {
                j++;
            }
            if (j == subArray.length) {
                return true;
            }
        }
        return false;
    }

    private void scanLe(final boolean enable) {
        // Repeated calls with the same value do nothing. A null adapter also makes the call do
        // nothing.
        if (mBluetoothAdapter != null && enable != mScanning && BLE_AVAIL) {
            mScanning = enable;
            if (enable) {
                // No service filter is passed, so every LE advertisement arrives and
                // mLeScanCallback filters them by byte signature.
                mBluetoothAdapter.startLeScan(null, mLeScanCallback);

            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    @ReactMethod
    public void start(boolean useKestrelCompass, final Promise promise) {
        try {
            // If Bluetooth is off, the system prompt is shown and scanning starts later in
            // onActivityResult. The promise resolves at once either way, before any device is
            // found.
            if (mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isEnabled()) {
                    this.scanLe(true);

                } else {
                    Activity activity = this.getCurrentActivity();
                    if (activity != null) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    }
                }
            }

            // The compass choice is saved even when no scan could be started.
            mUseKestrelCompass = useKestrelCompass;
            promise.resolve(0);

        } catch(Exception e) {
            promise.reject("ERR_SCAN", e);
        }
    }

    @ReactMethod
    public void connect(final String deviceUuid, final String serviceUuid, final Promise promise) {
        try {
            // Stop scanning before connecting
            if (BLE_AVAIL && mBluetoothAdapter != null) {
                // Scanning stops first. Any earlier handle is closed before the new one replaces
                // it, and its late callbacks then fail the gatt check.
                this.scanLe(false);
                mConnectingDevice = true;
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceUuid);
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
                // autoConnect false asks for a direct connection. The promise resolves once the
                // attempt starts; the result comes later as kestrelStateChanged.
                mBluetoothGatt = device.connectGatt(this.getReactApplicationContext(), false, mGattCallback);
            }
            promise.resolve(0);
        } catch(Exception e) {
            // On failure, scanning resumes so another device can be chosen.
            this.scanLe(true);
            mConnectingDevice = false;
            promise.reject("ERR_SCAN", e);
        }
    }

    @ReactMethod
    public void stop(final Promise promise) {
        try {
            // stop keeps the device type and disconnect resets it. Both leave closing the handle
            // to the disconnect state callback.
            this.scanLe(false);
            if (BLE_AVAIL && mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }
            promise.resolve(0);
        } catch(Exception e) {
            promise.reject("ERR_SCAN", e);
        }
    }

    @ReactMethod
    public void disconnect(final Promise promise) {
        try {
            this.scanLe(false);
            mKestrelType = KESTREL_TYPES [0];
            if (BLE_AVAIL && mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }
            promise.resolve(0);
        } catch(Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void setUseKestrelCompass(boolean value) {
        // Applies from the next 5500 payload that emitData decodes.
        mUseKestrelCompass = value;
    }

    @ReactMethod
    public void getBatteryLevel(final Promise promise) {
        try {
            // Zero, the value before any battery read and after a disconnect, is reported as the
            // string --. Otherwise the promise resolves with a number.
            if (mBattery == 0) {
                promise.resolve("--");
            } else {
                promise.resolve(mBattery);
            }
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void requestUpdate() {
        // Re-emits the stored readings with no Bluetooth traffic. Before any reading arrives,
        // every field is 0.0.
        WritableMap map = Arguments.createMap();
        map.putDouble("windSpeed", mWindMs);
        map.putDouble("windDir", mWindDeg);
        map.putDouble("temperature", mTempC);
        map.putDouble("pressure", mPressMb);
        map.putDouble("humidity", mRelHum);

        KestrelLink.this.getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("kestrelValueChanged", map);
    }
}
