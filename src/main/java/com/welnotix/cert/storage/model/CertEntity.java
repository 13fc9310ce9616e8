/*
 * Carries one certs row, with ids, names, validity dates, the key container and the PIN settings,
 * through getters and setters. Most accessors store or return the field as given, but the password
 * ones tie fields together. setPwd and setPwdSaved both write pwdSet, and getKeyStorage and
 * isPwdSaved decode pwdCached and pwdSet on every call, so the latest setter of either pair
 * decides what is read.
 */
package com.welnotix.cert.storage.model;

import com.welnotix.cert.storage.types.KeyStorage;

import java.util.Date;

/**
 * A row of the certs table: a certificate with its PIN-protected key container.
 */
public class CertEntity {

    /**
     * id starts at 0, as do state, type and registered, since they have no initializer.
     */
    private long id;
    private String userId;
    private int state;
    private String cn;
    private String sn;
    private String issDn;
    private String subDn;
    private int type;
    /** Negative: not set, the column stays NULL. */
    private long appWebSn = -1;
    private int registered;
    private String combineDn;
    /** Negative: not set, the column stays NULL. */
    private int certLevel = -1;
    /** Negative: not set, the column stays NULL. */
    private int authLevel = -1;
    /** Negative: not set, the column stays NULL. */
    private int businessCode = -1;
    private String comNo;
    private String raName;
    /**
     * The Date objects are kept by reference, so changing a Date after passing it to setNotBefore
     * or setNotAfter also changes this entity.
     */
    private Date notBefore;
    private Date notAfter;
    private String chn;
    private String preauth;
    private String certName;
    /** The KeyStorage value. */
    private int pwdCached;
    /** 1 when a password is set (saved), else 0. */
    private int pwdSet;
    private String pwd;
    private String pwdKey;
    private String key;
    /**
     * cert holds the array itself, not a copy, so getCert hands back the same array that was given
     * to setCert.
     */
    private byte[] cert;
    private boolean autoRenew;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getIssDn() {
        return issDn;
    }

    public void setIssDn(String issDn) {
        this.issDn = issDn;
    }

    public String getSubDn() {
        return subDn;
    }

    public void setSubDn(String subDn) {
        this.subDn = subDn;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getAppWebSn() {
        return appWebSn;
    }

    public void setAppWebSn(long appWebSn) {
        this.appWebSn = appWebSn;
    }

    public int getRegistered() {
        return registered;
    }

    public void setRegistered(int registered) {
        this.registered = registered;
    }

    public String getCombineDn() {
        return combineDn;
    }

    public void setCombineDn(String combineDn) {
        this.combineDn = combineDn;
    }

    public int getCertLevel() {
        return certLevel;
    }

    public void setCertLevel(int certLevel) {
        this.certLevel = certLevel;
    }

    public int getAuthLevel() {
        return authLevel;
    }

    public void setAuthLevel(int authLevel) {
        this.authLevel = authLevel;
    }

    public int getBusinessCode() {
        return businessCode;
    }

    public void setBusinessCode(int businessCode) {
        this.businessCode = businessCode;
    }

    public String getComNo() {
        return comNo;
    }

    public void setComNo(String comNo) {
        this.comNo = comNo;
    }

    public String getRaName() {
        return raName;
    }

    public void setRaName(String raName) {
        this.raName = raName;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }

    public String getChn() {
        return chn;
    }

    public void setChn(String chn) {
        this.chn = chn;
    }

    public String getPreauth() {
        return preauth;
    }

    public void setPreauth(String preauth) {
        this.preauth = preauth;
    }

    public String getCertName() {
        return certName;
    }

    public void setCertName(String certName) {
        this.certName = certName;
    }

    public int getPwdCached() {
        return pwdCached;
    }

    public void setPwdCached(int pwdCached) {
        this.pwdCached = pwdCached;
    }

    public int getPwdSet() {
        return pwdSet;
    }

    public void setPwdSet(int pwdSet) {
        this.pwdSet = pwdSet;
    }

    public String getPwd() {
        return pwd;
    }

    /**
     * Setting a password marks it saved; null clears the mark.
     */
    public void setPwd(String pwd) {
        this.pwd = pwd;
        // This runs on every call, so setPwd(null) after setPwdSaved(true) turns the mark back to
        // 0, and setPwdSaved(true) after setPwd(null) sets it to 1 while pwd is still null.
        this.pwdSet = pwd != null ? 1 : 0;
    }

    public void setPwdKey(String pwdKey) {
        this.pwdKey = pwdKey;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public byte[] getCert() {
        return cert;
    }

    public void setCert(byte[] cert) {
        this.cert = cert;
    }

    /** Follows pwdCached. */
    public KeyStorage getKeyStorage() {
        // The int is decoded each time, so both setPwdCached with a raw value and setKeyStorage
        // change the result; after setKeyStorage(s) this returns whatever fromValue gives for
        // s.getValue().
        return KeyStorage.fromValue(pwdCached);
    }

    public void setKeyStorage(KeyStorage keyStorage) {
        // getValue is called directly on the argument, so passing null throws NullPointerException
        // and leaves pwdCached unchanged.
        this.pwdCached = keyStorage.getValue();
    }

    /** Follows pwdSet. */
    public boolean isPwdSaved() {
        // Any nonzero value counts as saved, so a raw setPwdSet(2) also reads as true, while
        // setPwd and setPwdSaved only ever write 1 or 0.
        return pwdSet != 0;
    }

    public void setPwdSaved(boolean pwdSaved) {
        this.pwdSet = pwdSaved ? 1 : 0;
    }

    /**
     * autoRenew has only this setter and is read back only by toString.
     */
    public void setAutoRenew(boolean autoRenew) {
        this.autoRenew = autoRenew;
    }

    @Override
    public String toString() {
        // Prints keyStorage and pwdSaved through their getters instead of the raw ints, and leaves
        // out pwd, pwdKey, key and cert along with subDn, combineDn, certName and the level
        // fields.
        return "CertEntity{id=" + id + ", userId=" + userId + ", state=" + state + ", cn=" + cn
                + ", sn=" + sn + ", issDn=" + issDn + ", appWebSn=" + appWebSn
                + ", notBefore=" + notBefore + ", notAfter=" + notAfter
                + ", keyStorage=" + getKeyStorage() + ", pwdSaved=" + isPwdSaved()
                + ", autoRenew=" + autoRenew + "}";
    }
}
