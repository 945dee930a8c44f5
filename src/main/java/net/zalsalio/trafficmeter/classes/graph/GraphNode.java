/*
 * Holds one chart point: an x position or time and a measured y, both long. Its text forms come
 * from an optional ITextFormatter; without one, xText and yText are the plain decimal numbers, as
 * toString shows.
 */
package net.zalsalio.trafficmeter.classes.graph;

/**
 * net.zalsalio.trafficmeter.classes.graph project TrafficMeter
 */
public class GraphNode {
	public long x;
	public long y;
	private ITextFormatter formatter = null;

	public GraphNode() {
	}

	@Override
	public String toString() {
		return xText() + ":" + yText();
	}

	public long x() {
		return x;
	}

	public String xText() {
		return formatter == null ? x + "" : formatter.getXText(this);
	}

	public long y() {
		return y;
	}

	public String yText() {
		return formatter == null ? y + "" : formatter.getYText(this);
	}

	public void setX(long x) {
		this.x = x;
	}

	public void setY(long y) {
		this.y = y;
	}

	public void setFormatter(ITextFormatter formatter) {
		this.formatter = formatter;
	}
}
