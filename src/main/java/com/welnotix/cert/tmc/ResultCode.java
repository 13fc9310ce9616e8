/*
 * Maps the numeric status in a reply to a constant. fromCode searches linearly and returns null
 * for an unknown code, which parseStatus turns into ParseException.
 */
package com.welnotix.cert.tmc;

public enum ResultCode {
  OK(0),
  ERROR(100),
  INVALID_PARAM(200),
  AGENT_ERROR(1000),
  AGENT_UNAUTHORIZED(3004),
  AGENT_MGW_UNREACHABLE(3500),
  SYSTEM_ERROR(-1);

  private int code;

  private ResultCode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public static ResultCode fromCode(int code) {
    for (ResultCode rc : values()) {
      if (rc.code == code) {
        return rc;
      }
    }
    return null;
  }
}
