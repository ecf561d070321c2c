/*
 * Sends text commands through CommManager to a monitor on the device and parses the replies into
 * coin channel settings, coin events, sensor readings and offset values, which the getters then
 * expose. Each command builds its bytes in mTxBuff and reuses mRxBuff, mRxLen and mResponse, so
 * one instance must not run two commands at once. VR must run first: the product code it stores
 * chooses the request and reply layout used by readCoinChannel, readSensors, VO and SD_128.
 * execCmd handles the common send-and-read path, while the VT, VPM and coin readers frame their
 * replies themselves. A failed write becomes JedyMonitorException(ABORTED) in the execCmd-based
 * commands; a rejected or malformed reply returns false.
 */
package it.solvanor.library;

import java.io.File;
import java.util.ArrayList;

public class JedyMonitorManager {
	/**
	 * Internal results of execCmd; a failed write is returned as ABORTED, which has the same value
	 * as CMD_ABORTED, so callers compare against ABORTED.
	 */
	private final int CMD_OK		= 0;
	private final int CMD_FAIL		= 1;
	private final int CMD_ABORTED	= 2;
	
	/**
	 * Public status codes; ABORTED is the code passed to JedyMonitorException when a command
	 * cannot be written.
	 */
	public static final int NO_ERROR	= 0;
	public static final int CANCELLED	= 1;
	public static final int ABORTED		= 2;

	/**
	 * Size of both buffers; a reply that reaches this many bytes is rejected instead of written
	 * past the end.
	 */
	private final int MAX_BUFF_SIZE	= 512;

	private CommManager mCommMngr;
	private byte[] mTxBuff;
	private byte[] mRxBuff;
	private int mTxLen;
	private int mRxLen;
	/**
	 * Text of the last reply, one char per received byte; every reading command overwrites it, so
	 * it must be parsed before the next command.
	 */
	private String mResponse;
	private volatile boolean mCancelRequest;
	/**
	 * Set when ETX (byte 3) arrives in execCmd with etx enabled; after that, a 50 ms gap in input
	 * ends the reply.
	 */
	private boolean mEtx;
	/**
	 * One-letter product code set by VR; it is zero until then, which sends every
	 * product-dependent command down its generic path.
	 */
	private char mProduct;
	private String mRevision;
	private CoinChannelCfg mCoinChCfg;
	private CoinData mReadCoinData;
	private ArrayList<SensorData> mSensorData;
	private ArrayList<Integer> mOffsData;
	/**
	 * -1 marks a value not read; VO resets all three before parsing and each variant fills only
	 * some of them.
	 */
	private float mF4;
	private float mF5;
	private float mF5B;
	/**
	 * Passed to writeBuff on every write, so a change applies from the next command on.
	 */
	private int mInterByteDelay;

	/**
	 * Allocates the buffers once and sets the F values to the -1 "not read" mark; all commands
	 * share these buffers.
	 */
	public JedyMonitorManager(CommManager commManager, File dumpFile) {
		mTxBuff = new byte[MAX_BUFF_SIZE];
		mRxBuff = new byte[MAX_BUFF_SIZE];
		mCancelRequest = false;
		mCommMngr = commManager;
		mCommMngr.initDump(false, dumpFile, false);
		mCoinChCfg = new CoinChannelCfg();
		mSensorData = new ArrayList<>();
		mOffsData = new ArrayList<>();
		mF4 = -1.0f;
		mF5 = -1.0f;
		mF5B = -1.0f;
		mInterByteDelay = 100;
	}

	public char getProduct() {
		return mProduct;
	}

	public String getRevision() {
		return mRevision;
	}

	public CoinChannelCfg getCoinChCfg() {
		return mCoinChCfg;
	}

	public CoinData getReadCoinData() {
		return mReadCoinData;
	}

	public ArrayList<SensorData> getSensorData() {
		return mSensorData;
	}

	public ArrayList<Integer> getOffsData() {
		return mOffsData;
	}

	public float getF4() {
		return mF4;
	}

	public float getF5() {
		return mF5;
	}
	
	public float getF5B() {
		return mF5B;
	}

	public void setInterByteDelay(int interByteDelay) {
		mInterByteDelay = interByteDelay;
	}

	public void setmCancelRequest() {
		mCancelRequest = true;
	}
	
	// ritorna:
	// CMD_OK
	// CMD_FAIL
	// CMD_ABORTED
	private int execCmd(boolean readResponse, int timeout, boolean etx) {
		// Writes mTxLen bytes of mTxBuff and, if asked, collects the reply until a prompt, silence
		// after ETX, or the timeout. Example: with etx false, a reply "OK\r\n>" stops at '>'
		// because the byte before it is '\n', leaving "OK\r\n" in mResponse.
		int readByte = 0;
		
		// Reads leftover input before sending; mRxLen is reset below, so these bytes never become
		// part of the parsed reply.
		mCommMngr.readBuff(100, mRxBuff, MAX_BUFF_SIZE);
		if (!mCommMngr.writeBuff(mTxBuff, mTxLen, mInterByteDelay))
			return ABORTED;
		if (readResponse) {
			Timer timer = new Timer();
			timer.start(timeout);

			mRxLen = 0;
			mEtx = false;
			while (true) {
				// The timeout bounds the whole reply; running out is not a failure, only an error
				// marker or an overflow is.
				if (timer.expired())
					break;
				// Polls in 50 ms steps so silence after ETX is noticed quickly while the outer
				// timer keeps running.
				readByte = mCommMngr.readByte(50);
				if (readByte == -1) {
					// stop on silence only once ETX has been received
					if (mEtx)
						break;
				} else {
					// ETX is stored like any other byte; it only arms the silence check.
					if (etx && readByte == 3)
						mEtx = true;
					// A '>' right after a line break is the prompt and is not stored; a '\r'
					// before it is also dropped by decrementing mRxLen, while a '\n' stays. A '>'
					// anywhere else is kept as data.
					if (readByte == '>' && mRxLen >= 1
							&& (mRxBuff[mRxLen - 1] == '\n' || (mRxBuff[mRxLen - 1] == '\r' && --mRxLen >= 0)))
						break;
					mRxBuff[mRxLen++] = (byte) readByte;
					// Overflow fails the command and leaves mResponse from the previous call.
					if (mRxLen >= MAX_BUFF_SIZE)
						return CMD_FAIL;
				}
			}

			StringBuilder responseBuilder = new StringBuilder();
			for (int i = 0; i < mRxLen; ++i) {
				responseBuilder.append(String.format("%c", mRxBuff[i]));
			}
			mResponse = responseBuilder.toString();
			// Either marker anywhere in the reply, even inside data, counts as a device error.
			if (mResponse.contains("***") || mResponse.contains("ERROR"))
				return CMD_FAIL;
		}
		
		// Also reached when no reply is read, so write-only commands succeed whenever the write
		// does.
		return CMD_OK;
	}

	public boolean testMode() {
		// Sends a bare carriage return and reports whether a '>' prompt arrives within one second;
		// other bytes are ignored and mTxBuff is untouched.
		int readByte = 0;
		
		mCommMngr.readBuff(100, mRxBuff, MAX_BUFF_SIZE);
		mCommMngr.writeByte((byte) '\r');
		Timer timer = new Timer();
		timer.start(1000);
		while (true) {
			if (timer.expired())
				break;
			// -1 only means nothing came in 100 ms, so the loop goes on until the timer expires.
			readByte = mCommMngr.readByte(100);
			if (readByte == -1)
				continue;
			if (readByte == '>')
				return true;
		}
		return false;
	}
	
	public void exit() throws JedyMonitorException {
		// Sends "exit" without reading any reply, so only a failed write is reported.
		mTxLen = 0;
		mTxBuff[mTxLen++] = 'e';
		mTxBuff[mTxLen++] = 'x';
		mTxBuff[mTxLen++] = 'i';
		mTxBuff[mTxLen++] = 't';
		mTxBuff[mTxLen++] = '\r';
		if (execCmd(false, 0, false) == ABORTED)
			throw new JedyMonitorException(ABORTED);
	}
	
	public boolean VR() throws JedyMonitorException {
		// Derives mProduct and mRevision from the tab-separated version reply; a false result
		// leaves both unchanged.
		boolean productFound = false;
		
		mTxLen = 0;
		mTxBuff[mTxLen++] = 'V';
		mTxBuff[mTxLen++] = 'R';
		mTxBuff[mTxLen++] = '\r';
		
		// Ten seconds with ETX framing: the reply ends on a 50 ms gap after byte 3.
		int ret = execCmd(true, 10000, true);
		if (ret == ABORTED)
			throw new JedyMonitorException(ABORTED);
		else if (ret == CMD_FAIL)
			return false;
		
		String[] tokens = mResponse.split("\\t");
		// The first token that matches any name wins; the check at the top stops the loop on the
		// next pass.
		for (String token : tokens) {
			if (productFound)
				break;
			if (token.contains("CV2406")) {
				mProduct = 'C';
				productFound = true;
			} else if (token.contains("JF8400")) {
				mProduct = 'i';
				productFound = true;
			} else if (token.contains("JF8900")) {
				mProduct = 'I';
				productFound = true;
			} else if (token.contains("FOUR MDB ONLY")) {
				mProduct = 'J';
				productFound = true;
			} else if (token.contains("GF8900")) {
				mProduct = 'g';
				productFound = true;
			} else if (token.contains("SIX")) {
				mProduct = 'x';
				productFound = true;
			} else if (token.contains("EAGLE SMART")) {
				mProduct = 's';
				productFound = true;
			} else if (token.contains("EAGLE2")) {
				mProduct = 'e';
				productFound = true;
			} else if (token.contains("EAGLE")) {
				mProduct = 'q';
				productFound = true;
			}
		}
		
		if (!productFound)
			return false;
		
		// The revision sits one field later for 'i'. Example: "V\tCV2406\t1.05" gives 'C' and
		// "1.05". Too few tokens leave mRevision as it was, null before any success.
		if (mProduct == 'i') {
			if (tokens.length >= 4)
				mRevision = tokens[3];
		} else {
			if (tokens.length >= 3)
				mRevision = tokens[2];
		}
		
		return true;
	}
	
	public boolean SD_128() throws JedyMonitorException {
		// Not sent to 'i' or 'C'; those report success with no traffic.
		if (mProduct == 'i' || mProduct == 'C')
			return true;
		
		mTxLen = 0;
		mTxBuff[mTxLen++] = 'S';
		mTxBuff[mTxLen++] = 'D';
		mTxBuff[mTxLen++] = ' ';
		mTxBuff[mTxLen++] = '1';
		mTxBuff[mTxLen++] = '2';
		mTxBuff[mTxLen++] = '8';
		mTxBuff[mTxLen++] = '\r';
		
		// false means the reply held an error marker or overflowed the buffer.
		int ret = execCmd(true, 10000, false);
		if (ret == ABORTED)
			throw new JedyMonitorException(ABORTED);
		
		return (ret == CMD_OK) ? true : false;
	}
	
	public boolean FA() throws JedyMonitorException {
		mTxLen = 0;
		mTxBuff[mTxLen++] = 'F';
		mTxBuff[mTxLen++] = 'A';
		mTxBuff[mTxLen++] = '\r';
		
		int ret = execCmd(true, 10000, false);
		if (ret == ABORTED)
			throw new JedyMonitorException(ABORTED);
		
		return (ret == CMD_OK) ? true : false;
	}
	
	public boolean tst1() throws JedyMonitorException {
		mTxLen = 0;
		mTxBuff[mTxLen++] = 't';
		mTxBuff[mTxLen++] = 's';
		mTxBuff[mTxLen++] = 't';
		mTxBuff[mTxLen++] = ' ';
		mTxBuff[mTxLen++] = '1';
		mTxBuff[mTxLen++] = '\r';
		
		// Only one second is allowed for this reply.
		int ret = execCmd(true, 1000, false);
		if (ret == ABORTED)
			throw new JedyMonitorException(ABORTED);
		
		return (ret == CMD_OK) ? true : false;
	}
	
	public boolean VS() throws JedyMonitorException {
		mTxLen = 0;
		mTxBuff[mTxLen++] = 'V';
		mTxBuff[mTxLen++] = 'S';
		mTxBuff[mTxLen++] = '\r';
		
		// The reply is not read, so this returns true whenever the write succeeds and any answer
		// stays on the link for the next read.
		int ret = execCmd(false, 1000, false);
		if (ret == ABORTED)
			throw new JedyMonitorException(ABORTED);
		
		return (ret == CMD_OK) ? true : false;
	}
	
	public boolean readCoinChannel(int channelNum) {
		// Each variant fills mCoinChCfg, leaves it untouched when the write fails or the reply is
		// framed wrongly or short, and returns false instead of throwing.
		if (mProduct == 'i')
			return VT_JF8400(channelNum);
		else if (mProduct == 'C')
			return VT_CV2406(channelNum);
		
		return VPM(channelNum);
	}
	
	private boolean VPM(int channelNum) {
		// Sends "VPM <n>" without the initial drain execCmd does; channel 12 sends V, P, M, space,
		// '1', '2', CR. The reply is byte 1, then "(T)", then fields up to '>'.
		mTxLen = 0;
		mTxBuff[mTxLen++] = 'V';
		mTxBuff[mTxLen++] = 'P';
		mTxBuff[mTxLen++] = 'M';
		mTxBuff[mTxLen++] = ' ';
		String strChannel = Integer.toString(channelNum);
		for (int i = 0; i < strChannel.length(); ++i) {
			mTxBuff[mTxLen++] = (byte) strChannel.charAt(i);
		}
		mTxBuff[mTxLen++] = '\r';
		
		if (!mCommMngr.writeBuff(mTxBuff, mTxLen, mInterByteDelay))
			return false;
		
		// The return is used as the count of bytes stored in mRxBuff, with -1 meaning the byte
		// never came; here only the arrival of byte 1 matters.
		if (mCommMngr.waitByte(2000, (byte) 1, mRxBuff, MAX_BUFF_SIZE) == -1)
			return false;
		
		int readByte = mCommMngr.readByte(2000);
		if (readByte == -1 || readByte != '(')
			return false;
		readByte = mCommMngr.readByte(2000);
		if (readByte == -1 || readByte != 'T')
			return false;
		readByte = mCommMngr.readByte(2000);
		if (readByte == -1 || readByte != ')')
			return false;
		
		// Everything after the header up to the prompt becomes the reply, mRxLen bytes from index
		// 0.
		if ((mRxLen = mCommMngr.waitByte(2000, (byte) '>', mRxBuff, MAX_BUFF_SIZE)) == -1)
			return false;
		
		StringBuilder responseBuilder = new StringBuilder();
		for (int i = 0; i < mRxLen; ++i) {
			responseBuilder.append(String.format("%c", mRxBuff[i]));
		}
		mResponse = responseBuilder.toString();
		
		// Removes each line feed, carriage return and bracketed tag sequence, one bracket pair at
		// a time since the match is non-greedy, then splits on tabs; 36 fields are needed because
		// tokens[35] is read.
		String[] tokens = mResponse.replaceAll("\\n\\r\\[(.*?)]", "").split("\\t");
		if (tokens.length < 36)
			return false;
		
		// Cleared first so fields this layout does not set keep no values from an earlier channel.
		mCoinChCfg.clear();
		mCoinChCfg.mChannelNum = channelNum;
		// tokens[0] is not used. Example: 137 (bits 0, 3 and 7) sets tube A, tube D and
		// programmed.
		int bitVal = FormatUtils.getInt(tokens[1], 0);
		mCoinChCfg.mTubeA = (bitVal & (1 << 0)) != 0;
		mCoinChCfg.mTubeB = (bitVal & (1 << 1)) != 0;
		mCoinChCfg.mTubeC = (bitVal & (1 << 2)) != 0;
		mCoinChCfg.mTubeD = (bitVal & (1 << 3)) != 0;
		if (ProductTools.getNumOfTubes(mProduct) == 6) {
			mCoinChCfg.mTubeE = (bitVal & (1 << 4)) != 0;
			mCoinChCfg.mTubeF = (bitVal & (1 << 5)) != 0;
		} else {
			mCoinChCfg.mExactChange = (bitVal & (1 << 4)) != 0;
			mCoinChCfg.mWithCard = (bitVal & (1 << 5)) != 0;
		}
		mCoinChCfg.mToken = (bitVal & (1 << 6)) != 0;
		mCoinChCfg.mProgrammed = (bitVal & (1 << 7)) != 0;
		
		// Bits 1, 2 and 5 of this flag field are not read.
		bitVal = FormatUtils.getInt(tokens[2], 0);
		mCoinChCfg.mValDLX = (bitVal & (1 << 0)) != 0;
		mCoinChCfg.mFageCoinSet = (bitVal & (1 << 3)) != 0;
		mCoinChCfg.mInhibit = (bitVal & (1 << 4)) != 0;
		mCoinChCfg.mEuro = (bitVal & (1 << 6)) != 0;
		mCoinChCfg.mBlackCoin = (bitVal & (1 << 7)) != 0;
		
		// The coin value comes as two byte-sized fields: high 1 and low 44 give 256 + 44 = 300.
		int coinValHigh = FormatUtils.getInt(tokens[3], 0);
		int coinValLow = FormatUtils.getInt(tokens[4], 0);
		mCoinChCfg.mCoinValue = (coinValHigh << 8) + coinValLow;
		mCoinChCfg.mDiametro = FormatUtils.getInt(tokens[5], 0);
		mCoinChCfg.mDeltaDiametro = FormatUtils.getInt(tokens[6], 0);
		mCoinChCfg.mDiscriminazione = FormatUtils.getInt(tokens[7], 0);
		// Fields 8, 13 and 14 are skipped; indices up to 24 match VT_JF8400's layout shifted by
		// one.
		mCoinChCfg.mDL10 = FormatUtils.getInt(tokens[9], 0);
		mCoinChCfg.mDeltaDL10 = FormatUtils.getInt(tokens[10], 0);
		mCoinChCfg.mSpessore = FormatUtils.getInt(tokens[11], 0);
		mCoinChCfg.mDeltaSpessore = FormatUtils.getInt(tokens[12], 0);
		mCoinChCfg.mDLX = FormatUtils.getInt(tokens[15], 0);
		mCoinChCfg.mDeltaDLX = FormatUtils.getInt(tokens[16], 0);
		mCoinChCfg.mLegaNeg = FormatUtils.getInt(tokens[17], 0);
		mCoinChCfg.mDeltaLegaNeg = FormatUtils.getInt(tokens[18], 0);
		mCoinChCfg.mLega = FormatUtils.getInt(tokens[19], 0);
		mCoinChCfg.mDeltaLega = FormatUtils.getInt(tokens[20], 0);
		mCoinChCfg.mParameterF = FormatUtils.getInt(tokens[21], 0);
		mCoinChCfg.mDeltaParameterF = FormatUtils.getInt(tokens[22], 0);
		mCoinChCfg.mDL70 = FormatUtils.getInt(tokens[23], 0);
		mCoinChCfg.mDeltaDL70 = FormatUtils.getInt(tokens[24], 0);
		
		// Same high/low composition as the coin value, from fields 27 and 28.
		coinValHigh = FormatUtils.getInt(tokens[27], 0);
		coinValLow = FormatUtils.getInt(tokens[28], 0);
		mCoinChCfg.mSpessVal = (coinValHigh << 8) + coinValLow;

		// On six-tube products bits 4 and 5 of the first flag field went to tubes E and F, so card
		// and exact change are read from this last field instead.
		bitVal = FormatUtils.getInt(tokens[35], 0);
		if (ProductTools.getNumOfTubes(mProduct) == 6) {
			mCoinChCfg.mWithCard = (bitVal & (1 << 2)) != 0;
			mCoinChCfg.mExactChange = (bitVal & (1 << 3)) != 0;
		}
		
		return true;
	}
	
	private boolean VT_JF8400(int channelNum) {
		// Sends "VT<n>" with no space, drops everything up to the first tab, then reads byte by
		// byte until ETX or '>'.
		mTxLen = 0;
		mTxBuff[mTxLen++] = 'V';
		mTxBuff[mTxLen++] = 'T';
		String strChannel = Integer.toString(channelNum);
		for (int i = 0; i < strChannel.length(); ++i) {
			mTxBuff[mTxLen++] = (byte) strChannel.charAt(i);
		}
		mTxBuff[mTxLen++] = '\r';
		
		if (!mCommMngr.writeBuff(mTxBuff, mTxLen, mInterByteDelay))
			return false;
		
		// The text before the first tab is consumed here, so tokens[0] below is the first field
		// after it.
		if (mCommMngr.waitByte(2000, (byte) '\t', mRxBuff, MAX_BUFF_SIZE) == -1)
			return false;
		
		int readByte = 0;
		mRxLen = 0;
		// The terminator test runs before the next read, so the byte that ended the reply is
		// stored and ends the last token; each byte may take up to 2 s and a gap fails the read.
		while (true) {
			if (readByte == 3 || readByte == '>')
				break;
			readByte = mCommMngr.readByte(2000);
			if (readByte == -1)
				return false;
			mRxBuff[mRxLen++] = (byte) readByte;
			if (mRxLen >= MAX_BUFF_SIZE)
				return false;
		}
		
		StringBuilder responseBuilder = new StringBuilder();
		for (int i = 0; i < mRxLen; ++i) {
			responseBuilder.append(String.format("%c", mRxBuff[i]));
		}
		mResponse = responseBuilder.toString();
		
		// 24 fields are needed for tokens[23]; this layout has no six-tube handling and no
		// mSpessVal.
		String[] tokens = mResponse.split("\\t");
		if (tokens.length < 24)
			return false;
		
		mCoinChCfg.clear();
		mCoinChCfg.mChannelNum = channelNum;
		int bitVal = FormatUtils.getInt(tokens[0], 0);
		mCoinChCfg.mTubeA = (bitVal & (1 << 0)) != 0;
		mCoinChCfg.mTubeB = (bitVal & (1 << 1)) != 0;
		mCoinChCfg.mTubeC = (bitVal & (1 << 2)) != 0;
		mCoinChCfg.mTubeD = (bitVal & (1 << 3)) != 0;
		mCoinChCfg.mExactChange = (bitVal & (1 << 4)) != 0;
		mCoinChCfg.mWithCard = (bitVal & (1 << 5)) != 0;
		mCoinChCfg.mToken = (bitVal & (1 << 6)) != 0;
		mCoinChCfg.mProgrammed = (bitVal & (1 << 7)) != 0;
		
		bitVal = FormatUtils.getInt(tokens[1], 0);
		mCoinChCfg.mValDLX = (bitVal & (1 << 0)) != 0;
		mCoinChCfg.mFageCoinSet = (bitVal & (1 << 3)) != 0;
		mCoinChCfg.mInhibit = (bitVal & (1 << 4)) != 0;
		mCoinChCfg.mEuro = (bitVal & (1 << 6)) != 0;
		mCoinChCfg.mBlackCoin = (bitVal & (1 << 7)) != 0;
		
		int coinValHigh = FormatUtils.getInt(tokens[2], 0);
		int coinValLow = FormatUtils.getInt(tokens[3], 0);
		mCoinChCfg.mCoinValue = (coinValHigh << 8) + coinValLow;
		mCoinChCfg.mDiametro = FormatUtils.getInt(tokens[4], 0);
		mCoinChCfg.mDeltaDiametro = FormatUtils.getInt(tokens[5], 0);
		mCoinChCfg.mDiscriminazione = FormatUtils.getInt(tokens[6], 0);
		mCoinChCfg.mDL10 = FormatUtils.getInt(tokens[8], 0);
		mCoinChCfg.mDeltaDL10 = FormatUtils.getInt(tokens[9], 0);
		mCoinChCfg.mSpessore = FormatUtils.getInt(tokens[10], 0);
		mCoinChCfg.mDeltaSpessore = FormatUtils.getInt(tokens[11], 0);
		mCoinChCfg.mDLX = FormatUtils.getInt(tokens[14], 0);
		mCoinChCfg.mDeltaDLX = FormatUtils.getInt(tokens[15], 0);
		mCoinChCfg.mLegaNeg = FormatUtils.getInt(tokens[16], 0);
		mCoinChCfg.mDeltaLegaNeg = FormatUtils.getInt(tokens[17], 0);
		mCoinChCfg.mLega = FormatUtils.getInt(tokens[18], 0);
		mCoinChCfg.mDeltaLega = FormatUtils.getInt(tokens[19], 0);
		mCoinChCfg.mParameterF = FormatUtils.getInt(tokens[20], 0);
		mCoinChCfg.mDeltaParameterF = FormatUtils.getInt(tokens[21], 0);
		mCoinChCfg.mDL70 = FormatUtils.getInt(tokens[22], 0);
		mCoinChCfg.mDeltaDL70 = FormatUtils.getInt(tokens[23], 0);
		
		return true;
	}
	
	private boolean VT_CV2406(int channelNum) {
		// Same request and framing as VT_JF8400; only the field layout differs.
		mTxLen = 0;
		mTxBuff[mTxLen++] = 'V';
		mTxBuff[mTxLen++] = 'T';
		String strChannel = Integer.toString(channelNum);
		for (int i = 0; i < strChannel.length(); ++i) {
			mTxBuff[mTxLen++] = (byte) strChannel.charAt(i);
		}
		mTxBuff[mTxLen++] = '\r';
		
		if (!mCommMngr.writeBuff(mTxBuff, mTxLen, mInterByteDelay))
			return false;
		
		if (mCommMngr.waitByte(2000, (byte) '\t', mRxBuff, MAX_BUFF_SIZE) == -1)
			return false;
		
		int readByte = 0;
		mRxLen = 0;
		while (true) {
			if (readByte == 3 || readByte == '>')
				break;
			readByte = mCommMngr.readByte(2000);
			if (readByte == -1)
				return false;
			mRxBuff[mRxLen++] = (byte) readByte;
			if (mRxLen >= MAX_BUFF_SIZE)
				return false;
		}
		
		StringBuilder responseBuilder = new StringBuilder();
		for (int i = 0; i < mRxLen; ++i) {
			responseBuilder.append(String.format("%c", mRxBuff[i]));
		}
		mResponse = responseBuilder.toString();
		
		String[] tokens = mResponse.split("\\t");
		// 27 fields are needed because mCVExit comes from tokens[26]; fields 0 to 7 are not read,
		// and tube, token, programmed, card and exact change stay at their cleared values.
		if (tokens.length < 27)
			return false;
		
		mCoinChCfg.clear();
		mCoinChCfg.mChannelNum = channelNum;
		// Here the coin value is one field, not a high/low pair.
		mCoinChCfg.mCoinValue = FormatUtils.getInt(tokens[8], 0);
		mCoinChCfg.mLega = FormatUtils.getInt(tokens[9], 0);
		mCoinChCfg.mDeltaLega = FormatUtils.getInt(tokens[10], 0);
		mCoinChCfg.mDiametro = FormatUtils.getInt(tokens[11], 0);
		mCoinChCfg.mDeltaDiametro = FormatUtils.getInt(tokens[12], 0);
		mCoinChCfg.mSpessore = FormatUtils.getInt(tokens[13], 0);
		mCoinChCfg.mDeltaSpessore = FormatUtils.getInt(tokens[14], 0);
		mCoinChCfg.mLegaNeg = FormatUtils.getInt(tokens[15], 0);
		mCoinChCfg.mDeltaLegaNeg = FormatUtils.getInt(tokens[16], 0);
		mCoinChCfg.mDL10 = FormatUtils.getInt(tokens[17], 0);
		mCoinChCfg.mDeltaDL10 = FormatUtils.getInt(tokens[18], 0);
		mCoinChCfg.mDLX = FormatUtils.getInt(tokens[19], 0);
		mCoinChCfg.mDeltaDLX = FormatUtils.getInt(tokens[20], 0);
		mCoinChCfg.mDL70 = FormatUtils.getInt(tokens[21], 0);
		mCoinChCfg.mDeltaDL70 = FormatUtils.getInt(tokens[22], 0);
		mCoinChCfg.mParameterF = FormatUtils.getInt(tokens[23], 0);
		mCoinChCfg.mDeltaParameterF = FormatUtils.getInt(tokens[24], 0);
		
		// Same bit meanings as the second flag field of the other layouts.
		int bitVal = FormatUtils.getInt(tokens[25], 0);
		mCoinChCfg.mValDLX = (bitVal & (1 << 0)) != 0;
		mCoinChCfg.mFageCoinSet = (bitVal & (1 << 3)) != 0;
		mCoinChCfg.mInhibit = (bitVal & (1 << 4)) != 0;
		mCoinChCfg.mEuro = (bitVal & (1 << 6)) != 0;
		mCoinChCfg.mBlackCoin = (bitVal & (1 << 7)) != 0;
		
		mCoinChCfg.mCVExit = FormatUtils.getInt(tokens[26], 0);
		
		return true;
	}
	
	public boolean waitCoin() {
		// One 10 ms read; anything other than byte 1, which starts a coin message, returns false
		// at once.
		int readByte = mCommMngr.readByte(10);
		if (readByte != 1)
			return false;
		
		// The message up to ETX must hold the "(M)" header and at least one more byte.
		mRxLen = mCommMngr.waitByte(500, (byte) 3, mRxBuff, MAX_BUFF_SIZE);
		if (mRxLen < 4)
			return false;
		
		if (!(mRxBuff[0] == '(' && mRxBuff[1] == 'M' && mRxBuff[2] == ')'))
			return false;
		
		StringBuilder responseBuilder = new StringBuilder();
		// The header is dropped, and a tab right after it is skipped so the text starts with the
		// first field.
		for (int i = 3; i < mRxLen; ++i) {
			if (!(i == 3 && mRxBuff[i] == '\t'))
				responseBuilder.append(String.format("%c", mRxBuff[i]));
		}
		mResponse = responseBuilder.toString();
		
		// Replaced even when init fails, so getReadCoinData then returns the object that rejected
		// the message.
		mReadCoinData = new CoinData();
		return mReadCoinData.init(mResponse, mProduct);
	}
	
	public int pollAndWaitCoin() {
		// Sends a carriage return and waits up to 1 s: '>' gives 0 (prompt, no coin), byte 1
		// starts a coin message, and silence gives -1; other bytes are ignored.
		mCommMngr.writeByte((byte) '\r');
		Timer timer = new Timer();
		timer.start(1000);
		
		boolean cmdResp = false;
		while (true) {
			if (timer.expired())
				break;
			int readByte = mCommMngr.readByte(100);
			if (readByte == -1)
				continue;
			if (readByte == '>')
				return 0;
			if (readByte == 1) {
				cmdResp = true;
				break;
			}
		}
		
		if (!cmdResp)
			return -1;
		
		int ret = 0;
		
		// Same framing and parsing as waitCoin; a short or wrongly headed message gives 0, and a
		// parsed one gives 1.
		mRxLen = mCommMngr.waitByte(500, (byte) 3, mRxBuff, MAX_BUFF_SIZE);
		if (mRxLen < 4)
			return 0;
		
		if (!(mRxBuff[0] == '(' && mRxBuff[1] == 'M' && mRxBuff[2] == ')'))
			return 0;
		
		StringBuilder responseBuilder = new StringBuilder();
		for (int i = 3; i < mRxLen; ++i) {
			if (!(i == 3 && mRxBuff[i] == '\t'))
				responseBuilder.append(String.format("%c", mRxBuff[i]));
		}
		mResponse = responseBuilder.toString();
		
		mReadCoinData = new CoinData();
		ret = mReadCoinData.init(mResponse, mProduct) ? 1 : 0;
		
		return ret;
	}
	
	public boolean readSensors() throws JedyMonitorException {
		// Only 'i' uses VS; every other code, including an unset one, uses sensVal.
		if (mProduct == 'i')
			return VS_JF8400();
		return sensVal();
	}
	
	public boolean sensVal() throws JedyMonitorException {
		mTxLen = 0;
		mTxBuff[mTxLen++] = 's';
		mTxBuff[mTxLen++] = 'e';
		mTxBuff[mTxLen++] = 'n';
		mTxBuff[mTxLen++] = 's';
		mTxBuff[mTxLen++] = 'V';
		mTxBuff[mTxLen++] = 'a';
		mTxBuff[mTxLen++] = 'l';
		mTxBuff[mTxLen++] = '\r';
		
		int ret = execCmd(true, 5000, false);
		if (ret == ABORTED)
			throw new JedyMonitorException(ABORTED);
		else if (ret == CMD_FAIL)
			return false;
		
		// Cleared after the error check, so an error reply keeps old readings while a malformed
		// one leaves the list empty.
		mSensorData.clear();
		String[] lines = mResponse.split("\\r");
		if (lines.length < 5)
			return false;
		// trim drops a line feed left by the CR split; names are separated by tabs, line feeds or
		// runs of spaces.
		String[] tags = lines[2].trim().split("\\t|\\n| +");
		
		ArrayList<String> valuesList = new ArrayList<>();
		String valLine = lines[4].replaceAll("\\t", "");
		// Each value takes the first 4 characters of a 5-character slot, with inner spaces turned
		// to '0'. Example: "  12 1234" yields "12" and "1234".
		for (int i = 0; i < valLine.length(); i += 5) {
			String substring = valLine.substring(i, Math.min(i + 4, valLine.length())).trim().replace(' ', '0');
			valuesList.add(substring);
		}
		
		// Pairs names with values by position and stops at the shorter list.
		for (int i = 0; i < tags.length && i < valuesList.size(); ++i) {
			mSensorData.add(new SensorData(tags[i], valuesList.get(i)));
		}
		
		return true;
	}
	
	private boolean VS_JF8400() throws JedyMonitorException {
		mTxLen = 0;
		mTxBuff[mTxLen++] = 'V';
		mTxBuff[mTxLen++] = 'S';
		mTxBuff[mTxLen++] = '\r';
		
		int ret = execCmd(true, 5000, false);
		if (ret == ABORTED)
			throw new JedyMonitorException(ABORTED);
		else if (ret == CMD_FAIL)
			return false;
		
		mSensorData.clear();
		
		// At least one character must follow the marker, or there is nothing to split.
		int pos = mResponse.indexOf("(S)");
		if (pos == -1 || mResponse.length() <= pos + 3)
			return false;
		
		String[] lines = mResponse.substring(pos + 3).split("\\t\\n\\r");
		if (lines.length < 9)
			return false;
		
		float val;
		String[] tokens = lines[1].split("\\t");
		if (tokens.length < 2)
			return false;
		// Only the field after the first tab is used and the reply's own label is ignored, so the
		// line position alone fixes each fixed name below.
		val = (float) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[1], -1), FormatUtils.BASE_8_BIT, 3.3);
		mSensorData.add(new SensorData("F5A", val));
		
		// A short line ends the method with false and keeps the entries already added.
		tokens = lines[2].split("\\t");
		if (tokens.length < 2)
			return false;
		val = (float) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[1], -1), FormatUtils.BASE_8_BIT, 3.3);
		mSensorData.add(new SensorData("F5B", val));
		
		tokens = lines[3].split("\\t");
		if (tokens.length < 2)
			return false;
		val = (float) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[1], -1), FormatUtils.BASE_8_BIT, 3.3);
		mSensorData.add(new SensorData("S1", val));
		
		tokens = lines[4].split("\\t");
		if (tokens.length < 2)
			return false;
		val = (float) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[1], -1), FormatUtils.BASE_8_BIT, 3.3);
		mSensorData.add(new SensorData("S2", val));
		
		tokens = lines[5].split("\\t");
		if (tokens.length < 2)
			return false;
		val = (float) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[1], -1), FormatUtils.BASE_8_BIT, 3.3);
		mSensorData.add(new SensorData("FA", val));
		
		tokens = lines[6].split("\\t");
		if (tokens.length < 2)
			return false;
		val = (float) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[1], -1), FormatUtils.BASE_8_BIT, 3.3);
		mSensorData.add(new SensorData("FB", val));
		
		tokens = lines[7].split("\\t");
		if (tokens.length < 2)
			return false;
		val = (float) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[1], -1), FormatUtils.BASE_8_BIT, 3.3);
		mSensorData.add(new SensorData("FC", val));
		
		tokens = lines[8].split("\\t");
		if (tokens.length < 2)
			return false;
		val = (float) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[1], -1), FormatUtils.BASE_8_BIT, 3.3);
		mSensorData.add(new SensorData("FD", val));
		
		return true;
	}

	public boolean VO() throws JedyMonitorException {
		// 'i' and 'C' have their own layouts; every other code uses this one, read without ETX
		// framing.
		if (mProduct == 'i')
			return VO_JF8400();
		else if (mProduct == 'C')
			return VO_CV2406();
		
		mTxLen = 0;
		mTxBuff[mTxLen++] = 'V';
		mTxBuff[mTxLen++] = 'O';
		mTxBuff[mTxLen++] = '\r';

		int ret = execCmd(true, 5000, false);
		if (ret == ABORTED)
			throw new JedyMonitorException(ABORTED);
		else if (ret == CMD_FAIL)
			return false;
		
		// Reset only after a successful command, so an error reply keeps earlier values while a
		// malformed one leaves the list empty and the F values at -1.
		mOffsData.clear();
		mF4 = -1.0f;
		mF5 = -1.0f;
		mF5B = -1.0f;
		
		// Fields start two characters after the first ')', skipping it and the character that
		// follows.
		int pos = mResponse.indexOf(')');
		if (pos == -1 || mResponse.length() <= pos + 2)
			return false;
		
		String[] tokens = mResponse.substring(pos + 2).split("\\t");
		if (tokens.length < 5)
			return false;
		
		// Offsets are stored in field order 0, 2, 4, 1, each converted on the 12-bit base with a
		// 3300 scale and cast to int; getOffsData returns them in that order.
		mOffsData.add((int) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[0], -1), FormatUtils.BASE_12_BIT, 3300.0));
		mOffsData.add((int) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[2], -1), FormatUtils.BASE_12_BIT, 3300.0));
		mOffsData.add((int) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[4], -1), FormatUtils.BASE_12_BIT, 3300.0));
		mOffsData.add((int) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[1], -1), FormatUtils.BASE_12_BIT, 3300.0));
		
		int length = tokens.length;
		// Any field holding "F4 " or "F5 " supplies that value after a comma decimal becomes a
		// point: "F4 1,25" gives 1.25. A later match overwrites an earlier one, and mF5B stays -1
		// here.
		for (int i = 0; i < length; ++i) {
			String token = tokens[i];
			
			if (token.contains("F4 ")) {
				token = token.replaceAll("F4 ", "");
				token = token.replace(',', '.');
				mF4 = FormatUtils.parseFloat(token, -1.0f);
			}
			
			if (token.contains("F5 ")) {
				token = token.replaceAll("F5 ", "");
				token = token.replace(',', '.');
				mF5 = FormatUtils.parseFloat(token, -1.0f);
			}
		}
		
		return true;
	}
	
	private boolean VO_JF8400() throws JedyMonitorException {
		// Uses ETX framing and needs 7 fields; offsets use VO's field order.
		mTxLen = 0;
		mTxBuff[mTxLen++] = 'V';
		mTxBuff[mTxLen++] = 'O';
		mTxBuff[mTxLen++] = '\r';

		int ret = execCmd(true, 5000, true);
		if (ret == ABORTED)
			throw new JedyMonitorException(ABORTED);
		else if (ret == CMD_FAIL)
			return false;
		
		mOffsData.clear();
		mF4 = -1.0f;
		mF5 = -1.0f;
		mF5B = -1.0f;
		
		int pos = mResponse.indexOf(')');
		if (pos == -1 || mResponse.length() <= pos + 2)
			return false;
		
		String[] tokens = mResponse.substring(pos + 2).split("\\t");
		if (tokens.length < 7)
			return false;
		
		mOffsData.add((int) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[0], -1), FormatUtils.BASE_12_BIT, 3300.0));
		mOffsData.add((int) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[2], -1), FormatUtils.BASE_12_BIT, 3300.0));
		mOffsData.add((int) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[4], -1), FormatUtils.BASE_12_BIT, 3300.0));
		mOffsData.add((int) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[1], -1), FormatUtils.BASE_12_BIT, 3300.0));
		// F5 and F5B come from fields 5 and 6 on the 8-bit base with the 3300 scale; mF4 stays -1.
		mF5 = (float) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[5], -1), FormatUtils.BASE_8_BIT, 3300.0);
		mF5B = (float) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[6], -1), FormatUtils.BASE_8_BIT, 3300.0);
		
		return true;
	}

	private boolean VO_CV2406() throws JedyMonitorException {
		// Uses ETX framing; none of the three F values is set, so all stay -1.
		mTxLen = 0;
		mTxBuff[mTxLen++] = 'V';
		mTxBuff[mTxLen++] = 'O';
		mTxBuff[mTxLen++] = '\r';

		int ret = execCmd(true, 5000, true);
		if (ret == ABORTED)
			throw new JedyMonitorException(ABORTED);
		else if (ret == CMD_FAIL)
			return false;
		
		mOffsData.clear();
		mF4 = -1.0f;
		mF5 = -1.0f;
		mF5B = -1.0f;
		
		int pos = mResponse.indexOf(')');
		if (pos == -1 || mResponse.length() <= pos + 2)
			return false;
		
		// Spaces are removed before splitting and 9 fields are needed; offsets come from fields 5
		// to 8 in order.
		String[] tokens = mResponse.substring(pos + 2).replaceAll(" ", "").split("\\t");
		if (tokens.length < 9)
			return false;
		
		mOffsData.add((int) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[5], -1), FormatUtils.BASE_12_BIT, 3300.0));
		mOffsData.add((int) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[6], -1), FormatUtils.BASE_12_BIT, 3300.0));
		mOffsData.add((int) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[7], -1), FormatUtils.BASE_12_BIT, 3300.0));
		mOffsData.add((int) FormatUtils.val2EngUnit(FormatUtils.parseInt(tokens[8], -1), FormatUtils.BASE_12_BIT, 3300.0));
		
		return true;
	}
}
