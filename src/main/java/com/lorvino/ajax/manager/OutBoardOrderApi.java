package com.lorvino.ajax.manager;

import com.lorvino.pkt.mqtt.request.OutBoardAmendOrderQuantityPacket;
import com.lorvino.pkt.mqtt.request.OutBoardCancelOrderPacket;
import com.lorvino.pkt.mqtt.request.OutBoardNewOrderPacket;
import com.lorvino.pkt.mqtt.response.OutBoardAmendQuantityUpdatePacket;
import com.lorvino.pkt.mqtt.response.OutBoardCancelOrderUpdatePacket;
import com.lorvino.pkt.mqtt.response.OutBoardNewOrderUpdatePacket;

public interface OutBoardOrderApi {

    @retrofit2.q.m("OBFutOrd/InsertOrderOutT")
    retrofit2.b_2<OutBoardNewOrderUpdatePacket> insertOutBoardOrder(@retrofit2.q.a_2 OutBoardNewOrderPacket packet);

    /**
     * cancelOutBoardOrder and amendOutBoardOrderQuantity share "OBFutOrd/ChangeDeleteOut"; only
     * their packet and response types differ.
     */
    @retrofit2.q.m("OBFutOrd/ChangeDeleteOut")
    retrofit2.b_2<OutBoardCancelOrderUpdatePacket> cancelOutBoardOrder(@retrofit2.q.a_2 OutBoardCancelOrderPacket packet);

    @retrofit2.q.m("OBFutOrd/ChangeDeleteOut")
    retrofit2.b_2<OutBoardAmendQuantityUpdatePacket> amendOutBoardOrderQuantity(@retrofit2.q.a_2 OutBoardAmendOrderQuantityPacket packet);
}
