/*
 * Reads the device on a background thread while a spinner that can't be cancelled is shown, then
 * hands the outcome to the target BT6000Fragment. onCreate starts btAsyncTask, whose
 * doInBackground opens the device, walks a fixed command sequence, closes the device and returns a
 * code where 0 means success. onPostExecute dismisses the dialog and stores that code in mResult.
 * onDismiss passes mResult and mReset to callBackDlg. The instance is retained so the running task
 * and these fields outlive activity recreation.
 */
package it.solvanor.paytools;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import it.solvanor.library.BT6000Manager;

public class BT6000InitDialogFragment extends DialogFragment {
    /**
     * Tag under which the dialog is shown in the fragment manager.
     */
    public final static String mTAG = "BT6000InitDialogFragment";
    private String mBTDeviceName;
    /**
     * Result code set by onPostExecute and read by onDismiss.
     */
    private Integer mResult;
    /**
     * Becomes true only when the final reset command succeeds.
     */
    private boolean mReset=false;

    /**
     * The device name travels in the arguments bundle under "DEVICENAME", so onCreate can read it
     * back even when the system re-creates the fragment.
     */
    public static BT6000InitDialogFragment newInstance(String btDeviceName) {
        BT6000InitDialogFragment f = new BT6000InitDialogFragment();
        // Supply device name as an argument.
        Bundle args = new Bundle();
        args.putString("DEVICENAME", btDeviceName);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mBTDeviceName = getArguments().getString("DEVICENAME");
        // Making the dialog non-cancelable keeps the user from closing the spinner mid-read.
        // Retaining the instance means onCreate, and so the task, is not run again on a
        // configuration change.
        this.setCancelable(false);
        this.setRetainInstance(true);

        btAsyncTask syncTask = new btAsyncTask();
        syncTask.execute();

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        dialog.setTitle(getString(R.string.please_wait));
        dialog.setMessage(getString(R.string.reading_bt6000_info));
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the dialog teardown during recreation from reaching
        // onDismiss. Without this, a result would go to the target before the task had finished.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The fragment set through setTargetFragment, or null when none was set.
        BT6000Fragment btf = (BT6000Fragment) getTargetFragment();
        if (btf != null) {
            btf.callBackDlg(mResult,mReset);
        }
        super.onDismiss(dialogInterface);
    }

    private class btAsyncTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Result codes: 2 in USB mode or with no device name; otherwise the code from
            // openBT6000, then 5 if any command fails, otherwise the close result.
            int result=0;

            if (PaytoolsApp.usbMode()) {
                result = 2;
            }else {
                if (mBTDeviceName != null) {
                    result = BT6000Manager.openBT6000(mBTDeviceName);
                    if (result == 0) {
                        boolean end = false;
                        int step = 0;
                        int optToSet=0;

                        // Steps: 0 reads info, 1 reads the battery level on firmware 19 or newer,
                        // and 2 reads options and stops if they already equal the firmware
                        // default. Otherwise 3 writes the default, 4 reads it back, 5 stores the
                        // configuration and 6 resets the device. Any failed command sets 5 and
                        // ends the loop. Example: options 3 against a default of 7 runs steps 3 to
                        // 6.
                        while (!end) {
                            switch (step) {
                                case 0:
                                    if (!BT6000Manager.cmd_getInfo()) {
                                        result = 5;
                                        end = true;
                                    }
                                    step++;
                                    break;
                                case 1:
                                    if (BT6000Manager.getFWRevNum() >= 19 && !BT6000Manager.cmd_getBatLevel()) {
                                        result = 5;
                                        end = true;
                                    }
                                    step++;
                                    break;
                                case 2:
                                    if (!BT6000Manager.cmd_getOptions()) {
                                        result = 5;
                                        end = true;
                                    } else {
                                        // check if options are properly set or we need to write them again
                                        optToSet = BT6000Manager.getDefaultOptions(BT6000Manager.getFWRevNum());
                                        if (optToSet != BT6000Manager.getOptions())
                                            step++; // we need to set options
                                        else {
                                            end = true;   // options valid, nothing else to do
                                        }
                                    }
                                    break;
                                case 3:
                                    if (!BT6000Manager.cmd_setOptions(optToSet)) {
                                        result = 5;
                                        end = true;
                                    }
                                    step++;
                                    break;
                                case 4:
                                    if (!BT6000Manager.cmd_getOptions()) {
                                        result = 5;
                                        end = true;
                                    }
                                    step++;
                                    break;
                                case 5:
                                    if (!BT6000Manager.cmd_storeCfg()) {
                                        result = 5;
                                        end = true;
                                    }
                                    step++;
                                    break;
                                case 6:
                                    if (!BT6000Manager.cmd_reset()) {
                                        result = 5;
                                    } else {
                                        mReset=true;
                                    }
                                    end=true;
                                    break;
                            }
                        }
                        // Close runs whenever open succeeded, even after a failed command. Its own
                        // code is only reported when everything before it succeeded, so a clean
                        // close never hides a command error.
                        int result2 = BT6000Manager.closeBT6000();
                        if (result == 0) result = result2;
                    }
                } else {
                    result = 2;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The result is stored only while the dialog still exists; dismissing it is what leads
            // to onDismiss forwarding the result.
            if (getDialog() != null) {
                getDialog().dismiss();
                mResult=result;
            }
        }
    }
}
