/*
 * Holds the columns of one webs row in fields filled only through setters, each storing its
 * argument as given. Unlike AppWeb, kind has no -1 start, so it stays 0 when its setter is not
 * called, and certLevel, authLevel and businessCode are strings here.
 */
package com.welnotix.cert.storage.model;

/**
 * A row of the webs table as read back by CertDatabase.findDetail.
 */
public class CertDetail {

    private long sn;
    private String url;
    private String desc;
    private String com;
    private String comNo;
    private int kind;
    private String certLevel;
    private String authLevel;
    private String businessCode;
    private String twIdRule;
    private String outerRule;
    private byte[] icon;

    public void setSn(long sn) {
        this.sn = sn;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setCom(String com) {
        this.com = com;
    }

    public void setComNo(String comNo) {
        this.comNo = comNo;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setCertLevel(String certLevel) {
        this.certLevel = certLevel;
    }

    public void setAuthLevel(String authLevel) {
        this.authLevel = authLevel;
    }

    public void setBusinessCode(String businessCode) {
        this.businessCode = businessCode;
    }

    public void setTwIdRule(String twIdRule) {
        this.twIdRule = twIdRule;
    }

    public void setOuterRule(String outerRule) {
        this.outerRule = outerRule;
    }

    /**
     * The array is stored by reference, so later writes to the caller's array show up here too.
     */
    public void setIcon(byte[] icon) {
        this.icon = icon;
    }
}
