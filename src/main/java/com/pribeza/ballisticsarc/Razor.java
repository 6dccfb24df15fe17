/*
 * Connects a React Native JavaScript layer to one Bluetooth LE peripheral that exposes a custom
 * service: it scans, opens a GATT link, unlocks the link, enables indications, and then exchanges
 * short typed packets. Incoming indications are dispatched on their first byte to handlers, which
 * decode them and emit device events to JavaScript. Outgoing packets go through writeDataQueue, an
 * outer queue of requests that each hold an inner queue of packets; a packet is written only after
 * the previous one is acknowledged in onCharacteristicWrite. Promises waiting on writes are
 * resolved when that queue drains and rejected when the connection is closed. A firmware update is
 * a loop driven by the device's replies through handleFirmware and sendFirmwareLine. Host pause
 * and destroy drop the link; resume reconnects to the last address.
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
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.pribeza.ballisticsarc.razor.RazorDistanceVector;
import com.pribeza.ballisticsarc.razor.RazorEnviroData;
import com.pribeza.ballisticsarc.razor.RazorUnitData;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One instance receives both the host lifecycle callbacks and activity results. Its connection
 * state lives in instance fields that are changed both by React method calls and by the
 * gattCallback methods.
 */
public class Razor extends ReactContextBaseJavaModule implements LifecycleEventListener, ActivityEventListener {

    /**
     * These are first-byte packet type codes. onCharacteristicChanged compares buf[0] against
     * them, and the outgoing packets built below start with one of them followed by 4. The values
     * are signed Java bytes, so -128 goes on the wire as 0x80 and -2 as 0xFE.
     */
    private static final byte BALLISTIC_PROFILE_TYPE = 24;
    private static final byte BALLISTIC_SETTINGS_TYPE = 26;
    private static final byte CALIBRATION_TYPE = -33;
    private static final byte CONNECT_TARGET = -12;
    private static final byte CURRENT_MODES_TYPE = -128;
    private static final byte DISTANCE_VECTOR_TYPE = 5;
    private static final byte ENVIRO_DATA_TYPE = 10;
    private static final byte FIRMWARE_TYPE = -2;
    private static final byte HI_ACC_DISTANCE_VECTOR_TYPE = 6;
    private static final byte LOCATION_DATA = 13;
    private static final byte MEASURE_TYPE = -80;
    private static final byte UNIT_SETTINGS_TYPE = -15;
    private static final byte USER_SETTINGS_TYPE = -14;

    /**
     * This is the standard Client Characteristic Configuration descriptor (0x2902). requestNotify
     * writes the indication-enable value to it.
     */
    private static final UUID DESCRIPTOR_NOTIFY_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * This request code is passed with the system enable-Bluetooth dialog. onActivityResult starts
     * scanning only when this code comes back together with RESULT_OK.
     */
    private static final int REQUEST_ENABLE_BT = 1002;
    /**
     * The permission names are written out as strings and are checked only when
     * BLE_PERMISSION_NECESSARY holds.
     */
    private final static String BLUETOOTH_SCAN = "android.permission.BLUETOOTH_SCAN";
    private final static String BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";
    /**
     * startLeScan, stopLeScan, the constructor and the lifecycle methods test this flag, and so do
     * the initializers of both callback fields. While it is true, both callbacks are built and
     * none of those checks returns early.
     */
    private final static boolean BLE_AVAIL = true;
    /**
     * This is true on API 31 and later (SDK_INT above R, which is 30), the levels where the
     * runtime scan and connect permissions apply.
     */
    private final static boolean BLE_PERMISSION_NECESSARY = Build.VERSION.SDK_INT > Build.VERSION_CODES.R;

    /**
     * bluetoothAdapter stays null when the system returns no BluetoothManager, and start then
     * rejects with ERR_NO_BLUETOOTH.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * deviceGatt is non-null from connectGatt until closeDeviceGatt. It identifies the current
     * link: onConnectionStateChange ignores events for any other handle.
     */
    private BluetoothGatt deviceGatt;
    /**
     * Set in onServicesDiscovered only for the unlock write. writeDataToDevice looks the write
     * characteristic up again for each packet.
     */
    private BluetoothGattCharacteristic deviceWriteCharacteristic;

    /**
     * Holds the last address given to connect. onHostResume reconnects to it, and stop clears it
     * so the next resume does not reconnect.
     */
    private String mAddress;
    /**
     * Holds the name of the paired peripheral as last requested or reported. parseConnectTarget
     * queues its extra packet only while this is null.
     */
    private String mKestrelDeviceName;
    private boolean isScanning;
    /**
     * Reset on each new connection and set by the first successful write acknowledgment. Every
     * public sending method refuses to queue while it is false.
     */
    private boolean isDeviceUnlocked;
    private boolean isConnectingDevice;
    private boolean mInitialized;
    /**
     * True while a packet write is waiting for its acknowledgment. beginDataWrite returns early
     * while it is set, so requests added meanwhile are picked up by the running chain.
     */
    private boolean isWritingData;
    /**
     * handleFirmware ignores every firmware packet unless this is set by updateFirmware.
     */
    private boolean mFirmwareUpdating;
    /**
     * Holds either the value parsed by tennify from the firmware revision or the value passed to
     * updateFirmware or cancelFirmwareUpdate. finishFirmwareUpdate sends it as four little-endian
     * bytes.
     */
    private int mFirmwareVersion;

    /**
     * mCurrFirmwareLine indexes into mFirmwareLines. Each element of mFirmwareLines is an array of
     * hex strings that sendFirmwareLine turns into packets.
     */
    private int mCurrFirmwareLine;
    private ReadableArray mFirmwareLines;

    /**
     * These flags are set by setBallisticSettings and reach the device only when
     * writeGlobalBallisticSettings runs, which only sendRifleProfiles triggers.
     */
    private boolean coriolis;
    private boolean crossWindJump;
    private boolean spinDrift;


    private static final String TAG = "Razor";
    /**
     * PASSWORD_REQUEST is the unlock write made in onServicesDiscovered. FIRMWARE_PASSWORD_REQUEST
     * is queued as its own request ahead of the firmware init packet in updateFirmware.
     */
    private static final byte[] PASSWORD_REQUEST = {};
    private static final byte[] FIRMWARE_PASSWORD_REQUEST = {};
    /**
     * These are the standard Device Information service (0x180A) and its Firmware Revision String
     * characteristic (0x2A26). initCharacteristics reads the latter once after setup.
     */
    private static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID FIRMWARE_REVISION_CHARACTERISTIC = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    /**
     * In the custom service, READ_CHARACTERISTIC is the one indications arrive on, and
     * WRITE_CHARACTERISTIC receives every outgoing packet.
     */
    private static final UUID LRI_SERVICE = UUID.fromString("5c3a0001-8f2e-4b7a-9d61-2a7c4e1b0d10");
    private static final UUID READ_CHARACTERISTIC = UUID.fromString("5c3a0002-8f2e-4b7a-9d61-2a7c4e1b0d10");
    private static final UUID WRITE_CHARACTERISTIC = UUID.fromString("5c3a0003-8f2e-4b7a-9d61-2a7c4e1b0d10");

    /**
     * Promises are resolved with 0 in writeNextPacket when the whole write queue drains, or
     * rejected in closeDeviceGatt. A drain resolves every waiting promise, not just the one whose
     * packets were written.
     */
    private Queue<Promise> awaitingOnWrite;
    /**
     * The outer queue holds requests and each inner queue holds one request's packets, which are
     * sent in order before the next request starts. It is null before the first connection and
     * after closeDeviceGatt, and connect or onHostResume recreate it.
     */
    private Queue<Queue<byte[]>> writeDataQueue;

    private ReactApplicationContext mReactContext;



    /**
     * Registers both listeners before fetching the adapter. When getSystemService returns no
     * BluetoothManager, bluetoothAdapter stays null and every Bluetooth path checks for that.
     */
    public Razor(ReactApplicationContext reactContext) {

        super(reactContext);
        reactContext.addLifecycleEventListener(this);
        reactContext.addActivityEventListener(this);
        mReactContext = reactContext;
        mInitialized = false;
        isDeviceUnlocked = false;
        isWritingData = false;
        mFirmwareUpdating = false;
        // This is the only assignment of awaitingOnWrite, so closeDeviceGatt can drain it without
        // a null check. A concurrent queue lets React methods add promises while GATT callbacks
        // poll them.
        awaitingOnWrite = new ConcurrentLinkedQueue<>();

        if (!BLE_AVAIL) {
            return;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) reactContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * Forwards every scan report as a razorFound event carrying the address under "uuid", the
     * device name (which can be null) and the RSSI. No deduplication is done, so one device can be
     * reported many times.
     */
    private final BluetoothAdapter.LeScanCallback lriLeScanCallback = (BLE_AVAIL) ? new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            WritableMap map = Arguments.createMap();
            map.putString("uuid", device.getAddress());
            map.putString("name", device.getName());
            map.putInt("rssi", rssi);
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("razorFound", map);
        }
    } : null;

    /**
     * A single callback instance serves every connection, so its two work lists persist from one
     * link to the next. Each GATT step is started from the callback of the previous one, because
     * Android GATT accepts one outstanding operation at a time.
     */
    private final BluetoothGattCallback gattCallback = (BLE_AVAIL) ? new BluetoothGattCallback() {

        // Both lists are used as stacks: the last element is requested, then removed once its
        // callback succeeds, and then the new last element is requested.
        List<BluetoothGattCharacteristic> characteristicsToNotify = new ArrayList<BluetoothGattCharacteristic>();
        List<BluetoothGattCharacteristic> characteristicsToRead = new ArrayList<BluetoothGattCharacteristic>();

        // Precondition: characteristicsToRead must be non-empty, because get(size - 1) throws
        // IndexOutOfBoundsException on an empty list. The result arrives in onCharacteristicRead.
        public void requestCharacteristics(BluetoothGatt gatt) {
            gatt.readCharacteristic(characteristicsToRead.get(characteristicsToRead.size() - 1));
        }

        // Writes the indication-enable value to the CCC descriptor of the last pending
        // characteristic. Local notification is switched on only when that write was started, and
        // onDescriptorWrite continues the chain. A characteristic without the descriptor makes
        // getDescriptor return null.
        public void requestNotify(BluetoothGatt gatt) {
            BluetoothGattCharacteristic characteristic = characteristicsToNotify.get(characteristicsToNotify.size() - 1);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR_NOTIFY_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            boolean result = gatt.writeDescriptor(descriptor);
            if (result) {
                gatt.setCharacteristicNotification(characteristic, true);
            } else {
                Log.w(TAG, "Descriptor write not initiated");
            }
        }

        // Runs once every indication is enabled. It tells JavaScript the link is ready, then
        // queues the firmware revision and read characteristics found in the services. Which of
        // them is read first depends on the order getServices returns.
        public void initCharacteristics(BluetoothGatt gatt) {
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("razorStateChanged", true);

            List<BluetoothGattService> gattServices = gatt.getServices();
            for (int i = 0; i < gattServices.size(); i++) {
                if (gattServices.get(i).getUuid().compareTo(DEVICE_INFORMATION_SERVICE) == 0) {
                    characteristicsToRead.add(gattServices.get(i).getCharacteristic(FIRMWARE_REVISION_CHARACTERISTIC));
                }
                if (gattServices.get(i).getUuid().compareTo(LRI_SERVICE) == 0) {
                    characteristicsToRead.add(gattServices.get(i).getCharacteristic(READ_CHARACTERISTIC));
                }
            }
            requestCharacteristics(gatt);
        }


        /******************************** GATT CALLBACKS *****************************************/

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            boolean isConn = newState == BluetoothProfile.STATE_CONNECTED;
            boolean isDisconn = newState == BluetoothProfile.STATE_DISCONNECTED;

            Log.d(TAG, "CONN CHANGE: " + status + " " + newState + " " + isConn);
            // Ignoring events for any handle other than the current one keeps a late callback from
            // a closed or replaced connection from tearing down the new link.
            if (gatt != deviceGatt) {
                return;
            }

            // Any state report, including an error status, ends the connecting phase.
            if (isConnectingDevice) {
                isConnectingDevice = false;
            }

            // Each new connection must be unlocked again. Discovery leads to onServicesDiscovered,
            // which sends the unlock write.
            if (isConn) {
                isDeviceUnlocked = false;
                gatt.discoverServices();
            }

            // On disconnect, JavaScript is told first, then closeDeviceGatt rejects pending
            // promises and drops the queued packets.
            if (isDisconn) {
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("razorStateChanged", false);
                closeDeviceGatt();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // When discovery fails, the handler returns and the link stays connected but locked,
            // so every sending method keeps refusing.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            BluetoothGattService lriService = gatt.getService(LRI_SERVICE);
            if (lriService == null) {
                Log.d(TAG, "ERROR LRI_SERVICE not found on device");
                return;
            }
            // The unlock write uses an acknowledged write type, so its result comes back through
            // onCharacteristicWrite, which then marks the link unlocked.
            deviceWriteCharacteristic = lriService.getCharacteristic(WRITE_CHARACTERISTIC);
            if (!deviceWriteCharacteristic.setValue(PASSWORD_REQUEST)) {
                Log.d(TAG, "ERROR unable to set password to write characteristic");
                return;
            }

            deviceWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (!gatt.writeCharacteristic(deviceWriteCharacteristic)) {
                Log.d(TAG, "ERROR unable to write the write characteristic");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "ERROR writing characteristic: " + status);
            }

            // The first successful write acknowledgment after a connection counts as the unlock
            // confirmation. The indication setup then runs in this order: requestNotify,
            // onDescriptorWrite, initCharacteristics, then the reads.
            if (!isDeviceUnlocked && status == BluetoothGatt.GATT_SUCCESS) {
                // Request read/notify characteristics
                isDeviceUnlocked = true;

                List<BluetoothGattService> gattServices = gatt.getServices();
                for (int i = 0; i < gattServices.size(); i++) {
                    if (gattServices.get(i).getUuid().compareTo(LRI_SERVICE) == 0) {
                        characteristicsToNotify.add(gattServices.get(i).getCharacteristic(READ_CHARACTERISTIC));
                    }
                }
                requestNotify(gatt);
            }

            // On success the next packet is sent. On failure, writeDataQueue.remove() drops the
            // whole current request, including packets not yet sent, and the next request starts.
            // For example, if the 3rd packet of a 30-packet profile fails, the other 27 are
            // skipped.
            if (isWritingData) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeNextPacket();
                } else {
                    // Clear failed packet and write next.
                    writeDataQueue.remove();
                    writeNextPacket();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "ERROR reading characteristic: " + status);
                return;
            }

            UUID uuid = characteristic.getUuid();
            byte[] buf = characteristic.getValue();

            // Pops the characteristic that was just read and starts the next read before handling
            // the value, so the chain continues whatever the handler does.
            characteristicsToRead.remove(characteristicsToRead.get(characteristicsToRead.size() - 1));
            if (characteristicsToRead.size() > 0) {
                requestCharacteristics(gatt);
            }
            // Reading the custom read characteristic triggers a two-byte current-modes request.
            // The reply arrives as an indication and goes to handleCurrentMode. writeDataQueue is
            // non-null here because it was created when the connection started.
            if (uuid.compareTo(READ_CHARACTERISTIC) == 0) {
                LinkedList<byte[]> infoPacketQueue = new LinkedList<>(Arrays.asList(new byte[][]{ { CURRENT_MODES_TYPE, 4 } }));
                writeDataQueue.add(infoPacketQueue);
                beginDataWrite();
            }

            if (uuid.compareTo(FIRMWARE_REVISION_CHARACTERISTIC) == 0) {
                handleFirmwareVersion(buf);
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();
            byte[] buf = characteristic.getValue();

            // Changes to the firmware revision characteristic are handled like a read, but an
            // empty value is ignored.
            if (uuid.compareTo(FIRMWARE_REVISION_CHARACTERISTIC) == 0) {
                if (buf != null && buf.length > 0) {
                    handleFirmwareVersion(buf);
                }
            } else if (uuid.compareTo(READ_CHARACTERISTIC) == 0) {
                if (buf == null || buf.length <= 0) {
                    return;
                }

                // Unknown type codes fall through and are ignored. Each handler checks its own
                // minimum length, because most of them index fixed byte positions.
                switch (buf[0]) {
                    case CURRENT_MODES_TYPE: {
                        handleCurrentMode(buf);
                        break;
                    }
                    case CALIBRATION_TYPE: {
                        parseCalibrationUpdate(buf);
                        break;
                    }
                    case CONNECT_TARGET: {
                        parseConnectTarget(buf);
                        break;
                    }
                    case BALLISTIC_PROFILE_TYPE: {
                        handleBallisticProfile(buf);
                        break;
                    }
                    case UNIT_SETTINGS_TYPE: {
                        handleUnitSettings(buf);
                        break;
                    }
                    case USER_SETTINGS_TYPE: {
                        handleUserSettings(buf);
                        break;
                    }
                    case DISTANCE_VECTOR_TYPE: {
                        parseDistanceVectorAndEmit(buf);
                        break;
                    }

                    case FIRMWARE_TYPE: {
                        handleFirmware(buf);
                        break;
                    }

                    case ENVIRO_DATA_TYPE: {
                        parseEnviroDataAndEmit(buf);
                        break;
                    }

                    case HI_ACC_DISTANCE_VECTOR_TYPE: {
                        parseHighAccuracyDistanceVectorAndEmit(buf);
                        break;
                    }
                }

            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A failed descriptor write returns before popping, so no further setup step is
            // requested.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "ERROR writing descriptor: " + status);
                return;
            }

            // With one queued characteristic, the sequence is: the descriptor write succeeds, it
            // is popped, the list is empty, and initCharacteristics starts the read phase.
            characteristicsToNotify.remove(characteristicsToNotify.get(characteristicsToNotify.size() - 1));
            if (characteristicsToNotify.size() > 0) {
                requestNotify(gatt);
            } else {
                initCharacteristics(gatt);
            }
        }
    } : null;

    /******************************** LIFECYCLE CALLBACKS *****************************************/

    @Override
    public void onHostResume() {
        // Coming back to the foreground reconnects to mAddress when one is known. Otherwise the
        // handler asks for Bluetooth to be enabled or emits razorStartScan. Any exception only
        // clears isConnectingDevice and is logged.
        try {

            if (!BLE_AVAIL || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Log.d(TAG, "Bluetooth not available");
                return;
            }

            // A null address also fails this check. That case is only logged here, and the next
            // branch handles it.
            if (!BluetoothAdapter.checkBluetoothAddress(mAddress)) {
                Log.d(TAG, "Invalid BLE peripheral address");
            }
            
            // This follows the same sequence as connect: stop scanning, close any old handle, open
            // a direct connection (autoConnect false) and start a fresh write queue. Packets that
            // were queued are discarded by closeDeviceGatt.
            if (mAddress != null) {
                stopLeScan();
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mAddress);
                if (deviceGatt != null) {
                    closeDeviceGatt();
                }
                isConnectingDevice = true;
                deviceGatt = device.connectGatt(getReactApplicationContext(), false, gattCallback);
                writeDataQueue = new ConcurrentLinkedQueue<>();
                isWritingData = false;
            } else {
                if (!bluetoothAdapter.isEnabled()) {
                    Activity activity = getCurrentActivity();
                    if (activity != null) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    }
                } else {
                    // Emits razorStartScan. This module starts no scan itself in this branch.
                    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("razorStartScan", true);
                }
            }
        } catch (Exception err) {
            isConnectingDevice = false;
            Log.d(TAG, "Bluetooth unable to connect");
        }
    }


    @Override
    public void onHostPause() {

        // mAddress is kept, so onHostResume reconnects. deviceGatt is null right after
        // closeDeviceGatt, so a later disconnect callback fails the identity check and emits
        // nothing.
        if (!BLE_AVAIL || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth not available");
            return;
        }

        if (deviceGatt != null) {
            deviceGatt.disconnect();
            closeDeviceGatt();
        }

        // isScanning is left unchanged here, unlike in stopLeScan.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(lriLeScanCallback);
        }
    }


    @Override
    public void onHostDestroy() {

        // Same teardown as onHostPause.
        if (!BLE_AVAIL || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth not available");
            return;
        }

        if (deviceGatt != null) {
            deviceGatt.disconnect();
            closeDeviceGatt();
        }

        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(lriLeScanCallback);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        // Scanning starts only after the enable dialog succeeds. Dialogs can be opened from start,
        // connect or onHostResume, and every one of them ends here.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            startLeScan();
        }

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /******************************** HELPER FUNCTIONS *****************************************/

    private void writeGlobalBallisticSettings() {
        // Builds a five-byte packet: the type, 4, then one byte per flag as 0 or 1. For example,
        // coriolis only gives {26, 4, 1, 0, 0}. It is queued without starting the write, because
        // sendRifleProfiles calls beginDataWrite afterwards.
        byte[] settingsRequest = { BALLISTIC_SETTINGS_TYPE, 4, (byte) (coriolis ? 1 : 0), (byte) (crossWindJump ? 1 : 0), (byte) (spinDrift ? 1 : 0) };

        // Arrays.asList with one byte[] argument infers T as byte[], so the result is a list of
        // exactly one packet rather than a list of bytes. The same pattern is used for every
        // single-packet request below.
        LinkedList<byte[]> requestQueue = new LinkedList<>(Arrays.asList(settingsRequest));
        writeDataQueue.add(requestQueue);
    }


    /******************** KESTREL DATA HANDLERS *************************/

    private void parseDistanceVectorAndEmit(byte[] data) {
        // Requires the type byte and at least 13 bytes. RazorUtil decodes the packet, and the
        // result is emitted as razorDistance.
        if (data[0] != DISTANCE_VECTOR_TYPE) {
            return;
        }

        if (data.length < 13) {
            return;
        }

        RazorDistanceVector distanceVec = RazorUtil.parseDistanceVector(data);
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("razorDistance", distanceVec.toWritableMap());
    }

    private void parseHighAccuracyDistanceVectorAndEmit(byte[] data) {
        // Needs 18 bytes. The result goes out under the same razorDistance event as the normal
        // vector, so JavaScript gets one stream from both packet types.
        if (data[0] != HI_ACC_DISTANCE_VECTOR_TYPE || data.length < 18) {
            return;
        }

        RazorDistanceVector hiAccDistanceVec = RazorUtil.parseHighAccuracyDistanceVector(data);
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("razorDistance", hiAccDistanceVec.toWritableMap());
    }

    private void parseEnviroDataAndEmit(byte[] data) {
        // Needs 17 bytes. RazorUtil decodes the environment data, which is emitted as razorEnviro.
        if (data[0] != ENVIRO_DATA_TYPE || data.length < 17) {
            return;
        }

        RazorEnviroData envData = RazorUtil.parseEnviroData(data);
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("razorEnviro", envData.toWritableMap());
    }

    private void handleCurrentMode(byte[] data) {
        if (data[0] != CURRENT_MODES_TYPE || data.length < 3) {
            return;
        }

        // The mode is byte 2. putInt sign-extends it, so a raw 0x85 reaches JavaScript as -123.
        byte currentMode = data[2];
        WritableMap map = Arguments.createMap();
        map.putInt("currentMode", currentMode);
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("razorCurrentMode", map);
    }

    private void parseCalibrationUpdate(byte[] data) {
        if (data.length < 5) {
            return;
        }

        if (data[0] != CALIBRATION_TYPE) {
            return;
        }

        // A health value is emitted only when bytes 2 and 3 are -128 and 1. Other calibration
        // packets are dropped. The percentage is byte 4 read as a signed value.
        if (data[2] == -128 && data[3] == 1) {
            WritableMap map = Arguments.createMap();
            map.putInt("healthPct", data[4]);
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("razorCalibration", map);
        }
    }

    private void parseConnectTarget(byte[] data) {
        if (data.length < 5) {
            // Not a valid CONNECT_TARGET packet
            return;
        }

        // Only packets with 0 in byte 3 are treated as a name report.
        if (data[3] != 0) {
            return;
        }

        // Find end position of null terminated string, else the end
        int endPos = data.length;
        for (int dataIt = 4; dataIt < data.length; dataIt++) {
            if (data[dataIt] == 0) {
                endPos = dataIt;
                break;
            }
        }
        // The name starts at byte 4. With no zero byte it runs to the end of the packet. new
        // String without a charset uses the platform default.
        String name = new String(Arrays.copyOfRange(data, 4, endPos));

        // Names with these prefixes only trigger a current-modes request. mKestrelDeviceName is
        // left unchanged and no razorPairedKestrel event is emitted.
        if (name.startsWith("WFANO") || name.startsWith("WFPSM")) {
            LinkedList<byte[]> infoPacketQueue = new LinkedList<>(Arrays.asList(new byte[][]{ { CURRENT_MODES_TYPE, 4 } }));
            writeDataQueue.add(infoPacketQueue);
            beginDataWrite();
            return;
        }

        // When no name is recorded locally, this queues the same header that
        // disconnectPeripheralKestrel uses, followed by the reported name and a zero byte. For the
        // name "AB" the packet is {-12, 4, 0, 1, 65, 66, 0}. The name is then recorded and emitted
        // either way.
        if (mKestrelDeviceName == null) {
            final byte[] DISCONNECT_TARGET_PACKET = { CONNECT_TARGET, 4, 0, 1 };
            byte p[] = name.getBytes();
            byte[] b = new  byte[p.length + 5];
            System.arraycopy(DISCONNECT_TARGET_PACKET, 0, b, 0, 4);
            System.arraycopy(p, 0, b, 4, p.length);
            b[p.length + 4] = 0;   // null terminator

            LinkedList<byte[]> infoPacketQueue = new LinkedList<>(Arrays.asList(b));
            writeDataQueue.add(infoPacketQueue);
            beginDataWrite();
        }

        mKestrelDeviceName = name;
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("razorPairedKestrel", name);
    }

    private void handleBallisticProfile(byte[] data) {
        if (data.length < 4) {
            // Not a valid BALLISTIC_PROFILE packet
            return;
        }

        if (data[3] != -4) {
            // Data packet is not a select packet
            return;
        }

        WritableMap map = Arguments.createMap();
        // The profile id is byte 2 taken as a signed value. Byte 3 must be -4, the same trailer
        // that selectRifleProfile writes.
        map.putInt("profileId", data[2]);
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("razorSelectProfile", map);
    }

    private void handleUnitSettings(byte[] data) {
        // 15 bytes is also the exact length of the packet that sendUnitSettings writes.
        if (data.length < 15) {
            return;
        }

        RazorUnitData unitData = RazorUtil.parseUnitData(data);
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("razorUnitSettings", unitData.toWritableMap());
    }


    private void handleUserSettings(byte[] data) {
        if (data.length < 4) {
            return;
        }

        // Reads two bytes starting at index 2 through RazorUtil.parseShort. sendUserSettings
        // writes the matching field with RazorUtil.u16toByteArray.
        int sleepDelay = RazorUtil.parseShort(data, 2);
        WritableMap map = Arguments.createMap();
        map.putInt("sleepDelay", sleepDelay);
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("razorUserSettings", map);
    }


    private void handleFirmwareVersion(byte[] data) {
        // Find index of first null terminator ('\0'), else the end
        int endOfStringIdx = data.length;
        for (int dataIt = 0; dataIt < data.length; dataIt++) {
            if (data[dataIt] == 0) {
                endOfStringIdx = dataIt;
                break;
            }
        }

        // Decodes the bytes as US-ASCII up to the first zero byte. An empty buffer gives an empty
        // string, which tennify turns into 0.
        String versionStr = new String(data, 0, endOfStringIdx, StandardCharsets.US_ASCII);
        mFirmwareVersion = tennify(versionStr);

        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("razorFirmwareVersion", mFirmwareVersion);
    }

    private void handleFirmware(byte[] data) {
        if (data.length < 4) {
            return;
        }

        if (!mFirmwareUpdating) {
            return;
        }

        byte CMD = data[2];
        if (CMD == -128) { // Sequence Init
            if (data[3] != 0) {
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("razorFirmwareUpdateFailure", "Error beginning firmware update");
                return;
            }
            this.startFirmwareUpdate();
        } else if (CMD == -112) { // Sequence Finished
            if (data[3] != 0) {
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("razorFirmwareUpdateFailure", "Error finishing firmware update");
                return;
            }

            this.allowSleep();
            WritableMap params = Arguments.createMap();
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("razorFirmwareUpdateSuccess", params);
        } else if (CMD == 32) { // Data Transmit
            // The update finishes when a success reply arrives while the last line is current, or
            // when an error reply arrives after the index has passed the end. For example, with 10
            // lines, a 0 reply at index 9 calls finishFirmwareUpdate.
            if ((data[3] == 0 && mCurrFirmwareLine == mFirmwareLines.size() - 1) ||
                    (data[3] != 0 && mCurrFirmwareLine >= mFirmwareLines.size())) {
                this.finishFirmwareUpdate();
            } else {
                // Error 0 == no error
                // If line processed successfully:
                if (data[3] == 0) {
                    // Progress is the line index over the last index. With 11 lines, a 0 reply at
                    // index 4 moves to 5 and emits 5 / 10 * 100 = 50.0.
                    mCurrFirmwareLine++;
                    double pct = (double) mCurrFirmwareLine / (mFirmwareLines.size() - 1) * 100.0;
                    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("razorFirmwareUpdateProgress", pct);
                }

                // After a non-zero reply the index is unchanged, so the same line is sent again.
                this.sendFirmwareLine(mCurrFirmwareLine);
            }
        }
    }

    /******************** GATT CALLBACK HELPERS *************************/

    private boolean writeDataToDevice(byte[] data) {
        // Returns false when there is no link, the link is locked, the service is missing, the
        // value cannot be set, or the stack refuses to start the write. The acknowledged write
        // type makes onCharacteristicWrite fire, and that callback drives the queue.
        if (deviceGatt == null) {
            Log.d(TAG, "ERROR no device to write to");
            return false;
        }

        if (!isDeviceUnlocked) {
            Log.d(TAG, "ERROR connected device is still locked");
            return false;
        }

        BluetoothGattService lriService = deviceGatt.getService(LRI_SERVICE);
        if (lriService == null) {
            Log.d(TAG, "ERROR LRI_SERVICE not found on device");
            return false;
        }
        BluetoothGattCharacteristic writeChar = lriService.getCharacteristic(WRITE_CHARACTERISTIC);

        if (!writeChar.setValue(data)) {
            Log.d(TAG, "ERROR unable to set data to write characteristic");
            return false;
        }

        writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (!deviceGatt.writeCharacteristic(writeChar)) {
            Log.d(TAG, "ERROR unable to write data to the write characteristic");
            return false;
        }

        return true;
    }

    /**
     * Each call sends the head packet of the head request, or it finishes. A null or empty outer
     * queue clears isWritingData and resolves every waiting promise with 0. An empty inner queue
     * is dropped and the call repeats. A send that fails to start drops its whole request.
     */
    private void writeNextPacket() {
        if (writeDataQueue == null || writeDataQueue.isEmpty()) {
            isWritingData = false;

            if (awaitingOnWrite != null && !awaitingOnWrite.isEmpty()) {
                while (!awaitingOnWrite.isEmpty()) {
                    awaitingOnWrite.poll().resolve(0);
                }
            }
            return;
        }

        // For example, with the queue [[a, b], [c]]: a is sent, its acknowledgment sends b, the
        // next one finds an empty inner queue and moves on to c, and the last one finds the outer
        // queue empty and resolves.
        Queue<byte[]> currQueue = writeDataQueue.element();
        if (currQueue.isEmpty()) {
            // Done writing packets for this data queue.
            writeDataQueue.remove();
            writeNextPacket();
            return;
        }

        isWritingData = true;
        // The packet is removed before writing, so the inner queue always holds only the packets
        // not yet sent.
        if (!writeDataToDevice(currQueue.remove())) {
            // Data did not write properly so remove packet data from queue
            writeDataQueue.remove();
            writeNextPacket();
        }
    }

    /**
     * Returns while a write is outstanding, because the running chain reaches requests added since
     * then. An empty queue is only logged.
     */
    private void beginDataWrite() {
        if (isWritingData) {
            return;
        }

        if (writeDataQueue == null || writeDataQueue.isEmpty()) {
            Log.d(TAG, "ERROR no data to write in beginDataWrite");
            return;
        }

        writeNextPacket();
    }

    private void startLeScan() {

        if (!BLE_AVAIL || bluetoothAdapter == null) {
            return;
        }

        // On API 31 and later without scan permission, this returns silently. start still resolves
        // in that case.
        if (BLE_PERMISSION_NECESSARY && ContextCompat.checkSelfPermission(getReactApplicationContext(), BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The scan filter lists both the custom service UUID and the Device Information UUID, and
        // matches go to lriLeScanCallback.
        UUID[] uuidsToScan = { LRI_SERVICE, DEVICE_INFORMATION_SERVICE};
        bluetoothAdapter.startLeScan(uuidsToScan, lriLeScanCallback);
        isScanning = true;
    }

    private void stopLeScan() {

        if (!BLE_AVAIL || bluetoothAdapter == null) {
            return;
        }

        bluetoothAdapter.stopLeScan(lriLeScanCallback);
        isScanning = false;
    }

    /**
     * Callers must ensure deviceGatt is non-null. Every caller either checks that first or, in
     * onConnectionStateChange, has already matched gatt against it. Setting writeDataQueue to null
     * drops every unsent packet.
     */
    private void closeDeviceGatt() {
        while (!awaitingOnWrite.isEmpty()) {
            awaitingOnWrite.poll().reject("ERR_NOT_CONNECTED", "Bluetooth device not connected.");
        }
        deviceGatt.close();
        deviceGatt = null;
        deviceWriteCharacteristic = null;
        isConnectingDevice = false;
        writeDataQueue = null;
        isWritingData = false;
    }

    /**
     * Incrementing the index past the last line means a later error reply satisfies the "index at
     * or past the end" case in handleFirmware. The packet is {-2, 4, -112} followed by the version
     * in little-endian order, so version 2031 (0x07EF) adds EF 07 00 00.
     */
    public void finishFirmwareUpdate() {
        mCurrFirmwareLine++;
        final byte[] PACKET_PROCESSED = { FIRMWARE_TYPE, 4, -112 };
        byte[] intBytes = intToLittleEndian(mFirmwareVersion);
        byte[] versionPacket = concatBytes(PACKET_PROCESSED, intBytes);

        LinkedList<byte[]> versionPacketQueue = new LinkedList<>(Arrays.asList(versionPacket));
        writeDataQueue.add(versionPacketQueue);
        beginDataWrite();
    }

    /**
     * Does nothing when no update is running, when there are no lines, or when the index is past
     * the end.
     */
    public void sendFirmwareLine(int lineNumber) {
        if (!mFirmwareUpdating || mFirmwareLines == null || mFirmwareLines.size() <= lineNumber)
            return;

        // Obtains the firmware line to send represented as an array of hex strings
        ReadableArray line = mFirmwareLines.getArray(lineNumber);
        int offsetIncrement = 4;  // How many hex entries to write per packet
        // Write line of firmware in chunks of `offsetIncrement`
        int seq = 0;
        // Each packet holds up to 4 hex entries behind a header with a sequence number counting
        // from 0. For example, 10 entries give packets of 4, 4 and 2 entries with sequence numbers
        // 0, 1 and 2. Each packet is its own request, so a failed packet does not drop the ones
        // after it. The sequence number wraps when cast to a byte past 127.
        for (int offset = 0; offset < line.size(); offset = offset + offsetIncrement) {
            byte[] packet = { FIRMWARE_TYPE, 4, (byte) seq };
            for (int startIdxHex = offset; startIdxHex < line.size() && startIdxHex < offset + offsetIncrement; startIdxHex++) {
                byte[] hexBytes = hexToLittleEndian(line.getString(startIdxHex));
                packet = concatBytes(packet, hexBytes);
            }
            // Add line write to queue
            LinkedList<byte[]> lrfPacketQueue = new LinkedList<>(Arrays.asList(packet));
            writeDataQueue.add(lrfPacketQueue);
            seq++;
        }
        beginDataWrite();
    }


    public void startFirmwareUpdate() {
        if (deviceGatt == null || !isDeviceUnlocked) {
            return;
        }

        mCurrFirmwareLine = 0;
        sendFirmwareLine(mCurrFirmwareLine);
    }

    /**
     * Window flags are changed in a Runnable posted to the main looper. The flag is cleared when
     * that Runnable runs, not when this method returns.
     */
    public void allowSleep() {
        final Razor module = this;
        Handler mainHandler = new Handler(mReactContext.getMainLooper());

        // Let the screen turn off again
        Runnable run_allow = new Runnable() {
            @Override
            public void run() {
                module.getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        };
        mainHandler.post(run_allow);
    }

    /**
     * Posted the same way as allowSleep. It is set by updateFirmware and cleared when the update
     * succeeds or is cancelled.
     */
    public void preventSleep() {
        final Razor module = this;
        Handler mainHandler = new Handler(mReactContext.getMainLooper());

        // Keep screen on
        Runnable run_prevent = new Runnable() {
            @Override
            public void run() {
                module.getCurrentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        };
        mainHandler.post(run_prevent);
    }

    // Ensures profiles will not cause crash by doing equality check of data that has two-sided entries
    public boolean validateRifleProfiles(ReadableArray profiles) {
        // A key that is missing or null counts as an empty list. So two absent keys pass, while
        // speeds [3000, 2500] with no drags compare 2 against 0 and fail.
        for (int i = 0; i < profiles.size(); i++) {
            ReadableMap profile = profiles.getMap(i);
            List<Double> currBcSpeeds = new ArrayList<Double>();
            if (hasValidKey("bulletBcSpeeds", profile)) {
                ReadableArray rCurrBcSpeeds = profile.getArray("bulletBcSpeeds");
                currBcSpeeds = RazorUtil.convertDoubleReadableArray(rCurrBcSpeeds);
            }

            List<Double> currBcDrags = new ArrayList<Double>();
            if (hasValidKey("bulletBcDrags", profile)) {
                ReadableArray rCurrBcDrags = profile.getArray("bulletBcDrags");
                currBcDrags = RazorUtil.convertDoubleReadableArray(rCurrBcDrags);
            }
            if (currBcSpeeds.size() != currBcDrags.size()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Builds one request holding a whole profile. The request is wrapped in an init packet
     * (trailer -3) and an exit packet (trailer -2), and each field uses the subtype byte passed as
     * the third argument. The request is only queued, and the caller starts the write.
     */
    public void sendRifleProfile(ReadableMap p) {

        // Stage profile packets

        final byte[] DRAG_CURVE_TYPES = { 0, 1 };
        final byte[] SOLUTION_UNIT_TYPES = { 0, 1, 2 };

        Queue<byte[]> profilePackets = new LinkedList<>();


        byte PC_FMT_PROFILE = 4;  // Rifle Profile Type
        byte profileId = (byte) p.getInt("profileId");
        byte[] data;


        // init-prof-id
        data = new byte[] { BALLISTIC_PROFILE_TYPE, PC_FMT_PROFILE, profileId, -3 };
        profilePackets.add(data);


        // profile name
        data = RazorUtil.buildNameProfilePacket(PC_FMT_PROFILE, profileId, p.getString("name"));
        profilePackets.add(data);

        // zero range
        data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 4, p.getDouble("zeroRange"));
        profilePackets.add(data);

        // zero-atmos
        data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 6, 0.0);
        profilePackets.add(data);

        // zero-uphill
        data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 8, 0.0);
        profilePackets.add(data);

        // sight height
        data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 14, p.getDouble("sightHeight"));
        profilePackets.add(data);

        // ?
        data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 16, 0.0);
        profilePackets.add(data);

        // solution units
        int myUnitId = p.getInt("solutionUnits");
        // solutionUnits indexes a three-entry table, so any value outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 18, SOLUTION_UNIT_TYPES[myUnitId]);
        profilePackets.add(data);


        // elev offset
        data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 22, p.getDouble("elevOffset"));
        profilePackets.add(data);

        // elevation SSF
        data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 24, p.getDouble("elevSSF"));
        profilePackets.add(data);

        // windage offset
        data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 26, p.getDouble("windageOffset"));
        profilePackets.add(data);

        // windage SSF
        data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 28, p.getDouble("windageSSF"));
        profilePackets.add(data);

        // barrel twist
        data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 34, p.getDouble("barrelTwist"));
        profilePackets.add(data);

        // Mv Temp
        ReadableArray rMvTemps = p.getArray("mvTemp");
        int numTempEntries = rMvTemps.size();
        byte[] positionVal;

        // Each muzzle-velocity and temperature entry produces two packets, each with the entry
        // index appended as one byte after the value. The count packet follows the entries.
        for (int i = 0; i < numTempEntries; i++) {
            ReadableMap rMvTempEntry = rMvTemps.getMap(i);

            // Velocity
            data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 38, rMvTempEntry.getDouble("velocity"));
            positionVal = new byte[] { (byte) i };
            data = RazorUtil.combineByteArray(data, positionVal);
            profilePackets.add(data);

            // Temp
            data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 40, rMvTempEntry.getDouble("temperature"));
            positionVal = new byte[] { (byte) i };
            data = RazorUtil.combineByteArray(data, positionVal);
            profilePackets.add(data);
        }

        // Array count
        data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 42, (byte) numTempEntries);
        profilePackets.add(data);

        // bullet diameter
        data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 46, p.getDouble("bulletDiameter"));
        profilePackets.add(data);

        // bullet weight
        data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 48, p.getDouble("bulletWeight"));
        profilePackets.add(data);

        // bullet length
        data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 50, p.getDouble("bulletLength"));
        profilePackets.add(data);

        // bullet drag curve type
        int dragIdx = p.getInt("dragCurve");
        // dragCurve indexes a two-entry table, so only 0 and 1 are accepted.
        data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 70, DRAG_CURVE_TYPES[dragIdx]);
        profilePackets.add(data);

        // Bullet Drag
        ReadableArray rBcSpeeds = p.getArray("bulletBcSpeeds");
        List<Double> currBcSpeeds = RazorUtil.convertDoubleReadableArray(rBcSpeeds);

        ReadableArray rBcDrags = p.getArray("bulletBcDrags");
        List<Double> currBcDrags = RazorUtil.convertDoubleReadableArray(rBcDrags);

        // The loop bound comes from the speeds list and also indexes the drags list.
        // sendRifleProfiles runs validateRifleProfiles first, so both lists have the same length.
        int numBcEntries = currBcSpeeds.size();

        for (int i = 0; i < numBcEntries; i++) {

            // Velocity
            data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 72, currBcSpeeds.get(i).doubleValue());
            positionVal = new byte[] { (byte) i };
            data = RazorUtil.combineByteArray(data, positionVal);
            profilePackets.add(data);

            // Drag
            data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 76, currBcDrags.get(i).doubleValue());
            positionVal = new byte[] { (byte) i };
            data = RazorUtil.combineByteArray(data, positionVal);
            profilePackets.add(data);
        }

        // BC entries array count
        data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) 78, (byte) numBcEntries);
        profilePackets.add(data);

        // Extras
        final byte[] ZERO_BYTE_2 = { 0, 0, 0, 0};
        // A copy of four zero bytes. Only a metro value of exactly 1 sets the first byte to 32
        // (0x20). Any other value sends all zeros.
        byte[] extras = Arrays.copyOf(ZERO_BYTE_2, ZERO_BYTE_2.length);
        // Check metro bit
        int metro = p.getInt("metro");
        if (metro == 1) {
            extras[0] = 32;    // Turn on metro bit
        }

        data = RazorUtil.buildProfilePacket(PC_FMT_PROFILE, profileId, (byte) -16, extras);
        profilePackets.add(data);

        // exit-prof-id
        data = new byte[] { BALLISTIC_PROFILE_TYPE, PC_FMT_PROFILE, profileId, -2 };
        profilePackets.add(data);

        // Queue all profile packets
        writeDataQueue.add(profilePackets);
    }


    /******************************** MODULE FUNCTIONS *****************************************/

    @ReactMethod
    public void setBallisticSettings(boolean overrideCoriolis, boolean overrideCrossWindJump, boolean overrideSpinDrift, Promise promise) {
        // Only stores the flags and resolves at once. They are written with the next
        // sendRifleProfiles call.
        coriolis = overrideCoriolis;
        crossWindJump = overrideCrossWindJump;
        spinDrift = overrideSpinDrift;

        promise.resolve(0);
    }

    @ReactMethod
    public void start(Promise promise) {

        // When Bluetooth is disabled, this asks to enable it and still resolves. Scanning then
        // starts from onActivityResult if the user agrees.
        try {
            if (bluetoothAdapter == null) {
                promise.reject("ERR_NO_BLUETOOTH", "Device does not support BLE");
                return;
            }

            if (!bluetoothAdapter.isEnabled()) {
                Activity activity = getCurrentActivity();
                if (activity != null) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
            } else {
                startLeScan();
            }

            promise.resolve(null);
        } catch(Exception err) {
            promise.reject("ERR_SCAN", err);
        }
    }

    @ReactMethod
    public void stop(Promise promise) {

        // When connected, the handle is only disconnected here. The cleanup and the
        // razorStateChanged false event happen when the disconnect callback arrives.
        try {
            stopLeScan();

            // Need to clear the address when called by BLE service so that onRestart is not called
            if (BLE_AVAIL && deviceGatt != null) {
                mAddress = null;
                deviceGatt.disconnect();
            }

            promise.resolve(null);
        } catch(Exception err) {
            promise.reject("ERR_SCAN", err);
        }
    }

    @ReactMethod
    public void connect(String address, Promise promise) {
        // On API 31 and later the connect permission is checked first. The address is stored
        // before it is validated, so a rejected address still replaces mAddress.
        try {
            if (BLE_PERMISSION_NECESSARY && ContextCompat.checkSelfPermission(getReactApplicationContext(), BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                promise.reject("ERR_PERMISSION", "BLE connect permission required for this action");
                return;
            }

            mAddress = address;

            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                promise.reject("ERR_INVALID_ADDRESS", "Invalid BLE peripheral address");
                return;
            }

            if (!BLE_AVAIL || bluetoothAdapter == null) {
                promise.reject("ERR_NO_BLUETOOTH", "Bluetooth not available on device");
            } else {

                if (!bluetoothAdapter.isEnabled()) {
                    Activity activity = getCurrentActivity();
                    if (activity != null) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    }

                    // Rejects even though the enable dialog was opened. A successful enable only
                    // starts scanning, so connect must be called again.
                    promise.reject("ERR_NO_BLUETOOTH", "Bluetooth not available on device");
                    return;
                }


                stopLeScan();

                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                if (deviceGatt != null) {
                    closeDeviceGatt();
                }
                isConnectingDevice = true;
                // The promise resolves once the attempt starts, not when the link is ready. A
                // razorStateChanged true event marks the end of the unlock and indication setup.
                deviceGatt = device.connectGatt(getReactApplicationContext(), false, gattCallback);
                writeDataQueue = new ConcurrentLinkedQueue<>();
                isWritingData = false;
            }


            promise.resolve(0);
        } catch(Exception err){
            // After any exception the module returns to scanning and clears the connecting flag
            // before rejecting.
            startLeScan();
            isConnectingDevice = false;

            promise.reject("ERR_SCAN", err);
        }
    }

    @ReactMethod
    public void sendRifleProfiles(ReadableArray profiles, Promise promise) {
        // Validation runs before anything is queued, so a bad profile in the array sends none of
        // them. The global ballistic settings follow the profiles as one last request. The promise
        // waits until the whole write queue drains.
        if (deviceGatt == null || !isDeviceUnlocked) {
            promise.reject("ERR_NOT_CONNECTED", "Bluetooth device not connected.");
            return;
        }
        if (!validateRifleProfiles(profiles)) {
            promise.reject("LRF_ERROR", "The number of BC drag data points must equal the number of BC velocity data points");
            return;
        }
        // Generate packets, add to write queue, then start the data write
        for (int i = 0; i < profiles.size(); i++) {
            ReadableMap profile = profiles.getMap(i);
            sendRifleProfile(profile);
        }
        writeGlobalBallisticSettings();
        beginDataWrite();

        // Store promise resolver for when data finishes writing
        awaitingOnWrite.add(promise);
    }

    @ReactMethod
    public void selectRifleProfile(int profileId, Promise promise) {
        if (deviceGatt == null || !isDeviceUnlocked) {
            promise.reject("ERR_NOT_CONNECTED", "Bluetooth device not connected.");
            return;
        }

        // Uses the same four-byte layout, with trailer -4, that handleBallisticProfile accepts in
        // an incoming packet.
        byte[] selectProfilePacket = new byte[] { BALLISTIC_PROFILE_TYPE, 4, (byte) profileId, -4};
        LinkedList<byte[]> lrfPacketQueue = new LinkedList<>(Arrays.asList(selectProfilePacket));
        writeDataQueue.add(lrfPacketQueue);
        beginDataWrite();

        // Store promise resolver for when data finishes writing
        awaitingOnWrite.add(promise);
    }

    @ReactMethod
    public void sendUserSettings(int sleepDelay) {
        if (deviceGatt == null || !isDeviceUnlocked) {
            return;
        }

        byte[] params = { USER_SETTINGS_TYPE, 4 };
        byte[] sleepDelayBuff = RazorUtil.u16toByteArray(sleepDelay);
        byte[] packet = RazorUtil.combineByteArray(params, sleepDelayBuff);

        LinkedList<byte[]> packetQueue = new LinkedList<>(Arrays.asList(packet));
        writeDataQueue.add(packetQueue);
        beginDataWrite();
    }

    @ReactMethod
    public void sendUnitSettings(int temperature, int wind, int distance, int dropTable) {
        if (deviceGatt == null || !isDeviceUnlocked) {
            return;
        }

        // Each argument is an index (0 or 1) into its code table. For example, temperature 0 sends
        // 2 and distance 1 sends 4. Any other index throws ArrayIndexOutOfBoundsException.
        int[] TEMPERATURE_CODES = { 2, 1 };
        int[] WINDS_CODES = { 2, 1 };
        int[] DISTANCE_CODES = { 5, 4 };
        int[] OUTPUT_CODES = { 2, 3 };
        byte[] packet = { UNIT_SETTINGS_TYPE, 4, (byte) DISTANCE_CODES[distance], 1, 1, 1, 1, (byte) TEMPERATURE_CODES[temperature], 0, 1,
                (byte) WINDS_CODES[wind], 1, (byte) OUTPUT_CODES[dropTable], 0, 0 };

        LinkedList<byte[]> packetQueue = new LinkedList<>(Arrays.asList(packet));
        writeDataQueue.add(packetQueue);
        beginDataWrite();
    }

    @ReactMethod
    public void sendLocation(double latitude, double longitude) {

        if (deviceGatt == null || !isDeviceUnlocked) {
            return;
        }

        // Split each coordinate into degrees, minutes and seconds
        int latDegs = (int) latitude;
        // Only the degrees keep the sign, because minutes and seconds come from absolute values,
        // and casting to int truncates toward zero. For example, -33.8688 gives -33 degrees;
        // 0.8688 * 60 = 52.128 gives 52 minutes; 0.128 * 60 = 7.68 gives 7 seconds.
        double latFract = (Math.abs(latitude) - Math.abs((double) latDegs)) * 60.0;
        int latMins = (int) latFract;
        int latSecs = (int) ((latFract - latMins) * 60.0);

        int lonDegs = (int) longitude;
        double lonFract = (Math.abs(longitude) - Math.abs((double) lonDegs)) * 60.0;
        int lonMins = (int) lonFract;
        int lonSecs = (int) ((lonFract - lonMins) * 60.0);

        // The packet is 20 bytes: type, 4, six coordinate bytes and twelve zeros. Degrees above
        // 127 wrap when cast to byte, so longitude 151 is stored as 0x97 (-105).
        byte[] finalBuf = { LOCATION_DATA, 4, (byte) latDegs, (byte) latMins, (byte) latSecs,
                (byte) lonDegs, (byte) lonMins, (byte) lonSecs,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        LinkedList<byte[]> packetQueue = new LinkedList<>(Arrays.asList(finalBuf));
        writeDataQueue.add(packetQueue);
        beginDataWrite();
    }

    @ReactMethod
    public void sendSolution(ReadableMap solution) {
        if (deviceGatt == null || !isDeviceUnlocked) {
            return;
        }

        // Build packet from info received
        byte[] packet = RazorUtil.buildSolutionPacket(solution.getInt("profileId"), solution.getInt("dropUnits"), solution.getDouble("elevation"), solution.getDouble("windage"), solution.getDouble("timeSec"), solution.getDouble("velocityFps"));

        LinkedList<byte[]> packetQueue = new LinkedList<>(Arrays.asList(packet));
        writeDataQueue.add(packetQueue);
        beginDataWrite();
    }

    @ReactMethod
    public void measure() {
        if (deviceGatt == null || !isDeviceUnlocked) {
            return;
        }

        byte[] packet = { MEASURE_TYPE, 4 };   // MEASURE_PACKET

        LinkedList<byte[]> packetQueue = new LinkedList<>(Arrays.asList(packet));
        writeDataQueue.add(packetQueue);
        beginDataWrite();
    }

    @ReactMethod
    public void startCompassCalibration() {
        if (deviceGatt == null || !isDeviceUnlocked) {
            return;
        }

        // Sends {-33, 4, -128, 0}. Incoming calibration packets whose bytes 2 and 3 are -128 and 1
        // are emitted by parseCalibrationUpdate.
        LinkedList<byte[]> packetQueue = new LinkedList<>(Arrays.asList(new byte[][]{ { CALIBRATION_TYPE, 4, -128, 0 } }));
        writeDataQueue.add(packetQueue);
        beginDataWrite();
    }

    @ReactMethod
    public void connectPeripheralKestrel(String name) {
        final byte[] CONNECT_DEVICE_PACKET = { CONNECT_TARGET, 4, 0, 0 };

        if (deviceGatt == null || !isDeviceUnlocked) {
            return;
        }

        // Because the name is recorded before sending, a later name report no longer takes the
        // null-name branch in parseConnectTarget. For the name "AB" the packet is {-12, 4, 0, 0,
        // 65, 66, 0}, and getBytes uses the platform default charset.
        mKestrelDeviceName = name;
        byte p[] = name.getBytes();
        byte[] b = new  byte[p.length + 5];
        System.arraycopy(CONNECT_DEVICE_PACKET, 0, b, 0, 4);
        System.arraycopy(p, 0, b, 4, p.length);
        b[p.length + 4] = 0;   // null terminator

        LinkedList<byte[]> infoPacketQueue = new LinkedList<>(Arrays.asList(b));
        writeDataQueue.add(infoPacketQueue);
        beginDataWrite();
    }


    @ReactMethod
    public void disconnectPeripheralKestrel() {
        if (deviceGatt == null || !isDeviceUnlocked) {
            return;
        }

        // Clearing the name means the next name report from the device makes parseConnectTarget
        // queue its own packet. The packet here has the byte 1 in position 3 and an empty,
        // zero-terminated name.
        mKestrelDeviceName = null;

        LinkedList<byte[]> disconnectPacketQueue = new LinkedList<>(Arrays.asList(new byte[][]{ { CONNECT_TARGET, 4, 0, 1, 0 } }));
        writeDataQueue.add(disconnectPacketQueue);
        beginDataWrite();
    }


    @ReactMethod
    public void cancelFirmwareUpdate(int firmwareVersion) {
        // Clearing the flag makes handleFirmware ignore later firmware replies. Packets already
        // queued are still written.
        this.allowSleep();
        mFirmwareUpdating = false;
        mFirmwareVersion = firmwareVersion;
    }

    @ReactMethod
    public void updateFirmware(int firmwareVersion, ReadableArray firmwareLines) {
        // Failure is reported as a razorFirmwareUpdateFailure event, because this method takes no
        // promise.
        if (deviceGatt == null || !isDeviceUnlocked) {
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("razorFirmwareUpdateFailure", "Bluetooth device not connected.");
            return;
        }

        this.preventSleep();

        // Authenticate + begin firmware update
        writeDataQueue.add(new LinkedList<>(Arrays.asList(FIRMWARE_PASSWORD_REQUEST)));
        // The unlock packet and the init packet go out as separate requests, so a failed unlock
        // write does not drop the init packet.
        writeDataQueue.add(new LinkedList<>(Arrays.asList(new byte[][]{ { FIRMWARE_TYPE, 4, -128 } })));
        beginDataWrite();

        // handleFirmware acts on the init reply only once the flag and the lines are set here.
        mFirmwareUpdating = true;
        mFirmwareVersion = firmwareVersion;
        mFirmwareLines = firmwareLines;
    }

    @ReactMethod
    public void updateUserOverrides(ReadableMap params) {
    }

    /**************************** UTILITY FUNCTIONS *********************************/

    /**
     *   Check if this is a valid key:value in the field being sent
     */
    public static boolean hasValidKey(String key, ReadableMap map) {
        // Returns false for a null map, for a missing key and for a key that is present but
        // explicitly null.
        return map != null && map.hasKey(key) && !map.isNull(key);
    }


    @Override
    public String getName() {
        // JavaScript reaches this module under the name "Razor".
        return TAG;
    }


    /** Removes decimal points from a string and parses the digits
     * @return The digits as an integer ("2.0.3.1" => 2031)
     */
    public int tennify(String s) {
        // All dots are removed and the rest is parsed in base 10, so leading zeros vanish: "0.9.1"
        // gives 91. Any other non-digit character makes Integer.parseInt throw
        // NumberFormatException.
        if (s.length() == 0) {
            return 0;
        }

        s = s.replace(".", "");
        return Integer.parseInt(s, 10);
    }


    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    public String bytesToHex(byte[] bytes) {
        // Produces two upper-case characters per byte. Masking with 0xFF stops negative bytes from
        // sign-extending, so {-1, 10} gives "FF0A".
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public byte[] hexToLittleEndian(String hexStr) {
        // Builds one byte per two-character pair, walking from the last full pair down to the pair
        // at index 1 (the first pair is not copied). For "0A0B0C", iter is 2: "0C" goes to out[0]
        // and "0B" to out[1], giving {0x0C, 0x0B}. Strings shorter than four characters give an
        // empty array.
        int iter = hexStr.length() / 2 - 1;
        byte[] out = new byte[iter];
        for (int i = iter; i > 0; i--) {
            int startIdx = i * 2;
            int endIdx = startIdx + 2;
            String substr = hexStr.substring(startIdx, endIdx);
            out[iter-i] = (byte) Integer.parseInt(substr,16);
        }
        return out;
    }

    public byte[] intToLittleEndian(int n){
        // Writes the lowest byte first, whatever the ByteBuffer's own order, because each byte is
        // put separately. For example, 2031 gives EF 07 00 00.
        ByteBuffer b = ByteBuffer.allocate(4);
        b.put((byte) n);
        b.put((byte) (n>>8));
        b.put((byte) (n>>16));
        b.put((byte) (n>>24));

        return b.array();
    }

    public byte[] concatBytes(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        // Allocates a new array holding a's bytes followed by b's; neither input is changed.
        byte[] c= new byte[aLen+bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }
}
