/*
 * Stand-in for the monitor of the payment system's coin mechanism: the text protocol it speaks
 * while in monitor mode, which a configuration write of RG31*1 turns on and "exit" (or switching the
 * machine off) turns off. Commands end in CR; replies end in the prompt LF CR '>' (VR's after an
 * ETX). It answers VR (product, revision), SD 128, FA and tst 1 (accepted), sensVal and VS (sensor
 * readings), VO (offsets, F4 and F5 at rest), VPM n and VTn (coin channel n's parameters) from
 * monitor.properties in the machine's data folder, and from its state: each coin a person inserts
 * is measured against its channel and reported, once the link is idle, as 01 "(M)" fields 03; the
 * tube cassette, in or out, is what the CS sensor reads.
 */
package it.solvanor.standin;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

final class MonitorSlave {

    private static final String PROMPT = "\n\r>";

    private final Properties mData = new Properties();
    private final boolean mSixTubes;
    /** True in monitor mode. */
    volatile boolean mOn;
    volatile boolean mCassetteIn = true;
    private final ConcurrentLinkedQueue<Integer> mCoins = new ConcurrentLinkedQueue<>();
    private final StringBuilder mLine = new StringBuilder();

    MonitorSlave(File file) throws IOException {
        try (FileReader in = new FileReader(file)) {
            mData.load(in);
        }
        mSixTubes = mData.getProperty("tubes").trim().equals("6");
    }

    /** Monitor mode turned on or off: nothing typed or inserted before is kept. */
    void on(boolean on) {
        mOn = on;
        mCoins.clear();
        mLine.setLength(0);
    }

    /** A coin of the kind programmed on channel is inserted. */
    void insert(int channel) {
        if (mOn)
            mCoins.add(channel);
    }

    /** A byte from the app. */
    void take(int b, VendingDevice.Link link) throws IOException {
        if (b != '\r') {
            mLine.append((char) b);
            return;
        }
        String reply = answer(mLine.toString().trim());
        mLine.setLength(0);
        if (reply != null)
            link.write(reply.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** No byte from the app for a while: the coins inserted since, one message each. */
    void idle(VendingDevice.Link link) throws IOException {
        Integer channel;
        while (mLine.length() == 0 && (channel = mCoins.poll()) != null)
            link.write(coin(channel).getBytes(StandardCharsets.ISO_8859_1));
    }

    private String answer(String cmd) {
        if (cmd.isEmpty() || cmd.equals("SD 128") || cmd.equals("FA") || cmd.equals("tst 1"))
            return PROMPT;
        if (cmd.equals("exit")) {
            on(false);
            return null;
        }
        if (cmd.equals("VR"))
            return "\n\r(V)\t" + mData.getProperty("product") + "\t" + mData.getProperty("revision") + "\t\u0003" + PROMPT;
        if (cmd.equals("sensVal")) {
            // names on the third line, readings in volts in 5-character columns on the fifth
            StringBuilder names = new StringBuilder(), values = new StringBuilder();
            for (String[] s : sensors()) {
                names.append(names.length() == 0 ? "" : "\t").append(s[0]);
                values.append(String.format(Locale.US, "%4.2f ", Float.parseFloat(s[1])));
            }
            return "\n\r(S)\n\r" + names + "\n\rV\n\r" + values + PROMPT;
        }
        if (cmd.equals("VS")) {
            // one sensor a line, in counts of 3.3 V / 255
            StringBuilder r = new StringBuilder("\n\r(S)");
            for (String[] s : sensors())
                r.append("\t\n\r").append(s[0]).append('\t').append(Math.round(Float.parseFloat(s[1]) * 255 / 3.3f));
            return r + "\t" + PROMPT;
        }
        if (cmd.equals("VO")) {
            String[] f = mData.getProperty("offsets_f").trim().split(" +");
            return "\n\r(O)\t" + String.join("\t", offsets()) + "\tF4 " + f[0] + "\tF5 " + f[1] + "\t" + PROMPT;
        }
        if (cmd.startsWith("VPM "))
            return "\u0001(T)\t" + channelRow(cmd.substring(4)) + PROMPT;
        if (cmd.startsWith("VT"))
            return "(T)\t" + channelRow(cmd.substring(2)) + PROMPT;
        return "\n\r*** " + cmd + "?" + PROMPT;
    }

    /** name, volts of each sensor; CS reads the cassette. */
    private String[][] sensors() {
        String[] list = mData.getProperty("sensors").trim().split("\\s+");
        String[][] out = new String[list.length][];
        for (int i = 0; i < list.length; i++) {
            out[i] = list[i].split(":");
            if (out[i][0].equals("CS"))
                out[i][1] = mCassetteIn ? "1" : "0";
        }
        return out;
    }

    /** diameter, parameter F, thickness, F5, alloy: ADC counts of 3.3 V / 4095. */
    private String[] offsets() {
        return mData.getProperty("offsets").trim().split(" +");
    }

    /** The channel's line: value, tubes, flags, then target/tolerance pairs; null if not programmed. */
    private String[] channel(int n) {
        String line = mData.getProperty("channel." + n);
        return line == null ? null : line.trim().split("\\s+");
    }

    private static int[] pair(String s) {
        String[] p = s.split("/");
        return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1])};
    }

    /** VPM's fields 1 to 35, tab-separated. */
    private String channelRow(String arg) {
        int[] f = new int[36];
        String[] c = channel(Integer.parseInt(arg.trim()));
        if (c != null) {
            String tubes = c[1], flags = c[2];
            int value = Integer.parseInt(c[0]);
            for (int t = 0; t < 6; t++)
                if (tubes.indexOf('A' + t) >= 0)
                    f[1] |= 1 << t;
            int exact = flags.contains("x") ? 1 : 0, card = flags.contains("c") ? 1 : 0;
            if (mSixTubes)
                f[35] = card << 2 | exact << 3;
            else
                f[1] |= exact << 4 | card << 5;
            f[1] |= (flags.contains("t") ? 1 << 6 : 0) | 1 << 7;
            f[2] = (flags.contains("v") ? 1 : 0) | (flags.contains("p") ? 1 << 3 : 0) | (flags.contains("i") ? 1 << 4 : 0)
                    | (flags.contains("e") ? 1 << 6 : 0) | (flags.contains("b") ? 1 << 7 : 0);
            f[3] = value >> 8;
            f[4] = value & 0xFF;
            // diameter, thickness, alloy, alloy neg, DL10, DL70, DLX, parameter F
            int[] at = {5, 11, 19, 17, 9, 23, 15, 21};
            for (int i = 0; i < at.length; i++) {
                int[] p = pair(c[3 + i]);
                f[at[i]] = p[0];
                f[at[i] + 1] = p[1];
            }
            f[27] = f[11] >> 8;
            f[28] = f[11] & 0xFF;
        }
        StringBuilder r = new StringBuilder();
        for (int i = 1; i < f.length; i++)
            r.append(f[i]).append('\t');
        return r.toString();
    }

    /**
     * The coin message: the coin measures its channel's targets; a channel not programmed or
     * inhibited does not accept it (channel 0).
     */
    private String coin(int n) {
        String[] c = channel(n);
        int[] f = new int[mSixTubes ? 40 : 42];
        if (c != null) {
            // diameter, thickness, alloy, alloy neg, DL10, DL70, DLX, parameter F
            int[] at = {0, 3, 7, 6, 2, 9, 5, 8};
            for (int i = 0; i < at.length; i++)
                f[at[i]] = pair(c[3 + i])[0];
            if (!c[2].contains("i"))
                f[24] = f[mSixTubes ? 32 : 34] = n;
        }
        // F4 and F5 in hundredths of a volt, the offsets in ADC counts
        for (String[] s : sensors())
            if (s[0].equals("F4") || s[0].equals("F5"))
                f[s[0].equals("F4") ? 19 : 17] = Math.round(Float.parseFloat(s[1]) * 100);
        String[] o = offsets();
        int[] at = {27, 28, 29, 13, 31};
        for (int i = 0; i < at.length; i++)
            f[at[i]] = Integer.parseInt(o[i]);
        StringBuilder r = new StringBuilder("\u0001(M)");
        for (int v : f)
            r.append('\t').append(v);
        return r.append('\t').append('\u0003').toString();
    }
}
