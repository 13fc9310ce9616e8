/*
 * Maps out-board futures order actions to Retrofit POST calls. Each call sends a packet as the
 * body and decodes the reply into the matching update packet type.
 */
package com.lorvino.ajax.manager;

import com.lorvino.pkt.mqtt.request.OutBoardAmendOrderQuantityPacket;
import com.lorvino.pkt.mqtt.request.OutBoardCancelOrderPacket;
import com.lorvino.pkt.mqtt.request.OutBoardNewOrderPacket;
import com.lorvino.pkt.mqtt.response.OutBoardAmendQuantityUpdatePacket;
import com.lorvino.pkt.mqtt.response.OutBoardCancelOrderUpdatePacket;
import com.lorvino.pkt.mqtt.response.OutBoardNewOrderUpdatePacket;

public interface OutBoardOrderApi {

    @retrofit2.http.POST("OBFutOrd/InsertOrderOutT")
    retrofit2.Call<OutBoardNewOrderUpdatePacket> insertOutBoardOrder(@retrofit2.http.Body OutBoardNewOrderPacket packet);

    /**
     * Cancel and quantity amendment both post to ChangeDeleteOut and differ only in the packet
     * sent.
     */
    @retrofit2.http.POST("OBFutOrd/ChangeDeleteOut")
    retrofit2.Call<OutBoardCancelOrderUpdatePacket> cancelOutBoardOrder(@retrofit2.http.Body OutBoardCancelOrderPacket packet);

    @retrofit2.http.POST("OBFutOrd/ChangeDeleteOut")
    retrofit2.Call<OutBoardAmendQuantityUpdatePacket> amendOutBoardOrderQuantity(@retrofit2.http.Body OutBoardAmendOrderQuantityPacket packet);
}
