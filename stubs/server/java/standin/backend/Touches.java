// Stands in for the trading backend's touch-price (conditional order) service: MAPP001067/FUN0001.json creates a
// condition from a signed form post (pkcs1, base64Data, certSN, orderInfo = the signed "|custId|dayTrade|prodId|month|
// qty|price|B/S|type|strategy|strike|cp|TIF|b|ip|ignoreParameter|idno|NO|" text, two of them joined by "," for OCO,
// prodId, touPrice, touCond), FUN0003.json cancels one by key; both answer {serviceResponse:{code, msg, body}} as the
// client's com.lorvino.ajax.manager.TouchPriceRequester parses it (a new condition in body.dataList, mitList, ocoList
// or shiftList by its kind), and push the condition (TO00, the client's
// TouchPriceData fields) to its owner. Each trade printed on a series is checked against its waiting conditions
// (touCond 0 >, 1 <, 3 >=, 4 <=, 2 OCO: leg 1 >, leg 2 <, 5/6 shift: past the price, then a turn of touTick ticks
// from the extreme since); a condition that is met places its order through the order store (Orders) and pushes
// TO00 and the order's OR00. touTag: 0 waiting, 1 shift tracking, 2 triggered, 3 cancelled, 4 order refused.
package standin.backend;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.*;

import com.google.gson.*;

import static standin.backend.BackendServer.json;
import static standin.backend.Market.str;

final class Touches {

  /** One order leg of a condition, from the signed text. */
  static final class Leg {
    String side, type, price, strategy, tif, dayTrade;
    long qty;
  }

  /** One condition: its series, trigger and state. */
  static final class Cond {
    String key, owner, account, channel, cond, tag = "0", orderId = "", errMsg = "", sysTime;
    Market.Series series;
    BigDecimal trigger, trigger2, extreme;
    int ticks;
    Leg leg, leg2;

    boolean waiting() {
      return "0".equals(tag) || "1".equals(tag);
    }

    /** TouchPriceData as the client reads it. */
    JsonObject record() {
      Market.Series s = series;
      JsonObject j = json("key", key, "actNo", account, "prodId", s.p.id, "prodName", s.p.name, "comym", s.month,
          "stkprice", s.strike == null ? "" : Market.fmt(s.strike), "cp", s.cp == null ? "" : s.cp, "touCond", cond,
          "touPrice", Market.fmt(trigger), "touTick", ticks == 0 ? "" : String.valueOf(ticks), "touTag", tag,
          "touTagName", TAG_NAMES[Integer.parseInt(tag)], "seqNo", orderId, "errMsg", errMsg, "sysTime", sysTime,
          "channel", channel == null ? "" : channel, "isPreorder", "N");
      leg(j, leg, "");
      if (leg2 != null) {
        leg(j, leg2, "2");
        j.addProperty("touPrice2", Market.fmt(trigger2));
      }
      return j;
    }

    private static void leg(JsonObject j, Leg l, String n) {
      j.addProperty("bs" + n, l.side);
      j.addProperty("qry" + n, String.valueOf(l.qty));
      j.addProperty("ordtype" + n, l.type);
      j.addProperty("price" + n, l.price);
      j.addProperty("os" + n, l.strategy);
      j.addProperty("ordrole" + n, l.tif);
      j.addProperty("adyTrade" + n, l.dayTrade);
    }
  }

  static final String[] TAG_NAMES = {"等待觸發", "追蹤中", "已觸發", "已刪除", "觸發失敗"};

  private final BackendServer srv;
  private final HttpApi api;
  final Map<String, Cond> conds = new LinkedHashMap<>();
  /** Trades counted per series when last checked, so each check sees only new trades. */
  private final Map<Market.Series, Long> seen = new HashMap<>();
  private int nextKey;
  private long lastSysTime;

  /** Adds the two endpoints to the server's HTTP port before it opens. */
  Touches(BackendServer srv, HttpApi api) {
    this.srv = srv;
    this.api = api;
    srv.http.createContext("/MAPP001067/FUN0001.json", ex -> api.serve(ex, this::create));
    srv.http.createContext("/MAPP001067/FUN0003.json", ex -> api.serve(ex, this::cancel));
  }

  /** FUN0001 form {token, pkcs1, base64Data, certSN, orderInfo, prodId, touPrice, touCond}. */
  private JsonObject create(JsonObject in, String remoteIp) {
    try {
      Accounts.User u = user(in);
      String[] texts = str(in, "orderInfo").split(",");
      String code = Objects.toString(str(in, "touCond"), "");
      if (!code.matches("[0-6]")) throw new Orders.Refused("04-006", "觸價條件錯誤 " + code);
      String[] prices = Objects.toString(str(in, "touPrice"), "").split(",");
      boolean oco = code.equals("2"), shift = code.equals("5") || code.equals("6");
      if (texts.length != (oco ? 2 : 1) || prices.length != (oco || shift ? 2 : 1)) throw new Orders.Refused("04-006", "觸價條件與委託筆數不符");
      Cond c = new Cond();
      c.owner = u.uid;
      c.cond = code;
      c.channel = str(in, "source");
      String[] first = slots(texts[0], u);
      c.account = account(u, first[0]);
      c.series = series(str(in, "prodId"), first);
      c.leg = leg(first, c.series);
      c.trigger = price(prices[0], c.series);
      if (oco) {
        String[] second = slots(texts[1], u);
        if (!c.account.equals(account(u, second[0])) || series(str(in, "prodId"), second) != c.series) throw new Orders.Refused("04-006", "二擇一委託須同帳號同商品");
        c.leg2 = leg(second, c.series);
        c.trigger2 = price(prices[1], c.series);
      } else if (shift) {
        try {
          c.ticks = Integer.parseInt(prices[1]);
        } catch (NumberFormatException e) {
          c.ticks = 0;
        }
        if (c.ticks <= 0) throw new Orders.Refused("04-006", "移動點數錯誤 " + prices[1]);
      }
      c.key = String.format("%06d", ++nextKey);
      changed(c);
      conds.put(c.key, c);
      seen.putIfAbsent(c.series, c.series.book.trades);
      push(c);
      srv.log("touch " + c.key + " " + c.account + " " + c.series.key() + " cond " + code + " @ " + str(in, "touPrice") + ": " + c.leg.side + " " + c.leg.qty);
      // the reply names its list by the kind of condition, as the client's touch screens read it
      String kind = oco ? "ocoList" : shift ? "shiftList" : code.equals("3") || code.equals("4") ? "mitList" : "dataList";
      return BackendServer.serviceResponse("00-000", "觸價單設定成功", json(kind, list(c)));
    } catch (Orders.Refused e) {
      srv.log("touch refused: " + e.code + " " + e.getMessage());
      return BackendServer.serviceResponse(e.code, e.getMessage(), JsonNull.INSTANCE);
    }
  }

  /** FUN0003 form {token, pkcs1, base64Data, certSN, orderInfo = "|yyyyMMdd|key|account|idno|custId|ip|HHmmss|", key}. */
  private JsonObject cancel(JsonObject in, String remoteIp) {
    try {
      Accounts.User u = user(in);
      String text = str(in, "orderInfo");
      String[] p = text.substring(1, text.length() - 1).split("\\|", -1);
      if (p.length < 7 || !p[1].equals(str(in, "key"))) throw new Orders.Refused("03-001", "簽章資料錯誤");
      if (!u.uid.equalsIgnoreCase(p[3])) throw new Orders.Refused("03-002", "簽章者與登入者不符");
      Cond c = null;
      try {
        c = conds.get(String.format("%06d", Long.parseLong(p[1])));
      } catch (NumberFormatException e) {
        c = null;
      }
      if (c == null || !c.owner.equals(u.uid) || !c.account.equals(p[2])) throw new Orders.Refused("05-001", "查無此觸價單 " + p[1]);
      if (!c.waiting()) throw new Orders.Refused("05-002", "觸價單已" + TAG_NAMES[Integer.parseInt(c.tag)]);
      c.tag = "3";
      changed(c);
      push(c);
      srv.log("touch " + c.key + " cancelled");
      return BackendServer.serviceResponse("00-000", "刪除成功", json("key", c.key));
    } catch (Orders.Refused e) {
      srv.log("touch cancel refused: " + e.code + " " + e.getMessage());
      return BackendServer.serviceResponse(e.code, e.getMessage(), JsonNull.INSTANCE);
    }
  }

  /** The token's user, with the signature fields present and base64Data holding the signed orderInfo. */
  private Accounts.User user(JsonObject in) {
    Accounts.User u = api.accounts.byToken(str(in, "token"));
    if (u == null) throw new Orders.Refused("02-001", "登入逾時，請重新登入");
    String b64 = str(in, "base64Data"), text = str(in, "orderInfo");
    if (b64 == null || text == null || str(in, "pkcs1") == null || str(in, "certSN") == null) throw new Orders.Refused("03-001", "缺少簽章");
    if (!text.equals(new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8))) throw new Orders.Refused("03-001", "簽章資料錯誤");
    srv.log("signed by " + u.uid + ": " + text);
    return u;
  }

  /** The slots of one signed order text; its idno must be the user's. */
  private static String[] slots(String text, Accounts.User u) {
    String t = text.startsWith("|") && text.endsWith("|") ? text.substring(1, text.length() - 1) : text;
    String[] p = t.split("\\|", -1);
    if (p.length != 17 || !"NO".equals(p[16])) throw new Orders.Refused("03-001", "簽章資料錯誤");
    if (!u.uid.equalsIgnoreCase(p[15])) throw new Orders.Refused("03-002", "簽章者與登入者不符");
    return p;
  }

  /** The user's futures account that the 7-character customer id names. */
  private static String account(Accounts.User u, String custId) {
    for (String a : u.accountList()) if (a.startsWith("F018") && a.endsWith(custId)) return a;
    throw new Orders.Refused("02-002", "帳號錯誤");
  }

  /** Futures prodId + month, or option prodId + strike + cp + month (the signed slots 3, 9 and 10). */
  private Market.Series series(String prodId, String[] p) {
    String key = "N".equals(p[10]) ? prodId + p[3] : prodId + Market.fmt(Market.dec(p[9])) + p[10] + p[3];
    Market.Series s = srv.market.series.get(key);
    if (s == null || !(s.p.market.equals("F") || s.p.market.equals("O"))) throw new Orders.Refused("04-001", "查無此商品 " + key);
    return s;
  }

  private static Leg leg(String[] p, Market.Series s) {
    Leg l = new Leg();
    l.dayTrade = p[1];
    l.side = p[6];
    l.type = p[7];
    l.strategy = p[8];
    l.tif = p[11];
    if (!"B".equals(l.side) && !"S".equals(l.side)) throw new Orders.Refused("04-005", "買賣別錯誤 " + l.side);
    if (!l.type.matches("[123]") || !l.strategy.matches("[012]") || !l.tif.matches("[012]")) throw new Orders.Refused("04-004", "委託條件錯誤");
    try {
      l.qty = Long.parseLong(p[4]);
    } catch (NumberFormatException e) {
      l.qty = 0;
    }
    if (l.qty <= 0 || l.qty > Orders.limit(s.p.market)) throw new Orders.Refused("04-003", "數量錯誤：1 至 " + Orders.limit(s.p.market));
    l.price = "2".equals(l.type) ? Market.fmt(price(p[5], s)) : "0";
    return l;
  }

  private static BigDecimal price(String text, Market.Series s) {
    BigDecimal p;
    try {
      p = Market.dec(text);
    } catch (NumberFormatException e) {
      p = null;
    }
    String bad = p == null ? "缺少價格" : s.checkPrice(p);
    if (bad != null) throw new Orders.Refused("04-002", "價格錯誤：" + bad);
    return p;
  }

  // ---- triggering ----------------------------------------------------------------------------------------------

  /** Called after each quote change of a series: a new trade is checked against that series' waiting conditions. */
  void traded(Market.Series s) {
    Market.Book b = s.book;
    Long before = seen.get(s);
    if (before == null || before == b.trades || b.last == null) return;
    seen.put(s, b.trades);
    BigDecimal last = b.last;
    List<Object[]> fire = new ArrayList<>();
    for (Cond c : conds.values()) {
      if (c.series != s || !c.waiting()) continue;
      String tag = c.tag;
      Leg leg = met(c, last);
      if (leg != null) {
        c.tag = "2";
        fire.add(new Object[] {c, leg});
      } else if (!tag.equals(c.tag)) {
        changed(c);
        push(c);
      }
    }
    // Placed after the scan: each order changes the book, which checks the remaining conditions again.
    for (Object[] f : fire) place((Cond) f[0], (Leg) f[1], last);
  }

  /** The leg to place when the trade at this price meets the condition, else null (shift conditions track here). */
  private static Leg met(Cond c, BigDecimal last) {
    int above = last.compareTo(c.trigger);
    switch (c.cond) {
      case "0": return above > 0 ? c.leg : null;
      case "1": return above < 0 ? c.leg : null;
      case "3": return above >= 0 ? c.leg : null;
      case "4": return above <= 0 ? c.leg : null;
      case "2": return above > 0 ? c.leg : last.compareTo(c.trigger2) < 0 ? c.leg2 : null;
      default: {
        boolean down = c.cond.equals("5");
        if ("0".equals(c.tag)) {
          if (down ? above > 0 : above < 0) {
            c.tag = "1";
            c.extreme = last;
          }
          return null;
        }
        if (down ? last.compareTo(c.extreme) > 0 : last.compareTo(c.extreme) < 0) {
          c.extreme = last;
          return null;
        }
        BigDecimal turn = c.extreme;
        for (int i = 0; i < c.ticks; i++)
          turn = down ? turn.subtract(c.series.p.tickAt(turn.subtract(new BigDecimal("0.000001")))) : turn.add(c.series.p.tickAt(turn));
        return (down ? last.compareTo(turn) <= 0 : last.compareTo(turn) >= 0) ? c.leg : null;
      }
    }
  }

  /** Places the leg's order; a refusal ends the condition with the reason. */
  private void place(Cond c, Leg l, BigDecimal at) {
    Orders.Order o = new Orders.Order();
    o.owner = c.owner;
    o.account = c.account;
    o.series = c.series;
    o.market = c.series.p.market;
    o.side = l.side;
    o.qty = l.qty;
    o.type = "2".equals(l.type) ? "LIMIT" : "1".equals(l.type) ? "MARKET" : "MP";
    o.price = "2".equals(l.type) ? Market.dec(l.price) : null;
    o.tif = new String[] {"R", "F", "I"}[Integer.parseInt(l.tif)];
    o.strategy = l.strategy;
    o.dayTrade = l.dayTrade;
    Orders.Result r = null;
    try {
      r = api.orders.place(o);
      c.orderId = o.id;
      srv.log("touch " + c.key + " triggered at " + Market.fmt(at) + ": order " + o.id);
    } catch (Orders.Refused e) {
      c.tag = "4";
      c.errMsg = "觸發委託失敗：" + e.getMessage();
      srv.log("touch " + c.key + " order refused: " + e.getMessage());
    }
    changed(c);
    push(c);
    if (r != null) api.push(r, json("ver", ""));
  }

  // ---- reports -------------------------------------------------------------------------------------------------

  /** Stamps a change: sysTime in epoch milliseconds (the client shows it as a date), strictly rising. */
  private void changed(Cond c) {
    lastSysTime = Math.max(System.currentTimeMillis(), lastSysTime + 1);
    c.sysTime = String.valueOf(lastSysTime);
  }

  private static JsonArray list(Cond c) {
    JsonArray a = new JsonArray();
    a.add(c.record());
    return a;
  }

  /** TO00 with the condition's record to its owner's client topic. */
  void push(Cond c) {
    JsonObject body = json("dataList", list(c), "rebuild_action", "0");
    srv.publish(Wire.clientTopic(c.owner), Wire.portalText("500", "TO00", BackendServer.serviceResponse("00-000", "", body).toString()), 1);
  }
}
