/*
 * Maps futures order actions (new, amend price, amend quantity, cancel) to Retrofit POST calls.
 * Each call sends a request packet as the body and decodes the reply into the matching update
 * packet type.
 */
package com.lorvino.ajax.manager;

import com.lorvino.pkt.mqtt.request.FuturesAmendOrderPricePacket;
import com.lorvino.pkt.mqtt.request.FuturesAmendOrderQuantityPacket;
import com.lorvino.pkt.mqtt.request.FuturesCancelOrderPacket;
import com.lorvino.pkt.mqtt.request.FuturesNewOrderPacket;
import com.lorvino.pkt.mqtt.response.FuturesAmendOrderPriceUpdatePacket;
import com.lorvino.pkt.mqtt.response.FuturesAmendOrderQuantityUpdatePacket;
import com.lorvino.pkt.mqtt.response.FuturesCancelOrderUpdatePacket;
import com.lorvino.pkt.mqtt.response.FuturesNewOrderUpdatePacket;

public interface FuturesOrderApi {

    @retrofit2.http.POST("FutOrd/FUN401")
    retrofit2.Call<FuturesNewOrderUpdatePacket> newOrder(@retrofit2.http.Body FuturesNewOrderPacket packet);

    @retrofit2.http.POST("FutOrd/FUN405")
    retrofit2.Call<FuturesAmendOrderPriceUpdatePacket> amendOrderPrice(@retrofit2.http.Body FuturesAmendOrderPricePacket packet);

    /**
     * This and amendOrderQuantity post to the same FUN402 path. Only the body packet differs, and
     * each reply is decoded into the type its method declares.
     */
    @retrofit2.http.POST("FutOrd/FUN402")
    retrofit2.Call<FuturesCancelOrderUpdatePacket> cancelOrder(@retrofit2.http.Body FuturesCancelOrderPacket packet);

    @retrofit2.http.POST("FutOrd/FUN402")
    retrofit2.Call<FuturesAmendOrderQuantityUpdatePacket> amendOrderQuantity(@retrofit2.http.Body FuturesAmendOrderQuantityPacket packet);
}
