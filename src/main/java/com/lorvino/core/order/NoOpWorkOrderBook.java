package com.lorvino.core.order;

import com.google.gson.internal.LinkedTreeMap;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.pkt.mqtt.response.OrderUpdateData;

import java.util.Collection;

public class NoOpWorkOrderBook extends TradeRecords {

    NoOpWorkOrderBook(String accountNo) {
        super(accountNo);
    }

    @Override
    public void reset() {}

    @Override
    public void clear() {}

    @Override
    public void onAttach() {}

    @Override
    public Collection<Deal> getOrderReports() {
        return null;
    }

    @Override
    public Collection<Deal> getEmptyReports(boolean isTradeAccount) {
        return null;
    }

    @Override
    int countOrdersAfter(long timeThreshold) {
        return 0;
    }

    @Override
    public String getLatestValue(String symbolId) {
        return null;
    }

    @Override
    public long getQuantity(SymbolQuote symbol, OrderForm.OrderSide orderSide) {
        return 0;
    }

    @Override
    public long getQuantityAt(SymbolQuote symbolQuote, OrderForm.OrderSide orderSide, String price) {
        return 0;
    }

    @Override
    public long getPendingCount(SymbolQuote symbol, OrderForm.OrderSide orderSide) {

        return 0;
    }

    @Override
    public long getPendingCountAt(SymbolQuote symbol, OrderForm.OrderSide orderSide, String price) {

        return 0;
    }

    @Override
    public Collection<OrderRecord> getEmptyOrders(boolean isTradeAccount) {

        return null;
    }

    @Override
    public Collection<TouchPrice> getOrdersByKind(SymbolCache.MarketType marketType) {
        return null;
    }

    @Override
    public Collection<TouchPrice> getSymbolOrderList(SymbolQuote symbol) {
        return null;
    }

    @Override
    public Collection<OrderRecord> getCompletedOrders() {
        return null;
    }

    @Override
    public Collection<OrderRecord> getOrdersBySide(SymbolQuote symbol, OrderForm.OrderSide orderSide) {
        return null;
    }

    @Override
    public Collection<OrderRecord> getOrdersBySideAt(SymbolQuote symbol, OrderForm.OrderSide orderSide, String price) {
        return null;
    }

    @Override
    public Collection<OrderRecord> getOrdersByState(SymbolQuote symbol, boolean isPendingOrders) {
        return null;
    }

    @Override
    public Collection<TouchPrice> getOrderSnapshot(SymbolQuote symbol, OrderForm.OrderSide orderSide) {
        return null;
    }

    @Override
    public Collection<TouchPrice> getOrderSnapshotAt(SymbolQuote symbolQuote, OrderForm.OrderSide orderSide, String orderPrice) {
        return null;
    }

    @Override
    void requestReportWithCurrentTime() {

    }

    @Override
    void markPendingSync() {

    }

    @Override
    void handleReport(TradeDispatcher.PacketType packetType, TradingReportManager.RebuildAction rebuildAction, LinkedTreeMap<String, OrderUpdateData> reportsData) {

    }
}
