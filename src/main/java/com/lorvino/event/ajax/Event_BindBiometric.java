package com.lorvino.event.ajax;

import com.lorvino.event.EventBase;

/**
 * Code and message are stored as given, with no null or empty check.
 */
public class Event_BindBiometric implements EventBase {

    public String m_Code;
    public String m_Msg;

    /**
     * 繫結設備要求結果
     *
     * @param code 結果代碼
     * @param msg 結果訊息說明
     */
    public Event_BindBiometric(String code, String msg) {
        m_Code = code;
        m_Msg = msg;
    }
}
