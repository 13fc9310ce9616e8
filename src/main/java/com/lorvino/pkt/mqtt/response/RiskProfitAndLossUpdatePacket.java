/*
 * Envelope that carries a RiskProfitAndLossUpdate body and reports RISK_PROFIT_AND_LOSS to
 * dispatch.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.core.service.TradeDispatcher.PacketType;

public class RiskProfitAndLossUpdatePacket extends ServiceResponse<RiskProfitAndLossUpdate, Object> implements ResponseBasePacket {


    @Override
    public PacketType getDataType() {
        return PacketType.RISK_PROFIT_AND_LOSS;
    }
}
