// Stand-in for usb-serial-for-android.
package com.hoho.android.usbserial.driver;

import java.util.HashMap;

public class ProbeTable extends HashMap<Integer, Class<? extends UsbSerialDriver>> {
    /**
     * This stub returns nothing, while the library's addProduct returns the table so calls can be
     * chained.
     */
    public void addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        put(vendorId << 16 | productId, driverClass);
    }
}
