/*
 * Groups the orders resting at one price key, indexed by order ID, and keeps in total the sum of
 * their leaves quantities.
 */
package com.lorvino.core.order;

import com.lorvino.core.service.TradeDispatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OrderAggregate {
    private long total = 0;
    private String key;
    private ConcurrentHashMap<String, OrderRecord> orders;

    OrderAggregate(String key) {
        this.key = key;
        this.orders = new ConcurrentHashMap<>();
    }

    long getTotal() {
        return total;
    }

    String getKey() {
        return key;
    }

    ConcurrentHashMap<String, OrderRecord> getOrders() {
        return orders;
    }

    /**
     * An order stays only while it has leaves and its price equals this key, so a fill, cancel or
     * price change removes it.
     */
    void update(TradeDispatcher.PacketType packetType, OrderRecord order) {
        if (order.hasLeaves()) {
            if (key.equals(order.getPrice())) {
                orders.put(order.getOrderId(), order);
            } else {
                orders.remove(order.getOrderId());
            }
        } else {
            orders.remove(order.getOrderId());
        }
        // Total is rebuilt from every held order after each update; a non-numeric leaves value is
        // skipped after its stack trace prints, e.g. "3", "5" and "x" sum to 8.
        long sum = 0L;
        for (Map.Entry<String, OrderRecord> entry : orders.entrySet()) {
            String val = entry.getValue().getLeavesQty();
            try {
                sum += Long.parseLong(val);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        total = sum;
    }
}
