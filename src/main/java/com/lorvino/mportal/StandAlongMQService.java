/*
 * Started service that runs in the foreground with its own MQTT subscription to the user's client
 * channel only. onStartCommand reads the stored client id and user id, stops itself if either is
 * empty, and otherwise connects. The constructor installs a connection-status callback that, on
 * the first connect with stored ids, tells both the web and socket servers once that the app is
 * running in the background. Incoming channel messages are passed to an alert handler only when
 * their app id starts with MAPP001500. The service cannot be bound.
 */
package com.lorvino.mportal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.core.MasterApplication;

import com.lorvino.mqtt.AlertHandler;
import com.lorvino.mqtt.MQMessage;
import com.lorvino.mqtt.MQProxy;
import com.lorvino.mqtt.MqttMessageHandler;
import com.lorvino.mqtt.MqttMessageListener;
import com.lorvino.pkt.mqtt.request.ChangeBackgroundProcessPacket;
import com.lorvino.util.CharDigitMapper;
import com.lorvino.util.DebugLog;
import com.lorvino.util.FileManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Foreground service that keeps its own MQTT connection and handles the
 * client channel messages.
 */
public class StandAlongMQService extends BaseService {

  public static final String TAG = StandAlongMQService.class.getName();
  private MQProxy mqProxy;
  private ForegroundMessageListener messageListener;
  /**
   * The same id is used to start and to cancel the foreground notification.
   */
  private int notificationId = 1500;

  private FileManager fileManager;

  private ChangeBackgroundProcessPacket backgroundPacket;

  /**
   * Uses the default locale, unlike the formats in BaseService.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

  private class ForegroundMessageListener implements MqttMessageListener {

    private final MqttMessageHandler handler = new AlertHandler();

    @Override
    public void onMessage(MQMessage msg) {
      if (null != msg) {
        if (msg.appId.startsWith("MAPP001500")) {
          // The alert handler receives no parsed packet, only the raw message.
          handler.handle(msg, null);
        }

      } else {
        DebugLog.error(TAG, "Message ERROR! ");
      }
    }
  }

  public StandAlongMQService() {
    super();
    this.messageListener = new ForegroundMessageListener();
    // Everything here comes from the application, so it must already exist when the system
    // constructs the service.
    fileManager = BaseApplication.getInstance().getFileManager();
    this.mqProxy = ((MasterApplication) BaseApplication.getInstance()).getMqProxy();
    this.mqProxy.setConnectionStatusCallback(new MQProxy.ConnectionStatusCallback() {
      @Override
      public void onStatusChanged() {
        try {
          if (mqProxy.isConnected()) {
            String clientId = fileManager.readPersistenceData("CLIENT_ID");
            String uid = fileManager.readPersistenceData("UID");

            // backgroundPacket is set only after a send, so the notice goes out at most once per
            // service instance, however often the connection drops and returns.
            if (backgroundPacket == null && !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(uid)) {
              ChangeBackgroundProcessPacket packet = new ChangeBackgroundProcessPacket();
              packet.m_Channel = clientId;
              packet.m_UserID = uid;
              packet.m_AppVersion = BaseApplication.getInstance().getAppVersion();

              String data = serializePacket(packet);
              mqProxy.publishMessage("mPortal/WEBSERVER", data.getBytes(), 1);
              mqProxy.publishMessage("mPortal/SOCKETSERVER", data.getBytes(), 1);
              backgroundPacket = packet;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  private void connectMqtt(String clientId, String uid, String password, String appVersion) {
    // Skips the connect when the proxy is already connected, so repeated start commands do not
    // subscribe again.
    if (!mqProxy.isConnected() && null != messageListener) {
      if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(appVersion)) {
        // Same client channel topic that MQService subscribes to, here at QoS 1 and without the
        // other topics.
        final String channel = "mPortal/CLIENT/" + CharDigitMapper.mapLeadingChar(uid) + "B";
        mqProxy.connect(clientId, uid, password, appVersion, messageListener, new String[] { channel }, new int[] { 1 });
      }
    }
  }

  private void startForegroundNotification() {
    // use Android notification channel
    String channelId = "ml_qw_channel";
    // Below API 26 no notification is posted and startForeground is never called.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(channelId, "QW Background Channel", NotificationManager.IMPORTANCE_DEFAULT);

      NotificationManager notiManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
      if (notiManager != null) {
        notiManager.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        // The notification is posted with an empty title and text.
        builder.setContentTitle("");
        builder.setContentText("");
        Notification notification = builder.build();
        startForeground(notificationId, notification);
      }
    }
  }

  private void stopForegroundNotification() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
      if (notificationManager != null) {
        // Only cancels the notification by id; nothing here calls stopForeground.
        notificationManager.cancel(notificationId);
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    if (null != mqProxy) {
      // The callback is cleared first so the disconnect cannot trigger the background notice.
      mqProxy.setConnectionStatusCallback(null);
      mqProxy.disconnect();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      startForegroundNotification();
      String clientId = fileManager.readPersistenceData("CLIENT_ID");
      String uid = fileManager.readPersistenceData("UID");
      String appVersion = BaseApplication.getInstance().getAppVersion();
      // Without stored ids the service stops right away; the START_STICKY return is still given to
      // the system.
      if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(uid)) {
        DebugLog.info(TAG, "clientId or uid is null, mqtt not connect");
        stopForegroundNotification();
        stopSelf();
        return Service.START_STICKY;
      }

      // Sets up the private store for today's date, for example 20240115 style, and the user id
      // before connecting.
      fileManager.createPrivateSP(dateFormat.format(new Date()), uid);
      connectMqtt(clientId, uid, "ignoreParameter", appVersion);
    } catch (Exception e) {
      // Any failure while starting also removes the notification and stops the service.
      DebugLog.errorWithCause(TAG, e, "Start Service Error! MSG :", e.getMessage());
      stopForegroundNotification();
      stopSelf();
    }

    // START_STICKY asks the system to recreate the service after it is killed, which runs this
    // method again.
    return Service.START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // null means the service does not allow binding.
    return null;
  }
}
