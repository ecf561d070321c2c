/*
 * Builds and recognises byte frames for a serial link. Each builder fills a caller's buffer and
 * returns how many bytes it wrote. The start, ack, nack and header frames are 8 bytes written at
 * buf[0]. The way, read, write, finish and data builders assemble a block apart and copy it in at
 * an offset, so one buffer can carry a header followed by its block. Every frame ends with two CRC
 * bytes from EvalCrc16 over the bytes before them. The is* methods test fixed bytes of a received
 * frame, and baud rates travel as indexes into a fixed table.
 */
package it.solvanor.library;

import java.util.Calendar;

public class DdcmpFrame {
    // Baudrates
    private static final int[] mBaudArray = { 0, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200 };

    // Frames Creator
    static int makeStart(byte[] buf, int baudrate, int address){
        int i;

        // The rate is sent as its table index, not its value: 9600 becomes index 4, so byte 4
        // holds 4. A rate missing from the table returns -1 before buf is touched.
        if((i = getBaudrate(baudrate))==-1) return -1;

        buf[0]=(byte)0x05; buf[1]=(byte)0x06; buf[2]=(byte)0x40; buf[3]=(byte)0x00; buf[4]=(byte)i; buf[5]=(byte)address;
        i = EvalCrc16(buf, 6);
        buf[6]=(byte)(i >>> 8); buf[7]=(byte)(i & 0xff);

        return 8;
    }
    static int makeAck(byte[] buf, int resp, int address){
        // resp goes in byte 3 and address in byte 5, the same positions makeHeader uses.
        buf[0]=(byte)0x05; buf[1]=(byte)0x01; buf[2]=(byte)0x40; buf[3]=(byte)resp; buf[4]=(byte)0x00; buf[5]=(byte)address;

        int i = EvalCrc16(buf, 6);
        buf[6]=(byte)(i >> 8); buf[7]=(byte)(i & 0xff);

        return 8;
    }
    static int makeNack(byte[] buf, int code, int resp, int address){
        // code is ORed into 0x40, so code 0x08 gives 0x48, one of the third bytes isNack accepts.
        buf[0]=(byte)0x05; buf[1]=(byte)0x02; buf[2]=(byte)(0x40 | code); buf[3]=(byte)resp; buf[4]=(byte)0x00; buf[5]=(byte)address;

        int i = EvalCrc16(buf, 6);
        buf[6]=(byte)(i >> 8); buf[7]=(byte)(i & 0xff);

        return 8;
    }
    static int makeHeader(byte[] buf, int dataLen, boolean abb, boolean res, int resp, int num, int address){
        // The length is split low byte first into bytes 1 and 2, and the abb and res flags take
        // bits 0x40 and 0x80 of byte 2, so only lengths up to 0x3FFF leave those bits free.
        buf[0]=(byte)0x81; buf[1]=(byte)(dataLen & 0xff); buf[2]=(byte)(dataLen >> 8);

        if(abb) buf[2]|=(byte)0x40;
        if(res) buf[2]|=(byte)0x80;

        buf[3]=(byte)resp; buf[4]=(byte)num; buf[5]=(byte)address;

        int i = EvalCrc16(buf, 6);
        buf[6]=(byte)(i >> 8); buf[7]=(byte)(i & 0xff);

        return 8;
    }
    static int makeWay(byte[] buf, int offset, int importo, int dati, int moneta, int enab){
        // The block is built apart and copied into buf at offset, so buf needs offset+18 bytes. 16-bit
        // fields go high byte first, and the CRC covers bytes 0 to 15.
        byte[] text = new byte[18];

        text[0]=0x77; text[1]=(byte)0xe0; text[2]=0; text[3]=(byte)(importo>>8); text[4]=(byte)(importo&0xff); text[5]=(byte)(dati>>8); text[6]=(byte)(dati&0xff);
        // Date and time are read once from the default calendar, each packed as two decimal
        // digits, so every field must be below 100: hour 23 gives 2*16+3 = 0x23.
        Calendar cal = Calendar.getInstance();
        int temp = cal.get(Calendar.DAY_OF_MONTH);
        text[7] = (byte) ((temp / 10 * 16) + (temp % 10));  // Eg. 85 to 0x85
        temp = cal.get(Calendar.MONTH)+1;
        text[8] = (byte) ((temp / 10 * 16) + (temp % 10));  // Eg. 85 to 0x85
        temp = cal.get(Calendar.YEAR);
        // Taking temp % 100 first keeps only the two low decimal digits of the year.
        text[9] = (byte) (((temp % 100) / 10 * 16) + (temp % 10));
        temp = cal.get(Calendar.HOUR_OF_DAY);
        text[10] = (byte) ((temp / 10 * 16) + (temp % 10));
        temp = cal.get(Calendar.MINUTE);
        text[11] = (byte) ((temp / 10 * 16) + (temp % 10));
        temp = cal.get(Calendar.SECOND);
        text[12] = (byte) ((temp / 10 * 16) + (temp % 10));

        text[13]=(byte)(moneta>>8); text[14]=(byte)(moneta&0xff); text[15]=(byte)enab;

        int i = EvalCrc16(text, 16);
        text[16]=(byte)(i >> 8); text[17]=(byte)(i & 0xff);

        System.arraycopy(text,0,buf,offset,18);

        return 18;
    }
    static int makeReadData(byte[] buf, int offset, int blockID, int start, int count){
        byte[] text = new byte[11];
        // blockID is cut to one byte, while start and count are 16-bit and go high byte first; the
        // CRC covers bytes 0 to 8.
        text[0]=0x77; text[1]=(byte)0xe2; text[2]=0; text[3]=(byte)blockID; text[4]=(byte)0x01; text[5]=(byte)(start>>8); text[6]=(byte)(start&0xff);
        text[7]=(byte)(count>>8); text[8]=(byte)(count&0xff);

        int i = EvalCrc16(text, 9);
        text[9]=(byte)(i >> 8); text[10]=(byte)(i & 0xff);

        System.arraycopy(text,0,buf,offset,11);

        return 11;
    }
    static int makeWriteData(byte[] buf, int offset, int page, int data){
        byte[] text = new byte[8];
        text[0]=0x77; text[1]=(byte)0xe3; text[2]=0; text[3]=(byte)page; text[4]=(byte)(data>>8); text[5]=(byte)(data&0xff);

        int i = EvalCrc16(text, 6);
        text[6]=(byte)(i >> 8); text[7]=(byte)(i & 0xff);

        System.arraycopy(text,0,buf,offset,8);

        return 8;
    }
    static int makeFinish(byte[] buf, int offset){
        byte[] text = new byte[4];

        text[0]=0x77; text[1]=(byte)0xff;

        int i = EvalCrc16(text, 2);
        text[2]=(byte)(i >> 8); text[3]=(byte)(i & 0xff);

        System.arraycopy(text,0,buf,offset,4);

        return 4;
    }
    static int makeData(byte[] buf, int offset, int segmentNumber, byte[] data, int dataLen){
        // Layout is 0x99, segment, data, then a CRC over the first dataLen+2 bytes. buf needs
        // offset+dataLen+4 bytes.
        byte[] text = new byte[dataLen+4];

        text[0] = (byte)0x99;
        text[1] = (byte)segmentNumber;

        // data must hold at least dataLen bytes; a dataLen of 0 gives a 4-byte frame of marker,
        // segment and CRC.
        System.arraycopy(data,0,text,2,dataLen);

        int i = EvalCrc16(text, dataLen+2);

        text[dataLen+2] = (byte)(i >> 8);
        text[dataLen+3] = (byte)(i & 0xff);

        System.arraycopy(text,0,buf,offset,dataLen+4);

        return dataLen+4;
    }

    // Frames Decoder
    static boolean isStack(byte[] buf){
        if(buf[0] != 0x05 || buf[1] != 0x07 || buf[2] != 0x40) return false;

        return true;
    }
    static boolean isAck(byte[] buf){
        if(buf[0] != 0x05 || buf[1] != 0x01 || buf[2] != 0x40) return false;
        return true;
    }
    static boolean isNack(byte[] buf){
        if(buf[0] != 0x05 || buf[1] != 0x02) return false;
        // Accepted third bytes are 0x40 alone or 0x40 ORed with 0x01, 0x02, 0x03, 0x08, 0x09, 0x10
        // or 0x11.
        if(buf[2] != 0x40 && buf[2] != 0x41 && buf[2] != 0x42 && buf[2] != 0x43 && buf[2] != 0x48 && buf[2] != 0x49 && buf[2] != 0x50 && buf[2] != 0x51) return false;
        return true;
    }
    static boolean isWayResponse(byte[] buf){
        // Java bytes are signed: -127 is 0x81, makeHeader's first byte, -120 is 0x88 and -32 is
        // 0xe0, makeWay's second byte. Byte 8 is the first byte after the 8-byte header, so buf
        // needs at least 11 bytes.
        if(buf[0] != -127 || buf[8] != -120 || buf[9] != -32 || (buf[10] != 0 && buf[10] != 1)) return false;
        return true;
    }
    static boolean isReadDataResponse(byte[] buf){
        // -30 is 0xe2, the second byte of makeReadData's block.
        if(buf[0] != -127 || buf[8] != -120 || buf[9] != -30 || (buf[10] != 0 && buf[10] != 1)) return false;
        return true;
    }
    static boolean isWriteDataResponse(byte[] buf){
        // -29 is 0xe3, as in makeWriteData.
        if(buf[0] != -127 || buf[8] != -120 || buf[9] != -29 || (buf[10] != 0 && buf[10] != 1)) return false;
        return true;
    }
    static boolean isDataBlock(byte[] buf){
        // -103 is 0x99, the marker makeData writes first in a data block.
        if(buf[0] != -127 || buf[8] != -103 ) return false;
        return true;
    }

    // Utils
    static int EvalCrc16(byte buf[], Integer len){
        int i, crc=0;

        // Starts from zero and feeds each of the first len bytes to CrcEva in order.
        for (i=0; i<len; i++)
            crc = CrcEva(buf[i], crc);

        // Swaps the two bytes, so callers that store the high byte first actually send the CRC's
        // low byte first: 0x1234 becomes 0x3412, stored as 0x34 then 0x12.
        crc = ((crc >> 8) & 0xFF) + ((crc << 8) & 0xFF00);

        return crc;
    }
    private static int getBaudrate(int baudrate){
        int i;

        for(i=0; i<mBaudArray.length; i++)
            if(mBaudArray[i]==baudrate) break;

        // A rate with no match leaves i equal to the table length, which maps to -1.
        if(i>=mBaudArray.length) return -1;

        return i;
    }
    static int getBaudrateValue(int baudrateIndex){
        // Reverses getBaudrate: index 4 returns 9600.
        if(baudrateIndex>=mBaudArray.length) return -1;

        return mBaudArray[baudrateIndex];
    }
    private static int CrcEva(byte ch, int crc){
        boolean old_bit, crc_bit, char_bit;

        // Takes the input bits least significant first. XORing 0x4002 before the shift and setting
        // bit 15 after it equals shifting and then XORing 0xA001, the reflected CRC-16 step.
        for (int cnt=0; cnt<8; cnt++) {
            crc_bit=(crc & 1) != 0;

            char_bit=(ch & 1) != 0; ch >>>= 1;

            old_bit=((crc_bit ^ char_bit));

            if (old_bit) crc=(crc ^ 0x4002) & 0xFFFF;

            crc = (crc >>> 1);

            if (old_bit) crc |= 0x8000;
            else crc &= 0x7FFF;
        }

        return crc & 0xFFFF;
    }
}
