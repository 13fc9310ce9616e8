/*
 * Wraps the data array of a touch-price product response; if the key is absent the list stays
 * null.
 */
package com.lorvino.pkt.mqtt.response.body;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.pkt.mqtt.response.GetTouchPriceProductData;

import java.util.ArrayList;

public class GetTouchPriceProductUpdate {
    @Expose
    @SerializedName("data")
    public ArrayList<GetTouchPriceProductData> data;
}
