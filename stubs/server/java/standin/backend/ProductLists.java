// Stands in for the trading backend's product-list queries on HTTP, computed from the symbols of the data file:
// FutQry/QueryProductTouch, the futures (prodType 0) and options (prodType 1) that take touch-price orders, with
// their months; OBFutQry/QueryLightningProduct, the out-board futures of the lightning ladder by exchange, with the
// price range the ladder spans around the last price ("range" of the product, a fraction of the price).
package standin.backend;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;

import static standin.backend.BackendServer.json;

final class ProductLists {

  private ProductLists() {
  }

  static void register(BackendServer srv) {
    srv.http.createContext("/FutQry/QueryProductTouch", ex -> reply(srv, ex, touchProducts(srv.market)));
    srv.http.createContext("/OBFutQry/QueryLightningProduct", ex -> reply(srv, ex, lightningProducts(srv.market)));
  }

  private static JsonArray touchProducts(Market market) {
    JsonArray data = new JsonArray();
    for (String[] type : new String[][] {{"F", "0"}, {"O", "1"}}) {
      JsonArray prods = new JsonArray();
      for (Market.Product p : market.products.values()) {
        if (!type[0].equals(p.market)) continue;
        JsonArray months = new JsonArray();
        p.months().forEach(months::add);
        prods.add(json("prodId", p.id, "prodName", p.name, "month", months));
      }
      data.add(json("prodType", type[1], "prods", prods));
    }
    return data;
  }

  private static JsonArray lightningProducts(Market market) {
    Map<String, JsonObject> byExchange = new LinkedHashMap<>();
    for (Market.Product p : market.products.values()) {
      if (!"OBF".equals(p.market)) continue;
      JsonObject exchange = byExchange.computeIfAbsent(p.exchange, k -> json("exchange", p.exchange, "exchangeName", p.exchangeName,
          "range", p.range == null ? "" : p.range, "prods", new JsonArray()));
      exchange.getAsJsonArray("prods").add(json("prodId", p.id, "prodName", p.name));
    }
    JsonArray data = new JsonArray();
    byExchange.values().forEach(data::add);
    return data;
  }

  /** ResponseTemplateRHB with the request header echoed and {data} as the body. */
  private static void reply(BackendServer srv, HttpExchange ex, JsonArray data) throws IOException {
    String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    JsonObject in = raw.startsWith("{") ? JsonParser.parseString(raw).getAsJsonObject() : new JsonObject();
    JsonObject h = in.has("header") && in.get("header").isJsonObject() ? in.getAsJsonObject("header") : new JsonObject();
    srv.log("<- HTTP " + ex.getRequestURI().getPath() + " #" + Market.str(h, "reqNo"));
    byte[] b = BackendServer.template(h, BackendServer.okHeader(), json("data", data)).toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
    ex.sendResponseHeaders(200, b.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(b);
    }
  }
}
