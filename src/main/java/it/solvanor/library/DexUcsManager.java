/*
 * Reads a vending machine audit over a CommManager link and saves it to a file, using a
 * DEX/UCS-style exchange. dexReadAudit runs three phases in a fixed order: dexMasterSession (sends
 * ENQ, then the framed master data), a pause, dexSlaveSession (receives the peer's handshake and
 * response code), another pause, and dexSlaveDataTrasfer (acknowledges each data block and appends
 * its payload to the file). Each phase is a state loop over the shared state constants. The phases
 * communicate through instance fields: readFrame fills mRxBuff/mRxLen, the is* and decode methods
 * inspect them, and decoding sets mResponseCode and mEtx. Any failure is thrown as a
 * DexUcsException carrying one of the public result codes, which dexReadAudit returns.
 */
package it.solvanor.library;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An instance keeps its tx/rx buffers and decoded values as fields reused by every step, so it
 * runs one exchange at a time.
 */
public class DexUcsManager {
  // Response code
  public static final int NO_ERROR           = 0;
  public static final int CANCELLED          = 1;
  public static final int ABORTED            = 2;
  public static final int CRC_ERROR          = 3;
  public static final int REJECTED           = 4;
  public static final int WRITE_FILE_ERROR   = 5;
  // Control characters
  private final byte SOH                     = (byte)0x01;
  private final byte STX                     = (byte)0x02;
  private final byte ETX                     = (byte)0x03;
  private final byte EOT                     = (byte)0x04;
  private final byte ENQ                     = (byte)0x05;
  private final byte DLE                     = (byte)0x10;
  private final byte NAK                     = (byte)0x15;
  private final byte SYN                     = (byte)0x16;
  private final byte ETB                     = (byte)0x17;
  // Operation requests
  public final byte SEND_CFG_REQ             = (byte)'S';
  public final byte READ_AUDIT_REQ           = (byte)'R';
  public final byte MANUFACTURER_REQ         = (byte)'M';
  // Others
  private final int OK_RESP                  =  0;
  private final int RX2TX_DELAY              =  10;     // Delay between rx and tx
  private final int SESSION_PAUSE            =  100;    // Pause between session and data transfer [ms]
  private final int TIMER_A                  =  1000;   // Response timeout [ms]
  private final int TIMER_B                  =  500;    // Intercharater timeout [ms]
  /**
   * In the master session this bounds the whole ENQ retry window; in the slave phases it is the
   * wait for the peer's first ENQ.
   */
  private final int TIMER_D                  =  2000;    // Wait ENQ timeout [ms]
  private final int TIMER_O                  =  60000;  // Overall timeout [ms]
  /**
   * readFrame aborts when a frame reaches this many bytes, so accepted frames are at most 255
   * bytes.
   */
  private final int MAX_BUFF_SIZE            =  256;    // Max buffer size
  private final int COMM_ID_SIZE             =  10;
  // States
  private final int SendEnq                  =  0;
  private final int WaitDLE_0                =  1;
  private final int SendDLE_SOH              =  2;
  private final int SendMasterData           =  3;
  private final int WaitDLE_1                =  4;
  private final int SendEOT                  =  5;
  private final int WaitENQ                  =  6;
  private final int SendDLE_0                =  7;
  private final int WaitMasterData           =  8;
  private final int SendDLE_1                =  9;
  private final int WaitEOT                  =  10;
  private final int WaitDataBlock            =  11;
  private final int SendDLE                  =  12;
  private final int SendNAK                  =  13;


  /**
   * Copied from dexMasterSession arguments so makeMasterData can build the frame without
   * parameters.
   */
  private byte[] mCommunicationID;
  private byte mOperationRequest;
  private int mRevision;
  private int mLevel;

  /**
   * Filled from the peer's handshake frame by DecodeSecondHandshakeData.
   */
  private byte[] mVMDCommunicationID;
  private byte[] mVMDRevision;
  private byte[] mVMDLevel;


  /**
   * Two-digit code from the peer's handshake; anything other than OK_RESP makes dexReadAudit
   * return REJECTED.
   */
  private int mResponseCode;
  private byte[] mTxBuff       = new byte[MAX_BUFF_SIZE];
  private int mTxLen;
  /**
   * Written by readFrame and read by the is* checks and the decoders; only valid right after
   * readFrame returns NO_ERROR.
   */
  private byte[] mRxBuff       = new byte[MAX_BUFF_SIZE];
  private int mRxLen;
  /**
   * True once the last decoded data block ended with ETX rather than ETB, which makes the transfer
   * loop wait for EOT.
   */
  private boolean mEtx;
  /**
   * Volatile so a write from another thread is seen by the loops, which check it once per state
   * step, between blocking reads.
   */
  private volatile boolean mCancelRequest = false;
  private CommManager mCommMngr;

  /**
   * constructor: initialize the communication dump to the given file
   */
  public DexUcsManager(CommManager commMngr, File file  ) {

    mCommMngr = commMngr;
    mCommMngr.initDump(true, file, false);

  }

  public void setmCancelRequest() {
    mCancelRequest = true;
  }

  /**
   * Returns NO_ERROR, REJECTED, WRITE_FILE_ERROR or the code of the first DexUcsException thrown
   * by any phase.
   */
  public int dexReadAudit(File outFile, String communicationID, int revision, int level) {
    // Request to read and save audit
    FileOutputStream os = null;
    int result = NO_ERROR;
    // The pauses below are busy-waits on this timer, so the calling thread is held for
    // SESSION_PAUSE each time.
    Timer timer = new Timer();
    try {
      dexMasterSession(communicationID, READ_AUDIT_REQ, revision, level);

      // Wait between session and data transfer
      timer.start(SESSION_PAUSE);
      while (!timer.expired());
      // se risposta negativa esco con codice REJECTED
      dexSlaveSession();
      if (mResponseCode != OK_RESP)
      {
        return REJECTED;
      }
      // Wait between session and data transfer
      timer.start(SESSION_PAUSE);
      while (!timer.expired());
      // The output file is opened only after the response check, so a rejected request leaves an
      // existing file untouched.
      try {
        os = new FileOutputStream(outFile, false);
      }
      catch (FileNotFoundException e) {
        // Exit with error
        return WRITE_FILE_ERROR;
      }
      dexSlaveDataTrasfer(os);
    }
    catch (DexUcsException ex) {
      // A partial audit may already be written when a later block fails; the stream is still
      // closed below.
      result = ex.getmCause();
    }
    if (os != null) {
      try {
        os.close();
      }
      catch (IOException ex) {
      }
    }
    return result;
  }

  /**
   * Acts as sender: it gets the line with ENQ, sends the master data frame, expects DLE 1 as the
   * acknowledgement and ends with EOT.
   */
  private void dexMasterSession(String communicationID, byte operationRequest, int revision, int level)
      throws DexUcsException {
    int status = SendEnq;
    Timer timer = new Timer();

    // Started once before the loop, so ENQ is resent after each silent TIMER_A wait until these
    // 2000 ms run out.
    timer.start(TIMER_D);

    mCommunicationID = new byte[COMM_ID_SIZE];
    // Uses the platform default charset. makeMasterData copies exactly 10 of these bytes, so a
    // shorter ID aborts the session before anything is sent and extra bytes are ignored.
    mCommunicationID = communicationID.getBytes();
    if (mCommunicationID.length < COMM_ID_SIZE) {
      throw new DexUcsException(ABORTED);
    }
    mOperationRequest = operationRequest;
    mRevision = revision;
    mLevel = level;

    while (true) {
      if (mCancelRequest) {
        throw new DexUcsException(CANCELLED);
      }
      switch (status) {
        case SendEnq:
          if (!mCommMngr.writeByte(ENQ)) {
            throw new DexUcsException(ABORTED);
          }
          status = WaitDLE_0;
          break;
        case WaitDLE_0:
          if (readFrame(mRxBuff, TIMER_A, TIMER_B) != 0) {
            if (timer.expired()) {
              throw new DexUcsException(ABORTED);
            }
            // No answer yet: send ENQ again
            status = SendEnq;
            break;
          }
          // A reply that parses but is not DLE 0 (for example the peer's own ENQ) ends the session
          // instead of retrying.
          if (!isDLE_0()) {
            throw new DexUcsException(ABORTED);
          }
          status = SendDLE_SOH;
          break;
        case SendDLE_SOH:
          if (!mCommMngr.writeByte(DLE) || !mCommMngr.writeByte(SOH)) {
            throw new DexUcsException(ABORTED);
          }
          status = SendMasterData;
          break;
        case SendMasterData:
          makeMasterData();
          if (!mCommMngr.writeBuff(mTxBuff, mTxLen)) {
            throw new DexUcsException(ABORTED);
          }
          status = WaitDLE_1;
          break;
        case WaitDLE_1:
          // No NAK handling on this side: a bad or missing acknowledgement aborts at once.
          if (readFrame(mRxBuff, TIMER_A, TIMER_B) != 0 || !isDLE_1()) {
            throw new DexUcsException(ABORTED);
          }
          status = SendEOT;
          break;
        case SendEOT:
          // Send EOT
          if (!mCommMngr.writeByte(EOT)) {
            throw new DexUcsException(ABORTED);
          }
          return;
      }
    }
  }

  /**
   * Acts as receiver for the peer's handshake: ENQ, DLE 0, the DLE SOH frame decoded into
   * mResponseCode and the VMD fields, DLE 1, then EOT.
   */
  private void dexSlaveSession() throws DexUcsException{

    int status = WaitENQ;
    int numRetrans = 0;

    while (true) {
      if (mCancelRequest) {
        throw new DexUcsException(CANCELLED);
      }
      switch (status) {
        case WaitENQ:
          if ((readFrame(mRxBuff, TIMER_D, TIMER_B) != 0) || !isENQ()) {
            throw new DexUcsException(ABORTED);
          }
          status = SendDLE_0;
          break;
        case SendDLE_0:
          // Send DLE 0
          if (!mCommMngr.writeByte(DLE) || !mCommMngr.writeByte((byte) 0x30)) {
            throw new DexUcsException(ABORTED);
          }
          status = WaitMasterData;
          break;
        case WaitMasterData:
          int res = readFrame(mRxBuff, TIMER_A, TIMER_B);
          // A CRC failure answers with NAK and waits for the frame again; a timeout or malformed
          // frame aborts.
          if (res == CRC_ERROR) {
            status = SendNAK;
            break;
          }
          if (res == ABORTED || !isDLE_SOH() || !DecodeSecondHandshakeData()) {
            throw new DexUcsException(ABORTED);
          }
          numRetrans = 0;
          status = SendDLE_1;
          break;
        case SendNAK:
          if (!mCommMngr.writeByte(NAK)) {
            throw new DexUcsException(ABORTED);
          }
          numRetrans++;
          // After the fourth consecutive bad frame its NAK has already been sent, and 4 > 3
          // aborts; a good frame resets the count.
          if (numRetrans > 3) {
            throw new DexUcsException(ABORTED);
          }
          status = WaitMasterData;
          break;
        case SendDLE_1:
          // Send DLE 1
          if (!mCommMngr.writeByte(DLE) || !mCommMngr.writeByte((byte) 0x31)) {
            throw new DexUcsException(ABORTED);
          }
          status = WaitEOT;
          break;
        case WaitEOT:
          if (readFrame(mRxBuff, TIMER_A, TIMER_B) != 0 || !isEOT()) {
            throw new DexUcsException(ABORTED);
          }
          return;
        }
    }
  }

  /**
   * Receives DLE STX blocks until one ends with ETX, writing each payload to os as it is accepted,
   * then expects EOT.
   */
  private void dexSlaveDataTrasfer(FileOutputStream os) throws DexUcsException {
    int status = WaitENQ;
    int numRetrans = 0;
    // Starts at 1 because the ENQ was already answered with DLE 0, so blocks are acknowledged with
    // '1', '0', '1', ... in turn.
    int cnt = 1;

    mEtx = false;

    while(true) {
      if (mCancelRequest) {
        throw new DexUcsException(CANCELLED);
      }
      switch (status) {
        case WaitENQ:
          if ((readFrame(mRxBuff, TIMER_D, TIMER_B) != 0) || !isENQ()) {
            throw new DexUcsException(ABORTED);
          }
          status = SendDLE_0;
          break;
        case SendDLE_0:
          if (!mCommMngr.writeByte(DLE) || !mCommMngr.writeByte((byte) 0x30)) {
            throw new DexUcsException(ABORTED);
          }
          status = WaitDataBlock;
          break;
        case WaitDataBlock:
          int res = readFrame(mRxBuff, TIMER_A, TIMER_B);
          if (res == CRC_ERROR) {
            status = SendNAK;
            break;
          }
          if (res == ABORTED || !isDLE_STX() ||!decodeDataBlock(os)) {
            throw new DexUcsException(ABORTED);
          }
          // Retransmission count is per block
          numRetrans = 0;
          status = SendDLE;
          break;
        case SendNAK:
          if (!mCommMngr.writeByte(NAK)) {
            throw new DexUcsException(ABORTED);
          }
          numRetrans++;
          if (numRetrans > 3) {
            throw new DexUcsException(ABORTED);
          }
          status = WaitDataBlock;
          break;
        case SendDLE:
          // Acknowledge the block with DLE 1 / DLE 0 alternately
          if (!mCommMngr.writeByte(DLE) || !mCommMngr.writeByte((byte) ('0' + cnt))) {
            throw new DexUcsException(ABORTED);
          }
          // 1 ^ 1 = 0 and 0 ^ 1 = 1, flipping the acknowledgement digit after every accepted
          // block; a NAKed retry keeps the same digit.
          cnt ^= 1;
          if (mEtx) {
            status = WaitEOT;
            break;
          }
          status = WaitDataBlock;
          break;
        case WaitEOT:
          if (readFrame(mRxBuff, TIMER_A, TIMER_B) != 0 || !isEOT()) {
            throw new DexUcsException(ABORTED);
          }
          return;
      }
    }
  }

  /**
   * Reads one item into rxBuff and returns NO_ERROR, ABORTED or CRC_ERROR. A bare ENQ/EOT or a DLE
   * followed by '0', '1' or SYN returns immediately. A DLE SOH/STX frame runs until DLE ETX/ETB
   * and two CRC bytes. The CRC covers the data bytes and the ETX/ETB, not the DLEs.
   */
  private int readFrame(byte[] rxBuff, int timer, int delayBetweenCharacters)  {
    Timer rxTimer = new Timer();
    int rxByte;
    int crc = 0;
    int state = 0; // 0 state: init; 1 state: DLE; 2 state: DLE SOH/STX, data; 3 state: DLE in data;
    // 4 state: ETB/ETX, first CRC byte expected; 5 state: second CRC byte expected
    rxTimer.start(timer);
    mRxLen = 0;
    while (true) {
      if (rxTimer.expired()) {
        return ABORTED;
      }
      rxByte = mCommMngr.readByte(delayBetweenCharacters);
      // Silence before anything is received keeps waiting until the overall timer ends; silence in
      // the middle of a frame aborts at once.
      if (rxByte == -1) {
        if (state != 0) {
          return ABORTED;
        }
        continue;
      }

      // The byte is stored before the length check, so mRxLen counts every byte including DLEs and
      // CRC bytes.
      rxBuff[mRxLen++] = (byte)rxByte;
      if (mRxLen >= MAX_BUFF_SIZE) {
        return ABORTED;
      }

      switch (state) {
        case 0:
          // Channel direction ack
          if (rxByte == ENQ || rxByte == EOT) {
            return NO_ERROR;
          }
          // Bytes before the first DLE are dropped by resetting mRxLen, so a frame always starts
          // at rxBuff[0].
          if (rxByte == DLE) {
            state = 1;
          }
          else {
            // Discard byte
            mRxLen = 0;
          }
          break;
        case 1:
          if (rxByte == '0' || rxByte == '1' || rxByte == SYN) {
            return NO_ERROR;
          }
          // DLE ';' restarts both the buffer and the full timeout, letting the peer delay its real
          // reply.
          if (rxByte == ';') {
            // Restart rx
            rxTimer.start(timer);
            mRxLen = 0;
            state = 0;
            continue;
          }
          if (rxByte == SOH || rxByte == STX) {
            state = 2;
            break;
          }
          return ABORTED;
        case 2:
          // Data bytes other than DLE feed the CRC; a DLE switches to trailer parsing.
          if (rxByte == DLE) {
            state = 3;
          }
          else {
            crc = dexCrc16((byte)rxByte, crc);
          }
          break;
        case 3:
          // Any DLE inside the data must be followed by ETX or ETB; anything else aborts the
          // frame.
          if (rxByte != ETX && rxByte != ETB) {
            return ABORTED;
          }
          crc = dexCrc16((byte)rxByte, crc);
          state = 4;
          break;
        case 4:
          crc = dexCrc16((byte)rxByte, crc);
          state = 5;
          break;
        case 5:
          // Running the second received CRC byte through the CRC over data plus the first CRC byte
          // gives zero only when the transmitted CRC matches.
          if (dexCrc16((byte)rxByte, crc) == 0) {
            // Valid frame
            return NO_ERROR;
          }
          else {
            return CRC_ERROR;
          }
        }
    }
  }

  /**
   * CRC over the first batchSize bytes, starting from zero; makeMasterData passes 17 here.
   */
  private int dexCalcCrc16(byte[] data, Integer batchSize) {
    int crc = 0;
    for (int cnt = 0; cnt < batchSize; cnt++) {
      crc = dexCrc16(data[cnt], crc);
    }
    return crc;
  }

  /**
   * Length is not checked because readFrame stores at least one byte before returning NO_ERROR.
   */
  private boolean isENQ() {
    return mRxBuff[0] == ENQ;
  }

  private boolean isEOT() {
    return mRxBuff[0] == EOT;
  }

  /**
   * The mRxLen guard keeps stale bytes from an earlier frame from matching.
   */
  private boolean isDLE_0() {
    return mRxLen >= 2 && mRxBuff[0] == DLE && mRxBuff[1] == 0x30;
  }

  private boolean isDLE_1() {
    return mRxLen >= 2 && mRxBuff[0] == DLE && mRxBuff[1] == 0x31;
  }

  private boolean isDLE_SOH() {
    return mRxLen >= 2 && mRxBuff[0] == DLE && mRxBuff[1] == SOH;
  }

  private boolean isDLE_STX() {
    return mRxLen >= 2 && mRxBuff[0] == DLE && mRxBuff[1] == STX;
  }

  private boolean isDLE_ETX() {
    return mRxLen >= 2 && mRxBuff[0] == DLE && mRxBuff[1] == ETX;
  }

  private boolean isDLE_ETB() {
    return mRxLen >= 2 && mRxBuff[0] == DLE && mRxBuff[1] == ETB;
  }

  private boolean isWACK() {
    return mRxLen >= 2 && mRxBuff[0] == DLE && mRxBuff[1] == ';';
  }

  /**
   * Frame body: 10-byte ID, request byte, marker plus two revision digits, marker plus two level
   * digits, giving 17 bytes. DLE ETX and the CRC low and high bytes follow, for 21 in total.
   */
  private void makeMasterData() {
    int sum;

    mTxLen = 0;
    // Communication ID in ASCII
    System.arraycopy(mCommunicationID, 0, mTxBuff, 0, COMM_ID_SIZE);
    mTxLen = COMM_ID_SIZE;
    // Operation request in ASCII
    mTxBuff[mTxLen++] = mOperationRequest;
    // Revision in ASCII
    mTxBuff[mTxLen++] = 0x52;   // Revision marker
    // Only the last two decimal digits are sent: revision 123 gives 123/10%10 = 2 and 123%10 = 3,
    // so "23"; revision 5 gives "05".
    mTxBuff[mTxLen++] = (byte)((mRevision / 10 % 10) + 0x30);
    mTxBuff[mTxLen++] = (byte)((mRevision % 10) + 0x30);
    // Level in ASCII
    mTxBuff[mTxLen++] = 0x4c;    // Level marker
    mTxBuff[mTxLen++] = (byte)((mLevel / 10 % 10) + 0x30);
    mTxBuff[mTxLen++] = (byte)((mLevel % 10) + 0x30);

    // The CRC covers the 17 body bytes, then ETX is added on the line below, while DLE is
    // excluded, matching how readFrame checks incoming frames.
    sum = dexCalcCrc16(mTxBuff, mTxLen);
    mTxBuff[mTxLen++] = DLE;
    mTxBuff[mTxLen++] = ETX;
    sum = dexCrc16(ETX, sum);
    mTxBuff[mTxLen++] = (byte)(sum & 0x00ff);
    mTxBuff[mTxLen++] = (byte)(sum >> 8);
  }

  /**
   * Expects DLE SOH at bytes 0-1, the response code at 2-3, the VMD ID at 4-13, revision at 14-16
   * and level at 17-19; 24 bytes is the minimum accepted frame.
   */
  private boolean DecodeSecondHandshakeData() {
    // 24 char min
    if (mRxLen < 24) {
      return false;
    }

    // Response code in ascii
    mResponseCode = 256 * (getValue(mRxBuff[2]) - 0x30) + getValue(mRxBuff[3]) - 0x30;
    // VMD comunication ID
    mVMDCommunicationID =  new byte[COMM_ID_SIZE];
    System.arraycopy(mRxBuff, 4, mVMDCommunicationID, 0, COMM_ID_SIZE);
    // VMD Revision
    mVMDRevision = new byte[3];
    System.arraycopy(mRxBuff, 14, mVMDRevision, 0, 3);
    // VMD Level
    mVMDLevel = new byte[3];
    System.arraycopy(mRxBuff, 17, mVMDLevel, 0, 3);
    return true;
  }

  /**
   * Writes the payload to os and sets mEtx from the frame's end marker; returns false on a short
   * frame, a missing DLE STX or a write failure.
   */
  private boolean decodeDataBlock(FileOutputStream os) {
    int len;

    if (mRxLen < 6) {
      return false;
    }
    if (!isDLE_STX()) {
      return false;
    }
    // Strips the 2-byte DLE STX header and the 4-byte DLE ETX/ETB plus CRC trailer: a 16-byte
    // frame writes bytes 2 to 11.
    len = mRxLen - 2 - 4;
    try {
      os.write(mRxBuff, 2, len);
    }
    catch (IOException e) {
      return false;
    }
    // mRxBuff[mRxLen - 3] is the ETX/ETB byte, sitting just before the two CRC bytes.
    mEtx = mRxBuff[mRxLen - 3] == ETX;
    return true;
  }

  /**
   * Feeds one byte into crc least significant bit first, one loop pass per bit; the result stays
   * within 16 bits.
   */
  private int dexCrc16(byte data, int crc) {
    int bitcount;


    for (bitcount = 0; bitcount < 8; bitcount++) {
      int shifted = crc >> 1;
      // Only bit 0 of data >> bitcount is used, so sign extension of a negative byte does not
      // affect the result.
      int bit = (((data >> bitcount) & 1) ^ (crc & 1)) & 1;
      crc = ((((crc >> 14) & 1) ^ bit) & 1) << 13
          | (((shifted & 1) ^ bit) & 1)
          | (shifted & 0x5ffe)
          | (bit << 15);
    }
    return crc;
  }

  /**
   * Gives the byte's unsigned value 0 to 255, so bytes at or above 0x80 do not come out negative.
   */
  private int getValue(byte b) {
    return ((int) b) & 0xff;
  }
}
