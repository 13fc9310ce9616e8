/*
 * Holds the header of a response as plain string fields, each bound by Gson to the JSON key named
 * in its SerializedName annotation, for example sys_time and exe_time.
 */
package com.lorvino.pkt.mqtt.response.header;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseHeader {
    @Expose
    @SerializedName("code")
    public String code;

    @Expose
    @SerializedName("msg")
    public String msg;

    @Expose
    @SerializedName("ext")
    public String ext;

    @Expose
    @SerializedName("sys_time")
    public String sys_time;

    @Expose
    @SerializedName("exe_time")
    public String exe_time;

    @Expose
    @SerializedName("ip")
    public String ip;
}
