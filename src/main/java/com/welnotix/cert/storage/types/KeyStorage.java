package com.welnotix.cert.storage.types;

/**
 * How the password of a stored key is kept, stored in the pwdcached column as its value.
 * REMEMBER keeps it in the database, encrypted.
 */
public enum KeyStorage {
    REMEMBER(1);

    private final int value;

    KeyStorage(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return the storage kept as value, or null for none
     */
    public static KeyStorage fromValue(int value) {
        for (KeyStorage storage : values()) {
            if (storage.value == value) {
                return storage;
            }
        }
        return null;
    }
}
