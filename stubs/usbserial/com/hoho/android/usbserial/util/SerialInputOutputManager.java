// Stand-in for usb-serial-for-android.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    /**
     * The timeout is ignored here, unlike usb-serial-for-android, where it sets the timeout the
     * read loop uses.
     */
    public void setReadTimeout(int timeout) {
    }

    public void start() {
        new Thread(() -> {
            byte[] buffer = new byte[64];
            try {
                while (running) listener.onNewData(Arrays.copyOf(buffer, port.read(buffer, 0)));
            } catch (Exception e) {
                if (running) listener.onRunError(e);
            }
        }).start();
    }

    public void stop() {
        running = false;
    }
}
