package com.lorvino.core.order;

import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;

/**
 * One order rebuilt from its report stream: OrderState for domestic futures and options,
 * OrderTracker for out-board orders. Quantities and prices are kept as the text of the reports.
 */
public abstract class OrderRecord {

    public abstract String getOrderId();

    public abstract String getAccount();

    public abstract SymbolCache.MarketType getMarket();

    /**
     * First and second leg; the second is null for a single-leg order.
     */
    public abstract SymbolQuote getContract1();

    public abstract SymbolQuote getContract2();

    public abstract OrderForm.OrderSide getBsSide();

    public abstract OrderForm.OrderSide getBsSide2();

    public abstract String getSymbolName();

    public abstract String getSymbolName2();

    /**
     * Date and time of the new-order report, "" before it has arrived.
     */
    public abstract String getDate();

    public abstract String getTime();

    /**
     * System time of the new-order report, Long.MIN_VALUE when missing or not numeric.
     */
    public abstract Long getSysTime();

    public abstract String getPrice();

    public abstract String getQty();

    public abstract String getLeavesQty();

    public abstract String getDealQty();

    public abstract boolean hasLeaves();

    /**
     * True once nothing is left to fill.
     */
    public abstract boolean isDone();

    public abstract boolean hasDealQty();

    public abstract boolean hasBothLegs();

    public abstract OrderForm.OrderType getOrderType();

    public abstract OrderForm.TimeInForce getOrderRole();

    public abstract OrderForm.OrderStrategy getOrderStrategy();

    public abstract OrderForm.DayTradingFlag getDayTrading();

    /**
     * Status text shown for the order: the report's error text, else one derived from the
     * quantities.
     */
    public abstract String getStatus();

    public abstract boolean isCancelRequested();

    /**
     * True once a quantity or price amendment has been reported.
     */
    public abstract boolean isAmended();

    /**
     * Fractional price parts and the stop price of out-board orders; an order whose reports do not
     * carry them returns null.
     */
    public String getNumerator() {
        return null;
    }

    public String getDenominator() {
        return null;
    }

    public String getStopPrice() {
        return null;
    }

    public String getStopNumerator() {
        return null;
    }

    public String getStopDenominator() {
        return null;
    }

    /**
     * Report fields no order kind keeps so far; null unless an implementation keeps them.
     */
    public String getRemark() {
        return null;
    }

    public String getExchange() {
        return null;
    }

    public String getNote() {
        return null;
    }

    public String getSource() {
        return null;
    }

    public String getLocation() {
        return null;
    }
}
