/*
 * Holds one nation as an id and a name, set by a constructor or by parsing a tab-separated line.
 */
package it.solvanor.library;

public class Nation {
    private String      mId;
    private String      mName;

    public String getId() {
        return (mId);
    }
    public String getName() {
        return (mName);
    }

    public Nation() {
        mId = "";
        mName = "";
    }

    public Nation(String id, String name) {
        mId = id;
        mName = name;
    }

    public boolean initialize(String descr) {
        // A line with fewer than two fields leaves the nation unchanged and returns false; any
        // fields after the second are ignored.
        String[] aSplit = descr.split("\\t");           // divido per tabulazioni
        if (aSplit.length < 2)
            return (false);

        mId = aSplit[0];
        mName = aSplit[1];

        return (true);
    }

}
