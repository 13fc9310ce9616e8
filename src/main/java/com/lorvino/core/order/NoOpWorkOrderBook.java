/*
 * Stands in for a TradeRecords book for an account that keeps no orders. Every override ignores
 * its input: each collection or status query returns null, each count or total returns 0, and each
 * reset, resend or batch hook does nothing. Because no state is ever stored, calls can come in any
 * order and leave nothing behind.
 */
package com.lorvino.core.order;

import com.google.gson.internal.LinkedTreeMap;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.pkt.mqtt.response.OrderUpdateData;

import java.util.Collection;

public class NoOpWorkOrderBook extends TradeRecords {

    /**
     * The account number is only handed to TradeRecords; nothing here reads it again.
     */
    NoOpWorkOrderBook(String accountNo) {
        super(accountNo);
    }

    @Override
    public void reset() {}

    @Override
    public void clearOrders() {}

    public void onAttach() {}

    /**
     * Collection queries give null rather than an empty collection, so code that iterates the
     * result must check for null first.
     */
    @Override
    public Collection<Deal> getReportableDeals() {
        return null;
    }

    @Override
    public Collection<Deal> getDealsBySession(boolean isTradeAccount) {
        return null;
    }

    /**
     * Zero means no order counts as newer than the threshold, whatever threshold is passed.
     */
    @Override
    int countNewerOrders(long timeThreshold) {
        return 0;
    }

    @Override
    public String getOrderStatus(String symbolId) {
        return null;
    }

    /**
     * Totals and amounts are 0 for any symbol, side or price, including a null side.
     */
    @Override
    public long getAccountTotal(SymbolQuote symbol, OrderForm.OrderSide orderSide) {
        return 0;
    }

    @Override
    public long getAccountAmount(SymbolQuote symbolQuote, OrderForm.OrderSide orderSide, String price) {
        return 0;
    }

    @Override
    public long getTouchTotal(SymbolQuote symbol, OrderForm.OrderSide orderSide) {

        return 0;
    }

    @Override
    public long getTouchAmount(SymbolQuote symbol, OrderForm.OrderSide orderSide, String price) {

        return 0;
    }

    @Override
    public Collection<OrderRecord> getOrdersBySession(boolean isTradeAccount) {

        return null;
    }

    @Override
    public Collection<TouchPrice> getTouchPricesByType(SymbolCache.MarketType marketType) {
        return null;
    }

    @Override
    public Collection<TouchPrice> getTouchPricesByAccount(SymbolQuote symbol) {
        return null;
    }

    @Override
    public Collection<OrderRecord> getWorkingOrders() {
        return null;
    }

    @Override
    public Collection<OrderRecord> getOrdersByAccountSide(SymbolQuote symbol, OrderForm.OrderSide orderSide) {
        return null;
    }

    @Override
    public Collection<OrderRecord> getOrdersBySymbol(SymbolQuote symbol, OrderForm.OrderSide orderSide, String price) {
        return null;
    }

    @Override
    public Collection<OrderRecord> getSortedOrders(SymbolQuote symbol, boolean isPendingOrders) {
        return null;
    }

    @Override
    public Collection<TouchPrice> getTouchPricesBySide(SymbolQuote symbol, OrderForm.OrderSide orderSide) {
        return null;
    }

    @Override
    public Collection<TouchPrice> getTouchPricesBySymbol(SymbolQuote symbolQuote, OrderForm.OrderSide orderSide, String orderPrice) {
        return null;
    }

    @Override
    void resendLastRequest() {

    }

    @Override
    void commitPendingTime() {

    }

    /**
     * Incoming order batches are dropped, so packets routed here never change anything this book
     * reports.
     */
    @Override
    void applyOrderBatch(TradeDispatcher.PacketType packetType, TradingReportManager.RebuildAction rebuildAction, LinkedTreeMap<String, OrderUpdateData> reportsData) {

    }
}
