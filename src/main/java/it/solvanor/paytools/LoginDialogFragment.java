/*
 * Shows a login dialog that cannot be cancelled. It collects mail, password and a remember flag,
 * checks them in a background task, and reports the outcome to a listener when the dialog closes.
 * Arguments from newInstance fill the fields in onCreate, and the OK button copies the typed
 * values back into them before starting LoginTask. LoginTask asks the server through SyncUtility.
 * When the reply is neither 200 nor 401, it may fall back to the credentials in
 * PaytoolsApp.mUserData. Success, Cancel and Back all end in onDismiss, which hands mOk, the
 * token, the user data and the machine list to the listener.
 */
package it.solvanor.paytools;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import it.solvanor.library.SyncUtility;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class LoginDialogFragment extends DialogFragment {

    /**
     * Result codes passed from doInBackground to onPostExecute. ONLINE_LOGIN and LOCAL_LOGIN count
     * as success; the other two choose which error text is shown.
     */
    private final int ONLINE_LOGIN = 0;
    private final int LOCAL_LOGIN = 1;
    private final int UNAUTHORIZED = 2;
    private final int CONNECTION_ERROR = 3;

    private FrameLayout mProgressBar;
    private TextView mErrorText;
    private CheckBox mRememberCB;
    private String mMail;
    private String mPw;
    private boolean mRemember;
    private boolean mNeedAuthentication;
    /**
     * Read by onDismiss. Only onPostExecute sets it to true, after a successful login; creation,
     * Cancel and Back set it to false.
     */
    private boolean mOk;
    private String mToken;
    private String mUserData;
    private ArrayList<String> mMachineList;
    private OnCompleteListener mListener = null;

    public void setOnCompleteListener(OnCompleteListener listener)
    {
        mListener = listener;
    }

    public static LoginDialogFragment newInstance(String mail, String pw, boolean remember, boolean needAuthentication) {
        LoginDialogFragment f = new LoginDialogFragment();
        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putString("MAIL", mail);
        args.putString("PW", pw);
        args.putBoolean("REMEMBER", remember);
        args.putBoolean("AUTHENTICATION", needAuthentication);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        mOk = false;

        Bundle bundle = getArguments();
        mMail = bundle.getString("MAIL");
        mPw = bundle.getString("PW");
        mRemember = bundle.getBoolean("REMEMBER");
        mNeedAuthentication = bundle.getBoolean("AUTHENTICATION");

        // The dialog closes only through its buttons, the Back override or a successful login, and
        // each of these sets mOk first.
        setCancelable(false);

        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    private LoginTask loginTask;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Back is handled here so that it counts as a cancel: mOk is cleared, then the explicit
        // dismiss closes the dialog.
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog) {
            @Override
            public void onBackPressed() {
                mOk = false;
                super.onBackPressed();
                dismiss();
            }
        };

        dialog.setContentView(R.layout.dialog_login);

        if (mNeedAuthentication)
            dialog.setTitle(getString(R.string.need_authentication));
        else
            dialog.setTitle(getString(R.string.login));

        final EditText mailET = (EditText) dialog.findViewById(R.id.email_value);
        mailET.setText(mMail);

        final EditText pwET = (EditText) dialog.findViewById(R.id.pw_value);
        // The stored password is shown only when remember was requested; otherwise the field
        // starts empty.
        pwET.setText(mRemember ? mPw : "");

        mProgressBar = (FrameLayout) dialog.findViewById(R.id.progress_bar_layout);
        mProgressBar.setVisibility(View.GONE);

        mRememberCB = (CheckBox) dialog.findViewById(R.id.remember_me_cb);
        mRememberCB.setChecked(mRemember);

        mErrorText = (TextView) dialog.findViewById(R.id.err_label);
        // After re-creation, the error label is restored from the text saved in
        // onSaveInstanceState, and an empty text hides it. On a first show, the bad-credentials
        // message appears only when authentication is required.
        if (savedInstanceState != null) {
            final String s = savedInstanceState.getString("ERR");
            if ((s != null) && !s.isEmpty()) {
                mErrorText.setVisibility(View.VISIBLE);
                mErrorText.setText(s);
            } else
                mErrorText.setVisibility(View.GONE);
        }
        else {
            if (mNeedAuthentication) {
                mErrorText.setVisibility(View.VISIBLE);
                mErrorText.setText(getString(R.string.bad_credentilas));
            }
        }

        final Button okBtn = (Button) dialog.findViewById(R.id.ok_b);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Overwrites the fields with what was typed, so both LoginTask and the final
                // listener call use the edited values.
                mMail = mailET.getText().toString();
                mPw = pwET.getText().toString();
                mRemember = mRememberCB.isChecked();
                loginTask = new LoginTask();
                loginTask.execute();
            }
        });

        final Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_b);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mOk = false;
                dialog.dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putString("ERR", mErrorText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message keeps the view teardown on a
        // configuration change from reaching onDismiss, so a rotation does not report a result.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        if (mListener != null) {
            mListener.onComplete(mOk, mToken, mMail, mPw, mRemember, mUserData, mMachineList);
        }
        super.onDismiss(dialog);
    }

    interface OnCompleteListener {
        void onComplete(final boolean ok, final String token, final String mail, final String pw, final boolean remember, final String userData, final ArrayList<String> machineList);
    }

    private class LoginTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... no) {
            // Cleared before each attempt, so only an online login leaves user data and a machine
            // list; every other outcome reports an empty string and null.
            mUserData = "";
            mMachineList = null;
            SyncUtility sync = new SyncUtility();
            // A 401 rejects the login, and a 200 takes the token and data from the server. Any
            // other status is treated as the server being unreachable. In that case the result is
            // CONNECTION_ERROR if the app-wide data requires authentication, or a check against
            // the stored mail and password if both exist, or UNAUTHORIZED. Example: status 500,
            // stored mail "Abc", typed "abc" with the stored password gives LOCAL_LOGIN.
            int tmp = sync.authenticate(mMail, mPw);
            if (tmp == HttpURLConnection.HTTP_UNAUTHORIZED)
                return UNAUTHORIZED;
            else if (tmp == HttpURLConnection.HTTP_OK) {
                mToken = sync.getToken();
                mUserData = sync.getUserData();
                mMachineList = sync.getMachineList();
                return ONLINE_LOGIN;
            }
            else if (PaytoolsApp.mUserData.mNeedAuthentication)
                return CONNECTION_ERROR;
            else if (!PaytoolsApp.mUserData.mMail.isEmpty() && !PaytoolsApp.mUserData.mPw.isEmpty()) {
                // Server unreachable: fall back to the locally stored credentials
                if (mMail.compareToIgnoreCase(PaytoolsApp.mUserData.mMail) != 0)
                    return CONNECTION_ERROR;
                // Only a matching mail (compared ignoring case) reaches this exact password check.
                // A wrong password here gives UNAUTHORIZED, while a different mail was already
                // reported as CONNECTION_ERROR.
                if (mPw.compareTo(PaytoolsApp.mUserData.mPw) != 0)
                    return UNAUTHORIZED;
                mToken = PaytoolsApp.mUserData.mToken;
                return LOCAL_LOGIN;
            }
            return UNAUTHORIZED;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            mProgressBar.setVisibility(View.GONE);
            super.onPostExecute(result);
            // If the fragment no longer has a dialog when the task ends, the result is dropped.
            if (getDialog() == null)
                return;
            // mOk must be set before dismissing because onDismiss reads it. On error the dialog
            // stays open for another try.
            if ((result == ONLINE_LOGIN) || (result == LOCAL_LOGIN)) {
                mOk = true;
                getDialog().dismiss();
            }
            else {
                mErrorText.setVisibility(View.VISIBLE);
                if (result == UNAUTHORIZED)
                    mErrorText.setText(getString(R.string.bad_login));
                else
                    mErrorText.setText(getString(R.string.server_err));
            }
        }
    }
}
