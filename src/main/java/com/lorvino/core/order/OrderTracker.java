/*
 * Rebuilds the state of one order from exchange update reports that may arrive out of order, be
 * repeated, or be corrected. onUpdate sorts each report by its kind code. Until the new-order
 * report is in, it only stores reports: cancel and session close get one slot each, and the rest
 * go into a map sorted by date, time and sequence number. Once the new order is known, a report
 * that lands in sequence is applied directly through the apply and handle methods. A late or
 * changed report makes replayAll clear the derived fields and feed the stored reports back through
 * onUpdate in order: new order, sorted map, cancel, then session close. The resulting fields back
 * the OrderRecord getters, and getStatus turns the filled and remaining quantities into a status
 * label.
 */
package com.lorvino.core.order;

import android.text.TextUtils;

import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.model.SymbolQuote.OptionType;
import com.lorvino.core.model.SymbolCache.MarketType;
import com.lorvino.core.order.OrderForm.DayTradingFlag;
import com.lorvino.core.order.OrderForm.OrderSide;
import com.lorvino.core.order.OrderForm.OrderStrategy;
import com.lorvino.core.order.OrderForm.OrderType;
import com.lorvino.core.order.OrderForm.TimeInForce;
import com.lorvino.core.order.OrderForm.TradeSession;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.OrderUpdateData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

// 追蹤單筆委託的各類回報，收到順序錯亂時依序重播
public class OrderTracker extends OrderRecord {

    /**
     * Kind of report, read from the code string each update carries; Non covers any code that no
     * other constant matches, and onUpdate passes such reports to publish without tracking them.
     */
    public enum ReportKind {
        Non("Non"),
        NewOrder("1"),
        AmendQuantity("2"),
        CancelOrder("3"),
        AmendPrice("4"),
        Deal("5"),
        SessionClose("-1");

        protected String code;

        ReportKind(String code) {
            this.code = code;
        }

        /**
         * Compares the code against each constant in turn and falls back to Non, so null, empty,
         * unknown and the literal "Non" all give Non; for example "5" gives Deal and "-1" gives
         * SessionClose.
         */
        public static ReportKind fromCode(String code) {
            if (NewOrder.getCode().equals(code)) {
                return NewOrder;
            }
            if (AmendQuantity.getCode().equals(code)) {
                return AmendQuantity;
            }
            if (CancelOrder.getCode().equals(code)) {
                return CancelOrder;
            }
            if (AmendPrice.getCode().equals(code)) {
                return AmendPrice;
            }
            if (Deal.getCode().equals(code)) {
                return Deal;
            }
            if (SessionClose.getCode().equals(code)) {
                return SessionClose;
            }
            return Non;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * The new-order report that anchors the order; while it is null, every other report is only
     * stored, and replayAll always restarts from it.
     */
    private OrderUpdateData newOrder;
    /**
     * Amendment and deal reports keyed by date + time + sequence number; the skip-list keeps keys
     * in ascending string order, which is both the replay order and what lastKey() uses to spot a
     * late arrival.
     */
    private ConcurrentSkipListMap<String, OrderUpdateData> pendingOrders;
    /**
     * At most one cancel report is held; a different one replaces it and forces a replay, and its
     * presence alone makes isCancelRequested true.
     */
    private OrderUpdateData cancelOrder;
    /**
     * At most one session-close report is held; once it is set, a later amendment or deal triggers
     * a full replay, so the close is applied again last and the remaining quantity ends at zero.
     */
    private OrderUpdateData sessionCloseOrder;

    private String account;

    private MarketType market;
    private SymbolQuote contract1;
    private SymbolQuote contract2;
    private String numerator;
    private String denominator;
    private String newOrderSysTime;


    /**
     * Cumulative filled quantity as a decimal string; applyNewOrder sets it to "0" and applyDeal
     * adds each deal's amount to it.
     */
    private String dealQty;
    /**
     * Remaining quantity as a string; apart from applyNewOrder and applySessionClose, later
     * reports can only lower it, never raise it.
     */
    private String leavesQty;
    private String errMsgShort;

    private String orderId;
    private OrderSide bsSide;
    private OrderSide secondBsSide;
    private String price;

    private OrderType orderType;
    private String stopPrice;
    private String stopDenominator;
    private String stopNumerator;

    private String qty;

    private TimeInForce orderRole;
    private OrderStrategy orderStrategy;
    private DayTradingFlag dayTrading;

    /**
     * Set once a quantity amendment is handled; reset leaves it unchanged, so it stays true across
     * replays.
     */
    private boolean amended = false;

    OrderTracker() {
        pendingOrders = new ConcurrentSkipListMap<>();
    }

    /**
     * Clears the stored reports and the fields derived from them so replayAll can rebuild from
     * scratch; pendingOrders is replaced by a new empty map rather than cleared.
     */
    private void reset() {
            newOrder = null;
            cancelOrder = null;
            sessionCloseOrder = null;
            pendingOrders = new ConcurrentSkipListMap<>();

            account = null;
            orderId = null;
            market = null;
            contract1 = null;
            contract2 = null;
            bsSide = null;
            secondBsSide = null;
            price = null;
            qty = null;

            orderType = null;
            orderRole = null;
            orderStrategy = null;
            dayTrading = null;

            dealQty = null;
            leavesQty = null;
            errMsgShort = null;

            newOrderSysTime = null;
    }

    /**
     * A price amendment changes no tracked field; it is only handed to publish.
     */
    private void handleAmendPrice(OrderUpdateData data) {
            publish(data);
    }

    /**
     * Marks the order as amended, then updates quantities through applyOrderFields, the same path
     * a first cancel report takes.
     */
    private void handleAmendQuantity(OrderUpdateData data) {
            amended = true;
            applyOrderFields(data);
    }

    /**
     * Fills identity fields only while they are unset, so the first non-empty value seen wins. It
     * then lowers the remaining quantity and rebuilds the total; the report goes to publish only
     * when it carries no after-quantity.
     */
    private void applyOrderFields(OrderUpdateData data) {
        boolean suc = true;
        TradeDispatcher tradeService = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        if (!TextUtils.isEmpty(data.getOrderId()) && TextUtils.isEmpty(orderId)) {
            orderId = data.getOrderId();
        }

        if (!TextUtils.isEmpty(data.getAccount()) && TextUtils.isEmpty(account)) {
            account = data.getAccount();
        }

        if (!TextUtils.isEmpty(data.getMarket()) && market == null) {
            market = MarketType.fromCode(data.getMarket());
        }

        // Contracts are resolved only once. The market chooses between a futures lookup by product
        // and month and an option lookup that also needs strike and call/put; the second leg is
        // looked up only when a second product id is present.
        if (contract1 == null && !TextUtils.isEmpty(data.getProdId()) && !TextUtils.isEmpty(data.getMonth())) {
            if (market == MarketType.OutBoardFutures) {
                contract1 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardFutures).getSymbol(data.getProdId(), data.getMonth());
                if (!TextUtils.isEmpty(data.getProdId2())) {
                    contract2 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardFutures).getSymbol(data.getProdId2(), data.getMonth2());
                }
            } else if (market == MarketType.OutBoardOption) {
                contract1 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardOption).getSymbol(data.getProdId(), data.getStrikePrice(), data.getCP(), data.getMonth());
                if (!TextUtils.isEmpty(data.getProdId2())) {
                    contract2 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardOption).getSymbol(data.getProdId2(), data.getStrikePrice2(), data.getCP2(), data.getMonth2());
                }
            } else {
                // With no recognised market, the call/put code decides: if OptionType.fromCode
                // finds no type, the product is looked up as futures; otherwise it is looked up as
                // an option.
                OptionType optionType = OptionType.fromCode(data.getCP());
                if (optionType == null) {
                    contract1 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardFutures).getSymbol(data.getProdId(), data.getMonth());
                    if (!TextUtils.isEmpty(data.getProdId2())) {
                        contract2 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardFutures).getSymbol(data.getProdId2(), data.getMonth2());
                    }
                } else {
                    contract1 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardOption).getSymbol(data.getProdId(), data.getStrikePrice(), data.getCP(), data.getMonth());
                    if (!TextUtils.isEmpty(data.getProdId2())) {
                        contract2 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardOption).getSymbol(data.getProdId2(), data.getStrikePrice2(), data.getCP2(), data.getMonth2());
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(data.getBSSide()) && bsSide == null) {
            bsSide = OrderSide.fromCode(data.getBSSide());
        }

        if (!TextUtils.isEmpty(data.getBSSide2()) && secondBsSide == null) {
            secondBsSide = OrderSide.fromCode(data.getBSSide2());
        }

        String newErrCode = data.getErrCode();
        if (!TextUtils.isEmpty(newErrCode)) {
        }

        // Null or unparsable quantities count as 0, and the after-quantity is taken only if it
        // does not exceed the current remainder. For example, remainder 10 with after 4 gives 4,
        // after 12 keeps 10, and with no remainder yet only an after of 0 is taken.
        String afterQty = data.getAfterQty();
        if (!TextUtils.isEmpty(afterQty)) {
            long left = 0;

            try {
                left = Long.parseLong(leavesQty);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            long after = 0;
            try {
                after = Long.parseLong(afterQty);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (after <= left) {
                leavesQty = afterQty;
            }
            suc = false;
        }

        // Total quantity is rebuilt as filled plus remaining, e.g. filled 3 and remaining 4 gives
        // 7; if either string fails to parse, the old total stays.
        try {
            qty = String.valueOf(Long.parseLong(dealQty) + Long.parseLong(leavesQty));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String msg = data.getErrMsg();
        if (!TextUtils.isEmpty(msg)) {
        }

        String msg2 = data.getErrMsgShort();
        if (!TextUtils.isEmpty(msg2)) {
            errMsgShort = msg2;
        }

        if (suc) {
            publish(data);
        }
    }

    /**
     * Applies one deal report. It fills unset identity and order attributes, adds the deal's
     * quantity to the running filled total, and lowers the remaining quantity by the same rule as
     * applyOrderFields.
     */
    private void applyDeal(OrderUpdateData data) {
            boolean suc = true;
            boolean dealAdded = false;
            TradeDispatcher tradeService = BaseApplication.getInstance().getModule(TradeDispatcher.class);
            if (!TextUtils.isEmpty(data.getOrderId()) && TextUtils.isEmpty(orderId)) {
                orderId = data.getOrderId();
            }

            if (!TextUtils.isEmpty(data.getAccount()) && TextUtils.isEmpty(account)) {
                account = data.getAccount();
            }

            if (!TextUtils.isEmpty(data.getMarket()) && market == null) {
                market = MarketType.fromCode(data.getMarket());
            }

            if (contract1 == null && !TextUtils.isEmpty(data.getProdId()) && !TextUtils.isEmpty(data.getMonth())) {
                if (market == MarketType.OutBoardFutures) {
                    contract1 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardFutures).getSymbol(data.getProdId(), data.getMonth());
                    if (!TextUtils.isEmpty(data.getProdId2())) {
                        contract2 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardFutures).getSymbol(data.getProdId2(), data.getMonth2());
                    }
                } else if (market == MarketType.OutBoardOption) {
                    contract1 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardOption).getSymbol(data.getProdId(), data.getStrikePrice(), data.getCP(), data.getMonth());
                    if (!TextUtils.isEmpty(data.getProdId2())) {
                        contract2 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardOption).getSymbol(data.getProdId2(), data.getStrikePrice2(), data.getCP2(), data.getMonth2());
                    }
                } else {
                    OptionType optionType = OptionType.fromCode(data.getCP());
                    if (optionType == null) {
                        contract1 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardFutures).getSymbol(data.getProdId(), data.getMonth());
                        if (!TextUtils.isEmpty(data.getProdId2())) {
                            contract2 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardFutures).getSymbol(data.getProdId2(), data.getMonth2());
                        }
                    } else {
                        contract1 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardOption).getSymbol(data.getProdId(), data.getStrikePrice(), data.getCP(), data.getMonth());
                        if (!TextUtils.isEmpty(data.getProdId2())) {
                            contract2 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardOption).getSymbol(data.getProdId2(), data.getStrikePrice2(), data.getCP2(), data.getMonth2());
                        }
                    }
                }
            }

            if (!TextUtils.isEmpty(data.getBSSide()) && bsSide == null) {
                bsSide = OrderSide.fromCode(data.getBSSide());
            }

            if (!TextUtils.isEmpty(data.getBSSide2()) && secondBsSide == null) {
                secondBsSide = OrderSide.fromCode(data.getBSSide2());
            }

            // Unlike applyOrderFields, a deal can also supply order type, time in force, strategy
            // and the day-trading flag, each only while still unset.
            if (!TextUtils.isEmpty(data.getOrderType()) && orderType == null) {
                orderType = OrderType.fromCodeThree(data.getOrderType().trim());
            }

            if (!TextUtils.isEmpty(data.getOrderRole()) && orderRole == null) {
                orderRole = TimeInForce.fromValue(Integer.parseInt(data.getOrderRole().trim()));
            }

            if (!TextUtils.isEmpty(data.getOrderStrategy()) && orderStrategy == null) {
                orderStrategy = OrderStrategy.fromCode(data.getOrderStrategy().trim());
            }

            if (!TextUtils.isEmpty(data.getOrderDayTrading()) && dayTrading == null) {
                dayTrading = DayTradingFlag.fromYesNo(data.getOrderDayTrading().trim());
            }

            // Filled quantity accumulates: a current "2" plus a deal of "3" gives "5"; a null or
            // unparsable side counts as 0.
            if (!TextUtils.isEmpty(data.getDealQty())) {
                long qty = 0;
                try {
                    qty = Long.parseLong(dealQty);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                long newQty = 0;
                try {
                    newQty = Long.parseLong(data.getDealQty());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                dealQty = String.valueOf(qty + newQty);
                dealAdded = true;
            }

            String afterQty = data.getLeavesQty();
            if (!TextUtils.isEmpty(data.getLeavesQty())) {
                long left = 0;
                try {
                    left = Long.parseLong(leavesQty);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                long after = 0;
                try {
                    after = Long.parseLong(afterQty);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Same lower-only rule as in applyOrderFields, applied to the report's leaves
                // quantity instead of its after-quantity.
                if (after <= left) {
                    leavesQty = afterQty;
                }
                // The report goes to publish when it has no leaves quantity, or when it has one
                // but no deal quantity; a report carrying both is absorbed without being
                // published.
                suc = !dealAdded;
            }

            String msgCode = data.getErrCode();
            if (!TextUtils.isEmpty(msgCode)) {
            }

            String msg = data.getErrMsg();
            if (!TextUtils.isEmpty(msg)) {
            }

            String msg2 = data.getErrMsgShort();
            if (!TextUtils.isEmpty(msg2)) {
                errMsgShort = msg2;
            }

            if (suc) {
                publish(data);
            }
    }

    /**
     * Sets up the order from its new-order report: it overwrites market, account, sides, price,
     * type, quantities and attributes, and starts the filled quantity at "0". suc turns false for
     * each required field that is missing and for a market that does not resolve.
     */
    private void applyNewOrder(OrderUpdateData data) {
            boolean suc = true;
            TradeDispatcher tradeService = BaseApplication.getInstance().getModule(TradeDispatcher.class);
            // market is overwritten even by a null result, in which case the contract lookup below
            // falls to the call/put branch.
            market = MarketType.fromCode(data.getMarket());
            if (market == null) {
                suc = false;
            }

            if (contract1 == null) {
                if (!TextUtils.isEmpty(data.getProdId()) && !TextUtils.isEmpty(data.getMonth())) {
                    if (market == MarketType.OutBoardFutures) {
                        contract1 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardFutures).getSymbol(data.getProdId(), data.getMonth());
                        if (!TextUtils.isEmpty(data.getProdId2())) {
                            contract2 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardFutures).getSymbol(data.getProdId2(), data.getMonth2());
                        }
                    } else if (market == MarketType.OutBoardOption) {
                        // For options, both strike and call/put must be present; otherwise
                        // contract1 stays null and the report counts as incomplete.
                        if (!TextUtils.isEmpty(data.getStrikePrice()) && !TextUtils.isEmpty(data.getCP())) {
                            contract1 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardOption).getSymbol(data.getProdId(), data.getStrikePrice(), data.getCP(), data.getMonth());
                        } else {
                            suc = false;
                        }

                        if (!TextUtils.isEmpty(data.getProdId2())) {
                            contract2 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardOption).getSymbol(data.getProdId2(), data.getStrikePrice2(), data.getCP2(), data.getMonth2());
                        }
                    } else {
                        OptionType optionType = OptionType.fromCode(data.getCP());
                        if (optionType == null) {
                            contract1 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardFutures).getSymbol(data.getProdId(), data.getMonth());
                            if (!TextUtils.isEmpty(data.getProdId2())) {
                                contract2 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardFutures).getSymbol(data.getProdId2(), data.getMonth2());
                            }
                        } else {
                            if (!TextUtils.isEmpty(data.getStrikePrice()) && !TextUtils.isEmpty(data.getCP())) {
                                contract1 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardOption).getSymbol(data.getProdId(), data.getStrikePrice(), data.getCP(), data.getMonth());
                            } else {
                                suc = false;
                            }

                            if (!TextUtils.isEmpty(data.getProdId2())) {
                                contract2 = tradeService.getOrCreateQuoteSubscription(MarketType.OutBoardOption).getSymbol(data.getProdId2(), data.getStrikePrice2(), data.getCP2(), data.getMonth2());
                            }
                        }
                    }
                } else {
                    suc = false;
                }
            }

            if (!TextUtils.isEmpty(data.getOrderId())) {
                orderId = data.getOrderId();
            }

            if (!TextUtils.isEmpty(data.getAccount())) {
                account = data.getAccount();
            } else {
                suc = false;
            }

            if (!TextUtils.isEmpty(data.getBSSide())) {
                bsSide = OrderSide.fromCode(data.getBSSide());
            } else {
                suc = false;
            }

            if (!TextUtils.isEmpty(data.getBSSide2())) {
                secondBsSide = OrderSide.fromCode(data.getBSSide2());
            }

            if (!TextUtils.isEmpty(data.getPrice())) {
                price = data.getPrice();
                try {
                    BigDecimal bigDecimal = new BigDecimal(price);
                    // Trailing zeros are dropped and plain notation is kept, so "12.500" becomes
                    // "12.5" and "100.00" becomes "100"; if the text does not parse, the raw price
                    // is kept.
                    bigDecimal = bigDecimal.stripTrailingZeros();
                    price = bigDecimal.toPlainString();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                suc = false;
            }

            // Denominator and numerator are kept as sent and normalised only when they parse to a
            // positive number. The numerator is read only when a denominator is present; otherwise
            // it keeps its earlier value.
            denominator = data.getDenominator();
            if (!TextUtils.isEmpty(denominator)) {
                try {
                    Double.parseDouble(denominator);
                    BigDecimal bigDecimal = new BigDecimal(denominator);
                    if (bigDecimal.compareTo(BigDecimal.ZERO) > 0) {
                        bigDecimal = bigDecimal.stripTrailingZeros();
                        denominator = bigDecimal.toPlainString();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                numerator = data.getNumerator();
                if (!TextUtils.isEmpty(numerator)) {
                    try {
                        Double.parseDouble(numerator);
                        BigDecimal bigDecimal = new BigDecimal(numerator);
                        if (bigDecimal.compareTo(BigDecimal.ZERO) > 0) {
                            bigDecimal = bigDecimal.stripTrailingZeros();
                            numerator = bigDecimal.toPlainString();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            OrderType parsedOrderType = null;
            if (!TextUtils.isEmpty(data.getOrderType())) {
                parsedOrderType = OrderType.fromCodeThree(data.getOrderType().trim());
                orderType = parsedOrderType;
            } else {
                suc = false;
            }

            // Stop price and its fraction are read only for stop-limit and stop-market orders,
            // with the same normalisation as price and denominator.
            if (parsedOrderType == OrderType.STOP_LIMIT || parsedOrderType == OrderType.STOP_MARKET) {
                if (!TextUtils.isEmpty(data.getStopPrice())) {
                    stopPrice = data.getStopPrice();
                    try {
                        BigDecimal bigDecimal = new BigDecimal(stopPrice);
                        bigDecimal = bigDecimal.stripTrailingZeros();
                        stopPrice = bigDecimal.toPlainString();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    suc = false;
                }

                stopDenominator = data.getStopDenominator();
                if (!TextUtils.isEmpty(stopDenominator)) {
                    try {
                        Double.parseDouble(stopDenominator);
                        BigDecimal bigDecimal = new BigDecimal(stopDenominator);
                        if (bigDecimal.compareTo(BigDecimal.ZERO) > 0) {
                            bigDecimal = bigDecimal.stripTrailingZeros();
                            stopDenominator = bigDecimal.toPlainString();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    stopNumerator = data.getStopNumerator();
                    if (!TextUtils.isEmpty(stopNumerator)) {
                        try {
                            Double.parseDouble(stopNumerator);
                            BigDecimal bigDecimal = new BigDecimal(stopNumerator);
                            if (bigDecimal.compareTo(BigDecimal.ZERO) > 0) {
                                bigDecimal = bigDecimal.stripTrailingZeros();
                                stopNumerator = bigDecimal.toPlainString();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            // Remaining starts equal to the ordered quantity.
            if (!TextUtils.isEmpty(data.getQty())) {
                qty = data.getQty();
                leavesQty = data.getQty();
            } else {
                suc = false;
            }

            String afterQty = data.getAfterQty();
            // The remaining quantity is replaced by the after-quantity only when both before- and
            // after-quantities are given, e.g. qty 10 with before 10 and after 6 leaves 6.
            if (!TextUtils.isEmpty(data.getBeforeQty()) && !TextUtils.isEmpty(afterQty)) {
                leavesQty = afterQty;
            } else {
                suc = false;
            }

            if (!TextUtils.isEmpty(data.getOrderRole())) {
                orderRole = TimeInForce.fromValue(Integer.parseInt(data.getOrderRole().trim()));
            } else {
                suc = false;
            }


            if (!TextUtils.isEmpty(data.getOrderStrategy())) {
                orderStrategy = OrderStrategy.fromCode(data.getOrderStrategy().trim());
            } else {
                suc = false;
            }


            // The day-trading flag counts as required only in the OutBoardFutures market.
            if (!TextUtils.isEmpty(data.getOrderDayTrading())) {
                dayTrading = DayTradingFlag.fromYesNo(data.getOrderDayTrading().trim());
            } else if (market == MarketType.OutBoardFutures) {
                suc = false;
            }

            String newErrCode = data.getErrCode();
            if (!TextUtils.isEmpty(newErrCode)) {
            }

            String msg = data.getErrMsg();
            if (!TextUtils.isEmpty(msg)) {
            }

            String msg2 = data.getErrMsgShort();
            if (!TextUtils.isEmpty(msg2)) {
                errMsgShort = msg2;
            }

            if (!TextUtils.isEmpty(data.getSession())) {
                TradeSession.fromCode(data.getSession());
            }
            // Filled quantity restarts at "0", so deal reports replayed afterwards rebuild it from
            // their own amounts.
            dealQty = "0";

            // 資料不完整時才轉出回報
            if (!suc) {
                publish(data);
            }
    }

    /**
     * A session close leaves nothing open, so hasLeaves turns false and isDone turns true.
     */
    private void applySessionClose(OrderUpdateData data) {
            leavesQty = "0";
    }

    /**
     * Keeps its own references to the stored reports, then feeds them back through onUpdate in a
     * fixed order: new order, pending reports in ascending key order, cancel, then session close.
     */
    private void replayAll() {
            OrderUpdateData theNewOrder = this.newOrder;
            OrderUpdateData theCancelOrder = this.cancelOrder;
            OrderUpdateData theSessionCloseOrder = this.sessionCloseOrder;
            ConcurrentSkipListMap<String, OrderUpdateData> thePendingOrders = this.pendingOrders;

            // The references must be taken first, because reset swaps pendingOrders for a new
            // empty map and nulls the slots.
            reset();
            // With newOrder null after reset and nothing stored yet, this call reaches
            // applyNewOrder directly.
            onUpdate(theNewOrder);

            // Each entry replays as an in-order arrival: its key equals the new map's lastKey, and
            // cancel and session close are still null. It is therefore applied directly without
            // starting another replay.
            for (Map.Entry<String, OrderUpdateData> entry : thePendingOrders.entrySet()) {
                onUpdate(entry.getValue());
            }

            // Cancel and session close replay last, so they act on quantities already rebuilt from
            // every deal and amendment.
            if (theCancelOrder != null) {
                onUpdate(theCancelOrder);
            }

            if (theSessionCloseOrder != null) {
                onUpdate(theSessionCloseOrder);
            }
    }

    @Override
    public boolean isCancelRequested() {
        return this.cancelOrder != null;
    }

    /**
     * True only when a second leg was resolved, which needs a second product id in the report that
     * filled the contracts.
     */
    @Override
    public boolean hasBothLegs() {
        return contract1 != null && contract2 != null;
    }

    @Override
    public boolean isDone() {
        return !hasLeaves();
    }

    /**
     * A null or unparsable remaining quantity counts as 0, so before any new-order report
     * hasLeaves is false and isDone is true.
     */
    @Override
    public boolean hasLeaves() {
        long leaves = 0;
        try {
            leaves = Long.parseLong(leavesQty);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return leaves != 0;
    }

    /**
     * Returns only deal reports, each inserted at the front, so the list runs in descending key
     * order: keys k1 < k2 < k3 come out as k3, k2, k1.
     */
    public ArrayList<OrderUpdateData> getDealUpdates() {
        ArrayList<OrderUpdateData> list = new ArrayList<>();
            for (Map.Entry<String, OrderUpdateData> entry : pendingOrders.entrySet()) {
                OrderUpdateData update = entry.getValue();
                ReportKind kind = ReportKind.fromCode(update.getReportKind());
                if (kind == ReportKind.Deal) {
                    list.add(0, update);
                }
            }

        return list;
    }

    String getErrMsgShort() {
        return this.errMsgShort;
    }

    public MarketType getMarket() {
        return market;
    }

    /**
     * A null or unparsable filled quantity counts as 0, meaning nothing filled.
     */
    public boolean hasDealQty() {
        long intDealQty = 0;
        try {
            intDealQty = Long.parseLong(dealQty);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return intDealQty != 0;
    }

    /**
     * Routes one report. It returns false when the report is untracked, only stored while the new
     * order is missing, or hits an existing pending key without replacing it; otherwise it returns
     * true.
     */
    public boolean onUpdate(final OrderUpdateData data) {
        final String updateTime = data.getTime();
        final String updateDate = data.getDate();
        final String sysTimeString = data.getSysTime();
        final ReportKind kind = ReportKind.fromCode(data.getReportKind());
        // Reports without a known kind, a time or a date cannot be placed in order, so they bypass
        // tracking.
        if (kind == ReportKind.Non || TextUtils.isEmpty(updateTime) || TextUtils.isEmpty(updateDate)) {
            publish(data);
            return false;
        }


        String key = updateDate + updateTime;

        if (kind == ReportKind.NewOrder) {
            key = updateDate + updateTime;
            newOrderSysTime = sysTimeString;
        } else if (kind != ReportKind.SessionClose) {
            key = updateDate + updateTime;
        }

        // Keys compare as strings, so reports sort by date, then time, then sequence number when
        // each part has the same width in every report; a null sequence number appends "null".
        key = updateDate + updateTime + data.getSequenceNo();

        if (newOrder == null) {
            if (kind == ReportKind.NewOrder) {
                newOrder = data;
                // Stored reports mean others arrived first, so the new order is applied through a
                // full replay rather than directly.
                if (pendingOrders.size() != 0) {
                    replayAll();
                } else if (cancelOrder != null) {
                    replayAll();
                } else if (sessionCloseOrder != null) {
                    replayAll();
                } else {
                    applyNewOrder(data);
                }
            } else {
                // 尚未收到新單回報，先暫存
                if (!TextUtils.isEmpty(key)) {
                    // Before the new order, a later cancel or session close overwrites the one
                    // held. Other kinds share the sorted map, and a repeat of the same key
                    // overwrites its entry.
                    if (kind == ReportKind.CancelOrder) {
                        cancelOrder = data;
                    } else if (kind == ReportKind.SessionClose) {
                        sessionCloseOrder = data;
                    } else {
                        pendingOrders.put(key, data);
                    }
                } else {
                    publish(data);
                }
                return false;
            }
        } else {
            // A repeated new-order report equal to the stored one changes nothing; a different one
            // replaces it and rebuilds everything.
            if (kind == ReportKind.NewOrder) {
                try {
                    // If equals throws, the report goes to publish and the tracked state stays as
                    // it was.
                    if (!newOrder.equals(data)) {
                        publish(newOrder);
                        publish(data);
                        newOrder = data;
                        replayAll();
                    }
                } catch (Exception ex) {
                    publish(data);
                    ex.printStackTrace();
                }
            } else {
                if (TextUtils.isEmpty(key)) {
                    publish(data);
                    return false;
                }
                // A report whose key is already stored is either a repeat, ignored with false, or
                // a correction, which replaces the entry and rebuilds the order.
                if (pendingOrders.containsKey(key)) {
                    try {
                        OrderUpdateData tempData = pendingOrders.get(key);
                        if (tempData != null && !tempData.equals(data)) {
                            publish(tempData);
                            publish(data);
                            pendingOrders.put(key, data);
                            replayAll();
                            return true;
                        }
                    } catch (Exception ex) {
                        publish(data);
                        ex.printStackTrace();
                    }
                    return false;
                }
                // The first cancel updates quantities through applyOrderFields; a different second
                // cancel replaces it and replays, while an equal one changes nothing.
                if (kind == ReportKind.CancelOrder) {
                    if (cancelOrder != null) {
                        try {
                            if (!cancelOrder.equals(data)) {
                                publish(cancelOrder);
                                publish(data);
                                cancelOrder = data;
                                replayAll();
                            }
                        } catch (Exception ex) {
                            publish(data);
                            ex.printStackTrace();
                        }
                    } else {
                        cancelOrder = data;
                        applyOrderFields(data);
                    }
                } else if (kind == ReportKind.SessionClose) {
                    if (sessionCloseOrder != null) {
                        try {
                            if (!sessionCloseOrder.equals(data)) {
                                publish(sessionCloseOrder);
                                publish(data);
                                sessionCloseOrder = data;
                                replayAll();
                            }
                        } catch (Exception ex) {
                            publish(data);
                            ex.printStackTrace();
                        }
                    } else {
                        // The first session close is applied directly; a later different one
                        // replaces it and replays.
                        sessionCloseOrder = data;
                        applySessionClose(data);
                    }
                } else {
                    // An amendment or deal is stored first and applied directly only when its key
                    // is the largest stored and no cancel or session close is held. Otherwise
                    // replayAll reapplies everything, so its effect lands in key order and before
                    // those two.
                    pendingOrders.put(key, data);
                    // 回報晚到時重新依序套用
                    if (key.compareTo(pendingOrders.lastKey()) < 0) {
                        replayAll();
                    } else if (cancelOrder != null) {
                        replayAll();
                    } else if (sessionCloseOrder != null) {
                        replayAll();
                    } else {
                        if (kind == ReportKind.AmendQuantity) {
                            handleAmendQuantity(data);
                        } else if (kind == ReportKind.AmendPrice) {
                            handleAmendPrice(data);
                        } else if (kind == ReportKind.Deal) {
                            applyDeal(data);
                        }
                    }
                }
            }
        }

        return true;
    }


    @Override
    public String getAccount() {
        return account;
    }

    @Override
    public OrderSide getBsSide() {
        return bsSide;
    }

    @Override
    public OrderSide getBsSide2() {
        return secondBsSide;
    }

    /**
     * Date, time and symbol names come from the new-order report, and are "" until it arrives.
     */
    @Override
    public String getDate() {
        return newOrder != null ? newOrder.getDate() : "";
    }

    @Override
    public String getDenominator() {
        return denominator;
    }

    @Override
    public String getDealQty() {
        return dealQty;
    }

    @Override
    public String getLeavesQty() {
        return leavesQty;
    }

    @Override
    public String getSymbolName() {
        return newOrder != null ? newOrder.getSymbolName() : "";
    }

    @Override
    public String getSymbolName2() {
        return newOrder != null ? newOrder.getSymbolName2() : "";
    }

    @Override
    public String getNumerator() {
        return numerator;
    }

    @Override
    public DayTradingFlag getDayTrading() {
        return dayTrading;
    }

    @Override
    public String getOrderId() {
        return orderId;
    }

    @Override
    public TimeInForce getOrderRole() {
        return orderRole;
    }

    @Override
    public OrderStrategy getOrderStrategy() {
        return orderStrategy;
    }

    @Override
    public Long getSysTime() {
        // A missing or unparsable system time yields Long.MIN_VALUE, so in an ascending comparison
        // such an order sorts before any order whose time parsed.
        Long sysTime = Long.MIN_VALUE;

        if (!TextUtils.isEmpty(newOrderSysTime)) {
            try {
                sysTime = Long.valueOf(newOrderSysTime);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return sysTime;
    }

    @Override
    public OrderType getOrderType() {
        return orderType;
    }

    @Override
    public String getPrice() {
        return price;
    }

    @Override
    public String getQty() {
        return qty;
    }

    /**
     * A short error message, when present, replaces the derived status. Otherwise the label
     * follows from isDone, the session close, and filled versus total quantity.
     */
    @Override
    public String getStatus() {
        String statusText = this.getErrMsgShort();
        if (TextUtils.isEmpty(statusText)) {
            if (this.isDone()) {
                if (this.sessionCloseOrder != null) {
                    statusText = "時間結束";
                } else if (this.getQty() != null && this.getQty().equals(this.getDealQty())) {
                    // Fully filled only when the total and filled strings match exactly, e.g. qty
                    // "7" and dealQty "7".
                    statusText = "完全成交";
                } else if ("0".equals(this.getDealQty())) {
                    // Nothing filled at completion reads as a cancellation, prefixed with the
                    // time-in-force label unless the order is ROD.
                    if (this.getOrderRole() != TimeInForce.ROD) {
                        statusText = this.getOrderRole().getLabel() + "取消";
                    } else {
                        statusText = "取消";
                    }
                } else {
                    statusText = "有效已成";
                }
            } else {
                // For an order still open, "0" filled gives the waiting label, and any other
                // filled value gives the partly-filled label.
                if ("0".equals(this.getDealQty())) {
                    statusText = "競價中";
                } else {
                    statusText = "部分成交";
                }
            }
        }
        return statusText;
    }

    @Override
    public String getStopDenominator() {
        return stopDenominator;
    }

    @Override
    public String getStopNumerator() {
        return stopNumerator;
    }

    @Override
    public String getStopPrice() {
        return stopPrice;
    }

    @Override
    public SymbolQuote getContract1() {
        return contract1;
    }

    @Override
    public SymbolQuote getContract2() {
        return contract2;
    }

    @Override
    public String getTime() {
        return newOrder != null ? newOrder.getTime() : "";
    }

    @Override
    public boolean isAmended() {
        return amended;
    }

    // 目前不轉發回報
    private void publish(OrderUpdateData data) {
    }

}
