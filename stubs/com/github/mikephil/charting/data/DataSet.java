// Stand-in for MPAndroidChart's DataSet, written for this app: a labelled list of entries and how
// they are drawn.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    private static final int DEFAULT_COLOR = 0xFF8CEAFF;

    private final List<T> yVals;
    private final String label; // stored only: no legend is drawn
    private ValueFormatter valueFormatter;
    private boolean drawValues = true;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT; // stored only: bars use the left scale
    private boolean highlightEnabled = true;
    private int[] colors = {DEFAULT_COLOR};
    private boolean visible = true;

    public DataSet(List<T> yVals, String label) {
        this.yVals = yVals != null ? yVals : new ArrayList<T>();
        this.label = label;
    }

    public List<T> getYVals() {
        return yVals;
    }

    public int getEntryCount() {
        return yVals.size();
    }

    /** The entry at the given x index, or null. */
    public T getEntryForXIndex(int xIndex) {
        for (T e : yVals)
            if (e.getXIndex() == xIndex)
                return e;
        return null;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        this.axisDependency = dependency;
    }

    public void setHighlightEnabled(boolean enabled) {
        this.highlightEnabled = enabled;
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    /** Colour values (not resource ids); index i colours stack segment i, cycling. */
    public void setColors(int[] colors) {
        this.colors = colors != null && colors.length > 0 ? colors.clone() : new int[]{DEFAULT_COLOR};
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
