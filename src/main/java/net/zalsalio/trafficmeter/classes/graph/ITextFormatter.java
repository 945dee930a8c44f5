/*
 * Supplies the x and y labels that GraphNode uses once a formatter is set on it.
 */
package net.zalsalio.trafficmeter.classes.graph;

/**
 * net.zalsalio.trafficmeter.classes.graph project TrafficMeter
 */
public interface ITextFormatter {
	public String getXText(GraphNode node);

	public String getYText(GraphNode node);

}
