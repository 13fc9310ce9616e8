/*
 * Order placement result event: the two-argument constructor means success and builds m_Msg, and
 * the one-argument constructor means failure and stores m_ErrMsg unchanged.
 */
package com.lorvino.event.ajax;

import android.text.TextUtils;

import com.lorvino.event.EventBase;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

public class Event_InsertOrder implements EventBase {
    public String m_Msg;
    public String m_ErrMsg;

    /**
     * 成功
     *
     * @param orderId 訂單系統編號
     * @param msg 結果訊息說明
     */
    public Event_InsertOrder(String orderId, String msg) {
        // Starts empty so either part may be missing; with both orderId and msg empty, m_Msg ends
        // as "" rather than null.
        String line1 = "";
        if (!TextUtils.isEmpty(orderId)) {
            line1 += BaseApplication.getInstance().getString(R.string.new_order_echo_net_serial_number) + orderId;
        }

        if (!TextUtils.isEmpty(msg)) {
            if (!TextUtils.isEmpty(line1)) {
                line1 += "\n";
            }
            line1 += BaseApplication.getInstance().getString(R.string.new_order_echo_order_description) + msg;
        }
        m_Msg = line1;
    }
    
    /**
     * 失敗
     *
     * @param errMsg 結果訊息說明
     */
    public Event_InsertOrder(String errMsg) {
        m_ErrMsg = errMsg;
    }
}
