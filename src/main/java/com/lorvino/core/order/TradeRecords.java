/*
 * Defines what every per-account record store offers: queries for orders, deals and touch prices
 * by session, symbol, side or price value, quantity totals per side, and reset and clear
 * operations. Package-private hooks such as applyOrderBatch, commitPendingTime and
 * resendLastRequest can be implemented and called only from this package. The account name is the
 * one field kept here; clearTouchCaches does nothing unless a subclass overrides it.
 */
package com.lorvino.core.order;

import com.google.gson.internal.LinkedTreeMap;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.pkt.mqtt.response.OrderUpdateData;

import java.util.Collection;

/**
 * Named store of orders, deals and touch prices. The constructor is package-private, so subclasses
 * must live in com.lorvino.core.order.
 */
public abstract class TradeRecords {
    /**
     * Set once by the constructor and returned unchanged by getAccount.
     */
    private String name;

    TradeRecords(String name) {
        this.name = name;
    }

    public String getAccount() {
        return name;
    }

    public abstract void reset();

    public abstract void clearOrders();

    public abstract Collection<Deal> getReportableDeals();

    abstract int countNewerOrders(long seq);

    public abstract Collection<Deal> getDealsBySession(boolean descending);

    /**
     * Drops the touch-price books; a book that keeps no touch prices has nothing to drop.
     */
    public void clearTouchCaches() {
    }

    public abstract String getOrderStatus(String key);

    /**
     * The Total queries take a symbol and a side; the Amount variants add a touch price value
     * string to narrow the result to one price.
     */
    public abstract long getAccountTotal(SymbolQuote symbolQuote, OrderForm.OrderSide bs);

    public abstract long getAccountAmount(SymbolQuote symbolQuote, OrderForm.OrderSide bs, String touchPriceValue);

    public abstract long getTouchTotal(SymbolQuote symbolQuote, OrderForm.OrderSide bs);

    public abstract long getTouchAmount(SymbolQuote symbolQuote, OrderForm.OrderSide bs, String touchPriceValue);

    public abstract Collection<OrderRecord> getOrdersBySession(boolean descending);

    public abstract Collection<TouchPrice> getTouchPricesByType(SymbolCache.MarketType marketType);

    public abstract Collection<TouchPrice> getTouchPricesByAccount(SymbolQuote symbolQuote);

    public abstract Collection<OrderRecord> getWorkingOrders();

    public abstract Collection<OrderRecord> getOrdersByAccountSide(SymbolQuote symbolQuote, OrderForm.OrderSide bs);

    public abstract Collection<OrderRecord> getOrdersBySymbol(SymbolQuote symbolQuote, OrderForm.OrderSide bs, String value);

    public abstract Collection<OrderRecord> getSortedOrders(SymbolQuote symbolQuote, boolean pending);

    public abstract Collection<TouchPrice> getTouchPricesBySide(SymbolQuote symbolQuote, OrderForm.OrderSide bs);

    public abstract Collection<TouchPrice> getTouchPricesBySymbol(SymbolQuote symbolQuote, OrderForm.OrderSide bs, String touchPriceValue);

    abstract void commitPendingTime();

    abstract void resendLastRequest();

    /**
     * Receives a batch of OrderUpdateData keyed by string in a Gson LinkedTreeMap, together with
     * the packet type and the rebuild action to apply.
     */
    abstract void applyOrderBatch(TradeDispatcher.PacketType packetType, TradingReportManager.RebuildAction rebuildAction, LinkedTreeMap<String, OrderUpdateData> records);
}
