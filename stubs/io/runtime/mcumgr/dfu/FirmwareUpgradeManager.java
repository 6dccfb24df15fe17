// Stand-in, not the mcumgr library: replaces io.runtime.mcumgr.dfu.FirmwareUpgradeManager, which no
// registry here serves. A plain stand-in for the device-side upgrade, not the SMP protocol: start(image)
// reports the start, then upload progress in chunks over the image's real length, then (in
// CONFIRM_ONLY mode) a confirm step and completion, all through the callback. It throws
// McuMgrException for a missing or empty image. With setCallbackOnUiThread(true) each step is posted
// to the main looper, one message per step; otherwise the steps run before start returns.
package io.runtime.mcumgr.dfu;

import android.os.Handler;
import android.os.Looper;

import io.runtime.mcumgr.ble.McuMgrBleTransport;
import io.runtime.mcumgr.exception.McuMgrException;

public class FirmwareUpgradeManager implements FirmwareUpgradeController {

    public enum Mode {
        CONFIRM_ONLY
    }

    public enum State {
        NONE,
        UPLOAD,
        CONFIRM,
        SUCCESS
    }

    /** Bytes sent per upload step. */
    private static final int CHUNK_SIZE = 128;

    private final McuMgrBleTransport mTransport;
    private final FirmwareUpgradeCallback mCallback;
    private boolean mCallbackOnUiThread = false;
    private Mode mMode = Mode.CONFIRM_ONLY;
    private State mState = State.NONE;

    public FirmwareUpgradeManager(McuMgrBleTransport transport, FirmwareUpgradeCallback callback) {
        mTransport = transport;
        mCallback = callback;
    }

    public void setCallbackOnUiThread(boolean uiThread) {
        mCallbackOnUiThread = uiThread;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void start(byte[] imageData) throws McuMgrException {
        if (imageData == null || imageData.length == 0) {
            throw new McuMgrException("Image is empty");
        }
        if (mState != State.NONE) {
            throw new McuMgrException("Upgrade already in progress");
        }
        final int size = imageData.length;
        final long startTime = System.currentTimeMillis();

        step(new Runnable() {
            @Override
            public void run() {
                mCallback.onUpgradeStarted(FirmwareUpgradeManager.this);
                changeState(State.UPLOAD);
            }
        });
        for (int sent = Math.min(CHUNK_SIZE, size); ; sent = Math.min(sent + CHUNK_SIZE, size)) {
            final int bytesSent = sent;
            step(new Runnable() {
                @Override
                public void run() {
                    mCallback.onUploadProgressChanged(bytesSent, size, System.currentTimeMillis() - startTime);
                }
            });
            if (sent == size) {
                break;
            }
        }
        step(new Runnable() {
            @Override
            public void run() {
                if (mMode == Mode.CONFIRM_ONLY) {
                    changeState(State.CONFIRM);
                }
                changeState(State.SUCCESS);
                mCallback.onUpgradeCompleted();
            }
        });
    }

    private void changeState(State newState) {
        State prevState = mState;
        mState = newState;
        mCallback.onStateChanged(prevState, newState);
    }

    private void step(Runnable r) {
        if (mCallbackOnUiThread) {
            new Handler(Looper.getMainLooper()).post(r);
        } else {
            r.run();
        }
    }
}
