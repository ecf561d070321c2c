/*
 * Binds a list of SimpleModel rows to SimpleRecyclerHolder views inflated from simple_item or from
 * a layout passed to the constructor. Each row's five strings go to the five column text views,
 * each with its own gravity, which is END unless setGravity is called. Columns past
 * mNumOfValuesToShow are hidden. setGravity only changes fields read at bind time, so rows already
 * on screen keep their old gravity until they are bound again.
 */
package it.solvanor.paytools;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

// used in RecyclerView
class SimpleRecyclerAdapter extends RecyclerView.Adapter<SimpleRecyclerHolder>
{
    private List<SimpleModel> mItemList;
    /**
     * Number of leading columns shown: 3 hides columns 4 and 5. Column 1 is never hidden, so 0 and
     * 1 show the same single column.
     */
    private int mNumOfValuesToShow;
    private int mItemLayout = R.layout.simple_item;

    private int mGravity1 = Gravity.END;
    private int mGravity2 = Gravity.END;
    private int mGravity3 = Gravity.END;
    private int mGravity4 = Gravity.END;
    private int mGravity5 = Gravity.END;



    SimpleRecyclerAdapter(List<SimpleModel> aItemList, int aNumOfValuesToShow)
    {
        mItemList = aItemList;
        mNumOfValuesToShow = aNumOfValuesToShow;
    }

    SimpleRecyclerAdapter(List<SimpleModel> aItemList, int aNumOfValuesToShow, int aItemLayout)
    {
        mItemList = aItemList;
        mNumOfValuesToShow = aNumOfValuesToShow;
        mItemLayout = aItemLayout;
    }

    @Override
    public SimpleRecyclerHolder onCreateViewHolder(ViewGroup viewGroupOnCreate, int aViewType)
    {
        // Inflated without attaching; the RecyclerView attaches the row view itself.
        View tempView = LayoutInflater.from(viewGroupOnCreate.getContext()).
                inflate(mItemLayout, viewGroupOnCreate, false);

        return new SimpleRecyclerHolder(tempView);
    }

    @Override
    public void onBindViewHolder(final SimpleRecyclerHolder aItemV1H, int aPosition)
    {
        // The caller's list is kept by reference, so after changing it the caller must call a
        // notify method for the rows to update.
        SimpleModel tempItem = mItemList.get(aPosition);

        aItemV1H.mCol1TV.setText(tempItem.mValue1);
        aItemV1H.mCol2TV.setText(tempItem.mValue2);
        aItemV1H.mCol3TV.setText(tempItem.mValue3);
        aItemV1H.mCol4TV.setText(tempItem.mValue4);
        aItemV1H.mCol5TV.setText(tempItem.mValue5);

        aItemV1H.mCol1TV.setGravity(mGravity1);
        aItemV1H.mCol2TV.setGravity(mGravity2);
        aItemV1H.mCol3TV.setGravity(mGravity3);
        aItemV1H.mCol4TV.setGravity(mGravity4);
        aItemV1H.mCol5TV.setGravity(mGravity5);

        // if mNumOfValuesToShow < mNumOfItems, hide the other fields
        if (mNumOfValuesToShow < 2) {
            aItemV1H.mCol2TV.setVisibility(View.GONE);
        }
        if (mNumOfValuesToShow < 3) {
            aItemV1H.mCol3TV.setVisibility(View.GONE);
        }
        if (mNumOfValuesToShow < 4) {
            aItemV1H.mCol4TV.setVisibility(View.GONE);
        }
        if (mNumOfValuesToShow < 5) {
            aItemV1H.mCol5TV.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount()
    {
        return mItemList.size();
    }


    /*****************************************************************
    Description:    set the gravity of each column

    Parameters:
       Gravity1..Gravity5: gravity of columns 1..5

    No return
    *****************************************************************/
    public void setGravity(int Gravity1, int Gravity2, int Gravity3,
                           int Gravity4, int Gravity5) {
        this.mGravity1 = Gravity1;
        this.mGravity2 = Gravity2;
        this.mGravity3 = Gravity3;
        this.mGravity4 = Gravity4;
        this.mGravity5 = Gravity5;
    }
}
