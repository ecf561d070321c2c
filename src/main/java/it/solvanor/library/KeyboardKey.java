/*
 * Describes one key of a vending keyboard: its selection number, label, product id, display order
 * and category, plus a selected flag and a linked product. The category is kept as a code from 0
 * to 3 and turned to and from text names. Keys cross Android components as a Parcel of six
 * strings. isEqual compares their content.
 */
package it.solvanor.library;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class KeyboardKey  implements Parcelable
{
    public static final byte CATEGORY_GENERIC       = 0;
    public static final byte CATEGORY_HOT           = 1;
    public static final byte CATEGORY_COLD          = 2;
    public static final byte CATEGORY_SNACK         = 3;
    public static final String CATEGORY_GENERIC_STR  = "generic";
    public static final String CATEGORY_HOT_STR      = "hot_drink";
    public static final String CATEGORY_COLD_STR     = "cold_drink";
    public static final String CATEGORY_SNACK_STR    = "snack";

    private String mBackendId;
    private int mSelection;
    private String mLabel;
    private String mProdId;
    private int mOrder;
    /**
     * Holds one of the CATEGORY codes; setCategory(int) takes any value, while getCategoryStr
     * reports unknown codes as generic.
     */
    private int mCategory;
    private boolean mSelected;
    private KeyboardProduct mProduct;

    public boolean getSelected()
    {
        return mSelected;
    }

    public void setSelected(boolean pSelected)
    {
        mSelected = pSelected;
    }

    public KeyboardKey()
    {
        mBackendId = "";
        mSelection = 0;
        mLabel = "";
        mProdId = "";
        mOrder = 0;
        mCategory = 0;
        mSelected = false;
        mProduct = null;
    }

    public KeyboardKey(String pBackendId, int pSelection, String pLabel, String pProdId, int pOrder, int pCategory)
    {
        mBackendId = pBackendId;
        mSelection = pSelection;
        mLabel = pLabel;
        mProdId = pProdId;
        mOrder = pOrder;
        mCategory = pCategory;
        mSelected = false;
        mProduct = null;
    }

    /**
     * The copy points at the same KeyboardProduct object as the source; only the key's own fields
     * are duplicated.
     */
    public KeyboardKey(KeyboardKey pArg)
    {
        mBackendId = pArg.mBackendId;
        mSelection = pArg.mSelection;
        mLabel = pArg.mLabel;
        mProdId = pArg.mProdId;
        mOrder = pArg.mOrder;
        mCategory = pArg.mCategory;
        mSelected = pArg.mSelected;
        mProduct = pArg.mProduct;
    }

    /**
     * Reads the six strings in the order writeToParcel writes them. mSelected and mProduct are not
     * in the parcel, so a rebuilt key starts unselected with no product.
     */
    public KeyboardKey(Parcel pArg)
    {
        String[] strVals = new String[6];
        pArg.readStringArray(strVals);
        mBackendId = strVals[0];
        mSelection = FormatUtils.parseInt(strVals[1], 0);
        mLabel = strVals[2];
        mProdId = strVals[3];
        mOrder = FormatUtils.parseInt(strVals[4], 0);
        mCategory = FormatUtils.parseInt(strVals[5], 0);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags)
    {
        // Numbers are sent as decimal text; the array order must match the Parcel constructor.
        pDest.writeStringArray(new String[]{mBackendId,
                String.format(Locale.getDefault(), "%d", mSelection),
                mLabel,
                mProdId,
                String.format(Locale.getDefault(), "%d", mOrder),
                String.format(Locale.getDefault(), "%d", mCategory)});
    }

    /**
     * Android looks up this static field to rebuild keys and key arrays from a Parcel.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator()
            {
                public KeyboardKey createFromParcel(Parcel arg)
                {
                    return new KeyboardKey(arg);
                }

                public KeyboardKey[] newArray(int size)
                {
                    return new KeyboardKey[size];
                }
            };

    public String getBackendId()
    {
        return mBackendId;
    }

    public int getSelection()
    {
        return mSelection;
    }

    public String getLabel()
    {
        return mLabel;
    }

    public String getProdId()
    {
        return mProdId;
    }

    public int getOrder()
    {
        return mOrder;
    }

    public int getCategory()
    {
        return mCategory;
    }

    public KeyboardProduct getProduct()
    {
        return mProduct;
    }

    public void setBackendId(String pArg)
    {
        mBackendId = pArg;
    }

    public void setSelection(int pArg)
    {
        mSelection = pArg;
    }

    public void setLabel(String pArg)
    {
        mLabel = pArg;
    }

    public void setProdId(String pArg)
    {
        mProdId = pArg;
    }

    public void setOrder(int pArg)
    {
        mOrder = pArg;
    }

    public void setCategory(int pArg)
    {
        mCategory = pArg;
    }

    public void setProduct(KeyboardProduct pArg)
    {
        mProduct = pArg;
    }

    /**
     * Matches the category name ignoring case, so "HOT_DRINK" gives CATEGORY_HOT; any other text,
     * including an empty string, falls back to CATEGORY_GENERIC.
     */
    void setCategory(String pArg)
    {
        if (pArg.compareToIgnoreCase(CATEGORY_HOT_STR) == 0)
            mCategory = CATEGORY_HOT;
        else if (pArg.compareToIgnoreCase(CATEGORY_COLD_STR) == 0)
            mCategory = CATEGORY_COLD;
        else if (pArg.compareToIgnoreCase(CATEGORY_SNACK_STR) == 0)
            mCategory = CATEGORY_SNACK;
        else
            mCategory = CATEGORY_GENERIC;
    }

    /**
     * Codes other than hot, cold and snack all come back as "generic".
     */
    public String getCategoryStr()
    {
        if (mCategory == CATEGORY_HOT)
            return CATEGORY_HOT_STR;
        else if (mCategory == CATEGORY_COLD)
            return CATEGORY_COLD_STR;
        else if (mCategory == CATEGORY_SNACK)
            return CATEGORY_SNACK_STR;
        return (CATEGORY_GENERIC_STR);
    }

    /**
     * Compares label, selection, product id and category, and the order only when pCheckOrder is
     * true. The backend id, the selected flag and the product are ignored. Strings must match
     * exactly, case included. Two keys that differ only in order 1 against 2 are equal when
     * pCheckOrder is false.
     */
    public boolean isEqual(KeyboardKey pArg, boolean pCheckOrder)
    {
        if (pArg.mLabel.compareTo(mLabel) != 0)
            return false;

        if (pArg.mSelection != mSelection)
            return false;

        if (pArg.mProdId.compareTo(mProdId) != 0)
            return false;

        if (pArg.mCategory != mCategory)
            return false;

        if (pCheckOrder)
        {
            if (pArg.mOrder != mOrder)
                return false;
        }

        return true;
    }
}
