/*
 * New-order response body for OutBoard orders, holding only the orderId.
 */
package com.lorvino.pkt.mqtt.response.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OutBoardNewOrderUpdate {

    @Expose
    @SerializedName("orderId")
    public String orderId;
}
