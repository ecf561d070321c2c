/*
 * Runs one transfer with a vending device behind a progress dialog, on a retained fragment. An
 * AsyncTask opens the shared PaytoolsApp channel and then does one of three jobs: it reads an
 * audit or config into mReadFileName over DDCMP, it reads an audit over DEX/UCS, or it sends a
 * ConfFile-built configuration over DDCMP. The task starts in onCreate, so the setters must be
 * called before the fragment is created. The task returns an integer result code, which
 * onPostExecute stores before dismissing the dialog. onDismiss then passes that code and its text
 * from getErrDescr to the target MainFragment, or else to the listener.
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
import it.solvanor.library.DexUcsManager;
import it.solvanor.library.FileModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class CommDialogFragment extends DialogFragment{

    /**
     * Mode constants passed to newInstance. WRITE_CONFIG selects the send path, and the other
     * three select a read. The mode also sets the DDCMP readData size in readLoop and the success
     * text in getErrDescr.
     */
    public static final int GET_AUDIT = 0;
    public static final int READ_AUDIT = 1;
    public static final int READ_CONFIG = 2;
    public static final int WRITE_CONFIG = 3;

    public static final String mTAG = "CommDialogFragment";

    private ProgressDialog mDlg;
    /**
     * Result code of the last run, where zero means success. It is set only in onPostExecute and
     * read by onDismiss and getErrDescr.
     */
    private Integer mResult;
    private btAsyncTask mTask;
    /**
     * Progress texts are filled in onCreateDialog and passed as the second element of each
     * publishProgress array.
     */
    private String openCommStr;
    private String initLinkStr;
    private String readDataStr;
    private String sendDataStr;
    private String mBTDeviceName;
    private ConfFile mConf;
    private int mMode;
    private int mProtocol;
    /**
     * Highest rate offered to DdcmpManager.start during link negotiation in both loops.
     */
    private int mMaxBaudrate = PaytoolsApp.MAX_BAUD;
    /**
     * Passed to way(). A false return there ends the session with code 13, shown as pw_err.
     */
    private int mSecurityCode = 0;
    /**
     * For DDCMP reads this is the output file, overwritten. For DEX it is the file handed to
     * dexReadAudit. It is also reported back in onDismiss.
     */
    private String mReadFileName = "";
    private FileModel mFileModel = null;
    private String mTitle;

    public void setTitle(String title){ mTitle = title;}
    public void setReadFileName(String fname){ mReadFileName = fname;}
    public void setFileModel(FileModel f){ mFileModel = f;}

    /**
     * Bytes that did not fit into the previous packed block in getData. They go at the front of
     * the next block, so the queue must persist across calls during one send.
     */
    private ArrayList<Byte> mDataForNextSend;

    /**
     * Arguments carry the device name, mode and protocol to onCreate. An empty title makes
     * onCreateDialog choose one from the mode unless setTitle is called.
     */
    public static CommDialogFragment newInstance(String deviceName,int mode,int protocol) {
        CommDialogFragment commDialog = new CommDialogFragment();
        Bundle args = new Bundle();
        args.putString("DEVICENAME",deviceName);
        args.putInt("MODE",mode);
        args.putInt("PROTOCOL",protocol);
        commDialog.setArguments(args);
        commDialog.mTitle = "";
        return commDialog;
    }
    private OnCompleteListener mListener = null;
    public void setOnCompleteListener(OnCompleteListener listener) {
        mListener = listener;
    }


    /**
     * Receives the final result only when no target fragment is set, as onDismiss checks the
     * target first.
     */
    interface OnCompleteListener {
        void onComplete(int result,
                        String errDescr,
                        int mode,
                        String fileName,
                        FileModel model);
    }

    /**
     * Reads the arguments and starts the background task at once. Retaining the instance keeps the
     * fragment and its running task across activity recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        mBTDeviceName = args.getString("DEVICENAME");
        mMode = args.getInt("MODE");
        mProtocol = args.getInt("PROTOCOL");
        mDataForNextSend = new ArrayList<>();
        setCancelable(true);
        setRetainInstance(true);
        mTask = new btAsyncTask();
        mTask.execute();
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the progress dialog. Back does not close it but requests cancellation; the task then
     * ends with code 1 and onPostExecute dismisses the dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        openCommStr = PaytoolsApp.usbMode()
                ? getString(R.string.usb_opening)
                : getString(R.string.bt_opening);
        initLinkStr = getString(R.string.init_link);
        readDataStr = getString(R.string.reading_data);
        sendDataStr = getString(R.string.sending_data);
        // onBackPressed skips the super call, so back never dismisses directly; only the task's
        // completion does.
        mDlg = new ProgressDialog(getActivity(),getTheme()){
            @Override
            public void onBackPressed() {
                mTask.setmCancel();
            }
        };
        if(mTitle != null && !mTitle.isEmpty()) {
            mDlg.setTitle(mTitle);
        } else {
            if (mMode == GET_AUDIT || mMode == READ_AUDIT) {
                mDlg.setTitle(getString(R.string.audit_in_progress));
            } else if (mMode == READ_CONFIG) {
                mDlg.setTitle(getString(R.string.config_in_progress));
            } else if( mMode == WRITE_CONFIG) {
                mDlg.setTitle(getString(R.string.send_config_in_progress));
            } else {
                mDlg.setTitle(""); //no title
            }
        }
        mDlg.setMessage("");
        // Indeterminate with null number and percent formats, so the step values from
        // onProgressUpdate are not shown as numbers.
        mDlg.setIndeterminate(true);
        mDlg.setProgressStyle(mDlg.STYLE_HORIZONTAL);
        mDlg.setCanceledOnTouchOutside(false);
        mDlg.setProgressNumberFormat (null);
        mDlg.setProgressPercentFormat(null);
        return mDlg;
    }

    public void setmMaxBaudrate(int baudrate){
        mMaxBaudrate = baudrate;
    }

    public void setmSecurityCode(int secCode){
        mSecurityCode = secCode;
    }

    public void setConf(ConfFile conf){
        mConf = conf;
    }

    /**
     * Performs the whole session off the UI thread and returns a result code. Each publishProgress
     * call passes a step number as a string plus a message.
     */
    private class btAsyncTask extends AsyncTask<String,String,Integer> {
        private DdcmpManager mDdcmpManager = null;
        /**
         * volatile because the UI thread sets it while the background loops read it before each
         * state step.
         */
        private volatile boolean mCancel = false;
        /**
         * Also forwards the request to the DDCMP manager so a call inside it can stop. Before
         * readFile or sendCfg creates the manager, only the flag is set.
         */
        private void setmCancel(){
            mCancel = true;
            if(mDdcmpManager != null){
                mDdcmpManager.setmCancelRequest();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Checks the inputs, opens the channel (9600 baud for DEX, 2400 for DDCMP, 8N1) and runs
         * the operation for the mode. Returns 5 when a Bluetooth name is missing and 20 when DEX
         * is asked for anything but READ_AUDIT. These early returns, and a nonzero open() code
         * passed through as the result, happen before the channel is open, so close is skipped.
         */
        @Override
        protected Integer doInBackground(String... strings) {
            if(!PaytoolsApp.usbMode()) {
                //controlli correttezza
                if (mBTDeviceName == null) {
                    return 5;
                }
            }
            // il protocollo DEX (1) supporta solo la lettura audit
            if(mMode != READ_AUDIT && mProtocol == PaytoolsApp.DEX_UCS){
                return 20;
            }
            //aprire la comunicazione
            publishProgress(new String[]{"1",openCommStr});
            int baudrate = mProtocol == PaytoolsApp.DEX_UCS? 9600: 2400;
            int mess = PaytoolsApp.mPayCommMngr.open(mBTDeviceName,baudrate,'N',8,1);
            if( mess != 0){
                //errori nella comunicazione
                return mess;
            }
            if(mMode == WRITE_CONFIG) {
                mess  = sendCfg();
            }else {
                mess = mProtocol == PaytoolsApp.DDCMP?readFile(mMode):readFileDex(mMode);
            }
            // Reached after every successful open, whatever the operation returned.
            PaytoolsApp.mPayCommMngr.close();
            return mess;
        }

        /**
         * Runs on the UI thread. The code is stored only when a dialog exists, and dismissing it
         * triggers onDismiss, which delivers the result.
         */
        @Override
        protected void onPostExecute(Integer s) {
            super.onPostExecute(s);
            if ( getDialog() == null )
            {
                return;
            }
            mResult = s;
            getDialog().dismiss();
        }

        /**
         * The first value becomes the progress step and the second replaces the message; nothing
         * is shown once the dialog is gone.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            int nStep = Integer.valueOf(values[0]);
            if ( getDialog() == null )
            {
                return;
            }
            mDlg.setProgress(nStep);
            mDlg.setMessage(values[1]);
        }

        @Override
        protected void onCancelled() {
            if(mDdcmpManager != null){
                mDdcmpManager.setmCancelRequest();
            }
        }

        /**
         * State machine for DDCMP reads. State 1 starts the link, 2 sends a second start after a
         * baud change, 3 sends way with the security code, 4 requests data, 5 receives blocks into
         * fos, and 6 finishes and turns the flags into a code. Returns 0 on success.
         */
        private int readLoop(int mode,FileOutputStream fos){
            boolean finito = false;
            int state = 1;
            boolean LinkErr = false;
            boolean WayErr = false;
            boolean WriteErr = false;

            int mess = 0;
            ArrayList<Byte> allData = new ArrayList<>(0);

            // Size passed to readData: 2 for READ_AUDIT, 65 for READ_CONFIG, 1 for GET_AUDIT or
            // any other mode.
            int readSize;
            switch(mode) {
                case READ_AUDIT:
                    readSize = 2;
                    break;
                case READ_CONFIG:
                    readSize = 65;
                    break;
                case GET_AUDIT:
                default:
                    readSize = 1;
                    break;
            }
            while (!finito) {
                try {
                    // Cancellation returns 1 straight away, without calling finish on the manager.
                    if(mCancel){
                        return 1;
                    }
                    switch( state ){
                        case 1: //open link
                            publishProgress(new String[]{"3",initLinkStr});
                            // start returns the negotiated rate. For 0 or 2400 the port stays as
                            // opened and goes to way. For another rate the port is reconfigured
                            // and a second start(0) follows; for example 9600 leads to
                            // setup(9600), then state 2, then state 3. A failed setup returns 6
                            // (com_set_err).
                            int baud = mDdcmpManager.start(mMaxBaudrate);
                            if(baud == 0 || baud==2400){
                                state = 3;
                            }else if(PaytoolsApp.mPayCommMngr.setup(baud,'N',8,1)){
                                state = 2;
                            }else{
                                return 6;
                            }
                            break;
                        case 2: //occorre una seconda start
                            mDdcmpManager.start(0);
                            state = 3;
                            break;
                        case 3: //way
                            if( mDdcmpManager.way(mSecurityCode,0) ){
                                state = 4;
                            }else{
                                WayErr = true;
                                state = 6;
                            }
                            break;
                        case 4: //lettura info
                            publishProgress(new String[]{"3",readDataStr});
                            // A false result with size 65 retries once with 64 in the same state.
                            // Any other failure sets LinkErr, which gives 12 (rejected_err).
                            if( mDdcmpManager.readData(readSize) ){
                                state = 5;
                            }else{
                                if(readSize == 65){
                                    readSize = 64;
                                }else{
                                    LinkErr = true;
                                    state = 6;
                                }
                            }
                            break;
                        case 5: { //lettura dati
                            publishProgress(new String[]{"3", readDataStr});
                            // A true result marks the last block, but the contents of allData are
                            // still written in this same pass before state 6 runs.
                            if (mDdcmpManager.readDataBlock(allData)) {
                                state = 6;
                            }
                            ArrayList<Byte> dataBlock = allData;
                            if(dataBlock.size() != 0) {
                                // Bytes are copied into an array because FileOutputStream.write
                                // takes byte[].
                                byte[] buffer = new byte[dataBlock.size()];
                                for (int i = 0; i < dataBlock.size(); i++) {
                                    buffer[i] = dataBlock.get(i);
                                }
                                try {
                                    fos.write(buffer);
                                } catch (IOException e) {
                                    WriteErr = true;
                                    state = 6;
                                }
                            }
                        }
                            break;
                        // The flags are checked in this order, so WriteErr (15) overrides WayErr
                        // (13), which overrides LinkErr (12).
                        case 6: // finish
                            mDdcmpManager.finish();
                            if( LinkErr ){
                                mess = 12;
                            }
                            if( WayErr ) {
                                mess = 13;
                            }
                            if( WriteErr ){
                                mess = 15;
                            }
                            finito = true;
                            break;
                    }
                }catch (DdcmpException e0){
                    mess = 11; // errore di comunicazione
                    switch(e0.getmCause()){
                        case 1: // operazione annullata
                            mess = 1;
                            break;
                        case 3: // errore init link
                            mess = 10;
                            break;
                    }
                    finito = true;
                }
            }
            return mess;
        }

        /**
         * Same link and way steps as readLoop, then writeData. On success ConfFile writes
         * CfgToSend.txt in mAppDir, and its contents are sent in blocks built by getData. After
         * the loop the reader is closed and deletion of the file is attempted.
         */
        private int writeLoop(){
            File file = new File(PaytoolsApp.mAppDir,"CfgToSend.txt");
            boolean finito = false;
            int state = 1;
            int mess = 0;
            boolean LinkErr = false;
            boolean WayErr = false;
            boolean ReadErr = false;
            boolean WriteErr = false;
            // Progress step for sent blocks, rising by one per block.
            int nRecord = 4;
            BufferedReader br = null;
            int readSize = 65; //invio a 65 byte;

            while (!finito) {
                try {
                    // Unlike readLoop, cancellation breaks out of the loop so the close and delete
                    // steps below still run.
                    if (mCancel) {
                        mess = 1;
                        break;
                    }
                    switch( state ){
                        case 1://open link
                            publishProgress(new String[]{"3",initLinkStr});
                            int baud = mDdcmpManager.start(mMaxBaudrate);
                            if(baud == 0 || baud==2400){
                                state = 3;
                            }else if(PaytoolsApp.mPayCommMngr.setup(baud,'N',8,1)){
                                state = 2;
                            }else{
                                return 6;
                            }
                            break;
                        case 2://seconda start
                            mDdcmpManager.start(0);
                            state = 3;
                            break;
                        case 3://way
                            if( mDdcmpManager.way(mSecurityCode,0) ){
                                state = 4;
                            }else{
                                WayErr = true;
                                state = 6;
                            }
                            break;
                        case 4: //invio 65 o 64 byte
                            publishProgress(new String[]{"3",sendDataStr});
                            // When 65 is accepted, makeSendFile gets 0. After the fallback to 64
                            // it gets the slave's data size. State is first set to 6 so that a
                            // failure to open the reader ends the session with ReadErr, giving
                            // code 18.
                            if(mDdcmpManager.writeData(readSize)){
                                //crea file con configurazione
                                if(!mConf.makeSendFile(
                                        file.getPath(),
                                        readSize == 64 ? mDdcmpManager.getSlaveDataSize():0)) {
                                    WriteErr = true;
                                    state = 6;
                                }else {
                                    //prepare for first block
                                    state = 6;
                                    try {
                                        br = new BufferedReader(new FileReader(file));
                                        state = 5;
                                    } catch (IOException e) {
                                        ReadErr = true;
                                    }
                                }
                            }else{
                                if(readSize == 65){
                                    readSize = 64;
                                }else{
                                    LinkErr = true;
                                    state = 6;
                                }
                            }
                            break;
                        case 5: //invia ad DDCMP record configurazione
                            // Progress is published only while the fragment is attached to an
                            // activity.
                            if(getActivity() != null){
                                publishProgress(new String[]{Integer.toString(nRecord++),sendDataStr});
                            }
                            // With 65 accepted, getData packs lines into blocks; otherwise it
                            // returns one line per block. A null result sends a closing CR LF
                            // block marked as last and moves to finish.
                            byte[] dataBlock = getData(br,readSize == 65);
                            if(dataBlock != null){
                                mDdcmpManager.writeDataBlock(dataBlock,false);
                            }else{
                                dataBlock = new byte[]{(byte)0x0d,(byte)0x0a};
                                mDdcmpManager.writeDataBlock(dataBlock,true);
                                state = 6;
                            }
                            break;
                        case 6: //finish
                            mDdcmpManager.finish();
                            if( LinkErr ){
                                mess = 12;
                            }
                            if( WayErr ) {
                                mess = 13;
                            }
                            if(ReadErr ){
                                mess = 18;
                            }
                            if(WriteErr ){
                                mess = 15;
                            }
                            finito = true;
                            break;
                    }
                }catch (DdcmpException e0){
                    mess = 11; // errore di comunicazione
                    switch(e0.getmCause()){
                        case 1: // operazione annullata
                            mess = 1;
                            break;
                        case 3: // errore init link
                            mess = 10;
                            break;
                    }
                    finito = true;
                }
            }
            // A close failure overrides any earlier result with 18.
            if(br != null){
                try {
                    br.close();
                } catch (IOException e) {
                    mess = 18;
                }
            }
            // A failed delete is only logged and does not change the result.
            if(!file.delete()){
                Log.d("Dddcmp","Error deleting temporary file");
            }
            return mess;
        }

        /**
         * Without block sizing, reads one line and returns its chars cast to bytes plus CR LF; for
         * example "AB" gives {'A','B',0x0D,0x0A}. The cast keeps only the low 8 bits of each char.
         * Returns null at end of file or on a read error.
         */
        private byte[] getData( BufferedReader br,boolean setBlockSize ){
            Byte CR = 0x0d;
            Byte LF = 0x0a;
            byte[] ret;

            if(!setBlockSize){
                String inputRecord;
                try {
                    inputRecord = br.readLine();
                } catch (IOException e) {
                    return null;
                }
                if(inputRecord == null){
                    return null;
                }
                ret = new byte[inputRecord.length() + 2];
                int length = inputRecord.length();
                for(int i = 0; i < length ; i++){
                    ret[i] = ((byte)inputRecord.charAt(i));
                }
                ret[length] = CR;
                ret[length + 1] = LF;
                return ret;
            }

            // With block sizing, fills a block of at most blockSize-1 bytes. Queued bytes go
            // first, then whole lines, each followed by CR and LF. Bytes past the limit go to the
            // queue, and reading stops after the line that overflowed.
            int blockSize = mDdcmpManager.getSlaveDataSize();

            String inputRecord;

            ArrayList<Byte> temp = new ArrayList<>();

            if( mDataForNextSend.size() > 0 ){
                // At most blockSize-1 queued bytes are taken. If more remain, the block is already
                // full, so the next line read goes wholly to the queue.
                int carried = Math.min(mDataForNextSend.size(), blockSize - 1);
                temp.addAll(mDataForNextSend.subList(0, carried));
                mDataForNextSend.subList(0, carried).clear();
            }

            while(true) {
                try {
                    inputRecord = br.readLine();
                } catch (IOException e) {
                    return null;
                }
                if (inputRecord == null) {
                    break;
                }
                int length = inputRecord.length();
                for (int i = 0; i < length; i++) {
                    Byte b = (byte)inputRecord.charAt(i);
                    // Example with blockSize 10 and the line "ABCDEFGH": the eight letters and CR
                    // fill 9 bytes. LF fails the check, since 9+1 is not below 10, so it is
                    // queued. The loop breaks, and the next call starts with that LF.
                    if (temp.size() + 1 < blockSize) {
                        temp.add(b);
                    } else {
                        mDataForNextSend.add(b);
                    }
                }
                if( temp.size() + 1 < blockSize ){
                    temp.add(CR);
                }else{
                    mDataForNextSend.add(CR);
                }
                if( temp.size() + 1 < blockSize ){
                    temp.add(LF);
                }else{
                    mDataForNextSend.add(LF);
                }
                if( mDataForNextSend.size() > 0 ){
                    break;
                }
            }
            // An empty block means end of file with nothing queued. The null return makes
            // writeLoop send the final CR LF block.
            if( temp.size() == 0 ){
                return null;
            }
            ret = new byte[temp.size()];
            for (int i = 0; i < temp.size(); i++) {
                ret[i] = temp.get(i);
            }
            return ret;
        }

        /**
         * Opens the output for overwrite, returning 14 if that fails, and builds the manager on
         * the shared comm manager. The dump file is passed only when PaytoolsApp.mDump is set. A
         * close failure gives 16 only when the loop itself succeeded.
         */
        private int readFile(int mode){
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(mReadFileName,false);
            } catch (IOException e) {
                return 14;
            }
            File dumpFile = new File(PaytoolsApp.mDumpDir, "Dump.txt");
            File dumpFileOrNull =  PaytoolsApp.mDump? dumpFile:null;
            // Stored in the task field so setmCancel and onCancelled can reach this manager.
            mDdcmpManager = new DdcmpManager(PaytoolsApp.mPayCommMngr.mCommMngr,dumpFileOrNull);
            int mess = readLoop(mode,fos);
            try {
                fos.close();
            } catch (IOException e) {
                if(mess == 0){
                    mess = 16;
                }
            }
            return mess;
        }

        /**
         * Delegates the whole DEX read to DexUcsManager and maps its return: 0 stays 0, 1 stays 1,
         * 4 becomes 12, and anything else becomes 11.
         */
        private int readFileDex(int mode){
            publishProgress(new String[]{"3",readDataStr});
            DexUcsManager dexManager;
            File dumpFile = new File(PaytoolsApp.mDumpDir, "Dump.txt");
            File dumpFileOrNull =  PaytoolsApp.mDump? dumpFile:null;
            dexManager = new DexUcsManager(PaytoolsApp.mPayCommMngr.mCommMngr,dumpFileOrNull);
            File inputFile = new File(mReadFileName);
            int dexReturn = dexManager.dexReadAudit(inputFile,"FAGPAYTOOL",0x06,1);
            switch(dexReturn){
                case 0:
                    return 0;
                case 1:
                    return 1;
                case 4:
                    return 12;
                case 2:
                case 3:
                default:
                    return 11;
            }
        }

        /**
         * Creates the manager in the shared field, as readFile does, so cancellation reaches it,
         * then runs writeLoop.
         */
        private int sendCfg(){
            File dumpFile = new File(PaytoolsApp.mDumpDir, "Dump.txt");
            File dumpFileOrNull =  PaytoolsApp.mDump? dumpFile:null;
            mDdcmpManager = new DdcmpManager(PaytoolsApp.mPayCommMngr.mCommMngr,dumpFileOrNull);
            return writeLoop();
        }
    }

    /**
     * Clears the dismiss message of a retained dialog, so tearing down the view during activity
     * recreation does not dismiss the fragment while the task runs.
     */
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * The target fragment takes precedence; the listener is used only when no target is set. Both
     * receive the code, its text, the mode, the file name and the model.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        MainFragment target = (MainFragment)getTargetFragment();
        if(target != null) {
            target.callBackCommDlg(mResult, getErrDescr(), mMode, mReadFileName,mFileModel);
        }else{
            if (mListener != null) {
                mListener.onComplete(mResult, getErrDescr(), mMode, mReadFileName,mFileModel);
            }
        }
        super.onDismiss(dialog);
    }
    /**
     * Maps the result code to a string resource and returns an empty string when not attached.
     * Success text depends on the mode: audit modes get audit_success and the others get
     * config_success. Codes not listed, such as 11 or other open() returns, fall to
     * communication_err.
     */
    public String getErrDescr(){
        if(getActivity() == null)return "";
        String errMsg;
        int result = mResult;
        switch (result) {
            case 0:
                if(mMode == READ_AUDIT || mMode == GET_AUDIT){
                    errMsg = getResources().getString(R.string.audit_success);
                }else{
                    errMsg = getResources().getString(R.string.config_success);
                }
                break;
            case 13:
                errMsg = getResources().getString(R.string.pw_err);
                break;
            case 5:
                errMsg = getResources().getString(R.string.bt_open_err);
                break;
            case 2:
                errMsg = getResources().getString(R.string.usb_open_err);
                break;
            case 17:
                errMsg = getString(R.string.badconfig_error);
                break;
            case 7:
                errMsg = getResources().getString(R.string.bt_close_err);
                break;
            case 6:
                errMsg = getResources().getString(R.string.com_set_err);
                break;
            case 1:
                errMsg = getResources().getString(R.string.oper_cancelled);
                break;
            case 10:
                errMsg = getResources().getString(R.string.init_link_err);
                break;
            case 14:
                errMsg = getString(R.string.open_file_error);
                break;
            case 18:
                errMsg = getString(R.string.read_file_error);
                break;
            case 15:
                errMsg = getString(R.string.write_file_error);
                break;
            case 16:
                errMsg = getString(R.string.close_file_error);
                break;
            case 12:
                errMsg = getResources().getString(R.string.rejected_err);
                break;
            case 19:
                errMsg = getString(R.string.product_error);
                break;
            case 20:
                errMsg = getString(R.string.operation_nd);
                break;
            default:
                errMsg = getResources().getString(R.string.communication_err);
                break;
        }
        return errMsg;
    }
}
