/*
 * Result event for an order cancellation, built the same way as the quantity change result: on
 * success orderId and msg merge into one localized display string, and on failure they are kept as
 * given in separate fields.
 */
package com.lorvino.event.ajax;

import android.text.TextUtils;

import com.lorvino.event.EventBase;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

public class Event_CancelOrder implements EventBase {
    /**
     * 取消訂單結果，取消成功為 true，其他為false
     */
    public boolean m_Success;
    /**
     * 成功結果訊息
     */
    public String m_Msg;
    /**
     * 訂單系統編號
     */
    public String m_OrderId;
    /**
     * 結果訊息說明
     */
    public String m_ErrMsg;

    /**
     * 取消訂單結果，取消成功為 true，其他為false
     *
     * @param success 取消結果，成功為 true，其他為false
     * @param orderId 訂單系統編號
     * @param msg 結果訊息說明
     */
    public Event_CancelOrder(boolean success, String orderId, String msg) {
        m_Success = success;
        // TextUtils.isEmpty treats null and "" alike, so with both inputs empty m_Msg ends as an
        // empty string, not null.
        if (success) {
            String line1 = "";
            if (!TextUtils.isEmpty(orderId)) {
                line1 += BaseApplication.getInstance().getString(R.string.new_order_echo_net_serial_number) + orderId;
            }

            if (!TextUtils.isEmpty(msg)) {
                // The separator goes in only between two parts; an id alone gives a single line
                // with no trailing newline.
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
