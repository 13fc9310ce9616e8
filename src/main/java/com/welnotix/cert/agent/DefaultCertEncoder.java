/*
 * Turns a certificate or a PKCS#10 request into a digest of its SubjectPublicKeyInfo. Both methods
 * end in encodeDerBase64, so each result is a URL-safe Base64 SHA-256 string and not the key
 * itself.
 */
package com.welnotix.cert.agent;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.welnotix.crypto.CryptoException;
import com.welnotix.crypto.CryptoUtil;
import com.welnotix.encoding.base64.Base64;

import java.io.IOException;
import java.security.cert.X509Certificate;

public class DefaultCertEncoder implements CertEncoder {

  /**
   * DER-encodes the key info, hashes it with SHA-256, and returns the hash in URL-safe Base64.
   */
  static public String encodeDerBase64(SubjectPublicKeyInfo der) throws CryptoException {
    byte[] bytes;
    try {
      bytes = der.getEncoded("DER");
    } catch (java.io.IOException e) {
      throw new CryptoException(e);
    }
    bytes = CryptoUtil.sha256(bytes);
    return Base64.encodeUrlSafe(bytes);
  }

  @Override
  public String encodeCertPublicKey(byte[] der) throws CryptoException {
    X509Certificate cert = CertUtil.parseX509Certificate(der);
    SubjectPublicKeyInfo pubKey;
    try {
      // Re-parses the JCE key encoding into a BouncyCastle SubjectPublicKeyInfo so that both paths
      // hash the same structure.
      pubKey = SubjectPublicKeyInfo.getInstance( ASN1Primitive.fromByteArray(cert.getPublicKey().getEncoded()));
    } catch (IOException e) {
      throw new CryptoException(e);
    }
    return encodeDerBase64(pubKey);
  }

  @Override
  public String encodePkcs7(byte[] der) throws CryptoException {
    try {
      // The input is read as a PKCS#10 certification request, and only its public-key info is
      // used.
      CertificationRequest pkcs7 = CertificationRequest.getInstance(ASN1Primitive.fromByteArray(der));
      SubjectPublicKeyInfo cert = pkcs7.getCertificationRequestInfo().getSubjectPublicKeyInfo();
      return encodeDerBase64(cert);
    } catch (IOException e) {
      throw new CryptoException(e);
    }
  }

}
