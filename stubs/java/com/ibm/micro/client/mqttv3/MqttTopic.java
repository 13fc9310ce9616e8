// Stand-in for the IBM MQTT client's com.ibm.micro.client.mqttv3.MqttTopic (not served by Maven):
// a topic name, publishing through the Eclipse Paho 1.2.5 topic of a connected client.
package com.ibm.micro.client.mqttv3;

import com.ibm.micro.client.mqttv3.internal.MqttDeliveryTokenImpl;

public class MqttTopic {
    private final String name;
    private final org.eclipse.paho.client.mqttv3.MqttTopic topic;

    MqttTopic(String name, org.eclipse.paho.client.mqttv3.MqttTopic topic) {
        this.name = name;
        this.topic = topic;
    }

    public String getName() {
        return name;
    }

    public MqttDeliveryToken publish(MqttMessage message) throws MqttException {
        try {
            return new MqttDeliveryTokenImpl(topic.publish(message.getPahoMessage()));
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }
}
