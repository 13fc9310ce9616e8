/*
 * Gson-mapped payload with one string field, read from the JSON key "key".
 */
package com.lorvino.pkt.ajax;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CancelTouchPricePaket {

    @Expose
    @SerializedName("key")
    public String key;    // 觸價代碼
}
