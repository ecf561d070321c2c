/*
 * Binds a Spinner to one value slot of a VarDef, in one of three modes chosen by init: it stores
 * the item's text as a string, stores the item's integer code, or stores the item's position plus
 * a base offset. The constructor installs a listener that writes each selection into the VarDef.
 * selectItem works the other way, moving the spinner to the item that matches the stored value.
 * Until init succeeds mValid stays false, so selections are ignored, selectItem does nothing, and
 * enable and updateVisibility disable and hide the spinner; init has to come before selectItem.
 */
package it.solvanor.library;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

public class VarSpinner {
    private VarDef      mVar;
    private int         mIx;
    /**
     * Offset used only in position mode: with base 1, position 0 maps to value 1, and a stored
     * value of 3 maps back to position 2.
     */
    private int         mBaseIx;

    /**
     * Starts false (the Java default) and is set only by init; every path that reads mVar checks
     * it first.
     */
    private boolean     mValid;
    /**
     * Only recorded here; its visible effect is the clickability set in setReadOnly.
     */
    private boolean     mReadOnly;

    private Spinner mSpinner;
    /**
     * Dispatcher set as the spinner's selection listener, replacing any earlier one; getListener
     * lets other code add its own listeners beside the one added in the constructor.
     */
    private ItemSelectedMultiListener mListener;
    private LinearLayout mParentLayout;

    //Questi due servono per id  dato dei codici
    //e nullo (cio pari a-1) per gli altri
    private boolean                           mUseItemData;
    /**
     * Kept so getSelectedVal can fetch the item model by position in code mode.
     */
    private ArrayAdapter<VarSpinnerModel>     mAdapter;
    private
    //Se true il combo  direttamente la stringa
    boolean mUseValue;

    public ItemSelectedMultiListener getListener() {
        return mListener;
    }

    public boolean getValid() {
        return mValid;
    }

    public VarSpinner(Spinner spinner, ArrayAdapter<VarSpinnerModel> adapter,
                      LinearLayout parentLayout) {
        this.mSpinner = spinner;
        mVar = null;
        this.mIx = 0;
        mReadOnly  = false;

        //Assegno l'adapter appena creato
        mAdapter = adapter;
        mSpinner.setAdapter(adapter);
        mParentLayout = parentLayout;
        //Add a listener to know when item is selected
        mListener = new ItemSelectedMultiListener();
        mSpinner.setOnItemSelectedListener(mListener);
        mListener.addListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
                if (!mValid) {
                    return;
                }
                if (mUseValue) {
                    //Usa il valore
                    String value = parent.getItemAtPosition(pos).toString();
                    // Stores the item's toString, which for VarSpinnerModel is its display text.
                    mVar.setValStr(value, mIx);
                } else {
                    //usa il dato dell'item
                    VarSpinnerModel model =
                            (VarSpinnerModel) parent.getItemAtPosition(pos);
                    // Code mode stores the model's own code; position mode stores pos + mBaseIx,
                    // so position 2 with base 1 stores 3.
                    int value = mUseItemData ? model.getData() : pos + mBaseIx;
                    mVar.setVal(value, mIx);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Only records the slot and mode, and checks that ix is below the VarDef's value count; it
     * touches neither the adapter nor the selection, so call selectItem afterwards to show the
     * stored value.
     */
    public void init(VarDef var,int ix, boolean useValue, int baseIx,
                     boolean useItemData) {
        //Bisogna inizializzare
        mVar = var;
        mIx = ix;
        mReadOnly  = false;

        mUseValue  = useValue;
        mUseItemData  = useItemData;   //solo con useValue a false
        mBaseIx  = baseIx;  //solo con useValue a false

        mValid = true;
        if ((null == mVar) ||
                (mVar.getNumVal() <= ix) ||
                (null == mSpinner)) {
            mValid = false;
        }
    }

    public void selectItem() {
        if (!mValid) {
            return;
        }
        VarData varData = mVar.getVarData(mIx);
        if (mUseValue) {
            // Picks the first item whose text equals the stored string exactly; with no match the
            // current selection stays.
            String value = mVar.getValStr(mIx);
            for (int i = 0; i < mSpinner.getCount(); i++) {
                if (value.compareTo(mSpinner.getItemAtPosition(i).toString()) == 0) {
                    mSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            int value = varData.getVal();
            if (mUseItemData) {
                // The first item whose code equals the stored value wins; any later item with the
                // same code is never selected.
                for (int i = 0; i < mSpinner.getCount(); i++) {
                    VarSpinnerModel model =
                            (VarSpinnerModel) mSpinner.getItemAtPosition(i);
                    if (model.getData() == value) {
                        mSpinner.setSelection(i);
                        break;
                    }
                }
            } else {
                //Controllo per vedere se va
                int pos = value - mBaseIx;
                // Out-of-range values leave the selection as it is: value 5 with base 1 on a
                // four-item spinner gives pos 4, which is skipped.
                if ((pos >= 0) && (pos < mSpinner.getCount())) {
                    mSpinner.setSelection(value - mBaseIx);
                }
            }
        }
    }

    /**
     * Affects only clickability; the enabled state and the VarDef are left as they are.
     */
    public void setReadOnly(boolean value) {
        mReadOnly = value;
        if (mReadOnly) {
            mSpinner.setClickable(false);
        }
        else {
            mSpinner.setClickable(true);
        }
    }

    public void enable(boolean value) {
        // An invalid binding stays disabled whatever value asks for.
        mSpinner.setEnabled(value && mValid);
    }

    /**
     * Hides with GONE when the binding is invalid, visible is false or the slot is marked unused;
     * because of the short-circuit, mVar is read only when the binding is valid.
     */
    public void updateVisibility(boolean visible) {
        //Se valida e visibilit 1 e usata a 1
        if (null != mParentLayout) {
            mParentLayout.setVisibility(((!mValid) ||
                    (!visible) ||
                    (mVar.getVarData(mIx).getUsed() == false))
                    ? View.GONE : View.VISIBLE);
        } else {
            mSpinner.setVisibility(((!mValid) ||
                    (!visible) ||
                    (mVar.getVarData(mIx).getUsed() == false))
                    ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Reads the selection back with the same mapping the listener uses, without consulting the
     * VarDef. It returns -1 for no selection, in text mode and for a missing model, so in code
     * mode an item whose code is -1 can't be told apart from these.
     */
    public int getSelectedVal() {
        int pos = mSpinner.getSelectedItemPosition();
        //getSelectedItemPosition() pu ritornare -1
        if (pos == -1) {
            return -1;
        }
        if (mUseValue) {
            //Non fornisce indice quindi ritorna sempre -1
            return -1;
        }

        if (mUseItemData) {
            VarSpinnerModel model = mAdapter.getItem(pos);
            if (model == null) {
                //Non ci sono item
                return -1;
            }
            return model.getData();
        }

        return pos + mBaseIx;
    }
}
