/*
 * Stand-in for the payment system's audit memory: the EVA-DTS records it starts with (its data
 * file audit.eva), then its own state. Each readout counts in EA3 (readout number, this readout's
 * date and time, the previous one's in fields 5 and 6); a read with reset sets the interim
 * counters (the "RECORD*field" list of device.properties) to zero.
 */
package it.solvanor.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class EvaDtsAudit {

    private final List<String[]> mRecords = new ArrayList<>();
    private final List<String> mInterim;

    EvaDtsAudit(File file, String interim) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; )
                if (!line.trim().isEmpty())
                    mRecords.add(line.trim().split("\\*", -1));
        }
        mInterim = Arrays.asList(interim.trim().split("\\s+"));
    }

    /** The audit text of a new readout at now. */
    synchronized String readout(Date now) {
        StringBuilder text = new StringBuilder();
        for (String[] r : mRecords) {
            if (r[0].equals("EA3")) {
                r[1] = Integer.toString(Integer.parseInt(r[1]) + 1);
                r[5] = r[2];
                r[6] = r[3];
                r[2] = new SimpleDateFormat("yyMMdd", Locale.US).format(now);
                r[3] = new SimpleDateFormat("HHmm", Locale.US).format(now);
            }
            text.append(String.join("*", r)).append("\r\n");
        }
        return text.toString();
    }

    /** Interim counters to zero. */
    synchronized void reset() {
        for (String[] r : mRecords)
            for (int i = 1; i < r.length; i++)
                if (mInterim.contains(r[0] + "*" + i))
                    r[i] = "0";
    }
}
