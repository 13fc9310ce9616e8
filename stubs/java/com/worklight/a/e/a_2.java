// Stand-in for IBM MobileFirst's WL singleton (com.worklight.androidgap.api.WL), under the obfuscated names the
// code calls: e(Context) = createInstance, g() = getInstance, c(receiver) = addActionReceiver,
// m(action, data) = sendActionToJS. Actions for the page are handed to the web view through
// com.worklight.androidgap.WLBridgePlugin (feature "WLBridge" in res/xml/config.xml); actions sent before the
// page has registered its receiver wait until it does. A new application (a new process) gets a new instance.
package com.worklight.a.e;

import android.content.Context;

import com.worklight.androidgap.WLBridgePlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class a_2 {
    private static a_2 instance;

    private final Context context;
    private final List<b_2> receivers = new CopyOnWriteArrayList<>();
    private final List<JSONObject> pending = new ArrayList<>();
    private WLBridgePlugin bridge;

    private a_2(Context context) {
        this.context = context;
    }

    public static synchronized a_2 e(Context context) {
        if (instance == null || instance.context != context) {
            instance = new a_2(context);
        }
        return instance;
    }

    public static synchronized a_2 g() {
        if (instance == null) {
            throw new IllegalStateException("WL.createInstance was not called");
        }
        return instance;
    }

    public void c(b_2 receiver) {
        receivers.add(receiver);
    }

    /** sendActionToJS: hands {action, data} to the page's action receivers. */
    public void m(String action, JSONObject data) {
        JSONObject message = new JSONObject();
        try {
            message.put("action", action);
            message.put("data", data != null ? data : new JSONObject());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        WLBridgePlugin target;
        synchronized (this) {
            target = bridge;
            if (target == null) {
                pending.add(message);
                return;
            }
        }
        target.deliver(message);
    }

    /** Called by WLBridgePlugin when the page registers its action receiver; flushes waiting actions. */
    public void attachBridge(WLBridgePlugin plugin) {
        List<JSONObject> waiting;
        synchronized (this) {
            bridge = plugin;
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        for (JSONObject message : waiting) {
            plugin.deliver(message);
        }
    }

    /** Called by WLBridgePlugin for WL.App.sendActionToNative(action, data): every native receiver gets it. */
    public void receiveFromJS(String action, JSONObject data) {
        for (b_2 receiver : receivers) {
            receiver.a(action, data);
        }
    }
}
