/*
 * Specializes RequestTemplateHB with the stock cancel-pre-order request header and the
 * StockCancelPreOrder body, and adds nothing.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.StockCancelPreOrder;
import com.lorvino.pkt.mqtt.request.header.StockCancelPreOrderRequestHeader;

public class StockCancelPreOrderPacket extends RequestTemplateHB<StockCancelPreOrderRequestHeader, StockCancelPreOrder> {
}
