/*
 * Specializes RequestTemplateHB with the plain RequestHeader and the FuturesGetWorkingOrders body,
 * and adds no members.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.FuturesGetWorkingOrders;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;

public class FuturesGetWorkingOrdersPacket extends RequestTemplateHB<RequestHeader, FuturesGetWorkingOrders> {

}
