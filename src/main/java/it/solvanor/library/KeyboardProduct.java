/*
 * Describes a product that keyboard keys point to by id: its id, code, description, label and
 * category. The category uses KeyboardKey's codes and text names. compareTo orders products by
 * label.
 */
package it.solvanor.library;

public class KeyboardProduct
{
    private String mId;
    private String mCode;
    private String mDescr;
    private String mLabel;
    private int mCategory;

    public String getId()
    {
        return mId;
    }

    public String getCode()
    {
        return mCode;
    }

    public String getDescr()
    {
        return mDescr;
    }

    public String getLabel()
    {
        return mLabel;
    }

    public int getCategory()
    {
        return mCategory;
    }

    public void setId(String pId)
    {
        mId = pId;
    }

    public void setCode(String pCode)
    {
        mCode = pCode;
    }

    public void setDescr(String pDescr)
    {
        mDescr = pDescr;
    }

    public void setLabel(String pLabel)
    {
        mLabel = pLabel;
    }

    public void setCategory(int pCategory)
    {
        mCategory = pCategory;
    }

    /**
     * Leaves every string null and the category 0. KeyboardProductArray.LoadFile builds products
     * this way and then sets only the label, description and category.
     */
    public KeyboardProduct()
    {
    }

    public KeyboardProduct(String pId, String pCode, String pDescr, String pLabel, int pCategory)
    {
        mId = pId;
        mCode = pCode;
        mDescr = pDescr;
        mLabel = pLabel;
        mCategory = pCategory;
    }

    /**
     * The category text is matched ignoring case, and unrecognized text becomes generic.
     */
    public KeyboardProduct(String pId, String pCode, String pDescr, String pLabel, String pCategory)
    {
        mId = pId;
        mCode = pCode;
        mDescr = pDescr;
        mLabel = pLabel;
        this.setCategory(pCategory);
    }

    void setCategory(String pArg)
    {
        if (pArg.compareToIgnoreCase(KeyboardKey.CATEGORY_HOT_STR) == 0)
            mCategory = KeyboardKey.CATEGORY_HOT;
        else if (pArg.compareToIgnoreCase(KeyboardKey.CATEGORY_COLD_STR) == 0)
            mCategory = KeyboardKey.CATEGORY_COLD;
        else if (pArg.compareToIgnoreCase(KeyboardKey.CATEGORY_SNACK_STR) == 0)
            mCategory = KeyboardKey.CATEGORY_SNACK;
        else
            mCategory = KeyboardKey.CATEGORY_GENERIC;
    }

    /**
     * Codes other than hot, cold and snack come back as "generic".
     */
    public String getCategoryStr()
    {
        if (mCategory == KeyboardKey.CATEGORY_HOT)
            return KeyboardKey.CATEGORY_HOT_STR;
        else if (mCategory == KeyboardKey.CATEGORY_COLD)
            return KeyboardKey.CATEGORY_COLD_STR;
        else if (mCategory == KeyboardKey.CATEGORY_SNACK)
            return KeyboardKey.CATEGORY_SNACK_STR;
        return (KeyboardKey.CATEGORY_GENERIC_STR);
    }

    /**
     * Uses String.compareTo on labels, so uppercase sorts before lowercase. The class does not
     * implement Comparable, so sorting utilities only use this when called explicitly.
     */
    public int compareTo(KeyboardProduct pArg)
    {
        return getLabel().compareTo(pArg.getLabel());
    }


}
