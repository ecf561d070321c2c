/*
 * Stand-in for FTDI's D2xx Java library (com.ftdi.j2xx), which no registry serves. Only the
 * members PayTools calls, doing the work over android.hardware.usb: FTDI devices (vendor 0x0403)
 * are those UsbManager lists.
 */
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class D2xxManager {

    public static final int FTDI_VENDOR_ID = 0x0403;

    private static D2xxManager sInstance;

    private List<UsbDevice> mDevices = new ArrayList<>();

    public static class D2xxException extends IOException {
        public D2xxException(String message) {
            super(message);
        }
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (context == null)
            throw new D2xxException("No context");
        if (sInstance == null)
            sInstance = new D2xxManager();
        return sInstance;
    }

    /** Lists the attached FTDI devices and returns how many there are. */
    public synchronized int createDeviceInfoList(Context context) {
        mDevices.clear();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (device.getVendorId() == FTDI_VENDOR_ID && device.getInterfaceCount() > 0)
                    mDevices.add(device);
            }
        }
        return mDevices.size();
    }

    /** Opens the index-th device of the last createDeviceInfoList; null when it can't be opened. */
    public synchronized FT_Device openByIndex(Context context, int index) {
        if (index < 0 || index >= mDevices.size())
            return null;
        UsbDevice device = mDevices.get(index);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDeviceConnection connection;
        try {
            connection = manager.openDevice(device);
        } catch (SecurityException e) {
            return null;
        }
        if (connection == null)
            return null;
        FT_Device ftDevice = new FT_Device(device, connection);
        return ftDevice.isOpen() ? ftDevice : null;
    }
}
