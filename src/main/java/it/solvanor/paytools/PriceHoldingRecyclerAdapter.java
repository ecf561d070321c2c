/*
 * Shows one price_holding_item row per PriceHoldingModel, binding the selection label and a single
 * VarEditText. Each bind re-initialises the field, so recycled rows carry over no old state.
 */
package it.solvanor.paytools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

class PriceHoldingRecyclerAdapter extends RecyclerView.Adapter<PriceHoldingRecyclerHolder> {

    private List<PriceHoldingModel> mPriceList;

    PriceHoldingRecyclerAdapter(List<PriceHoldingModel> priceList) {
        mPriceList = priceList;
    }

    @Override
    public PriceHoldingRecyclerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.price_holding_item, parent, false);
        return new PriceHoldingRecyclerHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PriceHoldingRecyclerHolder holder, int position) {
        PriceHoldingModel priceHoldingModel = mPriceList.get(position);
        holder.mSelNumber.setText(priceHoldingModel.getSelNumber());

        // A literal 0 is passed as the third init argument, where Price10RecyclerAdapter passes
        // its mDpp; setText then fills the field from the variable just bound.
        holder.mNumPrice.init(priceHoldingModel.getNumPriceVar(), priceHoldingModel.getNumPriceVarIx(), 0);
        holder.mNumPrice.setText();
        holder.mNumPrice.enable(true);
    }

    @Override
    public int getItemCount() {
        return mPriceList.size();
    }
}
