/*
 * Specializes RequestTemplateHB with RequestHeader and the RestockingOrderRecordByAccount body. It
 * also implements RequestBasePacket and reports RESTOCKING_ORDER_UPDATE_BY_ACCOUNT.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.core.service.TradeDispatcher.PacketType;
import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.RestockingOrderRecordByAccount;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;

public class RestockingOrderRecordByAccountPacket extends RequestTemplateHB<RequestHeader, RestockingOrderRecordByAccount> implements RequestBasePacket {
	@Override
	public PacketType getDataType() {
		return PacketType.RESTOCKING_ORDER_UPDATE_BY_ACCOUNT;
	}
}
