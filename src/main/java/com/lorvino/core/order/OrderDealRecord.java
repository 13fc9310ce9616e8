/*
 * Presents one deal report of an order as a Deal. Prices, quantity, date and time come from the
 * report, and the market and ordering keys come from the order. compareByTime orders deals by
 * numeric system time, then by clock time, order id and leaves quantity.
 */
package com.lorvino.core.order;

import android.text.TextUtils;

import com.lorvino.core.model.SymbolCache;
import com.lorvino.pkt.mqtt.response.OrderUpdateData;

public class OrderDealRecord extends Deal {

    private OrderState order;
    private OrderUpdateData orderData;

    public OrderDealRecord(OrderState order, OrderUpdateData orderData) {
        this.order = order;
        this.orderData = orderData;
    }

    @Override
    public String getDate() {
        return orderData.getDate();
    }

    @Override
    public String getDealPrice() {
        return orderData.getDealPrice();
    }

    @Override
    public String getDealPrice2() {
        return orderData.getDealPrice2();
    }

    @Override
    public String getDealQty() {
        return orderData.getDealQty();
    }

    @Override
    public String getTime() {
        return orderData.getTime();
    }

    /**
     * Symbol and account number are not carried by this record, so both return null.
     */
    @Override
    public String getSymbol() {
        return null;
    }

    @Override
    public String getAccountNo() {
        return null;
    }

    @Override
    public SymbolCache.MarketType getMarketType() {
        return order.getMarket();
    }

    /**
     * An empty or unparsable system time becomes Long.MIN_VALUE, so such a deal sorts before every
     * timed deal.
     */
    @Override
    Long getSysTimeValue() {
        Long result = Long.MIN_VALUE;
        if (!TextUtils.isEmpty(orderData.getSysTime())) {
            try {
                result = Long.valueOf(orderData.getSysTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public int compareByTime(Deal other) {
        int cmp = getSysTimeValue().compareTo(other.getSysTimeValue());
        if (cmp == 0) {
            String time1 = getTime();
            String time2 = other.getTime();
            // Clock times are compared only when both are non-empty and the same length. For
            // example, "09:30:01" against "09:30:02" is decided here, but "9:30" against "09:30"
            // falls through to the order id.
            if (!TextUtils.isEmpty(time1) && !TextUtils.isEmpty(time2) && time1.length() == time2.length()) {
                cmp = time1.compareTo(time2);
            }
        }
        if (cmp == 0) {
            cmp = order.getOrderId().compareTo(other.getOrder().getOrderId());
        }
        if (cmp == 0) {
            cmp = OrderReportItem.compareQty(order.getLeavesQty(), other.getOrder().getLeavesQty());
        }
        return cmp;
    }

    @Override
    public OrderState getOrder() {
        return order;
    }
}
