/*
 * Keeps one MQTT client connection for the app, reconnecting it after delays and handing decoded
 * messages to a listener. doOnCreate must run first: it starts the reconnect thread and loads the
 * broker URL, keep-alive and clean-session settings. connect checks a persisted foreground flag
 * and the network state, replaces any old client, subscribes, and publishes a status probe. The
 * probe's acknowledgement, seen in ClientCallback.deliveryComplete, reports the link as up.
 * Failures, lost connections and a missing network all go through scheduleReconnect, which keeps a
 * single pending ReconnectTask that calls connect again.
 */
package com.lorvino.mqtt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.ibm.micro.client.mqttv3.MqttCallback;
import com.ibm.micro.client.mqttv3.MqttClient;
import com.ibm.micro.client.mqttv3.MqttConnectOptions;
import com.ibm.micro.client.mqttv3.MqttDeliveryToken;
import com.ibm.micro.client.mqttv3.MqttException;
import com.ibm.micro.client.mqttv3.MqttMessage;
import com.ibm.micro.client.mqttv3.MqttTopic;
import com.ibm.micro.client.mqttv3.internal.MqttDeliveryTokenImpl;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.util.ConfigRegistry;
import com.lorvino.util.ConfigSource;
import com.lorvino.util.FileManager;
import com.lorvino.util.manager.UnitManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class MQProxy extends UnitManager {
    public static final String TAG = MQProxy.class.getName();

    private String MQTT_URL;
    /**
     * Keep-alive in seconds for the connect options; kept when the config value is missing or not
     * a number.
     */
    private int MQTT_KEEP_ALIVE = 30;
    /**
     * Overwritten from config; Boolean.valueOf turns a missing or unrecognised value into false.
     */
    private boolean MQTT_CLEAN_SESSION = false;
    private ConnectionStatusCallback m_Callback;
    private String[] topicFilters;
    private int[] qos;

    private final Queue<String> msgQueue = new ConcurrentLinkedQueue<>();

    /**
     * The what-code that lets removeMessages cancel the one pending reconnect.
     */
    private int RECONNECT_MESSAGE = 0xB28;
    private Handler m_ReconnectHandler;
    private MqttClient mqttClient = null;
    /**
     * Supplies the main process's retry delays; fully reset on an explicit disconnect, and
     * reset-if-idle once the status probe is acknowledged.
     */
    private FibonacciBackoff m_ReconnectInterval = new FibonacciBackoff();

    /**
     * Message id of the status probe published by connect, or Integer.MIN_VALUE while none is
     * recorded; read under the object lock in deliveryComplete.
     */
    private int m_ConnectStatusMessageId = Integer.MIN_VALUE;
    /**
     * Created by the first ClientCallback and reused by later ones, so listener calls from every
     * client instance run on one thread in arrival order.
     */
    private Handler m_DeliveryHandler;
    /**
     * Null or empty input gives an empty array; otherwise the string's bytes in the platform
     * default charset are gzipped, and closing the stream writes the gzip trailer before the bytes
     * are read out.
     */
    private byte[] compress(String str) throws IOException {
        if (str == null || str.length() == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(str.getBytes());
        gzip.close();
        byte[] bXML = out.toByteArray();
        return bXML;
    }
    /**
     * Text is read line by line and each line is re-terminated with "\n", so carriage returns are
     * dropped and the result always ends with a newline; null or empty input gives null.
     */
    private String decompress(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            return null;
        }
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
        BufferedReader br = new BufferedReader(new InputStreamReader(gzip));
        StringBuffer buffer = new StringBuffer();
        String line;
        while ((line = br.readLine()) != null) {
            buffer.append(line);
            buffer.append("\n");
        }
        br.close();
        return buffer.toString();
    }
    /**
     * The empty check is on the whole array, not on the off..len slice.
     */
    private String decompress(byte[] data, int off, int len) throws IOException {
        if (data == null || data.length == 0) {
            return null;
        }
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data, off, len));
        BufferedReader br = new BufferedReader(new InputStreamReader(gzip));
        StringBuffer buffer = new StringBuffer();
        String line;
        while ((line = br.readLine()) != null) {
            buffer.append(line);
            buffer.append("\n");
        }
        br.close();
        return buffer.toString();
    }

    public interface ConnectionStatusCallback {
        void onStatusChanged();
    }

    private boolean isNetworkAvailable() {
        Context context = BaseApplication.getInstance();
        ConnectivityManager cm =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) return false;
        else {
            return activeNetwork.isConnected();
        }
    }
    /**
     * Carries one message to the delivery thread, so the listener runs there rather than on the
     * MQTT client's thread.
     */
    private class MessageDelivery implements Runnable {
        MqttMessageListener listener;
        MQMessage message;

        MessageDelivery(MqttMessageListener listener, MQMessage message) {
            this.listener = listener;
            this.message = message;
        }

        @Override
        public void run() {
            this.listener.onMessage(this.message);
        }
    }
    /**
     * Keeps the arguments of the connect call that created it, so a lost connection is retried
     * with the same credentials and subscriptions.
     */
    private class ClientCallback implements MqttCallback {
        private final String clientId;
        private final String userName;
        private final String password;
        private final String extra;
        private final MqttMessageListener listener;
        private final String[] topicFilters;
        private final int[] qos;
        private final MQProxy owner = MQProxy.this;
        private Handler handler;

        public ClientCallback(String clientId, String userName, String password, String extra, MqttMessageListener listener, String[] topicFilters, int[] qos) {
            this.clientId = clientId;
            this.userName = userName;
            this.password = password;
            this.extra = extra;
            this.listener = listener;
            this.topicFilters = topicFilters;
            this.qos = qos;

            if (m_DeliveryHandler == null) {
                HandlerThread thread = new HandlerThread(TAG);
                thread.start();
                m_DeliveryHandler = new Handler(thread.getLooper());
            }
            handler = m_DeliveryHandler;
        }
        @Override
        public void connectionLost(Throwable cause) {
            if (m_Callback != null) {
                m_Callback.onStatusChanged();
            }
            if (mqttClient != null && !mqttClient.isConnected()) {
                owner.scheduleReconnect(clientId, userName, password, extra, listener, topicFilters, qos);
            }
        }
        @Override
        public void deliveryComplete(MqttDeliveryToken token) {
            try {
                // A token of another implementation has no readable id and counts as unmatched.
                int messageId = (token instanceof MqttDeliveryTokenImpl) ? ((MqttDeliveryTokenImpl) token).getMessageId() : Integer.MIN_VALUE;
                int connectStatusMessageId;
                // The PUBACK can arrive before connect() has stored the id; connect() holds the lock until it has.
                synchronized (owner) {
                    connectStatusMessageId = m_ConnectStatusMessageId;
                }
                // Only the acknowledgement of the status probe counts; acks for ordinary publishes
                // are ignored.
                if (messageId != Integer.MIN_VALUE &&
                        connectStatusMessageId != Integer.MIN_VALUE &&
                        messageId == connectStatusMessageId) {
                    if (token.isComplete()) {
                        if (m_Callback != null) {
                            m_Callback.onStatusChanged();
                        }
                        m_ReconnectInterval.resetIfIdle();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void messageArrived(MqttTopic topic, MqttMessage message) {
            try {
                byte[] data = message.getPayload();
                int size = data.length;
                String msg;
                // Framed payloads: 0x0A <len> gzip 0x0B, or 0x02 <type> <len> body 0x03; anything else is plain text
                if ((data[0] == 10) && (data[(size - 1)] == 11)) {
                    // Bytes 1 to 4 are a big-endian length that must equal the size minus one
                    // start byte, four length bytes and one end byte; a 106-byte payload must
                    // declare 100. The gzip data handed on starts at byte 5.
                    int qlen = ByteBuffer.wrap(Arrays.copyOfRange(data, 1, 5)).getInt();
                    if (qlen != size - 6) {
                        throw new Exception("Binary 資料格式有誤");
                    }
                    msg = decompress(Arrays.copyOfRange(data, 5, size));
                } else if ((size > 10) && (data[0] == 2)) {
                    // Bytes 1-2 are a big-endian type and bytes 3-6 a big-endian body length;
                    // masking each byte with 0xFF stops sign extension.
                    short ztype = (short) ((data[1] & 0xFF) << 8 | data[2] & 0xFF);
                    int qlen = ((data[3] & 0xFF) << 24 | (data[4] & 0xFF) << 16 | (data[5] & 0xFF) << 8 | data[6] & 0xFF);

                    // The end byte must follow the body directly: with length 20 the payload must
                    // be longer than 27 bytes and byte 27 must be 3. Type 0 is plain text, type 1
                    // is gzip, and any other type is rejected.
                    if ((size > qlen + 7) && (data[(qlen + 7)] == 3)) {
                        if (ztype == 0) {
                            msg = new String(data, 7, qlen);
                        } else if (ztype == 1) {
                            msg = decompress(data, 7, qlen);
                        } else {
                            throw new Exception("Binary 資料格式有誤");
                        }
                    } else {
                        throw new Exception("Binary 資料格式有誤");
                    }
                } else {
                    msg = new String(data);
                }
                // The header is parsed here on the client thread; only the listener call is
                // deferred to the delivery thread.
                handler.post(new MessageDelivery(listener, new MQMessage(topic.getName(), msg)));
            } catch (Exception e) {
                // Any failure, including an empty payload or a bad frame, is printed and the
                // message is dropped without reaching the listener.
                e.printStackTrace();
            }
        }
    }

    public MQProxy() {
    }

    /**
     * Missing or unparsable values leave the field defaults in place, since each parse failure is
     * swallowed.
     */
    private void loadConfig() {
        ConfigSource mqFileSource = ConfigRegistry.register(R.xml.mqtt_config,
                BaseApplication.getInstance().getResources().getXml(R.xml.mqtt_config));

        MQTT_URL = mqFileSource.getValue("MQTT_URL");
        try {
            MQTT_KEEP_ALIVE = Integer.valueOf(mqFileSource.getValue("MQTT_KEEP_ALIVE"));
        } catch (Exception e) {
        }
        try {
            MQTT_CLEAN_SESSION =
                    Boolean.valueOf(mqFileSource.getValue("MQTT_CLEAN_SESSION"));
        } catch (Exception e) {
        }
    }
    @Override
    public void clear() {
    }
    /**
     * Synchronized with disconnect, scheduleReconnect and the probe-id read in deliveryComplete,
     * so the id stored at the end is visible before any ack is compared with it. Returns true only
     * after connect, subscribe and the probe publish all return without throwing.
     */
    public synchronized boolean connect(String clientId, String userName, String password,
                                        String extra, MqttMessageListener listener, String[] topicFilters, int[] qos) {
        boolean result = false;
        // Cleared first so an ack for a probe from an earlier connection cannot match.
        m_ConnectStatusMessageId = Integer.MIN_VALUE;
        try {
            this.topicFilters = topicFilters;
            this.qos = qos;
            // In the main process a stored flag other than "TRUE" stops the attempt, while a
            // missing flag lets it go on. The background process needs exactly "FALSE"; a missing
            // flag makes compareTo throw, ending in the catch below with a retry. The early
            // returns queue no reconnect.
            if (BaseApplication.getInstance().isMainProcess()) {
                FileManager fm = BaseApplication.getInstance().getFileManager();
                if (fm != null) {
                    String fgs = fm.readPersistenceData("ML_ISFOREGROUND");
                    if (fgs != null && "TRUE".compareTo(fgs) != 0) {
                        return false;
                    }
                }
            } else {
                String fgs = BaseApplication.getInstance().getFileManager().readPersistenceData("ML_ISFOREGROUND");
                if ("FALSE".compareTo(fgs) != 0) return false;
            }
            if ((isNetworkAvailable()) && (!TextUtils.isEmpty(MQTT_URL))) {
                // Drops any previous client without resetting the backoff, so repeated failures
                // keep their place in the delay sequence.
                disconnect(false);
                // replace swaps every "null" in the id, not only the leading one: "null12" becomes
                // "9912".
                if (clientId.startsWith("null")) clientId = clientId.replace("null", "99");
                // The suffixes give the main and background processes different client ids; a
                // broker closes an existing session when another client connects with the same id.
                if (BaseApplication.getInstance().isMainProcess()) {
                    mqttClient = new MqttClient(MQTT_URL, clientId + "GF", null);
                } else {
                    mqttClient = new MqttClient(MQTT_URL, clientId + "GB", null);
                }
                mqttClient.setCallback(new ClientCallback(clientId, userName, password, extra, listener, topicFilters, qos));
                MqttConnectOptions c = new MqttConnectOptions();
                c.setUserName(userName);
                c.setPassword(password.toCharArray());
                c.setKeepAliveInterval(MQTT_KEEP_ALIVE);
                c.setConnectionTimeout(10);
                c.setCleanSession(MQTT_CLEAN_SESSION);
                mqttClient.connect(c);
                mqttClient.subscribe(topicFilters, qos);
                // QoS 1 makes the broker acknowledge the probe, which deliveryComplete matches
                // against this id.
                m_ConnectStatusMessageId = publishMessage("mlConnectStatus", "ConnectStatus".getBytes(), 1);
                result = true;
            } else {
                disconnect(false);
                scheduleReconnect(clientId, userName, password, extra, listener, topicFilters, qos);
            }
        } catch (Exception e) {
            // Any exception in the attempt drops the client and queues a retry with the same
            // arguments.
            disconnect(false);
            scheduleReconnect(clientId, userName, password, extra, listener, topicFilters, qos);
            result = false;
        }
        return result;
    }

    /**
     * An explicit disconnect also resets the backoff, so the next failure starts from its first
     * delay.
     */
    public void disconnect() {
        disconnect(true);
    }
    public synchronized void disconnect(boolean reset) {
        if (reset) {
            m_ReconnectInterval.reset();
        }
        if (mqttClient != null) {
            try {
                // Detaching the callback first keeps the coming disconnect from firing
                // connectionLost and queueing a reconnect.
                mqttClient.setCallback(null);
            } catch (MqttException e) {
                e.printStackTrace();
            }

            if (mqttClient.isConnected()) {
                try {
                    // Without network, unsubscribe and disconnect are skipped; the client
                    // reference is still dropped below.
                    if (isNetworkAvailable()) {
                        mqttClient.unsubscribe(topicFilters);
                        mqttClient.disconnect();
                    }
                } catch (Exception e) {
                }
            }
        }
        mqttClient = null;
        if (m_Callback != null) {
            m_Callback.onStatusChanged();
        }
    }

    private class ReconnectTask {
        private final String clientId;
        private final String userName;
        private final String password;
        private final String extra;
        private final MqttMessageListener listener;
        private String[] topicFilters;
        private int[] qos;

        public ReconnectTask(String clientId, String userName, String password, String extra, MqttMessageListener listener, String[] topicFilters, int[] qos) {
            this.clientId = clientId;
            this.userName = userName;
            this.password = password;
            this.extra = extra;
            this.listener = listener;
            this.topicFilters = topicFilters;
            this.qos = qos;
        }

        public void reconnect() {
            connect(this.clientId, this.userName, this.password, this.extra, this.listener, this.topicFilters, this.qos);
        }
    }
    @Override
    protected void doOnCreate() {
        HandlerThread thread = new HandlerThread("Reconnect");
        thread.start();
        // Reconnects run on this thread, so a slow connect holds up only later reconnects, not the
        // caller.
        m_ReconnectHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == RECONNECT_MESSAGE) {
                    Object obj = msg.obj;
                    if (obj instanceof ReconnectTask) {
                        ReconnectTask task = (ReconnectTask) obj;
                        task.reconnect();
                    }
                    // True marks the message handled; other what-codes fall through to the
                    // Handler's default handling.
                    return true;
                }
                return false;
            }
        });
        loadConfig();
    }
    public int getMQTT_KEEP_ALIVE() {
        return MQTT_KEEP_ALIVE;
    }
    public String getMQTT_URL() {
        return MQTT_URL;
    }
    public boolean isConnected() {
        return mqttClient != null ? mqttClient.isConnected() : false;
    }
    public boolean isMQTT_CLEAN_SESSION() {
        return MQTT_CLEAN_SESSION;
    }
    /**
     * Returns the publish's message id, or Integer.MIN_VALUE when there is no client, the publish
     * throws, or the token has no readable id.
     */
    public int publishMessage(String topic, byte[] message, Integer qos) {
        int messageId = Integer.MIN_VALUE;
        if(mqttClient != null) {
            MqttTopic mqttTopic = mqttClient.getTopic(topic);
            MqttMessage mqttMessage = new MqttMessage(message);
            mqttMessage.setQos(qos);
            try {
                MqttDeliveryToken token = mqttTopic.publish(mqttMessage);
                messageId = (token instanceof MqttDeliveryTokenImpl) ? ((MqttDeliveryTokenImpl) token).getMessageId() : Integer.MIN_VALUE;
            } catch (Exception ex) {
            }
        }
        return messageId;
    }

    public synchronized void scheduleReconnect(String clientId, String userName, String password, String extra, MqttMessageListener listener, String[] topicFilters, int[] qos) {
        // The main process takes m_ReconnectInterval's next delay; the background process always
        // waits 30 seconds, and more than 500 live threads raises either to 60 seconds.
        long delay = BaseApplication.getInstance().isMainProcess() ? m_ReconnectInterval.nextDelay() : 30000;
        try {
            if (Thread.activeCount() > 500) {
                delay = 60000;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Removing first leaves exactly one pending reconnect, carrying the newest arguments;
        // m_ReconnectHandler exists only after doOnCreate has run.
        m_ReconnectHandler.removeMessages(RECONNECT_MESSAGE);
        Message msg = m_ReconnectHandler.obtainMessage(RECONNECT_MESSAGE,
                new ReconnectTask(clientId, userName, password, extra, listener, topicFilters, qos));
        m_ReconnectHandler.sendMessageDelayed(msg, delay);
    }

    public void setConnectionStatusCallback(ConnectionStatusCallback callback) {
        this.m_Callback = callback;
    }
}
