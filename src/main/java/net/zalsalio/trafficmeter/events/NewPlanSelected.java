/*
 * Event that carries a Plan, fixed once at construction.
 */
package net.zalsalio.trafficmeter.events;

import com.event.system.Event;

import net.zalsalio.trafficmeter.classes.Plan;

public class NewPlanSelected extends Event {

	public final Plan plan;

	public NewPlanSelected(Plan plan) {
		this.plan = plan;
	}

}
