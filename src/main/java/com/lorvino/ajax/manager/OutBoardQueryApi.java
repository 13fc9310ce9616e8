/*
 * Declares the out-board futures query endpoints. Each takes a RequestTemplateHB with a
 * RequestHeader and a string-to-string map body, and returns the raw reply as a String for the
 * caller to decode.
 */
package com.lorvino.ajax.manager;

import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;

import java.util.Map;

public interface OutBoardQueryApi {

    @retrofit2.http.POST("OBFutQry/QueryLightningProduct")
    retrofit2.Call<String> queryLightningProduct(@retrofit2.http.Body RequestTemplateHB<RequestHeader, Map<String, String>> template);

    @retrofit2.http.POST("OBFutQry/QueryMarginOut")
    retrofit2.Call<String> queryMarginOut(@retrofit2.http.Body RequestTemplateHB<RequestHeader, Map<String, String>> template);

    @retrofit2.http.POST("OBFutQry/QueryDealOutS")
    retrofit2.Call<String> queryDealOut(@retrofit2.http.Body RequestTemplateHB<RequestHeader, Map<String, String>> template);
    
    /**
     * The detail and summary queries both post to QueryOrderOutS. They share one request shape and
     * differ only in what the caller puts in the body map.
     */
    @retrofit2.http.POST("OBFutQry/QueryOrderOutS")
    retrofit2.Call<String> queryOrderOutDetail(@retrofit2.http.Body RequestTemplateHB<RequestHeader, Map<String, String>> template);
    
    @retrofit2.http.POST("OBFutQry/QueryOpenInterestOut")
    retrofit2.Call<String> queryOpenInterestOut(@retrofit2.http.Body RequestTemplateHB<RequestHeader, Map<String, String>> templat);
    
    @retrofit2.http.POST("OBFutQry/QueryOrderOutS")
    retrofit2.Call<String> queryOrderOutSummary(@retrofit2.http.Body RequestTemplateHB<RequestHeader, Map<String, String>> template);

}
