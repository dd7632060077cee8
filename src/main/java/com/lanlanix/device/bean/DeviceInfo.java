/*
 * Immutable holder for the serial number, firmware version and hardware version a receiver
 * reports. The strings are kept exactly as given, with no parsing or null checks. Each report
 * creates a new instance.
 */
package com.lanlanix.device.bean;

public class DeviceInfo {
    private final String serialNumber;
    private final String firmwareVersion;
    private final String hardwareVersion;

    public DeviceInfo(String serialNumber, String firmwareVersion, String hardwareVersion) {
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }
}
