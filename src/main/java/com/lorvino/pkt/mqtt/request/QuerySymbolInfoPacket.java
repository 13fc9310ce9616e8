/*
 * Request tagged QUERY_SYMBOL_INFO that carries user id, channel, app version and a list of market
 * and symbol entries.
 */
package com.lorvino.pkt.mqtt.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.service.TradeDispatcher.PacketType;

import java.util.ArrayList;

public class QuerySymbolInfoPacket implements RequestBasePacket {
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
	public ArrayList<QuerySymbolInfoParams> m_Params = new ArrayList<>();

	public QuerySymbolInfoPacket() {
	}

	@Override
	public PacketType getDataType() {
		return PacketType.QUERY_SYMBOL_INFO;
	}


	/**
	 * Each entry pairs a market with a symbol, which is stored in m_ProdId. As an inner class, it
	 * is created through a packet instance.
	 */
	public class QuerySymbolInfoParams {
		@Expose
		@SerializedName("market")
		public String m_Market;
		@Expose
		@SerializedName("symbol")
		public String m_ProdId;
	}
}
