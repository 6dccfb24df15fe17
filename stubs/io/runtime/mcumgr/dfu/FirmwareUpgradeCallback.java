// Stand-in, not the mcumgr library: replaces io.runtime.mcumgr.dfu.FirmwareUpgradeCallback, which
// no registry here serves. The callbacks VortexManager implements, in the form it implements them.
package io.runtime.mcumgr.dfu;

import io.runtime.mcumgr.exception.McuMgrException;

public interface FirmwareUpgradeCallback {
    void onUpgradeStarted(FirmwareUpgradeController controller);

    void onStateChanged(FirmwareUpgradeManager.State prevState, FirmwareUpgradeManager.State newState);

    void onUpgradeCompleted();

    void onUpgradeFailed(FirmwareUpgradeManager.State state, McuMgrException error);

    void onUpgradeCanceled(FirmwareUpgradeManager.State state);

    void onUploadProgressChanged(int bytesSent, int imageSize, long timestamp);
}
