// Stands in for the trading backend's order service: the order store, matching against the Market books, and the
// order reports in the form the client's com.lorvino.pkt.mqtt.response.OrderUpdateData parses (reportKind 1 new,
// 2 amend quantity, 3 cancel, 4 amend price, 5 deal; ot/or/os/od codes as com.lorvino.core.order.OrderForm reads
// them). A new order first takes the resting volume of the opposite side at crossing prices (the seeded volume
// of a level before the orders resting there, those in time order), then rests (ROD limit) or is cancelled
// (IOC, FOK, market). Each fill prints a trade on the book; the caller pushes the changed quote.
package standin.backend;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.*;

import com.google.gson.*;

final class Orders {

  /** One order (or a stock pre-order, kept until the stock market opens). */
  static final class Order {
    String id, preOrderNo, owner, account, market, side, type, tif, strategy, dayTrade, session, date, time;
    Market.Series series;
    /** Null for market orders. */
    BigDecimal price;
    long qty, leaves, filled;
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
    check(o.series, o.price, o.qty, o.type);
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
    if ("F".equals(o.tif) && available(o) < o.qty) {
      cancelRest(r, o);
      return r;
    }
    match(r, o);
    if (o.leaves > 0) {
      if (o.price == null || !"R".equals(o.tif)) cancelRest(r, o);
      else rest(o);
    }
    return r;
  }

  /** Changes a working order's price; it then matches at the new price like a new order. */
  Result amendPrice(Order o, BigDecimal price) {
    working(o);
    if (o.price == null) throw new Refused("05-003", "市價委託不可改價");
    check(o.series, price, o.leaves, o.type);
    Result r = new Result();
    r.order = o;
    unrest(o);
    o.price = price;
    JsonObject rep = report(o, "4");
    rep.addProperty("price", Market.fmt(price));
    r.reports.add(rep);
    touch(r, o);
    match(r, o);
    if (o.leaves > 0) rest(o);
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
    if (o.leaves > 0) rest(o);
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

  private TreeMap<BigDecimal, Long> opposite(Order o) {
    return "B".equals(o.side) ? o.series.book.asks : o.series.book.bids;
  }

  /** Volume the order could take now (for FOK). */
  private long available(Order o) {
    long sum = 0;
    for (Map.Entry<BigDecimal, Long> e : opposite(o).entrySet()) {
      if (!crosses(o, e.getKey())) break;
      sum += e.getValue();
    }
    return sum;
  }

  private void match(Result r, Order o) {
    Market.Book book = o.series.book;
    TreeMap<BigDecimal, Long> levels = opposite(o);
    while (o.leaves > 0 && !levels.isEmpty() && crosses(o, levels.firstKey())) {
      BigDecimal price = levels.firstKey();
      long volume = levels.firstEntry().getValue();
      Deque<Order> queue = queue(o.series, "B".equals(o.side) ? "S" : "B", price);
      long owned = 0;
      for (Order q : queue) owned += q.leaves;
      long anonymous = Math.max(0, volume - owned);
      long take = Math.min(o.leaves, anonymous);
      if (take > 0) fill(r, o, price, take);
      while (o.leaves > 0 && !queue.isEmpty()) {
        Order other = queue.peekFirst();
        long n = Math.min(o.leaves, other.leaves);
        fill(r, o, price, n);
        fill(r, other, price, n);
        take += n;
        if (other.leaves == 0) queue.pollFirst();
      }
      book.set(!"B".equals(o.side), price, volume - take);
      if (take == 0) break;
      book.trade(price, take);
    }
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
    j.addProperty("ot", o.price == null ? ("MP".equals(o.type) ? "3" : "1") : "2");
    j.addProperty("or", "F".equals(o.tif) ? "1" : "I".equals(o.tif) ? "2" : "0");
    j.addProperty("os", o.strategy);
    j.addProperty("od", o.dayTrade);
    j.addProperty("oKind", o.session);
    if (s.p.market.startsWith("OB")) {
      j.addProperty("exchange", s.p.exchange);
      j.addProperty("exchangeName", s.p.exchangeName);
      j.addProperty("denominator", s.p.denominator);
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
    return o.account + " " + o.side + " " + o.qty + " " + s.key() + " @ " + (o.price == null ? o.type : Market.fmt(o.price)) + " " + o.tif;
  }
}
