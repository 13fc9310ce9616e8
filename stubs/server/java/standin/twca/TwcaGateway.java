// Stands in for the TWCA mobile certificate gateway (TMC/MGW) that com.welnotix.cert.tmc.TmcService calls:
// form-POST endpoints GetFnStatus2, ApplyCert, ReNewCert, CertInstallComplete, QueryCert (and their "Agent"
// variants with checkCode), answered "code|fields..." from a test CA's real work, plus /control endpoints for tests.
// Usage: java standin.twca.TwcaGateway --port 18443 [--state <dir>] [--agent-key <secret>] [--key-size <bits>]
package standin.twca;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.text.*;
import java.util.*;
import java.util.regex.*;

import com.sun.net.httpserver.*;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public final class TwcaGateway {

  /** ResultCode values the client knows (com.welnotix.cert.tmc.ResultCode). */
  static final int OK = 0, ERROR = 100, INVALID_PARAM = 200, AGENT_UNAUTHORIZED = 3004;

  private final TestCa ca;
  private final CertBook book;
  private final String agentKey;
  private final int keySize;

  TwcaGateway(TestCa ca, CertBook book, String agentKey, int keySize) {
    this.ca = ca;
    this.book = book;
    this.agentKey = agentKey;
    this.keySize = keySize;
  }

  public static void main(String[] args) throws Exception {
    int port = 18443;
    int keySize = 2048;
    Path state = null;
    String agentKey = null;
    for (int i = 0; i < args.length; i++) {
      String a = args[i];
      if (i + 1 >= args.length) usage(a);
      switch (a) {
        case "--port": port = Integer.parseInt(args[++i]); break;
        case "--state": state = Paths.get(args[++i]); break;
        case "--agent-key": agentKey = args[++i]; break;
        case "--key-size": keySize = Integer.parseInt(args[++i]); break;
        default: usage(a);
      }
    }
    TwcaGateway gw = new TwcaGateway(new TestCa(state), new CertBook(state), agentKey, keySize);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", gw::handle);
    server.start();
    System.out.println("TwcaGateway listening on http://127.0.0.1:" + port + "/" + (state == null ? "" : " state " + state));
  }

  private static void usage(String arg) {
    System.err.println("bad argument " + arg
        + "; usage: TwcaGateway --port 18443 [--state <dir>] [--agent-key <secret>] [--key-size <bits>]");
    System.exit(2);
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (path.startsWith("/control/")) {
        control(ex, path.substring("/control/".length()), body);
        return;
      }
      String name = path.substring(path.lastIndexOf('/') + 1);
      if (!"POST".equals(ex.getRequestMethod())) {
        send(ex, 405, "text/plain", "POST only");
        return;
      }
      Map<String, String> p = parseForm(body);
      String reply;
      boolean agent = name.startsWith("Agent");
      String op = agent ? name.substring(5) : name;
      if (agent && !checkCodeOk(p)) {
        reply = AGENT_UNAUTHORIZED + "|checkCode 驗證失敗";
      } else {
        switch (op) {
          case "GetFnStatus2": reply = fnStatus(p); break;
          case "ApplyCert": reply = applyCert(p); break;
          case "ReNewCert": reply = renewCert(p); break;
          case "CertInstallComplete": reply = installComplete(p); break;
          case "QueryCert": reply = queryCert(p); break;
          default:
            send(ex, 404, "text/plain", "unknown endpoint " + name);
            return;
        }
      }
      System.out.println("[twca] " + name + " id=" + p.get("id") + " venderId=" + p.get("venderId") + " -> "
          + (reply.length() > 80 ? reply.substring(0, 80) + "..." : reply));
      send(ex, 200, "text/plain; charset=UTF-8", reply);
    } catch (Exception e) {
      e.printStackTrace();
      send(ex, 200, "text/plain; charset=UTF-8", ERROR + "|" + e);
    }
  }

  /**
   * SignedTransport: checkCode = Base64url(SHA-256(secret + every other value in the order sent)). Padding is ignored
   * in the comparison (the client's Base64.encodeUrlSafe may or may not pad).
   */
  private boolean checkCodeOk(Map<String, String> p) throws Exception {
    String given = p.get("checkCode");
    if (agentKey == null || given == null) return false;
    StringBuilder plain = new StringBuilder(agentKey);
    for (Map.Entry<String, String> e : p.entrySet()) {
      if (!"checkCode".equals(e.getKey())) plain.append(e.getValue());
    }
    byte[] mac = MessageDigest.getInstance("SHA-256").digest(plain.toString().getBytes(StandardCharsets.UTF_8));
    String want = Base64.getUrlEncoder().withoutPadding().encodeToString(mac);
    return want.equals(given.replace("=", ""));
  }

  /**
   * Reply "0|state|||latestSerialHex||keySize|certBase64" (FnStatusResponse: msg = two-char state, commonName slot =
   * latest serial, sequence = key size for a new CSR, certificate = the latest certificate). States, read by
   * CertRequestTask.parseFnStatus/parseCertState: "10" no usable certificate (need key), "20" issued but not
   * reported installed, "00" installed and active, "01" installed and expiring (renew with a new key).
   */
  private String fnStatus(Map<String, String> p) throws IOException {
    String id = p.get("id");
    if (empty(id)) return INVALID_PARAM + "|id 不可為空";
    CertBook.Rec r = book.latest(id, nz(p.get("venderId")));
    int status = r == null ? -1 : r.status();
    if (r == null || status == CertBook.REVOKED || status == CertBook.EXPIRED) {
      return OK + "|10|||||" + keySize + "|";
    }
    String state = !r.installed ? "20" : status == CertBook.EXPIRING ? "01" : "00";
    return OK + "|" + state + "|||" + TestCa.hex(r.serial()) + "||" + keySize + "|" + r.base64();
  }

  /** Reply "0|certBase64". With a CSR: verify it and issue; with an empty csr: the latest certificate issued. */
  private String applyCert(Map<String, String> p) throws Exception {
    String id = p.get("id");
    if (empty(id)) return INVALID_PARAM + "|id 不可為空";
    String csrText = p.get("csr");
    if (empty(csrText)) {
      CertBook.Rec r = book.latest(id, nz(p.get("venderId")));
      return r == null ? ERROR + "|尚未申請憑證" : OK + "|" + r.base64();
    }
    PKCS10CertificationRequest csr = TestCa.verifiedCsr(csrText);
    if (csr == null) return INVALID_PARAM + "|CSR 格式或簽章錯誤";
    return OK + "|" + issue(p, csr).base64();
  }

  /** Reply "0|certBase64": verify the new CSR, and "sign" over its text with the old certificate (certSn, hex). */
  private String renewCert(Map<String, String> p) throws Exception {
    String id = p.get("id");
    String csrText = p.get("csr");
    String sign = p.get("sign");
    String certSn = p.get("certSn");
    if (empty(id) || empty(csrText) || empty(sign) || empty(certSn)) return INVALID_PARAM + "|缺少參數";
    CertBook.Rec old;
    try {
      old = book.bySerial(id, new BigInteger(certSn, 16));
    } catch (NumberFormatException e) {
      return INVALID_PARAM + "|certSn 格式錯誤";
    }
    if (old == null) return ERROR + "|查無待更新憑證";
    int status = old.status();
    if (status == CertBook.REVOKED) return ERROR + "|憑證已廢止";
    if (status == CertBook.EXPIRED) return ERROR + "|憑證已過期";
    PKCS10CertificationRequest csr = TestCa.verifiedCsr(csrText);
    if (csr == null) return INVALID_PARAM + "|CSR 格式或簽章錯誤";
    String alg = TestCa.verifyRenewSign(old.cert, csrText, sign);
    if (alg == null) return ERROR + "|舊憑證簽章驗證失敗";
    System.out.println("[twca] renewal sign verified (" + alg + ") with " + TestCa.hex(old.serial()));
    return OK + "|" + issue(p, csr).base64();
  }

  /** Subject CN "<id>::<deviceType>": contains the id (CertDatabase "cn like %id%") and "::"+deviceType (isMobileCert). */
  private CertBook.Rec issue(Map<String, String> p, PKCS10CertificationRequest csr) throws Exception {
    String id = p.get("id");
    String venderId = nz(p.get("venderId"));
    String deviceType = nz(p.get("deviceType"));
    X509CertificateHolder cert = ca.issue(csr.getSubjectPublicKeyInfo(), id + "::" + deviceType, venderId);
    CertBook.Rec r = new CertBook.Rec(id, venderId, deviceType, nz(p.get("deviceId")), cert);
    book.add(r);
    System.out.println("[twca] issued " + TestCa.hex(r.serial()) + " CN=" + r.cn() + " (csr subject " + csr.getSubject() + ")");
    return r;
  }

  /** Reply "0|OK": the latest certificate of (id, venderId) is reported installed. */
  private String installComplete(Map<String, String> p) throws IOException {
    if (empty(p.get("id"))) return INVALID_PARAM + "|id 不可為空";
    CertBook.Rec r = book.latest(p.get("id"), nz(p.get("venderId")));
    if (r == null) return ERROR + "|尚未申請憑證";
    synchronized (book) {
      r.installed = true;
      book.save();
    }
    return OK + "|OK";
  }

  /**
   * Reply "0|found|serialDecimal|state|CN|ntb|nta" (CertQueryResponse: found 1/0, state 0/20/30/31, dates
   * yyyyMMddHHmmss Asia/Taipei). An unknown serial answers found 0 with state 40, which the client reads as no
   * certificate (toCertState → null).
   */
  private String queryCert(Map<String, String> p) throws IOException {
    String id = p.get("id");
    String serial = p.get("serial");
    if (empty(id) || empty(serial)) return INVALID_PARAM + "|缺少參數";
    BigInteger sn;
    try {
      sn = new BigInteger(serial);
    } catch (NumberFormatException e) {
      return INVALID_PARAM + "|serial 格式錯誤";
    }
    CertBook.Rec r = book.bySerial(id, sn);
    if (r == null) return OK + "|0|" + serial + "|" + CertBook.UNKNOWN + "|||";
    return OK + "|1|" + sn + "|" + r.status() + "|" + r.cn() + "|" + taipei(r.cert.getNotBefore()) + "|"
        + taipei(r.cert.getNotAfter());
  }

  private static final Pattern JSON_FIELD = Pattern.compile("\"(id|serial)\"\\s*:\\s*\"([^\"]*)\"");

  /** GET /control/ca; POST /control/{revoke,expiring,expired} with id (and optional serial, hex) as JSON, form or query. */
  private void control(HttpExchange ex, String what, String body) throws IOException {
    if (what.equals("ca")) {
      send(ex, 200, "application/x-pem-file", ca.caPem());
      return;
    }
    int status = what.equals("revoke") ? CertBook.REVOKED : what.equals("expired") ? CertBook.EXPIRED
        : what.equals("expiring") ? CertBook.EXPIRING : -1;
    if (status < 0 || !"POST".equals(ex.getRequestMethod())) {
      send(ex, 404, "text/plain", "unknown control " + what);
      return;
    }
    Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
    if (body.trim().startsWith("{")) {
      Matcher m = JSON_FIELD.matcher(body);
      while (m.find()) p.put(m.group(1), m.group(2));
    } else {
      p.putAll(parseForm(body));
    }
    String id = p.get("id");
    CertBook.Rec r = empty(id) ? null
        : empty(p.get("serial")) ? book.latestOf(id) : book.bySerial(id, new BigInteger(p.get("serial"), 16));
    if (r == null) {
      send(ex, 404, "application/json", "{\"error\":\"no certificate for id\"}");
      return;
    }
    synchronized (book) {
      r.forced = status;
      book.save();
    }
    System.out.println("[twca] control " + what + " " + id + " " + TestCa.hex(r.serial()));
    send(ex, 200, "application/json", "{\"id\":\"" + r.id + "\",\"serial\":\"" + TestCa.hex(r.serial())
        + "\",\"status\":" + status + "}");
  }

  private static String taipei(Date d) {
    SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN);
    f.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
    return f.format(d);
  }

  /** application/x-www-form-urlencoded, UTF-8; keeps the order sent (checkCode depends on it). */
  static Map<String, String> parseForm(String body) {
    Map<String, String> m = new LinkedHashMap<>();
    for (String pair : body.split("&")) {
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      String k = eq < 0 ? pair : pair.substring(0, eq);
      String v = eq < 0 ? "" : pair.substring(eq + 1);
      m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
    return m;
  }

  private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
    byte[] b = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, b.length);
    ex.getResponseBody().write(b);
    ex.close();
  }

  private static boolean empty(String s) {
    return s == null || s.isEmpty();
  }

  private static String nz(String s) {
    return s == null ? "" : s;
  }
}
