// Stands in for the trading backend's report catch-up ("restocking") service: an app that (re)connects asks for the
// reports it missed, and gets them from the order store's report history (Orders.history) and the touch-price
// conditions (Touches), each newer than the time the request names ("" = all), in the forms the client's
// com.lorvino.core.order.TradingReportManager and AccountOrderReportCache/RestockingOrderStore parse:
// OR011 {uid, acc, orTime} on mPortal/WEBSERVER -> "OR01|{serviceResponse:{body:{orders, rebuild_action}}}" on the
// user's client topic; OR11 template {header{token, branch_id, cust_id, ver}, body{orTime}} on mlg/FutRtn or
// mlg/ObFutRtn -> "OR11|{reqh, header, body:{orders, rebuild_action}}" on mlg/<ver>; TO011 {uid, acc (7-char customer
// id), toTime} -> "TO01|{serviceResponse:{body:{dataList, rebuild_action, endTime}}}" on the client topic.
package standin.backend;

import java.text.SimpleDateFormat;
import java.util.*;

import com.google.gson.*;

import static standin.backend.BackendServer.json;
import static standin.backend.Market.str;

final class Restock {

  private final BackendServer srv;
  private final HttpApi api;
  private final Touches touches;

  Restock(BackendServer srv, HttpApi api, Touches touches) {
    this.srv = srv;
    this.api = api;
    this.touches = touches;
  }

  /** OR011: the reports of one of the user's accounts since orTime. */
  void orders(JsonObject b) {
    String uid = str(b, "uid"), acc = str(b, "acc");
    Accounts.User u = api.accounts.user(uid);
    JsonObject reply;
    if (u == null || acc == null || !u.accountList().contains(acc)) {
      reply = BackendServer.serviceResponse("02-002", "帳號錯誤", body(new ArrayList<>()));
    } else {
      List<JsonObject> found = since(acc, str(b, "orTime"));
      srv.log("restock OR011 " + acc + " since " + str(b, "orTime") + ": " + found.size() + " reports");
      reply = BackendServer.serviceResponse("00-000", "", body(found));
    }
    srv.publish(Wire.clientTopic(uid), Wire.portalText("500", "OR01", reply.toString()), 1);
  }

  /** OR11 on mlg/FutRtn or mlg/ObFutRtn: the reports of the header's account (branch_id + cust_id) since orTime. */
  void byAccount(JsonObject req) {
    JsonObject h = req.getAsJsonObject("header"), b = req.has("body") && req.get("body").isJsonObject() ? req.getAsJsonObject("body") : new JsonObject();
    Accounts.User u = api.accounts.byToken(str(h, "token"));
    String acc = Accounts.account(u, str(h, "branch_id"), str(h, "cust_id"));
    JsonObject reply;
    if (u == null) {
      reply = BackendServer.template(h, BackendServer.header("02-001", "登入逾時，請重新登入"), body(new ArrayList<>()));
    } else if (acc == null) {
      reply = BackendServer.template(h, BackendServer.header("02-002", "帳號錯誤"), body(new ArrayList<>()));
    } else {
      List<JsonObject> found = since(acc, str(b, "orTime"));
      srv.log("restock OR11 " + acc + " since " + str(b, "orTime") + ": " + found.size() + " reports");
      reply = BackendServer.template(h, BackendServer.okHeader(), body(found));
    }
    srv.publish("mlg/" + str(h, "ver"), Wire.mlgFrame("OR11", reply.toString()), 0);
  }

  /** TO011: the touch-price conditions of the user's accounts ending with acc that changed since toTime. */
  void touches(JsonObject b) {
    String uid = str(b, "uid"), acc = str(b, "acc"), toTime = str(b, "toTime");
    Accounts.User u = api.accounts.user(uid);
    JsonArray list = new JsonArray();
    if (u != null && acc != null) for (Touches.Cond c : touches.conds.values())
      if (c.owner.equals(u.uid) && c.account.endsWith(acc) && (toTime == null || Long.parseLong(c.sysTime) > Long.parseLong(toTime))) list.add(c.record());
    srv.log("restock TO011 " + acc + " since " + toTime + ": " + list.size() + " conditions");
    JsonObject body = json("dataList", list, "rebuild_action", "0",
        "endTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
    srv.publish(Wire.clientTopic(uid), Wire.portalText("500", "TO01", BackendServer.serviceResponse("00-000", "", body).toString()), 1);
  }

  /** The account's reports with a sysTime after the given one, in report order. */
  private List<JsonObject> since(String acc, String time) {
    List<JsonObject> out = new ArrayList<>();
    for (JsonObject rep : api.orders.history)
      if (acc.equals(str(rep, "acc")) && (time == null || Long.parseLong(str(rep, "sysTime")) > Long.parseLong(time))) out.add(rep);
    return out;
  }

  private static JsonObject body(List<JsonObject> reports) {
    return json("orders", Orders.ordersMap(reports), "rebuild_action", "0");
  }
}
