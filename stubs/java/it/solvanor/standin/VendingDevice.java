/*
 * Stand-in for a vending machine's payment system with the BT6000 Bluetooth adapter in front of
 * it, or with an FTDI USB cable plugged into it. It is not rebuilt: it answers what the app sends
 * from its data files (stubs/data/device/<machine code>/) and from its own state. Each connection
 * (a Bluetooth socket or a USB connection) gets one reader thread that takes the app's bytes: the
 * adapter's own frames (1B 02 cmd ..., Bluetooth only) are answered here, everything else goes to
 * the protocol of the mode the device is in (MonitorSlave in monitor mode, else DdcmpSlave or
 * DexSlave on the audit/config link). At 2400 baud the key bytes of the P6000 terminal
 * (P6000Terminal) go to the terminal.
 */
package it.solvanor.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class VendingDevice {

    /** The devices behind paired Bluetooth adapters, by address. */
    private static final Map<String, VendingDevice> sPaired = new HashMap<>();
    /** The device at the end of the plugged FTDI cable. */
    static VendingDevice sOnUsb;

    final Properties mData = new Properties();
    final EvaDtsAudit mAudit;
    final ConfigMemory mConfig;
    /** Line speed the adapter (or the USB cable) was last set to. */
    volatile int mBaud = 2400;
    /** The adapter's line control byte, its data (bt6000.properties) and its options as running and as stored. */
    private int mCtrl;
    private final Properties mAdapter = new Properties();
    private int mOptions;
    private int mStoredOptions;
    /** The P6000 terminal, when the device has one (p6000.menu). */
    private P6000Terminal mTerminal;
    /** Its coin mechanism's monitor; null when its data has none. */
    final MonitorSlave mMonitor;
    /** False while the machine is switched off: it answers nothing. */
    volatile boolean mPowered = true;

    private VendingDevice(File dir) throws IOException {
        if (new File(dir, "bt6000.properties").exists())
            try (FileReader in = new FileReader(new File(dir, "bt6000.properties"))) {
                mAdapter.load(in);
            }
        mStoredOptions = mOptions = Integer.parseInt(mAdapter.getProperty("options", "0").trim());
        if (new File(dir, "p6000.menu").exists())
            mTerminal = new P6000Terminal(new File(dir, "p6000.menu"));
        try (FileReader in = new FileReader(new File(dir, "device.properties"))) {
            mData.load(in);
        }
        mAudit = new EvaDtsAudit(new File(dir, "audit.eva"), mData.getProperty("interim"));
        mConfig = new ConfigMemory(new File(dir, "config.cfg"));
        File monitor = new File(dir, "monitor.properties");
        mMonitor = monitor.exists() ? new MonitorSlave(monitor) : null;
    }

    /** The device with the given machine code, as its data files describe it. */
    public static VendingDevice load(String machineCode) {
        try {
            return new VendingDevice(new File("stubs/data/device", machineCode));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static VendingDevice behind(String address) {
        return sPaired.get(address);
    }

    /** The phone pairs with the BT6000 adapter named name (Bluetooth on) that sits on this device. */
    public BluetoothDevice pair(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        sPaired.put(address, this);
        return device;
    }

    /**
     * The FTDI cable from this device is plugged into the phone, whose user allows the app to use
     * it: the system lists it and announces it.
     */
    public UsbDevice plugUsb(Context context) {
        UsbInterface intf = new UsbInterface(0, 0, "FT232R", 0xFF, 0xFF, 0xFF);
        // IN packets hold the chip's two modem status bytes and one data byte
        intf.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 3, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 45);
        config.setInterfaces(new UsbInterface[]{intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0,
                "FTDI", "FT232R USB UART", "6.00", new UsbConfiguration[]{config}, "A10001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "A10001";
                    }
                });
        sOnUsb = this;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** A person inserts a coin of the kind programmed on channel n of the coin mechanism. */
    public void insertCoin(int n) {
        mMonitor.insert(n);
    }

    /** A person takes the tube cassette out (false) or puts it back (true). */
    public void tubeCassette(boolean in) {
        mMonitor.mCassetteIn = in;
    }

    /** The machine is switched off (false) or on again (true); off, it leaves monitor mode. */
    public void power(boolean on) {
        mPowered = on;
        if (!on && mMonitor != null)
            mMonitor.on(false);
    }

    /** A Bluetooth connection through the adapter, until the app closes its socket. */
    void serve(final BluetoothSocket socket) {
        final ShadowBluetoothSocket pipes = Shadow.extract(socket);
        start(new Link(pipes.getOutputStreamSink(), true) {
            private boolean mConnected;

            @Override
            void write(byte[] frame) throws IOException {
                pipes.getInputStreamFeeder().write(frame);
                pipes.getInputStreamFeeder().flush();
            }

            @Override
            boolean open() {
                mConnected |= socket.isConnected();
                return !mConnected || socket.isConnected();
            }

            @Override
            void hangUp() throws IOException {
                pipes.getInputStreamFeeder().close();
            }
        });
    }

    /** A USB connection: the cable has no adapter, and answers go back as FTDI IN packets. */
    void serve(final ShadowFtdiConnection connection) {
        start(new Link(connection.getOutgoingDataStream(), false) {
            @Override
            void write(byte[] frame) throws IOException {
                byte[] packets = new byte[frame.length * 3];
                for (int i = 0; i < frame.length; i++) {
                    packets[i * 3] = 0x01;
                    packets[i * 3 + 1] = 0x60;
                    packets[i * 3 + 2] = frame[i];
                }
                // the app's reader may still be setting up its request
                for (int tries = 0; ; tries++) {
                    try {
                        connection.answer(packets);
                        return;
                    } catch (IllegalStateException e) {
                        if (tries == 50)
                            throw new IOException("USB connection closed");
                        Link.pause(10);
                    }
                }
            }

            @Override
            boolean open() {
                return connection.mClaimed;
            }
        });
    }

    private void start(final Link link) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                DdcmpSlave ddcmp = new DdcmpSlave(VendingDevice.this);
                try {
                    while (link.open()) {
                        boolean monitor = mMonitor != null && mMonitor.mOn;
                        if (!link.waitData(200)) {
                            if (monitor && mPowered)
                                mMonitor.idle(link);
                            continue;
                        }
                        int b = link.mIn.read();
                        // the adapter's own frames, else the monitor in monitor mode, else the
                        // audit/configuration link: DDCMP, or DEX/UCS after a lone ENQ
                        if (!mPowered)
                            continue;
                        if (link.mAdapter && b == 0x1B)
                            adapterFrame(link);
                        else if (monitor)
                            mMonitor.take(b, link);
                        else if (mTerminal != null && mBaud == 2400 && P6000Terminal.KEYS.indexOf(b) >= 0)
                            link.write(mTerminal.key((char) b));
                        else if (b == DexSlave.ENQ && !link.waitData(30))
                            new DexSlave(VendingDevice.this).session(link);
                        else
                            ddcmp.take(b, link);
                    }
                } catch (IOException e) {
                    // the app hung up
                }
            }
        }, "VendingDevice link");
        t.setDaemon(true);
        t.start();
    }

    /**
     * The BT6000 adapter's own frames: 1B 02 cmd, then a length and data for commands with data.
     * It acknowledges with 1B 02 00 and answers a request with 1B 02 03 len data.
     */
    private void adapterFrame(Link link) throws IOException {
        if (link.read(200) != 0x02)
            return;
        int cmd = link.read(200);
        final int[] bauds = {0, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200};
        final byte[] ack = {0x1B, 0x02, 0x00};
        if (cmd == 0x01) {
            // baud change: 02 <baud code> <control>
            byte[] p = link.read(-1, 3);
            if (p == null)
                return;
            if (p[1] > 0 && p[1] < bauds.length)
                mBaud = bauds[p[1]];
            mCtrl = p[2] & 0xFF;
            link.write(ack);
        } else if (cmd == 0x02) {
            // baud: its code and the control byte
            answer(link, Arrays.binarySearch(bauds, mBaud), mCtrl);
        } else if (cmd == 0x04) {
            // info: hardware and firmware revisions, then the serial number's bytes
            String serial = mAdapter.getProperty("serial").trim();
            int[] info = new int[2 + serial.length() / 2];
            info[0] = Integer.parseInt(mAdapter.getProperty("hardware").trim());
            info[1] = Integer.parseInt(mAdapter.getProperty("firmware").trim());
            for (int i = 2; i < info.length; i++)
                info[i] = Integer.parseInt(serial.substring(2 * i - 4, 2 * i - 2), 16);
            answer(link, info);
        } else if (cmd == 0x05) {
            answer(link, mOptions);
        } else if (cmd == 0x06) {
            // set options: 01 <mask>, running until a reset unless stored
            byte[] p = link.read(-1, 2);
            if (p == null || p[0] != 1)
                return;
            mOptions = p[1] & 0xFF;
            link.write(ack);
        } else if (cmd == 0x07) {
            mStoredOptions = mOptions;
            link.write(ack);
        } else if (cmd == 0x08) {
            // reset: the adapter restarts with its stored options, and the link drops
            link.write(ack);
            mOptions = mStoredOptions;
            link.hangUp();
            throw new EOFException("adapter restarted");
        } else if (cmd == 0x09) {
            answer(link, Integer.parseInt(mAdapter.getProperty("battery").trim()));
        }
    }

    /** The adapter's answer to a request: 1B 02 03 len data, in one write. */
    private static void answer(Link link, int... data) throws IOException {
        byte[] frame = new byte[4 + data.length];
        frame[0] = 0x1B;
        frame[1] = 0x02;
        frame[2] = 0x03;
        frame[3] = (byte) data.length;
        for (int i = 0; i < data.length; i++)
            frame[4 + i] = (byte) data[i];
        link.write(frame);
    }

    /**
     * The data of a DDCMP read list: 1 (audit, then reset), 2 (audit), 64 and 65 (configuration);
     * null for others.
     */
    byte[] readList(int list) {
        if (list == 1 || list == 2)
            return mAudit.readout(new Date()).getBytes(StandardCharsets.US_ASCII);
        if (list == 64 || list == 65)
            return mConfig.text().getBytes(StandardCharsets.US_ASCII);
        return null;
    }

    /** The data of a DDCMP write list (64 or 65: configuration lines) was finished by the app. */
    void written(int list, byte[] data) {
        if (list == 64 || list == 65)
            mConfig.write(new String(data, StandardCharsets.US_ASCII));
        // RG31 written at 1 turns its coin mechanism's monitor mode on
        if (mMonitor != null && java.util.Arrays.asList(new String(data, StandardCharsets.US_ASCII).split("\r?\n")).contains("RG31*1"))
            mMonitor.on(true);
    }

    /** A read of list was finished by the app. */
    void readDone(int list) {
        if (list == 1)
            mAudit.reset();
    }

    int dataInt(String key) {
        return Integer.parseInt(mData.getProperty(key).trim());
    }

    /** CRC-16 (polynomial 0xA001, from 0) that both DDCMP and DEX/UCS append low byte first. */
    static int crc16(byte[] data, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    /** Appends the CRC of frame[from..] to frame, low byte first. */
    static byte[] withCrc(byte[] frame, int from) {
        byte[] out = java.util.Arrays.copyOf(frame, frame.length + 2);
        int crc = crc16(frame, from, frame.length - from);
        out[frame.length] = (byte) crc;
        out[frame.length + 1] = (byte) (crc >> 8);
        return out;
    }

    /**
     * One connection: the app's bytes in, whole frames out (each in one write). The app writes
     * without flushing its pipe, so its bytes are polled for rather than waited on.
     */
    abstract static class Link {
        final InputStream mIn;
        final boolean mAdapter;

        Link(InputStream in, boolean adapter) {
            mIn = in;
            mAdapter = adapter;
        }

        abstract void write(byte[] frame) throws IOException;

        /** False once the app has closed the connection. */
        abstract boolean open();

        /** This side drops the connection. */
        void hangUp() throws IOException {
        }

        /** True when a byte arrives within ms. */
        boolean waitData(int ms) throws IOException {
            long end = System.currentTimeMillis() + ms;
            while (mIn.available() == 0) {
                if (System.currentTimeMillis() > end)
                    return false;
                pause(1);
            }
            return true;
        }

        /** The next byte, or -1 when none comes within ms. */
        int read(int ms) throws IOException {
            return waitData(ms) ? mIn.read() : -1;
        }

        /** len bytes (the first one already read when first >= 0), or null on a gap. */
        byte[] read(int first, int len) throws IOException {
            byte[] b = new byte[len];
            int i = 0;
            if (first >= 0)
                b[i++] = (byte) first;
            for (int c; i < len; i++) {
                if ((c = read(500)) < 0)
                    return null;
                b[i] = (byte) c;
            }
            return b;
        }

        static void pause(int ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
