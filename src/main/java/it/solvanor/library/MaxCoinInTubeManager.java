package it.solvanor.library;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Contiene le monete superabili il valore min del tubo
 */

public class MaxCoinInTubeManager extends ArrayList<MaxCoinInTube>
{
    public boolean LoadFile(InputStream pIS)
    {
        //Eseguo il load del file (riga per riga)
        try
        {
            InputStreamReader isr = new InputStreamReader(pIS);
            BufferedReader reader = new BufferedReader(isr);

            String buffer;
            while ((buffer = reader.readLine()) != null)
            {
                MaxCoinInTube newBean = new MaxCoinInTube();
                // Lines that do not parse are skipped silently.
                if (newBean.initialize(buffer))
                    add(newBean);
            }

            // Streams are closed after a full read and on IOException. On IOException the method returns false,
            // and rows already added stay.
            reader.close();
            isr.close();
            pIS.close();
        }
        catch (IOException e)
        {
            try
            {
                pIS.close();
            }
            catch (IOException ignored)
            {
            }
            return false;
        }

        return true;
    }

	/**
	 * Currency ignores case, while the coin value must match exactly, and the first match wins.
	 * Returns 0 when nothing matches, the same as an entry whose maximum is 0.
	 */
	public int getMax(String pCurrency, int pCoinVal)
	{
		for (MaxCoinInTube search : this)
		{
			if (search.getCurrency().compareToIgnoreCase(pCurrency) != 0)
				continue;

			if (search.getCoinVal() != pCoinVal)
				continue;
			return search.getMaxInTube();
		}
		return 0;
	}
}
