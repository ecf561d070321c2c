/*
 * Stand-in for the P6000 terminal of the payment system: its keypad and two-line display, reached
 * at 2400 8N1. Each key byte ('0' to '9', 'c' clear, 'a' next, 'f' enter, 'e' escape, 'b' back)
 * is answered with the whole display: LF LF and the 16 characters of line 1, LF and the 16 of
 * line 2. Its menu comes from the device's data (p6000.menu): the screen at rest, then items whose
 * whole-number values the keys change. At rest Enter opens the menu; Next and Back step through
 * its items, Enter edits the one shown (digits typed, C takes one back, Enter keeps the number,
 * Esc drops it), Esc goes back to rest.
 */
package it.solvanor.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class P6000Terminal {

    static final String KEYS = "0123456789cafeb";

    private final String[] mRest;
    private final List<String> mNames = new ArrayList<>();
    private final List<String> mValues = new ArrayList<>();
    /** The item shown (-1 at rest), and the number being typed (null when not editing). */
    private int mItem = -1;
    private String mTyped;

    P6000Terminal(File menu) throws IOException {
        String rest = null;
        try (BufferedReader in = new BufferedReader(new FileReader(menu))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#"))
                    continue;
                if (rest == null) {
                    rest = line;
                } else {
                    int eq = line.indexOf('=');
                    mNames.add(line.substring(0, eq).trim());
                    mValues.add(line.substring(eq + 1).trim());
                }
            }
        }
        mRest = (rest + "|").split("\\|", -1);
    }

    /** One key from the app; the display as it stands after it. */
    synchronized byte[] key(char k) {
        if (mItem < 0) {
            if (k == 'f')
                mItem = 0;
        } else if (mTyped == null) {
            int n = mNames.size();
            if (k == 'a')
                mItem = (mItem + 1) % n;
            else if (k == 'b')
                mItem = (mItem + n - 1) % n;
            else if (k == 'f')
                mTyped = "";
            else if (k == 'e')
                mItem = -1;
        } else if (k >= '0' && k <= '9') {
            if (mTyped.length() < 14)
                mTyped += k;
        } else if (k == 'c') {
            mTyped = mTyped.isEmpty() ? mTyped : mTyped.substring(0, mTyped.length() - 1);
        } else if (k == 'f' || k == 'e') {
            if (k == 'f' && !mTyped.isEmpty())
                mValues.set(mItem, String.valueOf(Long.parseLong(mTyped)));
            mTyped = null;
        }
        String line1 = mItem < 0 ? mRest[0] : mNames.get(mItem);
        String line2 = mItem < 0 ? mRest[1] : mTyped == null ? mValues.get(mItem) : "> " + mTyped + "_";
        return ("\n\n" + fit(line1) + "\n" + fit(line2)).getBytes(StandardCharsets.US_ASCII);
    }

    private static String fit(String s) {
        return String.format("%-16.16s", s);
    }
}
