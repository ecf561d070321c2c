/*
 * Holds one row of a coin table: a currency, a coin value and the largest count of that coin for a
 * tube, filled from a tab-separated line.
 */
package it.solvanor.library;

/**
 * Contiene le monete superabili il valore min del tubo
 */

public class MaxCoinInTube
{
	private String mCurrency;
	private int mCoinVal;
	private int mMaxInTube;

	public String getCurrency()
	{
		return mCurrency;
	}

	public int getCoinVal()
	{
		return mCoinVal;
	}

	public int getMaxInTube()
	{
		return mMaxInTube;
	}

	public MaxCoinInTube()
	{
		mCurrency = "";
		mCoinVal = 0;
		mMaxInTube = 0;
	}

	public MaxCoinInTube(String pCurrency, int pCoinVal, int pMaxInTube)
	{
		mCurrency = pCurrency;
		mCoinVal = pCoinVal;
		mMaxInTube = pMaxInTube;
	}

	/**
	 * Needs at least three tab fields, otherwise it returns false and leaves the fields as they
	 * were; "EUR\t200\t30" sets EUR, 200 and 30.
	 */
	public boolean initialize(String pStr)
	{
		String[] loadStr = pStr.split("\\t");
		if (loadStr.length < 3)
			return false;

		mCurrency = loadStr[0];

		mCoinVal = FormatUtils.parseInt(loadStr[1], 0);
		mMaxInTube  = FormatUtils.parseInt(loadStr[2], 0);
		return true;
	}
}
