/*
 * Receives the serial driver of a newly attached USB device.
 */
package com.lanlanix.device.listener;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

public interface OnDeviceAttachListener {
    void onDeviceAttach(UsbSerialDriver driver);
}
