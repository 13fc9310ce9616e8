/*
 * Response packet carrying a TouchPriceUpdate body; every instance reports TOUCH_PRICE_UPDATE, and
 * only the default constructor exists.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.core.service.TradeDispatcher;

public class TouchPriceUpdatePacket extends ServiceResponse<TouchPriceUpdate, Object> implements ResponseBasePacket {
    @Override
    public TradeDispatcher.PacketType getDataType() {
        return TradeDispatcher.PacketType.TOUCH_PRICE_UPDATE;
    }
}
