/*
 * Gson body for a stock deal-record query, carrying only queryType.
 */
package com.lorvino.pkt.mqtt.request.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StockGetDealRecords {
    @Expose@SerializedName("queryType") public String queryType;
}
