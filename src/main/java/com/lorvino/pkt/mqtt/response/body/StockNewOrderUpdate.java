/*
 * Stock new-order response body whose JSON keys match the field names, unlike
 * FuturesNewOrderUpdate, which reads date and tradeDate from ord_date and work_date.
 */
package com.lorvino.pkt.mqtt.response.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StockNewOrderUpdate {
    @Expose
    @SerializedName("isPreOrder")
    public String isPreOrder;
    @Expose
    @SerializedName("time")
    public String time;
    @Expose
    @SerializedName("date")
    public String date;
    @Expose
    @SerializedName("orderId")
    public String orderId;
    @Expose
    @SerializedName("tradeDate")
    public String tradeDate;
}
