/*
 * Status reply carrying CN, sequence and certificate. Its constructor takes the eight parsed reply
 * fields and drops the reserved ones.
 */
package com.welnotix.cert.tmc;

public class FnStatusResponse extends TmcResponse {

  private String commonName;
  private Integer sequence;
  private String certificate; // base64

  public FnStatusResponse() {
  }

  public FnStatusResponse(
      ResultCode status,
      String msg,
      Integer reserved_1,
      Integer reserved_2,
      String commonName,
      Integer reserved_3,
      Integer sequence,
      String certificate) {
    super(status, msg);
    // The CN is uppercased on arrival so later comparisons don't depend on the server's casing;
    // null stays null.
    this.commonName = commonName != null ? commonName.toUpperCase() : null;
    this.sequence = sequence;
    this.certificate = certificate;
  }

  /**
   * CN
   */
  public String getCommonName() {
    return commonName;
  }

  public Integer getSequence() {
    return sequence;
  }

  /**
   * 憑證內容，除去PEM Header/Footer
   */
  public String getCertificate() {
    // The certificate is returned only for an OK status, with PEM marker lines and all whitespace
    // removed. Otherwise it returns null even when one was stored.
    if (getStatus() == ResultCode.OK) {
      return ResponseParser.stripPemMarkers(certificate);
    }
    return null;
  }
}
