// Stands in for the trading backend's HTTP side, in the forms the client's com.lorvino.ajax.manager APIs post and
// its com.lorvino.pkt classes parse: login (CORE000/CFUN000000.json form), login of a biometric-bound user with a
// signed PKCS#7 (CORE000/CFUN000006.json), logout (StkQry/Logout); stock, futures/options and out-board orders
// (StkOrd/FUN501-503, FutOrd/FUN401/402/405, OBFutOrd/InsertOrderOutT, ChangeDeleteOut) whose terms travel in the
// signed text (body.b64data); order and deal queries (StkQry/FUN511/512, FutQry/FUN411/412). Order replies echo the
// request header as "reqh"; order reports go to the account owner: OR00 on mPortal/CLIENT/<uid>B, or OR10 on
// mlg/<ver> for out-board accounts. Control: /control/market {stock: open|closed, session: 0|1}, /control/orders?account=.
package standin.backend;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import static standin.backend.BackendServer.json;
import static standin.backend.Market.str;

final class HttpApi {

  interface Handler {
    JsonObject handle(JsonObject in, String remoteIp) throws Exception;
  }

  /** An order request that passed the token, account and signer checks. */
  private static final class Signed {
    JsonObject header;
    Accounts.User user;
    String account, text;
    Map<String, String> fields = new HashMap<>();
    String[] slots;
  }

  private static final Set<String> STOCK = Set.of("S"), FUTURES = Set.of("F", "O"), OUT_BOARD = Set.of("OBF", "OBO");

  private final BackendServer srv;
  final Accounts accounts;
  final Orders orders;

  private HttpApi(BackendServer srv, Accounts accounts) {
    this.srv = srv;
    this.accounts = accounts;
    orders = new Orders(srv);
  }

  /** The data file whose "users" the login service keeps (set before the server starts). */
  static Path dataFile;

  /** Adds the HTTP side to the server's HTTP port before it opens. */
  static HttpApi start(BackendServer srv) throws IOException {
    HttpApi api = new HttpApi(srv, Accounts.load(dataFile));
    HttpServer http = srv.http;
    http.createContext("/CORE000/CFUN000000.json", ex -> api.serve(ex, api::login));
    http.createContext("/CORE000/CFUN000006.json", ex -> api.serve(ex, api::loginBound));
    http.createContext("/StkQry/Logout", ex -> api.serve(ex, api::logout));
    http.createContext("/StkOrd/FUN501", ex -> api.serve(ex, api::stockNew));
    http.createContext("/StkOrd/FUN502", ex -> api.serve(ex, api::stockChange));
    http.createContext("/StkOrd/FUN503", ex -> api.serve(ex, api::stockPrice));
    http.createContext("/StkQry/FUN511", ex -> api.serve(ex, (in, ip) -> api.query(in, STOCK, false)));
    http.createContext("/StkQry/FUN512", ex -> api.serve(ex, (in, ip) -> api.query(in, STOCK, true)));
    http.createContext("/FutOrd/FUN401", ex -> api.serve(ex, api::futuresNew));
    http.createContext("/FutOrd/FUN402", ex -> api.serve(ex, api::futuresChange));
    http.createContext("/FutOrd/FUN405", ex -> api.serve(ex, api::futuresPrice));
    http.createContext("/FutQry/FUN411", ex -> api.serve(ex, (in, ip) -> api.query(in, FUTURES, false)));
    http.createContext("/FutQry/FUN412", ex -> api.serve(ex, (in, ip) -> api.query(in, FUTURES, true)));
    http.createContext("/OBFutOrd/InsertOrderOutT", ex -> api.serve(ex, api::outBoardNew));
    http.createContext("/OBFutOrd/ChangeDeleteOut", ex -> api.serve(ex, api::outBoardChange));
    http.createContext("/control/market", ex -> api.serve(ex, api::market));
    http.createContext("/control/orders", ex -> api.serve(ex, api::orderState));
    srv.touches = new Touches(srv, api);
    srv.restock = new Restock(srv, api, srv.touches);
    Positions positions = Positions.load(dataFile, api.orders);
    srv.risk = new Risk(srv, api, positions);
    OutBoardQueries.register(srv, api, positions);
    srv.log("HTTP trading side ready: " + api.accounts.users.keySet());
    return api;
  }

  // ---- session -------------------------------------------------------------------------------------------------

  /** CFUN000000 form {uid, pass = md5(password), memPass, appVersion, source, device_*, push_token, appHash}. */
  private JsonObject login(JsonObject in, String remoteIp) {
    Accounts.User u = accounts.check(str(in, "uid"), str(in, "pass"));
    if (u == null) {
      srv.log("login refused for " + str(in, "uid"));
      return BackendServer.serviceResponse("01-001", "帳號或密碼錯誤", JsonNull.INSTANCE);
    }
    return loggedIn(u, remoteIp);
  }

  /**
   * CFUN000006 form {cert: the PKCS#7 the app signed with the user's certificate, bind: the bound id}. The signed
   * text "idno=..,device_uuid=..,..,time=<ms>" must name the bound id, be signed by a certificate issued to it and be
   * fresh (10 minutes).
   */
  private JsonObject loginBound(JsonObject in, String remoteIp) throws Exception {
    String bind = str(in, "bind");
    CMSSignedData p7 = new CMSSignedData(Base64.getDecoder().decode(str(in, "cert")));
    SignerInformation signer = p7.getSignerInfos().getSigners().iterator().next();
    @SuppressWarnings("unchecked")
    Collection<X509CertificateHolder> certs = p7.getCertificates().getMatches(signer.getSID());
    X509CertificateHolder cert = certs.isEmpty() ? null : certs.iterator().next();
    Map<String, String> f = fields(new String((byte[]) p7.getSignedContent().getContent(), StandardCharsets.UTF_8));
    String problem = cert == null || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)) ? "簽章驗證失敗"
        : !cert.getSubject().toString().contains("CN=" + bind + "::") || !bind.equalsIgnoreCase(f.get("idno")) ? "簽章者與綁定帳號不符"
        : Math.abs(System.currentTimeMillis() - Long.parseLong(f.getOrDefault("time", "0"))) > 600_000 ? "簽章已逾時"
        : accounts.user(bind) == null ? "查無此用戶" : null;
    if (problem != null) {
      srv.log("bound login refused for " + bind + ": " + problem);
      return BackendServer.serviceResponse("01-002", problem, JsonNull.INSTANCE);
    }
    return loggedIn(accounts.user(bind), remoteIp);
  }

  private JsonObject loggedIn(Accounts.User u, String remoteIp) {
    String token = accounts.issue(u);
    srv.log("login " + u.uid + ": token " + token + ", accounts " + u.accounts);
    JsonObject reply = BackendServer.serviceResponse("00-000", "登入成功", Accounts.loginBody(u, token));
    reply.getAsJsonObject("serviceResponse").addProperty("remoteIP", remoteIp);
    return reply;
  }

  /** StkQry/Logout {header{fun Logout, token}, body{idno}}: the token is dropped. */
  private JsonObject logout(JsonObject in, String remoteIp) {
    JsonObject h = in.getAsJsonObject("header");
    Accounts.User u = accounts.byToken(str(h, "token"));
    JsonObject b = in.getAsJsonObject("body");
    if (u == null || !u.uid.equalsIgnoreCase(str(b, "idno"))) return refused(h, new Orders.Refused("02-001", "登入逾時，請重新登入"));
    accounts.drop(str(h, "token"));
    srv.log("logout " + u.uid);
    return BackendServer.template(h, BackendServer.header("00-000", "登出成功"), new JsonObject());
  }

  // ---- orders --------------------------------------------------------------------------------------------------

  /** Token, account (header branch_id + cust_id) and signed text (its idno must be the token's user). */
  private Signed signed(JsonObject in, boolean positional) {
    Signed s = new Signed();
    s.header = in.getAsJsonObject("header");
    s.user = accounts.byToken(str(s.header, "token"));
    if (s.user == null) throw new Orders.Refused("02-001", "登入逾時，請重新登入");
    s.account = Accounts.account(s.user, str(s.header, "branch_id"), str(s.header, "cust_id"));
    if (s.account == null) throw new Orders.Refused("02-002", "帳號錯誤");
    JsonObject b = in.getAsJsonObject("body");
    String b64 = b == null ? null : str(b, "b64data");
    if (b64 == null || str(b, "pkcs1") == null || str(b, "signcode") == null) throw new Orders.Refused("03-001", "缺少簽章");
    s.text = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
    String idno;
    if (positional) {
      String t = s.text.startsWith("|") && s.text.endsWith("|") ? s.text.substring(1, s.text.length() - 1) : s.text;
      s.slots = t.split("\\|", -1);
      // "...|idno|NO|" closes both forms (a new order adds the day-trade flag after it)
      int no = Arrays.asList(s.slots).lastIndexOf("NO");
      idno = no > 0 ? s.slots[no - 1] : null;
    } else {
      s.fields = fields(s.text);
      idno = s.fields.get("idno");
      if (!Objects.equals(s.fields.get("cust_id"), str(s.header, "cust_id"))) throw new Orders.Refused("03-002", "簽章帳號與委託帳號不符");
    }
    if (!s.user.uid.equalsIgnoreCase(idno)) throw new Orders.Refused("03-002", "簽章者與登入者不符");
    srv.log("signed by " + idno + ": " + s.text);
    return s;
  }

  /** FUN501 {header, body{b64data: stock_no, buysell, apcode, trade, bs_flag, price_flag, od_price, od_qty ...}}. */
  private JsonObject stockNew(JsonObject in, String remoteIp) {
    JsonObject h = in.getAsJsonObject("header");
    try {
      Signed s = signed(in, false);
      Map<String, String> f = s.fields;
      Orders.Order o = newOrder(s, series(f.get("stock_no")), f.get("buysell"), quantity(f.get("od_qty")));
      o.tif = f.get("bs_flag");
      o.strategy = "0";
      o.dayTrade = "N";
      Market.Series se = o.series;
      String priceFlag = f.getOrDefault("price_flag", "");
      switch (priceFlag) {
        case "0": o.price = price(f.get("od_price")); break;
        case "1": o.price = se.ref; break;
        case "2": o.price = se.down; break;
        case "3": o.price = se.up; break;
        case "4": o.type = "MARKET"; break;
        default: throw new Orders.Refused("04-002", "價格別錯誤 " + priceFlag);
      }
      Orders.Result r = orders.place(o);
      push(r, h);
      Date now = new Date();
      boolean pre = o.id == null;
      return BackendServer.template(h, BackendServer.header("00-000", pre ? "預約單已受理" : "委託成功"),
          json("isPreOrder", pre ? "Y" : "N", "orderId", pre ? o.preOrderNo : o.id, "time", hhmmss(now), "date", o.date, "tradeDate", o.date));
    } catch (Orders.Refused e) {
      return refused(h, e);
    }
  }

  /** FUN502: header quantity -> reduce by it; header preOrderNo -> cancel that pre-order; else cancel the order. */
  private JsonObject stockChange(JsonObject in, String remoteIp) {
    JsonObject h = in.getAsJsonObject("header");
    try {
      Signed s = signed(in, false);
      if (str(h, "preOrderNo") != null) {
        orders.cancelPreOrder(str(h, "preOrderNo"), s.account);
        return changed(h, "預約單已刪除");
      }
      Orders.Order o = order(s, h);
      Orders.Result r = str(h, "quantity") != null ? orders.reduce(o, quantity(str(h, "quantity"))) : orders.cancel(o);
      push(r, h);
      return changed(h, str(h, "quantity") != null ? "減量成功" : "刪單成功");
    } catch (Orders.Refused e) {
      return refused(h, e);
    }
  }

  /** FUN503: the new price is the signed od_price. */
  private JsonObject stockPrice(JsonObject in, String remoteIp) {
    JsonObject h = in.getAsJsonObject("header");
    try {
      Signed s = signed(in, false);
      Orders.Order o = order(s, h);
      push(orders.amendPrice(o, price(s.fields.getOrDefault("od_price", str(h, "price")))), h);
      return changed(h, "改價成功");
    } catch (Orders.Refused e) {
      return refused(h, e);
    }
  }

  /**
   * FUN401 signed "cust_data, sys_code, idno, branch_id=000, cust_id, ftr_id, ftr_mth, strike_price, callput (F for
   * futures), buysell, ftr_id2..buysell2 (a second leg: one two-leg order whose od_price is the net of its legs),
   * ord_type, od_price, od_qty, od_flag (0 limit, 1 market, 2 market protection), bs_flag (R/F/I), open_code (O/C/''),
   * off_set (T/''), cust_date, cust_time".
   */
  private JsonObject futuresNew(JsonObject in, String remoteIp) {
    JsonObject h = in.getAsJsonObject("header");
    try {
      Signed s = signed(in, false);
      Map<String, String> f = s.fields;
      Orders.Order o = newOrder(s, series(futuresKey(f, "")), f.get("buysell"), quantity(f.get("od_qty")));
      if (!f.getOrDefault("ftr_id2", "").isEmpty()) {
        o.series2 = series(futuresKey(f, "2"));
        o.side2 = f.get("buysell2");
      }
      switch (f.getOrDefault("od_flag", "")) {
        case "0": o.price = price(f.get("od_price")); break;
        case "1": o.type = "MARKET"; break;
        case "2": o.type = "MP"; break;
        default: throw new Orders.Refused("04-002", "委託類別錯誤 " + f.get("od_flag"));
      }
      o.tif = f.get("bs_flag");
      o.strategy = "O".equals(f.get("open_code")) ? "0" : "C".equals(f.get("open_code")) ? "1" : "2";
      o.dayTrade = "T".equals(f.get("off_set")) ? "Y" : "N";
      Orders.Result r = orders.place(o);
      push(r, h);
      return BackendServer.template(h, BackendServer.header("00-000", "委託成功"),
          json("isPreOrder", "N", "orderId", o.id, "time", hhmmss(new Date()), "ord_date", o.date, "work_date", o.date));
    } catch (Orders.Refused e) {
      return refused(h, e);
    }
  }

  /** The series key of a leg's signed fields (suffix "" or "2"): id+month for futures (callput F), id+strike+cp+month. */
  private static String futuresKey(Map<String, String> f, String leg) {
    String cp = f.get("callput" + leg), id = f.get("ftr_id" + leg), month = f.get("ftr_mth" + leg);
    return "F".equals(cp) ? id + month : id + Market.fmt(price(f.get("strike_price" + leg))) + cp + month;
  }

  /** FUN402 signed "ordno, od_qty, act": act 1 reduces by od_qty, act 0 cancels. */
  private JsonObject futuresChange(JsonObject in, String remoteIp) {
    JsonObject h = in.getAsJsonObject("header");
    try {
      Signed s = signed(in, false);
      Orders.Order o = order(s, h);
      boolean reduce = "1".equals(s.fields.get("act"));
      push(reduce ? orders.reduce(o, quantity(s.fields.get("od_qty"))) : orders.cancel(o), h);
      return changed(h, reduce ? "減量成功" : "刪單成功");
    } catch (Orders.Refused e) {
      return refused(h, e);
    }
  }

  /** FUN405 signed "ordno, od_price". */
  private JsonObject futuresPrice(JsonObject in, String remoteIp) {
    JsonObject h = in.getAsJsonObject("header");
    try {
      Signed s = signed(in, false);
      Orders.Order o = order(s, h);
      String p = s.fields.get("od_price");
      push(orders.amendPrice(o, price(p == null || p.isEmpty() ? str(h, "price") : p)), h);
      return changed(h, "改價成功");
    } catch (Orders.Refused e) {
      return refused(h, e);
    }
  }

  /**
   * InsertOrderOutT signed "|custId|prodId|month|qty|price triple|B/S|type (1 market, 2 limit, 3 stop market, 4 stop
   * limit)|2|strike or 0|cp or N|stop triple|0|b|ip|ignoreParameter|idno|NO|day trade|"; a triple is the price, its
   * numerator and denominator.
   */
  private JsonObject outBoardNew(JsonObject in, String remoteIp) {
    JsonObject h = in.getAsJsonObject("header");
    try {
      Signed s = signed(in, true);
      String[] p = s.slots;
      if (p.length < 22 || !p[0].equals(str(h, "cust_id"))) throw new Orders.Refused("03-001", "簽章資料錯誤");
      String key = "N".equals(p[11]) ? p[1] + p[2] : p[1] + Market.fmt(price(p[10])) + p[11] + p[2];
      Orders.Order o = newOrder(s, series(key), p[7], quantity(p[3]));
      switch (p[8]) {
        case "1": o.type = "MARKET"; break;
        case "2": o.price = price(p[4]); break;
        case "3": o.type = "MARKET"; o.stop = price(p[12]); break;
        case "4": o.price = price(p[4]); o.stop = price(p[12]); break;
        default: throw new Orders.Refused("04-002", "委託類別錯誤 " + p[8]);
      }
      o.tif = "R";
      o.strategy = "2";
      o.dayTrade = "Y".equals(p[21]) ? "Y" : "N";
      push(orders.place(o), h);
      return BackendServer.template(h, BackendServer.header("00-000", "委託成功"), json("orderId", o.id));
    } catch (Orders.Refused e) {
      return refused(h, e);
    }
  }

  /** ChangeDeleteOut signed "|custId|orderId|qty or 0|C (reduce by qty) or D (cancel)||b|ip|ignoreParameter|idno|NO|". */
  private JsonObject outBoardChange(JsonObject in, String remoteIp) {
    JsonObject h = in.getAsJsonObject("header");
    try {
      Signed s = signed(in, true);
      String[] p = s.slots;
      if (p.length < 10 || !p[0].equals(str(h, "cust_id")) || !p[1].equals(str(h, "orderId"))) throw new Orders.Refused("03-001", "簽章資料錯誤");
      Orders.Order o = orders.find(p[1], s.account);
      push("C".equals(p[3]) ? orders.reduce(o, quantity(p[2])) : orders.cancel(o), h);
      return BackendServer.template(h, BackendServer.header("00-000", "C".equals(p[3]) ? "減量成功" : "刪單成功"), json("orderId", o.id));
    } catch (Orders.Refused e) {
      return refused(h, e);
    }
  }

  private Orders.Order newOrder(Signed s, Market.Series series, String side, long qty) {
    if (!"B".equals(side) && !"S".equals(side)) throw new Orders.Refused("04-005", "買賣別錯誤 " + side);
    String market = series.p.market;
    boolean fits = s.account.startsWith("592") ? STOCK.contains(market)
        : s.account.startsWith("F018") ? FUTURES.contains(market) : s.account.startsWith("G018") && OUT_BOARD.contains(market);
    if (!fits) throw new Orders.Refused("02-003", "帳號不可交易此商品 " + series.key());
    Orders.Order o = new Orders.Order();
    o.owner = s.user.uid;
    o.account = s.account;
    o.series = series;
    o.market = market;
    o.side = side;
    o.qty = qty;
    o.type = "LIMIT";
    o.ver = str(s.header, "ver");
    return o;
  }

  /** The order the request names (header orderId, and the signed ordno when signed so) of the request's account. */
  private Orders.Order order(Signed s, JsonObject h) {
    String id = str(h, "orderId");
    if (s.fields.containsKey("ordno") && !s.fields.get("ordno").equals(id)) throw new Orders.Refused("03-001", "簽章委託書號不符");
    return orders.find(id, s.account);
  }

  private Market.Series series(String key) {
    Market.Series s = key == null ? null : srv.market.series.get(key);
    if (s == null) throw new Orders.Refused("04-001", "查無此商品 " + key);
    return s;
  }

  private static BigDecimal price(String s) {
    try {
      BigDecimal p = Market.dec(s);
      if (p == null) throw new Orders.Refused("04-002", "缺少價格");
      return p;
    } catch (NumberFormatException e) {
      throw new Orders.Refused("04-002", "價格錯誤 " + s);
    }
  }

  private static long quantity(String s) {
    try {
      return Long.parseLong(s == null ? "" : s.trim());
    } catch (NumberFormatException e) {
      throw new Orders.Refused("04-003", "數量錯誤 " + s);
    }
  }

  private static JsonObject changed(JsonObject h, String msg) {
    Date now = new Date();
    return BackendServer.template(h, BackendServer.header("00-000", msg),
        json("time", hhmmss(now), "date", new SimpleDateFormat("yyyyMMdd").format(now)));
  }

  private JsonObject refused(JsonObject h, Orders.Refused e) {
    srv.log("refused " + (h == null ? "" : str(h, "fun") + " #" + str(h, "reqNo")) + ": " + e.code + " " + e.getMessage());
    return BackendServer.template(h, BackendServer.header(e.code, e.getMessage()), JsonNull.INSTANCE);
  }

  /**
   * Sends the reports to each order's owner (OR00 on the client topic; out-board accounts: OR10 with the account in
   * reqh on mlg/<ver>) and pushes the quotes of the books that changed.
   */
  void push(Orders.Result r, JsonObject h) {
    Map<String, List<JsonObject>> byTarget = new LinkedHashMap<>();
    for (JsonObject rep : r.reports) {
      Orders.Order o = orders.byId.get(rep.get("orderId").getAsString());
      String target = o.market.startsWith("OB") ? "OR10 " + o.account : "OR00 " + o.owner;
      byTarget.computeIfAbsent(target, k -> new ArrayList<>()).add(rep);
    }
    for (Map.Entry<String, List<JsonObject>> e : byTarget.entrySet()) {
      String[] t = e.getKey().split(" ");
      JsonObject body = json("orders", Orders.ordersMap(e.getValue()), "rebuild_action", "0");
      if (t[0].equals("OR00")) {
        srv.publish(Wire.clientTopic(t[1]), Wire.portalText("500", "OR00", BackendServer.serviceResponse("00-000", "", body).toString()), 1);
      } else {
        String cust = t[1].substring(t[1].length() - 7);
        JsonObject reqh = json("branch_id", t[1].substring(0, t[1].length() - 7), "cust_id", cust);
        srv.publish("mlg/" + str(h, "ver"), Wire.mlgFrame("OR10", BackendServer.template(reqh, BackendServer.okHeader(), body).toString()), 0);
      }
    }
    Set<Market.Series> books = new LinkedHashSet<>();
    for (Orders.Order o : r.touched) {
      books.add(o.series);
      if (o.series2 != null) books.add(o.series2);
    }
    for (Market.Series s : books) srv.quotes.changed(s);
  }

  /** After a book change: pushes what the waiting stop and two-leg orders on that series did (Orders.bookChanged). */
  void bookChanged(Market.Series s) {
    for (Orders.Result r : orders.bookChanged(s)) push(r, json("ver", r.order.ver));
  }

  // ---- queries -------------------------------------------------------------------------------------------------

  /**
   * FUN511 (body queryType "0" orders, "1" pre-orders) and FUN411 (body marketType "", "F" or "O") list orders;
   * FUN512 / FUN412 list fills. header funex filters (NonWorkingOrderFilter, SessionOne/TwoFilter) leave orders out.
   * Reply {reqh, header, body:{data:[...]}}.
   */
  private JsonObject query(JsonObject in, Set<String> markets, boolean deals) {
    JsonObject h = in.getAsJsonObject("header"), b = in.has("body") && in.get("body").isJsonObject() ? in.getAsJsonObject("body") : new JsonObject();
    Accounts.User u = accounts.byToken(str(h, "token"));
    String account = Accounts.account(u, str(h, "branch_id"), str(h, "cust_id"));
    if (u == null) return refused(h, new Orders.Refused("02-001", "登入逾時，請重新登入"));
    if (account == null) return refused(h, new Orders.Refused("02-002", "帳號錯誤"));
    Set<String> m = str(b, "marketType") == null ? markets : Set.of(str(b, "marketType"));
    JsonArray data = deals ? orders.deals(account, m, str(h, "funex")) : orders.orders(account, m, str(h, "funex"), "1".equals(str(b, "queryType")) && markets == STOCK);
    srv.log("query " + str(h, "fun") + " " + account + ": " + data.size() + " rows");
    return BackendServer.template(h, BackendServer.okHeader(), json("data", data));
  }

  // ---- control -------------------------------------------------------------------------------------------------

  /** {stock: "open" | "closed", session: "0" | "1"}: opening the stock market enters the pre-orders. */
  private JsonObject market(JsonObject in, String remoteIp) {
    if (str(in, "session") != null) orders.session = str(in, "session");
    if (str(in, "stock") != null) for (Orders.Result r : orders.setStockOpen("open".equals(str(in, "stock")))) push(r, json("ver", ""));
    return json("stock", orders.stockOpen ? "open" : "closed", "session", orders.session);
  }

  /** ?account=: the account's orders and fills of every market. */
  private JsonObject orderState(JsonObject in, String remoteIp) {
    Set<String> all = Set.of("S", "F", "O", "OBF", "OBO");
    String account = str(in, "account");
    return json("orders", orders.orders(account, all, null, false), "preOrders", orders.orders(account, all, null, true),
        "deals", orders.deals(account, all, null));
  }

  // ---- HTTP ----------------------------------------------------------------------------------------------------

  /** Parses a form or JSON body (and the query string), runs the handler on the state thread and replies JSON. */
  void serve(HttpExchange ex, Handler handler) throws IOException {
    int status = 200;
    JsonObject out;
    try {
      String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
      JsonObject in = raw.startsWith("{") ? JsonParser.parseString(raw).getAsJsonObject() : form(raw);
      if (ex.getRequestURI().getRawQuery() != null) form(ex.getRequestURI().getRawQuery()).entrySet().forEach(e -> in.add(e.getKey(), e.getValue()));
      JsonObject h = in.has("header") && in.get("header").isJsonObject() ? in.getAsJsonObject("header") : null;
      srv.log("<- HTTP " + ex.getRequestURI().getPath() + (h != null ? " #" + str(h, "reqNo") + " " + Objects.toString(str(h, "branch_id"), "")
          + Objects.toString(str(h, "cust_id"), "") : in.has("uid") ? " uid " + str(in, "uid") : ""));
      String ip = ex.getRemoteAddress().getAddress().getHostAddress();
      out = srv.call(() -> handler.handle(in, ip));
    } catch (Exception e) {
      status = e instanceof JsonParseException || e instanceof IllegalArgumentException || e instanceof NullPointerException ? 400 : 500;
      out = json("error", String.valueOf(e));
      srv.log("HTTP " + ex.getRequestURI().getPath() + " failed: " + e);
    }
    byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
    ex.sendResponseHeaders(status, b.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(b);
    }
  }

  private static JsonObject form(String raw) {
    JsonObject o = new JsonObject();
    for (String kv : raw.split("&")) {
      int eq = kv.indexOf('=');
      if (eq > 0) o.addProperty(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return o;
  }

  /** "k=v,k=v" of a signed text (a value keeps any '=' after the first). */
  private static Map<String, String> fields(String text) {
    Map<String, String> f = new LinkedHashMap<>();
    for (String kv : text.split(",")) {
      int eq = kv.indexOf('=');
      if (eq > 0) f.put(kv.substring(0, eq).trim(), kv.substring(eq + 1));
    }
    return f;
  }

  private static String hhmmss(Date d) {
    return new SimpleDateFormat("HHmmss").format(d);
  }
}
