/*
 * Carries one InitDataCallback packet as an EventBase, keeping the constructor's reference in a
 * public field.
 */
package com.lorvino.event.js;

import com.lorvino.event.EventBase;
import com.lorvino.pkt.js.InitDataCallback;

public class Event_InitData implements EventBase {
    public InitDataCallback m_Data;

    public Event_InitData(InitDataCallback jpkt) {
        this.m_Data = jpkt;
    }
}
