/*
 * Order-update-by-account packet whose only addition is reporting
 * RESTOCKING_ORDER_UPDATE_BY_ACCOUNT for dispatch.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.core.service.TradeDispatcher.PacketType;

public class RestockingOrderUpdateByAccountPacket extends OrderUpdateByAccountPacket {

    @Override
    public PacketType getDataType(){
        return PacketType.RESTOCKING_ORDER_UPDATE_BY_ACCOUNT;
    }

}
