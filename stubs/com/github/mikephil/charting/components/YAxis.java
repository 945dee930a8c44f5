// Stand-in for MPAndroidChart's YAxis, written for this app: whether a value axis is drawn and how
// its values are labelled.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

public class YAxis {
    public enum AxisDependency { LEFT, RIGHT }

    private ValueFormatter valueFormatter;
    private boolean enabled = true;

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /** May be null: the chart then prints the plain number. */
    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
