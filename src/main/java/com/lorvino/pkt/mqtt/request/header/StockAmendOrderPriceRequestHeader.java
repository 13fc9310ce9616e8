/*
 * Header for a stock price amendment, adding price, orderMode and orderId; unlike the futures
 * variant it carries orderMode.
 */
package com.lorvino.pkt.mqtt.request.header;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StockAmendOrderPriceRequestHeader extends RequestHeader {
    @Expose@SerializedName("price") public String price;
    @Expose@SerializedName("orderMode") public String orderMode;
    @Expose@SerializedName("orderId") public String orderId;
}
