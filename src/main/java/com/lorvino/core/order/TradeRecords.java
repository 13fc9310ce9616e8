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
    private String name;

    TradeRecords(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void reset();

    public abstract void clear();

    public abstract void onAttach();

    public abstract Collection<Deal> getAllDeals();

    /**
     * Package-private abstract methods like this can only be implemented by subclasses in this
     * package, and only code in this package can call them.
     */
    abstract int countOrdersAfter(long seq);

    public abstract Collection<Deal> getDeals(boolean descending);

    abstract void resetAll();

    public abstract String getLatestValue(String key);

    public abstract long getQuantity(SymbolQuote symbolQuote, OrderForm.OrderSide bs);

    public abstract long getQuantityAt(SymbolQuote symbolQuote, OrderForm.OrderSide bs, String touchPriceValue);

    public abstract long getPendingCount(SymbolQuote symbolQuote, OrderForm.OrderSide bs);

    public abstract long getPendingCountAt(SymbolQuote symbolQuote, OrderForm.OrderSide bs, String touchPriceValue);

    public abstract Collection<OrderRecord> getOrders(boolean descending);

    public abstract Collection<TouchPrice> getOrdersByKind(SymbolCache.MarketType marketType);

    public abstract Collection<TouchPrice> getTouchPrices(SymbolQuote symbolQuote);

    public abstract Collection<OrderRecord> getCompletedOrders();

    public abstract Collection<OrderRecord> getOrdersBySide(SymbolQuote symbolQuote, OrderForm.OrderSide bs);

    public abstract Collection<OrderRecord> getOrdersBySideAt(SymbolQuote symbolQuote, OrderForm.OrderSide bs, String value);

    public abstract Collection<OrderRecord> getOrdersByState(SymbolQuote symbolQuote, boolean pending);

    public abstract Collection<TouchPrice> getTouchPricesBySide(SymbolQuote symbolQuote, OrderForm.OrderSide bs);

    public abstract Collection<TouchPrice> getTouchPricesBySideAt(SymbolQuote symbolQuote, OrderForm.OrderSide bs, String touchPriceValue);

    abstract void markPendingSync();

    abstract void handleReport(TradeDispatcher.PacketType packetType, TradingReportManager.RebuildAction rebuildAction, LinkedTreeMap<String, OrderUpdateData> records);
}
