// Stand-in for MPAndroidChart's BarData, written for this app: the x labels and the one bar data
// set a BarChart shows.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class BarData {
    private final List<String> xVals;
    private final BarDataSet dataSet;
    private ValueFormatter valueFormatter;
    private Typeface valueTypeface;

    public BarData(List<String> xVals, BarDataSet set) {
        this.xVals = xVals != null ? xVals : new ArrayList<String>();
        this.dataSet = set;
    }

    public List<String> getXVals() {
        return xVals;
    }

    /** May be null. */
    public BarDataSet getDataSet() {
        return dataSet;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueTypeface(Typeface typeface) {
        this.valueTypeface = typeface;
    }

    public Typeface getValueTypeface() {
        return valueTypeface;
    }
}
