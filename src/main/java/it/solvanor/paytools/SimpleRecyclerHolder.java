/*
 * Caches the five column TextViews, found once by ids label1 to label5 in the row view, so
 * SimpleRecyclerAdapter can set their text, gravity and visibility on each bind without new
 * lookups.
 */
package it.solvanor.paytools;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

// it is used in RecyclerView
class SimpleRecyclerHolder extends RecyclerView.ViewHolder
{
    TextView mCol1TV;
    TextView mCol2TV;
    TextView mCol3TV;
    TextView mCol4TV;
    TextView mCol5TV;

    SimpleRecyclerHolder(View itemView)
    {
        super(itemView);

        mCol1TV = itemView.findViewById(R.id.label1);
        mCol2TV = itemView.findViewById(R.id.label2);
        mCol3TV = itemView.findViewById(R.id.label3);
        mCol4TV = itemView.findViewById(R.id.label4);
        mCol5TV = itemView.findViewById(R.id.label5);
    }
}
