/*
 * Gson-mapped query for working orders by market, branch, customer and session, tagged
 * GET_WORKING_ORDERS.
 */
package com.lorvino.pkt.js;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.service.TradeDispatcher;

public class JsGetWorkingOrdersPacker implements JsBasePacket {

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
     * Same JSON key as in the orders and deal-records queries.
     */
    @Expose
    @SerializedName("session")
    public String session;

    /**
     * This constant is the only difference from the orders query.
     */
    @Override
    public TradeDispatcher.JsAction getJsAction() {
        return TradeDispatcher.JsAction.GET_WORKING_ORDERS;
    }
}
