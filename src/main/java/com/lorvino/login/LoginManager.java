/*
 * Holds the logged-in user's session and drives login and logout for the web page. Password and
 * bound-user logins arrive from JavaScript through dispatchJs and are passed to
 * AjaxServiceManager. The server reply comes back to handleLoginResponse, which caches it on disk
 * and feeds applyLoginResponse, the one place that fills the session fields from a LoginPaket;
 * restoreSession and loginFromJson reuse that path from cached data or a page-supplied body. clear
 * wipes the fields and the TradingReportManager data, while logout only raises an event and sets
 * loggingOut, which applyLoginResponse resets. Results go out as Event_Login or Event_Logout on
 * this manager's event bus.
 */
package com.lorvino.login;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import app.core.MasterApplication;
import com.lorvino.ajax.manager.AjaxServiceManager;
import com.lorvino.common.CacheKey;
import com.lorvino.common.DealReportBadgeKey;
import com.lorvino.common.bus.BaseEventBus;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.event.Event_Logout;
import com.lorvino.event.ajax.Event_BindBiometric;
import com.lorvino.event.ajax.Event_Login;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.pkt.Signature;
import com.lorvino.pkt.ajax.AjaxBasePacket;
import com.lorvino.pkt.ajax.LoginPaket;
import com.lorvino.pkt.js.JsBasePacket;
import com.lorvino.pkt.js.JsLoginForBoundUserPacker;
import com.lorvino.pkt.js.JsLoginPacker;
import com.lorvino.pkt.js.JsLogoutPacker;
import com.lorvino.pkt.js.LoginCallback;
import com.lorvino.pkt.mqtt.response.ServiceResponseData;
import com.lorvino.util.FileManager;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager extends BaseEventBus {
    private String accounts;
    private String channelId;
    private String clientId;
    private String account;
    private String code;
    private String date;
    private String idno;
    /**
     * Set only by logout; getLogoutReason substitutes a single space while it is still null.
     */
    private String logoutReason;
    private String remoteIP;
    private String rawData;
    private String token;
    private String userIndex;
    private String quoteFutType;
    private LinkedHashMap<String, String> accountConditions;
    /**
     * True from logout until the next applyLoginResponse; clear does not reset it.
     */
    private boolean loggingOut = false;

    public enum RememberType {
        ALL, IDONLY, NONE,
    }

    private RememberType rememberType = RememberType.NONE;

    public enum LoginEvent {
        LOGIN_OK,
        LOGIN_FAIL,
        LOGIN_ING,
        LOGIN_NOT,
    }

    public LoginManager() {
    }

    /**
     * Reads the last badge read time stored under a key built from the AES-encrypted idno. No
     * idno, no stored value, or any read or parse error all give 0.
     */
    private long readBadgeTime() {
        if (!TextUtils.isEmpty(idno)) {
            FileManager fileManager = BaseApplication.getInstance().getFileManager();
            try {
                String test = fileManager.encryptAES(idno);
                String timeTemp = fileManager.readPersistenceData(DealReportBadgeKey.DEAL_REPORT_BADGE_HAVE_READ_TIME_BY_USER.keyFor(test));
                if (timeTemp != null) {
                    return Long.parseLong(timeTemp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    private String getUserIndex() {
        return userIndex;
    }

    /**
     * Always starts from clear(), so fields missing from the reply stay null, and account, which
     * only setSession sets, is lost. A null packet or response leaves the session empty and resets
     * loggingOut. An exception while reading the body, such as from a null body or profile, is
     * caught and clears again. The remember text must match an enum name exactly; otherwise NONE
     * is used.
     */
    private void applyLoginResponse(AjaxBasePacket<LoginPaket, Object> p, String idno, String remember) {
        clear();
        try {
            if (p == null || p.serviceResponse == null) {
                loggingOut = false;
                return;
            }

            this.rememberType = RememberType.NONE;
            for (RememberType t : RememberType.values()) {
                if (t.name().equals(remember)) {
                    rememberType = t;
                    break;
                }
            }

            rawData = p.m_RawData;
            this.idno = idno;
            this.userIndex = p.serviceResponse.body.userProfile.index;
            this.remoteIP = p.serviceResponse.remoteIP;
            this.token = p.serviceResponse.body.token;
            String userType = p.serviceResponse.body.userType;
            this.channelId = p.serviceResponse.body.channelId;
            this.clientId = p.serviceResponse.body.clientID;
            String loginTime = p.serviceResponse.body.loginTime;
            String validDate = p.serviceResponse.body.expireDate;
            String validTime = p.serviceResponse.body.expireTime;
            this.code = p.serviceResponse.body.cod;
            this.date = p.serviceResponse.body.date;
            this.accounts = p.serviceResponse.body.accounts;
            this.accountConditions = p.serviceResponse.body.actnoConds;
            this.quoteFutType = p.serviceResponse.body.quoteFutType;
            // Runs after idno is set, since readBadgeTime builds its key from it, and must follow
            // clear(), which calls clearAll on this same manager.
            BaseApplication.getInstance().getModule(TradingReportManager.class).setSyncTime(readBadgeTime());
            BaseApplication.getInstance().getModule(TradingReportManager.class).setAccounts(accounts);
            loggingOut = false;
        } catch (Exception e) {
            e.printStackTrace();
            clear();
        }
    }

    // 由javascript發起logout請求. 登入也是這個類別處理但由js發起
    public void logoutJs(JsLogoutPacker object, CallbackContext callback) {
        // The server logout is started with the page's callback, and the local session is cleared
        // at once without waiting for its result.
        BaseApplication bApp = BaseApplication.getInstance();
        AjaxServiceManager ms = bApp.getModule(AjaxServiceManager.class);
        ms.logout(callback);
        clear();
    }

    /**
     * The callback is not used; only LOGIN_OK is posted.
     */
    public void onLoginOk(LoginCallback loginCb) {
        getEventBus().post(new Event_Login(LoginEvent.LOGIN_OK, ""));
    }

    public void onLoginFail(String message) {
        // An empty or null server message is replaced with the default contact-support text.
        if (TextUtils.isEmpty(message)) message = "請洽客服人員";
        getEventBus().post(new Event_Login(LoginEvent.LOGIN_FAIL, message));
    }

    public void handleLoginResponse(AjaxBasePacket<LoginPaket, Object> p, String idno, String password, String remember) {
        if (p != null) {
            if (p.serviceResponse != null) {
                // Only the code 00-000 counts as success. Any other code posts LOGIN_FAIL with the
                // server's message, and a null packet or response posts LOGIN_FAIL with the
                // default text.
                if ("00-000".equals(p.serviceResponse.code)) {
                    TextUtils.isEmpty(p.serviceResponse.msg);
                    try {
                        FileManager fileManager = BaseApplication.getInstance().getFileManager();
                        // The uid, remote IP, raw reply and remember choice are written to
                        // persistent storage so restoreSession can rebuild the session later.
                        // These writes happen before the in-memory state is applied.
                        fileManager.writePersistenceData(CacheKey.CACHE_USER_INFO_UID.getKey(), idno);
                        fileManager.writePersistenceData(CacheKey.CACHE_USER_IP.getKey(), p.serviceResponse.remoteIP);
                        fileManager.writePersistenceData(CacheKey.CACHE_USER_INFO.getKey(), p.m_RawData);
                        RememberType r = RememberType.NONE;
                        try {
                            for (RememberType t : RememberType.values()) {
                                if (t.name().equals(remember)) {
                                    r = t;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        fileManager.writePersistenceData(CacheKey.CHECK_REMEMBER_TYPE.getKey(), r.name());
                        applyLoginResponse(p, idno, remember);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Success posts LOGIN_ING, not LOGIN_OK, even when caching or applying threw
                    // inside the try.
                    getEventBus().post(new Event_Login(LoginEvent.LOGIN_ING, "登入中..."));
                    return;
                } else {
                    onLoginFail(p.serviceResponse.msg);
                    return;
                }
            }
        }
        onLoginFail("");
    }

    /**
     * Sends the cached raw reply, with uid and remember added, to the page as a Login action. If
     * the JSON cannot be built, LOGIN_FAIL is posted with the default text instead.
     */
    public void sendLoginToWeb() {
        JSONObject aesLogin = null;
        try {
            aesLogin = new JSONObject(getRawData());
            aesLogin.put("uid", getIdno());
            aesLogin.put("remember", getRememberType().name());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (aesLogin != null) {
            MasterApplication ma = (MasterApplication) BaseApplication.getInstance();
            ma.getEventHandler().sendWithParams(JsMessageHandler.JsAction.Login, aesLogin);
        } else {
            onLoginFail("");
        }
    }

    //記錄某人某時間該restTime下已讀成交回報
    public void saveBadgeReadTime(long restTime) {
        // Stores the read time under the same encrypted-idno key that readBadgeTime reads; nothing
        // is stored when no user is set.
        if (!TextUtils.isEmpty(idno)) {
            FileManager fileManager = BaseApplication.getInstance().getFileManager();
            try {
                String test = fileManager.encryptAES(idno);
                fileManager.writePersistenceData(DealReportBadgeKey.DEAL_REPORT_BADGE_HAVE_READ_TIME_BY_USER.keyFor(test), String.valueOf(restTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs idno, token, accounts and code all non-empty; a session missing any of these, as after
     * clear, reads as logged out.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(idno) && !TextUtils.isEmpty(token)
                && !TextUtils.isEmpty(accounts) && !TextUtils.isEmpty(code);
    }

    public boolean hasAccountCondition(String key) {
        // Only the exact value Y counts; a missing key or a null map gives false.
        return accountConditions != null && "Y".equals(accountConditions.get(key));
    }

    public void clear() {
        this.idno = null;
        this.userIndex = null;
        this.remoteIP = null;
        this.token = null;
        this.channelId = null;
        this.clientId = null;
        this.account = null;
        this.code = null;
        this.date = null;
        this.rawData = null;
        this.accounts = null;
        this.accountConditions = null;
        this.quoteFutType = null;
        rememberType = RememberType.NONE;
        // Also clears TradingReportManager, so every login path that goes through
        // applyLoginResponse wipes the trade reports first.
        BaseApplication.getInstance().getModule(TradingReportManager.class).clearAll();
    }

    public String getCode() {
        return this.code;
    }

    public String getChannelId() {
        return this.channelId;
    }

    public String getDate() {
        return this.date;
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getAccount() {
        return this.account;
    }

    public String getQuoteFutType() {
        return this.quoteFutType;
    }

    public String getLogoutReason() {
        // The fallback is stored, so later calls also get the single space until logout sets a
        // reason.
        if (logoutReason == null) logoutReason = " ";
        return logoutReason;
    }

    public RememberType getRememberType() {
        return rememberType;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    /**
     * Falls back to "Index" when the login reply carried no profile index.
     */
    public String getHomePage() {
        if (!TextUtils.isEmpty(getUserIndex())) {
            return getUserIndex();
        } else {
            return "Index";
        }
    }

    public String getToken() {
        return token;
    }

    public String getIdno() {
        return idno;
    }

    public String getRawData() {
        return rawData;
    }

    // 直接登入
    public void loginFromJson(String loginData, String idno, String remoteIP) {
        try {
            // Only the body is parsed here and no remember value is passed, so the remember type
            // becomes NONE. A JsonSyntaxException skips the apply step, but the INIT signing below
            // still runs with the given idno and a millisecond sequence number.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            LoginPaket response = gson.fromJson(loginData, new TypeToken<LoginPaket>() {
            }.getType());

            AjaxBasePacket<LoginPaket, Object> p = new AjaxBasePacket<>();
            p.serviceResponse = new ServiceResponseData<>();
            p.serviceResponse.body = response;
            p.serviceResponse.remoteIP = remoteIP;
            applyLoginResponse(p, idno, null);
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
        }
        try {
            Signature signature = new Signature();
            signature.idno = idno;
            signature.seqno = String.valueOf(new Date().getTime());
            signature.tosign = "INIT";
            Gson gson = new Gson();
            String aaUserName = gson.toJson(signature, Signature.class);
            BaseApplication bApp = BaseApplication.getInstance();
            MasterApplication ma = (MasterApplication) bApp;
            // The signing result is not read here.
            ma.getTwcaCertUtil().sign(aaUserName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Session handed over by the page after its own login (FileManagerPlugin INIT); customerInfo
    // is the body of the login reply.
    public void setSession(String account, String uid, String customerInfo) {
        // getRemoteIP is read before loginFromJson clears the fields, so the previous remote IP
        // survives. account is set afterwards because the clear inside would wipe it.
        loginFromJson(customerInfo, uid, getRemoteIP());
        this.account = account;
    }

    // Logout pushed by the server (ST): the reason is kept for LoginGuard and the page is told.
    public void forceLogout(String logoutMsg) {
        // The reason is stored and Event_Logout posted first, then the page receives
        // ML_ForceLogout with the same message; session fields are not cleared here.
        logout(logoutMsg);
        try {
            JSONObject msg = new JSONObject();
            msg.put("msg", logoutMsg);
            ((MasterApplication) BaseApplication.getInstance()).getEventHandler().sendWithParams(JsMessageHandler.JsAction.ML_ForceLogout, msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isLoggingOut() {
        return loggingOut;
    }

    /**
     * Delegates straight to AjaxServiceManager.login; no session state is changed here.
     */
    public void forwardRegistration(String idno, String password, String tokenId) {
        BaseApplication bApp = BaseApplication.getInstance();
        AjaxServiceManager ms = bApp.getModule(AjaxServiceManager.class);
        ms.login(idno, password, tokenId);
    }

    /**
     * Only the first reason is used; calling with none records an empty string.
     */
    public void logout(String... reason) {
        loggingOut = true;
        String msg = "";
        if (reason != null && reason.length > 0) {
            msg = reason[0];
        }
        logoutReason = msg;
        getEventBus().post(new Event_Logout(msg));
    }

    public void restoreSession() {
        try {
            BaseApplication binstance = BaseApplication.getInstance();
            FileManager fileManager = binstance.getFileManager();
            String oldUid = fileManager.readPersistenceData(CacheKey.CACHE_USER_INFO_UID.getKey());
            String oldResponsePacket = fileManager.readPersistenceData(CacheKey.CACHE_USER_INFO.getKey());
            String oldRemember = fileManager.readPersistenceData(CacheKey.CHECK_REMEMBER_TYPE.getKey());

            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            AjaxBasePacket<LoginPaket, Object> p;
            // The cached text is the full reply packet, and m_RawData is set back to it so
            // sendLoginToWeb can forward the same JSON. With no cached reply nothing changes.
            if (!TextUtils.isEmpty(oldResponsePacket)) {
                try {
                    p = gson.fromJson(oldResponsePacket, new TypeToken<AjaxBasePacket<LoginPaket, Object>>() {
                    }.getType());
                    if (p != null) {
                        p.m_RawData = oldResponsePacket;
                        applyLoginResponse(p, oldUid, oldRemember);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bindBiometric(String code, String desc) {
        getEventBus().post(new Event_BindBiometric(code, desc));
    }

    public void dispatchJs(JsBasePacket packer, CallbackContext callback) {
        TradeDispatcher.JsAction act = packer.getJsAction();
        // Any other action is ignored and the callback is not answered here.
        switch (act) {
            case LOGIN:
                loginJs((JsLoginPacker) packer, callback);
                break;
            case LOGOUT:
                logoutJs((JsLogoutPacker) packer, callback);
                break;
            case LOGIN_FOR_BOUND_USER:
                loginBoundUser((JsLoginForBoundUserPacker) packer, callback);
                break;
        }
    }

    // 指紋登入
    public void loginBoundUser(JsLoginForBoundUserPacker object, CallbackContext callback) {
        Gson gson = new Gson();
        // The bound-user map is keyed by the AES-encrypted uid and gives the idno bound on this
        // device; a uid with no entry gets an error callback.
        HashMap<String, String> ids = gson.fromJson(object.jsonString, new TypeToken<HashMap<String, String>>() {
        }.getType());
        // 本機生物認證登入之已綁定的使用者
        FileManager fileManager = BaseApplication.getInstance().getFileManager();
        try {
            String encrypt = fileManager.encryptAES(object.uid);
            String idnoInBinding = ids.get(encrypt);
            if (idnoInBinding != null) {
                StringBuilder obj = new StringBuilder();
                obj.append("idno=").append(object.uid).append(",");
                obj.append("device_uuid=").append(object.device_uuid).append(",");
                obj.append("device_os=").append(object.device_os).append(",");
                obj.append("appVersion=").append(object.appVersion).append(",");
                obj.append("source=").append(object.source).append(",");
                obj.append("time=").append(System.currentTimeMillis()).append(",");
                // The text to sign is comma-separated key=value pairs with the current time in
                // milliseconds; a missing push token becomes empty.
                obj.append("push_token=").append(TextUtils.isEmpty(object.push_token) ? "" : object.push_token);
                String toSign = obj.toString();
                // The sign request carries method P7 and a fresh millisecond seqno alongside that
                // text.
                Map<String, String> data = new HashMap<>();
                data.put("idno", object.uid);
                data.put("seqno", String.valueOf(new Date().getTime()));
                data.put("tosign", toSign);
                data.put("method", "P7");
                gson = new Gson();
                MasterApplication ma = (MasterApplication) BaseApplication.getInstance();
                JSONObject signResult = ma.getTwcaCertUtil().sign(gson.toJson(data));
                String code = "";
                // If the sign result has no code, code stays empty and the failure branch below
                // posts Event_BindBiometric.
                try {
                    code = signResult.getString("code");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // On 0000 the signed data and bound idno go to the server at the page's URL. Any
                // other code is reported through Event_BindBiometric with the result's
                // description.
                if (code.equals("0000")) {
                    try {
                        AjaxServiceManager m = BaseApplication.getInstance().getModule(AjaxServiceManager.class);
                        m.setBaseUrl(object.serverUrl);
                        m.loginForBoundUser(signResult.getString("signed"), idnoInBinding, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        bindBiometric(code, signResult.getString("desc"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // The error text comes from the app's string resources.
                callback.error(BaseApplication.getInstance().getResources().getString(R.string.biometric_bound_other_user));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 密碼登入
    public void loginJs(JsLoginPacker object, CallbackContext callback) {
        // The base URL is set before loginFull so the request goes to the server the page names.
        BaseApplication binstance = BaseApplication.getInstance();
        AjaxServiceManager m = binstance.getModule(AjaxServiceManager.class);
        m.setBaseUrl(object.serverUrl);
        // Guards against the page sending the literal text "null" as well as a real null.
        String pushToken = object.push_token == null || "null".equals(object.push_token)
                ? "" : object.push_token; // 防止初始值為null字串的狀況
        m.loginFull(object.appVersion, object.source, object.device_os, object.device_uuid,
                pushToken, object.uid, object.pass, object.memPass,
                callback);
    }

}
