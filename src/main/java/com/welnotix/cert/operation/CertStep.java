/*
 * Ordered stages of local certificate setup.
 */
package com.welnotix.cert.operation;

public enum CertStep {

    /**
     * 沒有私鑰
     */
    NO_KEY(0),
    /**
     * 尚未安裝憑證
     */
    NO_INSTALL(1),
    /**
     * 已完成安裝
     */
    DONE(2);

    CertStep(int value) {
    }

}
