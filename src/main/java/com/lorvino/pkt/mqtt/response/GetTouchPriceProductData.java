/*
 * Holds one product type and the products parsed for it, each product with its own list of months.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetTouchPriceProductData {

    @Expose
    @SerializedName("prodType")
    public String prodType;
    @Expose
    @SerializedName("prods")
    public ArrayList<Product> prods;

    /**
     * Non-static inner class, so building one in code needs an enclosing GetTouchPriceProductData
     * instance.
     */
    public class Product {

        @Expose
        @SerializedName("prodId")
        public String prodId;
        @Expose
        @SerializedName("prodName")
        public String prodName;
        /**
         * Keeps the month strings in the order of the JSON array.
         */
        @Expose
        @SerializedName("month")
        public ArrayList<String> month;
    }
}
