// Stand-in, not the mcumgr library: replaces io.runtime.mcumgr.dfu.FirmwareUpgradeController, which
// no registry here serves. VortexManager only receives it in onUpgradeStarted and calls nothing on it.
package io.runtime.mcumgr.dfu;

public interface FirmwareUpgradeController {
}
