/*
 * Lets the WebView drive native screen navigation through Cordova actions. Handlers are registered
 * by name in pluginInitialize, and execute runs the matching one on Cordova's thread pool. Each
 * handler then moves to the current activity's UI thread with runOnUiThread, so navigation happens
 * there and after invoke has already returned. "back" chooses between the activity manager's
 * goBack, the activity's onBackPressed and popBackToView, depending on its first argument.
 * "changeMainView" decodes a JSON view description, copies its key and value pairs into a Bundle
 * and opens that view.
 */
package com.lorvino.plugins;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.js.ChangeView;
import com.lorvino.util.DebugLog;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ViewManagerPlugin extends CordovaPlugin {
    public static final String TAG = ViewManagerPlugin.class.getName();

    /**
     * Maps an action name to its handler; it is filled once in pluginInitialize.
     */
    Map<String, PluginAction> actions = new HashMap<String, PluginAction>();

    @Override
    public boolean execute(String rawAction, final JSONArray z, final CallbackContext callbackContext) throws JSONException {
        final PluginAction action =  actions.get(rawAction);
        if (action != null){
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A JSONException from a handler is only printed here, and no error goes
                        // back to JavaScript.
                        action.invoke(z,callbackContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        else {
            // An unknown action is logged as a warning, and returning false lets Cordova report an
            // invalid action.
            String msg = "UNKNOW action:" + rawAction + " for MQPlugin.";
            DebugLog.warn(TAG,msg);
            return false;
        }
        return true;
    }

    @Override
    protected void pluginInitialize() {
        actions.put("back",new PluginAction() {
            @Override
            public void invoke(final JSONArray z, CallbackContext callbackContext) throws JSONException {
                // Activity navigation runs on the UI thread, so the work is posted there from the
                // pool thread.
                BaseApplication.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null argument array means a plain back press on the current activity.
                        if(z != null){
                            try {
                                String viewId = z.getString(0);
                                // An empty string or the literal text "null" both mean step back
                                // through the activity manager.
                                if(TextUtils.isEmpty(viewId) || "null".equals(viewId)){
                                    BaseApplication.getInstance().getActivityManager().goBack();
                                    return;
                                }
                                // "BackButton" acts like the hardware back key; any other text is
                                // treated as a view id and popped back to with an empty Bundle and
                                // the flag true.
                                if ("BackButton".equals(viewId))
                                    BaseApplication.getInstance().getCurrentActivity().onBackPressed();
                                else
                                    BaseApplication.getInstance().getActivityManager().popBackToView(viewId, new Bundle(), true);
                            } catch (JSONException e) {
                                // An empty argument array throws from getString(0) and ends here,
                                // so no navigation happens.
                                e.printStackTrace();
                            }
                        }else{
                            BaseApplication.getInstance().getCurrentActivity().onBackPressed();
                        }
                    }
                });
            }
        });
        actions.put("changeMainView",new PluginAction() {
            @Override
            public void invoke(final JSONArray z, CallbackContext callbackContext) throws JSONException {
                BaseApplication.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Index 0 is JSON text that Gson maps onto ChangeView, giving viewId
                            // and an optional param list.
                            String params = z.getString(0);
                            ChangeView changeView = new Gson().<ChangeView>fromJson(params, new TypeToken<ChangeView>() {
                            }.getType());
                            // Gson gives null for empty input, and then no view is opened.
                            if (changeView == null) {
                                return;
                            }
                            Bundle data = new Bundle();
                            // Parameters are optional: with none, the view opens with an empty
                            // Bundle.
                            if (changeView.param != null && changeView.param.size() > 0){
                                for(ChangeView.ChangeViewParam param : changeView.param){
                                    String key = param.key;
                                    String value = param.value;
                                    // Blank values and the text "null" become "", so a pair with
                                    // key "id" and value "null" is stored as "id" → "". A repeated
                                    // key keeps the last value, because putString replaces the
                                    // earlier one.
                                    if(TextUtils.isEmpty(value) || "null".equals(value)){
                                        value = "";
                                    }
                                    data.putString(key, value);
                                }
                            }
                            BaseApplication.getInstance().getActivityManager().openView(changeView.viewId, data);
                        } catch (JSONException e) {
                            // Only the getString failure is caught here, for example when the
                            // argument array is empty.
                            e.printStackTrace();
                        }

                    }
                });
            }
        });

        super.pluginInitialize();
    }

}
