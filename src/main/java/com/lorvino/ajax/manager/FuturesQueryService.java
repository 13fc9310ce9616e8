/*
 * Runs futures queries over REST and delivers the results in one of two ways. The order,
 * working-order and deal-record queries forward the server's JSON reply to a Cordova
 * CallbackContext. They send the localized network_timeout text instead when the call fails or the
 * reply is not a JSON object. getTouchProduct builds its own request header from the first futures
 * account and the login token, and decodes the reply with the RestManager's Gson. It then posts an
 * Event_GetTouchPriceProduct on the AjaxServiceManager event bus, carrying either a product list
 * tagged with the account or an error message.
 */
package com.lorvino.ajax.manager;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.lorvino.login.LoginManager;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.event.ajax.Event_GetTouchPriceProduct;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.ResponseTemplateRHB;
import com.lorvino.pkt.mqtt.request.FuturesGetDealRecordsPacket;
import com.lorvino.pkt.mqtt.request.FuturesGetOrdersPacket;
import com.lorvino.pkt.mqtt.request.FuturesGetWorkingOrdersPacket;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;
import com.lorvino.pkt.mqtt.response.GetTouchPriceProductData;
import com.lorvino.pkt.mqtt.response.body.GetTouchPriceProductUpdate;
import com.lorvino.pkt.mqtt.response.header.ResponseHeader;

import java.util.ArrayList;
import java.util.HashMap;

import app.core.MasterApplication;
import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class FuturesQueryService {

    /**
     * Supplies the Retrofit instance and, in getTouchProduct, the Gson used to decode the reply.
     */
    private RestManager restManager;

    public FuturesQueryService(RestManager restManager) {
        this.restManager = restManager;
    }

    /**
     * The reply is passed through unchanged apart from being parsed into a JSONObject. No header
     * code is checked here, so a server-side error reply still reaches callbackContext.success.
     */
    public void getDealRecords(FuturesGetDealRecordsPacket packet, CallbackContext callbackContext) {
        restManager.getRetrofit().create(FuturesQueryApi.class).getDealRecords(packet).enqueue(new RestCallback<String, CallbackContext>("getDealRecords" + FuturesQueryService.class.getSimpleName(), callbackContext) {
            @Override
            public void onError(Throwable t, CallbackContext context) {
                callbackContext.error(BaseApplication.getInstance().getString(R.string.network_timeout));
            }

            @Override
            public void onSuccess(String response, CallbackContext context) {
                try {
                    // A reply that does not parse as a JSON object is logged and reported to the
                    // callback as an error.
                    callbackContext.success(new JSONObject(response));
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                }
            }
        });
    }

    /**
     * Same pass-through as getDealRecords, against the FUN411 path.
     */
    public void getOrders(FuturesGetOrdersPacket packet, CallbackContext callbackContext) {
        restManager.getRetrofit().create(FuturesQueryApi.class).getOrders(packet).enqueue(new RestCallback<String, CallbackContext>("getOrders" + FuturesQueryService.class.getSimpleName(), callbackContext) {
            @Override
            public void onError(Throwable t, CallbackContext context) {
                callbackContext.error(BaseApplication.getInstance().getString(R.string.network_timeout));
            }

            @Override
            public void onSuccess(String response, CallbackContext context) {
                try {
                    callbackContext.success(new JSONObject(response));
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                }
            }
        });
    }

    /**
     * Takes no arguments and returns nothing. The account, request number and token are gathered
     * here, and the outcome is delivered as an Event_GetTouchPriceProduct on the event bus.
     */
    public void getTouchProduct() {
        TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        // futCustId is the full futures account, and account is the customer id derived from it.
        // For instance, if futCustId is "F0011234567" and toFuturesCustId yields "1234567", the
        // header gets cust_id "1234567" and branch_id "F001".
        final String futCustId = tradingReportManager.getFirstFuturesAccount();
        final String account = tradingReportManager.toFuturesCustId(futCustId);
        final RequestTemplateHB template = new RequestTemplateHB<>();
        template.header = new RequestHeader();

        template.header.ver = ((MasterApplication) BaseApplication.getInstance()).getAppVersion();
        // the branch id is what remains of the futures account once the customer id is removed
        template.header.branch_id = futCustId.replace(account, "");
        template.header.cust_id = account;
        // fun names the server function and matches the last segment of the QueryProductTouch
        // path; funex is sent empty.
        template.header.fun = "QueryProductTouch";
        template.header.funex = "";
        template.header.token = BaseApplication.getInstance().getModule(LoginManager.class).getToken();

        // Takes a fresh request number from TradeDispatcher and stores it in the header as a
        // decimal string.
        int reqNo = BaseApplication.getInstance().getModule(TradeDispatcher.class).nextRequestNo();
        template.header.reqNo = String.valueOf(reqNo);
        // The body is an empty map, so the request carries only the header.
        template.body = new HashMap<>();

        // futCustId is given to TaskRestCallback as its context value. The callbacks declare a
        // String parameter of the same name, which shadows the outer variable inside them.
        restManager.getRetrofit().create(FuturesQueryApi.class).queryProductTouch(template).enqueue(new TaskRestCallback<String, String>(restManager, "getTouchProduct" + FuturesQueryService.class.getSimpleName(), futCustId) {
            @Override
            public void onError(Throwable t, String futCustId) {
                // A failed call posts an event that holds only the timeout text, with no account
                // set.
                BaseApplication.getInstance().getModule(AjaxServiceManager.class)
                        .getEventBus()
                        .post(new Event_GetTouchPriceProduct(BaseApplication.getInstance().getString(R.string.network_timeout)));
            }

            @Override
            public void onSuccess(String response, String futCustId) {
                try {
                    // The TypeToken keeps the generic arguments, so Gson builds the typed request
                    // header, response header and GetTouchPriceProductUpdate body instead of
                    // generic maps.
                    ResponseTemplateRHB<RequestHeader, ResponseHeader, GetTouchPriceProductUpdate> responseTemplate = FuturesQueryService.this.restManager.getGson().fromJson(response, new TypeToken<ResponseTemplateRHB<RequestHeader, ResponseHeader, GetTouchPriceProductUpdate>>() {
                    }.getType());

                    // Gson returns null for an empty reply, and a reply without a header has no
                    // code to check. Both cases are reported like a network failure.
                    if (responseTemplate == null || responseTemplate.header == null) {
                        BaseApplication.getInstance().getModule(AjaxServiceManager.class)
                                .getEventBus()
                                .post(new Event_GetTouchPriceProduct(BaseApplication.getInstance().getString(R.string.network_timeout)));
                        return;
                    }

                    // A non-success code is reported with the server's message, or with the
                    // timeout text when that message is null or empty.
                    if (!"00-000".equals(responseTemplate.header.code)) {
                        if (TextUtils.isEmpty(responseTemplate.header.msg)) {
                            BaseApplication.getInstance().getModule(AjaxServiceManager.class)
                                    .getEventBus()
                                    .post(new Event_GetTouchPriceProduct(BaseApplication.getInstance().getString(R.string.network_timeout)));
                        } else {
                            BaseApplication.getInstance().getModule(AjaxServiceManager.class)
                                    .getEventBus()
                                    .post(new Event_GetTouchPriceProduct(responseTemplate.header.msg));
                        }
                        return;
                    }

                    // A successful reply with no body or no data list still counts as success:
                    // subscribers receive an empty product list tagged with the account, not an
                    // error.
                    if (responseTemplate.body == null || responseTemplate.body.data == null) {
                        BaseApplication.getInstance().getModule(AjaxServiceManager.class)
                                .getEventBus()
                                .post(new Event_GetTouchPriceProduct(new ArrayList<GetTouchPriceProductData>()).setAccount(futCustId));
                        return;
                    }

                    // setAccount is chained on the new event so that the account travels with the
                    // product list.
                    BaseApplication.getInstance().getModule(AjaxServiceManager.class)
                            .getEventBus()
                            .post(new Event_GetTouchPriceProduct(responseTemplate.body.data).setAccount(futCustId));
                } catch (Exception e) {
                    // A parse failure is logged and reported the same way as a network failure.
                    e.printStackTrace();
                    BaseApplication.getInstance().getModule(AjaxServiceManager.class)
                            .getEventBus()
                            .post(new Event_GetTouchPriceProduct(BaseApplication.getInstance().getString(R.string.network_timeout)));
                }
            }
        });
    }

    /**
     * Same pass-through as getDealRecords, against the FUN411 path that getOrders also uses.
     */
    public void getWorkingOrders(FuturesGetWorkingOrdersPacket packet, CallbackContext callbackContext) {
        restManager.getRetrofit().create(FuturesQueryApi.class).getWorkingOrders(packet).enqueue(new RestCallback<String, CallbackContext>("getWorkingOrders" + FuturesQueryService.class.getSimpleName(), callbackContext) {
            @Override
            public void onError(Throwable t, CallbackContext context) {
                callbackContext.error(BaseApplication.getInstance().getString(R.string.network_timeout));
            }

            @Override
            public void onSuccess(String response, CallbackContext context) {
                try {
                    callbackContext.success(new JSONObject(response));
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                }
            }
        });
    }
}
