// Stand-in for libBeiDouProbe.
package com.lanlanix.device.bdp;

import com.lanlanix.device.listener.OnDataReceiveListener;

import org.robolectric.annotation.*;

import java.nio.file.*;

@Implements(BDPJni.class)
public class ShadowBDPJni {
    private static OnDataReceiveListener listener;
    private static String line = "";

    @Implementation
    protected static synchronized void setDataReceiverListener(OnDataReceiveListener lis) {
        listener = lis;
    }

    @Implementation
    protected static void removeListener() {
        setDataReceiverListener(null);
    }

    @Implementation
    protected static synchronized void disconnect() {
        line = "";
    }

    @Implementation
    protected static synchronized void injectData(byte[] data) {
        for (byte b : data) {
            if (b != '\r' && b != '\n') {
                line += (char) b;
            } else if (!line.isEmpty()) {
                String[] field = line.split("\\*")[0].split(",");
                line = "";
                try {
                    if (field[0].matches("\\$..GGA") && Integer.parseInt(field[6]) > 0) {
                        listener.onLocation(degrees(field[2], field[3]), degrees(field[4], field[5]), Double.parseDouble(field[9]));
                    } else if (field[0].equals("$PINFO")) {
                        listener.onDeviceInfo(field[1], field[2], field[3]);
                    }
                } catch (RuntimeException unreadable) {
                }
            }
        }
    }

    private static double degrees(String value, String hemisphere) {
        double number = Double.parseDouble(value);
        number = (int) number / 100 + number % 100 / 60;
        return hemisphere.matches("[SW]") ? -number : number;
    }

    @Implementation
    protected static synchronized int update(String path, String hardware) {
        try {
            listener.onSendData(Files.readAllBytes(Paths.get(path)));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
