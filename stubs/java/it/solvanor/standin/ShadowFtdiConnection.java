/*
 * Stand-in for the USB connection to the FTDI cable of a vending machine (a Robolectric shadow of
 * UsbDeviceConnection, registered in src/test/resources/robolectric.properties): when the app
 * claims the cable's interface, the device that VendingDevice.plugUsb plugged in serves it until
 * the app releases it. The line speed the app sets (the chip's baud rate request) is the device's.
 */
package it.solvanor.standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedOutputStream;

@Implements(UsbDeviceConnection.class)
public class ShadowFtdiConnection extends ShadowUsbDeviceConnection {

    volatile boolean mClaimed;

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        mClaimed = super.claimInterface(intf, force);
        if (mClaimed && VendingDevice.sOnUsb != null)
            VendingDevice.sOnUsb.serve(this);
        return mClaimed;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        mClaimed = false;
        return super.releaseInterface(intf);
    }

    /** Request 3 (set baud rate): the divisor of 3 MHz in eighths, its fraction coded as the chip's. */
    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (request == 3 && VendingDevice.sOnUsb != null) {
            final int[] eighths = {0, 4, 2, 1, 3, 5, 6, 7};
            int divisor = value | index << 16;
            VendingDevice.sOnUsb.mBaud = Math.round(24000000f / ((divisor & 0x3FFF) * 8 + eighths[divisor >> 14 & 7]));
        }
        return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }

    /**
     * IN packets for the app's queued request. Robolectric's pipe to the request is not flushed,
     * so its reader would wake only once a second: flushing it hands them over at once.
     */
    void answer(byte[] packets) throws IOException {
        writeIncomingData(packets);
        PipedOutputStream pipe = ReflectionHelpers.getField(Shadow.extract(requestWait()), "incomingDataPipedOutputStream");
        pipe.flush();
    }
}
