package it.solvanor.library;

/**
 * Eccezione per il controller Jedy Monitor
 */

public class JedyMonitorException extends Exception
{
	private int mCause;

	/**
	 * The code is kept apart from Throwable's cause, so getCause() stays null.
	 */
	public JedyMonitorException(int cause)
	{
		super();
		mCause = cause;
	}

	public int getmCause()
	{
		return mCause;
	}
}
