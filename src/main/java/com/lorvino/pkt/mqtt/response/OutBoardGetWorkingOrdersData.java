/*
 * Gson data holder for one working-order entry, adding these JSON fields to whatever
 * GetWorkingOrdersData already carries. Every value is kept as a String, quantities and prices
 * included, so callers parse numbers themselves, and a missing key leaves its field null.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OutBoardGetWorkingOrdersData extends GetWorkingOrdersData {

    @SerializedName("prodId")
    @Expose
    public String prodId;

    @SerializedName("filledQty")
    @Expose
    public String filledQty;

    @SerializedName("status")
    @Expose
    public String status;

    @SerializedName("cp")
    @Expose
    public String cp;

    @SerializedName("ot")
    @Expose
    public String ot;

    @SerializedName("od")
    @Expose
    public String od;

    @SerializedName("time")
    @Expose
    public String time;

    @SerializedName("leavesQty")
    @Expose
    public String leavesQty;

    @SerializedName("strikePrice")
    @Expose
    public String strikePrice;

    @SerializedName("bs")
    @Expose
    public String bs;

    @SerializedName("month")
    @Expose
    public String month;

    /**
     * cancelable is text, not a boolean, so callers compare its string rather than reading a flag.
     */
    @SerializedName("cancelable")
    @Expose
    public String cancelable;

    @SerializedName("exchange")
    @Expose
    public String exchange;

    @SerializedName("price")
    @Expose
    public String price;

    @SerializedName("qty")
    @Expose
    public String qty;

    @SerializedName("orderId")
    @Expose
    public String orderId;

    @SerializedName("stopPrice")
    @Expose
    public String stopPrice;

    @SerializedName("exchangeName")
    @Expose
    public String exchangeName;

    /**
     * denominator, priceN, stopPriceN and stopDenominator are read from their own keys next to
     * price and stopPrice; nothing here links or converts them.
     */
    @SerializedName("denominator")
    @Expose
    public String denominator;

    @SerializedName("priceN")
    @Expose
    public String priceN;

    @SerializedName("stopPriceN")
    @Expose
    public String stopPriceN;

    @SerializedName("stopDenominator")
    @Expose
    public String stopDenominator;

}
