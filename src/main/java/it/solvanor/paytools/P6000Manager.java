/*
 * Links the background P6000Thread to the UI through static state: the single reader thread, its
 * handler, the registered fragment and the last text of both display lines. start creates the
 * handler and the thread, and key codes reach the thread through sendCh. The thread posts bundles
 * that the handler caches and forwards to the fragment when one is registered. stop interrupts the
 * thread and clears the cached lines.
 */
package it.solvanor.paytools;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import it.solvanor.library.CommManager;

public class P6000Manager
{
    private static P6000Handler m_Handler = null;
    private static P6000Thread m_Thread = null;
    private static P6000Fragment m_Fragment = null;
    private static String m_Line1 = "";
    private static String m_Line2 = "";

    /**
     * This method activates the P6000 display
     */
    public static void start(CommManager commManager)
    {
        // Handler() binds to the calling thread's looper, so start must run on the main thread for
        // handleMessage to be able to touch views.
        m_Handler = new P6000Handler();
        m_Thread = new P6000Thread(m_Handler, commManager);
        m_Thread.setPriority(Thread.NORM_PRIORITY);
        m_Thread.start();
        if (m_Fragment != null)
            m_Fragment.initP6000Line();
    }

    /**
     * This method deactivates the P6000 display
     */
    public static void stop()
    {
        // interrupt only sets the flag that the run loop checks at the top of each pass.
        if (m_Thread != null)
            if (m_Thread.isAlive())
                m_Thread.interrupt();
        m_Thread = null;
        m_Handler = null;

        m_Line1 = "";
        m_Line2 = "";
    }

    public static boolean isAlive()
    {
        return (m_Thread != null && m_Thread.isAlive());
    }

    public static String getM_Line1()
    {
        return m_Line1;
    }

    public static String getM_Line2()
    {
        return m_Line2;
    }

    public static void sendCh(char ch)
    {
        if (m_Thread != null)
            m_Thread.setM_SendCh(ch);
    }

    public static void setM_Fragment(P6000Fragment fragment)
    {
        m_Fragment = fragment;
    }

    private static class P6000Handler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();

            // notifyMessage puts one key in each bundle, but the checks are independent, so a
            // bundle with several keys would apply all of them in this order.
            if (bundle.containsKey("p6000Line1"))
            {
                m_Line1 = bundle.getString("p6000Line1");
                if (m_Fragment != null)
                    m_Fragment.setLine1(m_Line1);
            }
            if (bundle.containsKey("p6000Line2"))
            {
                m_Line2 = bundle.getString("p6000Line2");
                if (m_Fragment != null)
                    m_Fragment.setLine2(m_Line2);
            }
            if (bundle.containsKey("initLines"))
            {
                if (m_Fragment != null)
                    m_Fragment.initP6000Line();
            }
        }
    }
}
