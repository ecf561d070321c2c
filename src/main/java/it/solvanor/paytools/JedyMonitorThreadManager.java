/*
 * Keeps one static JedyMonitorThread and exposes static calls to start it, stop it, forward
 * requests to it and read its results. Every call checks for a missing thread and then does
 * nothing, or returns -1, null or an empty list. The data getters fill caller-supplied lists with
 * new objects built from the thread's values, so callers do not share the thread's lists.
 */
package it.solvanor.paytools;

import android.os.Handler;

import it.solvanor.library.CoinChannelCfg;
import it.solvanor.library.CoinData;
import it.solvanor.library.SensorData;

import java.util.ArrayList;

public class JedyMonitorThreadManager {

    private static JedyMonitorThread    mThread;

    public static void setHandler(Handler hnd) {
        if (mThread != null)
            mThread.setHandler(hnd);
    }

    /**
     * Creates and starts a new thread on each call and overwrites the stored reference.
     */
    public static void start() {
        mThread = new JedyMonitorThread();
        mThread.setPriority(Thread.NORM_PRIORITY);
        mThread.start();
    }

    /**
     * Detaches the handler first so no messages are posted during shutdown, then sets the cancel
     * flag and blocks the caller in a loop until the thread has ended.
     */
    public static void stop() {

        if (mThread != null)
            mThread.setHandler(null);

        if (mThread != null && mThread.isAlive()) {
            mThread.setCancelRequest();
            while (mThread.isAlive());
        }
        mThread = null;
    }

    public static boolean isAlive() {
        return  (mThread != null && mThread.isAlive());
    }

    public static void setSensValRequest() {

        if (mThread == null)
            return;
        mThread.setSensValRequest();

    }

    public static void setVORequest() {

        if (mThread == null)
            return;
        mThread.setVORequest();

    }

    public static void setReadCoinRequest() {

        if (mThread == null)
            return;
        mThread.setReadCoinRequest();

    }

    public static void setTestF5Request() {

        if (mThread == null)
            return;
        mThread.setTestF5Request();

    }

    public static void endTestF5() {

        if (mThread == null)
            return;
        mThread.endTestF5();

    }

    /**
     * The caller's list is cleared first, so it ends up empty when there is no thread or no sensor
     * data.
     */
    public static void getSensorData(ArrayList<SensorData> sensVal) {
        sensVal.clear();
        if (mThread != null && mThread.getSensorData() != null)
            for (SensorData data : mThread.getSensorData())
                sensVal.add(new SensorData(data.mName, data.mValStr));
    }

    public static void getOffsData(ArrayList<Integer> offsVal) {
        offsVal.clear();
        if (mThread != null && mThread.getOffsData() != null)
            offsVal.addAll(mThread.getOffsData());
    }

    public static float getF4() {
        return  (mThread != null)
                ? mThread.getF4()
                : -1;
    }

    public static float getF5() {
        return  (mThread != null)
                ? mThread.getF5()
                : -1;
    }

    public static float getF5B() {
        return  (mThread != null)
                ? mThread.getF5B()
                : -1;
    }

    /**
     * Adds a copy of each channel config; the list stays empty if no coin read has completed.
     */
    public static void getCoinChCfg(ArrayList<CoinChannelCfg> coinChCfg) {
        coinChCfg.clear();
        if (mThread == null)
            return;
        for (CoinChannelCfg ccfg : mThread.getCoinChCfg())
            coinChCfg.add(new CoinChannelCfg(ccfg));
    }

    /**
     * Returns a new CoinData built from the thread's latest coin data.
     */
    public static CoinData getCoinData() {
        return  (mThread != null)
                ? new CoinData(mThread.getCoinData())
                : null;
    }

}
