/*
 * Runs a progress dialog while a background task prepares a device over the shared
 * PaytoolsApp.mPayCommMngr link and reads its product and revision. onCreate starts the task at
 * once: it opens the link at 2400 baud and sends mConf through a DDCMP session, then reopens at
 * 38400, checks monitor mode and asks for the version. The task stores its integer code in mResult
 * and dismisses the dialog. onDismiss then passes the code, its description, product and revision
 * to the target MainFragment, or to the listener when there is no target. Back press only sets a
 * cancel flag, which the task checks between steps.
 */
package it.solvanor.paytools;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import it.solvanor.library.ConfFile;
import it.solvanor.library.DdcmpException;
import it.solvanor.library.DdcmpManager;
import it.solvanor.library.JedyMonitorException;
import it.solvanor.library.JedyMonitorManager;
import it.solvanor.library.VarDef;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class InitJedyMonDialogFragment extends DialogFragment {

    public static final String mTAG = "InitJedyMonDialogFragment";
    private ProgressDialog mDlg;
    /**
     * Created and started in onCreate; the dialog's back-press handler reaches it to request
     * cancellation.
     */
    private btAsyncTask mTask;
    private String mBTDeviceName;
    /**
     * Set only in onPostExecute, just before the dialog is dismissed, so onDismiss and getErrDescr
     * read the task's final code.
     */
    private Integer mResult;
    private char mProduct;
    private String mRevision;
    /**
     * Copied from PaytoolsApp.mSystemPw and passed to way() in phase 3 of writeLoop; a rejection
     * there ends as code 13.
     */
    private int mSecurityCode;
    private ConfFile mConf;
    private
    String openCommStr, initLinkStr, sendDataStr;
    /**
     * Bytes that did not fit into the previous packed block; getData sends them first on its next
     * call, so this list carries data between calls.
     */
    private ArrayList<Byte> mDataForNextSend;

    private OnCompleteListener mListener = null;

    /**
     * The device name goes into the arguments under "DEVICENAME", which onCreate reads back.
     */
    public static InitJedyMonDialogFragment newInstance(String BTDeviceName){
        InitJedyMonDialogFragment dialog = new InitJedyMonDialogFragment();

        Bundle args = new Bundle();
        args.putString("DEVICENAME", BTDeviceName);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * The listener is used only when no target fragment is set; see onDismiss.
     */
    public void setOnCompleteListener(OnCompleteListener var){
        mListener = var;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mBTDeviceName = args.getString("DEVICENAME");
        }
        // Taken from the app-wide password when the fragment is created, not when it is used.
        mSecurityCode = PaytoolsApp.mSystemPw;
        mDataForNextSend = new ArrayList<>();

        setCancelable(true);
        // Retaining the instance keeps the fragment and its running task across activity
        // recreation; onDestroyView relies on this flag.
        this.setRetainInstance(true);

        mConf = new ConfFile(getActivity());
        // Builds the configuration the task sends: variable RG31 with the settings given here. It
        // must be added before the task starts, because writeLoop writes mConf into the send file.
        VarDef tmpVar = new VarDef("RG31", 1, true, true, (byte) 1, (byte) 1, false);
        tmpVar.addValues(1, "1", 0, 1, true);
        mConf.add(tmpVar);

        // The task starts before the dialog exists, which is why progress and completion callbacks
        // check getDialog() for null.
        mTask = new btAsyncTask();
        mTask.execute();

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The first progress message depends on whether the app runs over USB or Bluetooth.
        openCommStr = getString(PaytoolsApp.usbMode() ? R.string.usb_opening : R.string.bt_opening);
        initLinkStr = getString(R.string.init_link);
        sendDataStr = getString(R.string.sending_data);
        // Back press is overridden so it only asks the task to stop; the dialog closes later, when
        // onPostExecute dismisses it with the code the task returns.
        mDlg = new ProgressDialog(getActivity(), this.getTheme()) {
            @Override
            public void onBackPressed() {
                mTask.setmCancel();
            }
        };

        mDlg.setTitle(getString(R.string.comm_in_progress));
        mDlg.setMessage("");
        // The bar is indeterminate and hides its number and percent formats, so the step numbers
        // published by the task do not show as a count.
        mDlg.setIndeterminate(true);
        mDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDlg.setCanceledOnTouchOutside(false);
        mDlg.setProgressNumberFormat(null);
        mDlg.setProgressPercentFormat(null);

        return mDlg;
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed, and onDismiss from firing, when the view is destroyed for a configuration
        // change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Result delivery goes to the target fragment first; the listener is called only when
        // there is no target.
        MainFragment target = (MainFragment) getTargetFragment();
        if (target != null)
            target.callBackInitJedyMonDlg(mResult, getErrDescr(), mProduct, mRevision);
        else if(mListener != null)
            mListener.onComplete(mResult, getErrDescr(), mProduct, mRevision);
        super.onDismiss(dialog);
    }
    /*****
    Returns a string describing the return value of the operation.
    @return - a string that describes the reason for the error.
    *****/
    public String getErrDescr(){
        String errorDescr = "";
        // Without an attached activity no resources can be read, so an empty description is
        // returned.
        if (getActivity() == null) return errorDescr;

        // Codes come from the task: 0 success, 1 cancelled, 5 missing device or open error, 6 port
        // setup, 10 link init, 12 reject, 13 password, 15 and 18 send file errors. Any code not
        // listed, such as 11 from a failed version read, falls to the generic communication error.
        switch (mResult){
            case 0:
                errorDescr = getResources().getString(R.string.config_success);
                break;
            case 1:
                errorDescr = getResources().getString(R.string.oper_cancelled);
                break;
            case 13:
                errorDescr = getResources().getString(R.string.pw_err);
                break;
            case 12:
                errorDescr = getResources().getString(R.string.rejected_err);
                break;
            case 19:
                errorDescr = getString(R.string.product_error);
                break;
            case 14:
                errorDescr = getString(R.string.open_file_error);
                break;
            case 16:
                errorDescr = getString(R.string.close_file_error);
                break;
            case 15:
                errorDescr = getString(R.string.write_file_error);
                break;
            case 18:
                errorDescr = getString(R.string.read_file_error);
                break;
            case 17:
                errorDescr = getString(R.string.badconfig_error);
                break;
            case 20:
                errorDescr = getString(R.string.operation_nd);
                break;
            case 6:
                errorDescr = getResources().getString(R.string.com_set_err);
                break;
            case 7:
                errorDescr = getResources().getString(R.string.bt_close_err);
                break;
            case 5:
                errorDescr = getResources().getString(R.string.bt_open_err);
                break;
            case 10:
                errorDescr = getResources().getString(R.string.init_link_err);
                break;
            default:
                errorDescr = getResources().getString(R.string.communication_err);
                break;
        }

        return errorDescr;
    }
    /*****
    AsyncTask class to execute the data transmission
    *****/
    private class btAsyncTask  extends AsyncTask<String, String, Integer> {

        /**
         * Created in sendCfg, so it stays null until the DDCMP phase begins; both cancel paths
         * check for null.
         */
        private DdcmpManager mDdcmpManager = null;
        /**
         * Written on the UI thread by setmCancel and read on the worker thread, hence volatile.
         */
        private volatile boolean mCancel = false;

        private void setmCancel(){
            mCancel = true;
            if (mDdcmpManager != null) mDdcmpManager.setmCancelRequest();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            int monitorModeResult, result;
            JedyMonitorManager jdMonitorManager;
            // In Bluetooth mode a device name is needed; without one the task ends at once with 5,
            // the open error.
            if (!PaytoolsApp.usbMode() && mBTDeviceName == null) return 5;

            this.publishProgress("1", openCommStr);

            // A failure here is not final. After reopening at 38400, testMode can still turn it
            // into success. For example, setMonitorMode returns 10, the second testMode passes,
            // and result becomes 0.
            monitorModeResult = setMonitorMode();
            // Cancellation is checked here only once; later steps run to completion.
            if (mCancel) {
                PaytoolsApp.mPayCommMngr.close();
                return 1;
            }

            // Reopens the link at 38400 baud with the same other parameters used at 2400 in
            // setMonitorMode.
            result = PaytoolsApp.mPayCommMngr.open(mBTDeviceName, 38400, 78, 8, 1);
            if (result != 0) {
                PaytoolsApp.mPayCommMngr.close();
                return result;
            }

            jdMonitorManager = new JedyMonitorManager(PaytoolsApp.mPayCommMngr.mCommMngr, null);
            if (monitorModeResult != 0){
                // The monitor mode test is tried up to two times
                boolean modeOk = jdMonitorManager.testMode();
                if (!modeOk) modeOk = jdMonitorManager.testMode();
                result = modeOk ? 0 : monitorModeResult;
            }
            else result = monitorModeResult;
            if( result != 0){
                PaytoolsApp.mPayCommMngr.close();
                return result;
            }

            try {
                // A false answer and an exception both map to 11, which getErrDescr shows as the
                // generic communication error.
                if(!jdMonitorManager.VR()) {
                    PaytoolsApp.mPayCommMngr.close();
                    return 11;
                }
                mProduct = jdMonitorManager.getProduct();
                mRevision = jdMonitorManager.getRevision();
            } catch (JedyMonitorException e) {
                PaytoolsApp.mPayCommMngr.close();
                return 11;
            }

            // On success the communication manager is left open.
            return result;
        }

        private int setMonitorMode(){
            int result = PaytoolsApp.mPayCommMngr.open(mBTDeviceName, 2400, 78, 8, 1);
            if (result != 0){
                return result;
            }

            result = sendCfg();

            if (result != 0){
                return result;
            }

            // The link is closed only on success, so the reopen at 38400 in doInBackground starts
            // from a closed port.
            PaytoolsApp.mPayCommMngr.close();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer btScanResult) {
            super.onPostExecute(btScanResult);
            // If the dialog no longer exists, mResult is not set and nothing is dismissed.
            if (getDialog() == null) return;
            mResult = btScanResult;
            getDialog().dismiss();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // values[0] is the step number, values[1] the message text; the number is parsed
            // before the dialog check.
            Integer prog = Integer.valueOf(values[0]);
            if (getDialog() == null) return;  //per evitare eccezioni a video
            mDlg.setProgress(prog);
            mDlg.setMessage(values[1]);
        }

        @Override
        protected void onCancelled() {
            if (mDdcmpManager != null) mDdcmpManager.setmCancelRequest();
        }

        /*****
        Managing the cycle of sending Ddcmp data
        @return - the result code of the operation
        ******/
        private int writeLoop(){
            int result = 0;
            int endLoop;
            // blInputSize starts at 65 and drops to 64 once if the device refuses 65; it also
            // picks the mode getData uses.
            int i, blInputSize = 65, blockCount, retrWay, retrReject, retrOpen, retrWbuffer;
            BufferedReader currentBRLine = null;
            int mPhase;
            byte[] byteBlock;

            File tmpFile = new File(PaytoolsApp.mAppDir, "CfgToSend.txt");

            //write the configuration into tmp file
            retrWay = retrReject = retrOpen = retrWbuffer = 0;
            endLoop = 0;
            mPhase = 1;
            // Block numbering starts at 4 because steps 1 and 3 are already used as progress for
            // link opening and initialisation.
            blockCount = 4;
            // Phases: 1 start the link, 2 restart it after a speed change, 3 send the password, 4
            // request the data write and build the file, 5 send blocks, 6 finish and map flags to
            // a code.
            while (endLoop == 0) {
                // Check the cancellation request each time before running a step
                if (mCancel) {
                    result = 1;
                    break;
                }

                try {
                    switch (mPhase) {
                        case 1:
                            this.publishProgress("3", initLinkStr);
                            // start returns the speed to use. 0 or 2400 keeps the current setup
                            // and goes straight to the password. Any other value, for example
                            // 9600, reconfigures the port to that speed and restarts the link in
                            // phase 2; a failed reconfiguration returns 6.
                            i = mDdcmpManager.start(38400);
                            if (i == 0 || i == 2400) {
                                mPhase = 3;
                                break;
                            }
                            else{
                                if(!PaytoolsApp.mPayCommMngr.setup(i, 78, 8, 1)) return 6;
                            }
                            mPhase = 2;
                            break;

                        case 2:
                            mDdcmpManager.start(0);
                            mPhase = 3;
                            break;

                        case 3: // If you have reached this point the link is open and established
                            if (!mDdcmpManager.way(mSecurityCode, 0)){
                                retrWay = 1;
                                mPhase = 6;
                                break;
                            }
                            mPhase = 4;
                            break;

                        case 4:
                            // First try with 65, then with 64; if the second attempt fails too, it is managed as reject.
                            this.publishProgress("3", sendDataStr);
                            // A refused request at 65 lowers the size to 64 and the loop repeats
                            // this phase. A refusal at 64 ends as reject, code 12. When accepted,
                            // 64 builds the file with the slave data size, and 65 builds it with
                            // 0.
                            if (!mDdcmpManager.writeData(blInputSize)){
                                if (blInputSize == 64){ // second attempt failed
                                    mPhase = 6;
                                    retrReject = 1;
                                }
                                else blInputSize -= 1;
                            }
                            else {
                                if (!mConf.makeSendFile(tmpFile.getPath(), (blInputSize == 64) ? mDdcmpManager.getSlaveDataSize() : 0)) {
                                    mPhase = 6;
                                    retrWbuffer = 1;
                                    break;
                                }
                                // The phase is set to 6 before opening the reader, so if the open
                                // fails the session still closes and ends with code 18.
                                mPhase = 6;
                                try {
                                    currentBRLine = new BufferedReader(new FileReader(tmpFile));
                                    mPhase = 5;
                                } catch (IOException e) {
                                    retrOpen = 1;
                                }
                            }
                            break;

                        case 5: // TX Blocks
                            if (getActivity() != null){
                                // The block counter advances only while an activity is attached.
                                this.publishProgress(Integer.toString(blockCount), sendDataStr);
                                blockCount += 1;
                            }
                            // A size of 65 selects packed blocks in getData; 64 selects one line
                            // per block.
                            byteBlock = getData(currentBRLine, blInputSize == 65);
                            if (byteBlock != null)
                                mDdcmpManager.writeDataBlock(byteBlock, false);
                            else {
                                // When the data runs out, a last block marked final carries only
                                // CR LF and the session moves to close.
                                byte[] textLF = {0x0d, 0x0a}; // It ensures a termination on the line
                                mDdcmpManager.writeDataBlock(textLF, true);
                                // End of data reached
                                mPhase = 6;
                            }
                            break;

                        case 6: // Close
                            mDdcmpManager.finish();
                            result = 0;
                            // The checks run in this order, so a later flag overrides an earlier
                            // one: 15 beats 18, 18 beats 13, and 13 beats 12.
                            if (retrReject != 0) result = 12;
                            if (retrWay != 0) result = 13;
                            if (retrOpen != 0) result = 18;
                            if (retrWbuffer != 0) result = 15;
                            endLoop = 1;
                            break;
                    }// end switch
                } catch (DdcmpException e) {
                    endLoop = 1;
                    // Exception causes map to codes: 1 is cancellation (1), 3 is link init error
                    // (10), and anything else becomes 11.
                    switch (e.getmCause()) {
                        case 1:
                            result = 1;
                            break;
                        case 3:
                            result = 10;
                            break;

                        default:
                            result = 11;
                            break;
                    }
                }
            }// End while ()

            if (currentBRLine != null) {
                try {
                    currentBRLine.close();
                } catch (IOException ignored) {
                    // A failure to close the reader replaces whatever result the loop produced
                    // with 18.
                    result = 18;
                }
            }

            // The temporary file is removed whatever the outcome; a failed delete is only logged.
            if(!tmpFile.delete()) Log.d("Dddcmp", "Error deleting temporary file");

            return result;
        }

        /*****
         When there is no more text in file input, returns null. In text mode a single line
         terminated by CR LF is returned; otherwise lines are packed up to the slave block size
         and the remainder is kept for the next call.
         @return - Byte [] - page byte array read from the input.
         *****/
        private byte[] getData(BufferedReader br, boolean binaryFlag){
            int i;
            byte[] microBlock;
            ArrayList<Byte> bBlock;
            String line;
            boolean inputFinish = false;
            Byte LF = 0x0a;
            Byte CR = 0x0d;

            // In line mode each call returns one line. Each char is cast to byte, so only its low
            // 8 bits are kept. For example, "AB" becomes 'A','B',CR,LF, four bytes.
            if(!binaryFlag)
                try {
                    line = br.readLine();
                if (line == null) return null;
                microBlock = new byte[line.length() + 2];
                for(i = 0; i < line.length(); i++)
                    microBlock[i] = (byte) line.charAt(i);
                microBlock[i++] = CR;
                microBlock[i] = LF;
                return microBlock;
                } catch (IOException e) {
                    return null;
            }

            //load remnants from the previous pass
            int slaveBlockSize = mDdcmpManager.getSlaveDataSize();
            bBlock = new ArrayList<>();
            // The size+1 < slaveBlockSize test caps a block at slaveBlockSize-1 bytes; with a
            // slave size of 10, at most 9 bytes go out per block.
            while (mDataForNextSend.size() > 0 && bBlock.size() + 1 < slaveBlockSize)
                bBlock.add(mDataForNextSend.remove(0));

            try {
                // Whole lines with CR LF are appended until a byte spills over, then reading
                // stops. Example with a 9-byte cap: "ABCDEFG" plus CR LF fills exactly 9. The next
                // line "XY" spills X, Y, CR, LF into mDataForNextSend, and those are sent first
                // next time.
                do{
                    line = br.readLine();
                    if(line == null) break;
                    for(i = 0; i < line.length(); i++) {
                        Byte val = (byte) line.charAt(i);
                        if (bBlock.size() + 1 < slaveBlockSize)
                            bBlock.add(val);
                        else
                            mDataForNextSend.add(val);
                    }
                    if (bBlock.size() + 1 < slaveBlockSize)
                        bBlock.add(CR);
                    else
                        mDataForNextSend.add(CR);

                    if (bBlock.size() + 1 < slaveBlockSize)
                        bBlock.add(LF);
                    else
                        mDataForNextSend.add(LF);

                    if (mDataForNextSend.size() > 0) {
                        inputFinish = true;
                        break;
                    }
            } while(!inputFinish);
            } catch (IOException e) {
                return null;
            }

            // An empty block means no remnants and no more lines, so the caller sends the final CR
            // LF block.
            if (bBlock.size() == 0) return null;
            microBlock = new byte[bBlock.size()];
            for(i = 0; i < bBlock.size(); i++)
                microBlock[i] = bBlock.get(i);

            return microBlock;
        }

        private int sendCfg(){
            int result;
            File logFile = new File(PaytoolsApp.mDumpDir, "Dump.txt");

            // A dump file is passed only when PaytoolsApp.mDump is set; otherwise the manager gets
            // null.
            mDdcmpManager = new DdcmpManager(PaytoolsApp.mPayCommMngr.mCommMngr,
                    PaytoolsApp.mDump ? logFile : null);

            result = writeLoop();
            return result;
        }
    }

    /**
     * Receives the same values as MainFragment.callBackInitJedyMonDlg, used when no target
     * fragment is set.
     */
    interface OnCompleteListener{
        void onComplete(int result, String message, char product, String revision);
    }
}
