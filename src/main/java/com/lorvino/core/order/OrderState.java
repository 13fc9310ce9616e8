/*
 * Rebuilds the live state of one order from order-update reports that can arrive late, twice, or
 * out of order. applyReport is the single public entry: it classifies each report by ReportKind
 * and holds everything until the new-order report arrives. Amend and deal reports are stored in a
 * sorted map keyed by date, time and sequence number, while cancel and session-close reports sit
 * in their own fields. When a report breaks the order, replaces a stored one with different
 * content, or lands after a cancel or close, replayPending snapshots the stored reports, calls
 * reset and feeds them back through applyReport: new order first, then the sorted map, then
 * cancel, then close. The apply methods write the shared fields that the getters and getStatus
 * read.
 */
package com.lorvino.core.order;

import android.text.TextUtils;

import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.model.SymbolCache.MarketType;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.model.SymbolQuote.OptionType;
import com.lorvino.core.order.OrderForm.DayTradingFlag;
import com.lorvino.core.order.OrderForm.OrderSide;
import com.lorvino.core.order.OrderForm.OrderStrategy;
import com.lorvino.core.order.OrderForm.OrderType;
import com.lorvino.core.order.OrderForm.TimeInForce;
import com.lorvino.core.order.OrderForm.TradeSession;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.OrderUpdateData;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * OrderRecord 實現類 - 從委託回報封包 (OrderUpdateData) 還原委託狀態
 *
 * 新單 (NewOrder) 到達前，其它回報先暫存；改量、改價、成交依 Date+Time+SequenceNo 排序暫存於 pendingDeals。
 * 收到順序錯亂、或刪單 (CancelOrder) / 收盤 (SessionClose) 已存在時，重設狀態後依序重新播放全部回報，確保刪單與收盤最後結算。
 */
public class OrderState extends OrderRecord {

    /**
     * Set only from the new-order report's Session field; amend, deal and cancel reports never
     * change it.
     */
    private TradeSession session;

    /**
     * Anchor report: until it is non-null, every other report is only collected, never applied.
     * getDate, getTime and the symbol-name getters read straight from it.
     */
    private OrderUpdateData newOrder; // OrderRequest, 新單狀態
    /**
     * Kept outside pendingDeals so replayPending can apply it after every deal, letting its
     * remaining-quantity update land on the final state.
     */
    private OrderUpdateData cancelOrder; // CancelOrder, 手動取消
    /**
     * Once set, applySessionClose forces leavesQty to "0", and getStatus reports the order as
     * expired rather than cancelled or filled.
     */
    private OrderUpdateData sessionClose; // SessionClose, 時間失效
    /**
     * Keys are plain string concatenations compared as text, so the map iterates in string order
     * of date+time+sequence. A report whose key sorts before the current last key counts as out of
     * order and triggers a full replay.
     */
    private ConcurrentSkipListMap<String, OrderUpdateData> pendingDeals; // 其它回報 (如改量、改價、成交) 等待結算, key 為 Date+Time+SequenceNo


    private String account; // 帳號

    private String orderId; // 委託書號
    private MarketType market; // 市場別
    private SymbolQuote contract1; // 第1腳合約
    private SymbolQuote contract2; // 第2腳合約

    private OrderSide side; // Buy, Sell
    private OrderSide side2; // 複式單 contract2 方向
    private String price; // 委託價 (改價會變)
    /**
     * Starts as the new-order Qty, then shrinks by (before - after) on each accepted quantity
     * amendment. Example: qty 10, Before 8, After 5 gives qty 7.
     */
    private String qty; // 新單委託量 (收到改量會變)
    /**
     * First taken from the new-order report, then only ever lowered by deal, amend and cancel
     * reports, because each update is accepted only when it is not larger than the current value.
     * Session close sets it to "0".
     */
    private String leavesQty; // 剩餘量, Deal, AmendQuantity, CancelOrder, SessionClose 會變動
    /**
     * Kept as a decimal string. applyNewOrder sets it to "0", and applyDeal adds each report's
     * DealQty to it. Example: "2" plus a fill of 3 gives "5".
     */
    private String dealQty; // 結算成交量 (逐筆成交單的成交加總)
    private OrderType orderType;
    private TimeInForce orderRole;
    private OrderStrategy orderStrategy;
    private DayTradingFlag dayTrading;
    /**
     * Running total of fill price times fill quantity for leg 1, kept as a double. reset returns
     * it to 0 so a replay rebuilds it from the deals alone.
     */
    private double dealAmount = 0.0; // 成交金額
    private double dealAmount2 = 0.0; // 第2腳成交金額

    private String errMsg;
    /**
     * Copied by applyReport from every NewOrder report it sees, including replayed ones.
     * getSysTime parses it on demand.
     */
    private String sysTime; // 新單的系統時間
    /**
     * Set by quantity and price amendments. reset does not clear it, so once true it stays true
     * across replays.
     */
    private boolean updated = false; // 是否收到改量或改價

    /**
     * Creates the pending map up front so applyReport can collect reports before any new-order
     * report exists.
     */
    OrderState() {
        super();
        pendingDeals = new ConcurrentSkipListMap<String, OrderUpdateData>();
    }

    /**
     * Clears every derived field so a replay starts from nothing. The map is replaced with a new
     * instance rather than cleared, because replayPending still holds the old instance as its
     * backup and iterates it after this call; clearing it in place would leave nothing to replay.
     */
    private void reset() {
        session = null;
        newOrder = null;
        cancelOrder = null;
        sessionClose = null;
        pendingDeals = new ConcurrentSkipListMap<String, OrderUpdateData>();
        account = null;
        orderId = null;
        market = null;
        contract1 = null;
        contract2 = null;
        side = null;
        side2 = null;
        price = null;
        qty = null;
        orderType = null;
        orderRole = null;
        orderStrategy = null;
        dayTrading = null;
        dealQty = null;
        leavesQty = null;
        errMsg = null;
        dealAmount = 0.0;
        dealAmount2 = 0.0;
        sysTime = null;
    }

    // ---- 依回報更新委託狀態

    private void applyNewOrder(OrderUpdateData report) {
        // Fills every field from the new-order report and resolves the leg contracts through the
        // dispatcher's quote subscription for the detected market. Each missing key field clears
        // valid, and an invalid report goes to discard, but all fields that could be read are
        // still kept.
        TradeDispatcher dispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        boolean valid = true; // 關鍵參數是否完整
        // Assigned outright from the report; a code fromCode cannot map leaves market null, which
        // clears valid and sends contract lookup down the CP-based branch below.
        market = MarketType.fromCode(report.getMarket());
        valid &= (market != null);
        // Contracts are looked up only once. Later reports never replace a leg that is already
        // resolved.
        if (contract1 == null) {
            if (!TextUtils.isEmpty(report.getProdId()) && !TextUtils.isEmpty(report.getMonth())) {
                // Futures are found by product and month alone. A non-empty ProdId2 marks a
                // spread, and the second leg is looked up with the same subscription.
                if (market == MarketType.Futures) {
                    contract1 = dispatcher.getOrCreateQuoteSubscription(MarketType.Futures).getSymbol(report.getProdId(), report.getMonth());
                    if (!TextUtils.isEmpty(report.getProdId2())) {
                        contract2 = dispatcher.getOrCreateQuoteSubscription(MarketType.Futures).getSymbol(report.getProdId2(), report.getMonth2());
                    } else {
                        // 不是複式單
                    }
                } else if (market == MarketType.Option) {
                    // An option leg needs both a strike price and a call/put code; without them
                    // contract1 stays null and the report is marked invalid.
                    if (!TextUtils.isEmpty(report.getStrikePrice()) && !TextUtils.isEmpty(report.getCP())) {
                        contract1 = dispatcher.getOrCreateQuoteSubscription(MarketType.Option).getSymbol(report.getProdId(), report.getStrikePrice(), report.getCP(), report.getMonth());
                    } else {
                        valid &= false;
                    }
                    if (!TextUtils.isEmpty(report.getProdId2())) {
                        contract2 = dispatcher.getOrCreateQuoteSubscription(MarketType.Option).getSymbol(report.getProdId2(), report.getStrikePrice2(), report.getCP2(), report.getMonth2());
                    } else {
                        // 不是複式單
                    }
                } else {
                    // 根據CP 決定option 或 futures, 此情況發生在市場別無法辨識時
                    if (OptionType.fromCode(report.getCP()) == null) {
                        // Reached when the market code was unrecognised: a CP code that OptionType
                        // cannot map is taken as a futures contract, otherwise as an option.
                        contract1 = dispatcher.getOrCreateQuoteSubscription(MarketType.Futures).getSymbol(report.getProdId(), report.getMonth());
                        if (!TextUtils.isEmpty(report.getProdId2())) {
                            contract2 = dispatcher.getOrCreateQuoteSubscription(MarketType.Futures).getSymbol(report.getProdId2(), report.getMonth2());
                        } else {
                            // 不是複式單
                        }
                    } else {
                        if (!TextUtils.isEmpty(report.getStrikePrice()) && !TextUtils.isEmpty(report.getCP())) {
                            contract1 = dispatcher.getOrCreateQuoteSubscription(MarketType.Option).getSymbol(report.getProdId(), report.getStrikePrice(), report.getCP(), report.getMonth());
                        } else {
                            valid &= false;
                        }
                        if (!TextUtils.isEmpty(report.getProdId2())) {
                            contract2 = dispatcher.getOrCreateQuoteSubscription(MarketType.Option).getSymbol(report.getProdId2(), report.getStrikePrice2(), report.getCP2(), report.getMonth2());
                        } else {
                            // 不是複式單
                        }
                    }
                }
            } else {
                valid &= false;
            }
        }

        // OrderId is optional on the new-order report; when absent, any value set by an earlier
        // report stays.
        if (!TextUtils.isEmpty(report.getOrderId())) {
            orderId = report.getOrderId();
        }
        if (!TextUtils.isEmpty(report.getAccount())) {
            account = report.getAccount();
        } else {
            valid &= false; // 新單缺少關鍵欄位
        }

        if (!TextUtils.isEmpty(report.getBSSide())) {
            side = OrderSide.fromCode(report.getBSSide());
        } else {
            valid &= false; // 新單缺少關鍵欄位
        }

        if (!TextUtils.isEmpty(report.getBSSide2())) {
            side2 = OrderSide.fromCode(report.getBSSide2());
        } else {
            // 單式， 無 2nd side
        }

        // The price is normalised through BigDecimal so that "100.50" becomes "100.5" and "100.00"
        // becomes "100". If parsing fails, the raw text stays as the price.
        if (!TextUtils.isEmpty(report.getPrice())) {
            price = report.getPrice();
            try {
                BigDecimal bd = new BigDecimal(price);
                price = bd.stripTrailingZeros().toPlainString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            valid &= false;
        }

        // Remaining quantity starts equal to the order quantity and is overwritten just below when
        // the report carries both BeforeQty and AfterQty. Example: Qty 5, Before 5, After 3 leaves
        // 3.
        if (!TextUtils.isEmpty(report.getQty())) {
            qty = report.getQty();
            leavesQty = report.getQty();
        } else {
            valid &= false;
        }

        String after = report.getAfterQty();
        if (!TextUtils.isEmpty(report.getBeforeQty()) && !TextUtils.isEmpty(after)) {
            leavesQty = (after);
        } else {
            valid &= false;
        }

        if (!TextUtils.isEmpty(report.getOrderType())) {
            // Codes are trimmed first because report fields may carry padding.
            orderType = OrderType.fromCodeOne(report.getOrderType().trim());
        } else {
            valid &= false; // 新單缺少關鍵欄位
        }

        if (!TextUtils.isEmpty(report.getOrderRole())) {
            // Integer.parseInt throws NumberFormatException on non-numeric text. It is not caught
            // here, so it propagates out of applyReport.
            orderRole = TimeInForce.fromValue(Integer.parseInt(report.getOrderRole().trim()));
        } else {
            valid &= false; // 新單缺少關鍵欄位
        }

        if (!TextUtils.isEmpty(report.getOrderStrategy())) {
            orderStrategy = OrderStrategy.fromCode(report.getOrderStrategy().trim());
        } else {
            valid &= false; // 新單缺少關鍵欄位
        }

        // The day-trading flag is mandatory only for futures; options and unknown markets pass
        // without it.
        if (!TextUtils.isEmpty(report.getOrderDayTrading())) {
            dayTrading = DayTradingFlag.fromYesNo(report.getOrderDayTrading().trim());
        } else {
            if (market == MarketType.Futures) {
                valid &= false; // 期貨新單缺少當沖欄位
            }
        }

        if (!TextUtils.isEmpty(report.getErrCode())) {
            String errCode = report.getErrCode();
        }

        if (!TextUtils.isEmpty(report.getErrMsg())) {
            String errMsg = report.getErrMsg();
        }

        // Only the short message is kept. getStatus shows it verbatim in place of any computed
        // status.
        if (!TextUtils.isEmpty(report.getErrMsgShort())) {
            errMsg = report.getErrMsgShort();
        }

        if (!TextUtils.isEmpty(report.getSession())) {
            session = TradeSession.fromCode(report.getSession());
        }

        // Starting deals at "0" lets applyDeal add to it and lets getStatus test for "no fills
        // yet" with a string compare.
        dealQty = ("0");
        if (!valid) {
            discard(report);
        }
    }

    /**
     * Merges one fill report. Identity fields (order id, account, market, contracts, sides, type,
     * role, strategy, day trading) are filled only while still empty, so the first value seen
     * wins. The fill quantity is added to dealQty and fill price times quantity to the leg
     * amounts, and leavesQty is lowered when the report's value is not higher.
     */
    private void applyDeal(OrderUpdateData report) {
        TradeDispatcher dispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        boolean valid = true;

        if (!TextUtils.isEmpty(report.getOrderId()) && TextUtils.isEmpty(orderId)) {
            orderId = report.getOrderId();
        }

        if (!TextUtils.isEmpty(report.getAccount()) && TextUtils.isEmpty(account)) {
            account = report.getAccount();
        }

        if (!TextUtils.isEmpty(report.getMarket()) && market == null) {
            market = MarketType.fromCode(report.getMarket());
        }
        if (contract1 == null) {
            if (!TextUtils.isEmpty(report.getProdId()) && !TextUtils.isEmpty(report.getMonth())) {
                if (market == MarketType.Futures) {
                    contract1 = dispatcher.getOrCreateQuoteSubscription(MarketType.Futures).getSymbol(report.getProdId(), report.getMonth());
                    if (!TextUtils.isEmpty(report.getProdId2())) {
                        contract2 = dispatcher.getOrCreateQuoteSubscription(MarketType.Futures).getSymbol(report.getProdId2(), report.getMonth2());
                    } else {
                        // 不是複式單
                    }
                } else if (market == MarketType.Option) {
                    // Unlike applyNewOrder, no strike or CP check is done here; whatever the
                    // report carries is passed to the lookup.
                    contract1 = dispatcher.getOrCreateQuoteSubscription(MarketType.Option).getSymbol(report.getProdId(), report.getStrikePrice(), report.getCP(), report.getMonth());
                    if (!TextUtils.isEmpty(report.getProdId2())) {
                        contract2 = dispatcher.getOrCreateQuoteSubscription(MarketType.Option).getSymbol(report.getProdId2(), report.getStrikePrice2(), report.getCP2(), report.getMonth2());
                    } else {
                        // 不是複式單
                    }
                } else {
                    // 根據CP 決定option 或 futures, 此情況發生在市場別無法辨識時
                    if (OptionType.fromCode(report.getCP()) == null) {
                        contract1 = dispatcher.getOrCreateQuoteSubscription(MarketType.Futures).getSymbol(report.getProdId(), report.getMonth());
                        if (!TextUtils.isEmpty(report.getProdId2())) {
                            contract2 = dispatcher.getOrCreateQuoteSubscription(MarketType.Futures).getSymbol(report.getProdId2(), report.getMonth2());
                        } else {
                            // 不是複式單
                        }
                    } else {
                        contract1 = dispatcher.getOrCreateQuoteSubscription(MarketType.Option).getSymbol(report.getProdId(), report.getStrikePrice(), report.getCP(), report.getMonth());
                        if (!TextUtils.isEmpty(report.getProdId2())) {
                            contract2 = dispatcher.getOrCreateQuoteSubscription(MarketType.Option).getSymbol(report.getProdId2(), report.getStrikePrice2(), report.getCP2(), report.getMonth2());
                        } else {
                            // 不是複式單
                        }
                    }
                }
            } else {
                // skip
            }
        }

        if (!TextUtils.isEmpty(report.getBSSide()) && side == null) {
            side = OrderSide.fromCode(report.getBSSide());
        }
        if (!TextUtils.isEmpty(report.getBSSide2()) && side2 == null) {
            side2 = (OrderSide.fromCode(report.getBSSide2()));
        }

        if (!TextUtils.isEmpty(report.getOrderType()) && orderType == null) {
            orderType = OrderType.fromCodeOne(report.getOrderType().trim());
        }

        if (!TextUtils.isEmpty(report.getOrderRole()) && orderRole == null) {
            orderRole = TimeInForce.fromValue(Integer.parseInt(report.getOrderRole().trim()));
        }

        if (!TextUtils.isEmpty(report.getOrderStrategy()) && orderStrategy == null) {
            orderStrategy = OrderStrategy.fromCode(report.getOrderStrategy().trim());
        }

        if (!TextUtils.isEmpty(report.getOrderDayTrading()) && dayTrading == null) {
            dayTrading = DayTradingFlag.fromYesNo(report.getOrderDayTrading().trim());
        }

        // 累計成交
        long b = 0;
        // A current dealQty that cannot be parsed counts as 0, and so does a report DealQty that
        // cannot be parsed. b keeps this report's own fill size for the amount step below.
        if (!TextUtils.isEmpty(report.getDealQty())) {
            long a;
            try {
                a = Long.parseLong(dealQty);
            } catch (Exception e) {
                e.printStackTrace();
                a = 0;
            }
            try {
                b = Long.parseLong(report.getDealQty());
            } catch (Exception e) {
                b = 0;
                e.printStackTrace();
            }
            dealQty = (String.valueOf(a + b));
        } else {
            valid &= false; // 缺少必要欄位
        }
        // 平均成交價
        BigDecimal a = new BigDecimal(dealQty);
        // Amounts are added only once the cumulative fill is positive, so a report that brings the
        // total to zero adds nothing.
        if (a.compareTo(BigDecimal.ZERO) > 0) {
            // 成交金額
            String dealPrice = report.getDealPrice();
            if (!TextUtils.isEmpty(dealPrice)) {
                try {
                    BigDecimal price = new BigDecimal(report.getDealPrice());
                    // Example: an amount of 0 plus a fill of 2 at 100.5 gives 201. A later fill of
                    // 3 at 101 adds 303 for 504 over a cumulative 5, and dividing to six
                    // significant digits half-up gives 100.8.
                    BigDecimal x = BigDecimal.valueOf(dealAmount);
                    BigDecimal b2 = price.multiply(BigDecimal.valueOf(b));
                    x = x.add(b2);
                    dealAmount = x.stripTrailingZeros().doubleValue();

                    BigDecimal d = x.divide(a, new MathContext(6, RoundingMode.HALF_UP));
                    String dealAvg = d.stripTrailingZeros().toPlainString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                valid &= false;
            }
            // P2, Spread Order 2nd leg only
            String dealPrice2 = report.getDealPrice2();
            // Only spread orders carry a second-leg price. Its amount uses the same fill size b as
            // leg 1, and a missing value is not an error.
            if (!TextUtils.isEmpty(dealPrice2)) {
                try {
                    BigDecimal price = new BigDecimal(report.getDealPrice2());
                    BigDecimal x = BigDecimal.valueOf(dealAmount2);
                    BigDecimal b2 = price.multiply(BigDecimal.valueOf(b));
                    x = x.add(b2);
                    dealAmount2 = x.stripTrailingZeros().doubleValue();

                    BigDecimal d = x.divide(a, new MathContext(6, RoundingMode.HALF_UP));
                    String dealAvg = d.stripTrailingZeros().toPlainString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // ignore
            }
        } else {
            // skip
        }

        // 須比較LeavesQty, 只有 LeavesQty 未增加才能更新 leavesQty
        String leaves = report.getLeavesQty();
        // A current leavesQty that cannot be parsed counts as 0, so the report's value is then
        // accepted only if it also parses to 0 or less. Example: current 5 and report 3 gives 3; a
        // later report of 4 is ignored and 3 stays.
        if (!TextUtils.isEmpty(report.getLeavesQty())) {
            long a2;
            try {
                a2 = Long.parseLong(leavesQty);
            } catch (Exception e) {
                e.printStackTrace();
                a2 = 0;
            }
            long b2;
            try {
                b2 = Long.parseLong(leaves);
            } catch (Exception e) {
                b2 = 0;
                e.printStackTrace();
            }
            if (b2 <= a2) { // 保守策略, LeavesQty 未增加才更新
                leavesQty = (leaves);
            }
        } else {
            valid &= false; // 缺少必要欄位
        }

        if (!TextUtils.isEmpty(report.getErrCode())) {
            String errCode = report.getErrCode();
        }

        if (!TextUtils.isEmpty(report.getErrMsg())) {
            String errMsg = report.getErrMsg();
        }

        if (!TextUtils.isEmpty(report.getErrMsgShort())) {
            errMsg = report.getErrMsgShort();
        }

        if (!valid) {
            discard(report);
        }
    }

    /**
     * Marks the order as amended. It then reuses applyAfterQty for identity fields and remaining
     * quantity before shrinking qty by the amount the amendment removed.
     */
    private void applyAmendQuantity(OrderUpdateData report) {
        updated = true;
        // 0. 更新剩餘量
        applyAfterQty(report);

        // Error code 16 skips the order-quantity change here, and applyAfterQty also leaves the
        // remaining quantity alone for that code.
        if (!("16").equals(report.getErrCode())) { // error code = 16 時不更新委託量
            String after = report.getAfterQty();
            String before = report.getBeforeQty();
            if (!TextUtils.isEmpty(before) && !TextUtils.isEmpty(after)) {
                // 1. 更新 qty
                try {
                    // qty = qty - (before - after)
                    long a = Long.parseLong(qty);
                    // Both values are parsed from the report. If qty, BeforeQty or AfterQty cannot
                    // be parsed, the exception is caught and qty keeps its old value.
                    long b = Long.parseLong(before);
                    long c = Long.parseLong(after);
                    long d = b - c;
                    a = a - d;
                    qty = (String.valueOf(a));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // skip
            }
        }
    }

    /**
     * Shared by quantity amendments and cancel reports. It fills identity fields only where still
     * empty, in the same way as applyDeal, then lowers leavesQty to the report's AfterQty.
     */
    private void applyAfterQty(OrderUpdateData report) {
        boolean valid = true;
        TradeDispatcher dispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        if (!TextUtils.isEmpty(report.getOrderId()) && TextUtils.isEmpty(orderId)) {
            orderId = report.getOrderId();
        }

        if (!TextUtils.isEmpty(report.getAccount()) && TextUtils.isEmpty(account)) {
            account = report.getAccount();
        }

        if (!TextUtils.isEmpty(report.getMarket()) && market == null) {
            market = MarketType.fromCode(report.getMarket());
        }
        if (contract1 == null) {
            if (!TextUtils.isEmpty(report.getProdId()) && !TextUtils.isEmpty(report.getMonth())) {
                if (market == MarketType.Futures) {
                    contract1 = dispatcher.getOrCreateQuoteSubscription(MarketType.Futures).getSymbol(report.getProdId(), report.getMonth());
                    if (!TextUtils.isEmpty(report.getProdId2())) {
                        contract2 = dispatcher.getOrCreateQuoteSubscription(MarketType.Futures).getSymbol(report.getProdId2(), report.getMonth2());
                    } else {
                        // 不是複式單
                    }
                } else if (market == MarketType.Option) {
                    contract1 = dispatcher.getOrCreateQuoteSubscription(MarketType.Option).getSymbol(report.getProdId(), report.getStrikePrice(), report.getCP(), report.getMonth());
                    if (!TextUtils.isEmpty(report.getProdId2())) {
                        contract2 = dispatcher.getOrCreateQuoteSubscription(MarketType.Option).getSymbol(report.getProdId2(), report.getStrikePrice2(), report.getCP2(), report.getMonth2());
                    } else {
                        // 不是複式單
                    }
                } else {
                    // 根據CP 決定option 或 futures, 此情況發生在市場別無法辨識時
                    if (OptionType.fromCode(report.getCP()) == null) {
                        contract1 = dispatcher.getOrCreateQuoteSubscription(MarketType.Futures).getSymbol(report.getProdId(), report.getMonth());
                        if (!TextUtils.isEmpty(report.getProdId2())) {
                            contract2 = dispatcher.getOrCreateQuoteSubscription(MarketType.Futures).getSymbol(report.getProdId2(), report.getMonth2());
                        } else {
                            // 不是複式單
                        }
                    } else {
                        contract1 = dispatcher.getOrCreateQuoteSubscription(MarketType.Option).getSymbol(report.getProdId(), report.getStrikePrice(), report.getCP(), report.getMonth());
                        if (!TextUtils.isEmpty(report.getProdId2())) {
                            contract2 = dispatcher.getOrCreateQuoteSubscription(MarketType.Option).getSymbol(report.getProdId2(), report.getStrikePrice2(), report.getCP2(), report.getMonth2());
                        } else {
                            // 不是複式單
                        }
                    }
                }
            } else {
                // skip
            }
        }

        if (!TextUtils.isEmpty(report.getBSSide()) && side == null) {
            side = OrderSide.fromCode(report.getBSSide());
        }
        if (!TextUtils.isEmpty(report.getBSSide2()) && side2 == null) {
            side2 = OrderSide.fromCode(report.getBSSide2());
        }
        if (!TextUtils.isEmpty(report.getErrCode())) {
            String errCode = report.getErrCode();
        }

        String after = report.getAfterQty();
        // The remaining quantity moves only when AfterQty is present, the error code is not 16,
        // and the new value is not above the current one. A current value that cannot be parsed
        // counts as 0. Example: current 5, AfterQty 0 gives 0.
        if (!TextUtils.isEmpty(after) && !("16").equals(report.getErrCode())) {
            long a;
            try {
                a = Long.parseLong(leavesQty);
            } catch (Exception e) {
                e.printStackTrace();
                a = 0;
            }
            long b;
            try {
                b = Long.parseLong(after);
            } catch (Exception e) {
                b = 0;
                e.printStackTrace();
            }
            if (b <= a) {
                leavesQty = after;
            }
        } else {
            // 缺少剩餘量或 error code = 16
            valid &= false;
        }

        if (!TextUtils.isEmpty(report.getErrMsg())) {
            String errMsg = report.getErrMsg();
        }

        if (!TextUtils.isEmpty(report.getErrMsgShort())) {
            errMsg = report.getErrMsgShort();
        }

        if (!valid) {
            discard(report);
        }
    }

    /**
     * Marks the order as amended, fills empty identity fields as the other apply methods do, then
     * replaces the price with the report's normalised price.
     */
    private void applyAmendPrice(OrderUpdateData report) {
        boolean valid = true;
        updated = true;
        TradeDispatcher dispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        if (!TextUtils.isEmpty(report.getOrderId()) && TextUtils.isEmpty(orderId)) {
            orderId = report.getOrderId();
        }

        if (!TextUtils.isEmpty(report.getAccount()) && TextUtils.isEmpty(account)) {
            account = report.getAccount();
        }

        if (!TextUtils.isEmpty(report.getMarket()) && market == null) {
            market = MarketType.fromCode(report.getMarket());
        }
        if (contract1 == null) {
            if (!TextUtils.isEmpty(report.getProdId()) && !TextUtils.isEmpty(report.getMonth())) {
                if (market == MarketType.Futures) {
                    contract1 = dispatcher.getOrCreateQuoteSubscription(MarketType.Futures).getSymbol(report.getProdId(), report.getMonth());
                    if (!TextUtils.isEmpty(report.getProdId2())) {
                        contract2 = dispatcher.getOrCreateQuoteSubscription(MarketType.Futures).getSymbol(report.getProdId2(), report.getMonth2());
                    } else {
                        // 不是複式單
                    }
                } else if (market == MarketType.Option) {
                    contract1 = dispatcher.getOrCreateQuoteSubscription(MarketType.Option).getSymbol(report.getProdId(), report.getStrikePrice(), report.getCP(), report.getMonth());
                    if (!TextUtils.isEmpty(report.getProdId2())) {
                        contract2 = dispatcher.getOrCreateQuoteSubscription(MarketType.Option).getSymbol(report.getProdId2(), report.getStrikePrice2(), report.getCP2(), report.getMonth2());
                    } else {
                        // 不是複式單
                    }
                } else {
                    // 根據CP 決定option 或 futures, 此情況發生在市場別無法辨識時
                    if (OptionType.fromCode(report.getCP()) == null) {
                        contract1 = dispatcher.getOrCreateQuoteSubscription(MarketType.Futures).getSymbol(report.getProdId(), report.getMonth());
                        if (!TextUtils.isEmpty(report.getProdId2())) {
                            contract2 = dispatcher.getOrCreateQuoteSubscription(MarketType.Futures).getSymbol(report.getProdId2(), report.getMonth2());
                        } else {
                            // 不是複式單
                        }
                    } else {
                        contract1 = dispatcher.getOrCreateQuoteSubscription(MarketType.Option).getSymbol(report.getProdId(), report.getStrikePrice(), report.getCP(), report.getMonth());
                        if (!TextUtils.isEmpty(report.getProdId2())) {
                            contract2 = dispatcher.getOrCreateQuoteSubscription(MarketType.Option).getSymbol(report.getProdId2(), report.getStrikePrice2(), report.getCP2(), report.getMonth2());
                        } else {
                            // 不是複式單
                        }
                    }
                }
            } else {
                // skip
            }
        }

        if (!TextUtils.isEmpty(report.getBSSide()) && side == null) {
            side = OrderSide.fromCode(report.getBSSide());
        }
        if (!TextUtils.isEmpty(report.getBSSide2()) && side2 == null) {
            side2 = OrderSide.fromCode(report.getBSSide2());
        }
        if (!TextUtils.isEmpty(report.getErrCode())) {
            String errCode = report.getErrCode();
        }

        // The price is kept unchanged when the report has no price or carries error code 16, 21,
        // 26 or 29; such a report is marked invalid.
        if (!TextUtils.isEmpty(report.getPrice()) && !("16").equals(report.getErrCode()) && !("21").equals(report.getErrCode()) && !("26").equals(report.getErrCode()) && !("29").equals(report.getErrCode())) {
            price = report.getPrice();
            try {
                BigDecimal bd = new BigDecimal(price);
                price = bd.stripTrailingZeros().toPlainString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // 缺少委託價或有錯誤代碼
            valid &= false;
        }

        if (!TextUtils.isEmpty(report.getErrMsg())) {
            String errMsg = report.getErrMsg();
        }

        if (!TextUtils.isEmpty(report.getErrMsgShort())) {
            errMsg = report.getErrMsgShort();
        }

        if (!valid) {
            discard(report);
        }

    }

    /**
     * Forces nothing to remain, so isDone becomes true and getStatus reports the order as expired.
     */
    private void applySessionClose(OrderUpdateData report) {
        leavesQty = ("0");
    }

    // 重設狀態後重新播放所有暫存回報
    private void replayPending() {
        // replay report backups
        OrderUpdateData newOrderBackup = newOrder;
        // References are taken before reset because reset nulls these fields and swaps in a fresh
        // map. The old map keeps its contents and its key order for the loop below.
        OrderUpdateData cancelBackup = cancelOrder;
        OrderUpdateData sessionCloseBackup = sessionClose;
        ConcurrentSkipListMap<String, OrderUpdateData> dealsBackup = pendingDeals;

        // reset before re-replay
        reset();

        // replay status
        applyReport(newOrderBackup);

        // replay deal, 依 key 排序
        Iterator<Map.Entry<String, OrderUpdateData>> iter2 = dealsBackup.entrySet().iterator();
        // The new-order report is replayed first, through the newOrder-is-null path with nothing
        // collected, so applyNewOrder rebuilds the base fields. Each stored report then re-enters
        // applyReport in ascending key order, always lands at the end of the fresh map, and is
        // applied directly because cancel and close are still null at that point.
        while (iter2.hasNext()) {
            Map.Entry<String, OrderUpdateData> entry = iter2.next();
            OrderUpdateData deal = entry.getValue();
            applyReport(deal);
        }

        // Cancel and close are replayed only after every amendment and fill, so their effect on
        // the remaining quantity is the last one applied.
        if (cancelBackup != null) {
            applyReport(cancelBackup);
        }

        if (sessionCloseBackup != null) {
            applyReport(sessionCloseBackup);
        }
    }

    /**
     * 更新一筆委託回報到 OrderState, 回傳是否採用此回報
     */
    public boolean applyReport(OrderUpdateData report) {
        // Returns true when the report is stored or applied. It returns false when the report has
        // no usable kind, date or time, or when it exactly repeats a stored report under the same
        // key.
        boolean accept = false;

        String seqNo = report.getSequenceNo(); // 流水號
        String time = report.getTime(); // 下單時間
        String date = report.getDate(); // 下單日期
        String sysTime = report.getSysTime(); // 系統時間

        ReportKind kind = ReportKind.fromCode(report.getReportKind());
        // Kind Non also covers any code ReportKind.fromCode does not recognise.
        if (kind == ReportKind.Non || TextUtils.isEmpty(time) || TextUtils.isEmpty(date)) {
            discard(report);
            return accept;
        }

        if (kind == ReportKind.NewOrder) {
            String key = date + time; // 暫存主鍵忽略 seqNo
            String keyLeg2 = date + time; // 暫存主鍵忽略 seqNo
            // The system time is taken from every NewOrder report before any duplicate check, so a
            // repeated new order also refreshes it.
            this.sysTime = sysTime;
        } else if (kind != ReportKind.SessionClose) {
            String key = date + time; // 暫存主鍵忽略 seqNo
        }

        // 收集跟排序
        String key = date + time + seqNo; // 暫存主鍵

        // Until the new order is known, nothing can be applied because quantities and contracts
        // have no base yet.
        if (newOrder == null) {
            if (kind == ReportKind.NewOrder) {
                newOrder = report;
                // If anything was collected first, a full replay applies the new order and then
                // every stored report in order, instead of applying the new order alone.
                if (pendingDeals.size() != 0) {
                    replayPending(); // 已有其它回報暫存, 全部重新播放
                } else if (cancelOrder != null) {
                    replayPending(); // 刪單比新單先到
                } else if (sessionClose != null) {
                    replayPending(); // 收盤比新單先到
                } else {
                    // 還原完整必要欄位，包含 ACCT, BSS, PRODID, ...
                    applyNewOrder(report);
                }
                // A new-order report is accepted even when its missing fields made applyNewOrder
                // mark it invalid.
                accept = true;
            } else {
                // 提早收到, 新單狀態尚未明確, 只收集不結算
                if (TextUtils.isEmpty(key)) {
                    discard(report);
                } else if (kind == ReportKind.CancelOrder) {
                    // A second early cancel simply replaces the first, and the same holds for
                    // early session-close and same-key pending reports.
                    cancelOrder = report; // 收集，等新單到後再結算
                } else if (kind == ReportKind.SessionClose) {
                    sessionClose = report; // 收集，等新單到後再結算
                } else {
                    pendingDeals.put(key, report); // 收集，等新單到後再結算
                }
            }
        } else {
            if (kind == ReportKind.NewOrder) {
                // 新單已收到
                try {
                    // An identical repeat changes nothing. A different one replaces the anchor and
                    // rebuilds the whole state from it; if the comparison throws, the stored new
                    // order stays and the report is dropped.
                    if (!newOrder.equals(report)) { // 重複且相等忽略
                        discard(newOrder);
                        discard(report);

                        newOrder = report;

                        replayPending(); // 剩下的收集全replay
                    }
                } catch (Exception e) {
                    discard(report);
                    e.printStackTrace();
                }
                accept = true;
            } else {
                // 其餘是結算報文，且依序收集中 ...

                if (TextUtils.isEmpty(key)) {
                    discard(report);
                    accept = false;
                } else {
                    // The duplicate test uses the pending map only, so cancel and close reports
                    // are checked against their own fields below instead.
                    if (!pendingDeals.containsKey(key)) {
                        accept = true;
                        if (kind == ReportKind.CancelOrder) {
                            if (cancelOrder == null) {
                                cancelOrder = report;
                                // The first cancel is applied at once through applyAfterQty, which
                                // lowers the remaining quantity to the report's AfterQty.
                                applyAfterQty(report);
                            } else {
                                try {
                                    if (!cancelOrder.equals(report)) { // 重複且相等忽略
                                        discard(cancelOrder);
                                        discard(report);
                                        cancelOrder = report;
                                        replayPending(); // 剩下的收集全replay
                                    }
                                } catch (Exception e) {
                                    discard(report);
                                    e.printStackTrace();
                                }
                            }
                        } else if (kind == ReportKind.SessionClose) {
                            if (sessionClose == null) {
                                sessionClose = (report);
                                // The first session close is applied at once, which zeroes the
                                // remaining quantity.
                                applySessionClose(report);
                            } else {
                                try {
                                    if (!sessionClose.equals(report)) { // 重複且相等忽略
                                        discard(sessionClose);
                                        discard(report);
                                        sessionClose = (report);
                                        replayPending(); // 剩下的收集全replay
                                    }
                                } catch (Exception e) {
                                    discard(report);
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            pendingDeals.put(key, report);
                            String lastKey = pendingDeals.lastKey();
                            // Example: with keys K1 and K3 stored, K2 arrives; the last key K3
                            // sorts after K2, so the state is rebuilt with K2 between the two.
                            if (key.compareTo(lastKey) < 0) { // 不在最後, 即未依順序收到, 須全部重來
                                replayPending(); // 剩下的收集全replay
                            } else {
                                // A cancel or close already applied would be overridden by this
                                // later fill or amendment, so a replay puts them back at the end.
                                if (cancelOrder != null) {
                                    replayPending(); // 剩下的收集全replay, 確保刪單最後一個結算
                                } else if (sessionClose != null) {
                                    replayPending(); // 剩下的收集全replay, 確保離開交易時段最後一個結算
                                } else {
                                    // 依序收集持續中, 依最新狀態結算 report
                                    if (kind == ReportKind.AmendQuantity) {
                                        // Normal case: the report is the newest so far, so it is
                                        // applied directly on top of the current state.
                                        applyAmendQuantity(report);
                                    } else if (kind == ReportKind.AmendPrice) {
                                        applyAmendPrice(report);
                                    } else if (kind == ReportKind.Deal) {
                                        applyDeal(report);
                                    }
                                }
                            }
                        }
                    } else {
                        // 同一主鍵已存在: 內容不同則取代後重新播放
                        try {
                            // The same key with different content replaces the stored report and
                            // rebuilds everything. Identical content leaves accept false.
                            OrderUpdateData existing = pendingDeals.get(key);
                            if (existing != null && !existing.equals(report)) {
                                discard(existing);
                                discard(report);
                                pendingDeals.put(key, report);
                                replayPending();
                                accept = true;
                            }
                        } catch (Exception e) {
                            discard(report);
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return accept;
    }

    @Override
    public String getAccount() {
        return account;
    }

    @Override
    public OrderSide getBsSide() {
        return side;
    }

    @Override
    public OrderSide getBsSide2() {
        return side2;
    }

    @Override
    public String getDate() {
        // Before any new-order report this returns an empty string rather than null; getTime and
        // the symbol-name getters follow the same rule.
        if (newOrder != null) {
            return newOrder.getDate();
        }
        return "";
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
        if (newOrder != null) {
            return newOrder.getSymbolName();
        }
        return "";
    }

    @Override
    public String getSymbolName2() {
        if (newOrder != null) {
            return newOrder.getSymbolName2();
        }
        return "";
    }

    @Override
    public String getOrderId() {
        return orderId;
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
    public TimeInForce getOrderRole() {
        return orderRole;
    }

    @Override
    public String getTime() {
        if (newOrder != null) {
            return newOrder.getTime();
        }
        return "";
    }

    @Override
    public Long getSysTime() {
        // Returns Long.MIN_VALUE when no system time was captured or it cannot be parsed, below
        // any value that parses.
        Long val = Long.MIN_VALUE;
        if (!TextUtils.isEmpty(sysTime)) {
            try {
                val = Long.valueOf(sysTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return val;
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

    @Override
    public boolean isDone() {
        // 剩餘量為0
        return !hasLeaves();
    }

    /**
     * A null or unparsable remaining quantity counts as zero, so such an order reads as done.
     */
    @Override
    public boolean hasLeaves() {
        // 剩餘量不為零
        long a;
        try {
            a = Long.parseLong(leavesQty);
        } catch (Exception e) {
            a = 0;
            e.printStackTrace();
        }
        return !(a == 0);
    }

    /**
     * Status is chosen in a fixed order. An error message wins outright. If nothing remains,
     * session close gives expired, qty equal to dealQty gives fully filled, no fills gives
     * cancelled (prefixed with the role label unless the role is ROD), and anything else gives
     * done with partial fills. If quantity remains, zero fills gives working and otherwise
     * partially filled. Example: leaves 2, deals "3" gives partially filled.
     */
    @Override
    public String getStatus() {
        String status = "";
        String err = getErrMsg();
        if (TextUtils.isEmpty(err)) {
            if (isDone()) {
                if (sessionClose != null) {
                    status = "時間結束";
                } else if (getQty() != null && getQty().equals(getDealQty())) {
                    status = "完全成交";
                } else if ("0".equals(getDealQty())) {
                    if (getOrderRole() != TimeInForce.ROD) {
                        status = getOrderRole().getLabel() + "取消";
                    } else {
                        status = "取消";
                    }
                } else {
                    status = "有效已成";
                }
            } else {
                if (("0").equals(getDealQty())) {
                    status = "競價中";
                } else {
                    status = "部分成交";
                }
            }
        } else {
            status = err;
        }
        return status;
    }

    @Override
    public String getRemark() {
        // not implement
        return null;
    }

    @Override
    public String getExchange() {
        // not implement
        return null;
    }

    @Override
    public String getNote() {
        // not implement
        return null;
    }

    @Override
    public String getSource() {
        // not implement
        return null;
    }

    @Override
    public String getLocation() {
        // not implement
        return null;
    }

    @Override
    public OrderStrategy getOrderStrategy() {
        return orderStrategy;
    }

    @Override
    public DayTradingFlag getDayTrading() {
        return dayTrading;
    }

    /**
     * Same parsing rule as hasLeaves: null or unparsable dealQty counts as no fills.
     */
    public boolean hasDealQty() {
        long a;
        try {
            a = Long.parseLong(dealQty);
        } catch (Exception e) {
            a = 0;
            e.printStackTrace();
        }
        return !(a == 0);
    }

    @Override
    public boolean isCancelRequested() {
        // 是否已收到刪單回報
        return cancelOrder != null;
    }

    @Override
    public boolean isAmended() {
        return updated;
    }

    @Override
    public boolean hasBothLegs() {
        // Both legs are resolved only for spread reports that carry a second product.
        return contract1 != null && contract2 != null;
    }

    /**
     * Walks the pending map in ascending key order and inserts each Deal report at index 0, so the
     * list comes back newest key first. Amendment reports are left out.
     */
    public ArrayList<OrderUpdateData> getDeals() {
        ArrayList<OrderUpdateData> deals = new ArrayList<OrderUpdateData>();
        Iterator<Map.Entry<String, OrderUpdateData>> iter2 = pendingDeals.entrySet().iterator();
        while (iter2.hasNext()) {
            Map.Entry<String, OrderUpdateData> entry = iter2.next();
            OrderUpdateData deal = entry.getValue();
            if (ReportKind.fromCode(deal.getReportKind()) == ReportKind.Deal) {
                deals.add(0, deal);
            }
        }
        return deals;
    }

    /**
     * 丟棄無效或被取代的回報, 目前不做處理
     */
    private void discard(OrderUpdateData data) {
    }

    public MarketType getMarket() {
        return market;
    }

    public TradeSession getSession() {
        return session;
    }

    /**
     * Holds the short error message from the latest report that carried one; getStatus shows it in
     * place of any computed status.
     */
    String getErrMsg() {
        return errMsg;
    }

    /**
     * Maps the report's ReportKind code to the handling branch in applyReport. SessionClose uses
     * "-1", and Non is the fallback for anything unrecognised.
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
         * Compares the code against each constant's string in turn. A null or unknown code matches
         * nothing and yields Non, which applyReport rejects.
         */
        public static ReportKind fromCode(String code) {
            ReportKind reportKind = null;

            ReportKind a = SessionClose;
            ReportKind b = Deal;
            ReportKind c = AmendPrice;
            ReportKind d = CancelOrder;
            ReportKind e = AmendQuantity;
            ReportKind f = NewOrder;
            ReportKind g = Non;

            if (f.getCode().equals(code)) {
                reportKind = f;
            } else if (e.getCode().equals(code)) {
                reportKind = e;
            } else if (d.getCode().equals(code)) {
                reportKind = d;
            } else if (c.getCode().equals(code)) {
                reportKind = c;
            } else if (b.getCode().equals(code)) {
                reportKind = b;
            } else if (a.getCode().equals(code)) {
                reportKind = a;
            } else {
                reportKind = g;
            }

            return reportKind;
        }

        public String getCode() {
            return code;
        }
    }

}
