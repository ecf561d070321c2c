/*
 * Fills price_list_item rows from PriceListModel, each showing its 1-based position and up to
 * three value and number columns. The count given at construction decides which columns are
 * visible, and every column's text is set even when it is hidden.
 */
package it.solvanor.paytools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

class PriceListRecyclerAdapter extends RecyclerView.Adapter<PriceListRecyclerHolder> {

    private List<PriceListModel> mItemList;
    private int mNumOfValuesToShow;

    PriceListRecyclerAdapter(List<PriceListModel> itemList, int numOfValuesToShow) {
        mItemList = itemList;
        mNumOfValuesToShow = numOfValuesToShow;
    }

    @Override
    public PriceListRecyclerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.price_list_item, parent, false);
        return new PriceListRecyclerHolder(v);    }

    @Override
    public void onBindViewHolder(@NonNull PriceListRecyclerHolder holder, int position) {
        PriceListModel priceListModel = mItemList.get(position);

        // The row number comes from the position, not the model, so position 0 shows "1". It is
        // turned into a String so setText does not take it as a resource id.
        String numSel = Integer.toString(position + 1);
        holder.mSelNumTV.setText(numSel);
        holder.mList1PriceTV.setText(priceListModel.mValue1);
        holder.mList1NumberTV.setText(priceListModel.mNum1);
        holder.mList2PriceTV.setText(priceListModel.mValue2);
        holder.mList2NumberTV.setText(priceListModel.mNum2);
        holder.mList3PriceTV.setText(priceListModel.mValue3);
        holder.mList3NumberTV.setText(priceListModel.mNum3);

        // Column 1 is never hidden. A count of 1 hides columns 2 and 3, a count of 2 hides only
        // column 3, and 3 or more shows all of them. INVISIBLE keeps the space, so the columns
        // stay aligned.
        holder.mList2PriceTV.setVisibility(mNumOfValuesToShow > 1 ? View.VISIBLE : View.INVISIBLE);
        holder.mList2NumberTV.setVisibility(mNumOfValuesToShow > 1 ? View.VISIBLE : View.INVISIBLE);
        holder.mList3PriceTV.setVisibility(mNumOfValuesToShow > 2 ? View.VISIBLE : View.INVISIBLE);
        holder.mList3NumberTV.setVisibility(mNumOfValuesToShow > 2 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }
}
