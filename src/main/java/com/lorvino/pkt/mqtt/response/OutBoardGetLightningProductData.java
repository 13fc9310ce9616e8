/*
 * Holds one exchange with its list of products, each an id and a name, plus a range string sent
 * with them.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OutBoardGetLightningProductData {

    @Expose
    @SerializedName("exchange")
    public String exchange;
    @Expose
    @SerializedName("exchangeName")
    public String exchangeName;
    @Expose
    @SerializedName("prods")
    public ArrayList<Product> prods;
    @Expose
    @SerializedName("range")
    public String range;

    /**
     * Non-static inner class, so creating one in code needs an enclosing
     * OutBoardGetLightningProductData instance.
     */
    public class Product {

        @Expose
        @SerializedName("prodId")
        public String prodId;
        @Expose
        @SerializedName("prodName")
        public String prodName;
    }
}
