/*
 * An InputFilter that rejects an edit when the resulting text, with dots removed, would parse to
 * an int above mMax.
 */
package it.solvanor.library;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMax implements InputFilter {

    private int mMax;

    public InputFilterMax(int pMax) {
        mMax = pMax;
    }

    public InputFilterMax (String pMin, String pMax) {
        // A non-numeric pMax falls back to 65535.
        mMax = FormatUtils.parseInt(pMax, 65535);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
        		
        		// Rebuilds the field as it would look after the edit. With max 100, typing "3"
        		// after "12" gives 123 and is rejected. An empty or unparsable result is rejected
        		// too.
        		String lNewModStr = 
        				dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
        		String lNewStr = 
        				lNewModStr.substring(0, dstart) + source.toString() + lNewModStr.substring(dstart, lNewModStr.length());
                int input = Integer.parseInt(lNewStr.replaceAll("\\.", ""));

            if (input <= mMax)
                return null;
        } catch (NumberFormatException nfe) { }
        return "";
    }
}
