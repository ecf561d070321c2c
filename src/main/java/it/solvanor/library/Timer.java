/*
 * Deadline timer: start(ms) sets the expiry to now plus ms, and expired becomes true once the
 * clock passes it. A timer that was never started reads as expired.
 */
package it.solvanor.library;

//-------------------------------------------------------------------------
// Timer
//-------------------------------------------------------------------------
public class Timer {
    private long		m_Timer;			// Istante di scadenza in ms
    public Timer() {
        m_Timer = 0;
    }

    // Start
    public void start(long ms) {
        m_Timer = System.currentTimeMillis() + ms;
    }


    public boolean expired() {
        return (System.currentTimeMillis() > m_Timer);
    }
}
