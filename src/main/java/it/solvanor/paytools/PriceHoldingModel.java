/*
 * Immutable row data for PriceHoldingRecyclerAdapter: a selection number, a VarDef and its index.
 */
package it.solvanor.paytools;

import it.solvanor.library.VarDef;

class PriceHoldingModel {
    private String mSelNumber;
    private VarDef mNumPriceVar;
    private int mNumPriceVarIx;

    PriceHoldingModel(int selNumber, VarDef varDef, int varIx) {
        // Stored as text because TextView.setText(int) would treat an int as a resource id.
        mSelNumber = Integer.toString(selNumber);
        mNumPriceVar = varDef;
        mNumPriceVarIx = varIx;
    }

    String getSelNumber() {
        return mSelNumber;
    }

    VarDef getNumPriceVar() {
        return mNumPriceVar;
    }

    int getNumPriceVarIx() {
        return mNumPriceVarIx;
    }
}
