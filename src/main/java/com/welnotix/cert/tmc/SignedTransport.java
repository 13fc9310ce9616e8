/*
 * Adds a checkCode field before posting to the agent path. The field is URL-safe Base64 of SHA-256
 * over the secret followed by every non-null parameter value.
 */
package com.welnotix.cert.tmc;

import com.welnotix.crypto.CryptoException;
import com.welnotix.crypto.CryptoUtil;
import com.welnotix.encoding.base64.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Map;

public class SignedTransport extends Transport {

  private static final Logger LOG = LoggerFactory.getLogger(SignedTransport.class);
  private String secret;

  public SignedTransport(String secret){
    this.secret = secret;
  }

  @Override
  public String send(String baseUrl, TmcEndpoint endpoint, Map<String, String> params) throws IOException {
    StringBuilder serialized = new StringBuilder();
    // Values are joined in map iteration order with no separator. TmcService passes a
    // LinkedHashMap, so insertion order defines the MAC input.
    for (String value : params.values()) {
      if (value != null) {
        serialized.append(value);
      }
    }
    String plain = serialized.toString();
    LOG.debug("需認證資料: {}", plain);
    String mac;
    try {
      // Null values are left out of the MAC input but remain in the map.
      mac = Base64.encodeUrlSafe(CryptoUtil.sha256OfString(secret + plain));
    } catch (CryptoException e) {
      // Crypto failures surface as IOException, like transport errors.
      throw new IOException("failed to calculate mac", e);
    }
    LOG.debug("MAC: {}", mac);
    // This changes the caller's map. It is added after the MAC is computed, so the code does not
    // cover itself.
    params.put("checkCode", mac);
    return post(baseUrl + endpoint.getAgentPath(), params);
  }
}
