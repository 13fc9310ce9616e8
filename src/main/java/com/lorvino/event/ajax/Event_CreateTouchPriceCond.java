package com.lorvino.event.ajax;

import com.lorvino.event.EventBase;
import com.lorvino.pkt.ajax.AjaxBasePacket;
import com.lorvino.pkt.ajax.CreateTouchPriceCondPaket;

/**
 * The failure forms set m_ErrMsg, and only the two-argument form also sets m_Key. The success form
 * sets only m_Packet, which stays null on failure.
 */
public class Event_CreateTouchPriceCond implements EventBase {

    public String m_ErrMsg;
    public AjaxBasePacket<CreateTouchPriceCondPaket, Object> m_Packet;
    public String m_Key;

    /**
     * Touch Price 條件設置失敗
     *
     * @param errMsg 錯誤訊息
     */
    public Event_CreateTouchPriceCond(String errMsg) {
        m_ErrMsg = errMsg;
    }

    /**
     * Touch Price 條件設置失敗
     *
     * @param key Touch Price 編號
     * @param errMsg 錯誤訊息
     */
    public Event_CreateTouchPriceCond(String key, String errMsg) {
        m_Key = key;
        m_ErrMsg = errMsg;
    }

    public Event_CreateTouchPriceCond(AjaxBasePacket<CreateTouchPriceCondPaket, Object> packet) {
        m_Packet = packet;
    }
}
