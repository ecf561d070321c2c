/*
 * Checked exception that carries only an integer cause code.
 */
package it.solvanor.library;

public class DexUcsException extends Exception {
    private int mCause;

    public DexUcsException(int cause){
        mCause = cause;
    }

    public int getmCause() { return mCause; }
}
