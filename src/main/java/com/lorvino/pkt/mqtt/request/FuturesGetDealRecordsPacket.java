/*
 * Specializes RequestTemplateHB with the plain RequestHeader and a String-to-String HashMap as the
 * body.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;

import java.util.HashMap;

public class FuturesGetDealRecordsPacket extends RequestTemplateHB<RequestHeader, HashMap<String, String>> {

}
