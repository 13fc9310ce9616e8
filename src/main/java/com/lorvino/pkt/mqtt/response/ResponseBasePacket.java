/*
 * Packet tag: implementors report a PacketType, which is Non unless overridden.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.core.service.TradeDispatcher.PacketType;

public interface ResponseBasePacket {

    default PacketType getDataType(){return PacketType.Non;}
}
