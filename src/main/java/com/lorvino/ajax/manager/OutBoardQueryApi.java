package com.lorvino.ajax.manager;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;

import java.util.Map;

/**
 * Every query takes the same RequestTemplateHB with a string map body and returns the raw reply
 * string, leaving parsing to the caller.
 */
public interface OutBoardQueryApi {

    @retrofit2.q.m("OBFutQry/QueryLightningProduct")
    retrofit2.b_2<String> queryLightningProduct(@retrofit2.q.a_2 RequestTemplateHB<RequestHeader, Map<String, String>> template);

    @retrofit2.q.m("OBFutQry/QueryMarginOut")
    retrofit2.b_2<String> queryMarginOut(@retrofit2.q.a_2 RequestTemplateHB<RequestHeader, Map<String, String>> template);

    @retrofit2.q.m("OBFutQry/QueryDealOutS")
    retrofit2.b_2<String> queryDealOut(@retrofit2.q.a_2 RequestTemplateHB<RequestHeader, Map<String, String>> template);
    
    /**
     * queryOrderOutDetail and queryOrderOutSummary share the path "OBFutQry/QueryOrderOutS".
     */
    @retrofit2.q.m("OBFutQry/QueryOrderOutS")
    retrofit2.b_2<String> queryOrderOutDetail(@retrofit2.q.a_2 RequestTemplateHB<RequestHeader, Map<String, String>> template);
    
    @retrofit2.q.m("OBFutQry/QueryOpenInterestOut")
    retrofit2.b_2<String> queryOpenInterestOut(@retrofit2.q.a_2 RequestTemplateHB<RequestHeader, Map<String, String>> templat);
    
    @retrofit2.q.m("OBFutQry/QueryOrderOutS")
    retrofit2.b_2<String> queryOrderOutSummary(@retrofit2.q.a_2 RequestTemplateHB<RequestHeader, Map<String, String>> template);

}
