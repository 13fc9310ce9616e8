/*
 * Futures new-order response body. Two fields read keys unlike their names: date comes from
 * ord_date and tradeDate from work_date, so keep the annotations when renaming fields.
 */
package com.lorvino.pkt.mqtt.response.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FuturesNewOrderUpdate {

    @Expose
    @SerializedName("isPreOrder")
    public String isPreOrder;
    @Expose
    @SerializedName("time")
    public String time;
    @Expose
    @SerializedName("ord_date")
    public String date;
    @Expose
    @SerializedName("orderId")
    public String orderId;
    @Expose
    @SerializedName("work_date")
    public String tradeDate;

}
