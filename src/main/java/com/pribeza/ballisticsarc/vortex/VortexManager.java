/*
 * Runs a BLE pub/sub link with nearby peripherals in two roles. As a central it scans for devices
 * advertising one service UUID, connects, reads each device's MAC and enables notifications on its
 * notification characteristic; as a GATT server it hosts the same service so peripherals can
 * subscribe back. Outgoing subscribe, unsubscribe, publish and OTA commands are encrypted per
 * device, framed with a counter and MIC, cut to the device MTU and sent as server notifications
 * one chunk at a time through a shared queue. Incoming notifications are reassembled per device,
 * checked, decrypted and dispatched to listeners.
 */
package com.pribeza.ballisticsarc.vortex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import io.runtime.mcumgr.ble.McuMgrBleTransport;
import io.runtime.mcumgr.dfu.FirmwareUpgradeCallback;
import io.runtime.mcumgr.dfu.FirmwareUpgradeController;
import io.runtime.mcumgr.dfu.FirmwareUpgradeManager;
import io.runtime.mcumgr.exception.McuMgrException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Acts as OtaManager's delegate for MCU update progress and as the mcumgr FirmwareUpgradeCallback
 * for BLE firmware updates. initVortexManager sets the scanner, keys, app MAC and frame counter,
 * and start opens the GATT server the send queue writes through, so both need to run before
 * scanning or sending.
 */
public class VortexManager implements OtaManagerDelegate, FirmwareUpgradeCallback {

    private static String TAG = "VortexManager";

    /**
     * Zero is the network ID the code treats as unprovisioned: provisionDevice acts only on
     * devices whose networkID is 0, and unprovisionDevice refuses them.
     */
    public static short DEFAULT_NETWORK_ID = 0x0000;
    /**
     * Sixteen-byte key given to a device at connect time when either its network ID or this app's
     * is 0, and the key written into the unprovision JSON.
     */
    private static byte[] DEFAULT_CIPHER_KEY = new byte[] {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};

    /**
     * onScanFailed restarts the scan until mScanRetryCount reaches this value, then stops
     * scanning; startScanning resets the count.
     */
    private static int SCAN_RETRY_MAX = 10;
    /**
     * Compared with <= in the server disconnect handler. connectDevice raises the count before
     * each attempt, so attempts 1 through 10 may each trigger a retry, giving at most 11 attempts
     * until a successful connection resets the count to 0.
     */
    private static int CONNECT_RETRY_MAX = 10;

    private BluetoothAdapter mBleAdapter;
    private BluetoothLeScanner mBleScanner;
    private BluetoothGattServer mBleGattServer;

    private Context mContext;

    /**
     * GATT_MAX_MTU_SIZE is what onServicesDiscovered asks for through requestMtu; the negotiated
     * value is stored in device.mtuSize by the client onMtuChanged and sets the chunk size.
     */
    private int GATT_MIN_MTU_SIZE = 23;
    private int GATT_MAX_MTU_SIZE = 517;

    /**
     * Used for the scan filter, for locating the service on a connected peripheral, for the local
     * GATT server's service and in the advertising data, so both sides expose the same layout.
     */
    private UUID LairdService_UUID = UUID.fromString("99f5f374-a04e-11ea-bcf7-e35c25818ab6");
    /**
     * Carries the framed, encrypted messages in both directions: the app sends on its own server
     * copy, and receives from the peripheral's copy via onCharacteristicChanged.
     */
    private UUID LairdNotification_UUID = UUID.fromString("99f5f375-a04e-11ea-bcf7-e35c25818ab6");
    /**
     * Readable characteristic holding a six-byte MAC; the app reads the peer's to key decryption
     * and answers reads of its own with mAppMACAddress.
     */
    private UUID LairdMacAddress_UUID = UUID.fromString("99f5f376-a04e-11ea-bcf7-e35c25818ab6");
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable value to it
     * turns on notifications in either direction.
     */
    public static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * When both this value and a device's networkID are nonzero, the device is given
     * mNetworkCipherKey on connect; otherwise it gets DEFAULT_CIPHER_KEY.
     */
    private long mNetworkId = 0;

    private byte[] mNetworkCipherKey;
    /**
     * Fed to encryption and MIC calculation for every outgoing frame and returned to peers that
     * read the MAC characteristic.
     */
    private byte[] mAppMACAddress;
    /**
     * Built by initVortexManager from mAppMACAddress with the byte order reversed.
     */
    public String mAppNetworkAddress; // mac address as hex string
    /**
     * Counter stamped into each outgoing frame; seeded once from the clock and advanced by
     * getNextFrameCount.
     */
    private int myFrameCount;

    /**
     * Guards startScanning and stopScanning so each only acts once per start/stop cycle.
     */
    private boolean isScanning = false;
    private int mScanRetryCount = 0;
    /**
     * Allows one client connection attempt at a time; connectDevice returns early while set.
     * Cleared on a successful connection, on a client error and just before an automatic retry.
     */
    private boolean isConnecting = false;
    /**
     * Set by disconnectDevice and cleared when the GATT server reports any disconnect. While set,
     * sends to mDisconnectingAddress are refused and commands from it are dropped.
     */
    private boolean isDisconnecting = false;
    private String mDisconnectingAddress = "";

    private int mConnectRetryCount = 0;

    /**
     * Devices found by scanning, looked up by networkAddress with colons removed. Entries leave
     * the list through disconnectDevice or when the discovery timer sees a device stop appearing
     * while not connected.
     */
    public ArrayList<VortexDevice> mDeviceList = new ArrayList<VortexDevice>();

    // sending queue
    private ConcurrentLinkedQueue<VortexMessageChunk> mMessageQueue = new ConcurrentLinkedQueue<VortexMessageChunk>();
    /**
     * The chunk whose notification is in flight. processSendQueue starts nothing new while it is
     * set; onNotificationSent clears it through signalEndOfOperation, so chunks go out strictly
     * one at a time and in queue order.
     */
    private VortexMessageChunk mPendingMessage = null;

    private List<VortexManagerListener> mListeners = new ArrayList<VortexManagerListener>();

    /**
     * Non-null while an MCU update runs; updateMcuFirmware refuses a second update, and
     * vortexMcuFirmwareUpdateProgress releases it on complete or error.
     */
    private OtaManager mOtaManager;

    /**
     * Handed to each new OtaManager only when positive; the default -1 leaves OtaManager's own
     * packet size in place.
     */
    public int mOtaPacketSize = -1;

    public VortexManager(Context context){
        mContext = context;
    }

    /**
     * Returns false and changes nothing when the system Bluetooth service is missing. Otherwise
     * stores key, MAC and network ID and derives the address string and starting frame counter.
     */
    public boolean initVortexManager(byte[] networkCipherKey, byte[] macAddress, long networkId) {
        BluetoothManager bleManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if(bleManager == null) {
            return false;
        }

        mNetworkCipherKey = networkCipherKey;
        mAppMACAddress = macAddress;
        mNetworkId = networkId;

        log(TAG, "initVortexManager", String.format("Initialize vortex with Cipher Key: %s, Mac Addres: %s, Network ID: %d", VortexUtils.BytesToHexStringForLog(networkCipherKey), VortexUtils.BytesToHexStringForLog(macAddress), networkId));

        // build the network address from the MAC address bytes in reverse order
        StringBuilder sb = new StringBuilder();
        // Walks the bytes last to first; for MAC bytes 11 22 33 44 55 66 the result is
        // "665544332211".
        for (int i = mAppMACAddress.length-1; i >= 0; i--) {
            sb.append(String.format("%02X", mAppMACAddress[i]));
        }
        mAppNetworkAddress = sb.toString();

        // set the initial framecount to the current time in milliseconds
        myFrameCount = (int)(new Date().getTime());

        mBleAdapter = bleManager.getAdapter();
        mBleScanner = mBleAdapter.getBluetoothLeScanner();
        return true;
    }

    /**
     * Replaces only the network ID; the Bluetooth service check is the same guard the other setup
     * methods use and no adapter state is touched.
     */
    public boolean resetNetworkId(long networkId) {
        BluetoothManager bleManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if(bleManager == null) {
            return false;
        }

        mNetworkId = networkId;
        return true;
    }

    /**
     * The new key applies to devices as they connect: setCipherKey is only called in the client
     * onConnectionStateChange, so devices already connected keep the key they were given then.
     */
    public boolean updateVortexNetwork(byte[] networkCipherKey, long networkId) {

        BluetoothManager bleManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if(bleManager == null) {
            return false;
        }

        mNetworkCipherKey = networkCipherKey;
        mNetworkId = networkId;

        log(TAG, "updateVortexNetwork", String.format("Update vortex network with Cipher Key: %s, Network ID: %d", VortexUtils.BytesToHexStringForLog(networkCipherKey), networkId));

        return true;

    }

    /**
     * Opens the GATT server with gattServerCallback and registers the service; the registration
     * result arrives later in onServiceAdded.
     */
    public boolean start() {
        BluetoothManager bleManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if(bleManager == null) {
            return false;
        }

        mBleGattServer = bleManager.openGattServer(mContext, gattServerCallback);
        createGattServerService();

        return true;
    }

    public void addVortexManagerListener(VortexManagerListener listener) {
        mListeners.add(listener);
    }

    public void removeVortexManagerListener(VortexManagerListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Fans one log line out to every listener. A listener that throws is reported to logcat and
     * the loop continues with the rest; nothing else here writes to logcat.
     */
    public void sendLog(String tag, String functionName, String message, boolean record) {

        for(VortexManagerListener listener : mListeners) {
            try {
                listener.vortexManagerLog(tag, functionName, message, record);
            }
            catch (Exception e) {
                Log.e(tag, String.format("Exception on calling listener %s, From function %s, With message %s", e.getMessage(), functionName, message));
            }
        }
    }

    /**
     * Passes record=false; what the flag means is up to each listener.
     */
    public void log(String tag, String functionName, String message) {
        sendLog(tag, functionName, message, false);
    }

    /**
     * Same as log but with record=true, used for events such as firmware update starts and
     * connection failures.
     */
    public void recordLog(String tag, String functionName, String message) {
        sendLog(tag, functionName, message, true);
    }

    // MARK: - Device Firmware Update
    public boolean updateMcuFirmware(String address, String hexImage) {

        // Starts an MCU update driven by OtaManager over the pub/sub channel. Fails for an unknown
        // address or while another update holds mOtaManager, and drops the new OtaManager again if
        // it reports it could not start.
        recordLog(TAG, "updateMcuFirmware", String.format("Update MCU firmware with Address: %s", address));

        VortexDevice device = findDeviceByNetAddress(address);
        if(device == null) {
            log(TAG, "updateMcuFirmware", String.format("No device found with Address: %s", address));
            return false;
        }

        if(mOtaManager != null) {
            log(TAG, "updateMcuFirmware", String.format("OTA update in process with Address: %s", address));
            return false;
        }

        // The manager is passed twice, once as itself and once as the OtaManagerDelegate receiving
        // progress; OTA replies reach the OtaManager through processCommand type 0x04.
        mOtaManager = new OtaManager(this, this, device);
        if(mOtaPacketSize > 0) {
            mOtaManager.setPacketSize(mOtaPacketSize);
        }
        boolean started = mOtaManager.updateDeviceFirmware(hexImage);
        if(!started) {
            mOtaManager = null;
        }
        return started;
    }

    /**
     * Post-increment: the caller gets the current value and the field moves on, so consecutive
     * messages carry consecutive counters; past the int maximum it wraps to the minimum.
     */
    private int getNextFrameCount() {
        return myFrameCount++;
    }

    // MARK: - Vortex Communication
    public String getNetworkJson(String address) {
        // Returns device.networkJson, which processCommand refreshes from publishes on "$network/"
        // topics, or an empty string when the address is not tracked.
        VortexDevice device = findDeviceByNetAddress(address);
        if(device == null) {
            return "";
        }

        return device.networkJson;
    }

    /**
     * Uses the device's own networkAddress as topic prefix. Returns silently when the adapter is
     * missing or off; logs and returns for an unknown device, one not connected, or one being
     * disconnected.
     */
    public void SendUnsubscribeMessage(String address, String topic) {

        if(mBleAdapter == null) {
            return;
        }

        if(!mBleAdapter.isEnabled()) {
            return;
        }

        VortexDevice device = findDeviceByNetAddress(address);
        if(device == null) {
            log(TAG, "SendUnsubscribeMessage", String.format("No device found with Address: %s, Command: %s", address, topic));
            return;
        }
        
        if(!device.isConnected || (isDisconnecting && mDisconnectingAddress.equals(address))) {
            log(TAG, "SendUnsubscribeMessage", String.format("Device not connected with Address: %s, Disconnecting: %s", address, isDisconnecting));
            return;
        }

        log(TAG, "SendUnsubscribeMessage", String.format("Send unsubscribe message with Address: %s, Owner Mac Address: %s, Command: %s", address, device.networkAddress, topic));

        SendUnsubscribeMessage(device, device.networkAddress, topic);
    }

    /**
     * Same device checks as the two-argument form but the caller picks the topic prefix; the
     * adapter checks happen in the VortexDevice overload this delegates to.
     */
    public void SendUnsubscribeMessage(String address, String networkAddress, String topic) {

        VortexDevice device = findDeviceByNetAddress(address);
        if(device == null) {
            log(TAG, "SendUnsubscribeMessage", String.format("No device found with Address: %s, Owner Mac Address: %s, Command: %s", address, networkAddress, topic));
            return;
        }

        if(!device.isConnected || (isDisconnecting && mDisconnectingAddress.equals(address))) {
            log(TAG, "SendUnsubscribeMessage", String.format("Device not connected with Address: %s, Disconnecting: %s", address, isDisconnecting));
            return;
        }

        log(TAG, "SendUnsubscribeMessage", String.format("Send unsubscribe message with Address: %s, Owner Mac Address: %s, Command: %s", address, networkAddress, topic));

        SendUnsubscribeMessage(device, networkAddress, topic);
    }

    /**
     * Skips the connection checks; a chunk for a device that is no longer connected is dropped
     * when it reaches the head of the queue.
     */
    public void SendUnsubscribeMessage(VortexDevice device, String networkAddress, String topic) {

        if(mBleAdapter == null) {
            return;
        }

        if(!mBleAdapter.isEnabled()) {
            return;
        }

        // Topic becomes "<networkAddress>/<topic>", e.g. "AABBCCDDEEFF" and "status" give
        // "AABBCCDDEEFF/status".
        topic = String.format("%s/%s", networkAddress, topic);

        log(TAG, "SendUnsubscribeMessage", String.format("Send unsubscribe message with Topic: %s, Mac Address: %s, Cipher Key: %s", topic, VortexUtils.BytesToHexStringForLog(mAppMACAddress), VortexUtils.BytesToHexStringForLog(device.cipherKeyForDevice)));

        // The counter is consumed before the frame is built, so every frame built gets a fresh
        // value.
        int nextFrameCount = getNextFrameCount();
        // The last argument false selects type 0x01, the unsubscribe form of the same frame.
        byte[] message = createSubscribeMessage(topic, nextFrameCount, mAppMACAddress, device.cipherKeyForDevice, false);

        List<VortexMessageChunk> chunkedMessages = chunkMessage(device, message);
        for(VortexMessageChunk chunk : chunkedMessages) {
            enqueueMessage(chunk);
        }
    }

    /**
     * Subscribe counterpart of the two-argument SendUnsubscribeMessage, with the same checks and
     * the device's own address as topic prefix.
     */
    public void SendSubscribeMessage(String address, String topic) {

        if(mBleAdapter == null) {
            return;
        }

        if(!mBleAdapter.isEnabled()) {
            return;
        }

        VortexDevice device = findDeviceByNetAddress(address);
        if(device == null) {
            log(TAG, "SendSubscribeMessage", String.format("No device found with Address: %s, Command: %s", address, topic));
            return;
        }

        if(!device.isConnected || (isDisconnecting && mDisconnectingAddress.equals(address))) {
            log(TAG, "SendSubscribeMessage", String.format("Device not connected with Address: %s, Disconnecting: %s", address, isDisconnecting));
            return;
        }

        log(TAG, "SendSubscribeMessage", String.format("Send subscribe message with Address: %s, Owner Mac Address: %s, Command: %s", address, device.networkAddress, topic));

        SendSubscribeMessage(device, device.networkAddress, topic);
    }

    /**
     * Lets the caller choose the topic prefix, e.g. to subscribe on this device to topics owned by
     * another address.
     */
    public void SendSubscribeMessage(String address, String networkAddress, String topic) {

        if (mBleAdapter == null){
            return;
        }

        if(!mBleAdapter.isEnabled()) {
            return;
        }

        VortexDevice device = findDeviceByNetAddress(address);
        if(device == null) {
            log(TAG, "SendSubscribeMessage", String.format("No device found with Address: %s, Owner Mac Address: %s, Command: %s", address, networkAddress, topic));
            return;
        }

        if(!device.isConnected || (isDisconnecting && mDisconnectingAddress.equals(address))) {
            log(TAG, "SendSubscribeMessage", String.format("Device not connected with Address: %s, Disconnecting: %s", address, isDisconnecting));
            return;
        }

        log(TAG, "SendSubscribeMessage", String.format("Send subscribe message with Address: %s, Owner Mac Address: %s, Command: %s", address, networkAddress, topic));

        SendSubscribeMessage(device, networkAddress, topic);
    }

    /**
     * Prefixes the topic with networkAddress, encrypts with the device's key and queues the
     * chunks; type 0x00 marks it as a subscribe.
     */
    public void SendSubscribeMessage(VortexDevice device, String networkAddress, String topic) {

        if(mBleAdapter == null) {
            return;
        }

        if(!mBleAdapter.isEnabled()) {
            return;
        }

        topic = String.format("%s/%s", networkAddress, topic);
        log(TAG, "SendSubscribeMessage", String.format("Send subscribe message with Topic: %s, Mac Address: %s, Cipher Key: %s", topic, VortexUtils.BytesToHexStringForLog(mAppMACAddress), VortexUtils.BytesToHexStringForLog(device.cipherKeyForDevice)));

        int nextFrameCount = getNextFrameCount();
        byte[] message = createSubscribeMessage(topic, nextFrameCount, mAppMACAddress, device.cipherKeyForDevice, true);

        List<VortexMessageChunk> chunkedMessages = chunkMessage(device, message);
        for(VortexMessageChunk chunk : chunkedMessages) {
            enqueueMessage(chunk);
        }
    }

    /**
     * Checks adapter, device and connection state, then hands off to the VortexDevice overload.
     */
    public void SendPublishMessage(String address, String topic, String message) {

        if (mBleAdapter == null){
            return;
        }

        if(!mBleAdapter.isEnabled()) {
            return;
        }

        VortexDevice device = findDeviceByNetAddress(address);
        if(device == null) {
            log(TAG, "SendPublishMessage", String.format("No device found with Address: %s, Command: %s, Message: %s", address, topic, message));
            return;
        }

        if(!device.isConnected || (isDisconnecting && mDisconnectingAddress.equals(address))) {
            log(TAG, "SendPublishMessage", String.format("Device not connected with Address: %s, Disconnecting: %s", address, isDisconnecting));
            return;
        }

        log(TAG, "SendPublishMessage", String.format("Send publish message with Address: %s, Command: %s, Message: %s", address, topic, message));

        SendPublishMessage(device, topic, message);
    }

    /**
     * Unlike subscribe, the topic is sent as given with no address prefix; provisionDevice and
     * unprovisionDevice build their full "<address>/device/network/update" topic themselves.
     */
    public void SendPublishMessage(VortexDevice device, String topic, String message) {

        if (mBleAdapter == null){
            return;
        }

        if(!mBleAdapter.isEnabled()) {
            return;
        }

        log(TAG, "SendPublishMessage", String.format("Send publish message with Topic: %s, Message: %s, Mac Address: %s, Cipher Key: %s", topic, message, VortexUtils.BytesToHexStringForLog(mAppMACAddress), VortexUtils.BytesToHexStringForLog(device.cipherKeyForDevice)));

        int nextFrameCount = getNextFrameCount();
        byte[] packet = createPublishMessage(topic, message, nextFrameCount, this.mAppMACAddress, device.cipherKeyForDevice);

        List<VortexMessageChunk> chunkedMessages = chunkMessage(device, packet);
        for(VortexMessageChunk chunk : chunkedMessages) {
            enqueueMessage(chunk);
        }

    }

    /**
     * Wraps raw OTA command bytes in a type 0x04 frame. Only adapter state is checked, not
     * connection or disconnecting state.
     */
    public void sendOtaCommand(VortexDevice device, byte[] cmd) {

        if (mBleAdapter == null){
            return;
        }

        if(!mBleAdapter.isEnabled()) {
            return;
        }

        byte[] packet = createOtaMessage(cmd, getNextFrameCount(), this.mAppMACAddress, device.cipherKeyForDevice);

        List<VortexMessageChunk> chunkedMessages = chunkMessage(device, packet);
        for(VortexMessageChunk chunk : chunkedMessages) {
            enqueueMessage(chunk);
        }
    }

    /**
     * Drops the in-flight chunk and every queued chunk for one address. The queue is copied to an
     * array first, and matching entries are then removed from the live queue.
     */
    private void clearMessageQueue(String address) {
        if(mPendingMessage != null && mPendingMessage.device.networkAddress.equals(address)) {
            mPendingMessage = null;
        }

        if(mMessageQueue.size() == 0) {
            return;
        }

        VortexMessageChunk[] messageArray = mMessageQueue.toArray(new VortexMessageChunk[0]);
        for(int i = 0; i < messageArray.length; ++i) {
            if(messageArray[i].device.networkAddress.equals(address)) {
                mMessageQueue.remove(messageArray[i]);
            }
        }

        // Restarts sending for the chunks of other devices that remain when nothing is marked in
        // flight.
        if(mPendingMessage == null && mMessageQueue.size() > 0) {
            signalEndOfOperation();
        }
    }

    /**
     * Takes chunks from the head until one notification is accepted; that chunk stays in
     * mPendingMessage until onNotificationSent. A chunk whose notify call fails is discarded and
     * the next one tried. A chunk for a disconnected device is dropped and the method returns,
     * leaving later chunks queued until the next enqueue or signalEndOfOperation.
     */
    private void processSendQueue() {

        if(mPendingMessage != null) {
            return;
        }

        mPendingMessage = mMessageQueue.poll();
        while(mPendingMessage != null) {

            if(!mPendingMessage.device.isConnected) {
                mPendingMessage = null;
                return;
            }

            // get the characteristic
            BluetoothGattService service = mBleGattServer.getService(LairdService_UUID);
            BluetoothGattCharacteristic pubsubCharacteristic = service.getCharacteristic(LairdNotification_UUID);

            // set the characteristic value
            if (!pubsubCharacteristic.setValue(mPendingMessage.message)) {
                log(TAG, "processSendQueue", "Error updating the local cache for the pubsub charactersistic");
            }

            // confirm=true requests an indication, which the peer must acknowledge before
            // onNotificationSent fires.
            if(mBleGattServer.notifyCharacteristicChanged(mPendingMessage.device.peripheral, pubsubCharacteristic, true)) {
                return;
            }

            // if no message is sent, try next
            mPendingMessage = mMessageQueue.poll();
        }
    }

    /**
     * Every enqueue tries to send right away; processSendQueue returns at once if a chunk is
     * already in flight.
     */
    private void enqueueMessage(VortexMessageChunk chunk) {
        mMessageQueue.add(chunk);
        processSendQueue();
    }

    /**
     * Called when a notification finishes: clears the in-flight marker, then sends the next queued
     * chunk if any.
     */
    private void signalEndOfOperation() {
        mPendingMessage = null;

        if(mMessageQueue.isEmpty()) {
            return;
        }
        processSendQueue();
    }

    /**
     * Cuts a frame into slices of mtuSize minus 3, the room left after the 3-byte ATT notification
     * header. Example: mtuSize 23 gives 20-byte slices, so a 45-byte frame becomes 20, 20 and 5
     * bytes, while a 40-byte frame becomes two 20-byte slices with no empty tail.
     */
    private List<VortexMessageChunk> chunkMessage(VortexDevice device, byte[] message) {
        List<VortexMessageChunk> chunks = new ArrayList<VortexMessageChunk>();

        int mtu = device.mtuSize - 3;

        int messageLength = message.length;
        int numFullChunks = messageLength / mtu;
        int i = 0;
        for(i = 0; i < numFullChunks; ++i) {
            byte[] chunkData = new byte[mtu];
            System.arraycopy(message, i*mtu, chunkData, 0, mtu);
            VortexMessageChunk chunk = new VortexMessageChunk(device, chunkData);
            chunks.add(chunk);
        }
        // After the loop i equals numFullChunks, so i*mtu is the start of the leftover bytes.
        int remainingBytes = messageLength - (numFullChunks * mtu);
        if(remainingBytes > 0) {
            byte[] chunkData = new byte[remainingBytes];
            System.arraycopy(message, i*mtu, chunkData, 0, remainingBytes);
            VortexMessageChunk chunk = new VortexMessageChunk(device, chunkData);
            chunks.add(chunk);
        }
        return chunks;
    }

    /**
     * Dispatches a decrypted clear message by its first byte: 0 subscribe, 1 unsubscribe, 2
     * publish, 3 reset (logged only), 4 OTA reply; anything else is logged as unknown.
     */
    public void processCommand(VortexDevice device, byte[] message) {
        int messageType;

        // Commands from a device being disconnected are dropped so listeners hear nothing more
        // from it.
        if(isDisconnecting && mDisconnectingAddress.equals(device.networkAddress)) {
            log(TAG, "processCommand", String.format("Command from disconnecting device with Address: %s", device.networkAddress));
            return;
        }

        // An empty message becomes type -1 and falls to the default branch; the byte is signed, so
        // a first byte of 0x80 becomes -128 and also falls through.
        messageType = message.length > 0 ? message[0] : -1;
        switch(messageType) {
            case 0x00:
            {
                // subscribe
                // parse the topic
                String topic = new String(message, Math.min(3, message.length), Math.max(0, message.length - 3), Charset.forName("UTF-8"));
                boolean allowsPublish = false;
                if(topic.startsWith("$network/+")) {
                    allowsPublish = true;
                }

                log(TAG, "processCommand", String.format("Subscribe message with Address: %s, Topic: %s", device.networkAddress, topic));
                for(VortexManagerListener listener : mListeners) {
                    try {
                        listener.onSubscribeMessageReceived(device.networkAddress, topic);
                    }
                        catch (Exception e) {
                            log(TAG, "processCommand", String.format("Exception on calling listener %s", e.getMessage()));
                        }
                    }
            }
            break;

            case 0x01:
            {
                // unsubscribe
                // parse the topic
                String topic = new String(message, Math.min(3, message.length), Math.max(0, message.length - 3), Charset.forName("UTF-8"));

                log(TAG, "processCommand", String.format("Unsubscribe message with Address: %s, Topic: %s", device.networkAddress, topic));
                for(VortexManagerListener listener : mListeners) {
                    try {
                        listener.onUnsubscribeMessageReceived(device.networkAddress, topic);
                    }
                    catch (Exception e) {
                        log(TAG, "processCommand", String.format("Exception on calling listener %s", e.getMessage()));
                    }
                }
            }
            break;

            case 0x02:
            {
                // publish
                int topicLength = message[2] & 0xFF;

                String topic = new String(message, 5, topicLength, Charset.forName("UTF-8"));
                int dataOffset = 5 + topicLength;
                // Big-endian: bytes 0x01 0x2C give 256 + 44 = 300.
                int dataLength = (message[3] << 8 & 0xFF00) + (message[4] & 0xFF);

                // Scans from the start of the message but acts only from dataOffset on. The first
                // zero byte in the payload area cuts the payload, with the zero itself counted:
                // dataOffset 10 and a zero at index 14 give dataLength 15 - 10 = 5. With no zero,
                // the header's length is kept.
                int msgPos = 0;
                for(byte b : message) {
                    if(msgPos >= dataOffset && b == 0) {
                        log(TAG, "processCommand", String.format("Publish message null character encountered with Address: %s, Topic: %s, Data Length: %d", device.networkAddress, topic, (msgPos + 1 - dataOffset)));
                        dataLength = (msgPos + 1) - dataOffset;
                        break;
                    }
                    ++msgPos;
                }

                String payload = new String(message, dataOffset, dataLength, Charset.forName("UTF-8"));

                // store the response for the network, when received
                if(topic.startsWith("$network/")) {
                    device.setNetworkJsonString(payload);
                }

                // send a message to the listener
                log(TAG, "processCommand", String.format("Publish message with Address: %s, Topic: %s, Message: %s", device.networkAddress, topic, payload));
                for(VortexManagerListener listener : mListeners) {
                    try{
                        listener.onPublishMessageReceived(device.networkAddress, topic, payload);
                    }
                    catch (Exception e) {
                        log(TAG, "processCommand", String.format("Exception on calling listener %s", e.getMessage()));
                    }
                }
            }
            break;

            case 0x03:
            {
                // reset
                log(TAG, "processCommand", String.format("Reset message with Address: %s", device.networkAddress));
            }
            break;

            case 0x04:
            {
                // OTA message
                log(TAG, "processCommand", String.format("OTA message with Address: %s", device.networkAddress));
                // Strips a 4-byte header laid out like createOtaMessage's: type, a spare byte, a
                // 16-bit length. The length field is not read. Replies that arrive with no update
                // running are discarded.
                int messageLength = message.length - 4;
                byte[] otaMessage = new byte[messageLength];
                System.arraycopy(message, 4, otaMessage, 0, messageLength);

                if(mOtaManager != null) {
                    mOtaManager.processResponse(device, otaMessage);
                }
            }
            break;

            default:
            {
                log(TAG, "processCommand", String.format("Unknown message with Address: %s", device.networkAddress));
            }
            break;
        }
    }

    /**
     * Client side: enables notifications on the peripheral's notification characteristic.
     * setCharacteristicNotification makes Android deliver them to onCharacteristicChanged, and the
     * descriptor write tells the peripheral to start sending. Needs serviceOfInterest from service
     * discovery.
     */
    public void subscribeToPubSubChannel(VortexDevice device) {

        if(!device.isConnected) {
            log(TAG, "subscribeToPubSubChannel", String.format("Device not connected with Address: %s", device.networkAddress));
            return;
        }

        // get the pub/sub characteristic
        BluetoothGattCharacteristic pubsubCharacteristic = device.serviceOfInterest.getCharacteristic(LairdNotification_UUID);

        // make sure the pubsub characteristic can be notified
        if((pubsubCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
        {
            log(TAG, "subscribeToPubSubChannel", "Unable to subscribe to notification");
            return;
        }

        boolean success = device.gatt.setCharacteristicNotification(pubsubCharacteristic, true);
        if(success) {
            log(TAG, "subscribeToPubSubChannel", "Update notification state complete");

            // write the NOTIFICATION_VALUE to ENABLE
            BluetoothGattDescriptor descriptor = pubsubCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            device.gatt.writeDescriptor(descriptor);
        }
        else {
            log(TAG, "subscribeToPubSubChannel", "Issue subscribing to notification");
        }
    }

    /**
     * Starts an asynchronous read; onCharacteristicRead stores the MAC and then calls
     * subscribeToPubSubChannel, continuing the setup chain.
     */
    public void readMACAddress(VortexDevice device) {
        if(!device.isConnected) {
            log(TAG, "readMACAddress", String.format("Device not connected with Address: %s", device.networkAddress));
            return;
        }

        // get the Mac Address characteristic
        BluetoothGattCharacteristic macAddressCharacteristic = device.serviceOfInterest.getCharacteristic(LairdMacAddress_UUID);

        // make sure there is a read property
        if((macAddressCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            log(TAG, "readMACAddress", "Unable to read MAC address");
            return;
        }

        // read the MAC address
        log(TAG, "readMACAddress", String.format("Read MAC address with Address: %s", device.networkAddress));
        device.gatt.readCharacteristic(macAddressCharacteristic);
    }

    /**
     * Asks the peripheral for a larger MTU; the answer arrives in the client onMtuChanged, which
     * sets device.mtuSize and continues with the MAC read.
     */
    private void requestMtu(String address, int mtu) {

        VortexDevice device = findDeviceByNetAddress(address);

        if(device == null) {
            log(TAG, "requestMtu", String.format("Unable to find device with Addres: %s", address));
            return;
        }

        if(!device.isConnected) {
            log(TAG, "requestMtu", String.format("Device not connected with Addres: %s", address));
            return;
        }

        log(TAG, "requestMtu", String.format("Request MTU with Address: %s", address));
        device.gatt.requestMtu(mtu);
    }

    /**
     * Marks the address as disconnecting first so new sends and incoming commands for it stop,
     * then ends the server link, tears down the device, forgets it, flushes its queued chunks and
     * tells listeners. isDisconnecting is cleared later, when the server callback reports the
     * disconnect. Unknown or unconnected addresses still have their chunks flushed and return
     * false.
     */
    public boolean disconnectDevice(String address) {

        VortexDevice device = findDeviceByNetAddress(address);

        if(device == null) {
            clearMessageQueue(address);
            log(TAG, "disconnectDevice", String.format("No device found with Address: %s", address));
            return false;
        }

        if(!device.isConnected) {
            clearMessageQueue(address);
            log(TAG, "disconnectDevice", String.format("Device not connected with Address: %s", address));
            return false;
        }

        isDisconnecting = true;
        mDisconnectingAddress = address;

        log(TAG, "disconnectDevice", String.format("Disconnect device with Address: %s", address));

        // the disconnect message comes when the GATT server disconnects from the peripheral.
        mBleGattServer.cancelConnection(device.peripheral);
        device.disconnect();

        mDeviceList.remove(device);
        clearMessageQueue(address);

        updateListener();
        return true;
    }

    /**
     * Publishes a network update with id 0 and DEFAULT_CIPHER_KEY to
     * "<networkAddress>/device/network/update", for example {"name":"n","id":0,"key":"<hex>"}.
     * Only a ready device whose networkID is nonzero is sent this; the frame is encrypted with the
     * key the device currently holds.
     */
    public void unprovisionDevice(String address, String networkAddress, String name) {

        String networkKeyString = VortexUtils.BytesToHexString(DEFAULT_CIPHER_KEY, false);

        VortexDevice device = findDeviceByNetAddress(address);
        if(device == null) {
            log(TAG, "unprovisionDevice", String.format("Device not found with Key: %s", address));
            return;
        }

        if(device.networkID == 0) {
            log(TAG, "unprovisionDevice", String.format("Device not connected with Key: %s, Network ID: %d", address, device.networkID));
            return;
        }

        if(!device.isReady()) {
            log(TAG, "unprovisionDevice", String.format("Device not connected with Key: %s", address));
            return;
        }

        // The name is inserted into the JSON text as given.
        String networkJson = String.format("{\"name\":\"%s\",\"id\":%d,\"key\":\"%s\"}", name, 0, networkKeyString);
        String commandTopic = String.format("%s/device/network/update", networkAddress);
        SendPublishMessage(device, commandTopic, networkJson);

        log(TAG, "unprovisionDevice", String.format("Unprovision device with Address: %s, Topic: %s, Message: %s", networkAddress, commandTopic, networkJson));
    }

    /**
     * Provisions a connected device whose networkID is still 0 with this app's network ID and key;
     * the private overload also requires isReady.
     */
    public void provisionDevice(String address) {

        VortexDevice device = findDeviceByNetAddress(address);
        if(device == null) {
            log(TAG, "provisionDevice", String.format("Device not found with Address: %s", address));
            return;
        }

        if(device.networkID != 0) {
            log(TAG, "provisionDevice", String.format("Device not connected with Address: %s, Network ID: %d", address, device.networkID));
            return;
        }

        if(!device.isConnected) {
            log(TAG, "provisionDevice", String.format("Device not connected with Address: %s", address));
            return;
        }

        provisionDevice(device, mNetworkId, mNetworkCipherKey);
    }

    /**
     * Such a device was given DEFAULT_CIPHER_KEY at connect, since its networkID is 0, so the new
     * network key travels encrypted under that key.
     */
    private void provisionDevice(VortexDevice device, long networkId, byte[] networkCipherKey) {

        String networkKeyString = VortexUtils.BytesToHexString(networkCipherKey, false);

        if(!device.isReady()) {
            log(TAG, "provisionDevice", String.format("Device not connected with Address: %s", device.key));
            return;
        }

        // E.g. network ID 42 produces {"name":...,"id":42,"key":"<hex of mNetworkCipherKey>"}; the
        // key is written as hex by VortexUtils.BytesToHexString.
        String networkJson = String.format("{\"name\":\"BARC\",\"id\":%d,\"key\":\"%s\"}", networkId, networkKeyString);
        String commandTopic = String.format("%s/device/network/update", device.networkAddress);
        SendPublishMessage(device, commandTopic, networkJson);
        log(TAG, "provisionDevice", String.format("Provision device with Address: %s, Topic: %s, Message: %s", device.key, commandTopic, networkJson));
    }

    /**
     * Starts one direct client connection (autoConnect false) whose outcome arrives in
     * gattCallback.onConnectionStateChange. Ignored while another attempt is in progress or the
     * device is already connected. Every call raises mConnectRetryCount, which only a successful
     * connection resets.
     */
    public void connectDevice(String address) {

        if(isConnecting) {
            return;
        }

        VortexDevice device = findDeviceByNetAddress(address);
        
        if(device == null) {
            log(TAG, "connectDevice", String.format("Device not found with Address: %s, Network ID: %d", address, mNetworkId));
            return;
        }

        if(device.isConnected) {
            log(TAG, "connectDevice", String.format("Device not connected with Address: %s, Network ID: %d", address, mNetworkId));
            return;
        }

        isConnecting = true;
        ++mConnectRetryCount;
        log(TAG, "connectDevice", String.format("Connect to device with Address: %s, Network ID: %d", address, mNetworkId));
        device.peripheral.connectGatt(mContext, false, gattCallback);
    }

    /**
     * Tells every listener the device list changed; a throwing listener is logged and the rest
     * still run.
     */
    private void updateListener() {
        for(VortexManagerListener listener : mListeners) {
            try{
                listener.vortexManagerDidUpdateDeviceList(this);
            }
            catch (Exception e) {
                log(TAG, "updateListener", String.format("Exception on calling listener %s", e.getMessage()));
            }
        }
    }

    /**
     * Replace-or-append by networkAddress. The scan callback calls this only after
     * findDeviceByNetAddress found no match, so on that path the device is appended.
     */
    private void addVortexDevice(VortexDevice device) {
        int listSize = mDeviceList.size();

        int index = 0;
        int foundIndex = -1;
        while(index < listSize) {
            if(mDeviceList.get(index).networkAddress.equals(device.networkAddress)) {
                foundIndex = index;
                break;
            }
            ++index;
        }

        if(foundIndex > 0) {
            mDeviceList.set(foundIndex, device);
        }
        else {
            mDeviceList.add(device);
        }
    }

    /**
     * Linear scan returning the first device whose networkAddress equals the argument, or null.
     * Callers pass BluetoothDevice addresses with the colons removed.
     */
    public VortexDevice findDeviceByNetAddress(String address) {

        for(VortexDevice device : mDeviceList) {
            if(device.networkAddress.equals(address)) {
                return device;
            }
        }

        return null;
    }

    /**
     * Parses "AA:BB:CC:DD:EE:FF" into bytes stored last-first: byte[5]=0xAA through byte[0]=0xFF.
     * An address without exactly six colon-separated parts leaves the device's MAC unchanged.
     */
    private void parseMacAddress(VortexDevice device, String address) {

        StringTokenizer tokenizer = new StringTokenizer(address, ":");
        byte[] macAddressBytes = new byte[6];

        if(tokenizer.countTokens() != 6) {
            return;
        }

        int index = 5;
        while(tokenizer.hasMoreTokens()) {
            String addressByte = tokenizer.nextToken();
            macAddressBytes[index] = (byte)Integer.parseInt(addressByte, 16);

            --index;
        }

        device.setMacAddress(macAddressBytes);
    }


    // MARK: - BLE Scanning
    public void stopScanning() {
        // Stops the scan and the discovery timer; devices already listed stay in mDeviceList.
        if(!isScanning) {
            return;
        }

        log(TAG, "stopScanning", "Stop scanning");
        isScanning = false;
        mBleScanner.stopScan(scanCallback);
        mDiscoveryHandler.removeCallbacks(mDiscoveryRunnable);
    }

    /**
     * Scans in balanced mode for advertisers of the service UUID. Also used by onScanFailed to
     * retry without touching isScanning or the retry count.
     */
    public void startScanningInternal() {
        log(TAG, "startScanning", "Start scanning");

        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build();

        ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(LairdService_UUID))
                .build();

        List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        scanFilters.add(scanFilter);

        mBleScanner.startScan(scanFilters, scanSettings, scanCallback);
    }

    /**
     * Resets the retry budget and starts the one-second discovery timer that ages out devices no
     * longer seen.
     */
    public void startScanning() {
        if(isScanning) {
            return;
        }

        mScanRetryCount = 0;
        isScanning = true;
        startScanningInternal();

        mDiscoveryHandler.postDelayed(mDiscoveryRunnable, mDiscoveryDelay);
    }

    /**
     * Per-device countdown keyed by identifier: each scan hit sets it to 5 and each timer tick
     * lowers it by 1. Example: a device last seen just before a tick goes 4, 3, 2, 1, 0 over five
     * ticks and is removed on the sixth unless connected.
     */
    HashMap<String, Integer> mDiscoveredPeripherals = new HashMap<String, Integer>();
    final Handler mDiscoveryHandler = new Handler(Looper.getMainLooper());
    /**
     * Tick period in milliseconds for mDiscoveryRunnable.
     */
    final int mDiscoveryDelay = 1000;
    final Runnable mDiscoveryRunnable = new Runnable() {
        @Override
        public void run() {

            boolean removed = false;
            Iterator<VortexDevice> deviceIterator = mDeviceList.iterator();
            while(deviceIterator.hasNext()) {

                VortexDevice device = deviceIterator.next();

                Integer count = mDiscoveredPeripherals.get(device.identifier.toString());

                // A device with no countdown entry is never aged out.
                if(count == null) {
                    continue;
                }

                // A connected device at 0 stays listed and stays at 0, so it is dropped on the
                // next tick after it disconnects unless a scan hit refreshes it.
                if(count == 0) {
                    // not seen for a while, drop it unless connected
                    if(!device.isConnected) {
                        removed = true;
                        // Removal goes through the iterator to avoid a
                        // ConcurrentModificationException on mDeviceList.
                        deviceIterator.remove();
                    }
                    continue;
                }

                mDiscoveredPeripherals.put(device.identifier.toString(), count-1);
            }

            if(removed) {
                updateListener();
            }

            // Re-posts itself, so the timer runs on the main looper until stopScanning removes the
            // callback.
            mDiscoveryHandler.postDelayed(this, mDiscoveryDelay);
        }
    };

    // MARK: - Message Creation
    private byte[] createOtaMessage(byte[] command, int frameCounter, byte[] myMacAddress, byte[] cipherKey)
    {
        // Outer frame shared by all three builders: the 0xAA 0x55 marker, 16-bit big-endian length
        // of the encrypted payload, 32-bit big-endian frame counter, 32-bit big-endian MIC, then
        // the payload, 12 header bytes in all. onCharacteristicChanged on the peer side looks for
        // the same marker.
        try {

            // build to clear message with the command
            byte[] cmdContent = new byte[4 + command.length];
            // Clear OTA layout: type 0x04, byte 1 left 0, 16-bit big-endian command length,
            // command bytes. A 300-byte command gives 0x01 0x2C in bytes 2 and 3.
            cmdContent[0] = 0x04;   // type is always OTA
            cmdContent[2] = (byte)(((short)command.length >> 8) & 0xFF);    // package size
            cmdContent[3] = (byte)(((short)command.length) & 0xFF);
            System.arraycopy(command, 0, cmdContent, 4, command.length);

            byte[] clearMessage = cmdContent;

            // Encryption takes the key, the sender's MAC and this frame's counter, so the same
            // clear bytes encrypt differently under each counter.
            byte[] message = VortexMessage.encryptDecrypt(cipherKey, myMacAddress, frameCounter, clearMessage);

            short payloadLength = (short)message.length;
            // The MIC is computed over the encrypted bytes, not the clear ones, so the receiver
            // can check it before decrypting.
            int mic = VortexMessage.calculateMIC(cipherKey, myMacAddress, frameCounter, message);

            byte[] finalMessage = new byte[12+payloadLength];

            finalMessage[0] = (byte)0xAA;
            finalMessage[1] = 0x55;

            // payload length
            finalMessage[2] = (byte)(((payloadLength) >> 8) & 0xFF);
            finalMessage[3] = (byte)((payloadLength) & 0xFF);

            // framecounter
            finalMessage[4] = (byte)((frameCounter >> 24) & 0xFF);
            finalMessage[5] = (byte)((frameCounter >> 16) & 0xFF);
            finalMessage[6] = (byte)((frameCounter >> 8) & 0xFF);
            finalMessage[7] = (byte)((frameCounter) & 0xFF);

            // mic
            finalMessage[8] = (byte)((mic >> 24) & 0xFF);
            finalMessage[9] = (byte)((mic >> 16) & 0xFF);
            finalMessage[10] = (byte)((mic >> 8) & 0xFF);
            finalMessage[11] = (byte)((mic) & 0xFF);

            System.arraycopy(message, 0, finalMessage, 12, payloadLength);

            return finalMessage;
        }
        catch(Exception e) {
            log(TAG, "createOtaMessage", "Exception creating subscribe message");
        }

        return null;
    }

    /**
     * Clear layout: type 0x00 for subscribe or 0x01 for unsubscribe, a zero byte, one byte of
     * topic length, then the topic. The (byte) cast keeps the low 8 bits, so a 300-byte topic
     * records 44.
     */
    private byte[] createSubscribeMessage(String topic, int frameCounter, byte[] myMacAddress, byte[] cipherKey, boolean subscribe)
    {
        try {

            // topic as bytes
            byte[] topicBytes = topic.getBytes();

            // build to clear message with the topic
            byte[] topicContent = new byte[3 + topicBytes.length];
            if(subscribe) {
                topicContent[0] = 0x00;
            }
            else {
                topicContent[0] = 0x01;
            }
            topicContent[1] = 0x00;
            topicContent[2] = (byte)topicBytes.length;
            System.arraycopy(topicBytes, 0, topicContent, 3, topicBytes.length);

            byte[] clearMessage = topicContent;
            byte[] message = VortexMessage.encryptDecrypt(cipherKey, myMacAddress, frameCounter, clearMessage);

            // The header's 16-bit length is the encrypted payload size, which the receiver uses to
            // know when a chunked message is complete.
            short payloadLength = (short)message.length;
            int mic = VortexMessage.calculateMIC(cipherKey, myMacAddress, frameCounter, message);

            byte[] finalMessage = new byte[12+payloadLength];

            finalMessage[0] = (byte)0xAA;
            finalMessage[1] = 0x55;

            // payload length
            finalMessage[2] = (byte)(((payloadLength) >> 8) & 0xFF);
            finalMessage[3] = (byte)((payloadLength) & 0xFF);

            // framecounter
            finalMessage[4] = (byte)((frameCounter >> 24) & 0xFF);
            finalMessage[5] = (byte)((frameCounter >> 16) & 0xFF);
            finalMessage[6] = (byte)((frameCounter >> 8) & 0xFF);
            finalMessage[7] = (byte)((frameCounter) & 0xFF);

            // mic
            finalMessage[8] = (byte)((mic >> 24) & 0xFF);
            finalMessage[9] = (byte)((mic >> 16) & 0xFF);
            finalMessage[10] = (byte)((mic >> 8) & 0xFF);
            finalMessage[11] = (byte)((mic) & 0xFF);

            System.arraycopy(message, 0, finalMessage, 12, payloadLength);

            // The logged packet is the full frame, header included, as it will be cut into chunks.
            log(TAG, "createSubscribeMessage", String.format("Create subscribe message with Topic: %s, Mac Address: %s, Packet: %s", topic, VortexUtils.BytesToHexStringForLog(myMacAddress), VortexUtils.BytesToHexStringForLog(finalMessage)));

            return finalMessage;
        }
        catch(Exception e) {
            log(TAG, "createSubscribeMessage", String.format("Exception creating subscribe message with Topic: %s, Mac Address: %s", topic, VortexUtils.BytesToHexStringForLog(myMacAddress)));
        }

        return null;
    }

    /**
     * Clear layout: type 0x02, a zero byte, one byte of topic length, a 16-bit big-endian payload
     * length, the topic, then the payload; processCommand parses the same layout.
     */
    private byte[] createPublishMessage(String topic, String publishMessage, int frameCounter, byte[] myMacAddress, byte[] cipherKey)
    {
        try {

            // build to clear message with the topic
            byte[] topicBytes = topic.getBytes();
            byte[] publishBytes = publishMessage.getBytes();
            byte[] publishContent = new byte[5 + topicBytes.length + publishBytes.length];
            publishContent[0] =0x02;
            publishContent[1] = 0x00;
            publishContent[2] = (byte)topicBytes.length;
            // Example: a 300-byte payload is stored as 0x01 then 0x2C.
            publishContent[3] = (byte)((publishBytes.length >> 8) & 0xFF);
            publishContent[4] = (byte)(publishBytes.length & 0xFF);
            System.arraycopy(topicBytes, 0, publishContent, 5, topicBytes.length);
            // The payload follows the topic directly with no separator, so the topic length byte
            // is what lets the receiver split them.
            System.arraycopy(publishBytes, 0, publishContent, 5 + topicBytes.length, publishBytes.length);

            byte[] clearMessage = publishContent;
            byte[] message = VortexMessage.encryptDecrypt(cipherKey, myMacAddress, frameCounter, clearMessage);

            short payloadLength = (short)message.length;
            int mic = VortexMessage.calculateMIC(cipherKey, myMacAddress, frameCounter, message);

            byte[] finalMessage = new byte[12+payloadLength];

            finalMessage[0] = (byte)0xAA;
            finalMessage[1] = 0x55;

            // payload length
            finalMessage[2] = (byte)(((payloadLength) >> 8) & 0xFF);
            finalMessage[3] = (byte)((payloadLength) & 0xFF);

            // framecounter
            finalMessage[4] = (byte)((frameCounter >> 24) & 0xFF);
            finalMessage[5] = (byte)((frameCounter >> 16) & 0xFF);
            finalMessage[6] = (byte)((frameCounter >> 8) & 0xFF);
            finalMessage[7] = (byte)((frameCounter) & 0xFF);

            // mic
            finalMessage[8] = (byte)((mic >> 24) & 0xFF);
            finalMessage[9] = (byte)((mic >> 16) & 0xFF);
            finalMessage[10] = (byte)((mic >> 8) & 0xFF);
            finalMessage[11] = (byte)((mic) & 0xFF);

            System.arraycopy(message, 0, finalMessage, 12, payloadLength);

            log(TAG, "createPublishMessage", String.format("Create publish message with Topic: %s, Message: %s, Mac Address: %s, Key: %s, Packet: %s", topic, publishMessage, VortexUtils.BytesToHexStringForLog(myMacAddress), VortexUtils.BytesToHexStringForLog(cipherKey), VortexUtils.BytesToHexStringForLog(finalMessage)));

            return finalMessage;
        }
        catch(Exception e) {
            log(TAG, "createPublishMessage", String.format("Exception creating publish message with Topic: %s, Message: %s, Mac Address: %s, Key: %s", topic, publishMessage, VortexUtils.BytesToHexStringForLog(myMacAddress), VortexUtils.BytesToHexStringForLog(cipherKey)));
        }

        return null;
    }

    // MARK: - LE Advertising
    private void startAdvertising(BluetoothManager bleManager) {

        // Advertises connectable with no timeout (0), with the device name and service UUID, so
        // peripherals scanning for the service can find and connect to this app's GATT server.
        BluetoothAdapter bluetoothAdapter = bleManager.getAdapter();
        BluetoothLeAdvertiser bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        if(bluetoothLeAdvertiser == null) {
            log(TAG, "startAdvertising", "Failed to create advertiser");
            return;
        }

        log(TAG, "startAdvertising", "Advertising my service");

        AdvertiseSettings advertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .build();

        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(new ParcelUuid(LairdService_UUID))
                .build();

        bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData, mAdvertiseCallback);
    }


    // MARK: - Device Firmware Update
    private void dispatchBleUpdateProgress(BleFirmwareUpdateState state, float value) {
        // Forwards BLE update progress to every listener; a throwing listener is logged and does
        // not stop the others.
        for(VortexManagerListener listener : mListeners) {
            try{
                listener.vortexBleFirmwareUpdateProgress(this, state, value);
            }
            catch (Exception e) {
                log(TAG, "dispatchBleUpdateProgress", String.format("Exception on calling listener %s", e.getMessage()));
            }
        }
    }

    /**
     * Updates the peripheral's BLE firmware over an mcumgr transport, separate from the pub/sub
     * channel and from mOtaManager. Returns true once started; progress arrives through the
     * FirmwareUpgradeCallback methods below. Returns false for an unknown address or when start
     * throws McuMgrException.
     */
    public boolean updateBleFirmware(String address, byte[] firmwareImage) {

        recordLog(TAG, "updateBleFirmware", String.format("Update BLE firmware with Address: %s", address));

        VortexDevice device = findDeviceByNetAddress(address);
        if(device == null) {
            log(TAG, "updateBleFirmware", String.format("No device found with Address: %s", address));
            return false;
        }

        McuMgrBleTransport transport = new McuMgrBleTransport(mContext, device.peripheral);

        if(transport instanceof McuMgrBleTransport) {
            // CONNECTION_PRIORITY_HIGH requests a short connection interval, speeding up the image
            // transfer.
            transport.requestConnPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }

        FirmwareUpgradeManager manager = new FirmwareUpgradeManager(transport, this);

        try {
            // With callbacks on the UI thread, the progress callbacks below and their listener
            // calls run on the main thread.
            manager.setCallbackOnUiThread(true);
            manager.setMode(FirmwareUpgradeManager.Mode.CONFIRM_ONLY);
            manager.start(firmwareImage);
        }
        catch (McuMgrException e) {
            return false;
        }

        return true;
    }

    @Override
    public void onUpgradeStarted(FirmwareUpgradeController controller) {
        log(TAG, "onUpgradeStarted", "BLE Firmware upgrade started");
        // Progress values run from 0.0 at start to 1.0 at completion; error and cancel report 0.0.
        dispatchBleUpdateProgress(BleFirmwareUpdateState.BLE_STARTED, 0.0f);
    }

    @Override
    public void onStateChanged(FirmwareUpgradeManager.State prevState, FirmwareUpgradeManager.State newState) {
        log(TAG, "onStateChanged", String.format("BLE firmware upgrade state changed from %s to %s", prevState.name(), newState.name()));
    }

    @Override
    public void onUpgradeCompleted() {
        log(TAG, "onUpgradeCompleted", "BLE firmware upgrade completed");
        dispatchBleUpdateProgress(BleFirmwareUpdateState.BLE_COMPLETE, 1.0f);
    }

    @Override
    public void onUpgradeFailed(FirmwareUpgradeManager.State state, McuMgrException error) {
        log(TAG, "onUpgradeFailed", String.format("BLE firmware ugprade failed with State: %s, Exception: %s", state.name(), error.getMessage()));
        dispatchBleUpdateProgress(BleFirmwareUpdateState.BLE_ERROR, 0.0f);
    }

    @Override
    public void onUpgradeCanceled(FirmwareUpgradeManager.State state) {
        log(TAG, "onUpgradeCanceled", String.format("BLE firmware upgrade with State: %s", state.name()));
        dispatchBleUpdateProgress(BleFirmwareUpdateState.BLE_CANCELED, 0.0f);
    }

    @Override
    public void onUploadProgressChanged(int bytesSent, int imageSize, long timestamp) {
        log(TAG, "onUploadProgressChanged", String.format("BLE firmware upgrade with Bytessent: %d, ImageSize: %d, Timestamp: %d", bytesSent, imageSize, timestamp));
        // Fraction of the image sent, e.g. 51200 of 204800 bytes gives 0.25.
        dispatchBleUpdateProgress(BleFirmwareUpdateState.BLE_UPLOADING, ((float)bytesSent / (float)imageSize));
    }

    @Override
    public void vortexMcuFirmwareUpdateProgress(McuFirmwareUpdateState state, float value) {

        // Only complete and error release mOtaManager, which then lets updateMcuFirmware start
        // another update; other states keep it.
        if(state == McuFirmwareUpdateState.MCU_COMPLETE || state == McuFirmwareUpdateState.MCU_ERROR) {
            log(TAG, "vortexMcuFirmwareUpdateProgress", String.format("Releasing OTA Manager with State: %s", state));
            mOtaManager = null;
        }

        final VortexManager vm = this;

        // Listener calls are posted to the main looper, so they run on the main thread whatever
        // thread OtaManager reported from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for(VortexManagerListener listener : mListeners) {
                            try{
                                listener.vortexMcuFirmwareUpdateProgress(vm, state, value);
                            }
                            catch (Exception e) {
                                log(TAG, "vortexMcuFirmwareUpdateProgress", String.format("Exception on calling listener %s", e.getMessage()));
                            }
                        }
                    }
                });
            }
        });
    }

    // MARK: - Bluetooth Peripheral Callbacks
    private BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        // Server-side link events. Any disconnect clears the disconnecting flag for whichever
        // address held it and tells listeners on the main thread; a failed status while a client
        // connect is in progress triggers a retry of connectDevice for that address without
        // colons.
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);

            log(TAG, "onConnectionStateChange", String.format("Device connected to app with State: %d", newState));
            if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                isDisconnecting = false;
                mDisconnectingAddress = "";

                // signal the UI
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for(VortexManagerListener listener : mListeners) {
                            try{
                                listener.onDisconnectComplete();
                            }
                            catch (Exception e)
                            {
                                log(TAG, "onConnectionStateChange", String.format("Exception on calling listener %s", e.getMessage()));
                            }
                        }
                    }
                });

                // the connection failed while connecting, retry
                if(status != BluetoothGatt.GATT_SUCCESS && isConnecting && mConnectRetryCount <= CONNECT_RETRY_MAX) {
                    recordLog(TAG, "onConnectionStateChange", String.format("Connection state failure State: %d, Status, %d, RetryCount: %d", newState, status, mConnectRetryCount));
                    // Cleared first because connectDevice returns at once while isConnecting is
                    // set.
                    isConnecting = false;
                    connectDevice(device.getAddress().replace(":", ""));
                }
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);
            log(TAG, "onServiceAdded", String.format("Service added to Gatt Server with UUID: %s", service.getUuid().toString()));
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            log(TAG, "onCharacteristicRead", String.format("Did receive read with Request Characteristic UUID: %s", characteristic.getUuid().toString()));

            // check if this is a request for the MAC address
            if(characteristic.getUuid().compareTo(LairdMacAddress_UUID) == 0) {
                log(TAG, "onCharacteristicRead", String.format("Request to read MAC address with Device Address: %s", device.getAddress()));
                mBleGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, mAppMACAddress);
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

            log(TAG, "onCharacteristicWriteRequest", String.format("GattServer: Did receive write with Request Characteristic UUID: %s", characteristic.getUuid().toString()));
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);

            log(TAG, "onDescriptorReadRequest", "Did receive descriptor read");
            // Echoes the descriptor's stored value.
            mBleGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, descriptor.getValue());
        }

        // A peripheral writing the client configuration descriptor on this server is subscribing
        // to the app's notifications. When it enables them and is a tracked device, the app queues
        // a "$network/+" subscribe to it, marks it subscribed and reports it connected to
        // listeners. A disable value gets only the response.
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

            log(TAG, "onDescriptorWriteRequest", String.format("A device subscribed to us with Device Address: %s", device.getAddress()));

            if(CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) {
                if(responseNeeded) {
                    // The response goes out before any processing so the peer's write completes.
                    mBleGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                }

                if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value)) {
                    final String networkAddress = device.getAddress().replace(":", "");
                    final VortexDevice vd = findDeviceByNetAddress(networkAddress);
                    if (vd != null) {
                        log(TAG, "onDescriptorWriteRequest", String.format("Send to subscribed device with Topic: $network/+, Device Address: %s, Mac Address: %s, Cipher Key: %s", networkAddress, VortexUtils.BytesToHexStringForLog(mAppMACAddress), VortexUtils.BytesToHexStringForLog(vd.cipherKeyForDevice)));
                        int nextFrameCount = getNextFrameCount();

                        // Unlike SendSubscribeMessage, this topic is sent without an address
                        // prefix; the peer's reply on a "$network/" topic is stored as the
                        // device's network JSON by processCommand.
                        byte[] message = createSubscribeMessage("$network/+", nextFrameCount, mAppMACAddress, vd.cipherKeyForDevice, true);

                        List<VortexMessageChunk> chunkedMessages = chunkMessage(vd, message);
                        for (VortexMessageChunk chunk : chunkedMessages) {
                            enqueueMessage(chunk);
                        }

                        // Set after queuing so the subscribe is already waiting when listeners
                        // react to the status change below.
                        vd.isSubscribed = true;

                        // signal the UI
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                for (VortexManagerListener listener : mListeners) {
                                    try {
                                        listener.onDeviceConnectionStatusChanged(vd.networkAddress, true);
                                    } catch (Exception e) {
                                        log(TAG, "onDescriptorWriteRequest", String.format("Exception on calling listener %s", e.getMessage()));
                                    }
                                }
                            }
                        });
                    } else {
                        log(TAG, "onDescriptorWriteRequest", String.format("A device subscribed to us that we are not tracking as a peripheral with Device Address: %s", networkAddress));
                    }
                }
            }
            else {
                // Writes to any other descriptor are refused with GATT_FAILURE when a response is
                // expected.
                log(TAG, "onDescriptorWriteRequest", "Unknown descriptor write request");
                if(responseNeeded) {
                    mBleGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
                }
            }
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            super.onExecuteWrite(device, requestId, execute);
            log(TAG, "onExecuteWrite", "GattServer execute write");
        }

        // Fires once the peer acknowledges the indication sent by processSendQueue; the chunk is
        // treated as done regardless of status and the next queued chunk goes out.
        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            log(TAG, "onNotificationSent", String.format("Notification sent with Device Address: %s, Status: %d", device.getAddress(), status));

            // notification send complete, try to send the next notification
            signalEndOfOperation();
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            super.onMtuChanged(device, mtu);
            // Only logged; chunk size follows the MTU negotiated on the client link, stored in
            // device.mtuSize.
            log(TAG, "onMtuChanged", String.format("MTU Changed with MTU: %d", mtu));
        }

        @Override
        public void onPhyUpdate(BluetoothDevice device, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(device, txPhy, rxPhy, status);
            log(TAG, "onPhyUpdate", String.format("Phy update with TX Phy: %d, RX Phy: %d, Status: %d", txPhy, rxPhy, status));
        }

        @Override
        public void onPhyRead(BluetoothDevice device, int txPhy, int rxPhy, int status) {
            super.onPhyRead(device, txPhy, rxPhy, status);
            log(TAG, "onPhyRead", String.format("Phy read with TX Phy: %d, RX Phy: %d, Status: %d", txPhy, rxPhy, status));
        }
    };

    /**
     * Callback for startAdvertising; both outcomes are only logged.
     */
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            log(TAG, "onStartSuccess", "LE Advertise started");
        }

        @Override
        public void onStartFailure(int errorCode) {
            log(TAG, "onStartFailure", String.format("LE Advertise failed with Code: %s", errorCode));
        }
    };

    /**
     * Client-side callbacks for connections made by connectDevice. Setup runs as a chain, each
     * step started from the previous callback: connected, discoverServices, requestMtu,
     * onMtuChanged, readMACAddress, onCharacteristicRead, subscribeToPubSubChannel. This keeps one
     * GATT operation outstanding at a time.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);

            log(TAG, "onPhyUpdate", String.format("Phy update with TX Phy: %d, RX Phy: %d, Status: %d", txPhy, rxPhy, status));
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);

            log(TAG, "onPhyRead", String.format("Phy read with TX Phy: %d, RX Phy: %d, Status: %d", txPhy, rxPhy, status));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            final String address = gatt.getDevice().getAddress().replace(":", "");
            log(TAG, "onConnectionStateChange", String.format("GATT client connection state changed with Device Address: %s, Status: %d, State: %d, My Network ID: %d", address, status, newState, mNetworkId));

            // Callbacks for devices no longer in mDeviceList end here on success; error statuses
            // still disconnect and close the client.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                final VortexDevice device = findDeviceByNetAddress(address);
                if(device == null) {
                    return;
                }

                if (newState == BluetoothProfile.STATE_CONNECTED) {

                    // A successful connection ends the attempt and resets the retry count used by
                    // the server-side retry.
                    isConnecting = false;
                    mConnectRetryCount = 0;
                    device.gatt = gatt;

                    // set the cipher key
                    if (device.networkID != 0 && mNetworkId != 0) {
                        log(TAG, "onConnectionStateChange", String.format("Use network Cipher Key: %s, Network ID: %d", VortexUtils.BytesToHexStringForLog(mNetworkCipherKey), device.networkID));
                        device.setCipherKey(mNetworkCipherKey);
                    }
                    else {
                        log(TAG, "onConnectionStateChange", String.format("Use default Cipher Key: %s, Device Network ID: %d, My Network ID: %d", VortexUtils.BytesToHexStringForLog(DEFAULT_CIPHER_KEY), device.networkID, mNetworkId));
                        device.setCipherKey(DEFAULT_CIPHER_KEY);
                    }
                    device.isConnected = true;

                    // service discovery
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            gatt.discoverServices();
                        }
                    });

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                    log(TAG, "onConnectionStateChange", String.format("Device disconnected with Device Address: %s, My Network ID: %d", address, mNetworkId));
                    // Runs the full disconnect path, which also ends the server link and drops the
                    // device from the list.
                    disconnectDevice(address);
                }
            }
            else {
                // Any non-success status ends the attempt, removes the device through
                // disconnectDevice and closes the client object so it does not linger.
                log(TAG, "onConnectionStateChange", String.format("Error occured with Device Address: %s, Status: %d, State: %d", address, status, newState));
                isConnecting = false;
                disconnectDevice(address);
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if(status == BluetoothGatt.GATT_SUCCESS) {

                String address = gatt.getDevice().getAddress().replace(":", "");

                VortexDevice device = findDeviceByNetAddress(address);
                if (device == null) {
                    log(TAG, "onServicesDiscovered", String.format("Not tracking device with Device Address: %s", address));
                    return;
                }

                // find my pubsub service
                device.serviceOfInterest = gatt.getService(LairdService_UUID);
                if(device.serviceOfInterest == null) {
                    log(TAG, "onServicesDiscovered", String.format("Cannot find laird service with Device Address: %s", address));
                    return;
                }
                else {
                    log(TAG, "onServicesDiscovered", String.format("Found service with Device Address: %s", address));
                }

                // The MTU exchange comes before the MAC read so that later chunking uses the
                // larger negotiated size.
                requestMtu(address, GATT_MAX_MTU_SIZE);

                log(TAG, "onServicesDiscovered", String.format("Found service with Device Address: %s", address));

                for (VortexManagerListener listener : mListeners) {
                    try {
                        // Listeners are told the device list changed once a connected device's
                        // service is found.
                        listener.vortexManagerDidUpdateDeviceList(null);
                    } catch (Exception e) {
                        log(TAG, "onServicesDiscovered", String.format("Exception on calling listener %s", e.getMessage()));
                    }
                }
            }
            else {
                log(TAG, "onServicesDiscovered", String.format("Failed looking for services with Status: %d", status));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                log(TAG, "onCharacteristicRead", String.format("Failed looking for characteristics with Status: %d", status));
                return;
            }

            // Only a six-byte MAC read from a tracked device moves setup on; the value replaces
            // the MAC parsed from the address at scan time and is later used to check and decrypt
            // that device's frames.
            if (characteristic.getUuid().compareTo(LairdMacAddress_UUID) == 0) {

                byte[] macAddress = characteristic.getValue();
                if (macAddress != null && macAddress.length == 6) {
                    String address = gatt.getDevice().getAddress().replace(":", "");
                    VortexDevice device = findDeviceByNetAddress(address);
                    if(device == null) {
                        log(TAG, "onCharacteristicRead", String.format("Not currently tracking peripheral with Device Address: %s", address));
                        return;
                    }

                    log(TAG, "onCharacteristicRead", String.format("Discovered characteristic, getting ready to read mac address from device with Device Address: %s", address));
                    device.setMacAddress(macAddress);
                    // Notifications are enabled only after the MAC is known, since incoming frames
                    // cannot be checked without it.
                    subscribeToPubSubChannel(device);
                } else {
                    log(TAG, "onCharacteristicRead", "Invalid mac address");
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            log(TAG, "onCharacteristicWrite", String.format("GattClient: Did write with Request Characteristic UUID: %s", characteristic.getUuid().toString()));
        }

        // Reassembles one message per device from notification chunks. A chunk starting with 0xAA
        // 0x55 begins a new message and replaces any partial one; other chunks extend the current
        // one, or are dropped when none is pending. When complete, the message is MIC-checked and
        // decrypted with the device's key and the device's own MAC, while outgoing frames use
        // mAppMACAddress.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            String address = gatt.getDevice().getAddress().replace(":", "");

            VortexDevice device = findDeviceByNetAddress(address);
            if(device == null) {
                log(TAG, "onCharacteristicChanged", String.format("Not tracking this device with UUID: %s", characteristic.getUuid().toString()));
                return;
            }

            if (characteristic.getUuid().compareTo(LairdNotification_UUID) == 0) {
                byte[] data = characteristic.getValue();
                log(TAG, "onCharacteristicChanged", String.format("Characteristic value: %s", VortexUtils.BytesToHexString(data)));

                // check for the message header
                if (data.length > 1 && data[0] == (byte) 0xAA && data[1] == (byte) 0x55) {

                    if (device.currentMessage != null) {
                        log(TAG, "onCharacteristicChanged", "Got a new message while waiting for an existing message to complete, throwing away old message");
                    }

                    device.currentMessage = new VortexMessage(data);

                    // test message type
                    boolean validFrameCount = device.currentMessage.hasValidFrameCounter(device.lastFrameCounter);
                    if (!validFrameCount) {
                        // invalid message, discard
                        log(TAG, "onCharacteristicChanged", "Message received with frame counter before out last valid message, dropping this message");
                        device.currentMessage = null;
                        return;
                    }

                    // update framecounter id
                    device.lastFrameCounter = device.currentMessage.framecount;
                } else {

                    // append the data to the running message
                    if (device.currentMessage == null) {
                        log(TAG, "onCharacteristicChanged", "Got a message with no header and no pending message");
                        return;
                    } else {
                        device.currentMessage.addToPayload(data);
                    }
                }

                // check if it's complete, if  so, decode & validate, then process
                if (device.currentMessage.isComplete()) {

                    log(TAG, "onCharacteristicChanged", "Message complete");

                    VortexMessage completeMessage = device.currentMessage;
                    // Cleared before validation so the next header starts clean whether or not the
                    // MIC passes.
                    device.currentMessage = null;

                    boolean validMIC = completeMessage.validateMIC(device.cipherKeyForDevice, device.macAddress);

                    if (validMIC) {
                        log(TAG, "onCharacteristicChanged", String.format("Valid MIC with Cipher Key: %s, Mac Address: %s", VortexUtils.BytesToHexStringForLog(device.cipherKeyForDevice), VortexUtils.BytesToHexStringForLog(device.macAddress)));
                        completeMessage.decrypt(device.cipherKeyForDevice, device.macAddress);

                        // dispatch the complete, clear message
                        completeMessage.logMessage();

                        // processCommand gets the clear bytes, starting with the type byte.
                        processCommand(device, completeMessage.clearmessage);
                    } else {
                        // discard the frame
                        log(TAG, "onCharacteristicChanged", String.format("NOT valid MIC with Cipher Key: %s, Mac Address: %s", VortexUtils.BytesToHexStringForLog(device.cipherKeyForDevice), VortexUtils.BytesToHexStringForLog(device.macAddress)));
                    }
                    return;
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            log(TAG, "onDescriptorRead", "GattClient: Descriptor read");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            log(TAG, "onDescriptorWrite", "GattClient: Descriptor writer");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            log(TAG, "onReliableWriteCompleted", "GattClient: Write completed");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            log(TAG, "onReadRemoteRssi", "GattClient: Read rssi");
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            log(TAG, "onMtuChanged", String.format("GattClient: MTU changed with MTU: %d, Status: %d", mtu, status));

            // mtuSize is only updated on success; the MAC read also needs serviceOfInterest from
            // discovery.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                String address = gatt.getDevice().getAddress().replace(":", "");
                VortexDevice device = findDeviceByNetAddress(address);
                if(device == null) {
                    return;
                }

                device.mtuSize = mtu;
                if(device.serviceOfInterest != null) {
                    readMACAddress(device);
                }
            }
        }
    };

    /**
     * Accepts only scan results carrying exactly six bytes of manufacturer data under ID 0xFFFF;
     * others are ignored. New addresses are added to mDeviceList, and every accepted hit refreshes
     * name, RSSI, advertisement data and the aging countdown.
     */
    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice bluetoothDevice = result.getDevice();
            ScanRecord scanRecord = result.getScanRecord();
            int rssi = result.getRssi();  // this is actually available right off the ScanResult

            byte[] manufacturerData = scanRecord.getManufacturerSpecificData(0xFFFF);
            if(manufacturerData != null) {
                if(manufacturerData.length != 6) {
                    return;
                }

                // Rebuilds the manufacturer data record with the two ID bytes in front of the six
                // data bytes, giving eight bytes for setMfgData.
                byte[] mfgData = new byte[2 + manufacturerData.length];
                mfgData[0] = (byte) 0xFF;
                mfgData[1] = (byte) 0xFF;
                System.arraycopy(manufacturerData, 0, mfgData, 2, manufacturerData.length);

                String address = bluetoothDevice.getAddress();
                address = address.replace(":", "");
                VortexDevice device = findDeviceByNetAddress(address);
                boolean newDevice = false;
                if (device == null) {
                    newDevice = true;
                    // The random identifier keys the aging countdown in mDiscoveredPeripherals;
                    // lookups by address use networkAddress instead.
                    device = new VortexDevice(UUID.randomUUID());
                    parseMacAddress(device, bluetoothDevice.getAddress());
                    addVortexDevice(device);
                }

                // update
                device.localName = scanRecord.getDeviceName();
                // The BluetoothDevice is refreshed on every hit, and connectDevice and
                // updateBleFirmware use it.
                device.peripheral = bluetoothDevice;
                device.setMfgData(mfgData);
                device.rssi = rssi;
                mDiscoveredPeripherals.put(device.identifier.toString(), 5);
                // Only new entries get their state flags set; for a known device these hits leave
                // connection and subscription state untouched.
                if (newDevice) {
                    device.isOnline = true;
                    device.isConnected = false;
                    device.isSubscribed = false;
                }

                // Listeners are notified on every accepted hit, not only for new devices.
                updateListener();
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Restarts the scan after a failure until SCAN_RETRY_MAX restarts have happened since
            // startScanning, then stops scanning and the discovery timer.
            if(mScanRetryCount < SCAN_RETRY_MAX) {
                mScanRetryCount++;
                startScanningInternal();
            }
            else {
                stopScanning();
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }
    };

    // MARK: - Bluetooth Gatt Server
    private void createGattServerService() {
        // Builds the service peripherals use to reach the app: a notify-only message
        // characteristic with a readable and writable client configuration descriptor, handled by
        // onDescriptorWriteRequest, and a readable MAC characteristic answered by
        // onCharacteristicReadRequest.
        log(TAG, "createGattServerService", "Creating Bluetooth service");
        BluetoothGattService service = new BluetoothGattService(LairdService_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        BluetoothGattCharacteristic notificationCharacteristic = new BluetoothGattCharacteristic(LairdNotification_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(notificationCharacteristic);

        BluetoothGattDescriptor descriptor =
                new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                        BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ);
        notificationCharacteristic.addDescriptor(descriptor);

        // Reads of this characteristic are answered in onCharacteristicReadRequest with
        // mAppMACAddress.
        BluetoothGattCharacteristic macAddressCharacteristic = new BluetoothGattCharacteristic(LairdMacAddress_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(macAddressCharacteristic);

        // add the service to the Gatt server
        mBleGattServer.addService(service);
    }

}
