/*
 * Specializes RequestTemplateHB with the plain RequestHeader and the StockGetDealRecords body, and
 * adds no members.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.StockGetDealRecords;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;

public class StockGetDealRecordsPacket extends RequestTemplateHB<RequestHeader, StockGetDealRecords> {

}
