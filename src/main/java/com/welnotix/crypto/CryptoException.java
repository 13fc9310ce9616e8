/*
 * Exception for failed cryptographic operations; the code constructor appends the code in hex, so
 * ("fail", 255) gives the message "fail: ff".
 */
package com.welnotix.crypto;

/**
 * Signals cryptographic operation error.
 */
public class CryptoException extends Exception
{
    public CryptoException(String message) { super(message); }
    public CryptoException(Throwable cause) { super(cause); }
    public CryptoException(String message, Throwable cause) { super(message, cause); }
    public CryptoException(String message, int errorCode) { super(message + ": " + Integer.toHexString(errorCode)); }
}
