/*
 * Routes messages between script code and native code in both directions. dispatch maps an
 * incoming callback name to a JsAction, parses the JSON payload with Gson into a packet type, and
 * either posts an event on the event bus or opens a touch-price popup on the current activity's UI
 * thread. sendWithParams goes the other way: it folds four counter-related actions into
 * MessageHandlerRouter with an "appId" field, adds the "callback" name, and passes the action's
 * script name and payload on. JsAction links the two directions by holding an outgoing script name
 * and an incoming callback name for each action.
 */
package com.lorvino.mportal;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import app.core.MasterApplication;
import com.lorvino.common.handler.BaseMessageHandler;
import com.lorvino.core.order.OrderForm;
import com.lorvino.event.Event_AnalyticsScreen;
import com.lorvino.event.js.Event_BadgeUpdate;
import com.lorvino.event.js.Event_Callback;
import com.lorvino.event.js.Event_InitData;
import com.lorvino.event.js.Event_TickTable;
import com.lorvino.pkt.js.BadgeUpdate;
import com.lorvino.pkt.js.InitDataCallback;
import com.lorvino.pkt.js.LoginCallback;
import com.lorvino.pkt.js.TickTableCallback;
import com.lorvino.pkt.mqtt.response.TouchPriceData;
import com.lorvino.popup.TouchPriceDetailPopup;
import com.lorvino.popup.TouchPriceTwoSymbolPopup;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS handler
 */
public class JsMessageHandler extends BaseMessageHandler {
    /**
     * One Gson instance is shared by every dispatch call.
     */
    private Gson gson = new Gson();

    /**
     * @param name <p>
     *             1. call back 的方法名稱
     *             2. call java 的方法名稱(ex. MessageHandlerRouter)
     */
    public void dispatch(String name, JSONObject jason) {
        // Lookup is by callback name, so an incoming "IncreasePriceCallback" becomes
        // IncreasePrice. An unknown or null name becomes Non and falls through to the default
        // branch, which does nothing.
        JsAction action = JsAction.fromJsName(name);

        switch (action) {
            case InitData:
                // InitData, IncreasePrice, DecreasePrice, ShowTouchPriceDetail and
                // MessageHandlerRouter call jason.toString() directly, so they need a non-null
                // payload. Only GoIndex and onPageShow check for null.
                InitDataCallback initData = gson.fromJson(jason.toString(), InitDataCallback.class);
                getEventBus().post(new Event_InitData(initData));
                break;
            // The payload is ignored. The session manager always receives a fresh, empty
            // LoginCallback.
            case Login:
                ((MasterApplication) BaseApplication.getInstance()).getSessionManager2().onLoginOk(new LoginCallback());
                break;
            case GoIndex:
                if (jason != null)
                    getEventBus().postSticky(new Event_Callback(jason.toString()));
                break;
            case IncreasePrice:
            case DecreasePrice:
                TickTableCallback tickTable = gson.fromJson(jason.toString(), TickTableCallback.class);
                getEventBus().post(new Event_TickTable(tickTable));
                break;
            case ShowTouchPriceDetail:
                try {
                    TouchPriceData touchPriceData = gson.fromJson(jason.toString(), TouchPriceData.class);
                    // An OCO touch condition opens the two-symbol popup, and any other condition
                    // opens the single detail popup. Both are built inside runOnUiThread on the
                    // current activity.
                    if (OrderForm.TouchCondition.fromCode(touchPriceData.touCond) == OrderForm.TouchCondition.OCO)
                        BaseApplication.getInstance().getCurrentActivity().runOnUiThread(() -> {
                            TouchPriceTwoSymbolPopup touchPriceTwoSymbolPopup = new TouchPriceTwoSymbolPopup(touchPriceData);
                            touchPriceTwoSymbolPopup.show();
                        });
                    else
                        BaseApplication.getInstance().getCurrentActivity().runOnUiThread(() -> {
                            TouchPriceDetailPopup dialog = new TouchPriceDetailPopup(touchPriceData);
                            dialog.show();
                        });

                } catch (JsonSyntaxException e) {
                    // Only Gson syntax errors are caught here. Other runtime exceptions from
                    // parsing or the popups propagate to the caller.
                    e.printStackTrace();
                }
                break;
            // An incoming MessageHandlerRouterCallback is read as a badge update.
            case MessageHandlerRouter:
                try {
                    BadgeUpdate badgeUpdate = gson.fromJson(jason.toString(), BadgeUpdate.class);
                    getEventBus().post(new Event_BadgeUpdate(badgeUpdate));
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                break;
            case onPageShow:
                if (jason != null) {
                    try {
                        String page = jason.getString("page");
                        // The "MAPP000000_index" page produces no analytics event. A missing
                        // "page" key makes getString throw JSONException, which the broad catch
                        // below absorbs.
                        if (page != null && !page.equals("MAPP000000_index")) {
                            EventBus.getDefault().post(new Event_AnalyticsScreen(page));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the action with an empty payload.
     */
    public void send(JsAction action) {
        sendWithParams(action, null);
    }

    /**
     * @param action 指定callback function
     * @param jason  需要傳遞的參數
     */
    public void sendWithParams(JsAction action, JSONObject jason) {
        // The caller's object is modified in place when one is given.
        if (jason == null)
            jason = new JSONObject();
        // These four checks run in sequence. Once one matches, action becomes
        // MessageHandlerRouter, so the later checks cannot match. For example, GetDealReportCount
        // with a null payload is sent as MessageHandlerRouter with
        // {"appId":"GetDealReportCount","callback":"MessageHandlerRouterCallback"}.
        if (action == JsAction.GetDealReportCount) {
            action = JsAction.MessageHandlerRouter;
            try {
                jason.put("appId", JsAction.GetDealReportCount.name());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (action == JsAction.GetInformCount) {
            action = JsAction.MessageHandlerRouter;
            try {
                jason.put("appId", JsAction.GetInformCount.name());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (action == JsAction.ResetDealReportCount) {
            action = JsAction.MessageHandlerRouter;
            try {
                jason.put("appId", JsAction.ResetDealReportCount.name());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (action == JsAction.DealReportUpdate) {
            action = JsAction.MessageHandlerRouter;
            try {
                jason.put("appId", JsAction.DealReportUpdate.name());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            // MqttConnectionStatus also gets "time", the current epoch milliseconds as a string.
            // Its callback value is "Non".
            jason.put("callback", action.getCallbackName());
            if (action == JsAction.MqttConnectionStatus) {
                jason.put("time", String.valueOf(System.currentTimeMillis()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The last step hands the script name and the completed payload on together.
        com.worklight.a.e.a_2.g().m(action.getJsName(), jason);
    }

    /**
     * jsName is the name used when sending, and callbackName is both matched on arrival and
     * written into "callback". Many actions use "Non" for one side, so they only travel in one
     * direction.
     */
    public enum JsAction {
        Non("Non", "Non"),
        ShowActivePage("showActivePage", "Non"),
        ML_DPSearchMsgBack("$.ML_DPSearchMsgBack", "Non"),
        ML_JKConnectInfoObj("ML_UTIL.ML_JKConnectInfoObj", "Non"),

        MessageHandlerRouter("MessageHandlerRouter", "MessageHandlerRouterCallback"),
        MqttConnectionStatus("MqttConnectionStatus", "Non"),
        ML_ForceLogout("ML_UTIL.ML_ForceLogout", "Non"),
        ServerStatus("ServerStatus", "Non"),

        //basic
        Login("Login", "LoginCallback"),
        GoIndex("GoIndex", "GoIndexCallback"),
        OpenLoginPaga("OpenLoginPaga", "Non"),
        InitData("InitData", "InitDataCallback"),
        onBackPressed("onBackPressed", "Non"),
        DecreasePrice("DecreasePrice", "DecreasePriceCallback"),
        IncreasePrice("IncreasePrice", "IncreasePriceCallback"),
        /**
         * With jsName "Non", this action is meant for incoming messages only.
         */
        ShowTouchPriceDetail("Non", "ShowTouchPriceDetail"),

        GetDealReportCount("Non", "Non"),
        GetInformCount("Non", "Non"),
        ResetDealReportCount("Non", "Non"),
        DealReportUpdate("Non", "Non"),
        onPageShow("Non", "onPageShow");


        String jsName;
        String callbackName;

        JsAction(String jsName, String callbackName) {
            this.jsName = jsName;
            this.callbackName = callbackName;
        }

        public String getCallbackName() {
            return callbackName;
        }

        public String getJsName() {
            return jsName;
        }

        /**
         * Scans in declaration order and returns the first action whose callback name equals the
         * argument. "Non" therefore resolves to Non itself, because Non is declared first.
         */
        public static JsAction fromJsName(String name) {
            JsAction result = Non;
            for (JsAction action : JsAction.values()) {
                if (action.getCallbackName().equals(name)) {
                    result = action;
                    break;
                }
            }

            return result;
        }
    }
}
