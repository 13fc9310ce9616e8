// Stands in for the trading backend's order service: the order store, matching against the Market books, and the
// order reports in the form the client's com.lorvino.pkt.mqtt.response.OrderUpdateData parses (reportKind 1 new,
// 2 amend quantity, 3 cancel, 4 amend price, 5 deal; ot/or/os/od codes as com.lorvino.core.order.OrderForm reads
// them). A new order first takes the resting volume of the opposite side at crossing prices (the seeded volume
// of a level before the orders resting there, those in time order), then rests (ROD limit) or is cancelled
// (IOC, FOK, market). Each fill prints a trade on the book; the caller pushes the changed quote. A stop order waits
// for a trade through its stop, then works as a market or limit order; a two-leg order waits until the two books
// give its net price, and fills both legs at once (bookChanged).
package standin.backend;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.*;

import com.google.gson.*;

final class Orders {

  /** One order (or a stock pre-order, kept until the stock market opens). */
  static final class Order {
    String id, preOrderNo, owner, account, market, side, type, tif, strategy, dayTrade, session, date, time, ver;
    Market.Series series;
    /** Null for market orders; a two-leg order's net price (what the bought leg costs less what the sold one brings). */
    BigDecimal price;
    /** A stop order's stop price, else null. */
    BigDecimal stop;
    /** A two-leg order's second leg, else null. */
    Market.Series series2;
    String side2;
    long qty, leaves, filled;
    /** The series' trade count a waiting stop order has seen. */
    long trades;
    boolean cancelled;
    final List<JsonObject> deals = new ArrayList<>();

    boolean working() {
      return leaves > 0 && !cancelled;
    }

    /** The status text the app shows for an order in this state (OrderState's rules). */
    String status() {
      if (working()) return filled == 0 ? "競價中" : "部分成交";
      if (filled == qty) return "完全成交";
      if (filled == 0) return "R".equals(tif) ? "取消" : ("F".equals(tif) ? "FOK" : "IOC") + "取消";
      return "有效已成";
    }
  }

  /** The outcome of one request: the order it concerns and the reports to push, per owner. */
  static final class Result {
    Order order;
    final List<Order> touched = new ArrayList<>();
    final List<JsonObject> reports = new ArrayList<>();
  }

  /** The reason a request is refused: code and message for the reply header. */
  static final class Refused extends RuntimeException {
    final String code;

    Refused(String code, String msg) {
      super(msg);
      this.code = code;
    }
  }

  private final BackendServer srv;
  final Map<String, Order> byId = new LinkedHashMap<>();
  final Map<String, Order> preOrders = new LinkedHashMap<>();
  /** Every report made, in order: the restocking requests are answered from it (Restock). */
  final List<JsonObject> history = new ArrayList<>();
  /** Stop orders not triggered yet and working two-leg orders, in time order. */
  private final List<Order> waiting = new ArrayList<>();
  /** Orders resting per series, per side, per price, in time order. */
  private final Map<Market.Series, Map<String, TreeMap<BigDecimal, Deque<Order>>>> resting = new HashMap<>();
  private final Map<String, Integer> nextId = new HashMap<>();
  private long seq, lastSysTime;
  boolean stockOpen = true;
  String session = "0";

  Orders(BackendServer srv) {
    this.srv = srv;
  }

  // ---- requests ------------------------------------------------------------------------------------------------

  /** Places a new order: checks it, gives it an id, matches it and rests or cancels what is left. */
  Result place(Order o) {
    check(o.series, o.series2 == null ? o.price : null, o.qty, o.type);
    if (o.stop != null) check(o.series, o.stop, o.qty, o.type);
    Date now = new Date();
    o.date = new SimpleDateFormat("yyyyMMdd").format(now);
    o.time = new SimpleDateFormat("HHmmssSSS").format(now).substring(0, 8);
    o.session = session;
    o.leaves = o.qty;
    Result r = new Result();
    r.order = o;
    if ("S".equals(o.market) && !stockOpen) {
      o.preOrderNo = nextId("P");
      preOrders.put(o.preOrderNo, o);
      srv.log("pre-order " + o.preOrderNo + " " + describe(o));
      return r;
    }
    o.id = nextId(o.market.startsWith("OB") ? "G" : o.market);
    byId.put(o.id, o);
    srv.log("order " + o.id + " " + describe(o));
    r.reports.add(report(o, "1"));
    touch(r, o);
    if (o.stop != null) {
      o.trades = o.series.book.trades;
      waiting.add(o);
      return r;
    }
    if (o.series2 != null) {
      waiting.add(o);
      matchSpread(r, o);
      if (o.leaves > 0 && !"R".equals(o.tif)) cancelRest(r, o);
      return r;
    }
    if ("F".equals(o.tif) && available(o) < o.qty) {
      cancelRest(r, o);
      return r;
    }
    match(r, o);
    restOrCancel(r, o);
    return r;
  }

  /** What a limit order leaves rests (ROD), the rest of any other is cancelled. */
  private void restOrCancel(Result r, Order o) {
    if (o.leaves > 0) {
      if (o.price == null || !"R".equals(o.tif)) cancelRest(r, o);
      else rest(o);
    }
  }

  /**
   * After a change of a series' book: a stop order on it whose stop a new trade reached (a buy at or above it, a sell
   * at or below it) now works as a market or limit order, and a two-leg order on it takes what the books give at its
   * net price. The results are the caller's to push.
   */
  List<Result> bookChanged(Market.Series s) {
    List<Result> out = new ArrayList<>();
    for (Order o : new ArrayList<>(waiting)) {
      Result r = new Result();
      r.order = o;
      if (o.series2 != null && (o.series == s || o.series2 == s)) {
        matchSpread(r, o);
      } else if (o.stop != null && o.series == s && s.book.trades > o.trades) {
        o.trades = s.book.trades;
        int at = s.book.last.compareTo(o.stop);
        if ("B".equals(o.side) ? at < 0 : at > 0) continue;
        waiting.remove(o);
        srv.log("stop " + o.id + " triggered by a trade at " + Market.fmt(s.book.last));
        match(r, o);
        restOrCancel(r, o);
      }
      if (!r.reports.isEmpty()) out.add(r);
    }
    return out;
  }

  /** Changes a working order's price; it then matches at the new price like a new order. */
  Result amendPrice(Order o, BigDecimal price) {
    working(o);
    if (o.price == null) throw new Refused("05-003", "市價委託不可改價");
    check(o.series, o.series2 == null ? price : null, o.leaves, o.type);
    Result r = new Result();
    r.order = o;
    unrest(o);
    o.price = price;
    JsonObject rep = report(o, "4");
    rep.addProperty("price", Market.fmt(price));
    r.reports.add(rep);
    touch(r, o);
    if (o.series2 != null) {
      matchSpread(r, o);
    } else if (!waiting.contains(o)) {
      match(r, o);
      if (o.leaves > 0) rest(o);
    }
    return r;
  }

  /** Takes quantity off a working order's remaining quantity (all of it leaves nothing working). */
  Result reduce(Order o, long by) {
    working(o);
    if (by <= 0 || by > o.leaves) throw new Refused("04-003", "減量數量錯誤：剩餘 " + o.leaves);
    Result r = new Result();
    r.order = o;
    long before = o.leaves;
    unrest(o);
    o.leaves -= by;
    o.qty -= by;
    if (o.leaves > 0 && !waiting.contains(o)) rest(o);
    JsonObject rep = report(o, "2");
    rep.addProperty("beforeQty", String.valueOf(before));
    rep.addProperty("afterQty", String.valueOf(o.leaves));
    r.reports.add(rep);
    touch(r, o);
    return r;
  }

  Result cancel(Order o) {
    working(o);
    Result r = new Result();
    r.order = o;
    unrest(o);
    cancelRest(r, o);
    return r;
  }

  Result cancelPreOrder(String preOrderNo, String account) {
    Order o = preOrders.get(preOrderNo);
    if (o == null || !o.account.equals(account)) throw new Refused("05-001", "查無此預約單 " + preOrderNo);
    preOrders.remove(preOrderNo);
    o.cancelled = true;
    srv.log("pre-order " + preOrderNo + " cancelled");
    Result r = new Result();
    r.order = o;
    return r;
  }

  /** Opens or closes the stock market; on opening, the pre-orders are entered as orders. */
  List<Result> setStockOpen(boolean open) {
    stockOpen = open;
    List<Result> out = new ArrayList<>();
    if (open) {
      List<Order> queued = new ArrayList<>(preOrders.values());
      preOrders.clear();
      for (Order o : queued) {
        try {
          out.add(place(o));
        } catch (Refused e) {
          srv.log("pre-order " + o.preOrderNo + " refused at the open: " + e.getMessage());
        }
      }
    }
    return out;
  }

  Order find(String orderId, String account) {
    Order o = orderId == null ? null : byId.get(orderId);
    if (o == null || !o.account.equals(account)) throw new Refused("05-001", "查無此委託 " + orderId);
    return o;
  }

  // ---- queries -------------------------------------------------------------------------------------------------

  /** The account's orders of the given markets, newest first; filters by the funex filter names the app sends. */
  JsonArray orders(String account, Set<String> markets, String funex, boolean preOrdersOnly) {
    JsonArray out = new JsonArray();
    List<Order> list = new ArrayList<>(preOrdersOnly ? preOrders.values() : byId.values());
    Collections.reverse(list);
    for (Order o : list) {
      if (!o.account.equals(account) || !markets.contains(o.market) || filtered(o, funex)) continue;
      out.add(row(o));
    }
    return out;
  }

  /** The account's fills of the given markets, newest first. */
  JsonArray deals(String account, Set<String> markets, String funex) {
    JsonArray out = new JsonArray();
    List<Order> list = new ArrayList<>(byId.values());
    Collections.reverse(list);
    for (Order o : list) {
      if (!o.account.equals(account) || !markets.contains(o.market) || filtered(o, funex)) continue;
      for (int i = o.deals.size() - 1; i >= 0; i--) out.add(o.deals.get(i));
    }
    return out;
  }

  /** "XFilter" in funex leaves X out: NonWorkingOrder, SessionOne, SessionTwo (the others name nothing kept here). */
  private static boolean filtered(Order o, String funex) {
    if (funex == null) return false;
    return funex.contains("NonWorkingOrderFilter") && !o.working()
        || funex.contains("SessionOneFilter") && "0".equals(o.session)
        || funex.contains("SessionTwoFilter") && "1".equals(o.session);
  }

  private JsonObject row(Order o) {
    JsonObject j = contract(o);
    if (o.id != null) j.addProperty("orderId", o.id);
    if (o.preOrderNo != null) j.addProperty("preOrderNo", o.preOrderNo);
    j.addProperty("price", o.price == null ? "0" : Market.fmt(o.price));
    j.addProperty("qty", String.valueOf(o.qty));
    j.addProperty("filledQty", String.valueOf(o.filled));
    j.addProperty("leavesQty", String.valueOf(o.leaves));
    j.addProperty("status", o.preOrderNo != null && o.id == null ? "預約單" : o.status());
    j.addProperty("cancelable", o.working() || (o.id == null && !o.cancelled) ? "Y" : "N");
    j.addProperty("date", o.date);
    j.addProperty("time", o.time);
    return j;
  }

  // ---- matching ------------------------------------------------------------------------------------------------

  private static void check(Market.Series s, BigDecimal price, long qty, String type) {
    if (price != null) {
      String bad = s.checkPrice(price);
      if (bad != null) throw new Refused("04-002", "價格錯誤：" + bad);
    }
    long limit = limit(s.p.market);
    if (qty <= 0 || qty > limit) throw new Refused("04-003", "數量錯誤：1 至 " + limit);
  }

  /** The most an order may hold per market (the app's SymbolCache.MarketType limits). */
  static long limit(String market) {
    switch (market) {
      case "S": return 499;
      case "O": return 200;
      default: return 100;
    }
  }

  private static void working(Order o) {
    if (!o.working()) throw new Refused("05-002", "委託已無剩餘量 " + o.id);
  }

  private boolean crosses(Order o, BigDecimal level) {
    if (o.price == null) return true;
    return "B".equals(o.side) ? level.compareTo(o.price) <= 0 : level.compareTo(o.price) >= 0;
  }

  /** The levels an order of that side takes from. */
  private static TreeMap<BigDecimal, Long> opposite(Market.Series s, String side) {
    return "B".equals(side) ? s.book.asks : s.book.bids;
  }

  /** Volume the order could take now (for FOK). */
  private long available(Order o) {
    long sum = 0;
    for (Map.Entry<BigDecimal, Long> e : opposite(o.series, o.side).entrySet()) {
      if (!crosses(o, e.getKey())) break;
      sum += e.getValue();
    }
    return sum;
  }

  private void match(Result r, Order o) {
    TreeMap<BigDecimal, Long> levels = opposite(o.series, o.side);
    while (o.leaves > 0 && !levels.isEmpty() && crosses(o, levels.firstKey())) {
      if (take(r, o, o.series, o.side, levels.firstKey(), o.leaves) == 0) break;
    }
  }

  /**
   * Takes up to n at one price for an order of that side: the level's seeded volume first, then the orders resting
   * there in time order, each filled (and the taker with them, when one is given); prints the trade.
   */
  private long take(Result r, Order taker, Market.Series s, String side, BigDecimal price, long n) {
    long volume = opposite(s, side).getOrDefault(price, 0L);
    Deque<Order> queue = queue(s, "B".equals(side) ? "S" : "B", price);
    long owned = 0;
    for (Order q : queue) owned += q.leaves;
    long take = Math.min(n, Math.max(0, volume - owned));
    if (take > 0 && taker != null) fill(r, taker, price, take);
    while (take < n && !queue.isEmpty()) {
      Order other = queue.peekFirst();
      long k = Math.min(n - take, other.leaves);
      if (taker != null) fill(r, taker, price, k);
      fill(r, other, price, k);
      take += k;
      if (other.leaves == 0) queue.pollFirst();
    }
    s.book.set(!"B".equals(side), price, volume - take);
    if (take > 0) s.book.trade(price, take);
    return take;
  }

  /**
   * Fills a two-leg order, both legs at once, while the best levels its legs take from give its net price or better
   * (a market order at any net): e.g. sell FITX 202701 at 23050 and buy 202702 at 23080 is a net of 30.
   */
  private void matchSpread(Result r, Order o) {
    while (o.leaves > 0) {
      TreeMap<BigDecimal, Long> one = opposite(o.series, o.side), two = opposite(o.series2, o.side2);
      if (one.isEmpty() || two.isEmpty()) break;
      BigDecimal p1 = one.firstKey(), p2 = two.firstKey();
      BigDecimal net = ("B".equals(o.side) ? p1 : p1.negate()).add("B".equals(o.side2) ? p2 : p2.negate());
      if (o.price != null && net.compareTo(o.price) > 0) break;
      long n = Math.min(o.leaves, Math.min(one.firstEntry().getValue(), two.firstEntry().getValue()));
      take(r, null, o.series, o.side, p1, n);
      take(r, null, o.series2, o.side2, p2, n);
      fill(r, o, p1, n);
      r.reports.get(r.reports.size() - 1).addProperty("dealPrice2", Market.fmt(p2));
      o.deals.get(o.deals.size() - 1).addProperty("dealPrice2", Market.fmt(p2));
    }
    if (o.leaves == 0) waiting.remove(o);
  }

  private void fill(Result r, Order o, BigDecimal price, long n) {
    o.leaves -= n;
    o.filled += n;
    JsonObject rep = report(o, "5");
    rep.addProperty("dealQty", String.valueOf(n));
    rep.addProperty("dealPrice", Market.fmt(price));
    r.reports.add(rep);
    touch(r, o);
    JsonObject deal = contract(o);
    deal.addProperty("orderId", o.id);
    deal.addProperty("dealQty", String.valueOf(n));
    deal.addProperty("dealPrice", Market.fmt(price));
    deal.addProperty("qty", String.valueOf(o.qty));
    deal.addProperty("date", rep.get("date").getAsString());
    deal.addProperty("time", new SimpleDateFormat("HHmmssSSS").format(new Date()).substring(0, 8));
    o.deals.add(deal);
    srv.log("fill " + o.id + " " + n + " @ " + Market.fmt(price) + ", leaves " + o.leaves);
  }

  private void rest(Order o) {
    queue(o.series, o.side, o.price).addLast(o);
    TreeMap<BigDecimal, Long> own = "B".equals(o.side) ? o.series.book.bids : o.series.book.asks;
    o.series.book.set("B".equals(o.side), o.price, own.getOrDefault(o.price, 0L) + o.leaves);
  }

  private void unrest(Order o) {
    if (o.price == null || !queue(o.series, o.side, o.price).remove(o)) return;
    TreeMap<BigDecimal, Long> own = "B".equals(o.side) ? o.series.book.bids : o.series.book.asks;
    o.series.book.set("B".equals(o.side), o.price, own.getOrDefault(o.price, 0L) - o.leaves);
  }

  private void cancelRest(Result r, Order o) {
    JsonObject rep = report(o, "3");
    rep.addProperty("beforeQty", String.valueOf(o.leaves));
    rep.addProperty("afterQty", "0");
    rep.addProperty("leavesQty", "0");
    o.leaves = 0;
    o.cancelled = true;
    waiting.remove(o);
    r.reports.add(rep);
    touch(r, o);
    srv.log("cancelled " + o.id + " (" + o.status() + ")");
  }

  private Deque<Order> queue(Market.Series s, String side, BigDecimal price) {
    return resting.computeIfAbsent(s, k -> new HashMap<>()).computeIfAbsent(side, k -> new TreeMap<>())
        .computeIfAbsent(price, k -> new ArrayDeque<>());
  }

  private static void touch(Result r, Order o) {
    if (!r.touched.contains(o)) r.touched.add(o);
  }

  private String nextId(String prefix) {
    int n = nextId.merge(prefix, 1, Integer::sum);
    return prefix + String.format("%05d", n);
  }

  // ---- reports -------------------------------------------------------------------------------------------------

  private JsonObject contract(Order o) {
    JsonObject j = new JsonObject();
    Market.Series s = o.series;
    j.addProperty("acc", o.account);
    j.addProperty("market", o.market);
    j.addProperty("prodId", s.p.id);
    j.addProperty("symbolName", s.p.name);
    j.addProperty("month", s.month == null ? "" : s.month);
    j.addProperty("strikePrice", s.strike == null ? "" : Market.fmt(s.strike));
    j.addProperty("cp", s.cp == null ? "" : s.cp);
    j.addProperty("bs", o.side);
    j.addProperty("ot", o.stop != null ? (o.price == null ? "3" : "4") : o.price == null ? ("MP".equals(o.type) ? "3" : "1") : "2");
    j.addProperty("or", "F".equals(o.tif) ? "1" : "I".equals(o.tif) ? "2" : "0");
    j.addProperty("os", o.strategy);
    j.addProperty("od", o.dayTrade);
    j.addProperty("oKind", o.session);
    if (s.p.market.startsWith("OB")) {
      j.addProperty("exchange", s.p.exchange);
      j.addProperty("exchangeName", s.p.exchangeName);
      j.addProperty("denominator", s.p.denominator);
      if (o.stop != null) {
        j.addProperty("stopPrice", Market.fmt(o.stop));
        j.addProperty("stopDenominator", s.p.denominator);
      }
    }
    if (o.series2 != null) {
      Market.Series s2 = o.series2;
      j.addProperty("prodId2", s2.p.id);
      j.addProperty("symbolName2", s2.p.name);
      j.addProperty("month2", s2.month);
      j.addProperty("strikePrice2", s2.strike == null ? "" : Market.fmt(s2.strike));
      j.addProperty("cp2", s2.cp == null ? "" : s2.cp);
      j.addProperty("bs2", o.side2);
    }
    return j;
  }

  /** One OrderUpdateData: the order's contract and terms, its quantities now, and a key that sorts in report order. */
  private JsonObject report(Order o, String kind) {
    JsonObject j = contract(o);
    j.addProperty("orderId", o.id);
    j.addProperty("reportKind", kind);
    j.addProperty("price", o.price == null ? "0" : Market.fmt(o.price));
    j.addProperty("qty", String.valueOf(o.qty));
    j.addProperty("leavesQty", String.valueOf(o.leaves));
    j.addProperty("date", o.date);
    j.addProperty("time", o.time);
    j.addProperty("seqNo", String.format("%08d", ++seq));
    j.addProperty("errCode", "");
    j.addProperty("errMsg", "");
    j.addProperty("sysTime", sysTime());
    history.add(j);
    return j;
  }

  /** yyyyMMddHHmmssSSS as a number, strictly rising, so the app's restock times order the reports. */
  private String sysTime() {
    long t = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
    lastSysTime = Math.max(t, lastSysTime + 1);
    return String.valueOf(lastSysTime);
  }

  /** The orders map of an OR00/OR10 body: each report under its order id and sequence number. */
  static JsonObject ordersMap(List<JsonObject> reports) {
    JsonObject m = new JsonObject();
    for (JsonObject rep : reports) m.add(rep.get("orderId").getAsString() + "-" + rep.get("seqNo").getAsString(), rep);
    return m;
  }

  private static String describe(Order o) {
    Market.Series s = o.series;
    return o.account + " " + o.side + " " + o.qty + " " + s.key() + (o.series2 == null ? "" : " / " + o.side2 + " " + o.series2.key())
        + " @ " + (o.price == null ? o.type : Market.fmt(o.price)) + (o.stop == null ? "" : " stop " + Market.fmt(o.stop)) + " " + o.tif;
  }
}
