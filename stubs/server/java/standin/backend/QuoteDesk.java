// Stands in for the trading backend's quote and symbol-info service over MQTT: keeps each client's quote
// subscriptions and answers or pushes what the client's QuoteManager/PacketFactory parse (QT30/QT11 templates on
// mlg/StkQT, mlg/FutQT, mlg/OBFutQT; QT321/QT311/QT110/DP010 texts on mPortal/WEBSERVER; DP11 on mlg/OBFutQT), and
// the TR and T4 texts the app's cache writer keeps for the page (the series' prints).
package standin.backend;

import java.util.*;

import com.google.gson.*;

import static standin.backend.Market.str;

final class QuoteDesk {

  /** One client's subscription to one series: where and in which form its updates go. */
  static final class Sub {
    String uid, channel, group, topic, appId, symbol;
    boolean mlg;
    int depth;
    transient JsonObject reqh;
  }

  private final BackendServer srv;
  private final Market market;
  final List<Sub> subs = new ArrayList<>();

  QuoteDesk(BackendServer srv, Market market) {
    this.srv = srv;
    this.market = market;
  }

  /** Book depth for QuoteManager.SubscribeMode codes: 1 index/target and 2 LV0 none, 3 LV1 one, 4 LV5 five, 5 LV10 ten. */
  static int depthOf(String mode, int dflt) {
    if (mode == null) return dflt;
    switch (mode) {
      case "1": case "2": return 0;
      case "3": return 1;
      case "4": return 5;
      case "5": return 10;
      default: return dflt;
    }
  }

  /** QT30 template on mlg/StkQT|FutQT|OBFutQT: subscribe each param and answer "QT30|{reqh,header,body:{key:quote}}" on mlg/<ver>. */
  void subscribeMlg(String group, JsonObject req) {
    JsonObject h = req.getAsJsonObject("header"), b = req.getAsJsonObject("body");
    String topic = "mlg/" + str(h, "ver");
    JsonObject quotes = subscribe(b, group, topic, "QT30", true, h, 5);
    srv.publish(topic, Wire.mlgFrame("QT30", BackendServer.template(h, BackendServer.okHeader(), quotes).toString()), 0);
  }

  /** QT321 (single) / QT311 (multiple) text on mPortal/WEBSERVER: subscribe and answer on the user's client topic. */
  void subscribePortal(String code, JsonObject b) {
    String topic = Wire.clientTopic(str(b, "uid"));
    JsonObject quotes = subscribe(b, "WEB", topic, code, false, null, code.equals("QT321") ? 5 : 1);
    srv.publish(topic, Wire.portalText("500", code, BackendServer.serviceResponse("00-000", "", quotes).toString()), 0);
  }

  private JsonObject subscribe(JsonObject b, String group, String topic, String appId, boolean mlg, JsonObject reqh, int dflt) {
    String uid = str(b, "uid"), channel = str(b, "channel");
    JsonObject quotes = new JsonObject();
    JsonArray params = b.has("params") ? b.getAsJsonArray("params") : new JsonArray();
    for (JsonElement pe : params) {
      JsonObject p = pe.getAsJsonObject();
      int depth = depthOf(str(p, "mode"), dflt);
      List<Market.Series> found = market.resolve(p);
      if (found.isEmpty()) srv.log("no symbol for quote param " + p);
      for (Market.Series s : found) {
        Sub sub = null;
        for (Sub x : subs)
          if (Objects.equals(x.uid, uid) && Objects.equals(x.channel, channel) && x.group.equals(group) && x.symbol.equals(s.key())) sub = x;
        if (sub == null) {
          sub = new Sub();
          sub.uid = uid; sub.channel = channel; sub.group = group; sub.symbol = s.key();
          subs.add(sub);
        }
        sub.topic = topic; sub.appId = appId; sub.mlg = mlg; sub.reqh = reqh;
        sub.depth = Math.max(sub.depth, depth);
        quotes.add(s.key(), s.quote(sub.depth));
      }
    }
    srv.log("subscribed " + uid + "/" + channel + " on " + group + ": " + quotes.keySet());
    return quotes;
  }

  /** QT11 (mlg, per topic group) or QT110 (WEBSERVER); a null group drops every group of that client. */
  void unsubscribe(String uid, String channel, String group) {
    int before = subs.size();
    subs.removeIf(x -> Objects.equals(x.uid, uid) && (channel == null || Objects.equals(x.channel, channel))
        && (group == null || x.group.equals(group)));
    srv.log("unsubscribed " + uid + "/" + channel + " on " + (group == null ? "all" : group) + ": " + (before - subs.size()));
  }

  /**
   * Pushes a series' new quote once per reply topic that holds a subscription to it, at the deepest depth asked; then
   * the touch-price conditions and the waiting stop and two-leg orders on it hear of the change.
   */
  void changed(Market.Series s) {
    Map<String, Sub> byTopic = new LinkedHashMap<>();
    Map<String, Integer> depth = new HashMap<>();
    for (Sub x : subs) {
      if (!x.symbol.equals(s.key())) continue;
      String k = x.topic + "|" + x.appId + "|" + x.mlg;
      byTopic.putIfAbsent(k, x);
      depth.merge(k, x.depth, Math::max);
    }
    for (Map.Entry<String, Sub> e : byTopic.entrySet()) {
      Sub x = e.getValue();
      JsonObject quotes = new JsonObject();
      quotes.add(s.key(), s.quote(depth.get(e.getKey())));
      srv.publish(x.topic, x.mlg
          ? Wire.mlgFrame(x.appId, BackendServer.template(x.reqh, BackendServer.okHeader(), quotes).toString())
          : Wire.portalText("500", x.appId, BackendServer.serviceResponse("00-000", "", quotes).toString()), 0);
    }
    srv.touches.traded(s);
    srv.api.bookChanged(s);
  }

  /**
   * TR and T4 texts on WEBSERVER (the TR part of a page's QR request, and the page's T4 commands): the prints of each
   * series the params name, as "501 <date> <code>|{serviceResponse:{code,msg,body:{key:[{time,price,volume}]}}}" to
   * the client topic under the request's code, so the app keeps the last one (TR2x/TR3x under TR, T42/T43/T44D under T4).
   */
  void prints(String code, JsonObject b) {
    JsonObject body = new JsonObject();
    JsonArray params = b.has("params") ? b.getAsJsonArray("params") : new JsonArray();
    for (JsonElement pe : params)
      for (Market.Series s : market.resolve(pe.getAsJsonObject())) body.add(s.key(), s.book.prints.deepCopy());
    srv.publish(Wire.clientTopic(str(b, "uid")), Wire.portalText("501", code, BackendServer.serviceResponse("00-000", "", body).toString()), 1);
  }

  /** DP010 on WEBSERVER: one "501 <date> DP011|{serviceResponse:{code,msg,body:SymbolInfo}}" per param to the client topic. */
  void symbolInfo(JsonObject b) {
    String topic = Wire.clientTopic(str(b, "uid"));
    JsonArray params = b.has("params") ? b.getAsJsonArray("params") : new JsonArray();
    for (JsonElement pe : params) {
      String id = str(pe.getAsJsonObject(), "symbol");
      Market.Product p = id == null ? null : market.products.get(id);
      JsonObject reply = p == null || p.market.startsWith("OB")
          ? BackendServer.serviceResponse("01-404", "查無此商品 " + id, JsonNull.INSTANCE)
          : BackendServer.serviceResponse("00-000", "", market.symbolInfo(p));
      srv.publish(topic, Wire.portalText("501", "DP011", reply.toString()), 1);
    }
  }

  /** DP11 template on mlg/OBFutQT {market, id}: "DP11|{reqh,header,body:SymbolInfo}" on mlg/<ver>. */
  void prodInfo(JsonObject req) {
    JsonObject h = req.getAsJsonObject("header"), b = req.getAsJsonObject("body");
    String id = str(b, "id");
    Market.Product p = id == null ? null : market.products.get(id);
    JsonObject reply = p != null && p.market.startsWith("OB")
        ? BackendServer.template(h, BackendServer.okHeader(), market.symbolInfo(p))
        : BackendServer.template(h, BackendServer.header("01-404", "查無此商品 " + id), JsonNull.INSTANCE);
    srv.publish("mlg/" + str(h, "ver"), Wire.mlgFrame("DP11", reply.toString()), 0);
  }
}
