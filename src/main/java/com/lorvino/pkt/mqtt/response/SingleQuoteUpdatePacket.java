/*
 * Envelope with one QuoteUpdate body; QuoteUpdatePacket can convert it into the map form, and both
 * report QUOTE_UPDATE.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.core.service.TradeDispatcher.PacketType;

public class SingleQuoteUpdatePacket extends ServiceResponse<QuoteUpdate, Object> implements ResponseBasePacket {

    @Override
    public PacketType getDataType() {
        return PacketType.QUOTE_UPDATE;
    }
}
