/*
 * Names the response packet for an OutBoard order cancellation by fixing the three type arguments
 * of ResponseTemplateRHB; it adds no members.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.pkt.ResponseTemplateRHB;
import com.lorvino.pkt.mqtt.request.header.OutBoardCancelOrderRequestHeader;
import com.lorvino.pkt.mqtt.response.body.OutBoardCancelOrderUpdate;
import com.lorvino.pkt.mqtt.response.header.ResponseHeader;

public class OutBoardCancelOrderUpdatePacket extends ResponseTemplateRHB<OutBoardCancelOrderRequestHeader, ResponseHeader, OutBoardCancelOrderUpdate> {

}
