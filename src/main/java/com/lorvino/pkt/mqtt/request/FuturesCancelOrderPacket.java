/*
 * Specializes RequestTemplateHB with the futures cancel-order request header and the
 * FuturesCancelOrder body, and adds no members.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.FuturesCancelOrder;
import com.lorvino.pkt.mqtt.request.header.FuturesCancelOrderRequestHeader;

public class FuturesCancelOrderPacket extends RequestTemplateHB<FuturesCancelOrderRequestHeader, FuturesCancelOrder> {
}
