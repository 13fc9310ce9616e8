package com.welnotix.cert.storage.model;

/**
 * Names a stored certificate by issuer DN (may be null) and serial number.
 */
public interface CertRef {
    String getIssDn();

    String getSerial();
}
