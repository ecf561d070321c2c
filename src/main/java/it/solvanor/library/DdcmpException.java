package it.solvanor.library;

/**
 * Carries DdcmpManager's integer cause code (CANCELLED, ABORTED, INIT_LINK_ERR), returned
 * unchanged by getmCause.
 */
public class DdcmpException extends Exception {
    private int mCause;

    public DdcmpException(int cause){
        mCause = cause;
    }

    public int getmCause() { return mCause; }
}
