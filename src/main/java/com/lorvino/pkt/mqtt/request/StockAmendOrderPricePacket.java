/*
 * Specializes RequestTemplateHB with the stock amend-price request header and the
 * StockAmendOrderPrice body, and adds no members.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.StockAmendOrderPrice;
import com.lorvino.pkt.mqtt.request.header.StockAmendOrderPriceRequestHeader;

public class StockAmendOrderPricePacket extends RequestTemplateHB<StockAmendOrderPriceRequestHeader, StockAmendOrderPrice> {

}
