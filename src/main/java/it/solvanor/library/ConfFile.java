/*
 * Holds a device configuration as an ordered list of VarDef entries, loaded from text files and
 * written back out, and compares two loaded configurations. loadCfg runs a fixed sequence: it
 * reads the product and serial header with getFileModel, and builds the base list from a raw
 * resource filtered by product type (getDefaultCfg). It may roll definitions back to an older
 * revision with updateCfgRevision, expands indexed entries into one entry per recurrence, and then
 * overlays the values stored in the file (decodeFile). mType and mRevision, set during loading,
 * drive row filtering, resource choice and channel counts, so lookups give useful results only
 * after a load. saveCfg, makeSendFile and getDifferencesForSend turn the list into output, and
 * each drops a different set of RS entries depending on whether RP29 holds 1.
 */
package it.solvanor.library;

import android.content.Context;
import android.content.res.Resources;

import it.solvanor.paytools.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;

public class ConfFile {

    /**
     * Positions inside the values of an RC61 entry, read with getVal and masked with setHidden.
     * Positions 24 and 25 are declared out of order: INHIBIT is 24 and BLACKCOIN is 25.
     */
    public static final int COIN_NUMBER_IX = 0;
    public static final int COIN_VALUE_IX = 1;
    public static final int COIN_DIAM_IX = 2;
    public static final int COIN_DDIAM_IX = 3;
    public static final int COIN_DISCR_MODE_IX = 4;
    public static final int COIN_UNUSED5_IX = 5;
    public static final int COIN_SPESS_IX = 6;
    public static final int COIN_DSPESS_IX = 7;
    public static final int COIN_UNUSED8_IX = 8;
    public static final int COIN_UNUSED9_IX = 9;
    public static final int COIN_DLX_IX = 10;
    public static final int COIN_DDLX_IX = 11;
    public static final int COIN_LEGA_NEG_IX = 12;
    public static final int COIN_DLEGA_NEG_IX = 13;
    public static final int COIN_LEGA_IX = 14;
    public static final int COIN_DLEGA_IX = 15;
    public static final int COIN_PARF_IX = 16;
    public static final int COIN_DPARF_IX = 17;
    public static final int COIN_DL70_IX = 18;
    public static final int COIN_DDL70_IX = 19;
    public static final int COIN_DL10_IX = 20;
    public static final int COIN_DDL10_IX = 21;
    public static final int COIN_UNUSED22_IX = 22;
    public static final int COIN_UNUSED23_IX = 23;
    public static final int COIN_BLACKCOIN_FLAG_IX = 25;
    public static final int COIN_INHIBIT_FLAG_IX = 24;
    public static final int COIN_FAGE_IX = 26;
    public static final int COIN_EURO_FLAG_IX = 27;
    public static final int COIN_UNUSED28_IX = 28;
    public static final int COIN_UNUSED29_IX = 29;
    public static final int COIN_DLXX_FLAG_IX = 30;
    public static final int COIN_TOKEN_FLAG_IX = 31;
    public static final int COIN_EXACTCHANGE_FLAG_IX = 32;
    public static final int COIN_CARD_FLAG_IX = 33;
    public static final int COIN_TUBE1_FLAG_IX = 34;
    public static final int COIN_TUBE2_FLAG_IX = 35;
    public static final int COIN_TUBE3_FLAG_IX = 36;
    public static final int COIN_TUBE4_FLAG_IX = 37;
    public static final int COIN_UNUSED38_IX = 38;
    public static final int COIN_UNUSED39_IX = 39;
    public static final int COIN_UNUSED40_IX = 40;
    public static final int COIN_UNUSED41_IX = 41;
    public static final int COIN_UNUSED42_IX = 42;
    public static final int COIN_UNUSED43_IX = 43;
    public static final int COIN_NCU_EXIT_IX = 44;
    public static final int COIN_TUBE5_FLAG_IX = 45;
    public static final int COIN_TUBE6_FLAG_IX = 46;

    /**
     * Revision label used by addIndexedVar and getRevisionVal. It stays empty after construction
     * and is set by getDefaultCfg, either from the caller or from the RG01 entry.
     */
    private String mRevision;
    /**
     * Product type letter, 0 until getDefaultCfg runs. getDefVar uses it to keep only the rows for
     * this product, getRevisionInputStream uses it to pick the revision resource, and ProductTools
     * uses it to give channel and tube counts.
     */
    private char mType;

    public char getType() {
        return mType;
    }

    /**
     * Order matters here: every search returns the first match, and addIndexedVar puts the
     * recurrence copies directly after their base entry.
     */
    private ArrayList<VarDef> mConf;

    /**
     * Used to open raw resources and handed to the ConfFile instances built by
     * getDifferencesForSend.
     */
    private Context mContext;

    /**
     * Starts empty with type 0 and no revision, so searches return null until loadCfg succeeds.
     */
    public ConfFile(Context context) {

        mContext = context;

        mType = 0;
        mRevision = "";
        mConf = new ArrayList<>();

    }

    /**
     * Each VarDef is copied with its own copy constructor, so changing an entry in the new list
     * does not touch the entry in prev's list. The Context is shared, not copied.
     */
    public ConfFile(ConfFile prev) {

        mContext = prev.mContext;

        mType = prev.mType;
        mRevision = prev.mRevision;
        mConf = new ArrayList<>();

        for (VarDef elem : prev.mConf)
            mConf.add(new VarDef(elem));

    }

    /**
     * Aggiunge una variabile alla lista
     * @param var Variabile da aggiungere
     */
    public void add(VarDef var) {
        // Appends with no duplicate check. A later entry with an id that is already present is
        // never returned by searchVar(String), because that method stops at the first match.
        mConf.add(var);
    }

    // SE PASSATA RIVISIONE VUOTA, VERRA' UTILIZZATA LA RIVISIONE BASE
    // TYPE : PRODUCT TYPE
    // REVISION : REVISIONE DEL PRODOTTO (IN CASO DI RIVISIONE SUPERIORE VIENE AGGIORNATA)
    private boolean getDefaultCfg(char type, InputStream file, String revision) {

        // Reads the base definition resource line by line and keeps the rows that getDefVar
        // accepts for the given type. It then settles the revision and expands indexed entries. It
        // returns false only on a read or close error.
        boolean res = true;

        // State is reset before parsing, so calling this again replaces the previous list instead
        // of appending to it.
        mType = type;
        mRevision = revision;
        mConf.clear();

        InputStreamReader inputStreamReader = new InputStreamReader(file);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String rec;
        try {
            while ((rec = bufferedReader.readLine()) != null) {

                VarDef item;

                rec = rec.trim();

                if (rec.trim().isEmpty())
                    continue;
                if (rec.replaceAll("\t","").trim().isEmpty())
                    continue;
                // The check runs on the trimmed record, so comment lines with leading blanks are
                // also skipped.
                if (rec.startsWith("#"))     // I commenti iniziano sempre con #
                    continue;

                // Standard-format rows. Rows for other product types, and rows too short or
                // missing an index or count, come back null and are dropped without error.
                item = getDefVar(rec, false);

                if (item != null)
                    mConf.add(item);

            }
        } catch (IOException e) {
            // A read error is recorded, but the close below is still attempted before the method
            // gives up.
            res = false;
        }

        try {
            bufferedReader.close();
            inputStreamReader.close();
        } catch (IOException e) {
            res = false;
        }

        // On failure mType and mRevision are already overwritten, and mConf may hold a partial
        // list.
        if (!res)
            return false;

        // With an explicit revision the definitions may be downgraded. Otherwise the label comes
        // from value 1 of the RG01 entry in the resource. If RG01 is absent, the empty string is
        // passed to ProductTools.getRevision.
        if (!mRevision.isEmpty())
            updateCfgRevision(mRevision);
        else {

            VarDef rg01 = searchVar("RG01");    // COntiene Product e Rivizione
            if (rg01 != null)
                mRevision = rg01.getValStr(1);      // Rivisione
            mRevision = ProductTools.getRevision(mRevision, 1);

        }

        // Expansion must come after the revision step, because a downgrade can change recurrence
        // counts and addIndexedVar reads mRevision.
        addIndexedVar();

        return true;

    }

    // SE PASSATA RIVISIONE VUOTA, VERRA' UTILIZZATA LA RIVISIONE DEL FILE DA CARICARE
    public boolean loadCfg(String fileURI, String revision) {

        // Sequence: read the header, build the base from the resource, then overlay the file's
        // values. Any failing step returns false, and a failure after getDefaultCfg leaves the
        // list partly rebuilt.
        FileModel cfgFile;
        char type;
        InputStream config;
        boolean defaultOk;

        // Only the header is needed here. It returns null when the file has no RG01 or ID1 record
        // or no RO13 record, and in that case the list is left untouched.
        cfgFile = getFileModel(fileURI, 0, false, false);
        if (null == cfgFile)
            return false;

        // With no explicit revision, the base is aligned to the revision recorded in the file's
        // own header.
        if (revision.isEmpty())
            revision = cfgFile.getRevision();

        // One shared definition resource holds the rows for every product. getDefaultCfg filters
        // them by the type letter worked out on the next lines.
        config = mContext.getResources().openRawResource(R.raw.id);
        if (null == config)
            return false;    // Nella risorsa c'è RG01 e RO13

        type = ProductTools.getProductType(cfgFile.getProduct());
        defaultOk = getDefaultCfg(type, config, revision);

        // getDefaultCfg already closes the readers that wrap this stream. The close is repeated
        // here and its error is ignored.
        try {
            config.close();
        } catch (IOException e) {
            // Nothing to do
        }

        if (!defaultOk)
            return false;

        // Values found in the file overwrite the defaults. Ids that are not in the file keep the
        // values from the definition resource.
        if (!decodeFile(fileURI))
            return false;

        return true;

    }

    /**
     * Each record is split on '*'. The first piece, cut to four characters, is the id. For an
     * indexed entry the second piece is the recurrence number used to pick the expanded copy. Ids
     * that are not in the list are ignored.
     */
    private boolean decodeFile(String fileURI) {

        BufferedReader nReader = null;
        File cfgFile;
        String rec, id, lastId = "";
        String[] pieces;
        VarDef cfgVar = null;
        int varIx;
        boolean firstRun;

        // Holds what copyData returned for the most recent record. It is read when the id changes,
        // to decide whether a growable entry stops growing.
        firstRun = false;

        cfgFile = new File(fileURI);

        try {
            nReader = new BufferedReader(new FileReader(cfgFile));
            while ((rec = nReader.readLine()) != null) {

                pieces = rec.split("\\*");

                if (pieces.length == 0)
                    continue;

                id = pieces[0];
                if (id.length() > 4)
                    id = id.substring(0, 4);

                // cfgVar and lastId still describe the previous record here. When the id changes
                // and the previous entry could grow, its growth is switched off if its last
                // copyData returned true.
                if (null != cfgVar) {
                    if (0 != lastId.compareTo(id)) {    // Mi sono spostato su una nuova var
                        if (cfgVar.getCanGrow()) {
                            if (firstRun)
                                cfgVar.setCanGrow(false);
                        }
                    }
                }

                // ID1 e RG01 sono già decodificati
                if ((id.compareTo("RG01") == 0) || (id.compareTo("ID1") == 0)) {
                    // RG01 and ID1 are taken from the resource and the header, so file values
                    // never overwrite them. lastId is still updated so the change-of-id check
                    // keeps working.
                    lastId = id;
                    continue;
                }

                // A null here also makes the next record skip the growth check, because that check
                // needs cfgVar.
                cfgVar = searchVar(id);
                if (cfgVar != null) {   // Var presente su file e nella base revisione
                    if (cfgVar.IsIndexed()) {

                        // A missing or non-numeric recurrence gives -1 and the record is skipped.
                        // A record with no second piece has no pieces[1] to read.
                        varIx = FormatUtils.parseInt(pieces[1], -1);    // Ok, recurrence negativa non c'è
                        if (-1 != varIx) {

                            // Finds the copy made by addIndexedVar for that recurrence. A
                            // recurrence number with no copy is ignored.
                            cfgVar = searchVar(id, varIx);
                            if (cfgVar != null)
                                firstRun = cfgVar.copyData(pieces);     // var

                        }

                    } else  // Var semplice
                        firstRun = cfgVar.copyData(pieces);     // var
                }

                lastId = id;

            }
            nReader.close();
        } catch (IOException e) {
            closeQuietly(nReader);
            return false;
        }

        // After decoding, RO13 and RO02 are reconciled. If either entry is absent nothing changes.
        cfgVar = searchVar("RO13");
        VarDef approvedCodeVar = searchVar("RO02");
        if ((null == cfgVar) || (null == approvedCodeVar))
            return true;

        // Riempo il codice ministeriale se mi viene passato l'autorizzativo
        int serialNumber, valAutoCode;

        serialNumber = cfgVar.getVal(0);
        valAutoCode = approvedCodeVar.getVal(0);

        // Only a zero side is filled. Example: RO13 = 0 and RO02 = 1234 gives RO13 = 1234. When
        // both are nonzero, or both are zero, neither changes.
        if ((0 == serialNumber) && (0 != valAutoCode))
            cfgVar.setVal(valAutoCode, 0);
        else if ((0 != serialNumber) && (0 == valAutoCode))
            approvedCodeVar.setVal(serialNumber, 0);

        return true;

    }

    /**
     * Overwrites the file with every entry's getVarLine output, whether or not it is marked for
     * transfer. Growable entries whose first value was never set are left out. It returns false on
     * any write or close error.
     */
    public boolean saveCfg(String config) {

        VarDef rp29;
        FileOutputStream outStream;
        Writer writer;
        File filePtr = new File(config);
        boolean hiddenVal = false;

        // RP29 equal to 1 drops RS01–RS05 and RS31–RS35 from the output. Any other state,
        // including a missing RP29, drops RS11 and RS12 instead.
        rp29 = searchVar("RP29");
        if ((rp29 != null) && (1 == rp29.getVal(0)))
            hiddenVal = true;

        boolean res = true;
        outStream = null;
        writer = null;
        try {

            outStream = new FileOutputStream(filePtr, false);
            // PrintWriter does not throw on write errors, so the checkError call after the loop is
            // the only way such failures reach res.
            writer = new PrintWriter(outStream);

            for (VarDef item : mConf) {

                String id;

                if ((item.getCanGrow()) && (!item.getFirstValInitialized()))
                    continue;

                id = item.getId();
                if (hiddenVal) {    // Pwd revocata
                    if (    (id.compareTo("RS01") != 0) &&
                            (id.compareTo("RS02") != 0) &&
                            (id.compareTo("RS03") != 0) &&
                            (id.compareTo("RS04") != 0) &&
                            (id.compareTo("RS05") != 0) &&
                            (id.compareTo("RS31") != 0) &&
                            (id.compareTo("RS32") != 0) &&
                            (id.compareTo("RS33") != 0) &&
                            (id.compareTo("RS34") != 0) &&
                            (id.compareTo("RS35") != 0)
                    )
                        writer.write(item.getVarLine());
                } else {            // Pwd non revocate
                    if ((id.compareTo("RS11") != 0) &&
                            (id.compareTo("RS12") != 0)
                    )
                        writer.write(item.getVarLine());
                }

            }

            // The cast holds because writer is always the PrintWriter created above when this line
            // runs.
            if (((PrintWriter) writer).checkError())
                res = false;

        } catch (IOException e) {
            res = false;
        }

        try {
            if (writer != null)
                writer.close();
            if (outStream != null)
                outStream.close();
        } catch (IOException e) {
            res = false;
        }

        return res;

    }

    /**
     * Scans the file only until both a product/revision record and a serial record have been
     * found. No ConfFile instance is needed. It returns null when either record is missing or the
     * file cannot be read.
     */
    public static FileModel getFileModel(String cfgFileURI, long timestamp, boolean canSend, boolean trusted) {

        File file;
        BufferedReader nReader = null;
        String rec, product, revision, sn;
        boolean idOk, snOk;
        DdcmpId idData = new DdcmpId();
        long lData;

        file = new File(cfgFileURI);

        idOk = false;
        snOk = false;
        product = "";
        revision = "";
        sn= "";

        try {

            // A zero timestamp means the file's last-modified time in seconds. A missing file
            // gives 0 there, but FileReader then throws and the method returns null.
            if (timestamp != 0)
                lData = timestamp;
            else
                lData = file.lastModified() / 1000;
            nReader = new BufferedReader(new FileReader(file));

            while ((rec = nReader.readLine()) != null) {

                // Lines that DdcmpId cannot parse are skipped instead of ending the scan.
                if (!idData.initialize(rec))
                    continue;

                // Ids match without regard to case. RG01 gives product from value 1 and revision
                // from value 2; ID1 gives product from value 2 and revision from value 5; RO13
                // gives the serial from value 1. These positions differ from those the instance
                // overload reads from VarDef.
                if (idData.getId().compareToIgnoreCase("RG01") == 0) {
                    product = ProductTools.id102ToDescr(idData.getVal(1));
                    revision = ProductTools.getRevision(idData.getVal(2), 1);
                    idOk = true;
                } else if (idData.getId().compareToIgnoreCase("ID1") == 0) {
                    product = ProductTools.id102ToDescr(idData.getVal(2));
                    revision = ProductTools.getRevision(idData.getVal(5), 1);
                    idOk = true;
                } else if (idData.getId().compareToIgnoreCase("RO13") == 0) {
                    sn = idData.getVal(1);
                    snOk = true;
                }

                // The scan stops once both records are found. If RG01 and ID1 both appear first,
                // the later of the two supplies product and revision.
                if (idOk && snOk)
                    break;

            }
            nReader.close();

            // Both the product/revision record and the serial record are required. Either one
            // missing means no model.
            if ((!idOk) || (!snOk))
                return null;

        } catch (IOException e) {
            closeQuietly(nReader);
            return null;
        }

        // Type is always 1, flags are 1 only when canSend is true, and the id is 0.
        FileModel modFile = new FileModel(
                (byte) 1,                        // Tipo
                (byte)(canSend ? 1 : 0), // Flags
                canSend,
                trusted,
                lData,    // Timestamp
                sn,      // SN
                product,    // Product
                revision,    // Revision
                0           // ID
        );

        return modFile;

    }

    /**
     * Builds the same kind of model from the loaded list instead of a file, using the current time
     * in seconds. It returns null when RG01 or RO13 is not in the list.
     */
    public FileModel getFileModel(boolean canSend, boolean trusted) {

        long curTime;
        VarDef preModel;
        String product, revision, sn;

        curTime = System.currentTimeMillis() / 1000;

        preModel = searchVar("RG01");
        if (null == preModel)
            return null;

        // Here product and revision come from values 0 and 1 of the RG01 entry, and the serial
        // from value 0 of RO13.
        product = ProductTools.id102ToDescr(preModel.getValStr(0));
        revision = ProductTools.getRevision(preModel.getValStr(1), 1);

        preModel = searchVar("RO13");   // SN
        if (null == preModel)
            return null;

        sn = preModel.getValStr(0);

        FileModel modFile = new FileModel(
                (byte) 1,    // Tipo
                (byte)(canSend ? 1 : 0), // Flags
                canSend,
                trusted,
                curTime,    // Timestamp
                sn,      // SN
                product,    // Product
                revision,    // Revision
                0           // ID
        );

        return modFile;

    }

    /**
     * Parses one tab-separated definition row. Standard rows hold product letters, transfer, index,
     * id, recurrences and count in columns 0 to 8, and values from column 9. Update rows (alterFormat)
     * hold index, id, transfer, recurrences and count in columns 2 to 7, and values from column 8. Rows that
     * are too short, or lack an index or count, give null.
     */
    private VarDef getDefVar(String rec, boolean alterFormat) {

        // Called with alterFormat false from getDefaultCfg and true from downgradeRev. The type
        // filter applies only to the standard format.
        String[] pieces;
        VarDef var;

        int rSize, ix, pieceIx, nValues;
        String extraString, id;
        boolean transfer, numeric, extraBol;
        byte numOfRecurrence;

        // String.split drops trailing empty strings. A row whose last columns are empty can
        // therefore fall below the minimum length and be rejected.
        pieces = rec.split("\t");

        rSize = pieces.length;

        if (alterFormat) {  // Formato file di aggiornamento

            // An update row needs at least 12 columns, a standard row at least 14. Otherwise the
            // row is dropped.
            if (rSize < 12)
                return null;

            if (pieces[2].isEmpty())            // Non ho l'indice
                return null;
            // A non-numeric index becomes 0 instead of rejecting the row.
            ix = FormatUtils.parseInt(pieces[2], 0);
            id = pieces[3];
            transfer = pieces[4].equals("S");
            // An empty recurrence column means 1. Byte.parseByte throws NumberFormatException on
            // non-numeric text, and the IOException handlers in the callers do not catch it.
            if (pieces[5].isEmpty())
                numOfRecurrence = 1;
            else
                numOfRecurrence = Byte.parseByte(pieces[5]);
            if (pieces[6].isEmpty())
                return null;
            // "U", in any case, makes the entry growable and starts it with one value. Any other
            // text must be a byte count.
            extraBol = (pieces[6].compareToIgnoreCase("U") == 0);
            nValues = extraBol ? 1 : Byte.parseByte(pieces[6]);
            numeric = pieces[7].equals("N");

            pieceIx = 8;

        } else {  // Formato file standard

            if (rSize < 14)
                return null;

            // The row is kept if its first column contains 'T' or the current type letter.
            // Example: with mType 'q', a column "qe" or "T" is kept and "ab" is dropped. mType
            // must be set before this runs.
            if ((pieces[0].indexOf('T') < 0) && (pieces[0].indexOf(mType) < 0))
                return null;    // Il prodotto non supporta la var

            transfer = pieces[1].equals("S");     // La var va nella linea o no

            if (pieces[3].isEmpty())
                return null;

            ix = FormatUtils.parseInt(pieces[3], 0);
            id = pieces[4];
            if (pieces[6].isEmpty())
                numOfRecurrence = 1;
            else
                numOfRecurrence = Byte.parseByte(pieces[6]);

            // An empty count column rejects the row. "U" marks a growable entry with a single
            // initial value.
            if (pieces[7].isEmpty()) {

                return null;

            } else if (pieces[7].compareToIgnoreCase("U") == 0) {   // Può crescere

                extraBol = true;
                nValues = 1;

            } else {

                extraBol = false;
                nValues = Byte.parseByte(pieces[7]);

            }

            // "N" in this column makes the entry numeric, and "S" in the transfer column marks it
            // for transfer. Any other text gives false.
            numeric = pieces[8].equals("N");

            pieceIx = 9;

        }

        var = new VarDef(
                id,
                ix,
                transfer,
                numeric,
                (byte) nValues,    // Valori reali e default
                numOfRecurrence,    // Ricorrenze
                extraBol      // canGrow
        );

        // These hold the last group read and seed the padding after the loop. If no group is read,
        // padding uses "0", 0, 0 and false.
        extraString = "0";
        extraBol = false;
        int value = 0;
        int value2 = 0;
        int readVals = 0;

        // Ogni valore occupa quattro campi, la lista termina con "*"
        for (int i = pieceIx; (rSize > i) && (pieces[i].compareTo("*") != 0); ) {

            // Values come in groups of four columns: flag ("S" means true), string, int and int.
            // The loop stops at a "*" column or at the end of the row. A group cut short by the
            // end of the row is dropped, and "*" is only checked at the start of a group.
            if (rSize > i)
                extraBol = pieces[i++].compareToIgnoreCase("S") == 0;
            else
                break;

            if (rSize > i)
                extraString = pieces[i++];
            else
                break;

            if (rSize > i)
                value = FormatUtils.parseInt(pieces[i++], 0);
            else
                break;

            if (rSize > i)
                value2 = FormatUtils.parseInt(pieces[i++], 0);
            else
                break;

            var.addValues(1, extraString, value, value2, extraBol);
            readVals++;


        }


        // Missing values are padded with copies of the last group. Example: count 4 and one group
        // read adds 3 more values equal to it, giving 4 in all. Extra groups beyond the count are
        // kept.
        if (readVals < nValues)
            var.addValues(nValues - readVals, extraString, value, value2, extraBol);

        return var;

    }

    /**
     * Expands each indexed entry into recurrences 2 up to its old recurrence count, inserting
     * copies straight after the base entry so that they stay grouped.
     */
    private void addIndexedVar() {

        for (int i = 0, size = mConf.size(); i < size; i++) {

            byte nRecurr, oldNRecurr, recurrence;

            VarDef var = mConf.get(i);

            if (var.IsIndexed()) {

                // Example: old count 4 and current count 2, with a revision set, adds copies 2, 3
                // and 4. Copies 3 and 4 are marked unused.
                nRecurr = var.getNumOfRecurrence();
                oldNRecurr = var.getOldNumOfRecurrence();

                // A count of 0 or 1 adds nothing, so the entry stays a single base entry.
                for (int j = 2; j <= oldNRecurr; j++) {

                    recurrence = (byte) j;
                    VarDef newVar = new VarDef(var);
                    // Without a revision every declared recurrence stays in use.
                    if ((!mRevision.isEmpty()) && (recurrence > nRecurr))    // Solo se rivisione mi passa se esistono tutte le var dichiarate, nel caso mette default anche se non serve
                        newVar.SetIdUsed(false);
                    newVar.updateRecurrence(recurrence);
                    // The index moves past each inserted copy, so the outer loop does not expand
                    // the copies, which are indexed too.
                    i++;
                    mConf.add(i, newVar);

                }

                // The loop bound is refreshed because insertions made the list longer.
                size = mConf.size();

            }

        }

    }

    /**
     * Compares the revision stored in RG01 with the requested one. When the request is older, rows
     * are rolled back and RG01 is relabeled only if the rollback finishes. When it is newer, only
     * the label changes. When they are equal nothing changes. It returns false if RG01 is absent
     * or the type has no revision resource, and the caller ignores the result.
     */
    private boolean updateCfgRevision(String revision) {

        VarDef cfgVar;
        int currentRev, newRev;
        InputStream revisionRes;

        cfgVar = searchVar("RG01");    // Prodotto con cui è stata costruita la cfg base
        if (null == cfgVar)
            return false;
        // Opened before the comparison and closed at the end whether or not a downgrade ran.
        revisionRes = getRevisionInputStream();
        if (null == revisionRes)
            return false;

        // Both sides are converted with ProductTools.getRevisionVal, so the comparison is numeric
        // rather than between strings.
        currentRev = ProductTools.getRevisionVal(cfgVar.getValStr(1), 1);
        newRev = ProductTools.getRevisionVal(revision, 1);

        // Pre... downgrade
        if (currentRev > newRev) {
            // A failed rollback leaves RG01 with its newer label, even though some rows may
            // already have been changed.
            if (downgradeRev(revisionRes, revision))
                cfgVar.setValStr(revision, 1);
        }

        // Update aggiorno revisione
        if (currentRev < newRev)
            cfgVar.setValStr(revision, 1);

        try {
            revisionRes.close();
        } catch (IOException e) {
            // Nothing to do
        }

        return true;

    }

    /**
     * Applies revision rows, in file order, until the first row whose revision is at or below the
     * target, so the resource must list the newest revisions first. Example: rows labeled 30, 25,
     * 20 and a target of 20 apply the first two and stop.
     */
    private boolean downgradeRev(InputStream revisionRes, String revision) {

        VarDef varDef;
        String rec, stripped, revString = "";
        String[] pieces;
        int rSize, curUpdateRev, updateIx;

        InputStreamReader inputStreamReader = new InputStreamReader(revisionRes);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        try {
            while ((rec = bufferedReader.readLine()) != null) {

                // Tabs are stripped only to detect blank and comment lines. Splitting uses the
                // original record so that column positions stay intact.
                stripped = rec.replaceAll("\t","");
                stripped = stripped.trim();
                if (stripped.trim().isEmpty() || stripped.startsWith("#"))     // I commenti iniziano sempre con #
                    continue;

                pieces = rec.split("\t");

                rSize = pieces.length;
                // Rows with fewer than 3 columns are skipped.
                if (rSize < 3)
                    continue;

                // An empty first column inherits the previous label. Rows that come before any
                // label are ignored.
                if (!pieces[0].isEmpty())
                    revString = pieces[0];
                else {

                    // Riga del revisione del cvs senza dati significativi
                    if (revString.isEmpty())
                        continue;

                }

                // Both labels are converted the same way as in updateCfgRevision.
                curUpdateRev = ProductTools.getRevisionVal(revString, 1);
                if (curUpdateRev <= ProductTools.getRevisionVal(revision, 1))    // Proseguo finchè sono più grandi
                    return true;

                // "A" rows mark the entry with that definition index as unused. "M" rows are
                // parsed in update format and replace the matching entry's definition through
                // updateVar.
                if (pieces[1].compareToIgnoreCase("A") == 0) {

                    varDef = searchVarIx(FormatUtils.parseInt(pieces[2], 0));
                    if (null == varDef)
                        continue;

                    varDef.SetIdUsed(false);

                }

                if (pieces[1].compareToIgnoreCase("M") == 0) {

                    VarDef newVarDef = getDefVar(rec, true);
                    if (null == newVarDef)
                        continue;

                    updateIx = newVarDef.getIdIx();

                    // This runs before addIndexedVar, so each index still maps to a single base
                    // entry, and the copies are later made from the updated entry.
                    varDef = searchVarIx(updateIx);
                    if (null == varDef)
                        continue;

                    varDef.updateVar(newVarDef);

                }

            }
        } catch (IOException e) {
            // On a read error the method returns false, and the caller then leaves the RG01 label
            // alone. The stream is closed by updateCfgRevision.
            return false;
        }

        return true;

    }

    /**
     * Maps the type letter to its revision resource. The caller must close the returned stream.
     */
    private InputStream getRevisionInputStream() {

        int res;
        InputStream revision;
        Resources resources = mContext.getResources();

        // An unlisted type returns null, so no downgrade is possible for it.
        switch (mType) {

            case 'I':
                res = R.raw.rev_jf8900;
                break;
            case 'J':
                res = R.raw.rev_jf8900mdb;
                break;
            case 'g':
                res = R.raw.rev_gf8900;
                break;
            case 'w':   // Caiman Lite MDB
                res = R.raw.rev_caimanlitemdb;
                break;
            case 'a':
                res = R.raw.rev_caimansistauto;
                break;
            case 'L':
                res = R.raw.rev_caimanlicenze;
                break;
            case 'h':   // Caiman exe exe
                res = R.raw.rev_caimanexeexe;
                break;
            case 'm':   // Caiman MDB MDB
                res = R.raw.rev_caimanmdbmdb;
                break;
            case 'W':   // Caiman Lite exe MF
                res = R.raw.rev_caimliteexemf;
                break;
            case 'Z':   // Caiman Lite MDB MF
                res = R.raw.rev_caimlitemdbmf;
                break;
            case 'Q':
                res = R.raw.rev_caimanliteexe;
                break;
            case 'k':
                res = R.raw.rev_caimankeycharger;
                break;
            case 'n':
                res = R.raw.rev_caiman;
                break;
            case 'q':               // Eagle
                res = R.raw.rev_eagle;
                break;
            case 'e':               // Eagle 2
                res = R.raw.rev_eagle2;
                break;
            case 's':               // Eagle SMART
                res = R.raw.rev_eaglesmart;
                break;
            case 'o':
                res = R.raw.rev_ct7;
                break;
            case 'b':
                res = R.raw.rev_ct7mdb;
                break;
            case 'f':
                res = R.raw.rev_ct7mm;
                break;
            case 'r':
                res = R.raw.rev_ct7sl;
                break;
            case 'u':
                res = R.raw.rev_ct7cu;
                break;
            case 'p':                   // OPTO PIT
                res = R.raw.rev_optopit;
                break;
            case 'x':                   // SIX
                res = R.raw.rev_six;
                break;
            case 'K':                   // KC
                res = R.raw.rev_ct7kc;
                break;
            case 'H':               // CT7 SEC
                res = R.raw.rev_ct7sec;
                break;
            case 'c':
                res = R.raw.rev_ct7l;
                break;
            case 'X':                   // JF8600
                res = R.raw.rev_jf8600;
                break;
            default:
                // Prodotto senza file di revisione
                return null;

        }

        revision = resources.openRawResource(res);

        return revision;

    }


    /**
     * Cerca una variabile di configurazione in funzione dell'id
     * @param id Id da cercare
     * @return variabile di configurazione, null altrimenti
     */
    public VarDef searchVar(String id) {

        // The comparison is exact and case-sensitive, and the first match wins. For an indexed id
        // that is the base entry, not one of its copies.
        for (VarDef elem : mConf)
            if (elem.getId().compareTo(id) == 0)
                return elem;

        return null;

    }

    /**
     * Cerca una variabile di configurazione in funzione dell'Id e del num. variabile indicizzata
     * @param id Id da cercare
     * @param ix Numero variabile da cercare
     * @return Var trovata altrimenti null
     */
    public VarDef searchVar(String id, int ix) {

        // Tells indexed recurrences apart through getIndex, the value that addIndexedVar sets on
        // each copy.
        for (VarDef elem : mConf)
            if (elem.getId().compareTo(id) == 0)
                if (elem.getIndex() == ix)
                    return elem;

        return null;

    }

    /**
     * Cerca una var in funzione dell'indice della var
     * @param idIx Indice della var
     * @return Var cercata
     */
    private VarDef searchVarIx(int idIx) {

        // Matches the definition index from the resource, not the id text.
        for (VarDef elem : mConf)
            if (elem.getIdIx() == idIx)
                return elem;

        return null;

    }

    /**
     * Cerca il taglio della moneta associata a un tubo
     * @param tubeNum Numero del tubo (0, 1, ...)
     * @return Valore della moneta, -1 errore
     */
    public int getTubeCoinVal(int tubeNum) {

        // Scans channels 1 up to the type's channel count and returns the coin value of the first
        // RC61 channel whose flag for this tube is 1. Example: tube 2 maps to position 36; if
        // channel 4 has value 1 there and coin value 50, the result is 50.
        VarDef var;

        // Tube numbers outside 0–5 give -1 at once.
        int tubeVarIx = getTubeVarIx(tubeNum);
        if (tubeVarIx == -1)
            return -1;

        for (int i = 1; i <= ProductTools.getNumOfChannel(mType); i++) {

            var = searchVar("RC61", i);
            if (var != null) {

                // The first channel found with too few values ends the whole search with -1, even
                // if a later channel would match.
                if (var.getNumVal() < tubeVarIx)
                    return -1;
                if (var.getVal(tubeVarIx) == 1)
                    return var.getVal(COIN_VALUE_IX);

            }

        }

        return -1;

    }

    // Trova la var di una moneta (eura o no)
    public VarDef getCoinVar(int coinVal, boolean euro) {

        // Returns the first RC61 channel whose coin value and euro flag both match, or null.
        // Channels without an RC61 entry are skipped.
        VarDef var;
        int value;
        boolean isEuro;

        for (int i = 1; i <= ProductTools.getNumOfChannel(mType); i++) {

            var = searchVar("RC61", i);
            if (var != null) {

                value = var.getVal(COIN_VALUE_IX);
                isEuro = (var.getVal(COIN_EURO_FLAG_IX) == 1);

                if ((value == coinVal) && (isEuro == euro))
                    return var;

            }

        }

        return null;

    }

    /**
     * Checks only in one direction. Every entry here must have a matching id and index in modFile
     * and compare equal, but entries that exist only in modFile are ignored. An empty list
     * compares equal to anything.
     */
    public boolean isEqual(ConfFile modFile, boolean view) {

        boolean res;
        VarDef newParam;

        res = true;

        for (VarDef var : mConf) {

            // A missing counterpart counts as a difference, so configurations with different
            // expansions differ.
            newParam = modFile.searchVar(var.getId(), var.getIndex());
            if (null == newParam)
                return false;

            if (!var.isEqual(newParam, false, view))
                return false;

        }

        return res;

    }

    /**
     * Unlike saveCfg, this writes only entries marked for transfer. Each entry can produce several
     * lines for the given format version, and each line ends with a newline. Growable entries are
     * not filtered. The same RP29 rules decide which RS ids are dropped.
     */
    public boolean makeSendFile(String fileURI, int mdVer) {

        VarDef rp29;
        FileOutputStream outStream;
        OutputStreamWriter writer;
        File filePtr = new File(fileURI);
        boolean hiddenVal = false;

        rp29 = searchVar("RP29");
        if ((rp29 != null) && (1 == rp29.getVal(0)))
            hiddenVal = true;

        boolean res = true;
        outStream = null;
        writer = null;
        try {

            outStream = new FileOutputStream(filePtr, false);
            // OutputStreamWriter throws on write errors, so failures reach the catch directly
            // without any checkError call.
            writer = new OutputStreamWriter(outStream, "UTF-8");

            for (VarDef item : mConf) {

                String id = item.getId();

                if (hiddenVal) {    // Pwd revocata
                    if ((id.compareTo("RS01") != 0) &&
                            (id.compareTo("RS02") != 0) &&
                            (id.compareTo("RS03") != 0) &&
                            (id.compareTo("RS04") != 0) &&
                            (id.compareTo("RS05") != 0) &&
                            (id.compareTo("RS31") != 0) &&
                            (id.compareTo("RS32") != 0) &&
                            (id.compareTo("RS33") != 0) &&
                            (id.compareTo("RS34") != 0) &&
                            (id.compareTo("RS35") != 0) &&
                            item.getTransfer()
                    ) {
                        // RP29 equal to 1 here, so RS01–RS05 and RS31–RS35 are left out.
                        for (String eachString : item.getVarLine(mdVer)) {

                            writer.write(eachString);
                            writer.write("\n");

                        }
                    }
                } else {            // Pwd non revocate
                    if ((id.compareTo("RS11") != 0) &&
                            (id.compareTo("RS12") != 0) &&
                            item.getTransfer()
                    )
                        for (String eachString : item.getVarLine(mdVer)) {

                            writer.write(eachString);
                            writer.write("\n");

                        }
                }

            }

        } catch (IOException e) {
            res = false;
        }

        try {
            if (writer != null)
                writer.close();
            if (outStream != null)
                outStream.close();
        } catch (IOException e) {
            res = false;
        }

        return res;

    }

    // codice == true modalità di invio solamente codice
    public ConfFile getDifferencesForSend(String confFile, boolean codice) {

        // Returns null if the other file cannot be loaded. The result is built with the plain
        // constructor, so its type is 0 and its revision is empty.
        ConfFile diffConf = null;
        VarDef newVar, oldVar;

        // The empty revision makes the comparison file load at its own recorded revision.
        ConfFile oldCnfFile = new ConfFile(mContext);
        if (!oldCnfFile.loadCfg(confFile, ""))
            return null;

        diffConf = new ConfFile(mContext);

        for (VarDef var : mConf) {

            // Looked up before the skips below, so a missing counterpart shows up as null.
            oldVar = oldCnfFile.searchVar(var.getId(), var.getIndex());

            // Non mando RG01
            if (var.getId().compareTo("RG01") == 0)
                continue;

            if (!var.getTransfer())
                continue;

            // This changes the transfer and hidden state of this object's own entry, not a copy.
            // The copy taken below carries that state, so an unhandled id can appear in the result
            // with transfer cleared.
            prepareVarToSend(codice, var);

            // RP29 is always included. When it matches the old value, its copy is kept with
            // transfer switched off.
            if (var.getId().compareTo("RP29") == 0) {

                newVar = new VarDef(var);
                if ((oldVar != null) && var.isEqual(oldVar, true, true))
                    newVar.setTransfer(false);
                diffConf.mConf.add(newVar);

            } else if (oldVar != null) {

                // Other entries are added only when a counterpart exists and differs. Entries
                // absent from the old file are never sent.
                if (!var.isEqual(oldVar, true, false)) {

                    newVar = new VarDef(var);
                    diffConf.mConf.add(newVar);

                }

            }

        }

        // The RS entries needed for an RP29 change are added whether or not they differ.
        VarDef newRp29 = this.searchVar("RP29");
        VarDef oldRp29 = oldCnfFile.searchVar("RP29");

        boolean revoked, notRevoked;

        // revoked means the current RP29 is 1. notRevoked means the old RP29 is missing or not 1.
        revoked = (newRp29 != null) && (newRp29.getVal(0) == 1);
        notRevoked = (oldRp29 == null) || (oldRp29.getVal(0) != 1);

        // Changing RP29 from not 1 to 1 adds RS11 and RS12.
        if (revoked && notRevoked) {
            addIfNotInConf("RS11", diffConf);
            addIfNotInConf("RS12", diffConf);
        }

        // Changing RP29 from 1 to another value adds RS01–RS05 and RS31–RS35, taken from this
        // configuration.
        if (!revoked && !notRevoked) {
            addIfNotInConf("RS01", diffConf);
            addIfNotInConf("RS02", diffConf);
            addIfNotInConf("RS03", diffConf);
            addIfNotInConf("RS04", diffConf);
            addIfNotInConf("RS05", diffConf);
            addIfNotInConf("RS31", diffConf);
            addIfNotInConf("RS32", diffConf);
            addIfNotInConf("RS33", diffConf);
            addIfNotInConf("RS34", diffConf);
            addIfNotInConf("RS35", diffConf);
        }

        return diffConf;

    }

    /**
     * Copies the entry from this object, whatever its transfer flag, only if the destination has
     * no entry with that id.
     */
    private void addIfNotInConf(String id, ConfFile confDest) {

        VarDef inFileVar, inConfVar;

        inFileVar = searchVar(id);
        if (inFileVar == null)
            return;

        inConfVar = confDest.searchVar(id);
        if (inConfVar == null)
            confDest.mConf.add(new VarDef(inFileVar));

    }

    // TRUE C'è ALMENO UNA RIGA DA TRASFERIRE
    public boolean hasVarToSend() {

        // Counts entries marked for transfer that still have at least one value not hidden. The
        // result is true when the count is at least one.
        int aux = 0;

        for (VarDef var : mConf)
            if (var.getTransfer())
                if (!var.isAllHidden())
                    aux++;

        return aux > 0;

    }

    /**
     *
     * @param codice Invio solo i codici di configurazione
     */
    public void prepareToSend(boolean codice) {

        // Changes every entry in place. Calling it again reapplies the same masks.
        for (VarDef var : mConf)
            prepareVarToSend(codice, var);

    }

    /**
     * Outside code-only mode, ids missing from isHandled lose transfer. RO13 and RO02 always lose
     * transfer. For RC61, every position except number, value, inhibit, blackcoin, euro, token,
     * exact change and card is hidden, and the tube flags stay visible only in code-only mode.
     * Transfer is never switched on here.
     */
    public void prepareVarToSend(boolean codice, VarDef var) {

        // In code-only mode the whitelist is not checked, so every id keeps its current transfer
        // flag.
        if ((!codice) && (!isHandled(var))) {
            var.setTransfer(false);
            return;
        }

        if ((var.getId().compareTo("RO13") == 0) || (var.getId().compareTo("RO02") == 0)) {
            var.setTransfer(false);
            return;
        }

        // Positions 0, 1, 24, 25, 27, 31, 32 and 33 are never hidden.
        if (var.getId().compareTo("RC61") == 0) {

            var.setHidden(COIN_FAGE_IX);
            var.setHidden(COIN_DISCR_MODE_IX);
            var.setHidden(COIN_DLXX_FLAG_IX);

            var.setHidden(COIN_DIAM_IX);
            var.setHidden(COIN_DDIAM_IX);
            var.setHidden(COIN_SPESS_IX);
            var.setHidden(COIN_DSPESS_IX);
            var.setHidden(COIN_LEGA_IX);
            var.setHidden(COIN_DLEGA_IX);
            var.setHidden(COIN_LEGA_NEG_IX);
            var.setHidden(COIN_DLEGA_NEG_IX);
            var.setHidden(COIN_DL10_IX);
            var.setHidden(COIN_DDL10_IX);
            var.setHidden(COIN_DL70_IX);
            var.setHidden(COIN_DDL70_IX);
            var.setHidden(COIN_DLX_IX);
            var.setHidden(COIN_DDLX_IX);
            var.setHidden(COIN_PARF_IX);
            var.setHidden(COIN_DPARF_IX);
            var.setHidden(COIN_UNUSED5_IX);
            var.setHidden(COIN_UNUSED8_IX);
            var.setHidden(COIN_UNUSED9_IX);
            var.setHidden(COIN_UNUSED22_IX);
            var.setHidden(COIN_UNUSED23_IX);
            var.setHidden(COIN_UNUSED28_IX);
            var.setHidden(COIN_UNUSED29_IX);

            var.setHidden(COIN_UNUSED38_IX);
            var.setHidden(COIN_UNUSED39_IX);
            var.setHidden(COIN_UNUSED40_IX);
            var.setHidden(COIN_UNUSED41_IX);
            var.setHidden(COIN_UNUSED42_IX);
            var.setHidden(COIN_UNUSED43_IX);

            // The tube flags and the exit position at 44 are sent only in code-only mode.
            if (!codice) {
                var.setHidden(COIN_TUBE1_FLAG_IX);
                var.setHidden(COIN_TUBE2_FLAG_IX);
                var.setHidden(COIN_TUBE3_FLAG_IX);
                var.setHidden(COIN_TUBE4_FLAG_IX);
                var.setHidden(COIN_NCU_EXIT_IX);
                var.setHidden(COIN_TUBE5_FLAG_IX);
                var.setHidden(COIN_TUBE6_FLAG_IX);
            }

        }

    }

    /**
     * Fixed whitelist of the ids sent in normal mode, matched exactly and with case. Any other id
     * returns false, so a new sendable id must be added here.
     */
    private boolean isHandled(VarDef var) {

        if (var.getId().compareTo("RA04") == 0)
            return true;
        if (var.getId().compareTo("RA07") == 0)
            return true;
        if (var.getId().compareTo("RA06") == 0)
            return true;
        if (var.getId().compareTo("RA12") == 0)
            return true;
        if (var.getId().compareTo("RA15") == 0)
            return true;
        if (var.getId().compareTo("RA16") == 0)
            return true;
        if (var.getId().compareTo("RB01") == 0)
            return true;
        if (var.getId().compareTo("RB02") == 0)
            return true;
        if (var.getId().compareTo("RB04") == 0)
            return true;
        if (var.getId().compareTo("RB05") == 0)
            return true;
        if (var.getId().compareTo("RB06") == 0)
            return true;
        if (var.getId().compareTo("RB07") == 0)
            return true;
        if (var.getId().compareTo("RB09") == 0)
            return true;
        if (var.getId().compareTo("RB10") == 0)
            return true;
        if (var.getId().compareTo("RB12") == 0)
            return true;
        if (var.getId().compareTo("RC01") == 0)
            return true;
        if (var.getId().compareTo("RC03") == 0)
            return true;
        if (var.getId().compareTo("RC05") == 0)
            return true;
        if (var.getId().compareTo("RC07") == 0)
            return true;
        if (var.getId().compareTo("RC09") == 0)
            return true;
        if (var.getId().compareTo("RC10") == 0)
            return true;
        if (var.getId().compareTo("RC13") == 0)
            return true;
        if (var.getId().compareTo("RC61") == 0)
            return true;
        if (var.getId().compareTo("RC74") == 0)
            return true;
        if (var.getId().compareTo("RO01") == 0)
            return true;
        if (var.getId().compareTo("RO04") == 0)
            return true;
        if (var.getId().compareTo("RO06") == 0)
            return true;
        if (var.getId().compareTo("RO07") == 0)
            return true;
        if (var.getId().compareTo("RO08") == 0)
            return true;
        if (var.getId().compareTo("RO12") == 0)
            return true;
        if (var.getId().compareTo("RP01") == 0)
            return true;
        if (var.getId().compareTo("RP02") == 0)
            return true;
        if (var.getId().compareTo("RP03") == 0)
            return true;
        if (var.getId().compareTo("RP04") == 0)
            return true;
        if (var.getId().compareTo("RP05") == 0)
            return true;
        if (var.getId().compareTo("RP06") == 0)
            return true;
        if (var.getId().compareTo("RP07") == 0)
            return true;
        if (var.getId().compareTo("RP08") == 0)
            return true;
        if (var.getId().compareTo("RP09") == 0)
            return true;
        if (var.getId().compareTo("RP10") == 0)
            return true;
        if (var.getId().compareTo("RP11") == 0)
            return true;
        if (var.getId().compareTo("RP12") == 0)
            return true;
        if (var.getId().compareTo("RP14") == 0)
            return true;
        if (var.getId().compareTo("RP15") == 0)
            return true;
        if (var.getId().compareTo("RP16") == 0)
            return true;
        if (var.getId().compareTo("RP17") == 0)
            return true;
        if (var.getId().compareTo("RP18") == 0)
            return true;
        if (var.getId().compareTo("RP19") == 0)
            return true;
        if (var.getId().compareTo("RP28") == 0)
            return true;
        if (var.getId().compareTo("RP29") == 0)
            return true;
        if (var.getId().compareTo("RP49") == 0)
            return true;
        if (var.getId().compareTo("RP61") == 0)
            return true;
        if (var.getId().compareTo("RP81") == 0)
            return true;
        if (var.getId().compareTo("RP72") == 0)
            return true;
        if (var.getId().compareTo("RP73") == 0)
            return true;
        if (var.getId().compareTo("RP74") == 0)
            return true;
        if (var.getId().compareTo("RP75") == 0)
            return true;
        if (var.getId().compareTo("RP82") == 0)
            return true;
        if (var.getId().compareTo("RP83") == 0)
            return true;
        if (var.getId().compareTo("RP91") == 0)
            return true;
        if (var.getId().compareTo("RP92") == 0)
            return true;
        if (var.getId().compareTo("RS01") == 0)
            return true;
        if (var.getId().compareTo("RS02") == 0)
            return true;
        if (var.getId().compareTo("RS03") == 0)
            return true;
        if (var.getId().compareTo("RS04") == 0)
            return true;
        if (var.getId().compareTo("RS05") == 0)
            return true;
        if (var.getId().compareTo("RS06") == 0)
            return true;
        if (var.getId().compareTo("RS11") == 0)
            return true;
        if (var.getId().compareTo("RS12") == 0)
            return true;
        if (var.getId().compareTo("RS21") == 0)
            return true;
        if (var.getId().compareTo("RS22") == 0)
            return true;
        if (var.getId().compareTo("RS23") == 0)
            return true;
        if (var.getId().compareTo("RS24") == 0)
            return true;
        if (var.getId().compareTo("RS31") == 0)
            return true;
        if (var.getId().compareTo("RS32") == 0)
            return true;
        if (var.getId().compareTo("RS33") == 0)
            return true;
        if (var.getId().compareTo("RS34") == 0)
            return true;
        if (var.getId().compareTo("RS35") == 0)
            return true;
        if (var.getId().compareTo("RR02") == 0)
            return true;
        if (var.getId().compareTo("RR04") == 0)
            return true;
        if (var.getId().compareTo("RR05") == 0)
            return true;
        if (var.getId().compareTo("RR06") == 0)
            return true;
        if (var.getId().compareTo("RR07") == 0)
            return true;
        if (var.getId().compareTo("RR08") == 0)
            return true;
        if (var.getId().compareTo("RR10") == 0)
            return true;
        if (var.getId().compareTo("RR13") == 0)
            return true;
        if (var.getId().compareTo("RR14") == 0)
            return true;
        if (var.getId().compareTo("RR24") == 0)
            return true;
        if (var.getId().compareTo("RR25") == 0)
            return true;
        if (var.getId().compareTo("RR32") == 0)
            return true;
        if (var.getId().compareTo("RK01") == 0)
            return true;
        if (var.getId().compareTo("RK03") == 0)
            return true;
        if (var.getId().compareTo("RK04") == 0)
            return true;
        if (var.getId().compareTo("RK07") == 0)
            return true;
        if (var.getId().compareTo("RK11") == 0)
            return true;
        if (var.getId().compareTo("RK12") == 0)
            return true;
        if (var.getId().compareTo("RK13") == 0)
            return true;
        if (var.getId().compareTo("RK14") == 0)
            return true;
        if (var.getId().compareTo("RK15") == 0)
            return true;
        if (var.getId().compareTo("RK16") == 0)
            return true;
        if (var.getId().compareTo("RK17") == 0)
            return true;
        if (var.getId().compareTo("RH01") == 0)
            return true;
        if (var.getId().compareTo("RH02") == 0)
            return true;
        if (var.getId().compareTo("RH04") == 0)
            return true;
        if (var.getId().compareTo("RH05") == 0)
            return true;
        if (var.getId().compareTo("RH06") == 0)
            return true;
        if (var.getId().compareTo("RH07") == 0)
            return true;
        if (var.getId().compareTo("RH08") == 0)
            return true;
        if (var.getId().compareTo("RH09") == 0)
            return true;
        if (var.getId().compareTo("RH12") == 0)
            return true;
        if (var.getId().compareTo("RH47") == 0)
            return true;
        if (var.getId().compareTo("RH21") == 0)
            return true;
        if (var.getId().compareTo("RH22") == 0)
            return true;
        if (var.getId().compareTo("RH23") == 0)
            return true;
        if (var.getId().compareTo("RH24") == 0)
            return true;
        if (var.getId().compareTo("RH25") == 0)
            return true;
        if (var.getId().compareTo("RH26") == 0)
            return true;
        if (var.getId().compareTo("RH27") == 0)
            return true;
        if (var.getId().compareTo("RH28") == 0)
            return true;
        if (var.getId().compareTo("RH85") == 0)
            return true;
        if (var.getId().compareTo("RH86") == 0)
            return true;
        if (var.getId().compareTo("RH87") == 0)
            return true;
        if (var.getId().compareTo("RH88") == 0)
            return true;
        if (var.getId().compareTo("RH89") == 0)
            return true;
        if (var.getId().compareTo("RH90") == 0)
            return true;
        if (var.getId().compareTo("RH91") == 0)
            return true;
        if (var.getId().compareTo("RI01") == 0)
            return true;
        if (var.getId().compareTo("RI02") == 0)
            return true;
        if (var.getId().compareTo("RI03") == 0)
            return true;
        if (var.getId().compareTo("RI04") == 0)
            return true;
        if (var.getId().compareTo("RI05") == 0)
            return true;
        if (var.getId().compareTo("RI06") == 0)
            return true;
        if (var.getId().compareTo("RI07") == 0)
            return true;
        if (var.getId().compareTo("RI08") == 0)
            return true;
        if (var.getId().compareTo("RI09") == 0)
            return true;
        if (var.getId().compareTo("RI10") == 0)
            return true;
        if (var.getId().compareTo("RI11") == 0)
            return true;
        if (var.getId().compareTo("RI12") == 0)
            return true;
        if (var.getId().compareTo("RI13") == 0)
            return true;
        if (var.getId().compareTo("RV01") == 0)
            return true;

        return false;

    }

    /**
     * Builds the coin assignment for each tube from the RC61 channels. Unassigned tubes stay at -1
     * and false. When two channels put different coins on the same tube, the result is still built
     * but marked not valid.
     */
    public ConfigTubes getConfigTubes() {

        int t1c = -1, t2c = -1, t3c = -1, t4c = -1, t5c = -1, t6c = -1, coinVal;
        boolean t1ch = false, t2ch = false, t3ch = false, t4ch = false, t5ch = false, t6ch = false;
        boolean curIsEuro, error = false;
        VarDef var;

        // A later channel overwrites a tube's coin. Example: channel 2 puts 50 euro on tube 1 and
        // channel 5 puts 100 euro on tube 1; the error is set and tube 1 reports 100.
        for (int i = 1; i <= ProductTools.getNumOfChannel(mType); i++) {

            var = searchVar("RC61", i);
            if (var != null) {

                coinVal = var.getVal(COIN_VALUE_IX);

                curIsEuro = (var.getVal(COIN_EURO_FLAG_IX) == 1);

                // Tubo 1
                if (var.getVal(COIN_TUBE1_FLAG_IX) == 1) {

                    // Check only for !=-1
                    if ((t1c != -1) && ((t1c != coinVal) || (t1ch != curIsEuro)))
                        error = true;

                    t1c = coinVal;
                    t1ch = curIsEuro;

                }

                // Tubo 2
                if (var.getVal(COIN_TUBE2_FLAG_IX) == 1) {

                    if ((t2c != -1) && ((t2c != coinVal) || (t2ch != curIsEuro)))
                        error = true;

                    t2c = coinVal;
                    t2ch = curIsEuro;

                }

                // Tubo 3
                if (var.getVal(COIN_TUBE3_FLAG_IX) == 1) {

                    if ((t3c != -1) && ((t3c != coinVal) || (t3ch != curIsEuro)))
                        error = true;

                    t3c = coinVal;
                    t3ch = curIsEuro;

                }

                // Tubo 4
                if (var.getVal(COIN_TUBE4_FLAG_IX) == 1) {

                    if ((t4c != -1) && ((t4c != coinVal) || (t4ch != curIsEuro)))
                        error = true;

                    t4c = coinVal;
                    t4ch = curIsEuro;

                }

                // Tubes 5 and 6 are read only when the type has more than four tubes. Otherwise
                // they stay -1.
                if (ProductTools.getNumOfTubes(mType) > 4) {

                    // Tubo 5
                    if (var.getVal(COIN_TUBE5_FLAG_IX) == 1) {

                        if ((t5c != -1) && ((t5c != coinVal) || (t5ch != curIsEuro)))
                            error = true;

                        t5c = coinVal;
                        t5ch = curIsEuro;

                    }

                    // Tubo 6
                    if (var.getVal(COIN_TUBE6_FLAG_IX) == 1) {

                        if ((t6c != -1) && ((t6c != coinVal) || (t6ch != curIsEuro)))
                            error = true;

                        t6c = coinVal;
                        t6ch = curIsEuro;

                    }

                }

            }

        }

        // The first argument is always an empty string.
        ConfigTubes confTubes = new ConfigTubes("", t1c, t1ch, t2c, t2ch, t3c, t3ch, t4c, t4ch, t5c, t5ch, t6c, t6ch);
        confTubes.setValid(!error);

        return confTubes;

    }

    /**
     * Numeric form of mRevision, converted the same way as the revisions compared during loading.
     */
    public int getRevisionVal() {

        return ProductTools.getRevisionVal(mRevision, 1);

    }

    /**
     * Returns the same value as getType.
     */
    public char getProductType() {   return mType; }
    /**
     * Reads the serial from RO57, while both getFileModel overloads read it from RO13. It returns
     * an empty string when RO57 is absent.
     */
    public String getSN() {

        VarDef var = searchVar("RO57");     // Serial number

        if (null != var)
            return var.getValStr(0);
        else
            return "";

    }

    /**
     * True only when RV01 exists and its first value is 1.
     */
    public boolean getRemoteVend() {

        VarDef var = searchVar("RV01");

        return ((null != var) && (1 == var.getVal(0)));

    }

    /**
     * Ritorna l'indice, nella var di configurazione RC61, del flag associato al numero del tubo
     * @param tubeN num. tubo da cercare (0, 1, ...)
     * @return Indice ConfigFile relativo al tubo, -1 se non previsto
     */
    public static int getTubeVarIx(int tubeN) {

        // Tubes 0–3 map to positions 34–37, and tubes 4 and 5 map to 45 and 46 because position 44
        // sits between them. Any other number gives -1.
        int res = -1;

        switch (tubeN) {

            case 0 :
                res = COIN_TUBE1_FLAG_IX;
                break;
            case 1 :
                res = COIN_TUBE2_FLAG_IX;
                break;
            case 2 :
                res = COIN_TUBE3_FLAG_IX;
                break;
            case 3 :
                res = COIN_TUBE4_FLAG_IX;
                break;
            case 4 :
                res = COIN_TUBE5_FLAG_IX;
                break;
            case 5 :
                res = COIN_TUBE6_FLAG_IX;
                break;

        }

        return res;

    }

    /**
     * Used on the error paths of the readers, where a failed close must not replace the original
     * result.
     */
    private static void closeQuietly(BufferedReader reader) {
        if (reader == null)
            return;
        try {
            reader.close();
        } catch (IOException e) {
            // Nothing to do
        }
    }

}
