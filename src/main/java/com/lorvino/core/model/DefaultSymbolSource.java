package com.lorvino.core.model;

import android.text.TextUtils;

import com.lorvino.pkt.mqtt.response.Range;
import com.lorvino.pkt.mqtt.response.SymbolInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;

/**
 * Tick engine of the domestic markets (stock, futures, option, index). Prices lie on a grid of
 * multiples of the tick. The tick comes from the symbol info's tick table (range.list, each entry
 * giving the ticket that applies from its price upwards), or from minTick when there is no table.
 * Price limits are the quote's HIGH_PRICE_LIMIT / LOW_PRICE_LIMIT, else the symbol info's; they
 * count as known only when both parse and the high one is above the low one. Without symbol info
 * nothing can be computed and the info is requested.
 */
public class DefaultSymbolSource implements SymbolSource {
    protected SymbolQuote quote;

    public DefaultSymbolSource(SymbolQuote quote) {
        this.quote = quote;
    }

    /**
     * Symbol info of the quote; when missing it is requested through the throttled refresh.
     */
    protected SymbolInfo getInfo() {
        SymbolInfo info = quote.queryInfo();
        if (info == null) {
            quote.refreshIfStale();
        }
        return info;
    }

    /**
     * Grid value of a price text, or null when it does not parse. Commas are thousands separators.
     */
    protected BigDecimal toValue(SymbolInfo info, String price) {
        if (TextUtils.isEmpty(price)) {
            return null;
        }
        try {
            return new BigDecimal(price.replace(",", ""));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Price text of a grid value, without trailing zeros ("17250", "0.5").
     */
    protected String toText(SymbolInfo info, BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * Domestic prices are positive.
     */
    protected boolean isValidValue(BigDecimal value) {
        return value.signum() > 0;
    }

    /**
     * Tick at value: the ticket of the table entry with the greatest price not above value (below
     * true: below value, the tick used to step down from value); the first entry when value is
     * under every entry. Without a table minTick is the tick. Null when there is no tick data.
     */
    protected BigDecimal getTick(SymbolInfo info, BigDecimal value, boolean below) {
        BigDecimal tick = null;
        if (info.range != null && info.range.list != null && !info.range.list.isEmpty()) {
            BigDecimal bestPrice = null, lowestPrice = null, lowestTick = null;
            for (Range.RangeValue rangeValue : info.range.list) {
                try {
                    if (rangeValue.m_BigDecimalTicket == null) {
                        rangeValue.m_BigDecimalTicket = new BigDecimal(rangeValue.ticket);
                    }
                    BigDecimal price = new BigDecimal(rangeValue.price);
                    int cmp = price.compareTo(value);
                    if ((below ? cmp < 0 : cmp <= 0) && (bestPrice == null || price.compareTo(bestPrice) > 0)) {
                        bestPrice = price;
                        tick = rangeValue.m_BigDecimalTicket;
                    }
                    if (lowestPrice == null || price.compareTo(lowestPrice) < 0) {
                        lowestPrice = price;
                        lowestTick = rangeValue.m_BigDecimalTicket;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (tick == null) {
                tick = lowestTick;
            }
        } else if (!TextUtils.isEmpty(info.minTick)) {
            try {
                tick = new BigDecimal(info.minTick);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (tick != null && tick.signum() > 0) ? tick : null;
    }

    /**
     * {high, low} price limits, or null while they are unknown.
     */
    protected BigDecimal[] getLimits(SymbolInfo info) {
        // getValue shows a missing field as "-"
        String highText = quote.getValue(SymbolQuote.QuoteField.HIGH_PRICE_LIMIT);
        String lowText = quote.getValue(SymbolQuote.QuoteField.LOW_PRICE_LIMIT);
        BigDecimal high = "-".equals(highText) ? null : toValue(info, highText);
        BigDecimal low = "-".equals(lowText) ? null : toValue(info, lowText);
        if (high == null || low == null || high.compareTo(low) <= 0) {
            high = toValue(info, info.highPriceLimit);
            low = toValue(info, info.lowPriceLimit);
        }
        return (high != null && low != null && high.compareTo(low) > 0) ? new BigDecimal[]{high, low} : null;
    }

    /**
     * ADD / SUBTRACT move one tick from a price on the grid, or to the next grid price above /
     * below an off-grid price; NON snaps to the nearest grid price. Null without tick data.
     */
    protected BigDecimal adjust(SymbolInfo info, SymbolQuote.AdjustMode mode, BigDecimal value) {
        BigDecimal tick = getTick(info, value, false);
        if (tick == null) {
            return null;
        }
        boolean onGrid = value.remainder(tick).signum() == 0;
        switch (mode) {
            case ADD:
                return onGrid ? value.add(tick) : value.divide(tick, 0, RoundingMode.CEILING).multiply(tick);
            case SUBTRACT:
                if (onGrid) {
                    BigDecimal tickBelow = getTick(info, value, true);
                    return tickBelow == null ? null : value.subtract(tickBelow);
                }
                return value.divide(tick, 0, RoundingMode.FLOOR).multiply(tick);
            default:
                return value.divide(tick, 0, RoundingMode.HALF_UP).multiply(tick);
        }
    }

    /**
     * The price itself when on the grid, else the next grid price towards the given direction.
     */
    private BigDecimal align(SymbolInfo info, BigDecimal value, boolean down) {
        BigDecimal tick = getTick(info, value, false);
        if (tick == null) {
            return null;
        }
        if (value.remainder(tick).signum() == 0) {
            return value;
        }
        return adjust(info, down ? SymbolQuote.AdjustMode.SUBTRACT : SymbolQuote.AdjustMode.ADD, value);
    }

    /**
     * Steps or snaps the price and hands the result over. When the result would leave the known
     * price limits, the nearest limit is handed over instead and false is returned (a step at a
     * limit gives the limit back). False without output when the price does not parse or there is
     * no tick data.
     */
    @Override
    public boolean requestDepth(SymbolQuote.AdjustMode mode, String price, Consumer<? super String> consumer) {
        SymbolInfo info = getInfo();
        if (info == null || consumer == null) {
            return false;
        }
        BigDecimal value = toValue(info, price);
        if (value == null) {
            return false;
        }
        BigDecimal result = adjust(info, mode, value);
        if (result == null) {
            return false;
        }
        boolean inLimits = true;
        BigDecimal[] limits = getLimits(info);
        if (limits != null) {
            if (result.compareTo(limits[0]) > 0) {
                result = limits[0];
                inLimits = false;
            } else if (result.compareTo(limits[1]) < 0) {
                result = limits[1];
                inLimits = false;
            }
        } else if (!isValidValue(result)) {
            return false;
        }
        consumer.accept(toText(info, result));
        return inLimits;
    }

    /**
     * Steps or snaps the price on the tick grid alone, without the price limits.
     */
    @Override
    public boolean requestBook(SymbolQuote.AdjustMode mode, String price, Consumer<? super String> consumer) {
        SymbolInfo info = getInfo();
        if (info == null || consumer == null) {
            return false;
        }
        BigDecimal value = toValue(info, price);
        if (value == null) {
            return false;
        }
        BigDecimal result = adjust(info, mode, value);
        if (result == null || !isValidValue(result)) {
            return false;
        }
        consumer.accept(toText(info, result));
        return true;
    }

    /**
     * ERROR for a price that does not parse, is off the tick grid or outside the price limits;
     * UNABLE_CHECK while symbol info, ticks or limits are unknown.
     */
    @Override
    public SymbolQuote.CheckResult checkSymbol(String price) {
        SymbolInfo info = getInfo();
        if (info == null) {
            return SymbolQuote.CheckResult.UNABLE_CHECK;
        }
        BigDecimal value = toValue(info, price);
        if (value == null || !isValidValue(value)) {
            return SymbolQuote.CheckResult.ERROR;
        }
        BigDecimal tick = getTick(info, value, false);
        if (tick == null) {
            return SymbolQuote.CheckResult.UNABLE_CHECK;
        }
        if (value.remainder(tick).signum() != 0) {
            return SymbolQuote.CheckResult.ERROR;
        }
        BigDecimal[] limits = getLimits(info);
        if (limits == null) {
            return SymbolQuote.CheckResult.UNABLE_CHECK;
        }
        if (value.compareTo(limits[0]) > 0 || value.compareTo(limits[1]) < 0) {
            return SymbolQuote.CheckResult.ERROR;
        }
        return SymbolQuote.CheckResult.SUCCESS;
    }

    /**
     * The whole ladder from the high limit down to the low limit; empty while limits or ticks are
     * unknown.
     */
    @Override
    public ArrayList<String> getCodes() {
        ArrayList<String> codes = new ArrayList<>();
        SymbolInfo info = getInfo();
        if (info == null) {
            return codes;
        }
        BigDecimal[] limits = getLimits(info);
        if (limits == null) {
            return codes;
        }
        walk(info, limits[0], limits[1], codes::add);
        return codes;
    }

    /**
     * Hands over every grid price from one price to the other, both included, in that order.
     */
    @Override
    public boolean requestOptions(String from, String to, Consumer<? super String> consumer) {
        SymbolInfo info = getInfo();
        if (info == null || consumer == null) {
            return false;
        }
        BigDecimal fromValue = toValue(info, from), toValue = toValue(info, to);
        if (fromValue == null || toValue == null) {
            return false;
        }
        return walk(info, fromValue, toValue, consumer);
    }

    private boolean walk(SymbolInfo info, BigDecimal from, BigDecimal to, Consumer<? super String> consumer) {
        boolean down = from.compareTo(to) > 0;
        BigDecimal value = align(info, from, down);
        if (value == null) {
            return false;
        }
        while (down ? value.compareTo(to) >= 0 : value.compareTo(to) <= 0) {
            if (isValidValue(value)) {
                consumer.accept(toText(info, value));
            } else if (down) {
                break;
            }
            BigDecimal next = adjust(info, down ? SymbolQuote.AdjustMode.SUBTRACT : SymbolQuote.AdjustMode.ADD, value);
            if (next == null || next.compareTo(value) == 0) {
                break;
            }
            value = next;
        }
        return true;
    }

    /**
     * count grid prices around the centre price (snapped to the grid and kept within the limits),
     * highest first: count / 2 above it, the centre, the rest below; cut at the price limits.
     */
    @Override
    public ArrayList<String> getCodesFor(int count, String centre) {
        ArrayList<String> codes = new ArrayList<>();
        SymbolInfo info = getInfo();
        if (info == null || count <= 0) {
            return codes;
        }
        BigDecimal value = toValue(info, centre);
        if (value == null) {
            return codes;
        }
        value = adjust(info, SymbolQuote.AdjustMode.NON, value);
        if (value == null) {
            return codes;
        }
        BigDecimal[] limits = getLimits(info);
        BigDecimal high = limits == null ? null : limits[0], low = limits == null ? null : limits[1];
        if (limits != null) {
            if (value.compareTo(high) > 0) {
                value = high;
            } else if (value.compareTo(low) < 0) {
                value = low;
            }
        }
        if (!isValidValue(value)) {
            return codes;
        }
        BigDecimal price = value;
        for (int i = 0; i < count / 2; i++) {
            price = adjust(info, SymbolQuote.AdjustMode.ADD, price);
            if (price == null || (high != null && price.compareTo(high) > 0)) {
                break;
            }
            codes.add(toText(info, price));
        }
        Collections.reverse(codes);
        codes.add(toText(info, value));
        price = value;
        for (int i = count / 2 + 1; i < count; i++) {
            price = adjust(info, SymbolQuote.AdjustMode.SUBTRACT, price);
            if (price == null || !isValidValue(price) || (low != null && price.compareTo(low) < 0)) {
                break;
            }
            codes.add(toText(info, price));
        }
        return codes;
    }
}
