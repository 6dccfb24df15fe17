/*
 * Stages of a BLE firmware update, from idle through completion or error.
 */
package com.pribeza.ballisticsarc.vortex;

public enum BleFirmwareUpdateState {
    BLE_IDLE,
    BLE_STARTED,
    BLE_CANCELED,
    BLE_VALIDATING,
    BLE_UPLOADING,
    BLE_PAUSED,
    BLE_TESTING,
    BLE_CONFIRMING,
    BLE_RESETTING,
    BLE_COMPLETE,
    BLE_ERROR
}
