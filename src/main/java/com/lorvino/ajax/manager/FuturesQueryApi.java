/*
 * Declares the futures query endpoints. Every call returns the raw reply as a String, which
 * FuturesQueryService either passes to a Cordova callback as JSON or parses with Gson.
 */
package com.lorvino.ajax.manager;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.FuturesGetDealRecordsPacket;
import com.lorvino.pkt.mqtt.request.FuturesGetOrdersPacket;
import com.lorvino.pkt.mqtt.request.FuturesGetWorkingOrdersPacket;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;

import java.util.Map;

public interface FuturesQueryApi {

    @retrofit2.http.POST("FutQry/FUN411")
    retrofit2.Call<String> getOrders(@retrofit2.http.Body FuturesGetOrdersPacket packet);

    @retrofit2.http.POST("FutQry/QueryProductTouch")
    retrofit2.Call<String> queryProductTouch(@retrofit2.http.Body RequestTemplateHB<RequestHeader, Map<String, String>> template);

    /**
     * Shares the FUN411 path with getOrders; the two differ only in the packet type sent as the
     * body.
     */
    @retrofit2.http.POST("FutQry/FUN411")
    retrofit2.Call<String> getWorkingOrders(@retrofit2.http.Body FuturesGetWorkingOrdersPacket packet);

    @retrofit2.http.POST("FutQry/FUN412")
    retrofit2.Call<String> getDealRecords(@retrofit2.http.Body FuturesGetDealRecordsPacket packet);
}
