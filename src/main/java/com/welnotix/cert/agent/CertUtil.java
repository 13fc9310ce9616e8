/*
 * Gives static access to certificate work. It parses Base64 or DER into X.509 data and reorders
 * distinguished names into a C-first form. It builds a lookup key from CN plus the C/O/OU parts.
 * Key operations go to an agent and encoding goes to an encoder, both installed once through the
 * static setters. Calling a delegating method before its setter throws IllegalStateException, not
 * CryptoException; hasAgent and hasEncoder let callers check first.
 */
package com.welnotix.cert.agent;

import com.welnotix.crypto.CryptoException;
import com.welnotix.encoding.base64.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;

/**
 * 憑證處理
 */
public class CertUtil {

  /**
   * Process-wide; every caller shares whatever setAgent last stored.
   */
  private static TwcaAgent agent = null;
  private static CertEncoder encoder = null;

  /**
   * 取得憑證資料
   * @param cert  Base64 String
   * @return 憑證內容
   */
  public static CertInfo parseCertificate(String cert) throws CryptoException {
    byte[] bytes;
    try {
      // Input is URL-safe Base64, and a bad character surfaces as CryptoException rather than
      // IllegalArgumentException.
      bytes = Base64.decodeUrlSafe(cert);
    } catch (IllegalArgumentException e) {
      throw new CryptoException("Invalid Base64 data", e);
    }
    X509Certificate x509cert = parseX509Certificate(bytes);
    if (x509cert == null) {
      throw new CryptoException("Invalid cert data");
    }
    CertInfo ci = new CertInfo();
    try {
      // BigInteger.toString(16) drops leading zeros, so an odd digit count gets one "0" prepended:
      // 255 gives "ff", 4095 gives "0fff".
      String tmpSerial = x509cert.getSerialNumber().toString(16);
      if ((tmpSerial.length() % 2) == 1 ){
        tmpSerial = "0"+tmpSerial;
      }
      ci.setSerialNumber(tmpSerial);
      // getName() returns the RFC 2253 form, most specific RDN first, and normalizeDn reverses it
      // so C comes first.
      ci.setIssuer(normalizeDn(x509cert.getIssuerX500Principal().getName()));
      ci.setSubject(normalizeDn(x509cert.getSubjectX500Principal().getName()));
      // Reads the normalized subject, whose RDNs are already trimmed, so the "CN=" prefix test
      // matches.
      ci.setCommonName(getCommonName(ci.getSubject()));
      ci.setNotBefore(x509cert.getNotBefore());
      ci.setNotAfter(x509cert.getNotAfter());
    } catch (Exception e) {
      // Any failure while reading the fields is wrapped, so callers see only CryptoException.
      throw new CryptoException("Cert field unavailable: ", e);
    }

    return ci;
  }

  /**
   * 產生 CSR
   * @param keysize 金鑰長度
   * @param cn      Subject
   * @param pin     PIN
   * @return CsrResult
   * @throws CryptoException
   */
  public static CsrResult generateCsr(int keysize, String cn, String pin) throws CryptoException {
    if (agent == null) {
      throw new IllegalStateException("缺少TWCA行動安控元件");
    }
    return agent.generateCsr(keysize, cn, pin);
  }

  /**
   * 更換 PIN
   * @param token 憑證 Serial
   * @param oldPin PIN
   * @param newPin 新 PIN
   * @return 憑證 Serial
   * @throws CryptoException
   */
  public static String changePin(String token, String oldPin, String newPin) throws CryptoException {
    if (agent == null) {
      throw new IllegalStateException("缺少TWCA行動安控元件");
    }
    return agent.changePin(token, oldPin, newPin);
  }

  /**
   * 匯入憑證
   * @param cert 憑證內容
   * @param sn 憑證 Serial
   * @param pin PIN
   * @return 憑證 Serial
   * @throws CryptoException
   */
  public static String importCert(String cert, String sn, String pin) throws CryptoException {
    if (agent == null) {
      throw new IllegalStateException("缺少TWCA行動安控元件");
    }
    return agent.importCert(cert, sn, pin);
  }

  /**
   * Only the first certificate in the stream is returned and any others are ignored. An empty
   * stream throws CryptoException.
   */
  public static X509Certificate parseX509Certificate(byte[] der) throws CryptoException {
    try {
      InputStream in = new ByteArrayInputStream(der);
      X509Certificate cert = null;
      CertificateFactory cf = CertificateFactory.getInstance("X.509");

      Iterator<? extends Certificate> certs = cf.generateCertificates(in).iterator();
      if (certs.hasNext()) {
        cert = (X509Certificate)certs.next();
      } else {
        throw new CryptoException("certificate unavailable");
      }
      return cert;
    } catch (CertificateException e) {
      throw new CryptoException(e);
    }
  }

  /**
   * Example: cn "user1" and subject "CN=user1,OU=Dept,O=Org,C=TW" give "user1^C=TW,O=Org,OU=Dept".
   */
  public static String buildCertKey(String cn, String subject) {
    return cn + "^" + keepCoOuFields(subject);
  }

  /**
   * Encodes the certificate's public key with the configured encoder.
   *
   * @param der
   */
  public static String encodeCertPublicKey(byte[] der) throws CryptoException {
    if (encoder == null) {
      throw new IllegalStateException("缺少非JCE PKI Provider");
    }
    return encoder.encodeCertPublicKey(der);
  }

  /**
   * Encodes the DER data with the configured encoder.
   *
   * @param der
   * @throws CryptoException
   */
  public static String encodePkcs7(byte[] der) throws CryptoException {
    if (encoder == null) {
      throw new IllegalStateException("缺少非JCE PKI Provider");
    }
    return encoder.encodePkcs7(der);
  }

  /**
   * 取得CommName
   * @param subject
   * @return
   */
  public static String getCommonName(String subject) {
    // Splits on commas not preceded by a backslash, so escaped commas stay inside an RDN. The
    // match is case-sensitive, the first CN wins, and null is returned when no RDN begins with
    // "CN=".
    String[] rdnSequence = subject.split("(?<!\\\\),");
    if (rdnSequence.length > 0) {
      for (String rdn : rdnSequence) {
        if (rdn.startsWith("CN=")) {
          return rdn.substring(3).trim();
        }
      }
    }
    return null;
  }

  /**
   * 只保留C、O、OU欄位的Subject
   * @param subject
   * @return
   */
  public static String keepCoOuFields(String subject) {
    // The subject is normalized first, so the kept parts appear in C-first order whatever order
    // the input used.
    String[] rdnSequence = normalizeDn(subject).split("(?<!\\\\),");
    StringBuilder finalDN = new StringBuilder();
    for (String rdn : rdnSequence) {
      if (rdn.startsWith("C=") || rdn.startsWith("O=") || rdn.startsWith("OU=")) {
        finalDN.append(rdn).append(",");
      }
    }
    // With no C, O or OU present the builder is empty and the result is "".
    if (finalDN.length() > 0) {
      // 去掉最後面一個逗號
      finalDN.delete(finalDN.length() - 1, finalDN.length());
    }
    return finalDN.toString();
  }

  /**
   * Subject正規化
   * @param subject
   * @return
   */
  public static String normalizeDn(String subject) {
    // A DN that already begins with "C=" is returned unchanged and untrimmed. Any other DN has its
    // RDN order reversed and each RDN trimmed: "CN=a, O=b,C=TW" becomes "C=TW,O=b,CN=a".
    if (subject.startsWith("C=")) {
      return subject;
    }
    String[] rdnSequence = subject.split("(?<!\\\\),"); // 往前要不是\, 後面直接的,
    StringBuilder finalDN = new StringBuilder(subject.length());
    for (int i = rdnSequence.length - 1; i >= 0; i--){
      if (i != (rdnSequence.length - 1)) {
        finalDN.append(',');
      }
      finalDN.append(rdnSequence[i].trim());
    }
    return finalDN.toString();
  }

  /**
   * Replaces any earlier encoder for all callers.
   */
  public static void setEncoder(CertEncoder encoder) {
    CertUtil.encoder = encoder;
  }

  public static boolean hasEncoder() {
    return encoder != null;
  }

  /**
   * Replaces any earlier agent for all callers.
   */
  public static void setAgent(TwcaAgent agent) {
    CertUtil.agent = agent;
  }

  public static boolean hasAgent() {
    return agent != null;
  }
}
