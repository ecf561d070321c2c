/*
 * Shows a list of SensorData as label and value rows and colors each value through a LimitTable
 * loaded for a product character. The table is loaded in the constructor and loaded again by
 * setProduct, and each bind asks it to classify the sensor's name and value.
 */
package it.solvanor.paytools;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.solvanor.library.LimitTable;
import it.solvanor.library.SensorData;

import java.util.ArrayList;

/**
 * Table row adapter for displaying sensor list with coloring by limit
 */
public class SensorRowAdapter extends BaseAdapter
{
	// Member variables
	private Activity mActivity;
	private ArrayList<SensorData> mModelItems;
    private LimitTable mLimitTable;
    /**
     * Product character that selects which limits LimitTable.load reads.
     */
    private char mProduct;
	
	public SensorRowAdapter(Activity activity, char product, ArrayList<SensorData> modelItems)
	{
	    mActivity = activity;
        mProduct = product;
	    mModelItems = modelItems;
        mLimitTable = new LimitTable();
        mLimitTable.load(mProduct, mActivity);
	}

    public void setProduct(char product)
    {
        // Replaces the table with one loaded for the new product; rows bound after this use the
        // new limits.
        mProduct = product;
        mLimitTable = new LimitTable();
        mLimitTable.load(mProduct, mActivity);
    }
	
	@Override
	public int getCount()
	{
		return mModelItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mModelItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    LayoutInflater inflater = mActivity.getLayoutInflater();
		View view = convertView;
		
		// Reuses the recycled row when there is one, inflating a new row only otherwise.
		if (view == null)
		{
			view = inflater.inflate(R.layout.sensor_row, null);
		}
		
		TextView labelTV = (TextView) view.findViewById(R.id.sensor_row_label);
		TextView valueTV = (TextView) view.findViewById(R.id.sensor_row_value);

        String lbl = mModelItems.get(position).getDescription(mActivity);
        String val = mModelItems.get(position).mValStr;
        float value = mModelItems.get(position).mVal;
        int limit = mLimitTable.checkSensor(mModelItems.get(position).mName, value);

        labelTV.setText(lbl);
        valueTV.setText(val);

        // A value of exactly -1 is drawn in black whatever the limit check returned. Otherwise a
        // result of -1 gives red, 1 gives green and 0 gives orange; any other result leaves the
        // text color unchanged.
        if (value == -1)
            valueTV.setTextColor(mActivity.getResources().getColor(R.color.colorBlack));
        else if (limit == -1)
            valueTV.setTextColor(mActivity.getResources().getColor(R.color.colorRed));
        else if (limit == 1)
            valueTV.setTextColor(mActivity.getResources().getColor(R.color.colorGreen));
        else if (limit == 0)
            valueTV.setTextColor(mActivity.getResources().getColor(R.color.colorOrange));

		return view;
	}
}
