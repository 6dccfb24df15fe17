/*
 * Exposes a Bluetooth network manager to React Native JavaScript. The module owns one
 * VortexManager, created in the constructor and listening to it for the module's lifetime. Calls
 * from JS go one way: arguments are converted, since JS gives only strings, doubles and arrays,
 * and passed to the manager, with its return value resolving the promise where one is given. The
 * other way, every listener callback is packed into a WritableMap or WritableArray and emitted
 * under a fixed event name, so JS learns of device lists, messages, connection changes and
 * firmware progress only through these events.
 */
package com.pribeza.ballisticsarc;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import com.pribeza.ballisticsarc.vortex.BleFirmwareUpdateState;
import com.pribeza.ballisticsarc.vortex.McuFirmwareUpdateState;
import com.pribeza.ballisticsarc.vortex.VortexDevice;
import com.pribeza.ballisticsarc.vortex.VortexManager;
import com.pribeza.ballisticsarc.vortex.VortexManagerListener;
import com.pribeza.ballisticsarc.vortex.VortexUtils;

import java.util.ArrayList;

/**
 * Bridges the Vortex BLE network (VortexManager) to JS. Each method hands its arguments to the
 * manager; hex strings become bytes and JS numbers become the manager's integer types. Each
 * listener callback reaches JS as one event: "vortexLog", "vortexDeviceListChanged",
 * "vortexPublishMessageReceived", "vortexSubscribeMessageReceived",
 * "vortexUnsubscribeMessageReceived", "vortexConnectionStatusChanged", "vortexDisconnectComplete",
 * "vortexBleFirmwareUpdateProgress" and "vortexMcuFirmwareUpdateProgress".
 */
public class Vortex extends ReactContextBaseJavaModule implements VortexManagerListener {

    /**
     * Used both as the name JS finds this module under and as a log tag.
     */
    private static final String TAG = "Vortex";

    private final VortexManager mVortexManager;

    public Vortex(ReactApplicationContext reactContext) {
        super(reactContext);

        // The manager gets the React application context, so it lives as long as this module.
        mVortexManager = new VortexManager(reactContext);
        // Registered right after creation, so no manager callback before this point can reach JS.
        mVortexManager.addVortexManagerListener(this);
    }

    @Override
    public String getName() {
        return TAG;
    }

    private void sendEvent(String name, Object data) {
        // Emits through the device event emitter, so any JS listener subscribed to the name
        // receives data; data may be null, as for the disconnect-complete event.
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(name, data);
    }

    /**
     * Hex text to bytes; null when the text is missing, of odd length or not hex.
     */
    private static byte[] hexToBytes(String hex) {
        // A null string yields null so the callers' single null check covers both a missing
        // argument and unparseable text.
        if (hex == null) {
            return null;
        }
        try {
            // Any NumberFormatException thrown by the conversion is mapped to null rather than
            // passed to JS as a crash.
            return VortexUtils.HexStringToBytes(hex);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /******************************** MODULE FUNCTIONS *****************************************/

    @ReactMethod
    public void initVortexManager(String cipherKey, String macAddress, double networkId, Promise promise) {
        byte[] key = hexToBytes(cipherKey);
        byte[] mac = hexToBytes(macAddress);
        // Empty arrays are refused as well, so an empty string from JS is rejected just like
        // unparseable text, and the manager is only started with both values present.
        if (key == null || key.length == 0 || mac == null || mac.length == 0) {
            promise.reject("ERR_INVALID_HEX", "Cipher key and MAC address must be hex strings");
            return;
        }
        // JS numbers arrive as doubles; the cast truncates toward zero, so 12.9 becomes network
        // 12.
        promise.resolve(mVortexManager.initVortexManager(key, mac, (long) networkId));
    }

    @ReactMethod
    public void resetNetworkId(double networkId, Promise promise) {
        // The same double-to-long cast as initVortexManager applies to the new network id.
        promise.resolve(mVortexManager.resetNetworkId((long) networkId));
    }

    @ReactMethod
    public void updateVortexNetwork(String cipherKey, double networkId, Promise promise) {
        byte[] key = hexToBytes(cipherKey);
        // The same empty and invalid checks as initVortexManager, for the key alone.
        if (key == null || key.length == 0) {
            promise.reject("ERR_INVALID_HEX", "Cipher key must be a hex string");
            return;
        }
        promise.resolve(mVortexManager.updateVortexNetwork(key, (long) networkId));
    }

    @ReactMethod
    public void start(Promise promise) {
        // The promise resolves with the manager's own return value, whatever it is; failures are
        // not turned into rejections here.
        promise.resolve(mVortexManager.start());
    }

    @ReactMethod
    public void startScanning() {
        // Nothing is returned to JS; scan results come back only as device-list events.
        mVortexManager.startScanning();
    }

    @ReactMethod
    public void stopScanning() {
        mVortexManager.stopScanning();
    }

    @ReactMethod
    public void connectDevice(String address) {
        // Fire-and-forget: JS learns the outcome from the connection-status event, not from this
        // call.
        mVortexManager.connectDevice(address);
    }

    @ReactMethod
    public void disconnectDevice(String address, Promise promise) {
        promise.resolve(mVortexManager.disconnectDevice(address));
    }

    @ReactMethod
    public void provisionDevice(String address) {
        mVortexManager.provisionDevice(address);
    }

    @ReactMethod
    public void unprovisionDevice(String address, String networkAddress, String name) {
        mVortexManager.unprovisionDevice(address, networkAddress, name);
    }

    @ReactMethod
    public void SendSubscribeMessage(String address, String topic) {
        mVortexManager.SendSubscribeMessage(address, topic);
    }

    @ReactMethod
    public void SendUnsubscribeMessage(String address, String topic) {
        mVortexManager.SendUnsubscribeMessage(address, topic);
    }

    @ReactMethod
    public void SendPublishMessage(String address, String topic, String message) {
        mVortexManager.SendPublishMessage(address, topic, message);
    }

    @ReactMethod
    public void getNetworkJson(String address, Promise promise) {
        promise.resolve(mVortexManager.getNetworkJson(address));
    }

    @ReactMethod
    public void updateMcuFirmware(String address, String hexImage, Promise promise) {
        // The MCU image is passed on as the hex text it arrived as, unlike the BLE image, which is
        // converted to bytes here.
        promise.resolve(mVortexManager.updateMcuFirmware(address, hexImage));
    }

    /**
     * The image comes as an array of byte values (0 to 255).
     */
    @ReactMethod
    public void updateBleFirmware(String address, ReadableArray image, Promise promise) {
        byte[] bytes = new byte[image.size()];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low eight bits, so 255 becomes the byte 0xFF (-1 in Java) and 256
            // would wrap to 0.
            bytes[i] = (byte) image.getInt(i);
        }
        promise.resolve(mVortexManager.updateBleFirmware(address, bytes));
    }

    /******************************** LISTENER CALLBACKS ***************************************/

    private static WritableMap deviceToMap(VortexDevice device) {
        // Builds one plain map per device, since native objects cannot cross to JS; every field
        // becomes a string, number or boolean.
        WritableMap map = Arguments.createMap();
        map.putString("identifier", device.identifier.toString());
        map.putString("key", device.key);
        map.putString("mfgId", device.mfgId);
        map.putBoolean("isCoordinator", device.isCoordinator);
        map.putBoolean("canBeCoordinator", device.canBeCoordinator);
        map.putInt("rssi", device.rssi);
        // WritableMap has no long setter, so the network id travels as a JS double.
        map.putDouble("networkID", device.networkID);
        // Byte arrays are sent back as hex text, the same form initVortexManager takes them in.
        map.putString("cipherKeyForDevice", VortexUtils.BytesToHexString(device.cipherKeyForDevice));
        map.putString("networkJson", device.networkJson);
        map.putString("networkAddress", device.networkAddress);
        map.putBoolean("isOnline", device.isOnline);
        map.putBoolean("isConnected", device.isConnected);
        map.putBoolean("isSubscribed", device.isSubscribed);
        map.putString("localName", device.localName);
        // Masks to the low 32 bits as an unsigned value, so a counter of -1 reaches JS as
        // 4294967295 instead of a negative number.
        map.putDouble("lastFrameCounter", device.lastFrameCounter & 0xffffffffL);
        map.putString("macAddress", VortexUtils.BytesToHexString(device.macAddress));
        map.putInt("mtuSize", device.mtuSize);
        // Name, type and readiness come from the device's methods rather than fields, so they
        // reflect whatever those compute at event time.
        map.putString("name", device.getName());
        map.putInt("deviceType", device.getDeviceType());
        map.putString("deviceTypeString", device.getDeviceTypeString());
        map.putBoolean("isReady", device.isReady());
        return map;
    }

    @Override
    public void vortexManagerLog(String tag, String functionName, String message, boolean record) {
        // Each log line from the manager becomes one event; record is passed through for JS to
        // decide on.
        WritableMap map = Arguments.createMap();
        map.putString("tag", tag);
        map.putString("functionName", functionName);
        map.putString("message", message);
        map.putBoolean("record", record);
        sendEvent("vortexLog", map);
    }

    /**
     * The manager sometimes passes null, so the list is always read from our own manager.
     */
    @Override
    public void vortexManagerDidUpdateDeviceList(VortexManager vman) {
        // A fresh array is built each time, so JS always receives the whole list rather than a
        // change.
        WritableArray devices = Arguments.createArray();
        // Iterates over a copy, so the loop does not walk the manager's live list while the maps
        // are built.
        for (VortexDevice device : new ArrayList<VortexDevice>(mVortexManager.mDeviceList)) {
            devices.pushMap(deviceToMap(device));
        }
        sendEvent("vortexDeviceListChanged", devices);
    }

    @Override
    public void onPublishMessageReceived(String optionalMacAddress, String topic, String message) {
        WritableMap map = Arguments.createMap();
        // The address may be absent, as the parameter name says; putString then sends a JS null.
        map.putString("address", optionalMacAddress);
        map.putString("topic", topic);
        map.putString("message", message);
        sendEvent("vortexPublishMessageReceived", map);
    }

    @Override
    public void onSubscribeMessageReceived(String optionalMacAddress, String topic) {
        WritableMap map = Arguments.createMap();
        map.putString("address", optionalMacAddress);
        map.putString("topic", topic);
        sendEvent("vortexSubscribeMessageReceived", map);
    }

    @Override
    public void onUnsubscribeMessageReceived(String optionalMacAddress, String topic) {
        WritableMap map = Arguments.createMap();
        map.putString("address", optionalMacAddress);
        map.putString("topic", topic);
        sendEvent("vortexUnsubscribeMessageReceived", map);
    }

    @Override
    public void onDeviceConnectionStatusChanged(String macAddress, boolean connected) {
        WritableMap map = Arguments.createMap();
        map.putString("address", macAddress);
        map.putBoolean("connected", connected);
        sendEvent("vortexConnectionStatusChanged", map);
    }

    @Override
    public void onDisconnectComplete() {
        // No payload: the event name alone signals completion.
        sendEvent("vortexDisconnectComplete", null);
    }

    @Override
    public void vortexBleFirmwareUpdateProgress(VortexManager vortexManager, BleFirmwareUpdateState state, float progressValue) {
        WritableMap map = Arguments.createMap();
        // The enum constant's name is sent as text, so JS compares against those names.
        map.putString("state", state.name());
        // The float progress is widened to double for the map.
        map.putDouble("progress", progressValue);
        sendEvent("vortexBleFirmwareUpdateProgress", map);
    }

    @Override
    public void vortexMcuFirmwareUpdateProgress(VortexManager vortexManager, McuFirmwareUpdateState state, float progressValue) {
        WritableMap map = Arguments.createMap();
        map.putString("state", state.name());
        map.putDouble("progress", progressValue);
        sendEvent("vortexMcuFirmwareUpdateProgress", map);
    }
}
