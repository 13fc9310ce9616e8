/*
 * Memberless packet type binding ResponseTemplateRHB to StockCancelPreOrderRequestHeader,
 * ResponseHeader and StockCancelPreOrderUpdate; all of its behaviour is inherited from that
 * template.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.pkt.ResponseTemplateRHB;
import com.lorvino.pkt.mqtt.request.header.StockCancelPreOrderRequestHeader;
import com.lorvino.pkt.mqtt.response.body.StockCancelPreOrderUpdate;
import com.lorvino.pkt.mqtt.response.header.ResponseHeader;

public class StockCancelPreOrderUpdatePacket extends ResponseTemplateRHB<StockCancelPreOrderRequestHeader, ResponseHeader, StockCancelPreOrderUpdate> {
}
