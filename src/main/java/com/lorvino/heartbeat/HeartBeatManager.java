/*
 * Tracks whether the MQTT link is up and keeps it alive with a periodic heartbeat. setConnected
 * records the flag, announces it on the event bus and to the JavaScript layer, then loads or
 * unloads the application's connection and starts or stops heartbeat sending. A HeartBeatTask from
 * startHeartBeatTask posts a heartbeat request every 30 seconds on one handler thread and arms a
 * 90-second receive timeout on another, which each HEART_BEAT response routed through
 * handleResponse pushes back. startHeartBeatTask has to run before setConnected(true) for
 * heartbeats to start.
 */
package com.lorvino.heartbeat;

import android.os.Handler;
import android.os.HandlerThread;

import app.core.MasterApplication;
import com.lorvino.common.bus.BaseEventBus;
import com.lorvino.login.LoginManager;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.event.mqtt.Event_ConnectionStatus;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;
import com.lorvino.pkt.mqtt.response.ResponseBasePacket;

import java.util.HashMap;

import org.json.JSONObject;

public class HeartBeatManager extends BaseEventBus {

    /**
     * Null until startHeartBeatTask runs; every use checks for null, so connection changes before
     * then send no heartbeats.
     */
    private HeartBeatTask heartBeatTask;

    private boolean connected = false;

    private void sendRequest(String topic, RequestTemplateHB request) {
        ((MasterApplication) BaseApplication.getInstance()).getMPortal().sendRequestTemplate(topic, request, 0);
    }

    public boolean isConnected() {
        return connected;
    }

    public void connectMqtt() {
        BaseApplication.getInstance().onLoad();
    }

    public void disconnectMqtt() {
        BaseApplication.getInstance().onUnload();
    }

    /**
     * Each call creates two new handler threads; the onTimeout and onReceived bodies given here
     * are empty, so timeouts and receipts do nothing beyond the timer handling in HeartBeatTask.
     */
    public void startHeartBeatTask() {
        heartBeatTask = new HeartBeatTask() {
            @Override
            protected void onTimeout() {
            }

            @Override
            protected void onReceived() {
            }
        };
    }

    public void handleResponse(ResponseBasePacket resp) {
        TradeDispatcher.PacketType packetType = resp.getDataType();
        switch (packetType) {
            case HEART_BEAT:
                if (heartBeatTask != null) {
                    heartBeatTask.onHeartBeatReceived();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posts the bus event before the JavaScript message, so subscribers are notified even if
     * building or sending the JSON fails; the page receives the status as the string true or
     * false.
     */
    public void notifyConnectionStatus(boolean bIsConnected) {
        getEventBus().post(new Event_ConnectionStatus(bIsConnected));
        try {
            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put("connectStatus", String.valueOf(bIsConnected));
            ((MasterApplication) BaseApplication.getInstance()).getEventHandler().sendWithParams(JsMessageHandler.JsAction.MqttConnectionStatus, jsonMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so the flag, the notification and the connect or disconnect happen as one step
     * per caller. Calling it again with the same value repeats the notification and the load or
     * unload.
     */
    public synchronized void setConnected(boolean isConnected) {
        this.connected = isConnected;
        notifyConnectionStatus(isConnected);
        if (connected) {
            connectMqtt();
            if (heartBeatTask != null) {
                heartBeatTask.start();
            }
        } else {
            disconnectMqtt();
            // Only the send loop is removed; a pending receive timeout stays scheduled.
            if (heartBeatTask != null) {
                heartBeatTask.cancelSendTask();
            }
        }
    }

    /**
     * Acts only when the network drops while marked connected; regaining the network does not
     * reconnect here.
     */
    public void onNetworkState(boolean isConnected) {
        if (connected && !isConnected) {
            setConnected(false);
        }
    }

    /**
     * Subclasses supply onTimeout and onReceived; the class itself owns the send loop and the
     * receive watchdog.
     */
    public abstract class HeartBeatTask {
        Runnable heartBeatSendTask = new Runnable() {

            @Override
            public void run() {
                sendHeartBeat();
                // Reposts itself, so once started a heartbeat goes out every 30 seconds until
                // cancelSendTask removes it.
                sendHandler.postDelayed(this, 30000);
            }
        };

        Runnable heartBeatTimeoutTask = new Runnable() {

            @Override
            public void run() {
                onTimeout();
            }
        };

        Handler sendHandler;
        Handler recvHandler;

        /**
         * Sending and the timeout run on separate threads, so a slow send does not delay the
         * timeout check.
         */
        HeartBeatTask() {
            HandlerThread sendThread = new HandlerThread("HeartBeatSend");
            sendThread.start();
            sendHandler = new Handler(sendThread.getLooper());

            HandlerThread recvThread = new HandlerThread("HeartBeatRecv");
            recvThread.start();
            recvHandler = new Handler(recvThread.getLooper());
        }

        /**
         * Clears any pending timeout and arms a new one, so onTimeout fires only after 90 seconds
         * pass with no heartbeat received.
         */
        void resetRecvTimer() {
            if (heartBeatTimeoutTask != null) {
                recvHandler.removeCallbacks(heartBeatTimeoutTask);
            }
            recvHandler.postDelayed(heartBeatTimeoutTask, 90000);
        }

        abstract protected void onTimeout();

        abstract protected void onReceived();

        void cancelSendTask() {
            if (sendHandler != null && heartBeatSendTask != null) {
                sendHandler.removeCallbacks(heartBeatSendTask);
            }
        }

        void start() {
            scheduleSend();
        }

        void onHeartBeatReceived() {
            onReceived();
            if (heartBeatTimeoutTask != null) {
                recvHandler.removeCallbacks(heartBeatTimeoutTask);
                resetRecvTimer();
            }
        }

        void sendHeartBeat() {
            // A missing token is sent as an empty string rather than null; the request number
            // comes from the dispatcher's shared counter.
            String token = BaseApplication.getInstance().getModule(LoginManager.class).getToken();
            if (token == null) {
                token = "";
            }
            int reqNo = BaseApplication.getInstance().getModule(TradeDispatcher.class).nextRequestNo();
            RequestTemplateHB reqTemplate = new RequestTemplateHB<>();
            reqTemplate.header = new RequestHeader();
            // HEART_BEAT's code HB000 is trimmed to HB00 by getRequestCode.
            reqTemplate.header.fun = TradeDispatcher.PacketType.HEART_BEAT.getRequestCode();
            reqTemplate.header.ver = BaseApplication.getInstance().getAppVersion();
            reqTemplate.header.token = token;
            reqTemplate.body = new HashMap<String, Object>();
            reqTemplate.header.reqNo = String.valueOf(reqNo);
            sendRequest("mlg/HB", reqTemplate);
        }

        /**
         * The first heartbeat goes out 30 seconds after start, not at once, and the 90-second
         * watchdog is armed at the same moment.
         */
        void scheduleSend() {
            sendHandler.postDelayed(heartBeatSendTask, 30000);
            resetRecvTimer();
        }

    }


}
