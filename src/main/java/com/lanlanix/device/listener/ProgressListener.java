package com.lanlanix.device.listener;

/**
 * Reports an update's progress as an int, or the exception that ended it.
 */
public interface ProgressListener {
    void onProgress(int progress);

    void onError(Exception error);
}
