/*
 * Result event for an order quantity change: success yields one display string built from
 * localized labels, while failure keeps the raw order id and message apart.
 */
package com.lorvino.event.ajax;

import android.text.TextUtils;

import com.lorvino.event.EventBase;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

public class Event_AmendOrderQuantity implements EventBase {
    public boolean m_Success;
    public String m_Msg;
    public String m_OrderId;
    public String m_ErrMsg;

    /**
     * 修改訂單結果
     *
     * @param success 修改結果，成功為 true，其他為false
     * @param orderId 訂單系統編號
     * @param msg 結果訊息說明
     */
    public Event_AmendOrderQuantity(boolean success, String orderId, String msg) {
        m_Success = success;
        // Only the success path fills m_Msg, leaving m_OrderId and m_ErrMsg null; the failure path
        // leaves m_Msg null.
        if (success) {
            String line1 = "";
            if (!TextUtils.isEmpty(orderId)) {
                line1 += BaseApplication.getInstance().getString(R.string.new_order_echo_net_serial_number) + orderId;
            }

            if (!TextUtils.isEmpty(msg)) {
                // A newline goes in only when both parts exist, e.g. id "A1" and msg "ok" give
                // serial label plus A1, newline, description label plus ok.
                if (!TextUtils.isEmpty(line1)) {
                    line1 += "\n";
                }
                line1 += BaseApplication.getInstance().getString(R.string.new_order_echo_order_description) + msg;
            }
            m_Msg = line1;
        } else {
            m_OrderId = orderId;
            m_ErrMsg = msg;
        }
    }
}
