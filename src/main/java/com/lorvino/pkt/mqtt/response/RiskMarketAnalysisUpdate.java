/*
 * Gson body of a market-analysis risk packet: the session from oKind, month and account lists, and
 * a list of RiskMarketAnalysisData rows. Any absent array stays null.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RiskMarketAnalysisUpdate {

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
    public ArrayList<RiskMarketAnalysisData> data;
}
