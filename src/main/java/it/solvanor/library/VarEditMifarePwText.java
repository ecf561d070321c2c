package it.solvanor.library;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Edits a 48-bit Mifare key as up to 12 hex digits. The upper 24 bits go to one element of mMsbVar
 * and the lower 24 bits to one element of mLsbVar.
 */
public class VarEditMifarePwText
{
    private EditText mEditText;
    private KeyListener mKeyListener;
    private boolean mReadOnly;
    private LinearLayout mParentLayout;  // Contenitore (di solito un linear layout in cui questo editText è presente

    private VarDef mMsbVar;
    private VarDef mLsbVar;

    private int mMsbIx;    // indice della variabile nel vettore var.mVar per gestire le variabili di tipo vettore
    private int mLsbIx;    // indice della variabile nel vettore var.mVar per gestire le variabili di tipo vettore

    private boolean mValid; // Dice se l'edit text è valido (con le variabili impostate a dovere)

    public EditText getEditText()
    {
        return mEditText;
    }

    public boolean getValid()
    {
        return mValid;
    }

    public VarEditMifarePwText(EditText editText, LinearLayout parentLayout )
    {
        mEditText = editText;

        mEditText.setSelectAllOnFocus(true);
        mKeyListener = mEditText.getKeyListener();

        mMsbVar = null;
        mLsbVar = null;
        mMsbIx = 0;
        mLsbIx = 0;
        mReadOnly = false;
        mParentLayout = parentLayout;   // Se è nullo viene mostrato o nascosto direttamente l'edit text
        mEditText.addTextChangedListener(mTextWatcher);
    }

    private final TextWatcher mTextWatcher = new TextWatcher()
    {
        // Distance of the cursor from the end of the text, taken before the edit.
        int mSel;

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // Salvo la distanza del cursore dalla fine del testo, perchè dopo il setText
            // il cursore verrebbe mandato alla fine
            mSel = mEditText.getText().toString().length() - start - count;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            int count_org = mEditText.getText().toString().length();
        }

        public void afterTextChanged(Editable s)
        {
            String text = s.toString();

            if ( !mValid )
                return;

            // The listener is detached around setText, which would otherwise re-enter
            // afterTextChanged.
            mEditText.removeTextChangedListener(mTextWatcher);
            mEditText.setText(text);

            // Se cancellano facendo nuovo testo stare attento perchè il cursore viene piazzato in base al numero di
            // caratteri sottostanti e non sopra.
            int new_sel = text.length() - mSel;
            // Puts the cursor back at the same distance from the end, never below 0.
            mEditText.setSelection( new_sel < 0 ? 0 : text.length() - mSel);

            mEditText.addTextChangedListener(mTextWatcher);

            try
            {
                // Converto il testo esadecimale della chiave mifare in long
                String num2 = text;

                // At most 12 hex digits, so the value fits in a long, e.g. "123456789ABC" gives
                // msb 0x123456 and lsb 0x789ABC. Each part can still be clamped by the element's
                // limits.
                long value = Long.parseLong(num2,16);

                // Divido il valore in parte alta e parte bassa (24 bit)
                mMsbVar.setVal((int) (value >> 24), mMsbIx );
                mLsbVar.setVal((int) (value & 0xFFFFFF), mLsbIx );
            }
            catch (NumberFormatException e)
            {
                // anyway save the current password, because user pressed backspace until empty
                mMsbVar.setVal(0xffffff, mMsbIx );
                // Empty or non-hex text stores 0xFFFFFF in both parts.
                mLsbVar.setVal(0xffffff, mLsbIx );
            }
        }
    };

    public void setReadOnly(boolean readonly)
    {
        mReadOnly = readonly;

        if ( readonly )
        {
            // setto il keylistener a null e la focusable a false
            mEditText.setKeyListener( null);
            mEditText.setFocusable( false );
        }
        else
        {
            // Ripristino i valori precedenti
            mEditText.setKeyListener( mKeyListener );
            mEditText.setFocusable( true );
        }
    }

    public void init(VarDef msbVar, VarDef lsbVar, int msbIx, int lsbIx )
    {
        mMsbVar = msbVar;
        mLsbVar = lsbVar;
        mMsbIx = msbIx;
        mLsbIx = lsbIx;

        mReadOnly = false;
        mValid = mMsbVar != null && mMsbVar.getNumVal() > mMsbIx &&
                 mLsbVar != null && mLsbVar.getNumVal() > mLsbIx &&
                 mEditText != null;

        // The 12-digit length filter is installed only for a valid binding.
        if ( !mValid ) return;

        // Limito a 12 caratteri esadecimali
        InputFilter[] filtri = {new InputFilter.LengthFilter(12)};
        mEditText.setFilters(filtri);
    }

    public void setText()
    {
        if ( !mValid ) return;

        int msb = (int) mMsbVar.getVal( mMsbIx );
        int lsb = (int) mLsbVar.getVal( mLsbIx );
        // Rebuilt as upper-case hex without leading zeros, e.g. msb 0x12 and lsb 0x345 give
        // "12000345". The setText below fires the watcher, which writes the same value back.
        long pw = ((long) msb << 24 ) + lsb;

        String text = String.format("%X", pw);
        mEditText.setText( text );

        // Setto il cursore in fondo
        mEditText.setSelection( text.length());
    }

    public void enable(boolean enable)
    {
        mEditText.setEnabled( enable && mValid );
        mEditText.setFocusable( enable );
    }

    public void updateVisibility(boolean show )
    {
        // The parent is hidden when given, so any label inside it goes with the field. Either part
        // being unused hides it.
        if ( mParentLayout != null )
            mParentLayout.setVisibility( !mValid || !show ||
                                        !mMsbVar.getVarData(mMsbIx).getUsed() ||
                                        !mLsbVar.getVarData(mLsbIx).getUsed()
                                        ? View.GONE : View.VISIBLE
            );
        else
            mEditText.setVisibility( !mValid || !show ||
                                    !mMsbVar.getVarData(mMsbIx).getUsed() ||
                                    !mLsbVar.getVarData(mLsbIx).getUsed()
                                    ? View.GONE : View.VISIBLE
            );
    }
}
