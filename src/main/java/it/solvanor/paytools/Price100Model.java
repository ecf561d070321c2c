/*
 * Holds one row of the price table: the price number as display text and, for the price, discount
 * 1, MDB 10 and MDB 60 columns, a VarDef with an index into it. Price100RecyclerAdapter passes
 * each pair to a VarEditText when the row is bound.
 */
package it.solvanor.paytools;

import it.solvanor.library.VarDef;

class Price100Model {

    private String  mPriceNumber;

    private VarDef  mPriceVar;
    private int     mPriceVarIx;

    private VarDef  mDisc1Var;
    private int     mDisc1VarIx;

    private VarDef  mPriceMdb10Var;
    private int     mPriceMdb10VarIx;

    private VarDef  mPriceMdb60Var;
    private int     mPriceMdb60VarIx;

    /**
     * Stores the arguments unchanged except priceNumber, which is converted once to its decimal
     * string so binding needs no conversion; nothing here checks the indexes against the
     * variables.
     */
    Price100Model( int priceNumber,
                      VarDef priceVar,       int priceVarIx,
                      VarDef disc1Var,       int disc1VarIx,
                      VarDef priceMdb10Var,  int priceMdb10VarIx,
                      VarDef priceMdb60Var,  int priceMdb60VarIx ) {

        mPriceNumber    = Integer.toString(priceNumber);

        mPriceVar      = priceVar;
        mPriceVarIx    = priceVarIx;

        mDisc1Var      = disc1Var;
        mDisc1VarIx    = disc1VarIx;

        mPriceMdb10Var     = priceMdb10Var;
        mPriceMdb10VarIx   = priceMdb10VarIx;

        mPriceMdb60Var     = priceMdb60Var;
        mPriceMdb60VarIx   = priceMdb60VarIx;
    }

    String getPriceNumber() { return( mPriceNumber ); }

    VarDef getPriceVar()   { return( mPriceVar ); }
    int    getPriceVarIx() { return( mPriceVarIx ); }

    VarDef getDisc1Var()   { return( mDisc1Var ); }
    int    getDisc1VarIx() { return( mDisc1VarIx ); }

    VarDef getPriceMdb10Var()    { return( mPriceMdb10Var ); }
    int    getPriceMdb10VarIx()  { return( mPriceMdb10VarIx ); }

    VarDef getPriceMdb60Var()    { return( mPriceMdb60Var ); }
    int    getPriceMdb60VarIx()  { return( mPriceMdb60VarIx ); }
}
