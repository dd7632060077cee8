/*
 * Carries a SerialPortReader into the LanlanixDevice constructor.
 */
package app.gnss;

public class DeviceLink {
    public SerialPortReader serialReader;
}
