/*
 * Declares static native entry points bound at run time to the library that DeviceManager loads.
 * Calling any of them before that library is loaded throws UnsatisfiedLinkError.
 */
package com.lanlanix.device.bdp;

import com.lanlanix.device.listener.OnDataReceiveListener;

public class BDPJni {
    native public static void setDataReceiverListener(OnDataReceiveListener lis);
    native public static void removeListener();
    native public static void injectData(byte[] data);
    native public static void sendDataToDevice(byte[] data);
    native public static void parseNMEA(String nmea);
    native public static void setUBXRate(int rate);
    native public static void setMXTRate(int rate);
    native public static void setMXTEphemeris(byte[] rxbuff, long timeout, double x, double y, double z);
    native public static void disconnect();
    native public static int update(String path, String hardware);
}
