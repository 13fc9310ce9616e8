/*
 * Abstract base that gives subclasses the event bus configured by EventBusHolder.
 */
package com.lorvino.common.bus;

import com.lorvino.common.eventbus.EventBusHolder;

public abstract class BaseEventBus extends EventBusHolder{
	
	
	public BaseEventBus() {
		super();
	}

}
