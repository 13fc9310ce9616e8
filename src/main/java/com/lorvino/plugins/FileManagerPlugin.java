/*
 * Gives the JavaScript layer read, write, remove and reset access to four local stores kept by
 * FileManager: persistence, a private rotate store, a common rotate store and temporary data.
 * execute finds the handler that pluginInitialize registered under the action name and runs it on
 * Cordova's thread pool; each handler takes its arguments by position, calls FileManager and
 * answers through CallbackHelper, sending the exception message as a string result on failure.
 * INIT sets the application's directories and session and creates the private rotate store. The
 * R_PASS entry is kept Base64-encoded, and two loaders turn _@@_-separated rotate text into JSON
 * arrays.
 */
package com.lorvino.plugins;

import android.text.TextUtils;
import android.util.Base64;

import app.core.MasterApplication;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.js.JsQuoteUpdatePacket;
import com.lorvino.util.DebugLog;
import com.lorvino.util.FileManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 实现js层本地文件访问操作
 */
public class FileManagerPlugin extends CordovaPlugin {
    /**
     * Taken once from the application in the constructor and shared by every handler.
     */
    private final FileManager fileManager;
    /**
     * Eight-digit year, month, day pattern, used only by INIT as the fallback login date.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Runs when Cordova creates the plugin, so the application instance and its FileManager must
     * already exist; handlers are registered later, in pluginInitialize.
     */
    public FileManagerPlugin() {
        DebugLog.info("FileManagerPlugin", "FileManagerPlugin created!");
        fileManager = BaseApplication.getInstance().getFileManager();
        DebugLog.info("FileManagerPlugin", "FileManager get from MPortalResources!");
    }

    private JSONArray readSortedRotateJson(String key) throws Exception {
        String content = fileManager.readPrivateRotateData(key);
        String[] results = content != null ? content.split("_@@_") : null;
        StringBuilder jsonBuilder = new StringBuilder("[");
        if (results != null && results.length != 0) {
            org.apache.commons.lang3.ArrayUtils.reverse(results);
            for (String item : results) {
                jsonBuilder.append(item).append(",");
            }
            // Drops the comma left after the last piece; reached only when at least one piece was
            // appended.
            jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        } else {
            // org.json accepts this single-quoted form.
            jsonBuilder.append("{'msg':'NO DATA!'}");
        }
        jsonBuilder.append("]");
        DebugLog.info("FileManagerPlugin", "JSON String: ", jsonBuilder.toString());
        // A piece that is not valid JSON makes this throw, and the calling handler turns that into
        // an error string.
        return new JSONArray(jsonBuilder.toString());
    }

    private JSONArray readRotateDataList(String key) throws Exception {
        String content = fileManager.readPrivateRotateData(key);
        String[] results = content != null ? content.split("_@@_") : null;
        StringBuilder jsonBuilder = new StringBuilder("[");
        if (results != null && results.length != 0) {
            for (String item : results) {
                jsonBuilder.append("'").append(item).append("',");
            }
            jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        } else {
            jsonBuilder.append("{'msg':'NO DATA!'}");
        }
        jsonBuilder.append("]");
        DebugLog.info("FileManagerPlugin", "JSON String: ", jsonBuilder.toString());
        return new JSONArray(jsonBuilder.toString());
    }

    /**
     * Action name to handler, filled by pluginInitialize; lookup is case-sensitive, so names such
     * as INIT and loadData must be sent exactly as written.
     */
    Map<String, PluginAction> handlers = new HashMap<String, PluginAction>();

    @Override
    public boolean execute(String action, final JSONArray array, final CallbackContext callbackContext) throws JSONException {
        DebugLog.info("FileManagerPlugin", "action: ", action + "=======" + array);
        final PluginAction pluginAction = handlers.get(action);
        if (pluginAction != null) {
            // The handler runs off the calling thread; true is returned once it is queued and the
            // answer comes later through the callback.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        pluginAction.invoke(array, callbackContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                    }
                }
            });
            return true;
        }

        // An unknown action is answered with this warning as a string result and reported to
        // Cordova with false.
        String message = "UNKNOW action:" + action + " for CachePlugin.";
        DebugLog.warn("FileManagerPlugin", message);
        CallbackHelper.sendStringResult(cordova, callbackContext, message);
        return false;
    }

    @Override
    protected void pluginInitialize() {
        handlers.put("INIT", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                // Arguments by position: uid, account, temporary dir, app version, cache dir,
                // customer info; a missing one throws before any setting is changed.
                String uid = array.getString(0);
                String account = array.getString(1);
                String tmpdir = array.getString(2);
                String appver = array.getString(3);
                String cacheDir = array.getString(4);
                String customerInfo = array.getString(5);

                ((MasterApplication) BaseApplication.getInstance()).setCacheDir(cacheDir);
                ((MasterApplication) BaseApplication.getInstance()).setDataDir(appver);
                ((MasterApplication) BaseApplication.getInstance()).setTempDir(tmpdir);
                ((MasterApplication) BaseApplication.getInstance()).getSessionManager2().setSession(account, uid, customerInfo);

                // Client id, date and token are read from the session manager after setSession is
                // called, and are persisted below.
                String clientID = ((MasterApplication) BaseApplication.getInstance()).getSessionManager2().getClientId();
                String loginDate = ((MasterApplication) BaseApplication.getInstance()).getSessionManager2().getDate();
                String token = ((MasterApplication) BaseApplication.getInstance()).getSessionManager2().getToken();

                // A null, empty or literal undefined login date, compared ignoring case, is
                // replaced by today in yyyyMMdd form, so createPrivateSP always gets a date
                // string.
                if (org.apache.commons.lang3.StringUtils.isEmpty(loginDate) || "undefined".equalsIgnoreCase(loginDate)) {
                    loginDate = dateFormat.format(new Date());
                }
                // Writes run in order; if one throws, the later writes and createPrivateSP are
                // skipped and no success is sent, while the application settings made above stay
                // in place. The cache dir argument is the value stored under SERVER_URL.
                try {
                    fileManager.writePersistenceData("UID", uid);
                    fileManager.writePersistenceData("CLIENT_ID", clientID);
                    fileManager.writePersistenceData("TOKEN", token);
                    fileManager.writePersistenceData("APP_VERSION", appver);
                    fileManager.writePersistenceData("SERVER_URL", cacheDir);
                    fileManager.createPrivateSP(loginDate, uid); // 创建各自的私有轮询存储区
                    CallbackHelper.sendSuccess(cordova, callbackContext);
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = LOGIN, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        handlers.put("READ_PERSISTENCE", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    String key = array.getString(0);
                    // R_PASS is kept under the Base64 form of its key with a Base64 value. A value
                    // still held under the plain key is moved to the encoded key, and the new
                    // entry is written before the old one is removed, so a failure in between
                    // leaves the value readable; the plain value is returned as it was stored.
                    if ("R_PASS".equals(key)) {
                        String result = fileManager.readPersistenceData(key);
                        if (!TextUtils.isEmpty(result)) { // 如果旧的还有值, 就覆盖到新的, 并且清掉旧的
                            fileManager.writePersistenceData(Base64.encodeToString(key.getBytes("UTF-8"), Base64.NO_WRAP), Base64.encodeToString(result.getBytes("UTF-8"), Base64.NO_WRAP)); // 写入新的值
                            fileManager.removePersistenceValueByKey(key); // 移除旧的值
                            CallbackHelper.sendStringResultOrEmpty(cordova, callbackContext, result);
                        } else {
                            result = fileManager.readPersistenceData(Base64.encodeToString(key.getBytes("UTF-8"), Base64.NO_WRAP)); // 从新的key中取值
                            if (!TextUtils.isEmpty(result)) {
                                // The stored value is decoded from Base64 back to text; if neither
                                // key holds anything the caller gets an empty string.
                                CallbackHelper.sendStringResultOrEmpty(cordova, callbackContext, new String(Base64.decode(result, Base64.NO_WRAP)));
                            } else {
                                CallbackHelper.sendStringResultOrEmpty(cordova, callbackContext, "");
                            }
                        }
                    } else {
                        // Other keys are read as given, and a missing value is sent as an empty
                        // string.
                        String result = fileManager.readPersistenceData(key);
                        CallbackHelper.sendStringResultOrEmpty(cordova, callbackContext, result != null ? result : "");
                    }
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = READ_PERSISTENCE, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        handlers.put("READ_ROTATE", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    String result = fileManager.readPrivateRotateData(array.getString(0));
                    CallbackHelper.sendStringResultOrEmpty(cordova, callbackContext, result);
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = READ_ROTATE, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        handlers.put("READ_COMMON", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    String key = array.getString(0);
                    // QR asks for QT and TR together: both common rotate entries are pasted raw
                    // into one object, so with QT [1] and TR {} the reply is {"QT":[1],"TR":{}}.
                    // An entry read as null shows up as the word null, which still parses.
                    if (key.equals("QR")) {

                        String qt = fileManager.readCommonRotateData("QT");
                        String tr = fileManager.readCommonRotateData("TR");
                        String json = "{\"QT\":" + qt + ",\"TR\":" + tr + "}";
                        CallbackHelper.sendStringResultOrEmpty(cordova, callbackContext, json);
                    } else {
                        String result = fileManager.readCommonRotateData(key);
                        CallbackHelper.sendStringResultOrEmpty(cordova, callbackContext, result);
                    }
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = READ_COMMON, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        handlers.put("READ_TMP", new PluginAction() {
            // Reads temporary data by the key in the first argument; a missing argument is
            // answered as an error string.
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    String result = fileManager.readTempData(array.getString(0));
                    CallbackHelper.sendStringResultOrEmpty(cordova, callbackContext, result);
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = READ_TMP, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        handlers.put("WRITE_PERSISTENCE", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    String key = array.getString(0);
                    String value = array.getString(1);
                    // R_PASS is stored with key and value both Base64-encoded without line breaks,
                    // the form READ_PERSISTENCE looks up; any other key is stored as given.
                    if ("R_PASS".equals(key)) {
                        fileManager.writePersistenceData(Base64.encodeToString(key.getBytes("UTF-8"), Base64.NO_WRAP), Base64.encodeToString(value.getBytes("UTF-8"), Base64.NO_WRAP));
                    } else {
                        fileManager.writePersistenceData(key, value);
                    }

                    CallbackHelper.sendSuccess(cordova, callbackContext);
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = WRITE_PERSISTENCE, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        handlers.put("WRITE_ROTATE", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    // Three positional string arguments are passed to FileManager in order; a
                    // missing one throws and is answered as an error string.
                    fileManager.writePrivateRotateData(array.getString(0), array.getString(1), array.getString(2));
                    CallbackHelper.sendSuccess(cordova, callbackContext);
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = WRITE_ROTATE, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        handlers.put("WRITE_COMMON", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    // Same argument shape as WRITE_ROTATE, but written to the common rotate store
                    // that READ_COMMON reads.
                    fileManager.writeCommonRotateData(array.getString(0), array.getString(1), array.getString(2));
                    CallbackHelper.sendSuccess(cordova, callbackContext);
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = WRITE_COMMON, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        handlers.put("WRITE_TMP", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    // Key and value, in that order.
                    fileManager.writeTempData(array.getString(0), array.getString(1));
                    CallbackHelper.sendSuccess(cordova, callbackContext);
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = WRITE_TMP, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        handlers.put("REMOVE_PERSISTENCE", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    // The key is removed as given, so passing R_PASS removes only a plain-key
                    // entry, not the Base64-keyed one that WRITE_PERSISTENCE creates.
                    fileManager.removePersistenceValueByKey(array.getString(0));
                    CallbackHelper.sendSuccess(cordova, callbackContext);
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = REMOVE_PERSISTENCE, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        handlers.put("REMOVE_ROTATE", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    fileManager.removePrivateRotateValueByKey(array.getString(0));
                    CallbackHelper.sendSuccess(cordova, callbackContext);
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = REMOVE_ROTATE, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        handlers.put("REMOVE_COMMON", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    fileManager.removeCommonRotateValueByKey(array.getString(0));
                    CallbackHelper.sendSuccess(cordova, callbackContext);
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = REMOVE_COMMON, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        handlers.put("REMOVE_TMP", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    fileManager.removeTempValueByKey(array.getString(0));
                    CallbackHelper.sendSuccess(cordova, callbackContext);
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = REMOVE_TMP, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        handlers.put("RESET_PERSISTENCE", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    // Takes no arguments; the array is not read.
                    fileManager.resetPersistenceFile();
                    CallbackHelper.sendSuccess(cordova, callbackContext);
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = REMOVE_PERSISTENCE, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        handlers.put("RESET_ROTATE", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    fileManager.resetPrivateRotateFile();
                    CallbackHelper.sendSuccess(cordova, callbackContext);
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = REMOVE_ROTATE, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        handlers.put("RESET_COMMON", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    fileManager.resetCommonRotateFile();
                    CallbackHelper.sendSuccess(cordova, callbackContext);
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = REMOVE_COMMON, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        handlers.put("RESET_TMP", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    fileManager.resetTempFile();
                    CallbackHelper.sendSuccess(cordova, callbackContext);
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = REMOVE_TMP, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        handlers.put("loadData", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    String key = array.getString(0);
                    // Reply is a JSON array in reversed stored order, or the NO DATA entry when
                    // nothing usable is stored.
                    JSONArray result = readSortedRotateJson(key);
                    CallbackHelper.sendJsonResult(cordova, callbackContext, result);
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = LOAD_CACHE_DATA, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        handlers.put("loadDataPipe", new PluginAction() {
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    String key = array.getString(0);
                    // Reply is a JSON array of strings in stored order, built by
                    // readRotateDataList.
                    JSONArray result = readRotateDataList(key);
                    CallbackHelper.sendJsonResult(cordova, callbackContext, result);
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = LOAD_CACHE_DATA, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        // The quote list arrives with the call itself; nothing is read from the stores.
        handlers.put("READ_MEMORY", new PluginAction() { //内存中已请求到数据
            @Override
            public void invoke(JSONArray array, CallbackContext callbackContext) throws JSONException {
                try {
                    String kind = array.getString(0);
                    if ("QT".equals(kind)) { //行情更新请求
                        // For QT the second argument must be a JSON array; it is wrapped in a
                        // JsQuoteUpdatePacket and the packet's string form is sent back, while
                        // every other kind gets an empty result.
                        JSONArray packetList = array.getJSONArray(1);
                        JsQuoteUpdatePacket packet = new JsQuoteUpdatePacket(packetList);
                        CallbackHelper.sendStringResultOrEmpty(cordova, callbackContext, packet.toString());
                    } else {
                        CallbackHelper.sendEmptyResult(cordova, callbackContext);
                    }
                } catch (Exception e) {
                    DebugLog.errorWithCause("FileManagerPlugin", e, "FileManagerPlugin action = READ_COMMON, ERROR!");
                    CallbackHelper.sendStringResult(cordova, callbackContext, e.getMessage());
                }
            }
        });

        super.pluginInitialize();
    }
}
