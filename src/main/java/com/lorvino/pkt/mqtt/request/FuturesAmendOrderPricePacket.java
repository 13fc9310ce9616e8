/*
 * Specializes RequestTemplateHB with the futures amend-price request header and the
 * FuturesAmendOrderPrice body, and declares no members of its own.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.FuturesAmendOrderPrice;
import com.lorvino.pkt.mqtt.request.header.FuturesAmendOrderPriceRequestHeader;

public class FuturesAmendOrderPricePacket extends RequestTemplateHB<FuturesAmendOrderPriceRequestHeader, FuturesAmendOrderPrice> {

}
