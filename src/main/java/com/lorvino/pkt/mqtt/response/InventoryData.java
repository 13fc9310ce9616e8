/*
 * Holds one inventory entry from JSON, with every amount kept as the unparsed string it arrived
 * as.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class InventoryData {

    /**
     * Stays null when the JSON omits the key; the same holds for every field here.
     */
    @Expose
    @SerializedName("buySell")
    public String buySell;
    @Expose
    @SerializedName("quantity")
    public String quantity;
    @Expose
    @SerializedName("avgPrice")
    public String avgPrice;
    @Expose
    @SerializedName("marketPrice")
    public String marketPrice;
    @Expose
    @SerializedName("profit")
    public String profit;
    @Expose
    @SerializedName("profitRate")
    public String profitRate;

    /**
     * Lists every field by reflection, so a field added later shows up without a change here.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
