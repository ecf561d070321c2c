package it.solvanor.library;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for AdapterView.onItemSelectedListener with multiple attached listeners.
 *
 */

public class ItemSelectedMultiListener implements AdapterView.OnItemSelectedListener
{
	// The list of listeners
	private List<AdapterView.OnItemSelectedListener> mListeners;

	public ItemSelectedMultiListener()
	{
		mListeners = new ArrayList<>();
	}

	/*
	 * Add a new listener to be notified
	 */
	public void addListener(AdapterView.OnItemSelectedListener listener)
	{
		mListeners.add(listener);
	}

	/*
	 * Remove a listener.
	 */
	public void removeListener(AdapterView.OnItemSelectedListener listener)
	{
		// Removes only the first occurrence of the listener.
		mListeners.remove(listener);
	}

	/*
	 * Dispatch the onItemSelected call to attached listeners.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Listeners run in the order they were added, and one added twice runs twice. Adding or
		// removing a listener from inside a callback can throw ConcurrentModificationException.
		for(AdapterView.OnItemSelectedListener listener : mListeners)
		{
			listener.onItemSelected(parent, view, position, id);
		}
	}

	/*
	 * Dispatch the onNothingSelected call to attached listeners.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		for(AdapterView.OnItemSelectedListener listener : mListeners)
		{
			listener.onNothingSelected(parent);
		}
	}
}
