/*
 * Specializes RequestTemplateHB with the plain RequestHeader and the Logout body.
 */
package com.lorvino.pkt.mqtt.request;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.body.Logout;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;

public class LogoutPacket extends RequestTemplateHB<RequestHeader, Logout> {
}
