package com.welnotix.cert;

/**
 * 簽章 callback
 */
public interface SignerCallback {

    /**
     * 簽章
     *
     * @param signature 簽章資料
     * @param callback  callback
     */
    void onSigned(String signature, StatusCallback callback);

}
