/*
 * Gson model holding one profit-and-loss snapshot. Every metric, putBalqty and callBalqty
 * included, is a String, so a missing key yields null rather than zero.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RiskProfitAndLossData {

    @SerializedName("svalue")
    @Expose
    public String svalue;

    @SerializedName("optamt")
    @Expose
    public String optamt;

    @SerializedName("bvalue")
    @Expose
    public String bvalue;

    @SerializedName("timev")
    @Expose
    public String timev;

    @SerializedName("income")
    @Expose
    public String income;

    @SerializedName("totamt")
    @Expose
    public String totamt;

    @SerializedName("putBalqty")
    @Expose
    public String putBalqty;

    @SerializedName("callBalqty")
    @Expose
    public String callBalqty;

    @SerializedName("ungainBymkt")
    @Expose
    public String ungainBymkt;

    @SerializedName("taxamt")
    @Expose
    public String taxamt;

    @SerializedName("tonetbal")
    @Expose
    public String tonetbal;

    /**
     * totamt_pre is read from its own key next to totamt; this class neither compares the two nor
     * derives one from the other.
     */
    @SerializedName("totamt_pre")
    @Expose
    public String totamt_pre;
}
