/*
 * Runs one certificate request for a user as a Runnable. run checks its inputs, then takes one of
 * three paths: it reads a locally stored certificate, it queries the gateway and asks the user
 * what to do, or it checks the certificate and may start the apply or renew flow. queryCert and
 * checkCert can both hand over to runApplyCert, which generates a key and CSR, gets the
 * certificate through TmcService, imports it into CertStore, reports it and marks it active.
 * Results and error codes go to the ResultHandler through runOnMainThread. The task itself blocks
 * on synchronous dialogs and, during renewal, on a latch. progressDialog and failMessageKey are
 * state shared across these steps.
 */
package com.welnotix.cert.operation;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.welnotix.encoding.base64.Base64;
import com.welnotix.cert.ResultHandler;
import com.welnotix.cert.StatusCallback;
import com.welnotix.cert.agent.CertInfo;
import com.welnotix.cert.agent.CertUtil;
import com.welnotix.cert.agent.CsrResult;
import com.welnotix.cert.storage.CertDatabase;
import com.welnotix.cert.storage.CertStore;
import com.welnotix.cert.storage.model.CertEntity;
import com.welnotix.cert.storage.model.CertRecord2;
import com.welnotix.cert.storage.model.CertRef;
import com.welnotix.cert.storage.types.CertOwner;
import com.welnotix.cert.storage.types.CertState;
import com.welnotix.cert.storage.types.KeyStorage;
import com.welnotix.cert.tmc.CacheKey;
import com.welnotix.cert.tmc.CertQueryResponse;
import com.welnotix.cert.tmc.FnStatusCache;
import com.welnotix.cert.tmc.FnStatusResponse;
import com.welnotix.cert.tmc.ResultCode;
import com.welnotix.cert.tmc.TmcResponse;
import com.welnotix.cert.tmc.TmcService;
import com.welnotix.cert.util.BlockingDialogs;
import com.welnotix.cert.util.ExecutorUtils;
import com.welnotix.cert.util.StringResolver;
import com.welnotix.cert.util.TaipeiDateUtils;
import com.welnotix.crypto.CryptoException;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class CertRequestTask implements Runnable {
    
    static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CertRequestTask.class);

    /**
     * Carries the signer's outcome between threads. SignerTask or its listener fills it on the
     * main thread, and downloadCert reads it after latch.await. The latch's countDown/await
     * pairing makes those writes visible to the waiting thread. error is set only when the signer
     * call throws. A non-zero errorCode means the signer reported a failure. signedCert becomes
     * the old-certificate argument of renewCert.
     */
    static class SignResult {
        String error;
        int errorCode;
        String errorMessage;
        String signedCert;

        private SignResult() {}
    }
    
    /**
     * Posted to the main thread by downloadCert. It hands the CSR to the signer and makes sure the
     * latch is released on both outcomes: through SignStatusListener when the signer reports, or
     * in the catch block when the call throws.
     */
    class SignerTask implements Runnable {
        
        final String csr;
        final SignResult result;
        final CountDownLatch latch;
        
        SignerTask(String csr, SignResult sr, CountDownLatch latch) {
            this.csr = csr;
            this.result = sr;
            this.latch = latch;
        }
        
        @Override
        public void run() {
                try {
                    // The latch is not counted down here. The waiting thread resumes only when the
                    // signer calls onStatus on the listener, or through the catch block below.
                    signer.onSigned(csr,new SignStatusListener(this));
                } catch(Throwable ex) {
                    LOG.error("signer error:", ex);
                    result.error = ex.getMessage();
                    // Falls back to the class name because downloadCert detects failure only by
                    // error != null. For example, a NullPointerException with no message still
                    // yields "NullPointerException".
                    if (result.error == null) result.error = ex.getClass().getSimpleName();
                    latch.countDown();
                }                
        }
        
        /**
         * Copies the signer's status, message and certificate into the task's shared SignResult,
         * then releases the latch. downloadCert treats status 0 as success.
         */
        class SignStatusListener implements StatusCallback  {
            
            final SignerTask task;
            
            SignStatusListener(SignerTask task) {
                this.task = task;
            }

            @Override
            public void onStatus(int status, String msg, String cert) {
                SignResult sr = task.result;
                sr.errorCode = status;
                sr.errorMessage = msg;
                sr.signedCert = cert;
                // Counted down only after all three fields are written, so the thread waiting in
                // downloadCert sees a complete result.
                task.latch.countDown();
            }
        }
    }
    
    /**
     * Lookups go by serial only; the issuer DN is always null.
     */
    private static class CertSnRef implements CertRef {
        
        private String value;
        
        public CertSnRef(String v) {
            this.value = v;
        }
        
        @Override
        public String getSerial() {
            return value;
        }

        @Override
        public String getIssDn() {
            return null;
        }
    }
    
    private Context context;
    /**
     * Resource key for the failure dialog shown by postErrorResult. runApplyCert replaces it with
     * the apply or renew failure key, so any error raised after that point shows that message
     * instead of the check-failed one.
     */
    private String failMessageKey = "tmc_dialog_message_check_failed";
    private TmcService mgwClient;
    private CertStore certRepository;
    /**
     * Package-visible because the inner SignerTask calls it directly.
     */
    com.welnotix.cert.SignerCallback signer;
    private ResultHandler callback;
    private FnStatusCache clientFactory;
    /**
     * Together with localOnly, selects the branch taken in run. localOnly is tested first and wins
     * when both apply.
     */
    private boolean queryOnly;
    private boolean localOnly;
    private String appId;
    private String userId;
    private String serialNo;
    private String caCode;
    private CertConfig config;
    private Dialog progressDialog;

    /**
     * Normalises inputs. An empty serialNo becomes null, and any other value is upper-cased:
     * "ab12" becomes "AB12" and then compares equal to upper-cased serials. An empty caCode
     * becomes null. An empty csUrl sets localOnly and leaves mgwClient null, so run only takes the
     * queryLocalCert path. Agent-gateway configurations also pass clientKey to TmcService.
     */
    public CertRequestTask(Context context, String csUrl, boolean queryOnly, String appId,
                           String userId, String serialNo,
                           String caCode, String clientKey, com.welnotix.cert.SignerCallback signer,
                           ResultHandler callback) {
        this.context = context;        
        this.queryOnly = queryOnly;
        this.appId = appId;
        this.userId = userId;
        this.serialNo = TextUtils.isEmpty(serialNo) ? null : serialNo.toUpperCase();
        this.caCode = TextUtils.isEmpty(caCode) ? null : caCode;
        this.signer = signer;
        this.callback = callback;
        this.clientFactory = FnStatusCache.getInstance();
        this.config = CertConfig.get();
        this.certRepository = new CertDatabase(context);
        if (TextUtils.isEmpty(csUrl)) {
            this.localOnly = true;
        } else {
            this.localOnly = false;
            if (this.config.isAgentGateway()) {
                this.mgwClient = new TmcService(csUrl, clientKey);
            } else {
                this.mgwClient = new TmcService(csUrl);
            }
        }
    }
    
    /**
     * Maps QueryCert version codes: 0 → ACTIVE, 20 → REVOKED, 30 → EXPIRED, 31 → EXPIRING. Any
     * other number returns null. queryCert turns that null into NOCERT, while checkCert treats it
     * as "no answer" and falls through to FnStatus. A null input throws MGW_QUERY_CERT instead.
     */
    private CertState toCertState(Integer state) throws CertException {
        if (state == null) {
            throw new CertException(CertErrorCode.MGW_QUERY_CERT, "QueryCert state is unavailable");
        }
        switch(state) {
            case 0:
                return CertState.ACTIVE;
            case 20:
                return CertState.REVOKED;
            case 30:
                return CertState.EXPIRED;
            case 31:
                return CertState.EXPIRING;
        }
        return null;
    }
    
    /**
     * Returns the same response so calls can be chained. Any status other than OK becomes a
     * CertException with the caller's error code and the message "code: content". For example,
     * status code 500 with content "busy" gives "500: busy".
     */
    private <T extends TmcResponse> T checkResult(T response, CertErrorCode errorCode) throws CertException {
        if (response.getStatus() != ResultCode.OK) {
            throw new CertException(errorCode, String.format("%d: %s", response.getStatus().getCode(), response.getContent()));
        }
        return response;
    }

    /**
     * Renews only when renewal is true and a CSR is given. Otherwise it applies, even with renewal
     * true: the download step in runApplyCert passes a null CSR, so it always calls applyCert.
     * Renewal requires serialNo (the certificate being renewed) and a signer. The signer runs on
     * the main thread while this thread waits on the latch. A ParseException is mapped to the
     * renew or apply code by the renewal flag alone.
     */
    private TmcResponse downloadCert(boolean renewal, String sn, String csr) throws CertException, IOException, InterruptedException {
        LOG.debug("downloadCert, renew: {}, with csr: {}", renewal, csr !=null);
        try {
            TmcResponse response;
            CertErrorCode errorCode;
            if (renewal && csr !=null) {
                if (this.serialNo == null) {
                    throw new CertException(CertErrorCode.MGW_RENEW_CERT, "缺少待更新憑證序號");
                }
                if (signer == null) {
                    throw new CertException(CertErrorCode.PARAM_SIGNER);
                }
                SignResult sr = new SignResult();
                final CountDownLatch latch = new CountDownLatch(1);
                ExecutorUtils.runOnMainThread(new SignerTask(csr,sr,latch));
                // Blocks until the signer's listener, or SignerTask's exception handler, counts
                // down.
                latch.await();
                // The thrown-error case is tested before the status code. A signer exception
                // becomes SIGNER_ERROR. A non-zero status becomes CertSignException with the
                // signer's own code and message, which run forwards unchanged.
                if (sr.error != null) {
                    throw new CertException(CertErrorCode.SIGNER_ERROR, sr.error);
                } else if (sr.errorCode !=0) {
                    throw new CertSignException(sr.errorCode,
                                            sr.errorMessage);
                }
                String oldCert = sr.signedCert;
                response = mgwClient.renewCert(userId, config.getDeviceType(), sn,
                                    appId, csr, oldCert, this.serialNo);
                errorCode = CertErrorCode.MGW_RENEW_CERT;
            } else {
                response = mgwClient.applyCert(userId, config.getDeviceType(), sn, appId, csr);
                errorCode = CertErrorCode.MGW_APPLY_CERT;
            }
            checkResult(response, errorCode);
            return response;
        } catch (ParseException ex1) {
            if (renewal) throw new CertException(CertErrorCode.MGW_RENEW_CERT, ex1);
            throw new CertException(CertErrorCode.MGW_APPLY_CERT, ex1);
        }
    }
    
    /**
     * Reverse of toCertState, used for the "certStatus" result entry. ACTIVE → "0", REVOKED →
     * "20", EXPIRED → "30", EXPIRING → "31". Every other state, such as APPLIED or NOCERT, yields
     * "40".
     */
    public static String stateToCode(CertState state) {
        switch(state) {
            case ACTIVE:
                return "0";
            case REVOKED:
                return "20";
            case EXPIRED:
                return "30";
            case EXPIRING:
                return "31";
        }
        return "40";
    }
    
    /**
     * Fills the certificate-content template with the common name, both validity dates in Chinese
     * format and the hex serial. queryCert shows this text in its ACTIVE info dialog.
     */
    private String formatCertInfo(CertQueryResponse response) {        
        return StringResolver.getFormattedString(context,
                                 "tmc_dialog_message_cert_content",
                                 response.getCommonName(),
                                 TaipeiDateUtils.formatChinese(response.getNotBefore()),
                                 TaipeiDateUtils.formatChinese(response.getNotAfter()),
                                 response.getSerialHex());
    }
    
    private void reportErrorCode(CertErrorCode ec) {
        postErrorResult(ec.getCode(), ec.getMessage());
    }
    
    /**
     * Uses the exception's own message, which can carry detail beyond the error code's default
     * message.
     */
    private void reportException(CertException cex) {
        postErrorResult(cex.getErrorCode().getCode(), cex.getMessage());
    }
    
    /**
     * Finds the stored certificate by serial through insertRequest when sn is given; a storage
     * CertException counts as not found. Without sn, it takes the first ACTIVE row for the company
     * number and user. If no row is found, only the passed state, dates and sn are posted. If a
     * row is found, its key is re-encrypted from the stored password to userId, and the stored
     * dates and serial replace the passed ones. The posted state is always the passed state.
     */
    private void postLocalCert(CertState state, Date notBefore, Date notAfter, String sn) throws CertException {
        LOG.info("postResultWithLocalCert. sn: {}", sn);
        Long certRowId = null;
        if (sn !=null) {
            try {
                certRowId = certRepository.insertRequest(new CertSnRef(sn));
            } catch (com.welnotix.cert.storage.CertException ex2) {
                LOG.info("找不到憑證: {}",sn);
            }
        } else {
            List<Long> rows = certRepository.queryAttributes(config.getComNo(), userId, CertState.ACTIVE);
            if (!rows.isEmpty()) {
                certRowId = rows.get(0);
            }
        }
        if (certRowId == null) {
            LOG.info("沒有儲存的憑證，回傳憑證狀態");
            postDatedResult(false, state, notBefore, notAfter, sn);
        } else {
            CertEntity ce = certRepository.findInfo(certRowId);
            String keySet;
            try {
                // Re-protects the key under userId, which is the value postResultWithKey sends as
                // "keyPwd".
                keySet = CertUtil.changePin(ce.getKey(), ce.getPwd(), userId);
                LOG.info("回傳前改密碼成功");
            } catch (CryptoException ex) {
                throw new CertException(CertErrorCode.GENERAL_ERROR, "回傳前改密碼失敗");
            }
            postResultWithKey(false, keySet, state, ce.getNotBefore(), ce.getNotAfter(), ce.getSn());
        }
    }
    
    /**
     * A null or empty code is replaced by GENERAL_ERROR's code. The failure dialog is shown and
     * waited on before the callback is posted, so the user dismisses it first. Dialog failures are
     * only logged, so the callback still fires. Interruption is logged and the thread's interrupt
     * flag is restored.
     */
    private void postErrorResult(String code, final String message) {
        String extCode = TextUtils.isEmpty(code) ? CertErrorCode.GENERAL_ERROR.getCode() : code;
        if (failMessageKey !=null) {
            try {
                BlockingDialogs.showMessageDialogSync(context,
                        StringResolver.getFormattedString(context, failMessageKey, extCode), null);
            } catch (RuntimeException ex) {
                LOG.error("執行過程發生未預期錯誤", ex);
            } catch (InterruptedException ex2) {
                LOG.error("Task interrupted", ex2);
                Thread.currentThread().interrupt();
            }
        }
        if (callback !=null) {
            LOG.debug("post error result: [{}] {}", extCode, message);
            final String finalExtCode = extCode;
            ExecutorUtils.runOnMainThread(new Runnable(){
                @Override
                public void run() {
                    callback.onResult(finalExtCode, message, null);
                }
            });
        }
    }
    
    /**
     * Posts only a state, with no key, dates or serial.
     */
    private void postStateResult(boolean forceCancel, CertState state) {
        postResultWithKey(forceCancel, null, state, null, null, null);
    }
    
    private void postDatedResult(boolean forceCancel, CertState state, Date notBefore, Date notAfter, String sn) {
        postResultWithKey(forceCancel, null, state, notBefore, notAfter, sn);
    }
    
    /**
     * Only non-null values become map entries. For example, state EXPIRING with notAfter and sn
     * "ab" gives certStatus "31", nta and sn "AB", and no keySet, keyPwd or ntb. keyPwd is userId
     * because every keySet passed in is encrypted under userId. forceCancel selects the
     * USER_CANCEL code instead of OK, but the parameters are still delivered.
     */
    private void postResultWithKey(boolean forceCancel, String keySet, CertState state, Date notBefore, Date notAfter, String sn) {
        LOG.info("post result: {}, {}, {}, {}", forceCancel, state, notBefore, notAfter);
        if (callback !=null) {
            // Copied into a final local so the anonymous Runnable can read it after this method
            // returns.
            final boolean cancelled = forceCancel;
            final Map<String,String> params = new HashMap<>();
            if (keySet != null) {
                params.put("keySet", keySet);
                params.put("keyPwd", userId);
            }
            if (state != null) {
                params.put("certStatus", stateToCode(state));
            }
            if (notBefore != null) {
                params.put("ntb", TaipeiDateUtils.format(notBefore));
            }
            if (notAfter !=null) {
                params.put("nta", TaipeiDateUtils.format(notAfter));
            }
            if (sn !=null) {
                params.put("sn", sn.toUpperCase());
            }
            ExecutorUtils.runOnMainThread(new Runnable(){

                @Override
                public void run() {
                    if (cancelled) {
                        callback.onResult(CertErrorCode.USER_CANCEL.getCode(),
                                CertErrorCode.USER_CANCEL.getMessage(), params);
                    } else {
                        callback.onResult(CertErrorCode.OK.getCode(),
                                CertErrorCode.OK.getMessage(), params);
                    }
                }
            });
        }
    }
    
    /**
     * step is the entry point. NO_KEY generates a key and downloads the certificate, then
     * continues into import and report. NO_INSTALL starts at import and report. DONE skips both
     * stages and only loads the stored certificate. currentStep advances as each stage finishes,
     * so later blocks run in the same call. sn chooses the stored certificate when none was
     * imported here. renew selects the failure message, the success message and the renewal path.
     */
    private void runApplyCert(boolean renew, boolean showMessage, CertStep step, String sn) throws CertException, IOException, InterruptedException {
        CertStep currentStep = step;
        LOG.info("runApplyCert: {}, {}, {}, {}", renew, showMessage, step, sn);
        // Set before any work, so every error raised inside this flow shows the apply or renew
        // failure message.
        failMessageKey = renew ? "tmc_dialog_message_renew_failed": "tmc_dialog_message_apply_failed";
        showProgress();
        try {
            // The value stored for this company number and user is passed as the sn argument to
            // each gateway call and forms part of the FnStatus cache key.
            String sn2 = certRepository.lookupValue(config.getComNo(), userId);
            // The cached FnStatus may be null. In that case the configured key length is used, and
            // the certificate is downloaded rather than taken from the cache.
            FnStatusResponse fnStatus = clientFactory.get(new CacheKey(userId, sn2, appId));
                    
            CertRecord2 cr;
            
            LOG.info("申請憑證: {}", "***");
            
            String cert = null;
            
            // Step 1.1: 產生金鑰(先移除已存在的金鑰記錄)
            if (step == CertStep.NO_KEY) {
                LOG.info("申請憑證進入點: 需CSR");
                if (certRepository.createRecord(config.getWebSn(), config.getComNo(), userId, null) != null) {
                    certRepository.hasEntry(config.getComNo(), userId);
                }
                LOG.info("申請憑證: gen key");
                cr = new CertRecord2();
                cr.setSn(config.getWebSn());
                cr.setUbn(config.getComNo());
                cr.setCsrCn(userId);
                cr.setKeyStorage(KeyStorage.REMEMBER);
                cr.setNewKey(true);
                cr.setPwd(userId);
                
                // Key size is the FnStatus sequence when present, otherwise the configured key
                // length.
                int keySize = fnStatus !=null  && fnStatus.getSequence()!=null ? fnStatus.getSequence() : config.getKeyLength();
                
                try {
                    CsrResult result = CertUtil.generateCsr(keySize, userId, userId);
                    String newCsr = result.getCsr();  
                    String newP1Key = result.getPrivateKey();
                    String newP8Key = CertUtil.encodePkcs7(Base64.decodeUrlSafe(newCsr));
                    cr.setCsr(newCsr);
                    cr.setKey(newP1Key);
                    cr.setKeyHash(newP8Key);
                } catch (CryptoException ex) {
                    throw new CertException(CertErrorCode.GEN_KEY);
                }
                // The key record is saved before the CSR is sent. If the run stops afterwards,
                // checkCert's createRecord(..., null) lookup returns this record and treats the
                // process as one to resume.
                certRepository.updateRecord(cr);

                // Step 1.2: 送出CSR並下載憑證
                LOG.info("申請憑證: 送出CSR並下載憑證");
                // Takes the renewal path only when renew is set and caCode is null or marks a
                // mobile certificate; in every other case it applies.
                TmcResponse r = downloadCert(renew && isMobileCert(caCode), sn2, cr.getCsr());
                cert = r.getPlainContent();
                // Advancing here lets the import block below run in this same call.
                currentStep = CertStep.NO_INSTALL; // 完成Step 1 -> Next Step 2
            } else {
                cr = null;
            }
                            
            CertEntity ce = null;
            String keySet = null;
            
            // Step 2: 匯入憑證
            if (currentStep == CertStep.NO_INSTALL) {
                if (step == currentStep) LOG.info("申請憑證進入點: 尚未回報憑證");
                
                // An existing APPLIED row means the certificate was already imported in an earlier
                // run, so only the report step is repeated.
                List<Long> rows = certRepository.queryAttributes(config.getComNo(), userId, CertState.APPLIED);
                if (rows.isEmpty()) {
                    if (cert ==null) {
                        // Step 2.1: 下載憑證
                        LOG.info("申請憑證: 下載憑證");
                        // The certificate comes from the download in this call, then from the
                        // cached FnStatus, and last from an applyCert download with no CSR.
                        if (fnStatus !=null && fnStatus.getCertificate() !=null) {
                            cert = fnStatus.getCertificate();
                        } else {
                            LOG.info("沒有從fnStatus取得的憑證");
                            TmcResponse r = downloadCert(renew && isMobileCert(caCode), sn2, null);
                            cert = r.getPlainContent();
                        }
                    }
                    
                    // Step 2.2: 匯入憑證
                    LOG.info("申請憑證: 匯入憑證");
                    String pubkey;
                    try {
                        pubkey = CertUtil.encodeCertPublicKey(Base64.decodeUrlSafe(cert));
                    } catch (CryptoException ex) {
                        throw new CertException(CertErrorCode.CERT_FORMAT);
                    }
                    
                    // Finds the stored key record that matches the certificate's public key. Null
                    // means no stored key pairs with this certificate, which fails with LOAD_KEY.
                    cr = certRepository.createRecord(config.getWebSn(), config.getComNo(), userId, pubkey);
                    if (cr == null) {
                        LOG.error("沒有儲存的金鑰，作業失敗");
                        throw new CertException(CertErrorCode.LOAD_KEY);
                    }
                    
                    ce = new CertEntity();
                    ce.setState(CertState.APPLIED.getValue());
                    ce.setPwd(null);
                    ce.setAppWebSn(config.getWebSn());
                    ce.setType(CertOwner.OTHER.getValue());
                    ce.setRegistered(0);
                    ce.setKeyStorage(KeyStorage.REMEMBER);
                    ce.setAutoRenew(true);
                    ce.setUserId(userId);
                    CertInfo info;
                    try {
                        info = CertUtil.parseCertificate(cert);
                    } catch (CryptoException ex) {
                        throw new CertException(CertErrorCode.CERT_FORMAT);
                    }
                    ce.setSn(info.getSerialNumber()
                            .toUpperCase());
                    ce.setCn(info.getCommonName());
                    ce.setIssDn(info.getIssuer());
                    ce.setSubDn(info.getSubject());
                    ce.setNotAfter(info.getNotAfter());
                    ce.setNotBefore(info.getNotBefore());
                    ce.setCombineDn(CertUtil.buildCertKey(info.getIssuer(), info.getSubject()));
                    byte[] certBytes = Base64.decodeUrlSafe(cert);
                    
                    try { 
                        // importCert returns a keySet protected by userId, which is later returned
                        // to the caller. changePin re-protects a copy with the record's password
                        // for storage, and ce keeps that same password.
                        keySet = CertUtil.importCert(cr.getKey(), cert, userId);
                        ce.setKey(CertUtil.changePin(keySet, userId, cr.getPwd()));
                    } catch (CryptoException ex) {
                        throw new CertException(CertErrorCode.IMPORT_CERT);
                    }
                    ce.setCert(certBytes);
                    ce.setPwd(cr.getPwd());
                    // If saveInfo returns false, the flow stops with STORE_CERT before anything is
                    // reported.
                    boolean importResult = certRepository.saveInfo(ce, cr);
                    if (!importResult) {
                        throw new CertException(CertErrorCode.STORE_CERT);
                    }
                }
                
                // Step 3: 回報憑證
                LOG.info("申請憑證: 回報憑證");
                try {
                    // Runs both after a fresh import and when an APPLIED row from an earlier run
                    // made the import unnecessary.
                    checkResult(mgwClient.reportCert(userId, config.getDeviceType(), sn2, appId),
                                      CertErrorCode.MGW_REPORT_CERT);
                } catch (ParseException ex2) {
                    throw new CertException(CertErrorCode.MGW_REPORT_CERT, ex2);
                }
                currentStep = CertStep.DONE; // 完成Step 2 -> Exit
            }
            
            if (step == currentStep) {
                LOG.info("申請憑證進入點: 已完成回報");
            }
            // 未在本次匯入時，取已儲存的憑證資料
            if (ce == null) {
                Long certRowId = null;
                if (sn !=null) {
                    try {
                        certRowId = certRepository.insertRequest(new CertSnRef(sn));
                    } catch (com.welnotix.cert.storage.CertException ex2) {
                        LOG.debug("找不到憑證: {}",sn);
                    }
                } else {
                    List<Long> rows = certRepository.queryAttributes(config.getComNo(), userId, CertState.APPLIED, CertState.ACTIVE);
                    if (!rows.isEmpty()) {
                        certRowId = rows.get(0);
                    }
                }
                if (certRowId == null) {
                    LOG.error("沒有儲存的憑證，作業失敗");
                    throw new CertException(CertErrorCode.GENERAL_ERROR);
                }
                ce = certRepository.findInfo(certRowId);
            }
            
            // 申請中的憑證改為有效
            if (ce.getState() == CertState.APPLIED.getValue()) {
                LOG.info("申請憑證: 更新資料庫憑證狀態");
                if (!certRepository.updateState(ce.getId(), CertState.ACTIVE)){
                    throw new CertException(CertErrorCode.GENERAL_ERROR, "更新憑證狀態失敗");
                }
            }
            
            // 重新編碼回傳金鑰
            if (keySet == null) {
                try {
                    keySet = CertUtil.changePin(ce.getKey(), ce.getPwd(), userId);
                } catch (CryptoException ex) {
                    throw new CertException(CertErrorCode.GENERAL_ERROR,"回傳前改密碼失敗");
                }
            }
            
            LOG.info("申請憑證全部完成，回傳憑證");
            // The progress dialog is dismissed before the optional success dialog so the two are
            // never shown together.
            dismissProgress();
            if (showMessage) {
                BlockingDialogs.showMessageDialogSync(context,
                    StringResolver.getString(context, renew ?
                              "tmc_dialog_message_renew_ok" :
                              "tmc_dialog_message_apply_ok"), null);
            }
            postResultWithKey(false, keySet, CertState.ACTIVE, ce.getNotBefore(), ce.getNotAfter(), ce.getSn());
            return;
            
        } catch (Exception ex) {
            dismissProgress();
            throw ex;
        }
    }
    
    /**
     * A null value counts as mobile. Otherwise the text must contain "::" followed by the
     * configured device type.
     */
    private boolean isMobileCert(String cn) {
        LOG.info("isMobileCert? cn: {}");
        return cn == null || cn.contains("::" + config.getDeviceType());
    }
    
    /**
     * Reads the first two characters. A '1' in either position wins, then a '2', and anything else
     * means DONE. For example, "21" → NO_KEY, "20" → NO_INSTALL, "00" → DONE. Null, or fewer than
     * two characters, throws MGW_GET_FN_STATUS.
     */
    private CertStep parseFnStatus(String state) throws CertException {
        if (state ==null || state.length() < 2) {
            throw new CertException(CertErrorCode.MGW_GET_FN_STATUS, "FnStatus state is unavailable");
        }
        char status1st = state.charAt(0);
        char status2nd = state.charAt(1);
        if (status1st == '1' || status2nd == '1') {
            return CertStep.NO_KEY;
        } else if (status1st == '2' || status2nd == '2') {
            return CertStep.NO_INSTALL;
        } else {
            return CertStep.DONE;
        }
    }
                        
    /**
     * Used when no gateway URL was given, so no network call is made. It looks up the
     * constructor's serialNo. A missing row is reported as CERT_NOT_FOUND. A found row goes to
     * postLocalCert with its stored state, and a failed key re-encryption is reported by its error
     * code.
     */
    private void queryLocalCert() {
        LOG.info("查詢本地憑證");
        Long certRowId;
        try {
            certRowId = certRepository.insertRequest(new CertSnRef(serialNo));
        } catch (com.welnotix.cert.storage.CertException ex2) {
            certRowId = null;
            LOG.info("找不到憑證: {}",serialNo);
        }
        if (certRowId == null) {
            LOG.info("沒有儲存的憑證");
            reportErrorCode(CertErrorCode.CERT_NOT_FOUND);
        } else {
            CertEntity ce = certRepository.findInfo(certRowId);
            try {
                postLocalCert(CertState.fromValue(ce.getState()), ce.getNotBefore(), ce.getNotAfter(), ce.getSn());
            } catch (CertException ex) {
                LOG.error("解密金鑰失敗", ex);    
                reportErrorCode(ex.getErrorCode());
            }
        }
    }
        
    /**
     * Parses the same content string as parseFnStatus. "00" → ACTIVE. A second character of '1' or
     * '2' → EXPIRING, as in "01" or "12". Anything else, such as "10" or "03", → NOCERT. One
     * string can yield two different answers: "01" is NO_KEY for parseFnStatus and EXPIRING here.
     */
    private CertState parseCertState(String state) throws CertException {
        if (state ==null || state.length() < 2) {
            throw new CertException(CertErrorCode.MGW_GET_FN_STATUS, "FnStatus state is unavailable");
        }
        char code2nd = state.charAt(0);
        char code3rd = state.charAt(1);
        if (code2nd == '0' && code3rd == '0') {
            return CertState.ACTIVE;
        } else if (code3rd == '1' || code3rd == '2') {
            return CertState.EXPIRING;
        }
        return CertState.NOCERT;
    }

    /**
     * Query path. FnStatus supplies the step, the server's latest serial and whether that serial
     * should be returned. The displayed state comes only from QueryCert, which runs when a serial
     * was given. The state picks which dialog asks the user; the answer then decides between
     * runApplyCert and posting a result.
     */
    private void queryCert() throws CertException, IOException, InterruptedException {
        LOG.info("查詢憑證");
        String sn2 = certRepository.lookupValue(config.getComNo(), userId);
        showProgress();

        // 步驟: FnStatus
        String latestSerial = null;
        CertStep queryStep;
        CertState fnStatusState;
        boolean hasLatestCert;
        try {
            FnStatusResponse fnStatus = checkResult(
                        mgwClient.getFnStatus(userId, config.getDeviceType(), sn2, appId, caCode, serialNo),
                        CertErrorCode.MGW_GET_FN_STATUS);
            queryStep = parseFnStatus(fnStatus.getContent());
            latestSerial = fnStatus.getCommonName();
            fnStatusState = parseCertState(fnStatus.getContent());
            LOG.debug("FnStatus憑證狀態: {}", fnStatusState);
            // FnStatus 回傳較新的憑證序號時，以申請流程回傳
            hasLatestCert = false;
            // True when the server reports a serial that differs from the caller's (or the caller
            // gave none) and the state is ACTIVE, or is EXPIRING and a new key is needed. For
            // example, serialNo "A1", common name "B2" and content "00" give true. No other state
            // sets it.
            if (latestSerial != null && (serialNo == null || !serialNo.equals(latestSerial))) {
                switch(fnStatusState) {
                    case ACTIVE:
                        hasLatestCert = true;
                        break;
                    case EXPIRING:
                        // 憑證即將到期且需產生金鑰
                        if (queryStep == CertStep.NO_KEY) {
                            hasLatestCert = true;
                        }
                        break;
                }
            }
        } catch (ParseException ex) {
            throw new CertException(CertErrorCode.MGW_GET_FN_STATUS, ex);
        }

        CertState state = null;
        String info = null;
        Date notBefore = null;
        Date notAfter = null;
        if (!TextUtils.isEmpty(serialNo)) {
            try {
                CertQueryResponse qr = checkResult(mgwClient.queryCert(userId, config.getDeviceType(), sn2, appId, serialNo),
                                       CertErrorCode.MGW_QUERY_CERT);
                state = toCertState(qr.getVersion());
                info = formatCertInfo(qr);
                notBefore = qr.getNotBefore();
                notAfter = qr.getNotAfter();
            } catch (ParseException ex) {
                throw new CertException(CertErrorCode.MGW_QUERY_CERT, ex);
            }
        }

        // With no serial, or an unmapped version code, the state becomes NOCERT, which leads to
        // the apply prompt.
        if (state == null) {
            state = CertState.NOCERT;
        }
        
        dismissProgress();

        LOG.info("詢問是否進入申請流程(CertInfo), state: {}", state);
        boolean runApply;
        switch(state) {
            case NOCERT:
            case REVOKED:
                runApply = BlockingDialogs.confirmDialogSync(context,
                        StringResolver.getString(context, "tmc_dialog_button_apply"),
                        StringResolver.getFormattedString(context,
                        "tmc_dialog_message_query_cert_no", userId));
                break;
            case EXPIRED:
                runApply = BlockingDialogs.confirmDialogSync(context,
                        StringResolver.getString(context, "tmc_dialog_button_apply"),
                        StringResolver.getFormattedString(context,
                        "tmc_dialog_message_query_cert_expired", userId));
                break;
            case EXPIRING:
                String date = TaipeiDateUtils.formatChinese(notAfter);
                runApply = BlockingDialogs.confirmDialogSync(context,
                        StringResolver.getString(context, "tmc_dialog_button_renew"),
                        StringResolver.getFormattedString(context,
                        "tmc_dialog_message_query_cert_expiring", userId, date == null ? "" : date));
                break;
            // Shows the certificate details, then falls through to default, so runApply is false
            // and the local certificate is posted below.
            case ACTIVE:
                // 顯示憑證資訊後不進入申請流程
                BlockingDialogs.showMessageDialogSync(context,
                    StringResolver.getString(context, "tmc_dialog_message_query_cert_info"), info);
            default:
                runApply = false;
                break;
        }
        LOG.debug("進入申請流程: {}", runApply);
        if (runApply) {
            // Starting at DONE skips key generation. runApplyCert then only loads the stored
            // certificate for latestSerial and returns it as active.
            if (hasLatestCert) {
                LOG.debug("用戶沒有最新憑證，以申請憑證流程回傳: {}, {}", serialNo, latestSerial);
                runApplyCert(state == CertState.EXPIRING, true, CertStep.DONE ,latestSerial);
            } else {
                LOG.info("開始申請憑證流程: {}, {}, {}", fnStatusState, serialNo, caCode);
                // Otherwise resumes at the step FnStatus reported. It renews only when QueryCert
                // said EXPIRING.
                runApplyCert(state == CertState.EXPIRING, true, queryStep, latestSerial);
            }
        } else if (state == CertState.ACTIVE) {
            // fill content without asking for password
            postLocalCert(state, notBefore, notAfter, serialNo);
        } else {
            // A declined prompt, or any state other than ACTIVE, is posted as cancelled, together
            // with whatever QueryCert dates are available.
            postDatedResult(true, state, notBefore, notAfter, serialNo);
        }
    }
        
    /**
     * Check path, which can finish without asking the user. It first detects an interrupted
     * earlier run. It then uses QueryCert when a matching serial allows, and falls back to
     * FnStatus. A newer active certificate on the server is returned silently through
     * runApplyCert; other states prompt the user.
     */
    private void checkCert() throws CertException, IOException, InterruptedException {
        LOG.info("檢核憑證");
        String sn2 = certRepository.lookupValue(config.getComNo(), userId);
        showProgress();

        // 步驟: 本地憑證資訊(如果提供參數)，或FnStatus解析結果
        CertState state = null;
        CertStep queryStep = null;
        Date notBefore = null;
        Date notAfter = null;
        
        // 前次中斷: 有申請中的憑證或已產生的金鑰
        boolean continueForm = false;
        // An APPLIED row, or a key record with no matching certificate yet, means an earlier run
        // stopped partway. QueryCert is then skipped so FnStatus decides where to resume.
        List<Long> rows = certRepository.queryAttributes(config.getComNo(), userId, CertState.APPLIED);
        if (!rows.isEmpty()) {
            continueForm = true;
        } else {
            CertRecord2 cr = certRepository.createRecord(config.getWebSn(), config.getComNo(), userId, null);
            if (cr !=null) {
                continueForm = true;
            }
        }
        LOG.debug("前次中斷: {}", continueForm);
        
        boolean useQuery = false;
        if (!continueForm) {
            if (!TextUtils.isEmpty(serialNo)) {
                useQuery = true;
                rows = certRepository.queryAttributes(config.getComNo(), userId, CertState.ACTIVE);
                if (!rows.isEmpty()) {
                    CertEntity ce = certRepository.findInfo(rows.get(0));
                    // 本地有效憑證與參數不同時，不查詢
                    if (!ce.getSn().equals(serialNo)) {
                        useQuery = false;
                    }
                }
                LOG.debug("使用queryCert: {}", useQuery);
            }
        }

        if (useQuery) {
            try {
                CertQueryResponse qr = checkResult(mgwClient.queryCert(userId, config.getDeviceType(), sn2, appId, serialNo),
                           CertErrorCode.MGW_QUERY_CERT);
                state = toCertState(qr.getVersion());
                // ACTIVE returns at once with the server's serial. Any other mapped state sets
                // NO_KEY and keeps the dates. Because state is then non-null, FnStatus is skipped.
                if (state == CertState.ACTIVE) {
                    dismissProgress();
                    postLocalCert(state, qr.getNotBefore(), qr.getNotAfter(), qr.getSerialHex());
                    return;
                }
                queryStep = CertStep.NO_KEY;
                notBefore = qr.getNotBefore();
                notAfter = qr.getNotAfter();
            } catch (ParseException ex) {
                throw new CertException(CertErrorCode.MGW_QUERY_CERT, ex);
            }
        }
        
        String latestSerial = null;
        // Reached when QueryCert was not used, or when its version code did not map to a state.
        if (state == null) {
            try {
                FnStatusResponse fnStatus = checkResult(
                        mgwClient.getFnStatus(userId, config.getDeviceType(), sn2, appId, caCode, serialNo),
                        CertErrorCode.MGW_GET_FN_STATUS);
                state = parseCertState(fnStatus.getContent());
                queryStep = parseFnStatus(fnStatus.getContent());
                latestSerial = fnStatus.getCommonName();
                // FnStatus 回傳較新的憑證序號時，以申請流程回傳
                boolean useLatest = false;
                if (latestSerial != null && (serialNo == null || !serialNo.equals(latestSerial))) {
                    switch(state) {
                        case ACTIVE:
                            useLatest = true;
                            break;
                        case EXPIRING:
                            // 憑證即將到期且需產生金鑰
                            if (queryStep == CertStep.NO_KEY) {
                                useLatest = true;
                            }
                            break;
                    }
                }
                // Runs from DONE without dialogs (showMessage is false) and returns the stored
                // certificate for latestSerial.
                if (useLatest) {
                    dismissProgress();
                    LOG.debug("用戶沒有最新憑證，以申請憑證流程回傳: {}, {}", serialNo, latestSerial);
                    runApplyCert(false, false, CertStep.DONE, latestSerial);
                    return;
                }
            } catch (ParseException ex) {
                throw new CertException(CertErrorCode.MGW_GET_FN_STATUS, ex);
            }
        }
        
        dismissProgress();

        LOG.info("詢問是否進入申請流程, state: {}", state);
        boolean runApply;
        switch(state) {
            case NOCERT:
            case REVOKED:
            case EXPIRED:
                runApply = BlockingDialogs.confirmDialogSync(context,
                        StringResolver.getString(context, "tmc_dialog_button_apply"),
                        StringResolver.getFormattedString(context,
                        "tmc_dialog_message_check_cert_no", userId));
                break;
            case EXPIRING:
                // When the state came from FnStatus, notAfter is still null, so the message may
                // lack the date.
                String date = TaipeiDateUtils.formatChinese(notAfter);
                runApply = BlockingDialogs.confirmDialogSync(context,
                        StringResolver.getString(context, "tmc_dialog_button_renew"),
                        StringResolver.getFormattedString(context,
                        "tmc_dialog_message_check_cert_expiring", userId, date == null ? "" : date));
                break;
            default:
                runApply = false;
        }
        LOG.debug("進入申請流程: {}", runApply);
        // queryStep is NO_KEY when the state came from QueryCert, otherwise the step FnStatus
        // parsed.
        if (runApply) {
            LOG.info("開始申請憑證流程: {}, {}, {}", state, serialNo, caCode);
            runApplyCert(state == CertState.EXPIRING, true, queryStep, latestSerial);
        } else if (state == CertState.ACTIVE) {
            // ACTIVE from FnStatus carries no dates. The server's latest serial is preferred over
            // the one passed in.
            String sn = latestSerial==null ? serialNo : latestSerial;
            postLocalCert(state, notBefore, notAfter, sn);
        } else if (state == CertState.EXPIRING) {
            String sn = latestSerial==null ? serialNo : latestSerial;
            postDatedResult(true, state, notBefore, notAfter, sn);
        } else {
            // Any other state, such as APPLIED, is posted as cancelled with the state only.
            postStateResult(true, state);
        }
    }
    
    /**
     * Reuses a dialog that is already showing. queryCert, checkCert and runApplyCert each call
     * this, so nested calls do not stack dialogs.
     */
    private void showProgress() throws InterruptedException {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = BlockingDialogs.showProgressDialogSync(context);
        }
    }

    /**
     * Does nothing when no dialog is showing, so it can be called repeatedly; run's finally block
     * relies on this.
     */
    private void dismissProgress() {
        if (progressDialog !=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Context is checked before userId, and each missing value is reported by its own code.
     * localOnly is tested before queryOnly. Each exception type maps to one error code: gateway
     * I/O failures to MGW_ERROR, signer failures keep the signer's code, and unexpected runtime
     * errors and interruptions to GENERAL_ERROR. The finally block always dismisses the progress
     * dialog and refreshes the repository.
     */
    @Override
    public void run() {
        try {
            if (context == null) {
                reportErrorCode(CertErrorCode.PARAM_CONTEXT);
            }  else if (userId == null) {
                reportErrorCode(CertErrorCode.PARAM_UID);
            } else if (localOnly) {
                queryLocalCert();
            } else if (queryOnly) {
                queryCert();
            } else {
                checkCert();
            }
        } catch (IOException ex1) {
            LOG.error("連接Mobile Gateway失敗", ex1);
            reportErrorCode(CertErrorCode.MGW_ERROR);
        } catch (CertException ex) {
            LOG.error("執行過程發生錯誤", ex);
            reportException(ex);
        } catch (CertSignException ex3) {
            LOG.error("回呼簽章錯誤", ex3);
            postErrorResult(ex3.getCode(), ex3.getMessage());
        } catch (RuntimeException ex) {
            LOG.error("執行過程發生未預期錯誤", ex);
            reportErrorCode(CertErrorCode.GENERAL_ERROR);
        } catch (InterruptedException ex2) {
            LOG.error("Task interrupted", ex2);
            reportErrorCode(CertErrorCode.GENERAL_ERROR);
            Thread.currentThread().interrupt();
        } finally {
            dismissProgress();
            certRepository.refresh();
        }
    }
}
