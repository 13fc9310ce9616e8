/*
 * Stock quantity-amendment response body holding only a time and a date as raw strings.
 */
package com.lorvino.pkt.mqtt.response.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StockAmendOrderQuantityUpdate {
    @Expose
    @SerializedName("time")
    public String time;
    @Expose
    @SerializedName("date")
    public String date;
}
