/*
 * Caches the views of one coin_item row so the adapter can rebind them without repeated lookups.
 * The constructor finds each view by id once, wrapping the value field in VarEditText and every
 * check box in VarCheckBox. These wrappers are then initialised for a specific coin in
 * CoinRecyclerAdapter.onBindViewHolder.
 */
package it.solvanor.paytools;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.solvanor.library.VarCheckBox;
import it.solvanor.library.VarEditText;

class CoinRecyclerHolder extends RecyclerView.ViewHolder {

    /**
     * Package-private so the adapter writes to these fields directly.
     */
    TextView mCoinNumber;
    VarEditText mValueTE;
    VarCheckBox mInhibitCB;
    VarCheckBox mEuroCB;
    VarCheckBox mProtectedCB;
    VarCheckBox mExChCB;
    VarCheckBox mWithCashlessCB;
    VarCheckBox mTokenCB;
    VarCheckBox mBlackCoinCB;

    CoinRecyclerHolder(View v){
        super(v);

        mCoinNumber = v.findViewById(R.id.coin_num_label);
        mValueTE = new VarEditText(v.findViewById(R.id.coin_value), null);
        mInhibitCB = new VarCheckBox(v.findViewById(R.id.coin_inhibit_cb));
        mEuroCB = new VarCheckBox(v.findViewById(R.id.coin_euro_cb));
        mProtectedCB = new VarCheckBox(v.findViewById(R.id.coin_protected_cb));
        mExChCB = new VarCheckBox(v.findViewById(R.id.coin_exch_cb));
        mWithCashlessCB = new VarCheckBox(v.findViewById(R.id.coin_withcashless_cb));
        mTokenCB = new VarCheckBox(v.findViewById(R.id.coin_token_cb));
        mBlackCoinCB = new VarCheckBox(v.findViewById(R.id.coin_black_cb));
    }
}
