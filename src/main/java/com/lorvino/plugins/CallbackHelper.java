/*
 * Sends a result back to a Cordova callback from Cordova's thread pool instead of the calling
 * thread, so the JavaScript side gets its answer only after the caller has returned. Each helper
 * posts one Runnable that calls success with the payload when it is non-null and with no payload
 * otherwise. The helpers share no state and need no call order.
 */
package com.lorvino.plugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;

public class CallbackHelper {
    /**
     * Always sends an empty success, with the same effect as sendEmptyResult.
     */
    static public void sendSuccess(CordovaInterface cordova, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                callbackContext.success();
            }
        });
    }


    static public void sendStringResult(CordovaInterface cordova, final CallbackContext callbackContext, final String val) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // A null string falls back to the no-argument success, so JavaScript gets a result
                // with no payload rather than a null message.
                if (val != null)
                    callbackContext.success(val);
                else
                    callbackContext.success();
            }
        });
    }

    static public void sendEmptyResult(CordovaInterface cordova,final CallbackContext callbackContext){
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                    callbackContext.success();
            }
        });
    }

    /**
     * Behaves the same as sendStringResult, including the empty success for a null result.
     */
    static public void sendStringResultOrEmpty(CordovaInterface cordova, final CallbackContext callbackContext, final String result) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    callbackContext.success(result);
                } else {
                    callbackContext.success();
                }
            }
        });
    }

    static public void sendJsonResult(CordovaInterface cordova, final CallbackContext callbackContext, final JSONArray result) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // A null array is answered with the same empty success, so callers need not check
                // for null first.
                if (result != null) {
                    callbackContext.success(result);
                } else {
                    callbackContext.success();
                }
            }
        });
    }
}
