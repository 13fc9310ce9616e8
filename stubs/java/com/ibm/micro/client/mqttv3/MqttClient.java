// Stand-in for the IBM MQTT client's com.ibm.micro.client.mqttv3.MqttClient (not served by Maven):
// hands every call on to an Eclipse Paho 1.2.5 MqttClient (in-memory persistence) and adapts Paho's
// callback (topic names, IMqttDeliveryToken) to the IBM MqttCallback.
package com.ibm.micro.client.mqttv3;

import com.ibm.micro.client.mqttv3.internal.MqttDeliveryTokenImpl;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClient {
    private final org.eclipse.paho.client.mqttv3.MqttClient client;

    public MqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
        try {
            client = new org.eclipse.paho.client.mqttv3.MqttClient(serverURI, clientId, new MemoryPersistence());
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    public void setCallback(final MqttCallback callback) throws MqttException {
        if (callback == null) {
            client.setCallback(null);
            return;
        }
        client.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                callback.connectionLost(cause);
            }

            @Override
            public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) throws Exception {
                // Only the payload is carried into the IBM message; Paho's QoS, retained and
                // duplicate flags are dropped here, unlike the IBM client, whose arriving messages
                // keep them.
                callback.messageArrived(new MqttTopic(topic, client.getTopic(topic)), new MqttMessage(message.getPayload()));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                callback.deliveryComplete(new MqttDeliveryTokenImpl(token));
            }
        });
    }

    public void connect(MqttConnectOptions options) throws MqttException {
        try {
            client.connect(options.getPahoOptions());
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    public void subscribe(String[] topicFilters, int[] qos) throws MqttException {
        try {
            client.subscribe(topicFilters, qos);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    public void unsubscribe(String[] topicFilters) throws MqttException {
        try {
            client.unsubscribe(topicFilters);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    public void disconnect() throws MqttException {
        try {
            client.disconnect();
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public MqttTopic getTopic(String topic) {
        return new MqttTopic(topic, client.getTopic(topic));
    }
}
