package com.welnotix.cert.storage.types;

/**
 * Owner type of a certificate, stored in the certs.type column as its value.
 */
public enum CertOwner {
    OTHER(0);

    private final int value;

    CertOwner(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
