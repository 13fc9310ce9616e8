/*
 * Header for a futures quantity amendment, adding quantity and orderId to the common fields.
 */
package com.lorvino.pkt.mqtt.request.header;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FuturesAmendOrderQuantityRequestHeader extends RequestHeader {
    @Expose@SerializedName("quantity") public String quantity;
    @Expose@SerializedName("orderId") public String orderId;
}
