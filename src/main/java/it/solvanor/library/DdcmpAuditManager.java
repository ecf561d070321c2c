/*
 * Loads an audit text file into a list of parsed records, keeping only the lines that DdcmpId
 * accepts, then answers queries by record id and field position. Each lookup (findVal and its
 * conditional variants) stores the matched field in mStrValue, which callers read through
 * getStrValue or getIntValue, so a result must be read before the next lookup overwrites it.
 * initialize must run first: it fills the list, decides whether the product is recognised
 * (mSolvanor), and derives the two revision numbers that choose the balancing formula, the
 * vend-value source and the MA5 field layout. getFileModel is static and scans a file on its own,
 * stopping once it has seen both ID1 and EA3.
 */
package it.solvanor.library;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class DdcmpAuditManager {
    // ID + val(1..x)
    private ArrayList<DdcmpId> mAudit = null;
    /**
     * Shared result of the latest lookup. Every find method sets it to "---" before searching, and
     * getTotalTubes overwrites it with a computed total.
     */
    private String mStrValue;
    /**
     * Digits of the MA5 revision, e.g. 103. Callers use the last two digits (mFageRev % 100) as
     * the minor part and (mFageRev / 100) % 10 as the next digit; it stays 0 for unrecognised
     * products.
     */
    private int mFageRev = 0;
    /**
     * Major * 100 + minor, taken from ID107 and ID108, so 6 and 1 give 601. It is 600 for some FAG
     * products without ID107, and 0 when unknown.
     */
    private int mEvaDtsRev = 0;
    /**
     * True only for FAG products without ID107 that miss the revision thresholds in initEvaDtsRev;
     * it switches getBalancing and getTotalTubes to the older field set.
     */
    private boolean mOldFageAudit = false;
    private boolean mSolvanor = false;

    public String getStrValue() {
        return mStrValue;
    }

    /**
     * Parses the current lookup result, passing 0 to FormatUtils.parseInt as the fallback.
     */
    public int getIntValue() {
        return FormatUtils.parseInt(mStrValue,0);
    }
    
    /**
     * Replaces any earlier audit, so it can be called again on another file. It returns false only
     * when the file cannot be read; records read before the failure stay in mAudit and the
     * revisions keep their reset values.
     */
    public boolean initialize(final String arg_FileName) {
        mAudit = new ArrayList<DdcmpId>();
        mFageRev = 0;
        mEvaDtsRev = 0;
        mSolvanor = false;
        File fileSource = new File(arg_FileName);
        try (BufferedReader in = new BufferedReader(new FileReader(fileSource))) {
            String data;
            
            while ((data = in.readLine()) != null ) {
                final DdcmpId ddcmpId = new DdcmpId();
                if( ddcmpId.initialize(data)) mAudit.add(ddcmpId);
            }
        }
        catch(IOException e) {
            return false;
        }
        // Field 2 of the first ID1 record names the product; if it is missing, mSolvanor stays
        // false.
        if(findVal("ID1",2)) mSolvanor = (ProductTools.getProductType( getStrValue() ) != 'U');  //'U' -> Unknow
        // The revision is read from the MA5 record whose field 1 is 0, keeping only its digits, so
        // "1.03" gives 103. It is read only for recognised products, so mSolvanor must be set first.
        if(mSolvanor && findCondVal("MA5",2,1,0)) mFageRev = FormatUtils.parseInt( getStrValue().replaceAll("[^\\d]", ""), 0 );

        // Must run after the list is filled and mSolvanor is set, because it queries ID1 records.
        initEvaDtsRev();
        return true;
    }
    
    /**
     * Tries the explicit version first: ID107 = 6 and ID108 = 1 give 601, and a missing ID108
     * leaves 600. Without ID107 it infers 600 from the product name in ID102 and the revision in
     * ID105; product names are compared ignoring case.
     */
    private void initEvaDtsRev(){
        mOldFageAudit = false;
        mEvaDtsRev = 0;
        if( findVal("ID1", 7) ){
            mEvaDtsRev = (getIntValue() * 100);
            if( findVal("ID1",8)) mEvaDtsRev += getIntValue();
        }
        else{ // Check from product
            // Each early return leaves mEvaDtsRev at 0 and mOldFageAudit false, so non-FAG audits
            // never use the old formulas.
            if(!findVal("ID1",2)) return;
            final String strProduct = getStrValue();
            if(!strProduct.startsWith("FAG")) return;
            if(!findVal("ID1",5)) return;
            final int rev = ProductTools.getRevisionVal(getStrValue(),1);
            // For example "FAG CT7000S" at revision 200 gives 600, while at 150 the audit is
            // marked old. Any FAG product not in this list is also marked old.
            if((strProduct.compareToIgnoreCase("FAG CG5000P") == 0) && (rev >= 500)) mEvaDtsRev = 600;
            else if((strProduct.compareToIgnoreCase("FAG CG5000b") == 0) && (rev >= 500)) mEvaDtsRev = 600;
            else if((strProduct.compareToIgnoreCase("FAG CT7000S") == 0) && (rev >= 200)) mEvaDtsRev = 600;
            else if((strProduct.compareToIgnoreCase("FAG CT7000L") == 0) && (rev >= 100)) mEvaDtsRev = 600;
            else mOldFageAudit = true;
        }
    }

    /**
     * Selects where the machine code lives. Recognised products whose minor revision is below 3
     * use ID106 only when ID101 starts with FAG; unrecognised products always use ID101.
     */
    public boolean useID106() {
        if(!mSolvanor) return false;
        // A Solvanor minor revision of 3 or more (e.g. 103) selects ID106 as the machine code even
        // for non-FAG products.
        if((mFageRev % 100) >= 3) return true;
        if(!findVal("ID1",1)) return false;
        return getStrValue().startsWith("FAG");
    }

    /**
     * Returns the idCount-th record (1-based) whose id equals id exactly, or null. An idCount of 0
     * or less never matches.
     */
    public DdcmpId getId(final String id, final int idCount)
    {
        int n = 0;
        for(DdcmpId dId : mAudit) {
            if(dId.getId().equals(id)) {
                n++;
                if(n == idCount) return dId;
            }
        }
        return null;
    }

    /**
     * Reads the first record with that id.
     */
    public boolean findVal(final String idName, final int idValIndex) { return findVal(idName,idValIndex,1); }

    /**
     * Only the idCount-th record with a matching id is read. The result counts as found only when
     * the field is not "---"; an exception leaves mStrValue at "---" and returns false.
     */
    public boolean findVal(final String idName, final int idValIndex, final int idCount) {
        mStrValue = "---";
        try { // la chiamata getVal della classe DdcmpId può lanciare un'eccezione (se un index è fuori dai limiti)
            int n = 0;
            for(DdcmpId dId : mAudit) {
                if( dId.getId().equals(idName)) {
                    n++;
                    if(n == idCount) {
                        mStrValue = dId.getVal(idValIndex);
                        return (mStrValue.compareTo("---") != 0);
                    }
                }
            }
        }
        catch(Exception e) { return false; }
        return false;
    }

    // valore numerico sul primo campo
    public boolean findCondVal(final String idName, final int idValIndex, final int num1Idx, final int num1Val) {
        mStrValue = "---";
        try { // la chiamata getVal della classe DdcmpId può lanciare un'eccezione (se un index è fuori dai limiti)
            // Returns the first record whose condition field contains a digit and parses to
            // num1Val; the digit test skips non-numeric fields before getIntVal is used. Unlike
            // findVal, the match counts even if the value field is "---". An exception on any
            // earlier record ends the whole search with false.
            for(DdcmpId dId : mAudit) {
                if (dId.getId().equals(idName)) {
                    if (Pattern.compile("\\d+").matcher(dId.getVal(num1Idx)).find() && (dId.getIntVal(num1Idx) == num1Val)) {
                        mStrValue = dId.getVal(idValIndex);
                        return true;
                    }
                }
            }
        }
        catch(Exception e) { return false; }
        return false;
    }
    
    public boolean findCondVal(final String idName, final int idValIndex, final int num1Idx, final String num1Val) {
        mStrValue = "---";
        try { // la chiamata getVal della classe DdcmpId può lanciare un'eccezione (se un index è fuori dai limiti)
            for(DdcmpId dId : mAudit) {
                // Text variant of the same search: the condition field is compared ignoring case,
                // so "ekz_deposito" matches "EKZ_DEPOSITO".
                if (dId.getId().equals(idName)) {
                    if (dId.getVal(num1Idx).compareToIgnoreCase(num1Val) == 0) {
                        mStrValue = dId.getVal(idValIndex);
                        return true;
                    }
                }
            }
        }
        catch(Exception e) { return false; }
        return false;
    }

    // valore numerico su più campi
    public boolean find2CondVal(final String idName, final int idValIndex, final int num1Idx, final int num1Val, final int num2Idx, final int num2Val) {
        mStrValue = "---";
        try { // la chiamata getVal della classe DdcmpId può lanciare un'eccezione (se un index è fuori dai limiti)
            for(DdcmpId dId : mAudit) {
                // Both condition fields go straight to getIntVal with no digit test, and only the
                // first record meeting both is returned.
                if (dId.getId().equals(idName)) {
                    if ((dId.getIntVal(num1Idx) == num1Val) && (dId.getIntVal(num2Idx) == num2Val)) {
                        mStrValue = dId.getVal(idValIndex);
                        return true;
                    }
                }
            }
        }
        catch(Exception e) { return false; }
        return false;
    }

    // valore alfanumerico su primo campo
    public boolean find2CondVal(final String idName, final int idValIndex, final int num1Idx, final String num1Val, final int num2Idx, final int num2Val) {
        mStrValue = "---";
        try { // la chiamata getVal della classe DdcmpId può lanciare un'eccezione (se un index è fuori dai limiti)
            for(DdcmpId dId : mAudit) {
                // Here the first condition is an exact, case-sensitive text match and the second
                // is numeric.
                if (dId.getId().equals(idName)) {
                    if ((dId.getVal(num1Idx).equals(num1Val)) && (dId.getIntVal(num2Idx) == num2Val)) {
                        mStrValue = dId.getVal(idValIndex);
                        return true;
                    }
                }
            }
        }
        catch(Exception e) { return false; }
        return false;
    }

    /**
     * Finds an anchor record conIdName whose condIndex field equals condVal, then returns the
     * first idName record after it, stopping at the next anchor. With records X(1), Y, X(2), Y and
     * condVal 2, the second Y is returned. If an anchor has no following idName before the next
     * anchor, later anchors are still tried.
     */
    public boolean findNextVal(final String idName, final int idValIndex, final String conIdName, final int condIndex, final int condVal) {
        mStrValue = "---";
        try { // la chiamata getVal della classe DdcmpId può lanciare un'eccezione (se un index è fuori dai limiti)
            for(int i=0; i< mAudit.size(); i++) {
                final DdcmpId dId = mAudit.get(i);
                // The i+1 bound skips an anchor that is the last record, since nothing can follow
                // it.
                if( dId.getId().equals(conIdName) && (dId.getIntVal(condIndex) == condVal) && (i+1 < mAudit.size())) {
                    for(int j=i+1; j< mAudit.size(); j++) {
                        final DdcmpId ssId = mAudit.get(j);
                        if( ssId.getId().equals(idName)) {
                            mStrValue = ssId.getVal(idValIndex);
                            return true;
                        }
                        // Stops at the next anchor so that a value belonging to a later block is
                        // never returned.
                        if( ssId.getId().equals(conIdName)) break;
                    }
                }
            }
        }
        catch(Exception e) { return false; }
        return false;
    }

    ////// Common Manager Procedure //////

    public String getMachineCode() {
        // Returns "" when the chosen ID1 field is missing; it does not fall back to the other
        // field.
        if(useID106()) {
            if( findVal("ID1",6) ) return getStrValue();
        }
        else{
            if( findVal("ID1",1) ) return getStrValue();
        }
        return "";
    }

    public String getProductName() {
        // Converts the ID102 product code into a description through ProductTools.
        if(findVal("ID1",2)) return ProductTools.id102ToDescr(getStrValue());
        return "";
    }

    public String getProductRevision() {
        // Formats the ID105 revision through ProductTools.getRevision; returns "" when it is
        // missing.
        if(!findVal("ID1",5)) return "";
        return ProductTools.getRevision( getStrValue(),1 );
    }

    public String getDate(final String idName, final int idDateIndex, final int idTimeIndex) {
        // A missing date becomes "0000", which is not 6 characters long, so formatDate returns
        // "---". A missing time becomes "0000" and is shown as " 00:00".
        String hsDate = findVal(idName,idDateIndex) ? getStrValue() : "0000";
        String hsTime = findVal(idName,idTimeIndex) ? getStrValue() : "0000";
        return formatDate(hsDate, hsTime);
    }

    public long getDateTimeStamp() {
        // A missing date gives 0, the epoch: the year of a YYMMDD date is always 2000+YY.
        final String hsDate = (findVal("EA3",2)) ? getStrValue() : "";
        // A missing time defaults to midnight rather than making the whole stamp 0.
        final String hsTime = (findVal("EA3",3)) ? getStrValue() : "0000";
        return getDateTimeStamp(hsDate,hsTime);
    }

    public String formatDate(final String date, final String time) {
        final String hsDate = date.trim();
        final String hsTime = time.trim();

        // The date must be YYMMDD. It is rewritten as DD/MM/YY by reordering the three 2-character
        // pairs, and any time that is not HHMM is shown as " 00:00".
        if(hsDate.length() != 6) return "---";

        String strRet =
            String.format("%s/%s/%s", hsDate.substring(4, 6), hsDate.substring(2, 4), hsDate.substring(0, 2))
            + ((hsTime.length() != 4) ? " 00:00" :
               String.format(" %s:%s", hsTime.substring(0, 2), hsTime.substring(2, 4)));
        return strRet;
    }

    /**
     * Builds "dd/MM/yyyy HH:mm" text and parses it with SimpleDateFormat, which uses the default
     * time zone. It returns seconds since the epoch and 0 for wrong lengths or unparsable text.
     */
    private static long getDateTimeStamp(final String date, final String time) {
        final String hsDate = date.trim();
        final String hsTime = time.trim();

        if((hsDate.length() != 6) || (hsTime.length() != 4)) return 0L;

        // A non-numeric year pair falls back to 0 through parseInt, giving year 2000.
        final Integer y = Integer.valueOf(FormatUtils.parseInt(hsDate.substring(0, 2),0)) + 2000;

        final String strDateTime =
            String.format("%s/%s/%s %s:%s", hsDate.substring(4, 6), hsDate.substring(2, 4), y.toString(), hsTime.substring(0, 2), hsTime.substring(2, 4));

        final SimpleDateFormat myDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        final Date myDate;
        try {
            myDate = myDateFormat.parse(strDateTime);
        } catch(ParseException e){
            return 0L;
        }

        return myDate.getTime() / 1000;
    }

    /**
     * Scans the file with a single reused DdcmpId. Ids are compared ignoring case here, unlike
     * findVal. Fields from a later ID1 or EA3 record replace earlier ones until both have been
     * seen; it returns null if either is absent or the file cannot be read.
     */
    public static FileModel getFileModel(final String pathFile, final boolean bTypeONLINE, final boolean bIsVerify) {
        final DdcmpId ddcmpId = new DdcmpId();
        File fAudit = new File(pathFile);
        String strProNumber = "";
        String strProName = "";
        String strProRev = "";
        int iNumPrel = 0;
        long secModify;
        try (BufferedReader in = new BufferedReader(new FileReader(fAudit))) {
            // The modification time is taken in seconds, matching getDateTimeStamp.
            secModify = fAudit.lastModified() / 1000;
            String data;
            boolean isId1 = false;
            boolean isEa3 = false;
            while ((data = in.readLine()) != null ) {
                if( !ddcmpId.initialize(data) ) continue;
                if(ddcmpId.getId().compareToIgnoreCase("ID1") == 0){
                    strProNumber = ddcmpId.getVal (1);
                    strProRev = ddcmpId.getVal (5);
                    // A missing or empty ID105 revision becomes "0" before any formatting.
                    if((strProRev.compareTo("---") == 0) || strProRev.isEmpty()) strProRev = "0";
                    strProName = ddcmpId.getVal (2);
                    // Only recognised products get "FAG" removed from the number, a descriptive
                    // name and a formatted revision; others keep the raw ID1 fields.
                    if(ProductTools.getProductType(strProName) != 'U'){ //'U' -> Unknow
                        strProNumber = strProNumber.replace("FAG", "");
                        strProName = ProductTools.id102ToDescr( ddcmpId.getVal (2) );
                        strProRev = ProductTools.getRevision(strProRev,1);
                    }
                    isId1 = true;
                }
                if(ddcmpId.getId().compareToIgnoreCase("EA3") == 0){
                    // EA3 field 1 becomes the FileModel count.
                    iNumPrel = ddcmpId.getIntVal(1);
                    isEa3 = true;
                }
                // Stops reading once both records are found, so later records of the file are
                // never parsed.
                if(isId1 && isEa3) break;
            }
            if(!isId1 || !isEa3) return null;
        }
        catch(IOException e) { return null; } // ERRORE
        return new FileModel((byte)0, bTypeONLINE ? (byte)1 : (byte)0, bIsVerify, true, secModify, strProNumber, strProName, strProRev, iNumPrel);
    }

    /**
     * Reads ID104, or 0 when it is missing.
     */
    public int getDpp() {
        if(findVal("ID4",1)) return getIntValue();
        return 0;
    }

    /**
     * Tries CA101, DA101, CC101 and DC101 in that order and returns the first one present, or
     * "---".
     */
    public String getSerialNumber() {
        if(!findVal("CA1",1)) {
            if(!findVal("DA1",1)) {
                if(!findVal("CC1",1)) {
                    if(!findVal("DC1",1)) return "---";
                }
            }
        }
        return getStrValue();
    }

    public String getSolvanorRev() {
        if(!mSolvanor) return "---";
        // Zero-padded to four digits, so 103 gives "0103".
        return String.format( Locale.getDefault(),"%04d", mFageRev);
    }

    public String getEvaDtsRev() {
        // 0 means no version was found, so "---" is shown instead of a revision string.
        if( mEvaDtsRev == 0) return "---";
        return FormatUtils.getRevisionStr(mEvaDtsRev);
    }

////// Audit-Common Procedure //////

    public int getBalancing() {
        // Old FAG audits use their own formula. Otherwise, counting each missing field as 0, it
        // adds CA3 fields 2 to 4, cashless debits, free credit, DA3 field 3, bonus credit and CA4
        // field 2, and subtracts CA10, the vend value, CA4 field 1, total credit, CA8, DA10 field
        // 2 and the two EA2 amounts.
        if(mOldFageAudit) return getOldBalancing();
        final int caBalance1 = findVal("CA3",2) ? getIntValue() : 0;
        final int caBalance2 = findVal("CA3",4) ? getIntValue() : 0;
        final int caGet = findVal("CA3",3) ? getIntValue() : 0;
        final int caDw  = findVal("CA10",1) ? getIntValue() : 0;
        final int dbCashless = getTotalDebitedCashlessUP();
        final int daBalance3 = getTotalFreeCreditUP();
        final int daBalance5 = findVal("DA3",3) ? getIntValue() : 0;
        final int bonusReward = getBonusCreditValUP();
        final int vendValue = getVendValUP();
        final int creditNote1 = findVal("CA4",1) ? getIntValue() : 0;
        final int creditNote2 = findVal("CA4",2) ? getIntValue() : 0;
        final int creditTotalValue = getTotalCreditUP();
        final int caPay = findVal("CA8",1) ? getIntValue() : 0;
        final int daPay = findVal("DA10",2) ? getIntValue() : 0;
        // Value field 4 of the first EA2 record whose field 1 is 4, read only for recognised
        // products.
        final int ekz = mSolvanor && findCondVal("EA2",4,1,4) ? getIntValue() : 0;
        // EA2 record whose field 1 is the text EKZ_DEPOSITO; this term appears only in the newer
        // formula.
        final int ekzDeposito = mSolvanor && findCondVal("EA2",4,1,"EKZ_DEPOSITO") ? getIntValue() : 0;

        return caBalance1 + caBalance2 + caGet - caDw + dbCashless + daBalance3 + daBalance5 + bonusReward - vendValue - creditNote1 + creditNote2 - creditTotalValue - caPay - ekz - daPay - ekzDeposito;
    }

    private int getOldBalancing() {
        // Reads raw CA and DA fields directly instead of through the composite helpers, and has no
        // EKZ_DEPOSITO term.
        final int caBalance1 = findVal("CA3",2) ? getIntValue() : 0;
        final int caBalance2 = findVal("CA3",4) ? getIntValue() : 0;
        final int caGet = findVal("CA3",3) ? getIntValue() : 0;
        final int daBalance3 = findVal("DA3",2) ? getIntValue() : 0;
        final int daBalance5 = findVal("DA4",3) ? getIntValue() : 0;
        final int daBalance6 = findVal("DA3",3) ? getIntValue() : 0;
        final int vendCashValue = findVal("CA2",3) ? getIntValue() : 0;
        final int vendCashlessValue = findVal("DA2",3) ? getIntValue() : 0;
        final int bonusReward = findVal("CA7",1) ? getIntValue() : 0;
        final int bonusFreeCreditValue = findVal("DA5",1) ? getIntValue() : 0;
        final int creditNotePlusCreditValue = findVal("CA9",1) ? getIntValue() : 0;
        final int creditNote = findVal("CA4",1) ? getIntValue() : 0;
        final int creditNoteCashless1 = findVal("DA4",2) ? getIntValue() : 0;
        final int caPay = findVal("CA8",1) ? getIntValue() : 0;
        final int daPay = findVal("DA10",2) ? getIntValue() : 0;
        final int ekz = mSolvanor && findCondVal("EA2",4,1,4) ? getIntValue() : 0;

        return caBalance1 + caBalance2 + caGet + daBalance3 + daBalance5 + daBalance6 - vendCashValue - vendCashlessValue + bonusReward + bonusFreeCreditValue - creditNotePlusCreditValue - creditNote - creditNoteCashless1 - caPay - ekz - daPay;
    }

    public int getTotalDebitedCashlessUP() {
        int debitedCashlessUP = 0;
        // Adds DA3 field 2 and DB3 field 2; either one may be missing.
        if(findVal("DA3",2)) debitedCashlessUP += getIntValue();
        if(findVal("DB3",2)) debitedCashlessUP += getIntValue();
        return debitedCashlessUP;
    }

    public int getTotalFreeCreditUP() {
        int totalFreeCreditUP = 0;
        // DA4 field 3, plus the EA2 type 10 amount for recognised products.
        if(findVal("DA4",3)) totalFreeCreditUP += getIntValue();
        if(mSolvanor && findCondVal("EA2",4,1,10)) totalFreeCreditUP += getIntValue();
        return totalFreeCreditUP;
    }

    public int getBonusCreditValUP() {
        // The offset is computed before the Solvanor check, but it is only used when mSolvanor is
        // true.
        final int ma5Offset = getMA5Offset();
        if(!mSolvanor) return 0;
        int totalBonusCreditUP = 0;
        // Adds EA2 type 9, then MA5 type 1, then MA5 types 2 and 3 for indexes 1 to 5. With offset
        // 1 the type is in field 2, the index in field 3 and the value in field 5. Only the first
        // record of each type and index is counted.
        if(findCondVal("EA2",4,1,9)) totalBonusCreditUP += getIntValue();
        if(findCondVal("MA5",ma5Offset+3,ma5Offset+1,1)) totalBonusCreditUP += getIntValue();
        for(int i = 1; i <= 5; i++){
            if(find2CondVal("MA5",ma5Offset+4,ma5Offset+1,2,ma5Offset+2,i)) totalBonusCreditUP += getIntValue();
            if(find2CondVal("MA5",ma5Offset+4,ma5Offset+1,3,ma5Offset+2,i)) totalBonusCreditUP += getIntValue();
        }
        return totalBonusCreditUP;
    }

    public int getBonusFreeCreditValUP() {
        // Same search as getBonusCreditValUP but with value fields 7 and 8 (plus the offset), and
        // EA2 type 10 instead of 9.
        final int ma5Offset = getMA5Offset();
        if(!mSolvanor) return 0;
        int totalBonusFreeCreditUP = 0;
        if(findCondVal("EA2",4,1,10)) totalBonusFreeCreditUP += getIntValue();
        if(findCondVal("MA5",ma5Offset+7,ma5Offset+1,1)) totalBonusFreeCreditUP += getIntValue();
        for (int i = 1; i <= 5; i++) {
            if(find2CondVal("MA5",ma5Offset+8,ma5Offset+1,2,ma5Offset+2,i)) totalBonusFreeCreditUP += getIntValue();
            if(find2CondVal("MA5",ma5Offset+8,ma5Offset+1,3,ma5Offset+2,i)) totalBonusFreeCreditUP += getIntValue();
        }
        return totalBonusFreeCreditUP;
    }

    private int getMA5Offset(){
        // From Solvanor minor revision 4 onward, MA5 fields sit one position later. So 103 reads
        // field 1 as the type and 104 reads field 2.
        return (mFageRev % 100) < 4 ? 0 : 1;
    }

    public int getVendValUP() {
        // When VA103 applies and is present it is returned as is. Otherwise the value is built as
        // CA2, DA2 and DB2 field 3, minus CA7, DA5 and DB5 field 1, plus CA9 in old exchange mode.
        if(useVA103() && findVal("VA1",3)) return getIntValue();
        int vendVal = 0;
        if( findVal("CA2",3)) vendVal = getIntValue();
        if( findVal("DA2",3)) vendVal += getIntValue();
        if( findVal("DB2",3)) vendVal += getIntValue();
        if( findVal("CA7",1)) vendVal -= getIntValue();
        if( findVal("DA5",1)) vendVal -= getIntValue();
        if( findVal("DB5",1)) vendVal -= getIntValue();
        if( oldExChMode() && findVal("CA9",1)) vendVal += getIntValue();
        return vendVal;
    }

    private boolean useVA103(){
        if(!mSolvanor) return true;
        // For recognised products, VA103 is used from revision 600 when the Solvanor minor part
        // (mFageRev % 100) is at least 1, or from any revision above 600. So 600 with mFageRev 101
        // uses it and 600 with 100 does not. oldExChMode is the exact opposite for these products;
        // both are false for other products.
        return ( (( mEvaDtsRev == 600) && ((mFageRev % 100) >= 1)) || (mEvaDtsRev > 600) );
    }

    private boolean oldExChMode(){
        // Unrecognised products never use this mode, so CA9 is not added for them.
        if(!mSolvanor) return false;
        return !( (( mEvaDtsRev == 600) && ((mFageRev % 100) >= 1)) || (mEvaDtsRev > 600) );
    }

    public int getTotalCreditUP() {
        // Cashless 1 credit plus DB4 field 2.
        int totalCredit = getTotalCreditCashless1UP();
        if(findVal("DB4",2)) totalCredit += getIntValue();
        return  totalCredit;
    }

    public int getTotalCreditCashless1UP() {
        int totalCreditCashless1UP = 0;
        // EA2 types 9 and 10 are added only for recognised products. In getBalancing, type 9 is
        // also added through bonus credit and type 10 through free credit, so both also appear on
        // the plus side there.
        if(findVal("DA4",2)) totalCreditCashless1UP += getIntValue();
        if(mSolvanor && findCondVal("EA2",4,1,9)) totalCreditCashless1UP += getIntValue();
        if(mSolvanor && findCondVal("EA2",4,1,10)) totalCreditCashless1UP += getIntValue();
        return totalCreditCashless1UP;
    }

    /**
     * Leaves the result in mStrValue for getStrValue. If CA1501 exists it is returned unchanged.
     * Otherwise CA307 minus CA403 is stored, and old audits also add CA1002 and subtract CA404.
     * When no field is found it returns false with mStrValue at "---".
     */
    public boolean getTotalTubes() {
        // Quantità monete nei tubi: A) CA15
        if( findVal("CA15",1)) {
            return true;
        }

        // B) CA3 (variazione tubi) - CA4 (scesa tubi)
        boolean bFound = false;
        int iTubes = 0;
        if( findVal("CA3",7)) {
            iTubes += getIntValue();
            bFound = true;
        }
        if( findVal("CA4",3)) {
            iTubes -= getIntValue();
            bFound = true;
        }
        if(mOldFageAudit){
            if( findVal("CA10",2)){
                iTubes += getIntValue();
                bFound = true;
            }
            if( findVal("CA4",4)) {
                iTubes -= getIntValue();
                bFound = true;
            }
        }

        if(bFound) mStrValue = Integer.toString(iTubes);
        return bFound;
    }

    public boolean hasHopper() {
        boolean bFound = false;
        // Only recognised, non-old audits whose ID102 product is one of the two automatic-system
        // families report a hopper.
        if(mSolvanor && findVal("ID1",2) && !mOldFageAudit){
            final String product = getStrValue();
            if(ProductTools.IsCaimanSistAuto(product) || ProductTools.IsOscarAutomaticSystem(product)) bFound = true;
        }
        return bFound;
    }

    public boolean usePriceListEvaDts() {
        if(!mSolvanor) return true;
        // Recognised products use it only when mFageRev is non-zero and its hundreds digit is 0: 3
        // or 2004 give true, while 103 or 0 give false.
        return !((mFageRev == 0) || (((mFageRev / 100) % 10 ) != 0));
    }

    public boolean has100Selections() {
        // Any LA1 record whose field 2 lies in 11..100 counts. Each index is a full scan of the
        // list, so up to 90 scans run when none matches.
        for(int iSel = 11; iSel <= 100; iSel++){
            if( findCondVal("LA1",1,2,iSel) ) return true;
        }
        return false;
    }

    public boolean hasMDB10PriceList() {
        // Also leaves LA103 of the matching record in mStrValue.
        return find2CondVal("LA1",3,1,7,2,1);
    }

    public boolean hasMDB60PriceList() {
        // Same test as hasMDB10PriceList with type 10 in field 1.
        return find2CondVal("LA1",3,1,10,2,1);
    }

    public boolean hasFidelityCredit() {
        // True when some LA1 record has 8 in field 1.
        return findCondVal("LA1",1,1,8);
    }

    public boolean hasFidelityWithPoints() {
        // True when some LA1 record has 9 in field 1.
        return findCondVal("LA1",1,1,9);
    }
}
