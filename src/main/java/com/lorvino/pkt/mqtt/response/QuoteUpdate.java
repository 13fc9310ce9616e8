/*
 * Gson model for one quote message: product identity and status, previous close and limits, the
 * latest deal, ten bid and ten ask levels, and optional nested quotes and a price Range. Most
 * values stay as text, so readers do their own numeric parsing; only the time fields, flowGroup
 * and three flags are primitives. QuoteUpdatePacket holds these in a map, and its copy constructor
 * keys a single quote by prodId.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class QuoteUpdate {

    @SerializedName("prodId")
    @Expose
    public String prodId;

    @SerializedName("prevClose")
    @Expose
    public String prevClose;

    @SerializedName("pefClose")
    @Expose
    public String pefClose;

    @SerializedName("upDownMargin")
    @Expose
    public String upDownMargin;

    @SerializedName("upDown")
    @Expose
    public String upDown;

    @SerializedName("highLimit")
    @Expose
    public String highLimit;

    @SerializedName("lowLimit")
    @Expose
    public String lowLimit;

    @SerializedName("sysTime")
    @Expose
    public String sysTime;

    @SerializedName("targetId")
    @Expose
    public String targetId;

    /**
     * openTime and closeTime are longs, so a missing or null key leaves 0 rather than null, and
     * callers can't tell an absent time from a zero one.
     */
    @SerializedName("openTime")
    @Expose
    public long openTime;

    @SerializedName("closeTime")
    @Expose
    public long closeTime;

    @SerializedName("prodName")
    @Expose
    public String prodName;

    @SerializedName("denominator")
    @Expose
    public String denominator;

    @SerializedName("exchange")
    @Expose
    public String exchange;

    /**
     * isIndex is a primitive boolean, so an absent key reads as false.
     */
    @SerializedName("isIndex")
    @Expose
    public boolean isIndex;

    @SerializedName("status")
    @Expose
    public String status;

    @SerializedName("statusMsg")
    @Expose
    public String statusMsg;

    @SerializedName("defaultQuoteStatus")
    @Expose
    public String defaultQuoteStatus;

    /**
     * tradeDate and tradeTime are numeric while sysTime and updTime are strings; each format comes
     * straight from its JSON key, and nothing here converts between them.
     */
    @SerializedName("tradeDate")
    @Expose
    public long tradeDate;

    @SerializedName("tradeTime")
    @Expose
    public long tradeTime;

    @SerializedName("updTime")
    @Expose
    public String updTime;

    @SerializedName("price")
    @Expose
    public String price;

    @SerializedName("dealPrice")
    @Expose
    public String dealPrice;

    @SerializedName("dealCount")
    @Expose
    public String dealCount;

    @SerializedName("amount")
    @Expose
    public String amount;

    @SerializedName("volume")
    @Expose
    public String volume;

    /**
     * Book depth is flattened into ten numbered price and volume pairs per side, buyPrice1/buyVol1
     * through buyPrice10/buyVol10 plus the matching sell fields, so code that walks the levels
     * must name each field; any level the message omits stays null.
     */
    @SerializedName("buyPrice1")
    @Expose
    public String buyPrice1;

    @SerializedName("buyVol1")
    @Expose
    public String buyVol1;

    @SerializedName("buyPrice2")
    @Expose
    public String buyPrice2;

    @SerializedName("buyVol2")
    @Expose
    public String buyVol2;

    @SerializedName("buyPrice3")
    @Expose
    public String buyPrice3;

    @SerializedName("buyVol3")
    @Expose
    public String buyVol3;

    @SerializedName("buyPrice4")
    @Expose
    public String buyPrice4;

    @SerializedName("buyVol4")
    @Expose
    public String buyVol4;

    @SerializedName("buyPrice5")
    @Expose
    public String buyPrice5;

    @SerializedName("buyVol5")
    @Expose
    public String buyVol5;

    @SerializedName("buyPrice6")
    @Expose
    public String buyPrice6;

    @SerializedName("buyVol6")
    @Expose
    public String buyVol6;

    @SerializedName("buyPrice7")
    @Expose
    public String buyPrice7;

    @SerializedName("buyVol7")
    @Expose
    public String buyVol7;

    @SerializedName("buyPrice8")
    @Expose
    public String buyPrice8;

    @SerializedName("buyVol8")
    @Expose
    public String buyVol8;

    @SerializedName("buyPrice9")
    @Expose
    public String buyPrice9;

    @SerializedName("buyVol9")
    @Expose
    public String buyVol9;

    @SerializedName("buyPrice10")
    @Expose
    public String buyPrice10;

    @SerializedName("buyVol10")
    @Expose
    public String buyVol10;

    @SerializedName("sellPrice1")
    @Expose
    public String sellPrice1;

    @SerializedName("sellVol1")
    @Expose
    public String sellVol1;

    @SerializedName("sellPrice2")
    @Expose
    public String sellPrice2;

    @SerializedName("sellVol2")
    @Expose
    public String sellVol2;

    @SerializedName("sellPrice3")
    @Expose
    public String sellPrice3;

    @SerializedName("sellVol3")
    @Expose
    public String sellVol3;

    @SerializedName("sellPrice4")
    @Expose
    public String sellPrice4;

    @SerializedName("sellVol4")
    @Expose
    public String sellVol4;

    @SerializedName("sellPrice5")
    @Expose
    public String sellPrice5;

    @SerializedName("sellVol5")
    @Expose
    public String sellVol5;

    @SerializedName("sellPrice6")
    @Expose
    public String sellPrice6;

    @SerializedName("sellVol6")
    @Expose
    public String sellVol6;

    @SerializedName("sellPrice7")
    @Expose
    public String sellPrice7;

    @SerializedName("sellVol7")
    @Expose
    public String sellVol7;

    @SerializedName("sellPrice8")
    @Expose
    public String sellPrice8;

    @SerializedName("sellVol8")
    @Expose
    public String sellVol8;

    @SerializedName("sellPrice9")
    @Expose
    public String sellPrice9;

    @SerializedName("sellVol9")
    @Expose
    public String sellVol9;

    @SerializedName("sellPrice10")
    @Expose
    public String sellPrice10;

    @SerializedName("sellVol10")
    @Expose
    public String sellVol10;

    @SerializedName("targetName")
    @Expose
    public String targetName;

    @SerializedName("targetUpDownMargin")
    @Expose
    public String targetUpDownMargin;

    @SerializedName("targetDealPrice")
    @Expose
    public String targetDealPrice;

    /**
     * nearlySpots and info reuse QuoteUpdate, so Gson parses them with this same field set, which
     * allows further nesting; each is null when its key is absent.
     */
    @SerializedName("nearlySpots")
    @Expose
    public QuoteUpdate nearlySpots;

    @SerializedName("info")
    @Expose
    public QuoteUpdate info;

    @SerializedName("openPrice")
    @Expose
    public String openPrice;

    @SerializedName("settleMth")
    @Expose
    public String settleMth;

    /**
     * highPriceLimit and lowPriceLimit come from their own keys, separate from highLimit and
     * lowLimit; this class does not reconcile the two pairs.
     */
    @SerializedName("highPriceLimit")
    @Expose
    public String highPriceLimit;

    @SerializedName("lowPriceLimit")
    @Expose
    public String lowPriceLimit;

    /**
     * flowGroup is a long, so it reads as 0 when the key is missing.
     */
    @SerializedName("flowGroup")
    @Expose
    public long flowGroup;

    /**
     * range holds a Range with an id, name, index and price/ticket list, or null when absent.
     */
    @SerializedName("range")
    @Expose
    public Range range;

    /**
     * close and isWarrant are primitive booleans and default to false when the message lacks them.
     */
    @SerializedName("close")
    @Expose
    public boolean close;

    @SerializedName("cp")
    @Expose
    public String cp;

    @SerializedName("isWarrant")
    @Expose
    public boolean isWarrant;
}
