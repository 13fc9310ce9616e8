/*
 * Carries an error report as an EventBase: a key, the TradeDispatcher packet type, and an error
 * code and message.
 */
package com.lorvino.event.mqtt;

import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.event.EventBase;

public class Event_ErrorReportUpdate implements EventBase {
    public String m_Key, m_Code, m_Msg;
    public TradeDispatcher.PacketType m_DataType;

    /**
     * The argument order is key, packet type, code, message; code and msg are both Strings, so
     * swapping them still compiles.
     */
    public Event_ErrorReportUpdate( String key, TradeDispatcher.PacketType datatyoe, String code, String msg ) {
        m_DataType=datatyoe;
        m_Code=code;
        m_Msg=msg;
        m_Key=key;
    }

}
