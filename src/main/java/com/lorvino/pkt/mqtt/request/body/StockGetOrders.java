/*
 * Gson body for a stock order query, carrying only queryType.
 */
package com.lorvino.pkt.mqtt.request.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StockGetOrders {
    @Expose@SerializedName("queryType") public String queryType;
}
