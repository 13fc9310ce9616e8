package com.lorvino.core.order;

import com.lorvino.core.model.SymbolCache;

/**
 * One deal (fill) report of an order: OrderDealRecord for domestic orders, OrderReportItem for
 * out-board orders.
 */
public abstract class Deal {

    public abstract OrderRecord getOrder();

    public abstract SymbolCache.MarketType getMarketType();

    public abstract String getDate();

    public abstract String getTime();

    public abstract String getDealPrice();

    public abstract String getDealPrice2();

    public abstract String getDealQty();

    /**
     * System time of the deal report, Long.MIN_VALUE when missing or not numeric.
     */
    abstract Long getSysTimeValue();

    /**
     * Orders by system time, then by time text of equal length, then by order id and leaves
     * quantity.
     */
    public abstract int compareByTime(Deal other);

    /**
     * Fractional deal price parts; null when the report carries none.
     */
    public String getDealNumerator() {
        return null;
    }

    public String getDealDenominator() {
        return null;
    }

    public String getSymbol() {
        return null;
    }

    public String getAccountNo() {
        return null;
    }
}
