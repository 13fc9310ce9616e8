/*
 * Declares two conversions from DER bytes to a string, each of which may fail with
 * CryptoException.
 */
package com.welnotix.cert.agent;

import com.welnotix.crypto.CryptoException;

public interface CertEncoder {
  public String encodeCertPublicKey(byte[] der) throws CryptoException;
  public String encodePkcs7(byte[] der) throws CryptoException;
}
