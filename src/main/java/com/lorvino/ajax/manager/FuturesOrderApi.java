package com.lorvino.ajax.manager;

import com.lorvino.pkt.mqtt.request.FuturesAmendOrderPricePacket;
import com.lorvino.pkt.mqtt.request.FuturesAmendOrderQuantityPacket;
import com.lorvino.pkt.mqtt.request.FuturesCancelOrderPacket;
import com.lorvino.pkt.mqtt.request.FuturesNewOrderPacket;
import com.lorvino.pkt.mqtt.response.FuturesAmendOrderPriceUpdatePacket;
import com.lorvino.pkt.mqtt.response.FuturesAmendOrderQuantityUpdatePacket;
import com.lorvino.pkt.mqtt.response.FuturesCancelOrderUpdatePacket;
import com.lorvino.pkt.mqtt.response.FuturesNewOrderUpdatePacket;

/**
 * Futures order endpoints. FuturesOrderService calls these and reports every result to
 * TradingReportManager.
 */
public interface FuturesOrderApi {

    @retrofit2.q.m("FutOrd/FUN401")
    retrofit2.b_2<FuturesNewOrderUpdatePacket> newOrder(@retrofit2.q.a_2 FuturesNewOrderPacket packet);

    @retrofit2.q.m("FutOrd/FUN405")
    retrofit2.b_2<FuturesAmendOrderPriceUpdatePacket> amendOrderPrice(@retrofit2.q.a_2 FuturesAmendOrderPricePacket packet);

    /**
     * cancelOrder and amendOrderQuantity share the path "FutOrd/FUN402"; only their packet and
     * response types differ.
     */
    @retrofit2.q.m("FutOrd/FUN402")
    retrofit2.b_2<FuturesCancelOrderUpdatePacket> cancelOrder(@retrofit2.q.a_2 FuturesCancelOrderPacket packet);

    @retrofit2.q.m("FutOrd/FUN402")
    retrofit2.b_2<FuturesAmendOrderQuantityUpdatePacket> amendOrderQuantity(@retrofit2.q.a_2 FuturesAmendOrderQuantityPacket packet);
}
