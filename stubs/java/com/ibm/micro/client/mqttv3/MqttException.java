// Stand-in for the IBM MQTT client's com.ibm.micro.client.mqttv3.MqttException (not served by Maven):
// carries the Eclipse Paho exception that the wrappers in this package hand on.
package com.ibm.micro.client.mqttv3;

public class MqttException extends Exception {
    public MqttException(Throwable cause) {
        super(cause);
    }
}
