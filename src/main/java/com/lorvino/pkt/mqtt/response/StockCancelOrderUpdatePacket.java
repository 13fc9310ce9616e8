/*
 * Memberless packet type: it only binds ResponseTemplateRHB to StockCancelOrderRequestHeader,
 * ResponseHeader and the StockCancelOrderUpdate body, inheriting everything else.
 */
package com.lorvino.pkt.mqtt.response;

import com.lorvino.pkt.ResponseTemplateRHB;
import com.lorvino.pkt.mqtt.request.header.StockCancelOrderRequestHeader;
import com.lorvino.pkt.mqtt.response.body.StockCancelOrderUpdate;
import com.lorvino.pkt.mqtt.response.header.ResponseHeader;

public class StockCancelOrderUpdatePacket extends ResponseTemplateRHB<StockCancelOrderRequestHeader, ResponseHeader, StockCancelOrderUpdate> {
}
