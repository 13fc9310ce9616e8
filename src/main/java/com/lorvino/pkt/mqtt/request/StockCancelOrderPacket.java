/*
 * Specializes RequestTemplateHB with the stock cancel-order request header and the
 * StockCancelOrder body, and adds nothing.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.StockCancelOrder;
import com.lorvino.pkt.mqtt.request.header.StockCancelOrderRequestHeader;

public class StockCancelOrderPacket extends RequestTemplateHB<StockCancelOrderRequestHeader, StockCancelOrder> {
}
