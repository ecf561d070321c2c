/*
 * Enforces a lower bound on an integer typed into an EditText. When the field loses focus, its
 * text is read with all dots removed. A value below the minimum shows a toast in the hosting
 * Activity and is replaced by the minimum.
 */
package it.solvanor.library;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import it.solvanor.paytools.PaytoolsToast;

import java.util.Locale;

//-----------------------------------------------------------------------------------------------
// Listener per controllare un minimo numerico. Alla perdita del focus, se il valore inserito
// e' inferiore al minimo, mostra un avviso e lo riporta al minimo
//-----------------------------------------------------------------------------------------------
public class OnFocusChangeListenerMin implements View.OnFocusChangeListener {
private int         mMin;
private String      mErrDescr;

    public OnFocusChangeListenerMin(int min, String errDescr) {
        mMin = min;
        mErrDescr = errDescr;
    }

    public OnFocusChangeListenerMin(String labelMin) {
        mMin = Integer.parseInt(labelMin);
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            EditText editText = (EditText) v;
            String valuestr = editText.getText().toString();
            // Rimuove tutti i punti (separatori migliaia)
            valuestr = valuestr.replaceAll("\\.", "");
            if (!TextUtils.isEmpty(valuestr)) {
                int value;
                try {
                    // Text that is still not an integer after the dots are removed, such as "12,5"
                    // or a number outside int range, leaves the field untouched.
                    value = Integer.valueOf(valuestr);
                } catch (NumberFormatException e) {
                    return;
                }
                // Example: with mMin 10, "1.000" becomes 1000 and is kept, while "5" is rewritten
                // as "10".
                if (value < mMin) {
                    Activity act = getActivity(v);
                    // Without a reachable Activity the toast is skipped, but the value is still
                    // reset.
                    if (act != null)
                        PaytoolsToast.show(act, mErrDescr, 3, Toast.LENGTH_LONG);
                    editText.setText(String.format(Locale.getDefault(), "%d", mMin));
                }
            }
        }
    }

    /**
     * Walks down the chain of ContextWrapper base contexts until it finds an Activity, and returns
     * null once a context that is not a wrapper is reached.
     */
    private Activity getActivity(View v) {
        Context context = v.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }
}
