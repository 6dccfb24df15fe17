/*
 * Stages of an MCU firmware update, ending in completion or error.
 */
package com.pribeza.ballisticsarc.vortex;

public enum McuFirmwareUpdateState {
    MCU_STARTING,
    MCU_ERASING,
    MCU_INPROGRESS,
    MCU_COMPLETE,
    MCU_ERROR
}
