/*
 * Adapter for a list view that draws each ColorValueModel into the row layout passed to the
 * constructor. getView reuses a recycled row when one is offered and writes the three values into
 * their TextViews, each colored by its matching resource id.
 */
package it.solvanor.paytools;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ColorValueRowAdapter extends BaseAdapter {
    private ArrayList<ColorValueModel> mModelItems = null;
    private Activity mActivity;
    private int mLayout;

    public ColorValueRowAdapter(Activity activity, ArrayList<ColorValueModel> modelItems, int layout) {
        mActivity = activity;
        mModelItems = modelItems;
        mLayout = layout;
    }

    @Override
    public int getCount() {
        return mModelItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mModelItems.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        LayoutInflater inflater = mActivity.getLayoutInflater();

        // Inflate only when no recycled row is offered; a reused row simply has its texts and
        // colors overwritten.
        if (view == null) {
            int x = mLayout;
            view = inflater.inflate(x, null);
        }

        // The layout must contain row_label, row_label2 and row_label3; a missing one leaves lbl
        // null and setText throws.
        TextView lbl = (TextView) view.findViewById(R.id.row_label);
        lbl.setText(mModelItems.get(position).mValue1);
        // mColor1 is a color resource id, resolved to the actual color on every call.
        lbl.setTextColor(mActivity.getResources().getColor(mModelItems.get(position).mColor1));

        lbl = (TextView) view.findViewById(R.id.row_label2);
        lbl.setText(mModelItems.get(position).mValue2);
        lbl.setTextColor(mActivity.getResources().getColor(mModelItems.get(position).mColor2));

        lbl = (TextView) view.findViewById(R.id.row_label3);
        lbl.setText(mModelItems.get(position).mValue3);
        lbl.setTextColor(mActivity.getResources().getColor(mModelItems.get(position).mColor3));

        return view;
    }
}
