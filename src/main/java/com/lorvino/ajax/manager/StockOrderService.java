/*
 * Retrofit interface for stock order actions: new order, price amend, quantity amend, cancel and
 * pre-order cancel. Each action is a POST whose JSON body is the given request packet. The reply
 * is converted into the matching update packet type. Paths are relative to the Retrofit base URL.
 */
package com.lorvino.ajax.manager;

import com.lorvino.pkt.mqtt.request.StockAmendOrderPricePacket;
import com.lorvino.pkt.mqtt.request.StockAmendOrderQuantityPacket;
import com.lorvino.pkt.mqtt.request.StockCancelOrderPacket;
import com.lorvino.pkt.mqtt.request.StockCancelPreOrderPacket;
import com.lorvino.pkt.mqtt.request.StockNewOrderPacket;
import com.lorvino.pkt.mqtt.response.StockAmendOrderPriceUpdatePacket;
import com.lorvino.pkt.mqtt.response.StockAmendOrderQuantityUpdatePacket;
import com.lorvino.pkt.mqtt.response.StockCancelOrderUpdatePacket;
import com.lorvino.pkt.mqtt.response.StockCancelPreOrderUpdatePacket;
import com.lorvino.pkt.mqtt.response.StockNewOrderUpdatePacket;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface StockOrderService {
    @POST("StkOrd/FUN501")
    Call<StockNewOrderUpdatePacket> newOrder(@Body StockNewOrderPacket orderPacket);

    @POST("StkOrd/FUN503")
    Call<StockAmendOrderPriceUpdatePacket> amendOrderPrice(@Body StockAmendOrderPricePacket orderPacket);

    @POST("StkOrd/FUN502")
    Call<StockAmendOrderQuantityUpdatePacket> amendOrderQuantity(@Body StockAmendOrderQuantityPacket orderPacket);

    /**
     * Posts to the same path as amendOrderQuantity and cancelPreOrder. The three calls differ only
     * in the packet they send and the type the reply is converted to.
     */
    @POST("StkOrd/FUN502")
    Call<StockCancelOrderUpdatePacket> cancelOrder(@Body StockCancelOrderPacket orderPacket);

    @POST("StkOrd/FUN502")
    Call<StockCancelPreOrderUpdatePacket> cancelPreOrder(@Body StockCancelPreOrderPacket orderPacket);
}
