package com.lorvino.mportal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.lorvino.common.R;
import com.lorvino.fragments.BaseFragment;
import com.lorvino.login.LoginManager;
import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.RequestBasePacket;
import com.lorvino.util.DebugLog;
import com.lorvino.util.FileManager;

/**
 * Launcher activity. It registers itself as the current activity (which builds the navigation
 * shell), hosts the web page in cordova_content and binds MQService; the page's plugins and the
 * managers reach MQTT and the session through it.
 */
public class MPortal extends DialogActivity {

    public static final String TAG = MPortal.class.getName();

    private MQService mqService;

    private final ServiceConnection mqConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DebugLog.info(TAG, "MQService connected.");
            mqService = ((MQService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DebugLog.info(TAG, "MQService disconnected.");
            mqService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new MPortal always gets its own shell, so the managers are rebuilt for it.
        BaseApplication.getInstance().setCurrentActivity(this, true);

        if (getSupportFragmentManager().findFragmentById(R.id.cordova_content) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.cordova_content, new CordovaFragment())
                    .commitNow();
        }

        bindService(new Intent(this, MQService.class), mqConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * In the foreground the main process keeps the MQTT connection and the background service is
     * stopped; MQProxy reads the same flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            BaseApplication.getInstance().getFileManager().writePersistenceData(FileManager.MPORTAL_FOREGROUND, "TRUE");
        } catch (Exception e) {
            DebugLog.errorWithCause(TAG, e, "Write foreground flag error: " + e.getMessage());
        }
        stopService(new Intent(this, StandAlongMQService.class));
    }

    /**
     * In the background StandAlongMQService keeps its own connection for alerts.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!isFinishing()) {
            try {
                BaseApplication.getInstance().getFileManager().writePersistenceData(FileManager.MPORTAL_FOREGROUND, "FALSE");
            } catch (Exception e) {
                DebugLog.errorWithCause(TAG, e, "Write foreground flag error: " + e.getMessage());
            }
            ContextCompat.startForegroundService(this, new Intent(this, StandAlongMQService.class));
        }
    }

    @Override
    protected void onDestroy() {
        unbindService(mqConnection);
        mqService = null;
        super.onDestroy();
    }

    /**
     * The current screen handles back first, then the navigator's history; with neither the exit
     * confirmation is shown.
     */
    @Override
    public void onBackPressed() {
        BaseFragment fragment = BaseApplication.getInstance().getActivityManager().getCurrentFragment();
        if (fragment != null && fragment.onBackPress()) {
            return;
        }
        if (BaseApplication.getInstance().getActivityManager().goBack()) {
            return;
        }
        showExitConfirm();
    }

    /**
     * Connects MQTT with the ids the page stored at INIT; the session token is the password.
     */
    public void connect() {
        if (mqService == null) {
            DebugLog.warn(TAG, "MQService not bound, connect dropped.");
            return;
        }
        try {
            FileManager fileManager = BaseApplication.getInstance().getFileManager();
            String clientId = fileManager.readPersistenceData("CLIENT_ID");
            String uid = fileManager.readPersistenceData("UID");
            String token = fileManager.readPersistenceData("TOKEN");
            String appVersion = fileManager.readPersistenceData("APP_VERSION");
            mqService.connect(clientId, uid, token != null ? token : "", appVersion);
        } catch (Exception e) {
            DebugLog.errorWithCause(TAG, e, "MQTT connect error: " + e.getMessage());
        }
    }

    public void disconnect() {
        if (mqService != null) {
            mqService.disconnect();
        }
    }

    public void publish(String topic, String message, Integer qos) {
        if (mqService == null) {
            DebugLog.warn(TAG, "MQService not bound, message dropped: ", message);
            return;
        }
        mqService.publishCommand(topic, message, qos);
    }

    public void sendRequestTemplate(String topic, RequestTemplateHB request, Integer qos) {
        if (mqService == null) {
            DebugLog.warn(TAG, "MQService not bound, request dropped.");
            return;
        }
        mqService.publishTemplate(topic, request, qos);
    }

    public void sendPacket(String topic, RequestBasePacket packet, Integer qos) {
        if (mqService == null) {
            DebugLog.warn(TAG, "MQService not bound, packet dropped.");
            return;
        }
        mqService.publishPacket(topic, packet, qos);
    }

    /**
     * Ends the session on this side (MQTT dropped, login data cleared) and opens the native login
     * screen, after the navigation that asked for it has finished. A non-blank reason is shown.
     */
    public void logout(final String reason, final boolean tokenExpired) {
        disconnect();
        BaseApplication.getInstance().getModule(LoginManager.class).clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                data.putBoolean("LOGIN_KEY_TOKEN_EXPIRED", tokenExpired);
                BaseApplication.getInstance().getActivityManager().openView("Login", data);
                if (reason != null && !TextUtils.isEmpty(reason.trim())) {
                    showMessage(getString(R.string.sys_msg), reason);
                }
            }
        });
    }
}
