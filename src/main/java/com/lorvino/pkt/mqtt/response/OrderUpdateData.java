/*
 * Holds one order report parsed by Gson: 47 private string fields, each bound to a JSON key
 * through SerializedName and read back through getters. Many field names differ from their keys,
 * so the SerializedName value, not the field name, decides what is read. Every field carries
 * Expose, so parsing works whether or not the Gson instance skips fields that lack it. equals,
 * hashCode and toString all walk the fields by reflection, so a field added later joins all three
 * without further change.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class OrderUpdateData {

    /**
     * Key "ot" fills m_OrderType, read by getOrderType.
     */
    @Expose
    @SerializedName("ot")
    private String m_OrderType;

    @Expose
    @SerializedName("date")
    private String m_Date;

    /**
     * Keys ending in 2, such as cp2, fill fields of their own, separate from the unsuffixed ones
     * such as cp.
     */
    @Expose
    @SerializedName("cp2")
    private String m_CP2;

    /**
     * Key "stopPriceN" fills m_StopNumerator, read by getStopNumerator, and not a field named
     * after the key.
     */
    @Expose
    @SerializedName("stopPriceN")
    private String m_StopNumerator;

    @Expose
    @SerializedName("orderId")
    private String m_OrderId;

    @Expose
    @SerializedName("strikePrice2")
    private String m_StrikePrice2;

    @Expose
    @SerializedName("bs")
    private String m_BSSide;

    @Expose
    @SerializedName("time")
    private String m_Time;

    @Expose
    @SerializedName("prodId2")
    private String m_ProdId2;

    @Expose
    @SerializedName("month2")
    private String m_Month2;

    @Expose
    @SerializedName("errMsg")
    private String m_ErrMsg;

    @Expose
    @SerializedName("bs2")
    private String m_BSSide2;

    @Expose
    @SerializedName("dealPriceD")
    private String m_DealPriceD;

    @Expose
    @SerializedName("market")
    private String m_Market;

    /**
     * Key "or" fills m_OrderRole, read by getOrderRole.
     */
    @Expose
    @SerializedName("or")
    private String m_OrderRole;

    /**
     * Key "oKind" fills m_Session and is read by getSession, so a search for the key name finds
     * neither.
     */
    @Expose
    @SerializedName("oKind")
    private String m_Session;

    @Expose
    @SerializedName("reportKind")
    private String m_ReportKind;

    @Expose
    @SerializedName("price")
    private String m_Price;

    @Expose
    @SerializedName("cp")
    private String m_CP;

    /**
     * Key "acc" fills m_Account, read by getAccount.
     */
    @Expose
    @SerializedName("acc")
    private String m_Account;

    /**
     * Key "priceN" fills m_Numerator, read by getNumerator, while "price" has its own field,
     * m_Price.
     */
    @Expose
    @SerializedName("priceN")
    private String m_Numerator;

    @Expose
    @SerializedName("qty")
    private String m_Qty;

    @Expose
    @SerializedName("stopDenominator")
    private String m_StopDenominator;

    @Expose
    @SerializedName("denominator")
    private String m_Denominator;

    /**
     * Key "seqNo" fills m_SeqNo, but its getter is named getSequenceNo.
     */
    @Expose
    @SerializedName("seqNo")
    private String m_SeqNo;

    @Expose
    @SerializedName("strikePrice")
    private String m_StrikePrice;

    /**
     * Key "os" fills m_OrderStrategy, read by getOrderStrategy.
     */
    @Expose
    @SerializedName("os")
    private String m_OrderStrategy;

    /**
     * beforeQty and afterQty are separate keys held side by side; the class computes nothing from
     * them.
     */
    @Expose
    @SerializedName("beforeQty")
    private String m_BeforeQty;

    @Expose
    @SerializedName("afterQty")
    private String m_AfterQty;

    @Expose
    @SerializedName("month")
    private String m_Month;

    @Expose
    @SerializedName("dealQty")
    private String m_DealQty;

    @Expose
    @SerializedName("leavesQty2")
    private String m_LeavesQty2;

    @Expose
    @SerializedName("sysTime")
    private String m_sysTime;

    @Expose
    @SerializedName("prodId")
    private String m_ProdId;

    @Expose
    @SerializedName("netNo")
    private String m_NetNo;

    /**
     * Key "dealPriceN" fills m_DealNumerator, "dealPriceD" fills m_DealPriceD and
     * "dealDenominator" fills m_DealDenominator, so all three stay separate fields.
     */
    @Expose
    @SerializedName("dealPriceN")
    private String m_DealNumerator;

    @Expose
    @SerializedName("errMsgShort")
    private String m_ErrMsgShort;

    @Expose
    @SerializedName("leavesQty")
    private String m_LeavesQty;

    @Expose
    @SerializedName("dealDenominator")
    private String m_DealDenominator;

    @Expose
    @SerializedName("dealPrice2")
    private String m_DealPrice2;

    @Expose
    @SerializedName("dealQty2")
    private String m_DealQty2;

    @Expose
    @SerializedName("symbolName")
    private String m_SymbolName;

    @Expose
    @SerializedName("symbolName2")
    private String m_SymbolName2;

    @Expose
    @SerializedName("errCode")
    private String m_ErrCode;

    @Expose
    @SerializedName("dealPrice")
    private String m_DealPrice;

    @Expose
    @SerializedName("stopPrice")
    private String m_StopPrice;

    /**
     * Key "od" fills m_OrderDayTrading, read by getOrderDayTrading.
     */
    @Expose
    @SerializedName("od")
    private String m_OrderDayTrading;

    /**
     * Its signature matches Object.equals, so it overrides it without the annotation. It compares
     * the non-static, non-transient fields by reflection, so two reports are equal only when all
     * their strings match, with null equal to null. A null or unrelated object gives false.
     */
    public boolean equals(Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

    /**
     * Getters return the stored strings as parsed, or null when the key was absent.
     */
    public String getAccount() {
        return m_Account;
    }

    public String getAfterQty() {
        return m_AfterQty;
    }

    public String getBSSide() {
        return m_BSSide;
    }

    public String getBSSide2() {
        return m_BSSide2;
    }

    public String getBeforeQty() {
        return m_BeforeQty;
    }

    public String getCP() {
        return m_CP;
    }

    public String getCP2() {
        return m_CP2;
    }

    public String getDate() {
        return m_Date;
    }

    public String getDealDenominator() {
        return m_DealDenominator;
    }

    public String getDealNumerator() {
        return m_DealNumerator;
    }

    public String getDealPrice() {
        return m_DealPrice;
    }

    public String getDealPrice2() {
        return m_DealPrice2;
    }

    public String getDealPriceD() {
        return m_DealPriceD;
    }

    public String getDealQty() {
        return m_DealQty;
    }

    public String getDealQty2() {
        return m_DealQty2;
    }

    public String getDenominator() {
        return m_Denominator;
    }

    public String getErrCode() {
        return m_ErrCode;
    }

    public String getErrMsg() {
        return m_ErrMsg;
    }

    public String getErrMsgShort() {
        return m_ErrMsgShort;
    }

    public String getLeavesQty() {
        return m_LeavesQty;
    }

    public String getLeavesQty2() {
        return m_LeavesQty2;
    }

    public String getMarket() {
        return m_Market;
    }

    public String getMonth() {
        return m_Month;
    }

    public String getMonth2() {
        return m_Month2;
    }

    public String getNumerator() {
        return m_Numerator;
    }

    public String getOrderDayTrading() {
        return m_OrderDayTrading;
    }

    public String getOrderId() {
        return m_OrderId;
    }

    public String getOrderRole() {
        return m_OrderRole;
    }

    public String getOrderStrategy() {
        return m_OrderStrategy;
    }

    public String getOrderType() {
        return m_OrderType;
    }

    public String getPrice() {
        return m_Price;
    }

    public String getProdId() {
        return m_ProdId;
    }

    public String getProdId2() {
        return m_ProdId2;
    }

    public String getQty() {
        return m_Qty;
    }

    public String getReportKind() {
        return m_ReportKind;
    }

    /**
     * Reads m_SeqNo, filled from the JSON key seqNo.
     */
    public String getSequenceNo() {
        return m_SeqNo;
    }

    public String getSession() {
        return m_Session;
    }

    public String getStopDenominator() {
        return m_StopDenominator;
    }

    public String getStopNumerator() {
        return m_StopNumerator;
    }

    public String getStopPrice() {
        return m_StopPrice;
    }

    public String getStrikePrice() {
        return m_StrikePrice;
    }

    public String getStrikePrice2() {
        return m_StrikePrice2;
    }

    public String getSymbolName() {
        return m_SymbolName;
    }

    public String getSymbolName2() {
        return m_SymbolName2;
    }

    public String getSysTime() {
        return m_sysTime;
    }

    public String getTime() {
        return m_Time;
    }

    /**
     * Hashes the same reflected fields that equals compares, so equal reports hash alike. No
     * method here changes a field, so the hash of an instance in a set stays fixed.
     */
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * Prints one field per line, labelled with field names such as m_OrderType rather than JSON
     * keys.
     */
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
