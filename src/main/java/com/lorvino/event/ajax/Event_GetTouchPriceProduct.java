/*
 * Touch Price product query result: one constructor carries the product list, the other an error
 * message, leaving the other field null.
 */
package com.lorvino.event.ajax;

import com.lorvino.event.EventBase;
import com.lorvino.pkt.mqtt.response.GetTouchPriceProductData;

import java.util.ArrayList;

/**
 * 所有Touch Price商品查詢
 */
public class Event_GetTouchPriceProduct implements EventBase {

    public String m_Account;
    public ArrayList<GetTouchPriceProductData> m_DataList;
    public String m_ErrMsg;

    public Event_GetTouchPriceProduct(ArrayList<GetTouchPriceProductData> dataList) {
        m_DataList = dataList;
    }

    /**
     * Returns this, so the account can be set in the same expression as construction.
     */
    public Event_GetTouchPriceProduct setAccount(String account){
        m_Account = account;
        return this;
    }

    public Event_GetTouchPriceProduct(String ErrMsg) {
        m_ErrMsg = ErrMsg;
    }
}
