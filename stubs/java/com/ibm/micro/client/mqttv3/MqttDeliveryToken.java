// Stand-in for the IBM MQTT client's com.ibm.micro.client.mqttv3.MqttDeliveryToken (not served by Maven).
package com.ibm.micro.client.mqttv3;

public interface MqttDeliveryToken {
    boolean isComplete();
}
