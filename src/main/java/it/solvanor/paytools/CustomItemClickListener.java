/*
 * Callback for a click on a view at a given list position.
 */
package it.solvanor.paytools;

import android.view.View;

public interface CustomItemClickListener {
    public void onItemClick(View v, int position);
}
