/*
 * Wraps a list of working-order records so Gson writes them under the key "orders"; the list is
 * stored as passed.
 */
package com.lorvino.pkt.js;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class JsWorkingUpdate {

    @Expose @SerializedName("orders") public ArrayList<JsWorkingData> orders;

    public JsWorkingUpdate(ArrayList<JsWorkingData> orders) {
        this.orders = orders;
    }
}
