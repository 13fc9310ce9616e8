/*
 * Envelope for a RiskUpDownUpdate body, tagged RISK_UP_DOWN so dispatch can route it.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.core.service.TradeDispatcher.PacketType;

public class RiskUpDownUpdatePacket extends ServiceResponse<RiskUpDownUpdate, Object> implements ResponseBasePacket {

    @Override
    public PacketType getDataType() {
        return PacketType.RISK_UP_DOWN;
    }
}
