/*
 * Holds the label and the single VarEditText of a price_holding_item row, looked up once and
 * rebound by PriceHoldingRecyclerAdapter.
 */
package it.solvanor.paytools;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.solvanor.library.VarEditText;

class PriceHoldingRecyclerHolder extends RecyclerView.ViewHolder {

    TextView mSelNumber;
    VarEditText mNumPrice;

    PriceHoldingRecyclerHolder(View view) {
        super(view);
        mSelNumber = view.findViewById(R.id.sel_label);
        mNumPrice = new VarEditText(view.findViewById(R.id.num_price_value), null);
    }
}
