/*
 * Carries either a SymbolInfo result or an error message as an EventBase; each constructor sets
 * one field and leaves the other null.
 */
package com.lorvino.event.mqtt;

import com.lorvino.event.EventBase;
import com.lorvino.pkt.mqtt.response.SymbolInfo;

public class Event_SymbolInfoUpdate implements EventBase {
    public SymbolInfo m_SymbolInfo;
    public String m_ErrMsg;
    public Event_SymbolInfoUpdate(SymbolInfo symbolinfo) {
        m_SymbolInfo=symbolinfo;
    }
    public Event_SymbolInfoUpdate( String errMsg )
    {
        m_ErrMsg = errMsg;
    }
}
