/*
 * Request for futures-option inventory that is tagged FUTURES_OPTION_INVENTORY_UPDATE. It holds
 * user id, channel and app version at the top level, plus a list of per-contract entries under the
 * params key.
 */
package com.lorvino.pkt.mqtt.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.service.TradeDispatcher.PacketType;

import java.util.ArrayList;

public class GetFuturesOptionInventoryPacket implements RequestBasePacket {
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
	public ArrayList<GetFuturesOptionInventoryParams> m_Params = new ArrayList<>();
	
	public GetFuturesOptionInventoryPacket() {
	}

	@Override
	public PacketType getDataType() {
		 return PacketType.FUTURES_OPTION_INVENTORY_UPDATE;
	}
	
	/**
	 * This is a non-static inner class, so each entry is created through an enclosing packet, as
	 * in packet.new GetFuturesOptionInventoryParams(). Its six string fields are null until they
	 * are set.
	 */
	public class GetFuturesOptionInventoryParams {
		@Expose
		@SerializedName("acc")
		public String m_Account;
		@Expose
		@SerializedName("market")
		public String m_Market;
		@Expose
		@SerializedName("symbol")
		public String m_ProdId;
		@Expose
		@SerializedName("price")
		public String m_Price;
		@Expose
		@SerializedName("cp")
		public String m_CP;
		@Expose
		@SerializedName("month")
		public String m_Month;
	}
}
