package com.lorvino.core.model;

import android.text.TextUtils;

import com.lorvino.pkt.mqtt.response.SymbolInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Tick engine of the out-board markets. The tick is the symbol info's minTick (in price units).
 * With a denominator above 1 prices are fractional ("whole'numerator/denominator"); the grid is
 * then kept in numerator units, value = whole * denominator + numerator, and a tick is minTick *
 * denominator of them, e.g. denominator 32 and minTick 0.015625 step half a 32nd ("110'12.5/32").
 * Out-board prices may be zero or negative.
 */
public class OutBoardSymbolSource extends DefaultSymbolSource {

    public OutBoardSymbolSource(SymbolQuote quote) {
        super(quote);
    }

    /**
     * The symbol's denominator when it is above 1, else 1 (decimal prices).
     */
    private BigDecimal getDenominator(SymbolInfo info) {
        if (!TextUtils.isEmpty(info.denominator)) {
            try {
                int denominator = new BigDecimal(info.denominator).intValue();
                if (denominator > 1) {
                    return BigDecimal.valueOf(denominator);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return BigDecimal.ONE;
    }

    /**
     * Splits the price by the symbol's denominator (SymbolQuote.applyDenominator, which rejects a
     * different denominator) and counts it in numerator units.
     */
    @Override
    protected BigDecimal toValue(SymbolInfo info, String price) {
        if (TextUtils.isEmpty(price)) {
            return null;
        }
        final BigDecimal denominator = getDenominator(info);
        final BigDecimal[] value = new BigDecimal[1];
        boolean ok = quote.applyDenominator(price.replace(",", ""), (whole, numerator, denominatorText) -> {
            BigDecimal wholeValue = new BigDecimal(whole).multiply(denominator);
            if (TextUtils.isEmpty(numerator)) {
                value[0] = wholeValue;
            } else if (wholeValue.signum() < 0) {
                value[0] = wholeValue.subtract(new BigDecimal(numerator));
            } else {
                value[0] = wholeValue.add(new BigDecimal(numerator));
            }
        });
        return ok ? value[0] : null;
    }

    @Override
    protected String toText(SymbolInfo info, BigDecimal value) {
        BigDecimal denominator = getDenominator(info);
        if (denominator.compareTo(BigDecimal.ONE) == 0) {
            return value.stripTrailingZeros().toPlainString();
        }
        BigDecimal abs = value.abs();
        BigDecimal whole = abs.divide(denominator, 0, RoundingMode.DOWN);
        String numerator = abs.subtract(whole.multiply(denominator)).stripTrailingZeros().toPlainString();
        if (value.signum() < 0) {
            if (whole.signum() != 0) {
                return quote.formatPrice("-" + whole.toPlainString(), numerator, denominator.toPlainString());
            }
            return quote.formatPrice("0", "-" + numerator, denominator.toPlainString());
        }
        return quote.formatPrice(whole.toPlainString(), numerator, denominator.toPlainString());
    }

    @Override
    protected boolean isValidValue(BigDecimal value) {
        return true;
    }

    /**
     * minTick in numerator units; the same tick above and below every price.
     */
    @Override
    protected BigDecimal getTick(SymbolInfo info, BigDecimal value, boolean below) {
        if (TextUtils.isEmpty(info.minTick)) {
            return null;
        }
        try {
            BigDecimal tick = new BigDecimal(info.minTick).multiply(getDenominator(info));
            return tick.signum() > 0 ? tick : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
