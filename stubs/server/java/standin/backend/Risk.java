// Stands in for the trading backend's position and risk service on mPortal/WEBSERVER, answered on the user's client
// topic in the forms the client's PacketFactory parses: DP080 (one contract's position: DP081 InventoryUpdate) and
// GR010 / GR020 / GR030 (risk of the chosen futures accounts, months and session: market-move scenarios, the P&L at
// the index's up and down limits, the equity summary). Everything is computed from the positions (Positions) and the
// books: options are valued with Black-76 at zero rate, their volatility implied by their own mark, the index moved
// by -5% .. +5% and +-10% (the limit), expiry on the month's third Wednesday at 13:30. Money is in TWD.
// Session "0" (day) counts the orders of the day session; "1" (after hours) counts every order, as the night session
// carries the day's positions.
package standin.backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.*;
import java.util.function.Predicate;

import com.google.gson.*;

import static standin.backend.BackendServer.json;
import static standin.backend.Market.str;
import static standin.backend.Positions.decimal;
import static standin.backend.Positions.money;

final class Risk {

  /** The index moves of the scenario table, in percent. */
  static final int[] MOVES = {-5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5};
  /** TAIFEX's daily price limit, in percent. */
  static final int LIMIT = 10;
  /** The contract whose multiplier the app's delta is counted in (TX: 200 TWD a point). */
  static final BigDecimal DELTA_UNIT = BigDecimal.valueOf(200);

  private final BackendServer srv;
  private final HttpApi api;
  final Positions positions;

  Risk(BackendServer srv, HttpApi api, Positions positions) {
    this.srv = srv;
    this.api = api;
    this.positions = positions;
  }

  /** DP080, GR010, GR020, GR030 from mPortal/WEBSERVER. */
  void answer(String code, JsonObject b) {
    String uid = str(b, "uid");
    JsonArray params = b.has("params") ? b.getAsJsonArray("params") : new JsonArray();
    for (JsonElement pe : params) {
      JsonObject p = pe.getAsJsonObject();
      String appId = code.equals("DP080") ? "DP081" : code;
      JsonObject reply;
      try {
        reply = BackendServer.serviceResponse("00-000", "", code.equals("DP080") ? inventory(uid, p) : risk(code, uid, p));
      } catch (Orders.Refused e) {
        srv.log("refused " + code + " of " + uid + ": " + e.code + " " + e.getMessage());
        reply = BackendServer.serviceResponse(e.code, e.getMessage(), JsonNull.INSTANCE);
      }
      srv.publish(Wire.clientTopic(uid), Wire.portalText("500", appId, reply.toString()), 1);
    }
  }

  // ---- DP080 ---------------------------------------------------------------------------------------------------

  /** {acc (7-digit customer id), market F|O, symbol, price (strike), cp, month} -> InventoryUpdate. */
  private JsonObject inventory(String uid, JsonObject p) {
    String acc = str(p, "acc"), market = str(p, "market");
    String account = null;
    Accounts.User u = api.accounts.user(uid);
    if (u != null && acc != null) for (String a : u.accountList()) if (a.startsWith("F018") && a.endsWith(acc)) account = a;
    if (account == null) throw new Orders.Refused("02-002", "帳號錯誤");
    String key = "O".equals(market) ? str(p, "symbol") + Market.fmt(Market.dec(str(p, "price"))) + str(p, "cp") + str(p, "month")
        : str(p, "symbol") + Objects.toString(str(p, "month"), "");
    Market.Series s = srv.market.series.get(key);
    if (s == null) throw new Orders.Refused("04-001", "查無此商品 " + key);
    Positions.Position pos = positions.of(account, o -> o.series == s).get(s);
    JsonObject map = new JsonObject();
    if (pos != null && pos.qty != 0) {
      BigDecimal mark = pos.mark(), profit = pos.unrealized();
      BigDecimal cost = pos.avg.multiply(BigDecimal.valueOf(Math.abs(pos.qty))).multiply(pos.terms.multiplier);
      String bs = pos.qty > 0 ? "B" : "S";
      map.add(bs, json("buySell", bs, "quantity", String.valueOf(Math.abs(pos.qty)), "avgPrice", Market.fmt(pos.avg),
          "marketPrice", Market.fmt(mark), "profit", money(profit),
          "profitRate", cost.signum() == 0 ? "0" : decimal(profit.multiply(BigDecimal.valueOf(100)).divide(cost, 6, RoundingMode.HALF_UP))));
    }
    srv.log("inventory " + account + " " + key + ": " + map);
    return json("cp", s.cp == null ? "" : s.cp, "prodId", s.p.id, "prodName", s.p.name, "settleMth", s.month,
        "strikePrice", s.strike == null ? "" : Market.fmt(s.strike), "map", map, "idNo", uid, "account", acc, "market", s.p.market,
        "dataTime", String.valueOf(System.currentTimeMillis()));
  }

  // ---- GR010 / GR020 / GR030 -----------------------------------------------------------------------------------

  /** {accounts ("F018-0001234" as the app shows them), months?, oKind} -> {oKind, accounts, months, data}. */
  private JsonObject risk(String code, String uid, JsonObject p) {
    Accounts.User u = api.accounts.user(uid);
    JsonArray accounts = p.has("accounts") ? p.getAsJsonArray("accounts") : new JsonArray();
    List<String> months = new ArrayList<>();
    if (p.has("months")) for (JsonElement m : p.getAsJsonArray("months")) months.add(m.getAsString());
    String session = Objects.toString(str(p, "oKind"), "0");
    Predicate<Orders.Order> which = o -> (session.equals("1") || session.equals(o.session))
        && (code.equals("GR030") || months.contains(o.series.month)) && ("F".equals(o.market) || "O".equals(o.market));
    List<Positions.Position> held = new ArrayList<>();
    List<String> names = new ArrayList<>();
    for (JsonElement a : accounts) {
      String account = a.getAsString().replace("-", "");
      if (u == null || !u.accountList().contains(account) || !account.startsWith("F018")) throw new Orders.Refused("02-002", "帳號錯誤 " + a.getAsString());
      held.addAll(positions.of(account, which).values());
      names.add(account);
    }
    JsonObject body = json("oKind", session, "accounts", accounts);
    if (!code.equals("GR030")) body.add("months", p.has("months") ? p.getAsJsonArray("months") : new JsonArray());
    switch (code) {
      case "GR010": {
        JsonArray data = new JsonArray();
        for (int move : MOVES) data.add(scenario(held, move).row());
        body.add("data", data);
        break;
      }
      case "GR020": {
        Scenario up = scenario(held, LIMIT), dn = scenario(held, -LIMIT), now = scenario(held, 0);
        body.add("data", json("markUp", money(up.byMarket), "markDn", money(dn.byMarket), "costUp", money(up.bySettlement),
            "costDn", money(dn.bySettlement), "deltaUp", decimal(up.delta), "deltaDn", decimal(dn.delta),
            "tonetbal", money(equity(names, session).tonetbal), "monthGain", money(now.sum)));
        break;
      }
      default: {
        Equity e = equity(names, session);
        body.add("data", json("totamt_pre", money(e.yesterday), "totamt", money(e.totamt), "tonetbal", money(e.tonetbal),
            "taxamt", money(e.taxes), "optamt", money(e.bvalue.subtract(e.svalue)), "bvalue", money(e.bvalue), "svalue", money(e.svalue),
            "timev", money(e.timev), "income", money(e.income), "ungainBymkt", money(e.unrealized),
            "callBalqty", String.valueOf(e.calls), "putBalqty", String.valueOf(e.puts)));
      }
    }
    srv.log(code + " " + names + " " + months + " session " + session + ": " + held.size() + " contracts");
    return body;
  }

  /** The positions valued with the index moved by a share. */
  private final class Scenario {
    int move;
    BigDecimal index = BigDecimal.ZERO, byMarket = BigDecimal.ZERO, bySettlement = BigDecimal.ZERO, sum = BigDecimal.ZERO,
        openDelta = BigDecimal.ZERO, delta = BigDecimal.ZERO, gamma = BigDecimal.ZERO, theta = BigDecimal.ZERO, vega = BigDecimal.ZERO;

    JsonObject row() {
      return json("idx_updn", String.valueOf(move), "idx", money(index), "open_delta", decimal(openDelta), "delta", decimal(delta),
          "gamma", Market.fmt(gamma.setScale(4, RoundingMode.HALF_UP)), "theta", money(theta), "vega", money(vega),
          "clzgain_bybalp", money(bySettlement), "clzgain_bymkt", money(byMarket), "sumgain", money(sum));
    }
  }

  /**
   * clzgain_bymkt: the open positions closed at their value after the move (options: Black-76 with the time left);
   * clzgain_bybalp: closed at the settlement the move gives (the index, options at intrinsic value); sumgain: the
   * former plus what was realized today. Delta is counted in TX contracts (x multiplier / 200), open delta in the
   * positions' own contracts; theta per day and vega per volatility point in TWD.
   */
  private Scenario scenario(List<Positions.Position> held, int move) {
    Scenario sc = new Scenario();
    sc.move = move;
    double factor = 1 + move / 100.0;
    sc.index = BigDecimal.valueOf(spot(null) * factor);
    for (Positions.Position pos : held) {
      sc.sum = sc.sum.add(pos.realizedMoney());
      if (pos.qty == 0) continue;
      BigDecimal mult = pos.terms.multiplier, q = BigDecimal.valueOf(pos.qty);
      double s = spot(pos.series) * factor;
      BigDecimal value, settle;
      double delta = 1, gamma = 0, theta = 0, vega = 0;
      if (pos.option()) {
        boolean call = "C".equals(pos.series.cp);
        double k = pos.series.strike.doubleValue(), t = years(pos.series.month);
        double vol = impliedVol(call, spot(pos.series), k, t, pos.mark().doubleValue());
        double[] g = black(call, s, k, t, vol);
        value = BigDecimal.valueOf(g[0]);
        settle = BigDecimal.valueOf(Math.max(0, call ? s - k : k - s));
        delta = g[1];
        gamma = g[2];
        theta = g[3];
        vega = g[4];
      } else {
        value = pos.mark().multiply(BigDecimal.valueOf(factor));
        settle = BigDecimal.valueOf(s);
      }
      sc.byMarket = sc.byMarket.add(pos.pnlAt(value));
      sc.bySettlement = sc.bySettlement.add(pos.pnlAt(settle));
      sc.openDelta = sc.openDelta.add(q.multiply(BigDecimal.valueOf(delta)));
      sc.delta = sc.delta.add(q.multiply(BigDecimal.valueOf(delta)).multiply(mult).divide(DELTA_UNIT, 8, RoundingMode.HALF_UP));
      sc.gamma = sc.gamma.add(q.multiply(BigDecimal.valueOf(gamma)).multiply(mult).divide(DELTA_UNIT, 8, RoundingMode.HALF_UP));
      sc.theta = sc.theta.add(q.multiply(BigDecimal.valueOf(theta)).multiply(mult));
      sc.vega = sc.vega.add(q.multiply(BigDecimal.valueOf(vega)).multiply(mult));
    }
    sc.sum = sc.sum.add(sc.byMarket);
    return sc;
  }

  /** Today's money of futures accounts: the TW futures equity (權益數) and its parts. */
  static final class Equity {
    BigDecimal yesterday = BigDecimal.ZERO, tonetbal = BigDecimal.ZERO, totamt = BigDecimal.ZERO, taxes = BigDecimal.ZERO,
        bvalue = BigDecimal.ZERO, svalue = BigDecimal.ZERO, timev = BigDecimal.ZERO, income = BigDecimal.ZERO, unrealized = BigDecimal.ZERO;
    long calls, puts;
  }

  /**
   * tonetbal = yesterday's balance + futures realized + premium received - premium paid - fees - taxes;
   * totamt = tonetbal + futures unrealized + bought options' value - sold options' value.
   */
  Equity equity(List<String> accounts, String session) {
    Equity e = new Equity();
    BigDecimal futuresOpen = BigDecimal.ZERO;
    for (String account : accounts) {
      e.yesterday = e.yesterday.add(positions.balance(account, "TWD"));
      for (Positions.Position pos : positions.of(account, o -> (session.equals("1") || session.equals(o.session))
          && ("F".equals(o.market) || "O".equals(o.market))).values()) {
        e.taxes = e.taxes.add(pos.taxes);
        e.tonetbal = e.tonetbal.subtract(pos.fees).subtract(pos.taxes);
        e.unrealized = e.unrealized.add(pos.unrealized());
        if (!pos.option()) {
          e.tonetbal = e.tonetbal.add(pos.realizedMoney());
          futuresOpen = futuresOpen.add(pos.unrealized());
          continue;
        }
        e.income = e.income.add(pos.premiumIn);
        e.tonetbal = e.tonetbal.add(pos.premiumIn).subtract(pos.premiumOut);
        BigDecimal value = pos.mark().multiply(BigDecimal.valueOf(Math.abs(pos.qty))).multiply(pos.terms.multiplier);
        if (pos.qty > 0) e.bvalue = e.bvalue.add(value); else e.svalue = e.svalue.add(value);
        boolean call = "C".equals(pos.series.cp);
        double intrinsic = Math.max(0, (call ? 1 : -1) * (spot(pos.series) - pos.series.strike.doubleValue()));
        e.timev = e.timev.add(pos.mark().subtract(BigDecimal.valueOf(intrinsic)).multiply(BigDecimal.valueOf(pos.qty)).multiply(pos.terms.multiplier));
        if (call) e.calls += pos.qty; else e.puts += pos.qty;
      }
    }
    e.tonetbal = e.tonetbal.add(e.yesterday);
    e.totamt = e.tonetbal.add(futuresOpen).add(e.bvalue).subtract(e.svalue);
    return e;
  }

  // ---- valuation -----------------------------------------------------------------------------------------------

  /** The index a series moves with (its product's target; TAIFEX's index when none is given), last or reference. */
  private double spot(Market.Series s) {
    String target = s == null || s.p.target == null ? "1000" : s.p.target;
    Market.Series t = srv.market.series.get(target);
    if (t == null) t = s;
    if (t == null) return 0;
    return (t.book.last != null ? t.book.last : t.ref).doubleValue();
  }

  /** Years from now to the month's settlement (third Wednesday, 13:30 Taipei), at least an hour. */
  static double years(String month) {
    LocalDate first = LocalDate.of(Integer.parseInt(month.substring(0, 4)), Integer.parseInt(month.substring(4, 6)), 1);
    LocalDateTime settle = first.with(TemporalAdjusters.dayOfWeekInMonth(3, DayOfWeek.WEDNESDAY)).atTime(13, 30);
    long minutes = ChronoUnit.MINUTES.between(LocalDateTime.now(ZoneId.of("Asia/Taipei")), settle);
    return Math.max(minutes, 60) / (365.0 * 24 * 60);
  }

  /** Black-76 at zero rate: {value, delta, gamma, theta a day, vega a volatility point}. */
  static double[] black(boolean call, double s, double k, double t, double vol) {
    double sd = vol * Math.sqrt(t), d1 = (Math.log(s / k) + sd * sd / 2) / sd, d2 = d1 - sd;
    double pdf = Math.exp(-d1 * d1 / 2) / Math.sqrt(2 * Math.PI);
    double value = call ? s * cdf(d1) - k * cdf(d2) : k * cdf(-d2) - s * cdf(-d1);
    return new double[] {value, call ? cdf(d1) : cdf(d1) - 1, pdf / (s * sd), -s * pdf * vol / (2 * Math.sqrt(t)) / 365,
        s * pdf * Math.sqrt(t) / 100};
  }

  /** The volatility at which the option is worth its price (bisection over 0.5% .. 300%). */
  static double impliedVol(boolean call, double s, double k, double t, double price) {
    double lo = 0.005, hi = 3;
    if (price <= black(call, s, k, t, lo)[0]) return lo;
    if (price >= black(call, s, k, t, hi)[0]) return hi;
    for (int i = 0; i < 60; i++) {
      double mid = (lo + hi) / 2;
      if (black(call, s, k, t, mid)[0] < price) lo = mid; else hi = mid;
    }
    return (lo + hi) / 2;
  }

  /** The standard normal distribution (Abramowitz and Stegun 26.2.17, error below 7.5e-8). */
  static double cdf(double x) {
    double t = 1 / (1 + 0.2316419 * Math.abs(x));
    double poly = t * (0.319381530 + t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
    double tail = Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI) * poly;
    return x >= 0 ? 1 - tail : tail;
  }
}
