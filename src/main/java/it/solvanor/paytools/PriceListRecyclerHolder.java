/*
 * Holds the seven TextViews of a price_list_item row: the selection number plus a price view and a
 * number view for each of three lists. They are found once when the holder is created and refilled
 * by PriceListRecyclerAdapter.
 */
package it.solvanor.paytools;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class PriceListRecyclerHolder extends RecyclerView.ViewHolder {

    TextView mSelNumTV;
    TextView mList1PriceTV;
    TextView mList1NumberTV;
    TextView mList2PriceTV;
    TextView mList2NumberTV;
    TextView mList3PriceTV;
    TextView mList3NumberTV;

    PriceListRecyclerHolder(View view) {
        super(view);
        mSelNumTV = view.findViewById(R.id.sel_num_label);
        mList1PriceTV = view.findViewById(R.id.list1_price_value);
        mList1NumberTV = view.findViewById(R.id.list1_num_value);
        mList2PriceTV = view.findViewById(R.id.list2_price_value);
        mList2NumberTV = view.findViewById(R.id.list2_num_value);
        mList3PriceTV = view.findViewById(R.id.list3_price_value);
        mList3NumberTV = view.findViewById(R.id.list3_num_value);
    }
}
