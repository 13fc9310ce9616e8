/*
 * Gson-mapped login request tagged LOGIN, carrying the server URL, uid, pass and memPass along
 * with app version and device, push-token and source identifiers; every field is a String mapped
 * under its own name.
 */
package com.lorvino.pkt.js;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.service.TradeDispatcher;

public class JsLoginPacker implements JsBasePacket {

    @Expose
    @SerializedName("serverUrl")
    public String serverUrl;

    /**
     * Kept as text like the other fields; this class does no conversion or validation.
     */
    @Expose
    @SerializedName("memPass")
    public String memPass;

    @Expose
    @SerializedName("uid")
    public String uid;

    @Expose
    @SerializedName("pass")
    public String pass;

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
     * Returns the same constant for every instance, so the dispatcher routes on class alone.
     */
    @Override
    public TradeDispatcher.JsAction getJsAction() {
        return TradeDispatcher.JsAction.LOGIN;
    }
}
