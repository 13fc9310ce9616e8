package com.welnotix.cert.tmc;

import com.welnotix.crypto.CryptoException;
import com.welnotix.crypto.CryptoUtil;
import com.welnotix.encoding.base64.Base64;

import g.a.b_2;
import g.a.c_2;

import java.io.IOException;
import java.util.Map;

public class SignedTransport extends Transport {

  private static final b_2 LOG = c_2.i(SignedTransport.class);
  private String secret;

  public SignedTransport(String secret){
    this.secret = secret;
  }

  @Override
  public String send(String baseUrl, TmcEndpoint endpoint, Map<String, String> params) throws IOException {
    StringBuilder serialized = new StringBuilder();
    for (String value : params.values()) {
      if (value != null) {
        serialized.append(value);
      }
    }
    String plain = serialized.toString();
    LOG.q("需認證資料: {}", plain);
    String mac;
    try {
      mac = Base64.encodeUrlSafe(CryptoUtil.sha256OfString(secret + plain));
    } catch (CryptoException e) {
      throw new IOException("failed to calculate mac", e);
    }
    LOG.q("MAC: {}", mac);
    params.put("checkCode", mac);
    return post(baseUrl + endpoint.getAgentPath(), params);
  }
}
