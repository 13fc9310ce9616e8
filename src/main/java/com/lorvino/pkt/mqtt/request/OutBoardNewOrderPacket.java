/*
 * Specializes RequestTemplateHB with the plain RequestHeader and the OutBoardNewOrder body, and
 * adds no members.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.OutBoardNewOrder;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;

public class OutBoardNewOrderPacket extends RequestTemplateHB<RequestHeader, OutBoardNewOrder> {
}
