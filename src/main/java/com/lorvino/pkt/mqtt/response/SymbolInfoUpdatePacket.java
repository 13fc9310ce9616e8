/*
 * Symbol-info response packet that can be rebuilt from a format-error packet and always reports
 * SYMBOL_INFO_UPDATE as its type.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.core.service.TradeDispatcher;

public class SymbolInfoUpdatePacket extends ServiceResponse<SymbolInfo, Object> implements ResponseBasePacket {
    public SymbolInfoUpdatePacket(ServiceResponseFormatErrorPacket serviceResponseFormatErrorPacket) {
        super();
        // A fresh ServiceResponseData is created; only code and msg are carried over from the
        // error packet.
        serviceResponse = new ServiceResponseData<>();
        serviceResponse.code = serviceResponseFormatErrorPacket.serviceResponse.code;
        serviceResponse.msg = serviceResponseFormatErrorPacket.serviceResponse.msg;
    }

    @Override
    public TradeDispatcher.PacketType getDataType() {
        return TradeDispatcher.PacketType.SYMBOL_INFO_UPDATE;
    }
}
