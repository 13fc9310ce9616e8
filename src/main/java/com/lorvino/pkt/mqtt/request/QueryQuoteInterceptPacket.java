/*
 * Quote query whose reported packet type is chosen at runtime through setDataType, not fixed by
 * the class.
 */
package com.lorvino.pkt.mqtt.request;

import com.google.gson.annotations.Expose;
import com.lorvino.core.service.TradeDispatcher.PacketType;

public class QueryQuoteInterceptPacket extends QueryQuotePacket {
	
	@Expose(serialize = false, deserialize = false)
	private PacketType m_DataType = PacketType.Non;
	
	public QueryQuoteInterceptPacket() {
	}

	@Override
	public PacketType getDataType() {
		return m_DataType;
	}

	public void setDataType(PacketType dataType) {
		m_DataType = dataType;
	}
}
