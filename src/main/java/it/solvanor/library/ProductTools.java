/*
 * Converts product identity between three forms (the id102 string a device reports, a readable
 * description, and a one-character type code) and answers feature questions for each type. String
 * input goes through the Is* predicates, which compare case-insensitively against a product's
 * description, its legacy descriptions and its id102 form. getProductType runs those predicates in
 * a fixed order and returns the first matching code, and the capability methods then take that
 * char, some of them also a numeric revision built by getRevisionVal. id102ToDescr, descrToId102
 * and typeToDescr convert between the forms and fall back to the input, or to an empty string,
 * when nothing matches. Every member is static and every field is a final constant, so there is no
 * shared state and calls can come in any order.
 */
package it.solvanor.library;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every lookup here is a linear chain of comparisons. Adding a product therefore means editing
 * each chain by hand: the constants, both string converters, an Is* predicate, a branch in
 * getProductType, typeToDescr and each capability method.
 */
public class ProductTools {
    /**
     * Operating-mode codes, compared as ints by opModeHas100Prices and isMdb, and separate from
     * the char type codes further down. The values are not consecutive: 3, 11, 12 and 17 to 22 are
     * absent, and CHARGER sits out of numeric order. Code must therefore test the named constants
     * rather than numeric ranges.
     */
    public final static int EXECUTIVE = 1;
    public final static int SAECO_2PR = 2;     
    public final static int CVEMULATOR = 4; 
    public final static int ESPRESSOPOINT = 5; 
    public final static int EP3100 = 6;        
    public final static int MDB = 7;           
    public final static int TWOPRICES = 8;     
    public final static int MDBRS232 = 9;      
    public final static int BDVMASTER = 10;    
    public final static int BDVSLAVE = 14;     
    public final static int TWOPRICES_SIXCOINS = 15; 
    public final static int TIMER = 16;        
    public final static int CHARGER = 13;      
    public final static int MDBMDB = 23;       
    public final static int COMBINATORIAL = 25; 
    public final static int DISPENSER = 24; 
    public final static int OPENDOOR = 26; 
    public final static int RECYCLER = 27; 
    
    /**
     * id102 strings in the form a device reports. id102ToDescr maps each one to a description and
     * descrToId102 maps back, both ignoring case. No id102 form exists here for the JF8400 or
     * CV2406 types, so those two are recognised only by description.
     */
    final static public String ID102_GIOTTO_STR           = "FAG CT5000S";
    final static public String ID102_GIOTTOLITE_STR       = "FAG LT5000S";
    final static public String ID102_GIOTTOPLUS_STR       = "FAG PL5000S";
    final static public String ID102_GIOTTOKEYCHARGER_STR = "FAG CT5000KC";    
    final static public String ID102_CT7000SL_STR         = "FAG CT7000SL";    
    final static public String ID102_OSCARAUTOMATICSYS_STR= "FAG CT7000SEC";  
    final static public String ID102_CG5EXEMDB_STR        = "FAG CG5000P";
    final static public String ID102_CG5BDVMDB_STR        = "FAG CG5000b";
    final static public String ID102_JF8900MDB_STR        = "FAG FOUR MDB ONLY";
    final static public String ID102_JF8900_STR           = "FAG JF8900";
    final static public String ID102_GF8900_STR           = "FAG GF8900";
    final static public String ID102_JF8600_STR           = "FAG JF8600";
    final static public String ID102_SIX900S_STR          = "FAG Six900S";
    final static public String ID102_CAIMAN_STR           = "FAG CAIMAN";
    final static public String ID102_CAIMANKEYCHARGER_STR = "FAG CAIMAN KeyChar.";
    final static public String ID102_CAIMANLICENZE_STR    = "FAG CAIMAN LICENZE";
    final static public String ID102_CAIMANSISTAUTO_STR   = "FAG CAIMAN SistAuto";
    final static public String ID102_CAIMANMDBMDB_STR     = "FAG CAIMAN MDB-MDB";
    final static public String ID102_CAIMANEXEEXE_STR      = "FAG CAIMAN EXE-EXE";
    final static public String ID102_CAIMANLITEEXE_STR      = "FAG CAIMAN LITE EXE";
    final static public String ID102_CAIMANLITEMDB_STR      = "FAG CAIMAN LITE MDB";
    final static public String ID102_CAIMLITEEXEMF_STR = "FAG CAIM LITE EXE MF";
    final static public String ID102_CAIMLITEMDBMF_STR = "FAG CAIM LITE MDB MF";
   
    final static public String ID102_EAGLE_STR           = "FAG EAGLE";
    final static public String ID102_EAGLE2_STR          = "FAG EAGLE2";
    final static public String ID102_EAGLESMART_STR      = "FAG EAGLE SMART";
    
    final static public String ID102_OPTOPIT_STR         = "FAG OPTO PIT MDB";
    final static public String ID102_CG5PLUS_STR         ="FAG CG5000PL";
  
    final static public String ID102_CT7KC_STR           ="FAG CT7000KC";
    final static public String ID102_CT7CU_STR           ="FAG CT7000CU";
    final static public String ID102_CT7000_STR          ="FAG CT7000S";
    final static public String ID102_CT7MDB_STR          ="FAG CT7000M";
    final static public String ID102_CT7000L_STR         ="FAG CT7000L";
    final static public String ID102_CT6000_STR          ="FAG CT6000S";
    final static public String ID102_CT6000L_STR         ="FAG CT6000L";
    final static public String ID102_CT7000MM_STR        ="FAG CT7000MM";
    
    final static public String ID102_CVAUDIT_STR         ="FAG CV Audit";
    final static public String ID102_CG5EXE_STR          ="FAG CG5000E";
    final static public String ID102_CG5MDB_STR          ="FAG CG5000M";

    /**
     * One-character type codes. getProductType returns one of them, and the capability methods
     * take one. UNKNOWN_TP is its default when no predicate matches. No two codes are equal, but
     * several differ only in case, such as 'l' and 'L', 'q' and 'Q', or 'i' and 'I'. Unlike the
     * string matching, char comparison is case-sensitive, so a code must never be upper- or
     * lower-cased.
     */
    final static public char UNKNOWN_TP      = 'U';
    final static public char GIOTTO_TP       = 'G';
    final static public char GIOTTOLITE_TP   = 'l';
    final static public char GIOTTOPLUS_TP   = 'S';
    final static public char GIOTTOKEYCHARGER_TP   = 'z';
    final static public char CG5PLUS_TP      = 'j';
    final static public char CG5MDB_TP       = 'M';
    final static public char CG5EXE_TP       = 'E';
    final static public char CG5EXEMDB_TP    = 'd';
    final static public char CG5BDVMDB_TP    = 'v';
    final static public char CT6000_TP       = 'Y';
    final static public char CT6000L_TP      = 'D';
    final static public char JF8900_TP       = 'I';
    final static public char JF8900MDB_TP    = 'J';
    final static public char JF8400_TP       = 'i';
    final static public char JF8600_TP       = 'X';
    final static public char GF8900_TP       = 'g';
    final static public char SIX900S_TP      = 'x';
    final static public char OPTOPIT_TP      = 'p';
    final static public char CV2406_TP       = 'C';
    
    final static public char EAGLE_TP        = 'q';
    final static public char EAGLE2_TP       = 'e';
    final static public char EAGLESMART_TP   = 's';
    final static public char CAIMAN_TP       = 'n';
    final static public char CAIMANMDBMDB_TP = 'm';
    final static public char CAIMANEXEEXE_TP = 'h';
    final static public char CAIMANLITEEXE_TP = 'Q';
    final static public char CAIMANLITEMDB_TP = 'w';
    final static public char CAIMLITEEXEMF_TP = 'W';
    final static public char CAIMLITEMDBMF_TP = 'Z';
    final static public char CAIMANKEYCHARGER_TP = 'k';
    final static public char CAIMANLICENZE_TP= 'L';
    final static public char CAIMANSISTAUTO_TP= 'a';
    
    final static public char CT7KC_TP        = 'K';     
    final static public char CT7CU_TP        = 'u';     
    final static public char CT7000L_TP      = 'c';
    final static public char CT7MDB_TP       = 'b';
    /**
     * getProductType returns this code for every form of this product: OSCARAUTOMATICSYS_STR,
     * CT7000SEC_STR and their shared id102 string ID102_OSCARAUTOMATICSYS_STR.
     */
    final static public char CT7000SEC_TP    = 'H';
    final static public char CT7000SL_TP     = 'r';
    final static public char CT7000MM_TP     = 'f';
        
    final static public char CVAUDIT_TP     = 'V'; 
    
    final static public char CT7000_TP       = 'o';
    
    final static public char ALL_TP          = 'T';
    
    /**
     * Readable descriptions, the form that id102ToDescr and typeToDescr return. Constants ending
     * in _OLD, plus the two CG52P strings, are accepted on input by descrToId102 and, for most of
     * the _OLD ones, by the Is* predicates, but no method here ever returns them.
     */
    final static public String GIOTTO_STR      = "GIOTTO";
    final static public String GIOTTOLITE_STR  = "GIOTTO LITE";
    final static public String GIOTTOPLUS_STR  = "GIOTTO PLUS";
    final static public String GIOTTOKEYCHARGER_STR  = "GIOTTO KEY CHARGER";
    /**
     * Legacy name that descrToId102 and IsJF8900 both resolve to the JF8900 product, not to a CG5
     * type.
     */
    final static public String CG8900PL_STR_OLD  = "JEDY PLUS INDUTTIVO";
    final static public String CG5PLUS_STR     = "JEDY PLUS";  
    final static public String CG5MDB_STR      = "JEDY MDB";
    final static public String CG5EXE_STR      = "JEDY EXECUTIVE";
    final static public String CG5EXEMDB_STR   = "JEDY EXE/MDB";
    final static public String CG5BDVMDB_STR   = "JEDY BDV/MDB";
    /**
     * Only descrToId102 accepts this string and CG52P_STR_OLD, mapping both to
     * ID102_CG5EXEMDB_STR. No Is* predicate tests either one, so getProductType returns UNKNOWN_TP
     * for them until they have been converted.
     */
    final static public String CG52P_STR       = "JEDY 2P";
    final static public String CG52P_STR_OLD   = "JEDY DOPPIO PROT";
    final static public String CT6000_STR      = "GIODY";
    final static public String CT6000L_STR     = "GIODY LITE";
    final static public String JF8900_STR      = "FOUR 8900";
    final static public String JF8900_STR_OLD  = "JF8900 PLUS";
    
    final static public String JF8900MDB_STR   = "FOUR MDB ONLY";
    /**
     * Has no id102 counterpart, so descrToId102 and id102ToDescr pass it through unchanged;
     * getProductType still recognises it through IsJF8400.
     */
    final static public String JF8400_STR      = "FOUR 8400 MDB";
    final static public String JF8400_STR_OLD  = "JF8400 MDB";
    final static public String JF8600_STR      = "FOUR 8600";
    final static public String JF8600_STR_OLD  = "JF8600 EXE";
    final static public String GF8900_STR      = "GIODY GF8900";
    final static public String GF8900_STR_OLD  = "GF8900";
    final static public String SIX900S_STR     = "SIX";
    final static public String CT7000_STR      = "OSCAR";
    final static public String CT7MDB_STR      = "OSCAR LITE MDB";
    final static public String CT7MDB_STR_OLD  = "OSCAR MDB";
    final static public String CT7000L_STR     = "OSCAR LITE EXE";
    final static public String CT7000L_STR_OLD = "OSCAR LITE";
    final static public String CT7000SL_STR     = "OSCAR STAR LITE";
    final static public String OSCARAUTOMATICSYS_STR= "OSCAR AUTOMATIC SYS";
    /**
     * Names the same product as OSCARAUTOMATICSYS_STR. id102ToDescr yields that one, typeToDescr
     * yields this one, and descrToId102 maps either back to ID102_OSCARAUTOMATICSYS_STR.
     */
    final static public String CT7000SEC_STR     = "OSCAR EASYCASH";
    final static public String CT7CU_STR       = "OSCAR EXE-EXE";
    final static public String CT7CU_STR_OLD   = "OSCAR CU";
    final static public String CT7KC_STR       = "OSCAR KEY CHARGER";
    final static public String CT7000MM_STR    = "OSCAR MDB/MDB";
    final static public String CVAUDIT_STR    = "CV AUDIT";
    final static public String OPTOPIT_STR    = "OPTO PIT MDB";
    
    final static public String CAIMAN_STR      = "CAIMAN";
    final static public String CAIMANKEYCHARGER_STR      = "CAIMAN KEY CHARGER";
    final static public String CAIMANLICENZE_STR = "CAIMAN LICENZE";
    final static public String CAIMANSISTAUTO_STR = "CAIMAN AUTOMATIC SYS";
    final static public String CAIMANMDBMDB_STR = "CAIMAN MDB-MDB";
    final static public String CAIMANEXEEXE_STR = "CAIMAN EXE-EXE";
    final static public String CAIMANLITEEXE_STR  = "CAIMAN LITE EXE";
    final static public String CAIMANLITEMDB_STR  = "CAIMAN LITE MDB";
    final static public String CAIMLITEEXEMF_STR  = "CAIMAN LITE EXE MIFARE";
    final static public String CAIMLITEEXEMF_STR_OLD = "CAIM LITE EXE MF";
    final static public String CAIMLITEMDBMF_STR  = "CAIMAN LITE MDB MIFARE";
    final static public String CAIMLITEMDBMF_STR_OLD = "CAIM LITE MDB MF";

    final static public String EAGLE_STR      = "EAGLE";
    final static public String EAGLE2_STR     = "EAGLE2";
    final static public String EAGLESMART_STR = "EAGLE SMART";
    
    /**
     * IsCV2406 matches only this description, and the two string converters pass it through
     * unchanged.
     */
    final static public String CV2406_STR     = "CV2406";
    
    /**
     * Translates an id102 string into its description by comparing it with each known id102
     * constant in turn, ignoring case; for example "fag ct5000s" gives "GIOTTO". A string that
     * matches nothing, including a description already in readable form, comes back exactly as
     * given. A null argument throws NullPointerException at the first comparison.
     */
    static public String id102ToDescr (String id102)
    {
      String str=id102;

      // Each branch is an exact equality test that ignores case, so the position of a branch in
      // the chain does not change the result. A prefix or a trailing space makes the comparison
      // fail, and the input is then returned as is.
      if      (id102.compareToIgnoreCase(ID102_GIOTTO_STR)         == 0)
         str=GIOTTO_STR;
      else if (id102.compareToIgnoreCase(ID102_GIOTTOLITE_STR)     == 0)
         str=GIOTTOLITE_STR;
      else if (id102.compareToIgnoreCase(ID102_GIOTTOPLUS_STR)     == 0)
         str=GIOTTOPLUS_STR;
      else if (id102.compareToIgnoreCase(ID102_GIOTTOKEYCHARGER_STR)== 0)
         str=GIOTTOKEYCHARGER_STR;
      else if (id102.compareToIgnoreCase(ID102_CT6000_STR)         == 0)
         str=CT6000_STR;
      else if (id102.compareToIgnoreCase(ID102_CT6000L_STR)        == 0)
         str=CT6000L_STR;
      else if (id102.compareToIgnoreCase(ID102_CG5EXE_STR)         == 0)
         str=CG5EXE_STR;
      else if (id102.compareToIgnoreCase(ID102_CG5MDB_STR)         == 0)
         str=CG5MDB_STR;
      else if (id102.compareToIgnoreCase(ID102_CT7000_STR)         == 0)
         str=CT7000_STR;
      else if (id102.compareToIgnoreCase(ID102_CT7KC_STR)          == 0)
         str=CT7KC_STR;
      else if (id102.compareToIgnoreCase(ID102_CT7MDB_STR)         == 0)
         str=CT7MDB_STR;
      else if (id102.compareToIgnoreCase(ID102_CT7000L_STR)        == 0)
         str=CT7000L_STR;
      else if (id102.compareToIgnoreCase(ID102_CT7000SL_STR)       == 0)
         str=CT7000SL_STR;
      else if (id102.compareToIgnoreCase(ID102_OSCARAUTOMATICSYS_STR)  == 0)
         str=OSCARAUTOMATICSYS_STR;
      else if (id102.compareToIgnoreCase(ID102_CT7CU_STR)          == 0)
         str=CT7CU_STR;
      else if (id102.compareToIgnoreCase(ID102_CT7000MM_STR)       == 0)
         str=CT7000MM_STR;
      else if (id102.compareToIgnoreCase(ID102_CVAUDIT_STR)    == 0)
         str=CVAUDIT_STR;
      else if (id102.compareToIgnoreCase(ID102_CG5EXEMDB_STR)      == 0)
         str=CG5EXEMDB_STR;
      else if (id102.compareToIgnoreCase(ID102_CG5BDVMDB_STR)      == 0)
         str=CG5BDVMDB_STR;
      else if (id102.compareToIgnoreCase(ID102_CG5PLUS_STR)        == 0)
         str=CG5PLUS_STR;
      else if (id102.compareToIgnoreCase(ID102_JF8900_STR)         == 0)
         str=JF8900_STR;
      else if (id102.compareToIgnoreCase(ID102_JF8900MDB_STR)      == 0)
         str=JF8900MDB_STR;
      else if (id102.compareToIgnoreCase(ID102_JF8600_STR)         == 0)
         str=JF8600_STR;
      else if (id102.compareToIgnoreCase(ID102_GF8900_STR)         == 0)
         str=GF8900_STR;
      else if (id102.compareToIgnoreCase(ID102_SIX900S_STR)        == 0)
         str=SIX900S_STR;
      else if (id102.compareToIgnoreCase(ID102_CAIMANEXEEXE_STR)   == 0)
         str=CAIMANEXEEXE_STR;
      else if (id102.compareToIgnoreCase(ID102_CAIMANMDBMDB_STR)    == 0)
         str=CAIMANMDBMDB_STR;
      else if (id102.compareToIgnoreCase(ID102_CAIMANLITEEXE_STR)    == 0)
         str=CAIMANLITEEXE_STR;
      else if (id102.compareToIgnoreCase(ID102_CAIMANLITEMDB_STR)    == 0)
         str=CAIMANLITEMDB_STR;
      else if (id102.compareToIgnoreCase(ID102_CAIMLITEEXEMF_STR)    == 0)
         str=CAIMLITEEXEMF_STR;
      else if (id102.compareToIgnoreCase(ID102_CAIMLITEMDBMF_STR)    == 0)
         str=CAIMLITEMDBMF_STR;
      else if (id102.compareToIgnoreCase(ID102_CAIMANKEYCHARGER_STR)    == 0)
         str=CAIMANKEYCHARGER_STR;
      else if (id102.compareToIgnoreCase(ID102_CAIMANLICENZE_STR)    == 0)
         str=CAIMANLICENZE_STR;
      else if (id102.compareToIgnoreCase(ID102_CAIMANSISTAUTO_STR)    == 0)
         str=CAIMANSISTAUTO_STR;
      else if (id102.compareToIgnoreCase(ID102_CAIMAN_STR)         == 0)
         str=CAIMAN_STR;
      else if (id102.compareToIgnoreCase(ID102_EAGLE_STR)           == 0)
         str=EAGLE_STR;
      else if (id102.compareToIgnoreCase(ID102_EAGLE2_STR)           == 0)
         str=EAGLE2_STR;
      else if (id102.compareToIgnoreCase(ID102_EAGLESMART_STR)           == 0)
         str=EAGLESMART_STR;
      else if (id102.compareToIgnoreCase(ID102_OPTOPIT_STR)           == 0)
         str=OPTOPIT_STR;

      return str;
    }
    
    
    /**
     * Reverse of id102ToDescr, except that it also accepts legacy descriptions, so several inputs
     * can lead to one id102. "OSCAR MDB" and "OSCAR LITE MDB" both give "FAG CT7000M". "JEDY 2P",
     * "JEDY DOPPIO PROT" and "JEDY EXE/MDB" all give "FAG CG5000P". Because id102ToDescr returns
     * only current names, passing a legacy description through this method and then through
     * id102ToDescr normalises it: "OSCAR LITE" becomes "OSCAR LITE EXE". Unmatched input, an id102
     * string included, comes back unchanged, and null throws NullPointerException.
     */
    static public String descrToId102 (String str)
    {
      String id102=str;

      // Legacy names sit next to the current name of the same product and map to the same id102.
      // CT7000SEC_STR and OSCARAUTOMATICSYS_STR likewise share one id102.
      if      (str.compareToIgnoreCase(GIOTTO_STR)         == 0)
         id102=ID102_GIOTTO_STR;
      else if (str.compareToIgnoreCase(GIOTTOLITE_STR)     == 0)
         id102=ID102_GIOTTOLITE_STR;
      else if (str.compareToIgnoreCase(GIOTTOPLUS_STR)     == 0)
         id102=ID102_GIOTTOPLUS_STR;
      else if (str.compareToIgnoreCase(GIOTTOKEYCHARGER_STR)== 0)
         id102=ID102_GIOTTOKEYCHARGER_STR;
      else if (str.compareToIgnoreCase(CT6000_STR)         == 0)
         id102=ID102_CT6000_STR;
      else if (str.compareToIgnoreCase(CT6000L_STR)        == 0)
         id102=ID102_CT6000L_STR;
      else if (str.compareToIgnoreCase(CG5EXE_STR)         == 0)
         id102=ID102_CG5EXE_STR;
      else if (str.compareToIgnoreCase(CG5MDB_STR)         == 0)
         id102=ID102_CG5MDB_STR;
      else if (str.compareToIgnoreCase(CT7000_STR)         == 0)
         id102=ID102_CT7000_STR;
      else if (str.compareToIgnoreCase(CT7KC_STR)          == 0)
         id102=ID102_CT7KC_STR;
      else if (str.compareToIgnoreCase(CT7MDB_STR)         == 0)
         id102=ID102_CT7MDB_STR;
      else if (str.compareToIgnoreCase(CT7MDB_STR_OLD) == 0)
         id102=ID102_CT7MDB_STR;
      else if (str.compareToIgnoreCase(CT7000L_STR)        == 0)
         id102=ID102_CT7000L_STR;
      else if (str.compareToIgnoreCase(CT7000L_STR_OLD)   == 0)
         id102=ID102_CT7000L_STR;
      else if (str.compareToIgnoreCase(CT7000SL_STR)       == 0)
         id102=ID102_CT7000SL_STR;
      else if (str.compareToIgnoreCase(CT7000SEC_STR)  == 0)
         id102=ID102_OSCARAUTOMATICSYS_STR;
      else if (str.compareToIgnoreCase(OSCARAUTOMATICSYS_STR)  == 0)
         id102=ID102_OSCARAUTOMATICSYS_STR;  
      else if (str.compareToIgnoreCase(CT7CU_STR)          == 0)
         id102=ID102_CT7CU_STR;
      else if (str.compareToIgnoreCase(CT7CU_STR_OLD)    == 0)
         id102=ID102_CT7CU_STR;  
      else if (str.compareToIgnoreCase(CT7000MM_STR)     == 0)
         id102=ID102_CT7000MM_STR;
      else if (str.compareToIgnoreCase(CVAUDIT_STR)      == 0)
         id102=ID102_CVAUDIT_STR;
      else if (str.compareToIgnoreCase(CG52P_STR)          == 0)
         id102=ID102_CG5EXEMDB_STR;
      else if (str.compareToIgnoreCase(CG52P_STR_OLD)      == 0)
         id102=ID102_CG5EXEMDB_STR;
      else if (str.compareToIgnoreCase(CG5EXEMDB_STR)      == 0)
         id102=ID102_CG5EXEMDB_STR;
      else if (str.compareToIgnoreCase(CG5BDVMDB_STR)      == 0)
         id102=ID102_CG5BDVMDB_STR;
      else if (str.compareToIgnoreCase(CG5PLUS_STR)        == 0)
         id102=ID102_CG5PLUS_STR;
      else if (str.compareToIgnoreCase(JF8900_STR)          == 0)
         id102=ID102_JF8900_STR;  
      else if (str.compareToIgnoreCase(JF8900_STR_OLD)      == 0)
         id102=ID102_JF8900_STR;  
      else if (str.compareToIgnoreCase(CG8900PL_STR_OLD)      == 0)
         id102=ID102_JF8900_STR;  
      else if (str.compareToIgnoreCase(JF8900MDB_STR)      == 0)
         id102=ID102_JF8900MDB_STR;
      else if (str.compareToIgnoreCase(JF8600_STR)         == 0)
         id102=ID102_JF8600_STR;
      else if (str.compareToIgnoreCase(JF8600_STR_OLD)         == 0)
         id102=ID102_JF8600_STR;
      else if (str.compareToIgnoreCase(GF8900_STR)         == 0)
         id102=ID102_GF8900_STR;
      else if (str.compareToIgnoreCase(GF8900_STR_OLD)         == 0)
         id102=ID102_GF8900_STR;
      else if (str.compareToIgnoreCase(SIX900S_STR)        == 0)
         id102=ID102_SIX900S_STR;
      else if (str.compareToIgnoreCase(CAIMANEXEEXE_STR)   == 0)
         id102=ID102_CAIMANEXEEXE_STR;
      else if (str.compareToIgnoreCase(CAIMANMDBMDB_STR)   == 0)
         id102=ID102_CAIMANMDBMDB_STR;
      else if (str.compareToIgnoreCase(CAIMANLITEEXE_STR)   == 0)
         id102=ID102_CAIMANLITEEXE_STR;
      else if (str.compareToIgnoreCase(CAIMANLITEMDB_STR)   == 0)
         id102=ID102_CAIMANLITEMDB_STR;
      else if (str.compareToIgnoreCase(CAIMLITEEXEMF_STR)   == 0)
         id102=ID102_CAIMLITEEXEMF_STR;
      else if (str.compareToIgnoreCase(CAIMLITEEXEMF_STR_OLD)   == 0)
         id102=ID102_CAIMLITEEXEMF_STR;
      else if (str.compareToIgnoreCase(CAIMLITEMDBMF_STR)   == 0)
         id102=ID102_CAIMLITEMDBMF_STR;
      else if (str.compareToIgnoreCase(CAIMLITEMDBMF_STR_OLD)   == 0)
         id102=ID102_CAIMLITEMDBMF_STR;
      else if (str.compareToIgnoreCase(CAIMANKEYCHARGER_STR)   == 0)
         id102=ID102_CAIMANKEYCHARGER_STR;
      else if (str.compareToIgnoreCase(CAIMANLICENZE_STR)   == 0)
         id102=ID102_CAIMANLICENZE_STR;
      else if (str.compareToIgnoreCase(CAIMANSISTAUTO_STR)   == 0)
         id102=ID102_CAIMANSISTAUTO_STR;
      else if (str.compareToIgnoreCase(CAIMAN_STR)         == 0)
         id102=ID102_CAIMAN_STR; 
      else if (str.compareToIgnoreCase(EAGLE_STR)           == 0)
         id102=ID102_EAGLE_STR; 
      else if (str.compareToIgnoreCase(EAGLE2_STR)           == 0)
         id102=ID102_EAGLE2_STR; 
      else if (str.compareToIgnoreCase(EAGLESMART_STR)           == 0)
         id102=ID102_EAGLESMART_STR; 
      else if (str.compareToIgnoreCase(OPTOPIT_STR)           == 0)
         id102=ID102_OPTOPIT_STR;
      return id102;
    }
    
    
    /**
     * Each Is* predicate accepts either the description or the id102 string of one product,
     * ignoring case, so callers need not know which form they hold; some also accept _OLD
     * descriptions. Every predicate dereferences its argument, so null throws
     * NullPointerException.
     */
    static public boolean IsGiotto (String str)
    {
      return ((str.compareToIgnoreCase(GIOTTO_STR)==0) ||
              (str.compareToIgnoreCase(ID102_GIOTTO_STR)==0));
    }
    static public boolean IsGiottoLite (String str)
    {
      return ((str.compareToIgnoreCase(GIOTTOLITE_STR)==0) ||
              (str.compareToIgnoreCase(ID102_GIOTTOLITE_STR)==0));
    }
    static public boolean IsGiottoPlus (String str)
    {
      return ((str.compareToIgnoreCase(GIOTTOPLUS_STR)==0) ||
              (str.compareToIgnoreCase(ID102_GIOTTOPLUS_STR)==0));
    }
    static public boolean IsGiottoKeyCharger (String str)
    {
      return ((str.compareToIgnoreCase(GIOTTOKEYCHARGER_STR)==0) ||
              (str.compareToIgnoreCase(ID102_GIOTTOKEYCHARGER_STR)==0));
    }
    static public boolean IsJedyMdb (String str)
    {
      return ((str.compareToIgnoreCase(CG5MDB_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CG5MDB_STR)==0));
    }
    static public boolean IsJedyExe (String str)
    {
      return ((str.compareToIgnoreCase(CG5EXE_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CG5EXE_STR)==0));
    }
    static public boolean IsJedyPlus (String str)
    {
      return ((str.compareToIgnoreCase(CG5PLUS_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CG5PLUS_STR)==0));
    }
    static public boolean IsJedyExeMdb (String str)
    {
      return ((str.compareToIgnoreCase(CG5EXEMDB_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CG5EXEMDB_STR)==0));
    }
    static public boolean IsJedyBdvMdb (String str)
    {
      return ((str.compareToIgnoreCase(CG5BDVMDB_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CG5BDVMDB_STR)==0));
    }
    static public boolean IsGiodyLite (String str)
    {
      return ((str.compareToIgnoreCase(CT6000L_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CT6000L_STR)==0));
    }
    static public boolean IsGiody (String str)
    {
      return ((str.compareToIgnoreCase(CT6000_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CT6000_STR)==0));
    }

    static public boolean IsCVAudit (String str)
    {
      return ((str.compareToIgnoreCase(CVAUDIT_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CVAUDIT_STR)==0));
    }
    
    static public boolean IsOscarKeyCharger (String str)
    {
      return ((str.compareToIgnoreCase(CT7KC_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CT7KC_STR)==0));
    }
    static public boolean IsOscarMdbMdb (String str)
    {
      return ((str.compareToIgnoreCase(CT7000MM_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CT7000MM_STR)==0));
    }
    static public boolean IsOscarLiteMdb (String str)
    {
      return ((str.compareToIgnoreCase(CT7MDB_STR)==0) ||
              (str.compareToIgnoreCase(CT7MDB_STR_OLD)==0) ||
              (str.compareToIgnoreCase(ID102_CT7MDB_STR)==0));
    }
    static public boolean IsOscarLiteExe (String str)
    {
      return ((str.compareToIgnoreCase(CT7000L_STR)==0) ||
              (str.compareToIgnoreCase(CT7000L_STR_OLD)==0) ||
              (str.compareToIgnoreCase(ID102_CT7000L_STR)==0));
    }   
    static public boolean IsOscarStarLite (String str)
    {
      return ((str.compareToIgnoreCase(CT7000SL_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CT7000SL_STR)==0));
    }
    /**
     * Accepts both description spellings of this product as well as its id102.
     */
    static public boolean IsOscarAutomaticSystem (String str)
    {
      return ((str.compareToIgnoreCase(OSCARAUTOMATICSYS_STR)==0) ||
              (str.compareToIgnoreCase(CT7000SEC_STR)==0) ||
              (str.compareToIgnoreCase(ID102_OSCARAUTOMATICSYS_STR)==0));
    }
    
    /**
     * Exact match only: "OSCAR LITE EXE" returns false here. Where this test sits among the Oscar
     * variants in getProductType therefore does not affect the result.
     */
    static public boolean IsOscar (String str)
    {
      return ((str.compareToIgnoreCase(CT7000_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CT7000_STR)==0));
    }
    static public boolean IsOscarExeExe (String str)
    {
      return ((str.compareToIgnoreCase(CT7CU_STR)==0) ||
              (str.compareToIgnoreCase(CT7CU_STR_OLD)==0) ||
              (str.compareToIgnoreCase(ID102_CT7CU_STR)==0));
    }
    /**
     * Unlike most predicates, the first test here is a case-sensitive substring check, so
     * "XCG8900PL-2" matches but "cg8900pl" does not; the other comparisons ignore case.
     * getProductType calls this predicate before IsJF8400 and IsJF8600, so a string containing
     * both "CG8900PL" and "JF8600" is typed as JF8900_TP.
     */
    static public boolean IsJF8900 (String str)
    {
      return ((str.contains("CG8900PL")) || (str.compareToIgnoreCase(CG8900PL_STR_OLD)==0) ||
              (str.compareToIgnoreCase(JF8900_STR)==0) || (str.compareToIgnoreCase(JF8900_STR_OLD)==0) ||
              (str.compareToIgnoreCase(ID102_JF8900_STR)==0));
    }
    static public boolean IsJF8900Mdb (String str)
    {
      return ((str.compareToIgnoreCase(JF8900MDB_STR)==0) ||
              (str.compareToIgnoreCase(ID102_JF8900MDB_STR)==0));
    }
    /**
     * Matches any string that contains "JF8400" (case-sensitive), as well as the two descriptions
     * ignoring case. No id102 form exists for this type, and "JF8400 MDB" passes both ways.
     */
    static public boolean IsJF8400 (String str)
    {
      return (str.contains("JF8400") ||
              (str.compareToIgnoreCase(JF8400_STR)==0) ||
               (str.compareToIgnoreCase(JF8400_STR_OLD)==0));
    }
    /**
     * Same case-sensitive substring rule with "JF8600". "JF8600 EXE" therefore matches both by
     * substring and by the legacy name, and the id102 form is also accepted.
     */
    static public boolean IsJF8600 (String str)
    {
      return (str.contains("JF8600") ||
              (str.compareToIgnoreCase(JF8600_STR)==0) ||
              (str.compareToIgnoreCase(JF8600_STR_OLD)==0) ||
              (str.compareToIgnoreCase(ID102_JF8600_STR)==0));
    }
    static public boolean IsGF8900 (String str)
    {
      return ((str.compareToIgnoreCase(GF8900_STR)==0) ||
                      (str.compareToIgnoreCase(GF8900_STR_OLD)==0) ||
              (str.compareToIgnoreCase(ID102_GF8900_STR)==0));
    }
    static public boolean IsSix (String str)
    {
      return ((str.compareToIgnoreCase(SIX900S_STR)==0) ||
             (str.compareToIgnoreCase(ID102_SIX900S_STR)==0));
    }
    
     static public boolean IsCaimanExeExe (String str)
    {
      return ((str.compareToIgnoreCase(CAIMANEXEEXE_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CAIMANEXEEXE_STR)==0));
    }
    
    static public boolean IsCaimanMdbMdb (String str)
    {
      return ((str.compareToIgnoreCase(CAIMANMDBMDB_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CAIMANMDBMDB_STR)==0));
    }
    
    static public boolean IsCaimanLiteExe (String str)
    {
      return ((str.compareToIgnoreCase(CAIMANLITEEXE_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CAIMANLITEEXE_STR)==0));
    }
    static public boolean IsCaimanLiteMdb (String str)
    {
      return ((str.compareToIgnoreCase(CAIMANLITEMDB_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CAIMANLITEMDB_STR)==0));
    }
    static public boolean IsCaimanLiteExeMF (String str)
    {
      return ((str.compareToIgnoreCase(CAIMLITEEXEMF_STR)==0) ||
              (str.compareToIgnoreCase(CAIMLITEEXEMF_STR_OLD)==0) ||
              (str.compareToIgnoreCase(ID102_CAIMLITEEXEMF_STR)==0));
    }
    static public boolean IsCaimanLiteMdbMF (String str)
    {
      return ((str.compareToIgnoreCase(CAIMLITEMDBMF_STR)==0) ||
              (str.compareToIgnoreCase(CAIMLITEMDBMF_STR_OLD)==0) ||
              (str.compareToIgnoreCase(ID102_CAIMLITEMDBMF_STR)==0));
    }
    
    static public boolean IsCaimanKeyCharger (String str)
    {
      return ((str.compareToIgnoreCase(CAIMANKEYCHARGER_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CAIMANKEYCHARGER_STR)==0));
    }
    
    static public boolean IsCaimanLicenze (String str)
    {
      return ((str.compareToIgnoreCase(CAIMANLICENZE_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CAIMANLICENZE_STR)==0));
    }
    
    static public boolean IsCaimanSistAuto (String str)
    {
      return ((str.compareToIgnoreCase(CAIMANSISTAUTO_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CAIMANSISTAUTO_STR)==0));
    }
    
    static public boolean IsCaiman (String str)
    {
      return ((str.compareToIgnoreCase(CAIMAN_STR)==0) ||
              (str.compareToIgnoreCase(ID102_CAIMAN_STR)==0));
    }
    
      static public boolean IsEagle (String str)
    {
      return ((str.compareToIgnoreCase(EAGLE_STR)==0) ||
              (str.compareToIgnoreCase(ID102_EAGLE_STR)==0));
    }
    
      static public boolean IsEagle2 (String str)
    {
      return ((str.compareToIgnoreCase(EAGLE2_STR)==0) ||
              (str.compareToIgnoreCase(ID102_EAGLE2_STR)==0));
    }
     static public boolean IsEagleSmart (String str)
    {
      return ((str.compareToIgnoreCase(EAGLESMART_STR)==0) ||
              (str.compareToIgnoreCase(ID102_EAGLESMART_STR)==0));
    }
     /**
      * Only the description is accepted, since this type has no id102.
      */
     static public boolean IsCV2406 (String str)
    {
      return (str.compareToIgnoreCase(CV2406_STR)==0);
    }
      static public boolean IsOptoPit (String str)
    {
      return ((str.compareToIgnoreCase(OPTOPIT_STR)==0) ||
              (str.compareToIgnoreCase(ID102_OPTOPIT_STR)==0));
    }
    
    /**
     * Runs the Is* predicates in a fixed order and returns the code of the first that matches, or
     * UNKNOWN_TP if none does. For example, "FAG CT7000L" and "oscar lite" both give 'c'. Order
     * matters only where a substring test in IsJF8900, IsJF8400 or IsJF8600 can overlap another
     * predicate; the exact-match tests do not depend on it. A new product needs a branch here as
     * well as an Is* method, or it comes back as UNKNOWN_TP.
     */
    public static char getProductType(String prodDesc)     
    {         
        // Fallback when no predicate accepts prodDesc, which includes the empty string.
        char prodType = ProductTools.UNKNOWN_TP;
          
        if      (ProductTools.IsGiotto(prodDesc))
            prodType = ProductTools.GIOTTO_TP;
        else if (ProductTools.IsGiottoLite(prodDesc))
            prodType = ProductTools.GIOTTOLITE_TP;
        else if (ProductTools.IsGiottoPlus(prodDesc))
            prodType = ProductTools.GIOTTOPLUS_TP;
        else if (ProductTools.IsGiottoKeyCharger(prodDesc))
            prodType = ProductTools.GIOTTOKEYCHARGER_TP;
        else if (ProductTools.IsJedyMdb(prodDesc))
            prodType = ProductTools.CG5MDB_TP;
        else if (ProductTools.IsJedyExe(prodDesc))
            prodType = ProductTools.CG5EXE_TP;
        else if (ProductTools.IsJedyPlus(prodDesc))
            prodType = ProductTools.CG5PLUS_TP;
        else if (ProductTools.IsJedyExeMdb(prodDesc))
            prodType = ProductTools.CG5EXEMDB_TP;
        else if (ProductTools.IsJedyBdvMdb(prodDesc))
            prodType = ProductTools.CG5BDVMDB_TP;
        else if (ProductTools.IsGiodyLite(prodDesc))
            prodType = ProductTools.CT6000L_TP;
        else if (ProductTools.IsGiody(prodDesc))
            prodType = ProductTools.CT6000_TP;
        else if (ProductTools.IsCVAudit(prodDesc))
            prodType = ProductTools.CVAUDIT_TP;
        else if (ProductTools.IsOscarKeyCharger(prodDesc))
            prodType = ProductTools.CT7KC_TP;
        else if (ProductTools.IsOscarMdbMdb(prodDesc))
            prodType = ProductTools.CT7000MM_TP;
        else if (ProductTools.IsOscarLiteMdb(prodDesc))
            prodType = ProductTools.CT7MDB_TP;
        else if (ProductTools.IsOscarLiteExe(prodDesc))
            prodType = ProductTools.CT7000L_TP;
        else if (ProductTools.IsOscarStarLite(prodDesc))
            prodType = ProductTools.CT7000SL_TP;
        else if (ProductTools.IsOscarAutomaticSystem(prodDesc))
            prodType = ProductTools.CT7000SEC_TP;
        else if (ProductTools.IsOscar(prodDesc))
            prodType = ProductTools.CT7000_TP;
        else if (ProductTools.IsOscarExeExe(prodDesc))
            prodType = ProductTools.CT7CU_TP;
        else if (ProductTools.IsJF8900(prodDesc))
            prodType = ProductTools.JF8900_TP;
        else if (ProductTools.IsJF8900Mdb(prodDesc))
            prodType = ProductTools.JF8900MDB_TP;
        else if (ProductTools.IsJF8400(prodDesc))
            prodType = ProductTools.JF8400_TP;
        else if (ProductTools.IsJF8600(prodDesc))
            prodType = ProductTools.JF8600_TP;
        else if (ProductTools.IsGF8900(prodDesc))
            prodType = ProductTools.GF8900_TP;
        else if (ProductTools.IsSix(prodDesc))
            prodType = ProductTools.SIX900S_TP;
        else if (ProductTools.IsCaimanExeExe(prodDesc))
            prodType = ProductTools.CAIMANEXEEXE_TP;
        else if (ProductTools.IsCaimanMdbMdb(prodDesc))
            prodType = ProductTools.CAIMANMDBMDB_TP;
        else if (ProductTools.IsCaimanLiteExe(prodDesc))
            prodType = ProductTools.CAIMANLITEEXE_TP;
        else if (ProductTools.IsCaimanLiteMdb(prodDesc))
            prodType = ProductTools.CAIMANLITEMDB_TP;
        else if (ProductTools.IsCaimanLiteExeMF(prodDesc))
            prodType = ProductTools.CAIMLITEEXEMF_TP;
        else if (ProductTools.IsCaimanLiteMdbMF(prodDesc))
            prodType = ProductTools.CAIMLITEMDBMF_TP;
        else if (ProductTools.IsCaimanKeyCharger(prodDesc))
            prodType = ProductTools.CAIMANKEYCHARGER_TP;
        else if (ProductTools.IsCaimanLicenze(prodDesc))
            prodType = ProductTools.CAIMANLICENZE_TP;
        else if (ProductTools.IsCaimanSistAuto(prodDesc))
            prodType = ProductTools.CAIMANSISTAUTO_TP;
        else if (ProductTools.IsCaiman(prodDesc))
            prodType = ProductTools.CAIMAN_TP;
        else if (ProductTools.IsEagle(prodDesc))
            prodType = ProductTools.EAGLE_TP;
        else if (ProductTools.IsEagle2(prodDesc))
            prodType = ProductTools.EAGLE2_TP;
        else if (ProductTools.IsEagleSmart(prodDesc))
            prodType = ProductTools.EAGLESMART_TP;
        else if (ProductTools.IsCV2406(prodDesc))
            prodType = ProductTools.CV2406_TP;
        else if (ProductTools.IsOptoPit(prodDesc))
            prodType = ProductTools.OPTOPIT_TP;
        return prodType;
    }
    
    /**
     * True only when prodDesc resolves to a known type that is not on the list below. False
     * results come from an unknown string, the five CG5 types, CT6000_TP and CT6000L_TP,
     * CVAUDIT_TP, CV2406_TP, JF8400_TP, CAIMANLICENZE_TP, CAIMANSISTAUTO_TP, CT7000SEC_TP and the
     * four Giotto types. For example, "CAIMAN" resolves to 'n' and returns true, while "GIOTTO"
     * resolves to 'G' and returns false.
     */
    static public boolean isProductTypeValid (String prodDesc)
    {
      char prodType = getProductType (prodDesc); 
      
      return (prodType!=ProductTools.UNKNOWN_TP) &&
             (prodType!=ProductTools.CG5MDB_TP) &&
             (prodType!=ProductTools.CG5EXE_TP) &&
             (prodType!=ProductTools.CG5PLUS_TP) &&
             (prodType!=ProductTools.CG5EXEMDB_TP) &&
             (prodType!=ProductTools.CG5BDVMDB_TP) &&
             (prodType!=ProductTools.CT6000_TP) &&
             (prodType!=ProductTools.CT6000L_TP) &&
             (prodType!=ProductTools.CVAUDIT_TP) &&
             (prodType!=ProductTools.CV2406_TP) &&
             (prodType!=ProductTools.JF8400_TP) &&
             (prodType!=ProductTools.CAIMANLICENZE_TP) &&
             (prodType!=ProductTools.CAIMANSISTAUTO_TP) &&
             (prodType!=ProductTools.CT7000SEC_TP) &&
             (prodType!=ProductTools.GIOTTO_TP) &&
             (prodType!=ProductTools.GIOTTOLITE_TP) &&
             (prodType!=ProductTools.GIOTTOPLUS_TP) &&
             (prodType!=ProductTools.GIOTTOKEYCHARGER_TP);
    }
    
   /**
    * Extracts the first run of digits from revStr, in a shape chosen by rType. With 0 it takes
    * digits only. With 2 it takes digits optionally followed by two groups of a dot and two
    * digits. With any other value it takes digits optionally followed by one dot and exactly two
    * digits. The optional part is kept only when it fits exactly: with rType 1, "v1.23b" gives
    * "1.23" and "1.234" gives "1.23", but "1.5" gives "1". With rType 2, "2.01.05" is kept whole,
    * while "2.01" gives "2" because both groups must be present. The result is the empty string
    * when revStr has no digit.
    */
   static public String getRevision (String revStr,int rType)
   {
       // The patterns are compiled anew on every call, and each one wraps the whole match in group
       // 1, which is what gets returned.
       Pattern rev1 = Pattern.compile("(\\d+(\\.\\d{2})?)");
       Pattern rev2 = Pattern.compile("(\\d+)");  
       Pattern rev3 = Pattern.compile("(\\d+(\\.\\d{2}\\.\\d{2})?)"); 
       
       Pattern expr=rev1;
       
       // Only 2 and 0 are special; 1 and every other value, negative ones included, fall through
       // to rev1.
       if (rType==2)
       {
        expr = rev3; 
       }
       else if (rType==0)
       {
         expr= rev2;
       }
       
        Matcher matcher = expr.matcher(revStr);
        
        // find() looks for the first match anywhere in the string, so leading text such as "rev "
        // is skipped.
        if (matcher.find()) 
        {
            String ver = matcher.group(1);   
            return ver;
        }
        // Reached only when revStr contains no digit at all.
        return "";
    }
    
   /**
    * Turns the extracted revision into a number by deleting every dot (the regex "\\." is a
    * literal dot). So "1.23" becomes 123, "2.00" becomes 200 and "2.01.05" becomes 20105. A
    * reading of "2.00" with rType 1 meets the revision>=200 test in has100Prices, and "1.32" meets
    * the 132 threshold in hasCoinValidator. The scale depends on how many decimals matched: "1.5"
    * with rType 1 yields 1, not 150. When no digit is found, the empty string is handed to
    * FormatUtils.parseInt together with -1.
    */
   static public int getRevisionVal (String revStr,int rType)
   {
       return FormatUtils.parseInt (getRevision (revStr,rType).replaceAll("\\.", ""),-1);
   }
   
    /**
     * prodDesc is a product description or id102 string, not a revision. It is
     * resolved through getProductType, so an unrecognised string gives 0 tubes.
     */
    static public int getNumOfTubes (String prodDesc)
   {
        // Passes a char, so overload resolution picks getNumOfTubes(char) and the call does not
        // recurse.
        return getNumOfTubes (getProductType(prodDesc));
    }  
    
    
    /**
     * Returns 30 for every code except JF8400_TP and CV2406_TP, which give 24. UNKNOWN_TP and any
     * char that is not a type code also give 30.
     */
    static public int getNumOfChannel (char prodType)
    {
      int num =30;
      
      if      (prodType==ProductTools.JF8400_TP)
          num = 24;
      else if (prodType==ProductTools.CV2406_TP)
          num = 24;
      
      return num;
    }
    
    
   /**
    * Returns 6 for SIX900S_TP and the three Eagle types. Returns 4 for the five CG5 types plus
    * JF8900_TP, JF8900MDB_TP, JF8600_TP and JF8400_TP. Every other code gives 0, UNKNOWN_TP
    * included, so cashless types such as CAIMAN_TP report no tubes.
    */
   static public int getNumOfTubes (char prodType)
   {
       int num =0;
       
       if      ((prodType==ProductTools.SIX900S_TP) ||
               (prodType==ProductTools.EAGLE_TP) ||
               (prodType==ProductTools.EAGLE2_TP) ||
               (prodType==ProductTools.EAGLESMART_TP))
          num = 6;
       else if ((prodType==ProductTools.CG5EXE_TP) ||
               (prodType==ProductTools.CG5MDB_TP) ||
               (prodType==ProductTools.CG5PLUS_TP) ||
               (prodType==ProductTools.JF8900_TP) ||
               (prodType==ProductTools.JF8900MDB_TP) ||
               (prodType==ProductTools.JF8600_TP) ||
               (prodType==ProductTools.CG5EXEMDB_TP) ||
               (prodType==ProductTools.CG5BDVMDB_TP) ||
               (prodType==ProductTools.JF8400_TP))
          num = 4;
       
       return num;
    }   
      
  /**
   * True for every code except CG5MDB_TP, CT7KC_TP, CAIMANKEYCHARGER_TP, CAIMANLICENZE_TP and
   * GIOTTOKEYCHARGER_TP. CT7000MM_TP qualifies only from revision 200, so ('f', 199) gives false
   * and ('f', 200) gives true. The first clause reads "not CT7000MM or revision at least 200", so
   * the revision matters only for that one type. Like the other methods written with !=, this
   * returns true for UNKNOWN_TP and any unlisted char, whereas the methods written with == return
   * false for them.
   */
  static public boolean has100Prices (char prodType,int revision)
  {
      return (((prodType!=ProductTools.CT7000MM_TP) || (revision>=200)) &&
               (prodType!=ProductTools.CG5MDB_TP) &&
               (prodType!=ProductTools.CT7KC_TP) &&
               (prodType!=ProductTools.CAIMANKEYCHARGER_TP) &&
               (prodType!=ProductTools.CAIMANLICENZE_TP) &&
               (prodType!=ProductTools.GIOTTOKEYCHARGER_TP));              
  }
      
  /**
   * Takes an operating-mode int, not a type char. True for MDB, MDBRS232, MDBMDB, BDVSLAVE,
   * BDVMASTER and EXECUTIVE; false for the other modes, such as SAECO_2PR or TIMER, and for any
   * undefined value.
   */
  static public boolean opModeHas100Prices (int opMode)
  {
      return ((opMode==ProductTools.MDB) ||
              (opMode==ProductTools.MDBRS232) ||
              (opMode==ProductTools.MDBMDB) ||
              (opMode==ProductTools.BDVSLAVE) ||
              (opMode==ProductTools.BDVMASTER) ||
              (opMode==ProductTools.EXECUTIVE));              
  }
      
  
  /**
   * True for MDB, MDBRS232 and MDBMDB only, a subset of the modes that opModeHas100Prices accepts.
   */
  static public boolean isMdb (int opMode)
  {
      return ((opMode==ProductTools.MDB) ||
              (opMode==ProductTools.MDBRS232) ||
              (opMode==ProductTools.MDBMDB));
  }
      
       
    /**
     * Exclusion list, so unknown codes give true. It differs from hasExChFlag only in that
     * GF8900_TP passes here.
     */
    static public boolean hasWithCashlessFlag (char prodType)
  {
      return ((prodType!=JF8400_TP) &&
              (prodType!=ProductTools.EAGLESMART_TP) &&
              (prodType!=ProductTools.JF8900MDB_TP) &&
              (prodType!=ProductTools.CV2406_TP));              
  }
    
     /**
      * Same exclusions as hasWithCashlessFlag, plus GF8900_TP.
      */
     static public boolean hasExChFlag (char prodType)
  {
      return ((prodType!=JF8400_TP) &&
              (prodType!=ProductTools.GF8900_TP) && 
              (prodType!=ProductTools.EAGLESMART_TP) &&
              (prodType!=ProductTools.JF8900MDB_TP) &&
              (prodType!=ProductTools.CV2406_TP));              
  }
     
      /**
       * True only for CAIMAN_TP or CAIMANMDBMDB_TP at revision 200 or more; for example ('n', 150)
       * gives false. hasChangerSlaveMDB accepts these two types at any revision, along with
       * CT7000_TP and CT7000MM_TP.
       */
      static public boolean hasExChSlaveMdbFlag (char prodType,int revisionVal)
  {
      return (((prodType==ProductTools.CAIMAN_TP) && (revisionVal>=200)) ||
              ((prodType==ProductTools.CAIMANMDBMDB_TP) && (revisionVal>=200))) ;     
  }
  
    /**
     * True only for JF8900_TP from revision 400. With the dots removed by getRevisionVal, "4.00"
     * read with rType 1 is the first value that qualifies.
     */
    static public boolean hasLicensesMifare (char prodType,int revisionVal)
  {
      return ((prodType==ProductTools.JF8900_TP) && (revisionVal>=400));              
  }
      
  /**
   * Exclusion list with one revision rule: CT7CU_TP counts only from 132, so ('u', 131) gives
   * false and ('u', 132) gives true. Unlike isCoinValidator, which is an inclusion list, this
   * returns true for cashless types such as CAIMAN_TP and for unknown codes.
   */
  static public boolean hasCoinValidator (char prodType,int revisionVal)
  {
      return ((prodType!=ProductTools.CT7MDB_TP) && 
              (prodType!=ProductTools.CAIMANLITEMDB_TP) &&
              (prodType!=ProductTools.CAIMLITEMDBMF_TP) &&
              (prodType!=ProductTools.CAIMANLICENZE_TP) &&
              ((prodType!=ProductTools.CT7CU_TP)||(revisionVal>=132)) &&
              (prodType!=ProductTools.OPTOPIT_TP));              
  }
   
  /**
   * Inclusion list, so UNKNOWN_TP and every type not named give false. It takes no revision, so
   * CT7000_TP is true here at any revision, while hasMdbBillValidator needs revision 222 for it.
   */
  static public boolean hasChangeGiver (char prodType)
  {
      return  ((prodType==ProductTools.CG5MDB_TP) || (prodType==ProductTools.CG5EXE_TP) || (prodType==ProductTools.CG5PLUS_TP) ||
               (prodType==ProductTools.JF8900_TP) || (prodType==ProductTools.JF8900MDB_TP) || (prodType==ProductTools.JF8600_TP) || 
               (prodType==ProductTools.CG5EXEMDB_TP) ||(prodType==ProductTools.CG5BDVMDB_TP) || 
               (prodType==ProductTools.CT7000MM_TP) || (prodType==ProductTools.CAIMANMDBMDB_TP) ||
               (prodType==ProductTools.CT7000_TP) || (prodType==ProductTools.CAIMAN_TP) || (prodType==ProductTools.SIX900S_TP) || 
               (prodType==ProductTools.EAGLE_TP) || (prodType==ProductTools.EAGLE2_TP) || (prodType==ProductTools.EAGLESMART_TP));
  }
  
  /**
   * Exclusion list, so unknown codes give true. GIOTTOLITE_TP is the only Giotto type excluded.
   * CG5PLUS_TP, CG5EXEMDB_TP and CG5BDVMDB_TP pass. hasMdbBillValidator is a separate inclusion
   * list, so a type such as GIOTTO_TP can pass here and still fail there.
   */
  static public boolean hasBillValidator (char prodType)
  {
      return ((prodType!=ProductTools.GIOTTOLITE_TP) && (prodType!=ProductTools.CG5MDB_TP) &&
              (prodType!=ProductTools.CG5EXE_TP) && (prodType!=ProductTools.CVAUDIT_TP) &&
              (prodType!=ProductTools.CT7MDB_TP) && (prodType!=ProductTools.CAIMANLITEMDB_TP) &&
              (prodType!=ProductTools.CT7000L_TP) && (prodType!=ProductTools.CAIMANLITEEXE_TP) &&
              (prodType!=ProductTools.CT7000SL_TP) && (prodType!=ProductTools.CAIMLITEMDBMF_TP)&&
              (prodType!=ProductTools.CAIMLITEEXEMF_TP)  &&
              (prodType!=ProductTools.CAIMANLICENZE_TP) && (prodType!=ProductTools.JF8400_TP) && 
              (prodType!=ProductTools.EAGLESMART_TP) && (prodType!=ProductTools.JF8900MDB_TP) && 
              (prodType!=ProductTools.OPTOPIT_TP) && 
              (prodType!=ProductTools.CV2406_TP));              
  }
  
   /**
    * Inclusion list in which only CT7000_TP depends on the revision: ('o', 221) gives false and
    * ('o', 222) gives true. Every other listed type passes at any revision, and every unlisted one
    * fails.
    */
   static public boolean hasMdbBillValidator (char prodType,int revisionVal)
  {
      return (((prodType==ProductTools.CT7000_TP) && (revisionVal>=222)) ||
              (prodType==ProductTools.CG5PLUS_TP) || (prodType==ProductTools.CG5BDVMDB_TP) ||
              (prodType==ProductTools.CG5EXEMDB_TP) ||  (prodType==ProductTools.JF8900_TP) || 
              (prodType==ProductTools.JF8600_TP) || (prodType==ProductTools.SIX900S_TP) ||
              (prodType==ProductTools.CAIMAN_TP) || (prodType==ProductTools.CAIMANMDBMDB_TP) || 
              (prodType==ProductTools.EAGLE_TP) || (prodType==ProductTools.EAGLE2_TP)||
              (prodType==ProductTools.CT7000MM_TP));              
  }
    
  /**
   * Exclusion list. It differs from hasCashless in excluding CAIMANLICENZE_TP while letting
   * JF8600_TP through.
   */
  static public boolean hasSelections (char prodType)
  {
      return ((prodType!=ProductTools.CG5MDB_TP) &&
              (prodType!=ProductTools.CVAUDIT_TP) &&
              (prodType!=ProductTools.JF8400_TP) && (prodType!=ProductTools.CAIMANLICENZE_TP) &&
              (prodType!=ProductTools.EAGLESMART_TP) && (prodType!=ProductTools.JF8900MDB_TP) &&
              (prodType!=ProductTools.CV2406_TP));              
  }
  
  /**
   * Exclusion list. JF8600_TP gives false here but true in hasSelections, and CAIMANLICENZE_TP
   * gives true here.
   */
  static public boolean hasCashless (char prodType)
  {
      return ((prodType!=ProductTools.CG5MDB_TP) &&
              (prodType!=ProductTools.CVAUDIT_TP) &&
              (prodType!=ProductTools.JF8400_TP) &&
              (prodType!=ProductTools.EAGLESMART_TP) && (prodType!=ProductTools.JF8900MDB_TP) &&
              (prodType!=ProductTools.JF8600_TP) && 
              (prodType!=ProductTools.CV2406_TP));              
  }
  
  /**
   * Shortest exclusion list: CVAUDIT_TP, JF8400_TP, CAIMANLICENZE_TP, OPTOPIT_TP and CV2406_TP
   * give false. Every other code gives true, including the Giotto and CG5 types and UNKNOWN_TP.
   */
  static public boolean hasAudit (char prodType)
  {
      return ((prodType!=ProductTools.CVAUDIT_TP) && (prodType!=ProductTools.JF8400_TP) &&
              (prodType!=ProductTools.CAIMANLICENZE_TP) && (prodType!=ProductTools.OPTOPIT_TP) &&
              (prodType!=ProductTools.CV2406_TP));              
  }
  
  /**
   * True only for OPTOPIT_TP from revision 116; ('p', 115) gives false.
   */
  static public boolean hasRemoteVend (char prodType,int revisionVal)
  {
      return ((prodType==ProductTools.OPTOPIT_TP) && (revisionVal>=116));              
  }
  
  /**
   * Same list as hasCashless, except that CAIMANLICENZE_TP is excluded here and CV2406_TP is not.
   */
  static public boolean hasBlackList (char prodType)
  {
      return ((prodType!=ProductTools.CG5MDB_TP) &&
              (prodType!=ProductTools.CVAUDIT_TP) && (prodType!=ProductTools.JF8400_TP) &&
              (prodType!=ProductTools.EAGLESMART_TP) && (prodType!=ProductTools.JF8900MDB_TP) &&
              (prodType!=ProductTools.JF8600_TP) && 
              (prodType!=ProductTools.CAIMANLICENZE_TP));              
  }
  
  /**
   * Inclusion list with no revision check, covering two Caiman and two Oscar types.
   */
  static public boolean hasChangerSlaveMDB (char prodType)
  {
      return  ((prodType==ProductTools.CAIMAN_TP) || 
              (prodType==ProductTools.CAIMANMDBMDB_TP)||
              (prodType==ProductTools.CT7000_TP) ||
              (prodType==ProductTools.CT7000MM_TP));              
  }
    
  /**
   * Inclusion list covering the four Giotto types, every Caiman type except CAIMANLICENZE_TP, all
   * eight Oscar types, GF8900_TP and OPTOPIT_TP. GF8900_TP is also in isCoinValidator, so the two
   * lists are not exclusive.
   */
  static public boolean isCashless (char prodType)
  {
      return  ((prodType==ProductTools.GIOTTO_TP) ||
              (prodType==ProductTools.GIOTTOLITE_TP) ||
              (prodType==ProductTools.GIOTTOPLUS_TP) ||
              (prodType==ProductTools.GIOTTOKEYCHARGER_TP) ||
              (prodType==ProductTools.CAIMAN_TP) ||
              (prodType==ProductTools.CAIMANMDBMDB_TP) ||
              (prodType==ProductTools.CAIMANEXEEXE_TP) ||
              (prodType==ProductTools.CAIMANLITEEXE_TP) ||
              (prodType==ProductTools.CAIMANLITEMDB_TP) ||
              (prodType==ProductTools.CAIMLITEEXEMF_TP) ||
              (prodType==ProductTools.CAIMLITEMDBMF_TP) ||
              (prodType==ProductTools.CAIMANKEYCHARGER_TP) ||
              (prodType==ProductTools.CAIMANSISTAUTO_TP) ||
              (prodType==ProductTools.GF8900_TP) || (prodType==ProductTools.CT7000_TP) ||
              (prodType==ProductTools.CT7000L_TP) || (prodType==ProductTools.CT7MDB_TP) ||
              (prodType==ProductTools.CT7CU_TP) || (prodType==ProductTools.CT7000MM_TP) ||
              (prodType==ProductTools.CT7000SL_TP) || (prodType==ProductTools.CT7000SEC_TP) ||
              (prodType==ProductTools.CT7KC_TP) || (prodType==ProductTools.OPTOPIT_TP));              
  }
      
  
  /**
   * Inclusion list: SIX900S_TP, the five CG5 types, JF8900_TP, JF8900MDB_TP, JF8600_TP, JF8400_TP,
   * GF8900_TP and the three Eagle types. CT6000_TP, CT6000L_TP, CVAUDIT_TP, CV2406_TP and
   * CAIMANLICENZE_TP appear in neither this list nor isCashless.
   */
  static public boolean isCoinValidator (char prodType)
  {
      return  ((prodType==ProductTools.SIX900S_TP) ||
              (prodType==ProductTools.CG5MDB_TP) ||
              (prodType==ProductTools.CG5EXE_TP) ||
              (prodType==ProductTools.CG5PLUS_TP) ||     
              (prodType==ProductTools.CG5EXEMDB_TP) ||
              (prodType==ProductTools.CG5BDVMDB_TP) ||
              (prodType==ProductTools.JF8900MDB_TP) ||
              (prodType==ProductTools.JF8900_TP) ||
              (prodType==ProductTools.JF8600_TP) ||
              (prodType==ProductTools.JF8400_TP) || 
              (prodType==ProductTools.GF8900_TP) ||
              (prodType==ProductTools.EAGLE_TP) ||
              (prodType==ProductTools.EAGLE2_TP) ||
              (prodType==ProductTools.EAGLESMART_TP));              
  }
 
  /**
   * Maps a type code back to its current description and never returns a legacy _OLD name. For
   * every code with a branch here, getProductType of the result gives the same code back. An
   * unlisted code, including UNKNOWN_TP and ALL_TP, gives the empty string, whereas the two string
   * converters return their input unchanged. For CT7000SEC_TP the result is "OSCAR EASYCASH",
   * while id102ToDescr gives "OSCAR AUTOMATIC SYS" for the same product.
   */
  static public String typeToDescr (char prodType)
  {
      // This empty string is the result for any code without a branch.
      String str = "";
      
      if      (prodType==ProductTools.GIOTTO_TP)
          str = GIOTTO_STR;
      else if (prodType==ProductTools.GIOTTOLITE_TP)
          str = GIOTTOLITE_STR;
      else if (prodType==ProductTools.GIOTTOPLUS_TP)
          str = GIOTTOPLUS_STR;
      else if (prodType==ProductTools.GIOTTOKEYCHARGER_TP)
          str = GIOTTOKEYCHARGER_STR;
      else if (prodType==ProductTools.CG5MDB_TP)
          str = CG5MDB_STR;
      else if (prodType==ProductTools.CG5EXE_TP)
          str = CG5EXE_STR;
      else if (prodType==ProductTools.CG5PLUS_TP)
          str = CG5PLUS_STR;
      else if (prodType==ProductTools.CG5EXEMDB_TP)
          str = CG5EXEMDB_STR;
      else if (prodType==ProductTools.CG5BDVMDB_TP)
          str = CG5BDVMDB_STR;
      else if (prodType==ProductTools.CT6000L_TP)
          str = CT6000L_STR;
      else if (prodType==ProductTools.CT6000_TP)
          str = CT6000_STR;
      else if (prodType==ProductTools.CVAUDIT_TP)
          str = CVAUDIT_STR;
      else if (prodType==ProductTools.CT7KC_TP)
          str = CT7KC_STR;
      else if (prodType==ProductTools.CT7000MM_TP)
          str = CT7000MM_STR;
      else if (prodType==ProductTools.CT7MDB_TP)
          str = CT7MDB_STR;
      else if (prodType==ProductTools.CT7000L_TP)
          str = CT7000L_STR;
      else if (prodType==ProductTools.CT7000SL_TP)
          str = CT7000SL_STR;
      else if (prodType==ProductTools.CT7000SEC_TP)
          str = CT7000SEC_STR;
      else if (prodType==ProductTools.CT7000_TP)
          str = CT7000_STR;
      else if (prodType==ProductTools.CT7CU_TP)
          str = CT7CU_STR;
      else if (prodType==ProductTools.JF8900_TP)
          str = JF8900_STR;
      else if (prodType==ProductTools.JF8900MDB_TP)
          str = JF8900MDB_STR;
      else if (prodType==ProductTools.JF8400_TP)
          str = JF8400_STR;
      else if (prodType==ProductTools.JF8600_TP)
          str = JF8600_STR;
      else if (prodType==ProductTools.GF8900_TP)
          str = GF8900_STR;
      else if (prodType==ProductTools.SIX900S_TP)
          str = SIX900S_STR;
      else if (prodType==ProductTools.CAIMANEXEEXE_TP)
          str = CAIMANEXEEXE_STR;
      else if (prodType==ProductTools.CAIMANMDBMDB_TP)
          str = CAIMANMDBMDB_STR;
      else if (prodType==ProductTools.CAIMANLITEEXE_TP)
          str = CAIMANLITEEXE_STR;
      else if (prodType==ProductTools.CAIMANLITEMDB_TP)
          str = CAIMANLITEMDB_STR;
      else if (prodType==ProductTools.CAIMLITEEXEMF_TP)
          str = CAIMLITEEXEMF_STR;
      else if (prodType==ProductTools.CAIMLITEMDBMF_TP)
          str = CAIMLITEMDBMF_STR;
      else if (prodType==ProductTools.CAIMANKEYCHARGER_TP)
          str = CAIMANKEYCHARGER_STR;
      else if (prodType==ProductTools.CAIMANLICENZE_TP)
          str = CAIMANLICENZE_STR;
      else if (prodType==ProductTools.CAIMANSISTAUTO_TP)
          str = CAIMANSISTAUTO_STR;
      else if (prodType==ProductTools.CAIMAN_TP)
          str = CAIMAN_STR;
      else if (prodType==ProductTools.EAGLE_TP)
          str = EAGLE_STR;
      else if (prodType==ProductTools.EAGLE2_TP)
          str = EAGLE2_STR;
      else if (prodType==ProductTools.EAGLESMART_TP)
          str = EAGLESMART_STR;
      else if (prodType==ProductTools.CV2406_TP)
          str = CV2406_STR;
      else if (prodType==ProductTools.OPTOPIT_TP)
          str = OPTOPIT_STR;
      
      return str;
  }
  
}
