/*
 * Profit-and-loss body: the session from oKind, the account list, and one RiskProfitAndLossData
 * object rather than a list.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RiskProfitAndLossUpdate {

    @SerializedName("oKind")
    @Expose
    public String m_Session;

    @SerializedName("accounts")
    @Expose
    public ArrayList<String> m_AccountList;

    @SerializedName("data")
    @Expose
    public RiskProfitAndLossData data;
}
