/*
 * Gson body for a product info query, keyed by market and id.
 */
package com.lorvino.pkt.mqtt.request.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class QueryProdInfo {
    @Expose@SerializedName("market") public String market;
    @Expose@SerializedName("id") public String id;
}
