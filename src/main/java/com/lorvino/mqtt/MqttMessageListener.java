/*
 * Callback that receives one incoming message object per call.
 */
package com.lorvino.mqtt;

public interface MqttMessageListener {
    void onMessage(MQMessage respPackage);
}
