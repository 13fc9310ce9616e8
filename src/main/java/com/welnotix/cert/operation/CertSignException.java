/*
 * Unchecked exception whose numeric code is kept as a string.
 */
package com.welnotix.cert.operation;

/**
 * 帶有錯誤碼的 runtime exception
 */
public class CertSignException extends RuntimeException {

    private String code;

    public CertSignException(int code, String message) {
        super(message);
        this.code = Integer.toString(code);
    }

    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        // Prefixes the code, so code 12 with message "bad" reads [12]bad.
        return "[" + code + "]" + super.getMessage();
    }
}
