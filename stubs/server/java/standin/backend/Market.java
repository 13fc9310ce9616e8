// Stands in for the trading backend's market data: the products (what the client's SymbolInfo describes) and their
// tradable series, each with an order book and a trade tape, loaded from a small data file (stubs/server/data/symbols.json).
// Every symbol info and quote the stand-in sends is computed here from that state (com.lorvino.pkt.mqtt.response
// SymbolInfo / QuoteUpdate field names).
package standin.backend;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;

import com.google.gson.*;

final class Market {

  /** One product: a stock, an index, a futures or option product, an out-board future. */
  static final class Product {
    String id, market, name, exchange, exchangeName, currency, denominator, target, targetId, range;
    final List<BigDecimal[]> ticks = new ArrayList<>();
    final List<Series> series = new ArrayList<>();

    /** Tick size at a price: the last step whose lower bound is not above the price. */
    BigDecimal tickAt(BigDecimal price) {
      BigDecimal tick = ticks.isEmpty() ? new BigDecimal("0.01") : ticks.get(0)[1];
      for (BigDecimal[] t : ticks) if (price.compareTo(t[0]) >= 0) tick = t[1];
      return tick;
    }

    List<String> months() {
      List<String> m = new ArrayList<>();
      for (Series s : series) if (s.month != null && !m.contains(s.month)) m.add(s.month);
      return m;
    }
  }

  /** One tradable symbol with its limits and book. */
  static final class Series {
    final Product p;
    final String month, cp;
    final BigDecimal strike, ref, up, down;
    final Book book = new Book();

    Series(Product p, String month, BigDecimal strike, String cp, BigDecimal ref, BigDecimal up, BigDecimal down) {
      this.p = p; this.month = month; this.strike = strike; this.cp = cp; this.ref = ref; this.up = up; this.down = down;
    }

    /** The client's SymbolCache key: id, id+month, or id+strike+cp+month. */
    String key() {
      return p.id + (strike != null ? fmt(strike) + cp : "") + (month != null ? month : "");
    }

    /** Null when the price is acceptable for this series, else the reason. */
    String checkPrice(BigDecimal price) {
      if (price.signum() <= 0) return "price must be positive";
      if (up != null && price.compareTo(up) > 0) return "price above the up limit " + fmt(up);
      if (down != null && price.compareTo(down) < 0) return "price below the down limit " + fmt(down);
      if ("I".equals(p.market)) return null;
      BigDecimal tick = p.tickAt(price);
      return price.remainder(tick).signum() == 0 ? null : "price not on the tick " + fmt(tick);
    }

    /** QuoteUpdate of this series with depth levels per side (emptied levels are sent as ""). */
    JsonObject quote(int depth) {
      JsonObject q = new JsonObject();
      Book b = book;
      q.addProperty("prodId", p.id);
      q.addProperty("prodName", p.name);
      if ("I".equals(p.market)) q.addProperty("isIndex", true);
      if (month != null) q.addProperty("settleMth", month);
      if (strike != null) { q.addProperty("price", fmt(strike)); q.addProperty("cp", cp); }
      if (p.market.startsWith("OB")) { q.addProperty("exchange", p.exchange); q.addProperty("denominator", p.denominator); }
      q.addProperty("pefClose", fmt(ref));
      q.addProperty("prevClose", fmt(ref));
      if (up != null) q.addProperty("highPriceLimit", fmt(up));
      if (down != null) q.addProperty("lowPriceLimit", fmt(down));
      if (b.last != null) {
        BigDecimal diff = b.last.subtract(ref);
        q.addProperty("dealPrice", fmt(b.last));
        q.addProperty("upDown", fmt(diff));
        q.addProperty("upDownMargin", diff.multiply(BigDecimal.valueOf(100)).divide(ref, 2, RoundingMode.HALF_UP).toPlainString());
        q.addProperty("openPrice", fmt(b.open));
        q.addProperty("highLimit", fmt(b.high));
        q.addProperty("lowLimit", fmt(b.low));
        q.addProperty("dealCount", String.valueOf(b.lastVol));
      }
      q.addProperty("volume", String.valueOf(b.volume));
      q.addProperty("amount", fmt(b.amount));
      q.addProperty("status", "0");
      q.addProperty("sysTime", new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(b.changedAt)));
      q.addProperty("updTime", String.valueOf(b.changedAt));
      levels(q, "buy", b.bids, depth);
      levels(q, "sell", b.asks, depth);
      return q;
    }

    private static void levels(JsonObject q, String side, TreeMap<BigDecimal, Long> book, int depth) {
      Iterator<Map.Entry<BigDecimal, Long>> it = book.entrySet().iterator();
      for (int i = 1; i <= depth; i++) {
        Map.Entry<BigDecimal, Long> e = it.hasNext() ? it.next() : null;
        q.addProperty(side + "Price" + i, e == null ? "" : fmt(e.getKey()));
        q.addProperty(side + "Vol" + i, e == null ? "" : String.valueOf(e.getValue()));
      }
    }
  }

  /** Resting volume per price (bids best first, asks best first) and the day's trade tape. */
  static final class Book {
    final TreeMap<BigDecimal, Long> bids = new TreeMap<>(Comparator.reverseOrder()), asks = new TreeMap<>();
    BigDecimal last, open, high, low, amount = BigDecimal.ZERO;
    long lastVol, volume, trades, changedAt = System.currentTimeMillis();
    /** The day's prints, oldest first: {time, price, volume} (the TR and T4 answers). */
    final JsonArray prints = new JsonArray();

    /** Sets the resting volume at a price; 0 removes the level. */
    void set(boolean buy, BigDecimal price, long vol) {
      if (vol <= 0) (buy ? bids : asks).remove(price); else (buy ? bids : asks).put(price, vol);
      changedAt = System.currentTimeMillis();
    }

    /** Prints a trade: last price and volume, day open/high/low, total volume and amount, and the print itself. */
    void trade(BigDecimal price, long vol) {
      last = price;
      lastVol = vol;
      if (open == null) open = price;
      high = high == null || price.compareTo(high) > 0 ? price : high;
      low = low == null || price.compareTo(low) < 0 ? price : low;
      volume += vol;
      amount = amount.add(price.multiply(BigDecimal.valueOf(vol)));
      trades++;
      changedAt = System.currentTimeMillis();
      prints.add(BackendServer.json("time", new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(changedAt)), "price", fmt(price), "volume", vol));
    }
  }

  final Map<String, Product> products = new LinkedHashMap<>();
  final Map<String, Series> series = new LinkedHashMap<>();
  /** When the data was loaded: the DP030 "last conversion" time that tells clients to drop cached symbol info. */
  final String loadedAt = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

  static Market load(Path file) throws IOException {
    Market m = new Market();
    JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    for (JsonElement pe : root.getAsJsonArray("products")) {
      JsonObject o = pe.getAsJsonObject();
      Product p = new Product();
      p.id = str(o, "id"); p.market = str(o, "market"); p.name = str(o, "name"); p.exchange = str(o, "exchange");
      p.exchangeName = str(o, "exchangeName"); p.currency = str(o, "currency"); p.denominator = str(o, "denominator");
      p.target = str(o, "target"); p.targetId = str(o, "targetId"); p.range = str(o, "range");
      for (JsonElement t : o.getAsJsonArray("ticks"))
        p.ticks.add(new BigDecimal[] {dec(t.getAsJsonArray().get(0).getAsString()), dec(t.getAsJsonArray().get(1).getAsString())});
      for (JsonElement se : o.getAsJsonArray("series")) {
        JsonObject so = se.getAsJsonObject();
        Series s = new Series(p, str(so, "month"), dec(str(so, "strike")), str(so, "cp"),
            dec(str(so, "ref")), dec(str(so, "up")), dec(str(so, "down")));
        for (String side : new String[] {"bids", "asks"})
          if (so.has(side)) for (JsonElement l : so.getAsJsonArray(side))
            s.book.set(side.equals("bids"), dec(l.getAsJsonArray().get(0).getAsString()), l.getAsJsonArray().get(1).getAsLong());
        if (so.has("trades")) for (JsonElement l : so.getAsJsonArray("trades"))
          s.book.trade(dec(l.getAsJsonArray().get(0).getAsString()), l.getAsJsonArray().get(1).getAsLong());
        p.series.add(s);
        m.series.put(s.key(), s);
      }
      m.products.put(p.id, p);
    }
    return m;
  }

  /**
   * The series a quote request parameter names (QueryQuoteParams: prodId or symbol, market, month, price = strike,
   * cp). An empty month means the nearest month; an option with cp "B" or empty means both call and put, and with
   * an empty strike every strike of the month.
   */
  List<Series> resolve(JsonObject param) {
    String id = str(param, "prodId");
    if (id == null) id = str(param, "symbol");
    Product p = id == null ? null : products.get(id);
    List<Series> out = new ArrayList<>();
    if (p == null) return out;
    String month = str(param, "month"), cp = str(param, "cp");
    if (month == null && !p.months().isEmpty()) month = p.months().get(0);
    BigDecimal strike = dec(str(param, "price"));
    for (Series s : p.series) {
      if (month != null && s.month != null && !month.equals(s.month)) continue;
      if (s.strike != null && strike != null && s.strike.compareTo(strike) != 0) continue;
      if (s.cp != null && cp != null && !"B".equals(cp) && !cp.equals(s.cp)) continue;
      out.add(s);
    }
    return out;
  }

  /** SymbolInfo of a product, computed from its series (limits of the nearest month, ATM strike from the target). */
  JsonObject symbolInfo(Product p) {
    JsonObject o = new JsonObject();
    Series first = p.series.get(0);
    o.addProperty("id", p.id);
    o.addProperty("name", p.name);
    o.addProperty("exchange", p.exchange);
    o.addProperty("exchangeName", p.exchangeName);
    o.addProperty("currency", p.currency);
    o.addProperty("isStock", "S".equals(p.market));
    o.addProperty("isWarrant", false);
    if (p.denominator != null) o.addProperty("denominator", p.denominator);
    if (p.targetId != null) o.addProperty("targetId", p.targetId);
    o.addProperty("minTick", fmt(p.tickAt(first.ref)));
    if (!"O".equals(p.market)) {
      // An option product's series have their own references and limits: the quotes carry those.
      o.addProperty("pefClose", fmt(first.ref));
      if (first.up != null) o.addProperty("highPriceLimit", fmt(first.up));
      if (first.down != null) o.addProperty("lowPriceLimit", fmt(first.down));
    }
    JsonArray list = new JsonArray();
    for (BigDecimal[] t : p.ticks) list.add(BackendServer.json("price", fmt(t[0]), "ticket", fmt(t[1])));
    o.add("range", BackendServer.json("id", p.id, "name", p.name, "index", "0", "list", list));
    List<String> months = p.months();
    if (!months.isEmpty()) {
      o.addProperty("settleMth", months.get(0));
      JsonArray cm = new JsonArray();
      months.forEach(cm::add);
      o.add("cmonth", cm);
      o.add("tcmonth", cm.deepCopy());
    }
    if (p.market.startsWith("OB")) {
      // DP11: an out-board product's months by key, as the ladder picks its month from them.
      JsonObject ms = new JsonObject();
      months.forEach(m -> ms.addProperty(m, m));
      o.add("months", ms);
    }
    if ("O".equals(p.market)) {
      JsonObject ms = new JsonObject(), prices = new JsonObject();
      for (String m : months) {
        ms.addProperty(m, m);
        TreeSet<BigDecimal> strikes = new TreeSet<>();
        for (Series s : p.series) if (m.equals(s.month)) strikes.add(s.strike);
        JsonArray a = new JsonArray();
        strikes.forEach(k -> a.add(fmt(k)));
        prices.add(m, a);
      }
      o.add("months", ms);
      o.add("tmonths", ms.deepCopy());
      o.add("monthsPrice", prices);
      Series t = p.target == null ? null : series.get(p.target);
      BigDecimal spot = t == null ? null : t.book.last != null ? t.book.last : t.ref;
      BigDecimal atm = null;
      for (Series s : p.series)
        if (atm == null || (spot != null && s.strike.subtract(spot).abs().compareTo(atm.subtract(spot).abs()) < 0)) atm = s.strike;
      o.addProperty("atmStrikePrice", fmt(atm));
    }
    return o;
  }

  static String fmt(BigDecimal d) {
    return d == null ? "" : d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
  }

  static BigDecimal dec(String s) {
    return s == null || s.isEmpty() ? null : new BigDecimal(s.replace(",", ""));
  }

  static String str(JsonObject o, String k) {
    JsonElement e = o == null ? null : o.get(k);
    return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? null : e.getAsString();
  }
}
