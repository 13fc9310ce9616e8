/*
 * Gson-mapped request body for amending an order's price: each public String field binds to the
 * JSON key named in its @SerializedName, and getJsAction tags the packet with AMEND_ORDER_PRICE so
 * the dispatcher can route it. Every value, price and quantity included, stays text, so parsing
 * and validation happen wherever the packet is consumed.
 */
package com.lorvino.pkt.js;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.service.TradeDispatcher;

public class JsAmendOrderPricePacker implements JsBasePacket{

    @Expose
    @SerializedName("cp")
    public String cp;

    @Expose
    @SerializedName("cp2")
    public String cp2;

    @Expose
    @SerializedName("strikePrice")
    public String strikePrice;

    @Expose
    @SerializedName("strikePrice2")
    public String strikePrice2;

    @Expose
    @SerializedName("month")
    public String month;

    @Expose
    @SerializedName("month2")
    public String month2;

    @Expose
    @SerializedName("market")
    public String market;

    @Expose
    @SerializedName("cust_id")
    public String cust_id;

    @Expose
    @SerializedName("branch_id")
    public String branch_id;

    @Expose
    @SerializedName("buysell")
    public String buysell;

    @Expose
    @SerializedName("orderKind")
    public String orderKind;

    /**
     * Present here but absent from the amend-quantity and cancel packets, whose fields are
     * otherwise the same set.
     */
    @Expose
    @SerializedName("orderType")
    public String orderType;

    @Expose
    @SerializedName("price")
    public String price;

    @Expose
    @SerializedName("prodId")
    public String prodId;

    @Expose
    @SerializedName("prodId2")
    public String prodId2;

    @Expose
    @SerializedName("quantity")
    public String quantity;

    @Expose
    @SerializedName("orderId")
    public String orderId;

    @Expose
    @SerializedName("orderRole")
    public String orderRole;

    @Expose
    @SerializedName("orderInstruct")
    public String orderInstruct;

    @Expose
    @SerializedName("orderMode")
    public String orderMode;

    @Expose
    @SerializedName("tradeDate")
    public String tradeDate;

    /**
     * Constant per class, so the action depends only on which packet type the JSON is parsed into,
     * never on any field value.
     */
    @Override
    public TradeDispatcher.JsAction getJsAction() {
        return TradeDispatcher.JsAction.AMEND_ORDER_PRICE;
    }
}
