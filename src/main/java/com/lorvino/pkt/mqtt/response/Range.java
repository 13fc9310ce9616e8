/*
 * Gson model for a named list of price and ticket entries, referenced from QuoteUpdate.range.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;

public class Range {

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("name")
    @Expose
    public String name;

    @SerializedName("index")
    @Expose
    public String index;

    @SerializedName("list")
    @Expose
    public ArrayList<RangeValue> list;

    public class RangeValue
    {
        /**
         * Expose turns off both directions, so under Expose-only Gson filtering this field is
         * never read or written and stays null until code sets it.
         */
        @Expose(serialize = false, deserialize = false)
        public BigDecimal m_BigDecimalTicket;

        @SerializedName("price")
        @Expose
        public String price;

        @SerializedName("ticket")
        @Expose
        public String ticket;
    }
}
