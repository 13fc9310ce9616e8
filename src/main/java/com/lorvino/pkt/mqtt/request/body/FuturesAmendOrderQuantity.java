/*
 * Gson body for a futures quantity amendment, with the same field set as the futures price
 * amendment body.
 */
package com.lorvino.pkt.mqtt.request.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FuturesAmendOrderQuantity {
    /**
     * Private with no accessor, so force always goes out as "N".
     */
    @Expose@SerializedName("force") private String force = "N";
    @Expose@SerializedName("signtype") private String signtype = "1";
    @Expose@SerializedName("b64data") public String b64data;
    @Expose@SerializedName("pkcs1") public String pkcs1;
    @Expose@SerializedName("signcode") public String signcode;
}
