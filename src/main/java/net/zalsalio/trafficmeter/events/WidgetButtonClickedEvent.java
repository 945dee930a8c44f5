/*
 * Carries a widget click's broadcast action and plan id; the id is -1 when the intent had none.
 */
package net.zalsalio.trafficmeter.events;

import com.event.system.Event;

public class WidgetButtonClickedEvent extends Event {

	public String action;
	public int planId;


	public WidgetButtonClickedEvent(String action, int planId) {
		this.action = action;
		this.planId = planId;
	}

}
