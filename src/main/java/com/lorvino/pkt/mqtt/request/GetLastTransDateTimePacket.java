/*
 * Request tagged LAST_TRANS_DATETIME that carries user id, channel and app version, plus a list of
 * entries under params. Each entry holds three time strings.
 */
package com.lorvino.pkt.mqtt.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.service.TradeDispatcher.PacketType;

import java.util.ArrayList;

public class GetLastTransDateTimePacket implements RequestBasePacket {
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
	public ArrayList<GetLastTransDateTimeParams> m_Params = new ArrayList<>();
	
	public GetLastTransDateTimePacket() {
	}

	@Override
	public PacketType getDataType() {
		return PacketType.LAST_TRANS_DATETIME;
	}

	/**
	 * A non-static inner class, so it is built from a packet instance. The tactisTime, ntTime and
	 * trTime strings are passed through exactly as they are set.
	 */
	public class GetLastTransDateTimeParams{
		@Expose
		@SerializedName("tactisTime")
		public String m_TactisTime;
		@Expose
		@SerializedName("ntTime")
		public String m_NtTime;
		@Expose
		@SerializedName("trTime")
		public String m_TrTime;
	}
}
