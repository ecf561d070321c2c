/*
 * Forwards each click to every registered listener in the order added; a listener added twice is
 * called twice, and remove drops one occurrence.
 */
package it.solvanor.library;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ClickMultiListener implements View.OnClickListener
{
    private List<View.OnClickListener> mListeners = new ArrayList<View.OnClickListener>();

    public void addListener(View.OnClickListener listener)
    {
        mListeners.add(listener);
    }

    public void removeListener(View.OnClickListener listener)
    {
        mListeners.remove(listener);
    }

    @Override
    public void onClick(View view)
    {
        for(View.OnClickListener l : mListeners) l.onClick(view);
        return;
    }
}
