/*
 * Quantity-amendment response body for OutBoard orders, holding only the orderId string.
 */
package com.lorvino.pkt.mqtt.response.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OutBoardAmendQuantityUpdate {

    @Expose
    @SerializedName("orderId")
    public String orderId;
}
