/*
 * Turns a list of GraphNode readings into chart data sets for MPAndroidChart. The constructor
 * takes each node's text label as an x value and its y as an Entry whose x index is the node's
 * position, so xVals and yVals stay the same length and aligned. getLines wraps those entries as a
 * filled line labelled with the plan's name. getBars splits each reading into an in-budget part
 * and an excess part against the plan's remaining limit. getXVals hands the shared labels to the
 * chart.
 */
package net.zalsalio.trafficmeter.classes.graph;

import android.content.Context;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

import net.zalsalio.trafficmeter.R;
import net.zalsalio.trafficmeter.classes.Plan;
import net.zalsalio.trafficmeter.utils.Utils;

/**
 * net.zalsalio.trafficmeter.classes.graph project TrafficMeter
 */
public class GraphData {

    private ArrayList<String> xVals;
    private ArrayList<Entry> yVals;
    private Plan plan;


    public GraphData(List<GraphNode> nodes, Plan plan) {
        this.plan = plan;
        xVals = new ArrayList<>();
        yVals = new ArrayList<>();
        for (GraphNode n : nodes) {
            xVals.add(n.xText());
            // Index size() - 1 is the position just added, so entry i pairs with label i; the long
            // y becomes a float here.
            yVals.add(new Entry(n.y(), xVals.size() - 1));
        }
    }

    public DataSet<Entry> getLines() {
        LineDataSet set = new LineDataSet(yVals, plan.getName());
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Chart values are cast back to whole bytes before being formatted as a readable
                // size.
                return Utils.readableFileSize((long) value);
            }
        });
        set.setDrawValues(false);
        set.setLineWidth(2f);
        set.setDrawCircles(true);
        set.setHighlightEnabled(true);
        set.setDrawFilled(true);
        return set;
    }

    public BarDataSet getBars(Context context) {
        ArrayList<BarEntry> result = new ArrayList<>();
        // Budget left for the whole span: the plan limit minus traffic counted before tracking
        // began.
        long overall = plan.getLimit() - plan.getInitialTraffic();
        for (int i = 0; i < xVals.size(); i++) {
            float bar = 0;
            float overflow = 0;
            float measurement = yVals.get(i).getVal();
            // Once the budget is negative, the whole reading is excess and nothing is drawn as
            // in-budget.
            if (overall < 0) {
                overflow = measurement;
            } else {
                // The remaining budget is spread evenly over the periods left, this one included,
                // and is spent as the loop goes. With limit 1000, initial 100 and readings 200,
                // 500, 50: 900/3 = 300 allows all 200; then 700/2 = 350 gives bar 350 and overflow
                // 150; then 200/1 = 200 leaves 50 as bar. Integer division drops remainders.
                long periods_count = xVals.size() - i;
                long allowed_traffic = overall / periods_count;

                if (measurement < allowed_traffic) {
                    bar = measurement;
                } else {
                    bar = allowed_traffic;
                    overflow = measurement - allowed_traffic;
                }

            }

            // The stack order, in-budget first and excess second, matches the labels and colours
            // set below.
            BarEntry entry = new BarEntry(new float[]{bar, overflow}, i);
            result.add(entry);
            overall -= bar + overflow;
        }
        BarDataSet set = new BarDataSet(result, "");
        set.setStackLabels(new String[]{context.getString(R.string.Measure), context.getString(R.string.Excess)});
        set.setColors(new int[]{context.getResources().getColor(R.color.primary), context.getResources().getColor(R.color.traffic_overflow)});
        set.setVisible(true);
        set.setDrawValues(false);
        return set;
    }

    public ArrayList<String> getXVals() {
        return xVals;
    }
}
