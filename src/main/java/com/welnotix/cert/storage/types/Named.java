package com.welnotix.cert.storage.types;

/**
 * A value with a name for lists in SQL, see CertUtils.join.
 */
public interface Named {
    String getName();
}
