/*
 * Gson-mapped login request for a bound user, tagged LOGIN_FOR_BOUND_USER, carrying uid, a
 * jsonString payload, server URL, app version and device, push and source identifiers.
 */
package com.lorvino.pkt.js;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.service.TradeDispatcher;

public class JsLoginForBoundUserPacker implements JsBasePacket {

    @Expose
    @SerializedName("uid")
    public String uid;

    /**
     * Sits where pass and memPass appear in the plain login packet; it is an opaque string that
     * this class never parses.
     */
    @Expose
    @SerializedName("jsonString")
    public String jsonString;

    @Expose
    @SerializedName("serverUrl")
    public String serverUrl;

    @Expose
    @SerializedName("appVersion")
    public String appVersion;

    @Expose
    @SerializedName("device_os")
    public String device_os;

    @Expose
    @SerializedName("device_uuid")
    public String device_uuid;

    @Expose
    @SerializedName("push_token")
    public String push_token;

    @Expose
    @SerializedName("source")
    public String source;

    /**
     * Constant per class, keeping bound-user logins on a separate dispatch path from LOGIN.
     */
    @Override
    public TradeDispatcher.JsAction getJsAction() {
        return TradeDispatcher.JsAction.LOGIN_FOR_BOUND_USER;
    }
}
