/*
 * Up/down risk body with session, month and account lists like the market-analysis body, but its
 * data is one RiskUpdownData object instead of a list.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RiskUpDownUpdate {

    @SerializedName("oKind")
    @Expose
    public String m_Session;

    @SerializedName("months")
    @Expose
    public ArrayList<String> m_MonthList;

    @SerializedName("accounts")
    @Expose
    public ArrayList<String> m_AccountList;

    @SerializedName("data")
    @Expose
    public RiskUpdownData data;

}
