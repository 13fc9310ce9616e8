package com.welnotix.cert.storage.types;

/**
 * State of a certificate, stored in the certs.state column as its value.
 */
public enum CertState implements Named {
    NOCERT(0),
    APPLIED(1),
    ACTIVE(2),
    EXPIRING(3),
    EXPIRED(4),
    REVOKED(5);

    private final int value;

    CertState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The stored value as text, so a state list joins into "state in (1,2)".
     */
    @Override
    public String getName() {
        return String.valueOf(value);
    }

    /**
     * @return the state stored as value, or null for an unknown value
     */
    public static CertState fromValue(int value) {
        for (CertState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return null;
    }
}
