/*
 * Simulates a USB GNSS receiver under Robolectric. It registers a UsbDevice with the shadow
 * UsbManager and sends attach and permission broadcasts. Through the Request shadow, it streams
 * its sentences into the connection when the port's UsbRequest initializes. The static plugged
 * field links that shadow, which Robolectric creates itself, to the most recently plugged
 * receiver, so only one receiver is live at a time. received() reads back what the code under test
 * wrote to the port.
 */
package com.lanlanix.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.hardware.usb.*;
import android.os.*;

import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowUsbRequest;

import java.io.InputStream;

// Stand-in for the USB GNSS receiver.
public class GnssReceiver {
    /**
     * Set by plugIn and read by Request.initialize. A receiver created later but not plugged in
     * gets no connection.
     */
    static GnssReceiver plugged;
    public final UsbDevice device;
    private final String sentences;
    /**
     * Stays null until a UsbRequest initializes on this receiver's connection, so received() only
     * works after the port is opened.
     */
    private UsbDeviceConnection connection;

    public GnssReceiver(int productId, String sentences) {
        this.sentences = sentences;
        // Interface class 10 is the USB CDC data class.
        UsbInterface data = new UsbInterface(1, 0, null, 10, 0, 0);
        // 0x81 has the IN direction bit 0x80 set; endpoint 1 is OUT. Both are bulk (type 2) with
        // 64-byte packets. CdcAcmSerialDriver.open reads on the first and writes on the second.
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(1, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {data});
        // The name includes the product id (0x5740 gives "usb22336"), so two receivers register as
        // separate devices in the UsbManager.
        device = new UsbDevice.Builder("usb" + productId, 0x0483, productId, 2, 0, 0, null, null, "1", new UsbConfiguration[] {configuration},
                null, false, false, false, false, false).build(IUsbSerialReader.Stub.asInterface(new Binder()));
    }

    public String received() throws Exception {
        InputStream in = shadowOf(connection).getOutgoingDataStream();
        // Waits up to 5 s for any output, then returns only what has arrived by then.
        for (int i = 0; i < 50 && in.available() == 0; i++) Thread.sleep(100);
        return new String(in.readNBytes(in.available()));
    }

    public void plugIn(Context context) {
        // Set before the broadcast so any connection opened in response is tied to this receiver.
        plugged = this;
        // Plugging in registers the device without permission.
        answer(context, false, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    public void answerPermission(Context context, boolean granted) {
        // A grant also marks the device as permitted in the UsbManager before the broadcast is
        // sent.
        answer(context, granted, new Intent("com.lanlanix.device.GRANT_USB").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    private void answer(Context context, boolean granted, Intent intent) {
        // Adds the device on first use and updates its permission flag on later calls.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, granted);
        context.sendBroadcast(intent);
        // Running the main looper lets the broadcast receivers finish before the method returns,
        // so callers can assert right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {
        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            // The base shadow's initialize runs first, so the connection's normal request handling
            // stays in place.
            boolean initialized = super.initialize(connection, endpoint);
            plugged.connection = connection;
            String sentences = plugged.sentences;
            // Writes the sentences every 100 ms with no end condition. Only an exception from the
            // write or the sleep stops it, and that exception is swallowed.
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
