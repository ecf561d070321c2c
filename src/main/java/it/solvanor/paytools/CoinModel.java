package it.solvanor.paytools;

import it.solvanor.library.VarDef;

// simple class to handle var relation to coin
class CoinModel {
    private String mCoinNumber;
    private VarDef mCoinVar;

    CoinModel(int coinNumber,VarDef varDef){
        // Kept as text so it goes straight to setText, e.g. 3 -> "3". An int there would be taken
        // as a resource id.
        mCoinNumber=Integer.toString(coinNumber);
        mCoinVar=varDef;
    }

    String getCoinNumber(){
        return mCoinNumber;
    }

    VarDef getCoinVar(){
        return mCoinVar;
    }
}
