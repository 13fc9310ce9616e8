/*
 * Carries a RiskProfitAndLossUpdate packet as an EventBase; only the two-argument constructor sets
 * m_ErrMsg, which otherwise stays null.
 */
package com.lorvino.event.mqtt;

import com.lorvino.event.EventBase;
import com.lorvino.pkt.mqtt.response.RiskProfitAndLossUpdate;

public class Event_RiskProfitAndLossUpdate implements EventBase {
    public RiskProfitAndLossUpdate m_Packet;
    public String m_ErrMsg;

    public Event_RiskProfitAndLossUpdate(RiskProfitAndLossUpdate packet) {
        m_Packet=packet;
    }
    public Event_RiskProfitAndLossUpdate(RiskProfitAndLossUpdate packet, String err) {
        // Delegates to the one-argument constructor so the packet is stored in one place.
        this( packet );
        m_ErrMsg=err;
    }
}
