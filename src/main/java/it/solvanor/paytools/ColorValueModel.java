/*
 * Holds the three texts and three color resource ids of one row; ColorValueRowAdapter pairs each
 * value with the color of the same number.
 */
package it.solvanor.paytools;

class ColorValueModel {
    String mValue1;
    String mValue2;
    String mValue3;
    int mColor1;
    int mColor2;
    int mColor3;

    public ColorValueModel(String value1, String value2, String value3, int color1, int color2, int color3) {
        mValue1 = value1;
        mValue2 = value2;
        mValue3 = value3;
        mColor1 = color1;
        mColor2 = color2;
        mColor3 = color3;
    }
}
