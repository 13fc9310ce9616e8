/*
 * Gives the app certificate signing and certificate application by wrapping TwcaClient and
 * CertClient. One TwcaClient is cached per ID number, and loadCert fills it with keys on demand,
 * asking CertClient for the stored keySet and keyPwd when the client has no payload yet. sign and
 * startCAOperation both go through loadCert. During applyCert, CertClient calls SignListener to
 * sign data and KeyLoadCallback to load newly issued keys into the same cached client. Results for
 * JavaScript are JSON objects with code "0000" on success and "9999" for failures that have no
 * client code. Key-loading failures appear as alert dialogs on the current activity.
 */
package com.lorvino.twca;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ContextThemeWrapper;

import com.lorvino.mportal.BaseApplication;
import com.lorvino.util.DebugLog;
import com.lorvino.util.manager.UnitManager;
import com.welnotix.cert.CertClient;
import com.welnotix.cert.ResultHandler;
import com.welnotix.cert.SignerCallback;
import com.welnotix.cert.StatusCallback;
import com.welnotix.cert2.TwcaClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Name: TWCACertUtil提供憑證服務快速存取介面
 */
public class TWCACertUtil extends UnitManager {

    private static final String TAG = TWCACertUtil.class.getName();
    /**
     * Code used whenever a failure has no numeric code from the client, including every caught
     * exception in sign.
     */
    private final String UNKNOWERRCODE = "9999";
    /**
     * Maps a client error number to its message text; it is filled on the first lookup.
     */
    private final HashMap<Integer, String> m_CertErrCodeInfoMap = new HashMap<Integer, String>();
    /**
     * Holds one client per ID number and is shared by the plugin's pool threads and the applyCert
     * thread. clear() leaves its entries in place.
     */
    private ConcurrentHashMap<String, TwcaClient> m_CertMap = new ConcurrentHashMap<String, TwcaClient>();

    public TWCACertUtil() {
    }

    /**
     * 將證書實例取出，是使用記憶體資源駐留的方式進行
     */
    private TwcaClient getCert(String idno) {
        TwcaClient tcLocal = null;
        //沒有證書id時不快取，每次建立新的實例
        if (TextUtils.isEmpty(idno)) {
            // Clients for an empty ID are not cached, so keys loaded into one are gone on the next
            // call.
            tcLocal = new TwcaClient();
        } else {
            tcLocal = m_CertMap.get(idno);
            if (tcLocal == null) {
                tcLocal = new TwcaClient();
                // putIfAbsent settles races: if threads A and B both miss and A stores first, B
                // gets A's instance back and drops its own, so both use one client.
                TwcaClient tcRet = m_CertMap.putIfAbsent(idno, tcLocal);
                if (tcRet != null) {
                    tcLocal = tcRet;
                }
            }
        }
        return tcLocal;
    }


    private String getCertErrMsgByErrCode(int errCode) {
        // The table is filled only while it is empty, so later calls just look up the code.
        if (m_CertErrCodeInfoMap.size() == 0) {
            m_CertErrCodeInfoMap.put(32769, "產生金鑰失敗");
            m_CertErrCodeInfoMap.put(32770, "產生CSR失敗");
            m_CertErrCodeInfoMap.put(32771, "載入金鑰檔失敗");
            m_CertErrCodeInfoMap.put(32772, "簽章失敗");
            m_CertErrCodeInfoMap.put(32773, "沒有簽章資料");
            m_CertErrCodeInfoMap.put(32774, "匯入憑證失敗");
            m_CertErrCodeInfoMap.put(32775, "沒有憑證資訊");
            m_CertErrCodeInfoMap.put(32776, "沒有宣告記憶體");
            m_CertErrCodeInfoMap.put(36865, "沒把twcajni.so放至assets");
            m_CertErrCodeInfoMap.put(36866, "其他錯誤");
            m_CertErrCodeInfoMap.put(36867, "寫入Jni檔失敗");
            m_CertErrCodeInfoMap.put(36868, "載入Jni檔失敗");
            m_CertErrCodeInfoMap.put(36869, "Jni檔沒找到");
        }

        String rtnMsg = m_CertErrCodeInfoMap.get(errCode);
        // 沒有對應訊息時以錯誤碼字串回傳
        if (rtnMsg == null) {
            // A code with no entry comes back as its decimal text, so 12345 gives "12345".
            rtnMsg = Integer.toString(errCode);
        }
        return rtnMsg;
    }


    /**
     * @param tosign 含 tosign、seqno、method、idno 的 JSON 字串
     * @return 要回應到網頁等地方資料填入
     */
    public synchronized JSONObject sign(String tosign) {
        String errMsg = "";
        String seqno = "";
        JSONObject ret = null;
        try {
            String sign_signed = "";
            String sign_base64 = "";
            String method = "";
            String idno = "";
            // Keys are read in the order tosign, seqno, method, idno. If method is missing, the
            // error reply still carries seqno; if tosign is missing, seqno is still "".
            JSONObject tosignJson = new JSONObject(tosign);
            tosign = tosignJson.getString("tosign");
            seqno = tosignJson.getString("seqno");
            method = tosignJson.getString("method");
            idno = tosignJson.getString("idno");
            // 加上 method 以便實作判別簽章方式
            TwcaClient tcLocal = loadCert(idno);
            // "P7" selects encryptString and any other method selects decryptString. A return of 0
            // means success.
            int rtnResult = "P7".equals(method) ? tcLocal.encryptString(tosign) : tcLocal.decryptString(tosign);
            if (rtnResult != 0) {
                errMsg = getCertErrMsgByErrCode(rtnResult);
                // A failed call returns the number as the code with its mapped text, so 32772
                // gives code "32772" with the signing-failure message.
                return signErrCallback(seqno, String.valueOf(rtnResult), "簽章失敗：" + errMsg);
            }
            sign_signed = tcLocal.getResult();
            // The base64 field is the original tosign text, UTF-8 encoded on one line, not the
            // signature, so "abc" gives "YWJj".
            sign_base64 = Base64.encodeToString(tosign.getBytes("UTF-8"), Base64.NO_WRAP);
            ret = new JSONObject();
            ret.put("seqno", seqno);
            ret.put("code", "0000");
            ret.put("desc", "簽章成功");
            // sn carries the client's raw payload, which loadCert has filled when keys were found.
            ret.put("sn", tcLocal.getPayloadRaw());
            ret.put("signed", sign_signed);
            ret.put("base64", sign_base64);
            ret.put("method", method);
            return ret;

        } catch (Exception e) {
            errMsg = "簽章失敗：" + e.getMessage();
            return signErrCallback(seqno, UNKNOWERRCODE, errMsg);
        } catch (Throwable e) {
            // Errors that are not Exceptions, such as a LinkageError, also become a "9999" reply
            // instead of propagating to the plugin.
            return signErrCallback(seqno, UNKNOWERRCODE, "簽章失敗：" + e.getMessage());
        }
    }


    public void startCAOperation(JSONArray args) throws JSONException {
        // The argument layout is 0 operation, 1 identity, 2 debug flag, 3 value passed on as env,
        // 4 phone number. getBoolean also accepts the strings "true" and "false".
        boolean debug = args.getBoolean(2);
        String EComNo = args.getString(3);
        String phoneNo = args.getString(4);
        startCAOperation(args.getString(0), args.getString(1), debug, EComNo, phoneNo);
    }


    private synchronized TwcaClient loadCert(String idno) {
        TwcaClient tcLocal = getCert(idno);
        // Null payloads count as empty, so a fresh client always triggers the lookup below.
        String signstringRaw = tcLocal.getPayloadRaw() == null ? "" : tcLocal.getPayloadRaw();
        String signstringPlain = tcLocal.getPayloadPlain() == null ? "" : tcLocal.getPayloadPlain();
        //憑證字串或是明碼字串為空值時，自手機端查詢憑證資訊並載入金鑰
        if (TextUtils.isEmpty(signstringRaw) || TextUtils.isEmpty(signstringPlain)) {
            try {
                Map<String, String> result = CertClient.queryCertInfo(new ContextThemeWrapper(BaseApplication.getInstance().getCurrentActivity(), R.style.Theme_AppCompat_Light_NoActionBar), idno);
                if (result != null && "0000".equals(result.get("errCode"))) {
                    try {
                        // The overload fetches the client from the cache again, and its return
                        // value replaces tcLocal. This matters for an empty ID, where every
                        // getCert creates a new instance.
                        tcLocal = loadCert(idno, result.get("keySet"), result.get("keyPwd"));
                    } catch (Exception e) {
                        DebugLog.errorWithCause(TAG, e, "GenKey loadCert key load Exception");
                        e.printStackTrace();
                        // After a key-loading failure the alert is shown, and the client is still
                        // returned without keys.
                        showAlert(R.string.tmc_error, "9999-載入金鑰失敗");
                    }
                } else if (result == null) {
                    // A missing or non-"0000" query result is only logged, with no alert.
                    DebugLog.error(TAG, UNKNOWERRCODE, " : ", "查詢憑證資訊無回應");
                } else {
                    DebugLog.error(TAG, result.get("errCode")," : ",result.get("errMsg"));
                }
            } catch (Exception e) {
                DebugLog.errorWithCause(TAG,e,"GenKey CAOperation JSONException");
                e.printStackTrace();
                showAlert(R.string.tmc_error,"9999-嘗試自手機端讀取憑證資訊失敗");
                // This gives the same result as the return below; the client may have no keys.
                return tcLocal;
            }
        }
        return tcLocal;
    }


    private synchronized TwcaClient loadCert(String idno, String jniName, String keyStorePW) {
        TwcaClient tcLocal = getCert(idno);
        // Authentication runs only when both keySet and password are present; otherwise the cached
        // client is returned unchanged.
        if (jniName != null && keyStorePW != null) {
            tcLocal.authenticate(jniName, keyStorePW, idno);
        }
        return tcLocal;
    }

    /**
     * @param caOperation 啟動業務流程代碼
     * @param identity 身分證字號
     * @param isDev 是否為開發模式
     * @param phoneNo 手機號碼
     */
    public void startCAOperation(final String caOperation, final String identity, final boolean isDev, final String env, final String phoneNo) {
        // Keys are loaded on the caller's thread first, so the payloads handed to applyCert are
        // null when no certificate exists yet.
        final TwcaClient tcLocal = loadCert(identity);
        final String benvr = env;
        // Each call creates a new cached thread pool just to run applyCert off the caller's
        // thread.
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                // Both listeners are keyed by identity, so signing and key loading during the flow
                // act on the same cached client.
                CertClient.applyCert(new ContextThemeWrapper(BaseApplication.getInstance().getCurrentActivity(), R.style.Theme_AppCompat_Light_NoActionBar),
                        benvr, isDev, phoneNo, identity, tcLocal.getPayloadRaw(),
                        tcLocal.getPayloadPlain(), caOperation, new SignListener(identity),
                        new KeyLoadCallback(identity));

            }
        });
    }

    /**
     * Builds the failure reply with the same fields as a success, minus method; sn, signed and
     * base64 are empty.
     */
    private synchronized JSONObject signErrCallback(String seqno, String errCode, String errMsg) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("seqno", seqno);
            ret.put("code", errCode);
            ret.put("desc", errMsg);
            ret.put("sn", "");
            ret.put("signed", "");
            ret.put("base64", "");
        } catch (JSONException e) {
            String errForUnKnow =  "未知的錯誤!";
            ret.put("seqno", seqno);
            ret.put("code", UNKNOWERRCODE);
            ret.put("desc", errForUnKnow);
            ret.put("sn", "");
            ret.put("signed", "");
            ret.put("base64", "");
            e.printStackTrace();
            DebugLog.errorWithCause(TAG, e,"GenKey signErrCallback JSONException");
            showAlert(R.string.tmc_alertPrompt,"簽章過程發生異常,無法回應!");
        } finally {
            // A return in finally discards any exception from the catch block, so callers always
            // get ret.
            return ret;
        }
    }

    //TODO:Move to other util class for TWCA?
    private void showAlert(final int titleResID, final String message) {
        // Callers run on background threads, so the dialog is built and shown on the UI thread.
        BaseApplication.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(BaseApplication.getInstance().getCurrentActivity(), R.style.Theme_AppCompat_Light_NoActionBar));
                // The close button has no handler of its own; AlertDialog dismisses the dialog
                // when it is tapped.
                builder.setNegativeButton(R.string.tmc_close, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Only prompt-titled alerts get the warning icon; error alerts show the title
                // alone.
                if (titleResID == R.string.tmc_alertPrompt)
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(titleResID);
                builder.setMessage(message);
                builder.setCancelable(false).create().show();
            }
        });
    }

    @Override
    protected void doOnCreate() {

    }

    /**
     * Does nothing, so the cached clients in m_CertMap stay in place.
     */
    @Override
    public void clear() {

    }

    /**
     * Class Name: SignListener 依憑證名稱載入金鑰並對資料簽章，回傳簽章結果
     */
    class SignListener implements SignerCallback {
        private String certName;

        public SignListener(String certName) {
            this.certName = certName;
        }

        @Override
        public void onSigned(String data, StatusCallback callback) {
            // errCode keeps its last assigned value: an exception before decryptString reports
            // 9999, and one after it reports the client's code.
            int errCode = Integer.parseInt(UNKNOWERRCODE);
            try {
                TwcaClient tcLocal = loadCert(certName);
                // Always uses decryptString, whatever method the web request used in sign.
                errCode = tcLocal.decryptString(data);
                if (errCode == 0) {
                    callback.onStatus(0, "OK", tcLocal.getResult());
                } else {
                    callback.onStatus(errCode, "簽章失敗!", null);
                }
            } catch (Exception e) {
                DebugLog.errorWithCause(TAG,e,"GenKey CAOperation onSign call JSONException");
                e.printStackTrace();
                callback.onStatus(errCode, "Error", null);
            }

        }
    }

    /**
     * Class Name: KeyLoadCallback 當取得金鑰註冊和載入時直接載入，有exception則顯示
     */
    class KeyLoadCallback implements ResultHandler {

        private String certName;

        public KeyLoadCallback(String certName) {
            this.certName = certName;
        }

        @Override
        public void onResult(String errCode, String errMesg, Map<String, String> data) {
            // On "0000" the cached client for this ID is authenticated with the returned keySet
            // and keyPwd. A null data map fails inside the try and shows the alert.
            if ("0000".equals(errCode)) {
                try {
                    String keySet = data.get("keySet");
                    String keyPwd = data.get("keyPwd");
                    loadCert(certName, keySet, keyPwd);
                } catch (Exception e) {
                    DebugLog.errorWithCause(TAG, e, "GenKey KeyLoadCallback Exception");
                    e.printStackTrace();
                    showAlert(R.string.tmc_error, "9999-載入金鑰失敗");
                }
            } else {
                // Any other result code is only logged, and the client keeps whatever keys it had
                // before.
                DebugLog.error(TAG,errCode, " : ",errMesg);
            }

        }

    }
}
