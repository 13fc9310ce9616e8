/*
 * Inventory result event: the list constructor stores the caller's list reference as is, the error
 * constructor leaves m_DataList null, and both set the out-board flag.
 */
package com.lorvino.event.ajax;

import com.lorvino.event.EventBase;
import com.lorvino.pkt.mqtt.response.GetInventoryData;

import java.util.ArrayList;

/**
 * 自有存貨
 */
public class Event_GetInventory implements EventBase {

    public boolean m_IsOutBoard;
    public String m_Account;
    public ArrayList<? extends GetInventoryData> m_DataList;
    public String m_ErrMsg;

    public Event_GetInventory(boolean isOutBoard, ArrayList<? extends GetInventoryData> dataList) {
        m_IsOutBoard = isOutBoard;
        m_DataList = dataList;
    }

    /**
     * Returns this, so it can follow either constructor in one expression.
     */
    public Event_GetInventory setAccount(String account){
        m_Account = account;
        return this;
    }

    public Event_GetInventory(boolean isOutBoard, String ErrMsg) {
        m_IsOutBoard = isOutBoard;
        m_ErrMsg = ErrMsg;
    }
}
