/*
 * Names the response packet for a futures order quantity amendment by fixing the three type
 * arguments of ResponseTemplateRHB.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.pkt.ResponseTemplateRHB;
import com.lorvino.pkt.mqtt.request.header.FuturesAmendOrderQuantityRequestHeader;
import com.lorvino.pkt.mqtt.response.body.FuturesAmendOrderQuantityUpdate;
import com.lorvino.pkt.mqtt.response.header.ResponseHeader;

/**
 * Declares no members of its own.
 */
public class FuturesAmendOrderQuantityUpdatePacket extends ResponseTemplateRHB<FuturesAmendOrderQuantityRequestHeader, ResponseHeader, FuturesAmendOrderQuantityUpdate> {
}
