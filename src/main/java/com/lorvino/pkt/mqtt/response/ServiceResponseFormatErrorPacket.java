/*
 * Packet with untyped body and ext that reports Non; m_RawData is skipped under Expose-only Gson
 * filtering, so code must set it.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.lorvino.core.service.TradeDispatcher.PacketType;

public class ServiceResponseFormatErrorPacket extends ServiceResponse<Object, Object> implements ResponseBasePacket {

    @Expose(serialize = false, deserialize = false)
    public String m_RawData;

    @Override
    public PacketType getDataType() {
        return PacketType.Non;
    }
}
