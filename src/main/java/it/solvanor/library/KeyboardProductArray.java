/*
 * Keeps a list of KeyboardProducts read from a tab-separated text stream and sorted by
 * description. search finds a product by id, which is how KeyboardLayout.setProductArray links its
 * keys.
 */
package it.solvanor.library;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class KeyboardProductArray extends ArrayList<KeyboardProduct>
{
	/**
	 * Scans in list order and returns the first product whose id matches exactly, case included,
	 * or null.
	 */
	public KeyboardProduct search(String id)
	{
		for (KeyboardProduct curProd : this)
		{
			if (curProd.getId().compareTo(id) == 0)
				return curProd;
		}

		return null;
	}

	public boolean LoadFile(InputStream pIS)
	{
		//Ogni riga: etichetta/descrizione e categoria separate da tab
		try
		{
			InputStreamReader isr = new InputStreamReader(pIS);
			BufferedReader reader = new BufferedReader(isr);
			String buffer;
			while ((buffer = reader.readLine()) != null)
			{
				KeyboardProduct newProduct = new KeyboardProduct();
				String[] loadStr = buffer.split("\\t");
				// split drops trailing empty fields, so blank lines and lines like "Coffee\t" are
				// skipped; fields after the second are ignored.
				if (loadStr.length < 2)
					continue;

				newProduct.setLabel(loadStr[0]);
				newProduct.setDescr(loadStr[0]);
				// The category is read as a number, not as a text name; "Coffee\t1" gives label
				// and description "Coffee" with the hot category.
				newProduct.setCategory(FormatUtils.parseInt(loadStr[1], 0));
				add(newProduct);
			}
			// Streams are closed after a full read, and the input stream also on error. On IOException
			// the method returns false, and rows already added stay in the list.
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

        // Sorting runs only after a full read and covers earlier entries too, since loaded rows
        // are appended.
        sortByDescr(true);
        return true;
	}

    //Ordino sulla descrizione
    public void sortByDescr(final boolean pAscending)
    {
        // Ascending order uses String.compareTo on descriptions and descending order reverses it.
        // Collections.sort is stable, so equal descriptions keep their relative order.
        Collections.sort(this, new Comparator<KeyboardProduct>()
        {
            @Override
            public int compare(KeyboardProduct f1, KeyboardProduct f2)
            {
                String descr1 = f1.getDescr();
                String descr2 = f2.getDescr();

               if (pAscending)
                {
                    if (descr1.compareTo(descr2) < 0)
                        return (-1); //before
                    if (descr1.compareTo(descr2) > 0)
                        return (1);  //after
                }
               else
                {
                    if (descr1.compareTo(descr2) > 0)
                        return (-1); //before
                    if (descr1.compareTo(descr2) < 0)
                        return (1);  //after
                }
                return (0);  //equal
            }
        });
    }
}
