// Stand-in, not the mcumgr library: replaces io.runtime.mcumgr.exception.McuMgrException, which
// no registry here serves. Only what VortexManager uses: an exception with a message.
package io.runtime.mcumgr.exception;

public class McuMgrException extends Exception {

    public McuMgrException(String message) {
        super(message);
    }
}
