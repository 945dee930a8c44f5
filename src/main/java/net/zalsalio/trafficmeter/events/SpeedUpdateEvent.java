/*
 * Carries the speed and device-wide byte total that ServiceThread posts every round. It answers
 * false to isLoggable.
 */
package net.zalsalio.trafficmeter.events;

import com.event.system.Event;

public class SpeedUpdateEvent extends Event {

	public long speed;
	public long overallTraffic;

	public SpeedUpdateEvent(long speed, long overallTraffic) {
		this.speed = speed;
		this.overallTraffic = overallTraffic;
	}

	@Override
	public boolean isLoggable() {
		return false;
	}
}
