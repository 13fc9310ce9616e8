/*
 * Sends a touch-price order from its confirm popup, lets backend trades trigger it, then creates
 * and cancels a second one, while watching the report manager's bus and the futures account's
 * touch totals. touch() builds the OrderForm the touch screens would fill, and trade() prints a
 * one-lot FITX trade through the backend's control endpoint; OrderReportBooksTest reuses both.
 */
package com.lorvino.core.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorvino.core.model.SymbolCache;
import com.lorvino.event.ajax.Event_CancelTouchPrice;
import com.lorvino.event.ajax.Event_CreateTouchPriceCond;
import com.lorvino.host.Host;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.popup.TouchPricePopup2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/** Touch-price (conditional) orders sent from their confirm popup, triggered by the market, and cancelled. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchPriceOrderTest {

    /** The touch-price events the touch screens receive from the report manager's bus. */
    public static class Events {
        /**
         * A copy-on-write list, so events can be appended from whatever thread posts them while
         * the test polls the list's size.
         */
        public final List<Object> got = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(Event_CreateTouchPriceCond event) {
            got.add(event);
        }

        @Subscribe
        public void on(Event_CancelTouchPrice event) {
            got.add(event);
        }
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /** A futures limit order on FITX 202701 placed when the market trades past the trigger, as the touch screens fill it. */
    public static OrderForm touch(OrderForm.OrderSide side, OrderForm.TouchCondition condition, String trigger, String price, long quantity) {
        // Limit order, ROD, automatic strategy, not day trading, on
        // TradingReportManagerTest.fitx() and the first futures account; trigger and price are
        // strings, as the screens pass them, and the quantity is what the touch totals count.
        OrderForm form = new OrderForm();
        form.setSymbol(TradingReportManagerTest.fitx());
        form.setAccount(TradingReportManagerTest.reports().getFirstFuturesAccount());
        form.setSide(side);
        form.setStrategy(OrderForm.OrderStrategy.AUTOMATIC);
        form.setOrderType(OrderForm.OrderType.LIMIT);
        form.setPrice(price);
        form.setTimeInForce(OrderForm.TimeInForce.ROD);
        form.setDayTrading(OrderForm.DayTradingFlag.NOT_DAY_TRADING);
        form.setTouchCondition(condition);
        form.setTriggerPrice(trigger);
        form.setOrderQuantity(quantity);
        return form;
    }

    static void trade(String price) throws Exception {
        // Posts one contract at the given price to the backend's trade control, which moves the
        // last price the touch conditions are checked against.
        Host.control(Host.BACKEND_PORT, "/control/trade", "{\"symbol\": \"FITX202701\", \"price\": \"" + price + "\", \"volume\": \"1\"}");
    }

    @Test
    public void touchOrderSentFromItsPopupIsPlacedWhenTheMarketTradesPastItsPriceAndAnotherIsCancelled() throws Exception {
        TradingReportManagerTest.trading();
        Events events = new Events();
        TradingReportManagerTest.reports().getEventBus().register(events);
        AccountOrderReportCache account = TradingReportManagerTest.reports().findAccountHandler(SymbolCache.MarketType.Futures, TradingReportManagerTest.FUTURES);

        TouchPricePopup2<Boolean> popup = new TouchPricePopup2<>(BaseApplication.getInstance().getCurrentActivity(),
                touch(OrderForm.OrderSide.BUY, OrderForm.TouchCondition.MORE_THAN, "23055", "23060", 2));
        popup.show();
        // Clicking the popup's send view submits the condition; one create event with a packet
        // confirms it, and the BUY touch total shows its quantity of 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_touch_price_send_tv).performClick();
        assertTrue(Host.await(() -> events.got.size() == 1, 15000));
        assertNotNull(((Event_CreateTouchPriceCond) events.got.get(0)).m_Packet);
        assertTrue(Host.await(() -> account.getTouchTotal(TradingReportManagerTest.fitx(), OrderForm.OrderSide.BUY) == 2, 15000));

        // 23055 reaches the trigger and 23056 follows; once the total is 0 the order has been
        // placed, and its status is read under the touch record's seqNo.
        trade("23055");
        trade("23056");
        assertTrue(Host.await(() -> account.getTouchTotal(TradingReportManagerTest.fitx(), OrderForm.OrderSide.BUY) == 0, 15000));
        TouchPrice placed = account.getTouchPricesByType(SymbolCache.MarketType.Futures).iterator().next();
        assertTrue(Host.await(() -> "2".equals(account.getOrderStatus(placed.getData().seqNo)), 15000));

        TradingReportManagerTest.reports().createTouchPriceCond(touch(OrderForm.OrderSide.SELL, OrderForm.TouchCondition.LESS_THAN, "23000", "22990", 1));
        assertTrue(Host.await(() -> account.getTouchTotal(TradingReportManagerTest.fitx(), OrderForm.OrderSide.SELL) == 1, 15000));
        // sendTransfer on the pending SELL touch record cancels it, so the third event is the
        // cancel, after the two creates.
        TradingReportManagerTest.reports().sendTransfer(account.getTouchPricesBySide(TradingReportManagerTest.fitx(), OrderForm.OrderSide.SELL).iterator().next());
        assertTrue(Host.await(() -> events.got.size() == 3, 15000));
        assertNotNull(((Event_CancelTouchPrice) events.got.get(2)).m_Packet);
        assertTrue(Host.await(() -> account.getTouchTotal(TradingReportManagerTest.fitx(), OrderForm.OrderSide.SELL) == 0, 15000));
        // Both touch records stay listed for the market type, though neither counts toward the
        // pending totals any more.
        assertEquals(2, account.getTouchPricesByType(SymbolCache.MarketType.Futures).size());
    }
}
