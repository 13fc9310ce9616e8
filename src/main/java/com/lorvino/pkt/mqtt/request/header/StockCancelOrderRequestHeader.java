/*
 * Header for a stock cancel, adding orderId to RequestHeader.
 */
package com.lorvino.pkt.mqtt.request.header;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StockCancelOrderRequestHeader extends RequestHeader {
    @Expose@SerializedName("orderId") public String orderId;
}
