/*
 * Carries one web entry's fields between the webs table and the code that fills or reads it,
 * through plain getters and setters that check nothing. state and kind start at -1, so a fresh
 * object has them unset until a setter runs, while sn starts at 0. The five fields without a
 * column have setters only and are read back just by toString.
 */
package com.welnotix.cert.storage.model;

/**
 * A row of the webs table. Negative ints and null strings are unset (left out of a delta update).
 * The icon URL, version, contact, remark and host pattern come with a web entry but have no column.
 */
public class AppWeb {

    private long sn;
    private String url;
    private String desc;
    private String com;
    private String comNo;
    private int state = -1;
    private int kind = -1;
    private String certLevel;
    private String authLevel;
    private String businessCode;
    private String twIdRule;
    private String outerRule;
    /**
     * The array is kept by reference, so getIcon returns the same array that setIcon received, and
     * a change made through either one shows in the other.
     */
    private byte[] icon;
    private String iconUrl;
    private String version;
    private String contact;
    private String remark;
    private String hostPattern;

    public long getSn() {
        return sn;
    }

    public void setSn(long sn) {
        this.sn = sn;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCom() {
        return com;
    }

    public void setCom(String com) {
        this.com = com;
    }

    public String getComNo() {
        return comNo;
    }

    public void setComNo(String comNo) {
        this.comNo = comNo;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public String getCertLevel() {
        return certLevel;
    }

    public void setCertLevel(String certLevel) {
        this.certLevel = certLevel;
    }

    public String getAuthLevel() {
        return authLevel;
    }

    public void setAuthLevel(String authLevel) {
        this.authLevel = authLevel;
    }

    public String getBusinessCode() {
        return businessCode;
    }

    public void setBusinessCode(String businessCode) {
        this.businessCode = businessCode;
    }

    public String getTwIdRule() {
        return twIdRule;
    }

    public void setTwIdRule(String twIdRule) {
        this.twIdRule = twIdRule;
    }

    public String getOuterRule() {
        return outerRule;
    }

    public void setOuterRule(String outerRule) {
        this.outerRule = outerRule;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    /**
     * Kept for toString only: no getter returns it, and the same holds for the four setters below.
     */
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setHostPattern(String hostPattern) {
        this.hostPattern = hostPattern;
    }

    @Override
    public String toString() {
        // Prints sn, url, com, comNo, state, kind and four of the fields that have no column;
        // desc, the level and rule strings and icon are left out, so the icon bytes never reach
        // the output.
        return "AppWeb{sn=" + sn + ", url=" + url + ", com=" + com + ", comNo=" + comNo + ", state=" + state
                + ", kind=" + kind + ", iconUrl=" + iconUrl + ", version=" + version + ", hostPattern=" + hostPattern + "}";
    }
}
