package it.solvanor.library;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Binds an EditText to element mIx of a VarDef. Numeric input is limited by the element's range
 * and text input by its length, and every edit is written back through setValStr.
 */
public class VarEditText {
    private EditText    mEditText;
    private KeyListener mKeyListener;
    private int         mDpp;
    private int         mIx;
    private boolean     mReadOnly;
    private LinearLayout mParentLayout;     //Se presente la visibilità è gestita
                                            // sul parentLayout
    private boolean      mValid;

    private String      mLRErrDescr;

    private VarDef      mVar;

    public EditText getEditText() {
        return mEditText;
    }

    public boolean getValid() {
        return mValid;
    }

    /**
     * The value takes effect on the next edit handled by the watcher. A later init overwrites it.
     */
    public void setDpp(int dpp) {
        this.mDpp = dpp;
    }

    public void setLRErrDescr(String lrErrDescr) {
        this.mLRErrDescr = lrErrDescr;
    }

    public VarEditText(EditText editText, LinearLayout parentLayout) {
        this.mEditText = editText;
        mEditText.setSelectAllOnFocus(true);
        // The original key listener is kept so that setReadOnly(false) can restore editing after
        // read-only mode cleared it.
        mKeyListener=mEditText.getKeyListener();
        mVar = null;
        this.mIx = mDpp = 0;
        mReadOnly  = false;
        this.mParentLayout = parentLayout;
        // The watcher is attached once here and stays attached. init only changes which element it
        // writes to.
        mLRErrDescr = "";

        //Bisogna mettere il TextWatcher per numerici
        mEditText.addTextChangedListener(mTextWatcher);
    }

    public void setReadOnly(boolean value) {
        mReadOnly = value;

        if (mReadOnly) {
            mEditText.setKeyListener(null);
            mEditText.setFocusable(false);
        }
        else {
            mEditText.setKeyListener(mKeyListener);
            mEditText.setFocusable(true);
        }
    }

    /**
     * Must run before setText, enable or updateVisibility. The binding is invalid when var is
     * null, ix is not below getNumVal(), or there is no EditText. In that case no filter is
     * installed and later calls do nothing.
     */
    public void init(VarDef var, int ix, int dpp) {
        //Bisogna inizializzare
        mVar = var;
        mIx = ix;
        mDpp = dpp;
        this.mReadOnly = false;

        //controlli
        mValid = true;
        if ((null == mVar) ||
            (mVar.getNumVal() <= ix) ||
            (null == mEditText)) {
            mValid = false;
        }

        //controlli aggiuntivi
        if (!mValid) {
            return;
        }

        VarData varData = mVar.getVarData(ix);
        if (null == varData){
            //errore
            return;
        }

        mEditText.setOnFocusChangeListener(null);
        if (mVar.getNumeric()) {
            //Solo se numerico posso avere controllo su intervallo
            if (varData.getLr() <= 1) {
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilterMinMax(varData.getLr(), varData.getHr());
                mEditText.setFilters(FilterArray);
            } else {
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilterMax(varData.getHr());
                mEditText.setFilters(FilterArray);
                //E' un intervallo vario [lr..hr]
                //Uso OnFocusChangeListener invece di TextChangedListener
                mEditText.setOnFocusChangeListener(new OnFocusChangeListenerMin(
                        varData.getLr(), mLRErrDescr));
            }
        } else {
            //E' un input di caratteri
            //Non posso avere controllo su intervallo ma controllo su
            //lunghezza massima
            InputFilter[] FilterArray = new InputFilter[1];
            // For text, hr is the length bound VarData keeps below: at most hr - 1 characters.
            FilterArray[0] = new InputFilter.LengthFilter(varData.getHr() - 1);
            mEditText.setFilters(FilterArray);
        }
    }

    public void setText() {
        if (!mValid) {
            return;
        }

        //Posso usare solo varData.getValStr() perchè non devo fare
        //la formattazione da int a str

        VarData varData = mVar.getVarData(mIx) ;
        // setText fires the watcher, which reformats the text and writes it back through setValStr
        // before the cursor is moved to the end.
        mEditText.setText(varData.getValStr());
        String str = mEditText.getText().toString();
        int pos = str.length();
        mEditText.setSelection(pos);
    }

    public void enable(boolean value) {
        // An invalid binding stays disabled whatever value is passed.
        mEditText.setEnabled(value && mValid);
        mEditText.setFocusable(value);
    }

    public void updateVisibility(boolean visible) {
        //Se valida e visibilit 1 e usata a 1
        if (null != mParentLayout) {
            // The short-circuit order matters: getVarData is only reached when the binding is
            // valid and visible is true.
            mParentLayout.setVisibility(((!mValid) ||
                    (!visible) ||
                    (mVar.getVarData(mIx).getUsed() == false))
                    ? View.GONE : View.VISIBLE);
        } else {
            mEditText.setVisibility(((!mValid) ||
                    (!visible) ||
                    (mVar.getVarData(mIx).getUsed() == false))
                    ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Rewrites the text after each edit while keeping the cursor at the same distance from the end
     * of the string.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {

        int mSel;

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
            // Counts the characters after the changed region. For example, with "12.34" (length 5)
            // and an edit at start 2 replacing 0 characters, mSel is 3.
            mSel = mEditText.getText().toString().length() - start - count;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        // The field shows the formatted string, but the value is stored without the decimal point.
        public void afterTextChanged(Editable editable) {
            //Riscrive il testo mantenendo la posizione del cursore
            //contando dalla fine della stringa
            String str = editable.toString();
            if (!mValid) {
                return;
            }
            int cursorPos;

            // Clearing a numeric field writes lr back, so a numeric value is never left blank.
            // Empty text input is left as it is and not stored.
            if ((str.isEmpty())) {
                if (!mVar.getNumeric()) {
                    //stringa vuota
                    //non fa niente!
                    return;
                }
                //E' un numero e l'utente l'ha cancellato
                VarData varData = mVar.getVarData(mIx);
                if (varData == null) {
                    return;
                }

                //Caso particolare:
                // Nel caso la stringa  vuota riscrivo lr come default
                str = Integer.toString(varData.getLr());
            }
            // Any '.' is removed first so that only digits reach intStr2FloatStr, which places the
            // point at mDpp decimals.
            if (mDpp > 0) {
                //NUMERICO INT

                //In caso rimuovo i '.' che potrebbe avere
                str = str.replaceAll("\\.", "");

                //Creo una stringa che ha le stesse cifre decimali di dpp della stringa
                //passata come argomento cambiando i numeri interi a sinistra
                //in modo che la parte decimale torni sempre a dpp
                String floatStr = FormatUtils.intStr2FloatStr(str, mDpp);

                // The watcher is detached around setText. Otherwise this setText would call
                // afterTextChanged again.
                mEditText.removeTextChangedListener(mTextWatcher);
                mEditText.setText(floatStr);
                cursorPos = floatStr.length() - mSel;
                // The cursor is clamped to 0 when the reformatted text is shorter than the tail
                // that was measured before the edit.
                if (cursorPos < 0) {
                    cursorPos = 0;
                } else {
                    //Setting the cursor
                    cursorPos = floatStr.length() - mSel;
                }
                mEditText.setSelection(cursorPos);
                mEditText.addTextChangedListener(mTextWatcher);
            } else {
                cursorPos = str.length() - mSel;
                mEditText.removeTextChangedListener(mTextWatcher);
                mEditText.setText(str);
                if (cursorPos < 0) {
                    cursorPos = 0;
                } else {
                    cursorPos = str.length() - mSel;
                }
                mEditText.setSelection(cursorPos);
                mEditText.addTextChangedListener(mTextWatcher);
            }
            //Salva il valore senza il punto decimale
            mVar.setValStr(str, mIx);
        }};
}
