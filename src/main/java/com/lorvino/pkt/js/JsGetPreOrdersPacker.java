/*
 * Gson-mapped query for pre-orders by market, branch and customer, tagged GET_PRE_ORDERS.
 */
package com.lorvino.pkt.js;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.service.TradeDispatcher;

/**
 * Unlike the other three list queries here, it has no session field.
 */
public class JsGetPreOrdersPacker implements JsBasePacket {

    @Expose
    @SerializedName("market")
    public String market;

    @Expose
    @SerializedName("branch_id")
    public String branch_id;

    @Expose
    @SerializedName("cust_id")
    public String cust_id;

    /**
     * Constant per class, used by the dispatcher to route.
     */
    @Override
    public TradeDispatcher.JsAction getJsAction() {
        return TradeDispatcher.JsAction.GET_PRE_ORDERS;
    }
}
