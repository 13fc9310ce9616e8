/*
 * Header for an out-board quantity amendment; quantity and orderId extend RequestHeader.
 */
package com.lorvino.pkt.mqtt.request.header;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OutBoardAmendQuantityRequestHeader extends RequestHeader {
    @Expose@SerializedName("quantity") public String quantity;
    @Expose@SerializedName("orderId") public String orderId;
}
