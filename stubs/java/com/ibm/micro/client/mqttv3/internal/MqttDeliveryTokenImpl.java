// Stand-in for the IBM MQTT client's com.ibm.micro.client.mqttv3.internal.MqttDeliveryTokenImpl (not served by Maven):
// wraps the Eclipse Paho 1.2.5 delivery token of one published message.
package com.ibm.micro.client.mqttv3.internal;

import com.ibm.micro.client.mqttv3.MqttDeliveryToken;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

public class MqttDeliveryTokenImpl implements MqttDeliveryToken {
    private final IMqttDeliveryToken token;

    public MqttDeliveryTokenImpl(IMqttDeliveryToken token) {
        this.token = token;
    }

    public int getMessageId() {
        return token.getMessageId();
    }

    @Override
    public boolean isComplete() {
        return token.isComplete();
    }
}
