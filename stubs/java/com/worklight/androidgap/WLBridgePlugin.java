// Stand-in for the web-view side of IBM MobileFirst's action bridge (cordova-plugin-mfp's WL.App
// sendActionToNative / addActionReceiver). Cordova feature "WLBridge":
//   "addActionReceiver" []            -> keeps the callback open; every WL.sendActionToJS reaches it as {action, data}
//   "sendActionToNative" [action, data] -> every receiver added with WL.addActionReceiver gets (action, data)
package com.worklight.androidgap;

import com.worklight.a.e.a_2;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WLBridgePlugin extends CordovaPlugin {
    private CallbackContext receiverCallback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("addActionReceiver".equals(action)) {
            synchronized (this) {
                receiverCallback = callbackContext;
            }
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            a_2.g().attachBridge(this);
            return true;
        }
        if ("sendActionToNative".equals(action)) {
            String name = args.getString(0);
            JSONObject data = args.optJSONObject(1);
            a_2.g().receiveFromJS(name, data);
            callbackContext.success();
            return true;
        }
        return false;
    }

    public void deliver(JSONObject message) {
        CallbackContext callback;
        synchronized (this) {
            callback = receiverCallback;
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callback.sendPluginResult(result);
    }
}
