// Stand-in for the IBM MQTT client's com.ibm.micro.client.mqttv3.MqttCallback (not served by Maven),
// with the IBM v3 signatures; MqttClient adapts Eclipse Paho's callback to it.
package com.ibm.micro.client.mqttv3;

public interface MqttCallback {
    void connectionLost(Throwable cause);

    void deliveryComplete(MqttDeliveryToken token);

    void messageArrived(MqttTopic topic, MqttMessage message) throws Exception;
}
