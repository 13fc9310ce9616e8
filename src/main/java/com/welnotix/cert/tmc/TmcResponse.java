/*
 * Status plus raw content of a reply; typed replies extend it.
 */
package com.welnotix.cert.tmc;

public class TmcResponse {
  private ResultCode status;
  private String content;

  public TmcResponse() {
  }

  public TmcResponse(ResultCode status, String content) {
    this.status = status;
    this.content = content;
  }

  public ResultCode getStatus() {
    return status;
  }

  public String getContent() {
    return content;
  }

  /**
   * 除去PEM Header/Footer
   */
  public String getPlainContent() {
    // Only an OK reply yields content, with PEM markers and whitespace removed; otherwise the
    // result is null.
    if (status == ResultCode.OK) {
      return ResponseParser.stripPemMarkers(content);
    }
    return null;
  }
}
