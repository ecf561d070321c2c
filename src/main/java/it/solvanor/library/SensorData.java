/*
 * Pairs a sensor code with its reading, kept both as text and as a float, and maps known codes to
 * localized labels from the app's string resources. The string constructor derives the float from
 * the text, while the float constructor formats the text from the float. The fields are public and
 * nothing keeps them in step after construction, so writing one leaves the other as it was.
 */
package it.solvanor.library;

import android.content.Context;
import android.content.res.Resources;

import it.solvanor.paytools.R;

import java.util.Locale;

//--------------------------------------------------------------------------------------------------------------------------------------------------------
// Classe per la definizione dei dati provenienti dai sensori, comprensivo del nome del sensore e della lettura
// corrente del sensore in unita' di misura opportuna
//--------------------------------------------------------------------------------------------------------------------------------------------------------
public class SensorData {
    /**
     * Sensor code, matched by getDescription ignoring case.
     */
    public String   mName;
    /**
     * Reading as text; when built from a float it always has two decimals and a dot separator.
     */
    public String   mValStr;
    public float    mVal;
    

    /**
     * Keeps valStr exactly as given, so "3.1" stays "3.1" here rather than becoming "3.10" as the
     * float constructor would produce.
     */
    public SensorData(String name, String valStr) {
        mName = name;
        mVal = FormatUtils.parseFloat(valStr, -1f);
        mValStr = valStr;
    }
    
    /**
     * Locale.US keeps the decimal point whatever the device locale is. For example, 12.5f gives
     * "12.50" and 7f gives "7.00".
     */
    public SensorData(String name, float val) {
        mName = name;
        mVal = val;
        mValStr = String.format(Locale.US, "%.2f", mVal);
    }

    /**
     * Compares the code with each known code in turn, ignoring case, and returns the first
     * matching resource string. The match is on the whole code, so "F5", "F5A" and "F5B" stay
     * distinct and the order of the tests does not change the result. A null mName throws
     * NullPointerException at the first comparison.
     */
    public String   getDescription(Context ctx) {
        Resources resources = ctx.getResources();
        if (mName.compareToIgnoreCase("S1") == 0) {
            return (resources.getString(R.string.sens_s1));
        }
        else if (mName.compareToIgnoreCase("S2") == 0) {
            return (resources.getString(R.string.sens_s2));
        }
        else if (mName.compareToIgnoreCase("FA") == 0) {
            return (resources.getString(R.string.sens_fa));
        }
        else if (mName.compareToIgnoreCase("FB") == 0) {
            return (resources.getString(R.string.sens_fb));
        }
        else if (mName.compareToIgnoreCase("FC") == 0) {
            return (resources.getString(R.string.sens_fc));
        }
        else if (mName.compareToIgnoreCase("FD") == 0) {
            return (resources.getString(R.string.sens_fd));
        }
        else if (mName.compareToIgnoreCase("FAD") == 0) {
            return (resources.getString(R.string.sens_fad));
        }
        else if (mName.compareToIgnoreCase("FBE") == 0) {
            return (resources.getString(R.string.sens_fbe));
        }
        else if (mName.compareToIgnoreCase("FCF") == 0) {
            return (resources.getString(R.string.sens_fcf));
        }
        else if (mName.compareToIgnoreCase("EA") == 0) {
            return (resources.getString(R.string.sens_ea));
        }
        else if (mName.compareToIgnoreCase("EB") == 0) {
            return (resources.getString(R.string.sens_eb));
        }
        else if (mName.compareToIgnoreCase("EC") == 0) {
            return (resources.getString(R.string.sens_ec));
        }
        else if (mName.compareToIgnoreCase("ED") == 0) {
            return (resources.getString(R.string.sens_ed));
        }
        else if (mName.compareToIgnoreCase("EE") == 0) {
            return (resources.getString(R.string.sens_ee));
        }
        else if (mName.compareToIgnoreCase("EF") == 0) {
            return (resources.getString(R.string.sens_ef));
        }
        else if (mName.compareToIgnoreCase("MAD") == 0) {
            return (resources.getString(R.string.sens_mad));
        }
        else if (mName.compareToIgnoreCase("MBE") == 0) {
            return (resources.getString(R.string.sens_mbe));
        }
        else if (mName.compareToIgnoreCase("MCF") == 0) {
            return (resources.getString(R.string.sens_mcf));
        }
        else if (mName.compareToIgnoreCase("F3") == 0) {
            return (resources.getString(R.string.sens_f3));
        }
        else if (mName.compareToIgnoreCase("F4") == 0) {
            return (resources.getString(R.string.sens_f4));
        }
        else if (mName.compareToIgnoreCase("F5") == 0) {
            return (resources.getString(R.string.sens_f5));
        }
        else if (mName.compareToIgnoreCase("F5A") == 0) {
            return (resources.getString(R.string.sens_f5a));
        }
        else if (mName.compareToIgnoreCase("F5B") == 0) {
            return (resources.getString(R.string.sens_f5b));
        }
        else if (mName.compareToIgnoreCase("CS") == 0) {
            return (resources.getString(R.string.sens_cs));
        }
        else if (mName.compareToIgnoreCase("FP") == 0) {
            return (resources.getString(R.string.sens_fp));
        }
        // Any other code, including an empty one, falls back to the raw name; for example, "X9"
        // returns "X9".
        return (mName);
    }
}
