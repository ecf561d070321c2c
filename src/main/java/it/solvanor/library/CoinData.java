/*
 * Parses one tab-separated text record into a flat set of integer coin parameters, using one of
 * several column layouts. init picks the parser from the device code: 'C' and 'i' each have their
 * own layout, and any other code is routed by the tube count that ProductTools reports, with four
 * tubes going to one layout and everything else to the six-tube layout. Each parser checks the
 * token count before writing any field, so a short record returns false and leaves the object
 * unchanged. The copy constructor duplicates every field.
 */
package it.solvanor.library;

public class CoinData {

	public int mDiametro;
	public int mSpessore;
	public int mLega;
	public int mLegaNeg;
	public int mDL10;
	public int mDL70;
	public int mDLX;
	public int mParameterF;
	public int mF4;
	public int mF5;
	public int mChannel;
	public int mChannel2;
	public int mOffsDiam;
	public int mOffsSpess;
	public int mOffsLega;
	public int mOffsParF;
	public int mOffsF4;
	public int mOffsF5;
	public int mOffsF5A;
	public int mOffsF5B;
	public int mFreqDiam;
	public int mFreqSpess;
	public int mFreqLega;

	
	public CoinData() {
		mDiametro = 0;
		mSpessore = 0;
		mLega = 0;
		mLegaNeg = 0;
		mDL10 = 0;
		mDL70 = 0;
		mDLX = 0;
		mParameterF = 0;
		mF4 = 0;
		mF5 = 0;
		mChannel = 0;
		mChannel2 = 0;
		mOffsDiam = 0;
		mOffsSpess = 0;
		mOffsLega = 0;
		mOffsParF = 0;
		mOffsF4 = 0;
		mOffsF5 = 0;
		mOffsF5A = 0;
		mOffsF5B = 0;
		mFreqDiam = 0;
		mFreqSpess = 0;
		mFreqLega = 0;
	}

	
	/**
	 * Copies all 23 fields one by one, so c must not be null.
	 */
	public CoinData( CoinData c ) {
		mDiametro = c.mDiametro;
		mSpessore = c.mSpessore;
		mLega = c.mLega;
		mLegaNeg = c.mLegaNeg;
		mDL10 = c.mDL10;
		mDL70 = c.mDL70;
		mDLX = c.mDLX;
		mParameterF = c.mParameterF;
		mF4 = c.mF4;
		mF5 = c.mF5;
		mChannel = c.mChannel;
		mChannel2 = c.mChannel2;
		mOffsDiam = c.mOffsDiam;
		mOffsSpess = c.mOffsSpess;
		mOffsLega = c.mOffsLega;
		mOffsParF = c.mOffsParF;
		mOffsF4 = c.mOffsF4;
		mOffsF5 = c.mOffsF5;
		mOffsF5A = c.mOffsF5A;
		mOffsF5B = c.mOffsF5B;
		mFreqDiam = c.mFreqDiam;
		mFreqSpess = c.mFreqSpess;
		mFreqLega = c.mFreqLega;
	}

	
	public boolean init( String text, char device ) {
		if (device == 'C')
			return initCV2406(text);
		if (device == 'i')
			return initJF8400(text);
		// Any count other than 4 falls through to the six-tube layout.
		int numTubes = ProductTools.getNumOfTubes(device);
		if (numTubes == 4)
			return initFourTubes(text);
		return initSixTubes(text);
	}
	
	
	public boolean initSixTubes(String text) {
		// String.split drops trailing empty strings, so a record whose last fields are empty gives
		// fewer tokens. It can then fail the length check below even though it has enough tabs.
		String[] tokens = text.split("\\t");
		// 40 tokens are required because the highest index read is 39, for mFreqLega.
		if( tokens.length < 40 )
			return false;
		// Record columns do not follow field order: column 0 goes to diameter, 3 to thickness, 7
		// and 6 to the two alloy values, and so on. Each column is converted by FormatUtils.getInt
		// with 0 as its second argument.
		mDiametro = FormatUtils.getInt(tokens[0], 0);
		mSpessore = FormatUtils.getInt(tokens[3], 0);
		mLega = FormatUtils.getInt(tokens[7], 0);
		mLegaNeg = FormatUtils.getInt(tokens[6], 0);		
		mDL10 = FormatUtils.getInt(tokens[2], 0);
		mDL70 = FormatUtils.getInt(tokens[9], 0);
		mDLX = FormatUtils.getInt(tokens[5], 0);
		mParameterF = FormatUtils.getInt(tokens[8], 0);
		mF4 = FormatUtils.getInt(tokens[19], 0);
		mF5 = FormatUtils.getInt(tokens[17], 0);
		mChannel = FormatUtils.getInt(tokens[24], 0);
		mChannel2 = FormatUtils.getInt(tokens[32], 0);
		mOffsDiam = FormatUtils.getInt(tokens[27], 0);
		mOffsSpess = FormatUtils.getInt(tokens[29], 0);
		mOffsLega = FormatUtils.getInt(tokens[31], 0);
		mOffsParF = FormatUtils.getInt(tokens[28], 0);
		// mOffsF4, mOffsF5A and mOffsF5B have no column in this layout, so they are reset to 0 and
		// no value from an earlier init survives.
		mOffsF4 = 0;
		mOffsF5 = FormatUtils.getInt(tokens[13], 0);
		mOffsF5A = 0;
		mOffsF5B = 0;
		mFreqDiam = FormatUtils.getInt(tokens[37], 0);
		mFreqSpess = FormatUtils.getInt(tokens[38], 0);
		mFreqLega = FormatUtils.getInt(tokens[39], 0);
		return true;
	}
	
	
	public boolean initFourTubes(String text) {
		String[] tokens = text.split("\\t");
		// Uses the same columns as the six-tube layout except mChannel2 (34 instead of 32) and the
		// three frequencies (39 to 41 instead of 37 to 39), hence 42 tokens.
		if( tokens.length < 42 )
			return false;
		mDiametro = FormatUtils.getInt(tokens[0], 0);
		mSpessore = FormatUtils.getInt(tokens[3], 0);
		mLega = FormatUtils.getInt(tokens[7], 0);
		mLegaNeg = FormatUtils.getInt(tokens[6], 0);		
		mDL10 = FormatUtils.getInt(tokens[2], 0);
		mDL70 = FormatUtils.getInt(tokens[9], 0);
		mDLX = FormatUtils.getInt(tokens[5], 0);
		mParameterF = FormatUtils.getInt(tokens[8], 0);
		mF4 = FormatUtils.getInt(tokens[19], 0);
		mF5 = FormatUtils.getInt(tokens[17], 0);
		mChannel = FormatUtils.getInt(tokens[24], 0);
		mChannel2 = FormatUtils.getInt(tokens[34], 0);
		mOffsDiam = FormatUtils.getInt(tokens[27], 0);
		mOffsSpess = FormatUtils.getInt(tokens[29], 0);
		mOffsLega = FormatUtils.getInt(tokens[31], 0);
		mOffsParF = FormatUtils.getInt(tokens[28], 0);
		mOffsF4 = 0;
		mOffsF5 = FormatUtils.getInt(tokens[13], 0);
		mOffsF5A = 0;
		mOffsF5B = 0;
		mFreqDiam = FormatUtils.getInt(tokens[39], 0);
		mFreqSpess = FormatUtils.getInt(tokens[40], 0);
		mFreqLega = FormatUtils.getInt(tokens[41], 0);
		return true;
	}

	
	public boolean initCV2406(String text) {
		String[] tokens = text.split("\\t");
		// The highest index read is 34, for mChannel2, so 35 tokens are needed.
		if( tokens.length < 35 )
			return false;
		mDiametro = FormatUtils.getInt(tokens[1], 0);
		mSpessore = FormatUtils.getInt(tokens[2], 0);
		// In this layout the alloy value is the first column, ahead of diameter and thickness.
		mLega = FormatUtils.getInt(tokens[0], 0);
		mLegaNeg = FormatUtils.getInt(tokens[3], 0);		
		mDL10 = FormatUtils.getInt(tokens[4], 0);
		mDL70 = FormatUtils.getInt(tokens[6], 0);
		mDLX = FormatUtils.getInt(tokens[5], 0);
		mParameterF = FormatUtils.getInt(tokens[7], 0);
		mF4 = FormatUtils.getInt(tokens[12], 0);
		mF5 = FormatUtils.getInt(tokens[13], 0);
		mChannel = FormatUtils.getInt(tokens[31], 0);
		mChannel2 = FormatUtils.getInt(tokens[34], 0);
		mOffsDiam = FormatUtils.getInt(tokens[14], 0);
		mOffsSpess = FormatUtils.getInt(tokens[15], 0);
		mOffsLega = FormatUtils.getInt(tokens[16], 0);
		mOffsParF = FormatUtils.getInt(tokens[17], 0);
		mOffsF4 = 0;
		// This layout splits the F5 offset into two columns, 19 into mOffsF5A and 18 into
		// mOffsF5B, and leaves mOffsF5 at 0; the other layouts do the opposite.
		mOffsF5 = 0;
		mOffsF5A = FormatUtils.getInt(tokens[19], 0);
		mOffsF5B = FormatUtils.getInt(tokens[18], 0);
		mFreqDiam = FormatUtils.getInt(tokens[9], 0);
		mFreqSpess = FormatUtils.getInt(tokens[10], 0);
		mFreqLega = FormatUtils.getInt(tokens[11], 0);
		return true;
	}

	
	public boolean initJF8400(String text) {
		String[] tokens = text.split("\\t");
		// The highest index read is 27, for mChannel, so 28 tokens are needed; mChannel2 comes
		// from the earlier column 24.
		if( tokens.length < 28 )
			return false;
		mDiametro = FormatUtils.getInt(tokens[0], 0);
		mSpessore = FormatUtils.getInt(tokens[3], 0);
		mLega = FormatUtils.getInt(tokens[7], 0);
		mLegaNeg = FormatUtils.getInt(tokens[6], 0);		
		mDL10 = FormatUtils.getInt(tokens[2], 0);
		mDL70 = FormatUtils.getInt(tokens[9], 0);
		mDLX = FormatUtils.getInt(tokens[5], 0);
		mParameterF = FormatUtils.getInt(tokens[8], 0);
		// This layout has no F4 column, so mF4 is reset to 0.
		mF4 = 0;
		mF5 = FormatUtils.getInt(tokens[18], 0);
		mChannel = FormatUtils.getInt(tokens[27], 0);
		mChannel2 = FormatUtils.getInt(tokens[24], 0);
		mOffsDiam = FormatUtils.getInt(tokens[11], 0);
		mOffsSpess = FormatUtils.getInt(tokens[13], 0);
		mOffsLega = FormatUtils.getInt(tokens[15], 0);
		mOffsParF = FormatUtils.getInt(tokens[12], 0);
		mOffsF4 = 0;
		mOffsF5 = FormatUtils.getInt(tokens[17], 0);
		mOffsF5A = 0;
		mOffsF5B = 0;
		mFreqDiam = FormatUtils.getInt(tokens[19], 0);
		mFreqSpess = FormatUtils.getInt(tokens[20], 0);
		mFreqLega = FormatUtils.getInt(tokens[21], 0);
		return true;
	}

}
