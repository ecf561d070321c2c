/*
 * Chooses between a USB device reached through FTManager and a Bluetooth link through
 * BT6000Manager, and hands the opened streams to one shared CommManager. initialize and open both
 * look for a USB device first and fall back to Bluetooth, recording the choice in mMode. isOpen
 * and setup then branch on mMode. Results are reported as the int codes declared at the top.
 */
package it.solvanor.paytools;

import android.content.Context;

import it.solvanor.library.BT6000Manager;
import it.solvanor.library.CommManager;
import it.solvanor.library.FTManager;

import java.io.IOException;

public class PayToolsCommManager {
    /**
     * Mode values; AUTO is only an argument to initialize, and the code here never stores it in
     * mMode.
     */
    public static final int BT6000 = 1;
    public static final int USB = 0;
    public static final int AUTO = -1;
    /**
     * Result codes, where only NOERROR means success; open returns NOERROR, OPEN_USB_ERR,
     * SET_USB_ERR, OPEN_BT_ERR or SET_PORT_ERR.
     */
    public static final int NOERROR = 0;
    public static final int CANCELLED = 1;
    public static final int OPEN_USB_ERR = 2;
    public static final int SET_USB_ERR = 3;
    public static final int CLOSE_USB_ERR = 4;
    public static final int OPEN_BT_ERR = 5;
    public static final int SET_PORT_ERR = 6;
    public static final int CLOSE_BT_ERR = 7;
    public static final int INIT_LINK_ERR = 10;
    public static final int COMMUNICATION_ERR = 11;
    public static final int REJECTED_ERR = 12;
    public static final int PW_ERR = 13;
    public static final int OPEN_FILE_ERR = 14;
    public static final int WRITE_FILE_ERR = 15;
    public static final int CLOSE_FILE_ERR = 16;
    public static final int BADCONFIG_FILE_ERR = 17;
    public static final int READ_FILE_ERR = 18;
    public static final int BAD_PRODUCT_ERR = 19;
    public static final int OPERATION_ND_ERR = 20;

    public int mMode;

    private FTManager mFtMngr;
    public CommManager mCommMngr;

    PayToolsCommManager(Context context) {
        mFtMngr = new FTManager(context);
        // initialize does not use mCommMngr, so it can run before the CommManager is created.
        initialize(PayToolsCommManager.AUTO);
        mCommMngr = new CommManager();
    }

    /**
     * Initializes communication mode
     *
     * @param mode USB or BT6000.
     *             AUTO mode starts the automatic search
     */
    public void initialize(int mode) {
        /*
         * BT6000
         */
        if (mode == PayToolsCommManager.BT6000) {
            /* Forced mode BT */
            mMode = PayToolsCommManager.BT6000;
            // Forcing BT sets mDevPort to -1, the same value the USB check below treats as no
            // device found.
            mFtMngr.mDevPort = -1;
            return;
        }

        /*
         * USB
         */
        mFtMngr.createDeviceList();
        // Every mode except BT6000 runs the search, including USB, so asking for USB with no
        // device attached still ends in BT6000.
        if (mFtMngr.mDevPort != -1) {
            /* USB found */
            mMode = PayToolsCommManager.USB;
        } else {
            /* Default mode BT */
            mMode = PayToolsCommManager.BT6000;
        }
    }

    /**
     * Opens communication port
     *
     * @param deviceName Bluetooth device name
     * @param baud       Baud rate
     * @param parity     Parity
     * @param nBits      Number of bit
     * @param sBit       Number of stop bit
     * @return NOERROR or an error code
     */
    public int open(String deviceName, int baud, int parity, int nBits, int sBit) {
        mFtMngr.createDeviceList();
        // The device search is repeated here, and its result, not the earlier mMode, picks the
        // branch and overwrites mMode.
        if (mFtMngr.mDevPort != -1) {
            /*
             * USB
             */

            mMode = PayToolsCommManager.USB;

            if (!mFtMngr.connect(mFtMngr.mDevPort))
                return PayToolsCommManager.OPEN_USB_ERR;
            if (!mFtMngr.setup(baud, (byte) parity, nBits, sBit, 0))
                return PayToolsCommManager.SET_USB_ERR;
            // The USB device is handed to CommManager only after connect and setup both succeed;
            // either early return leaves CommManager without the device.
            mCommMngr.initComm(mFtMngr.mFtDev);

            return PayToolsCommManager.NOERROR;
        } else {
            /*
             * BT
             */

            mMode = PayToolsCommManager.BT6000;
            int ret = BT6000Manager.openBT6000(deviceName, baud, (char) parity, nBits, sBit);

            // After a set error the link is closed. The result is SET_PORT_ERR only when that
            // close throws; otherwise the check below returns OPEN_BT_ERR.
            if (ret == BT6000Manager.BT6000_SET_ERR) {
                try {
                    BT6000Manager.closeBT();
                } catch (IOException ignore) {
                    return PayToolsCommManager.SET_PORT_ERR;
                }
            }
            if (ret != BT6000Manager.BT6000_NO_ERR)
                return PayToolsCommManager.OPEN_BT_ERR;

            /* Initializes communication */
            try {
                // The Bluetooth socket's streams become CommManager's input and output, and
                // failing to get them counts as an open error.
                mCommMngr.initComm(BT6000Manager.m_BtSocket.getInputStream(), BT6000Manager.m_BtSocket.getOutputStream());
            } catch (IOException e) {
                return PayToolsCommManager.OPEN_BT_ERR;
            }

            return PayToolsCommManager.NOERROR;
        }
    }

    /**
     * Returns connection status
     *
     * @return True if connected, false otherwise
     */
    public boolean isOpen() {
        if (mMode == PayToolsCommManager.USB)
            return mFtMngr.isOpen();
        else
            return BT6000Manager.isConnected();
    }

    /**
     * Closes the connection
     */
    public void close() {
        // Both transports are closed whatever mMode is, and an IOException from the Bluetooth
        // close is ignored so that endComm still runs.
        mFtMngr.disconnect();

        try {
            BT6000Manager.closeBT();
        } catch (IOException ignore) {
        }
        mCommMngr.endComm();
    }

    /**
     * Defines the communication setup
     */
    public boolean setup(int baudRate, int parity, int dataBits, int stopBits) {
        // USB takes the settings through FTManager.setup; Bluetooth passes them to cmd_baudChange
        // with parity narrowed to a char, as open does.
        if (mMode == PayToolsCommManager.USB)
            return mFtMngr.setup(baudRate, (byte) parity, dataBits, stopBits, 0);
        else
            return BT6000Manager.cmd_baudChange(baudRate, (char) parity, dataBits, stopBits);
    }
}
