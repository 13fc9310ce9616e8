/*
 * Carries an account report change as an EventBase: a list of account strings, the TradeDispatcher
 * packet type and the ChangeType mode. The constructor stores all three references as given, so
 * the list is shared with the caller rather than copied here.
 */
package com.lorvino.event.mqtt;

import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.event.EventBase;
import com.lorvino.util.ChangeType;

import java.util.ArrayList;

public class Event_AccountReportUpdate implements EventBase {
    public ArrayList<String> m_Accounts;
    public TradeDispatcher.PacketType m_DataType;
    public ChangeType m_UpdateMode;

    public Event_AccountReportUpdate( ArrayList<String> accounts, TradeDispatcher.PacketType datatype, ChangeType updateMode ) {
        m_Accounts = accounts;
        m_UpdateMode = updateMode;
        this.m_DataType =  datatype;
    }
}
