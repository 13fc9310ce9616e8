/*
 * Names the response packet for an OutBoard order quantity amendment by fixing the three type
 * arguments of ResponseTemplateRHB; it adds no members.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.pkt.ResponseTemplateRHB;
import com.lorvino.pkt.mqtt.request.header.OutBoardAmendQuantityRequestHeader;
import com.lorvino.pkt.mqtt.response.body.OutBoardAmendQuantityUpdate;
import com.lorvino.pkt.mqtt.response.header.ResponseHeader;

public class OutBoardAmendQuantityUpdatePacket extends ResponseTemplateRHB<OutBoardAmendQuantityRequestHeader, ResponseHeader, OutBoardAmendQuantityUpdate> {

}
