/*
 * Lets the JavaScript layer connect, disconnect and publish through the application's MPortal. As
 * in the other plugins, pluginInitialize fills a handler map, execute runs the matching handler on
 * Cordova's thread pool and returns true at once, and unknown actions are logged and answered with
 * false. SEND_MSG splits a message starting with QR into a QT and a TR publish, the two entries
 * that READ_COMMON in FileManagerPlugin reads together.
 */
package com.lorvino.plugins;

import app.core.MasterApplication;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.MPortal;
import com.lorvino.util.DebugLog;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class MQPlugin extends CordovaPlugin {
    public static final String TAG = MQPlugin.class.getName();

    /**
     * Fetched when the plugin object is built, so the application must already be a
     * MasterApplication, or the cast throws.
     */
    MPortal mPortal = ((MasterApplication) BaseApplication.getInstance()).getMPortal();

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
        handlers.put("CONNECT", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                mPortal.connect();
                // Success is sent once connect returns.
                CallbackHelper.sendSuccess(cordova, callbackContext);
            }
        });

        handlers.put("DISCONNECT", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                mPortal.disconnect();
                CallbackHelper.sendSuccess(cordova, callbackContext);
            }
        });

        handlers.put("SEND_MSG", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                String topic = array.getString(0);
                String message = array.getString(1);
                // The third argument must be numeric; otherwise getInt throws and execute answers
                // with an error.
                Integer qos = array.getInt(2);
                // The two-letter prefix is swapped: QR600000 is published as QT600000 and then
                // TR600000, to the same topic with the same QoS.
                if (message.startsWith("QR")) { // 行情需求特别处理
                    String msgnew = message.substring(2, message.length());
                    mPortal.publish(topic, "QT" + msgnew, qos);
                    mPortal.publish(topic, "TR" + msgnew, qos);
                } else {
                    mPortal.publish(topic, message, qos);
                }
                CallbackHelper.sendSuccess(cordova, callbackContext);
            }
        });
        super.pluginInitialize();
    }
}
