/*
 * Wraps the data array of OutBoard inventory entries; the list stays null when the key is absent.
 */
package com.lorvino.pkt.mqtt.response.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.pkt.mqtt.response.OutBoardGetInventoryData;

import java.util.ArrayList;

public class OutBoardGetInventoryUpdate {

    @Expose
    @SerializedName("data")
    public ArrayList<OutBoardGetInventoryData> data;
}
