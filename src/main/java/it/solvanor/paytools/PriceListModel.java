/*
 * Plain row data of three value and number string pairs; PriceListRecyclerAdapter reads these
 * fields directly, without getters.
 */
package it.solvanor.paytools;

class PriceListModel {

    String mValue1;
    String mNum1;
    String mValue2;
    String mNum2;
    String mValue3;
    String mNum3;

    PriceListModel(String value1, String num1, String value2, String num2, String value3, String num3) {
        mValue1 = value1;
        mNum1 = num1;
        mValue2 = value2;
        mNum2 = num2;
        mValue3 = value3;
        mNum3 = num3;
    }
}
