/*
 * Drives fills through the page and the backend's trade control, then asks the report manager for
 * one contract's inventory and for the market-analysis, up-down and profit-and-loss risk reports.
 * Each answer is checked as it arrives on the manager's event bus. Each test first calls
 * TradingReportManagerTest.trading() to log in and connect, then events() to subscribe a recorder,
 * so the recorder is registered before the first request. Figures are checked against the fill
 * prices and a last trade at 23100. tearDown stops the host after every test so the next test
 * starts from a new backend.
 */
package com.lorvino.core.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvino.event.mqtt.Event_InventoryUpdate;
import com.lorvino.event.mqtt.Event_RiskMarketAnalysisUpdate;
import com.lorvino.event.mqtt.Event_RiskProfitAndLossUpdate;
import com.lorvino.event.mqtt.Event_RiskUpDownUpdate;
import com.lorvino.host.Host;
import com.lorvino.pkt.mqtt.response.RiskMarketAnalysisData;
import com.lorvino.pkt.mqtt.response.RiskProfitAndLossData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** A contract's position (DP080) and the risk of the chosen accounts and months (GR010/020/030), from the stand-in's fills. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InventoryAndRiskTest {
    /**
     * Risk requests carry the account in this dashed form, while order and inventory calls use
     * TradingReportManagerTest.FUTURES without the dash; the market-analysis answer echoes this
     * exact list.
     */
    static final ArrayList<String> ACCOUNTS = new ArrayList<>(Arrays.asList("F018-000123456"));

    /** What the report manager's bus brings the screens. */
    public static class Events extends Host.Recorder {
        /**
         * Each handler only appends the event to the recorder's got list; the tests take them back
         * by class with next().
         */
        @Subscribe
        public void on(Event_InventoryUpdate event) {
            got.add(event);
        }

        @Subscribe
        public void on(Event_RiskMarketAnalysisUpdate event) {
            got.add(event);
        }

        @Subscribe
        public void on(Event_RiskUpDownUpdate event) {
            got.add(event);
        }

        @Subscribe
        public void on(Event_RiskProfitAndLossUpdate event) {
            got.add(event);
        }
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /**
     * Registers a new recorder on the report manager's bus; it is called after trading() and
     * before the first request, so that request's answer is recorded.
     */
    static Events events() {
        Events events = new Events();
        TradingReportManagerTest.reports().getEventBus().register(events);
        return events;
    }

    /** The row of a market move ("0": none) in a GR010 answer. */
    static RiskMarketAnalysisData row(Event_RiskMarketAnalysisUpdate event, String move) {
        // Takes the first row whose idx_updn equals the move; get() throws NoSuchElementException
        // when the answer has no such row, which fails the test.
        return event.m_Packet.data.stream().filter(d -> move.equals(d.idx_updn)).findFirst().get();
    }

    @Test
    public void positionAndRiskAreComputedFromTheFillsAndTheLastPrice() throws Exception {
        Host.Page page = TradingReportManagerTest.trading();
        Events events = events();
        TradingReportManager reports = TradingReportManagerTest.reports();
        // long 2 TX at 23051, short 2 TXO 23000 calls at 359, then TX trades at 23100
        TradingReportManagerTest.send(page, "newOrder", TradingReportManagerTest.futures("B", "23051", "2"));
        TradingReportManagerTest.send(page, "newOrder", TradingReportManagerTest.futures("S", "359", "2").put("market", "O")
                .put("prodId", "TXO").put("strikePrice", "23000").put("cp", "C"));
        // Sets the last trade at 23100: the price the inventory shows as marketPrice and the one
        // the risk reports mark both positions against.
        Host.control(Host.BACKEND_PORT, "/control/trade", "{\"symbol\":\"FITX202701\",\"price\":\"23100\",\"volume\":\"1\"}");

        reports.requestFuturesInventory(TradingReportManagerTest.FUTURES, TradingReportManagerTest.fitx());
        Event_InventoryUpdate inventory = events.next(Event_InventoryUpdate.class);
        assertEquals(TradingReportManagerTest.FUTURES, inventory.m_Account);
        assertEquals("B", inventory.m_Inventory1.buySell);
        assertEquals("2", inventory.m_Inventory1.quantity);
        assertEquals("23051", inventory.m_Inventory1.avgPrice);
        assertEquals("23100", inventory.m_Inventory1.marketPrice);
        assertEquals("19600", inventory.m_Inventory1.profit); // 49 points x 2 x 200
        // With only a long FITX position, the second inventory slot stays null.
        assertNull(inventory.m_Inventory2);

        reports.requestRiskMarketAnalysis(OrderForm.TradeSession.SESSION_ONE, ACCOUNTS, new ArrayList<>(Arrays.asList("202701")));
        Event_RiskMarketAnalysisUpdate analysis = events.next(Event_RiskMarketAnalysisUpdate.class);
        assertEquals(ACCOUNTS, analysis.m_Packet.m_AccountList);
        // Eleven rows come back, among them the moves "-5", "0" and "5" that row() looks up; with
        // no move, the realised-by-market gain and the total both equal the inventory's 19600.
        assertEquals(11, analysis.m_Packet.data.size());
        assertEquals("19600", row(analysis, "0").clzgain_bymkt);
        assertEquals("19600", row(analysis, "0").sumgain);
        // net long: the result rises with the index
        assertTrue(Long.parseLong(row(analysis, "5").sumgain) > 19600 && Long.parseLong(row(analysis, "-5").sumgain) < 19600);

        reports.requestRiskUpDown(OrderForm.TradeSession.SESSION_ONE, ACCOUNTS, new ArrayList<>(Arrays.asList("202701")));
        // The up-down report's month gain for the chosen month matches the same 19600.
        assertEquals("19600", events.next(Event_RiskUpDownUpdate.class).m_Packet.data.monthGain);

        reports.requestRiskProfitAndLoss(OrderForm.TradeSession.SESSION_ONE, ACCOUNTS);
        // Premium 359 x 2 x 50 = 35,900; fees of 120 + 50 = 170 and taxes of 184 + 36 = 220 bring
        // 1,035,900 down to 1,035,510, and 1,035,510 + 19,600 - 35,900 gives the 1,019,210 total.
        RiskProfitAndLossData money = events.next(Event_RiskProfitAndLossUpdate.class).m_Packet.data;
        // 1,000,000 + premium 35,900 - fees 2 x 60 + 2 x 25 - taxes 184 + 36
        assertEquals("1035510", money.tonetbal);
        // + futures 19,600 - the sold calls' value 35,900
        assertEquals("1019210", money.totamt);
        // The two sold calls show as a call balance of -2.
        assertEquals("-2", money.callBalqty);
    }

    @Test
    public void aShortLosesOnARiseEmptyMonthsAreZeroAndOtherAccountsAreRefused() throws Exception {
        Host.Page page = TradingReportManagerTest.trading();
        Events events = events();
        TradingReportManager reports = TradingReportManagerTest.reports();
        TradingReportManagerTest.send(page, "newOrder", TradingReportManagerTest.futures("S", "23049", "1"));
        Host.control(Host.BACKEND_PORT, "/control/trade", "{\"symbol\":\"FITX202701\",\"price\":\"23100\",\"volume\":\"1\"}");

        reports.requestRiskMarketAnalysis(OrderForm.TradeSession.SESSION_ONE, ACCOUNTS, new ArrayList<>(Arrays.asList("202701")));
        // Short 1 at 23049 against a last trade of 23100 loses 51 points x 200 = 10,200.
        assertEquals("-10200", row(events.next(Event_RiskMarketAnalysisUpdate.class), "0").sumgain);

        // No position is held in this month, so every row, at every move, reports zero total and
        // zero delta.
        reports.requestRiskMarketAnalysis(OrderForm.TradeSession.SESSION_ONE, ACCOUNTS, new ArrayList<>(Arrays.asList("202702")));
        for (RiskMarketAnalysisData data : events.next(Event_RiskMarketAnalysisUpdate.class).m_Packet.data) {
            assertEquals("0", data.sumgain);
            assertEquals("0", data.delta);
        }

        // Asking for an account the session does not hold still posts the update event, but with
        // no packet, and with the server's message followed by the account number.
        reports.requestRiskProfitAndLoss(OrderForm.TradeSession.SESSION_ONE, new ArrayList<>(Arrays.asList("F018-000765432")));
        Event_RiskProfitAndLossUpdate refused = events.next(Event_RiskProfitAndLossUpdate.class);
        assertNull(refused.m_Packet);
        assertEquals("帳號錯誤 F018-000765432", refused.m_ErrMsg);
    }
}
