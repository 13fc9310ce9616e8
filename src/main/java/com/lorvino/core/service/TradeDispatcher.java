/*
 * Routes traffic between the app and the trading server: filterRequest diverts outgoing quote
 * requests to a shared QuoteManager, while incoming responses and JavaScript bridge actions are
 * handed by type to the quote manager or to the TradingReportManager, LoginManager or
 * HeartBeatManager modules looked up from BaseApplication. PacketType maps wire codes to packet
 * kinds and back to request codes, and JsAction maps bridge action names to constants. The class
 * also owns a lock-guarded per-market SymbolCache map and an atomic request-number counter that
 * other modules, such as the heartbeat sender, draw from. onSessionStart and onSessionStop start
 * or stop the quote manager and refresh or resume the trading reports.
 */
package com.lorvino.core.service;

import android.text.TextUtils;

import com.lorvino.common.bus.BaseEventBus;
import com.lorvino.heartbeat.HeartBeatManager;
import com.lorvino.login.LoginManager;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.core.model.QuoteManager;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.js.JsBasePacket;
import com.lorvino.pkt.mqtt.request.QueryQuotePacket;
import com.lorvino.pkt.mqtt.request.RequestBasePacket;
import com.lorvino.pkt.mqtt.response.ResponseBasePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.cordova.CallbackContext;

public class TradeDispatcher extends BaseEventBus {
    /**
     * Shared request-number source starting at 0, so the first nextRequestNo call returns 1;
     * incrementAndGet keeps numbers unique across threads and wraps to negative after
     * Integer.MAX_VALUE.
     */
    private AtomicInteger requestCounter = new AtomicInteger(0);
    private QuoteManager quoteManager = new QuoteManager();
    /**
     * Guards quoteCache: many readers may look up at once, while creating a market's entry needs
     * the write lock.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Holds at most one SymbolCache per market type; entries are created lazily and never removed
     * in this class.
     */
    private HashMap<SymbolCache.MarketType, SymbolCache> quoteCache = new HashMap<SymbolCache.MarketType, SymbolCache>();

    /**
     * Returns the cache for a market, creating it on the first request for that market, so every
     * caller for one market shares one SymbolCache.
     */
    public SymbolCache getOrCreateQuoteSubscription(SymbolCache.MarketType market) {
        lock.readLock().lock();
        try {
            SymbolCache marketCache = quoteCache.get(market);
            if (marketCache == null) {
                // A ReentrantReadWriteLock cannot upgrade a held read lock; asking for the write
                // lock while still holding the read lock would block forever, so the read lock is
                // dropped first.
                lock.readLock().unlock();
                lock.writeLock().lock();
                try {
                    // Checked again under the write lock because another thread may have created
                    // the entry between the unlock and the lock; without this two callers could
                    // receive different caches for one market.
                    marketCache = quoteCache.get(market);
                    if (marketCache == null) {
                        marketCache = new SymbolCache(market);
                        quoteCache.put(market, marketCache);
                    }
                } finally {
                    lock.writeLock().unlock();
                }
                // re-acquire the read lock so the finally block can release it
                lock.readLock().lock();
            }
            return marketCache;
        } finally {
            lock.readLock().unlock();
        }
    }

    public QuoteManager getQuoteManager() {
        return quoteManager;
    }

    /**
     * Supplies the reqNo header field of outgoing requests, including heartbeats, so all of them
     * share one sequence.
     */
    public int nextRequestNo() {
        return requestCounter.incrementAndGet();
    }

    /**
     * This is the quote interceptor, only data which is intercepted has to be filtered, then
     * dispatched to handlers other than server
     *
     * @param packet the packet to process
     * @return true if the packet is needed to be sent to server
     */
    public boolean filterRequest(RequestBasePacket packet) {
        if (packet == null) {
            return true;
        }
        // Only the two quote queries and the unsubscribe packet are examined; every other type
        // falls to default and goes to the server unchanged.
        PacketType packetType = packet.getDataType();
        boolean accept = true;
        switch (packetType) {
            case QUERY_SINGLE_QUOTE:
            case QUERY_MULTIPLE_QUOTE:
                try {
                    QueryQuotePacket actualPack = (QueryQuotePacket) packet;
                    // A null or empty parameter list leaves accept true, so the query is sent to
                    // the server.
                    if (actualPack.m_Params != null && actualPack.m_Params.size() > 0) {
                        List<QueryQuotePacket.QueryQuoteParams> filteredParams = new ArrayList<QueryQuotePacket.QueryQuoteParams>();
                        // Example: an FS entry with a symbol and no month becomes S and is kept,
                        // so the packet is diverted; an FS entry with both symbol and month
                        // becomes F but is not kept, and if nothing else is kept the packet goes
                        // to the server. FS entries with an empty symbol and entries with any
                        // other market code are neither kept nor changed.
                        for (QueryQuotePacket.QueryQuoteParams params : actualPack.m_Params) {
                            String market = params.market;
                            if ("FS".equals(market)) {
                                //FS market can contain both futures and stocks quotes
                                if (!TextUtils.isEmpty(params.symbol)) {
                                    if (TextUtils.isEmpty(params.month)) {
                                        //symbol is not empty but month is, it's a stock
                                        filteredParams.add(params);
                                        // The market is rewritten on the entry inside the packet
                                        // itself, so whoever receives the packet next sees S or F
                                        // instead of FS.
                                        params.market = "S";
                                    } else {
                                        //a future symbol is marked as futures but not kept
                                        params.market = "F";
                                    }
                                }
                            } else if ("S".equals(market)) {
                                filteredParams.add(params);
                            } else if ("O".equals(market)) {
                                filteredParams.add(params);
                            } else if ("F".equals(market)) {
                                filteredParams.add(params);
                            }
                        }
                        // The kept list only decides the route; the quote manager receives the
                        // whole original packet, including entries that were not kept.
                        if (filteredParams.size() > 0) {
                            //some entries are left, hand the packet to the quote manager
                            accept = false;
                            quoteManager.handleQuoteRequest(packet);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Unsubscribe packets are always consumed locally and never forwarded to the server.
            case UNSUBSCRIBE_QUOTE_PACKET:
                quoteManager.handleQuoteRequest(packet);
                accept = false;
                break;
            default:
                break;
        }
        return accept;
    }

    /**
     * Starts the quote manager and refreshes the trading reports.
     */
    public void onSessionStart() {
        quoteManager.onStart();
        // The report manager is looked up on every call; if that module is absent only the quote
        // manager is started.
        TradingReportManager manager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        if (manager != null) {
            manager.refreshReports();
        }
    }

    /**
     * Stops the quote manager and notifies the trading report manager.
     */
    public void onSessionStop() {
        quoteManager.onStop();
        // As in onSessionStart, a missing report module leaves just the quote manager stopped.
        TradingReportManager manager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        if (manager != null) {
            manager.resumeReports();
        }
    }

    /**
     * Actions sent over the JavaScript bridge; each constant carries the exact string the bridge
     * uses to name it.
     */
    public enum JsAction {
        Non("Non"),
        LOGIN("Login"),
        LOGIN_FOR_BOUND_USER("LoginForBoundUser"),
        LOGOUT("Logout"),
        GET_ORDERS("getOrders"),
        GET_WORKING_ORDERS("getWorkingOrders"),
        GET_DEAL_RECORDS("getDealRecords"),
        GET_PRE_ORDERS("getPreOrders"),
        CANCEL_PRE_ORDER("cancelPreOrder"),
        CANCEL_ORDER("cancelOrder"),
        AMEND_ORDER_QUANTITY("amendOrderQuantity"),
        AMEND_ORDER_PRICE("amendOrderPrice"),
        NEW_ORDER("newOrder");

        /**
         * Filled once by the static block from every constant; lookups are case-sensitive, so
         * getorders does not match getOrders.
         */
        private static HashMap<String, JsAction> actionsByName = new HashMap<String, JsAction>();
        String name;

        JsAction(String name) {
            this.name = name;
        }

        static {
            for (JsAction action : JsAction.values()) {
                actionsByName.put(action.getName(), action);
            }
        }

        /**
         * Returns Non for a null or unknown name instead of throwing as valueOf would; for example
         * Login gives LOGIN, while login gives Non.
         */
        public static JsAction fromName(String name) {
            JsAction action = JsAction.Non;
            if (name != null) {
                JsAction val = actionsByName.get(name);
                if (val != null) {
                    action = val;
                }
            }
            return action;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Each constant holds a request code, where Non means there is none, followed by zero or more
     * prefixes that incoming response codes are matched against.
     */
    public enum PacketType {
        Non("Non"),
        QUOTE_UPDATE("Non", "QT2", "QT3", "QT5"),
        SYMBOL_INFO_UPDATE("Non", "DP01"),
        TO_BG("BG010"),
        LAST_TRANS_DATETIME("DP030"),
        LOGOUT("ST"),
        QUERY_SINGLE_QUOTE("QT321"),
        QUERY_MULTIPLE_QUOTE("QT311"),
        QUERY_SYMBOL_INFO("DP010"),
        QUERY_PROD_INFO("DP110"),
        PROD_INFO_UPDATE("Non", "DP11"),
        UNSUBSCRIBE_QUOTE_PACKET("QT110"),
        FUTURES_OPTION_INVENTORY_AND_WORKING_ORDER_UPDATE("Non", "DP07"),
        ORDER_UPDATE("Non", "OR00"),
        RESTOCKING_ORDER_UPDATE("OR011", "OR01"),
        ORDER_UPDATE_BY_ACCOUNT("Non", "OR10"),
        RESTOCKING_ORDER_UPDATE_BY_ACCOUNT("OR110", "OR11"),
        TOUCH_PRICE_UPDATE("Non", "TO00"),
        RESTOCKING_TOUCH_PRICE_UPDATE("TO011", "TO01"),
        FUTURES_OPTION_INVENTORY_UPDATE("DP080", "DP08"),
        TRADE_DATE_UPDATE("RI004", "RI004"),
        RISK_MARKET_ANALYSIS("GR010", "GR010"),
        RISK_UP_DOWN("GR020", "GR020"),
        RISK_PROFIT_AND_LOSS("GR030", "GR030"),
        HEART_BEAT("HB000", "HB00");

        String code;
        String[] codes;

        /**
         * codes is never null for the constants declared here, since a varargs call with no extra
         * arguments passes an empty array.
         */
        PacketType(String code, String... codes) {
            this.code = code;
            this.codes = codes;
        }

        /**
         * Locate packet type via it's code with prefix match,
         *
         * @param code - code
         * @return - packet
         */
        public static PacketType fromCodePrefixMatch(String code) {
            // Scans constants in declaration order and returns the first whose prefix list
            // matches, so order decides overlaps: QT311 starts with QT3 and resolves to
            // QUOTE_UPDATE, not QUERY_MULTIPLE_QUOTE, whose prefix list is empty. A null or empty
            // code, or no match, yields Non.
            PacketType type = PacketType.Non;
            for (PacketType packet : PacketType.values()) {
                // Ends the outer scan once a match is found; the inner break only leaves the
                // current prefix list.
                if (type != PacketType.Non) {
                    break;
                }
                String[] matchCodes = packet.codes;
                if (matchCodes != null && matchCodes.length > 0) {
                    for (String cd : matchCodes) {
                        if (!TextUtils.isEmpty(cd) && !TextUtils.isEmpty(code) && code.startsWith(cd)) {
                            type = packet;
                            break;
                        }
                    }
                }
            }
            return type;
        }

        /**
         * Matches on each request code minus its last character, first match in declaration order,
         * skipping constants whose code is Non: QT321 gives stem QT32, so QT3215 maps to
         * QUERY_SINGLE_QUOTE. LOGOUT's code ST gives stem S, so any code starting with S that no
         * earlier constant claims maps to LOGOUT.
         */
        public static PacketType fromCodeStem(String code) {
            PacketType type = PacketType.Non;
            for (PacketType packet : PacketType.values()) {
                if (!TextUtils.isEmpty(packet.code) && !"Non".equals(packet.code)) {
                    //match on the code without its last character
                    String codeStem = packet.code.substring(0, packet.code.length() - 1);
                    if (!TextUtils.isEmpty(code) && code.startsWith(codeStem)) {
                        type = packet;
                        break;
                    }
                }
            }
            return type;
        }

        /**
         * Codes starting with QT3 map to the request code QT30, all others drop their last character.
         */
        public String getRequestCode() {
            // Example: QT321 and QT311 both give QT30, while HB000 gives HB00 and QT110 gives
            // QT11.
            if (code.startsWith("QT3")) {
                return "QT30";
            } else {
                return code.substring(0, code.length() - 1);
            }
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Order and report actions go to TradingReportManager, login and logout to LoginManager. If
     * the target module is missing, or the action is Non or otherwise unlisted, the call is
     * dropped and the callback is never answered.
     */
    public void handleJsRequest(JsBasePacket jsPacketProxy, CallbackContext jsCallbackContext) {
        JsAction action = jsPacketProxy.getJsAction();
        switch (action) {
            case CANCEL_ORDER:
            case CANCEL_PRE_ORDER:
            case GET_PRE_ORDERS:
            case GET_ORDERS:
            case NEW_ORDER:
            case AMEND_ORDER_QUANTITY:
            case AMEND_ORDER_PRICE:
            case GET_DEAL_RECORDS:
            case GET_WORKING_ORDERS:
                TradingReportManager reportMngr = BaseApplication.getInstance().getModule(TradingReportManager.class);
                if (reportMngr != null) {
                    try {
                        reportMngr.dispatchJsAction(jsPacketProxy, jsCallbackContext);
                    } catch (NumberFormatException e) {
                        jsCallbackContext.error("(NFE) - " + BaseApplication.getInstance().getString(R.string.network_timeout));
                        e.printStackTrace();
                    }
                }
                break;
            case LOGOUT:
            case LOGIN:
            case LOGIN_FOR_BOUND_USER:
                LoginManager loginMngr = BaseApplication.getInstance().getModule(LoginManager.class);
                if (loginMngr != null) {
                    loginMngr.dispatchJs(jsPacketProxy, jsCallbackContext);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Quote, symbol and product updates go to the quote manager; order, touch-price, inventory and
     * risk updates go to TradingReportManager; heartbeats go to HeartBeatManager. Types not
     * listed, such as TRADE_DATE_UPDATE, are dropped, as is any packet whose target module is
     * missing.
     */
    public void handleResponse(ResponseBasePacket resp) {
        PacketType packetType = resp.getDataType();
        switch (packetType) {
            case QUOTE_UPDATE:
            case SYMBOL_INFO_UPDATE:
            case PROD_INFO_UPDATE:
                quoteManager.onResponse(resp);
                break;

            case ORDER_UPDATE:
            case RESTOCKING_ORDER_UPDATE:
            case TOUCH_PRICE_UPDATE:
            case RESTOCKING_TOUCH_PRICE_UPDATE:
            case FUTURES_OPTION_INVENTORY_UPDATE:
            case RISK_MARKET_ANALYSIS:
            case RISK_UP_DOWN:
            case RISK_PROFIT_AND_LOSS:
            case ORDER_UPDATE_BY_ACCOUNT:
            case RESTOCKING_ORDER_UPDATE_BY_ACCOUNT:
                TradingReportManager reportMngr = BaseApplication.getInstance().getModule(TradingReportManager.class);
                if (reportMngr != null) {
                    reportMngr.onResponse(resp);
                }
                break;
            case HEART_BEAT:
                HeartBeatManager heartBeatMngr = BaseApplication.getInstance().getModule(HeartBeatManager.class);
                if (heartBeatMngr != null) {
                    heartBeatMngr.handleResponse(resp);
                }
                break;
            default:
                //For unsupported packets, just ignore it.
                break;
        }
    }
}
