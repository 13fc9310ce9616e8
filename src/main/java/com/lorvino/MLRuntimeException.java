/*
 * Unchecked exception whose constructors pass an optional message and cause straight to
 * RuntimeException.
 */
package com.lorvino;

public class MLRuntimeException extends RuntimeException {
    public MLRuntimeException() {
    }

    public MLRuntimeException(String message) {
        super(message);
    }

    public MLRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
