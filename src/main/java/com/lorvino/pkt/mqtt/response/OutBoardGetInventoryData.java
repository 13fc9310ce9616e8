/*
 * Holds one OutBoard inventory position parsed from JSON, as plain strings, under the empty
 * GetInventoryData base type.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OutBoardGetInventoryData extends GetInventoryData {

    /**
     * Public fields, so callers read and write them directly, without getters.
     */
    @Expose
    @SerializedName("bs")
    public String bs;
    @Expose
    @SerializedName("prodName")
    public String prodName;
    /**
     * price, priceN and denominator are separate keys, kept apart from avgPrice; no field is
     * derived from another.
     */
    @Expose
    @SerializedName("price")
    public String price;
    @Expose
    @SerializedName("avgPrice")
    public String avgPrice;
    @Expose
    @SerializedName("cp")
    public String cp;
    @Expose
    @SerializedName("qty")
    public String qty;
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
    @SerializedName("currency")
    public String currency;
    @Expose
    @SerializedName("strikePrice")
    public String strikePrice;
    @Expose
    @SerializedName("prodId")
    public String prodId;
    @Expose
    @SerializedName("upDownMargin")
    public String upDownMargin;
    /**
     * Kept as the raw string under the key urlzPL; a missing key leaves it null.
     */
    @Expose
    @SerializedName("urlzPL")
    public String urlzPL;
}
