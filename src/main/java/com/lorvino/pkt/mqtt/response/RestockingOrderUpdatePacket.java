/*
 * Reuses the OrderUpdatePacket structure unchanged and overrides only its type tag,
 * RESTOCKING_ORDER_UPDATE.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.core.service.TradeDispatcher.PacketType;

public class RestockingOrderUpdatePacket extends OrderUpdatePacket implements ResponseBasePacket {

    @Override
    public PacketType getDataType() {
        return PacketType.RESTOCKING_ORDER_UPDATE;
    }
}
