/*
 * Holds one OutBoard deal record parsed from JSON, every value as a string; it extends the empty
 * GetDealRecordsData, so code can treat it as that base type.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OutBoardGetDealRecordsData extends GetDealRecordsData {

    /**
     * Each field name equals its JSON key, so renaming a field still needs the SerializedName
     * value left as it is.
     */
    @Expose
    @SerializedName("strikePrice")
    public String strikePrice;
    @Expose
    @SerializedName("bs")
    public String bs;
    @Expose
    @SerializedName("orderId")
    public String orderId;
    @Expose
    @SerializedName("od")
    public String od;
    @Expose
    @SerializedName("month")
    public String month;
    @Expose
    @SerializedName("dealQty")
    public String dealQty;
    /**
     * dealPrice, dealPriceN and dealDenominator arrive as three separate strings; nothing here
     * combines them.
     */
    @Expose
    @SerializedName("dealPrice")
    public String dealPrice;
    @Expose
    @SerializedName("qty")
    public String qty;
    @Expose
    @SerializedName("time")
    public String time;
    @Expose
    @SerializedName("os")
    public String os;
    @Expose
    @SerializedName("prodId")
    public String prodId;
    @Expose
    @SerializedName("exchange")
    public String exchange;
    @Expose
    @SerializedName("exchangeName")
    public String exchangeName;
    @Expose
    @SerializedName("cp")
    public String cp;
    @Expose
    @SerializedName("dealDenominator")
    public String dealDenominator;
    @Expose
    @SerializedName("dealPriceN")
    public String dealPriceN;
}
