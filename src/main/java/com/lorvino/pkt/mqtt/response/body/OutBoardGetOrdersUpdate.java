/*
 * Wraps the data array of OutBoard orders; it stays null when the JSON has no data key.
 */
package com.lorvino.pkt.mqtt.response.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.pkt.mqtt.response.OutBoardGetOrdersData;

import java.util.ArrayList;

public class OutBoardGetOrdersUpdate {
    @Expose
    @SerializedName("data")
    public ArrayList<OutBoardGetOrdersData> data;
}
