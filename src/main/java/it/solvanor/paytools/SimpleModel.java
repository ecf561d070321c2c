/*
 * Row data for SimpleRecyclerAdapter: five display strings, one per column, bound in order to the
 * holder's five text views.
 */
package it.solvanor.paytools;

// used in RecyclerView
class SimpleModel
{
    String      mValue1 = "";
    String      mValue2 = "";
    String      mValue3 = "";
    String      mValue4 = "";
    String      mValue5 = "";

    SimpleModel(String aValue1, String aValue2, String aValue3, String aValue4, String aValue5)
    {
        mValue1  = aValue1;
        mValue2  = aValue2;
        mValue3  = aValue3;
        mValue4  = aValue4;
        mValue5  = aValue5;
    }
}
