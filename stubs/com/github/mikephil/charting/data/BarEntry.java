// Stand-in for MPAndroidChart's BarEntry, written for this app: a stacked bar whose value is the
// sum of its stack; the stack is kept so the chart can draw each segment.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] vals;

    public BarEntry(float[] vals, int xIndex) {
        super(sum(vals), xIndex);
        this.vals = vals != null ? vals.clone() : new float[0];
    }

    /** The stack's segments, bottom first. */
    public float[] getVals() {
        return vals.clone();
    }

    private static float sum(float[] vals) {
        float s = 0;
        if (vals != null)
            for (float v : vals)
                s += v;
        return s;
    }
}
