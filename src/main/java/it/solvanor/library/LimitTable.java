package it.solvanor.library;

import android.content.Context;

import it.solvanor.paytools.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
* Tabella dei limiti di funzionamento per un prodotto
*
*/
public class LimitTable
{
	public static final int MAX_NUM_SENS = 50;
	private char mProduct;
	private int mOffsD_LR;
	private int mOffsD_HR;
	private int mOffsS_LR;
	private int mOffsS_HR;
	private int mOffsL_LR;
	private int mOffsL_HR;
	private int mOffsF_LR;
	private int mOffsF_HR;
	/**
	 * Null until a load runs, and an unknown product code leaves it so. checkSensor needs it
	 * loaded.
	 */
	ArrayList<SensorLimit> mSensLimit;

	//Carico il valore dei limiti dalla risorsa associata al prodotto
	public void load(char pProduct, Context pContext)
	{
		pContext.getResources();
		int resId;
		// Codes are case-sensitive, so 'x' and 'X' pick different tables. An unknown code returns
		// without touching earlier values.
		switch (pProduct)
		{
			case 'C':
				resId = R.raw.limit_cv2406;
				break;

			case 'q':
				resId = R.raw.limit_eagle;
				break;

			case 'e':
				resId = R.raw.limit_eagle2;
				break;

			case 'x':
				resId = R.raw.limit_six;
				break;

			case 'g':
				resId = R.raw.limit_gf8900;
				break;

			case 'i':
				resId = R.raw.limit_jf8400;
				break;

			case 'X':
				resId = R.raw.limit_jf8600;
				break;

			case 's':
				resId = R.raw.limit_eaglesmart;
				break;

			case 'I':
				resId = R.raw.limit_jf8900;
				break;
			case 'J':
				resId = R.raw.limit_fourmdb;
				break;
			default:
				return;
		}

		load(pContext, resId);
	}

	//Carico il valore dei limiti dalla risorsa in oggetto del prodotto
	public void load(Context pContext, int pRes)
	{
		//Carico i dati generali relativi alla tabella campionamento limiti
		mProduct = ProductTools.getProductType(IniManager.getKey(pContext, pRes, "Generali", "TipoProdotto", ""));

		// -1 marks a missing key. The offset checks then report 0, meaning not configured.
		mOffsD_LR = IniManager.getKey(pContext, pRes, "Offs", "Diam_LR", -1);
		mOffsD_HR = IniManager.getKey(pContext, pRes, "Offs", "Diam_HR", -1);
		mOffsS_LR = IniManager.getKey(pContext, pRes, "Offs", "Spess_LR", -1);
		mOffsS_HR = IniManager.getKey(pContext, pRes, "Offs", "Spess_HR", -1);
		mOffsL_LR = IniManager.getKey(pContext, pRes, "Offs", "Lega_LR", -1);
		mOffsL_HR = IniManager.getKey(pContext, pRes, "Offs", "Lega_HR", -1);
		mOffsF_LR = IniManager.getKey(pContext, pRes, "Offs", "ParF_LR", -1);
		mOffsF_HR = IniManager.getKey(pContext, pRes, "Offs", "ParF_HR", -1);

		//Carico tutte le sezioni dei sensori
		mSensLimit = new ArrayList<>();
		// All 50 sections are read. Absent ones still add an entry with an empty name and -1
		// limits.
		for (int x = 0; x < MAX_NUM_SENS; x++)
		{
			// Example: x = 7 gives section "Sens_07".
			String sectStr = String.format(Locale.getDefault(), "Sens_%02d", x);
			String NameStr = IniManager.getKey(pContext, pRes, sectStr, "Sigla", "");
			float lrSens = IniManager.getKey(pContext, pRes, sectStr, "LR", -1.0f);
			float hrSens = IniManager.getKey(pContext, pRes, sectStr, "HR", -1.0f);
			mSensLimit.add(new SensorLimit(NameStr, lrSens, hrSens));
		}
	}

	//Carico il valore dei limiti dalla risorsa in oggetto del prodotto
	public void load(InputStream pRes)
	{
		//Carico i dati generali relativi alla tabella campionamento limiti
		mProduct = ProductTools.getProductType(IniManager.getKey(pRes, "Generali", "TipoProdotto", ""));

		mOffsD_LR = IniManager.getKey(pRes, "Offs", "Diam_LR", -1);
		mOffsD_HR = IniManager.getKey(pRes, "Offs", "Diam_HR", -1);
		mOffsS_LR = IniManager.getKey(pRes, "Offs", "Spess_LR", -1);
		mOffsS_HR = IniManager.getKey(pRes, "Offs", "Spess_HR", -1);
		mOffsL_LR = IniManager.getKey(pRes, "Offs", "Lega_LR", -1);
		mOffsL_HR = IniManager.getKey(pRes, "Offs", "Lega_HR", -1);
		mOffsF_LR = IniManager.getKey(pRes, "Offs", "ParF_LR", -1);
		mOffsF_HR = IniManager.getKey(pRes, "Offs", "ParF_HR", -1);

		//Carico tutte le sezioni dei sensori
		mSensLimit = new ArrayList<>();
		for (int x = 0; x < MAX_NUM_SENS; x++)
		{
			String sectStr = String.format(Locale.getDefault(), "Sens_%02d", x);
			String NameStr = IniManager.getKey(pRes, sectStr, "Sigla", "");
			float lrSens = IniManager.getKey(pRes, sectStr, "LR", -1);
			float hrSens = IniManager.getKey(pRes, sectStr, "HR", -1);
			mSensLimit.add(new SensorLimit(NameStr, lrSens, hrSens));
		}
		try
		{
			// The stream is closed here, so the caller cannot reuse it.
			pRes.close();
		}
		catch (IOException e)
		{
		}
	}

	//Controllo la validita' del sensore
	public int checkSensor(String pName, float pValue)
	{
	/*	ritorna -1 se il valore di tensione non e' compreso tra LR e HR ritorna 1 se
	compreso tra ritorna 0 se non trovato ma la condizione pValue==-1 con percio'
	sensore non collegato fa tornare ugualmente 1.*/
		for (SensorLimit sens : mSensLimit)
		{
			// The name match ignores case, and the first matching entry decides. An empty pName
			// matches an absent section.
			if (sens.mName.compareToIgnoreCase(pName) != 0)
				continue;

			// Both limits are inclusive. A reading of -1 always passes. Example: LR 1.2, HR 3.4
			// gives 1 for 3.4 and -1 for 3.5.
			if ((pValue >= sens.mLr && pValue <= sens.mHr) || pValue == -1)
				return 1;
			return -1;
		}

		return 0; //Elemento non trovato
	}


	//Controllo la validita' del diametro con il valore dell'offset
	public int checkOffsDiam(int pValue)
	{
	/*ritorna -1 se non compreso tra LR e HR ritorna 1 se compreso ritorna 0 se non
	trovato*/
		if ((mOffsD_LR == -1) || (mOffsD_HR == -1))
			return 0;
		// Both limits are inclusive. Example: LR 10, HR 20 accepts 10 and 20 and rejects 21.
		if ((pValue < mOffsD_LR) || (pValue > mOffsD_HR))
			return -1;
		return 1;
	}

	//Controllo la validita' dello spessore con il valore dell'offset
	public int checkOffsSpess(int pValue)
	{
	/*ritorna -1 se non compreso tra LR e HR ritorna 1 se compreso ritorna 0 se non
	trovato*/
		if ((mOffsS_LR == -1) || (mOffsS_HR == -1))
			return 0;
		// Same rule as the diameter check.
		if ((pValue < mOffsS_LR) || (pValue > mOffsS_HR))
			return -1;
		return 1;
	}

	//Controllo la validita' della legatura con il valore dell'offset
	public int checkOffsLega(int pValue)
	{
	/*ritorna -1 se non compreso tra LR e HR ritorna 1 se compreso ritorna 0 se non
	trovato*/
		if ((mOffsL_LR == -1) || (mOffsL_HR == -1))
			return 0;
		// Same rule as the diameter check.
		if ((pValue < mOffsL_LR) || (pValue > mOffsL_HR))
			return -1;
		return 1;
	}

	//Controllo la validita' del parametro F con il valore dell'offset
	public int checkOffsParF(int pValue)
	{
	/*ritorna -1 se non compreso tra LR e HR ritorna 1 se compreso ritorna 0 se non
	trovato*/
		if ((mOffsF_LR == -1) || (mOffsF_HR == -1))
			return 0;
		// Same rule as the diameter check.
		if ((pValue < mOffsF_LR) || (pValue > mOffsF_HR))
			return -1;
		return 1;
	}
}
