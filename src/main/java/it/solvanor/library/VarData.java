package it.solvanor.library;

/**
 * One element of a VarDef. The int and string forms are kept in step by the setters.
 */
class VarData
{
    private String mValStr;    // Valore della variabile come stringa
    private int mVal;          // Valore della variabile come unico valore intero
    private int mLr;           // limite basso
    private int mHr;           // limite alto
    private boolean mUsed;     // Indica se la variabile viene utilizzata nella tipologia di transazione in corso
    private boolean mHide;     // Indica se la variabile non deve essere proprio visualizzata per la tipologia di transazione in corso
    private boolean mAdjusted; // indica se la variabile è stata modificata perchè il dato era fuori dai limiti previsti

    // costruttore usato per le variabili non numeriche nella VarDef::addValues()
    VarData( String value, int lr, int hr, boolean used, boolean hide )
    {
        mValStr = value;
        // Text that does not parse leaves the numeric form at -1.
        mVal = FormatUtils.parseInt(value,-1);
        mLr = lr;
        mHr = hr;
        mUsed = used;
        mHide = hide;
        mAdjusted = false;
    }

    // costruttore usato principalmente nella VarDef::addValues()
    VarData( int value, int lr, int hr, boolean used, boolean hide )
    {
        mVal = value;
        mValStr = Integer.toString(value);
        mLr = lr;
        mHr = hr;
        mUsed = used;
        mHide = hide;
        mAdjusted = false;
    }

    // costruttore per copia
    VarData( VarData other )
    {
        mValStr = other.mValStr;
        mVal = other.mVal;
        mLr = other.mLr;
        mHr = other.mHr;
        mUsed = other.mUsed;
        mHide = other.mHide;
        mAdjusted = other.mAdjusted;
    }

    void setUsed( boolean used )
    {
        mUsed = used;
    }

    boolean getUsed()
    {
        return mUsed;
    }

    public int getVal()
    {
        return mVal;
    }

    String getValStr()
    {
        return mValStr;
    }

    int getLr()
    {
        return mLr;
    }

    int getHr()
    {
        return mHr;
    }

    boolean isHidden()
    {
        return mHide;
    }

    void Hide()
    {
        mHide = true;
    }

    boolean getAdjusted()
    {
        return mAdjusted;
    }

    /**
     * Clamps to [mLr, mHr] and flags the change, e.g. limits 0..100 and 150 stores 100 with
     * mAdjusted true. Nothing here clears mAdjusted afterwards.
     */
    void setVal( int val )
    {
        if ( val < mLr )
        {
            val = mLr;
            mAdjusted = true;
        }

        if ( val > mHr )
        {
            val = mHr;
            mAdjusted = true;
        }

        mVal = val;
        mValStr = Integer.toString(val);
    }

    /**
     * For strings mHr acts as a length bound: shorter text is stored as is, otherwise mAdjusted is
     * set and the text is stored shortened.
     */
    void setValStr( String valstr )
    {
        int len = valstr.length();

        if ( len < mHr )
        {
            mValStr = valstr;
        }
        else
        {
            mAdjusted = true;
            mValStr = valstr.substring( 0,Math.max( mHr-1,0 ) );
        }

        // Questo valore resta comunque attuale, anche quando il valStr ha dimensioni > di HR
        mVal = FormatUtils.parseInt(mValStr,-1);
    }
}
