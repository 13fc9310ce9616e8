/*
 * Carries one BadgeUpdate packet as an EventBase, keeping the constructor's reference in a public
 * field.
 */
package com.lorvino.event.js;

import com.lorvino.event.EventBase;
import com.lorvino.pkt.js.BadgeUpdate;

public class Event_BadgeUpdate implements EventBase {
    public BadgeUpdate m_Data;

    public Event_BadgeUpdate(BadgeUpdate b) {
        m_Data = b;
    }
}
