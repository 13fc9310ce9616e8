/*
 * Robolectric tests for TradeQueryManager's out-board queries. Each test first calls
 * TradingReportManagerTest.trading(). It registers an Events recorder on the AjaxServiceManager
 * bus. It places CL limit orders with outBoard, which waits for each order's answer. It moves the
 * market through Host's /control/trade endpoint. It then calls one query at a time and takes the
 * matching answer event with next(type). tearDown stops Host after every test.
 */
package com.lorvino.ajax.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.MasterApplication;

import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TradingReportManagerTest;
import com.lorvino.event.ajax.Event_GetDealRecords;
import com.lorvino.event.ajax.Event_GetInventory;
import com.lorvino.event.ajax.Event_GetOrders;
import com.lorvino.event.ajax.Event_GetUserProfits;
import com.lorvino.event.ajax.Event_GetWorkingOrders;
import com.lorvino.host.Host;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.OutBoardGetDealRecordsData;
import com.lorvino.pkt.mqtt.response.OutBoardGetInventoryData;
import com.lorvino.pkt.mqtt.response.OutBoardGetOrdersData;
import com.lorvino.pkt.mqtt.response.OutBoardGetUserProfitsData;
import com.lorvino.pkt.mqtt.response.OutBoardGetWorkingOrdersData;


import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** The out-board queries over HTTP (orders, working orders, deals, open interest, margin) to the AjaxServiceManager bus. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradeQueryManagerTest {
    /**
     * Every order and query uses this account. The second test shows that any other account is
     * refused.
     */
    public static final String OUT_BOARD = "G018000123456";

    /** What the AjaxServiceManager bus brings the out-board screens. */
    public static class Events extends Host.Recorder {
        /**
         * Each handler only appends to got from Host.Recorder, which the tests read through
         * next(type).
         */
        @Subscribe
        public void on(Event_GetOrders event) {
            got.add(event);
        }

        @Subscribe
        public void on(Event_GetWorkingOrders event) {
            got.add(event);
        }

        @Subscribe
        public void on(Event_GetDealRecords event) {
            got.add(event);
        }

        @Subscribe
        public void on(Event_GetInventory event) {
            got.add(event);
        }

        @Subscribe
        public void on(Event_GetUserProfits event) {
            got.add(event);
        }
    }

    /**
     * Runs after every test, pass or fail.
     */
    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /**
     * Looked up on each call from the current application instance rather than kept in a field.
     */
    static TradeQueryManager queries() {
        return BaseApplication.getInstance().getModule(AjaxServiceManager.class).getOutBoardApi();
    }

    /**
     * Must be registered before a query is sent, or the answer event can be posted before anyone
     * listens.
     */
    static Events events() {
        Events events = new Events();
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().register(events);
        return events;
    }

    /** A CL limit order of the out-board account, as the out-board order screens fill the form; waits for its answer. */
    public static void outBoard(OrderForm.OrderSide side, String price, long quantity) throws Exception {
        // A separate recorder on the trading reports bus; any event on it counts as this order's
        // answer.
        TradingReportManagerTest.Events answers = new TradingReportManagerTest.Events();
        TradingReportManagerTest.reports().getEventBus().register(answers);
        OrderForm form = new OrderForm();
        form.setSymbol(((MasterApplication) BaseApplication.getInstance()).getEventTracker()
                .getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardFutures).getSymbol("CL", "202702"));
        form.setSide(side);
        form.setStrategy(OrderForm.OrderStrategy.AUTOMATIC);
        form.setOrderType(OrderForm.OrderType.LIMIT);
        form.setDayTrading(OrderForm.DayTradingFlag.NOT_DAY_TRADING);
        form.setOrderQuantity(quantity);
        form.setPriceAndQuantity(price, null, null);
        form.setAccount(OUT_BOARD);
        TradingReportManagerTest.reports().sendNewOrder(form);
        // Fails the test if no answer arrives within 15000 ms. Unregistering afterwards keeps the
        // next order's wait tied to its own recorder.
        assertTrue(Host.await(() -> !answers.got.isEmpty(), 15000));
        TradingReportManagerTest.reports().getEventBus().unregister(answers);
    }

    @Test
    public void outBoardQueriesAnswerFromTheOrdersFillsAndPositions() throws Exception {
        TradingReportManagerTest.trading();
        Events events = events();
        // Three lots at 71.26 and one lot at 71.20. The assertions below show that the 71.36 trade
        // fills the first order and leaves the second working.
        outBoard(OrderForm.OrderSide.BUY, "71.26", 3);
        outBoard(OrderForm.OrderSide.BUY, "71.20", 1);
        Host.control(Host.BACKEND_PORT, "/control/trade", "{\"symbol\":\"CL202702\",\"price\":\"71.36\",\"volume\":\"1\"}");

        queries().queryOrders(OUT_BOARD);
        Event_GetOrders orders = events.next(Event_GetOrders.class);
        assertEquals(OUT_BOARD, orders.m_Account);
        // Two orders come back. Index 1 is the 3-lot one (filledQty 3), so the 71.20 order sits at
        // index 0.
        assertEquals(2, orders.m_Orders.size());
        OutBoardGetOrdersData filled = (OutBoardGetOrdersData) orders.m_Orders.get(1);
        assertEquals("3", filled.filledQty);
        // The filled order cannot be cancelled ("N"), while the working one below can ("Y").
        assertEquals("N", filled.cancelable);
        assertEquals("紐約商業交易所", filled.exchangeName);

        queries().queryWorkingOrders(OUT_BOARD);
        Event_GetWorkingOrders working = events.next(Event_GetWorkingOrders.class);
        assertEquals(1, working.m_Orders.size());
        // The answer drops the trailing zero of the 71.20 sent.
        assertEquals("71.2", ((OutBoardGetWorkingOrdersData) working.m_Orders.get(0)).price);
        assertEquals("Y", ((OutBoardGetWorkingOrdersData) working.m_Orders.get(0)).cancelable);

        queries().queryDealRecords(OUT_BOARD);
        OutBoardGetDealRecordsData deal = (OutBoardGetDealRecordsData) events.next(Event_GetDealRecords.class).m_Orders.get(0);
        // The deal is linked to its order by orderId.
        assertEquals(filled.orderId, deal.orderId);
        assertEquals("3", deal.dealQty);
        assertEquals("71.26", deal.dealPrice);

        queries().queryInventory(OUT_BOARD);
        OutBoardGetInventoryData position = (OutBoardGetInventoryData) events.next(Event_GetInventory.class).m_DataList.get(0);
        assertEquals("B", position.bs);
        assertEquals("3", position.qty);
        assertEquals("71.36", position.price);
        // The 0.10 is 71.36 (the last trade) minus 71.26 (the deal price).
        assertEquals("300.00", position.urlzPL); // 0.10 x 3 x 1,000

        queries().queryUserProfits(OUT_BOARD);
        Event_GetUserProfits profits = events.next(Event_GetUserProfits.class);
        OutBoardGetUserProfitsData usd = (OutBoardGetUserProfitsData) profits.m_DataList.get(0);
        assertEquals("USD", usd.currency);
        assertEquals("49,982.00", usd.balance); // 50,000 - fees 3 x 6
        // Amount is balance plus the unrealized 300: 49,982 + 300 = 50,282.
        assertEquals("50,282.00", usd.amount);
        assertEquals("19,800.00", usd.initialMargin);
        // A second entry with currency "Base" follows the USD one.
        assertEquals("Base", ((OutBoardGetUserProfitsData) profits.m_DataList.get(1)).currency);
    }

    @Test
    public void emptyAccountsAnswerEmptyListsAShortLosesOnARiseOtherAccountsAreRefused() throws Exception {
        TradingReportManagerTest.trading();
        Events events = events();
        queries().queryOrders(OUT_BOARD);
        Event_GetOrders none = events.next(Event_GetOrders.class);
        // An account with no orders gets an empty list with no error message, not a null list.
        assertEquals(0, none.m_Orders.size());
        assertNull(none.m_ErrMsg);
        queries().queryInventory(OUT_BOARD);
        assertEquals(0, events.next(Event_GetInventory.class).m_DataList.size());

        outBoard(OrderForm.OrderSide.SELL, "71.24", 2);
        Host.control(Host.BACKEND_PORT, "/control/trade", "{\"symbol\":\"CL202702\",\"price\":\"71.30\",\"volume\":\"1\"}");
        queries().queryUserProfits(OUT_BOARD);
        // Selling 2 at 71.24 and then trading at 71.30 gives (71.24 - 71.30) x 2 x 1,000 = -120.
        assertEquals("-120.00", ((OutBoardGetUserProfitsData) events.next(Event_GetUserProfits.class).m_DataList.get(0)).floatProfit);

        queries().queryOrders("G018000765432");
        Event_GetOrders refused = events.next(Event_GetOrders.class);
        // For an account other than OUT_BOARD, the order list is null and only m_ErrMsg is set.
        assertNull(refused.m_Orders);
        assertEquals("帳號錯誤", refused.m_ErrMsg);
    }
}
