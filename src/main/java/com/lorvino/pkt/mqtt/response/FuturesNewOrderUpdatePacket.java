/*
 * Names the response packet for a new futures order; unlike the amend and cancel packets, it uses
 * the general RequestHeader.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.pkt.ResponseTemplateRHB;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;
import com.lorvino.pkt.mqtt.response.body.FuturesNewOrderUpdate;
import com.lorvino.pkt.mqtt.response.header.ResponseHeader;

public class FuturesNewOrderUpdatePacket extends ResponseTemplateRHB<RequestHeader, ResponseHeader, FuturesNewOrderUpdate> {
}
