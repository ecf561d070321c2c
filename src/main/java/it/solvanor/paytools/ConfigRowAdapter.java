/*
 * Binds each FileModel held by a FileManager to a config_row list row, showing its machine code,
 * product and revision, date, sub-file count and status icons. Each FileModel carries a selected
 * flag that three paths write: the row checkbox, checkItem and selectAllItem. The selection
 * queries and removeSelectedItem then read that flag. A checkbox click also calls back into the
 * parent ConfigFragment through updateControls. setSelectMode only takes effect on rows bound
 * after the change, because it just controls whether getView shows the checkboxes.
 */
package it.solvanor.paytools;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import it.solvanor.library.FileManager;
import it.solvanor.library.FileModel;
import it.solvanor.library.FormatUtils;
import it.solvanor.library.ProductTools;

import java.util.Locale;

public class ConfigRowAdapter extends BaseAdapter {
	private Activity mActivity = null;
    private ConfigFragment mParentFragment;
	private FileManager mModelItems = null;
    private boolean mSelectMode;

	ConfigRowAdapter(ConfigFragment cm, Activity act, FileManager fm) {
        mParentFragment = cm;
		mActivity = act;
		mModelItems = fm;
        mSelectMode = false;
	}

    boolean getSelectMode() {
        return mSelectMode;
    }

    void setSelectMode(boolean b) {
        mSelectMode = b;
    }

    @Override
	public int getCount() {
		return mModelItems.size();
	}

	@Override
	public Object getItem(int position) {
		return (Object)mModelItems.get(position);
	}

	/**
	 * Every position reports id 0, so rows cannot be told apart by id.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

    @Override
	public View getView(final int position, View view, ViewGroup parent) {
		View v = view;
		LayoutInflater li = mActivity.getLayoutInflater();
		if(v == null) {
			v = li.inflate(R.layout.config_row, null);
		}

        TextView macaddressView = v.findViewById(R.id.config_row_machinecode);
        TextView configfileView = v.findViewById(R.id.config_row_product);
        TextView dateTimeView = v.findViewById(R.id.config_row_date);
        TextView numOverItemView = v.findViewById(R.id.config_row_num);

        // Update image
        ImageView updateImageView = v.findViewById(R.id.config_row_update_image);
        // An invalid product type always shows the red cancel icon, whatever the item's updated
        // state.
        if (!ProductTools.isProductTypeValid(mModelItems.get(position).getProduct())) {
            updateImageView.setImageResource(R.drawable.ic_cancel_red);
        }
        else {
            updateImageView.setImageResource(mModelItems.get(position).getSysUpdated() ? R.drawable.ic_check_circle_green : R.drawable.ic_check_circle);
        }
        if (!PaytoolsApp.isLoggedIn()) {
            updateImageView.setVisibility(View.GONE);
        }

        // Type image (sub type 0 is an upload)
        final boolean isItemSelected = mModelItems.get(position).getSync();
        ImageView typeImageView = v.findViewById(R.id.config_row_type_image);
        if (mModelItems.get(position).getSubType() == 0) {
            typeImageView.setImageResource(isItemSelected ? R.drawable.ic_cloud_upload_green : R.drawable.ic_cloud_upload);
        }
        else {
            typeImageView.setImageResource(isItemSelected ? R.drawable.ic_cloud_download_green : R.drawable.ic_cloud_download);
        }
        if (!PaytoolsApp.isLoggedIn()) {
            typeImageView.setVisibility(View.GONE);
        }

        // Machine code
        String macString = v.getResources().getString(R.string.id) + " " + mModelItems.get(position).getMachineCode();
        macaddressView.setText(macString);

        // Product and Revision
        FileModel currentFile = mModelItems.get(position);
        // A sub-list of three files shows "+3", while an empty one clears the text.
        int numOfFiles = currentFile.getSubList().size();
		String product = mModelItems.get(position).getProduct() + " " + mModelItems.get(position).getRevision();
        configfileView.setText(product);

        // DateTime
        dateTimeView.setText(FormatUtils.timeStampToDate(mModelItems.get(position).getDate(), true));

        // Num of over items
        if (numOfFiles==0)
            numOverItemView.setText("");
        else
            numOverItemView.setText(String.format(Locale.getDefault(), "+%d", numOfFiles));
        CheckBox cb = v.findViewById(R.id.config_row_cb);
        // The listener is replaced on every bind so that a recycled row writes to the item at its
        // current position.
        cb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CheckBox cb = (CheckBox) view;
                mModelItems.get(position).setSelected(cb.isChecked());
                mParentFragment.updateControls();
            }
        });

        // setChecked does not fire the OnClickListener, so restoring the checkbox here leaves the
        // model unchanged.
        if (mModelItems.get(position).getSelected()) {
            cb.setChecked(true);
        }
        else {
            cb.setChecked(false);
        }
        if (mSelectMode) {
            cb.setVisibility(View.VISIBLE);
        }
        else {
            cb.setVisibility(View.GONE);
        }
		return v;
	}

    /**
     * A mode of -1 toggles the item, 1 selects it, and any other value clears it. A null mode
     * throws NullPointerException when it is unboxed for the comparison.
     */
    void checkItem(Integer position, Integer mode) {
        if (mode == -1) {
            if (mModelItems.get(position).getSelected()) {
                mModelItems.get(position).setSelected(false);
            }
            else {
                mModelItems.get(position).setSelected(true);
            }
        }
        else {
            mModelItems.get(position).setSelected(mode == 1);
        }
    }

    void selectAllItem(boolean mode) {
        for (FileModel item : mModelItems) {
            item.setSelected(mode);
        }
    }

    /**
     * The count is over the whole list, so with no items or no selected items the result is 0.
     */
    int getSelectedCount() {
        int cont = 0;
        for (FileModel item : mModelItems) {
            if (item.getSelected()) {
                cont++;
            }
        }
        return cont;
    }

    /**
     * The list is told to redraw right after FileManager removes the files, so rows are never
     * bound to stale positions.
     */
    void removeSelectedItem(boolean checkSync) {
        mModelItems.removeFiles(true, checkSync);
        notifyDataSetChanged();
    }

    /**
     * Only the first selected item in list order is returned, and null if none is selected.
     */
    FileModel getSelectedItem() {
        for (FileModel item : mModelItems) {
            if (item.getSelected()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Type 0 sorts by machine code and any other value sorts by date.
     */
    void sort(int type, boolean incr) {
        if (type == 0) {
            mModelItems.sortByMachineCode(incr);
        }
        else {
            mModelItems.sortByDate(incr);
        }
    }

    /**
     * The result is false as soon as any selected item lacks the sync flag. It is true for an
     * empty list or when nothing is selected.
     */
    boolean canDeleteSelectedItems() {
        for (FileModel item : mModelItems) {
            if (item.getSelected() && !item.getSync()) {
                return false;
            }
        }
        return true;
    }

}
