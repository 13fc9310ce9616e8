/*
 * Working orders result event: the list constructor fills m_Orders, the error constructor fills
 * m_ErrMsg, and both set m_IsOutBoard.
 */
package com.lorvino.event.ajax;

import com.lorvino.event.EventBase;
import com.lorvino.pkt.mqtt.response.GetWorkingOrdersData;

import java.util.ArrayList;

public class Event_GetWorkingOrders implements EventBase {

    public String m_Account;
    public boolean m_IsOutBoard;
    public ArrayList<? extends GetWorkingOrdersData> m_Orders;
    public String m_ErrMsg;

    public Event_GetWorkingOrders(boolean isOutBoard, ArrayList<? extends GetWorkingOrdersData> orders) {
        m_IsOutBoard = isOutBoard;
        m_Orders = orders;
    }

    /**
     * Returns this, so the account can be attached in one expression with construction.
     */
    public Event_GetWorkingOrders setAccount(String account){
        m_Account = account;
        return this;
    }

    public Event_GetWorkingOrders(boolean isOutBoard, String ErrMsg) {
        m_IsOutBoard = isOutBoard;
        m_ErrMsg = ErrMsg;
    }
}
