/*
 * Static helpers that parse numbers with fallbacks, format revision numbers, timestamps and scaled
 * decimals, and scale raw readings. The parse methods swallow NumberFormatException and return the
 * given default. FileManager and IniManager use these defaults for malformed name fields and
 * missing keys.
 */
package it.solvanor.library;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtils {

 	public static final int BASE_12_BIT = 4095;
 	public static final int BASE_8_BIT = 255;

 	public static int parseInt(String pValue, int pDefaultValue) {
 		try { 
 			pDefaultValue = Integer.parseInt(pValue); 
 		} catch (NumberFormatException e) { }
 		return pDefaultValue; 
 	}
 	
 	/**
 	 * Returns the first run of digits, so "v12b34" gives 12. A string with no digits gives 0.
 	 */
 	public static int getInt(String pValue, int pDefaultValue) {
 		int lIntValue = 0;
 		Pattern lPattern	= Pattern.compile("(\\d+)"); 
        Matcher lMatcher	= lPattern.matcher(pValue); 
        
        if (lMatcher!=null && lMatcher.find()){
        
        	lIntValue	= Integer.valueOf(lMatcher.group(1)); 
        } 
        
        return lIntValue;
 	}
 	
	/**
	 * The fallback is an int widened to long.
	 */
	public static long parseLong(String pValue, int pDefaultValue) {
		long lRetVal = pDefaultValue;
		try { 
			lRetVal = Long.parseLong(pValue); 
		} catch (NumberFormatException e) { 
		}
		return lRetVal; 
	}
	
 	public static byte parseByte(String pValue, byte pDefaultValue) {
 		try { 
 			pDefaultValue = Byte.parseByte(pValue); 
 		} catch (NumberFormatException e) { }
 		return pDefaultValue; 
 	}
 	
	public static float parseFloat(String pValue, float pDefaultValue) {
		try { 
			pDefaultValue = Float.parseFloat(pValue); 
		} catch (NumberFormatException e) { }
		return pDefaultValue; 
	}
 	
	/**
	 * Splits the value into two-digit groups. 10405 gives left 1, middle 4, right 5, formatted
	 * "1.04.05", while 405 gives "4.05". The default locale formats the digits.
	 */
	public static String getRevisionStr (int pVal) {
		Integer lRightPart 	= pVal % 100;
		Integer lLeftPart  	= pVal / 100;
		Integer lMiddlePart = lLeftPart % 100;
		lLeftPart = lLeftPart / 100;
		String lRetStr = "";
		if (lLeftPart == 0)	
			lRetStr = String.format(Locale.getDefault(), "%d.%02d", lMiddlePart, lRightPart);
		else
			lRetStr = String.format(Locale.getDefault(), "%d.%02d.%02d", lLeftPart, lMiddlePart, lRightPart);
		return lRetStr;
	}
	
	/**
	 * Inserts dots before the last two and last four characters. "7" stays "7", "105" gives
	 * "1.05", "1205" gives "12.05", and "10405" gives "1.04.05".
	 */
	public static String getRevisionStr (String pVal) {
		String lRetStr = "";
		int lLen = pVal.length();
		if (lLen < 3) {
			lRetStr = pVal;
		} else if (lLen < 5 ) {
			lRetStr = pVal.substring(0, lLen-2) + '.' + pVal.substring(lLen-2);
		} else {
			lRetStr = pVal.substring(0, lLen-4) + '.' + pVal.substring(lLen-4, lLen-2) + '.' + pVal.substring(lLen-2);
		}
		return lRetStr;
	}

	/**
	 * pTs is in seconds and is converted to milliseconds for Date. The default locale and time
	 * zone apply.
	 */
	public static String timeStampToDate (long pTs, boolean pWithSeconds) {
		Date l_date = new Date(pTs * 1000);
		String l_date_str;
		SimpleDateFormat dateFormat;
		if (pWithSeconds)
			dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.getDefault());
		else
			dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
		l_date_str = dateFormat.format(l_date);
		return l_date_str;
	}

	public static String intStr2FloatStr (String pIntStr, int pExp) {
		int lVal = FormatUtils.parseInt(pIntStr, 0);
		// Shifts the decimal point pExp places, so "1234" with 2 gives "12.34". Text that doesn't
		// parse gives "0".
		BigDecimal lInd = new BigDecimal(lVal).scaleByPowerOfTen(-pExp);
		return lInd.toString();
	}

	public static String int2FloatStr (int pIntVal, int pExp, boolean pAddPlusSign) {
		BigDecimal lInd = new BigDecimal(pIntVal).scaleByPowerOfTen(-pExp);
		// The plus sign is added only to positive values. Zero and negatives get none.
		return (pIntVal > 0 && pAddPlusSign ? "+" : "") + lInd.toString();
	}
	
	public static double val2EngUnit (int lRaw,  int lFullScale, double lRef) {
		
		// lRef * lRaw is evaluated as a double first, so there is no integer division. 2048 with
		// full scale 4095 and ref 5.0 gives about 2.5006.
		return lRef * lRaw / lFullScale;
	}
}
