/*
 * Keeps the working orders of one symbol and groups them by side and price level. updateOrder is
 * the single entry for order reports. It files each order as active or finished, moves it into the
 * buy or sell aggregate for its price, and recomputes the cached side totals from those
 * aggregates. For live order packets it also posts a per-level update event. symbolPositions
 * remembers which aggregate each order number last joined, so a later report can find the old
 * level after a price change or when the order leaves.
 */
package com.lorvino.core.order;

import android.text.TextUtils;

import com.lorvino.common.eventbus.EventBusHolder;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.event.mqtt.Event_SymbolWorkOrderUpdate;
import com.lorvino.mportal.BaseApplication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PositionBook {
    private SymbolQuote symbol;
    private ConcurrentHashMap<String, OrderRecord> activeOrders;
    private ConcurrentHashMap<String, OrderRecord> finishedOrders;
    private ConcurrentHashMap<String, OrderAggregate> buyPositions;
    private ConcurrentHashMap<String, OrderAggregate> sellPositions;
    /**
     * Maps an order number to the price-level aggregate that currently holds it; the entry is
     * dropped when a report with no leaves arrives.
     */
    private ConcurrentHashMap<String, OrderAggregate> symbolPositions;

    /**
     * Cached sums of the per-level totals, valid only after the matching recalc method has run;
     * clear sets both back to 0.
     */
    private long sellTotal = 0;
    private long buyTotal = 0;

    PositionBook(SymbolQuote symbol) {
        this.symbol = symbol;
        this.activeOrders = new ConcurrentHashMap<>();
        this.finishedOrders = new ConcurrentHashMap<>();
        this.buyPositions = new ConcurrentHashMap<>();
        this.sellPositions = new ConcurrentHashMap<>();
        this.symbolPositions = new ConcurrentHashMap<>();
    }

    /**
     * Sums every sell level from scratch rather than adjusting by a delta. For example, levels at
     * 100 and 101 holding 3 and 2 give a sellTotal of 5.
     */
    private void recalcSellTotal() {
        long total = 0;
        for (Map.Entry<String, OrderAggregate> entry : sellPositions.entrySet()) {
            total += entry.getValue().getTotal();
        }
        this.sellTotal = total;
    }

    private void recalcBuyTotal() {
        long total = 0;
        for (Map.Entry<String, OrderAggregate> entry : buyPositions.entrySet()) {
            total += entry.getValue().getTotal();
        }
        this.buyTotal = total;
    }

    /**
     * If two threads create the same level at once, putIfAbsent keeps only the first object and
     * both callers get that one.
     */
    private OrderAggregate getOrCreateBuyPosition(String price) {
        OrderAggregate pos = buyPositions.get(price);
        if (pos == null) {
            pos = new OrderAggregate(price);
            OrderAggregate exist = buyPositions.putIfAbsent(price, pos);
            if (exist != null) {
                pos = exist;
            }
        }
        return pos;
    }

    private OrderAggregate getOrCreateSellPosition(String price) {
        OrderAggregate pos = sellPositions.get(price);
        if (pos == null) {
            pos = new OrderAggregate(price);
            OrderAggregate exist = sellPositions.putIfAbsent(price, pos);
            if (exist != null) {
                pos = exist;
            }
        }
        return pos;
    }

    public void clear() {
        activeOrders.clear();
        finishedOrders.clear();
        buyPositions.clear();
        sellPositions.clear();
        symbolPositions.clear();
        sellTotal = 0;
        buyTotal = 0;
    }

    ConcurrentHashMap<String, OrderAggregate> getBuyPositions() {
        return buyPositions;
    }

    ConcurrentHashMap<String, OrderRecord> getFinishedOrders() {
        return finishedOrders;
    }

    /**
     * Any side other than BUY or SELL, including null, gives 0.
     */
    long getTotal(OrderForm.OrderSide type) {
        if (type == OrderForm.OrderSide.SELL) return sellTotal;
        if (type == OrderForm.OrderSide.BUY) return buyTotal;
        return 0;
    }

    ConcurrentHashMap<String, OrderAggregate> getSellPositions() {
        return sellPositions;
    }

    ConcurrentHashMap<String, OrderRecord> getActiveOrders() {
        return activeOrders;
    }

    /**
     * Returns null when no order has been placed at that price on that side.
     */
    OrderAggregate getPosition(OrderForm.OrderSide type, String price) {
        if (type == OrderForm.OrderSide.SELL)
            return sellPositions.get(price);
        else if (type == OrderForm.OrderSide.BUY)
            return buyPositions.get(price);
        return null;
    }

    void updateOrder(TradeDispatcher.PacketType packetType, OrderRecord updateReport) {
        EventBusHolder ebh = BaseApplication.getInstance().getModule(TradingReportManager.class);
        String orderNo = updateReport.getOrderId();
        // Reports without an order number are ignored entirely.
        if (TextUtils.isEmpty(orderNo)) return;
        if (updateReport.hasLeaves()) {
            // An order with both legs is moved to the finished map and is not placed in any price
            // level.
            if (updateReport.hasBothLegs()) {
                finishedOrders.put(orderNo, updateReport);
                activeOrders.remove(orderNo);
            } else {
                activeOrders.put(orderNo, updateReport);
                finishedOrders.remove(orderNo);
                String price = updateReport.getPrice();
                OrderForm.OrderSide type = updateReport.getBsSide();
                // The order stays in activeOrders even when the price or side is missing; only the
                // level bookkeeping is skipped.
                if (TextUtils.isEmpty(price) || type == null) {
                    return;
                }
                OrderAggregate curPos;
                if (type == OrderForm.OrderSide.BUY) {
                    curPos = getOrCreateBuyPosition(price);
                } else {
                    curPos = getOrCreateSellPosition(price);
                }
                OrderAggregate prePositionForThisOrder = symbolPositions.get(orderNo);
                // When the order sat at another level before, that old aggregate also receives the
                // report. For live update packets, an event for the old level's key is posted
                // before the new level is touched.
                if (prePositionForThisOrder != null && prePositionForThisOrder != curPos) {
                    prePositionForThisOrder.update(packetType, updateReport);
                    if (packetType == TradeDispatcher.PacketType.ORDER_UPDATE || packetType == TradeDispatcher.PacketType.ORDER_UPDATE_BY_ACCOUNT) {
                        ebh.getEventBus().post(new Event_SymbolWorkOrderUpdate(symbol, type, prePositionForThisOrder.getKey()));
                    }
                }
                symbolPositions.put(orderNo, curPos);
                curPos.update(packetType, updateReport);
                if (type == OrderForm.OrderSide.SELL) {
                    recalcSellTotal();
                } else if (type == OrderForm.OrderSide.BUY) {
                    recalcBuyTotal();
                }
                if (packetType == TradeDispatcher.PacketType.ORDER_UPDATE || packetType == TradeDispatcher.PacketType.ORDER_UPDATE_BY_ACCOUNT) {
                    ebh.getEventBus().post(new Event_SymbolWorkOrderUpdate(symbol, type, curPos.getKey()));
                }
            }
        } else {
            // With no leaves the order leaves the book. Its level is taken from symbolPositions,
            // and the side is found by checking whether that aggregate is one of the sell levels;
            // otherwise buy is assumed.
            OrderAggregate pos = symbolPositions.remove(orderNo);
            if (pos != null) {
                pos.update(packetType, updateReport);
                OrderForm.OrderSide getTotalType = OrderForm.OrderSide.BUY;
                if (sellPositions.containsValue(pos)) {
                    getTotalType = OrderForm.OrderSide.SELL;
                    recalcSellTotal();
                } else {
                    recalcBuyTotal();
                }
                if (packetType == TradeDispatcher.PacketType.ORDER_UPDATE || packetType == TradeDispatcher.PacketType.ORDER_UPDATE_BY_ACCOUNT) {
                    ebh.getEventBus().post(new Event_SymbolWorkOrderUpdate(symbol, getTotalType, pos.getKey()));
                }
            }
            // Both order maps drop the order even when it was never placed in a level.
            finishedOrders.remove(orderNo);
            activeOrders.remove(orderNo);
        }
    }

}
