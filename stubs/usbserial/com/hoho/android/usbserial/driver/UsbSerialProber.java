// Stand-in for usb-serial-for-android.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.*;

import java.util.*;

public class UsbSerialProber {
    private final ProbeTable table;

    public UsbSerialProber(ProbeTable table) {
        this.table = table;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            Class<? extends UsbSerialDriver> driverClass = table.get(device.getVendorId() << 16 | device.getProductId());
            try {
                if (driverClass != null) drivers.add(driverClass.getConstructor(UsbDevice.class).newInstance(device));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return drivers;
    }
}
