/*
 * Wraps the data array of OutBoard user profits; the list stays null when the key is absent.
 */
package com.lorvino.pkt.mqtt.response.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.pkt.mqtt.response.OutBoardGetUserProfitsData;

import java.util.ArrayList;

public class OutBoardGetUserProfitsUpdate {

    @Expose
    @SerializedName("data")
    public ArrayList<OutBoardGetUserProfitsData> data;
}
