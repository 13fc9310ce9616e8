/*
 * Holds default order-entry preferences for regular and touch-price orders as Gson-mapped fields.
 * Defaults are role 0, quantity 1, close confirmation off, and the string "2" for both strategies
 * and the touch order type.
 */
package com.lorvino.core.order;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OrderSettings {

    @Expose
    @SerializedName("OrderRole")
    public int orderRole = 0;

    @Expose
    @SerializedName("OrderStrategy")
    public String orderStrategy = "2";

    /**
     * 交易數量
     */
    @Expose
    @SerializedName("OrderQuantity")
    public long orderQuantity = 1;

    /**
     * 出场确认提醒
     */
    @Expose
    @SerializedName("CloseConfirm")
    public boolean closeConfirm = false;

    @Expose
    @SerializedName("TouchOrderType")
    public String touchOrderType = "2";

    @Expose
    @SerializedName("TouchOrderStrategy")
    public String touchOrderStrategy = "2";

    /**
     * 觸價委託單預設交易數量
     */
    @Expose
    @SerializedName("TouchOrderQuantity")
    public long touchOrderQuantity = 1;

}
