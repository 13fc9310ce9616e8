/*
 * One named plugin action that reads JSON arguments and answers through the callback.
 */
package com.lorvino.plugins;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public interface PluginAction {

    public void invoke(JSONArray args, CallbackContext callbackContext) throws JSONException;
}
