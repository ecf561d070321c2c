/*
 * Does byte-level serial I/O over one of two transports, either an InputStream/OutputStream pair
 * or an FT_Device, and passes every byte sent or received to the dump methods inherited from
 * DumpManager. initComm chooses the transport and clears the other one, so it must be called
 * before any read or write. endComm ends dumping, closes the streams and drops both references.
 * Reads poll the active transport until a Timer expires, and return -1 on timeout or IOException.
 */
package it.solvanor.library;

import com.ftdi.j2xx.FT_Device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommManager extends DumpManager {
	
	public InputStream mInStream = null;
	public OutputStream mOutStream = null;
	public FT_Device mFtDev = null;

	public CommManager() {
	}
	
	public void initComm( InputStream inStream, OutputStream outStream ) {
		mInStream = inStream;
		mOutStream = outStream;
		mFtDev = null;
	}
	
	public void initComm( FT_Device ftDev ) {
		mInStream = null;
		mOutStream = null;
		mFtDev = ftDev;
	}
	
	/**
	 * && binds tighter than ||, so this is true when both streams are set or when the device is
	 * set; one stream alone is not enough.
	 */
	public boolean isValid() {
		if( mInStream != null && mOutStream != null || mFtDev != null )
			return true;
		return false;
	}
	
	public void endComm() {
		endDump();
        // Close errors are ignored so that the references are still cleared below.
        try { if( mInStream != null ) mInStream.close(); } catch (IOException ie) { }
		try { if( mOutStream != null ) mOutStream.close(); } catch (IOException ie) { }
		mInStream = null;
		mOutStream = null;
		mFtDev = null;
	}
	
	/**
	 * Returns the device queue count when a device is set, otherwise the stream's available()
	 * count. It returns 0 if no transport is set or available() throws.
	 */
	public int getQueueStatus() {
		if( mFtDev != null )
			return mFtDev.getQueueStatus();
		int bytes = 0;
		try {
			if( mInStream != null )
				bytes = mInStream.available();
		} catch (IOException e) {
		}
        return bytes;
	}
	
	public int readByte( int timeout ) {
		int code = -1;
	    // The loop does not sleep between polls, so it spins for up to the whole timeout.
	    Timer timeoutTimer = new Timer();
		timeoutTimer.start( timeout );
		try {
			while( ! timeoutTimer.expired() ) {
				if( mFtDev != null && mFtDev.getQueueStatus() >= 1 ) {
	                byte[] buffer = new byte[1];
	                mFtDev.read(buffer, 1);
	                // Masking with 255 maps the signed byte into 0 to 255, so (byte)0xF0 becomes
	                // 240 rather than -16. A real byte therefore never equals the -1 marker for
	                // nothing read.
	                code = (int) buffer[0] & 255;
                }
				else
					code = -1;
				// If both transports were set, a stream byte would overwrite the device byte read
				// just above.
				if( mInStream != null && mInStream.available() >= 1 )
					code = mInStream.read();
				if( code != -1 ) {
    				dump( DUMP_RX_DIR, code );	                
	                return code;
				}
			}
		} catch (IOException e) {
		}
        return -1;
	}
	
	/**
	 * Stores received bytes in buff until char_end arrives, then returns how many were stored,
	 * counting the terminator if it fit. Bytes beyond len are consumed and dropped: with len 3,
	 * receiving A B C D and then char_end leaves A B C in buff and returns 3. On timeout it
	 * returns -1, and any partial data stays in buff.
	 */
	public int waitByte( int timeout, byte char_end, byte[] buff, int len ) {
        int code = -1;
        Timer timeoutTimer = new Timer();
        timeoutTimer.start( timeout );
        int rcv_bytes = 0;
        try {
	        while( ! timeoutTimer.expired() ) {
				if( mFtDev != null && mFtDev.getQueueStatus() >= 1 ) {
	                byte[] tmp_buff = new byte[1];
	                mFtDev.read(tmp_buff, 1);
	                code = (int) tmp_buff[0] & 255;
                }
				else
					code = -1;
				if( mInStream != null && mInStream.available() >= 1 )
					code = mInStream.read();
				if( code != -1 ) {
    				dump( DUMP_RX_DIR, code );	                
	                if( rcv_bytes < len ) {
	                	buff[rcv_bytes] = (byte) code;
		                rcv_bytes++;
	                }
	                // char_end is masked the same way as code, so terminators from 128 to 255,
	                // which are stored as negative bytes, still match.
	                if( code == (char_end & 255) )
	                	return rcv_bytes;
		        }
	        }
        } catch (IOException e) {
		}
		return -1;
	}
	
	/**
	 * Does not wait for data: the timer is checked once, and if fewer than len bytes are queued
	 * nothing is read and 0 is returned. It returns -1 only when the timer already reports expired
	 * or an IOException occurs.
	 */
	public int readBuff( int timeout, byte[] buff, int len ) {
		int rcv_bytes = 0;
	    Timer timeoutTimer = new Timer();
		timeoutTimer.start( timeout );
		try {
			if( ! timeoutTimer.expired() ) {
				if( mFtDev != null && mFtDev.getQueueStatus() >= len ) {
	                mFtDev.read(buff, len);
	                rcv_bytes = len;
                }
				if( mInStream != null && mInStream.available() >= len  )
					rcv_bytes = mInStream.read( buff, 0, len );
                dump( DUMP_RX_DIR, buff, rcv_bytes );	                
                return rcv_bytes;
			}
		} catch (IOException e) {
		}
        return -1;
	}
	
	/**
	 * Writes to every transport that is set and returns true even when none is set; only an
	 * IOException from the stream gives false.
	 */
	public boolean writeBuff( byte[] buff, int len ) {
        try {
			if( mFtDev != null )
		        mFtDev.write( buff, len );
			if( mOutStream != null )
				mOutStream.write( buff, 0, len );
        	dump( DUMP_TX_DIR, buff, len );
            return true;
		} catch (IOException e1) {
		}
        return false;
	}

	/**
	 * Sends one byte at a time and busy-waits a full timeout after each byte, including the last,
	 * so sending size bytes takes about size times timeout. It stops at the first failed
	 * writeByte, and the earlier bytes have already been sent.
	 */
	public boolean writeBuff( byte[] buff, int size, int timeout ) {
		Timer timeoutTimer = new Timer();
		timeoutTimer.start( timeout );
		for( int i = 0; i < size; i++ ) {
			if( ! writeByte( buff[i] ) )
				return false;
			while( ! timeoutTimer.expired() );
			timeoutTimer.start( timeout );
		}
		return true;
	}
	
    public boolean writeByte( byte byte_to_write ) {
        try {
			if( mFtDev != null )
				mFtDev.write( new byte[] { byte_to_write }, 1 );
			if( mOutStream != null )
				mOutStream.write( byte_to_write );
        	dump( DUMP_TX_DIR, byte_to_write );
            return true;
		} catch (IOException e1) {
		}
        return false;
    }

}
