/*
 * Collects the touch prices for one symbol and groups them by side into aggregates keyed by touch
 * price value, each holding its own quantity total. update stores the touch price, routes it to
 * the buy or sell aggregate for its value and re-sums that side's total from all of its
 * aggregates. For TOUCH_PRICE_UPDATE packets it then posts an Event_SymbolWorkTouchUpdate through
 * the event bus of the TradingReportManager module. The side totals are plain longs rebuilt after
 * each update, and clear empties all three maps and zeroes both totals.
 */
package com.lorvino.core.order;

import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.common.eventbus.EventBusHolder;
import com.lorvino.event.mqtt.Event_SymbolWorkTouchUpdate;
import com.lorvino.mportal.BaseApplication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SymbolTouchBook {
    private SymbolQuote symbolQuote;

    /**
     * Keyed by the data key; update uses putIfAbsent, so the first TouchPrice stored for a key
     * stays in this map.
     */
    private ConcurrentHashMap<String, TouchPrice> touchPrices; // key - TouchPrice

    private ConcurrentHashMap<String, TouchPriceAggregate> buyAggregates;
    private ConcurrentHashMap<String, TouchPriceAggregate> sellAggregates;
    private long buyTotal = 0;
    private long sellTotal = 0;

    SymbolTouchBook(SymbolQuote symbolQuote) {
        this.symbolQuote = symbolQuote;

        this.touchPrices = new ConcurrentHashMap<>();
        this.buyAggregates = new ConcurrentHashMap<>();
        this.sellAggregates = new ConcurrentHashMap<>();
    }

    private void recomputeBuyTotal() {
        long sum = 0L;
        for (Map.Entry<String, TouchPriceAggregate> entry : buyAggregates.entrySet()) {
            sum += entry.getValue().getTotal();
        }
        buyTotal = sum;
    }

    private void recomputeSellTotal() {
        long sum = 0L;
        for (Map.Entry<String, TouchPriceAggregate> entry : sellAggregates.entrySet()) {
            sum += entry.getValue().getTotal();
        }
        sellTotal = sum;
    }

    /**
     * If another thread inserts the same value between get and putIfAbsent, its aggregate is
     * returned and the new one is dropped, so every caller shares one aggregate per touch price
     * value.
     */
    private TouchPriceAggregate getOrCreateBuyAggregate(String touchPriceValue) {
        TouchPriceAggregate aggregate;
        aggregate = buyAggregates.get(touchPriceValue);
        if (aggregate == null) {
            aggregate = new TouchPriceAggregate(touchPriceValue);
            TouchPriceAggregate oldAggregate = buyAggregates.putIfAbsent(touchPriceValue, aggregate);
            if (oldAggregate != null) aggregate = oldAggregate;
        }
        return aggregate;
    }

    /**
     * Sell-side twin of getOrCreateBuyAggregate, with the same race handling.
     */
    private TouchPriceAggregate getOrCreateSellAggregate(String touchPriceValue) {
        TouchPriceAggregate aggregate;
        aggregate = sellAggregates.get(touchPriceValue);
        if (aggregate == null) {
            aggregate = new TouchPriceAggregate(touchPriceValue);
            TouchPriceAggregate oldAggregate = sellAggregates.putIfAbsent(touchPriceValue, aggregate);
            if (oldAggregate != null) aggregate = oldAggregate;
        }
        return aggregate;
    }

    public void clear() {
        buyAggregates.clear();
        sellAggregates.clear();
        touchPrices.clear();
        buyTotal = 0;
        sellTotal = 0;
    }

    ConcurrentHashMap<String, TouchPriceAggregate> getBuyAggregates() {
        return buyAggregates;
    }

    /**
     * A side that is neither BUY nor SELL, including null, yields 0.
     */
    long getTotal(OrderForm.OrderSide side) {
        return side == OrderForm.OrderSide.SELL ? sellTotal : side == OrderForm.OrderSide.BUY ? buyTotal : 0;
    }

    ConcurrentHashMap<String, TouchPriceAggregate> getSellAggregates() {
        return sellAggregates;
    }

    /**
     * Returns null when no aggregate exists for the value or when the side is neither BUY nor
     * SELL.
     */
    TouchPriceAggregate getAggregate(OrderForm.OrderSide side, String touchPriceValue) {
        return side == OrderForm.OrderSide.SELL ? sellAggregates.get(touchPriceValue) : side == OrderForm.OrderSide.BUY ? buyAggregates.get(touchPriceValue) : null;
    }

    ConcurrentHashMap<String, TouchPrice> getTouchPrices() {
        return touchPrices;
    }

    void update(TradeDispatcher.PacketType packetType, TouchPrice tp) {
        // getData hands back a clone, so only its key is read here; the map holds tp itself.
        touchPrices.putIfAbsent(tp.getData().key, tp);

        EventBusHolder eventBusHolder = BaseApplication.getInstance().getModule(TradingReportManager.class);
        TouchPriceAggregate aggregate;
        String touchPriceValue = tp.getTouchPriceValue();
        OrderForm.OrderSide bs = tp.getSide();
        if (bs == OrderForm.OrderSide.BUY) {
            aggregate = getOrCreateBuyAggregate(touchPriceValue);
        } else {
            aggregate = getOrCreateSellAggregate(touchPriceValue);
        }
        aggregate.update(packetType, tp);
        // Only the side just updated is summed again; the other side's total is left as it was.
        if (bs == OrderForm.OrderSide.SELL) {
            recomputeSellTotal();
        } else if (bs == OrderForm.OrderSide.BUY) {
            recomputeBuyTotal();
        }


        // Other packet types update the books without an event; the event carries the symbol, the
        // side and the aggregate's price key.
        if (packetType == TradeDispatcher.PacketType.TOUCH_PRICE_UPDATE) {
            eventBusHolder.getEventBus().post(new Event_SymbolWorkTouchUpdate(symbolQuote, bs, aggregate.getKey()));
        }
    }

}
