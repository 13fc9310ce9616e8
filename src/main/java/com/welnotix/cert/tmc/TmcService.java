/*
 * Builds form parameters for each request, sends them through the transport, and parses the
 * '|'-delimited reply into typed responses. Status lookups are served from the shared
 * FnStatusCache when possible. Apply, renew and report first evict the matching entry, so the next
 * lookup goes to the server.
 */
package com.welnotix.cert.tmc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * TMC service用來呼叫TWCA的API
 *
 */
public class TmcService {

  private static final Logger LOG = LoggerFactory.getLogger(TmcService.class);

  private String baseUrl;
  /**
   * Chosen once in the constructor; it decides plain or signed posting for every call.
   */
  private Transport transport;
  private FnStatusCache cache;

  public TmcService(String baseUrl) {
   // With no key, requests go unsigned to the plain endpoint paths.
   this(baseUrl, null);
  }

  public TmcService(String baseUrl, String tmcKey) {
    LOG.debug("new TmcService: {}", baseUrl);
    this.transport = (tmcKey == null) ? new Transport() : new SignedTransport(tmcKey);
    this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    // The cache is shared by every TmcService instance in the process.
    this.cache = FnStatusCache.getInstance();
  }

  /**
   * 查詢憑證申請狀態
   *
   * @param certSerial
   * @param cn
   *
   * @throws IOException
   * @throws ParseException
   */
  public FnStatusResponse getFnStatus(String id, String deviceType, String deviceId, String venderId, String cn, String certSerial)
      throws IOException, ParseException {
    // The key leaves out deviceType, cn and certSerial, so a cached reply is returned for any
    // value of those with the same id, deviceId and venderId.
    CacheKey cacheKey = new CacheKey(id, deviceId, venderId);
    FnStatusResponse status = cache.get(cacheKey);
    if (status != null) {
      LOG.info("get FnStatus from cache");
      return status;
    }
    // The id is logged as a mask.
    LOG.info("getFnStatus2: {}, {}, {}, {}, {}, {}", "***", deviceType, deviceId, venderId, cn, certSerial);

    // Insertion order fixes both the form field order and the MAC input order in SignedTransport.
    Map<String, String> params = new LinkedHashMap<>();
    params.put("id", id);
    params.put("deviceType", deviceType);
    params.put("deviceId", deviceId);
    params.put("venderId", venderId);
    params.put("cn", cn);
    params.put("hexSerial", certSerial);

    String reply = transport.send(baseUrl, TmcEndpoint.GET_FN_STATUS_2, params);
    LOG.info(reply);

    // Expects eight fields: status, msg, three reserved, cn, sequence, cert. Missing trailing ones
    // become null.
    String[] fields = ResponseParser.splitFields(reply, 8);
    status = new FnStatusResponse(
            ResponseParser.parseStatus(fields[0]),
            fields[1],                                  // msg
            ResponseParser.parseOptionalInteger(fields[2]), // reserved
            ResponseParser.parseOptionalInteger(fields[3]), // reserved
            fields[4],                                  // cn
            ResponseParser.parseOptionalInteger(fields[5]), // reserved
            ResponseParser.parseOptionalInteger(fields[6]),
            fields[7]                                   // cert base64
    );
    // 申請成功的結果放入cache
    if (status.getStatus() == ResultCode.OK) {
      // Only OK replies are cached, so an error is asked again on the next call.
      cache.put(cacheKey, status);
    }
    return status;
  }

  /**
   * 通知申請完成
   */
  public TmcResponse reportCert(String id, String deviceType, String deviceId, String venderId)
      throws IOException, ParseException {
    CacheKey cacheKey = new CacheKey(id, deviceId, venderId);
    // Eviction happens before sending, so it takes effect even if the request then fails.
    cache.remove(cacheKey);
    LOG.info("reportCert: {}, {}, {}, {}", "***", deviceType, deviceId, venderId);
    Map<String, String> params = new LinkedHashMap<>();
    params.put("id", id);
    params.put("deviceType", deviceType);
    params.put("deviceId", deviceId);
    params.put("venderId", venderId);

    String reply = transport.send(baseUrl, TmcEndpoint.REPORT_CERT, params);
    // Everything after the first '|' is kept as the message.
    String[] fields = ResponseParser.splitFields(reply, 2);
    return new TmcResponse(
            ResponseParser.parseStatus(fields[0]),
            fields[1]	// msg
    );
  }

  public TmcResponse applyCert(String id, String deviceType, String deviceId, String venderId, String csr)
      throws IOException, ParseException {
    CacheKey cacheKey = new CacheKey(id, deviceId, venderId);
    // Evicted before sending so a later status lookup does not return the reply from before the
    // application.
    cache.remove(cacheKey);
    LOG.info("applyCert: {}, {}, {}, {}, {}", "***", deviceType, deviceId, venderId, csr);

    Map<String, String> params = new LinkedHashMap<>();
    params.put("id", id);
    params.put("deviceType", deviceType);
    params.put("deviceId", deviceId);
    params.put("venderId", venderId);
    // Stored as null: SignedTransport skips it when building the MAC, but the key stays in the
    // map.
    params.put("passwd", null);
    params.put("csr", csr);

    String reply = transport.send(baseUrl, TmcEndpoint.APPLY_CERT, params);
    LOG.info(reply);

    String[] fields = ResponseParser.splitFields(reply, 2);
    return new TmcResponse(
            ResponseParser.parseStatus(fields[0]),
            fields[1]
    );
  }

  public TmcResponse renewCert(String id, String deviceType, String deviceId, String venderId, String csr, String sign, String certSn)
          throws IOException, ParseException {
    CacheKey cacheKey = new CacheKey(id, deviceId, venderId);
    // Evicted before sending, as in applyCert.
    cache.remove(cacheKey);
    LOG.info("renewCert: {}, {}, {}, {}, {}, {}, {}", "***", deviceType, deviceId, venderId, csr, sign, certSn);

    Map<String, String> params = new LinkedHashMap<>();
    params.put("id", id);
    params.put("deviceType", deviceType);
    params.put("deviceId", deviceId);
    params.put("venderId", venderId);
    params.put("csr", csr);
    params.put("sign", sign);
    params.put("certSn", certSn);

    String reply = transport.send(baseUrl, TmcEndpoint.RENEW_CERT, params);
    LOG.info(reply);

    String[] fields = ResponseParser.splitFields(reply, 2);
    return new TmcResponse(
            ResponseParser.parseStatus(fields[0]),
            fields[1]
    );
  }

  public CertQueryResponse queryCert(String id, String deviceType, String deviceId, String venderId, String serialHex)
          throws IOException, ParseException {
    LOG.info("queryCert: {}, {}, {}, {}, {}", "***", deviceType, deviceId, venderId, serialHex);

    Map<String, String> params = new LinkedHashMap<>();
    params.put("id", id);
    params.put("deviceType", deviceType);
    params.put("deviceId", deviceId);
    params.put("venderId", venderId);
    // The caller gives hex and the server takes decimal: "0FFF" is sent as "4095". Null or empty
    // is sent unchanged.
    params.put("serial", ResponseParser.hexToDecimal(serialHex)); // dec serial

    String reply = transport.send(baseUrl, TmcEndpoint.QUERY_CERT, params);
    LOG.info(reply);

    // Splitting with n=2 leaves the remaining '|' fields in fields[1], and CertQueryResponse
    // splits those into six.
    String[] fields = ResponseParser.splitFields(reply, 2);
    return new CertQueryResponse(
            ResponseParser.parseStatus(fields[0]), fields[1]);
  }

}
