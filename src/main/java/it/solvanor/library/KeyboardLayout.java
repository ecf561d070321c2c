/*
 * Holds a keyboard as an ordered list of KeyboardKeys plus its settings: a type (numeric,
 * alphanumeric or direct), a sugar flag, a letters string and whether letters are mandatory. The
 * type is stored as a code and converted to and from text names. setProductArray links each key to
 * its product by id. isEqual compares settings and keys position by position.
 */
package it.solvanor.library;

import java.util.ArrayList;

public class KeyboardLayout extends ArrayList<KeyboardKey>
{
    public static final int TYPE_NUMERIC = 0;
    public static final int TYPE_ALPHANUMERIC = 1;
    public static final int TYPE_DIRECT = 2;
    public static final String TYPE_NUMERIC_STR = "numeric";
    public static final String TYPE_ALPHANUMERIC_STR = "alphanumeric";
    public static final String TYPE_DIRECT_STR = "direct";

    /**
     * Holds one of the TYPE codes; setType(int) does not check it, and getTypeStr reports unknown
     * codes as numeric.
     */
    private int mType;
    private boolean mSugar;
    private boolean mLettersMandatory;
    private String mLetters;
    private KeyboardProductArray mProductArray;

    public KeyboardLayout()
    {
        init();
    }

    /**
     * Keys are copied one by one, but the copies share product objects and the product array with
     * the source layout.
     */
    public KeyboardLayout(final KeyboardLayout pArg)
    {
        mType = pArg.mType;
        mSugar = pArg.mSugar;
        mProductArray = pArg.mProductArray;
        mLettersMandatory = pArg.mLettersMandatory;
        mLetters = pArg.mLetters;

        for (KeyboardKey key : pArg)
            add(new KeyboardKey(key));
    }

    /**
     * Resets only the settings; keys already in the list stay.
     */
    public void init()
    {
        mType = TYPE_NUMERIC;
        mSugar = true;
        mProductArray = null;
        mLettersMandatory = false;
        mLetters = "";
    }

    /**
     * The product array is not compared. Keys are matched by list position including their order
     * field, so the same keys in another list order make the layouts unequal.
     */
    public boolean isEqual(KeyboardLayout pArg)
    {
        if (pArg == null)
            return false;

        if (mType != pArg.mType)
            return false;

        if (mSugar != pArg.mSugar)
            return false;

        if (mLettersMandatory != pArg.mLettersMandatory)
            return false;

        if (mLetters.compareTo(pArg.mLetters) != 0)
            return false;

        if (this.size() != pArg.size())
            return false;

        for (int x = 0; x < this.size(); x++)
        {
            //Confronto dei tasti in ordine, compreso il campo ordine
            if (get(x).isEqual(pArg.get(x), true) == false)
                return false;
        }

        return true;
    }

    public void setType(int pArg)
    {
        mType = pArg;
    }

    public void setSugar(boolean pArg)
    {
        mSugar = pArg;
    }

    public void setLettersMandatory(boolean pArg)
    {
        mLettersMandatory = pArg;
    }

    public void setLetters(String pArg)
    {
        mLetters = pArg;
    }

    /**
     * Matches ignoring case; any unrecognized text selects the numeric type.
     */
    public void setType(String pArg)
    {
        if (pArg.compareToIgnoreCase(TYPE_ALPHANUMERIC_STR) == 0)
            mType = TYPE_ALPHANUMERIC;
        else if (pArg.compareToIgnoreCase(TYPE_DIRECT_STR) == 0)
            mType = TYPE_DIRECT;
        else
            mType = TYPE_NUMERIC;
    }

    public int getType()
    {
        return mType;
    }

    public String getTypeStr()
    {
        if (mType == TYPE_ALPHANUMERIC)
            return TYPE_ALPHANUMERIC_STR;
        else if (mType == TYPE_DIRECT)
            return TYPE_DIRECT_STR;
        else
            return TYPE_NUMERIC_STR;
    }

    public boolean isNumeric()
    {
        return (mType == TYPE_NUMERIC);
    }

    public boolean isAlphanumeric()
    {
        return (mType == TYPE_ALPHANUMERIC);
    }

    public boolean isDirect()
    {
        return (mType == TYPE_DIRECT);
    }

    public boolean getSugar()
    {
        return mSugar;
    }

    public String getLetters()
    {
        return mLetters;
    }

    public boolean getLettersMandatory()
    {
        return mLettersMandatory;
    }

    /**
     * Returns false for an empty layout instead of failing on get(0).
     */
    public boolean isFirstSelected()
    {
        if (this.isEmpty())
            return false;

        return this.get(0).getSelected();
    }

    public boolean isLastSelected()
    {
        if (this.isEmpty())
            return false;

        return this.get(this.size() - 1).getSelected();
    }

    //Assegna il riferimento ad un elenco di prodotti e associa i prodotti ai campi keyboard
    public void setProductArray(KeyboardProductArray pProductArray)
    {
        // Each key's product is looked up again. Keys with an empty product id, or every key when
        // the array is null, get no product. Keys added after this call are not linked by it.
        mProductArray = pProductArray;

        for (KeyboardKey key : this)
        {
            String prodId = key.getProdId();
            //Evito ricerche inutili
            if (prodId.isEmpty() == true || pProductArray == null)
                key.setProduct(null);
            else
                key.setProduct(pProductArray.search(prodId));
        }
    }

    /**
     * Counts keys whose selection number equals pSelector; 0 when none match.
     */
    public int countItemWithSelection(int pSelector)
    {
        int count = 0;

        for (KeyboardKey key : this)
        {
            if (key.getSelection() == pSelector)
                count++;
        }

        return count;
    }
}
