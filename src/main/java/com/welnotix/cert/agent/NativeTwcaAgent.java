/*
 * Implements the agent operations over a native client library. Each call passes its arguments to
 * the library and checks the int it returns. On 0 the result, a token, is read back from the
 * library with a separate getter. Other codes become a CryptoException that carries the code.
 */
package com.welnotix.cert.agent;

import android.content.Context;

import com.welnotix.crypto.CryptoException;
import com.welnotix.cert2.TwcaClient;

public class NativeTwcaAgent implements TwcaAgent {

  private TwcaClient nativeLib = new TwcaClient();

  /**
   * The library is initialized once here. A nonzero return throws RuntimeException, so no agent
   * exists with a failed library.
   */
  public NativeTwcaAgent(Context context) {
    int ret = this.nativeLib.initialize(context);
    if (ret!=0) {
      throw new RuntimeException("twca lib Load 失敗: "+ret);
    }
  }


  @Override
  public String importCert(String cert, String sn, String pin) throws CryptoException {
    if (this.nativeLib == null) {
      throw new IllegalStateException("twca lib 未初始化");
    }
    // The library takes pin before sn; the last argument is a fixed value.
    int ret = this.nativeLib.authenticateChallenge(cert, pin, sn, 4096);
    if (ret==0) {
      // The token is read from the library after the call succeeds, not taken from the call's
      // return value.
      return this.nativeLib.getToken();
    } else {
      throw new CryptoException("twca lib ImportCert 失敗", ret);
    }
  }

  @Override
  public CsrResult generateCsr(int keysize, String cn, String pin) throws CryptoException {
    if (this.nativeLib == null) {
      throw new IllegalStateException("twca lib 未初始化");
    }
    // "CN=" is prepended here, so callers pass the bare common name.
    int ret = this.nativeLib.generateCsr(keysize, "CN="+cn, pin);
    if (ret==0) {
      CsrResult csrResult = new CsrResult();
      csrResult.setPrivateKey(this.nativeLib.getToken());
      csrResult.setCsr(this.nativeLib.getEncryptedCn());
      return csrResult;
    } else {
      throw new CryptoException("twca lib MakeCSR 失敗", ret);
    }
  }

  @Override
  public String changePin(String token, String oldPin, String newPin) throws CryptoException {
    if (this.nativeLib == null) {
      throw new IllegalStateException("twca lib 未初始化");
    }
    int ret =  this.nativeLib.authenticate(token, oldPin, newPin);
    if (ret==0) {
      return this.nativeLib.getToken();
    } else if (ret == 28687) {
      return token;
    } else {
      throw new CryptoException("twca lib ChangePIN 失敗", ret);
    }
  }

}
