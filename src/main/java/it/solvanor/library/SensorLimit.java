package it.solvanor.library;

//--------------------------------------------------------------------------------------------------------------------------------------------------------
// Classe per la definizione delle soglie di LR e HR di un sensore
//--------------------------------------------------------------------------------------------------------------------------------------------------------
public class SensorLimit {
    /**
     * Low (LR) and high (HR) thresholds for the sensor named mName. Nothing here checks that mLr
     * is not greater than mHr.
     */
    public String   mName;
    public float    mLr;
    public float    mHr;

    public SensorLimit(String name, float lr, float hr) {
        mName = name;
        mLr = lr;
        mHr = hr;
    }
}
