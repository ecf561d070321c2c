package it.solvanor.library;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Parse Data Response String

public class DdcmpId {
    public static final String VALUE_NOT_FOUND = "---";

    private String mId = "", mVals[] = null;

    public String getId() { return mId; }

    // Constructor
    DdcmpId(){}

    // Initialize the Object
    boolean initialize(String data){
        // Fields are split on '*'. The first is the id, and the rest are values read by a 1-based
        // index.
        String[] idx = data.split("\\*");

        // If There are not Data
        if(idx.length<2) return false;

        // Save the Id
        mId = idx[0];

        // Save the Values
        mVals = new String[idx.length-1];
        for(int i=1, a=0; i<idx.length; i++, a++) mVals[a]=idx[i];

        return true;
    }

    // Get Data from the Index
    public String getVal(int i){
        if(i>mVals.length) return VALUE_NOT_FOUND;

        return mVals[i-1];
    }

    // Get Integer Value
    int getIntVal(int i){
        if(i>mVals.length) return -1;

        // 1 - Get Number from "xx" format
        int val = FormatUtils.parseInt(mVals[i-1], -1);
        if(val!=-1) return val;

        // 2 - Get 1st digit Number from "0xx" format
        Matcher matcher = Pattern.compile("\\d+").matcher(mVals[i-1]);
        // Reached when parsing yields -1. E.g. "A12B" gives 12, and a value with no digits gives
        // 0.
        if(matcher.find()) return Integer.valueOf(matcher.group());
        else return 0;
    }
}
