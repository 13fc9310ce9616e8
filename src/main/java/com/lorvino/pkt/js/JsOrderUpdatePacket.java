/*
 * Wraps a list of order-update records as the body of a new service response; only the body is set
 * here, so code, msg and ext keep whatever ServiceResponseData starts with.
 */
package com.lorvino.pkt.js;

import com.lorvino.pkt.mqtt.response.ServiceResponse;
import com.lorvino.pkt.mqtt.response.ServiceResponseData;

import java.util.ArrayList;

public class JsOrderUpdatePacket extends ServiceResponse<ArrayList<JsOrderUpdate>, Object> {

    public JsOrderUpdatePacket(ArrayList<JsOrderUpdate> responseData) {
        this.serviceResponse = new ServiceResponseData<>();
        this.serviceResponse.body = responseData;
    }
}
