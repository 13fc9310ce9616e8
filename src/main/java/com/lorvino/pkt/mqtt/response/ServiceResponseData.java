/*
 * Common response envelope with code and msg as text, remoteIP, untyped startTRange, extInfo and
 * trace, a typed ext E and the payload body T.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServiceResponseData<T,E> {

    @SerializedName("msg")
    @Expose
    public String msg;

    @SerializedName("remoteIP")
    @Expose
    public String remoteIP;

    /**
     * Declared as Object, so Gson fills these with whatever JSON shape arrives: a string, number,
     * map or list.
     */
    @SerializedName("startTRange")
    @Expose
    public Object startTRange;

    @SerializedName("extInfo")
    @Expose
    public Object extInfo;

    @SerializedName("trace")
    @Expose
    public Object trace;

    @SerializedName("ext")
    @Expose
    public E ext;

    @SerializedName("code")
    @Expose
    public String code;

    @SerializedName("body")
    @Expose
    public T body;
}
