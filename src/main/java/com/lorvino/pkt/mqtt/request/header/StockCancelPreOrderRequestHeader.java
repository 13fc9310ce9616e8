/*
 * Header for cancelling a stock pre-order, identified by preOrderNo rather than orderId.
 */
package com.lorvino.pkt.mqtt.request.header;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StockCancelPreOrderRequestHeader extends RequestHeader {
    @Expose@SerializedName("preOrderNo") public String preOrderNo;
}
