// Stand-in for the IBM MQTT client's com.ibm.micro.client.mqttv3.MqttMessage (not served by Maven):
// wraps an Eclipse Paho 1.2.5 message.
package com.ibm.micro.client.mqttv3;

public class MqttMessage {
    private final org.eclipse.paho.client.mqttv3.MqttMessage message;

    public MqttMessage(byte[] payload) {
        message = new org.eclipse.paho.client.mqttv3.MqttMessage(payload);
    }

    public void setQos(int qos) {
        message.setQos(qos);
    }

    public byte[] getPayload() {
        return message.getPayload();
    }

    org.eclipse.paho.client.mqttv3.MqttMessage getPahoMessage() {
        return message;
    }
}
