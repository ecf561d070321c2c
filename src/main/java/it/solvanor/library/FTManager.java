/*
 * Wraps the D2xx library around a single FT_Device handle. The constructor gets the library
 * manager. createDeviceList counts attached devices and selects port 0 when there is at least one.
 * connect opens a device by index, first closing a different open handle, and records the port in
 * mDevPort. setup then sets bit mode, baud rate, framing and flow control on that device, and
 * returns false until connect has produced one.
 */
package it.solvanor.library;

import android.content.Context;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

public class FTManager {

	public FT_Device mFtDev;
	public int mDevPort;
	private Context mContext;
	private D2xxManager mFtD2xx = null;
	private int mDevCount;

	/**
	 * A failed getInstance is only logged, and mFtD2xx then stays null.
	 */
	public FTManager (Context lContext) {

		try {
			mFtD2xx = D2xxManager.getInstance(lContext);
		} catch (D2xxManager.D2xxException ex) {
			Log.e("FTDI_HT", "getInstance fail!!");
		}
		mContext = lContext;
		// -1 marks both "no device list built yet" and "no port selected".
		mDevCount = -1;
		mDevPort = -1;
		mFtDev = null;
	}
	
	public void createDeviceList() {

		mDevCount = mFtD2xx.createDeviceInfoList(mContext);
		if (mDevCount > 0) { 
			mDevPort = 0;
		} else {
			mDevPort = -1;
		}
	}

	public boolean connect(int lDevPort) {

		// Asking for the port that is already open reuses the handle instead of reopening it.
		if (mDevPort == lDevPort && mFtDev != null && mFtDev.isOpen()) {
			Log.e("FTManager: connect","Port (" + lDevPort + ") is already opened.");
			return true;
		}
		// Only one handle is held at a time, so any open device is closed before another index is
		// opened.
		if (mFtDev != null && mFtDev.isOpen())
			mFtDev.close();
		mFtDev = mFtD2xx.openByIndex(mContext, lDevPort);
		// On failure mDevPort keeps its previous value, while mFtDev holds the failed result.
		if (mFtDev == null || !mFtDev.isOpen()) {
			return false;
		}
		mDevPort = lDevPort;
		return true;
	}
	
	public boolean isOpen() {
		return (mFtDev != null && mFtDev.isOpen());
	}

	public void disconnect() {
		try {
			// Waits 50 ms before closing. An interrupt is only printed, and the close still runs.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (mFtDev != null && mFtDev.isOpen())
			mFtDev.close();
	}

	public boolean setup(int lBaud, byte lParity, int lDataBits, int lStopBits, int lFlowCtrl) {

		if (mFtDev == null)
			return false;

		// Select RS232 mode
		if (!mFtDev.setBitMode((byte)0, (byte)0))
			return false;


		// Set baudrate
		if (!mFtDev.setBaudRate(lBaud))
			return false;

		// Set data bits, stopbits, parity
		int lParityCode, lStopBitsCode;
		// Only 7 or 8 data bits pass through. Any other value, such as 5 or 9, is sent as 8.
		if (lDataBits != 7) lDataBits = 8;
		// 2 maps to code 2, and any other count, including 0 or 3, maps to code 0, the same as 1.
		switch (lStopBits) {
		case 2:
			lStopBitsCode = 2;
			break;
		case 1:
		default:
			lStopBitsCode = 0;
			break;
		}
		// Parity letters are case-sensitive: 'o' or any unlisted character falls to code 0, like
		// 'N'.
		switch (lParity) {
		case 'O':
			lParityCode = 1;
			break;
		case 'E':
			lParityCode = 2;
			break;
		case 'M':
			lParityCode = 3;
			break;
		case 'S':
			lParityCode = 4;
			break;
		case 'N':
		default:
			lParityCode = 0;
			break;
		}
		if (!mFtDev.setDataCharacteristics((byte)lDataBits, (byte)lStopBitsCode, (byte)lParityCode))
			return false;


		int lFlowCode = 0;
		// Values 1 to 3 pick 256, 512 or 1024. Value 4 and anything else leave 0.
		switch (lFlowCtrl) {
		case 1:
			lFlowCode = 256;
			break;
		case 2:
			lFlowCode = 512;
			break;
		case 3:
			lFlowCode = 1024;
			break;
		case 4:
		default:
			break;
		}
		// The result of setFlowControl is not checked, so setup returns true once the data
		// characteristics are accepted.
		mFtDev.setFlowControl((short) lFlowCode, (byte) 0x11, (byte) 0x13);
		return true;
	}
}
