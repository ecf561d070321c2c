package it.solvanor.library;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list of nations loaded from a tab-separated text stream and sorted by name.
 */
public class NationsManager extends ArrayList<Nation> {

    //-------------------------------------------------------------------------
    // Carica la tabella delle nazioni dallo stream testuale <inputStream>,
    // i cui campi sono separati da tabulazioni.
    // Formato: <ID>\t<nome stato>.
    // Le righe non valide vengono ignorate; al termine la lista e' ordinata per nome.
    // Ritorna TRUE se riesce, altrimenti FALSE.
    //--------------------------------------------------------------------------
    public boolean LoadFile(InputStream inputStream) {
        try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                Nation nation = new Nation();
                // Lines without a tab are skipped silently.
                if (nation.initialize(line))
                    this.add(nation);
            }
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
        }
        catch (IOException e) {
            // On a read error, entries already added stay in the list unsorted.
            return (false);
        }

        // The sort ignores case, but getName and getId match exactly and case-sensitively. They
        // return the first match, or null if nothing matches.
        Collections.sort(this, new Comparator<Nation>() {
            public int compare(Nation a, Nation b) {
                return (a.getName().compareToIgnoreCase(b.getName()));
            }
        });

        return (true);
    }


    public String   getName(String Id) {
        for (Nation nation: this) {
            if (nation.getId().compareTo(Id) == 0)
                return (nation.getName());
        }
        return (null);
    }

    public String   getId(String name) {
        for (Nation nation: this) {
            if (nation.getName().compareTo(name) == 0)
                return (nation.getId());
        }
        return (null);
    }
}
