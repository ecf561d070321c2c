/*
 * Caches one row's views: the number label and a VarEditText wrapping the row's EditText, built
 * once per inflated view so that each bind can reuse it.
 */
package it.solvanor.paytools;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.solvanor.library.VarEditText;

class ValueRecyclerHolder extends RecyclerView.ViewHolder {
    TextView mValueNumber;
    VarEditText mValue;

    ValueRecyclerHolder(@NonNull View itemView) {
        super(itemView);
        mValueNumber = itemView.findViewById(R.id.num_label);
        mValue = new VarEditText((EditText) itemView.findViewById(R.id.num_value), null);
    }
}
