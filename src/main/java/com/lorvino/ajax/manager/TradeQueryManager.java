/*
 * Builds query requests for an account's out-board trading data: deal records, open positions (all
 * or for one contract), lightning products, orders, working orders and margin. Each request is
 * sent asynchronously through the Retrofit instance that the RestManager supplies. The JSON reply
 * is parsed with that manager's Gson, and the outcome is posted as an event on the
 * AjaxServiceManager event bus, so callers never get a value back from these methods. Each query
 * method resolves the account, fills a header from application modules, and sends a small map
 * body. Its callback then turns the reply's code, message and data into a success or failure
 * event. The only state the class keeps is the RestManager; the token, request number and account
 * mapping are read fresh from application modules on every call.
 */
package com.lorvino.ajax.manager;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;
import app.core.MasterApplication;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.event.ajax.Event_GetDealRecords;
import com.lorvino.event.ajax.Event_GetInventory;
import com.lorvino.event.ajax.Event_GetLightningProduct;
import com.lorvino.event.ajax.Event_GetOrders;
import com.lorvino.event.ajax.Event_GetUserProfits;
import com.lorvino.event.ajax.Event_GetWorkingOrders;
import com.lorvino.event.mqtt.Event_InventoryUpdate;
import com.lorvino.local.R;
import com.lorvino.login.LoginManager;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.ResponseTemplateRHB;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;
import com.lorvino.pkt.mqtt.response.InventoryData;
import com.lorvino.pkt.mqtt.response.OutBoardGetInventoryData;
import com.lorvino.pkt.mqtt.response.OutBoardGetLightningProductData;
import com.lorvino.pkt.mqtt.response.body.OutBoardGetDealRecordsUpdate;
import com.lorvino.pkt.mqtt.response.body.OutBoardGetInventoryUpdate;
import com.lorvino.pkt.mqtt.response.body.OutBoardGetLightningProductUpdate;
import com.lorvino.pkt.mqtt.response.body.OutBoardGetOrdersUpdate;
import com.lorvino.pkt.mqtt.response.body.OutBoardGetUserProfitsUpdate;
import com.lorvino.pkt.mqtt.response.body.OutBoardGetWorkingOrdersUpdate;
import com.lorvino.pkt.mqtt.response.header.ResponseHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps no per-request state, so the query methods can be called in any order and any number of
 * times. Each call draws a new request number and enqueues its own independent call.
 */
public class TradeQueryManager
{
    /**
     * Source of both the Retrofit instance used to create OutBoardQueryApi and the Gson instance
     * used to parse every reply. It is set once by the constructor and shared by all queries and
     * their callbacks.
     */
    private RestManager restManager;

    /**
     * The RestManager is stored as given. Every query dereferences it when it enqueues its call
     * and again inside its callback.
     */
    public TradeQueryManager(RestManager restManager)
    {
        this.restManager = restManager;
    }

    /**
     * Queries deal records with header function QueryDealOutS and an empty body. The result is
     * posted as Event_GetDealRecords: the data list, or an empty list on success, tagged with the
     * out-board account; otherwise a message without an account.
     */
    public void queryDealRecords(String account)
    {
        // The caller's account is mapped to its out-board account, and the customer id is derived
        // from that. Both come from TradingReportManager, and every query method repeats these
        // three steps.
        TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        String outBoardAccount = tradingReportManager.findOutBoardAccount(account);
        String outBoardCustId = tradingReportManager.toOutBoardCustId(outBoardAccount);
        
        RequestTemplateHB requestTemplate =
                new RequestTemplateHB<>();

        // header
        {
            requestTemplate.header = new RequestHeader();
            // The version field is filled with the application's data directory name, read through
            // a cast of the application instance to MasterApplication.
            requestTemplate.header.ver = ((MasterApplication) BaseApplication.getInstance()).getDataDirName();
            // The branch id is the out-board account with every occurrence of the customer id
            // removed. For example, account "9A00123" with customer id "00123" gives "9A". If
            // findOutBoardAccount returns null, this line throws before any request is sent.
            requestTemplate.header.branch_id = outBoardAccount.replace(outBoardCustId, "");
            requestTemplate.header.cust_id = outBoardCustId;
            // Selects the server-side function. The endpoint method called below and this name
            // must match the reply type parsed in the callback.
            requestTemplate.header.fun = "QueryDealOutS";
            // An empty function extension means no sub-mode. Compare queryOrders ("ALL") and
            // queryWorkingOrders ("UN"), which share the function name and differ here.
            requestTemplate.header.funex = "";
            // The login token is read at send time, so a query made before login or after logout
            // carries whatever token LoginManager holds at that moment.
            String token = BaseApplication.getInstance().getModule(LoginManager.class).getToken();
            requestTemplate.header.token = token;
            // Each request gets the dispatcher's next request number, sent as a decimal string.
            // Queries therefore draw from the same counter as other users of TradeDispatcher.
            int requestNo = BaseApplication.getInstance().getModule(TradeDispatcher.class).nextRequestNo();
            requestTemplate.header.reqNo = String.valueOf(requestNo);
        }

        // body
        {
            // Deal records need no body parameters, but the body is still sent as an empty map
            // rather than left null.
            requestTemplate.body = new HashMap<>();
        }

        // The call is enqueued, so this method returns at once. The second constructor argument,
        // here the out-board account, comes back to the callback as its input parameter. The first
        // argument is the class-name-suffixed tag, for example "getDealRecordsTradeQueryManager".
        restManager.getRetrofit()
                .create(OutBoardQueryApi.class)
                .queryDealOut(requestTemplate)
                .enqueue(new RestCallback<String, String>(
                "getDealRecords" + TradeQueryManager.class.getSimpleName(),
                outBoardAccount)
        {
            // Runs with the raw reply text. Every path through this method posts exactly one
            // Event_GetDealRecords, including the path where parsing throws.
            @Override
            public void onSuccess(String object, String input)
            {

                try
                {
                    // The anonymous TypeToken subclass keeps the full generic type. Without it
                    // Gson would lose the body type to erasure and could not build
                    // OutBoardGetDealRecordsUpdate.
                    ResponseTemplateRHB<RequestHeader, ResponseHeader, OutBoardGetDealRecordsUpdate> responseTemplate =
                            restManager.getGson().fromJson(object,
                                    new TypeToken<ResponseTemplateRHB<RequestHeader, ResponseHeader, OutBoardGetDealRecordsUpdate>>()
                                    {
                                    }.getType());
                    // A reply that parses to null, or one with no header, has no code to inspect
                    // and is reported as a network timeout further down.
                    if (responseTemplate != null && responseTemplate.header != null)
                    {
                        // The code "00-000" is the only code treated as success. Any other value,
                        // including a null code, takes the error branch.
                        if ("00-000".equals(responseTemplate.header.code))
                        {
                            // A successful reply with no body or no data list still posts a
                            // success event, with an empty list. Listeners can therefore clear
                            // their view instead of waiting.
                            if (responseTemplate.body != null && responseTemplate.body.data != null)
                            {
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetDealRecords(true, responseTemplate.body.data).setAccount(input));
                            }
                            else
                            {
                                // A raw ArrayList is used here, so the element type is unchecked.
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetDealRecords(true, new ArrayList()).setAccount(input));
                            }
                        }
                        else
                        {
                            // An empty or null server message falls back to the localized
                            // network-timeout text, so the failure event always carries some
                            // displayable text.
                            if (TextUtils.isEmpty(responseTemplate.header.msg))
                            {
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetDealRecords(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
                            }
                            else
                            {
                                // Failure events are built without setAccount, so, unlike the
                                // success events, they carry no account.
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetDealRecords(true, responseTemplate.header.msg));
                            }
                        }
                    }
                    else
                    {
                        // A missing header is reported the same way as a timeout.
                        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                new Event_GetDealRecords(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
                    }
                }
                catch (Exception e)
                {
                    // Parse or processing errors are printed and then turned into the same timeout
                    // event, so listeners always get a reply.
                    e.printStackTrace();
                    BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                            new Event_GetDealRecords(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
                }


            }

            // Transport failures ignore the Throwable and the account and post the timeout
            // message.
            @Override
            public void onError(Throwable t, String input)
            {
                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                        new Event_GetDealRecords(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
            }
        });
    }

    /**
     * Queries open positions for the whole account with function QueryOpenInterestOut and body
     * kind "T". It reports through Event_GetInventory using the same success, empty and failure
     * rules as queryDealRecords.
     */
    public void queryInventory(String account)
    {
        TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        String outBoardAccount = tradingReportManager.findOutBoardAccount(account);
        String outBoardCustId = tradingReportManager.toOutBoardCustId(outBoardAccount);
        
        RequestTemplateHB requestTemplate =
                new RequestTemplateHB<>();

        // header
        {
            requestTemplate.header = new RequestHeader();
            requestTemplate.header.ver = ((MasterApplication) BaseApplication.getInstance()).getDataDirName();
            requestTemplate.header.branch_id = outBoardAccount.replace(outBoardCustId, "");
            requestTemplate.header.cust_id = outBoardCustId;
            // Same function name as queryInventoryForContract. The two differ only in the extra
            // contract fields that method adds to the body and in how the reply is handled.
            requestTemplate.header.fun = "QueryOpenInterestOut";
            requestTemplate.header.funex = "";
            String token = BaseApplication.getInstance().getModule(LoginManager.class).getToken();
            requestTemplate.header.token = token;
            int requestNo = BaseApplication.getInstance().getModule(TradeDispatcher.class).nextRequestNo();
            requestTemplate.header.reqNo = String.valueOf(requestNo);
        }

        // body
        {
            // The body map is filled through a raw Map cast. The "kind" value "T" is sent as is,
            // in both inventory queries.
            requestTemplate.body = new HashMap<>();
            ((Map) requestTemplate.body).put("kind", "T");
        }

        // Both inventory queries use the same endpoint and the same tag string,
        // "getInventoryTradeQueryManager".
        restManager.getRetrofit()
                .create(OutBoardQueryApi.class)
                .queryOpenInterestOut(requestTemplate)
                .enqueue(new RestCallback<String, String>(
                "getInventory" + TradeQueryManager.class.getSimpleName(),
                outBoardAccount)
        {
            // The input here is the out-board account passed at enqueue time, and it is attached
            // only to the success events.
            @Override
            public void onSuccess(String object, String inputAccount)
            {

                try
                {
                    ResponseTemplateRHB<RequestHeader, ResponseHeader, OutBoardGetInventoryUpdate> responseTemplate =
                            restManager.getGson().fromJson(object,
                                    new TypeToken<ResponseTemplateRHB<RequestHeader, ResponseHeader, OutBoardGetInventoryUpdate>>()
                                    {
                                    }.getType());
                    if (responseTemplate != null && responseTemplate.header != null)
                    {
                        if ("00-000".equals(responseTemplate.header.code))
                        {
                            if (responseTemplate.body != null && responseTemplate.body.data != null)
                            {
                                // The whole position list is forwarded unchanged, with no
                                // per-contract filtering, unlike queryInventoryForContract.
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus()
                                        .post(new Event_GetInventory(true, responseTemplate.body.data).setAccount(inputAccount));
                            }
                            else
                            {
                                // Success with no body or data posts an empty list, so an account
                                // with no positions still produces an event.
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus()
                                        .post(new Event_GetInventory(true, new ArrayList()).setAccount(inputAccount));
                            }
                        }
                        else
                        {
                            // A non-success code with no message is shown as the network-timeout
                            // text.
                            if (TextUtils.isEmpty(responseTemplate.header.msg))
                            {
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus()
                                        .post(new Event_GetInventory(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
                            }
                            else
                            {
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus()
                                        .post(new Event_GetInventory(true, responseTemplate.header.msg));
                            }
                        }
                    }
                    else
                    {
                        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus()
                                .post(new Event_GetInventory(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
                    }
                }
                catch (Exception e)
                {
                    // Exceptions are printed and then reported as a timeout, so every path posts
                    // exactly one Event_GetInventory.
                    e.printStackTrace();
                    BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus()
                            .post(new Event_GetInventory(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
                }
            }

            // Transport failures post the timeout text without the account.
            @Override
            public void onError(Throwable t, String input)
            {
                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus()
                        .post(new Event_GetInventory(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
            }
        });
    }

    /**
     * Queries positions for a single contract and posts Event_InventoryUpdate with up to two
     * matching rows. The body narrows the query by product and month, plus call/put and strike
     * price for options.
     */
    public void queryInventoryForContract(String account, SymbolQuote symbolQuote)
    {
        TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        String outBoardAccount = tradingReportManager.findOutBoardAccount(account);
        String outBoardCustId = tradingReportManager.toOutBoardCustId(outBoardAccount);
        
        RequestTemplateHB requestTemplate =
                new RequestTemplateHB<>();

        // header
        {
            requestTemplate.header = new RequestHeader();
            requestTemplate.header.ver = ((MasterApplication) BaseApplication.getInstance()).getDataDirName();
            requestTemplate.header.branch_id = outBoardAccount.replace(outBoardCustId, "");
            requestTemplate.header.cust_id = outBoardCustId;
            requestTemplate.header.fun = "QueryOpenInterestOut";
            requestTemplate.header.funex = "";
            String token = BaseApplication.getInstance().getModule(LoginManager.class).getToken();
            requestTemplate.header.token = token;
            int requestNo = BaseApplication.getInstance().getModule(TradeDispatcher.class).nextRequestNo();
            requestTemplate.header.reqNo = String.valueOf(requestNo);
        }

        // body
        {
            // The body always carries kind "T". The contract fields below are added only for the
            // two out-board market types.
            requestTemplate.body = new HashMap<>();
            ((Map) requestTemplate.body).put("kind", "T");
            // The market type decides which fields identify the contract. For any other market
            // type the body holds only "kind", so the server receives no contract filter.
            SymbolCache.MarketType marketType = symbolQuote.getMarket();
            // Futures are identified by product code and month, taken from the quote's code and
            // suffix.
            if (marketType == SymbolCache.MarketType.OutBoardFutures)
            {
                ((Map) requestTemplate.body).put("prodId", symbolQuote.getCode());
                ((Map) requestTemplate.body).put("month", symbolQuote.getSuffix());
            }
            // Options add the call/put flag from subcode2 and the strike price from subcode1 to
            // the futures fields.
            if (marketType == SymbolCache.MarketType.OutBoardOption)
            {
                ((Map) requestTemplate.body).put("prodId", symbolQuote.getCode());
                ((Map) requestTemplate.body).put("month", symbolQuote.getSuffix());
                ((Map) requestTemplate.body).put("cp", symbolQuote.getSubcode2());
                ((Map) requestTemplate.body).put("strikePrice", symbolQuote.getSubcode1());
            }
        }

        // The callback input pairs the caller's original account, not the out-board account, with
        // the quote. That original account is what Event_InventoryUpdate carries.
        restManager.getRetrofit()
                .create(OutBoardQueryApi.class)
                .queryOpenInterestOut(requestTemplate)
                .enqueue(new RestCallback<String, Pair<String, SymbolQuote>>(
                "getInventory" + TradeQueryManager.class.getSimpleName(),
                Pair.create(account, symbolQuote))
        {
            // Transport failures are ignored here. No event is posted for this query when the call
            // fails.
            @Override
            public void onError(Throwable t, Pair<String, SymbolQuote> input)
            {

            }

            // Posts only when the reply has a header, the success code and a non-null body and
            // data list. Otherwise, and when an exception is thrown, nothing is posted.
            @Override
            public void onSuccess(String object, Pair<String, SymbolQuote> pair)
            {

                try
                {
                    ResponseTemplateRHB<RequestHeader, ResponseHeader, OutBoardGetInventoryUpdate> responseTemplate =
                            restManager.getGson().fromJson(object,
                                    new TypeToken<ResponseTemplateRHB<RequestHeader, ResponseHeader, OutBoardGetInventoryUpdate>>()
                                    {
                                    }.getType());
                    // The buy and sell slots are declared inside this block and start as null. A
                    // slot stays null unless a row matching the requested quote fills it.
                    if (responseTemplate != null && responseTemplate.header != null)
                    {
                        InventoryData buy = null;
                        InventoryData sell = null;

                        // Unlike the other callbacks, a non-success code falls through without any
                        // event.
                        if ("00-000".equals(responseTemplate.header.code))
                        {
                            if (responseTemplate.body != null && responseTemplate.body.data != null)
                            {
                                // Rows are resolved back to quote objects so they can be matched
                                // against the quote the caller asked about.
                                SymbolQuote inventoryQuote = null;
                                // With one row, only the sell slot can be filled. The slot is
                                // chosen by position, and the row's own bs value is just copied
                                // into buySell.
                                if (responseTemplate.body.data.size() == 1)
                                {
                                    OutBoardGetInventoryData outBoardGetInventoryData = responseTemplate.body.data.get(0);
                                    // The row's cp code decides the market. CALL or PUT means an
                                    // option lookup by product, strike, cp and month; anything
                                    // else, including an unrecognised code, means a futures lookup
                                    // by product and month.
                                    SymbolQuote.OptionType optionType = SymbolQuote.OptionType.fromCode(outBoardGetInventoryData.cp);
                                    if (optionType == SymbolQuote.OptionType.CALL || optionType == SymbolQuote.OptionType.PUT)
                                    {
                                        // The lookup goes through the dispatcher's subscription
                                        // for the option market and creates that subscription if
                                        // it does not exist yet.
                                        inventoryQuote = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardOption).getSymbol(outBoardGetInventoryData.prodId, outBoardGetInventoryData.strikePrice, outBoardGetInventoryData.cp, outBoardGetInventoryData.month);
                                    }
                                    else
                                    {
                                        inventoryQuote = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardFutures).getSymbol(outBoardGetInventoryData.prodId, outBoardGetInventoryData.month);
                                    }
                                    // This is a reference comparison, so a row counts as a match
                                    // only when getSymbol returns the very same object the caller
                                    // passed in. Equal contents are not enough.
                                    if (inventoryQuote == pair.second)
                                    {
                                        // The position fields are copied as given: average price,
                                        // side, quantity and the unrealized P/L field.
                                        sell = new InventoryData();
                                        sell.avgPrice = outBoardGetInventoryData.avgPrice;
                                        sell.buySell = outBoardGetInventoryData.bs;
                                        sell.quantity = outBoardGetInventoryData.qty;
                                        sell.profit = outBoardGetInventoryData.urlzPL;
                                        // The market price is formatted by the matched quote from
                                        // the row's price, priceN and denominator fields.
                                        sell.marketPrice = inventoryQuote.formatPrice(outBoardGetInventoryData.price, outBoardGetInventoryData.priceN, outBoardGetInventoryData.denominator);
                                    }
                                }
                                // With two rows, row 0 fills sell and row 1 fills buy. Row 1 is
                                // looked at only if row 0 matched, so a match in row 1 alone
                                // leaves both slots null.
                                if (responseTemplate.body.data.size() == 2)
                                {
                                    // Row 0 is resolved exactly as in the single-row case.
                                    OutBoardGetInventoryData outBoardGetInventoryData = responseTemplate.body.data.get(0);
                                    SymbolQuote.OptionType optionType = SymbolQuote.OptionType.fromCode(outBoardGetInventoryData.cp);
                                    if (optionType == SymbolQuote.OptionType.CALL || optionType == SymbolQuote.OptionType.PUT)
                                    {
                                        inventoryQuote = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardOption).getSymbol(outBoardGetInventoryData.prodId, outBoardGetInventoryData.strikePrice, outBoardGetInventoryData.cp, outBoardGetInventoryData.month);
                                    }
                                    else
                                    {
                                        inventoryQuote = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardFutures).getSymbol(outBoardGetInventoryData.prodId, outBoardGetInventoryData.month);
                                    }
                                    // Row 0 has to match the requested quote before anything is
                                    // copied or the second row is examined.
                                    if (inventoryQuote == pair.second)
                                    {
                                        sell = new InventoryData();
                                        sell.avgPrice = outBoardGetInventoryData.avgPrice;
                                        sell.buySell = outBoardGetInventoryData.bs;
                                        sell.quantity = outBoardGetInventoryData.qty;
                                        sell.profit = outBoardGetInventoryData.urlzPL;
                                        sell.marketPrice = inventoryQuote.formatPrice(outBoardGetInventoryData.price, outBoardGetInventoryData.priceN, outBoardGetInventoryData.denominator);

                                        // The row variable and the option type are reused for the
                                        // second row, so from here on they refer to row 1.
                                        outBoardGetInventoryData = responseTemplate.body.data.get(1);
                                        optionType = SymbolQuote.OptionType.fromCode(outBoardGetInventoryData.cp);
                                        if (optionType == SymbolQuote.OptionType.CALL || optionType == SymbolQuote.OptionType.PUT)
                                        {
                                            inventoryQuote = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardOption).getSymbol(outBoardGetInventoryData.prodId, outBoardGetInventoryData.strikePrice, outBoardGetInventoryData.cp, outBoardGetInventoryData.month);
                                        }
                                        else
                                        {
                                            inventoryQuote = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardFutures).getSymbol(outBoardGetInventoryData.prodId, outBoardGetInventoryData.month);
                                        }
                                        // Row 1 is checked separately, so a match on row 0 alone
                                        // yields a sell-only update.
                                        if (inventoryQuote == pair.second)
                                        {
                                            // Row 1 goes into the buy slot by position, whatever
                                            // its bs value is.
                                            buy = new InventoryData();
                                            buy.avgPrice = outBoardGetInventoryData.avgPrice;
                                            buy.buySell = outBoardGetInventoryData.bs;
                                            buy.quantity = outBoardGetInventoryData.qty;
                                            buy.profit = outBoardGetInventoryData.urlzPL;
                                            buy.marketPrice = inventoryQuote.formatPrice(outBoardGetInventoryData.price, outBoardGetInventoryData.priceN, outBoardGetInventoryData.denominator);
                                        }
                                    }
                                }
                                // Posted whenever data is non-null, including with zero rows or
                                // three or more rows. In those cases both slots are null, and the
                                // server's sys_time is still forwarded.
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_InventoryUpdate(pair.second, pair.first, responseTemplate.header.sys_time, sell, buy));
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Errors are only printed. Unlike the other queries, no failure event follows.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Queries lightning products with function QueryLightningProduct and an empty body. It posts
     * Event_GetLightningProduct, which takes no leading boolean flag, under the same success,
     * empty and failure rules.
     */
    public void queryLightningProducts(String account)
    {
        TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        String outBoardAccount = tradingReportManager.findOutBoardAccount(account);
        String outBoardCustId = tradingReportManager.toOutBoardCustId(outBoardAccount);
        
        RequestTemplateHB requestTemplate =
                new RequestTemplateHB<>();

        // header
        {
            requestTemplate.header = new RequestHeader();
            requestTemplate.header.ver = ((MasterApplication) BaseApplication.getInstance()).getDataDirName();
            requestTemplate.header.branch_id = outBoardAccount.replace(outBoardCustId, "");
            requestTemplate.header.cust_id = outBoardCustId;
            // No function extension is set for this query.
            requestTemplate.header.fun = "QueryLightningProduct";
            requestTemplate.header.funex = "";
            String token = BaseApplication.getInstance().getModule(LoginManager.class).getToken();
            requestTemplate.header.token = token;
            int requestNo = BaseApplication.getInstance().getModule(TradeDispatcher.class).nextRequestNo();
            requestTemplate.header.reqNo = String.valueOf(requestNo);
        }

        // body
        {
            // Lightning products need no body parameters.
            requestTemplate.body = new HashMap<>();
        }

        restManager.getRetrofit()
                .create(OutBoardQueryApi.class)
                .queryLightningProduct(requestTemplate)
                .enqueue(new RestCallback<String, String>(
                "getLightningProduct" + TradeQueryManager.class.getSimpleName(),
                outBoardAccount)
        {
            // The input is the out-board account, and it is attached only to the success events.
            @Override
            public void onSuccess(String object, String input)
            {

                try
                {
                    ResponseTemplateRHB<RequestHeader, ResponseHeader, OutBoardGetLightningProductUpdate> responseTemplate =
                            restManager.getGson().fromJson(object,
                                    new TypeToken<ResponseTemplateRHB<RequestHeader, ResponseHeader, OutBoardGetLightningProductUpdate>>()
                                    {
                                    }.getType());
                    if (responseTemplate != null && responseTemplate.header != null)
                    {
                        if ("00-000".equals(responseTemplate.header.code))
                        {
                            if (responseTemplate.body != null && responseTemplate.body.data != null)
                            {
                                // The data list is forwarded as is and tagged with the out-board
                                // account.
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetLightningProduct(responseTemplate.body.data).setAccount(input));
                            }
                            else
                            {
                                // The empty fallback list is typed as
                                // OutBoardGetLightningProductData, unlike the raw lists in the
                                // other success fallbacks.
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetLightningProduct(new ArrayList<OutBoardGetLightningProductData>()).setAccount(input));
                            }
                        }
                        else
                        {
                            // Server failures without a message use the localized timeout text.
                            if (TextUtils.isEmpty(responseTemplate.header.msg))
                            {
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetLightningProduct(BaseApplication.getInstance().getString(R.string.network_timeout)));
                            }
                            else
                            {
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetLightningProduct(responseTemplate.header.msg));
                            }
                        }
                    }
                    else
                    {
                        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                new Event_GetLightningProduct(BaseApplication.getInstance().getString(R.string.network_timeout)));
                    }
                }
                catch (Exception e)
                {
                    // Parse or processing errors are printed and then reported as a timeout.
                    e.printStackTrace();
                    BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                            new Event_GetLightningProduct(BaseApplication.getInstance().getString(R.string.network_timeout)));
                }
            }

            @Override
            public void onError(Throwable t, String input)
            {
                // Transport failures carry only the timeout message.
                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                        new Event_GetLightningProduct(BaseApplication.getInstance().getString(R.string.network_timeout)));
            }
        });
    }

    /**
     * Queries every order with function QueryOrderOutS and extension "ALL" through the detail
     * endpoint. It posts Event_GetOrders under the same success, empty and failure rules.
     */
    public void queryOrders(String account)
    {
        TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        String outBoardAccount = tradingReportManager.findOutBoardAccount(account);
        String outBoardCustId = tradingReportManager.toOutBoardCustId(outBoardAccount);
        
        RequestTemplateHB requestTemplate =
                new RequestTemplateHB<>();

        // header
        {
            requestTemplate.header = new RequestHeader();
            requestTemplate.header.ver = ((MasterApplication) BaseApplication.getInstance()).getDataDirName();
            requestTemplate.header.branch_id = outBoardAccount.replace(outBoardCustId, "");
            requestTemplate.header.cust_id = outBoardCustId;
            // queryWorkingOrders uses this same function name. The extension on the next line and
            // the endpoint method are what tell the two queries apart.
            requestTemplate.header.fun = "QueryOrderOutS";
            requestTemplate.header.funex = "ALL";
            String token = BaseApplication.getInstance().getModule(LoginManager.class).getToken();
            requestTemplate.header.token = token;
            int requestNo = BaseApplication.getInstance().getModule(TradeDispatcher.class).nextRequestNo();
            requestTemplate.header.reqNo = String.valueOf(requestNo);
        }

        // body
        {
            // The order filter is carried in the header extension, so the body stays empty.
            requestTemplate.body = new HashMap<>();
        }

        // The call goes to queryOrderOutDetail, whereas queryWorkingOrders calls
        // queryOrderOutSummary.
        restManager.getRetrofit()
                .create(OutBoardQueryApi.class)
                .queryOrderOutDetail(requestTemplate)
                .enqueue(new RestCallback<String, String>(
                "getOrders" + TradeQueryManager.class.getSimpleName(),
                outBoardAccount)
        {
            // The reply is parsed as OutBoardGetOrdersUpdate. The input is the out-board account.
            @Override
            public void onSuccess(String object, String input)
            {

                try
                {
                    ResponseTemplateRHB<RequestHeader, ResponseHeader, OutBoardGetOrdersUpdate> responseTemplate =
                            restManager.getGson().fromJson(object,
                                    new TypeToken<ResponseTemplateRHB<RequestHeader, ResponseHeader, OutBoardGetOrdersUpdate>>()
                                    {
                                    }.getType());
                    if (responseTemplate != null && responseTemplate.header != null)
                    {
                        if ("00-000".equals(responseTemplate.header.code))
                        {
                            if (responseTemplate.body != null && responseTemplate.body.data != null)
                            {
                                // The orders list is forwarded with the out-board account
                                // attached.
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetOrders(true, responseTemplate.body.data).setAccount(input));
                            }
                            else
                            {
                                // Success with no body or no data posts an empty order list.
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetOrders(true, new ArrayList()).setAccount(input));
                            }
                        }
                        else
                        {
                            // A failure code with an empty or null message uses the timeout text.
                            if (TextUtils.isEmpty(responseTemplate.header.msg))
                            {
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetOrders(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
                            }
                            else
                            {
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetOrders(true, responseTemplate.header.msg));
                            }
                        }
                    }
                    else
                    {
                        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                new Event_GetOrders(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
                    }
                }
                catch (Exception e)
                {
                    // Exceptions are printed and then reported as a timeout event.
                    e.printStackTrace();
                    BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                            new Event_GetOrders(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
                }
            }

            @Override
            public void onError(Throwable t, String input)
            {
                // Transport failures post the timeout message without the account.
                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                        new Event_GetOrders(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
            }
        });
    }

    /**
     * Sends function QueryMarginOut and reports the parsed OutBoardGetUserProfitsUpdate data as
     * Event_GetUserProfits. It follows the same success, empty and failure rules as the other list
     * queries.
     */
    public void queryUserProfits(String account)
    {
        TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        String outBoardAccount = tradingReportManager.findOutBoardAccount(account);
        String outBoardCustId = tradingReportManager.toOutBoardCustId(outBoardAccount);
        
        RequestTemplateHB requestTemplate =
                new RequestTemplateHB<>();

        // header
        {
            requestTemplate.header = new RequestHeader();
            requestTemplate.header.ver = ((MasterApplication) BaseApplication.getInstance()).getDataDirName();
            requestTemplate.header.branch_id = outBoardAccount.replace(outBoardCustId, "");
            requestTemplate.header.cust_id = outBoardCustId;
            // The function name here differs from the method and event names. Both the endpoint
            // method and the parsed reply type below belong to this margin query.
            requestTemplate.header.fun = "QueryMarginOut";
            requestTemplate.header.funex = "";
            String token = BaseApplication.getInstance().getModule(LoginManager.class).getToken();
            requestTemplate.header.token = token;
            int requestNo = BaseApplication.getInstance().getModule(TradeDispatcher.class).nextRequestNo();
            requestTemplate.header.reqNo = String.valueOf(requestNo);
        }

        // body
        {
            // No body parameters are sent for this query.
            requestTemplate.body = new HashMap<>();
        }

        // The call goes to queryMarginOut, and its tag is "getUserProfitsTradeQueryManager".
        restManager.getRetrofit()
                .create(OutBoardQueryApi.class)
                .queryMarginOut(requestTemplate)
                .enqueue(new RestCallback<String, String>(
                "getUserProfits" + TradeQueryManager.class.getSimpleName(),
                outBoardAccount)
        {
            // The input is the out-board account and is attached only to the success events.
            @Override
            public void onSuccess(String object, String input)
            {

                try
                {
                    ResponseTemplateRHB<RequestHeader, ResponseHeader, OutBoardGetUserProfitsUpdate> responseTemplate =
                            restManager.getGson().fromJson(object,
                                    new TypeToken<ResponseTemplateRHB<RequestHeader, ResponseHeader, OutBoardGetUserProfitsUpdate>>()
                                    {
                                    }.getType());
                    if (responseTemplate != null && responseTemplate.header != null)
                    {
                        if ("00-000".equals(responseTemplate.header.code))
                        {
                            if (responseTemplate.body != null && responseTemplate.body.data != null)
                            {
                                // The data list is forwarded unchanged, with the out-board account
                                // attached.
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetUserProfits(true, responseTemplate.body.data).setAccount(input));
                            }
                            else
                            {
                                // Success with no body or no data posts an empty list.
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetUserProfits(true, new ArrayList()).setAccount(input));
                            }
                        }
                        else
                        {
                            // Failures without a server message use the timeout text.
                            if (TextUtils.isEmpty(responseTemplate.header.msg))
                            {
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetUserProfits(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
                            }
                            else
                            {
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetUserProfits(true, responseTemplate.header.msg));
                            }
                        }
                    }
                    else
                    {
                        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                new Event_GetUserProfits(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
                    }
                }
                catch (Exception e)
                {
                    // Exceptions are printed and then reported as a timeout.
                    e.printStackTrace();
                    BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                            new Event_GetUserProfits(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
                }
            }

            @Override
            public void onError(Throwable t, String input)
            {
                // Transport failures post the timeout message.
                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                        new Event_GetUserProfits(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
            }
        });
    }

    /**
     * Queries working orders with function QueryOrderOutS and extension "UN" through the summary
     * endpoint. It posts Event_GetWorkingOrders under the same success, empty and failure rules.
     */
    public void queryWorkingOrders(String account)
    {
        TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        String outBoardAccount = tradingReportManager.findOutBoardAccount(account);
        String outBoardCustId = tradingReportManager.toOutBoardCustId(outBoardAccount);
        
        RequestTemplateHB requestTemplate =
                new RequestTemplateHB<>();

        // header
        {
            requestTemplate.header = new RequestHeader();
            requestTemplate.header.ver = ((MasterApplication) BaseApplication.getInstance()).getDataDirName();
            requestTemplate.header.branch_id = outBoardAccount.replace(outBoardCustId, "");
            requestTemplate.header.cust_id = outBoardCustId;
            // This function name is shared with queryOrders. The extension below selects the "UN"
            // subset instead of "ALL".
            requestTemplate.header.fun = "QueryOrderOutS";
            requestTemplate.header.funex = "UN";
            String token = BaseApplication.getInstance().getModule(LoginManager.class).getToken();
            requestTemplate.header.token = token;
            int requestNo = BaseApplication.getInstance().getModule(TradeDispatcher.class).nextRequestNo();
            requestTemplate.header.reqNo = String.valueOf(requestNo);
        }

        // body
        {
            // The filter is carried in the header, so the body stays empty.
            requestTemplate.body = new HashMap<>();
        }

        // The call goes to queryOrderOutSummary, the other endpoint method for the shared function
        // name.
        restManager.getRetrofit()
                .create(OutBoardQueryApi.class)
                .queryOrderOutSummary(requestTemplate)
                .enqueue(new RestCallback<String, String>(
                "getWorkingOrders" + TradeQueryManager.class.getSimpleName(),
                outBoardAccount)
        {
            // The reply is parsed as OutBoardGetWorkingOrdersUpdate, and the input is the
            // out-board account.
            @Override
            public void onSuccess(String object, String input)
            {

                try
                {
                    ResponseTemplateRHB<RequestHeader, ResponseHeader, OutBoardGetWorkingOrdersUpdate> responseTemplate =
                            restManager.getGson().fromJson(object,
                                    new TypeToken<ResponseTemplateRHB<RequestHeader, ResponseHeader, OutBoardGetWorkingOrdersUpdate>>()
                                    {
                                    }.getType());
                    if (responseTemplate != null && responseTemplate.header != null)
                    {
                        if ("00-000".equals(responseTemplate.header.code))
                        {
                            if (responseTemplate.body != null && responseTemplate.body.data != null)
                            {
                                // The working-order list is forwarded with the out-board account
                                // attached.
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetWorkingOrders(true, responseTemplate.body.data).setAccount(input));
                            }
                            else
                            {
                                // Success with no body or no data posts an empty list.
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetWorkingOrders(true, new ArrayList()).setAccount(input));
                            }
                        }
                        else
                        {
                            // A failure code with no message uses the timeout text.
                            if (TextUtils.isEmpty(responseTemplate.header.msg))
                            {
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetWorkingOrders(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
                            }
                            else
                            {
                                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                        new Event_GetWorkingOrders(true, responseTemplate.header.msg));
                            }
                        }
                    }
                    else
                    {
                        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                                new Event_GetWorkingOrders(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
                    }
                }
                catch (Exception e)
                {
                    // Exceptions are printed and then reported as a timeout event.
                    e.printStackTrace();
                    BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                            new Event_GetWorkingOrders(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
                }
            }

            @Override
            public void onError(Throwable t, String input)
            {
                // Transport failures post the timeout message without the account.
                BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(
                        new Event_GetWorkingOrders(true, BaseApplication.getInstance().getString(R.string.network_timeout)));
            }
        });
    }
}
