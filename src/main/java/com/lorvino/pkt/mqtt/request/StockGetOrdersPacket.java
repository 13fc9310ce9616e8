/*
 * Specializes RequestTemplateHB with the plain RequestHeader and the StockGetOrders body, and adds
 * no members.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.StockGetOrders;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;

public class StockGetOrdersPacket extends RequestTemplateHB<RequestHeader, StockGetOrders> {

}
