package it.solvanor.library;

import java.util.ArrayList;

/**
 * A named variable holding one or more VarData elements, with the rules to read, write and
 * serialise them as "id*val*val..." lines.
 */
public class VarDef
{
    private String mId;
    private ArrayList<VarData> mValues;    // Array dei contenuti della variabile
    private int mIdIx;                 // Valore indicativo per la gestione di variabili come VC1 e VC2
                                       // utilizzato per mantenere una numerazione coerente degli id.
                                       // Viene aggiornato da updateRecurrence() quando l'indicizzazione
                                       // richiesta non parte dall'elemento 1.

    private boolean mNumeric;

    private boolean mTransfer;         // Indica se va nel linea la variabile o meno (dipende dalla opzione prevista dalla funzione
                                       // e dal tipo di transazione ogni variabile potrebbe avere un valore, ma per questa transazione
                                       // viene richiesta la linea o meno. Quindi questa variabile indica se va nella linea o no.

    private byte mNumOfRecurrence;     // Numero di ricorrenze presenti (1..N)
    private byte mOldNumOfRecurrence;  // Numero di ricorrenze precedenti
    private byte mIndex;               // Un index per indicare un elemento specifico tra i diversi del vettore,
                                       // Parte da 1 perchè 0 per l'id indica tutto l'array.

    private boolean mCanGrow;          // Indica se l'array può crescere o meno
    private boolean mFirstValInitialized; // Indica se il primo valore dell'array è stato inizializzato. Utile per
                                          // capire se quando il pos. da inizializzare è 0 (=> id senza indice)
                                          // lo deve inizializzare o se si deve lasciare tale quale


    boolean getNumeric()
    {
        return mNumeric;
    }

    boolean getTransfer()
    {
        return mTransfer;
    }

    void setTransfer(boolean tr)
    {
        mTransfer = tr;
    }

    boolean IsIndexed()
    {
        // Anything other than exactly one recurrence counts as indexed.
        return mNumOfRecurrence != 1;
    }

    byte getIndex()
    {
        return mIndex;
    }

    boolean getCanGrow()
    {
        return mCanGrow;
    }

    void setCanGrow( boolean canGrow)
    {
        mCanGrow = canGrow;
    }

    public boolean getFirstValInitialized()
    {
        return mFirstValInitialized;
    }

    public byte getNumOfRecurrence()
    {
        return mNumOfRecurrence;
    }

    byte getOldNumOfRecurrence()
    {
        return mOldNumOfRecurrence;
    }

    /**
     * mIdIx moves by index - 1 on each call, e.g. idix 1 and index 3 gives 3; repeated calls
     * accumulate.
     */
    void updateRecurrence( byte index )
    {
        mIndex = index;                      // Aggiorno l'indice
        mIdIx += mIndex - 1;
    }

    public int getNumVal()
    {
        return mValues.size();
    }
    VarData getVarData(int ix)
    {
        // Past the end gives null rather than an exception; callers must check.
        if ( ix >= mValues.size() )
            return null;

        return mValues.get(ix);
    }

    public String getId()
    {
        return mId;
    }

    int getIdIx()
    {
        return mIdIx;
    }

    public VarDef( String id, int idix, boolean transfer, boolean numeric, byte numOfElements, byte numOfRecurrence, boolean canGrow )
    {
        // numOfElements is only the initial capacity; the list starts empty and addValues fills
        // it.
        mValues = new ArrayList<VarData>(numOfElements);
        mId = id;           // nome della variabile
        mIdIx = idix;
        mTransfer = transfer;
        mNumeric = numeric;
        mNumOfRecurrence = numOfRecurrence;
        mOldNumOfRecurrence = numOfRecurrence;
        mIndex = 1;
        mCanGrow = canGrow;
        mFirstValInitialized = false;
    }

    public VarDef( VarDef src )
    {
        mId = src.mId;
        mIdIx = src.mIdIx;
        mTransfer = src.mTransfer;
        mNumeric = src.mNumeric;
        mNumOfRecurrence = src.mNumOfRecurrence;
        mOldNumOfRecurrence = src.mOldNumOfRecurrence;
        mIndex = src.mIndex;
        mCanGrow = src.mCanGrow;
        mFirstValInitialized = src.mFirstValInitialized;

        mValues = new ArrayList<VarData>(src.mValues.size());
        for(int ix = 0; ix < src.mValues.size(); ix++)
        {
            VarData src_vd = src.mValues.get(ix);
            VarData vd = new VarData( src_vd );
            mValues.add( vd );
        }
    }

    // true ok, false errore
    boolean copyData( String[] list )
    {
        int start = 0;

        // Vedo se si tratta del primo elemento della lista => start=0
        // oppure di un elemento di una lista
        String field = list[0];
        if ( field.length() > 4 )
        {
            start = FormatUtils.parseInt( field.substring(4), -1) - 1;
            if ( start < 0 ) return false;       // Errore
        }

        int src_len = list.length - 1;
        // At least one value must follow the id.
        if (src_len < 1) return false;

        // A growable variable gets one new element per value, copying the limits and used flag of
        // element 0, which must already exist. Starting at 0 reuses element 0 itself.
        if ( mCanGrow )
        {
            // Se si parte da 0 il primo elemento esiste già
            int first = 0;
            if ( start == 0 ) first = 1;

            // Riempio i campi intermedi usando lo stesso elemento con valore 0 iniziale
            for ( int ix = first; ix < src_len; ix++ )
                addValues( 1, "", mValues.get(0).getLr(), mValues.get(0).getHr(), mValues.get(0).getUsed() );
        }
        else
        {
            // Non posso chiedere di inizializzare un indice che sicamente è > del max dell'array
            int max_items = mValues.size();
            // A fixed-size variable only takes what fits, e.g. 5 elements, start 3 and 4 values
            // writes just 2.
            if ( start >= max_items ) return false;

            // Non posso fare più item delle presenti
            if ( src_len + start > max_items )
                src_len = max_items - start;
        }
        int j = 1;
        // ix walks the elements while j walks the values after the id.
        for (int ix = start; ix < start + src_len; ix++, j++)
        {
            String p = list[j];

            // Questa variabile può crescere ed è la prima da impostare allora setto che è stata inizializzata
            if ( mCanGrow && ix == 0 && p.length()!= 0 )
                mFirstValInitialized = true;

            VarData vd = mValues.get(ix);

            // Se la stringa è vuota nascondo la variabile
            if ( p.isEmpty() )
                vd.Hide();

            // Numerico
            if ( mNumeric )
            {
                int v = FormatUtils.parseInt(p,-1);
                // A parse result of -1 is not written, so the element keeps its previous value.
                if ( v != -1 )
                    vd.setVal( v );
            }

            // Stringa
            else
            {
                vd.setValStr( p );
            }
        }

        return true;
    }

    public void addValues( int num, String value, int lr, int hr, boolean used )
    {
        for( int ix = 0; ix < num; ix++ )
        {
            VarData vd;
            if ( mNumeric )
                vd = new VarData(FormatUtils.parseInt(value,0), lr, hr, used, false );
            else
                vd = new VarData(value, lr, hr, used, false );

            mValues.add( vd );
        }
    }

    void SetIdUsed(boolean used)
    {
        for( VarData vd : mValues )
        {
            vd.setUsed( used );
        }
    }
    public boolean getUsed(int idx)
    {
        if ( idx >= mValues.size() )
            return false;

        VarData vd = getVarData( idx );
        return vd.getUsed();
    }

    public int getVal(int idx)
    {
        if ( idx >= mValues.size() ) return 0;
        int val = 0;

        // Trasformo il valore in numerico
        if ( mNumeric )
            val = mValues.get(idx).getVal();
        else
            val = FormatUtils.parseInt(mValues.get(idx).getValStr(),0);

        return val;
    }

    /**
     * Bit 0 is the least significant, e.g. value 10 with pos 1 tests mask 2 and returns 1.
     */
    public int getBitVal(int idx, int pos)
    {
        if ( idx >= mValues.size() ) return 0;
        int val = 0;

        // Trasformo il valore in numerico
        val = (mNumeric) ? mValues.get(idx).getVal() : FormatUtils.parseInt(mValues.get(idx).getValStr(),0);

        int bit = 1;
        int res = 0;

        for (int ix=0; ix<pos; ++ix) bit*=2;

        if ( (val & bit ) != 0 )
            res = 1;

        return res;
    }

    public String getValStr(int idx)
    {
        if ( idx >= mValues.size() ) return "";

        if ( mNumeric ) return String.valueOf(mValues.get(idx).getVal());
        return mValues.get(idx).getValStr();
    }

    public void setVal( int val, int idx )
    {
        if ( idx >= mValues.size() ) return;

        // A non-numeric variable stores the number as decimal text, so the string length bound
        // applies.
        if ( mNumeric )
            mValues.get(idx).setVal( val );
        else
        {
            String val_str = String.valueOf(val);
            mValues.get(idx).setValStr( val_str );
        }
    }

    /**
     * Clears the bit, then sets it if val is non-zero, e.g. 10 with pos 1 and val 0 gives 8. The
     * result goes through VarData.setVal, so it is clamped and also becomes the string form.
     */
    public void setBitVal( int val, int idx, int pos )
    {
        if ( idx >= mValues.size() ) return;

        // Trasformo il valore in numerico
        int cur = ( mNumeric ) ? mValues.get(idx).getVal() : FormatUtils.parseInt(mValues.get(idx).getValStr(),0);

        // Calcolo la maschera del bit
        int bit_val = 1;
        for (int ix=0; ix<pos; ++ix) bit_val*=2;

        // Leggo bit precedente e lo resetto
        if ((cur & bit_val) != 0)
            cur -= bit_val;

        // Lo setto se ho ricevuto 1
        if ( val != 0 )
            cur += bit_val;

        mValues.get(idx).setVal( cur );
    }

    public void setValStr( String valstr, int idx )
    {
        if ( idx >= mValues.size() ) return;

        if ( mNumeric )
        {
            int val = FormatUtils.parseInt( valstr, 0);
            mValues.get(idx).setVal( val );
        }
        else
            mValues.get(idx).setValStr( valstr );
    }

    /**
     * Single line "id*v1*v2...\r\n"; hidden elements are written with their value here.
     */
    String getVarLine()
    {
        String str = mId;
        for( VarData vd : mValues )
            str += "*" + vd.getValStr();

        str += "\r\n";
        return str;
    }

    /**
     * Splits into lines. With execLineMaxSize 0 a new line starts every 10 elements, otherwise
     * before a line would exceed the size. A continuation starts with the id plus the 1-based
     * number of its first element, e.g. "ID11". RC61 is never split.
     */
    ArrayList<String> getVarLine( int execLineMaxSize )
    {
        int ix = 0;
        ArrayList<String> lines = new  ArrayList<String>();

        String str = mId;
        while(ix < mValues.size())
        {
            VarData vd = mValues.get( ix );
            String s;
            // Hidden elements keep their "*" so later positions stay aligned.
            if ( vd.isHidden() )
                s = "*";
            else
                s = "*" + vd.getValStr();

            // Se sono di una certa dimensione aggiungo questa linea come linea
            if ( mId.compareTo("RC61") == 0 )
                str += s;
            else
            {
                if ( execLineMaxSize == 0 )
                {
                    if (ix > 0 && ix % 10 == 0)
                    {
                        lines.add(str);
                        String add_s = Integer.toString(ix + 1);
                        str = mId + add_s;
                    }
                } else
                {
                    if (str.length() + s.length() > execLineMaxSize)
                    {
                        lines.add(str);
                        String add_s = Integer.toString(ix + 1);
                        str = mId + add_s;
                    }
                }

                str += s;
            }

            ix++;
        }

        lines.add(str);
        return lines;
    }

    /**
     * Compares the header fields and every element's string form; mTransfer and used flags are not
     * compared. With checkHidden false, elements hidden on this side are skipped. With
     * checkAdjusted, an element clamped on either side counts as different.
     */
    boolean isEqual( VarDef org, boolean checkAdjusted, boolean checkHidden )
    {
        if ( mId.compareTo(org.mId) != 0 )         return false;
        if (mIdIx != org.mIdIx )                   return false;
        if ( mNumeric != org.mNumeric )            return false;
        if ( mCanGrow != org.mCanGrow )            return false;
        if ( mFirstValInitialized != org.mFirstValInitialized )  return false;
        if ( mNumOfRecurrence != org.mNumOfRecurrence ) return false;
        if ( mOldNumOfRecurrence != org.mOldNumOfRecurrence ) return false;
        if ( mIndex != org.mIndex )                return false;
        if ( mValues.size() != org.mValues.size() ) return false;

        int ix = 0;
        for( VarData vd : mValues )
        {
            VarData org_vd = org.mValues.get(ix);

            // Se può cambiare lo confronto solo se non è nascosta
            if ( checkHidden || !vd.isHidden() )
            {
                if (vd.getValStr().compareTo(org_vd.getValStr()) != 0)
                    return false;

                if (checkAdjusted)
                {
                    // Se è stata adattata vuol dire che è diversa
                    if (vd.getAdjusted() || org_vd.getAdjusted()) return false;
                }
            }
            ix++;
        }

        return true;
    }

    boolean isAllHidden()
    {
        for( VarData vd : mValues )
        {
            if ( !vd.isHidden() )
                return false;
        }

        return true;
    }

    void setHidden( int ix )
    {
        if ( ix >= mValues.size() )
            return;

        VarData vd = mValues.get( ix );
        vd.Hide();
    }

    /**
     * Same deep copy as the copy constructor, replacing the current element list.
     */
    void updateVar(VarDef varDef)
    {
        mId = varDef.mId;
        mIdIx = varDef.mIdIx;
        mTransfer = varDef.mTransfer;
        mNumeric = varDef.mNumeric;
        mNumOfRecurrence = varDef.mNumOfRecurrence;
        mOldNumOfRecurrence = varDef.mOldNumOfRecurrence;
        mIndex = varDef.mIndex;
        mCanGrow = varDef.mCanGrow;
        mFirstValInitialized = varDef.mFirstValInitialized;

        mValues = new ArrayList<VarData>(varDef.mValues.size());
        for(int ix = 0; ix < varDef.mValues.size(); ix++)
        {
            VarData src_vd = varDef.mValues.get(ix);
            VarData vd = new VarData( src_vd );
            mValues.add( vd );
        }

    }
}
