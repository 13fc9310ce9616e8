// Stand-in for the IBM MQTT client's com.ibm.micro.client.mqttv3.MqttClientPersistence (not served by Maven):
// only the type of MqttClient's third argument; MqttClient keeps its state in Paho's MemoryPersistence.
package com.ibm.micro.client.mqttv3;

public interface MqttClientPersistence {
}
