/*
 * Specializes RequestTemplateHB with the plain RequestHeader and the FuturesNewOrder body, and
 * adds no members.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.FuturesNewOrder;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;

public class FuturesNewOrderPacket extends RequestTemplateHB<RequestHeader, FuturesNewOrder> {
}
