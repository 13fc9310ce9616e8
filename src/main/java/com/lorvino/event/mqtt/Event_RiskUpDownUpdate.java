/*
 * Carries a RiskUpDownUpdate packet as an EventBase; only the two-argument constructor sets
 * m_ErrMsg, which otherwise stays null.
 */
package com.lorvino.event.mqtt;

import com.lorvino.event.EventBase;
import com.lorvino.pkt.mqtt.response.RiskUpDownUpdate;

public class Event_RiskUpDownUpdate implements EventBase {
    public RiskUpDownUpdate m_Packet;
    public String m_ErrMsg;
    public Event_RiskUpDownUpdate(RiskUpDownUpdate packet) {
        m_Packet=packet;
    }
    public Event_RiskUpDownUpdate(RiskUpDownUpdate packet, String err) {
        this( packet );
        m_ErrMsg=err;
    }
}
