/*
 * Groups the active touch prices resting at one touch price value, indexed by their key, with
 * total holding the sum of their qry quantities, rebuilt after every update.
 */
package com.lorvino.core.order;

import com.lorvino.core.service.TradeDispatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TouchPriceAggregate {
    private long total = 0;
    private String key;
    private ConcurrentHashMap<String, TouchPrice> touchPrices;

    TouchPriceAggregate(String key) {
        this.key = key;
        this.touchPrices = new ConcurrentHashMap<>();
    }

    String getKey() {
        return key;
    }

    ConcurrentHashMap<String, TouchPrice> getTouchPrices() {
        return touchPrices;
    }

    long getTotal() {
        return total;
    }

    /**
     * A touch price stays only while it is active and still at this value; an inactive tag or a
     * changed value removes it.
     */
    void update(TradeDispatcher.PacketType packetType, TouchPrice tp) {
        if (tp.isActive()) {
            if (key.equals(tp.getTouchPriceValue())) {
                touchPrices.put(tp.getKey(), tp);
            } else {
                touchPrices.remove(tp.getKey());
            }
        } else {
            touchPrices.remove(tp.getKey());
        }
        // A qry that is null or not a number is skipped after its stack trace prints; e.g. "2" and
        // "4" give a total of 6.
        long sum = 0L;
        for (Map.Entry<String, TouchPrice> entry : touchPrices.entrySet()) {
            String val = entry.getValue().getQry();
            try {
                sum += Long.parseLong(val);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        total = sum;
    }
}
