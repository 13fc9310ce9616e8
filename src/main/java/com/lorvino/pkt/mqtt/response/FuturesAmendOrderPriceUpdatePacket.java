/*
 * Names the response packet for a futures order price amendment by fixing the three type arguments
 * of ResponseTemplateRHB.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.pkt.ResponseTemplateRHB;
import com.lorvino.pkt.mqtt.request.header.FuturesAmendOrderPriceRequestHeader;
import com.lorvino.pkt.mqtt.response.body.FuturesAmendOrderPriceUpdate;
import com.lorvino.pkt.mqtt.response.header.ResponseHeader;

/**
 * Declares no members of its own.
 */
public class FuturesAmendOrderPriceUpdatePacket extends ResponseTemplateRHB<FuturesAmendOrderPriceRequestHeader, ResponseHeader, FuturesAmendOrderPriceUpdate> {
}
