/*
 * Carries a raw JSON string as an EventBase, stored unparsed exactly as passed in.
 */
package com.lorvino.event.js;

import com.lorvino.event.EventBase;

public class Event_Callback implements EventBase {
    public String m_JsonString;

    public Event_Callback(String JsonData) {
        m_JsonString = JsonData;
    }
}
