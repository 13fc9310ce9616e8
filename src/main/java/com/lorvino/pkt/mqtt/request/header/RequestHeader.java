/*
 * Common Gson-mapped header fields inherited by the order request headers; Gson includes
 * superclass fields, so each subclass serializes these alongside its own.
 */
package com.lorvino.pkt.mqtt.request.header;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RequestHeader {
    @Expose@SerializedName("reqNo") public String reqNo;
    @Expose@SerializedName("fun") public String fun;
    @Expose@SerializedName("ver") public String ver;
    @Expose@SerializedName("token") public String token;
    /**
     * Private without a setter, so ch is always "4b".
     */
    @Expose@SerializedName("ch") private String channel = "4b";
    @Expose@SerializedName("funex") public String funex = "";
    @Expose@SerializedName("branch_id") public String branch_id = "";
    @Expose@SerializedName("cust_id") public String cust_id = "";
}
