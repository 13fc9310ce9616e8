/*
 * Tags an OrderUpdate body as ORDER_UPDATE_BY_ACCOUNT; OrderUpdatePacket carries the same body
 * type, but through ServiceResponse and tagged ORDER_UPDATE.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.pkt.ResponseTemplateRHB;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;
import com.lorvino.pkt.mqtt.response.header.ResponseHeader;

public class OrderUpdateByAccountPacket extends ResponseTemplateRHB<RequestHeader, ResponseHeader, OrderUpdate> {
    @Override
    public TradeDispatcher.PacketType getDataType() {
        return TradeDispatcher.PacketType.ORDER_UPDATE_BY_ACCOUNT;
    }
}
