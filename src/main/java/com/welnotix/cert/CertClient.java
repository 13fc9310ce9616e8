/*
 * Validates caller arguments, sets up shared state once per process, and then either queues a
 * certificate apply/renew task in the background or reads the active certificate straight from the
 * local store. Both public methods call initialize first, which loads CertConfig, writes the
 * default web row, starts the executors and installs the agent and encoder on CertUtil. A failure
 * there is reported as GENERAL_ERROR. applyCert reports argument and setup errors through
 * ResultHandler on the main thread and hands the rest to CertRequestTask, while queryCertInfo
 * returns a map built on the same errCode/errMsg keys.
 */
package com.welnotix.cert;

import android.content.Context;
import android.text.TextUtils;

import com.welnotix.cert.agent.CertUtil;
import com.welnotix.cert.agent.DefaultCertEncoder;
import com.welnotix.cert.agent.NativeTwcaAgent;
import com.welnotix.cert.operation.CertConfig;
import com.welnotix.cert.operation.CertErrorCode;
import com.welnotix.cert.operation.CertRequestTask;
import com.welnotix.cert.storage.CertDatabase;
import com.welnotix.cert.storage.CertStore;
import com.welnotix.cert.storage.model.AppWeb;
import com.welnotix.cert.storage.model.CertEntity;
import com.welnotix.cert.storage.model.CertRecord;
import com.welnotix.cert.storage.types.CertState;
import com.welnotix.cert.util.ExecutorUtils;
import com.welnotix.cert.util.TaipeiDateUtils;
import com.welnotix.crypto.CryptoException;
import com.welnotix.crypto.core.PrngFixer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client 端使用
 */
public class CertClient {

    private static final Logger LOG = LoggerFactory.getLogger(CertClient.class);
    /**
     * certOp 是否已經初始化過了
     */
    private static boolean initialized = false;

    /**
     * Cannot be instantiated; every member is static.
     */
    private CertClient() {
    }

    /**
     * 建立錯誤碼結果集
     *
     * @param errorCode 錯誤碼
     * @return 結果集
     */
    private static Map<String, String> toResultMap(CertErrorCode errorCode) {
        // Builds a fresh map holding only errCode and errMsg; for example, GENERAL_ERROR gives
        // {errCode=5001, errMsg=一般錯誤}. Callers may add more keys afterwards, as queryCertInfo does
        // for OK.
        Map<String, String> result = new HashMap<>();
        putErrorInfo(errorCode.getCode(), errorCode.getMessage(), result);
        return result;
    }

    /**
     * 放入錯誤資訊
     *
     * @param errCode 錯誤碼
     * @param errMsg  錯誤訊息
     * @param map     結果集
     * @return 結果集
     */
    private static Map<String, String> putErrorInfo(String errCode, String errMsg, Map<String, String> map) {
        // Overwrites any existing errCode/errMsg entries and returns the same map it was given.
        map.put("errCode", errCode);
        map.put("errMsg", errMsg);
        return map;
    }

    /**
     * 初始化<br>
     * 第一次在 process 中呼叫時，做一些初始化的動作，
     * 包括套用安全性修正，初始化相關變數及資料庫資料。<br>
     * 此方法可重複呼叫，重複的呼叫不會產生重複的動作
     *
     * @param context android context
     */
    private static synchronized void initialize(Context context) {
        // Replaced by the application context, so the agent created below and the setup steps hold
        // that context rather than the one the caller passed in.
        context = context.getApplicationContext();
        // initialized is set only after every step succeeds, so if insertDefaultWebData or the
        // executor setup throws, the next call runs this block again. CertConfig.load keeps its
        // own flag and will not reread settings on that retry. Because the method is synchronized,
        // two threads cannot run the block at the same time.
        if (!initialized) {
            // 初始化，只能進行一次

            // 套用安全性修正
            try {
                // A failure here is only logged and setup continues.
                PrngFixer.apply();
            } catch (Exception e) {
                LOG.warn("error applying PRNG fixes");
            }

            // 讀取設定
            CertConfig.load(context);

            // 初始化資料庫
            insertDefaultWebData(context);

            // 初始化 ExecutorService
            ExecutorUtils.initServiceExecutor(context);

            // 只能進行一次
            initialized = true;
        }

        // 初始化憑證工具
        if (!CertUtil.hasAgent()) {
            // These two checks sit outside the once-only block, so they run on every call and fill
            // in whichever tool is still missing.
            CertUtil.setAgent(new NativeTwcaAgent(context));
        }
        if (!CertUtil.hasEncoder()) {
            CertUtil.setEncoder(new DefaultCertEncoder());
        }
    }

    /**
     * 透過 resultHandler 通知錯誤結果
     *
     * @param resultHandler result handler
     * @param errorCode     錯誤碼
     */
    private static void notifyError(final ResultHandler resultHandler, final CertErrorCode errorCode) {
        LOG.warn("[{}] {}", errorCode.getCode(), errorCode.getMessage());
        // The callback is posted to the main thread, so applyCert has already returned when the
        // handler sees the error; the result map is always null here.
        ExecutorUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                resultHandler.onResult(errorCode.getCode(), errorCode.getMessage(), null);
            }
        });
    }

    /**
     * 新增預設 web data
     *
     * @param context android Context
     */
    private static void insertDefaultWebData(Context context) {
        CertConfig config = CertConfig.get();

        LOG.info("insert default web data");

        // Writes one default AppWeb row built from the configured web sn and com no; the other
        // text fields are blank and the host pattern is a wildcard.
        CertStore store = new CertDatabase(context);
        List<CertRecord> oldRecords = Collections.emptyList();
        List<AppWeb> newRecords = new ArrayList<>();
        AppWeb web = new AppWeb();
        web.setSn(config.getWebSn());
        web.setCom("");
        web.setUrl("");
        web.setIconUrl("");
        web.setComNo(config.getComNo());
        web.setKind(1);
        web.setState(1);
        web.setDesc("");
        web.setVersion("");
        web.setContact("");
        web.setRemark("");
        web.setHostPattern("*");
        // The rule columns are NOT NULL in webs: left null, the row would not be written.
        web.setCertLevel("");
        web.setAuthLevel("");
        web.setBusinessCode("");
        web.setTwIdRule("");
        web.setOuterRule("");
        LOG.debug("web to add: {}", web);
        newRecords.add(web);

        boolean syncResult;
        try {
            // With an empty old list and a matcher that accepts everything, the sync is given only
            // the new row. Any exception from the sync or the lookup is logged and counted as a
            // failed sync.
            syncResult = store.syncRules(oldRecords, newRecords, false, new CertStore.CertMatcher() {
                @Override
                public boolean matches() {
                    return true;
                }
            });
            store.findDetail(config.getWebSn());
        } catch (Exception e) {
            LOG.error("", e);
            syncResult = false;
        }
        // refresh runs whether or not the sync succeeded, before a failure is turned into an
        // exception.
        store.refresh();

        if (!syncResult) {
            // This propagates out of initialize, leaving initialized false, and the public methods
            // report it as GENERAL_ERROR.
            throw new RuntimeException("failed to insert default web data");
        }
    }

    /**
     * <p>
     * 發送申請/更新憑證事件
     * </p>
     * <p>
     * 此方法為非同步，呼叫後會立即返回，並於完成後透過 resultHandler 回傳結果
     * </p>
     *
     * @param context        android context
     * @param gwUrl          gateway 網址
     * @param isShowCertInfo 是否顯示憑證資訊
     * @param vendorId       vendor Id
     * @param uid            使用者 Id
     * @param deviceType     device type
     * @param comNo          com No
     * @param authCode       authentication Code
     * @param signer         簽章動作
     * @param resultHandler  處理結果的 callback，不可為 null
     */
    public static void applyCert(final Context context,
                                 final String gwUrl,
                                 boolean isShowCertInfo,
                                 String vendorId,
                                 String uid,
                                 String deviceType,
                                 String comNo,
                                 String authCode,
                                 SignerCallback signer,
                                 final ResultHandler resultHandler) {
        // check params
        if (resultHandler == null) {
            // Without a handler there is no way to report the result, so this is the only check
            // that throws instead of calling back.
            LOG.error("[{}] {}", CertErrorCode.PARAM_RESULT_HANDLER.getCode(), CertErrorCode.PARAM_RESULT_HANDLER.getMessage());
            throw new IllegalArgumentException(CertErrorCode.PARAM_RESULT_HANDLER.getMessage());
        }
        if (context == null) {
            notifyError(resultHandler, CertErrorCode.PARAM_CONTEXT);
            return;
        }
        if (TextUtils.isEmpty(gwUrl)) {
            notifyError(resultHandler, CertErrorCode.PARAM_GW_URL);
            return;
        } else {
            try {
                // Only the URL syntax is checked; no connection is made here.
                new URL(gwUrl);
            } catch (MalformedURLException e) {
                notifyError(resultHandler, CertErrorCode.PARAM_GW_URL);
                return;
            }
        }
        if (TextUtils.isEmpty(vendorId)) {
            notifyError(resultHandler, CertErrorCode.PARAM_VENDOR_ID);
            return;
        }
        if (TextUtils.isEmpty(uid)) {
            notifyError(resultHandler, CertErrorCode.PARAM_UID);
            return;
        }
        // Only null is rejected, so an empty authCode passes, unlike vendorId and uid. deviceType,
        // comNo and signer go to the task without checks.
        if (authCode == null) {
            notifyError(resultHandler, CertErrorCode.PARAM_AUTH_CODE);
            return;
        }

        // 初始化
        try {
            initialize(context);
        } catch (Exception e) {
            LOG.error("", e);
            notifyError(resultHandler, CertErrorCode.GENERAL_ERROR);
            return;
        }

        // 啟動
        LOG.info("start new certOp: {}, {}, {}", "***", deviceType, comNo);

        // 進入執行緒處理
        CertRequestTask task = new CertRequestTask(context, gwUrl, isShowCertInfo, vendorId, uid, deviceType, comNo, authCode, signer, resultHandler);
        // Returns immediately; CertRequestTask is handed resultHandler for reporting once the work
        // finishes.
        ExecutorUtils.runInBackground(task);
    }

    /**
     * <p>
     * 查詢並回傳目前憑證資訊
     * </p>
     * <p>
     * 如果目前裝置沒有可用的憑證或是憑證是非使用中的狀態，會回傳錯誤碼
     * </p>
     *
     * @param context android context
     * @param uid     用來取得私鑰密碼的 uid
     * @return 憑證資訊
     */
    public static Map<String, String> queryCertInfo(Context context, String uid) {
        CertErrorCode errorCode;
        if (context == null) {
            errorCode = CertErrorCode.PARAM_CONTEXT;
        } else if (TextUtils.isEmpty(uid)) {
            errorCode = CertErrorCode.PARAM_UID;
        } else {
            // 初始化
            try {
                initialize(context);
            } catch (Exception e) {
                LOG.error("", e);
                return toResultMap(CertErrorCode.GENERAL_ERROR);
            }

            // uid 同時作為私鑰密碼，不寫入 log
            LOG.info("start certOp2. uid: {}", "***");
            CertStore store = new CertDatabase(context);
            // Looks up active certificates for the configured com no, not a caller-supplied one,
            // together with the given uid. When several match, only the first id is used.
            List<Long> certRecordList = store.queryAttributes(CertConfig.get().getComNo(), uid, CertState.ACTIVE);
            if (certRecordList == null || certRecordList.isEmpty()) {
                LOG.info("沒有符合的憑證");
                errorCode = CertErrorCode.CERT_NOT_FOUND;
            } else {
                CertEntity certEntity = store.findInfo(certRecordList.get(0));

                try {
                    // The stored key and password plus uid go to CertUtil.changePin. Its output is
                    // returned as keySet and uid as keyPwd. A CryptoException falls through to the
                    // GENERAL_ERROR map below.
                    String newKey = CertUtil.changePin(certEntity.getKey(), certEntity.getPwd(), uid);
                    LOG.info("回傳前確認密碼成功");
                    Map<String, String> info = toResultMap(CertErrorCode.OK);
                    info.put("keySet", newKey);
                    info.put("keyPwd", uid);

                    // certStatus uses the same state-to-code mapping as CertRequestTask, and both
                    // validity dates are formatted by TaipeiDateUtils.
                    info.put("certStatus", CertRequestTask.stateToCode(CertState.fromValue(certEntity.getState())));
                    info.put("ntb", TaipeiDateUtils.format(certEntity.getNotBefore()));
                    info.put("nta", TaipeiDateUtils.format(certEntity.getNotAfter()));
                    return info;
                } catch (CryptoException e) {
                    errorCode = CertErrorCode.GENERAL_ERROR;
                }
            }
        }
        // Reached on every error path; the map then holds only errCode and errMsg.
        return toResultMap(errorCode);
    }

}
