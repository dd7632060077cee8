/*
 * Base for a connected receiver. Clients set a LocationListener and read DeviceInfo, and
 * subclasses supply disconnect. Both fields are volatile because other threads write or read them.
 * getDeviceInfo is null until the receiver has reported its identity.
 */
package com.lanlanix.device;

import android.location.LocationListener;

import com.lanlanix.device.bean.DeviceInfo;

public abstract class Device {
    public volatile LocationListener locationListener;
    public volatile DeviceInfo deviceInfo;

    public void setLocationListener(LocationListener listener) {
        locationListener = listener;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public abstract void disconnect();
}
