/*
 * Turns trading actions from the app's JavaScript layer into signed order, amend and cancel
 * requests, and folds pushed order, touch-price, inventory and risk packets into per-account
 * record handlers and event-bus events. setAccounts must run first: it sorts the comma-separated
 * account list into market groups, creates one TradeRecords handler per account and starts the
 * restocking (full reload) requests. onResponse is the entry point for pushed packets, and order
 * and touch-price updates pass through a PENDING/AGAIN/SUCCESS state. Updates seen while a reload
 * is still in flight cause one more reload from the newest system time. JS calls go through
 * dispatchJsAction to handle* methods, which register a 30-second waiter keyed by the form's
 * module code before sending; the respond* methods complete that waiter with a JSON reply.
 * Outgoing order changes are signed by signRequest first and are only sent when signing succeeds.
 */
package com.lorvino.core.order;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.lorvino.ajax.manager.AjaxServiceManager;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.bus.BaseEventBus;
import com.lorvino.login.LoginManager;
import com.lorvino.core.service.ResponseWaiter;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.event.ajax.Event_AmendOrderQuantity;
import com.lorvino.event.ajax.Event_CancelOrder;
import com.lorvino.event.ajax.Event_CancelTouchPrice;
import com.lorvino.event.ajax.Event_CreateTouchPriceCond;
import com.lorvino.event.ajax.Event_InsertOrder;
import com.lorvino.event.mqtt.Event_AccountReportUpdate;
import com.lorvino.event.mqtt.Event_InventoryUpdate;
import com.lorvino.event.mqtt.Event_RiskMarketAnalysisUpdate;
import com.lorvino.event.mqtt.Event_RiskProfitAndLossUpdate;
import com.lorvino.event.mqtt.Event_RiskUpDownUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.ResponseTemplateRHB;
import com.lorvino.pkt.Signature;
import com.lorvino.pkt.ajax.AjaxBasePacket;
import com.lorvino.pkt.ajax.CancelTouchPricePaket;
import com.lorvino.pkt.ajax.CreateTouchPriceCondPaket;
import com.lorvino.pkt.js.JsAmendOrderPricePacker;
import com.lorvino.pkt.js.JsAmendOrderQuantityPacker;
import com.lorvino.pkt.js.JsBasePacket;
import com.lorvino.pkt.js.JsCancelOrderPacker;
import com.lorvino.pkt.js.JsCancelPreOrderPacker;
import com.lorvino.pkt.js.JsGetDealRecordsPacker;
import com.lorvino.pkt.js.JsGetOrdersPacker;
import com.lorvino.pkt.js.JsGetPreOrdersPacker;
import com.lorvino.pkt.js.JsGetWorkingOrdersPacker;
import com.lorvino.pkt.js.JsNewOrderPacker;
import com.lorvino.pkt.mqtt.request.FuturesAmendOrderPricePacket;
import com.lorvino.pkt.mqtt.request.FuturesAmendOrderQuantityPacket;
import com.lorvino.pkt.mqtt.request.FuturesCancelOrderPacket;
import com.lorvino.pkt.mqtt.request.FuturesGetDealRecordsPacket;
import com.lorvino.pkt.mqtt.request.FuturesGetOrdersPacket;
import com.lorvino.pkt.mqtt.request.FuturesGetWorkingOrdersPacket;
import com.lorvino.pkt.mqtt.request.FuturesNewOrderPacket;
import com.lorvino.pkt.mqtt.request.GetFuturesOptionInventoryPacket;
import com.lorvino.pkt.mqtt.request.GetRiskMarketAnalysisPacket;
import com.lorvino.pkt.mqtt.request.GetRiskProfitAndLossPacket;
import com.lorvino.pkt.mqtt.request.GetRiskUpDownPacket;
import com.lorvino.pkt.mqtt.request.OutBoardAmendOrderQuantityPacket;
import com.lorvino.pkt.mqtt.request.OutBoardCancelOrderPacket;
import com.lorvino.pkt.mqtt.request.OutBoardNewOrderPacket;
import com.lorvino.pkt.mqtt.request.RequestBasePacket;
import com.lorvino.pkt.mqtt.request.RestockingOrderRecordPacket;
import com.lorvino.pkt.mqtt.request.RestockingTouchRecordPacket;
import com.lorvino.pkt.mqtt.request.StockAmendOrderPricePacket;
import com.lorvino.pkt.mqtt.request.StockAmendOrderQuantityPacket;
import com.lorvino.pkt.mqtt.request.StockCancelOrderPacket;
import com.lorvino.pkt.mqtt.request.StockCancelPreOrderPacket;
import com.lorvino.pkt.mqtt.request.StockGetDealRecordsPacket;
import com.lorvino.pkt.mqtt.request.StockGetOrdersPacket;
import com.lorvino.pkt.mqtt.request.StockNewOrderPacket;
import com.lorvino.pkt.mqtt.request.body.FuturesAmendOrderPrice;
import com.lorvino.pkt.mqtt.request.body.FuturesAmendOrderQuantity;
import com.lorvino.pkt.mqtt.request.body.FuturesCancelOrder;
import com.lorvino.pkt.mqtt.request.body.FuturesGetOrders;
import com.lorvino.pkt.mqtt.request.body.FuturesGetWorkingOrders;
import com.lorvino.pkt.mqtt.request.body.FuturesNewOrder;
import com.lorvino.pkt.mqtt.request.body.OutBoardAmendOrderQuantityOrder;
import com.lorvino.pkt.mqtt.request.body.OutBoardCancelOrder;
import com.lorvino.pkt.mqtt.request.body.OutBoardNewOrder;
import com.lorvino.pkt.mqtt.request.body.StockAmendOrderPrice;
import com.lorvino.pkt.mqtt.request.body.StockAmendOrderQuantity;
import com.lorvino.pkt.mqtt.request.body.StockCancelOrder;
import com.lorvino.pkt.mqtt.request.body.StockCancelPreOrder;
import com.lorvino.pkt.mqtt.request.body.StockGetDealRecords;
import com.lorvino.pkt.mqtt.request.body.StockGetOrders;
import com.lorvino.pkt.mqtt.request.body.StockNewOrder;
import com.lorvino.pkt.mqtt.request.header.FuturesAmendOrderPriceRequestHeader;
import com.lorvino.pkt.mqtt.request.header.FuturesAmendOrderQuantityRequestHeader;
import com.lorvino.pkt.mqtt.request.header.FuturesCancelOrderRequestHeader;
import com.lorvino.pkt.mqtt.request.header.OutBoardAmendQuantityRequestHeader;
import com.lorvino.pkt.mqtt.request.header.OutBoardCancelOrderRequestHeader;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;
import com.lorvino.pkt.mqtt.request.header.StockAmendOrderPriceRequestHeader;
import com.lorvino.pkt.mqtt.request.header.StockAmendOrderQuantityRequestHeader;
import com.lorvino.pkt.mqtt.request.header.StockCancelOrderRequestHeader;
import com.lorvino.pkt.mqtt.request.header.StockCancelPreOrderRequestHeader;
import com.lorvino.pkt.mqtt.response.FuturesOptionInventoryPacket;
import com.lorvino.pkt.mqtt.response.InventoryData;
import com.lorvino.pkt.mqtt.response.OrderUpdateByAccountPacket;
import com.lorvino.pkt.mqtt.response.OrderUpdateData;
import com.lorvino.pkt.mqtt.response.OrderUpdatePacket;
import com.lorvino.pkt.mqtt.response.ResponseBasePacket;
import com.lorvino.pkt.mqtt.response.RiskMarketAnalysisUpdatePacket;
import com.lorvino.pkt.mqtt.response.RiskProfitAndLossUpdatePacket;
import com.lorvino.pkt.mqtt.response.RiskUpDownUpdatePacket;
import com.lorvino.pkt.mqtt.response.ServiceResponseData;
import com.lorvino.pkt.mqtt.response.StockCancelPreOrderUpdatePacket;
import com.lorvino.pkt.mqtt.response.TouchPriceData;
import com.lorvino.pkt.mqtt.response.TouchPriceUpdatePacket;
import com.lorvino.util.ChangeType;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.MasterApplication;
import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseEventBus, whose getEventBus() carries every Event_* posted here. State lives in
 * concurrent maps plus plain fields for report times and states; no method in this class takes a
 * lock, so those plain fields are read and written without synchronisation.
 */
public class TradingReportManager extends BaseEventBus {

    /**
     * Holds the accounts of one market group in a sorted map from full account string to its
     * handler, together with the account currently chosen as the group's first (default) account.
     */
    class AccountGroup {
        String firstAccount;
        /**
         * Keys sort in natural String order, so getAccountNames and firstKey follow that order.
         * The values are the same handler objects that accountHandlers holds, shared rather than
         * copied.
         */
        ConcurrentSkipListMap<String, TradeRecords> accounts;

        /**
         * The map must not be empty: firstKey throws NoSuchElementException on an empty skip-list
         * map, and setAccounts only builds a group when it has at least one entry. setAccounts
         * runs before setFirstAccount because setFirstAccount only accepts keys already present in
         * the map.
         */
        AccountGroup(ConcurrentSkipListMap<String, TradeRecords> accounts) {
            setAccounts(accounts);
            setFirstAccount(accounts.firstKey());
        }

        /**
         * Returns a new list of the keys in sorted order, so callers may loop over it while the
         * group map changes underneath.
         */
        ArrayList<String> getAccountNames() {
            ArrayList<String> names = new ArrayList<>();
            names.addAll(accounts.keySet());
            return names;
        }

        /**
         * Resolves a partial account by containment. The loop replaces account with any key
         * containing the current value, so after the first hit a later key must contain that whole
         * key to take over. Example: keys F0181111111 and F0182222222 with input 2222222 give
         * F0182222222, and an exact key matches itself. Returns null when no key contains the
         * input; a null input throws from contains.
         */
        TradeRecords findAccount(String account) {
            for (String candidate : accounts.keySet()) {
                if (candidate.contains(account)) {
                    account = candidate;
                }
            }
            return accounts.get(account);
        }

        String getFirstAccount() {
            return firstAccount;
        }

        void setAccounts(ConcurrentSkipListMap<String, TradeRecords> accounts) {
            this.accounts = accounts;
        }

        /**
         * A name that is not a key of this group is ignored, so an unknown selection leaves the
         * previous first account in place.
         */
        void setFirstAccount(String firstAccount) {
            if (accounts.containsKey(firstAccount)) {
                this.firstAccount = firstAccount;
            }
        }

    }

    /**
     * Outcome of signRequest. Every string starts empty rather than null, so callers can read any
     * field on any path; errorCode and errorMessage are only filled on failure when the signer's
     * reply carried a description.
     */
    class SignResult {
        boolean success = false;
        String pkcs1Signature = "";
        String base64Data = "";
        String signCode = "";
        String signedText = "";
        String errorMessage = "";
        String errorCode = "";
    }

    /**
     * Tracks the restocking cycle of order and touch reports: PENDING until a reload reply
     * arrives, AGAIN when a live update came in while still pending so one more reload is needed,
     * and SUCCESS once a reload has been applied and live updates only raise the pending time.
     */
    public enum ReportState {
        PENDING,
        AGAIN,
        SUCCESS,
    }

    /**
     * Maps the rebuild_action code of update packets: 0 appends, 1 clears the cached reports and
     * then applies the packet, 2 clears them and requests a full reload instead of applying the
     * packet.
     */
    public enum RebuildAction {
        APPEND("0"),
        CLEAR_APPEND("1"),
        CLEAR_RELOAD("2");

        /**
         * The code argument is not stored; parse is the only mapping from wire codes to constants.
         */
        RebuildAction(String code) {
        }

        /**
         * Anything other than "1" or "2", including null or an empty string, yields APPEND, so an
         * unknown code never clears data. Example: parse("2") gives CLEAR_RELOAD and parse("9")
         * gives APPEND.
         */
        public static RebuildAction parse(String code) {
            RebuildAction action = APPEND;
            if ("1".equals(code)) {
                action = CLEAR_APPEND;
            } else if ("2".equals(code)) {
                action = CLEAR_RELOAD;
            }
            return action;
        }
    }

    /**
     * Waiters for JS requests keyed by module code. handle* methods register a callback, the
     * respond* methods and onStockCancelPreOrderUpdate complete it, and the timeout set in the
     * constructor answers when nothing arrives.
     */
    private ResponseWaiter<JSONObject> requestCache;
    /**
     * One group per market. Only setAccounts writes to this map, and it fills the Stock, Futures
     * and OutBoardFutures keys; findAccountHandler redirects Option and OutBoardOption lookups to
     * the two futures groups.
     */
    private ConcurrentHashMap<SymbolCache.MarketType, AccountGroup> accountGroups;
    /**
     * Every handler created so far, keyed by full account string. clearAll empties the groups but
     * not this map, so an account added again later gets back its earlier handler from
     * getOrCreateAccount.
     */
    private ConcurrentHashMap<String, TradeRecords> accountHandlers;
    /**
     * Time of the newest deal merged for display by getMergedDeals; countDeals only counts orders
     * newer than this value.
     */
    private long syncTime = 0;
    /**
     * Highest system time seen since the last reload succeeded; it becomes orderReportTime only
     * when resumeReports copies it over.
     */
    private String pendingOrderTime;
    /**
     * System time sent with restocking requests by refreshReports; an empty value asks for every
     * report.
     */
    private String orderReportTime;
    /**
     * Starts PENDING so that live updates arriving before the first reload reply switch it to
     * AGAIN.
     */
    private ReportState orderState;
    /**
     * Touch-report counterparts of the order time and state fields, updated by the same rules.
     */
    private String pendingTouchTime = "";
    private String touchReportTime = "";
    private ReportState touchState = ReportState.PENDING;

    public TradingReportManager() {
        super();
        pendingOrderTime = "";
        orderReportTime = "";
        orderState = ReportState.PENDING;
        // 30 * 1000 = 30000 milliseconds before a registered waiter's onTimeout runs.
        requestCache = new ResponseWaiter<>(30 * 1000);
        accountGroups = new ConcurrentHashMap<>();
        accountHandlers = new ConcurrentHashMap<>();
    }

    /**
     * An empty time asks the server for every order report rather than those after a given time.
     */
    private void reloadOrderReports() {
        sendOrderReportRequests("");
    }

    /**
     * Sends one restocking order request per account of every group except Stock and Index, using
     * the full account string. The replies arrive as RESTOCKING_ORDER_UPDATE packets through
     * onResponse and are applied by onOrderUpdate, which also advances the order state.
     */
    private void sendOrderReportRequests(String orderReportLastUpdateTime) {
        for (Map.Entry<SymbolCache.MarketType, AccountGroup> data : accountGroups.entrySet()) {
            // Stock and Index groups are skipped, so reloads only cover the futures and out-board
            // groups that setAccounts builds.
            if (data.getKey() == SymbolCache.MarketType.Stock || data.getKey() == SymbolCache.MarketType.Index) {
                continue;
            }
            for (String account : data.getValue().getAccountNames()) {
                // The login module is read inside the loop, so each request carries the id,
                // channel and version current when it is built.
                LoginManager loginManager = BaseApplication.getInstance().getModule(LoginManager.class);
                RestockingOrderRecordPacket req = new RestockingOrderRecordPacket();
                req.m_UserID = loginManager.getIdno();
                req.m_Channel = loginManager.getChannelId();
                req.m_Account = account;
                req.m_AppVersion = BaseApplication.getInstance().getAppVersion();
                req.m_OrderReportLastUpdateTime = orderReportLastUpdateTime;

                sendMqttRequest(req);
            }
        }
    }

    /**
     * Full touch reload from an empty time, answered as RESTOCKING_TOUCH_PRICE_UPDATE packets.
     */
    private void reloadTouchReports() {
        sendTouchReportRequests("");
    }

    /**
     * Same loop as the order version, but the account is reduced by toFuturesCustId to its last
     * seven characters, e.g. F0181234567 becomes 1234567, before it is sent.
     */
    private void sendTouchReportRequests(String touchReportLastUpdateTime) {
        for (Map.Entry<SymbolCache.MarketType, AccountGroup> data : accountGroups.entrySet()) {
            if (data.getKey() == SymbolCache.MarketType.Stock || data.getKey() == SymbolCache.MarketType.Index) {
                continue;
            }
            for (String account : data.getValue().getAccountNames()) {
                LoginManager loginManager = BaseApplication.getInstance().getModule(LoginManager.class);
                RestockingTouchRecordPacket req = new RestockingTouchRecordPacket();
                req.m_UserID = loginManager.getIdno();
                req.m_Channel = loginManager.getChannelId();
                req.m_Account = toFuturesCustId(account);
                req.m_AppVersion = BaseApplication.getInstance().getAppVersion();
                req.m_TouchReportLastUpdateTime = touchReportLastUpdateTime;

                sendMqttRequest(req);
            }
        }
    }

    private String getOrderReportTime() {
        return orderReportTime;
    }

    private String getTouchReportTime() {
        return touchReportTime;
    }

    private void setOrderState(ReportState state) {
        orderState = state;
    }

    private void setTouchState(ReportState state) {
        touchState = state;
    }

    /**
     * Builds a Signature holding idno, the current time in milliseconds as sequence number and the
     * text, serialises it with Gson and passes the JSON to the application's certificate utility.
     * A reply code of 0000 marks success and fills the signature, base64 data and sign code; any
     * other code keeps success false and copies desc and the code. A null reply or a missing field
     * is printed and leaves the empty defaults, so callers see a failure with empty text and use
     * their own default message.
     */
    private SignResult signRequest(String idno, String text) {
        SignResult signResult = new SignResult();

        Signature signature = new Signature();
        signature.idno = idno;
        signature.seqno = String.valueOf(new Date().getTime());
        signature.tosign = text;

        BaseApplication application = BaseApplication.getInstance();
        MasterApplication masterApp = (MasterApplication) application;
        JSONObject jsonObject = masterApp.getTwcaCertUtil().sign(new Gson().toJson(signature, Signature.class));

        // Stays empty when the reply has no code or is null, which sends control to the failure
        // branch.
        String resultCode = "";
        try {
            resultCode = jsonObject.getString("code");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 成功簽署
        if (resultCode.equals("0000")) {
            // All three fields are read before any is stored, so if one getString throws, success
            // stays false and no result field is set even though the code was 0000.
            try {
                String p7sSignature = jsonObject.getString("signed");
                String base64Data = jsonObject.getString("base64");
                String signCode = jsonObject.getString("sn");

                signResult.pkcs1Signature = p7sSignature;
                signResult.base64Data = base64Data;
                signResult.signCode = signCode;
                // The exact input text is kept so createTouchPriceCond and sendTransfer can send
                // the plain text next to its signature.
                signResult.signedText = text;

                signResult.success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // 未成功簽署
            try {
                String desc = jsonObject.getString("desc");
                signResult.errorMessage = desc;
                signResult.errorCode = resultCode;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return signResult;
    }

    /**
     * Sends the count of order records newer than syncTime to the JS layer as a DealReportUpdate
     * whose count is a string, e.g. {"count":"3"}. It runs after order update packets so the badge
     * follows incoming data; any failure while building or sending is printed and ignored.
     */
    private void notifyDealReportCount() {
        int count = countDeals();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("count", String.valueOf(count));

            BaseApplication application = BaseApplication.getInstance();
            JsMessageHandler jsHandler = ((MasterApplication) application).getEventHandler();
            jsHandler.sendWithParams(JsMessageHandler.JsAction.DealReportUpdate, jsonObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances the pending time only after a reload has succeeded; while PENDING it switches to
     * AGAIN so the next reload reply sends one more request, and in AGAIN it does nothing.
     * Example: in SUCCESS with pending "100", a sysTime of "120" gives "120" and a sysTime of "90"
     * keeps "100".
     */
    private void updateOrderReportTime(final String sysTime) {
        switch (orderState) {
            case SUCCESS:
                pendingOrderTime = laterTime(pendingOrderTime, sysTime);
                break;
            case PENDING:
                setOrderState(ReportState.AGAIN);
                break;
            default:
                break;
        }
    }

    /**
     * Same state rules as updateOrderReportTime, applied to touchState and pendingTouchTime.
     */
    private void updateTouchReportTime(final String sysTime) {
        switch (touchState) {
            case SUCCESS:
                pendingTouchTime = laterTime(pendingTouchTime, sysTime);
                break;
            case PENDING:
                setTouchState(ReportState.AGAIN);
                break;
            default:
                break;
        }
    }

    /**
     * Used when an order packet asks for a rebuild. It tells the JS layer to reset its deal count,
     * returns orderState to PENDING with empty times so the next reload starts from nothing,
     * clears the orders of every known handler and posts one CLEAR event naming all non-empty
     * account ids.
     */
    private void resetOrderReport() {
        JsMessageHandler jsHandler = ((MasterApplication) BaseApplication.getInstance()).getEventHandler();
        jsHandler.send(JsMessageHandler.JsAction.ResetDealReportCount);

        setOrderState(ReportState.PENDING);
        orderReportTime = "";
        pendingOrderTime = "";

        // A set so each account appears once in the event; map keys are already unique, so the
        // check below mainly keeps empty ids out.
        Set<String> updatedAccounts = new HashSet<>();
        for (Map.Entry<String, TradeRecords> entry : accountHandlers.entrySet()) {
            TradeRecords account = entry.getValue();
            String accountId = entry.getKey();
            if (account != null) {
                account.clearOrders();
            }
            if (!TextUtils.isEmpty(accountId)) {
                updatedAccounts.add(accountId);
            }
        }

        // The packet type tells listeners that the order reports were cleared, as opposed to touch
        // prices.
        getEventBus().post(new Event_AccountReportUpdate(new ArrayList<>(updatedAccounts), TradeDispatcher.PacketType.RESTOCKING_ORDER_UPDATE, ChangeType.CLEAR));
    }

    /**
     * Full reset used by clearAll: all four report times are emptied and every handler's reset()
     * runs, then one CLEAR event names every account. Only orderState returns to PENDING;
     * touchState keeps its value.
     */
    private void resetAllReports() {
        setOrderState(ReportState.PENDING);
        touchReportTime = "";
        pendingTouchTime = "";
        pendingOrderTime = "";
        orderReportTime = "";

        Set<String> updatedAccounts = new HashSet<>();
        for (Map.Entry<String, TradeRecords> entry : accountHandlers.entrySet()) {
            TradeRecords account = entry.getValue();
            String accountId = entry.getKey();
            if (account != null) {
                account.reset();
            }

            if (!TextUtils.isEmpty(accountId)) {
                updatedAccounts.add(accountId);
            }
        }
        // Posted with PacketType.Non, as orders and touch prices are cleared together here.
        getEventBus().post(new Event_AccountReportUpdate(new ArrayList<>(updatedAccounts), TradeDispatcher.PacketType.Non, ChangeType.CLEAR));
    }

    /**
     * Clears cached touch prices in every handler and empties both touch times, then posts a CLEAR
     * event for RESTOCKING_TOUCH_PRICE_UPDATE. touchState is left as it was.
     */
    private void resetTouchReports() {
        touchReportTime = "";
        pendingTouchTime = "";
        Set<String> updatedAccounts = new HashSet<>();
        for (Map.Entry<String, TradeRecords> entry : accountHandlers.entrySet()) {
            TradeRecords account = entry.getValue();
            String accountId = entry.getKey();
            if (account != null) {
                account.clearTouchCaches();
            }

            if (!TextUtils.isEmpty(accountId)) {
                updatedAccounts.add(accountId);
            }
        }
        getEventBus().post(new Event_AccountReportUpdate(new ArrayList<>(updatedAccounts), TradeDispatcher.PacketType.RESTOCKING_TOUCH_PRICE_UPDATE, ChangeType.CLEAR));
    }

    /**
     * Returns whichever of two decimal time strings is numerically larger, treating an empty one
     * as absent. Examples: ("", "5") gives "5"; ("10", "9") gives "10"; equal values give timeA.
     * If both are empty, or either fails Long.valueOf, the result is empty, which callers then
     * treat as no time at all.
     */
    private String laterTime(String timeA, String timeB) {
        if (TextUtils.isEmpty(timeA) && !TextUtils.isEmpty(timeB)) {
            return timeB;
        }

        if (!TextUtils.isEmpty(timeA) && TextUtils.isEmpty(timeB)) {
            return timeA;
        }

        if (!TextUtils.isEmpty(timeA) && !TextUtils.isEmpty(timeB)) {
            try {
                Long long1 = Long.valueOf(timeA);
                Long long2 = Long.valueOf(timeB);
                // Compared as numbers, so "10" wins over "9" although it sorts lower as a string.
                if (long1.compareTo(long2) >= 0) {
                    return timeA;
                } else {
                    return timeB;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Turns an inventory reply into an Event_InventoryUpdate: the contract resolves to a quote
     * from the dispatcher's subscription for its market, the short account in the reply widens to
     * the full futures account, and up to two inventory entries are passed on. Nothing is posted
     * when the body is missing or no quote is found.
     */
    private void onFuturesOptionInventory(FuturesOptionInventoryPacket packet) {
        if (packet.serviceResponse == null || packet.serviceResponse.body == null) {
            return;
        }

        SymbolQuote quote = null;
        SymbolCache.MarketType marketType = SymbolCache.MarketType.fromCode(packet.serviceResponse.body.market);
        String account = packet.serviceResponse.body.account;
        String prodId = packet.serviceResponse.body.prodId;
        String price = packet.serviceResponse.body.strikePrice;
        String month = packet.serviceResponse.body.settleMth;
        String cp = packet.serviceResponse.body.cp;

        switch (marketType) {
            case Futures:
                if (!TextUtils.isEmpty(prodId) && !TextUtils.isEmpty(month)) {
                    quote = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(marketType).getSymbol(prodId, month);
                }

                // Takes the first futures account containing the reply's account, e.g. 1234567
                // becomes F0181234567; with no match the short form is posted.
                for (String futuresAccount : getFuturesAccounts()) {
                    if (futuresAccount.contains(account)) {
                        account = futuresAccount;
                        break;
                    }
                }
                break;
            case Option:
                if (!TextUtils.isEmpty(prodId) && !TextUtils.isEmpty(price) && !TextUtils.isEmpty(month) && !TextUtils.isEmpty(cp)) {
                    // Normalises the strike before the lookup: commas are removed and trailing
                    // zeros stripped, e.g. "18,500.00" becomes "18500" and "0.50" becomes "0.5".
                    // toPlainString avoids the exponent form 1.85E+4 that stripTrailingZeros
                    // yields for 18500. A non-numeric strike throws NumberFormatException from
                    // BigDecimal here.
                    price = price.replace(",", "");
                    BigDecimal d = new BigDecimal(price);
                    price = d.stripTrailingZeros().toPlainString();
                    quote = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(marketType).getSymbol(prodId, price, cp, month);
                }

                // Option accounts are matched against the Futures group, which
                // getFuturesAccountsForOption reads.
                for (String futuresAccount : getFuturesAccountsForOption()) {
                    if (futuresAccount.contains(account)) {
                        account = futuresAccount;
                        break;
                    }
                }
                break;
            default:
                break;
        }

        // In the map's iteration order, d1 receives the first entry and d2 each later one in turn,
        // so d2 ends as the last entry: with one entry d2 stays null, and with three or more the
        // middle ones are dropped.
        InventoryData d1 = null, d2 = null;
        for (Map.Entry<String, InventoryData> entry : packet.serviceResponse.body.map.entrySet()) {
            if (d1 == null) {
                d1 = entry.getValue();
            } else {
                d2 = entry.getValue();
            }
        }

        // Only contracts that resolved to a quote are reported; otherwise the packet is dropped
        // without an event.
        if (quote != null) {
            getEventBus().post(new Event_InventoryUpdate(quote, account, packet.serviceResponse.body.dataTime, d1, d2));
        }
    }

    /**
     * Returns the handler for an account, creating one of the class that matches its market:
     * Futures and Option get AccountOrderReportCache, Stock gets NoOpWorkOrderBook, the out-board
     * markets get RestockingOrderStore, and any other market an inline handler that does nothing.
     * Because the map is keyed by account only, an existing handler is returned whatever market is
     * passed.
     */
    private TradeRecords getOrCreateAccount(SymbolCache.MarketType marketType, String accountNumber) {
        TradeRecords account = accountHandlers.get(accountNumber);
        if (account == null) {
            switch (marketType) {
                case Futures:
                case Option:
                    account = new AccountOrderReportCache(accountNumber);
                    break;
                case Stock:
                    account = new NoOpWorkOrderBook(accountNumber);
                    break;
                case OutBoardFutures:
                case OutBoardOption:
                    account = new RestockingOrderStore(accountNumber);
                    break;
                default:
                    // Inline fallback: its queries return null or 0 and its commands do nothing,
                    // so callers of its collection getters must cope with null.
                    account = new TradeRecords(accountNumber) {
                        @Override
                        public void reset() {

                        }

                        @Override
                        public Collection<OrderRecord> getSortedOrders(SymbolQuote quote, boolean settled) {
                            return null;
                        }

                        @Override
                        public Collection<OrderRecord> getOrdersByAccountSide(SymbolQuote quote, OrderForm.OrderSide side) {
                            return null;
                        }

                        @Override
                        public Collection<OrderRecord> getWorkingOrders() {
                            return null;
                        }

                        @Override
                        public Collection<OrderRecord> getOrdersBySymbol(SymbolQuote quote, OrderForm.OrderSide side, String symbol) {
                            return null;
                        }

                        @Override
                        public Collection<Deal> getDealsBySession(boolean regularOnly) {
                            return null;
                        }

                        @Override
                        public Collection<Deal> getReportableDeals() {
                            return null;
                        }

                        @Override
                        public Collection<OrderRecord> getOrdersBySession(boolean regularOnly) {
                            return null;
                        }

                        @Override
                        public Collection<TouchPrice> getTouchPricesByType(SymbolCache.MarketType any) {
                            return null;
                        }

                        @Override
                        public Collection<TouchPrice> getTouchPricesByAccount(SymbolQuote quote) {
                            return null;
                        }

                        @Override
                        void commitPendingTime() {

                        }

                        @Override
                        void resendLastRequest() {

                        }

                        @Override
                        public void clearOrders() {

                        }

                        @Override
                        void applyOrderBatch(TradeDispatcher.PacketType dataType, RebuildAction action, LinkedTreeMap<String, OrderUpdateData> changes) {

                        }

                        @Override
                        public void clearTouchCaches() {

                        }

                        @Override
                        public Collection<TouchPrice> getTouchPricesBySide(SymbolQuote quote, OrderForm.OrderSide side) {
                            return null;
                        }

                        @Override
                        public Collection<TouchPrice> getTouchPricesBySymbol(SymbolQuote quote, OrderForm.OrderSide side, String symbol) {
                            return null;
                        }

                        @Override
                        public long getAccountAmount(SymbolQuote quote, OrderForm.OrderSide side, String filledAmount) {
                            return 0;
                        }

                        @Override
                        public long getAccountTotal(SymbolQuote quote, OrderForm.OrderSide side) {
                            return 0;
                        }

                        @Override
                        public long getTouchAmount(SymbolQuote quote, OrderForm.OrderSide side, String totalAmount) {
                            return 0;
                        }

                        @Override
                        public long getTouchTotal(SymbolQuote quote, OrderForm.OrderSide side) {
                            return 0;
                        }

                        @Override
                        int countNewerOrders(long syncTime) {
                            return 0;
                        }

                        @Override
                        public String getOrderStatus(String appendix) {
                            return null;
                        }
                    };
                    break;
            }

            // putIfAbsent keeps whichever handler reached the map first, so two threads creating
            // the same account share one instance and the other new object is dropped.
            TradeRecords temp = accountHandlers.putIfAbsent(accountNumber, account);
            if (temp != null) {
                account = temp;
            }
        }
        return account;
    }

    /**
     * Applies a per-account batch: the branch prefix picks the account family (G018 out-board,
     * F018 futures, anything else ignored), the customer id widens to the full account, and the
     * handler applies the batch together with the packet's rebuild action. The deal count is
     * pushed to JS afterwards whether or not a handler was found.
     */
    private void onOrderUpdateByAccount(OrderUpdateByAccountPacket packet) {
        if (packet != null && packet.reqh != null) {
            if (!TextUtils.isEmpty(packet.reqh.branch_id) && !TextUtils.isEmpty(packet.reqh.cust_id)) {
                TradeRecords account = null;
                try {
                    // Any exception during the lookup leaves account null, so the batch is skipped
                    // instead of ending the handler.
                    if (packet.reqh.branch_id.startsWith("G018")) {
                        account = accountHandlers.get(findOutBoardAccount(packet.reqh.cust_id));
                    } else if (packet.reqh.branch_id.startsWith("F018")) {
                        account = accountHandlers.get(findFuturesAccount(packet.reqh.cust_id));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (account != null) {
                    // Unlike onOrderUpdate, the rebuild action is not acted on here but handed to
                    // the handler along with the orders.
                    RebuildAction action = RebuildAction.parse(packet.body.rebuild_action);
                    account.applyOrderBatch(packet.getDataType(), action, packet.body.orders);
                }
            }
        }
        // Runs for every by-account packet, including null or ignored ones, so the JS count is
        // refreshed each time.
        notifyDealReportCount();
    }

    /**
     * Handles both live ORDER_UPDATE packets and RESTOCKING_ORDER_UPDATE reload replies. A rebuild
     * code first clears every order report; code 2 then requests a full reload and ignores the
     * packet's orders. Otherwise each order is routed by its fields to the stock, futures or
     * option handler and the newest system time is tracked; reload replies then advance the state
     * and post a REFRESH event naming the touched accounts.
     */
    private void onOrderUpdate(OrderUpdatePacket packet) {
        if (packet != null && packet.serviceResponse != null && packet.serviceResponse.body != null) {
            RebuildAction action = RebuildAction.parse(packet.serviceResponse.body.rebuild_action);
            if (action != RebuildAction.APPEND) {
                resetOrderReport();
                if (action == RebuildAction.CLEAR_RELOAD) {
                    reloadOrderReports();
                    return;
                }
            }

            LinkedTreeMap<String, OrderUpdateData> orderMap = packet.serviceResponse.body.orders;
            String latestReportTime = "";
            Set<String> updatedAccounts = new HashSet<>();

            if (orderMap != null) {
                for (Map.Entry<String, OrderUpdateData> entry : orderMap.entrySet()) {
                    OrderUpdateData orderUpdate = entry.getValue();

                    if (orderUpdate != null) {
                        String account = orderUpdate.getAccount();
                        // Tracked before the account check, so orders without an account still
                        // advance the report time.
                        latestReportTime = laterTime(latestReportTime, orderUpdate.getSysTime());
                        if (TextUtils.isEmpty(account)) {
                            continue;
                        }

                        // An empty contract month marks a stock order; stock orders are only added
                        // to updatedAccounts and not passed to a handler.
                        if (TextUtils.isEmpty(orderUpdate.getMonth())) {
                            // Stock
                            NoOpWorkOrderBook accountHandler = findAccountHandler(SymbolCache.MarketType.Stock, account);
                            if (accountHandler != null) {
                                updatedAccounts.add(accountHandler.getAccount());
                            }
                        } else {
                            // Option v.s. Futures
                            SymbolQuote.OptionType optionType = SymbolQuote.OptionType.fromCode(orderUpdate.getCP());
                            // fromCode returns null for an unrecognised CP code, which marks a
                            // futures order; a recognised code takes the option path, which
                            // findAccountHandler resolves through the same Futures group.
                            if (optionType == null) {
                                // Futures
                                AccountOrderReportCache accountHandler = findAccountHandler(SymbolCache.MarketType.Futures, account);
                                if (accountHandler != null) {
                                    updatedAccounts.add(accountHandler.getAccount());
                                    accountHandler.handleOrderUpdate(packet.getDataType(), orderUpdate);
                                }

                            } else {
                                // Option
                                AccountOrderReportCache accountHandler = findAccountHandler(SymbolCache.MarketType.Option, account);
                                if (accountHandler != null) {
                                    updatedAccounts.add(accountHandler.getAccount());
                                    accountHandler.handleOrderUpdate(packet.getDataType(), orderUpdate);
                                }
                            }
                        }
                    }
                }
                // Only reload replies change the state. In AGAIN a live update arrived during the
                // reload, so another restocking request asks for reports from the newest time in
                // this reply before the state becomes SUCCESS.
                if (packet.getDataType() == TradeDispatcher.PacketType.RESTOCKING_ORDER_UPDATE) {
                    if (orderState == ReportState.AGAIN) {
                        sendOrderReportRequests(latestReportTime);
                    }
                    setOrderState(ReportState.SUCCESS);
                    getEventBus().post(new Event_AccountReportUpdate(new ArrayList<>(updatedAccounts), TradeDispatcher.PacketType.RESTOCKING_ORDER_UPDATE, ChangeType.REFRESH));
                }
                // Runs after the state change, so for a reload reply the state is already SUCCESS
                // and the reply's newest time becomes the pending time. Example: PENDING, then a
                // live update sets AGAIN; a reload reply with newest "100" resends from "100",
                // sets SUCCESS, and pending becomes "100".
                updateOrderReportTime(latestReportTime);
            }
        }
        // Skipped only by the early return on a full reload; null packets still push the count.
        notifyDealReportCount();
    }

    /**
     * Builds the pipe-delimited text signed for a touch-price condition, with a leading and
     * trailing pipe. Field order is fixed: last seven characters of the account, day-trading code,
     * the quote's code (with any weekly number appended), its suffix, quantity, price or 0, side,
     * order type, strategy, two option fields, time in force, then fixed markers around the remote
     * IP and idno.
     */
    private String buildOrderCheckText(OrderForm orderForm) {

        SymbolQuote account = orderForm.getSymbol();
        BaseApplication application = BaseApplication.getInstance();
        LoginManager loginManager = application.getModule(LoginManager.class);

        String idno = loginManager.getIdno();
        String branchId = loginManager.getRemoteIP();
        // Keeps the last seven characters, e.g. F0181234567 gives 1234567; an account shorter than
        // seven characters throws StringIndexOutOfBoundsException.
        String contractString = orderForm.getAccount().substring(orderForm.getAccount().length() - 7);
        String prodId = account.getSuffix();
        String month = account.getCode();

        String prodId2 = "";

        // checkIfContractMonthIsMonthlyOrWeekly
        if (prodId.indexOf("W") > 0) {
            // A W after the first character splits the suffix into a base and a numeric part.
            // Example: suffix 202406W2 with code TXO gives suffix 202406 and code TX2, while any
            // other code just gets 2 appended. A non-numeric or missing part after W throws before
            // either variable changes, so both keep their values.
            try {
                String parts[] = prodId.split("W");
                Integer.parseInt(parts[1]); // checkIfContractCodeAsDigits
                prodId2 = parts[1];
                prodId = parts[0];

                if ("TXO".equals(month)) {
                    month = "TX" + prodId2;
                } else {
                    month = month + prodId2;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        List args = new ArrayList();
        args.add(contractString);
        args.add(orderForm.getDayTrading().getCode());
        args.add(month);
        args.add(prodId);
        args.add(String.valueOf(orderForm.getOrderQuantity()));

        // Anything other than a limit order signs a price of 0.
        if (orderForm.getOrderType() == OrderForm.OrderType.LIMIT) {
            args.add(orderForm.getPrice());
        } else {
            args.add("0");
        }
        args.add(orderForm.getSide().getCode());
        args.add(String.valueOf(orderForm.getOrderType().getCodeOne()));
        args.add(String.valueOf(orderForm.getStrategy().getCode()));

        // Futures sign the fixed placeholders 0 and N and options their two sub-codes; other
        // markets add nothing here, which moves every later field one or two places forward.
        switch (account.getMarket()) {
            case Futures:
                args.add("0");
                args.add("N");
                break;
            case Option:
                args.add(account.getSubcode1());
                args.add(account.getSubcode2());
                break;
            default:
                break;
        }

        args.add(String.valueOf(orderForm.getTimeInForce().getValue()));

        // Fixed markers surround branchId, which holds the remote IP from LoginManager, and idno;
        // their order is part of the signed text.
        args.add("b");
        args.add(branchId);
        args.add("ignoreParameter");
        args.add(idno);
        args.add("NO");

        return "|" + CommonUtils.join(args, "|") + "|";
    }

    /**
     * Builds the pipe-delimited text signed before a touch price is cancelled: date as yyyyMMdd,
     * the touch price's key, its account, idno, the seven-character customer id, remote IP and
     * time as HHmmss. Both date and time come from the same Date object.
     */
    private String buildTransferSignText(TouchPrice touchPrice) {

        BaseApplication application = BaseApplication.getInstance();
        LoginManager loginManager = application.getModule(LoginManager.class);

        String idno = loginManager.getIdno();
        String remoteIP = loginManager.getRemoteIP();
        String account = touchPrice.getAccountNo();
        String branch = touchPrice.getKey();
        String custId = toFuturesCustId(touchPrice.getAccountNo());

        Date date = new Date();


        List args = new ArrayList();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        args.add(simpleDateFormat.format(date));
        args.add(branch);
        args.add(account);
        args.add(idno);
        args.add(custId);
        args.add(remoteIP);

        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HHmmss", Locale.ENGLISH);
        args.add(simpleDateFormat2.format(date));

        return "|" + CommonUtils.join(args, "|") + "|";
    }

    /**
     * Code 00-000 posts the body as a success; any other code posts the body together with the
     * server message. A packet without serviceResponse posts nothing.
     */
    private void onRiskMarketAnalysis(RiskMarketAnalysisUpdatePacket packet) {
        if (packet.serviceResponse != null && ("00-000").equals(packet.serviceResponse.code)) {
            getEventBus().post(new Event_RiskMarketAnalysisUpdate(packet.serviceResponse.body));
        } else if (packet.serviceResponse != null) {
            getEventBus().post(new Event_RiskMarketAnalysisUpdate(packet.serviceResponse.body, packet.serviceResponse.msg));
        }
    }

    /**
     * Same success and failure split as onRiskMarketAnalysis, for profit-and-loss data.
     */
    private void onRiskProfitAndLoss(RiskProfitAndLossUpdatePacket packet) {
        if (packet.serviceResponse != null && ("00-000").equals(packet.serviceResponse.code)) {
            getEventBus().post(new Event_RiskProfitAndLossUpdate(packet.serviceResponse.body));
        } else if (packet.serviceResponse != null) {
            getEventBus().post(new Event_RiskProfitAndLossUpdate(packet.serviceResponse.body, packet.serviceResponse.msg));
        }
    }

    /**
     * Same success and failure split as onRiskMarketAnalysis, for up/down risk data.
     */
    private void onRiskUpDown(RiskUpDownUpdatePacket packet) {
        if (packet.serviceResponse != null && ("00-000").equals(packet.serviceResponse.code)) {
            getEventBus().post(new Event_RiskUpDownUpdate(packet.serviceResponse.body));
        } else if (packet.serviceResponse != null) {
            getEventBus().post(new Event_RiskUpDownUpdate(packet.serviceResponse.body, packet.serviceResponse.msg));
        }
    }

    /**
     * Touch-price counterpart of onOrderUpdate: rebuild codes clear the touch caches, code 2
     * reloads instead of applying, and each entry is routed by contract month and CP code. Unlike
     * order updates, stock entries are looked up but neither applied nor counted, and no deal
     * count is sent to JS.
     */
    private void onTouchPriceUpdate(TouchPriceUpdatePacket packet) {
        if (packet != null && packet.serviceResponse != null && packet.serviceResponse.body != null) {
            RebuildAction action = RebuildAction.parse(packet.serviceResponse.body.rebuild_action);
            if (action != RebuildAction.APPEND) {
                resetTouchReports();
                if (action == RebuildAction.CLEAR_RELOAD) {
                    reloadTouchReports();
                    return;
                }
            }

            ArrayList<TouchPriceData> touchPriceDatas = packet.serviceResponse.body.dataList;
            String latestReportTime = "";
            Set<String> updatedAccounts = new HashSet<>();

            if (touchPriceDatas != null) {
                for (TouchPriceData touchData : touchPriceDatas) {

                    if (touchData != null) {
                        String account = touchData.actNo;
                        latestReportTime = laterTime(latestReportTime, touchData.sysTime);
                        if (TextUtils.isEmpty(account)) {
                            continue;
                        }

                        // An empty comym marks a stock entry.
                        if (TextUtils.isEmpty(touchData.comym)) {
                            // Stock: looked up only, no touch price handling
                            NoOpWorkOrderBook accountHandler = findAccountHandler(SymbolCache.MarketType.Stock, account);
                        } else {
                            // Option v.s. Futures
                            SymbolQuote.OptionType optionType = SymbolQuote.OptionType.fromCode(touchData.cp);
                            if (optionType == null) {
                                // Futures
                                AccountOrderReportCache accountHandler = findAccountHandler(SymbolCache.MarketType.Futures, account);
                                if (accountHandler != null) {
                                    updatedAccounts.add(accountHandler.getAccount());
                                    accountHandler.handleTouchPriceUpdate(packet.getDataType(), touchData);
                                }

                            } else {
                                // Option
                                AccountOrderReportCache accountHandler = findAccountHandler(SymbolCache.MarketType.Option, account);
                                if (accountHandler != null) {
                                    updatedAccounts.add(accountHandler.getAccount());
                                    accountHandler.handleTouchPriceUpdate(packet.getDataType(), touchData);
                                }
                            }
                        }
                    }
                }
                // Reload replies advance touchState exactly as order reload replies advance
                // orderState, including the extra request when AGAIN.
                if (packet.getDataType() == TradeDispatcher.PacketType.RESTOCKING_TOUCH_PRICE_UPDATE) {
                    if (touchState == ReportState.AGAIN) {
                        sendTouchReportRequests(latestReportTime);
                    }
                    setTouchState(ReportState.SUCCESS);
                    getEventBus().post(new Event_AccountReportUpdate(new ArrayList<>(updatedAccounts), TradeDispatcher.PacketType.RESTOCKING_TOUCH_PRICE_UPDATE, ChangeType.REFRESH));
                }
                // Live touch updates raise pendingTouchTime in SUCCESS and switch PENDING to
                // AGAIN.
                updateTouchReportTime(latestReportTime);
            }
        }
    }

    /**
     * The group's chosen default stock account, or an empty string when no stock accounts were
     * set.
     */
    public String getFirstStockAccount() {
        AccountGroup accountGroup = accountGroups.get(SymbolCache.MarketType.Stock);
        return accountGroup != null ? accountGroup.getFirstAccount() : "";
    }

    /**
     * Forwards a template request to the portal under the given serial number; the trailing 0 is
     * passed through as is.
     */
    void sendTemplateRequest(String mPortalSn, RequestTemplateHB req) {
        BaseApplication application = BaseApplication.getInstance();
        MasterApplication masterApp = (MasterApplication) application;
        masterApp.getMPortal().sendRequestTemplate(mPortalSn, req, 0);
    }

    /**
     * Collects reportable deals from every non-stock, non-index account into one set ordered by
     * the reverse of Deal.compareByTime, resets the JS deal counter, and stores the first deal's
     * system time as syncTime and as the badge read time. Deals the comparator ranks equal
     * collapse to a single entry, since ConcurrentSkipListSet keeps one element per
     * comparator-equal value.
     */
    public Collection<Deal> getMergedDeals() {
        JsMessageHandler jsHandler = ((MasterApplication) BaseApplication.getInstance()).getEventHandler();
        jsHandler.send(JsMessageHandler.JsAction.ResetDealReportCount);
        ConcurrentSkipListSet<Deal> merged = new ConcurrentSkipListSet<>((d1, d2) -> d2.compareByTime(d1));

        for (Map.Entry<SymbolCache.MarketType, AccountGroup> data : accountGroups.entrySet()) {
            SymbolCache.MarketType marketType = data.getKey();
            if (marketType == SymbolCache.MarketType.Stock || marketType == SymbolCache.MarketType.Index) {
                continue;
            }

            for (String account : data.getValue().getAccountNames()) {
                TradeRecords tr;
                Collection<Deal> deals;

                tr = findAccountHandler(marketType, account);
                deals = tr.getReportableDeals();
                // The inline fallback handler returns null here, which is skipped.
                if (deals != null) {
                    merged.addAll(deals);
                }
            }
        }

        if (!merged.isEmpty()) {
            // first() is the deal ranked first by the reversed comparator; later countDeals calls
            // count only orders newer than its time.
            final long lastSyncTime = merged.first().getSysTimeValue();
            setSyncTime(lastSyncTime);
            BaseApplication application = BaseApplication.getInstance();
            LoginManager loginManager = application.getModule(LoginManager.class);
            loginManager.saveBadgeReadTime(lastSyncTime);
        }
        return merged;
    }

    /**
     * Out-board contracts go to the AJAX out-board API. Others send an MQTT request whose reply
     * arrives as FUTURES_OPTION_INVENTORY_UPDATE and is handled by onFuturesOptionInventory; the
     * account is reduced to seven characters and the quote's market, code, suffix and two
     * sub-codes fill the contract fields.
     */
    public void requestFuturesInventory(String account, SymbolQuote quote) {
        SymbolCache.MarketType marketType = quote.getMarket();
        if (SymbolCache.MarketType.OutBoardFutures == marketType || SymbolCache.MarketType.OutBoardOption == marketType) {
            AjaxServiceManager ajaxServiceManager = BaseApplication.getInstance().getModule(AjaxServiceManager.class);
            ajaxServiceManager.getOutBoardApi().queryInventoryForContract(account, quote);
            return;
        }
        // An empty account sends no MQTT request.
        if (quote == null || TextUtils.isEmpty(account)) {
            return;
        }

        BaseApplication application = BaseApplication.getInstance();
        LoginManager loginManager = application.getModule(LoginManager.class);

        GetFuturesOptionInventoryPacket req = new GetFuturesOptionInventoryPacket();
        req.m_UserID = loginManager.getIdno();
        req.m_Channel = loginManager.getChannelId();
        req.m_AppVersion = BaseApplication.getInstance().getAppVersion();

        // req.new binds the params object to this request, as the inner class needs an enclosing
        // packet.
        GetFuturesOptionInventoryPacket.GetFuturesOptionInventoryParams params = req.new GetFuturesOptionInventoryParams();
        params.m_Account = toFuturesCustId(account);
        params.m_Market = quote.getMarket().getCode();
        // ProdId takes the quote's code and Month its suffix, while price and CP come from the two
        // sub-codes.
        params.m_ProdId = quote.getCode();
        params.m_Month = quote.getSuffix();
        params.m_Price = quote.getSubcode1();
        params.m_CP = quote.getSubcode2();

        req.m_Params.add(params);
        sendMqttRequest(req);
    }

    /**
     * Sums each non-stock, non-index handler's count of orders newer than syncTime;
     * notifyDealReportCount sends this total to JS after order packets.
     */
    public int countDeals() {
        long syncTime = getSyncTime();
        int sum = 0;
        for (Map.Entry<SymbolCache.MarketType, AccountGroup> data : accountGroups.entrySet()) {
            SymbolCache.MarketType marketType = data.getKey();
            if (marketType == SymbolCache.MarketType.Stock || marketType == SymbolCache.MarketType.Index) {
                continue;
            }

            for (String account : data.getValue().getAccountNames()) {
                TradeRecords tr;

                tr = findAccountHandler(marketType, account);
                sum += tr.countNewerOrders(syncTime);
            }
        }
        return sum;
    }

    public long getSyncTime() {
        return syncTime;
    }

    /**
     * Returns a new sorted list of futures accounts, empty rather than null when no group exists,
     * so callers can loop without checks.
     */
    public ArrayList<String> getFuturesAccounts() {
        AccountGroup accountGroup = accountGroups.get(SymbolCache.MarketType.Futures);
        ArrayList<String> accounts = accountGroup != null ? accountGroup.getAccountNames() : null;
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
        return accounts;
    }

    /**
     * Reads the Futures group, the same as getFuturesAccounts, since option accounts share that
     * group.
     */
    public ArrayList<String> getFuturesAccountsForOption() {
        AccountGroup accountGroup = accountGroups.get(SymbolCache.MarketType.Futures);
        ArrayList<String> accounts = accountGroup != null ? accountGroup.getAccountNames() : null;
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
        return accounts;
    }

    /**
     * Parses the login's comma-separated account list into market groups, creating a handler per
     * account, then starts order and touch reloads. Prefixes are tested in the order 592, F018,
     * G018 and anything else is ignored. Example: "5921234567,F0181234567,Z1" yields one stock and
     * one futures account and drops Z1. A market with no accounts in the list keeps any group set
     * by an earlier call.
     */
    public void setAccounts(String accounts) {
        ConcurrentSkipListMap<String, TradeRecords> stockAccount = new ConcurrentSkipListMap<>();
        ConcurrentSkipListMap<String, TradeRecords> futuresAccount = new ConcurrentSkipListMap<>();
        ConcurrentSkipListMap<String, TradeRecords> outboardAccount = new ConcurrentSkipListMap<>();

        // An empty input splits into one empty string, which matches no prefix, so no groups
        // change but both reloads still run.
        ArrayList<String> splitedAccounts = new ArrayList<>(Arrays.asList(accounts.split(",")));
        Pattern stockPrefixPattern = Pattern.compile("^G018");
        Pattern stockAccountPattern = Pattern.compile("^592");
        Pattern futuresPattern = Pattern.compile("^F018");

        for (String account : splitedAccounts) {
            // find on a ^-anchored pattern tests only the prefix, e.g. 5921234567 matches but
            // 15921234567 does not.
            Matcher matcher = stockAccountPattern.matcher(account);
            if (matcher.find()) {
                stockAccount.put(account, getOrCreateAccount(SymbolCache.MarketType.Stock, account));
                continue;
            }
            matcher = futuresPattern.matcher(account);
            if (matcher.find()) {
                futuresAccount.put(account, getOrCreateAccount(SymbolCache.MarketType.Futures, account));
                continue;
            }

            matcher = stockPrefixPattern.matcher(account);
            if (matcher.find()) {
                // G018 accounts are filed under OutBoardFutures; findAccountHandler maps
                // OutBoardOption lookups to this same group.
                outboardAccount.put(account, getOrCreateAccount(SymbolCache.MarketType.OutBoardFutures, account));
            }
        }
        // A new group's first account is its smallest key in string order.
        if (stockAccount.size() > 0) {
            accountGroups.put(SymbolCache.MarketType.Stock, new AccountGroup(stockAccount));
        }
        if (futuresAccount.size() > 0) {
            accountGroups.put(SymbolCache.MarketType.Futures, new AccountGroup(futuresAccount));
        }
        if (outboardAccount.size() > 0) {
            accountGroups.put(SymbolCache.MarketType.OutBoardFutures, new AccountGroup(outboardAccount));
        }
        // Both reloads start from empty times and cover every futures and out-board group set so
        // far, not only the accounts in this call.
        reloadOrderReports();
        reloadTouchReports();
    }

    /**
     * New sorted list of out-board accounts, empty when no out-board group exists.
     */
    public ArrayList<String> getOutBoardFuturesAccounts() {
        AccountGroup accountGroup = accountGroups.get(SymbolCache.MarketType.OutBoardFutures);
        ArrayList<String> accounts = accountGroup != null ? accountGroup.getAccountNames() : null;
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
        return accounts;
    }

    /**
     * Picks the default futures account; a name not in the group is ignored.
     */
    public void setFuturesAccount(String account) {
        AccountGroup accountGroup = accountGroups.get(SymbolCache.MarketType.Futures);
        if (accountGroup != null) {
            accountGroup.setFirstAccount(account);
        }
    }

    /**
     * Sends an MQTT risk request for a session, account list and month list; the lists are copied,
     * so the caller's later changes do not reach the packet. The reply arrives as RISK_UP_DOWN and
     * is posted by onRiskUpDown.
     */
    public void requestRiskUpDown(OrderForm.TradeSession tradeSession, List<String> accounts, List<String> months) {
        BaseApplication application = BaseApplication.getInstance();
        LoginManager loginManager = application.getModule(LoginManager.class);

        GetRiskUpDownPacket req = new GetRiskUpDownPacket();
        req.m_UserID = loginManager.getIdno();
        req.m_Channel = loginManager.getChannelId();
        req.m_AppVersion = BaseApplication.getInstance().getAppVersion();

        GetRiskUpDownPacket.Params params = req.new Params();
        params.m_Session = tradeSession.getCode();
        params.m_AccountList = new ArrayList<>(accounts);
        params.m_MonthList = new ArrayList<>(months);

        req.m_Params.add(params);
        sendMqttRequest(req);
    }

    /**
     * Same effect as setFuturesAccount: the Futures group's default account changes only if the
     * name is in the group.
     */
    public void setFuturesAccountAlias(String account) {
        AccountGroup accountGroup = accountGroups.get(SymbolCache.MarketType.Futures);
        if (accountGroup != null) {
            accountGroup.setFirstAccount(account);
        }
    }

    /**
     * Same packet layout as requestRiskUpDown; the reply is posted by onRiskMarketAnalysis.
     */
    public void requestRiskMarketAnalysis(OrderForm.TradeSession tradeSession, List<String> accounts, List<String> months) {
        BaseApplication application = BaseApplication.getInstance();
        LoginManager loginManager = application.getModule(LoginManager.class);

        GetRiskMarketAnalysisPacket req = new GetRiskMarketAnalysisPacket();
        req.m_UserID = loginManager.getIdno();
        req.m_Channel = loginManager.getChannelId();
        req.m_AppVersion = BaseApplication.getInstance().getAppVersion();

        GetRiskMarketAnalysisPacket.Params params = req.new Params();
        params.m_Session = tradeSession.getCode();
        params.m_AccountList = new ArrayList<>(accounts);
        params.m_MonthList = new ArrayList<>(months);

        req.m_Params.add(params);
        sendMqttRequest(req);
    }

    /**
     * Picks the default out-board account; a name not in the group is ignored.
     */
    public void setOutBoardFuturesAccount(String account) {
        AccountGroup accountGroup = accountGroups.get(SymbolCache.MarketType.OutBoardFutures);
        if (accountGroup != null) {
            accountGroup.setFirstAccount(account);
        }
    }

    /**
     * Like the other risk requests but without a month list; the reply is posted by
     * onRiskProfitAndLoss.
     */
    public void requestRiskProfitAndLoss(OrderForm.TradeSession tradeSession, List<String> accounts) {
        BaseApplication application = BaseApplication.getInstance();
        LoginManager loginManager = application.getModule(LoginManager.class);

        GetRiskProfitAndLossPacket req = new GetRiskProfitAndLossPacket();
        req.m_UserID = loginManager.getIdno();
        req.m_Channel = loginManager.getChannelId();
        req.m_AppVersion = BaseApplication.getInstance().getAppVersion();

        GetRiskProfitAndLossPacket.Params params = req.new Params();
        params.m_Session = tradeSession.getCode();
        params.m_AccountList = new ArrayList<>(accounts);

        req.m_Params.add(params);
        sendMqttRequest(req);
    }

    /**
     * Picks the default stock account; a name not in the group is ignored.
     */
    public void setStockAccount(String account) {
        AccountGroup accountGroup = accountGroups.get(SymbolCache.MarketType.Stock);
        if (accountGroup != null) {
            accountGroup.setFirstAccount(account);
        }
    }

    public ArrayList<String> getStockAccounts() {
        AccountGroup accountGroup = accountGroups.get(SymbolCache.MarketType.Stock);
        ArrayList<String> accounts = accountGroup != null ? accountGroup.getAccountNames() : null;
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
        return accounts;
    }

    public void setSyncTime(long lastSyncTime) {
        syncTime = lastSyncTime;
    }

    /**
     * Signs and sends a new order for the form's market. Futures and options build a comma-joined
     * key=value text, stocks a similar text with stock fields, and out-board contracts a
     * pipe-delimited positional text. If signing fails, respondInsertOrderError answers the JS
     * waiter with the signer's code and message instead. A form with an empty account returns
     * without any reply, so the caller's waiter ends with the timeout reply.
     */
    public void sendNewOrder(OrderForm orderForm) {
        BaseApplication application = BaseApplication.getInstance();
        AjaxServiceManager ajaxServiceManager = application.getModule(AjaxServiceManager.class);

        SymbolQuote account = orderForm.getSymbol();
        LoginManager loginManager = application.getModule(LoginManager.class);
        String idno = loginManager.getIdno();
        String remoteIP = loginManager.getRemoteIP();
        String symbol = orderForm.getAccount();
        // Fixed system code placed in every key=value signed text in this class.
        String sysCode = "4b";

        if (TextUtils.isEmpty(symbol)) {
            return;
        }

        String token = loginManager.getToken();
        // A null token is sent as an empty string.
        if (token == null) {
            token = "";
        }

        switch (account.getMarket()) {
            case Futures:
            case Option: {
                // Widens the form's account to the full futures account and takes its
                // seven-character customer id; the branch id is what remains after removing that
                // id, e.g. F0181234567 gives branch F018 and customer 1234567. replace removes
                // every occurrence of the id.
                String futuresAccount = findFuturesAccount(symbol);
                String custId = toFuturesCustId(futuresAccount);
                FuturesNewOrderPacket req = new FuturesNewOrderPacket();
                req.header = new RequestHeader();
                req.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
                req.header.branch_id = futuresAccount.replace(custId, "");
                req.header.cust_id = custId;
                req.header.fun = "FUN401"; // futures
                req.header.token = token;
                // The form's module code, which handleNewOrder registered the waiter under,
                // becomes the request number.
                req.header.reqNo = String.valueOf(orderForm.getModuleCode());
                req.body = new FuturesNewOrder();

                List<String> args = new ArrayList<>();
                args.add(String.format(Locale.ENGLISH, "cust_data=%s", remoteIP));
                args.add(String.format(Locale.ENGLISH, "sys_code=%s", sysCode));
                args.add(String.format(Locale.ENGLISH, "idno=%s", idno));
                // The signed text carries a fixed branch_id of 000, while the header carries the
                // branch taken from the account.
                args.add(String.format(Locale.ENGLISH, "branch_id=%s", "000"));
                args.add(String.format(Locale.ENGLISH, "cust_id=%s", custId));

                if (account.getMarket() == SymbolCache.MarketType.Futures) {
                    String prodId = account.getCode();
                    String contractMonth = account.getSuffix();

                    // checkIfContractMonthIsMonthlyOrWeekly
                    if (contractMonth.indexOf("W") > 0) {
                        // A weekly month such as 202406W2 splits into month 202406 and week number
                        // 2, which is appended to the product id, e.g. FIMTX becomes FIMTX2. A
                        // non-numeric or missing part after W leaves both values unchanged.
                        try {
                            String parts[] = contractMonth.split("W");
                            Integer.parseInt(parts[1]); // checkIfContractCodeAsDigits
                            String contractCode = parts[1];
                            contractMonth = parts[0];

                            if ("FIMTX".equals(prodId)) {
                                prodId = "FIMTX" + contractCode;
                            } else {
                                prodId = prodId + contractCode;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    args.add(String.format(Locale.ENGLISH, "ftr_id=%s", prodId));
                    args.add(String.format(Locale.ENGLISH, "ftr_mth=%s", contractMonth));
                    // Futures sign an empty strike and callput F.
                    args.add(String.format(Locale.ENGLISH, "strike_price=%s", ""));
                    args.add(String.format(Locale.ENGLISH, "callput=F"));
                } else {
                    String prodId = account.getCode();
                    String contractMonth = account.getSuffix();

                    // checkIfContractMonthIsMonthlyOrWeekly
                    if (contractMonth.indexOf("W") > 0) {
                        // Same weekly split for options, except that TXO becomes TX plus the week
                        // number, e.g. TX2.
                        try {
                            String parts[] = contractMonth.split("W");
                            Integer.parseInt(parts[1]); // checkIfContractCodeAsDigits
                            String contractCode = parts[1];
                            contractMonth = parts[0];

                            if ("TXO".equals(prodId)) {
                                prodId = "TX" + contractCode;
                            } else {
                                prodId = prodId + contractCode;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    args.add(String.format(Locale.ENGLISH, "ftr_id=%s", prodId));
                    args.add(String.format(Locale.ENGLISH, "ftr_mth=%s", contractMonth));
                    args.add(String.format(Locale.ENGLISH, "strike_price=%s", account.getSubcode1()));
                    args.add(String.format(Locale.ENGLISH, "callput=%s", account.getSubcode2()));
                }
                args.add(String.format(Locale.ENGLISH, "buysell=%s", orderForm.getSide().getCode()));


                // A counter symbol adds a second leg whose buysell2 comes from the close side;
                // without one every second-leg key is signed with an empty value, so the text
                // always has the same keys.
                SymbolQuote counterSymbol = orderForm.getCounterSymbol();
                if (counterSymbol != null) {
                    if (counterSymbol.getMarket() == SymbolCache.MarketType.Futures) {
                        String prodId = counterSymbol.getCode();
                        String contractMonth = counterSymbol.getSuffix();

                        // checkIfContractMonthIsMonthlyOrWeekly
                        if (contractMonth.indexOf("W") > 0) {
                            try {
                                String parts[] = contractMonth.split("W");
                                Integer.parseInt(parts[1]); // checkIfContractCodeAsDigits
                                String contractCode = parts[1];
                                contractMonth = parts[0];

                                if ("FIMTX".equals(prodId)) {
                                    prodId = "FIMTX" + contractCode;
                                } else {
                                    prodId = prodId + contractCode;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        args.add(String.format(Locale.ENGLISH, "ftr_id2=%s", prodId));
                        args.add(String.format(Locale.ENGLISH, "ftr_mth2=%s", contractMonth));
                        args.add(String.format(Locale.ENGLISH, "strike_price2=%s", ""));
                        args.add(String.format(Locale.ENGLISH, "callput2=%s", "F"));
                    } else {
                        String prodId = counterSymbol.getCode();
                        String contractMonth = counterSymbol.getSuffix();

                        // checkIfContractMonthIsMonthlyOrWeekly
                        if (contractMonth.indexOf("W") > 0) {
                            try {
                                String parts[] = contractMonth.split("W");
                                Integer.parseInt(parts[1]); // checkIfContractCodeAsDigits
                                String contractCode = parts[1];
                                contractMonth = parts[0];

                                if ("TXO".equals(prodId)) {
                                    prodId = "TX" + contractCode;
                                } else {
                                    prodId = prodId + contractCode;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        args.add(String.format(Locale.ENGLISH, "ftr_id2=%s", prodId));
                        args.add(String.format(Locale.ENGLISH, "ftr_mth2=%s", contractMonth));
                        args.add(String.format(Locale.ENGLISH, "strike_price2=%s", counterSymbol.getSubcode1()));
                        args.add(String.format(Locale.ENGLISH, "callput2=%s", counterSymbol.getSubcode2()));
                    }
                    args.add(String.format(Locale.ENGLISH, "buysell2=%s", orderForm.getCloseSide().getCode()));
                } else {
                    args.add(String.format(Locale.ENGLISH, "ftr_id2=%s", ""));
                    args.add(String.format(Locale.ENGLISH, "ftr_mth2=%s", ""));
                    args.add(String.format(Locale.ENGLISH, "strike_price2=%s", ""));
                    args.add(String.format(Locale.ENGLISH, "callput2=%s", ""));
                    args.add(String.format(Locale.ENGLISH, "buysell2=%s", ""));
                }
                // ord_type is fixed at 2 for new orders; only the stock pre-order cancel in this
                // class signs 1.
                args.add(String.format(Locale.ENGLISH, "ord_type=%s", "2"));

                // Orders other than limit orders sign an empty price.
                if (orderForm.getOrderType() == OrderForm.OrderType.LIMIT) {
                    args.add(String.format(Locale.ENGLISH, "od_price=%s", orderForm.getPrice()));
                } else {
                    args.add(String.format(Locale.ENGLISH, "od_price=%s", ""));
                }
                // od_qty takes the form's order quantity, which the JS handlers fill from
                // content.quantity.
                args.add(String.format(Locale.ENGLISH, "od_qty=%s", orderForm.getOrderQuantity()));
                args.add(String.format(Locale.ENGLISH, "od_flag=%s", orderForm.getOrderType().getCodeTwo()));
                args.add(String.format(Locale.ENGLISH, "bs_flag=%s", orderForm.getTimeInForce().getCode()));
                args.add(String.format(Locale.ENGLISH, "open_code=%s", orderForm.getStrategy().getAlternateCode()));
                args.add(String.format(Locale.ENGLISH, "off_set=%s", orderForm.getDayTrading().getAlternateCode()));
                // Client date and time are formatted with Locale.ENGLISH, which keeps the digits
                // ASCII whatever the device locale.
                args.add(String.format(Locale.ENGLISH, "cust_date=%s", new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date())));
                args.add(String.format(Locale.ENGLISH, "cust_time=%s", new SimpleDateFormat("HHmmss", Locale.ENGLISH).format(new Date())));

                // Signing comes before sending; the sign code, signature and base64 data travel in
                // the body while the header holds the routing fields.
                SignResult signResult = signRequest(idno, CommonUtils.join(args, ","));
                if (signResult.success) {
                    req.body.signcode = signResult.signCode;
                    req.body.pkcs1 = signResult.pkcs1Signature;
                    req.body.b64data = signResult.base64Data;

                    ajaxServiceManager.getFuturesApi().newOrder(req);
                } else {
                    respondInsertOrderError(orderForm.getModuleCode(), signResult.errorCode, signResult.errorMessage);
                }
                break;
            }
            case Stock: {
                // Stock accounts split the same way: the last seven characters form the customer
                // id and the rest the branch id.
                final String custId = toStockCustId(symbol);
                final String branchId = symbol.replace(custId, "");
                StockNewOrderPacket req = new StockNewOrderPacket();
                req.header = new RequestHeader();
                req.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
                req.header.branch_id = branchId;
                req.header.cust_id = custId;
                req.header.fun = "FUN501";
                req.header.token = token;
                req.header.reqNo = String.valueOf(orderForm.getModuleCode());
                req.body = new StockNewOrder();

                List<String> args = new ArrayList<>();
                args.add(String.format(Locale.ENGLISH, "cust_data=%s", remoteIP));
                args.add(String.format(Locale.ENGLISH, "sys_code=%s", sysCode));
                args.add(String.format(Locale.ENGLISH, "idno=%s", idno));
                args.add(String.format(Locale.ENGLISH, "branch_id=%s", branchId));
                args.add(String.format(Locale.ENGLISH, "cust_id=%s", custId));
                args.add(String.format(Locale.ENGLISH, "stock_no=%s", account.getCode()));
                args.add(String.format(Locale.ENGLISH, "buysell=%s", orderForm.getSide().getCode()));
                args.add(String.format(Locale.ENGLISH, "apcode=%s", orderForm.getMode().getCode()));
                args.add(String.format(Locale.ENGLISH, "trade=%s", orderForm.getKind().getCode()));
                args.add(String.format(Locale.ENGLISH, "bs_flag=%s", orderForm.getTimeInForce().getCode()));
                args.add(String.format(Locale.ENGLISH, "price_flag=%s", orderForm.getPriceLimit().getCode()));
                args.add(String.format(Locale.ENGLISH, "od_price=%s", orderForm.getPrice()));
                args.add(String.format(Locale.ENGLISH, "od_qty=%s", orderForm.getOrderQuantity()));
                // New stock orders sign an empty ord_date; amendments and cancels sign the form's
                // reference date instead.
                args.add("ord_date=");
                args.add(String.format(Locale.ENGLISH, "cust_date=%s", new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date())));
                args.add(String.format(Locale.ENGLISH, "cust_time=%s", new SimpleDateFormat("HHmmss", Locale.ENGLISH).format(new Date())));

                SignResult signResult = signRequest(idno, CommonUtils.join(args, ","));
                if (signResult.success) {
                    req.body.signcode = signResult.signCode;
                    req.body.pkcs1 = signResult.pkcs1Signature;
                    req.body.b64data = signResult.base64Data;

                    ajaxServiceManager.getStockApi().newOrder(req);
                } else {
                    respondInsertOrderError(orderForm.getModuleCode(), signResult.errorCode, signResult.errorMessage);
                }

                break;
            }
            case OutBoardFutures:
            case OutBoardOption: {
                // Out-board orders resolve the full account in the out-board group and split it as
                // futures accounts are split.
                String outBoardAccount = findOutBoardAccount(symbol);
                String custId = toOutBoardCustId(outBoardAccount);
                OutBoardNewOrderPacket req = new OutBoardNewOrderPacket();
                req.header = new RequestHeader();
                req.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
                req.header.branch_id = outBoardAccount.replace(custId, "");
                req.header.cust_id = custId;
                req.header.fun = "InsertOrderOutT";
                req.header.token = BaseApplication.getInstance().getModule(LoginManager.class).getToken();
                TradeDispatcher dispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
                // The header takes a fresh number from the dispatcher instead of the form's module
                // code, while a signing failure below still answers under the form's module code.
                int moduleCode = dispatcher.nextRequestNo();

                req.header.reqNo = String.valueOf(moduleCode);
                req.body = new OutBoardNewOrder();

                // Positional fields: customer id, code, suffix, quantity, a price triple, side,
                // order-type code, 2, two contract fields, a stop triple, 0, fixed markers with
                // remote IP and idno, then the day-trading code last.
                List<String> args = new ArrayList<>();
                args.add(custId);
                args.add(account.getCode());
                args.add(account.getSuffix());
                args.add(String.valueOf(orderForm.getOrderQuantity()));

                // Limit and stop-limit orders sign price, stop price and quantity text, with zeros
                // for the last two when the quantity is NaN; other types sign three zeros.
                if (orderForm.getOrderType() == OrderForm.OrderType.LIMIT || orderForm.getOrderType() == OrderForm.OrderType.STOP_LIMIT) {
                    args.add(orderForm.getPrice());
                    if (Double.isNaN(orderForm.getQuantity())) {
                        args.add("0");
                        args.add("0");
                    } else {
                        args.add(orderForm.getStopPrice());
                        args.add(orderForm.getQuantityText());
                    }
                } else {
                    args.add("0");
                    args.add("0");
                    args.add("0");
                }

                args.add(orderForm.getSide().getCode());
                args.add(String.valueOf(orderForm.getOrderType().getCodeThree()));
                args.add("2");

                // Out-board futures sign 0 and N, out-board options their two sub-codes.
                switch (account.getMarket()) {
                    case OutBoardFutures:
                        args.add("0");
                        args.add("N");
                        break;
                    case OutBoardOption:
                        args.add(account.getSubcode1());
                        args.add(account.getSubcode2());
                        break;
                    default:
                        break;
                }

                // Stop orders add a second triple from the market price fields, again with zeros
                // when the market quantity is NaN; other types sign three zeros.
                if (orderForm.getOrderType() == OrderForm.OrderType.STOP_MARKET || orderForm.getOrderType() == OrderForm.OrderType.STOP_LIMIT) {
                    args.add(orderForm.getMarketPrice());
                    if (Double.isNaN(orderForm.getMarketQuantityValue())) {
                        args.add("0");
                        args.add("0");
                    } else {
                        args.add(orderForm.getMarketStopPrice());
                        args.add(orderForm.getMarketQuantity());
                    }
                } else {
                    args.add("0");
                    args.add("0");
                    args.add("0");
                }
                args.add("0");
                args.add("b");
                args.add(remoteIP);
                args.add("ignoreParameter");
                args.add(idno);
                args.add("NO");

                args.add(orderForm.getDayTrading().getCode());

                SignResult signResult = signRequest(idno, "|" + CommonUtils.join(args, "|") + "|");
                if (signResult.success) {
                    req.body.signcode = signResult.signCode;
                    req.body.pkcs1 = signResult.pkcs1Signature;
                    req.body.b64data = signResult.base64Data;

                    ajaxServiceManager.getOutBoardQuoteApi().newOrders(req);
                } else {
                    respondInsertOrderError(orderForm.getModuleCode(), signResult.errorCode, signResult.errorMessage);
                }
                break;
            }
        }
    }

    /**
     * Asks for order and touch reports newer than the last committed times, then has every handler
     * in every group resend its last request. Nothing is cleared first.
     */
    public void refreshReports() {
        sendOrderReportRequests(getOrderReportTime());
        sendTouchReportRequests(getTouchReportTime());

        ConcurrentHashMap<String, TradeRecords> accountHandlerMap = accountHandlers;
        for (Map.Entry<SymbolCache.MarketType, AccountGroup> entry : accountGroups.entrySet()) {
            AccountGroup accountGroup = entry.getValue();
            TradeRecords accountHandler;

            // Iterates group names rather than accountHandlers, so handlers left outside any group
            // after clearAll are skipped.
            for (String outboardAccount : accountGroup.getAccountNames()) {
                accountHandler = accountHandlerMap.get(outboardAccount);
                if (accountHandler != null) {
                    accountHandler.resendLastRequest();
                }
            }
        }
    }

    /**
     * Commits the pending times as the report times that refreshReports will send, resets
     * orderState to PENDING and lets each grouped handler commit its own pending time. touchState
     * is left as it is.
     */
    public void resumeReports() {
        setOrderState(ReportState.PENDING);
        // This is the only place the committed report times move forward; until it runs,
        // refreshReports keeps asking from the older times.
        orderReportTime = pendingOrderTime;
        touchReportTime = pendingTouchTime;

        ConcurrentHashMap<String, TradeRecords> accountHandlerMap = accountHandlers;
        for (Map.Entry<SymbolCache.MarketType, AccountGroup> entry : accountGroups.entrySet()) {
            AccountGroup accountGroup = entry.getValue();
            TradeRecords accountHandler;

            for (String outboardAccount : accountGroup.getAccountNames()) {
                accountHandler = accountHandlerMap.get(outboardAccount);
                if (accountHandler != null) {
                    accountHandler.commitPendingTime();
                }
            }
        }
    }

    /**
     * Completes the waiter for moduleCode with {"header":{"code":code,"msg":msg}}, using the
     * default amend-price failure text when msg is empty. The handle* callbacks pass any completed
     * JSON to callback.success, so the JS side reads the error from the header code. Unlike
     * respondAmendQuantityError, no bus event is posted.
     */
    public void respondAmendPriceError(int moduleCode, String orderNo, String code, String msg) {
        if (TextUtils.isEmpty(msg)) {
            msg = "改價失敗";
        }
        try {
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("msg", msg);

            JSONObject metaObject = new JSONObject();
            metaObject.put("header", result);

            // JSONException from building the reply is printed and the waiter is left to time out.
            requestCache.complete(moduleCode, metaObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void respondAmendPriceOk(int moduleCode, String orderNo, String msg, ResponseTemplateRHB<?, ?, ?> data) {
        if (data != null) {
            try {
                requestCache.complete(moduleCode, new JSONObject(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(data)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a failed Event_AmendOrderQuantity for native listeners before answering the JS waiter
     * with the same header form as the other error replies.
     */
    public void respondAmendQuantityError(int moduleCode, String orderNo, String code, String msg) {
        if (TextUtils.isEmpty(msg)) {
            msg = "改量失敗";
        }

        getEventBus().post(new Event_AmendOrderQuantity(false, orderNo, msg));

        try {
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("msg", msg);

            JSONObject metaObject = new JSONObject();
            metaObject.put("header", result);

            requestCache.complete(moduleCode, metaObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The success event is posted even when data is null; only the waiter completion depends on
     * data.
     */
    public void respondAmendQuantityOk(int moduleCode, String orderNo, String msg, ResponseTemplateRHB<?, ?, ?> data) {
        getEventBus().post(new Event_AmendOrderQuantity(true, orderNo, msg));
        if (data != null) {
            try {
                requestCache.complete(moduleCode, new JSONObject(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(data)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a failed Event_CancelOrder and answers the waiter in header form, with the default
     * delete-failed text for an empty msg.
     */
    public void respondCancelOrderError(int moduleCode, String orderNo, String code, String msg) {
        if (TextUtils.isEmpty(msg)) {
            msg = "刪單失敗";
        }
        getEventBus().post(new Event_CancelOrder(false, orderNo, msg));

        try {
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("msg", msg);

            JSONObject metaObject = new JSONObject();
            metaObject.put("header", result);

            requestCache.complete(moduleCode, metaObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the success event first; the waiter is completed only when data is present.
     */
    public void respondCancelOrderOk(int moduleCode, String orderNo, String msg, ResponseTemplateRHB<?, ?, ?> data) {
        getEventBus().post(new Event_CancelOrder(true, orderNo, msg));

        if (data != null) {
            try {
                requestCache.complete(moduleCode, new JSONObject(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(data)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Answers the JS waiter only; no bus event is posted for pre-order cancels.
     */
    public void respondCancelPreOrderError(int moduleCode, String orderNo, String code, String msg) {
        if (TextUtils.isEmpty(msg)) {
            msg = "刪單失敗";
        }

        try {
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("msg", msg);

            JSONObject metaObject = new JSONObject();
            metaObject.put("header", result);

            requestCache.complete(moduleCode, metaObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void onStockCancelPreOrderUpdate(StockCancelPreOrderUpdatePacket packet) {
        if (!"00-000".equals(packet.header.code) || packet.body == null) {
            // error
            respondCancelPreOrderError(Integer.parseInt(packet.reqh.reqNo), packet.reqh.preOrderNo, packet.header.code, packet.header.msg);
        } else {
            // ok
            try {
                requestCache.complete(Integer.parseInt(packet.reqh.reqNo), new JSONObject(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(packet)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always reports a failure: the server message is used when present, otherwise
     * postCancelTouchPriceError supplies its default.
     */
    public void onCancelTouchPriceResult(String orderNo, AjaxBasePacket<Object, Object> packet) {
        String errorMessage = "";

        if (packet != null) {
            if (packet.serviceResponse != null && !TextUtils.isEmpty(packet.serviceResponse.msg)) {
                errorMessage = packet.serviceResponse.msg;
            }
        }

        postCancelTouchPriceError(orderNo, errorMessage);
    }

    /**
     * An empty text becomes the default delete-failed message, so the event always carries a
     * message.
     */
    public void postCancelTouchPriceError(String orderNo, String errorMessage) {
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = "刪單失敗";
        }
        getEventBus().post(new Event_CancelTouchPrice(orderNo, errorMessage));
    }

    /**
     * Signs and sends a price change for the existing order named by the form's remark. Futures
     * and options sign ordno, price, time in force and order type; stocks sign the full stock
     * field set with a fixed price_flag of 0 and the reference date. Markets other than Futures,
     * Option and Stock send nothing and give no reply.
     */
    public void sendAmendOrderPrice(OrderForm orderForm) {
        SymbolQuote account = orderForm.getSymbol();
        AjaxServiceManager ajaxServiceManager = BaseApplication.getInstance().getModule(AjaxServiceManager.class);

        LoginManager loginManager = BaseApplication.getInstance().getModule(LoginManager.class);
        String idno = loginManager.getIdno();
        String remoteIP = loginManager.getRemoteIP();
        String symbol = orderForm.getAccount();
        String sysCode = "4b";

        if (TextUtils.isEmpty(symbol)) {
            return;
        }

        String token = loginManager.getToken();
        if (token == null) {
            token = "";
        }

        switch (account.getMarket()) {
            case Futures:
            case Option: {
                String futuresAccount = findFuturesAccount(symbol);
                String custId = toFuturesCustId(futuresAccount);
                FuturesAmendOrderPricePacket req = new FuturesAmendOrderPricePacket();
                req.header = new FuturesAmendOrderPriceRequestHeader();
                req.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
                req.header.branch_id = futuresAccount.replace(custId, "");
                req.header.cust_id = custId;
                req.header.fun = "FUN405";
                req.header.token = token;
                req.header.reqNo = String.valueOf(orderForm.getModuleCode());
                // The header repeats the order id and new price outside the signed text.
                req.header.orderId = orderForm.getRemark();
                req.header.price = String.valueOf(orderForm.getPrice());
                req.body = new FuturesAmendOrderPrice();

                List<String> args = new ArrayList<>();
                args.add(String.format(Locale.ENGLISH, "cust_data=%s", remoteIP));
                args.add(String.format(Locale.ENGLISH, "sys_code=%s", sysCode));
                args.add(String.format(Locale.ENGLISH, "idno=%s", idno));
                args.add(String.format(Locale.ENGLISH, "branch_id=%s", "000"));
                args.add(String.format(Locale.ENGLISH, "cust_id=%s", custId));
                args.add(String.format(Locale.ENGLISH, "ordno=%s", orderForm.getRemark()));

                // Only limit orders sign a price; other types sign an empty od_price.
                if (orderForm.getOrderType() == OrderForm.OrderType.LIMIT) {
                    args.add(String.format(Locale.ENGLISH, "od_price=%s", orderForm.getPrice()));
                } else {
                    args.add(String.format(Locale.ENGLISH, "od_price=%s", ""));
                }
                args.add(String.format(Locale.ENGLISH, "bs_flag=%s", orderForm.getTimeInForce().getCode()));
                args.add(String.format(Locale.ENGLISH, "od_flag=%s", orderForm.getOrderType().getCodeTwo()));
                args.add(String.format(Locale.ENGLISH, "ord_type=%s", "2"));

                args.add(String.format(Locale.ENGLISH, "cust_date=%s", new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date())));
                args.add(String.format(Locale.ENGLISH, "cust_time=%s", new SimpleDateFormat("HHmmss", Locale.ENGLISH).format(new Date())));

                SignResult signResult = signRequest(idno, CommonUtils.join(args, ","));
                if (signResult.success) {
                    req.body.signcode = signResult.signCode;
                    req.body.pkcs1 = signResult.pkcs1Signature;
                    req.body.b64data = signResult.base64Data;

                    ajaxServiceManager.getFuturesApi().amendOrderPrice(req);
                } else {
                    respondAmendPriceError(orderForm.getModuleCode(), orderForm.getRemark(), signResult.errorCode, signResult.errorMessage);
                }
                break;
            }
            case Stock: {
                String custId = toStockCustId(symbol);
                String branchId = symbol.replace(custId, "");
                StockAmendOrderPricePacket req = new StockAmendOrderPricePacket();
                req.header = new StockAmendOrderPriceRequestHeader();
                req.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
                req.header.branch_id = branchId;
                req.header.cust_id = custId;
                req.header.fun = "FUN503";
                req.header.token = token;
                req.header.reqNo = String.valueOf(orderForm.getModuleCode());
                req.header.orderId = orderForm.getRemark();
                req.header.price = String.valueOf(orderForm.getPrice());
                req.header.orderMode = orderForm.getMode().getCode();

                req.body = new StockAmendOrderPrice();

                List<String> args = new ArrayList<>();
                args.add(String.format(Locale.ENGLISH, "cust_data=%s", remoteIP));
                args.add(String.format(Locale.ENGLISH, "sys_code=%s", sysCode));
                args.add(String.format(Locale.ENGLISH, "idno=%s", idno));
                args.add(String.format(Locale.ENGLISH, "branch_id=%s", branchId));
                args.add(String.format(Locale.ENGLISH, "cust_id=%s", custId));

                // Stock amendments sign ord_type 2 and a fixed price_flag of 0, where new stock
                // orders sign the form's price limit.
                args.add("ord_type=2");
                args.add(String.format(Locale.ENGLISH, "ordno=%s", orderForm.getRemark()));
                args.add(String.format(Locale.ENGLISH, "stock_no=%s", account.getCode()));
                args.add(String.format(Locale.ENGLISH, "buysell=%s", orderForm.getSide().getCode()));
                args.add(String.format(Locale.ENGLISH, "apcode=%s", orderForm.getMode().getCode()));
                args.add(String.format(Locale.ENGLISH, "trade=%s", orderForm.getKind().getCode()));
                args.add(String.format(Locale.ENGLISH, "bs_flag=%s", orderForm.getTimeInForce().getCode()));
                args.add("price_flag=0");
                args.add(String.format(Locale.ENGLISH, "od_price=%s", orderForm.getPrice()));
                args.add(String.format(Locale.ENGLISH, "od_qty=%s", orderForm.getOrderQuantity()));
                // ord_date is the form's reference, which the JS handlers set from the content's
                // trade date.
                args.add(String.format(Locale.ENGLISH, "ord_date=%s", orderForm.getReference()));
                args.add(String.format(Locale.ENGLISH, "cust_date=%s", new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date())));
                args.add(String.format(Locale.ENGLISH, "cust_time=%s", new SimpleDateFormat("HHmmss", Locale.ENGLISH).format(new Date())));

                SignResult signResult = signRequest(idno, CommonUtils.join(args, ","));
                if (signResult.success) {
                    req.body.signcode = signResult.signCode;
                    req.body.pkcs1 = signResult.pkcs1Signature;
                    req.body.b64data = signResult.base64Data;

                    ajaxServiceManager.getStockApi().amendOrderPrice(req);
                } else {
                    respondAmendPriceError(orderForm.getModuleCode(), orderForm.getRemark(), signResult.errorCode, signResult.errorMessage);
                }
                break;
            }
        }
    }

    /**
     * A code longer than two characters that starts with 00, e.g. 00-000, counts as success and
     * posts the packet. A null code, a two-character code such as 00, or any other prefix goes to
     * onCancelTouchPriceResult as a failure. Null packets or responses are dropped without an
     * event.
     */
    public void onCancelTouchPriceResponse(String orderNo, AjaxBasePacket<CancelTouchPricePaket, Object> packet) {
        if (null == packet) {
            return;
        }
        ServiceResponseData<CancelTouchPricePaket, Object> response = packet.serviceResponse;
        if (null == response) {
            return;
        }

        if (null == response.code || response.code.length() <= 2 || !"00".equals(packet.serviceResponse.code.substring(0, 2))) {
            // The raw cast drops the body's generic type so the failure path can read msg.
            onCancelTouchPriceResult(orderNo, (AjaxBasePacket) packet);
        } else {
            getEventBus().post(new Event_CancelTouchPrice(orderNo, packet));
        }
    }

    /**
     * Signs and sends a quantity change. Futures and options sign ordno, the new od_qty and act=1;
     * stocks sign the full stock field set; out-board contracts sign a pipe-delimited text with
     * order id, quantity and the marker C. The futures header uses the same function code as
     * sendCancelOrder, which signs act=0 instead.
     */
    public void sendAmendOrderQuantity(OrderForm orderForm) {
        SymbolQuote account = orderForm.getSymbol();
        AjaxServiceManager ajaxServiceManager = BaseApplication.getInstance().getModule(AjaxServiceManager.class);

        LoginManager loginManager = BaseApplication.getInstance().getModule(LoginManager.class);
        String idno = loginManager.getIdno();
        String remoteIP = loginManager.getRemoteIP();
        String symbol = orderForm.getAccount();
        String sysCode = "4b";

        if (TextUtils.isEmpty(symbol)) {
            return;
        }
        String token = loginManager.getToken();
        if (token == null) {
            token = "";
        }

        switch (account.getMarket()) {
            case Futures:
            case Option: {
                String futuresAccount = findFuturesAccount(symbol);
                String custId = toFuturesCustId(futuresAccount);
                FuturesAmendOrderQuantityPacket req = new FuturesAmendOrderQuantityPacket();
                req.header = new FuturesAmendOrderQuantityRequestHeader();
                req.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
                req.header.branch_id = futuresAccount.replace(custId, "");
                req.header.cust_id = custId;
                req.header.fun = "FUN402";
                req.header.token = token;
                req.header.reqNo = String.valueOf(orderForm.getModuleCode());
                req.header.orderId = orderForm.getRemark();
                req.header.quantity = String.valueOf(orderForm.getOrderQuantity());

                req.body = new FuturesAmendOrderQuantity();

                List<String> args = new ArrayList<>();
                args.add(String.format(Locale.ENGLISH, "cust_data=%s", remoteIP));
                args.add(String.format(Locale.ENGLISH, "sys_code=%s", sysCode));
                args.add(String.format(Locale.ENGLISH, "idno=%s", idno));
                args.add(String.format(Locale.ENGLISH, "branch_id=%s", "000"));
                args.add(String.format(Locale.ENGLISH, "cust_id=%s", custId));
                args.add(String.format(Locale.ENGLISH, "ordno=%s", orderForm.getRemark()));

                args.add(String.format(Locale.ENGLISH, "od_qty=%s", orderForm.getOrderQuantity()));
                args.add("act=1");
                args.add("ord_type=2");

                args.add(String.format(Locale.ENGLISH, "cust_date=%s", new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date())));
                args.add(String.format(Locale.ENGLISH, "cust_time=%s", new SimpleDateFormat("HHmmss", Locale.ENGLISH).format(new Date())));

                SignResult signResult = signRequest(idno, CommonUtils.join(args, ","));
                if (signResult.success) {
                    req.body.signcode = signResult.signCode;
                    req.body.pkcs1 = signResult.pkcs1Signature;
                    req.body.b64data = signResult.base64Data;

                    ajaxServiceManager.getFuturesApi().amendOrderQuantity(req);
                } else {
                    respondAmendQuantityError(orderForm.getModuleCode(), orderForm.getRemark(), signResult.errorCode, signResult.errorMessage);
                }
                break;
            }
            case Stock: {
                String custId = toStockCustId(symbol);
                String branchId = symbol.replace(custId, "");
                StockAmendOrderQuantityPacket req = new StockAmendOrderQuantityPacket();
                req.header = new StockAmendOrderQuantityRequestHeader();
                req.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
                req.header.branch_id = branchId;
                req.header.cust_id = custId;
                req.header.fun = "FUN502";
                req.header.token = token;
                req.header.reqNo = String.valueOf(orderForm.getModuleCode());
                req.header.orderId = orderForm.getRemark();
                req.header.quantity = String.valueOf(orderForm.getOrderQuantity());
                req.header.orderMode = orderForm.getMode().getCode();

                req.body = new StockAmendOrderQuantity();

                List<String> args = new ArrayList<>();
                args.add(String.format(Locale.ENGLISH, "cust_data=%s", remoteIP));
                args.add(String.format(Locale.ENGLISH, "sys_code=%s", sysCode));
                args.add(String.format(Locale.ENGLISH, "idno=%s", idno));
                args.add(String.format(Locale.ENGLISH, "branch_id=%s", branchId));
                args.add(String.format(Locale.ENGLISH, "cust_id=%s", custId));
                args.add("ord_type=2");
                args.add(String.format(Locale.ENGLISH, "ordno=%s", orderForm.getRemark()));
                args.add(String.format(Locale.ENGLISH, "stock_no=%s", account.getCode()));
                args.add(String.format(Locale.ENGLISH, "buysell=%s", orderForm.getSide().getCode()));
                args.add(String.format(Locale.ENGLISH, "apcode=%s", orderForm.getMode().getCode()));
                args.add(String.format(Locale.ENGLISH, "trade=%s", orderForm.getKind().getCode()));
                args.add(String.format(Locale.ENGLISH, "bs_flag=%s", orderForm.getTimeInForce().getCode()));
                args.add(String.format(Locale.ENGLISH, "price_flag=%s", orderForm.getPriceLimit().getCode()));
                args.add(String.format(Locale.ENGLISH, "od_price=%s", orderForm.getPrice()));
                args.add(String.format(Locale.ENGLISH, "od_qty=%s", orderForm.getOrderQuantity()));
                args.add(String.format(Locale.ENGLISH, "ord_date=%s", orderForm.getReference()));
                args.add(String.format(Locale.ENGLISH, "cust_date=%s", new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date())));
                args.add(String.format(Locale.ENGLISH, "cust_time=%s", new SimpleDateFormat("HHmmss", Locale.ENGLISH).format(new Date())));

                SignResult signResult = signRequest(idno, CommonUtils.join(args, ","));
                if (signResult.success) {
                    req.body.signcode = signResult.signCode;
                    req.body.pkcs1 = signResult.pkcs1Signature;
                    req.body.b64data = signResult.base64Data;

                    ajaxServiceManager.getStockApi().amendOrderQuantity(req);
                } else {
                    respondAmendQuantityError(orderForm.getModuleCode(), orderForm.getRemark(), signResult.errorCode, signResult.errorMessage);
                }
                break;
            }
            case OutBoardOption:
            case OutBoardFutures: {
                String outBoardAccount = findOutBoardAccount(symbol);
                String custId = toOutBoardCustId(outBoardAccount);
                String branchId = outBoardAccount.replace(custId, "");
                OutBoardAmendOrderQuantityPacket req = new OutBoardAmendOrderQuantityPacket();
                req.header = new OutBoardAmendQuantityRequestHeader();
                req.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
                req.header.branch_id = branchId;
                req.header.cust_id = custId;
                req.header.fun = "ChangeDeleteOut";
                req.header.orderId = orderForm.getRemark();
                req.header.quantity = String.valueOf(orderForm.getOrderQuantity());
                req.header.token = BaseApplication.getInstance().getModule(LoginManager.class).getToken();
                TradeDispatcher dispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
                // A fresh request number for the header, as in the out-board branch of
                // sendNewOrder.
                int moduleCode = dispatcher.nextRequestNo();
                req.header.reqNo = String.valueOf(moduleCode);
                req.body = new OutBoardAmendOrderQuantityOrder();

                // Positional fields: customer id, order id, quantity, C, an empty field, then the
                // fixed markers with remote IP and idno.
                List<String> args = new ArrayList<>();
                args.add(custId);
                args.add(orderForm.getRemark());
                args.add(String.valueOf(orderForm.getOrderQuantity()));
                args.add("C");
                args.add("");
                args.add("b");
                args.add(remoteIP);
                args.add("ignoreParameter");
                args.add(idno);
                args.add("NO");

                SignResult signResult = signRequest(idno, "|" + CommonUtils.join(args, "|") + "|");
                if (signResult.success) {
                    req.body.signcode = signResult.signCode;
                    req.body.pkcs1 = signResult.pkcs1Signature;
                    req.body.b64data = signResult.base64Data;

                    ajaxServiceManager.getOutBoardQuoteApi().amendOrderQuantity(req);
                } else {
                    respondAmendQuantityError(orderForm.getModuleCode(), orderForm.getRemark(), signResult.errorCode, signResult.errorMessage);
                }
                break;
            }
        }
    }

    /**
     * Handles an untyped create-condition reply. If the body is a CreateTouchPriceCondPaket with a
     * first entry, its key is posted with the message; with no key the message is posted as a
     * failure. The message defaults to the set-failed text, so it is never empty when posted.
     */
    public void onCreateTouchPriceCondResponse(AjaxBasePacket<Object, Object> packet) {
        String errorMessage = "";
        String key = "";
        if (packet != null) {
            if (packet.serviceResponse != null && !TextUtils.isEmpty(packet.serviceResponse.msg)) {
                errorMessage = packet.serviceResponse.msg;
            }
        }

        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = "設定失敗";
        }

        // Each part of the chain is null-checked, so a malformed reply falls back to the failure
        // event.
        if (packet != null && packet.serviceResponse != null && packet.serviceResponse.body != null && packet.serviceResponse.body instanceof CreateTouchPriceCondPaket && ((CreateTouchPriceCondPaket) packet.serviceResponse.body).dataList != null) {
            if (((CreateTouchPriceCondPaket) packet.serviceResponse.body).dataList.size() > 0) {
                TouchPriceData touchPriceData = ((CreateTouchPriceCondPaket) packet.serviceResponse.body).dataList.get(0);
                if (touchPriceData != null) {
                    key = touchPriceData.key;
                    try {
                        // Long.parseLong drops leading zeros, e.g. 000123 becomes 123; a
                        // non-numeric key is printed and kept as it was.
                        key = String.valueOf(Long.parseLong(key));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(key)) {
            getEventBus().post(new Event_CreateTouchPriceCond(key, errorMessage));
        } else {
            postCreateTouchPriceError(errorMessage);
        }
    }

    /**
     * Signs and sends a cancel. Futures and options sign the order number, quantity and act=0;
     * stocks sign the full field set; out-board contracts sign quantity 0 and the marker D.
     * Signing failures answer through respondCancelOrderError under the form's module code.
     */
    public void sendCancelOrder(OrderForm orderForm) {
        SymbolQuote account = orderForm.getSymbol();
        AjaxServiceManager ajaxServiceManager = BaseApplication.getInstance().getModule(AjaxServiceManager.class);

        LoginManager loginManager = BaseApplication.getInstance().getModule(LoginManager.class);
        String idno = loginManager.getIdno();
        String remoteIP = loginManager.getRemoteIP();
        String symbol = orderForm.getAccount();
        String sysCode = "4b";

        if (TextUtils.isEmpty(symbol)) {
            return;
        }

        String token = loginManager.getToken();
        if (token == null) {
            token = "";
        }

        switch (account.getMarket()) {
            case Futures:
            case Option: {
                String futuresAccount = findFuturesAccount(symbol);
                String custId = toFuturesCustId(futuresAccount);
                FuturesCancelOrderPacket req = new FuturesCancelOrderPacket();
                req.header = new FuturesCancelOrderRequestHeader();
                req.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
                req.header.branch_id = futuresAccount.replace(custId, "");
                req.header.cust_id = custId;
                req.header.fun = "FUN402";
                req.header.token = token;
                req.header.reqNo = String.valueOf(orderForm.getModuleCode());
                req.header.orderId = orderForm.getRemark();
                req.body = new FuturesCancelOrder();

                List<String> args = new ArrayList<>();
                args.add(String.format(Locale.ENGLISH, "cust_data=%s", remoteIP));
                args.add(String.format(Locale.ENGLISH, "sys_code=%s", sysCode));
                args.add(String.format(Locale.ENGLISH, "idno=%s", idno));
                args.add(String.format(Locale.ENGLISH, "branch_id=%s", "000"));
                args.add(String.format(Locale.ENGLISH, "cust_id=%s", custId));
                args.add(String.format(Locale.ENGLISH, "ordno=%s", orderForm.getRemark()));

                args.add(String.format(Locale.ENGLISH, "od_qty=%s", orderForm.getOrderQuantity()));
                // act=0 here against act=1 in the futures quantity amendment; both share the same
                // header function code.
                args.add("act=0");
                args.add("ord_type=2");

                args.add(String.format(Locale.ENGLISH, "cust_date=%s", new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date())));
                args.add(String.format(Locale.ENGLISH, "cust_time=%s", new SimpleDateFormat("HHmmss", Locale.ENGLISH).format(new Date())));

                SignResult signResult = signRequest(idno, CommonUtils.join(args, ","));
                if (signResult.success) {
                    req.body.signcode = signResult.signCode;
                    req.body.pkcs1 = signResult.pkcs1Signature;
                    req.body.b64data = signResult.base64Data;

                    ajaxServiceManager.getFuturesApi().cancelOrder(req);
                } else {
                    respondCancelOrderError(orderForm.getModuleCode(), orderForm.getRemark(), signResult.errorCode, signResult.errorMessage);
                }
                break;
            }
            case Stock: {
                String custId = toStockCustId(symbol);
                String branchId = symbol.replace(custId, "");
                StockCancelOrderPacket req = new StockCancelOrderPacket();
                req.header = new StockCancelOrderRequestHeader();
                req.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
                req.header.branch_id = branchId;
                req.header.cust_id = custId;
                req.header.fun = "FUN502";
                req.header.token = token;
                req.header.reqNo = String.valueOf(orderForm.getModuleCode());
                req.header.orderId = orderForm.getRemark();
                req.body = new StockCancelOrder();

                List<String> args = new ArrayList<>();
                args.add(String.format(Locale.ENGLISH, "cust_data=%s", remoteIP));
                args.add(String.format(Locale.ENGLISH, "sys_code=%s", sysCode));
                args.add(String.format(Locale.ENGLISH, "idno=%s", idno));
                args.add(String.format(Locale.ENGLISH, "branch_id=%s", branchId));
                args.add(String.format(Locale.ENGLISH, "cust_id=%s", custId));

                args.add("ord_type=2");
                args.add(String.format(Locale.ENGLISH, "ordno=%s", orderForm.getRemark()));
                args.add(String.format(Locale.ENGLISH, "stock_no=%s", account.getCode()));
                args.add(String.format(Locale.ENGLISH, "buysell=%s", orderForm.getSide().getCode()));
                args.add(String.format(Locale.ENGLISH, "apcode=%s", orderForm.getMode().getCode()));
                args.add(String.format(Locale.ENGLISH, "trade=%s", orderForm.getKind().getCode()));
                args.add(String.format(Locale.ENGLISH, "bs_flag=%s", orderForm.getTimeInForce().getCode()));
                args.add(String.format(Locale.ENGLISH, "price_flag=%s", orderForm.getPriceLimit().getCode()));
                args.add(String.format(Locale.ENGLISH, "od_price=%s", orderForm.getPrice()));
                args.add(String.format(Locale.ENGLISH, "od_qty=%s", orderForm.getOrderQuantity()));
                args.add(String.format(Locale.ENGLISH, "ord_date=%s", orderForm.getReference()));
                args.add(String.format(Locale.ENGLISH, "cust_date=%s", new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date())));
                args.add(String.format(Locale.ENGLISH, "cust_time=%s", new SimpleDateFormat("HHmmss", Locale.ENGLISH).format(new Date())));

                SignResult signResult = signRequest(idno, CommonUtils.join(args, ","));
                if (signResult.success) {
                    req.body.signcode = signResult.signCode;
                    req.body.pkcs1 = signResult.pkcs1Signature;
                    req.body.b64data = signResult.base64Data;

                    ajaxServiceManager.getStockApi().cancelOrder(req);
                } else {
                    respondCancelOrderError(orderForm.getModuleCode(), orderForm.getRemark(), signResult.errorCode, signResult.errorMessage);
                }

                break;
            }
            case OutBoardOption:
            case OutBoardFutures: {
                String outBoardAccount = findOutBoardAccount(symbol);
                String custId = toOutBoardCustId(outBoardAccount);
                String branchId = outBoardAccount.replace(custId, "");
                OutBoardCancelOrderPacket req = new OutBoardCancelOrderPacket();
                req.header = new OutBoardCancelOrderRequestHeader();
                req.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
                req.header.branch_id = branchId;
                req.header.cust_id = custId;
                req.header.fun = "ChangeDeleteOut";
                req.header.orderId = orderForm.getRemark();
                req.header.token = BaseApplication.getInstance().getModule(LoginManager.class).getToken();

                TradeDispatcher dispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
                int moduleCode = dispatcher.nextRequestNo();

                req.header.reqNo = String.valueOf(moduleCode);
                req.body = new OutBoardCancelOrder();

                List<String> args = new ArrayList<>();
                args.add(custId);
                args.add(orderForm.getRemark());
                // Cancels sign quantity 0 and marker D, where quantity amendments sign the new
                // quantity and C.
                args.add("0");
                args.add("D");
                args.add("");
                args.add("b");
                args.add(remoteIP);
                args.add("ignoreParameter");
                args.add(idno);
                args.add("NO");

                SignResult signResult = signRequest(idno, "|" + CommonUtils.join(args, "|") + "|");
                if (signResult.success) {
                    req.body.signcode = signResult.signCode;
                    req.body.pkcs1 = signResult.pkcs1Signature;
                    req.body.b64data = signResult.base64Data;

                    ajaxServiceManager.getOutBoardQuoteApi().cancelOrder(req);
                } else {
                    respondCancelOrderError(orderForm.getModuleCode(), orderForm.getRemark(), signResult.errorCode, signResult.errorMessage);
                }
                break;
            }
        }
    }

    /**
     * An empty message posts nothing, so a signing failure without a description produces no event
     * at all.
     */
    public void postCreateTouchPriceError(String errorMessage) {
        if (!TextUtils.isEmpty(errorMessage)) {
            getEventBus().post(new Event_CreateTouchPriceCond(errorMessage));
        }
    }

    /**
     * Only stock pre-orders are handled; the remark carries the pre-order number, which the header
     * repeats as preOrderNo. The reply reaches onStockCancelPreOrderUpdate under the form's module
     * code.
     */
    public void sendCancelPreOrder(OrderForm orderForm) {
        SymbolQuote account = orderForm.getSymbol();
        AjaxServiceManager ajaxServiceManager = BaseApplication.getInstance().getModule(AjaxServiceManager.class);

        LoginManager loginManager = BaseApplication.getInstance().getModule(LoginManager.class);
        String idno = loginManager.getIdno();
        String remoteIP = loginManager.getRemoteIP();
        String symbol = orderForm.getAccount();
        String sysCode = "4b";

        if (TextUtils.isEmpty(symbol)) {
            return;
        }

        String token = loginManager.getToken();
        if (token == null) {
            token = "";
        }

        switch (account.getMarket()) {
            case Stock: {
                String custId = toStockCustId(symbol);
                String branchId = symbol.replace(custId, "");
                StockCancelPreOrderPacket req = new StockCancelPreOrderPacket();
                req.header = new StockCancelPreOrderRequestHeader();
                req.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
                req.header.branch_id = branchId;
                req.header.cust_id = custId;
                req.header.fun = "FUN502";
                req.header.token = token;
                req.header.reqNo = String.valueOf(orderForm.getModuleCode());
                req.header.preOrderNo = orderForm.getRemark();
                req.body = new StockCancelPreOrder();

                List<String> args = new ArrayList<>();
                args.add(String.format(Locale.ENGLISH, "cust_data=%s", remoteIP));
                args.add(String.format(Locale.ENGLISH, "sys_code=%s", sysCode));
                args.add(String.format(Locale.ENGLISH, "idno=%s", idno));
                args.add(String.format(Locale.ENGLISH, "branch_id=%s", branchId));
                args.add(String.format(Locale.ENGLISH, "cust_id=%s", custId));

                // ord_type 1 here, against 2 for ordinary stock cancels.
                args.add("ord_type=1");
                args.add(String.format(Locale.ENGLISH, "ordno=%s", orderForm.getRemark()));
                args.add(String.format(Locale.ENGLISH, "stock_no=%s", account.getCode()));
                args.add(String.format(Locale.ENGLISH, "buysell=%s", orderForm.getSide().getCode()));
                args.add(String.format(Locale.ENGLISH, "apcode=%s", orderForm.getMode().getCode()));
                args.add(String.format(Locale.ENGLISH, "trade=%s", orderForm.getKind().getCode()));
                args.add(String.format(Locale.ENGLISH, "bs_flag=%s", orderForm.getTimeInForce().getCode()));
                args.add(String.format(Locale.ENGLISH, "price_flag=%s", orderForm.getPriceLimit().getCode()));
                args.add(String.format(Locale.ENGLISH, "od_price=%s", orderForm.getPrice()));
                args.add(String.format(Locale.ENGLISH, "od_qty=%s", orderForm.getOrderQuantity()));
                args.add(String.format(Locale.ENGLISH, "ord_date=%s", orderForm.getReference()));
                args.add(String.format(Locale.ENGLISH, "cust_date=%s", new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date())));
                args.add(String.format(Locale.ENGLISH, "cust_time=%s", new SimpleDateFormat("HHmmss", Locale.ENGLISH).format(new Date())));

                SignResult signResult = signRequest(idno, CommonUtils.join(args, ","));
                if (signResult.success) {
                    req.body.signcode = signResult.signCode;
                    req.body.pkcs1 = signResult.pkcs1Signature;
                    req.body.b64data = signResult.base64Data;

                    ajaxServiceManager.getStockApi().cancelPreOrder(req);
                } else {
                    respondCancelPreOrderError(orderForm.getModuleCode(), orderForm.getRemark(), signResult.errorCode, signResult.errorMessage);
                }

                break;
            }
        }
    }

    // For touch price condition
    public void onCreateTouchPriceCondResult(AjaxBasePacket<CreateTouchPriceCondPaket, Object> packet) {
        // Same success test as onCancelTouchPriceResponse: a code longer than two characters that
        // starts with 00. On failure a null or empty msg posts nothing, through
        // postCreateTouchPriceError.
        if (null == packet) {
            return;
        }
        ServiceResponseData<CreateTouchPriceCondPaket, Object> response = packet.serviceResponse;
        if (null == response) {
            return;
        }

        if (null == response.code || response.code.length() <= 2 || !"00".equals(packet.serviceResponse.code.substring(0, 2))) {
            postCreateTouchPriceError(packet.serviceResponse.msg);
        } else {
            getEventBus().post(new Event_CreateTouchPriceCond(packet));
        }
    }

    /**
     * Signs the text from buildTransferSignText and asks the market API to cancel the touch price
     * by its key, passing signature, base64 data, sign code and signed text. If signing fails
     * nothing is sent and no event is posted.
     */
    public void sendTransfer(TouchPrice touchPrice) {
        BaseApplication application = BaseApplication.getInstance();
        LoginManager loginManager = application.getModule(LoginManager.class);

        String idno = loginManager.getIdno();
        SignResult signResult = signRequest(idno, buildTransferSignText(touchPrice));
        AjaxServiceManager ajaxServiceManager = BaseApplication.getInstance().getModule(AjaxServiceManager.class);
        if (signResult.success) {
            ajaxServiceManager.getMarketApi().cancelTouchPrice(signResult.pkcs1Signature, signResult.base64Data, signResult.signCode, signResult.signedText, touchPrice.getKey());
        }
    }

    /**
     * Posts Event_InsertOrder with the message and answers the JS waiter in header form; the
     * default text covers an empty signer message.
     */
    public void respondInsertOrderError(int moduleCode, String code, String msg) {
        if (TextUtils.isEmpty(msg)) {
            msg = "下單失敗";
        }
        getEventBus().post(new Event_InsertOrder(msg));

        try {
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("msg", msg);

            JSONObject metaObject = new JSONObject();
            metaObject.put("header", result);

            requestCache.complete(moduleCode, metaObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets every handler in accountHandlers and posts one CLEAR event, then drops the groups.
     * Handlers stay in accountHandlers, and setAccounts must run again before reloads, counts or
     * lookups find any account.
     */
    public void clearAll() {
        resetAllReports();
        accountGroups.clear();
    }

    /**
     * Posts code and message on the bus for native listeners; the waiter is completed only when
     * data is present.
     */
    public void respondInsertOrderOk(int moduleCode, String code, String msg, ResponseTemplateRHB<?, ?, ?> data) {
        getEventBus().post(new Event_InsertOrder(code, msg));
        if (data != null) {
            try {
                requestCache.complete(moduleCode, new JSONObject(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(data)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an OrderForm from the JS content for its market, registers a waiter under the form's
     * module code and then sends. Registering first means a signing failure inside
     * sendAmendOrderPrice, which completes the waiter at once, already finds the callback. Markets
     * other than Futures, Option and Stock register nothing and never answer.
     */
    public void handleAmendOrderPrice(JsAmendOrderPricePacker content, CallbackContext callbackContext) {
        final CallbackContext callback = callbackContext;

        TradeDispatcher dispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        SymbolCache.MarketType marketType = SymbolCache.MarketType.fromCode(content.market);
        switch (marketType) {
            case Futures: {
                OrderForm form = new OrderForm();
                // Futures symbols are looked up by product and month; a second month adds the
                // counter symbol.
                form.setSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId, content.month));
                if (!TextUtils.isEmpty(content.month2)) {
                    form.setCounterSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId2, content.month2));
                }
                form.setOrderType(OrderForm.OrderType.fromCodeTwo(content.orderType));
                form.setTimeInForce(OrderForm.TimeInForce.fromCode(content.orderRole));
                form.setPrice(content.price);

                // The account is branch id plus customer id, which sendAmendOrderPrice splits
                // again by the last seven characters.
                form.setAccount(content.branch_id + content.cust_id);
                form.setRemark(content.orderId);
                // Replies arrive through requestCache.complete with this module code. If none
                // arrives within the 30 seconds set in the constructor, onTimeout answers with
                // {"header":{"code":"99-999","msg":<network timeout text>}}. If that JSON cannot
                // be built, the plain timeout text is sent instead.
                requestCache.register(form.getModuleCode(), new ResponseWaiter.ResponseCallback<JSONObject>() {
                    @Override
                    public void onTimeout() {
                        try {
                            JSONObject status = new JSONObject();
                            status.put("code", "99-999");
                            status.put("msg", BaseApplication.getInstance().getString(R.string.network_timeout));

                            JSONObject metaObject = new JSONObject();
                            metaObject.put("header", status);

                            // The timeout reply goes through callback.error, while server and
                            // signing errors arrive through onResult and so through
                            // callback.success with an error header.
                            callback.error(metaObject);
                        } catch (JSONException e) {
                            callback.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResult(JSONObject result) {
                        callback.success(result);
                    }
                });
                sendAmendOrderPrice(form);
                break;
            }
            case Option: {
                OrderForm form = new OrderForm();
                // Option lookups also need the strike price and CP.
                form.setSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId, content.strikePrice, content.cp, content.month));
                if (!TextUtils.isEmpty(content.month2)) {
                    form.setCounterSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId2, content.strikePrice2, content.cp2, content.month2));
                }
                form.setOrderType(OrderForm.OrderType.fromCodeTwo(content.orderType));
                form.setTimeInForce(OrderForm.TimeInForce.fromCode(content.orderRole));
                form.setPrice(content.price);

                form.setAccount(content.branch_id + content.cust_id);
                form.setRemark(content.orderId);
                requestCache.register(form.getModuleCode(), new ResponseWaiter.ResponseCallback<JSONObject>() {
                    @Override
                    public void onTimeout() {
                        try {
                            JSONObject status = new JSONObject();
                            status.put("code", "99-999");
                            status.put("msg", BaseApplication.getInstance().getString(R.string.network_timeout));

                            JSONObject metaObject = new JSONObject();
                            metaObject.put("header", status);

                            callback.error(metaObject);
                        } catch (JSONException e) {
                            callback.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResult(JSONObject result) {
                        callback.success(result);
                    }
                });
                sendAmendOrderPrice(form);
                break;
            }
            case Stock: {
                OrderForm form = new OrderForm();
                // Stock forms carry side, mode, kind, time in force, price limit and quantity, all
                // signed by the stock branch; Long.parseLong throws NumberFormatException on a
                // non-numeric quantity before anything is registered.
                form.setSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId));
                form.setSide(OrderForm.OrderSide.fromCode(content.buysell));
                form.setMode(OrderForm.TradeMode.fromCode(content.orderMode));
                form.setKind(OrderForm.OrderKind.fromCode(content.orderKind));
                form.setTimeInForce(OrderForm.TimeInForce.fromCode(content.orderRole));
                form.setPriceLimit(OrderForm.PriceLimitType.fromCode(content.orderInstruct));
                form.setPrice(content.price);

                form.setOrderQuantity(Long.parseLong(content.quantity));
                form.setAccount(content.branch_id + content.cust_id);
                form.setRemark(content.orderId);
                form.setReference(content.tradeDate);
                requestCache.register(form.getModuleCode(), new ResponseWaiter.ResponseCallback<JSONObject>() {
                    @Override
                    public void onTimeout() {
                        try {
                            JSONObject status = new JSONObject();
                            status.put("code", "99-999");
                            status.put("msg", BaseApplication.getInstance().getString(R.string.network_timeout));

                            JSONObject metaObject = new JSONObject();
                            metaObject.put("header", status);

                            callback.error(metaObject);
                        } catch (JSONException e) {
                            callback.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResult(JSONObject result) {
                        callback.success(result);
                    }
                });
                sendAmendOrderPrice(form);
                break;
            }
        }
    }

    /**
     * Same register-then-send pattern as handleAmendOrderPrice, for quantity changes. Futures and
     * option forms carry only symbols, quantity, account and order id, while stock forms carry the
     * full set that the stock branch signs.
     */
    public void handleAmendOrderQuantity(JsAmendOrderQuantityPacker content, CallbackContext callbackContext) {
        final CallbackContext callback = callbackContext;

        TradeDispatcher dispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        SymbolCache.MarketType marketType = SymbolCache.MarketType.fromCode(content.market);
        switch (marketType) {
            case Futures: {
                OrderForm form = new OrderForm();
                form.setSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId, content.month));
                if (!TextUtils.isEmpty(content.month2)) {
                    form.setCounterSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId2, content.month2));
                }
                // A non-numeric quantity throws NumberFormatException here, before the waiter is
                // registered, and it reaches dispatchJsAction's caller.
                form.setOrderQuantity(Long.parseLong(content.quantity));
                form.setAccount(content.branch_id + content.cust_id);
                form.setRemark(content.orderId);
                requestCache.register(form.getModuleCode(), new ResponseWaiter.ResponseCallback<JSONObject>() {
                    @Override
                    public void onTimeout() {
                        try {
                            JSONObject status = new JSONObject();
                            status.put("code", "99-999");
                            status.put("msg", BaseApplication.getInstance().getString(R.string.network_timeout));

                            JSONObject metaObject = new JSONObject();
                            metaObject.put("header", status);

                            callback.error(metaObject);
                        } catch (JSONException e) {
                            callback.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResult(JSONObject result) {
                        callback.success(result);
                    }
                });

                sendAmendOrderQuantity(form);
                break;
            }
            case Option: {
                OrderForm form = new OrderForm();
                form.setSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId, content.strikePrice, content.cp, content.month));
                if (!TextUtils.isEmpty(content.month2)) {
                    form.setCounterSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId2, content.strikePrice2, content.cp2, content.month2));
                }
                form.setOrderQuantity(Long.parseLong(content.quantity));
                form.setAccount(content.branch_id + content.cust_id);
                form.setRemark(content.orderId);
                requestCache.register(form.getModuleCode(), new ResponseWaiter.ResponseCallback<JSONObject>() {
                    @Override
                    public void onTimeout() {
                        try {
                            JSONObject status = new JSONObject();
                            status.put("code", "99-999");
                            status.put("msg", BaseApplication.getInstance().getString(R.string.network_timeout));

                            JSONObject metaObject = new JSONObject();
                            metaObject.put("header", status);

                            callback.error(metaObject);
                        } catch (JSONException e) {
                            callback.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResult(JSONObject result) {
                        callback.success(result);
                    }
                });
                sendAmendOrderQuantity(form);
                break;
            }
            case Stock: {
                OrderForm form = new OrderForm();
                form.setSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId));
                form.setSide(OrderForm.OrderSide.fromCode(content.buysell));
                form.setMode(OrderForm.TradeMode.fromCode(content.orderMode));
                form.setKind(OrderForm.OrderKind.fromCode(content.orderKind));
                form.setTimeInForce(OrderForm.TimeInForce.fromCode(content.orderRole));
                form.setPriceLimit(OrderForm.PriceLimitType.fromCode(content.orderInstruct));
                form.setPrice(content.price);

                form.setOrderQuantity(Long.parseLong(content.quantity));
                form.setAccount(content.branch_id + content.cust_id);
                form.setRemark(content.orderId);
                form.setReference(content.tradeDate);
                requestCache.register(form.getModuleCode(), new ResponseWaiter.ResponseCallback<JSONObject>() {
                    @Override
                    public void onTimeout() {
                        try {
                            JSONObject status = new JSONObject();
                            status.put("code", "99-999");
                            status.put("msg", BaseApplication.getInstance().getString(R.string.network_timeout));

                            JSONObject metaObject = new JSONObject();
                            metaObject.put("header", status);

                            callback.error(metaObject);
                        } catch (JSONException e) {
                            callback.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResult(JSONObject result) {
                        callback.success(result);
                    }
                });
                sendAmendOrderQuantity(form);
                break;
            }
        }
    }

    /**
     * Routes a JS packet to its handler by action, casting to the matching packet class; unknown
     * actions are ignored without calling the callback. NumberFormatException from quantity
     * parsing in the handlers propagates to the caller, as the throws clause declares.
     */
    public void dispatchJsAction(JsBasePacket jsBasePacket, CallbackContext callbackContext) throws NumberFormatException {
        switch (jsBasePacket.getJsAction()) {
            case GET_ORDERS: {
                JsGetOrdersPacker content = (JsGetOrdersPacker) jsBasePacket;
                handleGetOrders(content, callbackContext);
                break;
            }
            case GET_WORKING_ORDERS: {
                JsGetWorkingOrdersPacker content = (JsGetWorkingOrdersPacker) jsBasePacket;
                handleGetWorkingOrders(content, callbackContext);
                break;
            }
            case GET_DEAL_RECORDS: {
                JsGetDealRecordsPacker content = (JsGetDealRecordsPacker) jsBasePacket;
                handleGetDealRecords(content, callbackContext);
                break;
            }
            case GET_PRE_ORDERS: {
                JsGetPreOrdersPacker content = (JsGetPreOrdersPacker) jsBasePacket;
                handleGetPreOrders(content, callbackContext);
                break;
            }
            case NEW_ORDER: {
                JsNewOrderPacker content = (JsNewOrderPacker) jsBasePacket;
                handleNewOrder(content, callbackContext);
                break;
            }
            case CANCEL_PRE_ORDER: {
                JsCancelPreOrderPacker content = (JsCancelPreOrderPacker) jsBasePacket;
                handleCancelPreOrder(content, callbackContext);
                break;
            }
            case CANCEL_ORDER: {
                JsCancelOrderPacker content = (JsCancelOrderPacker) jsBasePacket;
                handleCancelOrder(content, callbackContext);
                break;
            }
            case AMEND_ORDER_PRICE: {
                JsAmendOrderPricePacker content = (JsAmendOrderPricePacker) jsBasePacket;
                handleAmendOrderPrice(content, callbackContext);
                break;
            }
            case AMEND_ORDER_QUANTITY: {
                JsAmendOrderQuantityPacker content = (JsAmendOrderQuantityPacker) jsBasePacket;
                handleAmendOrderQuantity(content, callbackContext);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Register-then-send for cancels. Futures and option forms carry the quantity, which the
     * futures branch of sendCancelOrder signs as od_qty; stock forms carry the full field set and
     * the trade date as reference.
     */
    public void handleCancelOrder(JsCancelOrderPacker content, CallbackContext callbackContext) {
        final CallbackContext callback = callbackContext;

        TradeDispatcher dispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        SymbolCache.MarketType marketType = SymbolCache.MarketType.fromCode(content.market);
        switch (marketType) {
            case Futures: {
                OrderForm form = new OrderForm();
                form.setSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId, content.month));
                if (!TextUtils.isEmpty(content.month2)) {
                    form.setCounterSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId2, content.month2));
                }
                // Long.parseLong throws on a non-numeric quantity before the waiter is registered.
                form.setOrderQuantity(Long.parseLong(content.quantity));
                form.setAccount(content.branch_id + content.cust_id);
                form.setRemark(content.orderId);
                requestCache.register(form.getModuleCode(), new ResponseWaiter.ResponseCallback<JSONObject>() {
                    @Override
                    public void onTimeout() {
                        try {
                            JSONObject status = new JSONObject();
                            status.put("code", "99-999");
                            status.put("msg", BaseApplication.getInstance().getString(R.string.network_timeout));

                            JSONObject metaObject = new JSONObject();
                            metaObject.put("header", status);

                            callback.error(metaObject);

                        } catch (JSONException e) {
                            callback.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResult(JSONObject result) {
                        callback.success(result);
                    }
                });
                sendCancelOrder(form);
                break;
            }
            case Option: {
                OrderForm form = new OrderForm();
                form.setSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId, content.strikePrice, content.cp, content.month));
                if (!TextUtils.isEmpty(content.month2)) {
                    form.setCounterSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId2, content.strikePrice2, content.cp2, content.month2));
                }
                form.setOrderQuantity(Long.parseLong(content.quantity));
                form.setAccount(content.branch_id + content.cust_id);
                form.setRemark(content.orderId);
                requestCache.register(form.getModuleCode(), new ResponseWaiter.ResponseCallback<JSONObject>() {
                    @Override
                    public void onTimeout() {
                        try {
                            JSONObject status = new JSONObject();
                            status.put("code", "99-999");
                            status.put("msg", BaseApplication.getInstance().getString(R.string.network_timeout));

                            JSONObject metaObject = new JSONObject();
                            metaObject.put("header", status);

                            callback.error(metaObject);

                        } catch (JSONException e) {
                            callback.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResult(JSONObject result) {
                        callback.success(result);
                    }
                });
                sendCancelOrder(form);
                break;
            }
            case Stock: {
                OrderForm form = new OrderForm();
                form.setSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId));
                form.setSide(OrderForm.OrderSide.fromCode(content.buysell));
                form.setMode(OrderForm.TradeMode.fromCode(content.orderMode));
                form.setKind(OrderForm.OrderKind.fromCode(content.orderKind));
                form.setTimeInForce(OrderForm.TimeInForce.fromCode(content.orderRole));
                form.setPriceLimit(OrderForm.PriceLimitType.fromCode(content.orderInstruct));
                form.setPrice(content.price);

                form.setOrderQuantity(Long.parseLong(content.quantity));
                form.setAccount(content.branch_id + content.cust_id);
                form.setRemark(content.orderId);
                form.setReference(content.tradeDate);
                requestCache.register(form.getModuleCode(), new ResponseWaiter.ResponseCallback<JSONObject>() {
                    @Override
                    public void onTimeout() {
                        try {
                            JSONObject status = new JSONObject();
                            status.put("code", "99-999");
                            status.put("msg", BaseApplication.getInstance().getString(R.string.network_timeout));

                            JSONObject metaObject = new JSONObject();
                            metaObject.put("header", status);

                            callback.error(metaObject);

                        } catch (JSONException e) {
                            callback.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResult(JSONObject result) {
                        callback.success(result);
                    }
                });
                sendCancelOrder(form);
                break;
            }
        }
    }

    /**
     * Expands a short or full account into a futures group account by its last seven characters:
     * 1234567, F0181234567 or 123 (padded to 0000123) each become the group entry ending with that
     * id. With no match the seven-character id itself comes back, and callers then get an empty
     * branch id from replace.
     */
    public String findFuturesAccount(String account) {
        String symbolId = toFuturesCustId(account);
        for (String futuresId : getFuturesAccounts()) {
            if (futuresId.endsWith(symbolId)) {
                symbolId = futuresId;
                break;
            }
        }
        return symbolId;
    }

    /**
     * Stock only: the pre-order number goes into the remark and the trade date into the reference
     * before registering and sending.
     */
    public void handleCancelPreOrder(JsCancelPreOrderPacker content, CallbackContext callbackContext) {
        final CallbackContext callback = callbackContext;

        TradeDispatcher dispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        SymbolCache.MarketType marketType = SymbolCache.MarketType.fromCode(content.market);
        switch (marketType) {
            case Stock: {
                OrderForm form = new OrderForm();
                form.setSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId));
                form.setSide(OrderForm.OrderSide.fromCode(content.buysell));
                form.setMode(OrderForm.TradeMode.fromCode(content.orderMode));
                form.setKind(OrderForm.OrderKind.fromCode(content.orderKind));
                form.setTimeInForce(OrderForm.TimeInForce.fromCode(content.orderRole));
                form.setPriceLimit(OrderForm.PriceLimitType.fromCode(content.orderInstruct));
                form.setPrice(content.price);

                form.setOrderQuantity(Long.parseLong(content.quantity));
                form.setAccount(content.branch_id + content.cust_id);
                // preOrderNo, not an order id, fills the remark for this action.
                form.setRemark(content.preOrderNo);
                form.setReference(content.tradeDate);
                requestCache.register(form.getModuleCode(), new ResponseWaiter.ResponseCallback<JSONObject>() {
                    @Override
                    public void onTimeout() {
                        try {
                            JSONObject status = new JSONObject();
                            status.put("code", "99-999");
                            status.put("msg", BaseApplication.getInstance().getString(R.string.network_timeout));

                            JSONObject metaObject = new JSONObject();
                            metaObject.put("header", status);

                            callback.error(metaObject);

                        } catch (JSONException e) {
                            callback.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResult(JSONObject result) {
                        callback.success(result);
                    }
                });
                sendCancelPreOrder(form);
                break;
            }
        }
    }

    /**
     * Inserts a hyphen after each F018, e.g. F0181234567 becomes F018-1234567; a value without
     * F018 is unchanged, and a null input is printed and returned as null.
     */
    public String normalizeFuturesAccount(String contractCode) {
        try {
            contractCode = contractCode.replace("F018", "F018-");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contractCode;
    }

    /**
     * Queries deal records and hands the JS callback straight to the API, so no waiter is
     * registered and the reply bypasses requestCache. The request number comes from the
     * dispatcher. Futures and options resolve the full account from content.cust_id; stocks use
     * the branch and customer ids as given.
     */
    public void handleGetDealRecords(JsGetDealRecordsPacker content, CallbackContext callbackContext) {
        TradeDispatcher dispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        AjaxServiceManager ajaxServiceManager = BaseApplication.getInstance().getModule(AjaxServiceManager.class);
        int moduleCode = dispatcher.nextRequestNo();
        String token = BaseApplication.getInstance().getModule(LoginManager.class).getToken();
        if (token == null) {
            token = "";
        }
        SymbolCache.MarketType marketType = SymbolCache.MarketType.fromCode(content.market);

        switch (marketType) {
            case Futures:
            case Option: {
                String futuresAccount = findFuturesAccount(content.cust_id);
                String custId = toFuturesCustId(futuresAccount);
                FuturesGetDealRecordsPacket req = new FuturesGetDealRecordsPacket();
                req.header = new RequestHeader();
                req.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
                req.header.branch_id = futuresAccount.replace(custId, "");
                req.header.cust_id = custId;
                req.header.fun = "FUN412";
                req.header.token = token;
                req.header.reqNo = String.valueOf(moduleCode);
                OrderForm.TradeSession session = OrderForm.TradeSession.fromCode(content.session);
                // Session one selects the funex value SessionTwoFilter and session two
                // SessionOneFilter; any other session sends an empty funex.
                if (session == OrderForm.TradeSession.SESSION_ONE) {
                    req.header.funex = "SessionTwoFilter";
                } else if (session == OrderForm.TradeSession.SESSION_TWO) {
                    req.header.funex = "SessionOneFilter";
                } else {
                    req.header.funex = "";
                }
                // Futures deal queries send an empty map as the body.
                req.body = new HashMap<>();

                ajaxServiceManager.getFuturesQuoteApi().getDealRecords(req, callbackContext);
                break;
            }
            case Stock: {
                StockGetDealRecordsPacket req = new StockGetDealRecordsPacket();
                req.header = new RequestHeader();
                req.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
                req.header.branch_id = content.branch_id;
                req.header.cust_id = content.cust_id;
                req.header.fun = "FUN512";
                req.header.funex = "QueryAllSymbolWithEmergingFilter";
                req.header.token = token;
                req.header.reqNo = String.valueOf(moduleCode);

                req.body = new StockGetDealRecords();
                // queryType 0 for stock deals.
                req.body.queryType = "0";

                ajaxServiceManager.getStockQuoteApi().getDealRecords(req, callbackContext);
                break;
            }
        }
    }

    /**
     * Normalises an account to a seven-character customer id. Shorter input is parsed as an
     * integer and zero-padded, e.g. 123 becomes 0000123; longer input keeps its last seven
     * characters, e.g. F0181234567 gives 1234567. Input that does not parse, including an empty
     * string or null, is printed and returned unchanged.
     */
    public String toFuturesCustId(String custId) {
        try {
            if (TextUtils.isEmpty(custId) || custId.length() < 7) {
                int value = Integer.parseInt(custId);
                custId = String.format(Locale.ENGLISH, "%07d", value);
            } else {
                custId = custId.substring(custId.length() - 7);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return custId;
    }

    /**
     * Same direct-callback pattern as handleGetDealRecords. Futures and options send queryType 2
     * with a session filter; stocks send queryType 0 with the same funex as handleGetPreOrders,
     * which differs only in queryType 1.
     */
    public void handleGetOrders(JsGetOrdersPacker content, CallbackContext callbackContext) {
        TradeDispatcher dispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        AjaxServiceManager ajaxServiceManager = BaseApplication.getInstance().getModule(AjaxServiceManager.class);
        int moduleCode = dispatcher.nextRequestNo();
        String token = BaseApplication.getInstance().getModule(LoginManager.class).getToken();
        if (token == null) {
            token = "";
        }
        SymbolCache.MarketType marketType = SymbolCache.MarketType.fromCode(content.market);

        switch (marketType) {
            case Futures:
            case Option: {
                String futuresAccount = findFuturesAccount(content.cust_id);
                String custId = toFuturesCustId(futuresAccount);
                FuturesGetOrdersPacket req = new FuturesGetOrdersPacket();
                req.header = new RequestHeader();
                req.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
                req.header.branch_id = futuresAccount.replace(custId, "");
                req.header.cust_id = custId;
                req.header.fun = "FUN411";
                OrderForm.TradeSession session = OrderForm.TradeSession.fromCode(content.session);
                if (session == OrderForm.TradeSession.SESSION_ONE) {
                    req.header.funex = "SessionTwoFilter";
                } else if (session == OrderForm.TradeSession.SESSION_TWO) {
                    req.header.funex = "SessionOneFilter";
                } else {
                    req.header.funex = "";
                }

                req.header.token = token;
                req.header.reqNo = String.valueOf(moduleCode);
                req.body = new FuturesGetOrders();
                // queryType 2 for futures order lists, also used by handleGetWorkingOrders.
                req.body.queryType = "2";

                ajaxServiceManager.getFuturesQuoteApi().getOrders(req, callbackContext);
                break;
            }
            case Stock: {
                StockGetOrdersPacket req = new StockGetOrdersPacket();
                req.header = new RequestHeader();
                req.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
                req.header.branch_id = content.branch_id;
                req.header.cust_id = content.cust_id;
                req.header.fun = "FUN511";
                req.header.funex = "QueryAllSymbolWithEmergingFilterWithPreOrderErrorFilter";

                req.header.token = token;
                req.header.reqNo = String.valueOf(moduleCode);
                req.body = new StockGetOrders();
                req.body.queryType = "0";

                ajaxServiceManager.getStockQuoteApi().getOrders(req, callbackContext);
                break;
            }
        }
    }

    /**
     * Same hyphen insertion as normalizeFuturesAccount.
     */
    public String normalizeFuturesAccountCode(String contractCode) {
        try {
            contractCode = contractCode.replace("F018", "F018-");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contractCode;
    }


    /**
     * Always a stock query whatever content.market holds; queryType 1 separates it from the stock
     * branch of handleGetOrders.
     */
    public void handleGetPreOrders(JsGetPreOrdersPacker content, CallbackContext callbackContext) {
        TradeDispatcher dispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        int moduleCode = dispatcher.nextRequestNo();
        String token = BaseApplication.getInstance().getModule(LoginManager.class).getToken();
        if (token == null) {
            token = "";
        }
        StockGetOrdersPacket req = new StockGetOrdersPacket();
        req.header = new RequestHeader();
        req.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
        req.header.branch_id = content.branch_id;
        req.header.cust_id = content.cust_id;
        req.header.fun = "FUN511";
        req.header.funex = "QueryAllSymbolWithEmergingFilterWithPreOrderErrorFilter";

        req.header.token = token;
        req.header.reqNo = String.valueOf(moduleCode);
        req.body = new StockGetOrders();
        req.body.queryType = "1";

        AjaxServiceManager ajaxServiceManager = BaseApplication.getInstance().getModule(AjaxServiceManager.class);
        ajaxServiceManager.getStockQuoteApi().getOrders(req, callbackContext);
    }

    /**
     * Out-board counterpart of findFuturesAccount: the seven-character id is matched by suffix
     * against the out-board group, falling back to the id itself.
     */
    public String findOutBoardAccount(String contractCode) {
        String symbolId = toOutBoardCustId(contractCode);
        for (String futuresId : getOutBoardFuturesAccounts()) {
            if (futuresId.endsWith(symbolId)) {
                symbolId = futuresId;
                break;
            }
        }
        return symbolId;
    }

    /**
     * Only futures and options are handled; for other markets nothing is sent and the callback is
     * not used. The futures request pairs funex NonWorkingOrderFilter with queryType 2.
     */
    public void handleGetWorkingOrders(JsGetWorkingOrdersPacker content, CallbackContext callbackContext) {
        TradeDispatcher dispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        AjaxServiceManager ajaxServiceManager = BaseApplication.getInstance().getModule(AjaxServiceManager.class);
        int moduleCode = dispatcher.nextRequestNo();
        String token = BaseApplication.getInstance().getModule(LoginManager.class).getToken();
        if (token == null) {
            token = "";
        }
        SymbolCache.MarketType marketType = SymbolCache.MarketType.fromCode(content.market);

        switch (marketType) {
            case Futures:
            case Option: {
                String futuresAccount = findFuturesAccount(content.cust_id);
                String custId = toFuturesCustId(futuresAccount);
                FuturesGetWorkingOrdersPacket req = new FuturesGetWorkingOrdersPacket();
                req.header = new RequestHeader();
                req.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
                req.header.branch_id = futuresAccount.replace(custId, "");
                req.header.cust_id = custId;
                req.header.fun = "FUN411";
                req.header.funex = "NonWorkingOrderFilter";

                req.header.token = token;
                req.header.reqNo = String.valueOf(moduleCode);
                req.body = new FuturesGetWorkingOrders();
                req.body.queryType = "2";

                ajaxServiceManager.getFuturesQuoteApi().getWorkingOrders(req, callbackContext);
                break;
            }
        }
    }

    /**
     * Same seven-character normalisation as toFuturesCustId, applied to out-board accounts.
     */
    public String toOutBoardCustId(String custId) {
        try {
            if (TextUtils.isEmpty(custId) || custId.length() < 7) {
                int value = Integer.parseInt(custId);
                custId = String.format(Locale.ENGLISH, "%07d", value);
            } else {
                custId = custId.substring(custId.length() - 7);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return custId;
    }

    /**
     * Builds a new-order form per market, registers a waiter under its module code and calls
     * sendNewOrder. Futures and options take the account as given in content.account and may add a
     * counter leg with its own side; stock accounts are branch id plus customer id. If
     * sendNewOrder returns early for an empty account, the waiter answers with the timeout JSON
     * after 30 seconds.
     */
    public void handleNewOrder(JsNewOrderPacker content, CallbackContext callbackContext) {
        final CallbackContext callback = callbackContext;

        TradeDispatcher dispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        SymbolCache.MarketType marketType = SymbolCache.MarketType.fromCode(content.market);
        switch (marketType) {
            case Futures: {
                OrderForm form = new OrderForm();
                form.setSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId, content.month));
                form.setDayTrading(OrderForm.DayTradingFlag.fromTradeFlag(content.od));
                form.setTimeInForce(OrderForm.TimeInForce.fromCode(content.orderRole));
                form.setStrategy(OrderForm.OrderStrategy.fromAlternateCode(content.os));
                form.setOrderType(OrderForm.OrderType.fromCodeTwo(content.ot));
                form.setPrice(content.price);
                form.setSide(OrderForm.OrderSide.fromCode(content.buysell));
                // Long.parseLong throws NumberFormatException for a non-numeric quantity before
                // the waiter is registered.
                form.setOrderQuantity(Long.parseLong(content.quantity));
                form.setAccount(content.account);
                // A second month adds a counter leg, signed in the second-leg fields with buysell2
                // from content.buysell2.
                if (!TextUtils.isEmpty(content.month2)) {
                    form.setCounterSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId2, content.month2));
                    form.setCloseSide(OrderForm.OrderSide.fromCode(content.buysell2));
                }
                requestCache.register(form.getModuleCode(), new ResponseWaiter.ResponseCallback<JSONObject>() {
                    @Override
                    public void onTimeout() {
                        try {
                            JSONObject status = new JSONObject();
                            status.put("code", "99-999");
                            status.put("msg", BaseApplication.getInstance().getString(R.string.network_timeout));

                            JSONObject metaObject = new JSONObject();
                            metaObject.put("header", status);

                            callback.error(metaObject);
                        } catch (JSONException e) {
                            callback.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResult(JSONObject result) {
                        callback.success(result);
                    }
                });
                sendNewOrder(form);
                break;
            }
            case Option: {
                OrderForm form = new OrderForm();
                form.setSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId, content.strikePrice, content.cp, content.month));
                form.setDayTrading(OrderForm.DayTradingFlag.fromTradeFlag(content.od));
                form.setTimeInForce(OrderForm.TimeInForce.fromCode(content.orderRole));
                form.setStrategy(OrderForm.OrderStrategy.fromAlternateCode(content.os));
                form.setOrderType(OrderForm.OrderType.fromCodeTwo(content.ot));
                form.setPrice(content.price);
                form.setSide(OrderForm.OrderSide.fromCode(content.buysell));
                form.setOrderQuantity(Long.parseLong(content.quantity));
                form.setAccount(content.account);
                if (!TextUtils.isEmpty(content.month2)) {
                    form.setCounterSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId2, content.strikePrice2, content.cp2, content.month2));
                    form.setCloseSide(OrderForm.OrderSide.fromCode(content.buysell2));
                }
                requestCache.register(form.getModuleCode(), new ResponseWaiter.ResponseCallback<JSONObject>() {
                    @Override
                    public void onTimeout() {
                        try {
                            JSONObject status = new JSONObject();
                            status.put("code", "99-999");
                            status.put("msg", BaseApplication.getInstance().getString(R.string.network_timeout));

                            JSONObject metaObject = new JSONObject();
                            metaObject.put("header", status);

                            callback.error(metaObject);
                        } catch (JSONException e) {
                            callback.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResult(JSONObject result) {
                        callback.success(result);
                    }
                });
                sendNewOrder(form);
                break;
            }
            case Stock: {
                OrderForm form = new OrderForm();
                form.setSymbol(dispatcher.getOrCreateQuoteSubscription(marketType).getSymbol(content.prodId));
                form.setSide(OrderForm.OrderSide.fromCode(content.buysell));
                form.setMode(OrderForm.TradeMode.fromCode(content.orderMode));
                form.setKind(OrderForm.OrderKind.fromCode(content.orderKind));
                form.setTimeInForce(OrderForm.TimeInForce.fromCode(content.orderRole));
                form.setPriceLimit(OrderForm.PriceLimitType.fromCode(content.orderInstruct));
                form.setPrice(content.price);
                form.setOrderQuantity(Long.parseLong(content.quantity));
                // Stock accounts are rebuilt from branch and customer ids, which sendNewOrder
                // splits again by the last seven characters.
                form.setAccount(content.branch_id + content.cust_id);
                requestCache.register(form.getModuleCode(), new ResponseWaiter.ResponseCallback<JSONObject>() {
                    @Override
                    public void onTimeout() {
                        try {
                            JSONObject status = new JSONObject();
                            status.put("code", "99-999");
                            status.put("msg", BaseApplication.getInstance().getString(R.string.network_timeout));

                            JSONObject metaObject = new JSONObject();
                            metaObject.put("header", status);

                            callback.error(metaObject);
                        } catch (JSONException e) {
                            callback.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResult(JSONObject result) {
                        callback.success(result);
                    }
                });
                sendNewOrder(form);
                break;
            }
        }
    }

    /**
     * Same seven-character normalisation as toFuturesCustId, applied to stock accounts.
     */
    public String toStockCustId(String custId) {
        try {
            if (TextUtils.isEmpty(custId) || custId.length() < 7) {
                int value = Integer.parseInt(custId);
                custId = String.format(Locale.ENGLISH, "%07d", value);
            } else {
                custId = custId.substring(custId.length() - 7);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return custId;
    }

    /**
     * Creates a touch-price condition from one form or a pair. Each form's check text is joined
     * with a comma and signed as one text, and the trigger prices are joined the same way; shift
     * conditions then append the first form's sequence. Example: triggers 100 and 105 with a shift
     * condition send price "100,105,<sequence>". Only futures and options are handled.
     */
    public void createTouchPriceCond(OrderForm... orderForms) {
        // No forms, more than two forms, or a null first form return without any event.
        if (orderForms == null || orderForms.length < 1 || orderForms.length > 2) {
            return;
        }
        OrderForm orderForm = orderForms[0];
        OrderForm pairForm = null;
        if (orderForms.length == 2) {
            pairForm = orderForms[1];
        }
        if (orderForm == null) {
            return;
        }
        BaseApplication application = BaseApplication.getInstance();
        AjaxServiceManager ajaxServiceManager = application.getModule(AjaxServiceManager.class);

        SymbolQuote account = orderForm.getSymbol();
        LoginManager loginManager = application.getModule(LoginManager.class);
        String idno = loginManager.getIdno();
        // The first form's contract code, sent unsigned next to the signed text.
        String symbol = account.getCode();
        switch (account.getMarket()) {
            case Futures:
            case Option: {
                String orderCheckText = buildOrderCheckText(orderForm);
                String price = orderForm.getTriggerPrice();
                if (pairForm != null) {
                    orderCheckText = orderCheckText + "," + buildOrderCheckText(pairForm);
                    price = price + "," + pairForm.getTriggerPrice();
                }

                if (orderForm.getTouchCondition() == OrderForm.TouchCondition.SHIFT_LESS_THAN || orderForm.getTouchCondition() == OrderForm.TouchCondition.SHIFT_MORE_THAN) {
                    price = price + "," + orderForm.getSequence();
                }
                SignResult signResult = signRequest(idno, orderCheckText);
                if (signResult.success) {
                    // The condition type comes from the first form's touch condition; the pair
                    // form adds only its check text and trigger price. A signing failure posts its
                    // message through postCreateTouchPriceError.
                    ajaxServiceManager.getMarketApi().createTouchPriceCond(signResult.pkcs1Signature, signResult.base64Data, signResult.signCode, signResult.signedText, symbol, price, String.valueOf(orderForm.getTouchCondition().getCode()));
                } else {
                    postCreateTouchPriceError(signResult.errorMessage);
                }
                break;
            }
        }
    }

    /**
     * Entry point for pushed packets: each data type is cast to its packet class and routed, with
     * reload and live variants sharing a handler that checks the type itself. Types not listed are
     * ignored.
     */
    public void onResponse(ResponseBasePacket message) {
        switch (message.getDataType()) {
            case RESTOCKING_ORDER_UPDATE:
            case ORDER_UPDATE: {
                onOrderUpdate((OrderUpdatePacket) message);
                break;
            }
            case RESTOCKING_TOUCH_PRICE_UPDATE:
            case TOUCH_PRICE_UPDATE: {
                onTouchPriceUpdate((TouchPriceUpdatePacket) message);
                break;
            }
            case FUTURES_OPTION_INVENTORY_UPDATE: {
                onFuturesOptionInventory((FuturesOptionInventoryPacket) message);
                break;
            }
            case RISK_MARKET_ANALYSIS: {
                onRiskMarketAnalysis((RiskMarketAnalysisUpdatePacket) message);
                break;
            }
            case RISK_UP_DOWN: {
                onRiskUpDown((RiskUpDownUpdatePacket) message);
                break;
            }
            case RISK_PROFIT_AND_LOSS: {
                onRiskProfitAndLoss((RiskProfitAndLossUpdatePacket) message);
                break;
            }
            case RESTOCKING_ORDER_UPDATE_BY_ACCOUNT:
            case ORDER_UPDATE_BY_ACCOUNT: {
                onOrderUpdateByAccount((OrderUpdateByAccountPacket) message);
                break;
            }
        }
    }

    /**
     * Finds a handler by market and account. Option lookups use the Futures group and
     * OutBoardOption the OutBoardFutures group; a number without the group prefix widens to the
     * first group account containing it, then AccountGroup.findAccount resolves it. The result is
     * an unchecked cast to the caller's type, so a caller expecting another handler class gets a
     * ClassCastException at the call site. Returns null for an unknown group, a null number or no
     * match.
     */
    public <T extends TradeRecords> T findAccountHandler(SymbolCache.MarketType marketType, String accountNumber) {
        TradeRecords accountHandler = null;

        SymbolCache.MarketType searchType = marketType;
        if (searchType == SymbolCache.MarketType.Option) {
            searchType = SymbolCache.MarketType.Futures;
        }
        if (searchType == SymbolCache.MarketType.OutBoardOption) {
            searchType = SymbolCache.MarketType.OutBoardFutures;
        }

        AccountGroup accountGroup = accountGroups.get(searchType);
        if (accountGroup != null && accountNumber != null) {
            if (searchType == SymbolCache.MarketType.Futures) {
                // accept either the full futures account or a partial account number
                if (!accountNumber.contains("F018")) {
                    // Only numbers without the F018 prefix are widened, to the first account in
                    // sorted order that contains them, e.g. 1234567 becomes F0181234567.
                    for (String futuresId : accountGroup.getAccountNames()) {
                        if (futuresId.contains(accountNumber)) {
                            accountNumber = futuresId;
                            break;
                        }
                    }
                }
            } else if (searchType == SymbolCache.MarketType.OutBoardFutures) {
                // accept either the full out-board account or a partial account number
                if (!accountNumber.contains("G018")) {
                    // Same widening for out-board numbers lacking the G018 prefix.
                    for (String outBoardId : accountGroup.getAccountNames()) {
                        if (outBoardId.contains(accountNumber)) {
                            accountNumber = outBoardId;
                            break;
                        }
                    }
                }
            }

            // The group's own containment search still runs, so a full key resolves to itself and
            // an unmatched number may still match there.
            accountHandler = accountGroup.findAccount(accountNumber);
        }
        if (accountHandler != null) {
            return (T) accountHandler;
        }

        return null;
    }

    public String getFirstFuturesAccount() {
        AccountGroup accountGroup = accountGroups.get(SymbolCache.MarketType.Futures);
        return accountGroup != null ? accountGroup.getFirstAccount() : "";
    }

    /**
     * Options share the Futures group, so this returns the same account as getFirstFuturesAccount.
     */
    public String getFirstOptionAccount() {
        AccountGroup accountGroup = accountGroups.get(SymbolCache.MarketType.Futures);
        return accountGroup != null ? accountGroup.getFirstAccount() : "";
    }

    public String getFirstOutBoardAccount() {
        AccountGroup accountGroup = accountGroups.get(SymbolCache.MarketType.OutBoardFutures);
        return accountGroup != null ? accountGroup.getFirstAccount() : "";
    }

    /**
     * Sends the request through the portal to mPortal/WEBSERVER, passing 2 as the last argument;
     * every MQTT request in this class goes through here.
     */
    void sendMqttRequest(RequestBasePacket request) {
        BaseApplication application = BaseApplication.getInstance();
        MasterApplication masterApp = (MasterApplication) application;
        masterApp.getMPortal().sendPacket("mPortal/WEBSERVER", request, 2);
    }
}
