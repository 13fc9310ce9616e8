/*
 * Gson body for a futures order query.
 */
package com.lorvino.pkt.mqtt.request.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FuturesGetOrders {
    /**
     * The empty default is not null, so Gson still serializes this key when it is unset.
     */
    @Expose@SerializedName("marketType") public String marketType = "";
    @Expose@SerializedName("queryType") public String queryType;
}
