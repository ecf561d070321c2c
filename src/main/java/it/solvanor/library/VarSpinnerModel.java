/*
 * Pairs display text with an integer code; toString returns the text, so an ArrayAdapter shows the
 * text and VarSpinner's text mode compares against it.
 */
package it.solvanor.library;

public class VarSpinnerModel {
    private String mText;
    private int mData;   //codice associato al model

    public VarSpinnerModel(String text, int data) {
        mText = text;
        mData = data;
    }

    public String getText() {
        return mText;
    }

    public int getData() {
        return mData;
    }

    @Override
    public String toString() {
        return mText;
    }
}
