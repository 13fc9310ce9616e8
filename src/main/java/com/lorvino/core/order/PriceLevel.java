/*
 * Keeps the orders resting at one formatted price on one side of a symbol, keyed by order id, and
 * the quantity they leave open. applyUpdate receives an order's latest state. It keeps the order
 * only while it has leaves and its formatted price, which is the stop price for stop types, equals
 * this level's price. It then rebuilds both totals from every order held: dealTotal counts the
 * leaves of all orders, dealTotalDone only those of stop orders, and getOpenQuantity splits these
 * into the stop and non-stop parts.
 */
package com.lorvino.core.order;

import com.lorvino.core.service.TradeDispatcher;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/***
 * 处理一个价格挂单信息集合
 */
public class PriceLevel {

    /**
     * Order types priced by their stop price rather than their limit price, and counted in
     * dealTotalDone.
     */
    private List<OrderForm.OrderType> stopTypes;
    private String price;
    private long dealTotal = 0L;
    private long dealTotalDone = 0L;
    /**
     * Returned live by getOrders, so callers see later additions and removals.
     */
    private ConcurrentHashMap<String, OrderRecord> orders;

    PriceLevel(String price) {
        stopTypes = Arrays.asList(OrderForm.OrderType.STOP_LIMIT, OrderForm.OrderType.STOP_MARKET);
        this.price = price;
        orders = new ConcurrentHashMap<>();
    }

    long getDealTotal() {
        return dealTotal;
    }

    /**
     * Example: a limit order with 3 left and a stop-limit order with 2 left give dealTotal 5 and
     * dealTotalDone 2, so true returns 2 and false returns 3.
     */
    long getOpenQuantity(boolean dealOnly) {
        if (dealOnly) {
            return dealTotalDone;
        } else {
            return dealTotal - dealTotalDone;
        }
    }

    String getPrice() {
        return price;
    }

    ConcurrentHashMap<String, OrderRecord> getOrders() {
        return orders;
    }

    void applyUpdate(TradeDispatcher.PacketType packetType, OrderRecord orderTracker) {
        if (orderTracker.hasLeaves()) {
            String flowPrice;
            OrderForm.OrderType orderType = orderTracker.getOrderType();
            if (stopTypes.contains(orderType)) {
                flowPrice = orderTracker.getContract1().formatPrice(orderTracker.getStopPrice(), orderTracker.getStopNumerator(), orderTracker.getStopDenominator());
            } else {
                flowPrice = orderTracker.getContract1().formatPrice(orderTracker.getPrice(), orderTracker.getNumerator(), orderTracker.getDenominator());
            }
            // An order whose price has moved away from this level is dropped here, which is how
            // the caller clears it from its old level.
            if (price.equals(flowPrice)) {
                orders.put(orderTracker.getOrderId(), orderTracker);
            } else {
                orders.remove(orderTracker.getOrderId());
            }
        } else {
            orders.remove(orderTracker.getOrderId());
        }
        // Totals are rebuilt from every held order rather than adjusted by a delta, so a replaced
        // or repeated update cannot count an order twice.
        long totals = 0L;
        long dealTotalDone = 0L;
        Set<Map.Entry<String, OrderRecord>> entries = orders.entrySet();
        Iterator<Map.Entry<String, OrderRecord>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, OrderRecord> entry = iterator.next();
            OrderRecord tracker = entry.getValue();
            OrderForm.OrderType orderType = tracker.getOrderType();
            // 累计委托单挂单
            String leaves = tracker.getLeavesQty();
            // Leaves that do not parse as a whole number add nothing to either total, but the
            // order stays in the map.
            try {
                long ld = Long.parseLong(leaves);
                totals += ld;
                if (stopTypes.contains(orderType)) {
                    dealTotalDone += ld;
                }
            } catch (Exception throwable) {
                throwable.printStackTrace();
            }
        }
        this.dealTotalDone = dealTotalDone;
        this.dealTotal = totals;
    }
}
