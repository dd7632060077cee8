/*
 * Decoder callbacks: a fix in signed decimal degrees with altitude, the device's identity strings,
 * and bytes to send to the device.
 */
package com.lanlanix.device.listener;

public interface OnDataReceiveListener {
    void onLocation(double latitude, double longitude, double altitude);

    void onDeviceInfo(String serialNumber, String firmwareVersion, String hardwareVersion);

    void onSendData(byte[] data);
}
