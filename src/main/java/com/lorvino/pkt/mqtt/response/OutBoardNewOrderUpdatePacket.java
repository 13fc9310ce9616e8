/*
 * Packet type that binds a RequestHeader, a ResponseHeader and an OutBoardNewOrderUpdate body
 * through ResponseTemplateRHB, adding no members.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.pkt.ResponseTemplateRHB;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;
import com.lorvino.pkt.mqtt.response.body.OutBoardNewOrderUpdate;
import com.lorvino.pkt.mqtt.response.header.ResponseHeader;

public class OutBoardNewOrderUpdatePacket extends ResponseTemplateRHB<RequestHeader, ResponseHeader, OutBoardNewOrderUpdate> {
}
