/*
 * Holds one OutBoard order row parsed from JSON under the empty GetOrdersData base type, with
 * every value, flags and quantities included, kept as a string.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OutBoardGetOrdersData extends GetOrdersData {

    /**
     * Each field name equals its JSON key, so a rename still needs the SerializedName value kept.
     */
    @Expose
    @SerializedName("bs")
    public String bs;
    /**
     * Arrives as a string, not a boolean, so callers compare its text themselves.
     */
    @Expose
    @SerializedName("cancelable")
    public String cancelable;
    @Expose
    @SerializedName("price")
    public String price;
    @Expose
    @SerializedName("cp")
    public String cp;
    @Expose
    @SerializedName("status")
    public String status;
    /**
     * qty, filledQty and leavesQty come as separate keys; the class checks no relation between
     * them.
     */
    @Expose
    @SerializedName("filledQty")
    public String filledQty;
    @Expose
    @SerializedName("qty")
    public String qty;
    @Expose
    @SerializedName("ot")
    public String ot;
    @Expose
    @SerializedName("exchange")
    public String exchange;
    @Expose
    @SerializedName("exchangeName")
    public String exchangeName;
    @Expose
    @SerializedName("orderId")
    public String orderId;
    /**
     * priceN and denominator sit beside price, and stopPriceN and stopDenominator beside
     * stopPrice, each as its own string.
     */
    @Expose
    @SerializedName("priceN")
    public String priceN;
    @Expose
    @SerializedName("month")
    public String month;
    @Expose
    @SerializedName("denominator")
    public String denominator;
    @Expose
    @SerializedName("time")
    public String time;
    @Expose
    @SerializedName("od")
    public String od;
    @Expose
    @SerializedName("leavesQty")
    public String leavesQty;
    @Expose
    @SerializedName("prodId")
    public String prodId;
    @Expose
    @SerializedName("strikePrice")
    public String strikePrice;
    @Expose
    @SerializedName("stopPrice")
    public String stopPrice;
    @Expose
    @SerializedName("stopPriceN")
    public String stopPriceN;
    @Expose
    @SerializedName("stopDenominator")
    public String stopDenominator;
}
