package it.solvanor.paytools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Recycler View Adapter Class
 * The adapter displays each custom coin item XML  layout using an VIEW HOLDER object
 */
class Coin2RecyclerAdapter extends RecyclerView.Adapter<Coin2RecyclerHolder> {
    /* Coin items to display */
    private List<CoinModel2> mCoinList;
    /**
     * Passed to every value field's init.
     */
    private int mDpp;
    private boolean mShowExactChange;

    /**
     * Constructor for Coin2RecyclerAdapter Object
     *
     * @param theCoinList: Local array list containing data
     */
    Coin2RecyclerAdapter(List<CoinModel2> theCoinList, int dpp) {
        // The list is held, not copied; changes to it need notifying the adapter.
        this.mCoinList = theCoinList;
        this.mDpp = dpp;
        this.mShowExactChange=true;
    }

    void showExactChange(boolean showExactChange){
        mShowExactChange=showExactChange;
    }

    @Override
    public Coin2RecyclerHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // The cell layout is defined in the coin_item2
        final View view = inflater.inflate(R.layout.coin_item2, parent, false);
        return new Coin2RecyclerHolder(view);
    }

    @Override
    public void onBindViewHolder(Coin2RecyclerHolder holder, int position) {
        // Recycled holders are fully rebound from the model. The value field is read-only; the
        // exact-change box is enabled and visible only when shown.
        CoinModel2 coin=mCoinList.get(position);

        holder.mCoinNumber.setText(coin.getCoinNumber());
        holder.mValueTE.init(coin.getValueVar(), coin.getValueVarIx(), mDpp);
        holder.mValueTE.setText();
        holder.mValueTE.enable(true);
        holder.mValueTE.setReadOnly(true);

        holder.mExChCB.init(coin.getExChVar(), coin.getExChVarIx(), coin.getExChVarBit());
        holder.mExChCB.check();
        holder.mExChCB.enable(mShowExactChange);
        holder.mExChCB.updateVisibility(mShowExactChange);
    }

    @Override
    public int getItemCount() {
        return mCoinList.size();
    }
}
