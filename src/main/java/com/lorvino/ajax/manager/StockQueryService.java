/*
 * Retrofit interface for stock order and deal-record queries; both return the response body as a
 * String, leaving parsing to the caller.
 */
package com.lorvino.ajax.manager;

import com.lorvino.pkt.mqtt.request.StockGetDealRecordsPacket;
import com.lorvino.pkt.mqtt.request.StockGetOrdersPacket;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface StockQueryService {
    @POST("StkQry/FUN511")
    Call<String> getOrders(@Body StockGetOrdersPacket getOrdersPacket);

    @POST("StkQry/FUN512")
    Call<String> getDealRecords(@Body StockGetDealRecordsPacket getDealRecordsPacket);

}
