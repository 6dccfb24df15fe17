/*
 * Callbacks carrying VortexManager events. They cover log lines with an error flag and device list
 * changes. They also deliver publish, subscribe and unsubscribe messages by topic with an optional
 * MAC address, connection status per MAC address and completed disconnects. BLE and MCU firmware
 * update progress arrives with a state and a progress value.
 */
package com.pribeza.ballisticsarc.vortex;

public interface VortexManagerListener {
    void vortexManagerLog(String Tag, String message, String errorType, boolean isError);

    void vortexManagerDidUpdateDeviceList(VortexManager vman);

    void onPublishMessageReceived(String optionalMacAddress, String topic, String message);
    void onSubscribeMessageReceived(String optionalMacAddress, String topic);
    void onUnsubscribeMessageReceived(String optionalMacAddress, String topic);
    void onDeviceConnectionStatusChanged(String macAddress, boolean connected);
    void onDisconnectComplete();

    void vortexBleFirmwareUpdateProgress(VortexManager vortexManager, BleFirmwareUpdateState state, float progressValue);
    void vortexMcuFirmwareUpdateProgress(VortexManager vortexManager, McuFirmwareUpdateState state, float progressValue);
}
