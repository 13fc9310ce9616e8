/*
 * Lightning product query result: each constructor sets only one of the product list and the error
 * message, and the account is attached through chained setAccount.
 */
package com.lorvino.event.ajax;

import com.lorvino.event.EventBase;
import com.lorvino.pkt.mqtt.response.OutBoardGetLightningProductData;

import java.util.ArrayList;

/**
 * 所有Lightning商品查詢
 */
public class Event_GetLightningProduct implements EventBase {

    public String m_Account;
    public ArrayList<OutBoardGetLightningProductData> m_DataList;
    public String m_ErrMsg;

    public Event_GetLightningProduct(ArrayList<OutBoardGetLightningProductData> dataList) {
        m_DataList = dataList;
    }

    public Event_GetLightningProduct setAccount(String account){
        m_Account = account;
        return this;
    }

    /**
     * Error path; m_DataList stays null here, which tells this case apart from a list result.
     */
    public Event_GetLightningProduct(String ErrMsg) {
        m_ErrMsg = ErrMsg;
    }
}
