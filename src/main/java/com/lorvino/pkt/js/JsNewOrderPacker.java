/*
 * Gson-mapped request body for placing a new order, tagged NEW_ORDER. It shares the product, side
 * and customer fields with the amend and cancel packets but adds buysell2, account, od, os and ot,
 * and has no orderId or tradeDate field. All values are strings bound to same-named JSON keys.
 */
package com.lorvino.pkt.js;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.service.TradeDispatcher;

public class JsNewOrderPacker implements JsBasePacket{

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

    /**
     * Only this packet has a second side field; the amend and cancel packets carry buysell alone.
     */
    @Expose
    @SerializedName("buysell2")
    public String buysell2;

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
    @SerializedName("prodId2")
    public String prodId2;

    @Expose
    @SerializedName("quantity")
    public String quantity;

    /**
     * Absent from the other order packets, which identify the customer only through cust_id and
     * branch_id.
     */
    @Expose
    @SerializedName("account")
    public String account;

    /**
     * Used as it stands: od, os and ot are bound to JSON keys of the same short names.
     */
    @Expose
    @SerializedName("od")
    public String od;

    @Expose
    @SerializedName("orderRole")
    public String orderRole;

    @Expose
    @SerializedName("os")
    public String os;

    @Expose
    @SerializedName("ot")
    public String ot;

    @Expose
    @SerializedName("orderMode")
    public String orderMode;

    @Expose
    @SerializedName("orderInstruct")
    public String orderInstruct;

    /**
     * Fixed per class, so every instance dispatches as a new order whatever its fields hold.
     */
    @Override
    public TradeDispatcher.JsAction getJsAction() {
        return TradeDispatcher.JsAction.NEW_ORDER;
    }

}
