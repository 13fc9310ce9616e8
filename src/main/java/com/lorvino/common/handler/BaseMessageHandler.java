package com.lorvino.common.handler;

import com.lorvino.common.bus.BaseEventBus;

import org.json.JSONObject;

/**
 * Base of the handlers for named messages from the web page. Each handler has its own bus
 * (getEventBus) for what it decodes.
 */
public abstract class BaseMessageHandler extends BaseEventBus {

    /**
     * @param name  the name the page sent
     * @param jason the payload, possibly null
     */
    public abstract void dispatch(String name, JSONObject jason);
}
