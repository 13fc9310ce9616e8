/*
 * Gson-mapped result with the same three fields and JSON keys as the cancel-order packet,
 * deleteSuccess included.
 */
package com.lorvino.pkt.ajax;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InsertOrderPaket {
    @Expose
    @SerializedName("deleteSuccess")
    public boolean deleteSuccess;
    @Expose
    @SerializedName("orderNo")
    public String orderNo;
    @Expose
    @SerializedName("msg")
    public String msg;
}
