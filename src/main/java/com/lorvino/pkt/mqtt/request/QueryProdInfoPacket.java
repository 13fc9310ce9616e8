/*
 * Specializes RequestTemplateHB with RequestHeader and the QueryProdInfo body. It also implements
 * RequestBasePacket, so it reports QUERY_PROD_INFO as its packet type.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.core.service.TradeDispatcher.PacketType;
import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.QueryProdInfo;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;

public class QueryProdInfoPacket extends RequestTemplateHB<RequestHeader, QueryProdInfo> implements RequestBasePacket {
	@Override
	public PacketType getDataType() {
		return PacketType.QUERY_PROD_INFO;
	}
}
