package com.lorvino.common.eventbus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;

public class EventBusHolder  {

	protected EventBus eventBus;
	
	/**
	 * Every holder runs its own builder setup and keeps the resulting bus in eventBus.
	 */
	public EventBusHolder() {
		EventBusBuilder builder = EventBus.builder();
		builder.i(false);
		builder.h(false);
		builder.g(false);
		builder.e(false);
		builder.f(false);
		this.eventBus = builder.a();
	}
	
	public EventBus getEventBus() {
		return this.eventBus;
	}
}
