/*
 * Generic outer wrapper: the serviceResponse key holds a ServiceResponseData with body type T and
 * ext type E.
 */
package com.lorvino.pkt.mqtt.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServiceResponse<T,E> {
    @SerializedName("serviceResponse")
    @Expose
    public ServiceResponseData<T, E> serviceResponse;
}
