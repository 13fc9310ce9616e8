/*
 * Request tagged RISK_MARKET_ANALYSIS that carries user id, channel, app version and a list of
 * Params entries.
 */
package com.lorvino.pkt.mqtt.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.service.TradeDispatcher.PacketType;

import java.util.ArrayList;

public class GetRiskMarketAnalysisPacket implements RequestBasePacket {
	@Expose
	@SerializedName("uid")
	public String m_UserID;
	@Expose
	@SerializedName("channel")
	public String m_Channel;
	@Expose
	@SerializedName("appVersion")
	public String m_AppVersion;
	@Expose
	@SerializedName("params")
	public ArrayList<Params> m_Params = new ArrayList<>();

	public GetRiskMarketAnalysisPacket() {
	}

	@Override
	public PacketType getDataType() {
		return PacketType.RISK_MARKET_ANALYSIS;
	}

	/**
	 * Each entry holds account and month lists plus the oKind value, which is stored as m_Session.
	 * The lists are null until assigned, and an entry must be created through a packet instance.
	 */
	public class Params{
		@Expose
		@SerializedName("accounts")
		public ArrayList<String> m_AccountList;
		@Expose
		@SerializedName("months")
		public ArrayList<String> m_MonthList;
		@Expose
		@SerializedName("oKind")
		public String m_Session;
	}
}
