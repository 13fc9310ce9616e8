/*
 * Checks that DP99 searches sent by the page are answered inside the app from its order, deal and
 * touch books. The test places one filled and one working futures order and one touch order, waits
 * until the books reflect them, then runs one search per searchDataType. search() wraps the
 * parameters into a DP99 command, sends it through MQPlugin and pulls the decoded msg out of the
 * page's results. The last check shows that a stock position request gets no reply.
 */
package com.lorvino.mportal.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TradeRecords;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.core.order.TouchPriceOrderTest;
import com.lorvino.core.order.TradingReportManagerTest;
import com.lorvino.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** The page's DP99 searches answered from the app's own order and touch books (and the position it asks for). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchRequestHandlerTest {

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /** The page's DP99 command through MQPlugin SEND_MSG; returns the search result's msg (ML_DPSearchMsgBack). */
    static JSONObject search(Host.Page page, String receiver, String appId, JSONObject params) throws Exception {
        // Adds prodType "F", the futures account and type "0" to the caller's params object
        // (mutating it), then forms "appId|{\"params\":[...]}".
        String command = appId + "|" + new JSONObject().put("params", new JSONArray().put(params.put("prodType", "F")
                .put("actNo", TradingReportManagerTest.FUTURES).put("type", "0")));
        // The arguments are topic, command and 1; the call waits up to 5000 ms.
        page.exec("MQPlugin", "SEND_MSG", new JSONArray().put("mPortal/WEBSERVER").put(command).put(1).toString(), 5000);
        // A one-element array lets the lambda store the matching line it found.
        String[] found = new String[1];
        // Polls the page's results for up to 5 s until a line contains this appId; a missing reply
        // fails with the appId as the message.
        assertTrue(appId, Host.await(() -> (found[0] = page.results(receiver).stream()
                .filter(m -> m.contains("\"appId\":\"" + appId + "\"")).findFirst().orElse(null)) != null, 5000));
        // The line is split into at most three parts at spaces, and the third is the JSON. Its
        // data.msg is itself a JSON string, so it is parsed a second time.
        return new JSONObject(new JSONObject(found[0].split(" ", 3)[2]).getJSONObject("data").getString("msg"));
    }

    @Test
    public void pageSearchesOrdersDealsWorkingOrdersAndTouchOrdersLocally() throws Exception {
        Host.Page page = TradingReportManagerTest.trading();
        String receiver = page.send("WLBridge", "addActionReceiver", "[]");
        // A buy of 2 at 23051, which fills (one deal below).
        String filled = TradingReportManagerTest.send(page, "newOrder", TradingReportManagerTest.futures("B", "23051", "2"))
                .getJSONObject("body").getString("orderId");
        // A sell of 1 at 23060, which stays working.
        String working = TradingReportManagerTest.send(page, "newOrder", TradingReportManagerTest.futures("S", "23060", "1"))
                .getJSONObject("body").getString("orderId");
        TradingReportManager reports = TradingReportManagerTest.reports();
        // A sell touch order with trigger 23000, price 22990 and quantity 1.
        reports.createTouchPriceCond(TouchPriceOrderTest.touch(OrderForm.OrderSide.SELL, OrderForm.TouchCondition.LESS_THAN, "23000", "22990", 1));
        TradeRecords account = reports.findAccountHandler(SymbolCache.MarketType.Futures, TradingReportManagerTest.FUTURES);
        // Waits up to 15 s until there is one deal, one working sell and one touch sell.
        assertTrue(Host.await(() -> reports.countDeals() == 1 && account.getAccountTotal(TradingReportManagerTest.fitx(), OrderForm.OrderSide.SELL) == 1
                && account.getTouchTotal(TradingReportManagerTest.fitx(), OrderForm.OrderSide.SELL) == 1, 15000));

        JSONArray orders = search(page, receiver, "DP99000001", new JSONObject().put("searchDataType", "ORDER"))
                .getJSONObject("serviceResponse").getJSONArray("body");
        // The order search returns both orders, filled and working.
        assertEquals(2, orders.length());
        JSONArray deals = search(page, receiver, "DP99000002", new JSONObject().put("searchDataType", "DEAL"))
                .getJSONObject("serviceResponse").getJSONArray("body");
        assertEquals(1, deals.length());
        // The single deal is the filled buy at its price of 23051.
        assertEquals(filled, deals.getJSONObject(0).getString("orderNo"));
        assertEquals("23051", deals.getJSONObject(0).getString("closeDealPrice"));
        JSONArray workingOrders = search(page, receiver, "DP99000003", new JSONObject().put("searchDataType", "WORKING"))
                .getJSONObject("serviceResponse").getJSONObject("body").getJSONArray("orders");
        assertEquals(1, workingOrders.length());
        assertTrue(workingOrders.getJSONObject(0).toString(), workingOrders.getJSONObject(0).toString().contains(working));
        JSONArray touches = search(page, receiver, "DP99000004", new JSONObject().put("searchDataType", "TOUCH"))
                .getJSONObject("serviceResponse").getJSONObject("body").getJSONArray("dataList");
        assertEquals(1, touches.length());
        // The touch search returns the one touch order with its 23000 trigger.
        assertEquals("23000", touches.getJSONObject(0).getString("touPrice"));
        JSONArray bySymbol = search(page, receiver, "DP99000005", new JSONObject().put("searchDataType", "TOUCH_BY_PRODID_AND_MONTH")
                .put("prodId", "FITX").put("month", "202701")).getJSONObject("serviceResponse").getJSONObject("body").getJSONArray("dataList");
        // The search filtered by product and month returns the same touch entry, matched by key.
        assertEquals(touches.getJSONObject(0).getString("key"), bySymbol.getJSONObject(0).getString("key"));
        // the contract's position comes from the stand-in (DP080), its working orders from the book
        JSONObject held = search(page, receiver, "DP99000006", new JSONObject().put("searchDataType", "INVENTORY_AND_WORKING")
                .put("prodId", "FITX").put("month", "202701")).getJSONObject("serviceResponse").getJSONObject("body");
        JSONObject position = held.getJSONObject("map").getJSONObject("0");
        // The position holds the filled buy: quantity 2 at average 23051, side B.
        assertEquals("2", position.getString("quantity"));
        assertEquals("23051", position.getString("avgPrice"));
        assertEquals("B", position.getJSONArray("prods").getJSONObject(0).getString("buySell"));
        // Only the working sell is listed under workingOrder.
        assertEquals(1, held.getJSONObject("workingOrder").length());
        assertTrue(held.toString(), held.getJSONObject("workingOrder").getJSONObject("0").toString().contains(working));

        // A position asked for a stock is not searched here and gets no reply, not even with the next search's futures position.
        String stock = "DP99000007|" + new JSONObject().put("params", new JSONArray().put(new JSONObject().put("searchDataType", "INVENTORY_AND_WORKING")
                .put("prodType", "S").put("actNo", TradingReportManagerTest.FUTURES).put("prodId", "2330").put("type", "0")));
        // This request is sent without waiting for a reply.
        page.exec("MQPlugin", "SEND_MSG", new JSONArray().put("mPortal/WEBSERVER").put(stock).put(1).toString(), 5000);
        // The next futures search is awaited, so the stock request has been handled by the time it
        // returns.
        search(page, receiver, "DP99000008", new JSONObject().put("searchDataType", "INVENTORY_AND_WORKING")
                .put("prodId", "FITX").put("month", "202701"));
        // await returns false when no reply for DP99000007 appears within 2 s, which is what this
        // test expects.
        assertFalse(Host.await(() -> page.results(receiver).stream().anyMatch(m -> m.contains("\"appId\":\"DP99000007\"")), 2000));
    }
}
