// Stand-in for MPAndroidChart's BarChart, written for this app: a View that draws one data set of
// stacked bars with x labels, value-axis labels, a description and a no-data text, scrolls
// sideways when there are more bars than fit, and reports taps on bars.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.List;

/**
 * Layout: the bars use the whole view width. With n entries, each bar slot is
 * {@code getWidth() / clamp(n, minVisible, maxVisible)} wide, and the entry with x index i sits in
 * slot i, from {@code i * slot - scroll} to {@code (i + 1) * slot - scroll}; the scroll starts at 0
 * and is changed only by dragging. Hit testing uses only this (x alone: a bar's whole column counts
 * as the bar), so it works before anything is drawn. Axis labels are drawn inside the plot, at its
 * edges.
 */
public class BarChart extends View {
    private static final int AXIS_LABELS = 5;
    private static final int TEXT_COLOR = Color.DKGRAY;
    private static final int GRID_COLOR = 0xFFDDDDDD;

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final float textSize;
    private final int touchSlop;

    private OnChartValueSelectedListener listener;
    private BarData data;
    private String noDataText = "No chart data available.";
    private String description = "";
    private boolean scaleYEnabled = true;
    private float minVisible = 1f;
    private float maxVisible = Float.MAX_VALUE;

    private float scroll;
    private float downX;
    private float lastX;
    private boolean dragging;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                context.getResources().getDisplayMetrics());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setTextSize(textSize);
        textPaint.setColor(TEXT_COLOR);
        gridPaint.setColor(GRID_COLOR);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        this.listener = l;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setNoDataText(String text) {
        this.noDataText = text != null ? text : "";
        invalidate();
    }

    /** Stored only: this stand-in never zooms. */
    public void setScaleYEnabled(boolean enabled) {
        this.scaleYEnabled = enabled;
    }

    public void setDescription(String desc) {
        this.description = desc != null ? desc : "";
        invalidate();
    }

    public void setData(BarData data) {
        this.data = data;
        clampScroll();
        invalidate();
    }

    /** Between min and max bars fill the width; with more than max, the chart scrolls. */
    public void setVisibleXRange(float min, float max) {
        this.minVisible = min;
        this.maxVisible = max;
        clampScroll();
        invalidate();
    }

    // ---- layout, shared by drawing and hit testing ----

    private BarDataSet dataSet() {
        return data != null && data.getDataSet() != null && data.getDataSet().getEntryCount() > 0
                ? data.getDataSet() : null;
    }

    private int slotCount() {
        BarDataSet set = dataSet();
        return set != null ? set.getEntryCount() : 0;
    }

    private float slotWidth() {
        float visible = Math.max(minVisible, Math.min(maxVisible, slotCount()));
        return getWidth() / Math.max(1f, visible);
    }

    private float maxScroll() {
        return Math.max(0f, slotCount() * slotWidth() - getWidth());
    }

    private void clampScroll() {
        scroll = Math.max(0f, Math.min(scroll, maxScroll()));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clampScroll();
    }

    /** The entry whose bar column contains x, or null. */
    private Entry entryAt(float x) {
        BarDataSet set = dataSet();
        if (set == null || !set.isVisible() || !set.isHighlightEnabled() || x < 0 || x >= getWidth())
            return null;
        int slot = (int) Math.floor((x + scroll) / slotWidth());
        return slot >= 0 && slot < slotCount() ? set.getEntryForXIndex(slot) : null;
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        BarDataSet set = dataSet();
        textPaint.setTypeface(null);
        if (set == null) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, w / 2f, h / 2f + textSize / 3f, textPaint);
            return;
        }
        float top = textSize * 1.5f, bottom = h - textSize * 2f;
        float plotHeight = Math.max(0f, bottom - top);
        float yMax = 0f;
        for (BarEntry e : set.getYVals())
            yMax = Math.max(yMax, e.getVal());
        if (yMax <= 0f)
            yMax = 1f;

        // grid lines under the bars
        for (int i = 0; i < AXIS_LABELS; i++) {
            float y = bottom - plotHeight * i / (AXIS_LABELS - 1);
            canvas.drawLine(0, y, w, y, gridPaint);
        }

        float slot = slotWidth(), gap = slot * 0.1f;
        if (set.isVisible()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(data.getValueTypeface());
            ValueFormatter vf = set.getValueFormatter() != null ? set.getValueFormatter() : data.getValueFormatter();
            for (BarEntry e : set.getYVals()) {
                float left = e.getXIndex() * slot - scroll;
                if (left + slot < 0 || left > w)
                    continue;
                float[] stack = e.getVals();
                float y = bottom;
                for (int j = 0; j < stack.length; j++) {
                    float segment = Math.max(0f, stack[j]) / yMax * plotHeight;
                    barPaint.setColor(set.getColor(j));
                    canvas.drawRect(left + gap, y - segment, left + slot - gap, y, barPaint);
                    y -= segment;
                }
                if (set.isDrawValuesEnabled())
                    canvas.drawText(format(vf, e.getVal()), left + slot / 2f, y - 3, textPaint);
            }
            textPaint.setTypeface(null);
        }

        // value-axis labels over the bars, so that no bar hides them
        for (int i = 0; i < AXIS_LABELS; i++) {
            float value = yMax * i / (AXIS_LABELS - 1);
            float y = bottom - plotHeight * i / (AXIS_LABELS - 1);
            if (axisLeft.isEnabled()) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(format(axisLeft.getValueFormatter(), value), 4, y - 3, textPaint);
            }
            if (axisRight.isEnabled()) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(format(axisRight.getValueFormatter(), value), w - 4, y - 3, textPaint);
            }
        }

        // x labels, thinned out so they do not overlap, and shifted inside the view at its edges
        List<String> xVals = data.getXVals();
        float widest = 0f;
        for (String label : xVals)
            widest = Math.max(widest, textPaint.measureText(label != null ? label : ""));
        int step = Math.max(1, (int) Math.ceil((widest + textSize) / slot));
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < xVals.size(); i += step) {
            float center = i * slot + slot / 2f - scroll;
            if (center >= 0 && center <= w && xVals.get(i) != null) {
                float half = textPaint.measureText(xVals.get(i)) / 2f;
                center = Math.max(half, Math.min(w - half, center));
                canvas.drawText(xVals.get(i), center, bottom + textSize * 1.4f, textPaint);
            }
        }

        if (description.length() > 0) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, w - 4, textSize * 1.1f, textPaint);
        }
    }

    private static String format(ValueFormatter f, float value) {
        if (f != null)
            return f.getFormattedValue(value);
        return value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
    }

    // ---- touch: drag scrolls, a tap selects ----

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(x - downX) > touchSlop) {
                    dragging = true;
                    ViewParent parent = getParent();
                    if (parent != null)
                        parent.requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    scroll += lastX - x;
                    clampScroll();
                    invalidate();
                }
                lastX = x;
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging && Math.abs(x - downX) <= touchSlop) {
                    performClick();
                    select(entryAt(x));
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void select(Entry e) {
        if (listener == null)
            return;
        if (e != null)
            listener.onValueSelected(e, 0, new Highlight(e.getXIndex(), 0));
        else
            listener.onNothingSelected();
    }
}
