// Stand-in for MPAndroidChart's BarDataSet, written for this app: the stacked bars of one chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    private String[] stackLabels = new String[0]; // stored only: no legend is drawn

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    public void setStackLabels(String[] labels) {
        this.stackLabels = labels != null ? labels.clone() : new String[0];
    }
}
