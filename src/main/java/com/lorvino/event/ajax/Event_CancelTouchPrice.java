package com.lorvino.event.ajax;

import com.lorvino.event.EventBase;
import com.lorvino.pkt.ajax.AjaxBasePacket;
import com.lorvino.pkt.ajax.CancelTouchPricePaket;

/**
 * m_TouchID is always set. Success fills m_Packet and leaves m_ErrMsg null, and failure does the
 * reverse.
 */
public class Event_CancelTouchPrice implements EventBase {

    public String m_TouchID;
    public String m_ErrMsg;
    public AjaxBasePacket<CancelTouchPricePaket, Object> m_Packet;

    /**
     * 取消 Touch Price 設置成功
     *
     * @param touchID Touch Price 編號
     */
    public Event_CancelTouchPrice(String touchID, AjaxBasePacket<CancelTouchPricePaket, Object> packet) {
        m_TouchID = touchID;
        m_Packet = packet;
    }

    /**
     * 取消 Touch Price 設置失敗
     *
     * @param touchID Touch Price 編號
     * @param msg 錯誤訊息
     */
    public Event_CancelTouchPrice(String touchID, String msg) {
        m_TouchID = touchID;
        m_ErrMsg = msg;
    }
}
