package com.welnotix.cert.storage.model;

import com.welnotix.cert.storage.types.KeyStorage;

/**
 * A row of the temp_keys table: a key container made for a CSR, kept until its certificate is
 * imported.
 */
public class CertRecord2 {

    /** tempkeysn: the web sn the key was made for. */
    private long sn;
    private String ubn;
    private String csrCn;
    private String keyHash;
    /** The KeyStorage value. */
    private int pwdCached;
    /** 1 when a password is set (saved), else 0. */
    private int pwdSet;
    private String pwd;
    private String pwdKey;
    private String key;
    private String csr;
    private boolean newKey;

    public long getSn() {
        return sn;
    }

    public void setSn(long sn) {
        this.sn = sn;
    }

    public String getUbn() {
        return ubn;
    }

    public void setUbn(String ubn) {
        this.ubn = ubn;
    }

    public String getCsrCn() {
        return csrCn;
    }

    public void setCsrCn(String csrCn) {
        this.csrCn = csrCn;
    }

    public String getKeyHash() {
        return keyHash;
    }

    public void setKeyHash(String keyHash) {
        this.keyHash = keyHash;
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

    public String getCsr() {
        return csr;
    }

    public void setCsr(String csr) {
        this.csr = csr;
    }

    /** Follows pwdCached. */
    public KeyStorage getKeyStorage() {
        return KeyStorage.fromValue(pwdCached);
    }

    public void setKeyStorage(KeyStorage keyStorage) {
        this.pwdCached = keyStorage.getValue();
    }

    /** Follows pwdSet. */
    public boolean isPwdSaved() {
        return pwdSet != 0;
    }

    public void setPwdSaved(boolean pwdSaved) {
        this.pwdSet = pwdSaved ? 1 : 0;
    }

    public void setNewKey(boolean newKey) {
        this.newKey = newKey;
    }

    @Override
    public String toString() {
        return "CertRecord2{sn=" + sn + ", ubn=" + ubn + ", csrCn=" + csrCn + ", keyHash=" + keyHash
                + ", keyStorage=" + getKeyStorage() + ", pwdSaved=" + isPwdSaved()
                + ", newKey=" + newKey + "}";
    }
}
