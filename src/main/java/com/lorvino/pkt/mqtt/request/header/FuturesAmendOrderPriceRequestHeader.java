/*
 * Header for a futures price amendment, adding price and orderId to the common RequestHeader
 * fields.
 */
package com.lorvino.pkt.mqtt.request.header;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FuturesAmendOrderPriceRequestHeader extends RequestHeader {
    @Expose@SerializedName("price") public String price;
    @Expose@SerializedName("orderId") public String orderId;
}
