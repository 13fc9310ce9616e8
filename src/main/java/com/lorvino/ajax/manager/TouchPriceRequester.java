/*
 * Submits and cancels touch-price conditions through SignedOrderApi, with auth headers taken from
 * the AjaxManager, and posts every outcome to the application's data store. Replies arrive as raw
 * JSON strings. Each reply is parsed first into a typed AjaxBasePacket. If that fails, it is
 * parsed into a loosely typed packet, whose service-response message decides between a response
 * callback and an empty error. Error messages from RestCallback are mapped before posting:
 * "network timeout retry" becomes a localized network-error string, an empty message is posted as
 * "", and any other message is passed through. Cancellation passes tpk as the callback data, so
 * every cancel outcome is keyed by it.
 */
package com.lorvino.ajax.manager;

import android.text.TextUtils;

import app.core.MasterApplication;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.ajax.AjaxBasePacket;
import com.lorvino.pkt.ajax.CancelTouchPricePaket;
import com.lorvino.pkt.ajax.CreateTouchPriceCondPaket;
import com.lorvino.pkt.mqtt.response.ServiceResponseData;

import java.util.HashMap;

import retrofit2.Retrofit;

public class TouchPriceRequester {

    private RestManager restManager;

    public TouchPriceRequester(RestManager restManager) {
        this.restManager = restManager;
    }

    /**
     * Fetched again for each request, so changes to the auth headers apply to the next call.
     */
    private HashMap<String, String> getCommonParams() {
        return ((MasterApplication) BaseApplication.getInstance()).getAjaxManager().getAuthHeaders();
    }

    /**
     * The arguments are forwarded in order to submitTouchPriceOrder, followed by a fixed trailing
     * constant that is sent unchanged on every call.
     */
    public void createTouchPriceCond(String path, String reqDate, String client, String sid, String exCode, String contract, String tpk) {

        Retrofit retrofit = this.restManager.getRetrofit();
        SignedOrderApi service = retrofit.create(SignedOrderApi.class);

        service.submitTouchPriceOrder(getCommonParams(),
                path,
                reqDate,
                client,
                sid,
                exCode,
                contract,
                tpk,
                "888").enqueue(new RestCallback<String, Object>("createTouchPriceCond", null) {

            // reqId is always null here because the callback was constructed with null data.
            @Override
            public void onError(Throwable t, Object reqId) {
                String msg = t.getMessage();
                // For example, an error body without a "message" key yields an empty string from
                // RestCallback, so "" is posted.
                if (TextUtils.isEmpty(msg)) {
                    ((MasterApplication) BaseApplication.getInstance()).getDataStore().postCreateTouchPriceError("");
                } else if ("network timeout retry".equals(msg)) {
                    // This string matches the fixed text from RestCallback.onFailure, so transport
                    // failures and exceptions during response handling both show the localized
                    // network error.
                    msg = BaseApplication.getInstance().getResources().getString(R.string.create_touch_price_network_err);
                    ((MasterApplication) BaseApplication.getInstance()).getDataStore()
                            .postCreateTouchPriceError(msg);
                } else {

                    ((MasterApplication) BaseApplication.getInstance()).getDataStore()
                            .postCreateTouchPriceError(msg);
                }

            }

            @Override
            public void onSuccess(String json, Object reqId) {


                AjaxBasePacket responsePacket = null;
                try {
                    // The TypeToken gives Gson the full generic type, so the nested packet is
                    // built as CreateTouchPriceCondPaket. The cast is unchecked.
                    responsePacket = (AjaxBasePacket<CreateTouchPriceCondPaket, Object>) restManager.getGson()
                            .fromJson(json, new TypeToken<AjaxBasePacket<CreateTouchPriceCondPaket, Object>>() {
                            }.getType());
                    if (responsePacket != null) {
                        // Keeps the original JSON on the packet so the data store can read fields
                        // the typed model does not map.
                        responsePacket.m_RawData = json;
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

                // Any non-null typed parse counts as a result, whatever code the server returned;
                // the data store sees the raw packet and decides.
                if (responsePacket != null) {
                    ((MasterApplication) BaseApplication.getInstance()).getDataStore()
                            .onCreateTouchPriceCondResult(responsePacket);
                    return;
                }


                // Reached when the typed parse threw JsonSyntaxException or returned null. The Object type
                // parameters accept any JSON shape, so only the service response part is
                // inspected.
                AjaxBasePacket<Object, Object> p = null;
                try {
                    p = restManager.getGson().fromJson(json, new TypeToken<AjaxBasePacket<Object, Object>>() {
                    }.getType());
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (p != null) {
                    ServiceResponseData rsp = p.serviceResponse;
                    if (rsp != null) {

                        // Only the presence of a message is checked. A present message, even an
                        // empty one, goes to the response handler.
                        if (rsp.msg != null) {
                            ((MasterApplication) BaseApplication.getInstance()).getDataStore()
                                    .onCreateTouchPriceCondResponse(p);
                        } else {
                            ((MasterApplication) BaseApplication.getInstance()).getDataStore()
                                    .postCreateTouchPriceError("");
                        }
                    } else {
                        ((MasterApplication) BaseApplication.getInstance()).getDataStore()
                                .postCreateTouchPriceError("");
                    }
                } else {
                    ((MasterApplication) BaseApplication.getInstance()).getDataStore()
                            .postCreateTouchPriceError("");
                }

            }
        });
    }

    /**
     * Same two-stage parsing as createTouchPriceCond, but sent through submitKeyRequest. tpk is
     * passed as the callback data, so it arrives as reqId in both onSuccess and onError.
     */
    public void cancelTouchPrice(String path, String reqDate, String client, String sid, String tpk) {

        Retrofit retrofit = this.restManager.getRetrofit();
        SignedOrderApi service = retrofit.create(SignedOrderApi.class);

        service.submitKeyRequest(getCommonParams(),
                path,
                reqDate,
                client,
                sid,
                tpk,
                "888").enqueue(new RestCallback<String, String>("cancelTouchPrice",tpk) {

            // reqId is the tpk given at construction, so errors can be matched to the condition
            // being cancelled.
            @Override
            public void onError(Throwable t, String reqId) {
                String msg = t.getMessage();
                if (TextUtils.isEmpty(msg)) {
                    ((MasterApplication) BaseApplication.getInstance()).getDataStore().postCancelTouchPriceError(reqId, "");
                } else if ("network timeout retry".equals(msg)) {
                    msg = BaseApplication.getInstance().getResources().getString(R.string.create_touch_price_network_err);
                    ((MasterApplication) BaseApplication.getInstance()).getDataStore()
                            .postCancelTouchPriceError(reqId, msg);
                } else {

                    ((MasterApplication) BaseApplication.getInstance()).getDataStore()
                            .postCancelTouchPriceError(reqId, msg);
                }


            }

            @Override
            public void onSuccess(String json, String reqId) {


                AjaxBasePacket responsePacket = null;
                try {
                    responsePacket = (AjaxBasePacket<CancelTouchPricePaket, Object>) restManager.getGson()
                            .fromJson(json, new TypeToken<AjaxBasePacket<CancelTouchPricePaket, Object>>() {
                            }.getType());
                    if (responsePacket != null) {
                        responsePacket.m_RawData = json;
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

                // The typed parse goes to onCancelTouchPriceResponse here, and the loose fallback
                // at the end goes to onCancelTouchPriceResult.
                if (responsePacket != null) {
                    ((MasterApplication) BaseApplication.getInstance()).getDataStore()
                            .onCancelTouchPriceResponse(reqId, responsePacket);
                    return;
                }


                // Fallback used when the typed parse threw or returned null; only the service
                // response and its message are examined.
                AjaxBasePacket<Object, Object> p = null;
                try {
                    p = restManager.getGson().fromJson(json, new TypeToken<AjaxBasePacket<Object, Object>>() {
                    }.getType());
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (p != null) {
                    ServiceResponseData rsp = p.serviceResponse;
                    if (rsp != null) {

                        // As in createTouchPriceCond, a non-null message is enough to pass the
                        // packet on; a missing message or service response posts an empty error
                        // keyed by tpk.
                        if (rsp.msg != null) {
                            ((MasterApplication) BaseApplication.getInstance()).getDataStore()
                                    .onCancelTouchPriceResult(reqId,p);
                        } else {
                            ((MasterApplication) BaseApplication.getInstance()).getDataStore()
                                    .postCancelTouchPriceError(reqId, "");
                        }
                    } else {
                        ((MasterApplication) BaseApplication.getInstance()).getDataStore()
                                .postCancelTouchPriceError(reqId, "");
                    }
                } else {
                    ((MasterApplication) BaseApplication.getInstance()).getDataStore()
                            .postCancelTouchPriceError(reqId, "");
                }

            }
        });
    }
}
