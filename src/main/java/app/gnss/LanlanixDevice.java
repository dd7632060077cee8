/*
 * Device backed by a USB serial port. Incoming bytes arrive through serialReader, outgoing bytes
 * wait in sendQueue for SerialWriterThread, and connected keeps that thread's loop alive.
 */
package app.gnss;

import com.lanlanix.device.Device;
import com.lanlanix.device.bdp.BDPJni;

import java.util.concurrent.LinkedBlockingQueue;

public class LanlanixDevice extends Device {
    public SerialPortReader serialReader;
    public final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();
    public volatile boolean connected = true;

    public LanlanixDevice(DeviceLink link) {
        serialReader = link.serialReader;
    }

    @Override
    public void disconnect() {
        // Cleared first so the writer loop exits within one 100 ms poll. Data still queued at that
        // point is never written.
        connected = false;
        BDPJni.removeListener();
        serialReader.ioManager.stop();
        serialReader.usbSerialPort.close();
    }
}
