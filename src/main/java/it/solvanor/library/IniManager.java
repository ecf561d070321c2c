/*
 * Reads single values from INI-style text. getKey scans a stream for the exact "[section]" line,
 * then for a key=value line before the next header, and returns the default if none is found. The
 * int and float overloads fetch the text with an empty default and parse it, so a missing or
 * malformed value falls back to the numeric default. The Context overloads open a raw resource by
 * id and pass it to the stream reader.
 */
package it.solvanor.library;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IniManager {

	/**
	 * Header and key are compared exactly, with no trimming, so the line "key = v" does not match
	 * the key "key". An IOException returns whatever lRetVal holds at that point.
	 */
	public static String getKey (InputStream pStream, String pSection, String pKeyName, String pDefaultVal) {
		String lRetVal = pDefaultVal;
		String lSections = String.format("[%s]", pSection);
		try {
			InputStreamReader inputStreamReader = new InputStreamReader(pStream);
			BufferedReader lBr = new BufferedReader(inputStreamReader);
			String lCurrLine = null;
			// true while reading the lines of the requested section
			boolean lFound = false;
			// true when the current line was already read and still has to be checked
			boolean lIniGot = false;
			for(boolean lExit = false;!lExit;)
			{
				if(!lIniGot)
					lCurrLine = lBr.readLine();
				lIniGot = false;
				if(lCurrLine == null)
					break;
				if(!lFound)
				{
					lFound = lCurrLine.contentEquals(lSections);
					continue;
				}
				if(lCurrLine.length() > 1 && lCurrLine.charAt(0) == '[')
				{
					// next section header: check it again as a possible section start
					lIniGot = true;
					lFound = false;
				} else
				{
					// Only the text between the first and second '=' is returned, so "url=a=b"
					// gives "a". A bare "key=" splits into one part and is skipped.
					String alPar[] = lCurrLine.split("=");
					if(alPar.length >= 2 && alPar[0].contentEquals(pKeyName))
					{
						lRetVal = alPar[1];
						lExit = true;
					}
				}
			}

			lBr.close();
			inputStreamReader.close();
		}
		catch (IOException ioexception) { }
		return lRetVal;
	}

	public static int getKey (InputStream pStream, String pSection, String pKeyName, int pDefaultVal) {
		return FormatUtils.parseInt(getKey (pStream, pSection, pKeyName, ""), pDefaultVal);
	}

	public static float getKey(InputStream pStream, String pSection, String pKeyName, float pDefaultVal)
	{
		return FormatUtils.parseFloat(getKey(pStream, pSection, pKeyName, ""), pDefaultVal);
    }

	/**
	 * If close throws, the value already read is still returned, because pDefaultVal was
	 * overwritten before the close.
	 */
	public static String getKey (Context pActivity, int pConfigFile, String pSection, String pKeyName, String pDefaultVal) {
		Resources lResources 	= pActivity.getResources();
			
		try {
			InputStream lStream = lResources.openRawResource(pConfigFile);
			pDefaultVal = getKey (lStream, pSection, pKeyName, pDefaultVal);
			lStream.close();
		} catch (IOException ioexception) { }
		return pDefaultVal;
	}

	public static int getKey (Context pActivity, int pConfigFile, String pSection, String pKeyName, int pDefaultVal) {
		return FormatUtils.parseInt(getKey (pActivity, pConfigFile, pSection, pKeyName, ""), pDefaultVal);
	}

    public static float getKey(Context pActivity, int pConfigFile, String pSection, String pKeyName, float pDefaultVal)
    {
        return FormatUtils.parseFloat(getKey(pActivity, pConfigFile, pSection, pKeyName, ""), pDefaultVal);
    }
}
