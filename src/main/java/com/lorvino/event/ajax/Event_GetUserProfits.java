/*
 * User profit result event: the list constructor fills m_DataList, the error constructor fills
 * m_ErrMsg, and both record the out-board flag.
 */
package com.lorvino.event.ajax;

import com.lorvino.event.EventBase;
import com.lorvino.pkt.mqtt.response.GetUserProfitsData;

import java.util.ArrayList;

/**
 * 使用者獲利點數狀況
 */
public class Event_GetUserProfits implements EventBase {

    public String m_Account;
    public boolean m_IsOutBoard;
    public ArrayList<? extends GetUserProfitsData> m_DataList;
    public String m_ErrMsg;

    public Event_GetUserProfits(boolean isOutBoard, ArrayList<? extends GetUserProfitsData> dataList) {
        m_IsOutBoard = isOutBoard;
        m_DataList = dataList;
    }

    /**
     * Returns this, so the account can be chained after either constructor.
     */
    public Event_GetUserProfits setAccount(String account){
        m_Account = account;
        return this;
    }

    /**
     * Error path; m_DataList stays null, so a null list marks a failed query.
     */
    public Event_GetUserProfits(boolean isOutBoard, String ErrMsg) {
        m_IsOutBoard = isOutBoard;
        m_ErrMsg = ErrMsg;
    }
}
