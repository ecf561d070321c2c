/*
 * Stand-in for the payment system's DDCMP slave side (one per connection). Control frames are
 * 05 <type> 40 <resp> <num|speed> 01 CRC; data messages are a header 81 <len lo> <len hi|flags>
 * <resp> <num> 01 CRC, then the data and its CRC. It answers START with STACK, acknowledges each
 * message and answers who-are-you (77 E0, with the password), read data (77 E2, with the list),
 * write data (77 E3, with the list) and FINISH (77 FF); the list's data goes out in 99 blocks, one
 * per acknowledgement, the last one flagged; written data comes in 99 blocks and is handed to the
 * device at FINISH. Message numbers count as standard DDCMP: resp is the last number received.
 */
package it.solvanor.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;

final class DdcmpSlave {

    private static final int[] BAUDS = {0, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200};

    private final VendingDevice mDevice;
    /** Number of the last message sent, and of the last one received. */
    private int mNum;
    private int mRecv;
    /** The last message sent, for a NAK or a repeated request. */
    private byte[] mLast;
    private final ArrayDeque<byte[]> mBlocks = new ArrayDeque<>();
    private int mBlockNo;
    /** The list being read, acted on at FINISH. */
    private int mList = -1;
    /** The list being written, and the data received for it. */
    private int mWriteList = -1;
    private final ByteArrayOutputStream mWritten = new ByteArrayOutputStream();

    DdcmpSlave(VendingDevice device) {
        mDevice = device;
    }

    /** A frame from the app whose first byte is first. */
    void take(int first, VendingDevice.Link link) throws IOException {
        if (first != 0x05 && first != 0x81)
            return;
        byte[] h = link.read(first, 8);
        if (h == null || VendingDevice.crc16(h, 0, 8) != 0)
            return;
        if (first == 0x05) {
            control(h, link);
            return;
        }
        int len = (h[1] & 0xFF) | (h[2] & 0x3F) << 8;
        byte[] d = link.read(-1, len + 2);
        if (d == null || VendingDevice.crc16(d, 0, len + 2) != 0)
            return;
        int num = h[4] & 0xFF;
        if (num == mRecv) {
            // the app did not get the answer: again
            link.write(control(0x01, mRecv, 0));
            if (mLast != null)
                link.write(mLast);
            return;
        }
        mRecv = num;
        link.write(control(0x01, mRecv, 0));
        message(d, link);
    }

    private void control(byte[] h, VendingDevice.Link link) throws IOException {
        switch (h[1]) {
            case 0x06: // START: the speed offered is a table index
                mNum = 0;
                mRecv = 0;
                mBlocks.clear();
                int max = Arrays.binarySearch(BAUDS, mDevice.dataInt("max_baud"));
                link.write(control(0x07, max, h[4] & 0xFF));
                break;
            case 0x01: // ACK of our message h[3]: the next block, if any
                if ((h[3] & 0xFF) == mNum && !mBlocks.isEmpty())
                    send(mBlocks.poll(), mBlocks.isEmpty(), link);
                break;
            case 0x02: // NAK
                if (mLast != null)
                    link.write(mLast);
                break;
        }
    }

    private void message(byte[] d, VendingDevice.Link link) throws IOException {
        if ((d[0] & 0xFF) == 0x99 && mWriteList >= 0) { // a written block: 99 <block no> data
            mWritten.write(d, 2, d.length - 4);
            return;
        }
        if ((d[0] & 0xFF) != 0x77)
            return;
        switch (d[1] & 0xFF) {
            case 0xE0: { // who are you: password in bytes 3 and 4
                int pw = (d[3] & 0xFF) << 8 | (d[4] & 0xFF);
                boolean ok = pw == mDevice.dataInt("password");
                byte[] r = new byte[21];
                r[0] = (byte) 0x88;
                r[1] = (byte) 0xE0;
                r[2] = (byte) (ok ? 1 : 0);
                byte[] machine = mDevice.mData.getProperty("machine_number").getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(machine, 0, r, 7, Math.min(8, machine.length));
                r[15] = (byte) mDevice.dataInt("software");
                int size = mDevice.dataInt("buffer_size");
                r[19] = (byte) (size >> 8);
                r[20] = (byte) size;
                send(r, false, link);
                break;
            }
            case 0xE2: { // read data: list in byte 3
                int list = d[3] & 0xFF;
                byte[] data = mDevice.readList(list);
                mBlocks.clear();
                mBlockNo = 0;
                mList = data == null ? -1 : list;
                int len = data == null ? 0 : data.length;
                send(new byte[]{(byte) 0x88, (byte) 0xE2, (byte) (data == null ? 0 : 1), (byte) list, 0x01,
                        0, 0, (byte) len, (byte) (len >> 8)}, false, link);
                int size = mDevice.dataInt("buffer_size") - 14;
                for (int off = 0; off < len; off += size) {
                    byte[] block = new byte[2 + Math.min(size, len - off)];
                    block[0] = (byte) 0x99;
                    block[1] = (byte) mBlockNo++;
                    System.arraycopy(data, off, block, 2, block.length - 2);
                    mBlocks.add(block);
                }
                break;
            }
            case 0xE3: // write data: list in byte 3
                mWriteList = d[3] & 0xFF;
                mWritten.reset();
                send(new byte[]{(byte) 0x88, (byte) 0xE3, 1, (byte) mWriteList}, false, link);
                break;
            case 0xFF: // FINISH
                if (mList >= 0 && mBlocks.isEmpty())
                    mDevice.readDone(mList);
                if (mWriteList >= 0)
                    mDevice.written(mWriteList, mWritten.toByteArray());
                mList = -1;
                mWriteList = -1;
                break;
        }
    }

    /** A data message with our next number; last sets the header's last-block flag. */
    private void send(byte[] data, boolean last, VendingDevice.Link link) throws IOException {
        mNum = (mNum + 1) & 0xFF;
        byte[] h = VendingDevice.withCrc(new byte[]{(byte) 0x81, (byte) data.length,
                (byte) ((data.length >> 8) | (last ? 0x80 : 0)), (byte) mRecv, (byte) mNum, 0x01}, 0);
        byte[] frame = Arrays.copyOf(h, h.length + data.length + 2);
        System.arraycopy(VendingDevice.withCrc(data, 0), 0, frame, h.length, data.length + 2);
        mLast = frame;
        link.write(frame);
    }

    private static byte[] control(int type, int b3, int b4) {
        return VendingDevice.withCrc(new byte[]{0x05, (byte) type, 0x40, (byte) b3, (byte) b4, 0x01}, 0);
    }
}
