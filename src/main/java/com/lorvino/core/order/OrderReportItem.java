/*
 * Presents one deal report of a tracked order as a Deal. Date, time, price and quantity come from
 * the report, while the market and the order come from the tracker the report belongs to.
 * compareByTime orders deals by system time, then time text, then order id, then remaining
 * quantity, and each later step only breaks a tie left by the one before.
 */
package com.lorvino.core.order;

import android.text.TextUtils;

import java.math.BigDecimal;

import com.lorvino.core.model.SymbolCache;
import com.lorvino.pkt.mqtt.response.OrderUpdateData;

public class OrderReportItem extends Deal {
    private OrderTracker orderRef;   // 委托实现的对象
    /**
     * The single update this item reports; every deal getter reads from it, so it must be
     * non-null.
     */
    private OrderUpdateData reportData;

    public OrderReportItem(OrderTracker orderRef, OrderUpdateData reportData) {
        this.orderRef = orderRef;
        this.reportData = reportData;
    }

    @Override
    public int compareByTime(Deal obj) {
        int outcome = 0;
        Long sysTime1 = getSysTimeValue();
        Long sysTime2 = obj.getSysTimeValue();
        outcome = sysTime1.compareTo(sysTime2);
        if (outcome == 0) {
            String timeText1 = getTime();
            String timeText2 = obj.getTime();
            // Time text is compared only when both values are present and of equal length, because
            // lexical order matches numeric order only for equal widths: "105" vs "107" is
            // negative, but "99" vs "105" is skipped and order id decides.
            if (!TextUtils.isEmpty(timeText1) && !TextUtils.isEmpty(timeText2) && timeText1.length() == timeText2.length()) {
                outcome = timeText1.compareTo(timeText2);
            }
        }
        /**
         * 委托单号、剩余数量
         */
        if (outcome == 0) {
            String orderId1 = orderRef.getOrderId();
            String orderId2 = obj.getOrder().getOrderId();
            // Ids are compared as strings, so "10" sorts before "9".
            outcome = orderId1.compareTo(orderId2);
        }
        if (outcome == 0) {
            String leaves1, leaves2;
            leaves1 = orderRef.getLeavesQty();
            leaves2 = obj.getOrder().getLeavesQty();
            outcome = compareQty(leaves1, leaves2);
        }
        return outcome;
    }

    /**
     * Compares quantities as numbers after trimming: "10" vs " 9.5" gives 1, where a plain string
     * compare would give a negative result. If either value fails to parse, it falls back to
     * comparing the untrimmed strings. Both arguments must be non-null.
     */
    static int compareQty(String qty1, String qty2) {
        try {
            return new BigDecimal(qty1.trim()).compareTo(new BigDecimal(qty2.trim()));
        } catch (NumberFormatException e) {
            return qty1.compareTo(qty2);
        }
    }

    @Override
    public String getDate() {
        return reportData.getDate();
    }

    @Override
    public String getDealDenominator() {
        return reportData.getDealDenominator();
    }

    @Override
    public String getDealNumerator() {
        return reportData.getDealNumerator();
    }

    @Override
    public String getDealPrice() {
        return reportData.getDealPrice();
    }

    @Override
    public String getDealPrice2() {
        return reportData.getDealPrice2();
    }

    @Override
    public String getDealQty() {
        return reportData.getDealQty();
    }

    @Override
    public String getTime() {
        return reportData.getTime();
    }

    @Override
    public SymbolCache.MarketType getMarketType() {
        return orderRef.getMarket();
    }

    @Override
    Long getSysTimeValue() {
        // An empty or unparseable system time yields Long.MIN_VALUE, so such reports sort before
        // every report that has a valid time.
        Long sysTimeValue = Long.MIN_VALUE;
        if (!TextUtils.isEmpty(reportData.getSysTime())) {
            try {
                sysTimeValue = Long.valueOf(reportData.getSysTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sysTimeValue;
    }

    @Override
    public OrderTracker getOrder() {
        return orderRef;
    }
}
