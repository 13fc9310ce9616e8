/*
 * Exposes certificate operations to the WebView as Cordova actions. pluginInitialize registers
 * three handlers by name, and execute looks a name up, runs its handler on Cordova's thread pool
 * and returns at once. Signing and the certificate flow go to the application's TwcaCertUtil, and
 * packet requests go to TradeDispatcher. A JSONException thrown by any handler reaches JavaScript
 * as an error that carries the exception message.
 */
package com.lorvino.plugins;

import android.widget.Toast;

import app.core.MasterApplication;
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

public class TWCAcMobileCryptoPlugin extends CordovaPlugin {

    private static final String TAG = TWCAcMobileCryptoPlugin.class.getName();

    /**
     * Maps an action name to its handler; it is filled only in pluginInitialize and read in
     * execute.
     */
    Map<String, PluginAction> actions = new HashMap<String, PluginAction>();

    private void showUnknownActionToast()
    {
        Toast.makeText(BaseApplication.getInstance(),"unKnown Cert Action receive from local WebView", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean execute(String rawAction, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final PluginAction action =  actions.get(rawAction);
        // Returning true tells Cordova the action was accepted, and the real answer comes later
        // from the pool thread through callbackContext.
        if (action != null){
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        action.invoke(args,callbackContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // JSON failures from any handler, such as a missing argument index, are
                        // sent back as an error with the exception text.
                        callbackContext.error(e.getMessage());
                    }
                }
            });
        }else{
            showUnknownActionToast();
            // An unknown name shows a short toast, and false makes Cordova report an invalid
            // action to JavaScript.
            return false;
        }
        return true;
    }

    @Override
    protected void pluginInitialize() {
        // Argument indices 0 to 4 are passed as they are. This handler does not use the callback;
        // the flow reports through TWCACertUtil's own listeners.
        actions.put("startCAOperation", new PluginAction() {
            @Override
            public void invoke(JSONArray args, CallbackContext callbackContext) throws JSONException {
                MasterApplication app = (MasterApplication) BaseApplication.getInstance();
                app.getTwcaCertUtil().startCAOperation(args);
            }
        });
        //對傳入資料簽章，依結果回傳成功或失敗
        actions.put("twcaSignature", new PluginAction() {
            @Override
            public void invoke(JSONArray args, CallbackContext callbackContext) throws JSONException {
                // Index 0 holds JSON text, not an object, and sign parses it for tosign, seqno,
                // method and idno.
                String tosign = args.getString(0);
                MasterApplication app = (MasterApplication) BaseApplication.getInstance();
                JSONObject ret = app.getTwcaCertUtil().sign(tosign);
                DebugLog.info(TAG,"ACTION_TWCA_SIGNATURE",ret.toString());
                // The objects from sign carry a code field: "0000" goes to success and any other
                // code, such as "9999", goes to error with the same object, so JavaScript sees
                // seqno and desc either way.
                if (ret.getString("code").equals("0000"))
                {
                    callbackContext.success(ret);
                }else{
                    callbackContext.error(ret);
                }
            }
        });
        //依 action 與 data 建立封包，交由 TradeDispatcher 處理
        actions.put("twcaSignatureAndSend", new PluginAction() {
            @Override
            public void invoke(JSONArray args, CallbackContext callbackContext) throws JSONException {
                // Index 0 is an object with action and data, and the action name becomes a
                // JsAction through fromName.
                JSONObject jsRequest = args.getJSONObject(0);
                JsBasePacket packet = PacketFactory.parseJsPacket(TradeDispatcher.JsAction.fromName(jsRequest.getString("action"))
                            , jsRequest.getString("data"));
                // The callback is handed on, so the dispatcher answers JavaScript for this action.
                BaseApplication.getInstance().getModule(TradeDispatcher.class).handleJsRequest(packet, callbackContext);
            }
        });
        super.pluginInitialize();
    }

}
