// Stand-in for the IBM MQTT client's com.ibm.micro.client.mqttv3.MqttConnectOptions (not served by Maven):
// wraps Eclipse Paho 1.2.5 connect options.
package com.ibm.micro.client.mqttv3;

public class MqttConnectOptions {
    private final org.eclipse.paho.client.mqttv3.MqttConnectOptions options =
            new org.eclipse.paho.client.mqttv3.MqttConnectOptions();

    public void setUserName(String userName) {
        options.setUserName(userName);
    }

    public void setPassword(char[] password) {
        options.setPassword(password);
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        options.setKeepAliveInterval(keepAliveInterval);
    }

    public void setConnectionTimeout(int connectionTimeout) {
        options.setConnectionTimeout(connectionTimeout);
    }

    public void setCleanSession(boolean cleanSession) {
        options.setCleanSession(cleanSession);
    }

    org.eclipse.paho.client.mqttv3.MqttConnectOptions getPahoOptions() {
        return options;
    }
}
