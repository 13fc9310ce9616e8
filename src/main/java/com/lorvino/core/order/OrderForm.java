/*
 * Holds the values of one order while a screen fills it in through setters: account, symbol and
 * counter symbol, side, kind, strategy, type, time in force, prices, quantities and trigger price,
 * plus a request number taken once when the form is built. Nested enums turn each attribute into
 * the short string or integer codes it is sent and received as, and back again. Their lookups
 * return null, or NON for OrderType, on unknown codes, and they load localized labels from the app
 * resources. The price-style setters check their text with both a Double or Integer parse and
 * BigDecimal. On failure they print the stack trace and reset the text and numeric fields instead
 * of throwing. setPrice and setPriceAndQuantity both write price and priceValue, so whichever runs
 * last decides them.
 */
package com.lorvino.core.order;

import android.text.TextUtils;

import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

import java.math.BigDecimal;

/**
 * Has no validation across fields: any mix of enum values can be set, and each getter returns
 * whatever its setter last stored, or null for fields never set.
 */
public class OrderForm {
    private String account;
    private SymbolQuote symbol;
    private SymbolQuote counterSymbol;
    private OrderStrategy strategy;
    private OrderKind kind;
    private OrderSide side;
    private OrderSide closeSide;
    private TimeInForce timeInForce;
    private OrderType orderType;
    private DayTradingFlag dayTrading = DayTradingFlag.NOT_DAY_TRADING;
    private TradeMode mode;
    private PriceLimitType priceLimit;
    private TouchCondition touchCondition;

    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative number. After a bad parse
     * setPrice leaves this at 0 and setPriceAndQuantity leaves it at NaN, so readers can meet
     * three different "no usable price" values.
     */
    private double priceValue = Double.MIN_VALUE;
    private String price;

    /**
     * Stays 0.0 until setPriceAndQuantity runs. It becomes NaN when that call takes its price-only
     * branch or fails.
     */
    private double quantity;
    private String quantityText;
    private String stopPrice;

    private String triggerPrice;
    /**
     * 0 both before setTriggerPrice is called and after it fails to parse, so 0 alone does not
     * tell those cases apart.
     */
    private double triggerPriceValue;

    private String remark;
    /**
     * Long.MIN_VALUE here and Integer.MIN_VALUE below mark orderQuantity and sequence as never set.
     * The record constructor leaves the order quantity like this when parsing fails.
     */
    private long orderQuantity = Long.MIN_VALUE;
    private int sequence = Integer.MIN_VALUE;
    private String reference;

    /**
     * Field initializers run before any constructor body, including through this(), so every
     * OrderForm takes one number from nextRequestNo. Building a form therefore needs the
     * application instance and its TradeDispatcher module to be available.
     */
    private final int moduleCode = BaseApplication.getInstance().getModule(TradeDispatcher.class).nextRequestNo();

    /**
     * The four market fields are written only by setMarketPrices and never touch price,
     * priceValue, quantity or stopPrice.
     */
    private String marketQuantity;
    private double marketQuantityValue;
    private String marketStopPrice;
    private String marketPrice;

    /**
     * Calls this() first, so orderType is LIMIT and moduleCode is taken before the record is read.
     * The catch takes any Exception, so even a null record ends in a printed stack trace and an
     * unfinished form rather than an exception for the caller.
     */
    public OrderForm(OrderRecord record) {
        this();
        // If the leaves quantity is null or not a whole number, the parse throws and the remaining
        // setters are skipped, leaving remark, account, symbol and reference null. Moving a setter
        // above this parse changes which fields survive a bad quantity.
        try {
            setOrderQuantity(Long.parseLong(record.getLeavesQty()));
            setRemark(record.getOrderId());
            setAccount(record.getAccount());
            setSymbol(record.getContract1());
            setReference(record.getDate());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every form starts as a LIMIT order. The priceValue assignment repeats the field
     * initializer's value.
     */
    public OrderForm() {
        this.orderType = OrderType.LIMIT;
        this.priceValue = Double.MIN_VALUE;
    }

    /**
     * Each constant has a key used only by getDisplayName and three separate code columns, where
     * "non" means the type has no code in that column. One digit means different types in
     * different columns: "2" is LIMIT in codeOne and codeThree but MARKET_PROTECTION in codeTwo.
     * Callers must therefore use the lookup that matches where the code came from.
     */
    public enum OrderType {
        NON("non", "non", "non", "non"), MARKET("market", "1", "1", "1"), LIMIT("limit", "2", "0", "2"),
        MARKET_PROTECTION("marketProtection", "3", "2", "non"), STOP_MARKET("stopMarket", "non", "non", "3"),
        STOP_LIMIT("stopLimit", "non", "non", "4");
        protected String key;
        private String codeTwo;
        private String codeThree;
        protected String codeOne;

        OrderType(String key, String codeOne, String codeTwo, String codeThree) {
            this.key = key;
            this.codeOne = codeOne;
            this.codeTwo = codeTwo;
            this.codeThree = codeThree;
        }

        public String getCodeTwo() {
            return codeTwo;
        }

        public String getCodeThree() {
            return codeThree;
        }

        public String getCodeOne() {
            return codeOne;
        }

        /**
         * Unknown input, null and the literal "non" all give NON rather than null. Only MARKET,
         * LIMIT and MARKET_PROTECTION can come back.
         */
        public static OrderType fromCodeOne(String codeOne) {
            OrderType ret = null;
            if ("1".equals(codeOne)) ret = MARKET;
            else if ("2".equals(codeOne)) ret = LIMIT;
            else if ("3".equals(codeOne)) ret = MARKET_PROTECTION;
            else ret = NON;
            return ret;
        }

        /**
         * In this column LIMIT is "0", not "2". For example, fromCodeTwo("0") gives LIMIT and
         * fromCodeTwo("2") gives MARKET_PROTECTION.
         */
        public static OrderType fromCodeTwo(String codeTwo) {
            OrderType ret = null;
            if ("1".equals(codeTwo)) ret = MARKET;
            else if ("0".equals(codeTwo)) ret = LIMIT;
            else if ("2".equals(codeTwo)) ret = MARKET_PROTECTION;
            else ret = NON;
            return ret;
        }

        /**
         * The only column that can give STOP_MARKET or STOP_LIMIT. MARKET_PROTECTION cannot come
         * out of it.
         */
        public static OrderType fromCodeThree(String codeThree) {
            OrderType ret = null;
            if ("1".equals(codeThree)) ret = MARKET;
            else if ("2".equals(codeThree)) ret = LIMIT;
            else if ("3".equals(codeThree)) ret = STOP_MARKET;
            else if ("4".equals(codeThree)) ret = STOP_LIMIT;
            else ret = NON;
            return ret;
        }

        /**
         * Matches on key rather than on the constant, so NON falls through every branch and gets
         * an empty string.
         */
        public String getDisplayName() {
            String ret = "";
            if ("market".equals(key)) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_type_market);
            } else if ("limit".equals(key)) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_type_limit);
            } else if ("marketProtection".equals(key)) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_type_market_protection);
            } else if ("stopMarket".equals(key)) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_type_stop_market);
            } else if ("stopLimit".equals(key)) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_type_stop_limit);
            }
            return ret;
        }
    }

    /**
     * Codes "0" to "6" map in declaration order. fromCode returns null for anything else,
     * including null.
     */
    public enum TouchCondition {
        MORE_THAN("0"), LESS_THAN("1"), OCO("2"), MIT_MORE_THAN("3"), MIT_LESS_THAN("4"),
        SHIFT_MORE_THAN("5"), SHIFT_LESS_THAN("6");
        protected String code;

        TouchCondition(String code) {
            this.code = code;
        }

        public static TouchCondition fromCode(String code) {
            if ("0".equals(code)) return MORE_THAN;
            else if ("1".equals(code)) return LESS_THAN;
            else if ("2".equals(code)) return OCO;
            else if ("3".equals(code)) return MIT_MORE_THAN;
            else if ("4".equals(code)) return MIT_LESS_THAN;
            else if ("5".equals(code)) return SHIFT_MORE_THAN;
            else if ("6".equals(code)) return SHIFT_LESS_THAN;
            else return null;
        }

        public String getCode() {
            return code;
        }

        /**
         * OCO returns the constant's name instead of a resource string. The SHIFT conditions reuse
         * the MORE_THAN and LESS_THAN labels, so the label alone cannot tell those pairs apart.
         */
        public String getDisplayName() {
            String ret = "";
            if (code.equals("0")) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_more_than);
            } else if (code.equals("1")) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_less_than);
            } else if (code.equals("2")) {
                ret = name();
            } else if (code.equals("3")) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_more_than_or_equal);
            } else if (code.equals("4")) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_less_than_or_equal);
            } else if (code.equals("5")) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_more_than);
            } else if (code.equals("6")) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_less_than);
            }
            return ret;
        }
    }

    /**
     * fromCode returns null for anything other than "B" or "S". The match is case-sensitive, so
     * "b" gives null.
     */
    public enum OrderSide {
        BUY("B"), SELL("S");
        protected String code;

        OrderSide(String code) {
            this.code = code;
        }

        public static OrderSide fromCode(String code) {
            if ("B".equals(code)) return BUY;
            else if ("S".equals(code)) return SELL;
            else return null;
        }

        public String getCode() {
            return code;
        }

        /**
         * Any code other than "B" gets the sell label. With only two constants, that branch is
         * reached by SELL alone.
         */
        public String getDisplayName() {
            String ret = "";
            if (code.equals("B")) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_bs_side_buy);
            } else {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_bs_side_sell);
            }
            return ret;
        }
    }

    /**
     * Has no getDisplayName. fromCode returns null outside "0" to "4".
     */
    public enum PriceLimitType {
        PRICE_LIMIT("0"), EVEN("1"), LOW_PRICE_LIMIT("2"), HIGH_PRICE_LIMIT("3"), MARKET("4");
        protected String code;

        PriceLimitType(String code) {
            this.code = code;
        }

        public static PriceLimitType fromCode(String code) {
            if ("0".equals(code)) return PRICE_LIMIT;
            else if ("1".equals(code)) return EVEN;
            else if ("2".equals(code)) return LOW_PRICE_LIMIT;
            else if ("3".equals(code)) return HIGH_PRICE_LIMIT;
            else if ("4".equals(code)) return MARKET;
            else return null;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * fromCode returns null for codes other than "1", "2" and "3".
     */
    public enum TradeMode {
        ROUND_LOT("1"), FIXED_PRICE("2"), ODD_LOT("3");
        protected String code;

        TradeMode(String code) {
            this.code = code;
        }

        public static TradeMode fromCode(String code) {
            if ("1".equals(code)) return ROUND_LOT;
            else if ("2".equals(code)) return FIXED_PRICE;
            else if ("3".equals(code)) return ODD_LOT;
            else return null;
        }

        public String getCode() {
            return code;
        }

        /**
         * Compares name() against string literals, so renaming a constant without changing its
         * literal here makes its label an empty string.
         */
        public String getDisplayName() {
            String ret = "";
            if ("ODD_LOT".equals(name())) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_mode_odd_lot);
            } else if ("ROUND_LOT".equals(name())) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_mode_round_lot);
            } else if ("FIXED_PRICE".equals(name())) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_mode_fixed_price);
            }
            return ret;
        }
    }

    /**
     * The code is stored as an int, but fromCode takes a String. A round trip therefore needs a
     * conversion, for example String.valueOf(MARGIN_PURCHASE.getCode()) gives "3", which maps back
     * to MARGIN_PURCHASE.
     */
    public enum OrderKind {
        GENERAL(0), MARGIN_PURCHASE(3), SHORT_SALE(4);
        protected int code;

        OrderKind(int code) {
            this.code = code;
        }

        public static OrderKind fromCode(String code) {
            if ("0".equals(code)) return GENERAL;
            else if ("3".equals(code)) return MARGIN_PURCHASE;
            else if ("4".equals(code)) return SHORT_SALE;
            else return null;
        }

        public int getCode() {
            return code;
        }

        /**
         * Chooses the label by the int code. All three constants have a branch, so the empty
         * default is not reached by a declared value.
         */
        public String getDisplayName() {
            String ret = "";
            if (code == 0) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_kind_general);
            } else if (code == 3) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_kind_margin_purchase);
            } else if (code == 4) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_kind_short_sale);
            }
            return ret;
        }
    }

    /**
     * The labels are read from resources once, while the enum is first initialized. That needs the
     * application instance to exist at that moment, and the stored strings do not change if the
     * locale changes later.
     */
    public enum TimeInForce {
        ROD(0, "R", BaseApplication.getInstance().getString(R.string.order_role_rod)),
        FOK(1, "F", BaseApplication.getInstance().getString(R.string.order_role_fok)),
        IOC(2, "I", BaseApplication.getInstance().getString(R.string.order_role_ioc));
        private int value;
        private String label;
        private String code;

        TimeInForce(int value, String code, String label) {
            this.value = value;
            this.label = label;
            this.code = code;
        }

        /**
         * Maps the integer value: 0 to ROD, 1 to FOK, 2 to IOC. Any other number gives null.
         */
        public static TimeInForce fromValue(int value) {
            switch (value) {
                case 0:
                    return ROD;
                case 1:
                    return FOK;
                case 2:
                    return IOC;
                default:
                    return null;
            }
        }

        /**
         * Matches the one-letter code case-sensitively and gives null for anything else, including
         * null.
         */
        public static TimeInForce fromCode(String code) {
            if ("R".equals(code)) return ROD;
            else if ("F".equals(code)) return FOK;
            else if ("I".equals(code)) return IOC;
            else return null;
        }

        public String getCode() {
            return code;
        }

        public int getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Each strategy has a numeric code and a letter code. AUTOMATIC's letter code is an empty
     * string, so code that joins alternate codes gets nothing from it.
     */
    public enum OrderStrategy {
        NEW("0", "O"), CLOSE("1", "C"), AUTOMATIC("2", "");

        protected String code;
        private String alternateCode;

        OrderStrategy(String code, String alternateCode) {
            this.code = code;
            this.alternateCode = alternateCode;
        }

        public static OrderStrategy fromCode(String code) {
            if ("0".equals(code)) return NEW;
            else if ("1".equals(code)) return CLOSE;
            else if ("2".equals(code)) return AUTOMATIC;
            else return null;
        }

        /**
         * Matches the letter codes exactly. Null, or any value that matches no constant, returns
         * null.
         */
        public static OrderStrategy fromAlternateCode(String alternateCode) {
            if ("O".equals(alternateCode)) return NEW;
            else if ("C".equals(alternateCode)) return CLOSE;
            else if ("".equals(alternateCode)) return AUTOMATIC;
            else return null;
        }

        public String getAlternateCode() {
            return alternateCode;
        }

        public String getCode() {
            return code;
        }

        /**
         * Chooses the resource by the numeric code. All three constants have a branch.
         */
        public String getDisplayName() {
            String ret = "";
            if (code.equals("0")) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_strategy_new);
            } else if (code.equals("1")) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_strategy_close);
            } else if (code.equals("2")) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_strategy_automatic);
            }
            return ret;
        }
    }

    /**
     * Each flag is coded two ways: "Y"/"N" through fromYesNo, and the trade flag through
     * fromTradeFlag. A form's field starts at NOT_DAY_TRADING, so getDayTrading is non-null unless
     * null is set explicitly.
     */
    public enum DayTradingFlag {
        DAY_TRADING("Y", "T"), NOT_DAY_TRADING("N", "");

        protected String code;
        private String alternateCode;

        DayTradingFlag(String code, String alternateCode) {
            this.code = code;
            this.alternateCode = alternateCode;
        }

        public static DayTradingFlag fromYesNo(String yesNo) {
            if ("Y".equals(yesNo)) return DAY_TRADING;
            else if ("N".equals(yesNo)) return NOT_DAY_TRADING;
            else return null;
        }

        /**
         * Null gives null here rather than NOT_DAY_TRADING.
         */
        public static DayTradingFlag fromTradeFlag(String tradeFlag) {
            if ("T".equals(tradeFlag)) return DAY_TRADING;
            else if ("".equals(tradeFlag)) return NOT_DAY_TRADING;
            else return null;
        }

        public String getAlternateCode() {
            return alternateCode;
        }

        public String getCode() {
            return code;
        }

        //order_day_trading_day_trading,order_day_trading_not_day_trading
        public String getDisplayName() {
            // Anything other than "Y" gets the not-day-trading label.
            String ret = "";
            if (code.equals("Y")) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_day_trading_day_trading);
            } else {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_day_trading_not_day_trading);
            }
            return ret;
        }

    }

    /**
     * The second value of each session is a one-letter code, not display text. The text comes from
     * getDisplayName.
     */
    public enum TradeSession {
        SESSION_ONE("0", "R"), SESSION_TWO("1", "P");

        protected String code;
        private String label;

        TradeSession(String code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * Accepts either form of either session: "0" or "R" gives SESSION_ONE, and "1" or "P"
         * gives SESSION_TWO. Anything else gives null.
         */
        public static TradeSession fromCode(String code) {
            if (SESSION_ONE.getCode().equals(code) || SESSION_ONE.getLabel().equals(code)) return SESSION_ONE;
            else if (SESSION_TWO.getCode().equals(code) || SESSION_TWO.getLabel().equals(code)) return SESSION_TWO;
            else return null;
        }

        public String getLabel() {
            return label;
        }

        public String getCode() {
            return code;
        }

        public String getDisplayName() {
            String ret = "";
            if (code.equals("0")) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_session_morning);
            } else if (code.equals("1")) {
                ret = BaseApplication.getInstance().getResources().getString(R.string.order_session_afternoon);
            }
            return ret;
        }
    }

    /**
     * Holds the text exactly as passed to setTriggerPrice, or null after a failed parse.
     */
    public String getTriggerPrice() {
        return triggerPrice;
    }

    public double getTriggerPriceValue() {
        return triggerPriceValue;
    }

    /**
     * Stays Integer.MIN_VALUE until setSequence runs. Neither constructor sets it.
     */
    public int getSequence() {
        return sequence;
    }

    public String getReference() {
        return reference;
    }

    public void setSide(OrderSide side) {
        this.side = side;
    }

    public void setCloseSide(OrderSide closeSide) {
        this.closeSide = closeSide;
    }

    public void setDayTrading(DayTradingFlag dayTrading) {
        this.dayTrading = dayTrading;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setPriceLimit(PriceLimitType priceLimit) {
        this.priceLimit = priceLimit;
    }

    public void setKind(OrderKind kind) {
        this.kind = kind;
    }

    public void setMode(TradeMode mode) {
        this.mode = mode;
    }

    public void setTimeInForce(TimeInForce timeInForce) {
        this.timeInForce = timeInForce;
    }

    public void setStrategy(OrderStrategy strategy) {
        this.strategy = strategy;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    /**
     * The text must pass both Double.parseDouble and new BigDecimal. For example, "NaN" passes the
     * first but not the second, and so lands in the catch. Valid text is stored as given, so
     * "12.50" stays "12.50" while priceValue becomes 12.5. Null or bad text leaves priceValue 0
     * and price null.
     */
    public void setPrice(String price) {
        try {
            Double.parseDouble(price);
            BigDecimal bigDecimal = new BigDecimal(price);
            priceValue = bigDecimal.doubleValue();
            this.price = price;
        } catch (Exception ex) {
            priceValue = 0;
            this.price = null;
            ex.printStackTrace();
        }
    }

    /**
     * Writes price, priceValue, quantity, quantityText and stopPrice together. A quantity other
     * than the values the condition skips sends the call down the integer path. For example,
     * quantity "5", price "100" and stop "99.50" give quantity 5.0, quantityText "5", priceValue
     * 100.0, price "100" and stopPrice "99.5".
     */
    public void setPriceAndQuantity(String price, String stopPrice, String quantity) {
        try {
            // an empty quantity or one of 0 / 1 means only the price is used
            if (!TextUtils.isEmpty(quantity) && !"0".equals(quantity)
                    && !"0.0".equals(quantity) && !"1".equals(quantity)
                    && !"1.0".equals(quantity)) {
                // Integer.parseInt accepts only whole-number text, so a quantity of "5.0" or a
                // price of "100.5" on this path throws. The catch then resets all five fields.
                Integer.parseInt(quantity);
                BigDecimal quantityDecimal = new BigDecimal(quantity);
                this.quantity = quantityDecimal.intValue();
                this.quantityText = quantityDecimal.stripTrailingZeros().toPlainString();
                Integer.parseInt(price);
                BigDecimal priceDecimal = new BigDecimal(price);
                priceValue = priceDecimal.intValue();
                this.price = priceDecimal.stripTrailingZeros().toPlainString();
                Double.parseDouble(stopPrice);
                BigDecimal stopPriceDecimal = new BigDecimal(stopPrice);
                stopPriceDecimal.doubleValue();
                this.stopPrice = stopPriceDecimal.stripTrailingZeros().toPlainString();
            } else {
                Double.parseDouble(price);
                BigDecimal priceDecimal = new BigDecimal(price);
                priceValue = priceDecimal.doubleValue();
                this.price = priceDecimal.stripTrailingZeros().toPlainString();
                this.quantity = Double.NaN;
                this.stopPrice = null;
                this.quantityText = null;
            }
        } catch (Exception ex) {
            priceValue = Double.NaN;
            this.quantity = Double.NaN;
            this.price = null;
            this.stopPrice = null;
            this.quantityText = null;
            ex.printStackTrace();
        }
    }

    public void setOrderQuantity(long orderQuantity) {
        this.orderQuantity = orderQuantity;
    }

    public String getAccount() {
        return account;
    }

    public OrderSide getSide() {
        return side;
    }

    public OrderSide getCloseSide() {
        return closeSide;
    }

    public String getQuantityText() {
        return quantityText;
    }

    /**
     * NaN marks "no quantity". Test it with Double.isNaN, because NaN == NaN is false.
     */
    public double getQuantity() {
        return quantity;
    }

    public String getStopPrice() {
        return stopPrice;
    }

    public DayTradingFlag getDayTrading() {
        return dayTrading;
    }

    public String getRemark() {
        return remark;
    }

    public PriceLimitType getPriceLimit() {
        return priceLimit;
    }

    public OrderKind getKind() {
        return kind;
    }

    public TradeMode getMode() {
        return mode;
    }

    public TimeInForce getTimeInForce() {
        return timeInForce;
    }

    public OrderStrategy getStrategy() {
        return strategy;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Can be Double.MIN_VALUE, 0 or NaN depending on which setter ran and whether it failed. Check
     * for all three before using the value as a real price.
     */
    public double getPriceValue() {
        return priceValue;
    }

    public long getOrderQuantity() {
        return orderQuantity;
    }

    /**
     * Fixed for the life of the form, since it is drawn once when the form is created.
     */
    public int getModuleCode() {
        return moduleCode;
    }

    /**
     * Follows the same branches and parse rules as setPriceAndQuantity but writes only the market
     * fields. For example, an empty quantity with price "88.00" gives marketPrice "88",
     * marketQuantityValue NaN and null stop and quantity text. On the quantity path the price must
     * be whole-number text, but it is stored only as text.
     */
    public void setMarketPrices(String price, String stopPrice, String quantity) {
        try {
            if (!TextUtils.isEmpty(quantity) && !"0".equals(quantity) && !"0.0".equals(quantity) && !"1".equals(quantity) && !"1.0".equals(quantity)) {
                Integer.parseInt(quantity);
                BigDecimal quantityDecimal = new BigDecimal(quantity);
                this.marketQuantityValue = quantityDecimal.intValue();
                this.marketQuantity = quantityDecimal.stripTrailingZeros().toPlainString();
                Integer.parseInt(price);
                BigDecimal priceDecimal = new BigDecimal(price);
                priceDecimal.intValue();
                this.marketPrice = priceDecimal.stripTrailingZeros().toPlainString();
                Double.parseDouble(stopPrice);
                BigDecimal stopPriceDecimal = new BigDecimal(stopPrice);
                stopPriceDecimal.doubleValue();
                this.marketStopPrice = stopPriceDecimal.stripTrailingZeros().toPlainString();
            } else {
                Double.parseDouble(price);
                BigDecimal priceDecimal = new BigDecimal(price);
                priceDecimal.doubleValue();
                this.marketPrice = priceDecimal.stripTrailingZeros().toPlainString();
                this.marketQuantityValue = Double.NaN;
                this.marketQuantity = null;
                this.marketStopPrice = null;
            }
        } catch (Exception ex) {
            this.marketQuantityValue = Double.NaN;
            this.marketPrice = null;
            this.marketStopPrice = null;
            this.marketQuantity = null;
            ex.printStackTrace();
        }
    }

    public String getMarketQuantity() {
        return marketQuantity;
    }

    /**
     * NaN after the price-only path or a failure, and 0.0 before setMarketPrices is ever called.
     */
    public double getMarketQuantityValue() {
        return marketQuantityValue;
    }

    public String getMarketStopPrice() {
        return marketStopPrice;
    }

    public String getMarketPrice() {
        return marketPrice;
    }

    public void setSymbol(SymbolQuote symbol) {
        this.symbol = symbol;
    }

    public SymbolQuote getSymbol() {
        return symbol;
    }

    /**
     * Neither constructor sets this, so it stays null until setCounterSymbol runs.
     */
    public SymbolQuote getCounterSymbol() {
        return this.counterSymbol;
    }

    public void setCounterSymbol(SymbolQuote symbol) {
        this.counterSymbol = symbol;
    }

    public TouchCondition getTouchCondition() {
        return touchCondition;
    }

    public void setTouchCondition(TouchCondition type) {
        this.touchCondition = type;
    }

    /**
     * Uses the same double-and-BigDecimal check as setPrice. The accepted text is kept unchanged,
     * and a failure leaves triggerPriceValue 0 and triggerPrice null.
     */
    public void setTriggerPrice(String triggerPrice) {
        try {
            Double.parseDouble(triggerPrice);
            BigDecimal bigDecimal = new BigDecimal(triggerPrice);
            triggerPriceValue = bigDecimal.doubleValue();
            this.triggerPrice = triggerPrice;
        } catch (Exception ex) {
            triggerPriceValue = 0;
            this.triggerPrice = null;
            ex.printStackTrace();
        }
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * The record constructor sets this from the record's date, and only if the quantity parse
     * before it succeeded.
     */
    public void setReference(String reference) {
        this.reference = reference;
    }
}
