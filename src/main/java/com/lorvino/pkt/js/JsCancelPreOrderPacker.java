/*
 * Gson-mapped request body for cancelling a pre-order; getJsAction returns CANCEL_PRE_ORDER. It
 * names the pre-order by preOrderNo and, unlike the regular cancel packet, has no orderId, no cp,
 * strikePrice or month, and no fields with a 2 suffix.
 */
package com.lorvino.pkt.js;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.service.TradeDispatcher;

public class JsCancelPreOrderPacker implements JsBasePacket {

    @Expose
    @SerializedName("cust_id")
    public String cust_id;

    @Expose
    @SerializedName("branch_id")
    public String branch_id;

    @Expose
    @SerializedName("market")
    public String market;

    /**
     * Stands in the place orderId takes in the other cancel and amend packets.
     */
    @Expose
    @SerializedName("preOrderNo")
    public String preOrderNo;

    @Expose
    @SerializedName("buysell")
    public String buysell;

    @Expose
    @SerializedName("orderKind")
    public String orderKind;

    @Expose
    @SerializedName("price")
    public String price;

    @Expose
    @SerializedName("prodId")
    public String prodId;

    @Expose
    @SerializedName("quantity")
    public String quantity;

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
     * Constant per class, so every instance dispatches as a pre-order cancel.
     */
    @Override
    public TradeDispatcher.JsAction getJsAction() {
        return TradeDispatcher.JsAction.CANCEL_PRE_ORDER;
    }
}
