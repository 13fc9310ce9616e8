/*
 * Specializes RequestTemplateHB with the OutBoard cancel-order request header and the
 * OutBoardCancelOrder body, and adds no members.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.OutBoardCancelOrder;
import com.lorvino.pkt.mqtt.request.header.OutBoardCancelOrderRequestHeader;

public class OutBoardCancelOrderPacket extends RequestTemplateHB<OutBoardCancelOrderRequestHeader, OutBoardCancelOrder> {
}
