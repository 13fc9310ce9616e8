/*
 * Contract that has each request report the TradeDispatcher PacketType it is tagged with.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.core.service.TradeDispatcher.PacketType;

public interface RequestBasePacket {
	PacketType getDataType();
}
