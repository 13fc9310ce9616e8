/*
 * Keeps one account's order and touch-price reports in memory and answers the order, deal and
 * touch-price queries made against them. handleOrderUpdate merges each order report into one
 * OrderState per id. It files that order as working or finished, marks it reportable once it has a
 * deal quantity, and passes it to a PositionBook for each contract it names.
 * handleTouchPriceUpdate sends touch prices down the same kind of path into SymbolTouchBook.
 * applyOrderBatch takes catch-up batches, which may clear state or trigger a full reload.
 * refreshState, latestSysTime and confirmedTime together decide which system time the next
 * catch-up request starts from.
 */
package com.lorvino.core.order;

import android.text.TextUtils;

import app.core.MasterApplication;

import com.google.gson.internal.LinkedTreeMap;
import com.lorvino.login.LoginManager;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.event.mqtt.Event_AccountReportUpdate;
import com.lorvino.event.mqtt.Event_DealOrderUpdate;
import com.lorvino.event.mqtt.Event_ErrorReportUpdate;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.request.RestockingOrderRecordByAccountPacket;
import com.lorvino.pkt.mqtt.request.body.RestockingOrderRecordByAccount;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;
import com.lorvino.pkt.mqtt.response.OrderUpdateData;
import com.lorvino.pkt.mqtt.response.TouchPriceData;
import com.lorvino.util.ChangeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Per-account cache of order and touch-price reports. Each order is indexed by id, by working or
 * finished state, and by the contract books it touches. A refresh state decides when a catch-up
 * request is sent.
 */
public class AccountOrderReportCache extends TradeRecords {

    /**
     * Largest batch system time seen while refreshState is SUCCESS. commitPendingTime copies it
     * into confirmedTime.
     */
    private String latestSysTime = "";
    /**
     * Start time that resendLastRequest sends. clearOrders empties it, and commitPendingTime sets
     * it.
     */
    private String confirmedTime = "";
    /**
     * Starts at PENDING, and clearOrders and commitPendingTime put it back there. A batch that
     * arrives while it is PENDING moves it to AGAIN. A restocking batch sets it to SUCCESS.
     */
    private TradingReportManager.ReportState refreshState = TradingReportManager.ReportState.PENDING;
    /**
     * Holds every order ever seen, including one with an empty id, sorted by id string.
     * getOrdersBySession reads from here, not from the narrower maps.
     */
    private ConcurrentSkipListMap<String, OrderRecord> ordersById = new ConcurrentSkipListMap<>(String::compareTo);
    /**
     * Holds one book per contract, created on first use. clearOrders empties the books but keeps
     * them in the map.
     */
    private ConcurrentHashMap<SymbolQuote, PositionBook> accountCaches = new ConcurrentHashMap<>();
    /**
     * Working and finished orders are kept apart by handleOrderUpdate. reportableOrders only gains
     * entries there and is emptied only by clearOrders.
     */
    private ConcurrentHashMap<String, OrderRecord> workingOrders = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, OrderRecord> finishedOrders = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, OrderRecord> reportableOrders = new ConcurrentHashMap<>();
    private ConcurrentSkipListMap<String, TouchPrice> touchPricesByKey = new ConcurrentSkipListMap<>(String::compareTo);
    private ConcurrentHashMap<SymbolQuote, SymbolTouchBook> touchAccountCaches = new ConcurrentHashMap<>();

    /**
     * Package-private, so instances are created from inside this package.
     */
    AccountOrderReportCache(String account) {
        super(account);
    }

    /**
     * Get-or-create through putIfAbsent, so two threads racing on a new contract end up sharing
     * one book. The loser's new book is dropped, and the winner's is returned.
     */
    private PositionBook accountCacheFor(SymbolQuote contract) {
        PositionBook cache = accountCaches.get(contract);
        if (cache == null) {
            cache = new PositionBook(contract);
            PositionBook prev = accountCaches.putIfAbsent(contract, cache);
            if (prev != null) {
                cache = prev;
            }
        }

        return cache;
    }

    private SymbolTouchBook touchCacheFor(SymbolQuote contract) {
        SymbolTouchBook cache = touchAccountCaches.get(contract);
        if (cache == null) {
            cache = new SymbolTouchBook(contract);
            SymbolTouchBook prev = touchAccountCaches.putIfAbsent(contract, cache);
            if (prev != null) {
                cache = prev;
            }
        }

        return cache;
    }

    /**
     * Same get-or-create pattern as the book helpers. The stored object is always created as a
     * plain TouchPrice, so the unchecked cast only holds when T is TouchPrice.
     */
    @SuppressWarnings("unchecked")
    private <T extends TouchPrice> T touchPriceFor(String key) {
        TouchPrice touch = touchPricesByKey.get(key);
        if (touch == null) {
            touch = new TouchPrice();
            TouchPrice prev = touchPricesByKey.putIfAbsent(key, touch);
            if (prev != null) {
                touch = prev;
            }
        }

        return (T) touch;
    }

    private String getConfirmedTime() {
        return confirmedTime;
    }

    /**
     * Unlike accountCacheFor, returns null and creates nothing, so a query for an unseen contract
     * adds no book.
     */
    private PositionBook findAccountCache(SymbolQuote contract) {
        return accountCaches.get(contract);
    }

    private SymbolTouchBook findTouchCache(SymbolQuote contract) {
        return touchAccountCaches.get(contract);
    }

    private void requestFullReload() {
        sendOrderRecordRequest("");
    }

    /**
     * Builds a catch-up request for this account, then sends it on "mlg/FutRtn". The body carries
     * the system time to resume from.
     */
    private void sendOrderRecordRequest(String orderReportLastUpdateTime) {
        TradingReportManager mgr = BaseApplication.getInstance().getModule(TradingReportManager.class);
        String futuresCustId = mgr.toFuturesCustId(getAccount());
        RestockingOrderRecordByAccountPacket packet = new RestockingOrderRecordByAccountPacket();
        packet.header = new RequestHeader();
        packet.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
        // The branch id is the account with the futures customer id removed. For example, account
        // "B01C123" with customer id "C123" gives "B01".
        packet.header.branch_id = getAccount().replace(futuresCustId, "");
        packet.header.cust_id = futuresCustId;
        packet.header.fun = packet.getDataType().getRequestCode();
        packet.header.token = BaseApplication.getInstance().getModule(LoginManager.class).getToken();
        // Each request takes the next number from the dispatcher's counter.
        packet.header.reqNo = String.valueOf(BaseApplication.getInstance().getModule(TradeDispatcher.class).nextRequestNo());
        RestockingOrderRecordByAccount body = new RestockingOrderRecordByAccount();
        packet.body = body;
        body.m_OrderReportLastUpdateTime = orderReportLastUpdateTime;
        BaseApplication.getInstance().getModule(TradingReportManager.class).sendTemplateRequest("mlg/FutRtn", packet);
    }

    private void setRefreshState(TradingReportManager.ReportState state) {
        refreshState = state;
    }

    /**
     * Under SUCCESS the batch time is folded into latestSysTime. Under PENDING the time is not
     * kept, and the state only flips to AGAIN so the next restocking batch sends a follow-up
     * request. AGAIN is left unchanged.
     */
    private void updateLastTime(String sysTime) {
        switch (refreshState) {
            case SUCCESS:
                latestSysTime = maxSysTime(latestSysTime, sysTime);
                break;
            case PENDING:
                setRefreshState(TradingReportManager.ReportState.AGAIN);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the numerically larger time and tolerates one side being empty. For example,
     * ("12","9") gives "12", where string order would have picked "9". ("5","") gives "5", and
     * ("","") gives "". Non-numeric input prints a stack trace and returns "".
     */
    private String maxSysTime(String curTime, String newTime) {
        if (!TextUtils.isEmpty(curTime) && TextUtils.isEmpty(newTime)) {
            return curTime;
        } else if (TextUtils.isEmpty(curTime) && !TextUtils.isEmpty(newTime)) {
            return newTime;
        } else if (TextUtils.isEmpty(curTime) || TextUtils.isEmpty(newTime)) {
            return "";
        } else {
            try {
                if (Long.valueOf(newTime).compareTo(Long.valueOf(curTime)) > 0) {
                    return newTime;
                } else {
                    return curTime;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    @SuppressWarnings("unchecked")
    private <T extends OrderRecord> T getOrCreateOrder(String orderId) {
        T curOrder = (T) ordersById.get(orderId);
        if (curOrder == null) {
            curOrder = (T) new OrderState();
            T prevOrder = (T) ordersById.putIfAbsent(orderId, curOrder);
            if (prevOrder != null) {
                curOrder = prevOrder;
            }
        }

        return curOrder;
    }

    /**
     * An order is stored under its id even when the id is empty. In that case it is left out of
     * the working, finished and reportable maps and the contract books.
     */
    void handleOrderUpdate(TradeDispatcher.PacketType type, OrderUpdateData orderData) {
        String orderId = orderData.getOrderId();
        OrderState order = getOrCreateOrder(orderId);
        // The maps, books and deal event are updated only when applyReport returns true and the id
        // is non-empty.
        if (order.applyReport(orderData) && !TextUtils.isEmpty(orderId)) {
            // Each id sits in exactly one of workingOrders or finishedOrders; the put and the
            // remove keep them disjoint.
            if (order.hasLeaves()) {
                workingOrders.put(orderId, order);
                finishedOrders.remove(orderId);
            } else {
                finishedOrders.put(orderId, order);
                workingOrders.remove(orderId);
            }
            // An order is never removed from reportableOrders here, so it stays reportable after
            // later updates.
            if (order.hasDealQty()) {
                reportableOrders.put(orderId, order);
            }
            // An order with a second contract is passed to both books, so it appears under each
            // contract.
            SymbolQuote contract = order.getContract1();
            if (contract != null) {
                PositionBook cache = accountCacheFor(contract);
                cache.updateOrder(type, order);
            }
            SymbolQuote contractPair = order.getContract2();
            if (contractPair != null) {
                PositionBook cache = accountCacheFor(contractPair);
                cache.updateOrder(type, order);
            }

            // The deal event is posted only for the live update packet types, so restocking
            // batches post none per order. It carries the first contract's market.
            if (type == TradeDispatcher.PacketType.ORDER_UPDATE || type == TradeDispatcher.PacketType.ORDER_UPDATE_BY_ACCOUNT) {
                if (contract != null) {
                    OrderState.ReportKind kind = OrderState.ReportKind.fromCode(orderData.getReportKind());
                    if (OrderState.ReportKind.Deal == kind) {
                        BaseApplication.getInstance().getModule(TradingReportManager.class)
                                .getEventBus().post(new Event_DealOrderUpdate(contract.getMarket()));
                    }
                }
            }
        }

        // Errors are checked even when applyReport reported no change. A blank code or "00"
        // after trimming is not treated as an error.
        if (type == TradeDispatcher.PacketType.ORDER_UPDATE || type == TradeDispatcher.PacketType.ORDER_UPDATE_BY_ACCOUNT) {
            String errCode = orderData.getErrCode();
            if (errCode != null) {
                errCode = errCode.trim();
            }
            String errMsg = orderData.getErrMsg();
            if (!TextUtils.isEmpty(errCode) && !errCode.equals("00")) {
                BaseApplication.getInstance().getModule(TradingReportManager.class)
                        .getEventBus().post(new Event_ErrorReportUpdate(orderId, type, errCode, errMsg));
            }
        }
    }

    /**
     * A touch price with an empty key is ignored completely, error included. The error check runs
     * even when update made no change, and the event uses the key in place of an order id with an
     * empty error code.
     */
    void handleTouchPriceUpdate(TradeDispatcher.PacketType type, TouchPriceData priceData) {
        String priceKey = priceData.key;
        if (!TextUtils.isEmpty(priceKey)) {
            TouchPrice touch = touchPriceFor(priceKey);
            if (touch.update(priceData)) {
                SymbolQuote contract = touch.getSymbolQuote();
                if (contract != null) {
                    SymbolTouchBook cache = touchCacheFor(contract);
                    cache.update(type, touch);
                }
            }

            if (type == TradeDispatcher.PacketType.TOUCH_PRICE_UPDATE) {
                String errMsg = priceData.errMsg;
                if (!TextUtils.isEmpty(errMsg)) {
                    BaseApplication.getInstance().getModule(TradingReportManager.class)
                            .getEventBus().post(new Event_ErrorReportUpdate(priceKey, type, "", errMsg));
                }
            }
        }
    }

    @Override
    public void reset() {
        // Clears orders and touch prices together. clearOrders alone leaves touch data in place.
        clearOrders();
        clearTouchCaches();
    }

    @Override
    public void clearOrders() {
        // Resetting refreshState and both times here means the next batch starts the catch-up
        // cycle over from PENDING.
        setRefreshState(TradingReportManager.ReportState.PENDING);
        confirmedTime = "";
        latestSysTime = "";
        ordersById.clear();
        workingOrders.clear();
        finishedOrders.clear();
        reportableOrders.clear();
        for (Map.Entry<SymbolQuote, PositionBook> entry : accountCaches.entrySet()) {
            entry.getValue().clear();
        }
    }

    @Override
    public void clearTouchCaches() {
        touchPricesByKey.clear();
        for (Map.Entry<SymbolQuote, SymbolTouchBook> entry : touchAccountCaches.entrySet()) {
            entry.getValue().clear();
        }
    }

    @Override
    public Collection<Deal> getReportableDeals() {
        // Yields one Deal for each deal entry of each reportable order, so an order with three
        // fills gives three. The list comes out in hash-map order and is not sorted.
        ArrayList<Deal> list = new ArrayList<>();
        for (OrderRecord record : reportableOrders.values()) {
            OrderState order = (OrderState) record;
            Collection<OrderUpdateData> deals = order.getDeals();
            for (OrderUpdateData deal : deals) {
                Deal d = new OrderDealRecord(order, deal);
                list.add(d);
            }
        }
        return list;
    }

    @Override
    public Collection<Deal> getDealsBySession(boolean afterMarket) {
        ArrayList<Deal> list = new ArrayList<>();
        for (OrderRecord record : reportableOrders.values()) {
            OrderState order = (OrderState) record;
            OrderForm.TradeSession session = order.getSession();
            // With afterMarket true, every session except SESSION_TWO passes. With false, every
            // session except SESSION_ONE passes. An order whose session is null is always skipped.
            if (session != null && (afterMarket
                    ? session != OrderForm.TradeSession.SESSION_TWO
                    : session != OrderForm.TradeSession.SESSION_ONE)) {
                Collection<OrderUpdateData> deals = order.getDeals();
                for (OrderUpdateData deal : deals) {
                    Deal d = new OrderDealRecord(order, deal);
                    list.add(d);
                }
            }
        }
        return list;
    }

    @Override
    int countNewerOrders(long sinceTime) {
        int num = 0;
        for (OrderRecord record : reportableOrders.values()) {
            OrderState order = (OrderState) record;
            for (OrderUpdateData deal : order.getDeals()) {
                long dealTime = Long.MIN_VALUE;
                if (!TextUtils.isEmpty(deal.getSysTime())) {
                    try {
                        dealTime = Long.parseLong(deal.getSysTime());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (dealTime > sinceTime) {
                    num++;
                }
            }
        }
        return num;
    }

    @Override
    public String getOrderStatus(String orderId) {
        if (!TextUtils.isEmpty(orderId)) {
            OrderRecord order = reportableOrders.get(orderId);
            return order != null ? order.getDealQty() : "0";
        }

        return "";
    }

    @Override
    public long getAccountTotal(SymbolQuote contract, OrderForm.OrderSide side) {
        PositionBook cache = findAccountCache(contract);
        return cache != null ? cache.getTotal(side) : 0;
    }

    @Override
    public long getAccountAmount(SymbolQuote contract, OrderForm.OrderSide side, String key) {
        PositionBook cache = findAccountCache(contract);
        if (cache != null) {
            OrderAggregate pos = cache.getPosition(side, key);
            if (pos != null) {
                return pos.getTotal();
            }
        }

        return 0;
    }

    @Override
    public long getTouchTotal(SymbolQuote contract, OrderForm.OrderSide side) {
        SymbolTouchBook cache = findTouchCache(contract);
        return cache != null ? cache.getTotal(side) : 0;
    }

    @Override
    public long getTouchAmount(SymbolQuote contract, OrderForm.OrderSide side, String key) {
        SymbolTouchBook cache = findTouchCache(contract);
        if (cache != null) {
            TouchPriceAggregate pos = cache.getAggregate(side, key);
            if (pos != null) {
                return pos.getTotal();
            }
        }

        return 0;
    }

    @Override
    public Collection<OrderRecord> getOrdersBySession(boolean afterMarket) {
        ArrayList<OrderRecord> list = new ArrayList<>();
        // Reads ordersById, so orders with an empty id can appear here. Results come in id order,
        // filtered by the same session rule as getDealsBySession.
        for (OrderRecord record : ordersById.values()) {
            OrderState order = (OrderState) record;
            OrderForm.TradeSession session = order.getSession();
            if (session != null && (afterMarket
                    ? session != OrderForm.TradeSession.SESSION_TWO
                    : session != OrderForm.TradeSession.SESSION_ONE)) {
                list.add(record);
            }
        }
        return list;
    }

    @Override
    public Collection<TouchPrice> getTouchPricesByType(SymbolCache.MarketType type) {
        ArrayList<TouchPrice> list = new ArrayList<>();
        for (TouchPrice touch : touchPricesByKey.values()) {
            SymbolQuote contract = touch.getSymbolQuote();
            if (contract != null && type == contract.getMarket()) {
                list.add(touch);
            }
        }
        return list;
    }

    @Override
    public Collection<TouchPrice> getTouchPricesByAccount(SymbolQuote contract) {
        SymbolTouchBook cache = findTouchCache(contract);
        if (cache != null) {
            return cache.getTouchPrices().values();
        } else {
            // An unknown contract gets a fresh empty collection, never null.
            return new ConcurrentHashMap<String, TouchPrice>().values();
        }
    }

    @Override
    public Collection<OrderRecord> getWorkingOrders() {
        // Returns the map's live values view, so callers see later changes to working orders.
        return workingOrders.values();
    }

    @Override
    public Collection<OrderRecord> getOrdersByAccountSide(SymbolQuote contract, OrderForm.OrderSide side) {
        // Merging by order id means an order listed under several positions on one side is
        // returned once. Any side other than BUY or SELL gives an empty result.
        ConcurrentHashMap<String, OrderRecord> orderMap = new ConcurrentHashMap<>();
        PositionBook cache = findAccountCache(contract);
        if (cache != null) {
            switch (side) {
                case BUY:
                    for (Map.Entry<String, OrderAggregate> entry : cache.getBuyPositions().entrySet()) {
                        orderMap.putAll(entry.getValue().getOrders());
                    }
                    break;
                case SELL:
                    for (Map.Entry<String, OrderAggregate> entry : cache.getSellPositions().entrySet()) {
                        orderMap.putAll(entry.getValue().getOrders());
                    }
                    break;
                default:
            }
        }
        return orderMap.values();
    }

    @Override
    public Collection<OrderRecord> getOrdersBySymbol(SymbolQuote contract, OrderForm.OrderSide side, String symbolId) {
        PositionBook cache = findAccountCache(contract);
        if (cache != null) {
            OrderAggregate pos = cache.getPosition(side, symbolId);
            if (pos != null) {
                return pos.getOrders().values();
            }
        }

        return new ConcurrentHashMap<String, OrderRecord>().values();
    }

    @Override
    public Collection<OrderRecord> getSortedOrders(SymbolQuote contract, boolean finished) {
        // Newest first, because system times are compared as strings in descending order with ties
        // broken by descending id. For example, "9" sorts before "10". Two orders with equal time
        // and id count as one element in the set.
        ConcurrentSkipListSet<OrderRecord> orders = new ConcurrentSkipListSet<>((o1, o2) -> {
            int cmp = o2.getSysTime().compareTo(o1.getSysTime());
            if (cmp == 0) {
                cmp = o2.getOrderId().compareTo(o1.getOrderId());
            }
            return cmp;
        });
        PositionBook cache = findAccountCache(contract);
        if (cache != null) {
            if (finished) {
                orders.addAll(cache.getFinishedOrders().values());
            } else {
                orders.addAll(cache.getActiveOrders().values());
            }
        }

        return orders;
    }

    @Override
    public Collection<TouchPrice> getTouchPricesBySide(SymbolQuote contract, OrderForm.OrderSide side) {
        ConcurrentHashMap<String, TouchPrice> touchMap = new ConcurrentHashMap<>();
        SymbolTouchBook cache = findTouchCache(contract);
        if (cache != null) {
            switch (side) {
                case BUY:
                    for (Map.Entry<String, TouchPriceAggregate> entry : cache.getBuyAggregates().entrySet()) {
                        touchMap.putAll(entry.getValue().getTouchPrices());
                    }
                    break;
                case SELL:
                    for (Map.Entry<String, TouchPriceAggregate> entry : cache.getSellAggregates().entrySet()) {
                        touchMap.putAll(entry.getValue().getTouchPrices());
                    }
                    break;
                default:
            }
        }
        return touchMap.values();
    }

    @Override
    public Collection<TouchPrice> getTouchPricesBySymbol(SymbolQuote contract, OrderForm.OrderSide side, String symbolId) {
        SymbolTouchBook cache = findTouchCache(contract);
        if (cache != null) {
            TouchPriceAggregate pos = cache.getAggregate(side, symbolId);
            if (pos != null) {
                return pos.getTouchPrices().values();
            }
        }

        return new ConcurrentHashMap<String, TouchPrice>().values();
    }

    @Override
    void resendLastRequest() {
        // Asks for records again from the last committed time.
        sendOrderRecordRequest(getConfirmedTime());
    }

    @Override
    void commitPendingTime() {
        // Commits the batch time gathered under SUCCESS and goes back to PENDING for the next
        // cycle.
        setRefreshState(TradingReportManager.ReportState.PENDING);
        confirmedTime = latestSysTime;
    }

    @Override
    void applyOrderBatch(TradeDispatcher.PacketType type, TradingReportManager.RebuildAction action,
                         LinkedTreeMap<String, OrderUpdateData> orders) {
        // Any action other than APPEND clears orders first. CLEAR_RELOAD then requests a full
        // reload and ignores the orders passed in.
        if (action != TradingReportManager.RebuildAction.APPEND) {
            clearOrders();
            if (action == TradingReportManager.RebuildAction.CLEAR_RELOAD) {
                // get full order record
                requestFullReload();
                return;
            }
        }

        // An empty or null batch changes neither the state nor the times.
        if (orders != null && orders.size() > 0) {
            String sysTime = "";
            for (Map.Entry<String, OrderUpdateData> entry : orders.entrySet()) {
                OrderUpdateData order = entry.getValue();
                if (order != null) {
                    String account = order.getAccount();
                    // The batch time is the maximum over every entry, including those skipped by
                    // the account filter below.
                    sysTime = maxSysTime(sysTime, order.getSysTime());
                    // Matches by suffix. For example, an entry for "C123" is applied when this
                    // account is "B01C123".
                    if (!TextUtils.isEmpty(account) && getAccount().endsWith(account)) {
                        handleOrderUpdate(type, order);
                    }
                }
            }

            if (type == TradeDispatcher.PacketType.RESTOCKING_ORDER_UPDATE_BY_ACCOUNT) {
                // AGAIN means updates arrived before this catch-up finished, so another request is
                // sent from this batch's latest time.
                if (refreshState == TradingReportManager.ReportState.AGAIN) {
                    sendOrderRecordRequest(sysTime);
                }
                setRefreshState(TradingReportManager.ReportState.SUCCESS);
                ArrayList<String> accounts = new ArrayList<>();
                accounts.add(getAccount());
                BaseApplication.getInstance().getModule(TradingReportManager.class)
                        .getEventBus().post(new Event_AccountReportUpdate(
                        accounts, TradeDispatcher.PacketType.RESTOCKING_ORDER_UPDATE_BY_ACCOUNT, ChangeType.REFRESH));
            }

            // Runs after the state change above. A restocking batch therefore folds its time into
            // latestSysTime, while a non-restocking batch arriving under PENDING flips the state
            // to AGAIN.
            updateLastTime(sysTime);
        }
    }
}
