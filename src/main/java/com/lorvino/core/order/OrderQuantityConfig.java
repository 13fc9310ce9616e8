/*
 * Holds order-entry settings that Gson maps to the given names: the order quantity and the
 * stop-order quantity, both starting at 1, and a close-confirmation flag that starts off.
 */
package com.lorvino.core.order;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OrderQuantityConfig {
    /**
     * 委托下单的数量
     */
    @Expose
    @SerializedName("OrderQuantity")
    public long orderQuantity = 1L;
    /**
     * 平仓是否需要确认
     */
    @Expose
    @SerializedName("CloseConfirm")
    public boolean closeConfirm = false;

    /**
     * 止损单委托数量
     */
    @Expose
    @SerializedName("StopOrderQuantity")
    public long stopOrderQuantity = 1L;
}
