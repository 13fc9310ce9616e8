package com.welnotix.cert;

/**
 * 狀態回報 callback
 */
public interface StatusCallback {

    /**
     * 狀態通知
     *
     * @param stepNo 步驟編號
     * @param step   步驟標題
     * @param desc   步驟敘述
     */
    void onStatus(int stepNo, String step, String desc);

}
