/*
 * Operations on a device-held key: import a certificate, create a CSR, change the PIN. CertUtil
 * delegates to whichever implementation is set.
 */
package com.welnotix.cert.agent;

import com.welnotix.crypto.CryptoException;

public interface TwcaAgent {
  public String importCert(String cert, String sn, String pin) throws CryptoException;
  public CsrResult generateCsr(int keysize, String cn, String pin) throws CryptoException;
  public String changePin(String token, String oldPin, String newPin) throws CryptoException;
}
