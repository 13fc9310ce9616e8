/*
 * Deal records result event: one constructor carries the record list, the other an error message,
 * and both set the out-board flag.
 */
package com.lorvino.event.ajax;

import com.lorvino.event.EventBase;
import com.lorvino.pkt.mqtt.response.GetDealRecordsData;

import java.util.ArrayList;

public class Event_GetDealRecords implements EventBase {
    public String m_Account;
    public boolean m_IsOutBoard;
    public String m_ErrMsg;
    public ArrayList<? extends GetDealRecordsData> m_Orders;

    public Event_GetDealRecords(boolean isOutBoard, ArrayList<? extends GetDealRecordsData> orders) {
        m_IsOutBoard = isOutBoard;
        m_Orders = orders;
    }

    /**
     * Returns this, so the account can be attached inline after either constructor.
     */
    public Event_GetDealRecords setAccount(String account){
        m_Account = account;
        return this;
    }

    public Event_GetDealRecords(boolean isOutBoard, String ErrMsg) {
        m_IsOutBoard = isOutBoard;
        m_ErrMsg = ErrMsg;
    }
}
