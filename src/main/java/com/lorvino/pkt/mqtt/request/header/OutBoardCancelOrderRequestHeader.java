/*
 * Header for an out-board cancel, adding only orderId.
 */
package com.lorvino.pkt.mqtt.request.header;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OutBoardCancelOrderRequestHeader extends RequestHeader {
    @Expose@SerializedName("orderId") public String orderId;
}
