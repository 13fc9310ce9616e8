/*
 * Carries an InventoryUpdate body in a ServiceResponse and tags it with the
 * FUTURES_OPTION_INVENTORY_UPDATE packet type.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.core.service.TradeDispatcher;

public class FuturesOptionInventoryPacket extends ServiceResponse<InventoryUpdate, Object> implements ResponseBasePacket {
    @Override
    public TradeDispatcher.PacketType getDataType() {
        return TradeDispatcher.PacketType.FUTURES_OPTION_INVENTORY_UPDATE;
    }
}
