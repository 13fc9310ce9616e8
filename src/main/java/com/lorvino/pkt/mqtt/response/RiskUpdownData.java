/*
 * Gson model of paired up and down figures (mark, cost, delta) plus tonetbal and monthGain. All
 * are kept as strings, so callers parse them and must handle null for any absent key.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RiskUpdownData {

    @SerializedName("markUp")
    @Expose
    public String markUp;

    @SerializedName("costUp")
    @Expose
    public String costUp;

    @SerializedName("deltaUp")
    @Expose
    public String deltaUp;

    @SerializedName("markDn")
    @Expose
    public String markDn;

    @SerializedName("costDn")
    @Expose
    public String costDn;

    @SerializedName("deltaDn")
    @Expose
    public String deltaDn;

    @SerializedName("tonetbal")
    @Expose
    public String tonetbal;

    @SerializedName("monthGain")
    @Expose
    public String monthGain;

}
