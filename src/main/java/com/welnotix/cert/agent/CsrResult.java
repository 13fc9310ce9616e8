/*
 * Pair of strings from CSR generation; NativeTwcaAgent fills privateKey from the native token and
 * csr from getEncryptedCn.
 */
package com.welnotix.cert.agent;

public class CsrResult {
  private String privateKey;
  private String csr;

  public String getPrivateKey() {
    return privateKey;
  }

  public void setPrivateKey(String privateKey) {
    this.privateKey = privateKey;
  }

  public String getCsr() {
    return csr;
  }

  public void setCsr(String csr) {
    this.csr = csr;
  }
}
