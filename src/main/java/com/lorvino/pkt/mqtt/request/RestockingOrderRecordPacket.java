/*
 * Request tagged RESTOCKING_ORDER_UPDATE that carries user id, app version, channel and one
 * account, with no params list. It has only the implicit no-argument constructor.
 */
package com.lorvino.pkt.mqtt.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.service.TradeDispatcher.PacketType;

public class RestockingOrderRecordPacket implements RequestBasePacket {
	@Expose
	@SerializedName("uid")
	public String m_UserID;
	@Expose
	@SerializedName("appVersion")
	public String m_AppVersion;
	@Expose
	@SerializedName("channel")
	public String m_Channel;
	@Expose
	@SerializedName("acc")
	public String m_Account;
	@Expose
	@SerializedName("orTime")
	public String m_OrderReportLastUpdateTime;

	@Override
	public PacketType getDataType() {
		return PacketType.RESTOCKING_ORDER_UPDATE;
	}
}
