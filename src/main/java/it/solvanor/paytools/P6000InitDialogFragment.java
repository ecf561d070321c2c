/*
 * Opens the serial link in the background while a spinner dialog is shown, then starts the display
 * reader. newInstance stores the device name in the arguments. onCreate reads the name and starts
 * btAsyncTask at once, and the fragment is retained so the task and dialog outlive a configuration
 * change. When the task finishes, the dialog is dismissed, and then either P6000Manager.start runs
 * on the opened CommManager or a toast reports the failure.
 */
package it.solvanor.paytools;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

public class P6000InitDialogFragment extends DialogFragment
{
    private String mBTDeviceName;
    btAsyncTask mTask;

    public static P6000InitDialogFragment newInstance(String deviceName)
    {
        P6000InitDialogFragment f = new P6000InitDialogFragment();
        Bundle args = new Bundle();
        args.putString("DEVICENAME", deviceName);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        mBTDeviceName = getArguments().getString("DEVICENAME");
        // Not cancelable, so the user cannot close the spinner while the open is still running.
        setCancelable(false);
        // A retained fragment does not get onCreate again on recreation, so mTask is not started a
        // second time.
        setRetainInstance(true);
        mTask = new P6000InitDialogFragment.btAsyncTask();
        mTask.execute();
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        ProgressDialog dialog = new ProgressDialog(getActivity(),getTheme());
        dialog.setTitle(getString(R.string.please_wait));
        dialog.setMessage(getString(R.string.bt_opening));
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return dialog;
    }

    @Override
    public void onDestroyView()
    {
        // Clearing the dismiss message stops the retained dialog from being dismissed when its
        // view is torn down on a configuration change.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    private class btAsyncTask extends AsyncTask<String, Void, Integer>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... address)
        {
            // A missing name is reported as a Bluetooth open error without calling open at all.
            if (mBTDeviceName == null)
                return PayToolsCommManager.OPEN_BT_ERR;

            // Runs on the AsyncTask worker thread; the values are passed to open as baud, parity,
            // data bits and stop bits.
            return PaytoolsApp.mPayCommMngr.open(mBTDeviceName, 2400,
                    78, 8, 1);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            if (getDialog() != null)
                getDialog().dismiss();

            if (result == PayToolsCommManager.NOERROR)
                P6000Manager.start(PaytoolsApp.mPayCommMngr.mCommMngr);
            else
            {
                String str;
                // Only three codes have their own text; any other code, such as SET_USB_ERR (3)
                // from a failed USB setup, falls to the generic communication message.
                switch (result)
                {
                    case PayToolsCommManager.OPEN_BT_ERR:
                        str = getResources().getString(R.string.bt_open_err);
                        break;
                    case PayToolsCommManager.SET_PORT_ERR:
                        str = getResources().getString(R.string.com_set_err);
                        break;
                    case PayToolsCommManager.OPEN_USB_ERR:
                        str = getResources().getString(R.string.usb_open_err);
                        break;
                    default:
                        str = getResources().getString(R.string.communication_err);
                        break;
                }

                PaytoolsToast.show(getActivity(), str, Toast.LENGTH_LONG);
            }
        }
    }
}
