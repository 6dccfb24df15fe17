/*
 * Holds the state of one Bluetooth peer: advertised fields decoded by setMfgData, network, cipher
 * and address data set by callers, the GATT handles, and a message still being assembled together
 * with the last frame counter seen. The UUID given to the constructor also becomes the string key.
 * isReady reports true only while both isConnected and isSubscribed are set. disconnect clears the
 * GATT handles again.
 */
package com.pribeza.ballisticsarc.vortex;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class VortexDevice {
    public UUID identifier;
    public String key = "";

    public String mfgId = "0000";
    public boolean isCoordinator = false;
    public boolean canBeCoordinator = false;

    public int rssi = 0;

    public VortexDeviceType deviceType = VortexDeviceType.unknown;

    public long networkID       = 0x0;
    public byte[] cipherKeyForDevice = new byte[0];
    public String networkJson    = "";
    public String networkAddress = "000000000000";
    public boolean isOnline      = false;

    public boolean isConnected = false;
    public boolean isSubscribed = false;

    public String  localName    = "";

    /**
     * Counter to pass to VortexMessage.hasValidFrameCounter, which accepts only strictly larger
     * unsigned values.
     */
    public int     lastFrameCounter = 0x0;
    /**
     * Holds a message whose payload may still be filling through addToPayload.
     */
    public VortexMessage currentMessage = null;
    public byte[]  macAddress = {0, 0, 0, 0, 0, 0};

    public BluetoothDevice peripheral = null;
    public BluetoothGatt gatt = null;
    public BluetoothGattService serviceOfInterest = null;

    /**
     * 23 bytes is the default BLE ATT MTU before any MTU exchange.
     */
    public int mtuSize = 23;
    private int maxUpdateValueLength = 0;

    public VortexDevice(UUID uuid) {
        identifier = uuid;
        key = uuid.toString();
    }

    public boolean isReady() {
        if (isConnected && isSubscribed) return true;
        return false;
    }

    public void setCipherKey(byte[] cipherKey) {
        cipherKeyForDevice = cipherKey;
    }

    /**
     * Expects at least 8 bytes, and a shorter array throws IndexOutOfBoundsException. Bytes 0-1
     * become mfgId as uppercase hex, and byte 2 carries the coordinator flags. Byte 3 is not read.
     * Bytes 4-5 give the network ID and bytes 6-7 the device type, both big-endian.
     */
    public void setMfgData(byte[] mfgData) {
        mfgId = VortexUtils.BytesToHexString(mfgData, 0, 2);

        byte flags = mfgData[2];
        // Example: flags 0x03 sets both isCoordinator and canBeCoordinator, while 0x02 sets only
        // canBeCoordinator.
        isCoordinator = (flags & 0x01) != 0;
        canBeCoordinator = (flags & 0x02) != 0;

        ByteBuffer bb = ByteBuffer.wrap(mfgData);
        bb.order(ByteOrder.BIG_ENDIAN);

        // Masking with 0xff keeps sign extension out, so bytes 0x12, 0x84 give 0x1284 rather than
        // a negative value.
        networkID = ((long)(mfgData[4]&0xff) << 8) | (mfgData[5]&0xff);
        // getShort is signed, so codes of 0x8000 and above come out negative and fall to unknown.
        int deviceTypeRaw = bb.getShort(6);
        switch (deviceTypeRaw) {
            case 0x0 : deviceType = VortexDeviceType.mobileApp; break;
            case 0x1 : deviceType = VortexDeviceType.wlrf; break;
            case 0x2 : deviceType = VortexDeviceType.remoteKeypad; break;
            case 0x3 : deviceType = VortexDeviceType.razor; break;
            case 0x4 : deviceType = VortexDeviceType.talon; break;
            case 0x5 : deviceType = VortexDeviceType.ace; break;
            case 0x6 : deviceType = VortexDeviceType.fury; break;
            default : deviceType = VortexDeviceType.unknown;
        }
    }

    public void setNetworkJsonString(String networkJsonString) {
        networkJson = networkJsonString;
    }

    /**
     * A non-empty localName wins. Otherwise the peripheral's own name is used, and failing that
     * the readable device type.
     */
    public String getName() {
        if (localName.isEmpty()) {
            if (peripheral != null && peripheral.getName() != null) {
                return peripheral.getName();
            } else {
                return getDeviceTypeString();
            }
        } else {
            return localName;
        }
    }

    public String getDeviceTypeString() {
        switch (deviceType) {
            case mobileApp : return "Mobile App";
            case wlrf : return "WLRF";
            case remoteKeypad : return "RemoteKeypad";
            case razor : return "Razor HD 8000";
            case talon : return "Talon";
            case ace : return "Ace";
            case fury  : return "Fury II";
            case unknown : return "Unknown";
            default : return "unknown";
        }
    }

    /**
     * Returns the same numbers setMfgData maps from, with ace reaching 5 through the default
     * branch, and 7 for unknown.
     */
    public int getDeviceType() {
        switch (deviceType) {
            case mobileApp : return 0;
            case wlrf : return 1;
            case remoteKeypad : return 2;
            case razor : return 3;
            case talon : return 4;
            case fury  : return 6;
            case unknown : return 7;
            default : return 5;
        }
    }

    /**
     * Keeps the given array itself rather than a copy, and writes networkAddress in reverse byte
     * order: {0x11,0x22,0x33,0x44,0x55,0x66} becomes "665544332211".
     */
    public void setMacAddress(byte[] macData) {
        macAddress = macData;

        StringBuilder sb = new StringBuilder();
        // Reversed in data
        for (int i=macAddress.length-1; i >= 0; i--) {
            // %02X on a byte prints its unsigned two-digit form, so -1 gives FF.
            sb.append(String.format("%02X", macAddress[i]));
        }

        networkAddress = sb.toString();
    }

    /**
     * Marks the device disconnected first, then disconnects and closes the GATT client before
     * dropping the handle and cached service, so a later connection needs a new gatt.
     */
    public void disconnect() {
        isConnected = false;

        gatt.disconnect();
        gatt.close();

        serviceOfInterest = null;
        gatt = null;
    }
}
