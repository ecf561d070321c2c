package it.solvanor.library;

import android.text.method.KeyListener;
import android.view.View;
import android.widget.CheckBox;

/**
 * Binds a CheckBox to one element of a VarDef: either the whole value as 0/1, or a single bit of
 * that element when mBit >= 0.
 */
public class VarCheckBox
{
    private CheckBox mCheckBox;
    private boolean mReadOnly;
    private KeyListener mKeyListener;

    private VarDef mVar;
    private int mIx;    // indice della variabile nel vettore var.mVar per gestire le variabili di tipo vettore
    private int mBit;   // Indica quale bit modificare nella variabile
                    // Se è -1 il valore della variabile va varia settando la checkbox (0 spento, 1 acceso)
                    // Se è >= 0 nella parola indicata da pVar.mVar[mIx] viene gestito il bit relativo
                    // a questa checkbox

    private boolean mValid;
    private ClickMultiListener mListener;

    public ClickMultiListener getListener()
    {
        return mListener;
    }

    public CheckBox getCheckBox()
    {
        return mCheckBox;
    }

    public boolean getValid()
    {
        return mValid;
    }

    public VarCheckBox(CheckBox cb)
    {
        mCheckBox = cb;
        // Kept so setReadOnly(false) can put back the listener the widget had when it was wrapped.
        mKeyListener = mCheckBox.getKeyListener();

        mVar = null;
        mIx = 0;
        mBit = -1;          // Significa che la checkbox gestisce tutto il contenuto della variabile
        mReadOnly = false;

        mListener = new ClickMultiListener();
        // Clicks go through ClickMultiListener so other handlers can be added via getListener()
        // next to the write-back below.
        mCheckBox.setOnClickListener(mListener);
        mListener.addListener(new View.OnClickListener() {
                                  @Override
                                  public void onClick(View v)
                                  {
                                      // Clicks before a valid init are ignored; until then mVar
                                      // may still be null.
                                      if (!mValid)
                                          return;
                                      if (mReadOnly)
                                      {
                                          check();
                                          return;
                                      }
                                      if ( mBit == -1 )
                                          mVar.setVal( mCheckBox.isChecked() ? 1 : 0, mIx);
                                      else
                                          mVar.setBitVal( mCheckBox.isChecked() ? 1 : 0, mIx, mBit );
                                  }
                              }
        );
    }

    /**
     * Whole-value mode. The widget is not refreshed here; call check() to show the current value.
     */
    public void init(VarDef var, int ix)
    {
        mVar = var;
        mIx = ix;
        mBit = -1;          // Significa che la checkbox gestisce tutto il contenuto della variabile
        mReadOnly = false;
        // Valid only if ix falls inside the variable's elements; every other method relies on this
        // flag before touching mVar.
        mValid = mVar != null && mVar.getNumVal() > mIx && mCheckBox != null;
    }

    /**
     * Bit mode: bit 0 is the least significant bit of element ix.
     */
    public void init(VarDef var, int ix, int bit)
    {
        mVar = var;
        mIx = ix;
        mBit = bit;         // Indica quale bit modificare nella variabile
        mReadOnly = false;
        mValid = mVar != null && mVar.getNumVal() > mIx && mCheckBox != null;
    }


    public void check()
    {
        if ( !mValid )
            return;

        VarData vd = mVar.getVarData( mIx );
        boolean val;

        // In whole-value mode any non-zero value shows as checked.
        if ( mBit == -1 )
            val = vd.getVal() != 0;
        else
            val = (mVar.getBitVal(mIx, mBit) == 1);

        mCheckBox.setChecked( val );
        // Skips the check animation so a value loaded from code appears at once.
        mCheckBox.jumpDrawablesToCurrentState();
    }

    public void setReadOnly(boolean readonly)
    {
        mReadOnly = readonly;

        if ( readonly )
        {
            // setto il keylistener a null e la focusable a false
            mCheckBox.setKeyListener( null);
            mCheckBox.setFocusable( false );
        }
        else
        {
            // Ripristino i valori precedenti
            mCheckBox.setKeyListener( mKeyListener );
            mCheckBox.setFocusable( true );
        }
    }

    public void enable(boolean enable)
    {
        mCheckBox.setEnabled( enable && mValid );
    }


    public void updateVisibility(boolean show )
    {
        // mValid is tested first so mVar is never dereferenced while invalid.
        mCheckBox.setVisibility( mValid && show && mVar.getVarData(mIx).getUsed() ? View.VISIBLE : View.GONE );
    }

    public boolean getUsed()
    {
        if ( !mValid )
            return false;

        return mVar.getVarData(mIx).getUsed();
    }

    public void setValAndCheck( boolean checked )
    {
        // A seconda che si tratti di valori singoli o valori
        // associati a singoli bit di una parola (quindi bit > -1)
        // setto la checkbox in modo diverso
        if ( mVar == null ) return;

        // The write may be clamped by the element's limits; check() then shows what was actually
        // stored.
        if ( mBit == -1 )
            mVar.setVal( checked ? 1 : 0, mIx );
        else
            mVar.setBitVal( checked ? 1 : 0, mIx, mBit );

        check();
    }
}
