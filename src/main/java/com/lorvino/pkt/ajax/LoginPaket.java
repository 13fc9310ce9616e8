/*
 * Gson-mapped packet holding a nested user profile, session times and dates, a token, a client id,
 * user and channel types, and account data. Times and dates arrive as unparsed strings, so callers
 * must interpret their format.
 */
package com.lorvino.pkt.ajax;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class LoginPaket {


    @Expose
    @SerializedName("userProfile")
    public UserProfile userProfile;
    @Expose
    @SerializedName("expireTime")
    public String expireTime;
    @Expose
    @SerializedName("expireDate")
    public String expireDate;
    @Expose
    @SerializedName("loginTime")
    public String loginTime;

    /**
     * Non-static inner class whose app_seq and favorites lists keep the JSON array order.
     */
    public class UserProfile {
        @Expose
        @SerializedName("index")
        public String index;
        @Expose
        @SerializedName("app_seq")
        public ArrayList<String> app_seq;
        @Expose
        @SerializedName("favorites")
        public ArrayList<String> favorites;
    }

    @Expose
    @SerializedName("cod")
    public String cod;
    @Expose
    @SerializedName("token")
    public String token;
    @Expose
    @SerializedName("clientID")
    public String clientID;
    @Expose
    @SerializedName("quoteFutType")
    public String quoteFutType;
    @Expose
    @SerializedName("date")
    public String date;
    @Expose
    @SerializedName("userType")
    public String userType;

    @Expose
    @SerializedName("channelId")
    public String channelId;
    /**
     * LinkedHashMap keeps the actnoConds entries in the order the JSON object lists them.
     */
    @Expose
    @SerializedName("actnoConds")
    public LinkedHashMap<String, String> actnoConds;
    /**
     * accounts arrives as a single string, not a list.
     */
    @Expose
    @SerializedName("accounts")
    public String accounts;
}
