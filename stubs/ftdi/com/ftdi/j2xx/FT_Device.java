/*
 * Stand-in for FTDI's D2xx FT_Device: one FTDI serial port over android.hardware.usb. Line
 * settings go out as the chip's vendor control requests, bytes out through bulkTransfer, and a
 * reader thread takes the IN packets (two modem status bytes, then data) into a queue.
 */
package com.ftdi.j2xx;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public class FT_Device {

    private static final int REQ_TYPE_OUT = 0x40;
    private static final int SIO_RESET = 0;
    private static final int SIO_SET_FLOW_CTRL = 2;
    private static final int SIO_SET_BAUD_RATE = 3;
    private static final int SIO_SET_DATA = 4;
    private static final int SIO_SET_BITMODE = 0x0B;
    private static final int TIMEOUT = 5000;
    private static final int STATUS_BYTES = 2;

    private final UsbDeviceConnection mConnection;
    private final UsbInterface mInterface;
    private UsbEndpoint mIn;
    private UsbEndpoint mOut;
    private volatile boolean mOpen;

    private final byte[] mQueue = new byte[16384];
    private int mHead;
    private int mCount;

    FT_Device(UsbDevice device, UsbDeviceConnection connection) {
        mConnection = connection;
        mInterface = device.getInterface(0);
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = mInterface.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                mIn = ep;
            else
                mOut = ep;
        }
        if (mIn == null || mOut == null || !connection.claimInterface(mInterface, true)) {
            connection.close();
            return;
        }
        control(SIO_RESET, 0, 0);
        mOpen = true;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "FT_Device reader");
        reader.setDaemon(true);
        reader.start();
    }

    private boolean control(int request, int value, int index) {
        return mConnection.controlTransfer(REQ_TYPE_OUT, request, value, index, null, 0, TIMEOUT) >= 0;
    }

    private void readLoop() {
        UsbRequest request = new UsbRequest();
        if (!request.initialize(mConnection, mIn)) {
            return;
        }
        try {
            while (mOpen) {
                ByteBuffer packet = ByteBuffer.allocate(mIn.getMaxPacketSize());
                if (!request.queue(packet) || mConnection.requestWait() != request)
                    break;
                int len = packet.position();
                synchronized (mQueue) {
                    for (int i = STATUS_BYTES; i < len && mCount < mQueue.length; i++) {
                        mQueue[(mHead + mCount) % mQueue.length] = packet.get(i);
                        mCount++;
                    }
                    mQueue.notifyAll();
                }
            }
        } finally {
            request.close();
        }
    }

    public boolean isOpen() {
        return mOpen;
    }

    public synchronized void close() {
        if (!mOpen)
            return;
        mOpen = false;
        mConnection.releaseInterface(mInterface);
        mConnection.close();
    }

    /** Mode 0 is the plain serial (reset) mode. */
    public boolean setBitMode(byte mask, byte mode) {
        return mOpen && control(SIO_SET_BITMODE, (mask & 0xFF) | ((mode & 0xFF) << 8), 0);
    }

    /** The divisor of the chip's 3 MHz clock, in eighths coded as the chip wants them. */
    public boolean setBaudRate(int baud) {
        if (!mOpen || baud <= 0)
            return false;
        final int[] frac = {0, 3, 2, 4, 1, 5, 6, 7};
        long eighths = (3000000L * 8 + baud / 2) / baud;
        int divisor = (int) (eighths >> 3) | (frac[(int) (eighths & 7)] << 14);
        return control(SIO_SET_BAUD_RATE, divisor & 0xFFFF, divisor >> 16);
    }

    /** Data bits 7 or 8; stop bits 0 (one) or 2 (two); parity 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return mOpen && control(SIO_SET_DATA, dataBits | (parity << 8) | (stopBits << 11), 0);
    }

    /** Flow 0 none, 0x100 RTS/CTS, 0x200 DTR/DSR, 0x400 XON/XOFF. */
    public boolean setFlowControl(short flow, byte xon, byte xoff) {
        return mOpen && control(SIO_SET_FLOW_CTRL, (xon & 0xFF) | ((xoff & 0xFF) << 8), flow);
    }

    /** Bytes received and not read yet. */
    public int getQueueStatus() {
        synchronized (mQueue) {
            return mCount;
        }
    }

    /** Waits up to the read timeout for len bytes; returns how many were read. */
    public int read(byte[] data, int len) {
        long end = System.currentTimeMillis() + TIMEOUT;
        synchronized (mQueue) {
            long left;
            while (mCount < len && mOpen && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    mQueue.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            int n = Math.min(len, mCount);
            for (int i = 0; i < n; i++) {
                data[i] = mQueue[mHead];
                mHead = (mHead + 1) % mQueue.length;
            }
            mCount -= n;
            return n;
        }
    }

    public int write(byte[] data, int len) {
        if (!mOpen)
            return -1;
        int sent = 0;
        while (sent < len) {
            int chunk = Math.min(mOut.getMaxPacketSize(), len - sent);
            int n = mConnection.bulkTransfer(mOut, data, sent, chunk, TIMEOUT);
            if (n < 0)
                return sent == 0 ? -1 : sent;
            sent += n;
        }
        return sent;
    }
}
