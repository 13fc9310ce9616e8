package com.welnotix.cert.agent;

import b.a.f_2;
import b.a.u0.b_2;
import b.a.w0.e_2;
import com.welnotix.crypto.CryptoException;
import com.welnotix.crypto.CryptoUtil;
import com.welnotix.encoding.base64.Base64;

import java.io.IOException;
import java.security.cert.X509Certificate;

public class DefaultCertEncoder implements CertEncoder {

  static public String encodeDerBase64(e_2 der) throws CryptoException {
    byte[] bytes;
    try {
      bytes = der.e("DER");
    } catch (java.io.IOException e) {
      throw new CryptoException(e);
    }
    bytes = CryptoUtil.sha256(bytes);
    return Base64.encodeUrlSafe(bytes);
  }

  @Override
  public String encodeCertPublicKey(byte[] der) throws CryptoException {
    X509Certificate cert = CertUtil.parseX509Certificate(der);
    e_2 pubKey;
    try {
      pubKey = e_2.h( f_2.i(cert.getPublicKey().getEncoded()));
    } catch (IOException e) {
      throw new CryptoException(e);
    }
    return encodeDerBase64(pubKey);
  }

  @Override
  public String encodePkcs7(byte[] der) throws CryptoException {
    try {
      b_2 pkcs7 = b_2.h(f_2.i(der));
      e_2 cert = pkcs7.g().h();
      return encodeDerBase64(cert);
    } catch (IOException e) {
      throw new CryptoException(e);
    }
  }

}
