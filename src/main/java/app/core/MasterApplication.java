/*
 * Sets up the application: on creation it reads its own process name from /proc/<pid>/cmdline and,
 * only in the process named after the package, parses the Cordova config, registers a JS message
 * forwarder and builds the login, report, ajax, dispatcher and heartbeat managers; any other
 * process only initialises Firebase. Both paths then call onCreate on the unit registered as
 * MQTTUnit. getModule maps a requested class to one of those manager fields. The setters push
 * their normalised values into the ajax manager, so they need onCreate to have run in the main
 * process first.
 */
package app.core;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.eventbus.EventBusHolder;
import com.lorvino.common.navigation.LoginGuard;
import com.lorvino.controller.view.MLFragmentController;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.heartbeat.HeartBeatManager;
import com.lorvino.ajax.manager.AjaxServiceManager;
import com.lorvino.login.LoginManager;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.mportal.MPortal;
import com.lorvino.mqtt.MQProxy;
import com.lorvino.twca.TWCACertUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.json.JSONObject;

public class MasterApplication extends BaseApplication {

    private ConfigXmlParser configParser;
    private TradingReportManager dataStore;
    private AjaxServiceManager ajaxManager;
    private String dataDir;
    private String cacheDir;
    private String tempDir;
    private TradeDispatcher eventTracker;
    private LoginManager sessionManager2;
    private HeartBeatManager syncManager;
    private TWCACertUtil twcaCertUtil;
    private MQProxy mqProxy;
    private JsMessageHandler eventHandler;

    /**
     * Reads the TWCA_URL manifest meta-data and lets the module manager resolve it. Any exception,
     * including one thrown by getMetaData when the manifest has no meta-data bundle, gives an
     * empty string rather than null.
     */
    public String fetchTwcaUrl() {
        String twcaUrl = "";
        try {
            twcaUrl = getMetaData("TWCA_URL");
            twcaUrl = getModuleManager().resolveUrl(twcaUrl);
        } catch (Exception e) {
            e.printStackTrace();
            twcaUrl = "";
        }

        return twcaUrl;
    }

    public TWCACertUtil getTwcaCertUtil() {
        return twcaCertUtil;
    }

    /**
     * Compares against the Cordova splash screen plugin class. It depends on configParser, which
     * onCreate sets only in the main process.
     */
    public Boolean hasSplashScreenPlugin() {
        boolean showSplash = false;
        for (PluginEntry entry : configParser.getPluginEntries()) {
            if (entry.pluginClass.equals("org.apache.cordova.splashscreen.SplashScreen")) {
                showSplash = true;
                break;
            }
        }
        return showSplash;
    }

    /**
     * A null or empty argument falls back to the base application's app version. The chosen value
     * is handed to the ajax manager as its app version.
     */
    public void setDataDir(String dataDir) {
        if (TextUtils.isEmpty(dataDir)) {
            this.dataDir = BaseApplication.getInstance().getAppVersion();
        } else {
            this.dataDir = dataDir;
        }
        getAjaxManager().setAppVersion(this.dataDir);
    }

    /**
     * Adds a trailing separator when it is missing, so "cache" becomes "cache/" on Android. An
     * empty argument keeps the previous value, which may still be null, and that value is still
     * passed on as the ajax base URL.
     */
    public void setCacheDir(String cacheDir) {
        if (!TextUtils.isEmpty(cacheDir)) {
            if (!cacheDir.endsWith(File.separator)) {
                cacheDir = cacheDir + File.separator;
            }
            this.cacheDir = cacheDir;
        }
        getAjaxManager().setBaseUrl(this.cacheDir);
    }

    /**
     * A null or empty argument falls back to CommonUtils.getDeviceId2(). The result becomes the
     * ajax manager's device id.
     */
    public void setTempDir(String tempDir) {
        if (TextUtils.isEmpty(tempDir)) {
            this.tempDir = CommonUtils.getDeviceId2();
        } else {
            this.tempDir = tempDir;
        }
        getAjaxManager().setDeviceId(this.tempDir);
    }
    /**
     * Matches by exact class identity, so a subclass of a listed manager falls through to null.
     * Outside the main process every matched field is also null.
     */
    @SuppressWarnings({"unchecked"})
    @Override
    public <T extends EventBusHolder> T getModule(Class<T> klass) {
        if (klass == TradeDispatcher.class) {
            return (T) getEventTracker();
        }
        if (klass == LoginManager.class) {
            return (T) getSessionManager2();
        }
        if (klass == TradingReportManager.class) {
            return (T) getDataStore();
        }
        if (klass == HeartBeatManager.class) {
            return (T) getSyncManager();
        }
        if (klass == AjaxServiceManager.class) {
            return (T) getAjaxManager();
        }
        return null;
    }

    /**
     * Installs the fragment controller and a new login guard on every manager change; devMode is
     * not read.
     */
    @Override
    public void onManagersChanged(boolean devMode) {
        getActivityManager().setFragmentController(new MLFragmentController());
        getActivityManager().setGuard(new LoginGuard() {
            @Override
            public boolean needsLogin(String screen) {
                LoginManager sessionManager = getSessionManager2();
                // Logout runs only when a logout is pending, the screen has a menu entry and the
                // screen is not "Cordova". The guard returns false in every case, so navigation is
                // never blocked.
                if (sessionManager != null && sessionManager.isLoggingOut() && getSessionManager().getMenu(screen) != null && !"Cordova".equals(screen)) {
                    getMPortal().logout(sessionManager.getLogoutReason(), false);
                }
                return false;
            }

            @Override
            public String getLoginTarget() {
                return "Non";
            }

            @Override
            public String getDeniedTitle() {
                return " ";
            }
        });
    }

    public void onIgnoredEvent(String event, String reason) {
    }

    @Override
    public void onLoad() {
        // These session hooks use eventTracker, which is created only in the main process.
        getEventTracker().onSessionStart();
    }

    @Override
    public void onUnload() {
        getEventTracker().onSessionStop();
    }

    /**
     * Called by the native login screen once the page has confirmed the login: the order and
     * touch reports of the accounts the login has just set are requested.
     */
    public void onLoggedIn() {
        getDataStore().refreshReports();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mqProxy = getModuleManager().getUnit("MQTTUnit", MQProxy.class);
        //讀取目前程序名稱，僅主程序初始化以下元件
        String currentProcessName = null;
        try {
            // The process name is the first NUL-terminated entry of cmdline, and trim strips the
            // trailing NUL. Any failure leaves the name null, which sends control to the else
            // branch.
            File mCmdFilr = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
            BufferedReader mCmdReader = new BufferedReader(new FileReader(mCmdFilr));
            currentProcessName = mCmdReader.readLine().trim();
            mCmdReader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Secondary processes of the same package get names such as "package:suffix", so only the
        // main process takes this branch.
        if (!TextUtils.isEmpty(currentProcessName) && currentProcessName.equals(getPackageName())) {
            com.worklight.a.e.a_2.e(this);
            eventHandler = new JsMessageHandler();
            // Each type and payload pair delivered to this callback is forwarded to the
            // JsMessageHandler created just above.
            com.worklight.a.e.a_2.g().c(new com.worklight.a.e.b_2() {
                @Override
                public void a(String type, JSONObject payload) {
                    eventHandler.dispatch(type, payload);
                }
            });
            com.worklight.common.a_2.f0(this);
            com.worklight.common.b_2.c(this);
            com.worklight.common.b_2.b(com.worklight.common.b_2.b_3.NETWORK);
            com.worklight.common.b_2.b(com.worklight.common.b_2.b_3.LIFECYCLE);

            // Every manager is assigned before any is initialised, so init, restoreSession and the
            // heartbeat start below all run with every field already set.
            configParser = new ConfigXmlParser();
            configParser.parse(this);
            sessionManager2 = new LoginManager();
            dataStore = new TradingReportManager();
            ajaxManager = new AjaxServiceManager();
            eventTracker = new TradeDispatcher();
            syncManager = new HeartBeatManager();
            twcaCertUtil = getModuleManager().getUnit("TWCAUnit", TWCACertUtil.class);

            getAjaxManager().init();
            twcaCertUtil.onCreate();
            sessionManager2.restoreSession();
            syncManager.startHeartBeatTask();
        } else {
            FirebaseApp.initializeApp(this);//初始化 google service
        }

        // Runs in every process, after whichever branch was taken.
        mqProxy.onCreate();
    }

    public AjaxServiceManager getAjaxManager() {
        return ajaxManager;
    }

    public String getDataDirName() {
        return dataDir;
    }

    public HeartBeatManager getSyncManager() {
        return syncManager;
    }

    public TradeDispatcher getEventTracker() {
        return eventTracker;
    }

    public LoginManager getSessionManager2() {
        return sessionManager2;
    }

    /**
     * Casts the current activity, so it throws ClassCastException when the activity in front is
     * not an MPortal.
     */
    public MPortal getMPortal() {
        return (MPortal) getCurrentActivity();
    }



    public MQProxy getMqProxy() {
        return mqProxy;
    }

    /**
     * Returns null when the tag is absent or the package lookup fails. A manifest with no
     * meta-data leaves info.metaData null, so the lookup throws out of this method. A non-string
     * value fails the cast the same way.
     */
    public String getMetaData(String tag) {
        String value = null;

        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            value = (String) info.metaData.get(tag);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }

    public JsMessageHandler getEventHandler() {
        return eventHandler;
    }

    public TradingReportManager getDataStore() {
        return dataStore;
    }
}
