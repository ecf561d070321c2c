package it.solvanor.paytools;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.solvanor.library.BT6000Manager;
import it.solvanor.library.CommManager;
import it.solvanor.library.Timer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class abstracts the handling of P6000 display
 */
public class P6000Thread extends Thread
{
    /* Handler */
    private Handler m_Handler;

    /* Communication Manager reference */
    private CommManager mCommMngr;

    /**
     * Set by setM_SendCh, cleared when taken for the write. Only one pending character is held; a
     * second call before it is taken replaces the first.
     */
    private boolean m_SendCharValid;
    private char m_SendCh;

    public P6000Thread(Handler handler, InputStream is, OutputStream os)
    {
        m_Handler = handler;
        m_SendCharValid = false;
    }

    public P6000Thread(Handler handler, CommManager CommMngr)
    {
        m_Handler = handler;
        m_SendCharValid = false;
        mCommMngr = CommMngr;
    }

    /**
     * Shares the lock with the take in run, so a code cannot be set between run reading the flag
     * and clearing it and then be lost.
     */
    public synchronized void setM_SendCh(char ch)
    {
        m_SendCh = ch;
        m_SendCharValid = true;
    }


    public void run()
    {
        int bytes = 0, nbytes;
        boolean Isok = false;
        int acc = 0;
        int line = 1;
        byte rcv;
        byte[] buff = new byte[1024];
        byte oldByte = 0;
        int consec = 0;
        Timer t = new Timer();
        // Timer for the idle call; every sent key restarts it, so cmd_getBaud runs only after a
        // spell with nothing sent.
        t.start(3000);

        while (!Thread.currentThread().isInterrupted() && !Isok)
        {
            if (!mCommMngr.isValid())
                continue;

            try
            {
                char sendCh = 0;
                boolean send;
                // The code is read and cleared under the lock but written outside it, so a slow
                // write does not block setM_SendCh.
                synchronized (this)
                {
                    send = m_SendCharValid;
                    if (send)
                    {
                        sendCh = m_SendCh;
                        m_SendCharValid = false;
                    }
                }
                if (send)
                {
                    mCommMngr.writeByte((byte) sendCh);
                    Log.d(P6000Thread.class.getSimpleName() + ":run", String.format("Send %02x", (byte) sendCh));
                    t.start(3000);
                }
                else if (t.expired())
                {
                    // In BT mode, an expired timer with no key pending issues cmd_getBaud; in USB
                    // mode the timer is only restarted.
                    if (!PaytoolsApp.usbMode())
                        BT6000Manager.cmd_getBaud();
                    t.start(3000);
                }

                // Only what is already queued is read; with nothing available the pass starts over
                // at once.
                bytes = mCommMngr.getQueueStatus();
                if (bytes <= 0)
                    continue;
                byte[] buffer = new byte[bytes];
                nbytes = mCommMngr.readBuff(100, buffer, bytes);
                for (int i = 0; i < nbytes; i++)
                {
                    rcv = buffer[i];
                    // Printable ASCII, LF and CR reset the run of bad bytes. A single other byte
                    // is dropped, and two in a row discard the rest of this read and the partial
                    // line. consec is not reset by that break, so a bad byte at the start of the
                    // next read is discarded at once.
                    if ((rcv >= (byte) 0x20 && rcv <= (byte) 0x7E) || rcv == 0x0A || rcv == 0x0D)
                        consec = 0;
                    else
                    {
                        consec++;
                        if (consec >= 2)
                        {
                            /* Discard the rest of the read buffer */
                            acc = 0;
                            break;
                        }
                    }

                    if (rcv == (byte) 0x0A)
                    {
                        if (oldByte == (byte) 0x0A)
                            line = 1;
                        else
                            line = 2;
                    }
                    else if (rcv == (byte) 0x0D) /* Restart the line buffer */
                    {
                        // CR drops any partial text, so fewer than 16 bytes before a CR are never
                        // posted.
                        acc = 0;
                    }
                    else if (consec != 0)
                    {
                    }
                    else
                    {
                        buff[acc++] = rcv;

                        // A line is posted every 16 bytes, and line keeps its value, so 32 bytes
                        // after one LF post two strings for the same line; buff is larger, but acc
                        // never passes 16.
                        if (acc >= 16)
                        {
                            byte[] tmp = new byte[acc];
                            System.arraycopy(buff, 0, tmp, 0, acc);
                            String str = new String(tmp, "US-ASCII");
                            acc = 0;

                            if (line == 1)
                            {
                                notifyMessage("p6000Line1", str);
                                Log.d(P6000Thread.class.getSimpleName() + ":run", "Line1: " + str);
                            }
                            else
                            {
                                notifyMessage("p6000Line2", str);
                                Log.d(P6000Thread.class.getSimpleName() + ":run", "Line2: " + str);
                            }
                        }
                    }
                    oldByte = rcv;
                }
            }
            catch (IOException e)
            {
                // initLines makes the registered fragment run initP6000Line; the loop then ends,
                // so the thread stops and P6000Manager.isAlive turns false.
                String str = "1";
                notifyMessage("initLines", str);
                break;
            }
        }
    }

    private void notifyMessage(String key, String text)
    {
        // The message targets this handler and is delivered on the handler's looper thread, which
        // is the main thread when P6000Manager.start created it there.
        Message msg = m_Handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        m_Handler.sendMessage(msg);
    }
}
