package com.lanlanix.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.hardware.usb.*;
import android.os.*;

import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowUsbRequest;

// Stand-in for the USB GNSS receiver on Robolectric's USB shadows (sending every 100 ms), and the system's part in plugging it in.
public class GnssReceiver {
    static GnssReceiver plugged;
    public final UsbDevice device;
    private String sentences;

    public GnssReceiver(int productId, double... positions) {
        UsbInterface control = new UsbInterface(0, 0, null, 2, 2, 1);
        UsbInterface data = new UsbInterface(1, 0, null, 10, 0, 0);
        control.setEndpoints(new Parcelable[0]);
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(1, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {control, data});
        device = new UsbDevice.Builder("usb" + productId, 0x0483, productId, 2, 0, 0, null, null, "1", new UsbConfiguration[] {configuration},
                null, false, false, false, false, false).build(IUsbSerialReader.Stub.asInterface(new Binder()));
        sentences = "$PINFO,SN1,1.0,HW1\r\n$GPGGA,0,0000.0000,N,00000.0000,E,0,0,1,0,M\r\n";
        for (int i = 0; i < positions.length; i += 3) {
            sentences += "$GPGGA,0," + nmea(positions[i], 2, "NS") + nmea(positions[i + 1], 3, "EW") + "1,8,1," + positions[i + 2] + ",M\r\n";
        }
    }

    private static String nmea(double degrees, int width, String hemispheres) {
        double magnitude = Math.abs(degrees);
        return String.format("%0" + width + "d%07.4f,%c,", (int) magnitude, magnitude % 1 * 60, hemispheres.charAt(degrees < 0 ? 1 : 0));
    }

    public void plugIn(Context context) {
        plugged = this;
        answer(context, false, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    public void answerPermission(Context context, boolean granted) {
        answer(context, granted, new Intent("com.lanlanix.device.GRANT_USB").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    private void answer(Context context, boolean granted, Intent intent) {
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, granted);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {
        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            boolean initialized = super.initialize(connection, endpoint);
            String sentences = plugged.sentences;
            new Thread(() -> {
                try {
                    while (true) {
                        shadowOf(connection).writeIncomingData(sentences.getBytes());
                        Thread.sleep(100);
                    }
                } catch (Exception closed) {
                }
            }).start();
            return initialized;
        }
    }
}
