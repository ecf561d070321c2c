/*
 * Feeds a list of Price100Model rows to a RecyclerView, inflating price_100_item for each holder
 * and wiring each row's four VarEditText fields to that row's variables on bind. The two show
 * flags hide the MDB 10 or MDB 60 column as a whole.
 */
package it.solvanor.paytools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

class Price100RecyclerAdapter extends RecyclerView.Adapter<Price100RecyclerHolder> {

    private List<Price100Model> mPriceList;
    private boolean             mShowPriceMdb10;
    private boolean             mShowPriceMdb60;
    private int                 mDpp;

    Price100RecyclerAdapter(List<Price100Model> priceList, int dpp ) {

        mPriceList     = priceList;
        mDpp           = dpp;
        mShowPriceMdb10 = true;
        mShowPriceMdb60 = true;
    }


    /**
     * Only stores the flag; rows already on screen keep their visibility until they are bound
     * again, so call this before attaching the adapter or notify it afterwards.
     */
    void  showPriceMdb10( boolean show ) {
        mShowPriceMdb10 = show;
    }

    void  showPriceMdb60( boolean show ) {
        mShowPriceMdb60 = show;
    }

    @NonNull
    @Override
    public Price100RecyclerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from( parent.getContext()).inflate(R.layout.price_100_item, parent, false);
        return new Price100RecyclerHolder(v);
    }


    /**
     * Every editor is re-initialised with the row's variable, index and mDpp and then enabled,
     * because holders are reused for other rows and would otherwise keep the previous row's
     * binding.
     */
    @Override
    public void onBindViewHolder(@NonNull Price100RecyclerHolder holder, int position) {

        final Price100Model price100 = mPriceList.get( position );

        holder.mPriceNumber.setText( price100.getPriceNumber() );

        holder.mPrice.init( price100.getPriceVar(), price100.getPriceVarIx(), mDpp );
        holder.mPrice.setText();
        holder.mPrice.enable( true );

        holder.mDisc1.init( price100.getDisc1Var(), price100.getDisc1VarIx(), mDpp );
        holder.mDisc1.setText();
        holder.mDisc1.enable( true );

        holder.mPriceMdb10.init( price100.getPriceMdb10Var(), price100.getPriceMdb10VarIx(), mDpp );
        holder.mPriceMdb10.setText();
        holder.mPriceMdb10.enable( true );
        holder.mPriceMdb10.updateVisibility( mShowPriceMdb10 );

        holder.mPriceMdb60.init( price100.getPriceMdb60Var(), price100.getPriceMdb60VarIx(), mDpp );
        holder.mPriceMdb60.setText();
        holder.mPriceMdb60.enable( true );
        holder.mPriceMdb60.updateVisibility( mShowPriceMdb60 );
    }

    @Override
    public int getItemCount() {
        return mPriceList.size();
    }
}
