/*
 * TouchPriceUpdatePacket variant whose only change is the RESTOCKING_TOUCH_PRICE_UPDATE type tag.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.core.service.TradeDispatcher.PacketType;

public class RestockingTouchPriceUpdatePacket extends TouchPriceUpdatePacket{

    @Override
    public PacketType getDataType() {
        return PacketType.RESTOCKING_TOUCH_PRICE_UPDATE;
    }
}
