/*
 * Service response carrying an extra m_RawData string that an Expose-only Gson skips in both
 * directions.
 */
package com.lorvino.pkt.ajax;

import com.google.gson.annotations.Expose;
import com.lorvino.pkt.mqtt.response.ServiceResponse;

public class AjaxBasePacket<T,E> extends ServiceResponse<T,E> {
    @Expose(serialize = false,deserialize = false)
    public String m_RawData;
}
