// Stand-in for usb-serial-for-android.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    void open(UsbDeviceConnection connection);

    void setDTR(boolean value);

    int read(byte[] dest, int timeout) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    void close();
}
