/*
 * Gson mapping target for one symbol's description: flat string and boolean fields plus nested
 * lists, maps and the Warrant and Futures records declared inside it. Each @SerializedName repeats
 * its field name, so the JSON keys stay fixed even when a Gson naming policy is set. @Expose takes
 * effect only when the Gson instance is built with excludeFieldsWithoutExposeAnnotation.
 * Price-like values such as minTick and the two price limits are kept as strings, so any
 * arithmetic needs the caller to parse them first.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;

public class SymbolInfo {

    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("targetType")
    public String targetType;
    @Expose
    @SerializedName("exchange")
    public String exchange;
    @Expose
    @SerializedName("exchangeName")
    public String exchangeName;
    /**
     * A primitive, so an absent or null key leaves it false rather than null; absence and an
     * explicit false cannot be told apart afterwards.
     */
    @Expose
    @SerializedName("isStock")
    public boolean isStock;
    @Expose
    @SerializedName("isWarrant")
    public boolean isWarrant;
    @Expose
    @SerializedName("minTick")
    public String minTick;
    @Expose
    @SerializedName("lowPriceLimit")
    public String lowPriceLimit;
    @Expose
    @SerializedName("highPriceLimit")
    public String highPriceLimit;
    @Expose
    @SerializedName("pefClose")
    public String pefClose;
    @Expose
    @SerializedName("tcmonth")
    public ArrayList<String> tcmonth;
    @Expose
    @SerializedName("cmonth")
    public ArrayList<String> cmonth;
    /**
     * Gson's LinkedTreeMap iterates in insertion order, so keys come back in the order the JSON
     * listed them.
     */
    @Expose
    @SerializedName("tmonths")
    public LinkedTreeMap<String, String> tmonths;
    @Expose
    @SerializedName("months")
    public LinkedTreeMap<String, String> months;
    @Expose
    @SerializedName("atmStrikePrice")
    public String atmStrikePrice;
    @Expose
    @SerializedName("settleMth")
    public String settleMth;
    @Expose
    @SerializedName("targetId")
    public String targetId;
    @Expose
    @SerializedName("targetName")
    public String targetName;
    @Expose
    @SerializedName("currency")
    public String currency;
    @Expose
    @SerializedName("denominator")
    public String denominator;
    /**
     * Declared as Object, so Gson fills it by JSON shape: objects become LinkedTreeMap, arrays
     * become ArrayList, and every number becomes a Double.
     */
    @Expose
    @SerializedName("info")
    public Object info;
    @Expose
    @SerializedName("monthsPrice")
    public HashMap<String, ArrayList<String>> monthsPrice;
    @Expose
    @SerializedName("warrants")
    public ArrayList<Warrant> warrants;
    @Expose
    @SerializedName("futures")
    public ArrayList<Futures> futures;
    @Expose
    @SerializedName("range")
    public Range range;

    /**
     * Non-static inner class, so code outside SymbolInfo must create it through an instance, as in
     * info.new Warrant().
     */
    public class Warrant {
        @Expose
        @SerializedName("name")
        public String name;
        @Expose
        @SerializedName("warrantId")
        public String warrantId;
        @Expose
        @SerializedName("warrantCB")
        public String warrantCB;
        @Expose
        @SerializedName("warrantBS")
        public String warrantBS;
        @Expose
        @SerializedName("warrantBSMsg")
        public String warrantBSMsg;
        @Expose
        @SerializedName("dayLeft")
        public String dayLeft;
        @Expose
        @SerializedName("stkName")
        public String stkName;
        @Expose
        @SerializedName("warrantDate")
        public String warrantDate;
        @Expose
        @SerializedName("warrantDist")
        public String warrantDist;
        @Expose
        @SerializedName("stkId")
        public String stkId;
    }


    public class Futures {

        @Expose
        @SerializedName("name")
        public String name;
        @Expose
        @SerializedName("id")
        public String id;
        @Expose
        @SerializedName("productType")
        public String productType;
    }
}
