/*
 * Specializes RequestTemplateHB with the stock amend-quantity request header and the
 * StockAmendOrderQuantity body, and adds nothing.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.StockAmendOrderQuantity;
import com.lorvino.pkt.mqtt.request.header.StockAmendOrderQuantityRequestHeader;

public class StockAmendOrderQuantityPacket extends RequestTemplateHB<StockAmendOrderQuantityRequestHeader, StockAmendOrderQuantity> {
}
