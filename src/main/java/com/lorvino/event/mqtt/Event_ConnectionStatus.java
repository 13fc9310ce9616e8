/*
 * Carries one boolean connection status as an EventBase, set once by the constructor.
 */
package com.lorvino.event.mqtt;

import com.lorvino.event.EventBase;

public class Event_ConnectionStatus implements EventBase {
    public boolean m_ConnectionStatus;

    public Event_ConnectionStatus( boolean connectionStatus ) {
        m_ConnectionStatus = connectionStatus;
    }
}
