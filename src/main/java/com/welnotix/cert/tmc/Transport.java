/*
 * Unsigned transport: it form-posts the parameters to the base URL plus the endpoint's plain path.
 * post is protected so SignedTransport can reuse it with the agent path.
 */
package com.welnotix.cert.tmc;

import com.welnotix.cert.util.FormPostClient;

import java.io.IOException;
import java.util.Map;

public class Transport {

  public String send(String baseUrl, TmcEndpoint endpoint, Map<String, String> params) throws IOException {
    return post(baseUrl + endpoint.getPath(), params);
  }

  protected String post(String url, Map<String, String> params) throws IOException {
    return FormPostClient.postForm(url, params);
  }
}
