/*
 * Contract for code that processes a received message together with its parsed response packet.
 */
package com.lorvino.mqtt;

import com.lorvino.pkt.mqtt.response.ResponseBasePacket;

public interface  MqttMessageHandler  {
    void  handle(MQMessage msg , ResponseBasePacket base);
}
