/*
 * Gson-mapped result holding a deleteSuccess flag, an orderNo string and a msg text.
 */
package com.lorvino.pkt.ajax;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CancelOrderPaket {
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
