/*
 * Gson-mapped logout request tagged LOGOUT; it carries only device, push-token, source, OS and
 * app-version strings and no uid, so the user must be identified from the device identifiers or
 * the session.
 */
package com.lorvino.pkt.js;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.service.TradeDispatcher;

public class JsLogoutPacker implements JsBasePacket {

    @Expose
    @SerializedName("push_token")
    public String push_token;

    @Expose
    @SerializedName("device_uuid")
    public String device_uuid;

    @Expose
    @SerializedName("source")
    public String source;

    @Expose
    @SerializedName("device_os")
    public String device_os;

    @Expose
    @SerializedName("appVersion")
    public String appVersion;

    /**
     * Constant per class; no field changes the action.
     */
    @Override
    public TradeDispatcher.JsAction getJsAction() {
        return TradeDispatcher.JsAction.LOGOUT;
    }
}
