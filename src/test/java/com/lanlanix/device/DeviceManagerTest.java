package com.lanlanix.device;

import static org.junit.Assert.*;

import android.content.Context;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final GnssReceiver receiver = new GnssReceiver(0x5740, 31.5, 121.25, 12.5, -33.75, -70.5, 520);

    @Test
    public void listsAndAnnouncesOnlySupportedDevices() {
        List<UsbSerialDriver> attached = new ArrayList<>();
        DeviceManager.registerDeviceAttachListener(context, attached::add);
        new GnssReceiver(0x5741).plugIn(context);
        assertTrue(attached.isEmpty() && DeviceManager.getSerialDeviceList(context).isEmpty());
        receiver.plugIn(context);
        assertSame(receiver.device, attached.get(0).getDevice());
        assertEquals(1, DeviceManager.getSerialDeviceList(context).size());
    }

    @Test
    public void connectsOnlyWithPermission() {
        DeviceManager.disconnect();
        receiver.plugIn(context);
        UsbSerialDriver driver = DeviceManager.getSerialDeviceList(context).get(0);
        DeviceManager.requestPermissionAndConnect(context, driver);
        receiver.answerPermission(context, false);
        assertNull(DeviceManager.getInstance().getDevice());
        receiver.answerPermission(context, true);
        Device device = DeviceManager.getInstance().getDevice();
        DeviceManager.requestPermissionAndConnect(context, driver);
        assertTrue(device != null && device != DeviceManager.getInstance().getDevice());
    }

    @Test
    public void connectedDeviceReportsPositionsAndDeviceInfoUntilDisconnected() throws Exception {
        Set<String> locations = Collections.synchronizedSet(new HashSet<>());
        receiver.plugIn(context);
        Device device = DeviceManager.connectDevice(context, DeviceManager.getSerialDeviceList(context).get(0));
        device.setLocationListener(l -> locations.add(l.getLatitude() + " " + l.getLongitude() + " " + l.getAltitude()));
        for (int i = 0; i < 50 && (locations.size() < 2 || device.getDeviceInfo() == null); i++) Thread.sleep(100);
        assertEquals(Set.of("31.5 121.25 12.5", "-33.75 -70.5 520.0"), locations);
        assertEquals("SN1 1.0 HW1", device.getDeviceInfo().getSerialNumber() + " " + device.getDeviceInfo().getFirmwareVersion()
                + " " + device.getDeviceInfo().getHardwareVersion());
        DeviceManager.disconnect();
        assertNull(DeviceManager.getInstance().getDevice());
        locations.clear();
        Thread.sleep(300);
        assertTrue(locations.isEmpty());
    }
}
