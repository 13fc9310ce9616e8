/*
 * Checked exception carrying a CertErrorCode; its message text is built from that code.
 */
package com.welnotix.cert.operation;

/**
 * 帶有錯誤碼的 exception
 */
public class CertException extends Exception {

    private CertErrorCode errorCode;

    public CertException(CertErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public CertException(CertErrorCode errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public CertException(CertErrorCode errorCode, Throwable throwable) {
        super(throwable);
        this.errorCode = errorCode;
    }

    public CertErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        // A cause's message takes priority over the detail message. Either one is passed to
        // format, so it appears only for flagged codes: SIGNER_ERROR with detail "timeout" gives
        // 呼叫簽章失敗(timeout).
        if (getCause() == null) {
            if (super.getMessage() == null) {
                return errorCode.getMessage();
            } else {
                return errorCode.format(super.getMessage());
            }
        }
        return errorCode.format(getCause().getMessage());
    }
}
