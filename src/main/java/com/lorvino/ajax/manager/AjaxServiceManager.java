/*
 * Builds and holds the REST clients for stock, futures and out-board trading, market prices and
 * account login, and hands them out through getters. init must run first: it adds the source
 * header, creates the login client and market requester, then calls each init*Services method.
 * Each of those fetches a RestManager unit, points it at its own configured URL and attaches a
 * Gson that only maps @Expose fields. The headers map is state that init, setAppVersion and
 * getAuthHeaders fill in and that AuthRequests reads when it logs in. Login calls go through
 * httpManager, while logout goes through the stock client.
 */
package com.lorvino.ajax.manager;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.bus.BaseEventBus;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.request.LogoutPacket;
import com.lorvino.pkt.mqtt.request.body.Logout;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;

import java.io.File;
import java.util.HashMap;

import app.core.MasterApplication;
import org.apache.cordova.CallbackContext;

public class AjaxServiceManager extends BaseEventBus {
    /**
     * Stock client kept as a field because logout sends its packet through it rather than through
     * httpManager.
     */
    private RestManager stockManager;
    private StockOrderManager stockApi;
    private StockQueryManager stockQuoteApi;
    private FuturesOrderService futuresApi;
    private FuturesQueryService futuresQuoteApi;
    private OutBoardOrderRequester outBoardQuoteApi;
    private TradeQueryManager outBoardApi;
    private AuthRequests authRequests;
    /**
     * Client used for the login calls and the market requester; it stays null until init runs, so
     * the login methods and setBaseUrl need init to have been called first.
     */
    private RestManager httpManager;
    private String deviceId;
    private TouchPriceRequester marketApi;
    /**
     * Headers read by AuthRequests: "source" is set by init, "appVersion" by setAppVersion and
     * "token" on each getAuthHeaders call; a key is absent until its setter has run, so looking it
     * up before then returns null.
     */
    private HashMap<String, String> headers;
    private String appVersion;

    public AjaxServiceManager() {
        headers = new HashMap<>();
    }

    /**
     * Futures client whose base URL is the FUTURES_URL config entry plus a trailing separator, so
     * a value of host/futures becomes host/futures/, which Retrofit needs to resolve relative
     * paths.
     */
    private void initFuturesServices() {
        RestManager restManager = BaseApplication.getInstance().getModuleManager().getUnit("HttpUnit", RestManager.class);
        // doOnCreate loads the config that getConfigParam reads; before it runs, getConfigParam
        // returns an empty string.
        restManager.doOnCreate();
        restManager.setBaseUrl(restManager.getConfigParam("FUTURES_URL") + File.separator);
        restManager.addGsonConverterFactory(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create());
        futuresApi = new FuturesOrderService(restManager);
        futuresQuoteApi = new FuturesQueryService(restManager);
    }

    /**
     * Same steps as initFuturesServices, using the OUT_BOARD_FUTURES_URL entry, with one client
     * serving both the trade-query and order requesters.
     */
    private void initOutBoardServices() {
        RestManager restManager = BaseApplication.getInstance().getModuleManager().getUnit("HttpUnit", RestManager.class);
        restManager.doOnCreate();
        restManager.setBaseUrl(restManager.getConfigParam("OUT_BOARD_FUTURES_URL") + File.separator);
        restManager.addGsonConverterFactory(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create());
        outBoardApi = new TradeQueryManager(restManager);
        outBoardQuoteApi = new OutBoardOrderRequester(restManager);
    }

    /**
     * Same steps again with the STOCK_URL entry; the client is kept in stockManager so logout can
     * reuse it.
     */
    private void initStockServices() {
        stockManager = BaseApplication.getInstance().getModuleManager().getUnit("HttpUnit", RestManager.class);
        stockManager.doOnCreate();
        stockManager.setBaseUrl(stockManager.getConfigParam("STOCK_URL") + File.separator);
        stockManager.addGsonConverterFactory(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create());
        stockApi = new StockOrderManager(stockManager);
        stockQuoteApi = new StockQueryManager(stockManager);
    }

    /**
     * Writes the current session token into the map on every call, so the map it returns always
     * carries the latest token; it returns the map instance itself, not a copy.
     */
    HashMap<String, String> getAuthHeaders() {
        headers.put("token", getToken());
        return headers;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public FuturesOrderService getFuturesApi() {
        return futuresApi;
    }

    public FuturesQueryService getFuturesQuoteApi() {
        return futuresQuoteApi;
    }

    public TouchPriceRequester getMarketApi() {
        return marketApi;
    }

    public OutBoardOrderRequester getOutBoardQuoteApi() {
        return outBoardQuoteApi;
    }

    public TradeQueryManager getOutBoardApi() {
        return outBoardApi;
    }

    public StockOrderManager getStockApi() {
        return stockApi;
    }

    public StockQueryManager getStockQuoteApi() {
        return stockQuoteApi;
    }

    /**
     * Maps a missing session token to an empty string, so neither the token header nor the logout
     * packet carries null.
     */
    public String getToken() {
        String token = ((MasterApplication) BaseApplication.getInstance()).getSessionManager2().getToken();
        return token == null ? "" : token;
    }

    public String getUserIdNo() {
        return ((MasterApplication) BaseApplication.getInstance()).getSessionManager2().getIdno();
    }

    /**
     * Needs init first; the credentials are passed on as given, and AuthRequests.login hashes
     * them.
     */
    public void login(String account, String password, String pin) {
        authRequests.login(httpManager, account, password, pin);
    }

    public void loginFull(String appVersion, String deviceId, String os, String account, String password, String type, String pinCode, String token, CallbackContext callbackContext) {
        authRequests.loginFull(httpManager, appVersion, deviceId, os, account, password, type, pinCode, token, callbackContext);
    }

    public void loginForBoundUser(String account, String token, CallbackContext callbackContext) {
        authRequests.loginForBoundUser(httpManager, account, token, callbackContext);
    }

    /**
     * Wraps the user's idno in a Logout packet stamped with the next TradeDispatcher request
     * number, the app version and the token. Branch and customer ids are sent empty, and the reply
     * reaches callbackContext through AuthRequests.logout.
     */
    public void logout(CallbackContext callbackContext) {
        TradeDispatcher tradeDispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        int reqNo = tradeDispatcher.nextRequestNo();
        final Logout l = new Logout();
        l.idno = getUserIdNo();
        LogoutPacket p = new LogoutPacket();
        p.header = new RequestHeader();
        p.header.fun = "Logout";
        p.header.ver = BaseApplication.getInstance().getAppVersion();
        p.header.token = getToken();
        p.header.branch_id = "";
        p.header.cust_id = "";
        p.body = l;
        p.header.reqNo = String.valueOf(reqNo);
        authRequests.logout(stockManager, p, callbackContext);
    }

    /**
     * Order matters: httpManager must exist before the market requester and authRequests are built
     * on it, and each service group then gets a client that is fetched and configured separately.
     */
    public void init() {
        headers.put("source", "MMOBILE");
        httpManager = BaseApplication.getInstance().getModuleManager().getUnit("HttpUnit", RestManager.class);
        httpManager.doOnCreate();
        marketApi = new TouchPriceRequester(httpManager);
        authRequests = new AuthRequests();
        initStockServices();
        initFuturesServices();
        initOutBoardServices();
    }


    /**
     * Null or empty input falls back to the application's own version; either way the value is
     * stored in headers, where the login request reads it.
     */
    public void setAppVersion(String appVersion) {
        if (TextUtils.isEmpty(appVersion)) {
            this.appVersion = BaseApplication.getInstance().getAppVersion();
        }else {
            this.appVersion = appVersion;
        }
        headers.put("appVersion", this.appVersion);
    }

    /**
     * Null or empty URLs are ignored; otherwise a missing trailing separator is added, so host/api
     * and host/api/ both become host/api/, and RestManager drops its cached Retrofit so the next
     * call uses the new base.
     */
    public void setBaseUrl(String URL) {
        if (!TextUtils.isEmpty(URL)) {
            httpManager.setBaseUrl(URL.endsWith(File.separator) ? URL : URL + File.separator);
        }
    }

    /**
     * Null or empty input falls back to CommonUtils.getDeviceId2(); the stored id is what
     * AuthRequests.login sends.
     */
    public void setDeviceId(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            this.deviceId = CommonUtils.getDeviceId2();
        }else {
            this.deviceId = deviceId;
        }
    }
}
