/*
 * Binds a list of TubeCfgModel into rows of an item layout, either given by the caller or
 * tube_item by default, and tracks one selected row. Each row shows the tube letter, the current
 * value, maximum and maximum fill, and the new value and maximum. It also has an editor for the
 * new maximum fill, bound to the model's VarDef at that row position. Tapping a row first notifies
 * the optional listener, then stores the new selection and redraws every row, so only that row is
 * drawn as selected.
 */
package it.solvanor.paytools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.solvanor.library.FormatUtils;

import java.util.List;

class TubesCfgRecyclerAdapter extends RecyclerView.Adapter<TubesCfgRecyclerHolder> {

    /**
     * Lista delle voci da mostrare
     */
    private List<TubeCfgModel> mItemList;
    /**
     * Layout da usare per questo oggetto
     */
    private int mItemLayout;
    /**
     * decimal point position
     */
    private int mDpp;
    /**
     * Listener per il click sulla voce
     */
    private CustomItemClickListener mListener;
    /**
     * Posizione selezionata
     */
    public int mSelectedPos = RecyclerView.NO_POSITION;

    /**
     * Costruttore
     */
    TubesCfgRecyclerAdapter(List<TubeCfgModel> itemList, int layout, int decimal) {
        // With this constructor there is no listener, so a tap only moves the selection.
        mItemList = itemList;
        mItemLayout = layout;
        mDpp = decimal;
    }

    /**
     * Costruttore
     */
    TubesCfgRecyclerAdapter(List<TubeCfgModel> itemList, int decimal, CustomItemClickListener listener) {
        mItemList = itemList;
        mItemLayout = R.layout.tube_item;
        mDpp = decimal;
        mListener = listener;
    }

    @NonNull
    @Override
    public TubesCfgRecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(mItemLayout,parent,false);
        final TubesCfgRecyclerHolder viewHolder = new TubesCfgRecyclerHolder(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // The listener runs before mSelectedPos is updated, so during the callback the
                    // field still holds the previous selection.
                    mListener.onItemClick(view, viewHolder.getBindingAdapterPosition());
                }
                mSelectedPos = viewHolder.getBindingAdapterPosition();
                // A full redraw is needed because the previously selected row must also lose its
                // selected state.
                notifyDataSetChanged();
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(TubesCfgRecyclerHolder holder, int position) {
        // Every bind resets the selected state, because recycled holders can carry it over from
        // another row.
        holder.itemView.setSelected(mSelectedPos == position);
        TubeCfgModel item = mItemList.get(position);
        // 'A' plus the tube index is an int formatted as a character: tube 0 gives "A", and tube 2
        // gives "C".
        String tubeStr = String.format("%c", 'A'+item.mTube);
        holder.mTubeTV.setText(tubeStr);
        if (item.mValue == -1) {
            holder.mValTV.setText("---");
        } else {
            // Euro values are always shown with 2 decimals, ignoring mDpp; other values use the
            // adapter's mDpp. A value of -1 shows "---" instead.
            if (item.mEuro) {
                String euroStr = "\u20AC " + FormatUtils.int2FloatStr(item.mValue, 2, false);
                holder.mValTV.setText(euroStr);
            } else {
                String valStr = FormatUtils.int2FloatStr(item.mValue, mDpp, false);
                holder.mValTV.setText(valStr);
            }
        }
        String maxStr = Integer.toString(item.mMax);
        holder.mMaxTV.setText(maxStr);
        // se il dato esiste, lo considera
        String maxFillStr = Integer.toString(item.mMaxFill);
        holder.mMaxFillTV.setText(maxFillStr);
        // The current maximum fill is shown only when the model has a VarDef and that VarDef
        // reports the field as used at this row position.
        holder.mMaxFillTV.setVisibility(((item.mNewMaxFillVar != null) && item.mNewMaxFillVar.getUsed(position)) ? View.VISIBLE : View.GONE);
        if (item.mNewValue == -1) {
            holder.mNewValTV.setText("---");
        } else {
            if (item.mNewEuro) {
                String euroStr = "\u20AC " + FormatUtils.int2FloatStr(item.mNewValue, 2, false);
                holder.mNewValTV.setText(euroStr);
            } else {
                String valStr = FormatUtils.int2FloatStr(item.mNewValue, mDpp, false);
                holder.mNewValTV.setText(valStr);
            }
        }
        String newMaxStr = Integer.toString(item.mNewMax);
        holder.mNewMaxTV.setText(newMaxStr);
        // The editor is bound again on each bind with the row position, so a recycled holder edits
        // the VarDef entry of the row it now shows.
        holder.mNewMaxFillTE.init(item.mNewMaxFillVar, position, 0);
        holder.mNewMaxFillTE.setText();
        holder.mNewMaxFillTE.enable(true);
        holder.mNewMaxFillTE.updateVisibility(true);
    }

    public int getItemCount() {
        return mItemList.size();

    }

    public TubeCfgModel getItemAtPosition(int position) {
        return mItemList.get(position);
    }
}
