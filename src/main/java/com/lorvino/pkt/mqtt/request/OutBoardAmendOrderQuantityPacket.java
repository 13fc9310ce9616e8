/*
 * Specializes RequestTemplateHB with the OutBoard amend-quantity request header and the
 * OutBoardAmendOrderQuantityOrder body, and adds no members.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.OutBoardAmendOrderQuantityOrder;
import com.lorvino.pkt.mqtt.request.header.OutBoardAmendQuantityRequestHeader;

public class OutBoardAmendOrderQuantityPacket extends RequestTemplateHB<OutBoardAmendQuantityRequestHeader, OutBoardAmendOrderQuantityOrder> {
}
