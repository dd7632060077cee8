/*
 * Connects a single USB serial device and keeps it as the current device. It detects attachment,
 * requests USB permission, opens the first port and wires it to a reader, a writer thread and a
 * native data listener, and posts device details to a version server for firmware updates. State
 * (device, context, attachListener) lives on one shared instance reached through static methods.
 * The expected order is registerDeviceAttachListener, then requestPermissionAndConnect with the
 * driver it reports. connectDevice always drops the previous device first, and update needs a
 * connected device that has device info.
 */
package com.lanlanix.device;

import app.gnss.DeviceDataListener;
import app.gnss.DeviceLink;
import app.gnss.FirmwareCallback;
import app.gnss.SerialPortReader;
import app.gnss.SerialWriterThread;
import app.gnss.LanlanixDevice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.listener.OnDeviceAttachListener;
import com.lanlanix.device.listener.OnUSBPermissionListener;
import com.lanlanix.device.listener.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DeviceManager {
    static {
        System.loadLibrary("BeiDouProbe");
    }

    /**
     * Form POST target for update. It is public and static, so it can be reassigned before update
     * runs.
     */
    public static String versionServerUrl = "https://firmware.example/api/version/get";
    /**
     * Written by connectDevice, which stores null when the connection fails, and cleared by
     * disconnect.
     */
    public Device device;
    public Context context;

    public static DeviceManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Holder idiom: the instance is created when this class is first initialized, on first access,
     * and the JVM's class initialization makes that creation thread-safe.
     */
    public static class SingletonHolder {
        public static final DeviceManager instance = new DeviceManager();
    }

    /**
     * The callback is stored on the shared instance, so a later call replaces the callback that
     * every previously registered receiver reports to.
     */
    public static void registerDeviceAttachListener(Context context, OnDeviceAttachListener callback) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        getInstance().attachListener = callback;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    // Probes all attached devices instead of reading the device from the intent,
                    // and reports only the first matching driver.
                    final List<UsbSerialDriver> deviceList = getSerialDeviceList(context);
                    // the attached device may not be a supported serial device
                    if (deviceList.isEmpty()) {
                        return;
                    }
                    UsbSerialDriver driver = deviceList.get(0);
                    if (getInstance().attachListener != null) {
                        getInstance().attachListener.onDeviceAttach(driver);
                    }
                }
            }
        }, filter);
    }

    /**
     * If permission is already held, it connects at once on the calling thread. Otherwise the
     * connection waits for the permission broadcast, and a denial does nothing.
     */
    public static void requestPermissionAndConnect(final Context context, final UsbSerialDriver driver) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (!manager.hasPermission(driver.getDevice())) {
            requestPermission(context, driver, new OnUSBPermissionListener() {
                @Override
                public void onPermissionReceiver(boolean granted) {
                    if (granted) {
                        connectDevice(context, driver);
                    }
                }
            });
        } else {
            connectDevice(context, driver);
        }
    }

    public OnDeviceAttachListener attachListener;

    /**
     * Opens port 0 with DTR raised and starts the library's I/O manager with a 500 ms read
     * timeout, delivering data to reader. Any exception in that setup leaves link null, so the
     * method stores and returns null.
     */
    public static Device connectDevice(Context context, UsbSerialDriver driver) {
        // Drops the previous device first, so only one connection is active; this sleeps 500 ms
        // when a device was connected.
        disconnect();
        // Keeps the first context seen; setContext reduces it to the application context.
        if (getInstance().getContext() == null) {
            getInstance().setContext(context.getApplicationContext());
        }
        DeviceLink link = null;
        SerialPortReader reader = new SerialPortReader();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        try {
            UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
            UsbSerialPort port = driver.getPorts().get(0);
            port.open(connection);
            port.setDTR(true);
            link = new DeviceLink();
            reader.usbSerialPort = port;
            reader.ioManager = new SerialInputOutputManager(port, reader);
            reader.ioManager.setReadTimeout(500);
            reader.ioManager.start();
            link.serialReader = reader;
        } catch (Exception e) {
            e.printStackTrace();
            link = null;
        }
        Device device = null;
        if (link != null) {
            LanlanixDevice lanlanixDevice = new LanlanixDevice(link);
            lanlanixDevice.serialReader = reader;
            new SerialWriterThread(lanlanixDevice).start();
            BDPJni.setDataReceiverListener(new DeviceDataListener(lanlanixDevice));
            BDPJni.disconnect();
            device = lanlanixDevice;
        }
        // Stored even when null, so a failed connect leaves no current device.
        getInstance().device = device;
        return device;
    }

    /**
     * Clears the location listener before disconnecting, then blocks the caller for 500 ms. With
     * no device it returns at once.
     */
    public static void disconnect() {
        Device device = getInstance().getDevice();
        if (device != null) {
            device.setLocationListener(null);
            device.disconnect();
            getInstance().device = null;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The receiver unregisters itself on its first delivery and reports EXTRA_PERMISSION_GRANTED,
     * defaulting to false when the extra is absent.
     */
    public static void requestPermission(Context context, UsbSerialDriver driver, final OnUSBPermissionListener listener) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanlanix.device.GRANT_USB");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.lanlanix.device.GRANT_USB".equals(intent.getAction())) {
                    context.unregisterReceiver(this);
                    if (listener != null)
                        listener.onPermissionReceiver(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                }
            }
        }, filter);
        // setPackage keeps the broadcast inside this app. FLAG_MUTABLE lets the system add the
        // permission extras. Request code 0 makes repeated calls reuse the same PendingIntent.
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent("com.lanlanix.device.GRANT_USB").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        manager.requestPermission(driver.getDevice(), intent);
    }

    /**
     * The custom table maps one vendor/product ID pair to the CDC-ACM driver. Only devices with
     * that pair are returned, and the list is empty when none is attached.
     */
    public static List<UsbSerialDriver> getSerialDeviceList(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ProbeTable table = new ProbeTable();
        table.addProduct(0x0483, 0x5740, CdcAcmSerialDriver.class);
        UsbSerialProber prober = new UsbSerialProber(table);
        return prober.findAllDrivers(manager);
    }

    /**
     * Stores the application context whatever kind of context is passed.
     */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }


    /**
     * Returns silently without a device or device info. Otherwise it prepares firmware.bin under
     * the app's external "download" directory and posts the serial number, firmware version and
     * hardware version asynchronously.
     */
    public static void update() {
        Device device = getInstance().getDevice();
        DeviceInfo info = device == null ? null : device.getDeviceInfo();
        if (info == null) return;
        // connectDevice stores a context before it sets a device, so this is set whenever a device
        // came from there.
        Context context = getInstance().getContext();
        ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError(Exception error) {
            }
        };
        File file = new File(context.getExternalFilesDir("download"), "firmware.bin");
        // Creates missing parent directories. If the parent is not a directory or mkdirs fails, no
        // file is created, but the request is still sent.
        if (!file.exists()) {
            File parentFile = file.getParentFile();
            boolean parentReady = false;
            if (parentFile != null) {
                if (parentFile.exists())
                    parentReady = parentFile.isDirectory();
                else
                    parentReady = parentFile.mkdirs();
            }
            if (parentReady) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(versionServerUrl)
                .post(new FormBody.Builder()
                        .add("device_sn", info.getSerialNumber())
                        .add("firmware_version", info.getFirmwareVersion())
                        .add("hardware_version", info.getHardwareVersion())
                        .build())
                .build();
        Call call = client.newCall(request);
        // The response is handled off the calling thread by FirmwareCallback, which receives the
        // download target.
        call.enqueue(new FirmwareCallback(listener, file));
    }

    public Context getContext() {
        return context;
    }

    public Device getDevice() {
        return device;
    }
}
