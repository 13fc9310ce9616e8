/*
 * Carries one TickTableCallback packet as an EventBase, keeping the constructor's reference in a
 * public field.
 */
package com.lorvino.event.js;

import com.lorvino.event.EventBase;
import com.lorvino.pkt.js.TickTableCallback;

public class Event_TickTable implements EventBase {
    public TickTableCallback m_Data;

    public Event_TickTable(TickTableCallback jpkt) {
        this.m_Data = jpkt;
    }
}
