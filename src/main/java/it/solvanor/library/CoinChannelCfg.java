/*
 * A plain mutable record of one coin channel, holding flags, tube assignments, coin value and
 * measurement settings, most of them paired with a Delta tolerance field. The no-argument
 * constructor calls clear, and the copy constructor copies every field one by one. Because all
 * fields are primitives, a copy shares no state with its source.
 */
package it.solvanor.library;

public class CoinChannelCfg
{
    // Coin Channel Configuration Flag
    public boolean mProgrammed;
    public int     mChannelNum;

    public boolean mInhibit;
    public boolean mBlackCoin;
    public boolean mEuro;
    public boolean mFageCoinSet;
    public boolean mExactChange;
    public boolean mWithCard;
    public boolean mToken;
    public boolean mValDLX;

    // Coin Tube Configuration Flag
    public boolean mTubeA;
    public boolean mTubeB;
    public boolean mTubeC;
    public boolean mTubeD;
    public boolean mTubeE;
    public boolean mTubeF;

    // Coin Channel Configuration
    public int mCVExit;
    public int mCoinValue;

    public int mDiametro;
    public int mDeltaDiametro;
    public int mSpessore;
    public int mDeltaSpessore;
    public int mLega;
    public int mDeltaLega;
    public int mLegaNeg;
    public int mDeltaLegaNeg;
    public int mDL10;
    public int mDeltaDL10;
    public int mDL70;
    public int mDeltaDL70;
    public int mDLX;
    public int mDeltaDLX;
    public int mParameterF;
    public int mDeltaParameterF;
    public int mDiscriminazione;

    public int mSpessVal;

    /**
     * mChannelNum is not reset by clear, so it keeps Java's default of 0 here.
     */
    public CoinChannelCfg()
    {
        clear();
    }

    /**
     * Resets every field except mChannelNum, so a cleared channel keeps its number; it ends up
     * unprogrammed and inhibited, with all other flags false and all numeric settings 0.
     */
    public void clear()
    {
        mProgrammed = false;
        mInhibit = true;
        mBlackCoin = false;
        mEuro = false;
        mFageCoinSet = false;
        mExactChange = false;
        mWithCard = false;
        mToken = false;
        mValDLX = false;

        mTubeA = false;
        mTubeB = false;
        mTubeC = false;
        mTubeD = false;
        mTubeE = false;
        mTubeF = false;

        mCVExit = 0;
        mCoinValue = 0;

        mDiametro = 0;
        mDeltaDiametro = 0;
        mSpessore = 0;
        mDeltaSpessore = 0;
        mLega = 0;
        mDeltaLega = 0;
        mLegaNeg = 0;
        mDeltaLegaNeg = 0;
        mDL10 = 0;
        mDeltaDL10 = 0;
        mDL70 = 0;
        mDeltaDL70 = 0;
        mDLX = 0;
        mDeltaDLX = 0;
        mParameterF = 0;
        mDeltaParameterF = 0;
        mDiscriminazione = 0;

        mSpessVal = 0;
    }

    /**
     * Unlike clear, this also copies mChannelNum.
     */
    public CoinChannelCfg(CoinChannelCfg in)
    {
        mProgrammed = in.mProgrammed;
        mChannelNum = in.mChannelNum;
        mInhibit = in.mInhibit;
        mBlackCoin = in.mBlackCoin;
        mEuro = in.mEuro;
        mFageCoinSet = in.mFageCoinSet;
        mExactChange = in.mExactChange;
        mWithCard = in.mWithCard;
        mToken = in.mToken;
        mValDLX = in.mValDLX;

        mTubeA = in.mTubeA;
        mTubeB = in.mTubeB;
        mTubeC = in.mTubeC;
        mTubeD = in.mTubeD;
        mTubeE = in.mTubeE;
        mTubeF = in.mTubeF;

        mCVExit = in.mCVExit;
        mCoinValue = in.mCoinValue;

        mDiametro = in.mDiametro;
        mDeltaDiametro = in.mDeltaDiametro;
        mSpessore = in.mSpessore;
        mDeltaSpessore = in.mDeltaSpessore;
        mLega = in.mLega;
        mDeltaLega = in.mDeltaLega;
        mLegaNeg = in.mLegaNeg;
        mDeltaLegaNeg = in.mDeltaLegaNeg;
        mDL10 = in.mDL10;
        mDeltaDL10 = in.mDeltaDL10;
        mDL70 = in.mDL70;
        mDeltaDL70 = in.mDeltaDL70;
        mDLX = in.mDLX;
        mDeltaDLX = in.mDeltaDLX;
        mParameterF = in.mParameterF;
        mDeltaParameterF = in.mDeltaParameterF;
        mDiscriminazione = in.mDiscriminazione;

        mSpessVal = in.mSpessVal;
    }
}
