/*
 * Holds the widgets of one coin row. It wraps the value field and exact-change box in VarEditText
 * and VarCheckBox so that Coin2RecyclerAdapter can rebind them to coin variables whenever the row
 * is reused.
 */
package it.solvanor.paytools;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.solvanor.library.VarCheckBox;
import it.solvanor.library.VarEditText;

/**
 * ViewHolder to Manage Coin XML Layout
 */
class Coin2RecyclerHolder extends RecyclerView.ViewHolder {
    TextView mCoinNumber;
    VarEditText mValueTE;
    VarCheckBox mExChCB;

    Coin2RecyclerHolder(View view) {
        super(view);

        // Bind UI Widgets to objects
        this.mCoinNumber = (TextView) view.findViewById(R.id.coin_num_label);
        this.mValueTE= new VarEditText((EditText) view.findViewById(R.id.coin_value),null);
        this.mExChCB=new VarCheckBox((CheckBox) view.findViewById(R.id.coin_exch_cb));
    }
}
