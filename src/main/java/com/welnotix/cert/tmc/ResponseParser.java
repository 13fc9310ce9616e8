/*
 * Static helpers that split '|'-delimited replies and convert their number, status and serial
 * fields. Bad input becomes ParseException at offset 0.
 */
package com.welnotix.cert.tmc;

import android.text.TextUtils;

import java.math.BigInteger;
import java.text.ParseException;

class ResponseParser {

  /**
   * Example: "FF" gives "255". Null or empty input is returned unchanged.
   */
  static String hexToDecimal(String hex) throws ParseException {
    if (TextUtils.isEmpty(hex)) {
      return hex;
    }
    try {
      BigInteger dec = new BigInteger(hex, 16);
      return dec.toString();
    } catch (NumberFormatException e) {
      throw new ParseException("Invalid number", 0);
    }
  }

  /**
   * Uppercase hex padded to an even length: "255" gives "FF", "4095" gives "0FFF". Null or empty
   * input is returned unchanged.
   */
  static String decimalToHex(String decimal) throws ParseException {
    if (TextUtils.isEmpty(decimal)) {
      return decimal;
    }
    try {
      String hex = new BigInteger(decimal).toString(16).toUpperCase();
      return hex.length() % 2 != 0 ? "0" + hex : hex;
    } catch (NumberFormatException e) {
      throw new ParseException("Invalid number", 0);
    }
  }

  /**
   * A required field: empty or null input throws instead of returning null.
   */
  static int parseNumber(String s) throws ParseException {
    if (TextUtils.isEmpty(s)) {
      throw new ParseException("Invalid response, missing number", 0);
    }
    try {
      return Integer.valueOf(s);
    } catch (NumberFormatException e) {
      throw new ParseException("Invalid response", 0);
    }
  }

  /**
   * Empty or null gives null; text that is not an int throws.
   */
  static Integer parseOptionalInteger(String value) throws ParseException {
    if (TextUtils.isEmpty(value)) {
      return null;
    }
    try {
      return Integer.valueOf(value);
    } catch (NumberFormatException e) {
      throw new ParseException("Invalid response", 0);
    }
  }

  /**
   * A parseable number that maps to no ResultCode is rejected as well, so callers never get a null
   * status.
   */
  static ResultCode parseStatus(String s) throws ParseException{
    int code = parseNumber(s);
    ResultCode status = ResultCode.fromCode(code);
    if (status != null) {
      return status;
    }
    throw new ParseException("unexpected code: "+code, 0);
  }

  /**
   * The limit n keeps any further '|' characters inside the last field. A reply with no '|' is
   * rejected. Shorter replies are padded with nulls: "0|ok" with n=8 gives "0", "ok" and six
   * nulls.
   */
  static String[] splitFields(String msg, int n) throws ParseException {
    String[] r = msg.split("\\|", n);
    if (r.length < 2) {
      throw new ParseException("Invalid response: " + msg, 0);
    }
    if (r.length < n) {
      // 補滿柵欄
      String[] nr = new String[n];
      System.arraycopy(r, 0, nr, 0, r.length);
      return nr;
    }
    return r;
  }

  /**
   * Same as splitFields but with no minimum, so text without '|' gives one field followed by
   * nulls.
   */
  static String[] splitFieldsPadded(String msg, int n) {
    String[] r= msg.split("\\|", n);
    if (r.length < n) {
      // 補滿柵欄
      String[] nr = new String[n];
      System.arraycopy(r, 0, nr, 0, r.length);
      return nr;
    }
    return r;
  }

  /**
   * 去除憑證開頭
   * @param cert
   * @return
   */
  public static String stripPemMarkers(String cert) {
    if (cert == null) {
      return null;
    }
    return cert.replaceAll("-----[A-Za-z ]+-----", "").replaceAll("\\s", "");
  }
}
