/*
 * Event subclass with no fields, so only its type carries meaning.
 */
package net.zalsalio.trafficmeter.events;

import com.event.system.Event;

public class ServiceConnectedEvent extends Event {
}
