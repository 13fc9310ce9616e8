/*
 * Specializes RequestTemplateHB with the plain RequestHeader and the StockNewOrder body, and adds
 * no members.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.StockNewOrder;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;

public class StockNewOrderPacket extends RequestTemplateHB<RequestHeader, StockNewOrder> {
}
