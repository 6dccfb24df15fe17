/*
 * Selects whether a started session reads memory or updates firmware.
 */
package com.pribeza.ballisticsarc.vortex;

enum OtaMode {
    none,
    readMode,
    updateFirmwareMode
}
