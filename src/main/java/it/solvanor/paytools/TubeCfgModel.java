package it.solvanor.paytools;

import it.solvanor.library.VarDef;

/**
 * Current and new settings of one coin tube, shown as one row by TubesCfgRecyclerAdapter.
 */
class TubeCfgModel {

    /**
     * indice del tubo
     */
    int mTube;
    /**
     * Valore attuale del tubo (-1 se assente)
     */
    int mValue;

    /**
     * true se il valore attuale è espresso in euro
     */
    boolean mEuro;
    /**
     * massimo attuale del tubo
     */
    int mMax;
    /**
     * riempimento massimo attuale del tubo
     */
    int mMaxFill;
    /**
     * Nuovo valore del tubo (-1 se assente)
     */
    int mNewValue;
    /**
     * true se il nuovo valore è espresso in euro
     */
    boolean mNewEuro;
    /**
     * nuovo massimo del tubo
     */
    int mNewMax;
    /**
     * VarDef del campo editabile
     */
    VarDef mNewMaxFillVar;


    /**
     * tube is a 0-based index shown as a letter (0 gives "A"). newMaxFillVar may be null, and the
     * row then hides the max fill label.
     */
    TubeCfgModel(int tube, int value, boolean euro, int max, int maxFill,
                 int newValue, boolean newEuro, int newMax, VarDef newMaxFillVar) {
        mTube = tube;
        mValue = value;
        mEuro = euro;
        mMax = max;
        mMaxFill = maxFill;
        mNewValue = newValue;
        mNewEuro = newEuro;
        mNewMax = newMax;
        mNewMaxFillVar = newMaxFillVar;
    }
}
