/*
 * Looks up the row's label and four edit fields once per inflated item and wraps each edit field
 * in a VarEditText with a null second argument; Price100RecyclerAdapter re-initialises these
 * wrappers on every bind.
 */
package it.solvanor.paytools;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.solvanor.library.VarEditText;

class Price100RecyclerHolder extends RecyclerView.ViewHolder {

    /**
     * Shows the price number text taken from the model.
     */
    TextView    mPriceNumber;

    VarEditText mPrice;
    VarEditText mDisc1;
    VarEditText mPriceMdb10;
    VarEditText mPriceMdb60;

    Price100RecyclerHolder(@NonNull View item ) {
        super(item);

        mPriceNumber = (TextView) item.findViewById(R.id.price_label);

        mPrice      = new VarEditText((EditText) item.findViewById(R.id.price_value),null);
        mDisc1      = new VarEditText((EditText) item.findViewById(R.id.disc1_value),null);
        mPriceMdb10 = new VarEditText((EditText) item.findViewById(R.id.price_mdb10_value),null);
        mPriceMdb60 = new VarEditText((EditText) item.findViewById(R.id.price_mdb60_value),null);
    }
}
