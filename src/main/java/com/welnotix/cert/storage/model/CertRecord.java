/*
 * Holds one row of the apps table and exposes each column through a getter. The ints state and
 * kind start at -1, the unset mark, while sn starts at 0. toString prints only sn, appName, appId,
 * appComNo, state and kind.
 */
package com.welnotix.cert.storage.model;

/**
 * A row of the apps table. Negative ints and null strings are unset (left out of a delta update).
 */
public class CertRecord {

    private long sn;
    private String appName;
    private String appId;
    private String appCom;
    private String appComNo;
    private String desc;
    /**
     * Starts at -1, so a record whose state was never filled counts as unset.
     */
    private int state = -1;
    /**
     * Starts at -1 for the same reason as state.
     */
    private int kind = -1;
    private String certLevel;
    private String authLevel;
    private String businessCode;
    private String twIdRule;
    private String outerRule;
    private String urlScheme;

    public long getSn() {
        return sn;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppCom() {
        return appCom;
    }

    public String getAppComNo() {
        return appComNo;
    }

    public String getDesc() {
        return desc;
    }

    public int getState() {
        return state;
    }

    public int getKind() {
        return kind;
    }

    public String getCertLevel() {
        return certLevel;
    }

    public String getAuthLevel() {
        return authLevel;
    }

    public String getBusinessCode() {
        return businessCode;
    }

    public String getTwIdRule() {
        return twIdRule;
    }

    public String getOuterRule() {
        return outerRule;
    }

    public String getUrlScheme() {
        return urlScheme;
    }

    @Override
    public String toString() {
        // Leaves out appCom, desc, the levels, businessCode, the rules and urlScheme, so they
        // don't appear in log text.
        return "CertRecord{sn=" + sn + ", appName=" + appName + ", appId=" + appId + ", appComNo=" + appComNo
                + ", state=" + state + ", kind=" + kind + "}";
    }
}
