/*
 * Bound service that carries the app's MQTT traffic over the proxy obtained from the application
 * in onBind. Outgoing commands pass through publishCommand, which, by command prefix, records the
 * last command id, clears cached replies, serves a cached search result or handles a search
 * locally before publishing; topics under mlg/ are wrapped in a binary frame. Incoming messages
 * reach MessageDispatcher, which caches most of them, routes them by app id prefix to the
 * JavaScript event handler, session or server status, and finally hands every message to the
 * TradeDispatcher. commandId is shared between publishCommand and the dispatcher so that only
 * replies to the latest T4 command are accepted.
 */
package com.lorvino.mportal;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import app.core.MasterApplication;

import com.lorvino.core.service.PacketFactory;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.mqtt.MQMessage;
import com.lorvino.mqtt.MQProxy;
import com.lorvino.mqtt.MqttCacheWriter;
import com.lorvino.mqtt.MqttMessageHandler;
import com.lorvino.mqtt.MqttMessageListener;
import com.lorvino.mportal.search.SearchRequestHandler;
import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.GetLastTransDateTimePacket;
import com.lorvino.pkt.mqtt.request.RequestBasePacket;
import com.lorvino.pkt.mqtt.response.ResponseBasePacket;
import com.lorvino.util.CharDigitMapper;
import com.lorvino.util.DebugLog;
import com.lorvino.util.FileManager;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a service that provides mqtt in the form of a binder.
 */
public class MQService extends BaseService {

  public static final String TAG = MQService.class.getName();

  private final IBinder binder = new LocalBinder();
  private MQProxy mqProxy;
  private final MessageDispatcher dispatcher = new MessageDispatcher();
  private final FileManager fileManager = BaseApplication.getInstance().getFileManager();
  /**
   * First four characters of the latest QT, TR or T4 command.
   */
  private String commandId = "";

  private void publish(String topic, byte[] payload, Integer qos) {
    if (null != topic) {
      // Frames the payload as STX, protocol byte, version byte, a four-byte big-endian length, the
      // payload, then ETX, CR and LF, so the frame is ten bytes longer than the payload. Example:
      // a 300-byte payload gets length bytes 00 00 01 2C.
      if (topic.startsWith("mlg/")) { /* mlg */
        try { /* 封裝mqtt binary packet */
          final byte STX = (byte) 0x02;
          final byte ETX = (byte) 0x03;
          final byte CR = (byte) 0x0D;
          final byte LF = (byte) 0x0A;

          int n = payload.length;
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          baos.write(STX);
          baos.write(0x0); // Protocol
          baos.write(0x1); // Protocol Version
          baos.write((byte) (n >> 24 & 0xFF)); // Payload length
          baos.write((byte) (n >> 16 & 0xFF)); // Payload length
          baos.write((byte) (n >> 8 & 0xFF)); // Payload length
          baos.write((byte) (n >> 0 & 0xFF)); // Payload length
          baos.write(payload);
          baos.write(ETX);
          baos.write(CR);
          baos.write(LF);
          byte[] results = baos.toByteArray();
          mqProxy.publishMessage(topic, results, qos);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        // Every other topic gets the payload unchanged; a null topic publishes nothing.
        mqProxy.publishMessage(topic, payload, qos);
      }
    }
  }

  public void sendSearchResult(String appId, String msg) {
    try {
      JSONObject item = new JSONObject();
      item.put("msg", msg);
      item.put("appId", appId);
      ((MasterApplication) BaseApplication.getInstance()).getEventHandler().sendWithParams(JsMessageHandler.JsAction.ML_DPSearchMsgBack, item);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void sendConnectInfo(String msg) {
    try {
      JSONObject item = new JSONObject();
      item.put("msg", msg);
      ((MasterApplication) BaseApplication.getInstance()).getEventHandler().sendWithParams(JsMessageHandler.JsAction.ML_JKConnectInfoObj, item);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void sendMessageToApp(String appId, String type, String msg) {
    try {
      JSONObject item = new JSONObject();
      item.put("appId", appId);
      item.put("type", type);
      // Generic route used for replies that have no dedicated action.
      item.put("msg", msg);
      ((MasterApplication) BaseApplication.getInstance()).getEventHandler().sendWithParams(JsMessageHandler.JsAction.MessageHandlerRouter, item);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Initiates connection to the MQTT server and subscribes the client, announce, QoS and mlg topics.
   *
   * @param appVersion
   *          used as the suffix of the subscribed mlg topic
   * @return the result of {@link MQProxy#connect}
   */
  public boolean connect(String clientId, String uid, String password, String appVersion) {
    // The five topics and their QoS levels are parallel arrays: index i of qos applies to topic i.
    // The appVersion argument only names the mlg topic, while the application's own version is
    // what gets passed to the proxy.
    String encodedClientChannel = CharDigitMapper.mapLeadingChar(uid);
    String tradeChannelTopic = "mPortal/CLIENT/" + encodedClientChannel + "B";
    String annToken = "mPortal/ANNOUNCE";
    String tkToken = "mPortal/QOS_0/" + uid + "/" + clientId;
    String sktToken = "mPortal/QOS_2/" + uid + "/" + clientId;
    String mlg = "mlg/" + appVersion;
    String[] topics = { tradeChannelTopic, annToken, tkToken, sktToken, mlg };
    int[] qos = { 1, 0, 0, 1, 0 };
    return mqProxy.connect(clientId, uid, password, BaseApplication.getInstance().getAppVersion(), dispatcher, topics, qos);
  }

  public void disconnect() {
    if (null != mqProxy) {
      DebugLog.info(TAG, "Disconect MQProxy.");
      // Disconnecting may block on the network, so on the main thread it is pushed to a new
      // thread; on any other thread it runs in place.
      if (Looper.myLooper() != Looper.getMainLooper()) {
        mqProxy.disconnect();
      } else {
        new Thread(() -> {
          mqProxy.disconnect();
        }).start();
      }
    }
  }

  public void publishTemplate(String topic, RequestTemplateHB packet, Integer qos) {
    // An empty array from a failed compression is still published.
    byte[] payload = compressTemplate(packet);
    publish(topic, payload, qos);
  }

  /**
   * Publishes a serialized packet to the given topic.
   */
  public void publishPacket(String topic, RequestBasePacket packet, Integer qos) {
    String data = serializePacket(packet);
    byte[] payload = data.getBytes();
    publish(topic, payload, qos);
  }

  public void publishCommand(String topic, String command, Integer qos) {
    DebugLog.info(TAG, "message............ ", command);
    byte[] payload;
    // Commands starting with QT, TR or T4 must be at least four characters long for the id to be
    // taken.
    if (command.startsWith("QT")) {
      commandId = command.substring(0, 4);
      DebugLog.info(TAG, "publish reg command ID is ", commandId);
      try {
        // Clears the cached QT reply so that a stale answer cannot be read for the new request.
        fileManager.removeCommonRotateValueByKey("QT");
      } catch (Exception e) {
        DebugLog.errorWithCause(TAG, e, "Remove QT memory error: " + e.getMessage());
      }
      try {
        // Expects the bar-separated form made by serializePacket; if parsing throws, the exception
        // is swallowed and the command is still published.
        String[] parts = command.split("[|]");
        RequestBasePacket packet = PacketFactory.parseRequest(parts[0], parts[1]);
        // The dispatcher may veto the request, in which case nothing is sent.
        if (!BaseApplication.getInstance().getModule(TradeDispatcher.class).filterRequest(packet)) {
          return;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (command.startsWith("TR")) {
      commandId = command.substring(0, 4);
      DebugLog.info(TAG, "publish reg command ID is ", commandId);
      try {
        fileManager.removeCommonRotateValueByKey("TR");
      } catch (Exception e) {
        DebugLog.errorWithCause(TAG, e, "Remove TR memory error: " + e.getMessage());
      }
    } else if (command.startsWith("DP02")) {
      try { // memory
        // If a cached DP02 result exists it is returned straight to the requester under the
        // command's header, and no request goes to the server.
        String content = fileManager.readCommonRotateData("DP02");
        if (content != null) {
          String[] parts = command.split("[|]");
          sendSearchResult(parts[0], content);
          return;
        }
      } catch (Exception e) {
        DebugLog.errorWithCause(TAG, e, "Check DP02 memory error: " + e.getMessage());
      }
    } else if (command.startsWith("T4")) {
      commandId = command.substring(0, 4);
      DebugLog.info(TAG, "publish reg command ID is ", commandId);
      try {
        fileManager.removeCommonRotateValueByKey("T4");
      } catch (Exception e) {
        DebugLog.errorWithCause(TAG, e, "Remove T4 memory error: " + e.getMessage());
      }
    } else if (command.startsWith("DP99")) {
      // DP99 searches are answered locally and never published.
      new SearchRequestHandler(command).handleRequest();
      return;
    }

    // mqProxy is only set in onBind, so commands before binding are dropped silently.
    if (mqProxy != null) {

      payload = command.getBytes();
      publish(topic, payload, qos);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    DebugLog.info(TAG, "MQService onBind.");
    mqProxy = ((MasterApplication) BaseApplication.getInstance()).getMqProxy();
    mqProxy.setConnectionStatusCallback(new MQProxy.ConnectionStatusCallback() {

      @Override
      public synchronized void onStatusChanged() {
        // On connect, and only when a client id and user id are stored, asks the server for
        // anything newer than the last strategy and turnover timestamps; missing timestamps are
        // sent as empty strings. The sync manager is told the new state whether connected or not.
        boolean isConnected = mqProxy.isConnected();
        try {
          if (isConnected) {
            String clientId = fileManager.readPersistenceData("CLIENT_ID");
            String uid = fileManager.readPersistenceData("UID");
            if (clientId != null && uid != null) {
              String strategyTransDateTime = fileManager.readPrivateRotateData("LastStrategyMsgDateTime");
              String tradeTransDateTime = fileManager.readPrivateRotateData("LastTurnoverReportDateTime");
              if (strategyTransDateTime == null) {
                strategyTransDateTime = "";
              }
              if (tradeTransDateTime == null) {
                tradeTransDateTime = "";
              }
              GetLastTransDateTimePacket packet = new GetLastTransDateTimePacket();
              packet.m_Channel = clientId;
              packet.m_UserID = uid;
              packet.m_AppVersion = BaseApplication.getInstance().getAppVersion();
              GetLastTransDateTimePacket.GetLastTransDateTimeParams getLastTransDateTimeParams = packet.new GetLastTransDateTimeParams();
              getLastTransDateTimeParams.m_NtTime = "";
              getLastTransDateTimeParams.m_TactisTime = strategyTransDateTime;
              getLastTransDateTimeParams.m_TrTime = tradeTransDateTime;
              packet.m_Params.add(getLastTransDateTimeParams);
              String data = serializePacket(packet);
              // Routed through publishCommand, so the serialized packet's leading type code goes
              // through the same prefix handling as any other command.
              publishCommand("mPortal/WEBSERVER", data, 1);
            }
          }
          ((MasterApplication) BaseApplication.getInstance()).getSyncManager().setConnected(isConnected);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    return binder;
  }

  @Override
  public void onDestroy() {
    DebugLog.info(TAG, "MQService onDestroy.");
    disconnect();
    super.onDestroy();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    DebugLog.info(TAG, "MQService onUnbind.");
    // Unbinding disconnects the shared proxy as well, not just the binding.
    disconnect();
    return super.onUnbind(intent);
  }

  public void sendServerStatus(String appId, String msg) {
    try {
      JSONObject item = new JSONObject();
      // The value passed as appId is sent under the status key.
      item.put("status", appId);
      item.put("msg", msg);
      ((MasterApplication) BaseApplication.getInstance()).getEventHandler().sendWithParams(JsMessageHandler.JsAction.ServerStatus, item);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Lets clients in the same process call the service's public methods directly.
   */
  public class LocalBinder extends Binder {
    public MQService getService() {
      // Return this instance of MQService so clients can call public methods
      return MQService.this;
    }
  }

  private class MessageDispatcher implements MqttMessageListener {

    private final MqttMessageHandler handler = new MqttCacheWriter();

    @Override
    public void onMessage(MQMessage msg) {
      // Parsed before any check so the same packet can be cached and passed to the
      // TradeDispatcher.
      ResponseBasePacket packet = PacketFactory.parseMqttMessage(msg);
      String topic = msg.topic;
      if (null != topic && null != msg) {
        if (topic.startsWith("mPortal/")) {
          if (commandId != null) { /* 只接受最後送出的 T4 指令的回覆 */
            // commandId is also set by QT and TR commands, so a T4 reply can be dropped if one of
            // those was sent after the T4 command.
            if (msg.appId.startsWith("T4")) {
              String pre = msg.appId.substring(0, 4);
              if (!commandId.equals(pre)) {
                return;
              }
            }
          }

          String cfDt = null;
          try {
            if (msg.appId.startsWith("NT00")) { // 即時快訊，檢查 send_datetime<shareprefernce( LastEmergencyDateTime)
              // Read before the cache handler runs, so the comparison below uses the stored time
              // from before this message.
              cfDt = fileManager.readCommonRotateData("LastEmergencyDateTime");
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          // Heartbeats, DP04 to DP07 and OR replies are kept out of the cache.
          if (!msg.appId.startsWith("HB") && !msg.appId.startsWith("DP04") && !msg.appId.startsWith("DP05") && !msg.appId.startsWith("DP06") && !msg.appId.startsWith("DP07") && !msg.appId.startsWith("OR")) {
            handler.handle(msg, packet);
          }

          if (msg.appId.startsWith("ST")) { /* Force Logout MSG */
            DebugLog.info(TAG, msg.toString());
            try {
              JSONObject data = new JSONObject(msg.body);
              DebugLog.info(TAG, data.toString());
              ((MasterApplication) BaseApplication.getInstance()).getSessionManager2().forceLogout(data.getString("logoutMsg"));
            } catch (Exception e) {
              DebugLog.error(TAG, "Force logout ERROR!");
            }

          } else if (msg.appId.startsWith("HB")) { /* Server Status */
            try {
              JSONObject data = new JSONObject(msg.body);
              // Characters two and three of the app id form the status, for example HB01 gives 01.
              sendServerStatus(msg.appId.substring(2, 4), data.getString("msg"));
            } catch (JSONException e) {
              DebugLog.error(TAG, "Force Server Status ERROR!");
            }

          } else if (msg.appId.startsWith("DP")) {
            // DP00 and DP030 replies are not forwarded to the page.
            if (!msg.appId.startsWith("DP00") && !msg.appId.startsWith("DP030")) {
              sendSearchResult(msg.appId, msg.body);
            }
          } else if (msg.appId.startsWith("JK")) {
            sendConnectInfo(msg.body);
          } else if (msg.appId.startsWith("TR")) {
            if (msg.appId.startsWith("TR00")) {
              sendMessageToApp("TR00", msg.nativeType, msg.body);
            }
          } else if (msg.appId.startsWith("NT")) {
            if (msg.appId.startsWith("NT00")) {/** 即時快訊 **/
              try {
                JSONObject data = new JSONObject(msg.body);
                String sendTime = data.getString("sendTime");
                // String comparison, so stored and sent times must share a format that sorts in
                // time order. A flash at or before the stored time is delivered with an empty
                // type; a newer one keeps its native type.
                if (cfDt != null && sendTime.compareTo(cfDt) <= 0) {
                  sendMessageToApp("NT00", "", msg.body);
                } else {
                  sendMessageToApp("NT00", msg.nativeType, msg.body);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          } else if (msg.appId.startsWith("QT") || msg.appId.startsWith("T4") || msg.appId.startsWith("OR")) {
            // QT, T4 and OR replies are not sent to the page; they still reach the TradeDispatcher
            // below.
            ;
          } else {
            sendMessageToApp(msg.appId, msg.nativeType, msg.body);
          }
        }

        // Runs for every non-null message, including topics outside mPortal/.
        BaseApplication.getInstance().getModule(TradeDispatcher.class).handleResponse(packet);
      } else {
        DebugLog.error(TAG, "Message ERROR! ");
      }
    }
  }
}
