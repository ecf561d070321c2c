/*
 * Sends framed commands to a BT6000 device over the Bluetooth serial link inherited from BTManager
 * and caches what the device reports in static fields. Each request starts with 0x1B 0x02 and a
 * command code, and is written through the shared mCommMngr. Commands that only confirm wait in
 * waitAck for 0x1B 0x02 0x00. Commands that return data wait in waitResp for 0x1B 0x02 0x03, a
 * length byte and that many payload bytes, which land in mResp for the caller to decode.
 * openBT6000 must connect before any cmd_ method is used, because every command writes through
 * mCommMngr.
 */
package it.solvanor.library;

import android.util.Log;

import java.io.IOException;

public class BT6000Manager extends BTManager
{
    // Errori
    public static final int BT6000_NO_ERR = 0;
    /**
     * openBT6000 returns NO, FIND, OPEN or SET codes and closeBT6000 returns NO or CLOSE.
     */
    public static final int BT6000_FIND_ERR = 1;
    public static final int BT6000_OPEN_ERR = 2;
    public static final int BT6000_SET_ERR = 3;
    public static final int BT6000_CLOSE_ERR = 4;
    public static final int BT6000_COMM_ERR = 5;

    /**
     * Serial framing decoded by cmd_getBaud: stop bits 1 or 2, data bits 7 or 8, parity as the
     * ASCII letter 'N', 'E' or 'O'.
     */
    private static byte mStopBit;
    private static byte mDataBit;
    private static byte mParity;
    private static int mBaudRate;
    private static boolean mReset;
    /**
     * Revision and serial strings filled only by cmd_getInfo; they stay null until it succeeds.
     */
    private static String mHwRev;
    private static String mFwRev;
    private static String mSerialNumber;
    private static byte mBatLevel;
    private static int mOptions;

    /**
     * Payload of the last reply, reset to null at the start of every waitResp call and sized from
     * that reply's length byte.
     */
    private static byte[] mResp;

    // Opzioni
    public static final int mOPTION_BT2UART_MASK = 0x01;
    public static final int mOPTION_RIPPW_MASK   = 0x02;
    public static final int mOPTION_SPP_MASK     = 0x04;
    public static final int mOPTION_OTA_MASK     = 0x08;
    public static final int mOPTION_POWEROFF_MASK= 0x10;

    public static String getHWRev()
    {
        return(mHwRev);
    }

    public static int getHWRevNum()
    {
        return (FormatUtils.parseInt(mHwRev,0));
    }

    public static String getFWRev()
    {
        return(mFwRev);
    }

    public static int getFWRevNum()
    {
        return (FormatUtils.parseInt(mFwRev,0));
    }

    public static String getSerialNumber()
    {
        return(mSerialNumber);
    }

    public static int getOptions()
    {
        return(mOptions);
    }

    public static byte getBatLevel()
    {
        return(mBatLevel);
    }

    /**
     * Asks for the current serial settings and needs at least two payload bytes: a baud code 0x01
     * to 0x08 and a control byte using the same bits that cmd_baudChange writes; an unknown baud
     * code fails without touching the framing fields.
     */
    public static boolean cmd_getBaud()
    {
        byte[] buff = {0x1B, 0x02, 0x02};
        if(!mCommMngr.writeBuff(buff,3)) return(false);
        if(!waitResp()) return(false);
        if(mResp.length >= 2)
        {
            switch(mResp[0])
            {
                case 0x01: mBaudRate = 1200; break;
                case 0x02: mBaudRate = 2400; break;
                case 0x03: mBaudRate = 4800; break;
                case 0x04: mBaudRate = 9600; break;
                case 0x05: mBaudRate = 19200; break;
                case 0x06: mBaudRate = 38400; break;
                case 0x07: mBaudRate = 57600; break;
                case 0x08: mBaudRate = 115200; break;
                default: return(false);
            } // end switch(mResp[0])
            // For a control byte of 0xC8, bit 0x08 is set so stop is 2, bit 0x10 is clear so data
            // is 8, and bits 0x80 and 0x40 are both set so parity is 'E'.
            mStopBit = (byte)((mResp[1] & 0x08) == 0 ? 1 : 2);
            mDataBit = (byte)((mResp[1] & 0x10) != 0 ? 7 : 8);
            if((mResp[1] & 0x80) == 0) mParity = 'N';
            else mParity = (byte)((mResp[1] & 0x40) != 0 ? 'E' : 'O');
            return(true);
        }
        return(false);
    }

    /**
     * Encodes the settings into a baud code and a control byte; a baud rate not in the table
     * leaves the code at 0, and any parity other than 'N' or 'E' sets only 0x80, which cmd_getBaud
     * reads back as 'O'.
     */
    public static boolean cmd_baudChange(int baudRate, char parity, int dataBit, int stopBit) {
        // CmdSetParameters
        byte[] buff = new byte[6];
        byte byBaud = 0;
        byte byCtrl = 0;
        switch (baudRate){
            case 1200: byBaud = 0x01; break;
            case 2400: byBaud = 0x02; break;
            case 4800: byBaud = 0x03; break;
            case 9600: byBaud = 0x04; break;
            case 19200: byBaud = 0x05; break;
            case 38400: byBaud = 0x06; break;
            case 57600: byBaud = 0x07; break;
            case 115200: byBaud = 0x08; break;
        }
        // For 9600, 'O', 8 and 1 the frame is 1B 02 01 02 04 80: the byte after the command code
        // is 2, matching the two bytes that follow, as 1 does in cmd_setOptions.
        if (stopBit == 2) byCtrl |= 0x08;
        if (dataBit == 7) byCtrl |= 0x10;
        if (parity == 'E') byCtrl |= 0x40;
        if (parity != 'N') byCtrl |= 0x80;
        buff[0] = 0x1B;
        buff[1] = 0x02;
        buff[2] = 0x01;
        buff[3] = 0x02;
        buff[4] = byBaud;
        buff[5] = byCtrl;
        if(!mCommMngr.writeBuff(buff,6)) return(false);
        return(waitAck());
    }

    public static boolean cmd_getInfo()
    {
        // CmdGetInfoRq
        byte[] buff = {0x1B, 0x02, 0x04};
        if(!mCommMngr.writeBuff(buff,3)) return(false);
        if(!waitResp()) return(false);
        if(mResp.length >= 2)
        {
            int i;

            // The two revision bytes are formatted as signed decimals.
            mHwRev = String.format("%d", mResp[0]);
            mFwRev = String.format("%d", mResp[1]);
            mSerialNumber = "";
            // Every byte after the first two becomes two uppercase hex digits, so 0x0A 0x1F gives
            // "0A1F"; a two-byte reply leaves the serial empty.
            for(i = 2; i < mResp.length; i++) mSerialNumber += String.format("%02X", mResp[i]);
            return(true);
        }
        return(false);
    }

    public  static boolean cmd_getOptions()
    {
        // CmdGetOptionRq
        byte[] buff = {0x1B, 0x02, 0x05};
        if(!mCommMngr.writeBuff(buff,3)) return(false);
        if(!waitResp()) return(false);
        if(mResp.length >= 1)
        {
            // The byte is sign-extended into the int, which leaves the low bits tested by the
            // mOPTION masks unchanged.
            mOptions = mResp[0];
            return(true);
        }
        return(false);
    }

    /**
     * Only the low 8 bits of mask are sent, as a one-byte payload.
     */
    public  static boolean cmd_setOptions(int mask)
    {
        // CmdSetOptionsRq
        byte[] buff = {0x1B, 0x02, 0x06, 0x01, (byte) mask};
        if(!mCommMngr.writeBuff(buff,5)) return(false);
        return(waitAck());
    }

    public static boolean cmd_storeCfg()
    {
        // CmdStoreRq
        byte[] buff = {0x1B, 0x02, 0x07};
        if(!mCommMngr.writeBuff(buff,3)) return(false);
        return(waitAck());
    }

    public static boolean cmd_reset()
    {
        // CmdResetRq
        byte[] buff = {0x1B, 0x02, 0x08};
        if(!mCommMngr.writeBuff(buff,3)) return(false);
        return(waitAck());
    }

    public static boolean cmd_getBatLevel()
    {
        // CmdBatLevelRq
        byte[] buff = {0x1B, 0x02, 0x09};
        if(!mCommMngr.writeBuff(buff,3)) return(false);
        if(!waitResp()) return(false);
        if(mResp.length >= 1)
        {
            mBatLevel = mResp[0];
            return(true);
        }
        return(false);
    }

    /**
     * Writes the request and returns without reading any reply, so success means only that the
     * write went through.
     */
    public static boolean cmd_dummy()
    {
        byte[] buff = {0x1B, 0x02, 0x0A};
        if(!mCommMngr.writeBuff(buff,3)) return(false);
        return(true);
    }

    /**
     * Reads single bytes, each with a 500 ms timeout, for up to one second until 0x1B arrives,
     * discarding anything else, then requires the next two bytes to be 0x02 0x00.
     */
    private static boolean waitAck()
    {
        byte[] buff = new byte[3];
        int b = -1;
        boolean ok = false;

        Timer timer = new Timer();
        timer.start(1000);
        while (!timer.expired())
        {
            b = mCommMngr.readByte(500);
            if(b == 0x1B) break;
        }
        if(b != 0x1B) return(false);

        if( mCommMngr.readBuff(500, buff, 2) == 2 &&
                buff[0] == 0x02 &&
                buff[1] == 0x00) ok = true;

        return(ok);
    }

    /**
     * Scans for 0x1B for up to one second, then reads the three-byte header 0x02 0x03 len and
     * exactly len payload bytes into mResp; it returns true only if all of these arrive.
     */
    private static boolean waitResp()
    {
        byte[] buff = new byte[3];
        int b = 0;
        boolean ok = false;

        mResp = null;

        Timer timer = new Timer();
        timer.start(1000);
        while (!timer.expired())
        {
            b = mCommMngr.readBuff(100, buff, 1);
            if(b == 1 && buff[0] == 0x1B) break;
        }
        if(b == 1 && buff[0] == 0x1B)
        {
            b = mCommMngr.readBuff(1000, buff, 3);
            if(b >= 3)
            {
                if( buff[0] == 0x02 &&
                        buff[1] == 0x03)
                {
                    // For the bytes 1B 02 03 02 04 C8, len is 2 and mResp becomes {0x04, 0xC8},
                    // which cmd_getBaud turns into 9600 baud, 8 data bits, 2 stop bits and even
                    // parity.
                    int len = buff[2];

                    mResp = new byte[len];

                    b = mCommMngr.readBuff(1000, mResp, len);
                    if(b == len) ok = true;
                }
            }
        }

        return(ok);
    }

    /**
     * Finds and opens the device only if no socket is connected yet; an already connected link
     * returns NO_ERR at once.
     */
    public static int openBT6000(String deviceName)
    {
        if(isConnected() == false)
        {
            if(findBT(deviceName) == false) return(BT6000_FIND_ERR);

            try
            {
                openBT();
            }
            catch (IOException e)
            {
                Log.e("BT6000Manager: openBT", " failed:" + e.getMessage());
                return(BT6000_OPEN_ERR);
            }
        }

        return(BT6000_NO_ERR);
    }

    public static int openBT6000(String deviceName, int baudRate, char parity, int dataBit, int stopBit)
    {
        if(isConnected() == false)
        {
            if(findBT(deviceName) == false) return(BT6000_FIND_ERR);

            try
            {
                openBT();
            }
            catch (IOException e)
            {
                Log.e("BT6000Manager: openBT", " failed:" + e.getMessage());
                return(BT6000_OPEN_ERR);
            }
        }

        // The settings command is sent even on an existing connection and is tried a second time
        // before the link is closed and SET_ERR returned.
        if(cmd_baudChange(baudRate, parity, dataBit, stopBit) == false) if(cmd_baudChange(baudRate, parity, dataBit, stopBit) == false) { closeBT6000(); return(BT6000_SET_ERR); }

        return(BT6000_NO_ERR);
    }

    public static int closeBT6000()
    {
        try
        {
            closeBT();
        }
        catch (IOException e)
        {
            return(BT6000_CLOSE_ERR);
        }
        return(BT6000_NO_ERR);
    }

    /**
     * Fixed option bits per firmware revision, for example 15 gives 0x05 and any unlisted revision
     * gives 0x14; getFWRevNum supplies a matching number.
     */
    public static int getDefaultOptions(int fwRevision)
    {
        int options;
        switch(fwRevision)
        {
            case 14: options = 0; break;
            case 15: options = mOPTION_BT2UART_MASK | mOPTION_SPP_MASK; break;
            case 16: options = mOPTION_SPP_MASK; break;
            default: options = mOPTION_SPP_MASK | mOPTION_POWEROFF_MASK;  break;
        }

        return(options);
    }
}
