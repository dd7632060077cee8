// Stand-in for usb-serial-for-android.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver, UsbSerialPort {
    private final UsbDevice device;
    private final UsbRequest request = new UsbRequest();
    private UsbDeviceConnection connection;
    private UsbEndpoint out;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return List.of(this);
    }

    @Override
    public void open(UsbDeviceConnection connection) {
        this.connection = connection;
        UsbInterface data = device.getInterface(device.getInterfaceCount() - 1);
        connection.claimInterface(data, true);
        for (int i = 0; i < data.getEndpointCount(); i++) {
            if (data.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) request.initialize(connection, data.getEndpoint(i));
            else out = data.getEndpoint(i);
        }
    }

    @Override
    public void setDTR(boolean value) {
        connection.controlTransfer(0x21, 0x22, value ? 1 : 0, 0, null, 0, 1000);
    }

    @Override
    public int read(byte[] dest, int timeout) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(dest);
        if (!request.queue(buffer) || connection.requestWait() != request) throw new IOException("read failed");
        return buffer.position();
    }

    @Override
    public void write(byte[] src, int timeout) throws IOException {
        if (connection.bulkTransfer(out, src, src.length, timeout) < 0) throw new IOException("write failed");
    }

    @Override
    public void close() {
        request.close();
        connection.close();
    }
}
