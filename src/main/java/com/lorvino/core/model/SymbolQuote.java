/*
 * Holds the live quote state of one symbol: raw field strings keyed by QuoteField, a price trend
 * per field that picks display colors, and each order-book volume as a ratio of the largest one.
 * update reads each bound member of an incoming QuoteUpdate by reflection, stores the strings,
 * recomputes trends against the reference and limit prices, and posts the changed fields on the
 * quote manager's event bus. Name, exchange, target id and denominator come from the quote
 * manager's SymbolInfo, and a lookup that finds none triggers a throttled info request. Depth,
 * book, option and code requests go to a SymbolSource chosen by market type, and helpers parse and
 * format fractional prices written as whole'numerator/denominator.
 */
package com.lorvino.core.model;

import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import com.google.gson.annotations.SerializedName;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.event.mqtt.Event_QuoteUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.QuoteUpdate;
import com.lorvino.pkt.mqtt.response.SymbolInfo;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class SymbolQuote {
    /**
     * The getters for these codes return an empty string rather than null, and queryInfo looks
     * symbol details up by market and code.
     */
    private String code, subcode1, subcode2, suffix;
    /**
     * Set once in the constructor; it picks the SymbolSource variant and is the other half of the
     * quote manager lookup key.
     */
    private SymbolCache.MarketType market;
    private String exchange, name;
    /**
     * Time of the last call to refreshIfStale. It starts at 0, so the first call always counts as
     * stale.
     */
    private AtomicLong lastEventTime = new AtomicLong();
    /**
     * Latest raw string per field as received, including the literal fallbacks getValue hides;
     * SYS_TIME_SECOND is derived here rather than received.
     */
    private HashMap<QuoteField, String> values;
    /**
     * Display trend per field; fields never written read as EVEN through getTrend.
     */
    private HashMap<QuoteField, PriceTrend> trends;
    /**
     * One ratio per entry of QuoteField.getPercentFields(), at the same index, so the array length
     * and that list's order must stay in step.
     */
    private float[] volumeRatios;

    /**
     * Shared setup for every public constructor: sizes volumeRatios to the percent field count
     * (twenty) and creates empty maps.
     */
    private SymbolQuote() {
        int len = QuoteField.getPercentFields().size();
        volumeRatios = new float[len];
        for (int i = 0; i < len; i++) {
            volumeRatios[i] = 0;
        }
        values = new HashMap<>();
        trends = new HashMap<>();
    }

    /**
     * Receives all depth, book, option, symbol-check and code-list requests; it is given this
     * quote so it can read back its state.
     */
    private SymbolSource service;

    /**
     * Out-board futures and options use OutBoardSymbolSource; every other market type falls back
     * to DefaultSymbolSource.
     */
    private SymbolQuote(SymbolCache.MarketType market) {
        this();
        this.market = market;
        switch (this.market) {
            case OutBoardFutures:
            case OutBoardOption:
                service = new OutBoardSymbolSource(this);
                break;
            default:
                service = new DefaultSymbolSource(this);
                break;
        }
    }

    /**
     * Passes the request through to the market's SymbolSource and returns its result unchanged.
     */
    public boolean requestDepth(AdjustMode adjustMode,
                                String unit,
                                Consumer<? super String> updateFun) {
        return service.requestDepth(adjustMode,
                unit,
                updateFun);
    }

    public CheckResult checkSymbol(String symbol) {
        return service.checkSymbol(symbol);
    }

    /**
     * Returns false both for a non-warrant and when symbol info is not loaded yet; in the second
     * case it also asks for the info, subject to the two-second throttle.
     */
    public boolean isWarrant() {
        SymbolInfo info = queryInfo();
        if (info != null) {
            return info.isWarrant;
        } else {
            refreshIfStale();
        }
        return false;
    }

    /**
     * The code alone forms the symbol; suffix and subcodes stay null and read back as empty
     * strings.
     */
    public SymbolQuote(String trimCode, SymbolCache.MarketType market) {
        this(market);
        code = trimCode;
    }

    public SymbolQuote(String trimCode, String partitions, SymbolCache.MarketType market) {
        this(market);
        code = trimCode;
        suffix = partitions;
        String key = trimCode + partitions;
    }

    public SymbolQuote(String trimCode, String subcode1, String subcode2, String partitions, SymbolCache.MarketType market) {
        this(market);
        code = trimCode;
        suffix = partitions;
        this.subcode1 = subcode1;
        this.subcode2 = subcode2;
        String key = trimCode + subcode1 + subcode2 + partitions;
    }

    /**
     * Splits a price string into whole part, numerator and denominator and formats it with
     * formatPrice. Example: "12'3/8" gives "12", "3", "8" and comes back as "12'3/8"; "3/8" gives
     * whole "0" and comes back as "3/8"; "12.50" has no slash and comes back as "12.5".
     */
    public String parseSymbol(String m) {
        String price = m;
        String prefix = null;
        String denominator = null;
        if (m.contains("/")) {
            String[] arr = m.split("/");
            price = null;
            // A string with more than one slash leaves all three parts null, so formatPrice
            // returns an empty string.
            if (arr.length == 2) {
                String price_prefix = arr[0];
                denominator = arr[1];
                if (m.contains("'")) {
                    arr = price_prefix.split("'");
                    // An apostrophe that does not split the left side into exactly two parts
                    // leaves price and prefix null while the denominator is kept.
                    if (arr.length == 2) {
                        price = arr[0];
                        prefix = arr[1];
                    }
                } else {
                    price = "0";
                    prefix = arr[0];
                }
            }
        }
        return formatPrice(price, prefix, denominator);
    }

    /**
     * Merges one quote message into the stored state and always posts an Event_QuoteUpdate, even
     * when the changed set is empty. Each field is read and handled inside its own try, so a
     * failure on one field is printed and the loop goes on with the next.
     */
    public void update(QuoteUpdate quoteUpdate) {
        HashSet<QuoteField> changedSet = new HashSet<>();

        // These locals are filled only from fields carried in this message; a limit or reference
        // absent from it stays NaN for the rest of this call.
        double highPriceLimit = Double.NaN,
                lowPriceLimit = Double.NaN,
                upDown = Double.NaN,
                refClose = Double.NaN,
                dealPrice = Double.NaN;
        long volumeTotal = 0;

        // Fields are visited in declaration order, which places HIGH_PRICE_LIMIT, LOW_PRICE_LIMIT,
        // UP_DOWN, REF_CLOSE and DEAL_PRICE ahead of the other price fields, so their locals are
        // set before updateTrend needs them.
        for (QuoteField quoteField : QuoteField.values()) {
            try {
                // NA, SYS_TIME_SECOND, the percent fields, and any key that matches no annotated
                // QuoteUpdate member have no bound field and are skipped.
                if (quoteField.field == null) {
                    continue;
                }

                Object obj = quoteField.field.get(quoteUpdate);
                // Members that are not Strings, or are null, leave the stored value and trend
                // untouched.
                if (obj instanceof String) {
                    String value = (String) obj;

                    // The literal text "null" means no data for this field and keeps the previous
                    // value.
                    if ("null".equals(value)) {
                        continue;
                    }

                    String preVal = values.get(quoteField);
                    values.put(quoteField, value);

                    // A field seen for the first time is always reported, and the first best bid
                    // or ask also reports the BUY_PRICE or SELL_PRICE row that mirrors it.
                    if (preVal == null) {
                        changedSet.add(quoteField);
                        if (quoteField == QuoteField.SYS_TIME) {
                            // The seconds value keeps at most the first 8 characters; a
                            // 12-character time keeps its first 8, a shorter one is used whole.
                            String sysTimeSecond = (value.length() > 8 ? value.substring(0, 8) : value);
                            values.put(QuoteField.SYS_TIME_SECOND, sysTimeSecond);
                            changedSet.add(QuoteField.SYS_TIME_SECOND);
                        } else if (quoteField == QuoteField.BUY_PRICE1) {
                            changedSet.add(QuoteField.BUY_PRICE);
                        } else if (quoteField == QuoteField.SELL_PRICE1) {
                            changedSet.add(QuoteField.SELL_PRICE);
                        }
                    } else if (!preVal.equals(value)) {
                        // A new reference price changes the basis of every trend, so every field
                        // is reported as changed.
                        if (quoteField == QuoteField.REF_CLOSE) {
                            changedSet.addAll(Arrays.asList(QuoteField.values()));
                        } else if (quoteField == QuoteField.SYS_TIME) {
                            changedSet.add(quoteField);
                            String sysTimeSecond = (value.length() > 8 ? value.substring(0, 8) : value);
                            // The seconds value is reported only when its 8-character prefix
                            // actually moves, so sub-second ticks do not notify it.
                            if (!sysTimeSecond.equals(values.get(QuoteField.SYS_TIME_SECOND))) {
                                values.put(QuoteField.SYS_TIME_SECOND, sysTimeSecond);
                                changedSet.add(QuoteField.SYS_TIME_SECOND);
                            }
                        } else {
                            changedSet.add(quoteField);
                        }
                    }

                    // Tracks the largest order-book volume in this message; getLong turns a
                    // missing, "0" or non-integer value into 0.
                    if (QuoteField.isVolumeField(quoteField)) {
                        long volume = getLong(quoteField);
                        if (volume > volumeTotal) {
                            volumeTotal = volume;
                        }
                    }

                    // Parsed from the just-stored value; an unparseable number becomes NaN and
                    // disables the comparisons that use it.
                    if (quoteField == QuoteField.HIGH_PRICE_LIMIT) {
                        highPriceLimit = getDoubleOr(QuoteField.HIGH_PRICE_LIMIT, Double.NaN);
                    } else if (quoteField == QuoteField.LOW_PRICE_LIMIT) {
                        lowPriceLimit = getDoubleOr(QuoteField.LOW_PRICE_LIMIT, Double.NaN);
                    } else if (quoteField == QuoteField.UP_DOWN) {
                        upDown = getDoubleOr(QuoteField.UP_DOWN, Double.NaN);
                    } else if (quoteField == QuoteField.REF_CLOSE) {
                        refClose = getDoubleOr(QuoteField.REF_CLOSE, Double.NaN);
                    } else if (quoteField == QuoteField.DEAL_PRICE) {
                        dealPrice = getDoubleOr(QuoteField.DEAL_PRICE, Double.NaN);
                    }

                    // A trend change alone can mark a field even when its text did not change,
                    // such as a book price that starts or stops matching the deal price.
                    if (updateTrend(highPriceLimit, lowPriceLimit, upDown, refClose, dealPrice, quoteField, value)) {
                        changedSet.add(quoteField);
                        if (quoteField == QuoteField.BUY_PRICE1) {
                            changedSet.add(QuoteField.BUY_PRICE);
                        } else if (quoteField == QuoteField.SELL_PRICE1) {
                            changedSet.add(QuoteField.SELL_PRICE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // each volume is stored as a ratio of the largest volume
        if (volumeTotal > 0) {
            List<QuoteField> volumeFields = QuoteField.getVolumeFields();
            List<QuoteField> percentFields = QuoteField.getPercentFields();
            float volumeTotalFloat = volumeTotal + 0f;
            // Example: sell volumes 50 and 200 with 200 the largest give ratios 0.25 and 1.0; a
            // zero or missing volume gives 0. Volumes are read from the stored values, so rows not
            // in this message keep contributing their last value.
            for (int j = 0, leng = volumeFields.size(); j < leng; j++) {
                QuoteField volumeField = volumeFields.get(j);
                long volume = getLong(volumeField);
                QuoteField percentField = percentFields.get(j);
                float temp = (volume > 0 ? volume / volumeTotalFloat : 0);
                float originTemp = getVolumeRatio(percentField);
                volumeRatios[j] = temp;
                // Only a ratio that differs from the previous one is reported.
                if (originTemp != temp) {
                    changedSet.add(percentField);
                }
            }
        } else {
            // With no positive volume in this message every ratio is reset to 0; since the array
            // never holds NaN, every percent field is reported.
            for (int j = 0, leng = QuoteField.getPercentFields().size(); j < leng; j++) {
                if (!Float.isNaN(volumeRatios[j])) {
                    volumeRatios[j] = 0;
                    changedSet.add(QuoteField.getPercentFields().get(j));
                }
            }
        }

        // Observers get this quote and the changed fields, and read values and trends back through
        // the getters.
        BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().getEventBus().post(new Event_QuoteUpdate(this, changedSet));
    }

    /**
     * Recomputes the trend of one field from its new text and the limits, reference and deal price
     * gathered so far in this update. Returns true only when the change must be reported on its
     * own: a book price whose trend changed, or a field falling back to EVEN. Fields outside the
     * cases below keep their trend and return false.
     */
    private boolean updateTrend(double highPriceLimit,
                                double lowPriceLimit,
                                double upDown,
                                double refClose,
                                double dealPrice,
                                QuoteField quoteField,
                                String value) {
        boolean result = false;
        switch (quoteField) {
            // Limit prices are always drawn as up and down, whatever their value, and never report
            // a change here.
            case HIGH_PRICE_LIMIT:
                trends.put(QuoteField.HIGH_PRICE_LIMIT, PriceTrend.UP);
                break;
            case LOW_PRICE_LIMIT:
                trends.put(QuoteField.LOW_PRICE_LIMIT, PriceTrend.DOWN);
                break;
            case REF_CLOSE:
            case DEAL_PRICE:
            case LOW_LIMIT:
            case HIGH_LIMIT:
            case OPEN_PRICE:
            case BUY_PRICE1:
            case BUY_PRICE2:
            case BUY_PRICE3:
            case BUY_PRICE4:
            case BUY_PRICE5:
            case BUY_PRICE6:
            case BUY_PRICE7:
            case BUY_PRICE8:
            case BUY_PRICE9:
            case BUY_PRICE10:
            case SELL_PRICE1:
            case SELL_PRICE2:
            case SELL_PRICE3:
            case SELL_PRICE4:
            case SELL_PRICE5:
            case SELL_PRICE6:
            case SELL_PRICE7:
            case SELL_PRICE8:
            case SELL_PRICE9:
            case SELL_PRICE10: {
                try {
                    // The trend before this update, used to detect a change; null when the field
                    // never had one.
                    PriceTrend thisQuoteTrend = trends.get(quoteField);
                    double quote = toDoubleOr(value, Double.NaN);
                    // Example with reference 100: a quote of 101 is UP, 100 is EVEN and 99.5 is
                    // DOWN.
                    if (!Double.isNaN(refClose) && !Double.isNaN(quote)) {
                        PriceTrend thisDealPriceTrend = null;
                        if (quote > refClose) {
                            thisDealPriceTrend = PriceTrend.UP;
                        } else if (quote == refClose) {
                            thisDealPriceTrend = PriceTrend.EVEN;
                        } else if (quote < refClose) {
                            thisDealPriceTrend = PriceTrend.DOWN;
                        }
                        if (QuoteField.isPriceField(quoteField)) {
                            // order book rows use their own colors
                            PriceTrend orderBookTrend = thisDealPriceTrend;
                            // A book level equal to this message's deal price gets the deal-price
                            // color ahead of up, even or down. Example: reference 100, deal 101,
                            // BUY_PRICE1 101 becomes ORDER_BOOK_DEAL_PRICE while BUY_PRICE2 at
                            // 100.5 becomes ORDER_BOOK_UP.
                            if (!Double.isNaN(dealPrice) && quote == dealPrice) {
                                orderBookTrend = PriceTrend.ORDER_BOOK_DEAL_PRICE;
                            }
                            if (orderBookTrend == PriceTrend.UP) {
                                orderBookTrend = PriceTrend.ORDER_BOOK_UP;
                            } else if (orderBookTrend == PriceTrend.DOWN) {
                                orderBookTrend = PriceTrend.ORDER_BOOK_DOWN;
                            } else if (orderBookTrend == PriceTrend.EVEN) {
                                orderBookTrend = PriceTrend.ORDER_BOOK_EVEN;
                            }
                            trends.put(quoteField, orderBookTrend);
                            if (thisQuoteTrend != orderBookTrend) {
                                result = true;
                            }
                            // The best bid and ask also set the BUY_PRICE and SELL_PRICE rows,
                            // which use the plain up, even and down colors, switched to limit
                            // colors when the price equals the up or down limit.
                            if (quoteField == QuoteField.BUY_PRICE1 || quoteField == QuoteField.SELL_PRICE1) {
                                if (!Double.isNaN(highPriceLimit) && !Double.isNaN(lowPriceLimit)) {
                                    if (quote == highPriceLimit)
                                        thisDealPriceTrend = PriceTrend.UP_LIMIT;
                                    else if (quote == lowPriceLimit)
                                        thisDealPriceTrend = PriceTrend.DOWN_LIMIT;
                                }
                                if (quoteField == QuoteField.BUY_PRICE1) {
                                    trends.put(QuoteField.BUY_PRICE, thisDealPriceTrend);
                                } else {
                                    trends.put(QuoteField.SELL_PRICE, thisDealPriceTrend);
                                }
                            }
                        } else {
                            // The change and change-margin fields take the deal price trend before
                            // any limit substitution, so they never show limit colors.
                            if (quoteField == QuoteField.DEAL_PRICE) {
                                trends.put(QuoteField.UP_DOWN, thisDealPriceTrend);
                                trends.put(QuoteField.UP_DOWN_MARGIN, thisDealPriceTrend);
                            }
                            // The reference price is compared with itself and always ends up EVEN,
                            // so it is kept out of the limit colors.
                            if (quoteField != QuoteField.REF_CLOSE) {
                                if (!Double.isNaN(highPriceLimit) && !Double.isNaN(lowPriceLimit)) {
                                    if (quote == highPriceLimit)
                                        thisDealPriceTrend = PriceTrend.UP_LIMIT;
                                    else if (quote == lowPriceLimit)
                                        thisDealPriceTrend = PriceTrend.DOWN_LIMIT;
                                }
                            }

                            trends.put(quoteField, thisDealPriceTrend);
                        }
                    } else if (quoteField == QuoteField.DEAL_PRICE) {
                        if (!Double.isNaN(quote)) {
                            // without a reference price the trend follows the up/down value
                            PriceTrend thisDealPriceTrend = null;
                            // Example: upDown -0.5 gives DOWN, 0 or NaN gives EVEN, 1.2 gives UP;
                            // the limit check below may still turn the deal price itself into a
                            // limit color.
                            if (Double.isNaN(upDown)) {
                                thisDealPriceTrend = PriceTrend.EVEN;
                            } else if (upDown == 0) {
                                thisDealPriceTrend = PriceTrend.EVEN;
                            } else if (upDown > 0) {
                                thisDealPriceTrend = PriceTrend.UP;
                            } else {
                                thisDealPriceTrend = PriceTrend.DOWN;
                            }
                            trends.put(QuoteField.UP_DOWN, thisDealPriceTrend);
                            trends.put(QuoteField.UP_DOWN_MARGIN, thisDealPriceTrend);
                            if (!Double.isNaN(highPriceLimit) && !Double.isNaN(lowPriceLimit)) {
                                if (quote == highPriceLimit)
                                    thisDealPriceTrend = PriceTrend.UP_LIMIT;
                                else if (quote == lowPriceLimit)
                                    thisDealPriceTrend = PriceTrend.DOWN_LIMIT;
                            }
                            trends.put(QuoteField.DEAL_PRICE, thisDealPriceTrend);
                        } else if (thisQuoteTrend != PriceTrend.EVEN) {
                            result = true;
                            trends.put(QuoteField.DEAL_PRICE, PriceTrend.EVEN);
                            trends.put(QuoteField.UP_DOWN, PriceTrend.EVEN);
                            trends.put(QuoteField.UP_DOWN_MARGIN, PriceTrend.EVEN);
                        }
                    } else {
                        // A field with no trend yet counts as not EVEN, so the first reset reports
                        // a change.
                        if (thisQuoteTrend != PriceTrend.EVEN) {
                            result = true;
                            trends.put(quoteField, PriceTrend.EVEN);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Asks the quote manager for symbol info when at least two seconds passed since the previous
     * call. The timestamp is replaced on every call, so calls repeated less than two seconds apart
     * never trigger again; calls one second apart trigger only the first time.
     */
    void refreshIfStale() {
        long now = System.currentTimeMillis();
        // Integer division by 2000 is positive only for 2000 ms or more; a clock that went
        // backwards gives zero or less and no request.
        if ((now - lastEventTime.getAndSet(now)) / 2000l > 0) {
            BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(getMarket(), getCode());
        }
    }

    public void checkText(String text) {
        // the result is not used
        TextUtils.isEmpty(text);
    }

    public String getCode() {
        return code == null ? "" : code;
    }

    /**
     * The exchange is cached once symbol info supplies it; while it is still empty each call looks
     * the info up again.
     */
    public String getExchange() {
        if (exchange == null) {
            exchange = "";
        }
        if (TextUtils.isEmpty(exchange)) {
            SymbolInfo info = queryInfo();
            if (info != null) {
                exchange = info.exchangeName;
            } else {
                refreshIfStale();
            }
        }
        return exchange;
    }

    /**
     * Not cached: each call looks the info up, and an empty string comes back until the info has a
     * target id.
     */
    public String getTargetId() {
        String targetId = "";
        SymbolInfo info = queryInfo();
        if (info != null && !TextUtils.isEmpty(info.targetId)) {
            targetId = info.targetId;
        } else {
            refreshIfStale();
        }
        return targetId;
    }

    /**
     * Cached like the exchange; an empty name makes the next call look the info up again.
     */
    public String getName() {
        if (name == null) {
            name = "";
        }
        if (TextUtils.isEmpty(name)) {
            SymbolInfo info = queryInfo();
            if (info != null) {
                name = info.name;
            } else {
                refreshIfStale();
            }
        }
        return name;
    }

    public String getSuffix() {
        return suffix == null ? "" : suffix;
    }

    public String getSubcode1() {
        return subcode1 == null ? "" : subcode1;
    }

    public String getSubcode2() {
        return subcode2 == null ? "" : subcode2;
    }

    public SymbolCache.MarketType getMarket() {
        return market;
    }

    /**
     * Absent trends read as EVEN, so callers always get a color.
     */
    public PriceTrend getTrend(QuoteField quoteField) {
        return trends.get(quoteField) == null ? PriceTrend.EVEN : trends.get(quoteField);
    }

    /**
     * Reads the quote manager's cached info for this market and code; null means it has not
     * arrived yet.
     */
    SymbolInfo queryInfo() {
        return BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().getSymbolInfo(getMarket(), getCode());
    }

    public void requestOptions(String symbol,
                               String marketId,
                               Consumer<? super String> expiredGetPeriodFun) {
        service.requestOptions(symbol, marketId, expiredGetPeriodFun);
    }

    public boolean requestBook(AdjustMode adjustMode,
                               String unit,
                               Consumer<? super String> updateUIFun) {
        return service.requestBook(adjustMode,
                unit,
                updateUIFun);
    }

    /**
     * Missing, empty or literal "null" values display as "-"; getStatus relies on this and maps
     * "-" to Status_0.
     */
    public String getValue(QuoteField quoteField) {
        String result = values.get(quoteField);
        return (TextUtils.isEmpty(result) || "null".equals(result) ? "-" : result);
    }

    /**
     * Unparseable or missing values give 0.
     */
    public double getDouble(QuoteField quoteField) {
        return toDouble(values.get(quoteField));
    }

    public double getDoubleOr(QuoteField quoteField, Double defValue) {
        return toDoubleOr(values.get(quoteField), defValue);
    }

    public double toDouble(String amount) {
        return toDoubleOr(amount, 0d);
    }

    /**
     * Parses plain and fractional price text, returning defValue for empty text or on any parse
     * failure, which is printed. Fractions are rounded to 6 significant digits half up, so "1/3"
     * gives 0.333333.
     */
    public double toDoubleOr(String amount, double defValue) {
        if (!TextUtils.isEmpty(amount)) {
            try {
                // Only one slash is handled; more than one leaves defValue.
                if (amount.contains("/")) {
                    String[] priceArr = amount.split("/");
                    if (priceArr.length == 2) {
                        String denominatorVal = priceArr[1];
                        Double.parseDouble(denominatorVal);
                        BigDecimal denominator = new BigDecimal(denominatorVal);
                        // A zero or negative denominator leaves defValue.
                        if (denominator.compareTo(BigDecimal.ZERO) > 0) {
                            if (priceArr[0].contains("'")) {
                                priceArr = priceArr[0].split("'");
                                String stockPriceVal = priceArr[0];
                                String numeratorVal = priceArr[1];
                                Double.parseDouble(numeratorVal);
                                BigDecimal numerator = new BigDecimal(numeratorVal);
                                // The numerator must be positive and the whole part an integer.
                                // Example: "12'3/8" is 12 + 0.375 = 12.375, and "-12'3/8" is -12 -
                                // 0.375 = -12.375.
                                if (numerator.compareTo(BigDecimal.ZERO) > 0) {
                                    int stockPriceNum = Integer.parseInt(stockPriceVal);
                                    BigDecimal stockPrice = new BigDecimal(stockPriceVal);
                                    if (stockPriceNum > 0) {
                                        stockPrice = stockPrice.add(numerator.divide(denominator, new MathContext(6, RoundingMode.HALF_UP)));
                                        defValue = stockPrice.stripTrailingZeros().doubleValue();
                                    } else if (stockPriceNum < 0) {
                                        stockPrice = stockPrice.subtract(numerator.divide(denominator, new MathContext(6, RoundingMode.HALF_UP)));
                                        defValue = stockPrice.stripTrailingZeros().doubleValue();
                                    }
                                }
                            } else {
                                String numeratorVal = priceArr[0];
                                Double.parseDouble(numeratorVal);
                                BigDecimal numerator = new BigDecimal(numeratorVal);
                                // Example: "3/8" gives 0.375 and "-3/8" gives -0.375; a zero
                                // numerator leaves defValue.
                                if (numerator.compareTo(BigDecimal.ZERO) != 0) {
                                    defValue = BigDecimal.ZERO.add(numerator.divide(denominator, new MathContext(6, RoundingMode.HALF_UP))).stripTrailingZeros().doubleValue();
                                }
                            }
                        }
                    }
                } else {
                    // Without a slash, apostrophes and commas are removed before parsing, so
                    // "1,234.5" gives 1234.5 and "1'234" gives 1234.
                    if (amount.contains("'")) {
                        amount = amount.replace("'", "");
                    }
                    if (amount.contains(",")) {
                        amount = amount.replace(",", "");
                    }
                    defValue = Double.parseDouble(amount);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    /**
     * Only whole integers parse; null, "0" and text such as "12.5" all give 0.
     */
    public long getLong(QuoteField quoteField) {
        String value = values.get(quoteField);
        if ((value != null) && (!value.equals("0"))) {
            try {
                return Long.parseLong(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Fields outside the percent list give 0.
     */
    public float getVolumeRatio(QuoteField percentFields) {
        int index = QuoteField.getPercentFields().indexOf(percentFields);
        return index >= 0 ? volumeRatios[index] : 0;
    }

    /**
     * Always strips trailing zeros from the whole and numerator parts.
     */
    public String formatPrice(String stockPrice, String stockPriceDecimal, String denominator) {
        return formatPriceText(stockPrice, stockPriceDecimal, denominator, true);
    }

    /**
     * Builds display text from a whole part, numerator and denominator, returning an empty string
     * on any parse failure. Example with trailingZeros: ("12", "3", "8") gives "12'3/8", ("0",
     * "3", "8") gives "3/8", ("12.50", null, null) gives "12.5".
     */
    public String formatPriceText(String stockPrice, String stockPriceDecimal, String denominator, boolean trailingZeros) {
        String text = "";
        try {
            if (!TextUtils.isEmpty(stockPrice)) {
                // Validates the whole part as a number before it is reformatted.
                Double.parseDouble(stockPrice);
                if (trailingZeros) {
                    stockPrice = new BigDecimal(stockPrice).stripTrailingZeros().toPlainString();
                }
            } else {
                stockPrice = "";
            }
            if (!TextUtils.isEmpty(denominator)) {
                // The denominator must be an integer string; "8.0" throws and the result is empty.
                int denominatorInt = Integer.parseInt(denominator);
                // a denominator of 1 or less leaves the price unformatted
                if (denominatorInt > 1) {
                    if (TextUtils.isEmpty(stockPriceDecimal)) {
                        // Without a numerator the whole part must be an integer, so ("12.5", "",
                        // "8") ends empty while ("12", "", "8") gives "12".
                        if (TextUtils.isEmpty(stockPrice)) {
                            return text;
                        }
                        Integer.parseInt(stockPrice);
                    } else {
                        double decimalValue = Double.parseDouble(stockPriceDecimal);
                        if (decimalValue > 0) {
                            // A zero whole part is dropped, so only the fraction is shown.
                            if (!TextUtils.isEmpty(stockPrice) && Integer.parseInt(stockPrice) != 0) {
                                text = stockPrice + "'";
                            }
                            if (trailingZeros) {
                                stockPrice = text + new BigDecimal(stockPriceDecimal).stripTrailingZeros().toPlainString() + "/" + denominatorInt;
                            } else {
                                stockPrice = text + stockPriceDecimal + "/" + denominatorInt;
                            }
                        } else if (decimalValue < 0) {
                            // A negative fraction is shown only without a nonzero whole part;
                            // otherwise the result is empty.
                            if (!TextUtils.isEmpty(stockPrice) && Integer.parseInt(stockPrice) != 0) {
                                return text;
                            }
                            if (trailingZeros) {
                                stockPrice = new BigDecimal(stockPriceDecimal).stripTrailingZeros().toPlainString() + "/" + denominatorInt;
                            } else {
                                stockPrice = stockPriceDecimal + "/" + denominatorInt;
                            }
                        } else if (TextUtils.isEmpty(stockPrice)) {
                            // A zero numerator with no whole part shows as "0"; with a whole part
                            // the whole part is shown alone.
                            stockPrice = "0";
                        }
                    }
                }
            }
            text = stockPrice;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Splits an entered price into the parts a ValueListener takes, using the denominator from
     * symbol info. Returns false without calling the listener when info, price or listener is
     * missing, when the entered denominator differs from the symbol's, or when parsing fails.
     */
    public boolean applyDenominator(String price, ValueListener valueListener) {
        SymbolInfo info = queryInfo();
        boolean result = false;
        if (info != null && !TextUtils.isEmpty(price) && valueListener != null) {
            try {
                int denominatorInt;
                boolean useFractional;

                String denominator = info.denominator;
                if (!TextUtils.isEmpty(denominator)) {
                    // Any fractional part of the info denominator is dropped, so "8" gives 8 and a
                    // value of 1 or less turns fractional output off.
                    denominatorInt = new BigDecimal(denominator).intValue();
                    useFractional = denominatorInt > 1;
                } else {
                    useFractional = false;
                    denominatorInt = 1;
                }

                String numeratorVal = "0";
                String numeratorPart;
                String denominatorVal;
                // Example: "12'3/8" gives whole "12", numerator "3", denominator "8"; "3/8" gives
                // whole "0"; an apostrophe without a slash keeps only the whole part.
                if (price.contains("/")) {
                    String[] arr = price.split("/");
                    if (arr.length == 2) {
                        denominatorVal = arr[1];
                        if (price.contains("'")) {
                            String[] parts = arr[0].split("'");
                            if (parts.length == 2) {
                                price = parts[0];
                                numeratorPart = parts[1];
                            } else {
                                price = null;
                                numeratorPart = null;
                            }
                        } else {
                            numeratorPart = arr[0];
                            price = "0";
                        }
                    } else {
                        price = null;
                        numeratorPart = null;
                        denominatorVal = null;
                    }
                } else {
                    if (price.contains("'")) {
                        price = price.split("'")[0];
                    }
                    numeratorPart = null;
                    denominatorVal = null;
                }
                // The numerator defaults to "0", so "12" with denominator 8 reaches the listener
                // as ("12", "0", "8").
                if (useFractional) {
                    if (!TextUtils.isEmpty(numeratorPart)) {
                        numeratorVal = numeratorPart;
                    }
                    if (TextUtils.isEmpty(denominatorVal)) {
                        valueListener.accept(price, numeratorVal, String.valueOf(denominatorInt));
                    } else {
                        // Example with symbol denominator 8: "5/16" returns false and the listener
                        // is not called.
                        if (denominatorInt != new BigDecimal(denominatorVal).intValue()) {
                            return result;
                        }
                        valueListener.accept(price, numeratorVal, String.valueOf(denominatorInt));
                    }
                } else {
                    // Non-fractional symbols receive only the whole part, so "3/8" arrives as "0".
                    valueListener.accept(price, null, null);
                }
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Unknown or missing status codes map to Status_0.
     */
    public TradeStatus getStatus() {
        return TradeStatus.fromCode(getValue(QuoteField.STATUS));
    }

    public ArrayList<String> getCodes() {
        return service.getCodes();
    }

    public ArrayList<String> getCodesFor(int usage, String code) {
        return service.getCodesFor(usage, code);
    }

    public enum CheckResult {
        UNABLE_CHECK, SUCCESS, ERROR
    }

    public enum AdjustMode {
        NON, ADD, SUBTRACT
    }

    /**
     * Receives the same three parts that formatPrice takes, so its arguments can be passed
     * straight through.
     */
    public interface ValueListener {
        void accept(String stockPrice, String stockPriceDecimal, String denominator);
    }

    /**
     * Status codes as found in the STATUS field; only the code and the first label are kept, and
     * Status_0 has an empty label.
     */
    public enum TradeStatus {
        Status_0("0", "", "正常或恢復交易"),
        Status_1("1", "試撮"),
        Status_2("2", "暫停"),
        Status_3("3", "禁刪"),
        Status_4("4", "收盤"),
        Status_5("5", "集合競價"),
        Status_6("6", "熔斷(可恢復交易)"),
        Status_7("7", "熔斷(不可恢復交易)"),
        Status_8("8", "停牌"),
        Status_9("9", "非交易"),
        Status_10("10", "波動性中斷"),
        Status_11("11", "無狀態"),
        Status_12("12", "開盤前"),
        Status_13("13", "盤後交易"),
        Status_14("14", "休市");

        private String code;
        private String label;

        TradeStatus(String code, String label) {
            this(code, label, null);
        }

        TradeStatus(String code, String label, String description) {
            this.code = code;
            this.label = label;
        }

        public String getCode() {
            return this.code;
        }

        public String getLabel() {
            return this.label;
        }

        /**
         * Linear search on the code; no match, including a null code, gives Status_0.
         */
        public static TradeStatus fromCode(String code) {
            for (TradeStatus statusKey : values())
                if (statusKey.getCode().equals(code))
                    return statusKey;
            return Status_0;
        }
    }

    /**
     * Each constant's key is the serialized name of a QuoteUpdate member; the static block binds
     * the matching reflected field, and update uses declaration order as its processing order.
     */
    public enum QuoteField {
        NA(null),
        /**
         * These five must stay first and in this order, since update fills the locals for them
         * before the other price fields are given trends.
         */
        HIGH_PRICE_LIMIT("highPriceLimit", "漲停價", "一定要放列舉第一個(判斷顏色用)"),
        LOW_PRICE_LIMIT("lowPriceLimit", "跌停價", "一定要放列舉第二個(判斷顏色用)"),
        UP_DOWN("upDown", "漲跌", "一定要放列舉第三個(判斷顏色用)"),
        REF_CLOSE("pefClose", "參考價", "一定要放列舉第四個(判斷顏色用)"),
        DEAL_PRICE("dealPrice", "成交價", "一定要放列舉第五個(判斷顏色用)"),
        PREV_CLOSE("prevClose", "昨收價"),
        OPEN_PRICE("openPrice", "開盤價"),

        AMOUNT("amount", "總成交金額"),
        DENOMINATOR("denominator", "分母"),

        /**
         * Shares its key with BUY_PRICE1, so both are bound to the same member; this row takes the
         * plain trend set through BUY_PRICE1 rather than the book colors.
         */
        BUY_PRICE("buyPrice" + 1, "買價"),
        BUY_PRICE1("buyPrice" + 1, "委買價1"),
        BUY_PRICE2("buyPrice" + 2, "委買價2"),
        BUY_PRICE3("buyPrice" + 3, "委買價3"),
        BUY_PRICE4("buyPrice" + 4, "委買價4"),
        BUY_PRICE5("buyPrice" + 5, "委買價5"),
        BUY_PRICE6("buyPrice" + 6, "委買價6"),
        BUY_PRICE7("buyPrice" + 7, "委買價7"),
        BUY_PRICE8("buyPrice" + 8, "委買價8"),
        BUY_PRICE9("buyPrice" + 9, "委買價9"),
        BUY_PRICE10("buyPrice" + 10, "委買價10"),

        BUY_VOL1("buyVol" + 1, "委買量1"),
        BUY_VOL2("buyVol" + 2, "委買量2"),
        BUY_VOL3("buyVol" + 3, "委買量3"),
        BUY_VOL4("buyVol" + 4, "委買量4"),
        BUY_VOL5("buyVol" + 5, "委買量5"),
        BUY_VOL6("buyVol" + 6, "委買量6"),
        BUY_VOL7("buyVol" + 7, "委買量7"),
        BUY_VOL8("buyVol" + 8, "委買量8"),
        BUY_VOL9("buyVol" + 9, "委買量9"),
        BUY_VOL10("buyVol" + 10, "委買量10"),

        /**
         * Shares its key with SELL_PRICE1 and mirrors it the same way BUY_PRICE mirrors
         * BUY_PRICE1.
         */
        SELL_PRICE("sellPrice" + 1, "賣價"),
        SELL_PRICE1("sellPrice" + 1, "委賣價1"),
        SELL_PRICE2("sellPrice" + 2, "委賣價2"),
        SELL_PRICE3("sellPrice" + 3, "委賣價3"),
        SELL_PRICE4("sellPrice" + 4, "委賣價4"),
        SELL_PRICE5("sellPrice" + 5, "委賣價5"),
        SELL_PRICE6("sellPrice" + 6, "委賣價6"),
        SELL_PRICE7("sellPrice" + 7, "委賣價7"),
        SELL_PRICE8("sellPrice" + 8, "委賣價8"),
        SELL_PRICE9("sellPrice" + 9, "委賣價9"),
        SELL_PRICE10("sellPrice" + 10, "委賣價10"),

        SELL_VOL1("sellVol" + 1, "委賣量1"),
        SELL_VOL2("sellVol" + 2, "委賣量2"),
        SELL_VOL3("sellVol" + 3, "委賣量3"),
        SELL_VOL4("sellVol" + 4, "委賣量4"),
        SELL_VOL5("sellVol" + 5, "委賣量5"),
        SELL_VOL6("sellVol" + 6, "委賣量6"),
        SELL_VOL7("sellVol" + 7, "委賣量7"),
        SELL_VOL8("sellVol" + 8, "委賣量8"),
        SELL_VOL9("sellVol" + 9, "委賣量9"),
        SELL_VOL10("sellVol" + 10, "委賣量10"),

        DEAL_COUNT("dealCount", "成交單量"),
        VOLUME("volume", "成交量"),
        UP_DOWN_MARGIN("upDownMargin", "漲跌幅"),
        HIGH_LIMIT("highLimit", "最高價"),
        LOW_LIMIT("lowLimit", "最低價"),

        OPEN_TIME("openTime", "開盤時間"),
        CLOSE_TIME("closeTime", "收盤時間"),
        PROD_NAME("prodName", "商品名稱"),
        UPDATE_TIME("updTime", "時間", "更新時間"),
        SYS_TIME("sysTime", "時間"),
        /**
         * Has no key; update derives it from SYS_TIME.
         */
        SYS_TIME_SECOND(null, "時間"),
        STATUS("status", "商品狀態(0: 開盤, 1: 試撮, 2: 暫停, 3: 禁刪, 4: 收盤)"),
        STATUS_MSG("statusMsg", "商品狀態(0: xx快點, 1: 試撮, 2: 暫停, 3: 禁刪)"),

        /**
         * No key: these values exist only in volumeRatios, read through getVolumeRatio.
         */
        SELL_VOL_PERCENT1(null, "委賣量百分比1"),
        SELL_VOL_PERCENT2(null, "委賣量百分比2"),
        SELL_VOL_PERCENT3(null, "委賣量百分比3"),
        SELL_VOL_PERCENT4(null, "委賣量百分比4"),
        SELL_VOL_PERCENT5(null, "委賣量百分比5"),
        SELL_VOL_PERCENT6(null, "委賣量百分比6"),
        SELL_VOL_PERCENT7(null, "委賣量百分比7"),
        SELL_VOL_PERCENT8(null, "委賣量百分比8"),
        SELL_VOL_PERCENT9(null, "委賣量百分比9"),
        SELL_VOL_PERCENT10(null, "委賣量百分比10"),

        BUY_VOL_PERCENT1(null, "委買量百分比1"),
        BUY_VOL_PERCENT2(null, "委買量百分比2"),
        BUY_VOL_PERCENT3(null, "委買量百分比3"),
        BUY_VOL_PERCENT4(null, "委買量百分比4"),
        BUY_VOL_PERCENT5(null, "委買量百分比5"),
        BUY_VOL_PERCENT6(null, "委買量百分比6"),
        BUY_VOL_PERCENT7(null, "委買量百分比7"),
        BUY_VOL_PERCENT8(null, "委買量百分比8"),
        BUY_VOL_PERCENT9(null, "委買量百分比9"),
        BUY_VOL_PERCENT10(null, "委買量百分比10");

        /**
         * key may be null for derived fields; label holds the first label given, or an empty
         * string.
         */
        String key, label;
        /**
         * Reflected QuoteUpdate member bound by the static block; null makes update skip the
         * field.
         */
        Field field;

        /**
         * Labels after the first are not stored.
         */
        QuoteField(String key, String... labels) {
            this.key = key;
            this.label = "";
            if (labels.length > 0) {
                this.label = labels[0];
            }
        }

        /**
         * Assigned in the static block below, after the reflective binding.
         */
        private static final List<QuoteField> percentFields;
        private static final List<QuoteField> volumeFields;
        private static final List<QuoteField> priceFields;

        public static boolean isPriceField(QuoteField quoteField) {
            return priceFields.contains(quoteField);
        }

        public static List<QuoteField> getPriceFields() {
            return priceFields;
        }

        public static List<QuoteField> getVolumeFields() {
            return volumeFields;
        }

        public static List<QuoteField> getPercentFields() {
            return percentFields;
        }

        public static boolean isVolumeField(QuoteField quoteField) {
            return volumeFields.contains(quoteField);
        }

        static {
            // binds each field to the QuoteUpdate member whose serialized name equals its key
            HashMap<String, ArrayList<QuoteField>> variableMap = new HashMap<>();
            // Groups constants by key, since several constants can share one key.
            for (QuoteField quoteField : QuoteField.values()) {
                if (quoteField.getKey() != null) {
                    ArrayList<QuoteField> fields = variableMap.get(quoteField.getKey());
                    if (fields == null) {
                        fields = new ArrayList<>();
                        fields.add(quoteField);
                        variableMap.put(quoteField.getKey(), fields);
                    } else {
                        fields.add(quoteField);
                    }
                }
            }

            // Only each annotation's primary value is matched; members without the annotation are
            // never bound.
            for (Field field : QuoteUpdate.class.getDeclaredFields()) {
                if (field.isAnnotationPresent(SerializedName.class)) {
                    SerializedName serializedName = field.getAnnotation(SerializedName.class);
                    if (serializedName != null) {
                        ArrayList<QuoteField> fields = variableMap.get(serializedName.value());
                        if (fields != null) {
                            for (QuoteField quoteField : fields) {
                                quoteField.field = field;
                            }
                        }
                    }
                }
            }

            // Sell levels first, then buy levels; index j here must match index j in volumeFields
            // because update pairs them by position.
            percentFields = Arrays.asList(
                    SELL_VOL_PERCENT1,
                    SELL_VOL_PERCENT2,
                    SELL_VOL_PERCENT3,
                    SELL_VOL_PERCENT4,
                    SELL_VOL_PERCENT5,
                    SELL_VOL_PERCENT6,
                    SELL_VOL_PERCENT7,
                    SELL_VOL_PERCENT8,
                    SELL_VOL_PERCENT9,
                    SELL_VOL_PERCENT10,
                    BUY_VOL_PERCENT1,
                    BUY_VOL_PERCENT2,
                    BUY_VOL_PERCENT3,
                    BUY_VOL_PERCENT4,
                    BUY_VOL_PERCENT5,
                    BUY_VOL_PERCENT6,
                    BUY_VOL_PERCENT7,
                    BUY_VOL_PERCENT8,
                    BUY_VOL_PERCENT9,
                    BUY_VOL_PERCENT10
            );

            // Same order as percentFields; these are also the only fields counted toward the
            // largest volume.
            volumeFields = Arrays.asList(
                    SELL_VOL1,
                    SELL_VOL2,
                    SELL_VOL3,
                    SELL_VOL4,
                    SELL_VOL5,
                    SELL_VOL6,
                    SELL_VOL7,
                    SELL_VOL8,
                    SELL_VOL9,
                    SELL_VOL10,
                    BUY_VOL1,
                    BUY_VOL2,
                    BUY_VOL3,
                    BUY_VOL4,
                    BUY_VOL5,
                    BUY_VOL6,
                    BUY_VOL7,
                    BUY_VOL8,
                    BUY_VOL9,
                    BUY_VOL10
            );

            // The book levels that get ORDER_BOOK colors in updateTrend; the BUY_PRICE and
            // SELL_PRICE rows are not included.
            priceFields = Arrays.asList(
                    SELL_PRICE1,
                    SELL_PRICE2,
                    SELL_PRICE3,
                    SELL_PRICE4,
                    SELL_PRICE5,
                    SELL_PRICE6,
                    SELL_PRICE7,
                    SELL_PRICE8,
                    SELL_PRICE9,
                    SELL_PRICE10,
                    BUY_PRICE1,
                    BUY_PRICE2,
                    BUY_PRICE3,
                    BUY_PRICE4,
                    BUY_PRICE5,
                    BUY_PRICE6,
                    BUY_PRICE7,
                    BUY_PRICE8,
                    BUY_PRICE9,
                    BUY_PRICE10
            );
        }

        public String getKey() {
            return this.key;
        }

        public String getLabel() {
            return this.label;
        }
    }

    /**
     * Text and background color resources per trend; the background stays transparent except for
     * the limit trends.
     */
    public enum PriceTrend {
        NONE(android.R.color.white, android.R.color.transparent),
        UP(R.color.sys_up, android.R.color.transparent),
        EVEN(R.color.sys_even, android.R.color.transparent),
        DOWN(R.color.sys_down, android.R.color.transparent),

        UP_LIMIT(R.color.sys_up_limit, R.color.sys_up_limit_bg),
        DOWN_LIMIT(R.color.sys_down_limit, R.color.sys_down_limit_bg),

        ORDER_BOOK_DEAL_PRICE(R.color.sys_order_book_deal_price, android.R.color.transparent),
        ORDER_BOOK_EVEN(R.color.sys_order_book_even, android.R.color.transparent),
        ORDER_BOOK_UP(R.color.sys_order_book_up, android.R.color.transparent),
        ORDER_BOOK_DOWN(R.color.sys_order_book_down, android.R.color.transparent);

        private int colorRes;
        private int bgColorRes;

        PriceTrend(int colorRes, int bgColorRes) {
            this.colorRes = colorRes;
            this.bgColorRes = bgColorRes;
        }

        /**
         * Resolves the background resource; on failure the raw resource id is returned instead of
         * a color.
         */
        public int getBgColor() {
            try {
                return ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), bgColorRes, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bgColorRes;
        }

        /**
         * Resolves the text color; on failure the raw resource id is returned instead of a color.
         */
        public int getColor() {
            try {
                int color = colorRes;
                // limit and even trends are drawn in white
                if (colorRes == R.color.sys_up_limit
                        || colorRes == R.color.sys_down_limit
                        || colorRes == R.color.sys_even) {
                    color = android.R.color.white;
                }
                return ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), color, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return colorRes;
        }

    }

    /**
     * Option side with its one-letter code.
     */
    public enum OptionType {
        CALL("C"),
        PUT("P");

        protected String code;

        OptionType(String code) {
            this.code = code;
        }

        /**
         * Codes other than "C" and "P", including null, give null.
         */
        public static OptionType fromCode(String code) {
            return "C".equals(code) ? CALL : "P".equals(code) ? PUT : null;
        }

        public String getCode() {
            return code;
        }

        /**
         * Localized label from app resources; an unknown code gives an empty string.
         */
        public String getLabel() {
            return code.equals("C") ? BaseApplication.getInstance().getResources().getString(R.string.option_call)
                    : code.equals("P") ? BaseApplication.getInstance().getResources().getString(R.string.option_put) : "";
        }

        public String getUpperCaseLabel() {
            return code.equals("C") ? BaseApplication.getInstance().getResources().getString(R.string.option_call_upper_case)
                    : code.equals("P") ? BaseApplication.getInstance().getResources().getString(R.string.option_put_upper_case) : "";
        }
    }

}
