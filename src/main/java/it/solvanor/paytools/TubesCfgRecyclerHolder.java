package it.solvanor.paytools;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.solvanor.library.VarEditText;

/**
 * Views of one tube configuration row, looked up once per holder.
 */
class TubesCfgRecyclerHolder extends RecyclerView.ViewHolder {

    /**
     * TextView per la label tubo
     */
    TextView mTubeTV;
    /**
     * TextView per il valore tubo
     */
    TextView mValTV;
    /**
     * TextView per il numero dei max nel tubo
     */
    TextView mMaxTV;
    /**
     * TextView per il riempimento massimo del tubo
     */
    TextView mMaxFillTV;
    /**
     * Nuovo valore tubo
     */
    TextView mNewValTV;
    /**
     * Nuovo valore numero tubi
     */
    TextView mNewMaxTV;
    /**
     * Editing view per il nuovo riempimento massimo
     */
    VarEditText mNewMaxFillTE;

    /**
     * Costruttore
     */
    TubesCfgRecyclerHolder(View itemView) {
        super(itemView);
        mTubeTV = itemView.findViewById(R.id.tube_label);
        mValTV = itemView.findViewById(R.id.val_label);
        mMaxTV = itemView.findViewById(R.id.max_label);
        mMaxFillTV = itemView.findViewById(R.id.maxfill_label);
        mNewValTV = itemView.findViewById(R.id.new_val_label);
        mNewMaxTV = itemView.findViewById(R.id.new_max_label);
        // The EditText is wrapped so the adapter can bind it to a VarDef with init and setText.
        mNewMaxFillTE = new VarEditText((EditText) itemView.findViewById(R.id.new_maxfill_text), null);
    }

}
