/*
 * Gives each chart bucket length in milliseconds, each built from the next smaller unit: a minute
 * is 60000, a day 86400000 and a week 604800000, all within int range.
 */
package net.zalsalio.trafficmeter.classes.graph;

/**
 * net.zalsalio.trafficmeter.classes.graph project TrafficMeter
 */
public enum GraphInterval {
	DAY {
		@Override public int msec() {
			return HOUR.msec() * 24;
		}
	},
	HOUR {
		@Override public int msec() {
			return MINUTE.msec() * 60;
		}
	},
	MINUTE {
		@Override public int msec() {
			return 60 * 1000;
		}
	},
	WEEK {
		@Override public int msec() {
			return DAY.msec() * 7;
		}
	};

	public abstract int msec();
}
