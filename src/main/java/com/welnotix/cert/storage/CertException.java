/*
 * Unchecked exception for the cert storage package; because it extends RuntimeException, it passes
 * through methods that have no throws clauses.
 */
package com.welnotix.cert.storage;

public class CertException extends RuntimeException {
    public CertException() {
        super();
    }

    public CertException(String message) {
        super(message);
    }

    public CertException(String message, Throwable cause) {
        super(message, cause);
    }
}
