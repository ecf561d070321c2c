/*
 * Caches the views of one price_10_item row: the label TextView and seven VarEditText wrappers.
 * They are created once per holder, and Price10RecyclerAdapter re-initialises them on each bind.
 */
package it.solvanor.paytools;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.solvanor.library.VarEditText;

class Price10RecyclerHolder extends RecyclerView.ViewHolder {

    TextView mPriceNumber;
    VarEditText mPrice;
    VarEditText mDisc1;
    VarEditText mDisc2;
    VarEditText mDisc3;
    VarEditText mDisc4;
    VarEditText mPriceMdb10;
    VarEditText mPriceMdb60;

    Price10RecyclerHolder(View view) {
        super(view);

        mPriceNumber = view.findViewById(R.id.price_label);

        // Each wrapper is built around the found view with a null second argument; the adapter
        // supplies its variable later through init.
        mPrice = new VarEditText(view.findViewById(R.id.price_value), null);
        mDisc1 = new VarEditText(view.findViewById(R.id.disc1_value), null);
        mDisc2 = new VarEditText(view.findViewById(R.id.disc2_value), null);
        mDisc3 = new VarEditText(view.findViewById(R.id.disc3_value), null);
        mDisc4 = new VarEditText(view.findViewById(R.id.disc4_value), null);
        mPriceMdb10 = new VarEditText(view.findViewById(R.id.price_mdb10_value), null);
        mPriceMdb60 = new VarEditText(view.findViewById(R.id.price_mdb60_value), null);
    }
}
