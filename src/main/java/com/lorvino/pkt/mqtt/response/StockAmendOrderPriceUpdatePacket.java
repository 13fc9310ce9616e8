/*
 * Amend-price response packet that binds StockAmendOrderPriceRequestHeader, ResponseHeader and a
 * StockAmendOrderPriceUpdate body through ResponseTemplateRHB, adding no members.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.pkt.ResponseTemplateRHB;
import com.lorvino.pkt.mqtt.request.header.StockAmendOrderPriceRequestHeader;
import com.lorvino.pkt.mqtt.response.body.StockAmendOrderPriceUpdate;
import com.lorvino.pkt.mqtt.response.header.ResponseHeader;

public class StockAmendOrderPriceUpdatePacket extends ResponseTemplateRHB<StockAmendOrderPriceRequestHeader, ResponseHeader, StockAmendOrderPriceUpdate> {

}
