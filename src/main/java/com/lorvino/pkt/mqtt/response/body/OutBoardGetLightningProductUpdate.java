/*
 * Wraps the data array of OutBoard lightning products; the list stays null when the JSON lacks the
 * key.
 */
package com.lorvino.pkt.mqtt.response.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.pkt.mqtt.response.OutBoardGetLightningProductData;

import java.util.ArrayList;

public class OutBoardGetLightningProductUpdate {
    @Expose
    @SerializedName("data")
    public ArrayList<OutBoardGetLightningProductData> data;
}
