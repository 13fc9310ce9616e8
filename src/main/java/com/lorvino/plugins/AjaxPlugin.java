/*
 * Bridges Cordova calls from the JavaScript layer to the trade dispatcher. execute looks up the
 * action name in a handler map that pluginInitialize fills, queues the handler on Cordova's thread
 * pool and returns true at once, so any reply comes later through the callback context. The one
 * registered action, send, turns its argument into a packet through PacketFactory and hands packet
 * and callback to the TradeDispatcher module. Unknown actions are logged and answered with false.
 */
package com.lorvino.plugins;

import com.lorvino.core.service.PacketFactory;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.js.JsBasePacket;
import com.lorvino.util.DebugLog;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AjaxPlugin extends CordovaPlugin {
    public static final String TAG = AjaxPlugin.class.getName();

    /**
     * Action name to handler; empty until pluginInitialize runs.
     */
    Map<String, PluginAction> handlers = new HashMap<String, PluginAction>();

    @Override
    public boolean execute(String action, final JSONArray array, final CallbackContext callbackContext) throws JSONException {
        final PluginAction pluginAction = handlers.get(action);
        if (pluginAction != null) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        pluginAction.invoke(array, callbackContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                }
            });

            return true;
        }

        String message = "UNKNOW action:" + action + " for MQPlugin.";
        DebugLog.warn(TAG, message);

        return false;
    }

    @Override
    protected void pluginInitialize() {
        handlers.put("send", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                // The first argument must be an object with string fields action and data; the
                // action name is turned into a JsAction before parsing the data.
                JSONObject data = array.getJSONObject(0);
                JsBasePacket packet = PacketFactory.parseJsPacket(
                        TradeDispatcher.JsAction.fromName(data.getString("action")),
                        data.getString("data")
                );
                // No result is sent here; the callback context is passed on together with the
                // packet.
                BaseApplication.getInstance()
                        .getModule(TradeDispatcher.class)
                        .handleJsRequest(packet, callbackContext);
            }
        });

        super.pluginInitialize();
    }
}
