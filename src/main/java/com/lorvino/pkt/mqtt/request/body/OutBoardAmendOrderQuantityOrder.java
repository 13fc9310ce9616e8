/*
 * Gson body for an out-board quantity amendment; unlike the futures and stock bodies it has no
 * force field, only a fixed signtype and three strings the caller fills.
 */
package com.lorvino.pkt.mqtt.request.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OutBoardAmendOrderQuantityOrder {
    @Expose@SerializedName("signtype") private String signtype = "1";
    @Expose@SerializedName("b64data") public String b64data;
    @Expose@SerializedName("pkcs1") public String pkcs1;
    @Expose@SerializedName("signcode") public String signcode;
}
