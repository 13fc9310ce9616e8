/*
 * Gson body for logout, holding only the idno string.
 */
package com.lorvino.pkt.mqtt.request.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Logout {
    @Expose@SerializedName("idno") public String idno;
}
