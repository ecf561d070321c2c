/*
 * Row item for the value list: the row's number already turned into text for display, plus a
 * VarDef and an index that are passed on to the row's editor.
 */
package it.solvanor.paytools;

import it.solvanor.library.VarDef;

class ValueModel {
    private String mValueNumber;
    private VarDef mValueVar;
    private int mValueVarIx;

    ValueModel(int ixNumber, VarDef valueVar, int valueVarIx) {
        mValueNumber = Integer.toString(ixNumber);
        mValueVar = valueVar;
        mValueVarIx = valueVarIx;
    }

    String getValueNumber() {
        return mValueNumber;
    }

    VarDef getValueVar() {
        return mValueVar;
    }

    int getValueVarIx() {
        return mValueVarIx;
    }
}
