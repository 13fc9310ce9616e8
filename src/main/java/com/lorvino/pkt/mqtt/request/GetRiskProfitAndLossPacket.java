/*
 * Request tagged RISK_PROFIT_AND_LOSS that carries user id, channel, app version and a list of
 * Params entries.
 */
package com.lorvino.pkt.mqtt.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.service.TradeDispatcher.PacketType;

import java.util.ArrayList;

public class GetRiskProfitAndLossPacket implements RequestBasePacket {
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

	public GetRiskProfitAndLossPacket() {
	}

	@Override
	public PacketType getDataType() {
		return PacketType.RISK_PROFIT_AND_LOSS;
	}

	/**
	 * Unlike the market-analysis and up-down entries, this entry has no months list, only accounts
	 * and the oKind value, which is stored as m_Session. It is created through a packet instance.
	 */
	public class Params{
		@Expose
		@SerializedName("accounts")
		public ArrayList<String> m_AccountList;
		@Expose
		@SerializedName("oKind")
		public String m_Session;
	}
}
