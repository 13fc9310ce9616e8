/*
 * Holds touch-price order preferences as Gson-mapped fields. Defaults are role 0, both quantities
 * 1, close confirmation off, and the string "2" as the touch order type.
 */
package com.lorvino.core.order;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TouchOrderSettings {

    @Expose
    @SerializedName("OrderRole")
    public int orderRole = 0;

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

    /**
     * 觸價委託單預設交易數量
     */
    @Expose
    @SerializedName("TouchOrderQuantity")
    public long touchOrderQuantity = 1;

}
