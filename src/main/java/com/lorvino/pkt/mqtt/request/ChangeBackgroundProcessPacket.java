/*
 * Request packet that reports the TO_BG packet type and carries user id, channel and app version
 * as Gson-exposed fields. Their JSON keys are uid, channel and appVersion.
 */
package com.lorvino.pkt.mqtt.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.service.TradeDispatcher.PacketType;

public class ChangeBackgroundProcessPacket implements RequestBasePacket {
	@Expose
	@SerializedName("uid")
	public String m_UserID;
	@Expose
	@SerializedName("channel")
	public String m_Channel;
	@Expose
	@SerializedName("appVersion")
	public String m_AppVersion;
	
	public ChangeBackgroundProcessPacket() {
	}

	@Override
	public PacketType getDataType() {
		 return PacketType.TO_BG;
	}
	
}
