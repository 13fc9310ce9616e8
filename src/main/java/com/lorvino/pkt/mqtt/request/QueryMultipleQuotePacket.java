/*
 * Quote query that reuses every QueryQuotePacket field and only reports QUERY_MULTIPLE_QUOTE as
 * its type.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.core.service.TradeDispatcher.PacketType;

public class QueryMultipleQuotePacket extends QueryQuotePacket {
	@Override
	public PacketType getDataType() {
		return PacketType.QUERY_MULTIPLE_QUOTE;
	}
}
