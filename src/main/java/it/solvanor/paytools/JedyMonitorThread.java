/*
 * Runs a background loop that drives a coin-handling device through JedyMonitorManager as a small
 * state machine. It first reads the product and revision, then runs one SD_128 step, then
 * alternates between polling and idle coin waiting. Other threads request a sensor read, an offset
 * read, a coin-channel read or an F5 test by setting status flags. The loop takes these up only
 * when no multi-step request is in progress, stores the results in fields exposed by getters, and
 * posts each outcome as a title/message pair to the attached Handler. setCancelRequest ends the
 * loop, after which the manager's exit runs and getRunning turns false.
 */
package it.solvanor.paytools;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import it.solvanor.library.CoinChannelCfg;
import it.solvanor.library.CoinData;
import it.solvanor.library.JedyMonitorException;
import it.solvanor.library.JedyMonitorManager;
import it.solvanor.library.ProductTools;
import it.solvanor.library.SensorData;
import it.solvanor.library.Timer;

import java.util.ArrayList;

public class JedyMonitorThread extends Thread {

    private JedyMonitorManager mJMngr;

    /**
     * True from the start of run until the device manager has been closed after the loop ends.
     */
    private boolean mRunning;

    private Handler mHandler = null;
    /**
     * Volatile so the loop on this thread sees the flag written by the caller's thread.
     */
    private volatile boolean mCancelRequest;

    /**
     * Results kept for the getters: channel configs from a coin read, the last coin seen, the
     * sensor list and the offset list.
     */
    private ArrayList<CoinChannelCfg>   mCoinChCfg;
    private CoinData mCoinData;
    private ArrayList<SensorData>       mSensorData;
    private ArrayList<Integer>          mOffsData;
    /**
     * Stay -1 until a successful VO step stores them; the Eagle and GF8900 test routines store mF4
     * and mF5 multiplied by 1000 or 100.
     */
    private float           mF4;
    private float           mF5;
    private float           mF5B;

    /**
     * Per-request status, one of the COMMAND_* values; only read-coin and F5 test ever reach
     * IN_PROGRESS, which blocks new requests.
     */
    private int         mSensValStatus;
    private int         mVOStatus;
    private int         mReadCoinStatus;
    private int         mTestF5Status;

    /**
     * States of the loop's command switch.
     */
    private static final int DUMMY  = 0;
    private static final int POLL   = 1;
    private static final int SD_128 = 2;
    private static final int VR     = 3;

// gestione lettura monete
    private static final int READ_COIN      = 4;

// richiesta SENS_VAL
    private static final int SENS_VAL       = 5;
// richiesta VO
    private static final int VO             = 6;

// test F5
    private static final int TEST_F5        = 7;

    /**
     * Request lifecycle: a setter sets REQUEST, the loop may set IN_PROGRESS, and the loop or
     * endTestF5 returns it to UNUSED.
     */
    private static final int COMMAND_UNUSED         = 0;
    private static final int COMMAND_REQUEST        = 1;
    private static final int COMMAND_IN_PROGRESS    = 2;

    public boolean getRunning() {
        return mRunning;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setCancelRequest() {
        mCancelRequest = true;
    }

    public CoinData getCoinData() {
        return mCoinData;
    }

    public ArrayList<CoinChannelCfg> getCoinChCfg() {
        return mCoinChCfg;
    }

    public ArrayList<SensorData> getSensorData() { return mSensorData; }

    public ArrayList<Integer> getOffsData() { return mOffsData; }

    public float getF4() {
        return mF4;
    }

    public float getF5() {
        return mF5;
    }

    public float getF5B() {
        return mF5B;
    }


    public void setSensValRequest() {
        mSensValStatus = COMMAND_REQUEST;
    }

    public void setVORequest() {
        mVOStatus = COMMAND_REQUEST;
    }

    public void setReadCoinRequest() {
        mReadCoinStatus = COMMAND_REQUEST;
    }

    public void setTestF5Request() { mTestF5Status = COMMAND_REQUEST; }

    /**
     * After the test step the loop goes back to DUMMY but leaves the status IN_PROGRESS; this
     * call, or a received coin, releases the block on new requests.
     */
    public void endTestF5() { mTestF5Status = COMMAND_UNUSED; }

    /**
     * Uses the app's shared communication manager; in USB mode it adds an inter-byte delay of 20
     * to each exchange.
     */
    public JedyMonitorThread() {

        mJMngr = new JedyMonitorManager(PaytoolsApp.mPayCommMngr.mCommMngr, null);
        if (PaytoolsApp.usbMode())
            mJMngr.setInterByteDelay(20);

        mCoinChCfg      = new ArrayList<>();
        mSensorData     = new ArrayList<>();
        mOffsData       = new ArrayList<>();
        // -1 means "not read yet", the same value JedyMonitorThreadManager returns when no thread
        // exists.
        mF4             = -1;
        mF5             = -1;
        mF5B            = -1;
        mCoinData       = null;

        mSensValStatus  = COMMAND_UNUSED;
        mVOStatus       = COMMAND_UNUSED;
        mReadCoinStatus = COMMAND_UNUSED;
        mTestF5Status  = COMMAND_UNUSED;
    }

    @Override public void run() {

        mRunning = true;

// impostato dopo un poll fallito: rilegge la versione alla prossima risposta
        boolean poll                  = false;
        // 1-based index of the next channel to read; reset to 1 on each read-coin request.
        int     coinChannel           = 0;
        // Starts at VR so the product code is known before any test selects its routine by
        // getProduct.
        int     command               = VR;
        // Allows exactly one retry of a failing channel before the whole read is aborted.
        boolean repeatCoinChannel     = false;
        Timer   dlyTmp      = new Timer();

        // In DUMMY, expiry of this timer triggers the next poll; it is rearmed at 2000 after
        // activity and at 5000 after a failed poll.
        dlyTmp.start(2000);

        while (!Thread.currentThread().isInterrupted() && !mCancelRequest) {

            // While the link is not valid, the loop skips all work and checks again straight away.
            if (!PaytoolsApp.mPayCommMngr.mCommMngr.isValid())
                continue;

// richieste di comandi dall'esterno
            if (!commandInProgress()) {
                // Each later check overwrites command, so with several pending requests TEST_F5
                // wins over READ_COIN, then VO, then SENS_VAL; an overridden SENS_VAL or VO
                // request keeps REQUEST status for a later pass.
                if (mSensValStatus == COMMAND_REQUEST) command = SENS_VAL;
                if (mVOStatus == COMMAND_REQUEST) command = VO;
                if (mReadCoinStatus == COMMAND_REQUEST) {
                    notifyMessage("READ_COINS", "START");
                    mReadCoinStatus = COMMAND_IN_PROGRESS;
                    command = READ_COIN;
                    // Drops the previous configs because channels are appended again from channel
                    // 1.
                    mCoinChCfg.clear();
                    coinChannel = 1;
                }
                if (mTestF5Status == COMMAND_REQUEST) {
                    mTestF5Status = COMMAND_IN_PROGRESS;
                    command = TEST_F5;
                }
            }

            try {

                // Stays "ERR" unless the test step below succeeds.
                String result = "ERR";
                switch (command) {

                    // Picks the test routine by the product code from the last VR; any other code
                    // leaves testOk false and reports ERR.
                    case TEST_F5 :
                        boolean testOk = false;

                        if (mJMngr.getProduct() == 'I'
                            || mJMngr.getProduct() == 'J')
                            testOk = mJMngr.FA();

                        if (mJMngr.getProduct() == 'x'
                            || mJMngr.getProduct() == 'q'
                            || mJMngr.getProduct() == 'e'
                            || mJMngr.getProduct() == 's')
                            testOk = testF5Eagle();

                        if (mJMngr.getProduct() == 'g')
                            testOk = testF5GF8900();

                        if (mJMngr.getProduct() == 'i')
                            testOk = testF5JF8400();

                        if (mJMngr.getProduct() == 'C')
                            testOk = mJMngr.VS();

                        if (testOk)
                            result = "READY";

                        notifyMessage("TEST_F5", result);
                        command = DUMMY;
                 break;

                    case READ_COIN      :

                        // On a first failure the flag is set and command stays READ_COIN, so the
                        // same channel is read again on the next pass; a second failure in a row
                        // aborts with ERR.
                        if (!mJMngr.readCoinChannel(coinChannel)) {
                            if (!repeatCoinChannel) {
                                repeatCoinChannel = true;
                                break;
                            }
                            notifyMessage("READ_COINS", "ERR");
                            mReadCoinStatus = COMMAND_UNUSED;
                            command         = DUMMY;
                            repeatCoinChannel = false;
                            break;
                        }
                        repeatCoinChannel = false;
                        mCoinChCfg.add(new CoinChannelCfg(mJMngr.getCoinChCfg()));
                        // Example: if getNumOfChannel returns 6, channels 1 to 6 are read,
                        // coinChannel reaches 7 after the sixth, and END is reported.
                        if (++coinChannel > ProductTools.getNumOfChannel(mJMngr.getProduct())) {
                            notifyMessage("READ_COINS", "END");
                            mReadCoinStatus = COMMAND_UNUSED;
                            command         = DUMMY;
                        }
                        break;

                    case SENS_VAL       :
                        if (mJMngr.readSensors()) {
                            // Replaces the list reference with the manager's list rather than
                            // filling the existing one.
                            mSensorData = mJMngr.getSensorData();
                            notifyMessage("SENS_VAL", "END");
                        } else
                            notifyMessage("SENS_VAL", "ERR");
                        mSensValStatus = COMMAND_UNUSED;
                        command = DUMMY;
                        break;

                    case VO :
                        if (mJMngr.VO()) {
                            mOffsData   = mJMngr.getOffsData();
                            mF4         = mJMngr.getF4();
                            mF5         = mJMngr.getF5();
                            mF5B        = mJMngr.getF5B();
                            notifyMessage("OFFS_VAL", "END");
                        } else
                            notifyMessage("OFFS_VAL", "ERR");
                        mVOStatus = COMMAND_UNUSED;
                        command = DUMMY;
                        break;

                    case VR :
                        // On failure, polling continues; on success, the product and revision are
                        // posted tab-separated and SD_128 runs next. The poll flag is cleared
                        // either way.
                        if (!mJMngr.VR()) {
                            notifyMessage("VR", "ERR");
                            command = POLL;
                        } else {
                            notifyMessage("VR", String.format("%c\t%s", mJMngr.getProduct(), mJMngr.getRevision()));
                            command = SD_128;
                        }
                        poll = false;
                        break;

                    case SD_128 :
                        // Tries SD_128 at most twice, ignores the second result and moves on to
                        // polling.
                        if (!mJMngr.SD_128())
                            mJMngr.SD_128();
                        command = POLL;
                        break;

                    // Idle state: waits for a coin and switches to POLL once the timer expires; a
                    // coin rearms the timer and releases a pending F5 test block.
                    case DUMMY  :
                        if (dlyTmp.expired())
                            command = POLL;

                        if (mJMngr.waitCoin()) {
                            mCoinData = mJMngr.getReadCoinData();
                            notifyMessage("COIN", "");
                            dlyTmp.start(2000);
                            mTestF5Status = COMMAND_UNUSED;
                        }
                        break;

                    case POLL   :

                        // pollAndWaitCoin yields -1 for failure, 0 for no coin and 1 for a coin.
                        // Any other value repeats the poll, because continue here restarts the
                        // while loop without changing command.
                        int res = mJMngr.pollAndWaitCoin();
                        switch (res) {

                            default :
                                continue;

                            case -1 :
                                // Waits 5000 in DUMMY before the next poll and sets poll so that
                                // the next successful poll re-reads the version.
                                dlyTmp.start(5000);
                                notifyMessage("poll", "ERR");
                                command = DUMMY;
                                poll    = true;
                                continue;

                            case 0  :
                                dlyTmp.start(2000);
                                if (poll)
                                    command = VR;
                                else
                                    command = DUMMY;
                                notifyMessage("poll", "OK");
                                break;

                            case 1  :
                                mCoinData = mJMngr.getReadCoinData();
                                notifyMessage("COIN", "");
                                dlyTmp.start(2000);
                                mTestF5Status = COMMAND_UNUSED;
                                if (poll)
                                    command = VR;
                                else
                                    command = DUMMY;
                                break;

                        }
                        break;

                }
            } catch (JedyMonitorException e) {
                // A device exception aborts a read-coin sequence or an F5 test with ERR; in every
                // case the loop falls back to polling.
                if (command == READ_COIN) {
                    notifyMessage("READ_COINS", "ERR");
                    mReadCoinStatus = COMMAND_UNUSED;
                    repeatCoinChannel = false;
                }
                if (command == TEST_F5)
                    notifyMessage("TEST_F5", "ERR");
                command = POLL;
            }
        }

        try {
            // The exception is ignored so that mRunning is still cleared below.
            mJMngr.exit();
        } catch (JedyMonitorException e) {}

        mRunning = false;

    }

    /**
     * Runs sensVal, VO and FA in order; it returns false at the first failure or exception. Values
     * stored by earlier steps remain even if a later step fails. mF4 and mF5 are stored times
     * 1000.
     */
    private boolean testF5Eagle() {

        boolean result = false;

        try {
            if (!mJMngr.sensVal())
                return false;

            mSensorData = mJMngr.getSensorData();

            if (!mJMngr.VO())
                return false;

            mOffsData   = mJMngr.getOffsData();
            mF4         = mJMngr.getF4() * 1000f;
            mF5         = mJMngr.getF5() * 1000f;

            if (!mJMngr.FA())
                return false;

            result = true;
        } catch (JedyMonitorException e) {
        }

        return result;

    }

    /**
     * Runs FA, then VO, storing mF4 and mF5 times 100; false on the first failure or on an
     * exception.
     */
    private boolean testF5GF8900() {

        boolean result = false;

        try {
            if (!mJMngr.FA())
                return false;

            if (!mJMngr.VO())
                return false;

            mOffsData   = mJMngr.getOffsData();
            mF4         = mJMngr.getF4() * 100f;
            mF5         = mJMngr.getF5() * 100f;

            result = true;
        } catch (JedyMonitorException e) {}

        return result;

    }

    /**
     * Runs tst1, then VO, storing mF5 and mF5B unscaled and leaving mF4 unchanged.
     */
    private boolean testF5JF8400() {

        boolean result = false;

        try {
            if (!mJMngr.tst1())
                return false;

            if (!mJMngr.VO())
                return false;

            mOffsData   = mJMngr.getOffsData();
            mF5         = mJMngr.getF5();
            mF5B        = mJMngr.getF5B();

            result = true;
        } catch (JedyMonitorException e) {}

        return result;

    }

    /**
     * Sends a single-entry Bundle keyed by title, for example "READ_COINS" mapped to "END";
     * messages are dropped while no handler is attached.
     */
    private void notifyMessage(String title, String message) {

        if (mHandler == null)
            return;

        Message msg = mHandler.obtainMessage();
        Bundle  bundle = new Bundle();
        bundle.putString(title, message);
        msg.setData(bundle);
        mHandler.sendMessage(msg);

    }

    /**
     * Only read-coin and F5 test have a multi-pass in-progress state that must not be interrupted
     * by new requests.
     */
    private boolean commandInProgress() {

        return  (mReadCoinStatus == COMMAND_IN_PROGRESS
                || mTestF5Status == COMMAND_IN_PROGRESS);

    }

}
