// Stand-in for MPAndroidChart's OnChartValueSelectedListener, written for this app: told when a
// tap on the chart hits a bar, or hits none.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {
    void onValueSelected(Entry e, int dataSetIndex, Highlight h);

    void onNothingSelected();
}
