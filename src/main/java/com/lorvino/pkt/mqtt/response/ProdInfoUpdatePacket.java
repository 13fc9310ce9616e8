/*
 * Response packet whose body is a SymbolInfo, built on the generic request-header, response-header
 * and body template.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.core.service.TradeDispatcher.PacketType;
import com.lorvino.pkt.ResponseTemplateRHB;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;
import com.lorvino.pkt.mqtt.response.header.ResponseHeader;

public class ProdInfoUpdatePacket extends ResponseTemplateRHB<RequestHeader, ResponseHeader, SymbolInfo> {

    /**
     * Tags this packet as PROD_INFO_UPDATE so dispatch can route it.
     */
    @Override
    public PacketType getDataType() {
        return PacketType.PROD_INFO_UPDATE;
    }

}
