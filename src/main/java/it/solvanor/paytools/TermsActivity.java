/*
 * Shows the terms-and-conditions and privacy texts, loaded from raw resources into two scrollable
 * views, and lets the user leave only through a check of two acceptance checkboxes. Back and the
 * toolbar Up button both go to checkAndClose. It finishes with result code 3 when both boxes are
 * ticked; otherwise it opens a warning dialog whose positive button finishes with result code 4.
 * mStatus records whether that dialog is showing, is saved across recreation, and makes onCreate
 * reopen it. The static PaytoolsApp.mSubActivityRunning flag is true from onCreate until
 * onDestroy.
 */
package it.solvanor.paytools;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TermsActivity extends PayToolsActivity {

    /**
     * Stato della dialog di avviso (0 = nessuna, 1 = aperta)
     */
    private int mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.terms_and_conditions);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Defaults to no dialog. Only a restored bundle can bring back 1, which checkAndClose sets
        // and the dialog's buttons or cancel clear.
        mStatus = 0;
        if (savedInstanceState != null) {
            // saved states
            mStatus = savedInstanceState.getInt("STATUS");
        }
        TextView terms = findViewById(R.id.terms_text);
        terms.setMovementMethod(new ScrollingMovementMethod());
        terms.setText(getFileText(R.raw.condizioni_generali));
        TextView privacy = findViewById(R.id.privacy_text);
        privacy.setMovementMethod(new ScrollingMovementMethod());
        privacy.setText(getFileText(R.raw.privacy));
        PaytoolsApp.mSubActivityRunning = true;
        // se la dialog di avviso era aperta, la ripropone
        if (mStatus == 1) {
            // Goes through checkAndClose rather than showing the dialog directly, so the boxes are
            // checked again: if both are ticked at this point, the activity finishes with code 3
            // instead of warning.
            onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        PaytoolsApp.mSubActivityRunning = false;
        super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Uses the same key that onCreate reads, so an open warning survives recreation such as
        // rotation.
        savedInstanceState.putInt("STATUS", mStatus);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        checkAndClose();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            checkAndClose();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The Intent carries no extras, so the caller learns the outcome only from the code.
     */
    private void closeActivity(int code) {
        Intent intent = new Intent();
        setResult(code, intent);
        finish();
    }

    private void checkAndClose() {
        CheckBox acceptTerms = findViewById(R.id.accept_terms_cb);
        CheckBox acceptPrivacy = findViewById(R.id.accept_privacy_cb);
        // A single unchecked box is enough to trigger the warning; acceptance needs both.
        if (!acceptTerms.isChecked() || !acceptPrivacy.isChecked()) {
            // le condizioni non sono accettate
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons clear the flag, but only the positive one leaves the activity.
                    // The neutral one just dismisses the dialog and keeps the user on the page.
                    mStatus = 0;
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        closeActivity(4);
                    }
                }
            };

            // Set before the dialog is shown, so a state save while it is up records it as open.
            mStatus = 1;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.terms_warning2));
            builder.setTitle(R.string.warning);
            builder.setIcon(R.drawable.warning);
            builder.setPositiveButton(R.string.ok, dialogClickListener);
            builder.setNeutralButton(R.string.cancel, dialogClickListener);
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    // Dismissing with back or an outside touch is handled like the neutral button:
                    // the flag resets and the activity stays.
                    mStatus = 0;
                }
            });
            builder.show();
        } else {
            closeActivity(3);
        }
    }

    @NonNull
    private String getFileText(int id) {
        StringBuilder text = new StringBuilder();
        Resources resources = getResources();
        try {
            InputStream inputStream = resources.openRawResource(id);
            InputStreamReader inputReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader buffreader = new BufferedReader(inputReader);
            String line;
            // readLine strips line endings, so '\n' is appended after every line, the last
            // included; a two-line file "a", "b" yields "a\nb\n".
            while ((line = buffreader.readLine()) != null) {
                text.append(line).append('\n');
            }
            buffreader.close();
            inputReader.close();
        } catch (IOException ex) {
            // Any read error drops the text read so far, and the view shows an empty string
            // instead of onCreate failing.
            return "";
        }
        return text.toString();
    }

}
