/*
 * Holds close-order preferences as fields Gson maps under the serialized names shown. @Expose only
 * matters when Gson is built to exclude unannotated fields.
 */
package com.lorvino.core.order;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CloseOrderSettings {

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
    @SerializedName("CloseTickFlag")
    public boolean closeTickFlag = false;

}
