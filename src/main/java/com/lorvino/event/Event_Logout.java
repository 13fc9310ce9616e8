/*
 * Event carrying one message string, stored unchanged by the constructor.
 */
package com.lorvino.event;

public class Event_Logout implements EventBase {
    public String m_Msg;

    public Event_Logout(String msg) {
        m_Msg = msg;
    }
}
