/*
 * Runs DDCMP exchanges with a card reader over the serial link that CommManager wraps: start()
 * opens the link and picks a baud rate, way() sends an identification command and sizes the
 * transmit buffer from the reply, readData() with readDataBlock() fetches a segment block by
 * block, and writeData(), writeDataBlock() and finish() send one. Each command loop builds a
 * header plus payload in mTxBuff, writes it, waits through readFrame() for an ACK or a direct
 * reply, checks the sequence counters and then ACKs the reply. The counters, block number and
 * counter mode carry over from call to call, so calls must follow the protocol's order. Each loop
 * polls a volatile cancel flag and throws CANCELLED when it is set.
 */
package it.solvanor.library;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds on DdcmpFrame's make* builders and is* classifiers, which work on mTxBuff and mRxBuff,
 * and adds the retries, the sequence numbering and a byte-level parser for incoming frames.
 */
public class DdcmpManager extends DdcmpFrame {

    // Costanti pubbliche
    public static final int NO_ERROR = 0;
    /**
     * Carried by DdcmpException when a loop finds the flag set by setmCancelRequest() at the top
     * of a pass.
     */
    public static final int CANCELLED = 1;
    /**
     * Thrown when a phase uses up RETRY sends or RETRY response waits.
     */
    public static final int ABORTED = 2;
    /**
     * Thrown only by start(), when no valid STACK reply arrives within RETRY attempts.
     */
    public static final int INIT_LINK_ERR = 3;

    // Costanti private
    private final int ACK_TOUT = 250;               // [ms] - timeout attesa ACK/NAK
    private final int STACK_TOUT = 250;             // [ms] - timeout attesa STACK
    private final int MSG_TOUT = 5000;              // [ms] - timeout attesa risposte DDCMP
    private final int CHAR_TOUT = 1000;             // [ms] - timeout ricezione singolo carattere
    /**
     * Results of readFrame(); callers treat a timeout and a frame for another address the same way
     * and simply retry.
     */
    private final byte RX_NO_ERROR = 0;             // lettura frame DDCMP correttamente completata
    private final byte RX_TOUT_ERR = 1;             // timeout lettura frame DDCMP
    private final byte RX_CRC_ERR = 2;              // errore CRC frame DDCMP
    /**
     * States shared by the command loops; writeDataBlock() and finish() use only MAKE_CMD,
     * SEND_CMD and WAIT_ACK, and finish as soon as a matching ACK arrives.
     */
    private final int MAKE_CMD = 0;                 // stato: fase generazione frame DDCMP
    private final int SEND_CMD = 1;                 // stato: fase invio frame DDCMP
    private final int WAIT_ACK = 2;                 // stato: fase attesa ACK/NAK di inizio comando
    private final int WAIT_RESP = 3;                // stato: fase attesa risposta
    private final int DECODE_RESP = 4;              // stato: fase decodifica risposta
    private final int ACK_RESP = 5;                 // stato: fase conferma ricezione risposta
    /**
     * Passed to every frame builder; readFrame() keeps only frames whose byte 5 equals it.
     */
    private final int ADDRESS = 1;                  // indirizzo base messaggi DDCMP
    /**
     * Applies per phase: retry goes back to 0 once the command is acknowledged, so one command can
     * use up to 5 sends and then up to 5 response waits.
     */
    private final int RETRY = 5;                    // numero massimo di ripetizioni comando
    /**
     * Starting transmit size and the fallback when the reader reports a buffer size of 0; the
     * receive buffer is twice this, 1024 bytes.
     */
    private final int TX_BUFF_SIZE = 512;           // dimensione buffer di trasmissione
    /**
     * mCntMode starts in AUTO, and DecodeCounterMode() fixes it to FAGE or STD at the first
     * counter check; nothing here resets it, start() included.
     */
    private final int CNT_MODE_AUTO = 0;            // modalita' rilevamento modo contatori messaggi
    private final int CNT_MODE_FAGE = 1;            // modalita' contatori messaggi Fagemaster
    private final int CNT_MODE_STD = 2;             // modalita' contatori messaggi standard Datamaster
    private final byte DUMP_TX_DIR = 0;             // direzione dump frame DDCMP: i dati sono trasmessi
    private final byte DUMP_RX_DIR = 1;             // direzione dump frame DDCMP: i dati sono ricevuti
    private final byte DUMP_DIR_NOT_SET = -1;       // direzione dump frame DDCMP: non impostata
    private final int DUMP_BUFF_SIZE = 150;         // dimensione buffer di dump
    /**
     * Parser states of readFrame(), typed byte so that scanCtrlMsg() can return -1 for "not found"
     * in the same type.
     */
    private final byte IDLE = 0;                    // stato macchina di stato decodifica frame in ingresso: attesa inizio frame
    private final byte GET_CTRL_CH_2 = 1;           //    "    frame controllo: ricevuto carattere iniziale
    private final byte GET_CTRL_CH_3 = 2;           //    "    frame controllo: ricevuto secondo carattere
    private final byte GET_CTRL_BODY = 3;           //    "    frame controllo: in attesa di completare ricezione
    private final byte GET_HEAD_CH_2 = 4;           //    "    frame testa: ricevuto carattere iniziale
    private final byte GET_HEAD_BODY = 5;           //    "    frame testa: in attesa di completare ricezione
    private final byte GET_CMD_CH_1 = 6;            //    "    blocco dati: attesa carattere iniziale
    private final byte GET_CMD_BODY = 7;            //    "    blocco dati: in attesa di completare ricezione
    /**
     * Separate sub-state that watches a data block for an embedded 8-byte control frame while the
     * main parser stays in GET_CMD_BODY.
     */
    private final byte NO_CONTROL = 0;              // macchina di stato identificazione caratteri controllo in ingresso
    private final byte CTRL_CH_2 = 1;               //         "                    "
    private final byte CTRL_CH_3 = 2;               //         "                    "
    private final byte IS_CONTROL = 3;              //         "                    "

    // Attributi privati
    private CommManager mCommMngr;                  // gestore comunicazione seriale
    /**
     * way() swaps in a larger array when the reader reports a buffer bigger than TX_BUFF_SIZE, so
     * a reference taken earlier can go stale.
     */
    private byte mTxBuff[];                         // buffer di trasmissione DDCMP
    /**
     * Fixed at 1024 bytes; every decoder reads fixed offsets of the last frame that readFrame()
     * left here.
     */
    private byte mRxBuff[];                         // buffer di ricezione DDCMP
    /**
     * Header length plus payload length; a retry resends the same bytes with this same length.
     */
    private int mTxLen;                             // lunghezza frame DDCMP in trasmissione
    /**
     * Set by readFrame(); scanCtrlMsg() also rewrites it when it recovers a control frame.
     */
    private int mRxLen;                             // lunghezza frame DDCMP in ricezione
    /**
     * Sequence number for outgoing messages, kept in 0..255 by increaseAsUByte(); it advances only
     * after a command is acknowledged by an ACK or a direct reply.
     */
    private int mTxCnt;                             // contatore messaggi DDCMP in trasmissione
    /**
     * Sequence number for incoming messages; ackMsg() advances it before sending the ACK in STD
     * mode and after sending it in FAGE mode.
     */
    private int mRxCnt;                             // contatore messaggi DDCMP in ricezione
    private int mCntMode;                           // rileva modalita' che usano i contatori messaggi (vedi commenti costanti modalita')
    private byte mMachineNo[];                      // matricola macchina
    private int mSWVersion;                         // firmware del lettore
    private int mManufact;                          // tipo costruttore (?)
    private int mExtraRead;                         // "slave extra read" (?)
    /**
     * Assembled big-endian from reply bytes 27 and 28 in way(); a reported 0 is replaced by
     * TX_BUFF_SIZE.
     */
    private int mSlaveBuffSize;                     // spazio in memoria del lettore per i messaggi di risposta
    /**
     * Volatile so that a write from another thread reaches the polling loops; nothing here clears
     * it, so once it is set every later operation throws CANCELLED.
     */
    private volatile boolean mCancelRequest;        // richiesta di interruzione comando DDCMP
    /**
     * 0xffff means only the final-block flag ends a segment, 0 means a short block ends it, and
     * any other value is a byte limit compared against mFileLen.
     */
    private int mSegmentLen;                        // lunghezza segmento letto durante la fase di upload
    private int mFileOffs;                          // parte letta durante la fase di upload
    /**
     * Reset by readData() and increased by readDataBlock() only for new blocks, never for repeats.
     */
    private int mFileLen;                           // dimensione totale letta durante la fase di upload
    /**
     * Block number expected in the next data frame or used for the next one sent: it starts at 1
     * in FAGE mode and at 0 otherwise.
     */
    private int mNumBlock;                          // numero del buffer
    /**
     * Set by checkMsgCounters(true) when a frame repeats the previous block, so that
     * readDataBlock() ACKs it again without storing its data.
     */
    private boolean mPrevBlock;                     // legge un buffer precedente

    /**
     * Constructor
     *
     * @param cm   Comm Manager
     * @param fDump   file per il dump
     */
    public DdcmpManager(CommManager cm, File fDump) {
        super();
        mCommMngr = cm;   
        mCommMngr.initDump(true, fDump, false);
        mTxBuff = new byte[TX_BUFF_SIZE];
        // The receive buffer keeps this size; only mTxBuff is resized by way().
        mRxBuff = new byte[TX_BUFF_SIZE * 2];
        // The same counter values that start() restores after a successful link init.
        mTxCnt = 1;
        mRxCnt = 0;
        mCntMode = CNT_MODE_AUTO;
        mMachineNo = new byte[8];
        mSWVersion = 0;
        mManufact = 0;
        mExtraRead = 0;
        mSlaveBuffSize = 0;
        mCancelRequest = false;   
        // 0xffff selects the "final-block flag only" test in readDataBlock() until readData()
        // overwrites it with the value the reader reports.
        mSegmentLen = 0xffff;
        mFileOffs = 0;
        mFileLen = 0;
        mNumBlock = 0;
        mPrevBlock = false;
    }

    /**
     * Returns getSlaveDataSize
     *
     * @return int
     */
    public int getSlaveDataSize() {
        // Per-block payload capacity is the reader's buffer size less 14, e.g. 512 gives 498;
        // before way() has set mSlaveBuffSize this returns -14.
        return mSlaveBuffSize - 14;
    }

    /**
     * Richiede interruzione comando DDCMP per cancellazione;
     */
    public void setmCancelRequest() {
        // Only sets the flag; a loop blocked in readFrame() sees it on its next pass, so
        // cancelling can wait out the current timeouts.
        mCancelRequest = true;
    }

    /**
     * Avvia comunicazione DDCMP.
     *
     * @throws DdcmpException eccezioni DDCMP
     * @return  int
     * @param cbr   velocita' di comunicazione richiesta
     */
    public int start(int cbr) throws DdcmpException {
        //    inizializza con velocita' di partenza circuito di comunicazione
        int stat = makeStart(mTxBuff, cbr, ADDRESS);
        boolean ok = false;
        final int max_retry = RETRY;
        int ret = RX_NO_ERROR;
        // makeStart() returns the frame length, which is then resent unchanged on every attempt.
        mTxLen = stat;
        // Stops at the first STACK reply; a failed write, a timeout, a CRC error or any other
        // frame just uses up one of the 5 attempts.
        for (int i = 0; i < max_retry && !ok; i++) {
            if (mCancelRequest) {
                throw new DdcmpException(CANCELLED);
            }
            if (mCommMngr.writeBuff(mTxBuff, mTxLen)) {
                ret = readFrame(mRxBuff, ACK_TOUT, CHAR_TOUT, ADDRESS);
                if (ret == RX_NO_ERROR) {
                    if (isStack(mRxBuff)) {
                        //    risposta DDCMP ricevuta correttamente
                        ok = true;
                    }
                }
            }
        }
        // When ok is true ret must also be RX_NO_ERROR, so ok alone decides between success and
        // INIT_LINK_ERR.
        if (ret == RX_NO_ERROR && ok) {
            // A new link restarts both sequence counters, but mCntMode and mNumBlock keep their
            // values.
            mRxCnt = 0;
            mTxCnt = 1;
            // Takes the smaller of STACK bytes 3 and 4, compared as signed bytes, and maps it
            // through getBaudrateValue(); e.g. bytes 5 and 3 pass 3.
            ret = getBaudrateValue((mRxBuff[3] < mRxBuff[4]) ? mRxBuff[3] : mRxBuff[4]);
        } else {
            throw new DdcmpException(INIT_LINK_ERR);
        }
        return ret;
    }

    /**
     * Comunicazione via seriale con inizializzazione ed analisi
     *
     * @throws DdcmpException eccezioni DDCMP
     * @return  boolean
     * @param cmd   comando
     * @param p0    parametro 0
     */
    public boolean way(int cmd, int p0) throws DdcmpException {
        // Sends the identification command and decodes the reply into the reader fields; it
        // returns false when the reply's status byte is 0 and throws on cancel or after too many
        // retries.
        final int max_retry = RETRY;
        // stat first holds the lengths returned by the builders, then the state value.
        int stat = MAKE_CMD, retry = 0, ret;
        // abort becomes true only when the reply carries a zero status byte; run stays true until
        // ACK_RESP.
        boolean abort =false, run = !abort;
        while (run) {
            if (mCancelRequest) {
                throw new DdcmpException(CANCELLED);
            }
            switch (stat) {
                case MAKE_CMD:
                    // The header announces 16 payload bytes and carries both counters; makeWay()
                    // writes the payload at the offset given by the header length.
                    stat = makeHeader(mTxBuff, 16, false, false, mRxCnt, mTxCnt, ADDRESS);
                    mTxLen = stat;
                    stat = makeWay(mTxBuff, stat, cmd, p0, 0, 12);
                    mTxLen += stat;
                    stat = SEND_CMD;
                    break;
                case SEND_CMD:
                    // Every send uses up one retry; a failed write stays in SEND_CMD and tries
                    // again.
                    if (retry++ < max_retry) {
                        stat = mCommMngr.writeBuff(mTxBuff, mTxLen) ? WAIT_ACK : SEND_CMD;
                    } else {
                        throw new DdcmpException(ABORTED);
                    }
                    break;
                case WAIT_ACK:
                    // Uses the short ACK timeout; any outcome other than an accepted ACK or reply
                    // falls back to SEND_CMD and the command is resent.
                    ret = readFrame(mRxBuff, ACK_TOUT, CHAR_TOUT, ADDRESS);
                    stat = SEND_CMD;
                    // The reader may ACK first and answer later, or answer at once without an ACK;
                    // either way the command counts as delivered, so mTxCnt advances and retry
                    // resets.
                    if (ret == RX_NO_ERROR && !isNack(mRxBuff)) {
                        if (isAck(mRxBuff) && checkAckCounter()) {
                            stat = WAIT_RESP;
                            retry = 0;
                            mTxCnt = increaseAsUByte(mTxCnt);
                        } else if (isWayResponse(mRxBuff) && checkAckCounter()) {
                            stat = DECODE_RESP;
                            retry = 0;
                            mTxCnt = increaseAsUByte(mTxCnt);
                        }
                    }
                    break;
                case WAIT_RESP:
                    // retry was reset when the command was acknowledged, giving up to 5 waits of
                    // MSG_TOUT each.
                    if (retry++ < max_retry) {
                        ret = readFrame(mRxBuff, MSG_TOUT, CHAR_TOUT, ADDRESS);
                        // On a CRC error a NAK with the current mRxCnt goes out so the reader
                        // resends; the bad frame is not counted.
                        if (ret == RX_CRC_ERR) {
                            mTxLen = makeNack(mTxBuff, RX_CRC_ERR, mRxCnt, ADDRESS);
                            mCommMngr.writeBuff(mTxBuff, mTxLen);
                            stat = WAIT_RESP;
                        } else if (ret == RX_NO_ERROR && isWayResponse(mRxBuff)) {
                            stat = DECODE_RESP;
                        } else {
                            stat = WAIT_RESP;
                        }
                    } else {
                        throw new DdcmpException(ABORTED);
                    }
                    break;
                case DECODE_RESP:
                    // A counter mismatch is NAKed and the loop waits again; checkMsgCounters() may
                    // fix the counter mode on this first check.
                    if (checkMsgCounters(false)) {
                        run = !abort;
                        // A nonzero byte 10 is treated as success and the identification fields
                        // are copied out; a zero byte still gets an ACK but makes the method
                        // return false.
                        if (mRxBuff[10] != 0) {
                            stat = ACK_RESP;
                            System.arraycopy(mRxBuff, 15, mMachineNo, 0, 8);
                            mSWVersion = getValue(mRxBuff[23]);
                            mManufact = getValue(mRxBuff[24]);
                            mExtraRead = getValue(mRxBuff[25]);
                            // Big-endian from bytes 27 and 28, e.g. 0x02 and 0x00 give 512.
                            mSlaveBuffSize = (getValue(mRxBuff[27]) << 8) + getValue(mRxBuff[28]);
                            if (mSlaveBuffSize == 0) {
                                mSlaveBuffSize = TX_BUFF_SIZE;
                            }
                            // The transmit buffer only grows: a reader reporting 256 keeps the
                            // 512-byte array, and one reporting 1024 gets a new 1024-byte array.
                            int txSize = Math.max(mSlaveBuffSize, TX_BUFF_SIZE);
                            if (txSize != mTxBuff.length) {
                                mTxBuff = null;
                                mTxBuff = new byte[txSize];
                            }
                        } else {
                            // abort was false here, so this sets it to true.
                            abort = !abort;
                            stat = ACK_RESP;
                        }
                    } else {
                        mTxLen = makeNack(mTxBuff, RX_NO_ERROR, mRxCnt, ADDRESS);
                        mCommMngr.writeBuff(mTxBuff, mTxLen);
                        stat = WAIT_RESP;
                    }
                    break;
                case ACK_RESP:
                    // ackMsg() advances mRxCnt as the mode requires, so the next exchange expects
                    // the next incoming number.
                    ackMsg();
                    run = false;
                    break;
            }
        }
        return !abort;
    }

    /**
     * Attiva tutti gli strati di comunicazione necessari per avviare una
     * operazione di lettura file
     *
     * @throws DdcmpException eccezioni DDCMP
     * @return  boolean
     * @param   seg     Segmento
     */
    public boolean readData(int seg) throws DdcmpException {
        // Opens a segment for upload and reads its offset and length from the reply; the blocks
        // themselves come through later readDataBlock() calls.
        final int max_retry = RETRY;
        int stat = MAKE_CMD, retry = 0, ret;
        boolean abort = false, run = !abort;
        // Block numbering restarts for each segment: FAGE mode expects 1 first, any other mode 0,
        // AUTO included if no counter check has run yet.
        if (mCntMode == CNT_MODE_FAGE) {
            mNumBlock = 1;
        } else {
            mNumBlock = 0;
        }
        // Cleared so that readDataBlock() compares only this segment's bytes with mSegmentLen.
        mFileLen = 0;
        while (run) {
            if (mCancelRequest) {
                throw new DdcmpException(CANCELLED);
            }
            switch (stat) {
                case MAKE_CMD:
                    // The header announces 9 payload bytes, which makeReadData() fills from seg
                    // and two zero arguments.
                    stat = makeHeader(mTxBuff, 9, false, false, mRxCnt, mTxCnt, ADDRESS);
                    mTxLen = stat;
                    stat = makeReadData(mTxBuff, stat, seg, 0, 0);
                    mTxLen += stat;
                    stat = SEND_CMD;
                    break;
                case SEND_CMD:
                    if (retry++ < max_retry) {
                        stat = mCommMngr.writeBuff(mTxBuff, mTxLen) ? WAIT_ACK : SEND_CMD;
                    } else {
                        throw new DdcmpException(ABORTED);
                    }
                    break;
                case WAIT_ACK:
                    ret = readFrame(mRxBuff, ACK_TOUT, CHAR_TOUT, ADDRESS);
                    stat = SEND_CMD;
                    // Leaving here keeps stat at SEND_CMD, so a NAK, a timeout or a bad frame
                    // makes the command go out again.
                    if (!(ret == RX_NO_ERROR && !isNack(mRxBuff))) {
                        break;
                    }

                    if (isAck(mRxBuff) && checkAckCounter()) {
                        stat = WAIT_RESP;
                        retry = 0;
                        mTxCnt = increaseAsUByte(mTxCnt);
                    } else if (isReadDataResponse(mRxBuff) && checkAckCounter()) {
                        stat = DECODE_RESP;
                        retry = 0;
                        mTxCnt = increaseAsUByte(mTxCnt);
                    }
                    break;

                case WAIT_RESP:
                    if (retry++ < max_retry) {
                        ret = readFrame(mRxBuff, MSG_TOUT, CHAR_TOUT, ADDRESS);
                        if (ret == RX_CRC_ERR) {
                            mTxLen = makeNack(mTxBuff, RX_CRC_ERR, mRxCnt, ADDRESS);
                            mCommMngr.writeBuff(mTxBuff, mTxLen);
                            stat = WAIT_RESP;
                        } else if (ret == RX_NO_ERROR && isReadDataResponse(mRxBuff)) {
                            stat = DECODE_RESP;
                        } else {
                            stat = WAIT_RESP;
                        }
                    } else {
                        throw new DdcmpException(ABORTED);
                    }
                    break;
                case DECODE_RESP:
                    if (checkMsgCounters(false)) {
                        run = !abort;
                        if (mRxBuff[10] != 0) {
                            stat = ACK_RESP;
                            // Offset comes from bytes 13 and 14, big-endian.
                            mFileOffs = (getValue(mRxBuff[13]) << 8) + getValue(mRxBuff[14]);
                            // The length is little-endian, unlike the offset: byte 15 is low and
                            // byte 16 high, e.g. 0x00 and 0x02 give 512.
                            mSegmentLen = (getValue(mRxBuff[16]) << 8) + getValue(mRxBuff[15]);
                        } else {
                            abort = !abort;
                            stat = ACK_RESP;
                        }
                    } else {
                        mTxLen = makeNack(mTxBuff, RX_NO_ERROR, mRxCnt, ADDRESS);
                        mCommMngr.writeBuff(mTxBuff, mTxLen);
                        stat = WAIT_RESP;
                    }
                    break;
                case ACK_RESP:
                    ackMsg();
                    run = false;
                    break;
            }
        }
        return !abort;
    }

    /**
     *  Attiva tutti gli strati di comunicazione necessari per ricevere un
     *  blocco di dati
     *
     * @throws DdcmpException eccezioni DDCMP
     * @return  boolean true se il blocco ricevuto e' l'ultimo
     * @param   segment     Segmento
     */
    public boolean readDataBlock(ArrayList<Byte> segment) throws DdcmpException {
        // The caller's list is emptied first, so afterwards it holds only this block's payload, or
        // nothing if the block was a repeat.
        segment.clear();
        boolean exit, test, last = false;
        int i, size, ret, retry = 0;
        final int max_retry = RETRY;
        // Sends no command: each pass waits for one data frame from the reader, and 5 failed waits
        // throw ABORTED.
        do {
            exit = false;             // condizione di default: continua
            if (mCancelRequest) {
                throw new DdcmpException(CANCELLED);
            }
            if (retry++ < max_retry) {
                ret = readFrame(mRxBuff, MSG_TOUT, CHAR_TOUT, ADDRESS);
                // Timeouts fall through to default and just retry; a CRC error is NAKed with the
                // current mRxCnt.
                switch (ret) {
                    case RX_CRC_ERR:
                        nackMsg(RX_CRC_ERR);
                        break;
                    case RX_NO_ERROR:
                        test = checkMsgCounters(true);
                        if (test) {
                            // The payload length is the 14-bit count in bytes 1 and 2 minus 2;
                            // e.g. 0x12 and 0x80 give 18 - 2 = 16 bytes, copied from offset 10.
                            size = getValue(mRxBuff[1]) + ((getValue(mRxBuff[2]) & 0x3f) << 8) - 2;
                            // A repeated block is ACKed again but neither stored nor counted, and
                            // mNumBlock stays the same.
                            if (!mPrevBlock) {
                                for (i = 0; i < size; i++) {
                                    segment.add(mRxBuff[i + 10]);
                                }
                                mFileLen += size;
                                mNumBlock = increaseAsUByte(mNumBlock);
                            } else {
                                segment.clear();
                            }
                            ackMsg();
                            exit = true;
                            // End-of-segment test, picked by mSegmentLen; bit 7 of byte 2 is the
                            // final-block flag.
                            if (mSegmentLen != 0) {
                                if (mSegmentLen == 0xffff) {
                                    last = (mRxBuff[2] & 0x80) != 0;
                                } else {
                                    // Ends when the byte total reaches the limit or the flag is
                                    // set; e.g. with a limit of 1000 and blocks of 498 bytes, the
                                    // third block brings the total to 1494 and ends it.
                                    last = (mFileLen >= mSegmentLen) || ((mRxBuff[2] & 0x80) != 0);
                                }
                            } else {
                                // A block shorter than the reader's capacity ends the segment,
                                // e.g. 300 bytes against 498; a full-size block means more may
                                // follow.
                                last = size != getSlaveDataSize();
                            }
                        } else {
                            nackMsg(RX_NO_ERROR);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                throw new DdcmpException(ABORTED);
            }
        } while (!exit);
        return last;
    }

    /**
     * Attiva tutti gli strati di comunicazione necessari per avviare una
     * operazione di scrittura file
     *
     * @throws DdcmpException eccezioni DDCMP
     * @return  boolean
     * @param   seg     Segmento
     */
    public boolean writeData(int seg) throws DdcmpException {
        // Opens a segment for download; the reply's status byte decides the return value, and the
        // data then goes out through writeDataBlock() and finish().
        final int max_retry = RETRY;
        int stat = MAKE_CMD, retry = 0, ret;
        boolean abort = false, run = !abort;
        // Block numbering restarts for each segment, from 1 in FAGE mode and from 0 otherwise.
        if (mCntMode == CNT_MODE_FAGE) {
            mNumBlock = 1;
        } else {
            mNumBlock = 0;
        }
        while (run) {
            if (mCancelRequest) {
                throw new DdcmpException(CANCELLED);
            }
            switch (stat) {
                case MAKE_CMD:
                    // The header announces 6 payload bytes, which makeWriteData() fills from seg
                    // and the 0xffff argument.
                    stat = makeHeader(mTxBuff, 6, false, false, mRxCnt, mTxCnt, ADDRESS);
                    mTxLen = stat;
                    stat = makeWriteData(mTxBuff, stat, seg, 0xffff);
                    mTxLen += stat;
                    stat = SEND_CMD;
                    break;
                case SEND_CMD:
                    if (retry++ < max_retry) {
                        stat = mCommMngr.writeBuff(mTxBuff, mTxLen) ? WAIT_ACK : SEND_CMD;
                    } else {
                        throw new DdcmpException(ABORTED);
                    }
                    break;
                case WAIT_ACK:
                    ret = readFrame(mRxBuff, ACK_TOUT, CHAR_TOUT, ADDRESS);
                    stat = SEND_CMD;
                    if (!(ret == RX_NO_ERROR && !isNack(mRxBuff))) {
                        break;
                    }
                    if (isAck(mRxBuff) && checkAckCounter()) {
                        stat = WAIT_RESP;
                        retry = 0;
                        mTxCnt = increaseAsUByte(mTxCnt);
                    } else if (isWriteDataResponse(mRxBuff) && checkAckCounter()) {
                        stat = DECODE_RESP;
                        retry = 0;
                        mTxCnt = increaseAsUByte(mTxCnt);
                    }
                    break;
                case WAIT_RESP:
                    if (retry++ < max_retry) {
                        ret = readFrame(mRxBuff, MSG_TOUT, CHAR_TOUT, ADDRESS);
                        if (ret == RX_CRC_ERR) {
                            mTxLen = makeNack(mTxBuff, RX_CRC_ERR, mRxCnt, ADDRESS);
                            mCommMngr.writeBuff(mTxBuff, mTxLen);
                            stat = WAIT_RESP;
                        } else if (ret == RX_NO_ERROR && isWriteDataResponse(mRxBuff)) {
                            stat = DECODE_RESP;
                        } else {
                            stat = WAIT_RESP;
                        }
                    } else {
                        throw new DdcmpException(ABORTED);
                    }
                    break;
                case DECODE_RESP:
                    if (checkMsgCounters(false)) {
                        run = !abort;
                        // As in way(), a zero status byte still gets an ACK but makes the method
                        // return false.
                        if (mRxBuff[10] != 0) {
                            stat = ACK_RESP;
                        } else {
                            abort = !abort;
                            stat = ACK_RESP;
                        }
                    } else {
                        mTxLen = makeNack(mTxBuff, RX_NO_ERROR, mRxCnt, ADDRESS);
                        mCommMngr.writeBuff(mTxBuff, mTxLen);
                        stat = WAIT_RESP;
                    }
                    break;
                case ACK_RESP:
                    ackMsg();
                    run = false;
                    break;
            }
        }
        return !abort;
    }

    /**
     * Attiva tutti gli strati di comunicazione necessari per inviare un
     * blocco di dati
     *
     * @throws DdcmpException eccezioni DDCMP
     * @param   contBlock   Contenuto del blocco
     * @param   continueBlock   Continua / interrompe lettura
     */
    public void writeDataBlock(byte[] contBlock, boolean continueBlock) throws DdcmpException {
        // Sends one data block and returns once a matching ACK arrives; no reply frame follows, so
        // mRxCnt stays the same.
        int stat, ret, retry = 0;
        final int max_retry = RETRY;
        // The whole array goes out as one frame into mTxBuff, whose length way() set from the
        // reader's reported buffer size.
        int bufSize = contBlock.length;
        boolean ok = false, run = !ok;
        stat = MAKE_CMD;
        while (run) {
            if (mCancelRequest) {
                throw new DdcmpException(CANCELLED);
            }

            switch (stat) {
                case MAKE_CMD:
                    // The announced length is the data plus 2; continueBlock is passed as the
                    // header's second flag and mNumBlock goes to makeData() with the bytes.
                    stat = makeHeader(mTxBuff, bufSize + 2, false, continueBlock, mRxCnt, mTxCnt, ADDRESS);
                    mTxLen = stat;
                    stat = makeData(mTxBuff, stat, mNumBlock, contBlock, bufSize);
                    mTxLen += stat;
                    stat = SEND_CMD;
                    break;
                case SEND_CMD:
                    if (retry++ < max_retry) {
                        stat = mCommMngr.writeBuff(mTxBuff, mTxLen) ? WAIT_ACK : SEND_CMD;
                    } else {
                        throw new DdcmpException(ABORTED);
                    }
                    break;
                case WAIT_ACK:
                    // Waits with the longer MSG_TOUT; only a plain ACK whose counter matches is
                    // accepted, and anything else resends the same frame.
                    ret = readFrame(mRxBuff, MSG_TOUT, CHAR_TOUT, ADDRESS);
                    if (ret == RX_NO_ERROR && !isNack(mRxBuff) && isAck(mRxBuff) && checkAckCounter()) {
                        mTxCnt = increaseAsUByte(mTxCnt);       // incremento contatore messaggi trasmessi
                        // Both counters advance only after the ACK, so a resend carries the same
                        // sequence and block numbers.
                        mNumBlock = increaseAsUByte(mNumBlock);      // incremento contatore blocchi di dati trasmessi
                        // In FAGE mode block numbers run 1..255 and then back to 1, since a wrap
                        // to 0 is bumped to 1.
                        if ((mNumBlock == 0) && (mCntMode == CNT_MODE_FAGE)) {
                            mNumBlock++;
                        }
                        ok = true;
                        run = !ok;
                    } else {
                        stat = SEND_CMD;
                    }
                    break;
            }
        }
    }

    /**
     * Attiva tutti gli strati di comunicazione necessari per terminare una
     * operazione di scrittura file
     *
     * @throws DdcmpException eccezioni DDCMP
     */
    public void finish() throws DdcmpException {
        // Sends the closing command of a download; success needs only an ACK whose counter matches
        // mTxCnt, and mTxCnt is not advanced afterwards.
        final int max_retry = RETRY;
        int stat = MAKE_CMD, retry = 0, ret;
        boolean ok = false, run = !ok;
        while (run) {
            if (mCancelRequest) {
                throw new DdcmpException(CANCELLED);
            }
            switch (stat) {
                case MAKE_CMD:
                    // The header announces 2 payload bytes, which makeFinish() writes after it.
                    stat = makeHeader(mTxBuff, 2, false, false, mRxCnt, mTxCnt, ADDRESS);
                    mTxLen = stat;
                    stat = makeFinish(mTxBuff, stat);
                    mTxLen += stat;
                    stat = SEND_CMD;
                    break;
                case SEND_CMD:
                    if (retry++ < max_retry) {
                        stat = mCommMngr.writeBuff(mTxBuff, mTxLen) ? WAIT_ACK : SEND_CMD;
                    } else {
                        throw new DdcmpException(ABORTED);
                    }
                    break;
                case WAIT_ACK:
                    ret = readFrame(mRxBuff, ACK_TOUT, CHAR_TOUT, ADDRESS);
                    if (ret == RX_NO_ERROR && !isNack(mRxBuff) && isAck(mRxBuff) && checkAckCounter()) {
                        ok = true;
                        run = !ok;
                    } else {
                        stat = SEND_CMD;
                    }
                    break;
            }
        }
    }

    /**
     * Attiva tutti gli strati di comunicazione necessari per ricevere un
     * frame sulla seriale e compie l'analisi del tipo di frame ricevuto e della sua
     * correttezza
     *
     * @param buffPtr buffer in cui ricevere il frame
     * @param timeout timeout ricezione frame
     * @param charTimeout timeout ricezione singolo carattere
     * @param C indirizzo atteso nel byte 5 del frame
     * @return RX_TOUT_ERR se scatta timeout ricezione, RX_CRC_ERR se ricevuto frame
     *      errato o buffer pieno, RX_NO_ERROR se ricevuto frame corretto
     */
    private int readFrame(byte[] buffPtr, int timeout, int charTimeout, int C) {
        // Reads bytes one by one and parses them into a control frame (8 bytes) or a header frame
        // (8 bytes) plus a data block, keeping only frames that pass the CRC and carry address C;
        // start bytes met mid-frame restart the parse so that a frame cut in by another is not
        // lost.
        byte[] buff;
        final int LEN_HEAD = 8;                         // lunghezza frame di controllo / di testa
        final int LEN_CRC16 = 2;                        // lunghezza campo CRC16 del blocco di dati
        // The overall deadline is checked only in IDLE, so a frame already being parsed can run
        // past timeout, with each byte still waiting up to charTimeout.
        Timer timer = new Timer();
        byte ctrlCh = NO_CONTROL;
        int i, pos;
        int buffSize = buffPtr.length;
        // Scratch copy for CRC checks on 8-byte slices found inside a data block.
        buff = new byte[buffSize];
        int count = 0, countRun = 0, dataLen = 0;
        byte mStat = IDLE;
        boolean headFound = false;
        timer.start(timeout);
        mRxLen = 0;
        // Stops once mRxLen reaches buffer length minus 1; leaving the loop returns RX_CRC_ERR, so
        // an over-long frame is reported as a bad one.
        while (mRxLen < buffSize - 1) {
            switch (mStat) {
                case IDLE:
                    if (timer.expired()) {
                        return RX_TOUT_ERR;
                    }

                    // Drops any partial frame left by a state that fell back to IDLE.
                    mRxLen = 0;
                    i = mCommMngr.readByte(charTimeout);
                    // se tempo scaduto carattere non ricevuto
                    if (i == -1) {
                        break;
                    }

                    // Only the values 5 and 129 start a frame; any other byte is thrown away while
                    // IDLE.
                    if (i == 5) {
                        // inizio frame di controllo
                        mStat = GET_CTRL_CH_2;
                    } else if (i == 129) {
                        // inizio frame di testa
                        mStat = GET_HEAD_CH_2;
                    } else {
                        break;
                    }
                    buffPtr[mRxLen++] = (byte) i;
                    break;
                case GET_CTRL_CH_2:
                    i = mCommMngr.readByte(charTimeout);
                    if (i == -1) {
                        mStat = IDLE;
                        break;
                    }
                    // A new start byte in mid-header restarts the parse from that byte, so the new
                    // frame is kept instead of the old one.
                    if (i == 129) {
                        buffPtr[0] = (byte) i;
                        mRxLen = 1;
                        mStat = GET_HEAD_CH_2;
                        break;
                    }
                    // A repeated 5 becomes the first byte, and the state stays the same.
                    if (i == 5) {
                        buffPtr[0] = (byte) i;
                        mRxLen = 1;
                        break;
                    }
                    // The second byte of a control frame must be one that isCtrlChar() accepts.
                    if (!isCtrlChar(i)) {
                        mStat = IDLE;
                        break;
                    }
                    buffPtr[mRxLen++] = (byte) i;
                    mStat = GET_CTRL_CH_3;
                    break;
                case GET_CTRL_CH_3:
                    i = mCommMngr.readByte(charTimeout);
                    if (i == -1) {
                        mStat = IDLE;
                        break;
                    }
                    if (i == 129) {
                        buffPtr[0] = (byte) i;
                        mRxLen = 1;
                        mStat = GET_HEAD_CH_2;
                        break;
                    }
                    if (i == 5) {
                        buffPtr[0] = (byte) i;
                        mRxLen = 1;
                        mStat = GET_CTRL_CH_2;
                        break;
                    }
                    // The third byte must be 64, or, when the second byte is 2, a value
                    // isNackErrCode() accepts; e.g. 5, 2, 65 continues and 5, 6, 65 does not.
                    if (i != 64 && !(buffPtr[1] == 2 && isNackErrCode(i))) {
                        mStat = IDLE;
                        break;
                    }
                    buffPtr[mRxLen++] = (byte) i;
                    mStat = GET_CTRL_BODY;
                    break;
                case GET_CTRL_BODY:
                    i = mCommMngr.readByte(charTimeout);
                    if (i == -1) {
                        mStat = IDLE;
                        break;
                    }
                    buffPtr[mRxLen++] = (byte) i;
                    // Control frames are always 8 bytes; EvalCrc16 over all 8 must give 0,
                    // otherwise the result is RX_CRC_ERR.
                    if (mRxLen == LEN_HEAD) {
                        if (EvalCrc16(buffPtr, LEN_HEAD) != 0) {
                            return RX_CRC_ERR;
                        }
                        // A good frame for another address is dropped and the parse restarts.
                        if (buffPtr[5] == (byte) C) {
                            return RX_NO_ERROR;
                        }
                        mStat = IDLE;
                    }
                    break;
                case GET_HEAD_CH_2:
                    i = mCommMngr.readByte(charTimeout);
                    if (i == -1) {
                        mStat = IDLE;
                        break;
                    }
                    // A header takes any second byte; only the CRC over all 8 bytes checks it.
                    buffPtr[mRxLen++] = (byte) i;
                    mStat = GET_HEAD_BODY;
                    break;
                case GET_HEAD_BODY:
                    i = mCommMngr.readByte(charTimeout);
                    if (i == -1) {
                        mStat = IDLE;
                        break;
                    }
                    buffPtr[mRxLen++] = (byte) i;
                    if (mRxLen == LEN_HEAD) {
                        if (EvalCrc16(buffPtr, LEN_HEAD) != 0) {
                            // frame di testa errato: cerca un frame di controllo al suo interno
                            mStat = scanCtrlMsg(1);
                            // scanCtrlMsg() works on mRxBuff, which is buffPtr in every call here,
                            // and has already moved the recovered bytes to the front and set
                            // mRxLen.
                            if (mStat == -1) {
                                return RX_CRC_ERR;
                            }
                        } else {
                            mStat = GET_CMD_CH_1;
                        }
                    }
                    break;
                case GET_CMD_CH_1:
                    // Expected data length is the 14-bit count in header bytes 1 and 2; e.g. 0x10
                    // and 0x41 give 0x110 = 272.
                    dataLen = getValue(buffPtr[1]) + ((getValue(buffPtr[2]) & 0x3f) << 8);
                    i = mCommMngr.readByte(charTimeout);
                    // se tempo scaduto carattere non ricevuto
                    if (i == -1) {
                        mStat = IDLE;
                        break;
                    }
                    // A start byte where data should begin drops the header and starts a new frame
                    // from this byte.
                    if (i == 129) {
                        buffPtr[0] = (byte) i;
                        mRxLen = 1;
                        mStat = GET_HEAD_CH_2;
                        break;
                    }
                    if (i == 5) {
                        buffPtr[0] = (byte) i;
                        mRxLen = 1;
                        mStat = GET_CTRL_CH_2;
                        break;
                    }
                    // The data block's first byte must be 119, 136 or 153; any other value drops
                    // the header.
                    if (i == 119 || i == 136 || i == 153) {
                        buffPtr[mRxLen++] = (byte) i;
                        mStat = GET_CMD_BODY;
                    } else {
                        mStat = IDLE;
                    }
                    // The scan for an embedded header restarts with each block; the control-frame
                    // scan keeps its own state.
                    countRun = 0;
                    headFound = false;
                    break;
                case GET_CMD_BODY:
                    i = mCommMngr.readByte(charTimeout);
                    if (i == -1) {
                        mStat = IDLE;
                        break;
                    }
                    // Each byte is stored first and then fed to two scanners, one for an embedded
                    // control frame and one for a new header, so a frame that cuts into a data
                    // block is still caught.
                    pos = mRxLen;
                    buffPtr[pos] = (byte) i;
                    // ricerca di un frame di controllo all'interno del blocco dati
                    switch (ctrlCh) {
                        // count tracks the bytes of a candidate control frame that begins with 5,
                        // and at 8 its CRC and address are tested.
                        case NO_CONTROL:
                            if (buffPtr[pos] == 5) {
                                count = 1;
                                ctrlCh = CTRL_CH_2;
                            } else {
                                count = 0;
                            }
                            break;
                        case CTRL_CH_2:
                            if (isCtrlChar(buffPtr[pos])) {
                                count++;
                                count = (byte) count;
                                ctrlCh = CTRL_CH_3;
                            } else {
                                ctrlCh = NO_CONTROL;
                            }
                            break;
                        case CTRL_CH_3:
                            // pos - 1 is the candidate's second byte, which decides whether a NAK
                            // code is allowed.
                            if (buffPtr[pos] == 64 || (buffPtr[pos - 1] == 2 && isNackErrCode(buffPtr[pos]))) {
                                count++;
                                count = (byte) count;
                                ctrlCh = IS_CONTROL;
                            } else {
                                ctrlCh = NO_CONTROL;
                            }
                            break;
                        case IS_CONTROL:
                            count++;
                            count = (byte) count;
                            if (count == LEN_HEAD) {
                                // Copies the last 8 bytes; byte 5 of that slice is at pos - 2 and
                                // is checked against the address.
                                System.arraycopy(buffPtr, pos - (LEN_HEAD - 1), buff, 0, LEN_HEAD);
                                if (EvalCrc16(buff, LEN_HEAD) == 0 && buffPtr[pos - 2] == (byte) C) {
                                    // A valid embedded control frame replaces the buffer contents
                                    // and is returned in place of the unfinished data block.
                                    System.arraycopy(buff, 0, buffPtr, 0, LEN_HEAD);
                                    mRxLen = LEN_HEAD;
                                    return RX_NO_ERROR;
                                }
                                ctrlCh = NO_CONTROL;
                            }
                            break;
                    }
                    // ricerca di un nuovo frame di testa all'interno del blocco dati
                    if (getValue(buffPtr[mRxLen]) == 129 && !headFound) {
                        countRun = 0;
                        headFound = true;
                    }
                    mRxLen++;
                    // Eight bytes after the candidate its CRC is tested, and a hit makes it the
                    // new header, dropping the data gathered so far.
                    if (headFound && ++countRun == LEN_HEAD) {
                        System.arraycopy(buffPtr, mRxLen - LEN_HEAD, buff, 0, LEN_HEAD);
                        if (EvalCrc16(buff, LEN_HEAD) == 0) {
                            System.arraycopy(buff, 0, buffPtr, 0, LEN_HEAD);
                            mRxLen = LEN_HEAD;
                            mStat = GET_CMD_CH_1;
                            break;
                        }
                        // On a miss, continues from the next 129 among the last 7 bytes; e.g. one
                        // 3 bytes back sets countRun to 3, and if none is found the scan waits for
                        // a new 129.
                        for (i = mRxLen - (LEN_HEAD - 1); i < mRxLen; i++) {
                            if (getValue(buffPtr[i]) == 129) {
                                countRun = mRxLen - i;
                                break;
                            }
                        }
                        if (i == mRxLen) {
                            headFound = false;
                        }
                    }
                    // A full block is 8 header bytes, dataLen data bytes and 2 CRC bytes, e.g.
                    // dataLen 272 ends at mRxLen 282; the CRC runs over the data and CRC bytes
                    // only.
                    if (mRxLen == dataLen + LEN_HEAD + LEN_CRC16) {
                        System.arraycopy(buffPtr, LEN_HEAD, buff, 0, dataLen + LEN_CRC16);
                        if (EvalCrc16(buff, dataLen + LEN_CRC16) != 0) {
                            return RX_CRC_ERR;
                        }
                        // A frame for another address is dropped and the parser waits for the next
                        // start byte.
                        if (buffPtr[5] == C) {
                            return RX_NO_ERROR;
                        }
                        mStat = IDLE;
                    }
                    break;
            }
        }
        return RX_CRC_ERR;
    }

    /**
     * Decodifica il tipo di modalita' contatori messaggio utilizzata dal
     * lettore, rilevandola dal primo messaggio ricevuto.
     *
     * @return  modalita' contatori messaggi: CNT_MODE_STD = standard Datamaster,
     *          CNT_MODE_FAGE = protocollo Fagemaster
     */
    private int DecodeCounterMode() {
        // Once fixed, the mode is returned as is and byte 3 is no longer looked at.
        if (mCntMode != CNT_MODE_AUTO) {
            return mCntMode;
        }
        // Byte 3 of the first frame checked decides: 2 selects FAGE mode and also advances mRxCnt
        // once at that moment, and any other value selects STD mode.
        if (mRxBuff[3] == 2) {
            // protocollo Fagemaster
            mRxCnt = increaseAsUByte(mRxCnt);
            mCntMode = CNT_MODE_FAGE;
        } else {
            // protocollo Datamaster
            mCntMode = CNT_MODE_STD;
        }
        return mCntMode;
    }

    /**
     * Testa ricezione ACK con risposta corretta
     *
     * @return  boolean
     */
    private boolean checkAckCounter() {
        // An ACK must echo mTxCnt in byte 3 in both modes.
        if (isAck(mRxBuff)) {
            return getValue(mRxBuff[3]) == mTxCnt;
        }
        // A direct reply in FAGE mode must carry mTxCnt + 1 masked to 8 bits, e.g. 255 expects 0;
        // in STD mode it must carry mTxCnt.
        if (DecodeCounterMode() == CNT_MODE_FAGE) {
            return getValue(mRxBuff[3]) == getValue((mTxCnt + 1));
        }
        return getValue(mRxBuff[3]) == mTxCnt;
    }

    /**
     * Testa ricezione risposta con contatori corretti
     *
     * @return  boolean
     * @param C     true se la risposta e' un blocco di dati (verifica anche mNumBlock)
     */
    private boolean checkMsgCounters(boolean C) {
        if (DecodeCounterMode() == CNT_MODE_FAGE) {
            // protocollo Fagemaster con contatore del verificatore pari al
            // contatore di trasmissione!
            if (getValue(mRxBuff[3]) != mTxCnt) {
                return false;
            }
            // For replies that are not data, byte 4 must equal mRxCnt.
            if (!C) {
                return getValue(mRxBuff[4]) == mRxCnt;
            }
            // For data, matching counters and block number mean a new block; both one behind mean
            // the previous block was sent again, e.g. with mRxCnt 6 and mNumBlock 4 the pair (5,
            // 3) is a repeat.
            if (getValue(mRxBuff[4]) == mRxCnt && mNumBlock == getValue(mRxBuff[9])) {
                mPrevBlock = false;
                return true;
            }
            if ((getValue(mRxBuff[4]) + 1) == mRxCnt && mNumBlock == getValue(mRxBuff[9]) + 1) {
                mPrevBlock = true;
                return true;
            }
            return false;
        }
        // standard Datamaster
        if (getValue(mRxBuff[3]) != getValue(mTxCnt - 1)) {
            return false;
        }
        if (!C) {
            // Byte 4 must be the next incoming number, mRxCnt + 1 masked, e.g. 255 expects 0.
            return getValue(mRxBuff[4]) == getValue((mRxCnt + 1));
        }
        // A new block also needs byte 9 to equal mNumBlock.
        if ((getValue(mRxBuff[4]) == getValue((mRxCnt + 1))) && mNumBlock == getValue(mRxBuff[9])) {
            mPrevBlock = false;
            return true;
        } else if (getValue(mRxBuff[4]) == mRxCnt && mNumBlock == increaseAsUByte(getValue(mRxBuff[9]))) {
            mPrevBlock = true;
            return true;
        }
        return false;
    }

    /**
     * generazione messaggio ACK
     *
     */
    private void ackMsg() {
        // STD mode advances mRxCnt before building the ACK, so the ACK carries the new number;
        // FAGE mode sends the current number and advances it afterwards.
        if (mCntMode == CNT_MODE_STD) {
            mRxCnt = increaseAsUByte(mRxCnt);
        }
        mTxLen = makeAck(mTxBuff, mRxCnt, ADDRESS);
        mCommMngr.writeBuff(mTxBuff, mTxLen);
        if (mCntMode == CNT_MODE_FAGE) {
            mRxCnt = increaseAsUByte(mRxCnt);
        }
    }

    /**
     * generazione messaggio NACK
     *
     * @param C codice di errore
     */
    private void nackMsg(int C) {
        // The NAK carries the error code and the current mRxCnt, and no counter changes, so the
        // reader's resend is checked against the same numbers.
        mTxLen = makeNack(mTxBuff, C, mRxCnt, ADDRESS);
        mCommMngr.writeBuff(mTxBuff, mTxLen);
    }

    /**
     * Ricerca un frame di controllo all'interno di un frame di testa
     * ricevuto con errore di CRC, per non perderlo.
     *
     * @param F indice di partenza della ricerca
     * @return  nuovo stato di ricezione, -1 se nessun frame di controllo trovato
     */
    private byte scanCtrlMsg(int F) {
        // Copies the bytes received so far into a 32-byte local array, so mRxBuff can be rewritten
        // during the scan.
        byte buff[] = new byte[TX_BUFF_SIZE >> 4];
        System.arraycopy(mRxBuff, 0, buff, 0, mRxLen);
        int size;
        // The caller passes F = 1, so the header's own start byte is skipped.
        for (; F < mRxLen; F++) {
            if (buff[F] != 5) {
                continue;
            }
            // caratteri ricevuti dopo l'inizio del frame di controllo
            size = mRxLen - F - 1;
            // When the 5 is the last byte received, the parse resumes by waiting for the control
            // frame's second byte.
            if (size == 0) {
                mRxLen = 1;
                mRxBuff[0] = 5;
                return GET_CTRL_CH_2;
            }
            if (size == 1) {
                // With one byte after it, the parse resumes only if that byte is a valid second
                // byte; otherwise the search goes on.
                if (isCtrlChar(buff[F + 1])) {
                    mRxBuff[0] = 5;
                    mRxBuff[1] = buff[F + 1];
                    mRxLen = 2;
                    return GET_CTRL_CH_3;
                }
            } else if (size >= 2) {
                // With two or more bytes after it, the first two must pass the control checks;
                // then all trailing bytes are kept and GET_CTRL_BODY completes the frame to 8,
                // e.g. a 5 at index 3 keeps 5 bytes.
                if (isCtrlChar(buff[F + 1]) && (buff[F + 2] == 64)) {
                    mRxLen = size + 1;
                    System.arraycopy(buff, F, mRxBuff, 0, mRxLen);
                    return GET_CTRL_BODY;
                } else if ((buff[F + 1] == 2) && (isNackErrCode(buff[F + 2]))) {
                    mRxLen = size + 1;
                    System.arraycopy(buff, F, mRxBuff, 0, mRxLen);
                    return GET_CTRL_BODY;
                }
            }
        }
        // No usable start byte, so readFrame() returns RX_CRC_ERR.
        return -1;
    }

    /**
     * Reads a byte as unsigned, e.g. (byte) 0x81 gives 129.
     */
    private int getValue(byte b) {
        return b & 0xff;
    }

    /**
     * Keeps the low 8 bits of counter arithmetic, e.g. 256 gives 0 and -1 gives 255.
     */
    private int getValue(int i) {
        return i & 0xff;
    }

    /**
     * Counter step that wraps 255 to 0, e.g. 254 gives 255 and 255 gives 0.
     */
    private int increaseAsUByte(int i) {
        return i == 255 ? 0 : i + 1;
    }

    /**
     * Values accepted as the second byte of a control frame, both in readFrame() and in
     * scanCtrlMsg().
     */
    private boolean isCtrlChar(int i) {
        return i == 6 || i == 7 || i == 1 || i == 2;
    }

    /**
     * Values accepted as the third byte of a control frame whose second byte is 2.
     */
    private boolean isNackErrCode(int i) {
        return i == 64 || i == 65 || i == 66 || i == 67 || i == 72 || i == 73 || i == 80 || i == 81;
    }

}
