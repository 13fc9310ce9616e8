/*
 * Header for a futures cancel, adding orderId to RequestHeader.
 */
package com.lorvino.pkt.mqtt.request.header;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FuturesCancelOrderRequestHeader extends RequestHeader {
    @Expose@SerializedName("orderId") public String orderId;
}
