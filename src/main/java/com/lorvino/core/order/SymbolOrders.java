/*
 * Indexes one symbol's orders that still have leaves and keeps open totals for each side.
 * applyUpdate takes an order's latest state. A two-leg order with leaves goes into completedById.
 * A single-leg one goes into ordersById and into the buy or sell PriceLevel keyed by its formatted
 * price, which is the stop price for stop types. orderToLevel remembers each order's level, so a
 * price change, or an order with no leaves, clears it from the old level. The side totals are then
 * rebuilt from the levels, and for pushed account updates an event is posted for each level
 * touched.
 */
package com.lorvino.core.order;

import android.text.TextUtils;

import com.lorvino.common.eventbus.EventBusHolder;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.event.mqtt.Event_SymbolWorkOrderUpdate;
import com.lorvino.mportal.BaseApplication;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SymbolOrders {

    /**
     * Types whose level key is the stop price rather than the limit price.
     */
    private List<OrderForm.OrderType> stopOrderTypes;

    private SymbolQuote symbol;
    private ConcurrentHashMap<String, OrderRecord> ordersById;
    private ConcurrentHashMap<String, OrderRecord> completedById;
    private ConcurrentHashMap<String, PriceLevel> buyLevels;
    private ConcurrentHashMap<String, PriceLevel> sellLevels;
    /**
     * Maps each order id to the PriceLevel it was last filed in, so the order can be taken out of
     * that level when it moves or ends.
     */
    private ConcurrentHashMap<String, PriceLevel> orderToLevel;
    // 总净买单
    private long buyTotal = 0L;
    // 总净卖单
    private long sellTotal = 0L;

    // 止损类净买单
    private long buyDealTotal = 0L;
    // 止损类净卖单
    private long sellDealTotal = 0L;

    private void recalcBuyTotals() {
        // Sums over the current buy levels. Example: levels with dealTotal 5 and 3 whose stop
        // parts are 2 and 0 give a buyTotal of 8 and a buyDealTotal of 2, so getNetQuantity(BUY,
        // false) returns 6.
        long totals = 0L;
        long dealQtyDone = 0L;
        Set<Map.Entry<String, PriceLevel>> entries = buyLevels.entrySet();
        Iterator<Map.Entry<String, PriceLevel>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, PriceLevel> entry = iterator.next();
            PriceLevel level = entry.getValue();
            totals += level.getDealTotal();
            dealQtyDone += level.getOpenQuantity(true);
        }
        buyTotal = totals;
        buyDealTotal = dealQtyDone;
    }

    private void recalcSellTotals() {
        // The same sum as recalcBuyTotals, taken over the sell levels.
        long totals = 0L;
        long dealQtyDone = 0L;
        Set<Map.Entry<String, PriceLevel>> entries = sellLevels.entrySet();
        Iterator<Map.Entry<String, PriceLevel>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, PriceLevel> entry = iterator.next();
            PriceLevel level = entry.getValue();
            totals += level.getDealTotal();
            dealQtyDone += level.getOpenQuantity(true);
        }
        sellTotal = totals;
        sellDealTotal = dealQtyDone;
    }

    SymbolOrders(SymbolQuote symbol) {
        stopOrderTypes = Arrays.asList(OrderForm.OrderType.STOP_LIMIT, OrderForm.OrderType.STOP_MARKET);
        this.symbol = symbol;
        ordersById = new ConcurrentHashMap<>();
        completedById = new ConcurrentHashMap<>();

        buyLevels = new ConcurrentHashMap<>();
        sellLevels = new ConcurrentHashMap<>();

        orderToLevel = new ConcurrentHashMap<>();
    }

    private PriceLevel getOrCreateBuyLevel(String flowPrice) {
        PriceLevel result = buyLevels.get(flowPrice);
        if (result == null) {
            result = new PriceLevel(flowPrice);
            // putIfAbsent lets concurrent callers share one level per price. Levels are never
            // removed when they empty, only by clear, so an emptied level stays with totals of 0.
            PriceLevel nPutFlow = buyLevels.putIfAbsent(flowPrice, result);
            if (nPutFlow != null) {
                result = nPutFlow;
            }
        }
        return result;
    }

    private PriceLevel getOrCreateSellLevel(String flowPrice) {
        PriceLevel result = sellLevels.get(flowPrice);
        if (result == null) {
            result = new PriceLevel(flowPrice);
            // The same get-or-create as for the buy side, so concurrent callers share one sell
            // level per price.
            PriceLevel nPutFlow = sellLevels.putIfAbsent(flowPrice, result);
            if (nPutFlow != null) {
                result = nPutFlow;
            }
        }
        return result;
    }

    /**
     * 清除数据
     */
    public void clear() {
        ordersById.clear();
        completedById.clear();
        buyLevels.clear();
        sellLevels.clear();
        orderToLevel.clear();
        sellTotal = 0L;
        buyTotal = 0L;

        buyDealTotal = 0L;
        sellDealTotal = 0L;
    }

    ConcurrentHashMap<String, PriceLevel> getBuyLevels() {
        return buyLevels;
    }

    ConcurrentHashMap<String, OrderRecord> getCompletedOrders() {
        return completedById;
    }

    long getTotal(OrderForm.OrderSide side) {
        long totals = 0L;
        // A side other than BUY or SELL gives 0.
        if (side == OrderForm.OrderSide.SELL) {
            totals = sellTotal;
        } else if (side == OrderForm.OrderSide.BUY) {
            totals = buyTotal;
        }
        return totals;
    }

    long getNetQuantity(OrderForm.OrderSide side, boolean dealOnly) {
        long totals = 0L;
        if (side == OrderForm.OrderSide.SELL) {
            // dealOnly true gives the stop-type total, and false subtracts it from the side total,
            // leaving the non-stop orders: a sellTotal of 7 with a sellDealTotal of 4 gives 4 or
            // 3.
            totals = dealOnly ? sellDealTotal : sellTotal - sellDealTotal;
        } else if (side == OrderForm.OrderSide.BUY) {
            totals = dealOnly ? buyDealTotal : buyTotal - buyDealTotal;
        }
        return totals;
    }

    ConcurrentHashMap<String, PriceLevel> getSellLevels() {
        return sellLevels;
    }

    ConcurrentHashMap<String, OrderRecord> getOrders() {
        return ordersById;
    }

    PriceLevel getLevel(OrderForm.OrderSide side, String flowPrice) {
        // Lookup is by the exact price string; the result is null when that side has no level at
        // the price.
        PriceLevel level = null;
        if (side == OrderForm.OrderSide.SELL) {
            level = sellLevels.get(flowPrice);
        } else if (side == OrderForm.OrderSide.BUY) {
            level = buyLevels.get(flowPrice);
        }
        return level;
    }

    /**
     *
     * @param packetType    包类型
     * @param orderTracker  委托
     */
    void applyUpdate(TradeDispatcher.PacketType packetType, OrderRecord orderTracker) {
        // TradingReportManager is used here only as an EventBusHolder, for posting level events.
        EventBusHolder manager = BaseApplication
                .getInstance()
                .getModule(TradingReportManager.class);
        String orderId = orderTracker.getOrderId();
        // Updates without an order id are ignored.
        if (!TextUtils.isEmpty(orderId)) {
            if (orderTracker.hasLeaves()) {
                // Two-leg orders get no price level, so they never count toward the level or side
                // totals.
                if (orderTracker.hasBothLegs()) {   // 双腿的剩余单
                    completedById.put(orderId, orderTracker);
                    ordersById.remove(orderId);
                } else { // 其余剩余单按价格归档
                    ordersById.put(orderId, orderTracker);
                    completedById.remove(orderId);
                    String keyFlow;
                    OrderForm.OrderType orderType = orderTracker.getOrderType();
                    if(stopOrderTypes.contains(orderType)){
                        keyFlow = orderTracker.getContract1().formatPrice(orderTracker.getStopPrice(),orderTracker.getStopNumerator(),orderTracker.getStopDenominator());
                    }else{
                        keyFlow = orderTracker.getContract1().formatPrice(orderTracker.getPrice(), orderTracker.getNumerator(), orderTracker.getDenominator());
                    }
                    OrderForm.OrderSide isSide = orderTracker.getBsSide();
                    // With an empty price key or no side, the order stays in ordersById but joins
                    // no level.
                    if (!TextUtils.isEmpty(keyFlow) && isSide != null) {
                        PriceLevel priceLevel;
                        if (isSide == OrderForm.OrderSide.BUY) {
                            priceLevel = getOrCreateBuyLevel(keyFlow);
                        } else {
                            priceLevel = getOrCreateSellLevel(keyFlow);
                        }
                        PriceLevel last = orderToLevel.get(orderId);
                        // The order has moved to another level. Passing its new state to the old
                        // level makes that level drop it, since the price no longer matches, and
                        // an event is posted for the old price.
                        if (last != null && last != priceLevel) {
                            last.applyUpdate(packetType, orderTracker);

                            if (packetType == TradeDispatcher.PacketType.ORDER_UPDATE_BY_ACCOUNT) {
                                Event_SymbolWorkOrderUpdate update = new Event_SymbolWorkOrderUpdate(symbol, isSide, last.getPrice());
                                manager.getEventBus().post(update);
                            }
                        }
                        // Recorded before the new level is updated, so the next move or end of
                        // this order finds this level.
                        orderToLevel.put(orderId, priceLevel);
                        // 分支1： 自身新增加的部分
                        priceLevel.applyUpdate(packetType, orderTracker);
                        // Only the order's current side is rebuilt.
                        if (isSide == OrderForm.OrderSide.SELL) {
                            recalcSellTotals();
                        } else if (isSide == OrderForm.OrderSide.BUY) {
                            recalcBuyTotals();
                        }
                        if (packetType == TradeDispatcher.PacketType.ORDER_UPDATE_BY_ACCOUNT) {
                            Event_SymbolWorkOrderUpdate update = new Event_SymbolWorkOrderUpdate(symbol, isSide, priceLevel.getPrice());
                            manager.getEventBus().post(update);
                        }
                    }
                }
            } else {
                // remove returns the level the order was in, if any, and unlinks it in the same
                // step.
                PriceLevel level = orderToLevel.remove(orderId);
                if (level != null) {
                    // 分支2：需要从PriceLevel中移除之前的挂单
                    level.applyUpdate(packetType, orderTracker);
                    // The level's side is not stored, so it is found by checking whether
                    // sellLevels holds the level; otherwise BUY is taken.
                    OrderForm.OrderSide targetSide = OrderForm.OrderSide.BUY;
                    if (sellLevels.containsValue(level)) {
                        targetSide = OrderForm.OrderSide.SELL;
                        recalcSellTotals();
                    } else {
                        recalcBuyTotals();
                    }
                    if (packetType == TradeDispatcher.PacketType.ORDER_UPDATE_BY_ACCOUNT) {
                        Event_SymbolWorkOrderUpdate update = new Event_SymbolWorkOrderUpdate(symbol, targetSide, level.getPrice());
                        manager.getEventBus().post(update);
                    }
                }
                // The order leaves both id maps whether or not it had a level.
                ordersById.remove(orderId);
                completedById.remove(orderId);
            }
        }
    }
}
