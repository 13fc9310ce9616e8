/*
 * Specializes RequestTemplateHB with the futures amend-quantity request header and the
 * FuturesAmendOrderQuantity body, and declares no members of its own.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.FuturesAmendOrderQuantity;
import com.lorvino.pkt.mqtt.request.header.FuturesAmendOrderQuantityRequestHeader;

public class FuturesAmendOrderQuantityPacket extends RequestTemplateHB<FuturesAmendOrderQuantityRequestHeader, FuturesAmendOrderQuantity> {
}
