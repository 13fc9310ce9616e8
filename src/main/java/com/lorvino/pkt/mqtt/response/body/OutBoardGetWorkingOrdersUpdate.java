/*
 * Wraps the data array of OutBoard working orders; the list stays null when the key is absent.
 */
package com.lorvino.pkt.mqtt.response.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.pkt.mqtt.response.OutBoardGetWorkingOrdersData;

import java.util.ArrayList;

public class OutBoardGetWorkingOrdersUpdate {

    @Expose
    @SerializedName("data")
    public ArrayList<OutBoardGetWorkingOrdersData> data;
}
