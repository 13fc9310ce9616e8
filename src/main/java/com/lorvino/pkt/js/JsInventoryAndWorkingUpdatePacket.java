/*
 * Fixes ServiceResponse's type parameters to this inventory-and-working update and Object, adding
 * no members.
 */
package com.lorvino.pkt.js;

import com.lorvino.pkt.mqtt.response.ServiceResponse;

public class JsInventoryAndWorkingUpdatePacket extends ServiceResponse<JsInventoryAndWorkingUpdate, Object>{
}
