/*
 * Checks the per-account books the report manager keeps from order reports: resting quantity and
 * touch-order quantity per FITX side, order status, and the deal count. Tests either act through
 * the page and the backend, or publish raw report messages on the user's client topic through a
 * Host.Watcher, using report() to build one report and push() to wrap a batch. They cover catch-up
 * after a reconnect, reports that arrive out of order or twice, the rebuild_action flag that
 * clears the books, touch-order triggers, and the deal badge the page receives through its action
 * receiver.
 */
package com.lorvino.core.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.MasterApplication;

import com.lorvino.core.model.SymbolCache;
import com.lorvino.host.Host;
import com.lorvino.login.LoginManagerTest;
import com.lorvino.mportal.BaseApplication;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** Order and touch report books kept from the pushes, rebuilt by the restocking requests, and the deal badge. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderReportBooksTest {
    /**
     * The user's client topic; push() publishes OR00 batches here so they reach the report manager
     * the way the backend's pushes do.
     */
    static final String CLIENT = "mPortal/CLIENT/10123456789B";

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    static TradingReportManager reports() {
        return TradingReportManagerTest.reports();
    }

    /**
     * The order cache for TradingReportManagerTest.FUTURES, which the helpers below read.
     */
    static AccountOrderReportCache futures() {
        return reports().findAccountHandler(SymbolCache.MarketType.Futures, TradingReportManagerTest.FUTURES);
    }

    /**
     * Total resting quantity on FITX for one side; the tests usually read it inside Host.await,
     * because reports are applied after the triggering call returns.
     */
    static long working(OrderForm.OrderSide side) {
        return futures().getAccountTotal(TradingReportManagerTest.fitx(), side);
    }

    /**
     * Total quantity of pending touch-price orders on FITX for one side.
     */
    static long touches(OrderForm.OrderSide side) {
        return futures().getTouchTotal(TradingReportManagerTest.fitx(), side);
    }

    /**
     * Places a FITX futures order from the page and returns the orderId from the reply body.
     */
    static String placed(Host.Page page, String side, String price, String quantity) throws Exception {
        return TradingReportManagerTest.send(page, "newOrder", TradingReportManagerTest.futures(side, price, quantity))
                .getJSONObject("body").getString("orderId");
    }

    @Test
    public void ordersAndTouchOrdersPlacedWhileDisconnectedAreRestockedOnReconnect() throws Exception {
        Host.Page page = TradingReportManagerTest.trading();
        // 23040 rests below the market, so 3 lots stay working.
        placed(page, "B", "23040", "3");
        assertTrue(Host.await(() -> working(OrderForm.OrderSide.BUY) == 3, 15000));

        // With the MQTT link down, the orders below still reach the backend through the page, but
        // their reports cannot arrive.
        page.exec("MQPlugin", "DISCONNECT", "[]", 5000);
        placed(page, "B", "23041", "2");
        // 23051 fills at once: one of the two deals counted at the end.
        placed(page, "B", "23051", "1");
        OrderForm outBoard = new OrderForm();
        outBoard.setSymbol(((MasterApplication) BaseApplication.getInstance()).getEventTracker()
                .getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardFutures).getSymbol("CL", "202702"));
        outBoard.setSide(OrderForm.OrderSide.BUY);
        outBoard.setStrategy(OrderForm.OrderStrategy.AUTOMATIC);
        outBoard.setOrderType(OrderForm.OrderType.LIMIT);
        outBoard.setDayTrading(OrderForm.DayTradingFlag.NOT_DAY_TRADING);
        outBoard.setOrderQuantity(2);
        outBoard.setPriceAndQuantity("71.26", null, null);
        outBoard.setAccount("G018000123456");
        reports().sendNewOrder(outBoard);
        reports().createTouchPriceCond(TouchPriceOrderTest.touch(OrderForm.OrderSide.SELL, OrderForm.TouchCondition.LESS_THAN, "23000", "22990", 1));
        // A condition that never holds turns await into a plain one-second wait; its false result
        // is ignored.
        Host.await(() -> false, 1000);
        // While disconnected the books stay as they were: 3 working and no SELL touch order.
        assertEquals(3, working(OrderForm.OrderSide.BUY));
        assertEquals(0, touches(OrderForm.OrderSide.SELL));

        // the session starts again: OR011 and TO011 on mPortal/WEBSERVER, OR11 per account on mlg/FutRtn and mlg/ObFutRtn
        page.exec("MQPlugin", "CONNECT", "[]", 5000);
        // After the catch-up, 3 + 2 = 5 lots rest on BUY and the SELL touch order is back.
        assertTrue(Host.await(() -> working(OrderForm.OrderSide.BUY) == 5 && touches(OrderForm.OrderSide.SELL) == 1, 15000));
        TradeRecords outBoardAccount = reports().findAccountHandler(SymbolCache.MarketType.OutBoardFutures, "G018000123456");
        assertTrue(Host.await(() -> "2".equals(outBoardAccount.getOrderStatus("G00001")), 15000));
        // The two deals are the 23051 fill and the out-board fill.
        assertEquals(2, reports().countDeals());
    }

    /** An OR00 report as the backend pushes it, for order F09001: 4 bought at 23000. */
    static JSONObject report(String orderId, String kind, String seqNo, String leaves) throws Exception {
        // Every field except order id, report kind, sequence number and leaves quantity is fixed;
        // sysTime is a fixed prefix plus the last character of seqNo, so "00000002" sorts one step
        // after "00000001". seqNo needs at least seven characters, or substring(7) throws.
        return new JSONObject().put("acc", TradingReportManagerTest.FUTURES).put("market", "F").put("prodId", "FITX")
                .put("month", "202701").put("strikePrice", "").put("cp", "").put("bs", "B").put("ot", "2").put("or", "0")
                .put("os", "2").put("od", "N").put("oKind", "0").put("orderId", orderId).put("reportKind", kind)
                .put("price", "23000").put("qty", "4").put("leavesQty", leaves).put("date", "20270105").put("time", "09000000")
                .put("seqNo", seqNo).put("errCode", "").put("errMsg", "").put("sysTime", "2027010509000000" + seqNo.substring(7));
    }

    static void push(Host.Watcher broker, String rebuild, JSONObject... reports) throws Exception {
        // Keys each report by orderId and seqNo, so two reports with the same pair in one batch
        // collapse into the last one put.
        JSONObject orders = new JSONObject();
        for (JSONObject r : reports) {
            orders.put(r.getString("orderId") + "-" + r.getString("seqNo"), r);
        }
        JSONObject body = new JSONObject().put("orders", orders).put("rebuild_action", rebuild);
        // The JSON follows a fixed prefix and the "|" separator, wrapped in serviceResponse with
        // code "00-000" and the batch plus its rebuild_action as body.
        String text = "500 20270105 OR00|" + new JSONObject().put("serviceResponse", new JSONObject().put("code", "00-000").put("body", body));
        broker.publish(CLIENT, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void reportsAreReplayedFromTheNewOrderAndRepeatedReportsCountOnce() throws Exception {
        TradingReportManagerTest.trading();
        Host.Watcher broker = new Host.Watcher();
        // the fill comes before its new order: kept, then replayed after it
        JSONObject fill = report("F09001", "5", "00000002", "3").put("dealQty", "1").put("dealPrice", "23000");
        // rebuild_action "0" adds each batch to the books without clearing them.
        push(broker, "0", fill);
        push(broker, "0", report("F09001", "1", "00000001", "4"));
        // Replayed after its new order, the fill leaves 4 - 1 = 3 working, and the order's status
        // is "1".
        assertTrue(Host.await(() -> working(OrderForm.OrderSide.BUY) == 3, 15000));
        assertEquals("1", futures().getOrderStatus("F09001"));

        // the same fill again (a catch-up overlapping the live reports) is not added twice; a corrected new order
        // replays the order at its new price
        push(broker, "0", fill);
        push(broker, "0", report("F09001", "1", "00000001", "4").put("price", "23010"));
        // Counting the repeated fill again would leave 4 - 1 - 1 = 2; 3 at 23010 and none at 23000
        // show a single count and the move to the corrected price.
        assertTrue(Host.await(() -> futures().getAccountAmount(TradingReportManagerTest.fitx(), OrderForm.OrderSide.BUY, "23010") == 3, 15000));
        assertEquals(0, futures().getAccountAmount(TradingReportManagerTest.fitx(), OrderForm.OrderSide.BUY, "23000"));
        assertEquals("1", futures().getOrderStatus("F09001"));
    }

    @Test
    public void rebuildActionsClearTheBooksAndReloadFromTheServer() throws Exception {
        Host.Page page = TradingReportManagerTest.trading();
        String receiver = page.send("WLBridge", "addActionReceiver", "[]");
        Host.Watcher broker = new Host.Watcher();
        // The real order rests at 23040 on the backend, so the server knows it.
        String real = placed(page, "B", "23040", "3");
        assertTrue(Host.await(() -> working(OrderForm.OrderSide.BUY) == 3, 15000));

        // 1: clear, then take the batch
        push(broker, "1", report("F09001", "1", "00000001", "4"));
        // 4, not 3 + 4 = 7: the real order was cleared before F09001's 4 lots were taken, and the
        // page is told to reset its deal count.
        assertTrue(Host.await(() -> working(OrderForm.OrderSide.BUY) == 4, 15000));
        assertTrue(page.results(receiver).stream().anyMatch(m -> m.contains("\"appId\":\"ResetDealReportCount\"")));

        // 2 (per account, OR10 on mlg/<ver>): clear, ignore the batch, ask the server for everything again (OR11 on mlg/FutRtn)
        JSONObject orders = new JSONObject().put("F09002-00000001", report("F09002", "1", "00000001", "7"));
        // The account to rebuild is named in reqh by branch_id and cust_id; the body carries a
        // batch that rebuild "2" must not apply.
        String or10 = "OR10|" + new JSONObject().put("reqh", new JSONObject().put("branch_id", "F01800").put("cust_id", "0123456"))
                .put("header", new JSONObject().put("code", "00-000")).put("body", new JSONObject().put("orders", orders).put("rebuild_action", "2"));
        broker.publish("mlg/1.0.0", or10.getBytes(StandardCharsets.UTF_8));
        // Exactly one catch-up request appears on mlg/FutRtn.
        assertTrue(Host.await(() -> broker.count("mlg/FutRtn {") == 1, 15000));
        // The reload holds only what the server knows: the real order's 3 lots, with neither
        // F09001 nor the batch's F09002 with 7 lots.
        assertTrue(Host.await(() -> working(OrderForm.OrderSide.BUY) == 3, 15000));
        assertEquals(real, futures().getSortedOrders(TradingReportManagerTest.fitx(), false).iterator().next().getOrderId());
    }

    @Test
    public void touchConditionsTriggerOnlyWhenATradeMeetsThem() throws Exception {
        TradingReportManagerTest.trading();
        reports().createTouchPriceCond(TouchPriceOrderTest.touch(OrderForm.OrderSide.BUY, OrderForm.TouchCondition.MORE_THAN, "23055", "23000", 1));
        reports().createTouchPriceCond(TouchPriceOrderTest.touch(OrderForm.OrderSide.BUY, OrderForm.TouchCondition.MIT_MORE_THAN, "23055", "23000", 1));
        // OCO: leg 1 sells above 23070, leg 2 buys below 23030
        reports().createTouchPriceCond(TouchPriceOrderTest.touch(OrderForm.OrderSide.SELL, OrderForm.TouchCondition.OCO, "23070", "23100", 1),
                TouchPriceOrderTest.touch(OrderForm.OrderSide.BUY, OrderForm.TouchCondition.OCO, "23030", "23000", 1));
        // shift: below 23040, then two ticks up from the low
        OrderForm shift = TouchPriceOrderTest.touch(OrderForm.OrderSide.BUY, OrderForm.TouchCondition.SHIFT_LESS_THAN, "23040", "23000", 1);
        shift.setSequence(2);
        reports().createTouchPriceCond(shift);
        // Four conditions were created; the totals stand at 3 on BUY and 1 on SELL before any
        // trade.
        assertTrue(Host.await(() -> touches(OrderForm.OrderSide.BUY) == 3 && touches(OrderForm.OrderSide.SELL) == 1, 15000));

        // A trade at 23055 triggers one of the two 23055 BUY conditions: one order is placed and 2
        // BUY touch lots remain.
        TouchPriceOrderTest.trade("23055");
        assertTrue(Host.await(() -> working(OrderForm.OrderSide.BUY) == 1, 15000));
        assertEquals(2, touches(OrderForm.OrderSide.BUY));

        // 23020 is below 23030, so the OCO's buying leg fires and its selling leg goes with it; it
        // is also below 23040, where the shift condition starts following the market.
        TouchPriceOrderTest.trade("23020");
        assertTrue(Host.await(() -> working(OrderForm.OrderSide.BUY) == 2 && touches(OrderForm.OrderSide.SELL) == 0, 15000));
        // The shift condition is the BUY touch order triggered at 23040; its touTag turns "1" once
        // it is tracking.
        TouchPrice tracking = futures().getTouchPricesBySymbol(TradingReportManagerTest.fitx(), OrderForm.OrderSide.BUY, "23040").iterator().next();
        assertTrue(Host.await(() -> "1".equals(tracking.getData().touTag), 15000));

        // 23016 sets a new low and 23017 is one tick above it, so half a second later still only 2
        // orders have been placed.
        TouchPriceOrderTest.trade("23016");
        TouchPriceOrderTest.trade("23017");
        Host.await(() -> false, 500);
        assertEquals(2, working(OrderForm.OrderSide.BUY));
        // 23018 is two ticks above the low of 23016, matching sequence 2, so the third order is
        // placed, touTag becomes "2", and one 23055 BUY condition is left.
        TouchPriceOrderTest.trade("23018");
        assertTrue(Host.await(() -> working(OrderForm.OrderSide.BUY) == 3, 15000));
        assertEquals(1, touches(OrderForm.OrderSide.BUY));
        assertEquals("2", tracking.getData().touTag);
    }

    /** The count of the latest DealReportUpdate the page got, or -1. */
    static long badge(Host.Page page, String receiver) {
        // Scans every message in arrival order and keeps the count of the last DealReportUpdate;
        // the pattern only matches when count comes just before appId in the message text.
        long count = -1;
        for (String m : page.results(receiver)) {
            Matcher matcher = Pattern.compile("\"count\":\"(\\d+)\",\"appId\":\"DealReportUpdate\"").matcher(m);
            if (matcher.find()) {
                count = Long.parseLong(matcher.group(1));
            }
        }
        return count;
    }

    @Test
    public void dealBadgeCountsTheDealsSinceTheyWereLastSeenAcrossLogins() throws Exception {
        Host.Page page = TradingReportManagerTest.trading();
        String receiver = page.send("WLBridge", "addActionReceiver", "[]");
        // The two orders fill as three deals, so the badge reaches 3.
        placed(page, "B", "23051", "2");
        placed(page, "B", "23052", "20");
        assertTrue(Host.await(() -> badge(page, receiver) == 3, 15000));

        // the deal summary screen reads the deals: the page zeroes its badge
        Collection<Deal> deals = reports().getMergedDeals();
        assertEquals(3, deals.size());
        assertEquals("23052", deals.iterator().next().getDealPrice());
        assertTrue(page.results(receiver).stream().anyMatch(m -> m.contains("\"appId\":\"ResetDealReportCount\"")));
        // 23040 only rests, yet the next DealReportUpdate reports 0, the count of deals since they
        // were read.
        placed(page, "B", "23040", "1");
        assertTrue(Host.await(() -> badge(page, receiver) == 0, 15000));
        // This fill is the one deal after the reading, so the badge is 1.
        placed(page, "B", "23052", "1");
        assertTrue(Host.await(() -> badge(page, receiver) == 1, 15000));

        // a new login reloads every report but keeps the time the deals were read
        JSONObject body = LoginManagerTest.payload(LoginManagerTest.login(page, TradingReportManagerTest.UID, "pass1234"))
                .getJSONObject("serviceResponse").getJSONObject("body");
        LoginManagerTest.init(page, TradingReportManagerTest.UID, body);
        // After the reload only the 23040 order rests, and countDeals gives 1: only the deal made
        // after the reading, not every deal of the session.
        assertTrue(Host.await(() -> working(OrderForm.OrderSide.BUY) == 1, 15000));
        assertEquals(1, reports().countDeals());
    }
}
