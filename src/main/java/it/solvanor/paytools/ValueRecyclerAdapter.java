/*
 * Binds a list of ValueModel rows to value_item views. Each row shows its number and an editor set
 * up from the row's VarDef, its index and the shared mDpp value. One read-only flag decides at
 * bind time whether every editor can be changed and how its text is coloured.
 */
package it.solvanor.paytools;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

class ValueRecyclerAdapter extends RecyclerView.Adapter<ValueRecyclerHolder> {
    private List<ValueModel> mValueList;
    private int mDpp;
    private boolean mReadOnly;

    /**
     * Only rows bound after this call see the new flag; the RecyclerView is not notified, so
     * visible rows keep their old state until they are rebound.
     */
    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
    }

    ValueRecyclerAdapter(List<ValueModel> valueList, int dpp) {
        mValueList = valueList;
        mDpp = dpp;
        mReadOnly = false;
    }

    @Override
    @NonNull
    public ValueRecyclerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.value_item, parent, false);
        return (new ValueRecyclerHolder(view));
    }

    @Override
    public void onBindViewHolder(@NonNull ValueRecyclerHolder holder, int position) {
        ValueModel valueModel = mValueList.get(position);
        holder.mValueNumber.setText(valueModel.getValueNumber());
        // Views are recycled, so init and setText run on every bind to overwrite whatever the
        // previous row left.
        holder.mValue.init(valueModel.getValueVar(), valueModel.getValueVarIx(), mDpp);
        holder.mValue.setText();
        holder.mValue.enable(!mReadOnly);
        holder.mValue.setReadOnly(mReadOnly);

        //per colorare la scritta quando disabilitato o abilitato
        int states[][] = new int[][]
                {
                        new int[]{android.R.attr.state_enabled}, // enabled
                        new int[]{-android.R.attr.state_enabled}, // disabled
                };

        int colors[] = new int[]
                {
                        Color.BLACK,
                        Color.GRAY
                };

        // The first matching state wins: enabled text is black and anything else is gray, which
        // follows the enable call above.
        ColorStateList myList = new ColorStateList(states, colors);

        holder.mValue.getEditText().setTextColor(myList);

    }

    @Override
    public int getItemCount() {
        return mValueList.size();
    }
}
