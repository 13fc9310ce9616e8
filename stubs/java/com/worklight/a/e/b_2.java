// Stand-in for IBM MobileFirst's WLActionReceiver (com.worklight.androidgap.api.WLActionReceiver), under the
// obfuscated name the code calls: a(action, data) is onActionReceived, called for every action the web page
// sends to native code (WL.App.sendActionToNative).
package com.worklight.a.e;

import org.json.JSONObject;

public interface b_2 {
    void a(String action, JSONObject data);
}
