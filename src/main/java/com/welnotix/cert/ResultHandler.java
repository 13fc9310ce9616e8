package com.welnotix.cert;

import java.util.Map;

/**
 * 流程結果處理
 */
public interface ResultHandler {

    /**
     * 流程結束
     *
     * @param errCode 錯誤代碼
     * @param errMsg  錯誤訊息
     * @param result  結果資料，發生錯誤時為 null
     */
    void onResult(String errCode, String errMsg, Map<String, String> result);

}
