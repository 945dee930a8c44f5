// Stand-in for MPAndroidChart's ValueFormatter, written for this app: turns a chart value into its label.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
    String getFormattedValue(float value);
}
