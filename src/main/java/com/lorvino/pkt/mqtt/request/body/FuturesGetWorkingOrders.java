/*
 * Gson body for a futures working-order query.
 */
package com.lorvino.pkt.mqtt.request.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FuturesGetWorkingOrders {
    /**
     * The empty default keeps this key in the JSON when it is unset.
     */
    @Expose@SerializedName("marketType") public String marketType = "";
    @Expose@SerializedName("queryType") public String queryType;
}
