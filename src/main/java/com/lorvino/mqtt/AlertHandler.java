/*
 * Turns incoming MQTT messages into Android status-bar notifications, but only in the background
 * (non-main) process and only for JSON payloads whose alert level asks for one. handle filters the
 * parsed MQMessage. showNotification then reads "title" and "msg" from the JSON body and builds
 * the notification. Before that, createNotificationChannel makes sure the "default" channel named
 * by the builder exists. Tapping a notification opens MPortal.
 */
package com.lorvino.mqtt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.MPortal;
import com.lorvino.pkt.mqtt.response.ResponseBasePacket;
import com.lorvino.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertHandler implements MqttMessageHandler {
    public final static String TAG = "com.lorvino.mqtt.b";

    private final NotificationManager notificationManager;

    public AlertHandler(){
        notificationManager = (NotificationManager) BaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (BaseApplication.getInstance().isMainProcess()) {
            DebugLog.info(TAG, "MQMsgAlertHandler started in MPortal Mode.");
        } else {
            DebugLog.info(TAG, "MQMsgAlertHandler started in Service Mode.");
        }
    }

    private Intent createActivityIntent(String appId, String code, String msg) {
        Intent intent = new Intent(BaseApplication.getInstance(), MPortal.class);
        // NEW_TASK is needed to start an activity from the application context; SINGLE_TOP reuses
        // MPortal if it is already on top instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }


    private void showNotification(MQMessage mqMsg) {
        DebugLog.info(TAG, "StandAlongMQService showNotification.", mqMsg.toString());

        Intent intent = createActivityIntent(mqMsg.appId, mqMsg.nativeType, mqMsg.body);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, updated in place each time.
        PendingIntent pendIntent = PendingIntent.getActivity(BaseApplication.getInstance(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int icon = com.lorvino.local.R.drawable.icon;
        long when = System.currentTimeMillis();

        String msg = null;
        try {
            DebugLog.info(TAG, "Parser mqtt message to Notification! ");
            msg = null;
            JSONObject jsonMsg = new JSONObject(mqMsg.body);
            String title;
            if (jsonMsg.has("title")) {
                // The title is the header date, a space, then the JSON title; without a "title"
                // key a fixed default title is used and the date is dropped.
                title = mqMsg.date + " " + jsonMsg.getString("title");
            } else {
                title = "快點贏";
            }

            if (jsonMsg.has("msg")) {
                msg = jsonMsg.getString("msg");
                // The first pattern matches a literal backslash followed by n and turns it into a
                // space; any <br/>, in any letter case, becomes a full-width comma, keeping the
                // text on one line.
                msg = msg.replaceAll("\\\\n", " ").replaceAll("(?i)<br/>", "，");
            }
            // A body with no "msg" key, or an empty one, shows nothing even when a title is
            // present.
            if (!org.apache.commons.lang3.StringUtils.isEmpty(msg)) {
                createNotificationChannel(BaseApplication.getInstance());
                NotificationCompat.Builder builder = new NotificationCompat.Builder(BaseApplication.getInstance(), "default");
                builder.setAutoCancel(true);
                builder.setContentTitle(title);
                builder.setContentText(msg);
                builder.setContentIntent(pendIntent);
                builder.setSmallIcon(icon);
                builder.setWhen(when);
                Notification notification = builder.build();
                // Id 0 is fixed, so each new notification replaces the previous one.
                notificationManager.notify(0, notification);
            }
        } catch (JSONException ex) {
            DebugLog.error(TAG, "Parser Message ERROR! ", ex.toString());
        }
    }


    @Override
    public void handle(MQMessage mqMsg, ResponseBasePacket msgPkt) {
        // PIPE and unclassified messages are skipped, as is everything in the main process; an
        // alertLevel of null, NONE or ALERT also falls through silently.
        if (mqMsg.payloadType == MQMessage.PayloadType.JSON && !BaseApplication.getInstance().isMainProcess()) {
            if (mqMsg.alertLevel == MQMessage.AlertLevel.NOTIFICATION || mqMsg.alertLevel == MQMessage.AlertLevel.ALL) {
                showNotification(mqMsg);
            }
        }
    }

    /**
     * Runs before every notification; the id "default" must match the one given to the builder, or
     * on API 26 and later the notification has no channel.
     */
    public void createNotificationChannel(Context context) {

        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        String description = "Channel description";

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = new NotificationChannel("default", "Channel name", importance);
        notificationChannel.setDescription(description);
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
