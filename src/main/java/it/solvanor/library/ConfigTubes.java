/*
 * Holds a named set of six tube values with a euro flag for each tube, built either from explicit
 * arguments or from one tab-separated text line. The indexed getters return -1 or false outside 0
 * to 5. compare matches two sets by values and flags only, ignoring the id.
 */
package it.solvanor.library;

public class ConfigTubes {
	
	private String mId;
	private int[] mTubeVal;
	private boolean[] mTubeEuro;
	public boolean mValid;
	
	/**
	 * mValid is left false here, and unset tubes read as -1, the same value getTubeVal returns for
	 * an index out of range.
	 */
	public ConfigTubes() {
		mId = "";
		mTubeVal = new int[6];
		mTubeEuro = new boolean[6];
		for( int i = 0; i < 6; i++ ) {
			mTubeVal[i] = -1;
			mTubeEuro[i] = false;
		}
	}
	
	public void setId( String id ) {
		mId = id;
	}
	
	public void setValid( boolean valid  ) {
		mValid = valid;
	}
	
	public ConfigTubes(
			String id, int val1, boolean euro1, int val2, boolean euro2, int val3, boolean euro3, 
			int val4, boolean euro4, int val5, boolean euro5, int val6, boolean euro6 ) {
		mId = id;
		mTubeVal = new int[6];
		mTubeEuro = new boolean[6];
		mTubeVal[0] = val1;
		mTubeVal[1] = val2;
		mTubeVal[2] = val3;
		mTubeVal[3] = val4;
		mTubeVal[4] = val5;
		mTubeVal[5] = val6;
		mTubeEuro[0] = euro1;
		mTubeEuro[1] = euro2;
		mTubeEuro[2] = euro3;
		mTubeEuro[3] = euro4;
		mTubeEuro[4] = euro5;
		mTubeEuro[5] = euro6;
		mValid = true;
	}
	
	public boolean initialize(String str) {
		String[] tokens = str.split("\\t");
		if( tokens.length < 7 )
			return false;
		mId = tokens[0];
		// One flag covers the whole line: every tube is marked euro when the id starts with EU in
		// any case, as in eu12. An id shorter than two characters gives false.
		boolean euroCoinId = mId.regionMatches(true,  0, "EU", 0, 2);
		for( int i = 1, j = 0; i < 7; i++, j++ ) {
			mTubeEuro[j] = euroCoinId;
			// Tokens 1 to 6 map to tubes 0 to 5, and extra tokens are ignored.
			mTubeVal[j] = FormatUtils.parseInt(tokens[i], 0);
		}
		mValid = true;
		return true;
	}
	
	public int getTubeVal( int index ) {
		if( index < 0 || index >= 6 )
			return -1;
		return mTubeVal[index];
	}
	
	public boolean getEuro( int index ) {
		if( index < 0 || index >= 6 )
			return false;
		return mTubeEuro[index];
	}

	public String getId() {
		return mId;
	}
	
	public boolean compare( ConfigTubes ct ) {
		for( int i = 0; i < 6; i++ ) {
			if( mTubeVal[i] != ct.mTubeVal[i] || mTubeEuro[i] != ct.mTubeEuro[i] )
				return false;
		}
		return true;
	}
}
