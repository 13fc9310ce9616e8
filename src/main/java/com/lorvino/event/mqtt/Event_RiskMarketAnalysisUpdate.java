/*
 * Carries a RiskMarketAnalysisUpdate packet as an EventBase; only the two-argument constructor
 * sets m_ErrMsg, which otherwise stays null.
 */
package com.lorvino.event.mqtt;

import com.lorvino.event.EventBase;
import com.lorvino.pkt.mqtt.response.RiskMarketAnalysisUpdate;

public class Event_RiskMarketAnalysisUpdate implements EventBase {
    public RiskMarketAnalysisUpdate m_Packet;
    public String m_ErrMsg;

    public Event_RiskMarketAnalysisUpdate(RiskMarketAnalysisUpdate packet) {
        m_Packet=packet;
    }
    public Event_RiskMarketAnalysisUpdate(RiskMarketAnalysisUpdate packet, String err) {
        // Delegates to the one-argument constructor so the packet is stored the same way in both
        // cases.
        this( packet );
        m_ErrMsg=err;
    }
}
