/*
 * Stand-in for the payment system's configuration memory: the "ID*value*value..." lines it starts
 * with (its data file config.cfg), then its own state. A read sends them all; a write applies
 * each received line: the id is its first four characters, and a longer first field
 * ("RS0111") continues the previous line of that id from the element it numbers (1-based). An id
 * held on several lines is indexed by its first value; an unknown id is added. Empty elements
 * (the app's hidden ones) keep what the memory holds.
 */
package it.solvanor.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ConfigMemory {

    private final List<String[]> mLines = new ArrayList<>();
    /** The line the last write applied to, which a continuation line goes on. */
    private String[] mLast;

    ConfigMemory(File file) throws IOException {
        if (!file.exists())
            return;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; )
                if (!line.trim().isEmpty())
                    mLines.add(line.trim().split("\\*", -1));
        }
    }

    /** The configuration as a read sends it, one line per variable. */
    synchronized String text() {
        StringBuilder text = new StringBuilder();
        for (String[] l : mLines)
            text.append(String.join("*", l)).append("\r\n");
        return text.toString();
    }

    /** The written text: each of its lines applied in turn. */
    synchronized void write(String text) {
        for (String line : text.split("\r?\n"))
            if (line.indexOf('*') > 0)
                apply(line.split("\\*", -1));
    }

    private void apply(String[] in) {
        String id = in[0].length() > 4 ? in[0].substring(0, 4) : in[0];
        int start = 0;
        String[] line = null;
        if (in[0].length() > 4) {
            start = Integer.parseInt(in[0].substring(4)) - 1;
            if (mLast != null && mLast[0].equals(id))
                line = mLast;
        } else {
            line = find(id, in[1]);
        }
        if (line == null) {
            line = new String[]{id};
            mLines.add(line);
        }
        int size = Math.max(line.length, start + in.length);
        if (size > line.length) {
            String[] grown = Arrays.copyOf(line, size);
            Arrays.fill(grown, line.length, size, "0");
            mLines.set(mLines.indexOf(line), grown);
            line = grown;
        }
        for (int i = 1; i < in.length; i++)
            if (!in[i].isEmpty())
                line[start + i] = in[i];
        mLast = line;
    }

    private String[] find(String id, String first) {
        List<String[]> found = new ArrayList<>();
        for (String[] l : mLines)
            if (l[0].equals(id))
                found.add(l);
        if (found.size() == 1)
            return found.get(0);
        for (String[] l : found)
            if (l.length > 1 && l[1].equals(first))
                return l;
        return null;
    }
}
