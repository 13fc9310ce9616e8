/*
 * Memberless packet type binding ResponseTemplateRHB to the plain RequestHeader rather than an
 * order-specific header, together with ResponseHeader and StockNewOrderUpdate.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.pkt.ResponseTemplateRHB;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;
import com.lorvino.pkt.mqtt.response.body.StockNewOrderUpdate;
import com.lorvino.pkt.mqtt.response.header.ResponseHeader;

public class StockNewOrderUpdatePacket extends ResponseTemplateRHB<RequestHeader, ResponseHeader, StockNewOrderUpdate> {
}
