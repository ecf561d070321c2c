/*
 * Feeds a list view with one row per audit file held by a FileManager, and uses each FileModel's
 * selected flag as the only selection state. getView fills a row from its model and wires the row
 * checkbox, so that a tap writes the flag back and asks the parent AuditFragment to refresh its
 * controls. checkItem, selectAllItem and the query methods read or change the same flags. The
 * checkbox column is visible only while selection mode is on, and a mode change appears as rows
 * are drawn again. removeSelectedItem hands the removal to the FileManager and then notifies the
 * view that the data changed.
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

import java.util.Locale;

public class AuditRowAdapter extends BaseAdapter {

    /**
     * Told to refresh its controls after every checkbox tap in a row.
     */
    private AuditFragment           mParentFragment;
    /**
     * The constructor keeps the caller's reference, so sorting and removal change this same
     * FileManager, and each FileModel's selected flag is all the selection state the adapter
     * keeps.
     */
    private FileManager             mModelItems = null;                 // Lista degli audit
    private Activity                mActivity;

    /**
     * Read by getView to show or hide the row checkbox; setSelectMode sends no notification, so
     * visible rows change only when they are drawn again.
     */
    private boolean                 mSelectMode = false;                // Flag che indica se siamo in "selection mode" o meno

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Costruisce l'adapter con la lista degli audit da mostrare
    public AuditRowAdapter(AuditFragment parentFragment, Activity activity, FileManager items) {
        mParentFragment = parentFragment;
        mActivity = activity;
        mModelItems = items;
        mSelectMode = false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Restituisce true se siamo in "selection mode"
    boolean getSelectMode()
    {
        return mSelectMode;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Setta il flag che indica se siamo in "selection mode" o meno
    void setSelectMode(boolean selectMode)
    {
        mSelectMode = selectMode;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Restiruisce il numero di items
    @Override
    public int getCount() {
        return mModelItems.size();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Restituisce l'item alla posizione indicata dall'argomento
    @Override
    public Object getItem(int position) {
        return mModelItems.get(position);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Restiuisce una riga della lista con l'elemento indicato dall'argomento
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = mActivity.getLayoutInflater();
        // A recycled row is reused as is and only a null convertView is inflated, so every view
        // below must be reset for the current position, which the code does for each icon, each
        // text and the checkbox.
        View row = convertView;
        if (row == null)
            row = inflater.inflate(R.layout.audit_row, null);

        TextView machineCode = (TextView) row.findViewById(R.id.audit_row_machinecode);
        TextView product = (TextView) row.findViewById(R.id.audit_row_product);
        TextView date = (TextView) row.findViewById(R.id.audit_row_date);
        TextView num = (TextView) row.findViewById(R.id.audit_row_num);

        ImageView syncImageView = (ImageView) row.findViewById(R.id.sync_image);
        if (mModelItems.get(position).getSync())
            syncImageView.setImageResource(R.drawable.ic_cloud_done);
        else
            syncImageView.setImageResource(R.drawable.ic_cloud_queue);

        ImageView typeImageView = (ImageView) row.findViewById(R.id.type_image);
        // Sub-type 0 shows the find-in-page icon; any other value, negatives included, shows the
        // download icon.
        if (mModelItems.get(position).getSubType() == 0)
            typeImageView.setImageResource(R.drawable.ic_find_in_page);
        else
            typeImageView.setImageResource(R.drawable.ic_file_download);

        machineCode.setText(row.getResources().getString(R.string.id) + " " + mModelItems.get(position).getMachineCode());

        // getProduct() must not return null, since isEmpty() is called on it. An empty product
        // blanks the field rather than showing a lone revision; product "X" with revision 2 gives
        // "X 2".
        String productText = mModelItems.get(position).getProduct();
        if (productText.isEmpty()) {
            product.setText("");
        }
        else
            product.setText(productText + " " + mModelItems.get(position).getRevision());

        date.setText(FormatUtils.timeStampToDate(mModelItems.get(position).getDate(), true));

        num.setText(row.getResources().getString(R.string.num) + " " +
                            String.format(Locale.getDefault(), "%d", mModelItems.get(position).getNumPrel()));

        CheckBox selCheck = (CheckBox) row.findViewById(R.id.audit_row_cb);
        // A new listener is set on every call because it captures position; on a recycled row the
        // previous listener would write to the item the row showed before.
        selCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox) view;
                // The checkbox has already toggled when onClick runs, so isChecked() gives the new
                // state.
                mModelItems.get(position).setSelected(cb.isChecked());
                mParentFragment.updateControls();
            }
        });
        // setChecked does not fire the OnClickListener, so restoring the state here leaves the
        // model and the parent controls untouched.
        if (mModelItems.get(position).getSelected())
            selCheck.setChecked(true);
        else
            selCheck.setChecked(false);

        if (mSelectMode)
            selCheck.setVisibility(View.VISIBLE);
        else
            selCheck.setVisibility(View.GONE);

        return row;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Imposta lo stato di selezione dell'item alla posizione indicata dall'argomento
    // (-1 inverte la selezione, 1 seleziona, altri valori deselezionano)
    public void checkItem(Integer position, Integer checkState) {
        // Both Integer arguments are unboxed, for the comparisons and as the list index, so a null
        // in either throws. A state of 0 or 2 both deselect.
        if (checkState == -1) {
            if (mModelItems.get(position).getSelected())
                mModelItems.get(position).setSelected(false);
            else
                mModelItems.get(position).setSelected(true);
        }
        else
        if (checkState == 1) {
            mModelItems.get(position).setSelected(true);
        }
        else
            mModelItems.get(position).setSelected(false);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Imposta il flag indicato dall'argomento su tutti gli items del file manager
    public void selectAllItem(boolean selectState) {
        // Changes only the flags; no data-change notification is sent from here.
        for (FileModel item : mModelItems) {
            item.setSelected(selectState);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Restiruisce il numero di selezioni
    public int getSelectedCount() {
        int c = 0;
        for (FileModel item : mModelItems) {
            if (item.getSelected())
                c++;
        }
        return c;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Rimuove le selezioni.
    // Se l'argomento vale true rimuove anche da file-system
    public void removeSelectedItem(boolean removeFiles) {
        // Passes true as the first argument and the caller's flag as the second, then notifies so
        // the list reads getCount again and redraws.
        mModelItems.removeFiles(true, removeFiles);
        notifyDataSetChanged();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Restiuisce l'item selezionato oppure null se non esiste
    public FileModel getSelectedItem() {
        // Returns the first selected item in the current list order, so when several are selected
        // the result depends on the last sort.
        for (FileModel item : mModelItems) {
            if (item.getSelected()) {
                return item;
            }
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Ordina la lista in base alla colonna indicata dall'argomento
    public void sort(int column, boolean ascending){
        // Column 0 sorts by machine code; any other value sorts by date. No change notification is
        // sent from here.
        if (column == 0)
            mModelItems.sortByMachineCode(ascending);
        else
            mModelItems.sortByDate(ascending);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Controlla se gli audit sono tutti cancellabili e restituisce "true"
    // in caso positivo altrimenti "false"
    public boolean canDeleteSelectedItems() {
        // Stops at the first selected item that is not synced. With no selection, or an empty
        // list, the result is true.
        for (FileModel item : mModelItems) {
            if (item.getSelected() && !item.getSync())
                return false;
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Gli item non hanno un id: restituisce sempre 0
    @Override
    public long getItemId(int position) {
        return 0;
    }

}
