/*
 * Shows a KeyboardLayout of keys as list rows for RemoteVendActivity and holds the editing
 * operations on that same list. Each row shows the key's own label and category, or, when the key
 * has a product, that product's label, code and category. A warning icon appears when the key's
 * selection number is shared. The selection state lives on the keys themselves: it is set by the
 * row checkboxes, checkItem or selectAllItem, and read by the count, remove and move methods.
 * Adding, replacing, removing and moving call notifyDataSetChanged; checkItem and selectAllItem
 * change selection without notifying.
 */
package it.solvanor.paytools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import it.solvanor.library.KeyboardKey;
import it.solvanor.library.KeyboardLayout;
import it.solvanor.library.KeyboardProduct;

import java.util.Locale;

/**
 * Table row adapter for displaying key list
 */
public class RemoteVendKeyRowAdapter extends BaseAdapter
{
	// Member variables
	private RemoteVendActivity mActivity;
	/**
	 * The layout is held by reference, so changes made here are visible to whoever passed it in.
	 */
	private KeyboardLayout mModelItems;
    /**
     * Select mode only controls whether the row checkboxes are visible.
     */
    private boolean mSelectMode;
	
	public RemoteVendKeyRowAdapter(RemoteVendActivity activity, KeyboardLayout modelItems)
	{
	    mActivity = activity;
	    mModelItems = modelItems;
        mSelectMode = false;
	}

    boolean getSelectMode() { return mSelectMode; }

    void setSelectMode(boolean selectMode) { mSelectMode = selectMode; }
	
	public void setModelItems(KeyboardLayout items)
	{
	    mModelItems = items;
	    notifyDataSetChanged();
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
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
	    LayoutInflater inflater = mActivity.getLayoutInflater();
		// Reuses the recycled row when the list passes one, inflating only when none is available.
		View view = convertView;
		
		if (view == null)
		{
			view = inflater.inflate(R.layout.key_row, null);
		}
		
		TextView labelTV = (TextView) view.findViewById(R.id.key_row_label);
		TextView selTV = (TextView) view.findViewById(R.id.key_row_selection);
		TextView prodCodeTV = (TextView) view.findViewById(R.id.key_row_prodcode);
		TextView categoryTV = (TextView) view.findViewById(R.id.key_row_category);

        ImageView backendImageV = (ImageView) view.findViewById(R.id.key_backend_image);
        ImageView warningImageV = (ImageView) view.findViewById(R.id.key_warning_image);

        // Whether the key has a product decides where the label, code and category come from, and
        // which icon is shown.
        KeyboardProduct product = mModelItems.get(position).getProduct();

        if (product == null)
        {
            backendImageV.setImageResource(R.drawable.ic_phone_gray);

            labelTV.setText(mModelItems.get(position).getLabel());
            prodCodeTV.setText(String.format(Locale.getDefault(), "%s %s", mActivity.getString(R.string.product_code), mActivity.getString(R.string.na)));
            categoryTV.setText(PaytoolsApp.getOptoProductCategoryDescr(mActivity, mModelItems.get(position).getCategory()));
        }
        else
        {
            backendImageV.setImageResource(R.drawable.ic_opto_cloud);

            labelTV.setText(product.getLabel());
            prodCodeTV.setText(String.format(Locale.getDefault(), "%s %s", mActivity.getString(R.string.product_code), product.getCode()));
            categoryTV.setText(PaytoolsApp.getOptoProductCategoryDescr(mActivity, product.getCategory()));
        }

        final int selection = mModelItems.get(position).getSelection();
        selTV.setText(String.format(Locale.getDefault(), "%s %d", mActivity.getString(R.string.sel), selection));

        // Rows whose selection number is counted more than once get the warning. Example: if two
        // keys both use selection 5, the count is 2 and both rows show the icon.
        int dups = mModelItems.countItemWithSelection(selection);
        if (dups > 1)
            warningImageV.setVisibility(View.VISIBLE);
        else
            warningImageV.setVisibility(View.GONE);

	    CheckBox checkBox = (CheckBox) view.findViewById(R.id.key_row_cb);

	    // The listener is set again on every bind so that a recycled row updates the key at its
	    // current position; the activity then refreshes its controls for the new selection.
	    checkBox.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
                CheckBox cb = (CheckBox) v;
                mModelItems.get(position).setSelected(cb.isChecked());
                mActivity.updateControls();
			}
		});

        // draw checkbox state
	    if (mModelItems.get(position).getSelected())
	    	checkBox.setChecked(true);
		else
	    	checkBox.setChecked(false);

        if (mSelectMode)
            checkBox.setVisibility(View.VISIBLE);
        else
            checkBox.setVisibility(View.GONE);

		return view;
	}
	
	/**
	 * Check/uncheck item "index"; if parameter checked == -1 set the toggle state
	 * @param index
	 * @param checked -1, 0 (false) or 1 (true)
	 */
	public void checkItem(Integer index, Integer checked)
	{
        // -1 toggles the key, 1 selects it, and any other value, not only 0, deselects it.
        if (checked == -1)
        {
            if (mModelItems.get(index).getSelected() == true)
                mModelItems.get(index).setSelected(false);
            else
                mModelItems.get(index).setSelected(true);
        }
        else
        {
            mModelItems.get(index).setSelected(checked == 1 ? true : false);
        }
	}

    public void selectAllItem(boolean status)
    {
        // Sets every key to the same state.
        for (final KeyboardKey ix : mModelItems)
        {
            ix.setSelected(status);
        }
    }

    public int getSelectedCount()
    {
        int count = 0;

        for (final KeyboardKey ix : mModelItems)
        {
            if (ix.getSelected())
                count++;
        }

        return count;
    }

    public void removeSelectedItem()
    {
        // Walks backwards so that a removal never shifts keys not yet visited. Example: in [a, b,
        // c] with b and c selected, c is removed first, then b, and a keeps index 0.
        for (int i = mModelItems.size() - 1; i >= 0; i--)
        {
            if (mModelItems.get(i).getSelected())
                mModelItems.remove(i);
        }

        notifyDataSetChanged();
    }

    public void removeItem(int ix)
    {
        // An out-of-range index is ignored without error.
        if (ix < 0 || ix >= mModelItems.size())
            return;

        mModelItems.remove(ix);
        notifyDataSetChanged();
    }

    public void setItem(KeyboardKey key, int ix)
    {
        if (ix < 0 || ix >= mModelItems.size())
            return;

        // Replacement is done as a remove followed by an insert at the same index, so the
        // neighbours keep their positions.
        mModelItems.remove(ix);
        mModelItems.add(ix, key);
        notifyDataSetChanged();
    }

    public int addItem(KeyboardKey key)
    {
        mModelItems.add(key);
        notifyDataSetChanged();

        // The key is appended at the end, so its index is the new size minus one.
        return mModelItems.size() - 1; // return new position
    }

    public KeyboardKey getSelectedItem()
    {
        // Returns the first selected key in list order, or null when none is selected.
        for (final KeyboardKey ix : mModelItems)
        {
            if (ix.getSelected() == true)
                return ix;
        }

        return null;
    }

    public int getSelectedItemIx()
    {
        // Index of the first selected key, or -1 when none is selected.
        for (int i = 0; i < mModelItems.size(); i++)
        {
            if (mModelItems.get(i).getSelected() == true)
                return i;
        }

        return -1;
    }

    public boolean canMoveUp()
    {
        // A move is allowed only when exactly one key is selected and that key is not already
        // first.
        if (mModelItems.isEmpty() || (getSelectedCount() != 1))
            return false;

        return (mModelItems.get(0).getSelected() == false);
    }

    public boolean canMoveDown()
    {
        // Same rule as canMoveUp, checked against the last position.
        if (mModelItems.isEmpty() || (getSelectedCount() != 1))
            return false;

        return (mModelItems.get(mModelItems.size()-1).getSelected() == false);
    }

    /**
     * Returns the key's new index, or -1 when no move is possible. Example: the selected key at 3
     * is removed and reinserted at 2, so the method returns 2.
     */
    public int moveUp()
    {
        if (!canMoveUp())
            return -1;

        int selIx = getSelectedItemIx();

        if (selIx == -1)
            return -1;

        KeyboardKey key = mModelItems.get(selIx);

        mModelItems.remove(selIx);
        mModelItems.add(selIx - 1, key);

        notifyDataSetChanged();

        return selIx - 1;
    }

    public int moveDown()
    {
        if (!canMoveDown())
            return -1;

        int selIx = getSelectedItemIx();

        if (selIx == -1)
            return -1;

        KeyboardKey key = mModelItems.get(selIx);

        // After the removal the following key shifts back into selIx, so inserting at selIx + 1
        // places the moved key just after it. Example: 1 becomes 2.
        mModelItems.remove(selIx);
        mModelItems.add(selIx + 1, key);

        notifyDataSetChanged();

        return selIx + 1;
    }

}
