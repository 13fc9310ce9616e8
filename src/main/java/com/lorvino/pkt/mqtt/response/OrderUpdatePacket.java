/*
 * Carries an OrderUpdate body in a ServiceResponse and tags it with the ORDER_UPDATE packet type.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.core.service.TradeDispatcher;

public class OrderUpdatePacket extends ServiceResponse<OrderUpdate, Object> implements ResponseBasePacket {
    @Override
    public TradeDispatcher.PacketType getDataType() {
        return TradeDispatcher.PacketType.ORDER_UPDATE;
    }
}
