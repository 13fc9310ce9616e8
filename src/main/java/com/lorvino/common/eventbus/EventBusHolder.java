/*
 * Gives each instance its own EventBus instead of the shared default one. Subscriber exceptions
 * are only logged, never rethrown or posted as events, and events with no subscriber are dropped
 * silently.
 */
package com.lorvino.common.eventbus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;

public class EventBusHolder  {

	protected EventBus eventBus;
	
	public EventBusHolder() {
		EventBusBuilder builder = EventBus.builder();
		builder.throwSubscriberException(false);
		builder.sendSubscriberExceptionEvent(false);
		builder.sendNoSubscriberEvent(false);
		builder.logNoSubscriberMessages(false);
		builder.logSubscriberExceptions(true);
		this.eventBus = builder.build();
	}
	
	public EventBus getEventBus() {
		return this.eventBus;
	}
}
