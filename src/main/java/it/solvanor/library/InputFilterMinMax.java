/*
 * Limits an Android text field to whole numbers inside a range, accepting an edit only if the text
 * it would produce parses into that range.
 */
package it.solvanor.library;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter
{

    private int mMin, mMax;

    public InputFilterMinMax(int min, int max)
    {
        mMin = min;
        mMax = max;
    }

    public InputFilterMinMax(String min, String max)
    {
        mMin = FormatUtils.parseInt(min, 0);
        mMax = FormatUtils.parseInt(max, (0xFFFF));
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        try
        {
            String tempStr = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());

            // Builds the would-be text from the old text minus the replaced span plus the typed
            // text, with dots removed; e.g. "12" plus "5" gives 125, rejected for 0..100, and
            // unparsable or empty text is rejected too.
            int newValue = Integer.parseInt((tempStr.substring(0, dstart) + source.toString() + tempStr.substring(dstart, tempStr.length())).replaceAll("\\.", ""));

            if (isInRange(mMin, mMax, newValue))
                return null;
        }
        catch (NumberFormatException nfe)
        {
        }
        // An empty result discards the typed text; null above keeps the edit as typed.
        return "";
    }

    /**
     * Bounds are inclusive and may come in either order, so (100, 0) behaves like (0, 100).
     */
    private boolean isInRange(int a, int b, int c)
    {
        if (b > a)
        {
            if ((c < a) || (c > b))
                return false;
        }
        else
        {
            if ((c < b) || (c > a))
                return false;

        }
        return true;
    }
}
