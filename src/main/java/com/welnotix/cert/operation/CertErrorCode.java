/*
 * Lists the fixed error codes, each with a four-digit string code and a Chinese message. The flag
 * marks messages that carry a %s slot for detail text.
 */
package com.welnotix.cert.operation;

public enum CertErrorCode {

    OK("0000", "成功", false),
    GENERAL_ERROR("5001", "一般錯誤", false),
    CERT_NOT_FOUND("5010", "找不到指定憑證", false),
    CERT_FORMAT("5040", "憑證格式錯誤", false),
    GEN_KEY("5065", "產生金鑰失敗", false),
    USER_CANCEL("5070", "使用者按下\"取消\"按鈕", false),
    INVALID_PASSWORD("5071", "密碼錯誤", false),

    LOAD_KEY("5103", "讀取金鑰失敗", false),

    STORE_CERT("5110", "儲存憑證失敗", false),
    IMPORT_CERT("5111", "匯入憑證失敗", false),
    CHANGE_PIN("5121", "變更密碼失敗", false),

    GET_DEVICE_ID("5204", "取得deviceId發生錯誤", false),
    MGW_ERROR("5205", "呼叫MGW失敗，請確定網路連線是否正常", false),
    MGW_APPLY_CERT("5206", "呼叫MGW回傳失敗(ApplyCert: %s)", true),
    MGW_RENEW_CERT("5207", "呼叫MGW回傳失敗(ReNewCert: %s)", true),
    MGW_REPORT_CERT("5208", "呼叫MGW回傳失敗(CertInstallComplete: %s)", true),
    MGW_QUERY_CERT("5209", "呼叫MGW回傳失敗(QueryCert: %s)", true),
    MGW_GET_FN_STATUS("5210", "呼叫MGW回傳失敗(GetFnStatus: %s)", true),
    SIGNER_ERROR("5211", "呼叫簽章失敗(%s)", true),

    PARAM_GW_URL("5300", "缺少參數(gwUrl)", false),
    PARAM_IS_SHOW_CERT_INFO("5301", "缺少參數(isShowCertInfo)", false),
    PARAM_VENDOR_ID("5302", "缺少參數(vendorIdr)", false),
    PARAM_UID("5303", "缺少參數(uid)", false),
    PARAM_AUTH_CODE("5304", "缺少參數(authCode)", false),
    PARAM_SIGNER("5305", "缺少參數(signer)", false),
    PARAM_RESULT_HANDLER("5306", "缺少參數(resultHandler)", false),
    PARAM_CONTEXT("5307", "缺少參數(context)", false),
    PARAM_SN("5308", "缺少參數(sn)", false);

    private String code;
    private String message;
    private boolean formatted;

    CertErrorCode(String code, String message, boolean formatted) {
        this.code = code;
        this.message = message;
        this.formatted = formatted;
    }

    public String getCode() {
        return code;
    }

    /**
     * Fills the %s slot only for flagged entries; other entries ignore args. For example,
     * MGW_APPLY_CERT.format("E12") gives 呼叫MGW回傳失敗(ApplyCert: E12).
     */
    public String format(Object... args) {
        if (formatted) {
            return String.format(message, args);
        }
        return message;
    }

    /**
     * Flagged messages get an empty string in the slot, so SIGNER_ERROR reads 呼叫簽章失敗(). This gives
     * a usable text even when no detail is available.
     */
    public String getMessage() {
        if (formatted) {
            return String.format(message, "");
        }
        return message;
    }
}
