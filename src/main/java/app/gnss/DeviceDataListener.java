/*
 * Turns decoder callbacks into state on a LanlanixDevice. Each fix becomes an android Location
 * passed to the device's location listener. Identity strings replace the device's DeviceInfo.
 * Outgoing bytes join the device's sendQueue, which SerialWriterThread writes to the port. It
 * keeps no state of its own beyond the device reference.
 */
package app.gnss;

import android.location.Location;
import android.location.LocationListener;

import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.listener.OnDataReceiveListener;

public class DeviceDataListener implements OnDataReceiveListener {
    private final LanlanixDevice device;

    public DeviceDataListener(LanlanixDevice device) {
        this.device = device;
    }

    @Override
    public void onLocation(double latitude, double longitude, double altitude) {
        // The volatile field is read once into a local. A listener cleared on another thread
        // between the null check and the call then cannot cause a NullPointerException. With no
        // listener set, fixes are dropped.
        LocationListener listener = device.locationListener;
        if (listener != null) {
            Location location = new Location("gps");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAltitude(altitude);
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onDeviceInfo(String serialNumber, String firmwareVersion, String hardwareVersion) {
        device.deviceInfo = new DeviceInfo(serialNumber, firmwareVersion, hardwareVersion);
    }

    @Override
    public void onSendData(byte[] data) {
        // The queue is an unbounded LinkedBlockingQueue, so add never blocks the calling thread.
        device.sendQueue.add(data);
    }
}
