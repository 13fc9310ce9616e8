// Stands in for the trading backend (quote, symbol-info and session services on MQTT; login, orders and queries on HTTP: HttpApi;
// positions and risk on MQTT: Risk, and out-board queries on HTTP: OutBoardQueries, both from Positions):
// a plain Java process that connects to the MQTT broker, answers each request the app sends from its own state
// (Market: symbols, books; QuoteDesk: subscriptions; clients) and pushes quote updates when a book or trade changes.
// Control endpoints on the HTTP port let tests change a book, print a trade, force a user's logout, push an alert,
// an announcement, a TR00 report, a server status or connect info.
// Usage: java standin.backend.BackendServer --mqtt tcp://127.0.0.1:18830 --http 18080 --data <symbols.json>
package standin.backend;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import static standin.backend.Market.str;

public final class BackendServer {

  /** One connected app process, known by the uid and channel its requests carry. */
  static final class Client {
    String uid, channel, appVersion;
    boolean background;
  }

  static final String[] TOPICS = {"mlg/StkQT", "mlg/FutQT", "mlg/OBFutQT", "mlg/HB", "mPortal/WEBSERVER", "mPortal/SOCKETSERVER",
      "mlg/FutRtn", "mlg/ObFutRtn"};

  final Market market;
  final QuoteDesk quotes;
  final Map<String, Client> clients = new LinkedHashMap<>();
  /** Touch-price conditions (Touches) and the report catch-up answers (Restock), set up with the HTTP side. */
  Touches touches;
  Restock restock;
  /** The HTTP trading side, whose waiting orders hear of each book change. */
  HttpApi api;
  /** Every state change and every publish runs on this one thread, so the state needs no locks. */
  private final ExecutorService loop = Executors.newSingleThreadExecutor(r -> new Thread(r, "backend-loop"));
  private final MqttClient mqtt;
  HttpServer http;
  Risk risk;

  BackendServer(Market market, MqttClient mqtt) {
    this.market = market;
    this.mqtt = mqtt;
    quotes = new QuoteDesk(this, market);
  }

  public static void main(String[] args) throws Exception {
    String broker = "tcp://127.0.0.1:18830", data = null;
    int port = 18080;
    for (int i = 0; i + 1 < args.length; i += 2) {
      switch (args[i]) {
        case "--mqtt": broker = args[i + 1]; break;
        case "--http": port = Integer.parseInt(args[i + 1]); break;
        case "--data": data = args[i + 1]; break;
        default: throw new IllegalArgumentException("unknown argument " + args[i]);
      }
    }
    if (data == null || args.length % 2 != 0)
      throw new IllegalArgumentException("usage: BackendServer --mqtt tcp://127.0.0.1:18830 --http 18080 --data <symbols.json>");
    MqttClient mqtt = new MqttClient(broker, "standin-backend-" + ProcessHandle.current().pid(), new MemoryPersistence());
    BackendServer srv = new BackendServer(Market.load(Paths.get(data)), mqtt);
    HttpApi.dataFile = Paths.get(data);
    srv.start(port);
    System.out.println("BackendServer ready: mqtt " + broker + ", http http://127.0.0.1:" + port + "/, "
        + srv.market.series.size() + " series " + srv.market.series.keySet());
  }

  void start(int port) throws Exception {
    mqtt.setCallback(new MqttCallbackExtended() {
      @Override public void connectComplete(boolean reconnect, String uri) {
        if (reconnect) loop.execute(BackendServer.this::subscribe);
      }
      @Override public void connectionLost(Throwable cause) { log("broker connection lost: " + cause); }
      @Override public void messageArrived(String topic, MqttMessage m) {
        byte[] payload = m.getPayload();
        loop.execute(() -> onMessage(topic, payload));
      }
      @Override public void deliveryComplete(IMqttDeliveryToken token) {}
    });
    MqttConnectOptions o = new MqttConnectOptions();
    o.setAutomaticReconnect(true);
    o.setMaxReconnectDelay(1000);
    for (int attempt = 1; ; attempt++) {
      try {
        mqtt.connect(o);
        break;
      } catch (MqttException e) {
        if (attempt >= 30) throw e;
        log("broker not reachable yet (" + e.getMessage() + "), retrying");
        Thread.sleep(1000);
      }
    }
    subscribe();
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/control/", this::control);
    api = HttpApi.start(this);
    ProductLists.register(this);
    http.setExecutor(Executors.newCachedThreadPool());
    http.start();
  }

  private void subscribe() {
    try {
      mqtt.subscribe(TOPICS, new int[] {1, 1, 1, 1, 1, 1, 1, 1});
    } catch (MqttException e) {
      log("subscribe failed: " + e);
    }
  }

  void publish(String topic, byte[] payload, int qos) {
    try {
      mqtt.publish(topic, payload, qos, false);
      log("-> " + topic + " (" + payload.length + " bytes)");
    } catch (MqttException e) {
      log("publish to " + topic + " failed: " + e);
    }
  }

  void log(String s) {
    System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [backend] " + s);
  }

  /** Runs work on the state thread and waits for its result (for HTTP handlers). */
  <T> T call(Callable<T> work) throws Exception {
    try {
      return loop.submit(work).get(10, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
  }

  // ---- MQTT requests -------------------------------------------------------------------------------------------

  private void onMessage(String topic, byte[] payload) {
    try {
      String text = Wire.decode(payload).trim();
      if (topic.startsWith("mlg/")) {
        // A template {header, body}; tolerate an "<appId>|" prefix from hand-made requests.
        if (!text.startsWith("{") && text.contains("|")) text = text.substring(text.indexOf('|') + 1);
        JsonObject req = JsonParser.parseString(text).getAsJsonObject();
        JsonObject h = req.getAsJsonObject("header");
        String fun = str(h, "fun");
        log("<- " + topic + " " + fun + " " + req.get("body"));
        switch (fun == null ? "" : fun) {
          case "QT30": quotes.subscribeMlg(topic.substring(4), req); break;
          case "QT11": {
            JsonObject b = req.getAsJsonObject("body");
            quotes.unsubscribe(str(b, "uid"), str(b, "channel"), topic.substring(4));
            break;
          }
          case "DP11": quotes.prodInfo(req); break;
          case "OR11": restock.byAccount(req); break;
          case "HB00": publish("mlg/" + str(h, "ver"), Wire.mlgFrame("HB00", template(h, okHeader(), new JsonObject()).toString()), 0); break;
          default: log("unhandled " + fun + " on " + topic);
        }
        return;
      }
      // "<code><HHmmssSSS>|<json>" (BaseService.serializePacket) or a page command "<code>|<json>".
      int bar = text.indexOf('|');
      String head = bar < 0 ? text : text.substring(0, bar).trim();
      String code = head.length() > 5 ? head.substring(0, 5) : head;
      JsonObject b = bar < 0 ? new JsonObject() : JsonParser.parseString(text.substring(bar + 1)).getAsJsonObject();
      log("<- " + topic + " " + code + " " + b);
      Client c = seen(b);
      if (code.startsWith("TR") || code.startsWith("T4")) {
        // The TR part of a page's quote request (MQPlugin sends QR321 as QT321 and TR321) and the page's T4 commands
        // (T42, T43, T44D...): answered under the request's code, whose first four characters the app's T4 filter matches.
        quotes.prints(code, b);
        return;
      }
      switch (code) {
        case "QT321": case "QT311": quotes.subscribePortal(code, b); break;
        case "QT110": quotes.unsubscribe(str(b, "uid"), str(b, "channel"), "WEB"); break;
        case "DP010": quotes.symbolInfo(b); break;
        case "OR011": restock.orders(b); break;
        case "TO011": restock.touches(b); break;
        case "DP080": case "GR010": case "GR020": case "GR030": risk.answer(code, b); break;
        case "DP020": {
          // The product list the page searches in; "501" lets the app cache it (until DP030 says the data changed).
          JsonArray list = new JsonArray();
          for (Market.Product p : market.products.values())
            list.add(json("id", p.id, "name", p.name, "market", p.market, "exchange", p.exchange, "months", new Gson().toJsonTree(p.months())));
          publish(Wire.clientTopic(str(b, "uid")), Wire.portalText("501", "DP021", serviceResponse("00-000", "", list).toString()), 1);
          break;
        }
        case "DP030": {
          // Sent on every foreground connect: the client is in the foreground again; the reply's dp_datetime
          // tells it whether its cached symbol info predates the data now loaded.
          if (c != null) c.background = false;
          JsonObject body = json("dp_datetime", market.loadedAt);
          publish(Wire.clientTopic(str(b, "uid")), Wire.portalText("501", "DP030", serviceResponse("00-000", "", body).toString()), 1);
          break;
        }
        case "BG010":
          // The app's background process now holds the link (sent to WEBSERVER and SOCKETSERVER alike): it shows no
          // quotes, so the user's quote subscriptions end. By uid: BG010's channel is the MQTT client id, while quote
          // requests carry the login's channelId.
          if (c != null && !c.background) {
            c.background = true;
            quotes.unsubscribe(c.uid, null, null);
          }
          break;
        default: log("unhandled " + code + " on " + topic);
      }
    } catch (Exception e) {
      log("bad message on " + topic + ": " + e);
    }
  }

  /** Records the client a WEBSERVER request comes from (by uid and channel). */
  private Client seen(JsonObject b) {
    String uid = str(b, "uid");
    if (uid == null) return null;
    Client c = clients.computeIfAbsent(uid + "/" + str(b, "channel"), k -> new Client());
    c.uid = uid;
    c.channel = str(b, "channel");
    if (str(b, "appVersion") != null) c.appVersion = str(b, "appVersion");
    return c;
  }

  // ---- envelopes -----------------------------------------------------------------------------------------------

  /** A JSON object from key/value pairs (JsonElement values as they are, others as text). */
  static JsonObject json(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < kv.length; i += 2)
      if (kv[i + 1] instanceof JsonElement) o.add((String) kv[i], (JsonElement) kv[i + 1]);
      else o.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
    return o;
  }

  static JsonObject header(String code, String msg) {
    return json("code", code, "msg", msg, "sys_time", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
  }

  static JsonObject okHeader() {
    return header("00-000", "");
  }

  /** ResponseTemplateRHB: {reqh (the request header echoed), header, body}. */
  static JsonObject template(JsonObject reqh, JsonObject header, JsonElement body) {
    return json("reqh", reqh == null ? new JsonObject() : reqh, "header", header, "body", body);
  }

  /** ServiceResponse: {serviceResponse: {code, msg, body}}. */
  static JsonObject serviceResponse(String code, String msg, JsonElement body) {
    return json("serviceResponse", json("code", code, "msg", msg, "body", body));
  }

  // ---- control HTTP --------------------------------------------------------------------------------------------

  private void control(HttpExchange ex) throws IOException {
    int status = 200;
    JsonElement out;
    try {
      String what = ex.getRequestURI().getPath().substring("/control/".length());
      String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
      JsonObject in = raw.startsWith("{") ? JsonParser.parseString(raw).getAsJsonObject() : new JsonObject();
      String query = ex.getRequestURI().getRawQuery();
      if (query != null) for (String kv : query.split("&")) {
        int eq = kv.indexOf('=');
        if (eq > 0) in.addProperty(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
      }
      out = call(() -> control(what, in));
    } catch (IllegalArgumentException e) {
      status = 400;
      out = json("error", e.getMessage());
    } catch (Exception e) {
      status = 500;
      out = json("error", String.valueOf(e));
    }
    byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
    ex.sendResponseHeaders(status, b.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(b);
    }
  }

  /**
   * book {symbol, side B|S, price, volume}: set the resting volume at a price (0 removes it) and push the quote;
   * trade {symbol, price, volume}: print a trade and push; logout {uid, msg}: send the forced-logout "ST" message
   * to the user's client topic and end its quote subscriptions; alert {uid, title, msg}: push a strategy alert
   * (MAPP001500) to the user's client topic; announce {msg, sendTime?, ...}: a flash announcement NT00 to everyone;
   * report {uid, longTime?, ...}: a TR00 report to the user; status {status (two characters), msg, uid?}: a server
   * status "HB<status>"; connectinfo {uid?, ...}: connect info JK00 (status and connect info to the user's client topic,
   * or to everyone without a uid); quote?symbol=: the quote at full depth;
   * state: series keys, clients and subscriptions.
   */
  private JsonElement control(String what, JsonObject in) {
    if (!what.equals("state") && !what.equals("quote")) log("control " + what + " " + in);
    switch (what) {
      case "book": case "trade": {
        Market.Series s = series(in);
        BigDecimal price = Market.dec(required(in, "price"));
        long volume = Long.parseLong(required(in, "volume"));
        String bad = s.checkPrice(price);
        if (bad != null) throw new IllegalArgumentException(bad);
        if (volume < 0) throw new IllegalArgumentException("volume must not be negative");
        if (what.equals("trade")) {
          s.book.trade(price, volume);
        } else {
          String side = required(in, "side").toUpperCase(Locale.ROOT);
          if (!side.equals("B") && !side.equals("S")) throw new IllegalArgumentException("side must be B or S");
          s.book.set(side.equals("B"), price, volume);
        }
        quotes.changed(s);
        return s.quote(10);
      }
      case "logout": {
        String uid = required(in, "uid"), msg = str(in, "msg") == null ? "" : str(in, "msg");
        JsonObject body = json("logoutMsg", msg);
        String topic = Wire.clientTopic(uid);
        publish(topic, Wire.portalText("500", "ST001", body.toString()), 1);
        quotes.unsubscribe(uid, null, null);
        clients.values().removeIf(c -> c.uid.equals(uid));
        return json("topic", topic);
      }
      case "alert": {
        // A strategy alert to one user ("522": JSON, notification, every message kept), as the background service shows it.
        String uid = required(in, "uid"), topic = Wire.clientTopic(uid);
        JsonObject body = json("title", required(in, "title"), "msg", required(in, "msg"),
            "longTime", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
        publish(topic, Wire.portalText("522", "MAPP001500", body.toString()), 1);
        return json("topic", topic);
      }
      case "announce": {
        // "511": JSON, alert, the app keeps the newest sendTime and hands an announcement not after it with an empty type.
        JsonObject body = in.deepCopy();
        required(in, "msg");
        if (str(body, "sendTime") == null) body.addProperty("sendTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        publish("mPortal/ANNOUNCE", Wire.portalText("511", "NT00", body.toString()), 1);
        return json("topic", "mPortal/ANNOUNCE", "sendTime", str(body, "sendTime"));
      }
      case "report": {
        // "502": every report kept, appended under TR00 while its longTime is newer than the last, and forwarded.
        String topic = Wire.clientTopic(required(in, "uid"));
        JsonObject body = in.deepCopy();
        body.remove("uid");
        if (str(body, "longTime") == null) body.addProperty("longTime", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
        publish(topic, Wire.portalText("502", "TR00", body.toString()), 1);
        return json("topic", topic, "longTime", str(body, "longTime"));
      }
      case "status": {
        String status = required(in, "status"), topic = pushTopic(in);
        // MQService hands the page characters 2-3 of the appId: a shorter one would end its delivery thread.
        if (status.length() != 2) throw new IllegalArgumentException("status must be two characters, e.g. 01");
        publish(topic, Wire.portalText("500", "HB" + status, json("msg", required(in, "msg")).toString()), 1);
        return json("topic", topic);
      }
      case "connectinfo": {
        String topic = pushTopic(in);
        JsonObject body = in.deepCopy();
        body.remove("uid");
        publish(topic, Wire.portalText("500", "JK00", body.toString()), 1);
        return json("topic", topic);
      }
      case "quote": return series(in).quote(10);
      case "state": {
        Gson g = new Gson();
        return json("series", g.toJsonTree(market.series.keySet()), "clients", g.toJsonTree(clients.values()),
            "subscriptions", g.toJsonTree(quotes.subs));
      }
      default: throw new IllegalArgumentException("unknown control " + what);
    }
  }

  private Market.Series series(JsonObject in) {
    Market.Series s = market.series.get(required(in, "symbol"));
    if (s == null) throw new IllegalArgumentException("unknown symbol " + str(in, "symbol") + "; known " + market.series.keySet());
    return s;
  }

  /** The user's client topic, or the announcement topic every app subscribes without a uid. */
  private static String pushTopic(JsonObject in) {
    return str(in, "uid") == null ? "mPortal/ANNOUNCE" : Wire.clientTopic(str(in, "uid"));
  }

  private static String required(JsonObject in, String k) {
    String v = str(in, k);
    if (v == null) throw new IllegalArgumentException("missing " + k);
    return v;
  }
}
