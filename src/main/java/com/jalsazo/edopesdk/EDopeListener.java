package com.jalsazo.edopesdk;

/**
 * Callbacks of a card session. The tasks call onInit on the UI thread before the session starts
 * and onSuccess or onError on the UI thread after it ends. onStartProgress and onProgress report
 * an image transfer in blocks.
 */
public interface EDopeListener {

    void onInit();

    void onError(String error);

    void onSuccess();

    void onProgress(int progress);

    void onStartProgress(int maxProgress);
}
