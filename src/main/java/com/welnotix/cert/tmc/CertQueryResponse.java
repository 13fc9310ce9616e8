/*
 * Parses the content of a successful certificate query into serial, version, CN and validity
 * dates. Parsing runs in the constructor, so a malformed reply fails construction with
 * ParseException.
 */
package com.welnotix.cert.tmc;

import com.welnotix.cert.util.TaipeiDateUtils;

import java.text.ParseException;
import java.util.Date;

public class CertQueryResponse extends TmcResponse {

  String serialHex;
  Integer version;
  String commonName;
  Date notBefore;
  Date notAfter;

  public CertQueryResponse(ResultCode status, String msg) throws ParseException {
    super(status, msg);
    parse();
  }

  private void parse() throws ParseException {
    // A non-OK status or null content leaves every field null.
    if (getStatus() != ResultCode.OK || getContent() == null) {
      return;
    }
    int diff = 0;
    // The content is padded to six fields, so missing trailing fields arrive as null. Any extra
    // '|' characters stay in the last field.
    String[] fields = ResponseParser.splitFieldsPadded(getContent(), 6);
    // The value is only checked to be an integer, or empty, and is then discarded.
    ResponseParser.parseOptionalInteger(fields[diff++]); // 第一欄僅驗證格式
    // The server sends the serial in decimal: "4095" becomes "0FFF". This is uppercase, unlike the
    // lowercase serial CertUtil.parseCertificate produces.
    serialHex = ResponseParser.decimalToHex(fields[diff++]);
    version = ResponseParser.parseOptionalInteger(fields[diff++]);
    // Kept as received, not uppercased.
    commonName = fields[diff++];
    notBefore = TaipeiDateUtils.parse(fields[diff++]);
    notAfter = TaipeiDateUtils.parse(fields[diff++]);
  }

  public String getSerialHex() {
    return serialHex;
  }

  public Integer getVersion() {
    return version;
  }

  public String getCommonName() {
    return commonName;
  }

  public Date getNotBefore() {
    return notBefore;
  }

  public Date getNotAfter() {
    return notAfter;
  }
}
