/*
 * Wraps the data array of OutBoard deal records; the list stays null when the key is absent.
 */
package com.lorvino.pkt.mqtt.response.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.pkt.mqtt.response.OutBoardGetDealRecordsData;

import java.util.ArrayList;

public class OutBoardGetDealRecordsUpdate {

    @Expose
    @SerializedName("data")
    public ArrayList<OutBoardGetDealRecordsData> data;
}
