/*
 * Receives update state and a 0-to-1 progress fraction from OtaManager.
 */
package com.pribeza.ballisticsarc.vortex;

public interface OtaManagerDelegate {
    void vortexMcuFirmwareUpdateProgress(McuFirmwareUpdateState state, float progress);
}
