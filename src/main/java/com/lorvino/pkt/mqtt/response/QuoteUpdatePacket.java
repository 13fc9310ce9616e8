/*
 * Quote packet whose body is a LinkedTreeMap of QuoteUpdate keyed by string, so single and batched
 * quotes reach consumers in one shape tagged QUOTE_UPDATE. One constructor converts a
 * SingleQuoteUpdatePacket, and the other wraps a ready map.
 */
package com.lorvino.pkt.mqtt.response;

import android.text.TextUtils;

import com.google.gson.internal.LinkedTreeMap;
import com.lorvino.core.service.TradeDispatcher.PacketType;

public class QuoteUpdatePacket extends ServiceResponse<LinkedTreeMap<String, QuoteUpdate>, Object> implements ResponseBasePacket{


    /**
     * _pkt and its serviceResponse must be non-null, since their fields are read directly. The
     * body always starts as an empty map, so it is never null afterwards, and a null body or a
     * quote lacking prodId leaves the map empty.
     */
    public QuoteUpdatePacket(SingleQuoteUpdatePacket _pkt)
    {
        this.serviceResponse = new ServiceResponseData<>();
        this.serviceResponse.code = _pkt.serviceResponse.code;
        this.serviceResponse.ext = _pkt.serviceResponse.ext;
        this.serviceResponse.extInfo = _pkt.serviceResponse.extInfo;
        this.serviceResponse.msg = _pkt.serviceResponse.msg;
        this.serviceResponse.remoteIP = _pkt.serviceResponse.remoteIP;
        this.serviceResponse.startTRange = _pkt.serviceResponse.startTRange;
        this.serviceResponse.trace = _pkt.serviceResponse.trace;
        this.serviceResponse.body = new LinkedTreeMap<>();
        // Wrap the single quote into a map keyed by its product id
        if(_pkt.serviceResponse.body != null && !TextUtils.isEmpty(_pkt.serviceResponse.body.prodId))
        {
            this.serviceResponse.body.put(_pkt.serviceResponse.body.prodId, _pkt.serviceResponse.body);
        }
    }


    /**
     * Sets each envelope text field to an empty string instead of null, and stores _body as given,
     * so passing null leaves body null.
     */
    public QuoteUpdatePacket(LinkedTreeMap<String, QuoteUpdate> _body) {
        this.serviceResponse = new ServiceResponseData<>();
        this.serviceResponse.code = "";
        this.serviceResponse.ext = "";
        this.serviceResponse.extInfo = "";
        this.serviceResponse.msg = "";
        this.serviceResponse.remoteIP = "";
        this.serviceResponse.startTRange = "";
        this.serviceResponse.trace = "";
        this.serviceResponse.body = _body;
    }

    @Override
    public PacketType getDataType() {
        return PacketType.QUOTE_UPDATE;
    }
}
