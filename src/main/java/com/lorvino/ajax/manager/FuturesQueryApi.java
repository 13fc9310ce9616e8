package com.lorvino.ajax.manager;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.FuturesGetDealRecordsPacket;
import com.lorvino.pkt.mqtt.request.FuturesGetOrdersPacket;
import com.lorvino.pkt.mqtt.request.FuturesGetWorkingOrdersPacket;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;

import java.util.Map;

public interface FuturesQueryApi {

    /**
     * getOrders and getWorkingOrders both target "FutQry/FUN411".
     */
    @retrofit2.q.m("FutQry/FUN411")
    retrofit2.b_2<String> getOrders(@retrofit2.q.a_2 FuturesGetOrdersPacket packet);

    /**
     * FuturesQueryService sends this template with an empty body map.
     */
    @retrofit2.q.m("FutQry/QueryProductTouch")
    retrofit2.b_2<String> queryProductTouch(@retrofit2.q.a_2 RequestTemplateHB<RequestHeader, Map<String, String>> template);

    @retrofit2.q.m("FutQry/FUN411")
    retrofit2.b_2<String> getWorkingOrders(@retrofit2.q.a_2 FuturesGetWorkingOrdersPacket packet);

    @retrofit2.q.m("FutQry/FUN412")
    retrofit2.b_2<String> getDealRecords(@retrofit2.q.a_2 FuturesGetDealRecordsPacket packet);
}
