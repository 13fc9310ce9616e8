/*
 * Envelope with a RiskMarketAnalysisUpdate body, tagged RISK_MARKET_ANALYSIS for dispatch, with an
 * untyped ext.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.core.service.TradeDispatcher.PacketType;

public class RiskMarketAnalysisUpdatePacket extends ServiceResponse<RiskMarketAnalysisUpdate, Object> implements ResponseBasePacket {

    @Override
    public PacketType getDataType() {
        return PacketType.RISK_MARKET_ANALYSIS;
    }
}
