/*
 * Robolectric tests of DeviceManager against a simulated receiver. The receiver's USB port repeats
 * fixed sentences every 100 ms, BDPJni is replaced by ShadowBDPJni, and VersionServer runs on
 * localhost. One test covers attach filtering and the permission flow. The other follows a
 * connected device through fixes, identity, a firmware update and disconnect.
 */
package com.lanlanix.device;

import static org.junit.Assert.*;

import android.app.Application;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Decoded by ShadowBDPJni, $PINFO yields SN1/1.0/HW1. The first $GPGGA has fix quality 0, so
     * it is dropped. 3130.0 N gives 31 + 30/60 = 31.5, and 12115.0 E gives 121 + 15/60 = 121.25.
     * 3345.0 S gives -(33 + 45/60) = -33.75, and 07030.0 W gives -70.5. The *00 suffix is split
     * off before the fields are read.
     */
    private final GnssReceiver receiver = new GnssReceiver(0x5740, "$PINFO,SN1,1.0,HW1\r\n$GPGGA,0,100,N,100,E,0,0,1,0,M\r\n"
            + "$GPGGA,0,3130.0,N,12115.0,E,1,8,1,12.5,M\r\n$GNGGA,0,3345.0,S,07030.0,W,1,8,1,520,M*00\r\n");

    @Test
    public void announcesOnlyTheReceiverAndConnectsOnlyWithPermission() {
        List<UsbSerialDriver> attached = new ArrayList<>();
        DeviceManager.registerDeviceAttachListener(context, attached::add);
        // Same vendor 0x0483 but product 0x5741, which must not reach the attach listener.
        new GnssReceiver(0x5741, "").plugIn(context);
        receiver.plugIn(context);
        assertEquals(1, attached.size());
        DeviceManager.requestPermissionAndConnect(context, attached.get(0));
        // A denial must leave no device, so a second request is made for the grant.
        receiver.answerPermission(context, false);
        assertNull(DeviceManager.getInstance().getDevice());
        DeviceManager.requestPermissionAndConnect(context, attached.get(0));
        receiver.answerPermission(context, true);
        assertNotNull(DeviceManager.getInstance().getDevice());
        // After two permission requests, exactly one broadcast receiver may remain registered.
        assertEquals(1, Shadows.shadowOf(context).getRegisteredReceivers().size());
    }

    @Test
    public void connectedDeviceReportsPositionsAndDeviceInfoAndTakesServedFirmwareUntilDisconnected() throws Exception {
        Set<String> locations = Collections.synchronizedSet(new HashSet<>());
        receiver.plugIn(context);
        Device device = DeviceManager.connectDevice(context, DeviceManager.getSerialDeviceList(context).get(0));
        // Fixes become "lat lon alt" strings. The Set collapses the copies the receiver repeats
        // every 100 ms.
        device.setLocationListener(l -> locations.add(l.getLatitude() + " " + l.getLongitude() + " " + l.getAltitude()));
        // Waits at most 50 × 100 ms = 5 s for both distinct fixes and the device info.
        for (int i = 0; i < 50 && (locations.size() < 2 || device.getDeviceInfo() == null); i++) Thread.sleep(100);
        assertEquals(Set.of("31.5 121.25 12.5", "-33.75 -70.5 520.0"), locations);
        assertEquals("SN1 1.0 HW1", device.getDeviceInfo().getSerialNumber() + " " + device.getDeviceInfo().getFirmwareVersion()
                + " " + device.getDeviceInfo().getHardwareVersion());
        // The constructor starts a server for version 2.0 and points
        // DeviceManager.versionServerUrl at it.
        new VersionServer("2.0", "firmware 2.0".getBytes());
        DeviceManager.update();
        // The served firmware bytes must reach the USB port unchanged.
        assertEquals("firmware 2.0", receiver.received());
        DeviceManager.disconnect();
        assertNull(DeviceManager.getInstance().getDevice());
        // A second update after disconnect must not throw.
        DeviceManager.update();
    }
}
