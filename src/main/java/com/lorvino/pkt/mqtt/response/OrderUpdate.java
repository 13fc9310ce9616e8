/*
 * Holds order details keyed by string in orders, in JSON order, plus a rebuild_action string sent
 * beside them.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

public class OrderUpdate {
    @Expose
    @SerializedName("orders")
    public LinkedTreeMap<String, OrderUpdateData> orders;
    @Expose
    @SerializedName("rebuild_action")
    public String rebuild_action;
}
