// Stands in for the trading backend's out-board query service on HTTP, in the forms the client's TradeQueryManager
// posts (RequestTemplateHB{header{fun, funex, token, branch_id, cust_id}, body}) and parses
// ({reqh, header, body:{data:[...]}} of com.lorvino.pkt.mqtt.response OutBoardGet*Data): OBFutQry/QueryOrderOutS
// (funex "ALL" every order, "UN" the working ones), QueryDealOutS (fills), QueryOpenInterestOut (open positions,
// body kind "T", narrowed by prodId, month, cp, strikePrice) and QueryMarginOut (the account's money per currency,
// and a "Base" line of their TWD value), all computed from the order store and the positions (Positions).
package standin.backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.*;

import com.google.gson.*;

import static standin.backend.BackendServer.json;
import static standin.backend.Market.str;

final class OutBoardQueries {

  private static final Set<String> OUT_BOARD = Set.of("OBF", "OBO");

  private final BackendServer srv;
  private final HttpApi api;
  private final Positions positions;

  private OutBoardQueries(BackendServer srv, HttpApi api, Positions positions) {
    this.srv = srv;
    this.api = api;
    this.positions = positions;
  }

  /** Adds the query paths to the server's HTTP port before it opens. */
  static void register(BackendServer srv, HttpApi api, Positions positions) {
    OutBoardQueries q = new OutBoardQueries(srv, api, positions);
    srv.http.createContext("/OBFutQry/QueryOrderOutS", ex -> api.serve(ex, (in, ip) -> q.answer(in, "orders")));
    srv.http.createContext("/OBFutQry/QueryDealOutS", ex -> api.serve(ex, (in, ip) -> q.answer(in, "deals")));
    srv.http.createContext("/OBFutQry/QueryOpenInterestOut", ex -> api.serve(ex, (in, ip) -> q.answer(in, "positions")));
    srv.http.createContext("/OBFutQry/QueryMarginOut", ex -> api.serve(ex, (in, ip) -> q.answer(in, "margin")));
  }

  private JsonObject answer(JsonObject in, String what) {
    JsonObject h = in.getAsJsonObject("header");
    JsonObject b = in.has("body") && in.get("body").isJsonObject() ? in.getAsJsonObject("body") : new JsonObject();
    Accounts.User u = api.accounts.byToken(str(h, "token"));
    String account = Accounts.account(u, str(h, "branch_id"), str(h, "cust_id"));
    if (u == null) return refused(h, "02-001", "登入逾時，請重新登入");
    if (account == null || !account.startsWith("G018")) return refused(h, "02-002", "帳號錯誤");
    JsonArray data;
    switch (what) {
      case "orders": {
        data = api.orders.orders(account, OUT_BOARD, "UN".equals(str(h, "funex")) ? "NonWorkingOrderFilter" : null, false);
        for (JsonElement row : data) {
          JsonObject r = row.getAsJsonObject();
          r.addProperty("time", clock(str(r, "time")));
          r.addProperty("denominator", fraction(str(r, "denominator")));
        }
        break;
      }
      case "deals": {
        // the store's own fills: copied before they are dressed for the reply
        data = new JsonArray();
        for (JsonElement row : api.orders.deals(account, OUT_BOARD, null)) {
          JsonObject r = row.getAsJsonObject().deepCopy();
          r.addProperty("time", clock(str(r, "time")));
          r.addProperty("dealDenominator", fraction(str(r, "denominator")));
          data.add(r);
        }
        break;
      }
      case "positions": data = positions(account, b); break;
      default: data = margin(account);
    }
    srv.log("query " + str(h, "fun") + " " + Objects.toString(str(h, "funex"), "") + " " + account + ": " + data.size() + " rows");
    return BackendServer.template(h, BackendServer.okHeader(), json("data", data));
  }

  /** Open positions of kind "T" (today), one row a contract, narrowed by the body's contract fields. */
  private JsonArray positions(String account, JsonObject b) {
    JsonArray data = new JsonArray();
    for (Positions.Position pos : positions.of(account, o -> OUT_BOARD.contains(o.market)).values()) {
      Market.Series s = pos.series;
      if (pos.qty == 0 || !matches(b, "prodId", s.p.id) || !matches(b, "month", s.month) || !matches(b, "cp", s.cp)
          || !matches(b, "strikePrice", s.strike == null ? null : Market.fmt(s.strike))) continue;
      BigDecimal mark = pos.mark();
      data.add(json("prodId", s.p.id, "prodName", s.p.name, "month", s.month, "cp", s.cp == null ? "" : s.cp,
          "strikePrice", s.strike == null ? "" : Market.fmt(s.strike), "bs", pos.qty > 0 ? "B" : "S", "qty", String.valueOf(Math.abs(pos.qty)),
          "avgPrice", Market.fmt(pos.avg), "price", Market.fmt(mark), "priceN", "", "denominator", fraction(s.p.denominator),
          "currency", s.p.currency, "upDownMargin", Positions.decimal(mark.subtract(s.ref).multiply(BigDecimal.valueOf(100)).divide(s.ref, 6, RoundingMode.HALF_UP)),
          "urlzPL", cents(pos.unrealized())));
    }
    return data;
  }

  private static boolean matches(JsonObject b, String key, String value) {
    return str(b, key) == null || str(b, key).equals(value);
  }

  /**
   * Per currency: balance = yesterday's + deposits - withdrawals + realized - fees + premium (received - paid);
   * 權益數 (amount) = balance + futures unrealized; 淨值 (equity) = amount + bought options' value - sold options'
   * value; margins per open contract; 維持率 = equity / maintenance margin; 清算值 = equity less the fees of closing.
   * The "Base" line adds every currency up at its TWD rate.
   */
  private JsonArray margin(String account) {
    Map<String, BigDecimal[]> byCurrency = new TreeMap<>();
    for (String c : positions.balances.getOrDefault(account, Map.of()).keySet()) money(byCurrency, c);
    for (Positions.Position pos : positions.of(account, o -> OUT_BOARD.contains(o.market)).values()) {
      BigDecimal[] m = money(byCurrency, pos.series.p.currency);
      long open = Math.abs(pos.qty);
      m[0] = m[0].add(pos.realizedMoney());
      m[1] = m[1].add(pos.fees);
      m[2] = m[2].add(pos.premiumIn).subtract(pos.premiumOut);
      BigDecimal value = pos.mark().multiply(BigDecimal.valueOf(open)).multiply(pos.terms.multiplier);
      if (!pos.option()) m[3] = m[3].add(pos.unrealized());
      else if (pos.qty > 0) m[4] = m[4].add(value);
      else m[5] = m[5].add(value);
      if (pos.option()) m[6] = m[6].add(pos.avg.multiply(BigDecimal.valueOf(pos.qty)).multiply(pos.terms.multiplier));
      else {
        m[7] = m[7].add(pos.terms.margin.multiply(BigDecimal.valueOf(open)));
        m[8] = m[8].add(pos.terms.maintenance.multiply(BigDecimal.valueOf(open)));
      }
      m[9] = m[9].add(pos.terms.fee.multiply(BigDecimal.valueOf(open)));
    }
    JsonArray data = new JsonArray();
    BigDecimal[] base = new BigDecimal[12];
    Arrays.fill(base, BigDecimal.ZERO);
    for (Map.Entry<String, BigDecimal[]> e : byCurrency.entrySet()) {
      BigDecimal[] m = e.getValue();
      m[10] = positions.balance(account, e.getKey());
      BigDecimal rate = positions.rates.getOrDefault(e.getKey(), "TWD".equals(e.getKey()) ? BigDecimal.ONE : BigDecimal.ZERO);
      for (int i = 0; i < base.length; i++) base[i] = base[i].add(m[i].multiply(rate));
      data.add(line(e.getKey(), Market.fmt(rate), m));
    }
    data.add(line("Base", "1", base));
    return data;
  }

  /** realized, fees, premium, unrealized, bought value, sold value, open premium, initial, maintenance, closing fees, yesterday. */
  private static BigDecimal[] money(Map<String, BigDecimal[]> byCurrency, String currency) {
    return byCurrency.computeIfAbsent(currency, c -> {
      BigDecimal[] m = new BigDecimal[12];
      Arrays.fill(m, BigDecimal.ZERO);
      return m;
    });
  }

  private static JsonObject line(String currency, String rate, BigDecimal[] m) {
    BigDecimal balance = m[10].add(m[0]).subtract(m[1]).add(m[2]);
    BigDecimal amount = balance.add(m[3]), equity = amount.add(m[4]).subtract(m[5]);
    return json("currency", currency, "rate", rate, "yesterdayBalance", cents(m[10]), "deposit", cents(BigDecimal.ZERO),
        "withdraw", cents(BigDecimal.ZERO), "rlzPL", cents(m[0]), "realizeCost", cents(m[1]), "premium", cents(m[2]),
        "balance", cents(balance), "floatProfit", cents(m[3]), "amount", cents(amount), "bValue", cents(m[4]), "sValue", cents(m[5]),
        "unPremium", cents(m[6]), "equity", cents(equity), "initialMargin", cents(m[7]), "maintainMargin", cents(m[8]),
        "maintenceRate", m[8].signum() == 0 ? "" : Positions.decimal(equity.multiply(BigDecimal.valueOf(100)).divide(m[8], 6, RoundingMode.HALF_UP)) + "%",
        "liquidationValue", cents(equity.subtract(m[9])));
  }

  /** Money with two decimals and thousands separators ("-1,234.50"). */
  private static String cents(BigDecimal d) {
    return String.format(Locale.ENGLISH, "%,.2f", d.setScale(2, RoundingMode.HALF_UP));
  }

  /** "HHmmssSS" -> "HH:mm:ss". */
  private static String clock(String t) {
    return t == null || t.length() < 6 ? t : t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4, 6);
  }

  /** A denominator only for prices quoted in fractions (above 1); decimal prices carry none. */
  private static String fraction(String denominator) {
    return denominator != null && Integer.parseInt(denominator) > 1 ? denominator : "";
  }

  private JsonObject refused(JsonObject h, String code, String msg) {
    srv.log("refused " + str(h, "fun") + ": " + code + " " + msg);
    return BackendServer.template(h, BackendServer.header(code, msg), JsonNull.INSTANCE);
  }
}
