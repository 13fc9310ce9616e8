/*
 * Holds one inventory update for a product and account, with per-entry details in map keyed by
 * string; all values stay unparsed strings.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class InventoryUpdate {

    @Expose
    @SerializedName("cp")
    public String cp;
    @Expose
    @SerializedName("prodId")
    public String prodId;
    @Expose
    @SerializedName("prodName")
    public String prodName;
    @Expose
    @SerializedName("settleMth")
    public String settleMth;
    @Expose
    @SerializedName("strikePrice")
    public String strikePrice;
    /**
     * Keeps entries in the order the JSON listed them, since LinkedTreeMap preserves insertion
     * order; Gson rejects a JSON object that repeats a key here.
     */
    @Expose
    @SerializedName("map")
    public LinkedTreeMap<String, InventoryData> map;
    @Expose
    @SerializedName("idNo")
    public String idNo;
    @Expose
    @SerializedName("account")
    public String account;
    @Expose
    @SerializedName("market")
    public String market;
    @Expose
    @SerializedName("dataTime")
    public String dataTime;

    /**
     * The map prints through its own toString, which calls InventoryData.toString for each value.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
