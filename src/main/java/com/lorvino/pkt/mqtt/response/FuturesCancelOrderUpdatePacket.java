/*
 * Names the response packet for a futures order cancellation, pairing its request header with
 * ResponseHeader and the cancel update body.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.pkt.ResponseTemplateRHB;
import com.lorvino.pkt.mqtt.request.header.FuturesCancelOrderRequestHeader;
import com.lorvino.pkt.mqtt.response.body.FuturesCancelOrderUpdate;
import com.lorvino.pkt.mqtt.response.header.ResponseHeader;

public class FuturesCancelOrderUpdatePacket extends ResponseTemplateRHB<FuturesCancelOrderRequestHeader, ResponseHeader, FuturesCancelOrderUpdate> {
}
