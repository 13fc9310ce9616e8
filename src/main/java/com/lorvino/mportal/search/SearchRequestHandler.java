/*
 * Serves one search request from the web layer. The constructor splits an "appId|json" string and
 * decodes the first parameter set and its search kind. handleRequest then picks one send method,
 * which reads the account's trade records and sends a JSON reply tagged with appId through the
 * application's event handler. Five kinds reply before handleRequest returns. The inventory kind
 * instead registers this object on the trading report event bus, asks for inventory, and replies
 * later from onInventoryUpdate after matching the event against the records and symbol kept in the
 * volatile fields. Each send method catches and prints its own exceptions, so a failure there
 * sends no reply.
 */
package com.lorvino.mportal.search;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import app.core.MasterApplication;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.TouchPrice;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.core.order.TradeRecords;
import com.lorvino.core.order.Deal;
import com.lorvino.core.order.OrderRecord;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.event.mqtt.Event_InventoryUpdate;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.mportal.product.search.Request.JsRequest;
import com.lorvino.pkt.js.JsInventoryAndWorkingUpdate;
import com.lorvino.pkt.js.JsInventoryAndWorkingUpdatePacket;
import com.lorvino.pkt.js.JsOrderUpdate;
import com.lorvino.pkt.js.JsOrderUpdatePacket;
import com.lorvino.pkt.js.JsWorkingData;
import com.lorvino.pkt.js.JsWorkingUpdate;
import com.lorvino.pkt.js.JsWorkingUpdatePacket;
import com.lorvino.pkt.mqtt.response.ServiceResponse;
import com.lorvino.pkt.mqtt.response.ServiceResponseData;
import com.lorvino.pkt.mqtt.response.TouchPriceData;
import com.lorvino.pkt.mqtt.response.TouchPriceUpdate;
import com.lorvino.pkt.mqtt.response.TouchPriceUpdatePacket;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class SearchRequestHandler {
    /**
     * Stays Non when parsing fails, and Non matches no case in handleRequest, so an unparseable
     * request does nothing.
     */
    private JsRequest.SearchType searchType = JsRequest.SearchType.Non;
    private JsRequest.ParamsBean params;
    private String appId = "";
    private Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * These are volatile because updateInventoryAndWorking writes them on the calling thread,
     * while onInventoryUpdate reads them and the event bus may run it on a background thread.
     */
    private volatile TradeRecords requestedRecords;
    private volatile SymbolQuote requestedSymbol;

    public SearchRequestHandler(String searchData) {
        //解析JS發送過來的資料
        try {
            // The regex "[|]" splits on a literal pipe. For "app1|{...}", appId is "app1". Without
            // a pipe, appId takes the whole string and the next line throws, leaving params null
            // and searchType Non. Any text after a second pipe is ignored.
            appId = searchData.split("[|]")[0];
            // Parsing through JSONObject first means text that is not a JSON object throws here,
            // before Gson sees it.
            JSONObject json = new JSONObject(searchData.split("[|]")[1]);
            JsRequest model = gson.fromJson(json.toString(), new TypeToken<JsRequest>() {
            }.getType());
            // Only the first parameter set is used. An empty list throws here, and searchType
            // stays Non.
            params = model.getParams().get(0);
            // Gson maps searchDataType by the enum's serialized names, not through
            // SearchType.getSearchType.
            searchType = params.getSearchDataType();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The packet JSON travels as a string inside "msg" rather than as a nested object, next to
     * appId. Any failure is printed and the reply is simply not sent.
     */
    private void sendMessageBack(String packetJson) {
        try {
            JSONObject newjson = new JSONObject();
            newjson.put("msg", packetJson);
            newjson.put("appId", appId);
            ((MasterApplication) BaseApplication.getInstance()).getEventHandler().sendWithParams(JsMessageHandler.JsAction.ML_DPSearchMsgBack, newjson);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This must run before updateInventoryAndWorking sends its request, so an inventory event
     * posted in reply cannot arrive before this object is subscribed.
     */
    private void registerEventBus() {
        BaseApplication.getInstance().getModule(TradingReportManager.class)
                .getEventBus()
                .register(this);
    }

    private void unregisterEventBus() {
        BaseApplication.getInstance().getModule(TradingReportManager.class)
                .getEventBus()
                .unregister(this);
    }


    /**
     * Expects registerEventBus to have run already. Every path that will get no reply unregisters:
     * an empty appId, a market other than Futures or Option, a null symbol, or any exception. So
     * the handler never stays subscribed without a pending request.
     */
    private void updateInventoryAndWorking() {
        if (TextUtils.isEmpty(appId)) {
            unregisterEventBus();
            return;
        }
        try {
            SymbolCache.MarketType marketType = SymbolCache.MarketType.fromCode(params.getProdType());
            TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
            TradeRecords tradeRecords = tradingReportManager.findAccountHandler(marketType, params.getActNo());
            SymbolQuote realTimeSymbol = null;
            // Futures resolve a symbol by product id and month. Options add getPrice() and
            // getCp(). Any other market leaves realTimeSymbol null.
            if (marketType == SymbolCache.MarketType.Futures) {
                realTimeSymbol = BaseApplication.getInstance().getModule(TradeDispatcher.class)
                        .getOrCreateQuoteSubscription(marketType)
                        .getSymbol(params.getProdId(), params.getMonth());
            } else if (marketType == SymbolCache.MarketType.Option) {
                realTimeSymbol = BaseApplication.getInstance().getModule(TradeDispatcher.class)
                        .getOrCreateQuoteSubscription(marketType)
                        .getSymbol(params.getProdId(), params.getPrice(), params.getCp(), params.getMonth());
            }
            if (realTimeSymbol != null) {
                // Saved before the request so onInventoryUpdate can tell its reply apart from
                // other inventory events.
                requestedRecords = tradeRecords;
                requestedSymbol = realTimeSymbol;
                tradingReportManager.requestFuturesInventory(tradeRecords.getAccount(), realTimeSymbol);
            } else {
                unregisterEventBus();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            unregisterEventBus();
        }
    }

    /**
     * Replies with the first inventory event for the requested account and symbol, then
     * unregisters, so later inventory events are not forwarded by this handler.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onInventoryUpdate(Event_InventoryUpdate event) {
        TradeRecords records = BaseApplication.getInstance().getModule(TradingReportManager.class)
                .findAccountHandler(event.m_Symbol.getMarket(), event.m_Account);
        // TradeRecords are compared by reference, so the event's market and account must resolve
        // to the very instance saved earlier. A non-matching event returns early and leaves the
        // subscription in place.
        if (records != requestedRecords || !event.m_Symbol.equals(requestedSymbol)) return;
        // The working orders sent alongside the inventory are limited to the event's symbol.
        Collection<OrderRecord> workingOrders = records.getSortedOrders(event.m_Symbol, false);
        //build json object
        ServiceResponse serviceResponse = new JsInventoryAndWorkingUpdatePacket();
        serviceResponse.serviceResponse = new ServiceResponseData<>();
        serviceResponse.serviceResponse.body = new JsInventoryAndWorkingUpdate(event, workingOrders);
        serviceResponse.serviceResponse.code = "00-000";
        sendMessageBack(gson.toJson(serviceResponse));
        // This runs even if sending fails, because sendMessageBack catches its own exceptions.
        unregisterEventBus();
    }

    private void sendDealPacket() {
        if (TextUtils.isEmpty(appId)) return;
        try {
            SymbolCache.MarketType marketType = SymbolCache.MarketType.fromCode(params.getProdType());
            TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
            TradeRecords tradeRecords = tradingReportManager.findAccountHandler(marketType, params.getActNo());
            ArrayList<JsOrderUpdate> jsData = new ArrayList<>();
            // getDealsBySession receives true only when the request's "type" key is "0".
            Collection<Deal> deals = tradeRecords.getDealsBySession(params.isMorningSession());

            // Each deal adds one entry per leg. For example, three deals of which one has both
            // legs give four entries. The two entries of a two-legged deal share the deal and
            // differ in contract, symbol name and side.
            for (Deal deal : deals) {
                OrderRecord order = deal.getOrder();
                jsData.add(new JsOrderUpdate(deal, order.getContract1(), order.getSymbolName(), order.getBsSide()));
                if (order.hasBothLegs()) {
                    jsData.add(new JsOrderUpdate(deal, order.getContract2(), order.getSymbolName2(), order.getBsSide2()));
                }
            }
            JsOrderUpdatePacket packet = new JsOrderUpdatePacket(jsData);
            String packetJson = gson.toJson(packet);
            sendMessageBack(packetJson);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendOrderPacket() {
        if (TextUtils.isEmpty(appId)) return;
        try {
            SymbolCache.MarketType marketType = SymbolCache.MarketType.fromCode(params.getProdType());
            TradeRecords tradeRecords = BaseApplication.getInstance().getModule(TradingReportManager.class).findAccountHandler(marketType, params.getActNo());
            Collection<OrderRecord> orders = tradeRecords.getOrdersBySession(params.isMorningSession());
            ArrayList<JsOrderUpdate> jsData = new ArrayList<>();
            // Same one-entry-per-leg flattening as sendDealPacket, built from the order itself
            // instead of a deal.
            for (OrderRecord order : orders) {
                jsData.add(new JsOrderUpdate(order, order.getContract1(), order.getSymbolName(), order.getBsSide()));
                if (order.hasBothLegs()) {
                    jsData.add(new JsOrderUpdate(order, order.getContract2(), order.getSymbolName2(), order.getBsSide2()));
                }
            }
            JsOrderUpdatePacket packet = new JsOrderUpdatePacket(jsData);
            String packetJson = gson.toJson(packet);
            sendMessageBack(packetJson);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendWorkingPacket() {
        if (TextUtils.isEmpty(appId)) return;
        try {
            SymbolCache.MarketType marketType = SymbolCache.MarketType.fromCode(params.getProdType());
            TradeRecords tradeRecords = BaseApplication.getInstance().getModule(TradingReportManager.class).findAccountHandler(marketType, params.getActNo());
            // Takes every working order of the account, with no session or symbol filter. Unlike
            // the deal and order replies, the list is wrapped in the ServiceResponse envelope with
            // a code.
            Collection<OrderRecord> orders = tradeRecords.getWorkingOrders();
            ArrayList<JsWorkingData> dataList = new ArrayList<>();
            for (OrderRecord order : orders) {
                dataList.add(new JsWorkingData(order));
            }
            //build json object
            ServiceResponse serviceResponse = new JsWorkingUpdatePacket();
            serviceResponse.serviceResponse = new ServiceResponseData<>();
            serviceResponse.serviceResponse.body = new JsWorkingUpdate(dataList);
            serviceResponse.serviceResponse.code = "00-000";
            sendMessageBack(gson.toJson(serviceResponse));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendTouchPackets() {
        if (TextUtils.isEmpty(appId)) return;
        try {
            SymbolCache.MarketType marketType = SymbolCache.MarketType.fromCode(params.getProdType());
            ArrayList<TouchPriceData> touchPriceDataList = new ArrayList<>();
            TradeRecords tradeRecords = BaseApplication.getInstance().getModule(TradingReportManager.class).findAccountHandler(marketType, params.getActNo());
            // Touch prices are selected by the request's market type only, not by product or
            // month.
            Collection<TouchPrice> touchPrices = tradeRecords.getTouchPricesByType(marketType);
            for (TouchPrice touchPrice : touchPrices) {
                TouchPriceData data = touchPrice.getData();
                // sysTime must be epoch milliseconds as decimal text. A non-numeric value throws
                // here and drops the whole reply. The date uses slashes and the device's default
                // time zone. submitTime and qryMatch are written onto the object that getData
                // returned.
                data.submitTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date(Long.parseLong(data.sysTime)));
                data.qryMatch = tradeRecords.getOrderStatus(data.seqNo);
                touchPriceDataList.add(data);
            }
            ServiceResponse serviceResponse = new TouchPriceUpdatePacket();
            serviceResponse.serviceResponse = new ServiceResponseData<>();
            serviceResponse.serviceResponse.body = new TouchPriceUpdate();
            serviceResponse.serviceResponse.code = "00-000";
            // endTime records when the reply was built, using dashes where submitTime uses
            // slashes.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            ((TouchPriceUpdate) serviceResponse.serviceResponse.body).endTime = df.format(new Date());
            ((TouchPriceUpdate) serviceResponse.serviceResponse.body).dataList = touchPriceDataList;
            sendMessageBack(gson.toJson(serviceResponse));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendTouchPriceBySymbol() {
        if (TextUtils.isEmpty(appId)) return;
        try {
            SymbolCache.MarketType marketType = SymbolCache.MarketType.fromCode(params.getProdType());
            ServiceResponse serviceResponse = new TouchPriceUpdatePacket();
            ArrayList<TouchPriceData> touchPriceDataList = new ArrayList<>();
            TradeRecords tradeRecords = BaseApplication.getInstance().getModule(TradingReportManager.class).findAccountHandler(marketType, params.getActNo());
            SymbolQuote realTimeSymbol = null;
            // Symbol lookup is the same as in updateInventoryAndWorking, except that options use
            // getStkPrice() for the price. Other markets pass a null symbol on to
            // getTouchPricesByAccount.
            if (marketType == SymbolCache.MarketType.Futures) {
                realTimeSymbol = BaseApplication.getInstance().getModule(TradeDispatcher.class)
                        .getOrCreateQuoteSubscription(marketType)
                        .getSymbol(params.getProdId(), params.getMonth());
            } else if (marketType == SymbolCache.MarketType.Option) {
                realTimeSymbol = BaseApplication.getInstance().getModule(TradeDispatcher.class)
                        .getOrCreateQuoteSubscription(marketType)
                        .getSymbol(params.getProdId(), params.getStkPrice(), params.getCp(), params.getMonth());
            }
            Collection<TouchPrice> touchPrices = tradeRecords.getTouchPricesByAccount(realTimeSymbol);
            for (TouchPrice touchPrice : touchPrices) {
                TouchPriceData data = touchPrice.getData();
                // Each entry is stamped as in sendTouchPackets: submitTime from sysTime, and
                // qryMatch from the order status of seqNo.
                data.submitTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date(Long.parseLong(data.sysTime)));
                data.qryMatch = tradeRecords.getOrderStatus(data.seqNo);
                touchPriceDataList.add(data);
            }
            serviceResponse.serviceResponse = new ServiceResponseData<>();
            serviceResponse.serviceResponse.body = new TouchPriceUpdate();
            serviceResponse.serviceResponse.code = "00-000";
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            ((TouchPriceUpdate) serviceResponse.serviceResponse.body).endTime = df.format(new Date());
            ((TouchPriceUpdate) serviceResponse.serviceResponse.body).dataList = touchPriceDataList;
            sendMessageBack(gson.toJson(serviceResponse));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Call once after construction. Only INVENTORY_AND_WORKING replies later through the event
     * bus. The other kinds send before returning, and Non sends nothing.
     */
    public void handleRequest() {
        switch (searchType) {
            case ORDER:
                sendOrderPacket();
                break;
            case INVENTORY_AND_WORKING:
                // Registration comes first, and updateInventoryAndWorking unregisters on every
                // path where no reply will come.
                registerEventBus();
                updateInventoryAndWorking();
                break;
            case TOUCH_BY_SYMBOL:
                sendTouchPriceBySymbol();
                break;
            case TOUCH:
                sendTouchPackets();
                break;
            case WORKING:
                sendWorkingPacket();
                break;
            case DEAL:
                sendDealPacket();
                break;
        }
    }
}
