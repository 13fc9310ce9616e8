/*
 * A service response whose body is a JsWorkingUpdate; it adds no members.
 */
package com.lorvino.pkt.js;

import com.lorvino.pkt.mqtt.response.ServiceResponse;

public class JsWorkingUpdatePacket extends ServiceResponse<JsWorkingUpdate, Object> {
}
