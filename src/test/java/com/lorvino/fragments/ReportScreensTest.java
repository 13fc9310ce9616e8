/*
 * Drives the app's report screens end to end under Robolectric. Each test builds a trading page
 * and creates orders and deals through the page, the shared order helpers and the backend's
 * control endpoint. It then opens a screen through open() and polls the current window until the
 * expected texts, list sizes or dialogs appear. The page field must be set before open() or any
 * send, and tearDown ends what the test started. All lookups go through the current activity's
 * window, so they follow whatever screen open() brought up.
 */
package com.lorvino.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.MasterApplication;

import com.lorvino.ajax.manager.TradeQueryManagerTest;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TradingReportManagerTest;
import com.lorvino.host.Host;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The report screens the page opens (ViewManagerPlugin changeMainView) after the user traded: the
 * out-board order report with its cancel popup and the out-board margin, today's deals with the badge reset, and risk.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportScreensTest {
    /**
     * Set by each test from TradingReportManagerTest.trading() before open() sends through it.
     */
    private Host.Page page;

    @After
    public void tearDown() throws Exception {
        // Ends the app's MQTT link and the processes and broker the test started, so each test
        // starts against fresh servers.
        Host.stop();
    }

    private void open(String viewId) throws Exception {
        // The plugin takes an argument array holding one string that is itself JSON, so the inner
        // object is quoted and escaped: viewId MAPP002000 becomes
        // ["{\"viewId\":\"MAPP002000\",\"param\":[]}"].
        page.send("ViewManagerPlugin", "changeMainView", "[" + JSONObject.quote("{\"viewId\":\"" + viewId + "\",\"param\":[]}") + "]");
        // Waits up to 5 s for the activity manager to report the view as showing; the view id
        // doubles as the failure message.
        assertTrue(viewId, Host.await(() -> ((MasterApplication) BaseApplication.getInstance()).getActivityManager().isShowing(viewId), 5000));
    }

    private static View screen() {
        // Read afresh on each call, because open() can bring up another activity.
        return BaseApplication.getInstance().getCurrentActivity().getWindow().getDecorView();
    }

    /** Every text under a view, in layout order. */
    private static List<String> texts(View view) {
        // Depth first, with the view's own text before its children's; hidden views are not
        // skipped, and a tree with no text views gives an empty list.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static String text(int id) {
        TextView view = screen().findViewById(id);
        // Null when the id is not in the current window, which shows() counts as no match, since
        // value.equals(null) is false.
        return view == null ? null : view.getText().toString();
    }

    private static boolean shows(int id, String value) throws InterruptedException {
        // Polls for up to 10 s, so a text filled in after a backend answer is still caught.
        return Host.await(() -> value.equals(text(id)), 10000);
    }

    /** The screen as the device draws it (the risk chart hands its values to the texts while it draws). */
    private static View drawn() {
        try {
            // Measures, lays out and draws the whole window at the display's size, overwriting the
            // same PNG on each call.
            Host.screenshot(BaseApplication.getInstance().getCurrentActivity(), new File("target/host/ReportScreensTest.png"));
        } catch (Exception e) {
            // Rethrown unchecked so drawn() can run inside an await lambda, whose BooleanSupplier
            // cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
        return screen();
    }

    private static RecyclerView list(int id) {
        // Null while the list is not in the window; callers that may run before it appears check
        // for that.
        return screen().findViewById(id);
    }

    private static void tap(int id) {
        screen().findViewById(id).performClick();
        // Runs the main-looper work the click posted before the next check reads the window.
        Host.idle();
    }

    @Test
    public void riskTabsShowTheScenariosAndMoneyOfThePositions() throws Exception {
        page = TradingReportManagerTest.trading();
        // Buys 2 front-month futures at 23051 on the trading page's account.
        TradingReportManagerTest.send(page, "newOrder", TradingReportManagerTest.futures("B", "23051", "2"));
        // Reports a trade at 23100, 49 points above the 23051 buy; that gap is the move the gain
        // below is built from.
        Host.control(Host.BACKEND_PORT, "/control/trade", "{\"symbol\":\"FITX202701\",\"price\":\"23100\",\"volume\":\"1\"}");

        open("MAPP002000");
        // the account's whole position of the front month (FIMTX's months), no index move: 49 points x 2 x 200
        assertTrue(shows(R.id.risk_manage_acc_tv, "F018-000123456"));
        // Read through drawn() rather than screen(), so every poll redraws the chart before the
        // text is checked.
        assertTrue(Host.await(() -> "19,600".equals(((TextView) drawn().findViewById(R.id.risk_analysis_chart_data_sumgain_tv)).getText().toString()), 10000));
        assertTrue(shows(R.id.risk_analysis_profit_and_loss_tv, "19,600"));
        assertTrue(shows(R.id.risk_analysis_open_delta_tv, "2 口"));

        tap(R.id.risk_manage_market_analysis_tv);
        // the central page: index down 1%, unchanged, up 1%
        assertTrue(Host.await(() -> texts(screen()).containsAll(List.of("-1%", "0%", "1%", "19,600")), 10000));

        tap(R.id.risk_manage_unrealized_pl_tv);
        // 1,000,000 - fees 2 x 60 - tax 184, and the futures' 19,600 on top
        assertTrue(Host.await(() -> texts(screen()).containsAll(List.of("999,696", "1,019,296")), 10000));
    }

    @Test
    public void dealSummaryListsTodaysDealsPerMarketAndResetsTheBadge() throws Exception {
        page = TradingReportManagerTest.trading();
        // Registers a receiver for actions the app pushes to the page; every later push is stored
        // under this callback id, which the badge and reset checks read.
        String receiver = page.send("WLBridge", "addActionReceiver", "[]");
        TradingReportManagerTest.send(page, "newOrder", TradingReportManagerTest.futures("B", "23051", "2"));
        // One out-board buy of 1 at 71.26 next to the 2-lot futures order gives the two deals
        // behind the badge count of 2 and the two summary rows.
        TradeQueryManagerTest.outBoard(OrderForm.OrderSide.BUY, "71.26", 1);
        // the badge counts the new deals
        assertTrue(Host.await(() -> page.results(receiver).stream().anyMatch(m -> m.contains("\"count\":\"2\"")), 15000));

        open("DealReportSummary");
        assertTrue(Host.await(() -> list(R.id.deal_report_summary_recyclerview).getChildCount() == 2, 10000));
        // Opening the summary pushes ResetDealReportCount to the receiver, and the shared reports'
        // deal count drops back to 0.
        assertTrue(page.results(receiver).stream().anyMatch(m -> m.contains("ResetDealReportCount")));
        assertEquals(0, TradingReportManagerTest.reports().countDeals());
        // The first row is the out-board deal, whose text carries its volume and price.
        List<String> outBoard = texts(list(R.id.deal_report_summary_recyclerview).getChildAt(0));
        assertTrue(outBoard.toString(), outBoard.contains("成交1口 成交價 71.26"));

        tap(R.id.deal_report_summary_futures_tab_tv);
        RecyclerView futures = list(R.id.deal_report_summary_recyclerview);
        // After the futures tab only one item is left: the futures deal of 2 at 23051.
        assertEquals(1, futures.getAdapter().getItemCount());
        assertTrue(Host.await(() -> texts(futures).contains("成交2口 成交價 23051"), 5000));
    }

    @Test
    public void outBoardReportCancelsAWorkingOrderFromItsRowListsThePositionsAndMarginShowsTheMoney() throws Exception {
        page = TradingReportManagerTest.trading();
        // Two out-board buys, 3 at 71.26 and then 1 at 71.20, so the newest order holds 71.20.
        TradeQueryManagerTest.outBoard(OrderForm.OrderSide.BUY, "71.26", 3);
        TradeQueryManagerTest.outBoard(OrderForm.OrderSide.BUY, "71.20", 1);

        open("QueryOrderReportOutBoard");
        // every order of the day, newest first
        assertTrue(Host.await(() -> list(R.id.query_order_report_out_board_info_recycler_view).getChildCount() == 2, 10000));
        // Newest first, so the top row is the 71.20 order, whose price text reads "71.2".
        assertTrue(texts(list(R.id.query_order_report_out_board_info_recycler_view).getChildAt(0)).contains("71.2"));

        tap(R.id.query_order_report_out_board_working_order_tab_tv);
        assertTrue(Host.await(() -> list(R.id.query_order_report_out_board_info_recycler_view).getChildCount() == 1, 10000));
        // Each row of the list is itself a RecyclerView, and tapping its first child opens the
        // order's popup.
        RecyclerView row = (RecyclerView) list(R.id.query_order_report_out_board_info_recycler_view).getChildAt(0);
        row.getChildAt(0).performClick();
        Host.idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.popup_out_board_futures_amend_confirm_cancel_order_btn).performClick();
        // the cancel is answered, the report asks again and the order is no longer working
        assertTrue(Host.await(() -> list(R.id.query_order_report_out_board_info_recycler_view).getChildCount() == 0, 10000));
        // A null body makes control() a GET; the backend's order list for the out-board account
        // must hold the 取消 status.
        String orders = Host.control(Host.BACKEND_PORT, "/control/orders?account=" + TradeQueryManagerTest.OUT_BOARD, null);
        assertTrue(orders, orders.contains("\"status\":\"取消\""));

        // the open-interest tab opens the positions: the 3 filled contracts, bought
        tap(R.id.query_order_report_out_board_open_interest_tab_tv);
        // The null check covers the time before the positions screen is in the window.
        assertTrue(Host.await(() -> list(R.id.inventory_out_board_recycler_view) != null
                && list(R.id.inventory_out_board_recycler_view).getChildCount() == 1, 10000));
        List<String> position = texts(list(R.id.inventory_out_board_recycler_view).getChildAt(0));
        assertTrue(position.toString(), position.contains("3口") && position.stream().anyMatch(text -> text.endsWith(" (B)")));

        open("OutBoardUserProfits");
        // 50,000 less the fees of the 3 filled contracts; maintenance 3 x 6,000
        List<String> money = List.of("USD", "277.68%", "49,982.00");
        // The message is built once, before waiting, so a failure shows the texts from the start
        // of the wait and not from its end.
        assertTrue(texts(screen()).toString(), Host.await(() -> texts(screen()).containsAll(money), 10000));
    }
}
