/*
 * Binds a list of Price10Model rows to inflated price_10_item views, each row showing a label and
 * seven VarEditText fields. The adapter holds show flags for six of those fields, and the base
 * price field has none. The flags start true, and the show setters only store a new value. A
 * change therefore reaches the screen when rows are next bound, which the setters do not trigger
 * themselves. Each bind re-initialises every field from the model, so a recycled holder keeps
 * nothing from its previous row.
 */
package it.solvanor.paytools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

class Price10RecyclerAdapter extends RecyclerView.Adapter<Price10RecyclerHolder>  {

    private List<Price10Model> mPriceList;
    /**
     * Passed unchanged as the third init argument to every field of every row.
     */
    private int mDpp;
    private boolean mShowPriceMdb10;
    private boolean mShowPriceMdb60;
    private boolean mShowDisc1;
    private boolean mShowDisc2;
    private boolean mShowDisc3;
    private boolean mShowDisc4;

    Price10RecyclerAdapter(List<Price10Model> priceList, int dpp) {
        mPriceList = priceList;
        mDpp = dpp;

        mShowPriceMdb10 = true;
        mShowPriceMdb60 = true;
        mShowDisc1 = true;
        mShowDisc2 = true;
        mShowDisc3 = true;
        mShowDisc4 = true;
    }

    /**
     * Like the other show setters, this only records the flag; rows already bound keep their old
     * visibility until they are bound again.
     */
    void showPriceMdb10(boolean show) {
        mShowPriceMdb10 = show;
    }

    void showPriceMdb60(boolean show) {
        mShowPriceMdb60 = show;
    }

    void showDisc1(boolean show) {
        mShowDisc1 = show;
    }

    void showDisc2(boolean show) {
        mShowDisc2 = show;
    }

    void showDisc3(boolean show) {
        mShowDisc3 = show;
    }

    void showDisc4(boolean show) {
        mShowDisc4 = show;
    }

    @Override
    public Price10RecyclerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.price_10_item, parent, false);
        return new Price10RecyclerHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Price10RecyclerHolder holder, int position) {
        Price10Model price10Model = mPriceList.get(position);
        holder.mPriceNumber.setText(price10Model.getPriceNumber());

        // setText takes no argument, so it comes after init, which hands the field its variable,
        // its index and mDpp.
        holder.mPrice.init(price10Model.getPriceVar(), price10Model.getPriceVarIx(), mDpp);
        holder.mPrice.setText();
        holder.mPrice.enable(true);

        holder.mDisc1.init(price10Model.getDisc1Var(), price10Model.getDisc1VarIx(), mDpp);
        holder.mDisc1.setText();
        holder.mDisc1.enable(true);
        // Visibility is applied again on every bind because a recycled holder may still carry the
        // previous row's setting.
        holder.mDisc1.updateVisibility(mShowDisc1);

        holder.mDisc2.init(price10Model.getDisc2Var(), price10Model.getDisc2VarIx(), mDpp);
        holder.mDisc2.setText();
        holder.mDisc2.enable(true);
        holder.mDisc2.updateVisibility(mShowDisc2);

        holder.mDisc3.init(price10Model.getDisc3Var(), price10Model.getDisc3VarIx(), mDpp);
        holder.mDisc3.setText();
        holder.mDisc3.enable(true);
        holder.mDisc3.updateVisibility(mShowDisc3);

        holder.mDisc4.init(price10Model.getDisc4Var(), price10Model.getDisc4VarIx(), mDpp);
        holder.mDisc4.setText();
        holder.mDisc4.enable(true);
        holder.mDisc4.updateVisibility(mShowDisc4);

        holder.mPriceMdb10.init(price10Model.getPriceMdb10Var(), price10Model.getPriceMdb10VarIx(), mDpp);
        holder.mPriceMdb10.setText();
        holder.mPriceMdb10.enable(true);
        holder.mPriceMdb10.updateVisibility(mShowPriceMdb10);

        holder.mPriceMdb60.init(price10Model.getPriceMdb60Var(), price10Model.getPriceMdb60VarIx(), mDpp);
        holder.mPriceMdb60.setText();
        holder.mPriceMdb60.enable(true);
        holder.mPriceMdb60.updateVisibility(mShowPriceMdb60);
    }

    @Override
    public int getItemCount() {
        return mPriceList.size();
    }
}
