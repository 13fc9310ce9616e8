package com.lorvino.core.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvino.core.model.SymbolCache;
import com.lorvino.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** J11: order and touch report books kept from the pushes and rebuilt by the restocking requests. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderReportBooksTest {

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    @Test
    public void ordersPlacedWhileDisconnectedAreRestockedOnReconnect() throws Exception {
        Host.Page page = TradingReportManagerTest.trading();
        AccountOrderReportCache account = TradingReportManagerTest.reports().findAccountHandler(SymbolCache.MarketType.Futures, TradingReportManagerTest.FUTURES);
        TradingReportManagerTest.send(page, "newOrder", TradingReportManagerTest.futures("B", "23040", "3"));
        assertTrue(Host.await(() -> account.getAccountTotal(TradingReportManagerTest.fitx(), OrderForm.OrderSide.BUY) == 3, 15000));

        page.exec("MQPlugin", "DISCONNECT", "[]", 5000);
        TradingReportManagerTest.send(page, "newOrder", TradingReportManagerTest.futures("B", "23041", "2"));
        TradingReportManagerTest.send(page, "newOrder", TradingReportManagerTest.futures("B", "23051", "1"));
        Host.await(() -> false, 1000);
        assertEquals(3, account.getAccountTotal(TradingReportManagerTest.fitx(), OrderForm.OrderSide.BUY));

        page.exec("MQPlugin", "CONNECT", "[]", 5000);
        assertTrue(Host.await(() -> account.getAccountTotal(TradingReportManagerTest.fitx(), OrderForm.OrderSide.BUY) == 5, 15000));
        assertEquals(1, TradingReportManagerTest.reports().countDeals());
    }
}
