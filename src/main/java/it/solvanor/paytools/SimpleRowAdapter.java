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

/**
 * List adapter over a FileManager. Selection state lives in each FileModel, not in the row views.
 */
public class SimpleRowAdapter extends BaseAdapter
{
    private  ConfigFragment   mParentFragment;
    private  Activity         mActivity;
    private  FileManager  mModelItems = null;
    /**
     * Controls only checkbox visibility. The selection flags are kept when it is switched off.
     */
    private  boolean          mSelectMode;

    SimpleRowAdapter(ConfigFragment aParentFragment, Activity aActivity, FileManager aModelItems)
    {
        this.mParentFragment = aParentFragment;
        mActivity    = aActivity;
        mModelItems = aModelItems;
        mSelectMode  = false;
    }


    /*****************************************************************
    Description:    It collects the information about mode select
    Parameters: no
    return mode select
    *****************************************************************/
    boolean getSelectMode()
    {
        return mSelectMode;
    }


    /*****************************************************************
    Description:   set the mode of checkbox on the row
    Parameter:
       aSelectMode: mode select
    No return
    *****************************************************************/
    void setSelectMode(boolean aSelectMode) 
    {
        mSelectMode = aSelectMode;
    }


    /*****************************************************************
    Description:    number of items in the current list

    Parameters: no
    return size of modelItems
    *****************************************************************/
    @Override
    public int getCount()
    {
        return mModelItems.size();
    }


    /*****************************************************************
    Description:   It collects the item of selected list

    Parameters:     aPosition : position on item
    return the item of list
    *****************************************************************/
    @Override
    public Object getItem(int aPosition)
    {
        return mModelItems.get(aPosition);
    }


    /*****************************************************************
    Description:   Return the ID of row

    Parameters:
        position : position on row
    return 0
    *****************************************************************/
    @Override
    public long getItemId(int aPosition)
    {
        return 0;
    }


    /*****************************************************************
    Description:   Create a new view for each item referenced by the
                   Adapter and check the id and row typo

    Parameters:
        aPosition :       position of item that must be viewed
        aConvertView :    old view to reuse, if possible
        aParent:          the parent that this view will eventually be attached to

    return convert view
    *****************************************************************/
    @Override
    public View getView(int aPosition, View aConvertView, ViewGroup aParent)
    {
        View tempView;
        LayoutInflater tempLayoutInflater = mActivity.getLayoutInflater();

        if (aConvertView == null) {
            // Recycled views keep their old content, so every field and icon below is set again on
            // each call.
            tempView = tempLayoutInflater.inflate(R.layout.config_row, null);
        } else {
            tempView = aConvertView;
        }

        TextView tempConfigID = tempView.findViewById(R.id.config_row_machinecode);
        TextView tempProduct = tempView.findViewById(R.id.config_row_product);
        TextView tempDate = tempView.findViewById(R.id.config_row_date);
        TextView tempFiles = tempView.findViewById(R.id.config_row_num);

        ImageView tempImage = tempView.findViewById(R.id.config_row_update_image);

        // An invalid product type shows the red cancel icon whatever the sysUpdated value is.
        if(!ProductTools.isProductTypeValid(mModelItems.get(aPosition).getProduct()))
            tempImage.setImageResource(R.drawable.ic_cancel_red);
        else
        {
            tempImage.setImageResource(mModelItems.get(aPosition).getSysUpdated() ?
                    R.drawable.ic_check_circle_green : R.drawable.ic_check_circle);
        }

        tempImage.setVisibility(PaytoolsApp.isLoggedIn() ? View.VISIBLE : View.GONE);


        boolean tempSuccess = mModelItems.get(aPosition).getSync();

        tempImage = tempView.findViewById(R.id.config_row_type_image);
        // subType 0 shows the upload icon, any other value the download icon. Either turns green
        // when the item is synced.
        if(mModelItems.get(aPosition).getSubType()==0)
            tempImage.setImageResource(tempSuccess ?  R.drawable.ic_cloud_upload_green :
                                                       R.drawable.ic_cloud_upload);
        else
            tempImage.setImageResource(tempSuccess ? R.drawable.ic_cloud_download_green :
                                                       R.drawable.ic_cloud_download);


        tempImage.setVisibility(PaytoolsApp.isLoggedIn() ? View.VISIBLE : View.GONE);
        
        tempConfigID.setText(tempView.getResources().getString(R.string.id) + " " + mModelItems.get(aPosition).getMachineCode());
        FileModel tempItem = mModelItems.get(aPosition);
        tempProduct.setText(mModelItems.get(aPosition).getProduct() +
                            " " + mModelItems.get(aPosition).getRevision());
        tempDate.setText(FormatUtils.timeStampToDate(mModelItems.get(aPosition).getDate(), true));

        // get the number of files
        int tempNumFiles = tempItem.getSubList().size();
        // Zero files leaves the field blank; otherwise it reads like "+3" for three files.
        if (tempNumFiles == 0) {
            tempFiles.setText("");
        } else {
            String tempStr = String.format(Locale.getDefault(), "+%d", tempNumFiles);
            tempFiles.setText(tempStr);
        }

        CheckBox tempCb = tempView.findViewById(R.id.config_row_cb);
        // The listener is set on every call so it captures this row's current position. A recycled
        // view would otherwise update the item it showed before.
        tempCb.setOnClickListener(new View.OnClickListener()
        {
             public void onClick(View aView) 
             {
                 CheckBox tempCB = (CheckBox)aView;
                 mModelItems.get(aPosition).setSelected(tempCB.isChecked());

                 mParentFragment.updateControls();
            }
        });


        // setChecked does not call the OnClickListener, so restoring the state neither writes back
        // nor calls updateControls.
        if (mModelItems.get(aPosition).getSelected()) {
            tempCb.setChecked(true);
        } else {
            tempCb.setChecked(false);
        }
        
        if (mSelectMode)
            tempCb.setVisibility(View.VISIBLE);
        else
            tempCb.setVisibility(View.GONE);
        
        return tempView;
    }


    /*****************************************************************
    Description:    Checked /unchecked select document from list

    Parameters:
       aPosition : position on selected item of modelItems
       aMode     : -1 -> inverts the check box status
                 0 -> -> unchecks the check box
                 1 ->checks the checkbox

    No return
    *****************************************************************/
    void checkItem(Integer aPosition, Integer aMode)
    {
        // -1 toggles, 1 selects, any other value (0 included) deselects. Both arguments are
        // unboxed, so neither may be null.
        if (aMode == -1) {
            if (mModelItems.get(aPosition).getSelected())
                mModelItems.get(aPosition).setSelected(false);
            else
                mModelItems.get(aPosition).setSelected(true);
        } else {
            mModelItems.get(aPosition).setSelected((aMode == 1));
        }
    }


    /*****************************************************************
    Description:    select or deselect all item.
    Parameters:
       aSelect       : true is select false is unselect all item.

    No return
    *****************************************************************/
    void selectAllItem(boolean aSelect)
    {
        for (FileModel tempItem : mModelItems) {
            tempItem.setSelected(aSelect);
        }
    }


    /*****************************************************************
    Description:    return the number of item selected
    Parameters: no

    Return tempSelected: number of item selected
    *****************************************************************/
    int getSelectedCount() 
    {
        // Counts items flagged selected across the whole list, not only visible rows.
        int tempSelected = 0;
        
        for (FileModel tempItem : mModelItems) {
            if (tempItem.getSelected()) 
                tempSelected++;
        }
        
        return tempSelected;
    }

    
    /*****************************************************************
    Description:  Eliminate the item selected of the modelItems list
    Parameters:
       aMainFolder : forwarded to FileManager.removeFiles

    No return
    *****************************************************************/
    void removeSelectedItem(boolean aMainFolder)
    {
        // Removal is delegated to FileManager, with true as the first argument. The list is
        // refreshed afterwards.
        mModelItems.removeFiles(true, aMainFolder);

        notifyDataSetChanged();
    }


    /*****************************************************************
    Description:    search selected object from the modelItems list

    Parameters: no

    Return tempItem: selected item
    *****************************************************************/
    FileModel getSelectedItem()
    {
        // Returns the first selected item in list order, or null when none is selected.
        for (FileModel tempItem : mModelItems) {
            if (tempItem.getSelected()) {
                return tempItem;
            }
        }
        
        return null;
    }


    /*****************************************************************
    Description:    it sorts list:
                    - by machine code (0)
                    - by date (any other value)

    Parameters:
       aColumn    : 0 -> machine code, otherwise date
       aAscending : sort order
    No returns
    *****************************************************************/
    void sort(int aColumn, boolean aAscending)
    {
        // Reorders the list without notifying the view, so callers refresh it themselves.
        if (aColumn == 0) {
            mModelItems.sortByMachineCode(aAscending);
        } else {
            mModelItems.sortByDate(aAscending);
        }
    }


    /*****************************************************************
    Description: It checks if we can delete the selected items, which
                 means that every selected item is synced.

    Parameters: no

    return bool : true: can delete, false: can't delete
    *****************************************************************/
    boolean canDeleteSelectedItems()
    {
        // True when nothing is selected, because there is then no unsynced selected item.
        boolean tempCanDelete = true;

        for (FileModel tempItem : mModelItems) {
            if ((tempItem.getSelected()) && (!tempItem.getSync())) {
                tempCanDelete = false;
                break;
            }
        }
        
        return tempCanDelete;
    }

}
