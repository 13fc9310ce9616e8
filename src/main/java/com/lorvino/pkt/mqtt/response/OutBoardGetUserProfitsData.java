/*
 * Holds one OutBoard account summary parsed from JSON under the empty GetUserProfitsData base
 * type, with every balance, margin and rate as an unparsed string.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OutBoardGetUserProfitsData extends GetUserProfitsData {

    /**
     * Strings keep the exact text sent, so callers parse them to numbers themselves and handle an
     * absent key, which leaves null.
     */
    @Expose
    @SerializedName("deposit")
    public String deposit;
    /**
     * bValue and sValue are separate keys held side by side; nothing here nets them.
     */
    @Expose
    @SerializedName("bValue")
    public String bValue;
    @Expose
    @SerializedName("floatProfit")
    public String floatProfit;
    @Expose
    @SerializedName("amount")
    public String amount;
    @Expose
    @SerializedName("rlzPL")
    public String rlzPL;
    @Expose
    @SerializedName("equity")
    public String equity;
    @Expose
    @SerializedName("maintainMargin")
    public String maintainMargin;
    @Expose
    @SerializedName("withdraw")
    public String withdraw;
    @Expose
    @SerializedName("sValue")
    public String sValue;
    @Expose
    @SerializedName("realizeCost")
    public String realizeCost;
    @Expose
    @SerializedName("balance")
    public String balance;
    @Expose
    @SerializedName("premium")
    public String premium;
    /**
     * One currency string covers the whole record; nothing here converts amounts between
     * currencies.
     */
    @Expose
    @SerializedName("currency")
    public String currency;
    @Expose
    @SerializedName("maintenceRate")
    public String maintenceRate;
    @Expose
    @SerializedName("yesterdayBalance")
    public String yesterdayBalance;
    @Expose
    @SerializedName("liquidationValue")
    public String liquidationValue;
    @Expose
    @SerializedName("initialMargin")
    public String initialMargin;
    @Expose
    @SerializedName("unPremium")
    public String unPremium;
    @Expose
    @SerializedName("rate")
    public String rate;
}
