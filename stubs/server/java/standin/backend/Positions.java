// Stands in for the trading backend's position keeping: the open positions of an account, summed from the fills of
// the order store (Orders) per contract (both legs of a two-leg order) with an average price (a fill against the
// position closes it first and realizes (fill - average) x quantity), the day's realized result, premiums, fees and
// taxes, marked against the book's last trade (or the reference price before the first trade). The contract terms
// (multiplier, margins, fee per contract, tax rate) and each account's balance of yesterday per currency come from
// the data file's "contracts", "balances" and "rates" (the TWD value of a currency).
package standin.backend;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Predicate;

import com.google.gson.*;

import static standin.backend.Market.dec;
import static standin.backend.Market.str;

final class Positions {

  /** Terms of one product's contracts. */
  static final class Terms {
    BigDecimal multiplier = BigDecimal.ONE, margin = BigDecimal.ZERO, maintenance = BigDecimal.ZERO, fee = BigDecimal.ZERO,
        tax = BigDecimal.ZERO;
  }

  /** One account's dealings in one contract today. */
  static final class Position {
    final Market.Series series;
    final Terms terms;
    /** Open quantity: positive long, negative short. */
    long qty;
    BigDecimal avg = BigDecimal.ZERO;
    /** Realized result in price points times contracts (times the multiplier for money). */
    BigDecimal realized = BigDecimal.ZERO;
    /** Premium received (options sold) and paid (options bought), in money. */
    BigDecimal premiumIn = BigDecimal.ZERO, premiumOut = BigDecimal.ZERO;
    BigDecimal fees = BigDecimal.ZERO, taxes = BigDecimal.ZERO;
    long traded;

    Position(Market.Series series, Terms terms) {
      this.series = series;
      this.terms = terms;
    }

    boolean option() {
      return series.cp != null;
    }

    /** The book's last trade, else the reference price. */
    BigDecimal mark() {
      return series.book.last != null ? series.book.last : series.ref;
    }

    /** (price - average) x open quantity x multiplier: what closing at that price would realize. */
    BigDecimal pnlAt(BigDecimal price) {
      return price.subtract(avg).multiply(BigDecimal.valueOf(qty)).multiply(terms.multiplier);
    }

    BigDecimal unrealized() {
      return qty == 0 ? BigDecimal.ZERO : pnlAt(mark());
    }

    BigDecimal realizedMoney() {
      return realized.multiply(terms.multiplier);
    }

    void fill(boolean buy, long n, BigDecimal price) {
      BigDecimal money = price.multiply(BigDecimal.valueOf(n)).multiply(terms.multiplier);
      if (option()) {
        if (buy) premiumOut = premiumOut.add(money); else premiumIn = premiumIn.add(money);
      }
      fees = fees.add(terms.fee.multiply(BigDecimal.valueOf(n)));
      taxes = taxes.add(money.multiply(terms.tax).setScale(0, RoundingMode.HALF_UP));
      traded += n;
      long side = buy ? 1 : -1;
      if (qty == 0 || Long.signum(qty) == side) {
        long open = Math.abs(qty);
        avg = avg.multiply(BigDecimal.valueOf(open)).add(price.multiply(BigDecimal.valueOf(n)))
            .divide(BigDecimal.valueOf(open + n), 6, RoundingMode.HALF_UP).stripTrailingZeros();
        qty += side * n;
        return;
      }
      long close = Math.min(n, Math.abs(qty));
      realized = realized.add(price.subtract(avg).multiply(BigDecimal.valueOf(close * Long.signum(qty))));
      qty += side * close;
      if (qty == 0) avg = BigDecimal.ZERO;
      if (n > close) {
        qty = side * (n - close);
        avg = price;
      }
    }
  }

  final Map<String, Terms> terms = new HashMap<>();
  /** Yesterday's balance per account and currency. */
  final Map<String, Map<String, BigDecimal>> balances = new HashMap<>();
  /** TWD per unit of a currency. */
  final Map<String, BigDecimal> rates = new HashMap<>();
  private final Orders orders;

  private Positions(Orders orders) {
    this.orders = orders;
  }

  static Positions load(Path file, Orders orders) throws IOException {
    Positions p = new Positions(orders);
    JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    if (root.has("contracts")) for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("contracts").entrySet()) {
      JsonObject o = e.getValue().getAsJsonObject();
      Terms t = new Terms();
      if (str(o, "multiplier") != null) t.multiplier = dec(str(o, "multiplier"));
      if (str(o, "margin") != null) t.margin = dec(str(o, "margin"));
      if (str(o, "maintenance") != null) t.maintenance = dec(str(o, "maintenance"));
      if (str(o, "fee") != null) t.fee = dec(str(o, "fee"));
      if (str(o, "tax") != null) t.tax = dec(str(o, "tax"));
      p.terms.put(e.getKey(), t);
    }
    if (root.has("balances")) for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("balances").entrySet()) {
      Map<String, BigDecimal> m = new LinkedHashMap<>();
      for (Map.Entry<String, JsonElement> c : e.getValue().getAsJsonObject().entrySet()) m.put(c.getKey(), dec(c.getValue().getAsString()));
      p.balances.put(e.getKey(), m);
    }
    if (root.has("rates")) for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("rates").entrySet())
      p.rates.put(e.getKey(), dec(e.getValue().getAsString()));
    return p;
  }

  Terms terms(Market.Product p) {
    return terms.getOrDefault(p.id, new Terms());
  }

  /**
   * The account's positions (flat ones included, for their realized result and costs) in contracts whose order passes
   * the filter, from the fills in the order they were made.
   */
  Map<Market.Series, Position> of(String account, Predicate<Orders.Order> which) {
    List<Object[]> fills = new ArrayList<>();
    for (Orders.Order o : orders.byId.values()) {
      if (!o.account.equals(account) || !which.test(o)) continue;
      for (JsonObject d : o.deals) fills.add(new Object[] {o, d});
    }
    // by fill time; fills of one moment keep the order's place in the store
    fills.sort(Comparator.comparing(f -> str((JsonObject) f[1], "date") + str((JsonObject) f[1], "time")));
    Map<Market.Series, Position> out = new LinkedHashMap<>();
    for (Object[] f : fills) {
      Orders.Order o = (Orders.Order) f[0];
      JsonObject d = (JsonObject) f[1];
      out.computeIfAbsent(o.series, s -> new Position(s, terms(s.p)))
          .fill("B".equals(o.side), Long.parseLong(str(d, "dealQty")), dec(str(d, "dealPrice")));
      if (o.series2 != null) out.computeIfAbsent(o.series2, s -> new Position(s, terms(s.p)))
          .fill("B".equals(o.side2), Long.parseLong(str(d, "dealQty")), dec(str(d, "dealPrice2")));
    }
    return out;
  }

  /** Yesterday's balance of an account in a currency (0 when the data file names none). */
  BigDecimal balance(String account, String currency) {
    return balances.getOrDefault(account, Map.of()).getOrDefault(currency, BigDecimal.ZERO);
  }

  /** Whole money units as text ("-1234"), as the app's grouped number display takes them. */
  static String money(BigDecimal d) {
    return d.setScale(0, RoundingMode.HALF_UP).toPlainString();
  }

  /** Two decimals, trailing zeros dropped ("12.5", "-3"). */
  static String decimal(BigDecimal d) {
    return Market.fmt(d.setScale(2, RoundingMode.HALF_UP));
  }
}
