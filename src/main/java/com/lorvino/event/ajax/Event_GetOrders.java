/*
 * Order query result event: the list constructor fills m_Orders, the error constructor fills
 * m_ErrMsg, and both set m_IsOutBoard.
 */
package com.lorvino.event.ajax;

import com.lorvino.event.EventBase;
import com.lorvino.pkt.mqtt.response.GetOrdersData;

import java.util.ArrayList;

public class Event_GetOrders implements EventBase {
    public String m_Account;
    public String m_Msg;
    public boolean m_IsOutBoard;
    public String m_ErrMsg;
    public ArrayList<? extends GetOrdersData> m_Orders;

    /**
     * Stores the given list reference without copying, so later changes to that list show through.
     */
    public Event_GetOrders(boolean isOutBoard, ArrayList<? extends GetOrdersData> orders) {
        m_IsOutBoard = isOutBoard;
        m_Orders = orders;
    }

    /**
     * Returns this for chaining onto either constructor.
     */
    public Event_GetOrders setAccount(String account){
        m_Account = account;
        return this;
    }

    public Event_GetOrders(boolean isOutBoard, String ErrMsg) {
        m_IsOutBoard = isOutBoard;
        m_ErrMsg = ErrMsg;
    }
}
