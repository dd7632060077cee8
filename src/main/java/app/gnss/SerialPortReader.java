/*
 * Passes each chunk read from the USB port straight to BDPJni.injectData for decoding, and only
 * prints read-loop errors. Its public port and manager fields are what LanlanixDevice.disconnect
 * and SerialWriterThread use.
 */
package app.gnss;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.lanlanix.device.bdp.BDPJni;

public class SerialPortReader implements SerialInputOutputManager.Listener {
    public UsbSerialPort usbSerialPort;
    public SerialInputOutputManager ioManager;

    @Override
    public void onNewData(byte[] data) {
        BDPJni.injectData(data);
    }

    @Override
    public void onRunError(Exception e) {
        e.printStackTrace();
    }
}
