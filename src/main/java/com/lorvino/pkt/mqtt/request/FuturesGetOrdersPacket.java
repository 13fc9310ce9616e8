/*
 * Specializes RequestTemplateHB with the plain RequestHeader and the FuturesGetOrders body, and
 * adds no members.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.FuturesGetOrders;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;

public class FuturesGetOrdersPacket extends RequestTemplateHB<RequestHeader, FuturesGetOrders> {

}
