/*
 * Fixed description of one coin row: its number kept as text for display, the variable and index
 * holding its value, and the variable, index and bit holding its exact-change flag.
 * Coin2RecyclerAdapter reads these to bind a row.
 */
package it.solvanor.paytools;

import it.solvanor.library.VarDef;

// simple class to handle var relation to coin
class CoinModel2 {
    private String mCoinNumber;
    private VarDef mValueVar;
    private int mValueVarIx;
    private VarDef mExChVar;
    private int mExChVarIx;
    /**
     * Bit within the exact-change variable's element, passed to VarCheckBox.init together with the
     * variable and index.
     */
    private int mExChVarBit;

    CoinModel2(int coinNumber,VarDef valueVar,int valueVarIx, VarDef exChVar,int exChVarIx,int exChVarBit){
        mCoinNumber=Integer.toString(coinNumber);
        mValueVar=valueVar;
        mValueVarIx=valueVarIx;
        mExChVar=exChVar;
        mExChVarIx=exChVarIx;
        mExChVarBit=exChVarBit;
    }

    String getCoinNumber(){
        return mCoinNumber;
    }

    VarDef getValueVar(){
        return mValueVar;
    }

    int getValueVarIx(){return mValueVarIx;}

    VarDef getExChVar(){
        return mExChVar;
    }
    int getExChVarIx(){return mExChVarIx;}
    int getExChVarBit(){ return mExChVarBit; }

}
