/*
 * Moves byte arrays from the device's sendQueue onto its USB port, one write per array, until
 * connected becomes false.
 */
package app.gnss;

import java.util.concurrent.TimeUnit;

public class SerialWriterThread extends Thread {
    private final LanlanixDevice device;

    public SerialWriterThread(LanlanixDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        try {
            while (device.connected) {
                // The 100 ms poll, rather than a blocking take, lets the loop see connected turn
                // false even when nothing is queued.
                byte[] data = device.sendQueue.poll(100, TimeUnit.MILLISECONDS);
                // Any exception from a write ends the thread; it is only printed.
                if (data != null) device.serialReader.usbSerialPort.write(data, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
