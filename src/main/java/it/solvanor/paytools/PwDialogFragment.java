/*
 * Shows a dialog for changing a numeric password or PIN and reports the outcome to its target
 * fragment. newInstance packs the old value, the title and the PIN flag into arguments that
 * onCreate reads back, and onCreateDialog builds the views and click handlers. OK succeeds only
 * when the old entry matches the stored value; it then records the new value and dismisses. Every
 * dismissal ends in onDismiss, which hands mOk and mNewPw to MainFragment.callBackSetPwDlg.
 */
package it.solvanor.paytools;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import it.solvanor.library.FormatUtils;
import it.solvanor.library.InputFilterMinMax;

public class PwDialogFragment extends DialogFragment {

    private int mOldPw;
    private int mNewPw;
    private String mTitle;
    private boolean mForPin;
    /**
     * Set false in onCreate and becomes true only on a matching OK, so Cancel, back or any other
     * dismissal reports failure.
     */
    private boolean mOk;

    public static PwDialogFragment newInstance(int oldPw, String title, boolean pin) {
        PwDialogFragment f = new PwDialogFragment();

        Bundle args = new Bundle();
        args.putInt("OLDPW", oldPw);
        args.putString("TITLE", title);
        args.putBoolean("PIN", pin);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mOk = false;

        mOldPw = getArguments().getInt("OLDPW");
        mForPin = getArguments().getBoolean("PIN");
        mTitle = getArguments().getString("TITLE");

        setCancelable(true);
        // Retaining the instance keeps the old value, the flags and mOk across a configuration
        // change.
        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = new Dialog(getActivity()) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
            }
        };

        dialog.setContentView(R.layout.dialog_pwchange);

        if (dialog.getWindow() != null) {
            // Keeps the soft keyboard showing while the dialog is up.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        TextView titleLabel = dialog.findViewById(R.id.title_label);
        titleLabel.setText(mTitle);

        TextView oldPwLabel = dialog.findViewById(R.id.old_pw_label);
        oldPwLabel.setText(getString(mForPin ? R.string.old_pin : R.string.old_pw));

        TextView newPwLabel = dialog.findViewById(R.id.new_pw_label);
        newPwLabel.setText(getString(mForPin ? R.string.new_pin : R.string.new_pw));

        final EditText oldPwET = dialog.findViewById(R.id.old_pw_text);
        // Both fields filter input through InputFilterMinMax with bounds "0" and "65535"; OK does
        // no further range check.
        oldPwET.setFilters(new InputFilter[]{ new InputFilterMinMax("0", "65535")});

        final EditText newPwET = dialog.findViewById(R.id.new_pw_text);
        newPwET.setFilters(new InputFilter[]{ new InputFilterMinMax("0", "65535")});

        Button okButton = dialog.findViewById(R.id.ok_b);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A blank old entry is rejected before parsing, so whatever parseInt returns for
                // blank text can never match mOldPw. On a mismatch the dialog stays open after the
                // toast.
                if (oldPwET.getText().toString().isEmpty()
                        || FormatUtils.parseInt(oldPwET.getText().toString(), 0) != mOldPw) {
                    PaytoolsToast.show(getActivity(), getString(mForPin ? R.string.bad_old_pin : R.string.bad_old_password), Toast.LENGTH_LONG);
                    mOk = false;
                } else {
                    // The new entry has no emptiness check; blank text goes to parseInt with the
                    // fallback argument 0.
                    mNewPw = FormatUtils.parseInt(newPwET.getText().toString(), 0);
                    mOk = true;
                    dialog.dismiss();
                }
            }
        });

        Button cancelButton = dialog.findViewById(R.id.cancel_b);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mOk = false;
                dialog.dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Keeps the retained dialog from being dismissed on configuration change
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The cast assumes the caller's target is a MainFragment; with no target, the result is
        // dropped. The returned request code lets that fragment tell this request apart from
        // others.
        MainFragment t = (MainFragment) getTargetFragment();

        if(t != null) {
            int requestCode = getTargetRequestCode();
            t.callBackSetPwDlg(mOk, mNewPw, requestCode);
        }
        super.onDismiss(dialog);
    }
}
