/*
 * Request tagged UNSUBSCRIBE_QUOTE_PACKET that carries only user id and channel. Unlike the quote
 * queries, it has no params list and no app version.
 */
package com.lorvino.pkt.mqtt.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorvino.core.service.TradeDispatcher.PacketType;

public class UnsubscribeQuotePacket implements RequestBasePacket {
	@Expose
	@SerializedName("uid")
	public String m_UserID;
	@Expose
	@SerializedName("channel")
	public String m_Channel;
	
	public UnsubscribeQuotePacket() {
	}

	@Override
	public PacketType getDataType() {
		return PacketType.UNSUBSCRIBE_QUOTE_PACKET;
	}
	
}
