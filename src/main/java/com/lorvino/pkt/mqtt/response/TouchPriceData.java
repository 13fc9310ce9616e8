/*
 * Gson-mapped record of one touch-price entry, which TouchPriceUpdate groups into lists, and which
 * can also be deep-copied and printed. Every field is a String holding the raw JSON text,
 * including prices, flags such as isPreorder and times, so callers parse values themselves. Each
 * @SerializedName matches its field name, which keeps the keys fixed under any Gson naming policy.
 * Copies come from a full serialization round trip rather than a field copy, so a clone shares no
 * state with its source.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class TouchPriceData implements Cloneable, Serializable {

    @Expose
    @SerializedName("key")
    public String key;
    @Expose
    @SerializedName("qry")
    public String qry;
    @Expose
    @SerializedName("bs")
    public String bs;
    @Expose
    @SerializedName("mprodId")
    public String mprodId;
    @Expose
    @SerializedName("os")
    public String os;
    /**
     * Paired with touPrice2, as qry, os, bs, ordtype, price, ordrole and adyTrade are with their
     * 2-suffixed twins; nothing in this class links the two values.
     */
    @Expose
    @SerializedName("touPrice")
    public String touPrice;
    @Expose
    @SerializedName("touPrice2")
    public String touPrice2;
    @Expose
    @SerializedName("touCond")
    public String touCond;
    @Expose
    @SerializedName("touTag")
    public String touTag;
    @Expose
    @SerializedName("touType")
    public String touType;
    @Expose
    @SerializedName("qry2")
    public String qry2;
    @Expose
    @SerializedName("os2")
    public String os2;
    @Expose
    @SerializedName("bs2")
    public String bs2;
    @Expose
    @SerializedName("comno")
    public String comno;
    @Expose
    @SerializedName("comym")
    public String comym;
    @Expose
    @SerializedName("stkprice")
    public String stkprice;
    @Expose
    @SerializedName("cp")
    public String cp;
    @Expose
    @SerializedName("touTick")
    public String touTick;
    @Expose
    @SerializedName("ordtype")
    public String ordtype;
    @Expose
    @SerializedName("price")
    public String price;
    @Expose
    @SerializedName("ordrole")
    public String ordrole;
    @Expose
    @SerializedName("ordtype2")
    public String ordtype2;
    @Expose
    @SerializedName("price2")
    public String price2;
    @Expose
    @SerializedName("ordrole2")
    public String ordrole2;
    @Expose
    @SerializedName("qryMatch")
    public String qryMatch;
    @Expose
    @SerializedName("errMsg")
    public String errMsg;
    @Expose
    @SerializedName("actNo")
    public String actNo;
    /**
     * A String, not a boolean, so whatever text the JSON sends is kept unchanged.
     */
    @Expose
    @SerializedName("isPreorder")
    public String isPreorder;
    @Expose
    @SerializedName("submitTime")
    public String submitTime;
    @Expose
    @SerializedName("seqNo")
    public String seqNo;
    @Expose
    @SerializedName("sysTime")
    public String sysTime;
    @Expose
    @SerializedName("adyTrade")
    public String adyTrade;
    @Expose
    @SerializedName("adyTrade2")
    public String adyTrade2;
    @Expose
    @SerializedName("channel")
    public String channel;
    @Expose
    @SerializedName("touTagName")
    public String touTagName;
    @Expose
    @SerializedName("prodId")
    public String prodId;
    @Expose
    @SerializedName("prodName")
    public String prodName;

    /**
     * Object.clone throws CloneNotSupportedException only for classes that do not implement
     * Cloneable, which this one does. The copy actually returned comes from SerializationUtils.clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        super.clone();
        // Round-trips this object through Java serialization; every field is a String, so the copy
        // matches field by field, and callers must cast the Object result.
        return SerializationUtils.clone(this);
    }

    @Override
    public String toString() {
        // Reflection lists each field as name=value on its own line, null fields included, which
        // suits logging a whole entry.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
