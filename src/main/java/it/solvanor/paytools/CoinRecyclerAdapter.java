/*
 * Supplies a RecyclerView with one coin_item row per CoinModel in the given list. On each bind the
 * row's value field and check boxes are tied to the coin's variable through ConfFile index
 * constants, with mDpp passed to the value field. Two boolean flags, both true by default, decide
 * whether the exact-change and cashless boxes are shown.
 */
package it.solvanor.paytools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.solvanor.library.ConfFile;

import java.util.List;

class CoinRecyclerAdapter extends RecyclerView.Adapter<CoinRecyclerHolder> {

    /**
     * Held by reference rather than copied, so both the rows and the item count follow the
     * caller's list.
     */
    private List<CoinModel> mCoinList;
    private boolean mShowExactChange;
    private boolean mShowWithCashless;
    /**
     * Passed unchanged to the value field's init on every bind.
     */
    private int mDpp;


    CoinRecyclerAdapter(List<CoinModel> coins_list, int dpp){
        mCoinList = coins_list;
        mDpp = dpp;
        mShowExactChange = true;
        mShowWithCashless = true;
    }

    /**
     * Only stores the flag; rows already on screen keep their old visibility until they are bound
     * again.
     */
    void showExactChange (boolean yes) { mShowExactChange = yes; }

    void showWithCashless (boolean yes) { mShowWithCashless = yes; }

    @NonNull
    @Override
    public CoinRecyclerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.coin_item, parent, false);

        return new CoinRecyclerHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CoinRecyclerHolder holder, int position) {
        /* modify the view elements as long as the scroll operations are done or
           when the view is created */

        CoinModel item = mCoinList.get(position);

        holder.mCoinNumber.setText(item.getCoinNumber());

        // The value field is enabled but read-only, so it shows the coin value without accepting
        // edits.
        holder.mValueTE.init(item.getCoinVar(), ConfFile.COIN_VALUE_IX, mDpp);
        holder.mValueTE.setText();
        holder.mValueTE.enable(true);
        holder.mValueTE.setReadOnly(true);

        // check boxes are bound to single bits of the coin status variable
        holder.mInhibitCB.init(item.getCoinVar(), ConfFile.COIN_INHIBIT_FLAG_IX);
        holder.mInhibitCB.check();
        holder.mInhibitCB.enable(true);

        holder.mEuroCB.init(item.getCoinVar(), ConfFile.COIN_EURO_FLAG_IX);
        holder.mEuroCB.check();
        holder.mEuroCB.enable(true);

        // Unlike the other boxes this one is disabled, so the protected bit is displayed but
        // cannot be toggled from this row.
        holder.mProtectedCB.init(item.getCoinVar(), ConfFile.COIN_FAGE_IX);
        holder.mProtectedCB.check();
        holder.mProtectedCB.enable(false);

        holder.mExChCB.init(item.getCoinVar(), ConfFile.COIN_EXACTCHANGE_FLAG_IX);
        holder.mExChCB.check();
        holder.mExChCB.enable(true);
        // Visibility is set on every bind because a recycled holder otherwise keeps whatever the
        // previous row used.
        holder.mExChCB.updateVisibility(mShowExactChange);

        holder.mWithCashlessCB.init(item.getCoinVar(), ConfFile.COIN_CARD_FLAG_IX);
        holder.mWithCashlessCB.check();
        holder.mWithCashlessCB.enable(true);
        holder.mWithCashlessCB.updateVisibility(mShowWithCashless);

        holder.mTokenCB.init(item.getCoinVar(), ConfFile.COIN_TOKEN_FLAG_IX);
        holder.mTokenCB.check();
        holder.mTokenCB.enable(true);

        holder.mBlackCoinCB.init(item.getCoinVar(), ConfFile.COIN_BLACKCOIN_FLAG_IX);
        holder.mBlackCoinCB.check();
        holder.mBlackCoinCB.enable(true);

    }

    @Override
    public int getItemCount() {
        // Read from the list each time, so an empty list yields no rows.
        return mCoinList.size();
    }

}
