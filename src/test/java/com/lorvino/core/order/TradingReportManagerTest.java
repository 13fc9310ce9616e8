/*
 * Exercises orders and order queries sent from the page through AjaxPlugin, checking the replies
 * and recording events from the report manager's bus. trading() is the setup every test except the
 * timeout test uses: backend up, certificate applied, login handed to the native side, MQTT
 * connected. futures(), stock() and change() build request bodies, send() posts an action and
 * unwraps its payload, and rows() runs a query for one market. The other test classes in this
 * package reuse these helpers and the FUTURES account.
 */
package com.lorvino.core.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.core.MasterApplication;

import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.event.ajax.Event_AmendOrderQuantity;
import com.lorvino.event.ajax.Event_CancelOrder;
import com.lorvino.event.ajax.Event_InsertOrder;
import com.lorvino.host.Host;
import com.lorvino.login.LoginManagerTest;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.plugins.TWCAcMobileCryptoPluginTest;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** Orders and order queries from the page through AjaxPlugin send, signed, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradingReportManagerTest {
    /**
     * Same id as the crypto plugin test's certificate, which trading() applies before logging in.
     */
    static final String UID = TWCAcMobileCryptoPluginTest.ID;
    /**
     * The futures account as the order bodies and account lookups spell it, without the dash the
     * risk requests use.
     */
    public static final String FUTURES = "F018000123456";

    /** The order events the screens receive from the report manager's bus. */
    public static class Events {
        /**
         * Events are appended in the order the bus posts them; the tests read them by index, so a
         * test registers before its first action.
         */
        public final List<Object> got = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(Event_InsertOrder event) {
            got.add(event);
        }

        @Subscribe
        public void on(Event_AmendOrderQuantity event) {
            got.add(event);
        }

        @Subscribe
        public void on(Event_CancelOrder event) {
            got.add(event);
        }
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /**
     * The report manager is the application's data store; every helper goes through this instance.
     */
    public static TradingReportManager reports() {
        return ((MasterApplication) BaseApplication.getInstance()).getDataStore();
    }

    /** The user holds a certificate, has logged in on the page (session handed over) and the MQTT link is up. */
    public static Host.Page trading() throws Exception {
        // The backend starts before the certificate and login calls that reach it, and the action
        // receiver is added before CONNECT so the connectStatus message is not missed.
        Host.startBackend();
        Host.Page page = TWCAcMobileCryptoPluginTest.applied();
        JSONObject body = LoginManagerTest.payload(LoginManagerTest.login(page, UID, "pass1234"))
                .getJSONObject("serviceResponse").getJSONObject("body");
        LoginManagerTest.init(page, UID, body);
        String receiver = page.send("WLBridge", "addActionReceiver", "[]");
        page.exec("MQPlugin", "CONNECT", "[]", 15000);
        // Setup is complete only once the page has seen connectStatus "true", after which pushed
        // reports can arrive.
        assertTrue(Host.await(() -> page.results(receiver).stream().anyMatch(m -> m.contains("\"connectStatus\":\"true\"")), 15000));
        return page;
    }

    /**
     * A limit buy or sell of FITX for the FUTURES account, in the page's field names; callers put
     * more keys on the returned object to turn it into an option or a two-leg order.
     */
    public static JSONObject futures(String buysell, String price, String quantity) throws Exception {
        return new JSONObject().put("market", "F").put("prodId", "FITX").put("month", "202701").put("buysell", buysell)
                .put("price", price).put("quantity", quantity).put("od", "").put("orderRole", "R").put("os", "O").put("ot", "0")
                .put("account", FUTURES);
    }

    public static JSONObject send(Host.Page page, String action, JSONObject data) throws Exception {
        // A null result means the action never answered, and the assertion names the action; in
        // these tests the payload's header holds "00-000" when the server accepts.
        String result = LoginManagerTest.send(page, action, data);
        assertTrue(action + " got no result", result != null);
        return LoginManagerTest.payload(result);
    }

    @Test
    public void futuresOrderFromThePageIsSignedFilledAndReported() throws Exception {
        Host.Page page = trading();
        Events events = new Events();
        reports().getEventBus().register(events);

        // 23051 fills at once against the book, so the order reaches status "2", the status the
        // other tests also wait for after a fill.
        JSONObject reply = send(page, "newOrder", futures("B", "23051", "2"));
        assertEquals("00-000", reply.getJSONObject("header").getString("code"));
        String orderId = reply.getJSONObject("body").getString("orderId");
        // The insert event is already recorded when send returns, so it is read without waiting.
        assertTrue(events.got.get(0) instanceof Event_InsertOrder);

        // the fill comes back as an order report on the user's client topic
        TradeRecords account = reports().findAccountHandler(SymbolCache.MarketType.Futures, FUTURES);
        assertTrue(Host.await(() -> "2".equals(account.getOrderStatus(orderId)), 15000));
    }

    /** The page's terms of an order it amends or cancels (the Js*Packer fields). */
    static JSONObject change(String orderId) throws Exception {
        // branch_id and cust_id name the account for amend and cancel; callers add the price or
        // quantity to change.
        return new JSONObject().put("market", "F").put("prodId", "FITX").put("month", "202701")
                .put("branch_id", "F01800").put("cust_id", "0123456").put("orderId", orderId).put("orderType", "0")
                .put("orderRole", "R");
    }

    public static SymbolQuote fitx() {
        // The FITX quote the account books are keyed by; every total and lookup here takes it.
        return ((MasterApplication) BaseApplication.getInstance()).getEventTracker()
                .getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures).getSymbol("FITX", "202701");
    }

    @Test
    public void restingFuturesOrderIsAmendedInPriceAndQuantityThenCancelled() throws Exception {
        Host.Page page = trading();
        Events events = new Events();
        reports().getEventBus().register(events);
        TradeRecords account = reports().findAccountHandler(SymbolCache.MarketType.Futures, FUTURES);

        // 3 lots at 23040 rest below the market.
        String orderId = send(page, "newOrder", futures("B", "23040", "3")).getJSONObject("body").getString("orderId");
        assertTrue(Host.await(() -> account.getAccountTotal(fitx(), OrderForm.OrderSide.BUY) == 3, 15000));

        JSONObject price = send(page, "amendOrderPrice", change(orderId).put("price", "23045"));
        assertEquals("00-000", price.getJSONObject("header").getString("code"));
        assertEquals(orderId, price.getJSONObject("reqh").getString("orderId"));
        // The backend's quote control now shows the amended order as 3 lots at buyPrice4, 23045.
        String book = Host.control(Host.BACKEND_PORT, "/control/quote?symbol=FITX202701", null);
        assertTrue(book, book.contains("\"buyPrice4\":\"23045\",\"buyVol4\":\"3\""));

        // Quantity "1" cuts the order by one, so 3 becomes 2 resting.
        assertEquals("00-000", send(page, "amendOrderQuantity", change(orderId).put("quantity", "1"))
                .getJSONObject("header").getString("code"));
        assertTrue(Host.await(() -> account.getAccountTotal(fitx(), OrderForm.OrderSide.BUY) == 2, 15000));

        // Cancelling "2", the remaining quantity, leaves nothing resting.
        assertEquals("00-000", send(page, "cancelOrder", change(orderId).put("quantity", "2"))
                .getJSONObject("header").getString("code"));
        assertTrue(Host.await(() -> account.getAccountTotal(fitx(), OrderForm.OrderSide.BUY) == 0, 15000));
        // Index 0 is the insert, 1 the quantity change and 2 the cancel; the price change adds no
        // entry here.
        assertTrue(((Event_AmendOrderQuantity) events.got.get(1)).m_Success);
        assertTrue(((Event_CancelOrder) events.got.get(2)).m_Success);
        book = Host.control(Host.BACKEND_PORT, "/control/quote?symbol=FITX202701", null);
        // Once cancelled, the 23045 level is empty.
        assertTrue(book, book.contains("\"buyPrice4\":\"\""));
    }

    @Test
    public void twoLegOrderRestsUntilTheBooksGiveItsNetPriceThenFillsBothLegs() throws Exception {
        Host.Page page = trading();
        // sell FITX 202701, buy 202702: the books give 23082 - 23049 = 33, more than the order's net
        String orderId = send(page, "newOrder", futures("S", "29", "2").put("prodId2", "FITX").put("month2", "202702").put("buysell2", "B"))
                .getJSONObject("body").getString("orderId");
        JSONObject amend = change(orderId).put("prodId2", "FITX").put("month2", "202702").put("price", "30");
        // Amended to a net of 30, still below the 33 the books give, so the order keeps resting
        // with the new price and its second leg.
        assertEquals("00-000", send(page, "amendOrderPrice", amend).getJSONObject("header").getString("code"));
        JSONObject working = rows(page, "getWorkingOrders", "F").getJSONObject(0);
        assertEquals("30", working.getString("price"));
        assertEquals("202702", working.getString("month2"));
        assertEquals("B", working.getString("bs2"));

        // A 5-lot ask at 23079 on the second month makes 23079 - 23049 = 30, which meets the net,
        // so both legs fill: 23049 on the first and 23079 on the second.
        Host.control(Host.BACKEND_PORT, "/control/book", "{\"symbol\":\"FITX202702\",\"side\":\"S\",\"price\":\"23079\",\"volume\":\"5\"}");
        TradeRecords account = reports().findAccountHandler(SymbolCache.MarketType.Futures, FUTURES);
        assertTrue(Host.await(() -> "2".equals(account.getOrderStatus(orderId)), 15000));
        Deal deal = account.getReportableDeals().iterator().next();
        assertTrue(deal.getOrder().hasBothLegs());
        assertEquals("23049", deal.getDealPrice());
        assertEquals("23079", deal.getDealPrice2());
        // The page's order and deal queries show the same fill, with the filled status text and
        // the second leg's deal price.
        assertEquals("完全成交", rows(page, "getOrders", "F").getJSONObject(0).getString("status"));
        assertEquals("23079", rows(page, "getDealRecords", "F").getJSONObject(0).getString("dealPrice2"));
    }

    static JSONObject stock(String price) throws Exception {
        return new JSONObject().put("market", "S").put("prodId", "2330").put("buysell", "B").put("orderMode", "1")
                .put("orderKind", "0").put("orderRole", "R").put("orderInstruct", "0").put("price", price).put("quantity", "1")
                .put("branch_id", "592A").put("cust_id", "0123456");
    }

    static JSONArray rows(Host.Page page, String action, String market) throws Exception {
        JSONObject query = new JSONObject().put("market", market).put("branch_id", "592A").put("cust_id", "0123456").put("session", "");
        JSONObject reply = send(page, action, query);
        assertEquals("00-000", reply.getJSONObject("header").getString("code"));
        return reply.getJSONObject("body").getJSONArray("data");
    }

    @Test
    public void ordersWorkingOrdersAndDealsAreQueriedPerMarket() throws Exception {
        Host.Page page = trading();
        // Four orders: 2 at 23051 that fill, 1 at 23040 that rests, a TXO 23000 call at 361, and a
        // stock order at 1050.
        String filled = send(page, "newOrder", futures("B", "23051", "2")).getJSONObject("body").getString("orderId");
        String working = send(page, "newOrder", futures("B", "23040", "1")).getJSONObject("body").getString("orderId");
        JSONObject call = futures("B", "361", "1").put("market", "O").put("prodId", "TXO").put("strikePrice", "23000").put("cp", "C");
        String option = send(page, "newOrder", call).getJSONObject("body").getString("orderId");
        String stock = send(page, "newOrder", stock("1050")).getJSONObject("body").getString("orderId");
        // the option's fill is reported into the futures account, as an option
        TradeRecords options = reports().findAccountHandler(SymbolCache.MarketType.Option, "0123456");
        assertTrue(Host.await(() -> "1".equals(options.getOrderStatus(option)), 15000));

        // Market "F" lists three orders, futures and option alike, with the option, the last of
        // them placed, first.
        JSONArray orders = rows(page, "getOrders", "F");
        assertEquals(3, orders.length());
        assertEquals(option, orders.getJSONObject(0).getString("orderId"));
        assertEquals("23000", orders.getJSONObject(0).getString("strikePrice"));
        JSONArray workingOrders = rows(page, "getWorkingOrders", "F");
        assertEquals(1, workingOrders.length());
        assertEquals(working, workingOrders.getJSONObject(0).getString("orderId"));
        // Market "O" gives two deal rows, with the filled futures order second.
        JSONArray deals = rows(page, "getDealRecords", "O");
        assertEquals(2, deals.length());
        assertEquals(filled, deals.getJSONObject(1).getString("orderId"));
        assertEquals("23051", deals.getJSONObject(1).getString("dealPrice"));
        assertEquals(stock, rows(page, "getOrders", "S").getJSONObject(0).getString("orderId"));
        assertEquals("1050", rows(page, "getDealRecords", "S").getJSONObject(0).getString("dealPrice"));
    }

    @Test
    public void stockOrderIsAmendedAndCancelledAndPreOrderCancelled() throws Exception {
        Host.Page page = trading();
        Events events = new Events();
        reports().getEventBus().register(events);
        // One body is reused and changed step by step: orderId and tradeDate are added once, then
        // price and quantity are overwritten.
        JSONObject order = stock("1040").put("quantity", "3");
        String orderId = send(page, "newOrder", order).getJSONObject("body").getString("orderId");
        order.put("orderId", orderId).put("tradeDate", "");
        assertEquals("00-000", send(page, "amendOrderPrice", order.put("price", "1045")).getJSONObject("header").getString("code"));
        // Quantity "1" removes one of the 3, leaving 2.
        assertEquals("00-000", send(page, "amendOrderQuantity", order.put("quantity", "1")).getJSONObject("header").getString("code"));
        JSONObject working = rows(page, "getOrders", "S").getJSONObject(0);
        assertEquals("1045", working.getString("price"));
        assertEquals("2", working.getString("leavesQty"));
        // cancelOrder with the same body leaves 0.
        assertEquals("00-000", send(page, "cancelOrder", order).getJSONObject("header").getString("code"));
        assertEquals("0", rows(page, "getOrders", "S").getJSONObject(0).getString("leavesQty"));
        assertTrue(((Event_AmendOrderQuantity) events.got.get(1)).m_Success);
        assertTrue(((Event_CancelOrder) events.got.get(2)).m_Success);

        // With the stock market set to closed, a new order becomes a pre-order flagged "Y", and
        // its orderId is its preOrderNo.
        Host.control(Host.BACKEND_PORT, "/control/market", "{\"stock\": \"closed\"}");
        JSONObject placed = send(page, "newOrder", stock("1040")).getJSONObject("body");
        assertEquals("Y", placed.getString("isPreOrder"));
        String preOrderNo = placed.getString("orderId");
        JSONObject listed = rows(page, "getPreOrders", "S").getJSONObject(0);
        assertEquals(preOrderNo, listed.getString("preOrderNo"));

        // The cancel names the pre-order by preOrderNo; the reply echoes it and the list is then
        // empty.
        JSONObject cancel = send(page, "cancelPreOrder", stock("1040").put("preOrderNo", preOrderNo).put("tradeDate", ""));
        assertEquals("00-000", cancel.getJSONObject("header").getString("code"));
        assertEquals(preOrderNo, cancel.getJSONObject("reqh").getString("preOrderNo"));
        assertEquals(0, rows(page, "getPreOrders", "S").length());
    }

    @Test
    public void refusedOrdersAnswerWithTheServersCodeAndPostTheFailureEvent() throws Exception {
        Host.Page page = trading();
        Events events = new Events();
        reports().getEventBus().register(events);

        // another user's account: the session's accounts do not widen it, the server refuses it
        JSONObject header = send(page, "newOrder", futures("B", "23051", "1").put("account", "F018000765432")).getJSONObject("header");
        assertEquals("02-002", header.getString("code"));
        assertEquals("帳號錯誤", ((Event_InsertOrder) events.got.get(0)).m_ErrMsg);

        // A price with a fraction is refused with a different code; the event carries the same
        // message as the reply header.
        header = send(page, "newOrder", futures("B", "23050.5", "1")).getJSONObject("header");
        assertEquals("04-002", header.getString("code"));
        assertEquals(header.getString("msg"), ((Event_InsertOrder) events.got.get(1)).m_ErrMsg);

        // An unknown order id is refused on cancel, and the cancel event reports no success.
        header = send(page, "cancelOrder", change("F09999").put("quantity", "1")).getJSONObject("header");
        assertEquals("05-001", header.getString("code"));
        assertTrue(!((Event_CancelOrder) events.got.get(2)).m_Success);
    }

    @Test
    public void unansweredOrderTimesOutWithTheNetworkTimeoutHeader() throws Exception {
        Host.Page page = TWCAcMobileCryptoPluginTest.applied();
        // A socket on the backend port that accepts connections but never answers, bound to
        // loopback; try-with-resources closes it at the end.
        try (ServerSocket silent = new ServerSocket(Host.BACKEND_PORT, 50, InetAddress.getLoopbackAddress())) {
            // A minimal session set up without the login call, since nothing on this port would
            // answer it.
            LoginManagerTest.init(page, UID, new JSONObject().put("userProfile", new JSONObject().put("index", "Index"))
                    .put("token", "T1").put("accounts", FUTURES));
            String callback = page.send("AjaxPlugin", "send", new JSONArray().put(new JSONObject().put("action", "newOrder")
                    .put("data", futures("B", "23051", "1").toString())).toString());
            // Accepting the connection shows the request was sent; the main looper is then
            // advanced 31 seconds, so the request's timer runs out with no real wait.
            Socket accepted = silent.accept();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertTrue(Host.await(() -> !page.results(callback).isEmpty(), 5000));
            String result = page.results(callback).get(0);
            // The result starts with "F" and carries the "99-999" header with the app's
            // network_timeout text.
            assertTrue(result, result.startsWith("F"));
            JSONObject header = LoginManagerTest.payload(result).getJSONObject("header");
            assertEquals("99-999", header.getString("code"));
            assertEquals(BaseApplication.getInstance().getString(com.lorvino.local.R.string.network_timeout), header.getString("msg"));
            accepted.close();
        }
    }

    @Test
    public void outBoardOrderFromANativeFormIsReportedToItsAccount() throws Exception {
        trading();
        Events events = new Events();
        reports().getEventBus().register(events);
        // as the out-board order screens fill the form
        OrderForm form = new OrderForm();
        form.setSymbol(((MasterApplication) BaseApplication.getInstance()).getEventTracker()
                .getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardFutures).getSymbol("CL", "202702"));
        form.setSide(OrderForm.OrderSide.BUY);
        form.setStrategy(OrderForm.OrderStrategy.AUTOMATIC);
        form.setOrderType(OrderForm.OrderType.LIMIT);
        form.setDayTrading(OrderForm.DayTradingFlag.NOT_DAY_TRADING);
        form.setOrderQuantity(2);
        form.setPriceAndQuantity("71.26", null, null);
        form.setAccount("G018000123456");
        // sendNewOrder takes the native form directly, with no page involved.
        reports().sendNewOrder(form);

        assertTrue(Host.await(() -> !events.got.isEmpty(), 15000));
        // The insert event's message includes the out-board order id G00001, and the out-board
        // account then reports that order with status "2".
        String msg = ((Event_InsertOrder) events.got.get(0)).m_Msg;
        assertTrue(msg, msg.contains("G00001"));
        TradeRecords account = reports().findAccountHandler(SymbolCache.MarketType.OutBoardFutures, "G018000123456");
        assertTrue(Host.await(() -> "2".equals(account.getOrderStatus("G00001")), 15000));
    }
}
