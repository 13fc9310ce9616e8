/*
 * Header for a stock quantity amendment, adding quantity, orderMode and orderId to RequestHeader.
 */
package com.lorvino.pkt.mqtt.request.header;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StockAmendOrderQuantityRequestHeader extends RequestHeader {
    @Expose@SerializedName("quantity") public String quantity;
    @Expose@SerializedName("orderMode") public String orderMode;
    @Expose@SerializedName("orderId") public String orderId;
}
