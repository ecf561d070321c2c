/*
 * Shows a login dialog for a separate backend that cannot be cancelled. When it closes, it reports
 * mail, password, remember flag, token and a success flag. The flow matches LoginDialogFragment:
 * arguments fill the fields, OK copies the typed values back and runs LoginTask, and a successful
 * result sets mOk before dismissing. There is no offline fallback, and the outcome comes from the
 * backend's API error code, not from the HTTP status alone. The result goes to the target fragment
 * when one is set, and only otherwise to the listener.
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

import it.solvanor.library.WebRequestOpto;

import java.net.HttpURLConnection;

public class LoginOptoDialogFragment extends DialogFragment {

    private FrameLayout mProgressBar;
    private TextView mErrorText;
    private CheckBox mRememberCB;
    private String mMail;
    private String mPw;
    private boolean mRemember;
    private boolean mOk;
    private String mToken;
    private OnCompleteListener mListener = null;

    public void setOnCompleteListener(OnCompleteListener listener)
    {
        mListener = listener;
    }

    public static LoginOptoDialogFragment newInstance(String mail, String pw, boolean remember) {
        LoginOptoDialogFragment f = new LoginOptoDialogFragment();
        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putString("MAIL", mail);
        args.putString("PW", pw);
        args.putBoolean("REMEMBER", remember);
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

        // With cancelling off, the dialog closes only through OK, Cancel or the Back override, so
        // mOk is always set deliberately.
        setCancelable(false);

        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    private LoginTask loginTask;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Back is treated as a cancel: mOk is cleared, then the explicit dismiss closes the
        // dialog.
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog) {
            @Override
            public void onBackPressed() {
                mOk = false;
                super.onBackPressed();
                dismiss();
            }
        };

        dialog.setContentView(R.layout.dialog_login);

        dialog.setTitle(getString(R.string.optobackend_login));

        final EditText mailET = (EditText) dialog.findViewById(R.id.email_value);
        mailET.setText(mMail);

        final EditText pwET = (EditText) dialog.findViewById(R.id.pw_value);
        // The password field is filled only when remember was requested.
        pwET.setText(mRemember ? mPw : "");

        mProgressBar = (FrameLayout) dialog.findViewById(R.id.progress_bar_layout);
        mProgressBar.setVisibility(View.GONE);

        mRememberCB = (CheckBox) dialog.findViewById(R.id.remember_me_cb);
        mRememberCB.setChecked(mRemember);

        mErrorText = (TextView)dialog.findViewById(R.id.err_label);
        // A first show leaves the error label as the layout defines it. Only a re-creation
        // restores the saved text, or hides the label when that text is empty.
        if (savedInstanceState != null)
        {
            String s = savedInstanceState.getString("ERR");
            if (s != null && !s.isEmpty())
            {
                mErrorText.setVisibility(View.VISIBLE);
                mErrorText.setText(s);
            }
            else
                mErrorText.setVisibility(View.GONE);
        }

        final Button okBtn = (Button)dialog.findViewById(R.id.ok_b);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The typed values replace the fields, so the task and the final callback both see
                // them.
                mMail = mailET.getText().toString();
                mPw = pwET.getText().toString();
                mRemember = mRememberCB.isChecked();
                loginTask = new LoginTask();
                loginTask.execute();
            }
        });
        
        final Button cancelBtn = (Button)dialog.findViewById(R.id.cancel_b);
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
        // The visible error text is kept so onCreateDialog can show it again after re-creation.
        outState.putString("ERR", mErrorText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps a configuration-change teardown of the retained
        // fragment's view from running onDismiss.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // The target fragment must be a MainFragment or null, because the cast accepts nothing
        // else. When a target is set, the listener is not called.
        final MainFragment fragment = (MainFragment)getTargetFragment();
        if (fragment != null)
            fragment.callBackOptoLoginDlg(mOk, mToken, mMail, mPw, mRemember);
        else if (mListener != null) {
            mListener.onComplete(mOk, mToken, mMail, mPw, mRemember);
        }
        super.onDismiss(dialog);
    }

    interface OnCompleteListener {
        void onComplete(final boolean ok, final String token, final String mail, final String pw, final boolean remember);
    }

    private class LoginTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... no) {
            final WebRequestOpto opto = new WebRequestOpto();
            // Only 200, 401 and 403 carry an API response that is read further. Any other status
            // returns 5, which onPostExecute shows as a server error.
            final int ret = opto.callAuthenticate("https://backend.example", mMail, mPw);
            if ((ret != HttpURLConnection.HTTP_OK) && (ret != HttpURLConnection.HTTP_UNAUTHORIZED) && (ret != HttpURLConnection.HTTP_FORBIDDEN))
                return 5;
            // For those three statuses, the token is taken whatever the outcome, and the backend's
            // API error code becomes the result.
            mToken = opto.getToken();
            return opto.getApiErrCode();
        }

        @Override
        protected void onPostExecute(final Integer result) {
            mProgressBar.setVisibility(View.GONE);
            super.onPostExecute(result);
            if (getDialog() == null)
                return;
            // 0 succeeds and dismisses with mOk set. 1 shows bad_login, and 6 shows
            // opto_user_not_Valid. Any other value, including 5, shows server_err. Example: HTTP
            // 503 gives 5, so the server error appears and the dialog stays open.
            if (result == 0) {
                mOk = true;
                getDialog().dismiss();
            }
            else {
                mErrorText.setVisibility(View.VISIBLE);
                if (result == 1)
                    mErrorText.setText(getString(R.string.bad_login));
                else if (result == 6)
                    mErrorText.setText(getString(R.string.opto_user_not_Valid));
                else
                    mErrorText.setText(getString(R.string.server_err));
            }
        }
    }
}
