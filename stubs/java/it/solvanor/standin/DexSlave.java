/*
 * Stand-in for the payment system's DEX/UCS side. After the app's ENQ: first handshake (the app
 * is master: DLE '0', its DLE SOH data DLE ETX CRC, DLE '1', EOT), second handshake (this side is
 * master: ENQ, DLE SOH response code, communication ID, revision and level, DLE ETX CRC, EOT),
 * then the audit in DLE STX ... DLE ETB blocks, the last one DLE ETX, each acknowledged with DLE
 * '1' and DLE '0' in turn, and EOT. Frames carry the CRC of their data and ETB/ETX, low byte first.
 */
package it.solvanor.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

final class DexSlave {

    static final int ENQ = 0x05;
    private static final int SOH = 0x01, STX = 0x02, ETX = 0x03, EOT = 0x04, DLE = 0x10, NAK = 0x15, ETB = 0x17;
    private static final int BLOCK = 200;

    private final VendingDevice mDevice;

    DexSlave(VendingDevice device) {
        mDevice = device;
    }

    /** The whole exchange, from the app's ENQ (already read) to the last EOT. */
    void session(VendingDevice.Link link) throws IOException {
        link.write(new byte[]{DLE, '0'});
        byte[] master = frame(link);
        if (master == null || master[1] != SOH || master.length < 17)
            return;
        link.write(new byte[]{DLE, '1'});
        if (link.read(1000) != EOT)
            return;
        // 'R': read the audit
        String code = master[12] == 'R' ? "00" : "01";
        String id = mDevice.mData.getProperty("dex_id");
        if (!send(link, SOH, (code + id + "R06L01").getBytes(StandardCharsets.US_ASCII), ETX, '1', true))
            return;
        link.write(new byte[]{EOT});
        if (!code.equals("00"))
            return;
        byte[] audit = mDevice.mAudit.readout(new Date()).getBytes(StandardCharsets.US_ASCII);
        boolean first = true;
        int ack = '1';
        for (int off = 0; off < audit.length; off += BLOCK) {
            boolean last = off + BLOCK >= audit.length;
            if (!send(link, STX, Arrays.copyOfRange(audit, off, Math.min(audit.length, off + BLOCK)),
                    last ? ETX : ETB, ack, first))
                return;
            first = false;
            ack ^= 1;
        }
        link.write(new byte[]{EOT});
    }

    /**
     * Sends DLE start data DLE end CRC (after ENQ and the app's DLE '0' when enq) until the app
     * acknowledges it with DLE ack; a NAK asks for it again, up to three times.
     */
    private boolean send(VendingDevice.Link link, int start, byte[] data, int end, int ack, boolean enq)
            throws IOException {
        if (enq) {
            link.write(new byte[]{ENQ});
            if (link.read(1000) != DLE || link.read(500) != '0')
                return false;
        }
        byte[] body = Arrays.copyOf(data, data.length + 1);
        body[data.length] = (byte) end;
        byte[] crc = VendingDevice.withCrc(body, 0);
        byte[] frame = new byte[data.length + 6];
        frame[0] = DLE;
        frame[1] = (byte) start;
        System.arraycopy(data, 0, frame, 2, data.length);
        frame[data.length + 2] = DLE;
        System.arraycopy(crc, data.length, frame, data.length + 3, 3);
        for (int tries = 0; tries < 4; tries++) {
            link.write(frame);
            int c = link.read(1000);
            if (c == DLE)
                return link.read(500) == ack;
            if (c != NAK)
                return false;
        }
        return false;
    }

    /** A DLE SOH/STX frame from the app (from DLE SOH on, without the CRC), or null. */
    private static byte[] frame(VendingDevice.Link link) throws IOException {
        byte[] b = new byte[256];
        int n = 0;
        for (int c; n < b.length; ) {
            if ((c = link.read(1000)) < 0)
                return null;
            b[n++] = (byte) c;
            if (n > 3 && b[n - 2] == DLE && (c == ETX || c == ETB)) {
                byte[] crc = link.read(-1, 2);
                if (crc == null)
                    return null;
                // the CRC covers the data and ETB/ETX, not the DLEs
                byte[] check = new byte[n - 1];
                System.arraycopy(b, 2, check, 0, n - 4);
                check[n - 4] = (byte) c;
                check[n - 3] = crc[0];
                check[n - 2] = crc[1];
                return b[0] == DLE && VendingDevice.crc16(check, 0, n - 1) == 0 ? Arrays.copyOf(b, n) : null;
            }
        }
        return null;
    }
}
