/*
 * Tracks one account's order reports, built from batches of server updates and queried by symbol,
 * side and price. applyOrderBatch is the entry point. A non-APPEND batch clears everything, a
 * CLEAR_RELOAD batch also requests a full reload and skips its contents, and otherwise each update
 * for this account goes through handleOrderUpdate. That method merges the update into one
 * OrderTracker per id, files the tracker in the active, inactive and dealt maps and in each leg's
 * SymbolOrders, and posts deal and error events. A sync state of PENDING, AGAIN or SUCCESS,
 * together with latestUpdateTime and its snapshot syncedUpdateTime, decides the time later
 * requests start from.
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
import com.lorvino.util.ChangeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 海外报单回报
 * 采用推送更新的策略，UI层被动接受通知进行更新，如果通知类型为清除重载类型，则立刻发送请求，以获取最新的报单信息。<br/>
 * 同步时间取最新的系统时间。<br/>
 */
public class RestockingOrderStore extends TradeRecords {
    /**
     * Largest numeric system time merged by updateSyncTime while syncState is SUCCESS; it is empty
     * until then and again after clearOrders.
     */
    private String latestUpdateTime = ""; // 最近一次同步时对应的报单时间
    /**
     * Snapshot of latestUpdateTime taken by commitPendingTime and sent by
     * resendLastRequest. An empty string asks for every report.
     */
    private String syncedUpdateTime = ""; // 下一次请求回报时使用的时间
    /**
     * Starts PENDING and returns to PENDING on clearOrders and commitPendingTime. A pushed batch
     * turns PENDING into AGAIN, and every non-empty restocking batch sets SUCCESS.
     */
    private TradingReportManager.ReportState syncState = TradingReportManager.ReportState.PENDING; // 当前的同步状态

    // 用于保存当前版本所有报单（通过更新更替）
    private ConcurrentSkipListMap<String, OrderRecord> ordersById = new ConcurrentSkipListMap<>(String::compareTo);
    // 以合约对象保存
    private ConcurrentHashMap<SymbolQuote, SymbolOrders> symbolOrders = new ConcurrentHashMap<>();
    // 尚未完成的报单（通过更新更替）
    private ConcurrentHashMap<String, OrderRecord> activeOrders = new ConcurrentHashMap<>();
    // 已经完成的报单（通过更新更替）
    private ConcurrentHashMap<String, OrderRecord> inactiveOrders = new ConcurrentHashMap<>();
    // 已经成交的报单（通过更新更替）
    private ConcurrentHashMap<String, OrderRecord> dealtOrders = new ConcurrentHashMap<>();

    /**
     * 创建一个交易回报对象，外加参数包括登录使用的账号
     *
     * @param account 用户的帐号
     */
    RestockingOrderStore(String account) {
        super(account);
    }

    /**
     * 获取或创建合约对应的委托集合
     *
     * @param symbol 合约对象
     * @return {@link SymbolOrders}
     */
    private SymbolOrders getOrCreateSymbolOrders(SymbolQuote symbol) {
        SymbolOrders orders = symbolOrders.get(symbol);
        if (orders == null) {
            orders = new SymbolOrders(symbol);
            // putIfAbsent makes concurrent callers for the same symbol share one instance; a
            // caller that loses the race drops its new object and uses the stored one.
            SymbolOrders now = symbolOrders.putIfAbsent(symbol, orders);
            if (now != null) {
                orders = now;
            }
        }
        return orders;
    }

    private String getSyncedUpdateTime() {
        return syncedUpdateTime;
    }

    private SymbolOrders findSymbolOrders(SymbolQuote symbol) {
        return symbolOrders.get(symbol);
    }

    /**
     * 回报初始请求
     */
    private void requestInitialReport() {
        // An empty time asks the server for every report of the account.
        requestReport("");
    }

    private void requestReport(String m_OrderReportLastUpdateTime) {
        final TradingReportManager manager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        String custId = manager.toOutBoardCustId(getAccount());
        RestockingOrderRecordByAccountPacket pkt = new RestockingOrderRecordByAccountPacket();
        pkt.header = new RequestHeader();
        final MasterApplication application = (MasterApplication) BaseApplication.getInstance();
        pkt.header.ver = application.getAppVersion();
        // Whatever is left of the account after removing custId becomes branch_id. For example, if
        // custId were "5678" for account "12345678", branch_id would be "1234". replace removes
        // every occurrence, not only a prefix.
        pkt.header.branch_id = getAccount().replace(custId, "");
        pkt.header.cust_id = custId;
        pkt.header.fun = pkt.getDataType().getRequestCode();
        pkt.header.token = BaseApplication
                .getInstance()
                .getModule(LoginManager.class)
                .getToken();
        // Each request takes a fresh number from TradeDispatcher.
        pkt.header.reqNo = String
                .valueOf(BaseApplication
                        .getInstance()
                        .getModule(TradeDispatcher.class)
                        .nextRequestNo());
        // The body carries only the time from which reports are wanted.
        pkt.body = new RestockingOrderRecordByAccount();
        ((RestockingOrderRecordByAccount) pkt.body).m_OrderReportLastUpdateTime = m_OrderReportLastUpdateTime;

        manager.sendTemplateRequest("mlg/ObFutRtn", pkt);
    }

    private void setSyncState(TradingReportManager.ReportState syncState) {
        this.syncState = syncState;
    }

    /**
     * 更新同步状态
     *
     * @param nextSyncTime 下一次同步所用时间（服务端回报）
     */
    private void updateSyncTime(String nextSyncTime) {
        // Example: with SUCCESS, a latestUpdateTime of "100" and a nextSyncTime of "250" become
        // "250". With PENDING the time is dropped and the state becomes AGAIN, so the next
        // restocking batch requests again. With AGAIN nothing changes.
        switch (syncState) {
            case SUCCESS:
                latestUpdateTime = maxUpdateTime(latestUpdateTime, nextSyncTime);
                break;
            case AGAIN:
                break;
            case PENDING:
                setSyncState(TradingReportManager.ReportState.AGAIN);
                break;
        }
    }

    /**
     * Only OrderTracker instances are created and stored here, and callers in this class take the
     * unchecked result as OrderTracker. putIfAbsent keeps one tracker per id under concurrent
     * calls.
     */
    private <T extends OrderRecord> T getOrCreateOrder(String orderId) {
        OrderRecord order = ordersById.get(orderId);
        if (order == null) {
            order = new OrderTracker();
            OrderRecord pre = ordersById.putIfAbsent(orderId, order);
            if (pre != null) {
                order = pre;
            }
        }
        return (T) order;
    }

    /**
     * 获取用于同步当前帐号的委托回报状态的时间
     *
     * @return 合法的时间、错误时的空字符串
     */
    private String maxUpdateTime(String latestUpdateTime, String syncUpdateTime) {
        // Returns the later of two times compared as long values, or the non-empty one when the
        // other is empty. Both empty, or a non-empty pair that does not parse, gives "". Examples:
        // ("100", "250") gives "250", ("", "250") gives "250", and ("100", "x") gives "".
        String mx = "";
        if (TextUtils.isEmpty(latestUpdateTime) && !TextUtils.isEmpty(syncUpdateTime)) {
            mx = syncUpdateTime;
        } else if (!TextUtils.isEmpty(latestUpdateTime) && TextUtils.isEmpty(syncUpdateTime)) {
            mx = latestUpdateTime;
        } else {
            if (TextUtils.isEmpty(latestUpdateTime) || TextUtils.isEmpty(syncUpdateTime)) {
                mx = "";
            } else {
                try {
                    if (Long.valueOf(syncUpdateTime).compareTo(Long.valueOf(latestUpdateTime)) > 0) {
                        mx = syncUpdateTime;
                    } else {
                        mx = latestUpdateTime;
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }
        return mx;
    }

    /**
     * dealOnly true gives the open quantity of stop-type orders on that side, and false gives that
     * of all other orders; a symbol with no orders gives 0.
     */
    public long getPendingQuantity(SymbolQuote symbol, OrderForm.OrderSide orderSide, boolean dealOnly) {
        long qty = 0L;
        SymbolOrders symbolOrders = findSymbolOrders(symbol);
        if (symbolOrders != null) {
            qty = symbolOrders.getNetQuantity(orderSide, dealOnly);
        }
        return qty;
    }

    /**
     * Touch quantities are not kept in this store, so this query and getTouchAmount return 0.
     */
    @Override
    public long getTouchTotal(SymbolQuote symbol, OrderForm.OrderSide side) {
        return 0;
    }

    @Override
    public long getTouchAmount(SymbolQuote symbol, OrderForm.OrderSide side, String price) {
        return 0;
    }

    /**
     * 获取指定价格净挂单
     *
     * @param symbol    合约对象
     * @param side      交易方向
     * @param dealOnly  true-止损类委托，false-其他委托
     * @param flowPrice 触及价格
     * @return 对应合约对象，对应买/卖方向，对应价格的净挂单
     */
    public long getPendingQuantityAt(SymbolQuote symbol, OrderForm.OrderSide side, boolean dealOnly, String flowPrice) {
        // flowPrice must match a level key exactly as the contract formats it, so "1.5" and "1.50"
        // name different levels; an unknown price gives 0.
        long qty = 0L;
        SymbolOrders symbolOrders = findSymbolOrders(symbol);
        if (symbolOrders != null) {
            PriceLevel level = symbolOrders.getLevel(side, flowPrice);
            if (level != null) {
                qty = level.getOpenQuantity(dealOnly);
            }
        }
        return qty;
    }

    /**
     * 获取指定类型的委托集合
     *
     * @param symbol      合约对象
     * @param isSide      交易方向
     * @param isStopOrder true-止损类委托，false-限价/市价委托
     * @return 对应类型的委托
     */
    public Collection<OrderRecord> getLimitOrMarketOrders(SymbolQuote symbol, OrderForm.OrderSide isSide, boolean isStopOrder) {
        // Other order types are excluded under either flag.
        List<OrderForm.OrderType> orderTypes = new ArrayList<>();
        if (isStopOrder) {
            orderTypes.add(OrderForm.OrderType.STOP_LIMIT);
            orderTypes.add(OrderForm.OrderType.STOP_MARKET);
        } else {
            orderTypes.add(OrderForm.OrderType.LIMIT);
            orderTypes.add(OrderForm.OrderType.MARKET);
        }
        // The result is a new list, so later updates do not change it.
        Collection<OrderRecord> orders =
                getOrdersByAccountSide(symbol, isSide)
                        .stream()
                        .filter(it -> orderTypes.contains(it.getOrderType()))
                        .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
        return orders;
    }

    /**
     * 根据合约、买卖方向以及价格获取对应点位的指定类型委托
     *
     * @param symbol    合约对象
     * @param isSide    买卖方向
     * @param isStopOrder  是否止损
     * @param flowPrice 触发价格
     * @return 本地委托集合
     */
    public Collection<OrderRecord> getLimitOrMarketOrdersAt(SymbolQuote symbol, OrderForm.OrderSide isSide, boolean isStopOrder, String flowPrice) {
        List<OrderForm.OrderType> orderTypes = new ArrayList<>();
        if (isStopOrder) {
            orderTypes.add(OrderForm.OrderType.STOP_LIMIT);
            orderTypes.add(OrderForm.OrderType.STOP_MARKET);
        } else {
            orderTypes.add(OrderForm.OrderType.LIMIT);
            orderTypes.add(OrderForm.OrderType.MARKET);
        }
        // The live level view is copied into a new list, so this result stays fixed as updates
        // arrive.
        Collection<OrderRecord> orders =
                getOrdersBySymbol(symbol, isSide, flowPrice)
                        .stream()
                        .filter(it -> orderTypes.contains(it.getOrderType()))
                        .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
        return orders;
    }


    public void onAttach() {
    }

    /**
     * 处理单笔报单的更新
     *
     * @param packetType    报单更新的包类型
     * @param orderUpdate   单笔报单更新
     */
    void handleOrderUpdate(TradeDispatcher.PacketType packetType, OrderUpdateData orderUpdate) {
        String orderId = orderUpdate.getOrderId();
        // An update without an order id changes no order, but its error code is still checked
        // below.
        if (!TextUtils.isEmpty(orderId)) {
            final OrderTracker order = getOrCreateOrder(orderId);
            // onUpdate merges the update into the tracker and reports whether anything changed;
            // when nothing did, the order is not refiled and no deal event is posted.
            final boolean updated = order.onUpdate(orderUpdate);
            if (updated) {
                // After each change the id sits in exactly one of activeOrders and inactiveOrders,
                // moving as its leaves appear or run out.
                if (order.hasLeaves()) {
                    activeOrders.put(orderId, order);
                    inactiveOrders.remove(orderId);
                } else {
                    inactiveOrders.put(orderId, order);
                    activeOrders.remove(orderId);
                }
                // dealtOrders is only added to here and only emptied by clearOrders, so an order
                // stays in it after it is filled or cancelled.
                if (order.hasDealQty()) {   // 曾经获得过成交委托
                    dealtOrders.put(orderId, order);
                }
                // Both legs are filed, so a two-leg order appears under each leg's symbol.
                SymbolQuote contract1 = order.getContract1();
                if (contract1 != null) {
                    SymbolOrders contract1Orders = getOrCreateSymbolOrders(contract1);
                    contract1Orders.applyUpdate(packetType, order);
                }
                SymbolQuote contract2 = order.getContract2();
                if (contract2 != null) {
                    SymbolOrders contract2Orders = getOrCreateSymbolOrders(contract2);
                    contract2Orders.applyUpdate(packetType, order);
                }
                // Deal events are posted only for pushed account updates, not for restocking
                // batches, and they carry the market of leg 1.
                if (packetType == TradeDispatcher.PacketType.ORDER_UPDATE_BY_ACCOUNT && contract1 != null) {
                    OrderTracker.ReportKind reportKind = OrderTracker.ReportKind.fromCode(orderUpdate.getReportKind());
                    if (OrderTracker.ReportKind.Deal == reportKind) {
                        TradingReportManager manager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                        Event_DealOrderUpdate deal = new Event_DealOrderUpdate(contract1.getMarket());
                        manager.getEventBus().post(deal);
                    }
                }
            }
        }
        if (packetType == TradeDispatcher.PacketType.ORDER_UPDATE_BY_ACCOUNT) {
            // The code is trimmed first, so " 00 " counts as success just like "00" or an empty
            // code; any other code posts an error event, even when the order id was empty.
            String errCode = orderUpdate.getErrCode();
            if (errCode != null) {
                errCode = errCode.trim();
            }
            String errMsg = orderUpdate.getErrMsg();
            /* 错误消息通知 */
            if (!TextUtils.isEmpty(errCode) && !errCode.equals("00")) {
                TradingReportManager trm = BaseApplication.getInstance().getModule(TradingReportManager.class);
                trm.getEventBus().post(new Event_ErrorReportUpdate("", packetType, errCode, errMsg));
            }
        }

    }

    @Override
    public void reset() {
        clearOrders();
    }

    @Override
    public void clearOrders() {
        // Both times go back to empty and the state to PENDING, so a resend asks for every report.
        setSyncState(TradingReportManager.ReportState.PENDING);
        syncedUpdateTime = "";
        latestUpdateTime = "";
        ordersById.clear();
        activeOrders.clear();
        inactiveOrders.clear();
        dealtOrders.clear();
        // SymbolOrders objects are emptied but stay in the map, so getOrCreateSymbolOrders reuses
        // them.
        Set<Map.Entry<SymbolQuote, SymbolOrders>> entries = symbolOrders.entrySet();
        for (Map.Entry<SymbolQuote, SymbolOrders> en : entries) {
            en.getValue().clear();
        }
    }

    @Override
    public Collection<Deal> getReportableDeals() {
        // Builds one item per deal update of each dealt order, so an order filled in three parts
        // yields three items; the list is not sorted.
        ArrayList<Deal> reports = new ArrayList<>();
        for (OrderRecord order : dealtOrders.values()) {
            OrderTracker symbolOrder = (OrderTracker) order;
            for (OrderUpdateData update : symbolOrder.getDealUpdates()) {
                reports.add(new OrderReportItem(symbolOrder, update));
            }
        }
        return reports;
    }

    @Override
    public Collection<Deal> getDealsBySession(boolean flag) {
        return new ArrayList<>();
    }

    /**
     * 统计系统时间晚于指定时间的成交回报数量，分批次成交的每一笔回报都计入
     *
     * @param startTime 起始时间
     * @return 成交回报总数
     */
    @Override
    public int countNewerOrders(long startTime) {
        // Counts only times strictly after startTime. An empty or unparseable system time becomes
        // Long.MIN_VALUE and is never counted. Example: deal updates at 100, 200 and 300 with a
        // startTime of 200 give 1.
        int count = 0;
        Collection<OrderRecord> orders = dealtOrders.values();
        for (OrderRecord order : orders) {
            OrderTracker symbolOrder = (OrderTracker) order;

            for (OrderUpdateData update : symbolOrder.getDealUpdates()) {
                long sysTimeValue = Long.MIN_VALUE;
                if (!TextUtils.isEmpty(update.getSysTime())) {
                    try {
                        sysTimeValue = Long.parseLong(update.getSysTime());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (sysTimeValue > startTime) {
                    ++count;
                }
            }
        }
        return count;
    }

    @Override
    public String getOrderStatus(String orderId) {
        // Returns the dealt quantity as text: "0" for an id that was never dealt and "" for an
        // empty id.
        String qty = "";
        if (!TextUtils.isEmpty(orderId)) {
            OrderRecord order = dealtOrders.get(orderId);
            qty = (order == null) ? "0" : order.getDealQty();
        }
        return qty;
    }

    /**
     * 获取合约所有价格的净挂单量。
     *
     * @param symbol 合约对象
     * @param side   买卖方向 {@link OrderForm.OrderSide}
     * @return 净挂量，异常情况下返回0L
     */
    @Override
    public long getAccountTotal(SymbolQuote symbol, OrderForm.OrderSide side) {
        // Reads the side total cached in SymbolOrders, which covers stop and non-stop orders at
        // every price. Two-leg orders are not filed in levels, so they are not counted.
        long qty = 0L;
        SymbolOrders symbolOrders = findSymbolOrders(symbol);
        if (symbolOrders != null) {
            qty = symbolOrders.getTotal(side);
        }
        return qty;
    }

    /**
     * 获取当前合约对应价格的净挂数量
     *
     * @param symbol      合约对象
     * @param orderSide   买卖方向
     * @param touchedTime 触及价格
     * @return 净挂单量，异常情况下返回0L
     */
    @Override
    public long getAccountAmount(SymbolQuote symbol, OrderForm.OrderSide orderSide, String touchedTime) {
        // The third argument is used as the level's price key. The result is the level's whole
        // open quantity, stop and non-stop orders together, or 0 when there is no such level.
        long qty = 0L;
        SymbolOrders symbolOrders = findSymbolOrders(symbol);
        if (symbolOrders != null) {
            PriceLevel level = symbolOrders.getLevel(orderSide, touchedTime);
            if (level != null) {
                qty = level.getDealTotal();
            }
        }
        return qty;
    }

    @Override
    public Collection<OrderRecord> getOrdersBySession(boolean flag) {
        return new ArrayList<>();
    }

    /**
     * 获取对应市场的所有委托
     *
     * @param kind 市场类型 {@link SymbolCache.MarketType}
     * @return 固定返回null
     */
    @Override
    public Collection<TouchPrice> getTouchPricesByType(SymbolCache.MarketType kind) {
        return null;
    }

    @Override
    public Collection<OrderRecord> getWorkingOrders() {
        // A live view that changes as updates move orders in and out of activeOrders.
        return activeOrders.values();
    }

    /**
     * 获取指定合约，方向的所有委托单
     *
     * @param symbol    目标合约
     * @param orderSide 买卖方向 {@link OrderForm.OrderSide}
     * @return 指定方向的所有委托
     */
    @Override
    public Collection<OrderRecord> getOrdersByAccountSide(SymbolQuote symbol, OrderForm.OrderSide orderSide) {
        // Every level is merged into a new map keyed by id, so later updates do not change the
        // result, though the records in it are shared; iteration order is unspecified.
        ConcurrentHashMap<String, OrderRecord> orders = new ConcurrentHashMap<>();
        SymbolOrders symbolOrders = findSymbolOrders(symbol);
        if (symbolOrders != null) {
            // A side other than BUY or SELL gives an empty result.
            switch (orderSide) {
                case BUY:
                    final ConcurrentHashMap<String, PriceLevel> buyLevels = symbolOrders.getBuyLevels();
                    Set<Map.Entry<String, PriceLevel>> entries = buyLevels.entrySet();
                    for (Map.Entry<String, PriceLevel> entry : entries) {
                        PriceLevel level = entry.getValue();
                        ConcurrentHashMap<String, OrderRecord> levelOrders = level.getOrders();
                        orders.putAll(levelOrders);
                    }
                    break;
                case SELL:
                    final ConcurrentHashMap<String, PriceLevel> sellLevels = symbolOrders.getSellLevels();
                    entries = sellLevels.entrySet();
                    for (Map.Entry<String, PriceLevel> entry : entries) {
                        PriceLevel level = entry.getValue();
                        ConcurrentHashMap<String, OrderRecord> levelOrders = level.getOrders();
                        orders.putAll(levelOrders);
                    }
                    break;
            }
        }
        return orders.values();
    }

    /**
     * 获取当前合约对应价格的所有委托
     *
     * @param symbol      合约对象
     * @param side        买卖方向
     * @param flowPrice 触及价格
     * @return 顺序委托集合
     */
    @Override
    public Collection<OrderRecord> getOrdersBySymbol(SymbolQuote symbol, OrderForm.OrderSide side, String flowPrice) {
        // Unlike getOrdersByAccountSide, this returns the level's live values view, which changes as
        // updates arrive.
        SymbolOrders symbolOrders = findSymbolOrders(symbol);
        if (symbolOrders != null) {
            PriceLevel level = symbolOrders.getLevel(side, flowPrice);
            if (level != null) {
                ConcurrentHashMap<String, OrderRecord> orders = level.getOrders();
                return orders.values();
            }
        }
        // An unknown symbol or price gives an empty collection rather than null.
        return new ConcurrentHashMap<String, OrderRecord>().values();
    }

    @Override
    public Collection<OrderRecord> getSortedOrders(SymbolQuote symbol, boolean flag) {
        SymbolOrders symbolOrders = findSymbolOrders(symbol);
        if (symbolOrders != null) {
            // flag true gives the two-leg orders that still have leaves, and false gives the
            // single-leg ones; both are live views.
            return flag ? symbolOrders.getCompletedOrders().values() : symbolOrders.getOrders().values();
        }
        return new ConcurrentHashMap<String, OrderRecord>().values();
    }

    /**
     * Touch prices are not kept in this store, so this query, getTouchPricesBySide,
     * getTouchPricesBySymbol and getTouchPricesByType all return null.
     */
    @Override
    public Collection<TouchPrice> getTouchPricesByAccount(SymbolQuote symbol) {
        return null;
    }

    @Override
    public Collection<TouchPrice> getTouchPricesBySide(SymbolQuote symbol, OrderForm.OrderSide side) {
        return null;
    }

    @Override
    public Collection<TouchPrice> getTouchPricesBySymbol(SymbolQuote symbol, OrderForm.OrderSide side, String flowPrice) {
        return null;
    }

    /**
     * 请求报单回报
     */
    @Override
    void resendLastRequest() {
        // Uses the snapshot taken by commitPendingTime, so times merged after that snapshot are
        // not used until the next commit.
        requestReport(getSyncedUpdateTime());
    }

    @Override
    void commitPendingTime() {
        // The snapshot lets resendLastRequest ask from the newest time stored while
        // syncState was SUCCESS.
        setSyncState(TradingReportManager.ReportState.PENDING);
        // Returning to PENDING means the next non-empty pushed batch sets AGAIN, and a later
        // restocking batch then triggers one more request.
        syncedUpdateTime = latestUpdateTime;
    }

    /**
     * 处理服务端返回的回报事件
     *
     * @param packetType 回报包类型
     * @param rebuild    回报类型
     * @param orders     服务端推送的报单列表
     */
    @Override
    void applyOrderBatch(TradeDispatcher.PacketType packetType, TradingReportManager.RebuildAction rebuild, LinkedTreeMap<String, OrderUpdateData> orders) {
        // Set only by CLEAR_RELOAD; it makes the rest of the method skip the batch.
        boolean clearOnly = false;

        // Any rebuild action other than APPEND drops all current orders first.
        if (rebuild != TradingReportManager.RebuildAction.APPEND) { // 清除
            clearOrders();
            if (rebuild == TradingReportManager.RebuildAction.CLEAR_RELOAD) { // 仅仅当回报为清除重载类型时，发送请求
                // The batch contents are then skipped, and a request for every report is sent
                // instead.
                requestInitialReport();
                clearOnly = true;
            }
        }
        if (!clearOnly) {
            // A null or empty batch changes neither the sync state nor the times and posts no
            // event.
            if (orders != null && orders.size() > 0) {
                String latestSysTime = "";
                final Set<Map.Entry<String, OrderUpdateData>> entries = orders.entrySet();
                Iterator<Map.Entry<String, OrderUpdateData>> iterator = entries.iterator();
                while (iterator.hasNext()) {    // 仅处理来自当前帐号的回报
                    final Map.Entry<String, OrderUpdateData> node = iterator.next();
                    final OrderUpdateData orderUpdate = node.getValue();
                    if (orderUpdate != null) {
                        String account = orderUpdate.getAccount();
                        // The latest time is taken over every update in the batch, including
                        // updates for other accounts.
                        latestSysTime = maxUpdateTime(latestSysTime, orderUpdate.getSysTime());
                        // An update applies when this store's account ends with the update's
                        // account: a store account of "ABC123" accepts "123" and "ABC123" but not
                        // "C12".
                        if (!TextUtils.isEmpty(account) && getAccount().endsWith(account) /* 来自相同的客户*/) {
                            handleOrderUpdate(packetType, orderUpdate);
                        }
                    }
                }
                if (packetType == TradeDispatcher.PacketType.RESTOCKING_ORDER_UPDATE_BY_ACCOUNT) {
                    // AGAIN means pushed updates arrived while the state was still PENDING, so
                    // reports are requested once more from this batch's latest time before the
                    // state is marked SUCCESS.
                    if (syncState == TradingReportManager.ReportState.AGAIN) {  // 出现更新，但是仍然在同步状态。
                        requestReport(latestSysTime);
                    }
                    setSyncState(TradingReportManager.ReportState.SUCCESS);
                    ArrayList<String> accounts = new ArrayList<>();
                    accounts.add(getAccount());
                    TradingReportManager manager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                    // After each non-empty restocking batch, posts a REFRESH event that names only
                    // this account.
                    Event_AccountReportUpdate updateEvent = new Event_AccountReportUpdate(accounts,
                            TradeDispatcher.PacketType.RESTOCKING_ORDER_UPDATE_BY_ACCOUNT, ChangeType.REFRESH);
                    manager.getEventBus().post(updateEvent);
                }
                // For restocking batches the state is already SUCCESS at this point, so the batch
                // time is merged into latestUpdateTime; for pushed batches the outcome depends on
                // the current state.
                updateSyncTime(latestSysTime);
            }
        }
    }
}
