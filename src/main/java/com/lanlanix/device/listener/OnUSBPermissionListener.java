package com.lanlanix.device.listener;

/**
 * Receives whether a USB permission request was granted.
 */
public interface OnUSBPermissionListener {
    void onPermissionReceiver(boolean granted);
}
