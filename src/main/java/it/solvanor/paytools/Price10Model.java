/*
 * Holds one row of a price table with seven columns: the price, discounts 1 to 4, MDB 10 and MDB
 * 60. Each column is a VarDef with an index into it, and the price number is kept as display text.
 * The getters come in variable and index pairs, one pair per column.
 */
package it.solvanor.paytools;

import it.solvanor.library.VarDef;

class Price10Model {

    /**
     * Kept as text, so callers can set it on a view without converting it.
     */
    private String  mPriceNumber;

    private VarDef  mPriceVar;
    private int     mPriceVarIx;

    private VarDef  mDisc1Var;
    private int     mDisc1VarIx;

    private VarDef  mDisc2Var;
    private int     mDisc2VarIx;

    private VarDef  mDisc3Var;
    private int     mDisc3VarIx;

    private VarDef  mDisc4Var;
    private int     mDisc4VarIx;

    private VarDef  mPriceMdb10Var;
    private int     mPriceMdb10VarIx;

    private VarDef  mPriceMdb60Var;
    private int     mPriceMdb60VarIx;

    /**
     * Copies the arguments unchanged except priceNumber, which becomes its decimal string, so 7
     * becomes "7". No argument is checked, so a null variable or an index past its end is stored
     * as given.
     */
    Price10Model( int priceNumber,
                  VarDef priceVar,       int priceVarIx,
                  VarDef disc1Var,       int disc1VarIx,
                  VarDef disc2Var,       int disc2VarIx,
                  VarDef disc3Var,       int disc3VarIx,
                  VarDef disc4Var,       int disc4VarIx,
                  VarDef priceMdb10Var,  int priceMdb10VarIx,
                  VarDef priceMdb60Var,  int priceMdb60VarIx ) {

        mPriceNumber    = Integer.toString(priceNumber);
        mPriceVar      = priceVar;
        mPriceVarIx    = priceVarIx;
        mDisc1Var      = disc1Var;
        mDisc1VarIx    = disc1VarIx;
        mDisc2Var      = disc2Var;
        mDisc2VarIx    = disc2VarIx;
        mDisc3Var      = disc3Var;
        mDisc3VarIx    = disc3VarIx;
        mDisc4Var      = disc4Var;
        mDisc4VarIx    = disc4VarIx;
        mPriceMdb10Var  = priceMdb10Var;
        mPriceMdb10VarIx= priceMdb10VarIx;
        mPriceMdb60Var  = priceMdb60Var;
        mPriceMdb60VarIx= priceMdb60VarIx;
    }

    String getPriceNumber() { return( mPriceNumber ); }

    VarDef getPriceVar()   { return( mPriceVar ); }
    int    getPriceVarIx() { return( mPriceVarIx ); }

    VarDef getDisc1Var()   { return( mDisc1Var ); }
    int    getDisc1VarIx() { return( mDisc1VarIx ); }

    VarDef getDisc2Var()   { return( mDisc2Var ); }
    int    getDisc2VarIx() { return( mDisc2VarIx ); }

    VarDef getDisc3Var()   { return( mDisc3Var ); }
    int    getDisc3VarIx() { return( mDisc3VarIx ); }

    VarDef getDisc4Var()   { return( mDisc4Var ); }
    int    getDisc4VarIx() { return( mDisc4VarIx ); }

    VarDef getPriceMdb10Var()    { return( mPriceMdb10Var ); }
    int    getPriceMdb10VarIx()  { return( mPriceMdb10VarIx ); }

    VarDef getPriceMdb60Var()    { return( mPriceMdb60Var ); }
    int    getPriceMdb60VarIx()  { return( mPriceMdb60VarIx ); }
}
