/*
 * Gson body of a touch-price update: four lists of TouchPriceData plus two strings. A list whose
 * key is missing from the JSON stays null rather than empty, so callers must check before
 * iterating.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TouchPriceUpdate {
    @Expose
    @SerializedName("dataList")
    public ArrayList<TouchPriceData> dataList;
    @Expose
    @SerializedName("shiftList")
    public ArrayList<TouchPriceData> shiftList;
    @Expose
    @SerializedName("mitList")
    public ArrayList<TouchPriceData> mitList;
    @Expose
    @SerializedName("ocoList")
    public ArrayList<TouchPriceData> ocoList;
    @Expose
    @SerializedName("rebuild_action")
    public String rebuild_action;
    @Expose
    @SerializedName("endTime")
    public String endTime;
}
