/*
 * Plain holder for the fields CertUtil.parseCertificate reads from an X.509 certificate. No setter
 * checks its input, and each field stays null until it is set.
 */
package com.welnotix.cert.agent;

import java.util.Date;

public class CertInfo {

  /**
   * CertUtil fills this with lowercase hex padded to an even digit count, so serial 4095 becomes
   * "0fff".
   */
  private String serialNumber; // 憑證序號 Big-endian hex
  private String issuer;       // 憑證發行者
  private String subject;      // 證書擁有者
  /**
   * Taken from the first "CN=" RDN of the normalized subject, or null when there is none.
   */
  private String commonName;   // CommonName
  /**
   * The setters keep the given Date object itself.
   */
  private Date notBefore;      // 生效日期
  private Date notAfter;       // 到期日

  public CertInfo() {
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public String getIssuer() {
    return issuer;
  }

  public void setIssuer(String issuer) {
    this.issuer = issuer;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public Date getNotBefore() {
    return notBefore;
  }

  public void setNotBefore(Date notBefore) {
    this.notBefore = notBefore;
  }

  public Date getNotAfter() {
    return notAfter;
  }

  public void setNotAfter(Date notAfter) {
    this.notAfter = notAfter;
  }

  public String getCommonName() {
    return commonName;
  }

  public void setCommonName(String commonName) {
    this.commonName = commonName;
  }
}
