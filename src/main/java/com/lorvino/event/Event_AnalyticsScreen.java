/*
 * Event carrying one screen name, stored unchanged by the constructor.
 */
package com.lorvino.event;

public class Event_AnalyticsScreen implements EventBase {
    public String m_ScreenName;

    public Event_AnalyticsScreen(String screenName) {
        m_ScreenName = screenName;
    }
}
