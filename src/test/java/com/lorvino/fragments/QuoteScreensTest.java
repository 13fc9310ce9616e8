/*
 * Robolectric tests that open the app's quote screens the way the page does, then check the
 * screens against the test backend's book. Each test calls open() first, which sets the shared
 * portal activity that shows(), tap() and ladder() read. The tests then change the book through
 * Host.control, wait for the screen to follow, and tap to open order popups. Confirmed orders are
 * checked three ways: against the backend's log of signed text, its order list, and the reply
 * dialog. Host.stop runs after every test, so each test starts from a fresh host.
 */
package com.lorvino.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvino.core.order.TradingReportManagerTest;
import com.lorvino.host.Host;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.MPortal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The quote screens the page opens (ViewManagerPlugin changeMainView), filled from the stand-in's
 * books over MQTT, following a book change, and their order popups placing signed orders at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuoteScreensTest {
    /**
     * The activity that open() fetches; shows(), tap() and ladder() search its window, so they are
     * only usable after open() has run.
     */
    private MPortal portal;

    @After
    public void tearDown() throws Exception {
        // Stops the host after each test, so the next test's open() logs in and connects from
        // scratch.
        Host.stop();
    }

    /** Starts the app, logs the user (holding a certificate) in and connects as the page does, and opens the view the page names. */
    private void open(String viewId, String params) throws Exception {
        // Runs the shared login-and-connect flow and returns the page handle used to send plugin
        // calls.
        Host.Page page = TradingReportManagerTest.trading();
        portal = (MPortal) BaseApplication.getInstance().getCurrentActivity();
        // The inner object is passed through JSONObject.quote, so the plugin gets one JSON string
        // argument that itself holds JSON. The params text goes in raw and must already be a valid
        // JSON array, for example "[]".
        page.send("ViewManagerPlugin", "changeMainView", "[" + JSONObject.quote("{\"viewId\":\"" + viewId + "\",\"param\":" + params + "}") + "]");
        // Polls the activity manager for up to 5000 ms; on timeout the failure message is the view
        // id.
        assertTrue(viewId, Host.await(() -> BaseApplication.getInstance().getActivityManager().isShowing(viewId), 5000));
    }

    /** The account's newest order at the stand-in. */
    private static JsonObject order(String account) throws Exception {
        // Only element 0 of the "orders" array is read, so an account with no orders would make
        // get(0) throw.
        return JsonParser.parseString(Host.control(Host.BACKEND_PORT, "/control/orders?account=" + account, null)).getAsJsonObject()
                .getAsJsonArray("orders").get(0).getAsJsonObject();
    }

    /** The text the stand-in last verified as the user's signed order (its log's "signed by" line). */
    private static String signed() throws Exception {
        // Reads the whole log file, which is relative to the working directory, and splits it into
        // lines.
        String[] log = new String(Files.readAllBytes(Paths.get("target/backend.log")), StandardCharsets.UTF_8).split("\n");
        // Scans from the last line backwards, so the most recent signed order is the one found.
        for (int i = log.length - 1; ; i--) {
            if (log[i].contains("] signed by ")) {
                // Returns everything after the first ": " on the matching line.
                return log[i].substring(log[i].indexOf(": ") + 2);
            }
        }
    }

    /** The order reply dialog's message, waited for (the screen's Event_InsertOrder). */
    private static String reply() throws InterruptedException {
        // Waits up to 10000 ms for the latest dialog to be showing with this exact title, so an
        // earlier popup still on top does not count.
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog().isShowing()
                && "下單回報".equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_title)), 10000));
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_msg);
    }

    /**
     * Fetches the backend's current quote for one symbol; the tests compare screen text with its
     * fields, such as buyVol1 and sellPrice1.
     */
    private static JsonObject quote(String symbol) throws Exception {
        return JsonParser.parseString(Host.control(Host.BACKEND_PORT, "/control/quote?symbol=" + symbol, null)).getAsJsonObject();
    }

    /**
     * Builds the JSON body by string concatenation with no escaping, so arguments must not contain
     * quotes. Side is "B" or "S", as the tests use it.
     */
    private static void book(String symbol, String side, String price, String volume) throws Exception {
        Host.control(Host.BACKEND_PORT, "/control/book", "{\"symbol\":\"" + symbol + "\",\"side\":\"" + side + "\",\"price\":\"" + price
                + "\",\"volume\":\"" + volume + "\"}");
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Returns null when the id is not under root; callers compare with value.equals, so a
        // missing view simply never matches.
        return view == null ? null : view.getText().toString();
    }

    private boolean shows(int id, String value) throws InterruptedException {
        // Polls the portal window for up to 10000 ms until the view shows exactly this value.
        return Host.await(() -> value.equals(text(portal.getWindow().getDecorView(), id)), 10000);
    }

    /** The user's tap on a screen view; returns the popup it opened. */
    private View tap(int id) {
        portal.findViewById(id).performClick();
        // Lets queued main-looper work run, so the dialog opened by the click is showing before it
        // is read.
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private static ListView list(View view) {
        // Searches depth first and visits children before the view itself, so the first ListView
        // found in layout order is returned. It returns null if there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof ListView ? (ListView) view : null;
    }

    /** The ladder rows on screen: price -> buy volume | sell volume. */
    private Map<String, String> ladder() {
        RecyclerView list = portal.findViewById(R.id.lightning_recycler_view);
        Map<String, String> rows = new LinkedHashMap<>();
        // Only rows currently attached as RecyclerView children are read, which means the visible
        // part of the ladder, not every price.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // An empty side gives an empty string, so a row with no volume on either side reads
            // "|". LinkedHashMap keeps the on-screen row order.
            rows.put(text(row, R.id.lightning_row_price_tv), text(row, R.id.lightning_row_buy_vol_tv) + "|" + text(row, R.id.lightning_row_sell_vol_tv));
        }
        return rows;
    }

    @Test
    public void stockDetailShowsTheQuoteFollowsTheBookAndOpensTheOrderPopup() throws Exception {
        // Opens the stock detail for 2330, passed as a key/value parameter array.
        open("MAPP001065", "[{\"key\":\"QuoteDetailKeySymbolProdId\",\"value\":\"2330\"}]");
        JsonObject quote = quote("2330");
        assertTrue(shows(R.id.order_book_buy_vol1_tv, quote.get("buyVol1").getAsString()));
        assertTrue(shows(R.id.quote_stock_ed_symbol_name, "(2330) " + quote.get("prodName").getAsString()));
        // Each pair holds a view id and the quote key the view should show; the key is also the
        // assertion message.
        for (Object[] field : new Object[][] {{R.id.quote_stock_tv_deal_price, "dealPrice"}, {R.id.order_book_buy_price1_tv, "buyPrice1"},
                {R.id.order_book_sell_price2_tv, "sellPrice2"}, {R.id.order_book_sell_vol3_tv, "sellVol3"}, {R.id.quote_stock_tv_high_limit, "highLimit"}}) {
            assertEquals((String) field[1], quote.get((String) field[1]).getAsString(), text(portal.getWindow().getDecorView(), (Integer) field[0]));
        }

        // Adds to the buy side of 2330; the best-bid volume on screen is expected to become 77.
        book("2330", "B", "1045", "77");
        assertTrue(shows(R.id.order_book_buy_vol1_tv, "77"));

        // Buy is priced at the best ask, for the quantity on the screen.
        View popup = tap(R.id.quote_stock_ll_buy_container);
        assertEquals("2330", text(popup, R.id.order_stock_symbol_code_tv));
        assertEquals("[" + quote.get("prodName").getAsString() + "]", text(popup, R.id.order_stock_symbol_name_tv));
        // The buy popup's price is the quote's sellPrice1, checked against the quote read before
        // the book change.
        assertEquals(quote.get("sellPrice1").getAsString(), text(popup, R.id.order_stock_price_tv));
        assertEquals("1", text(popup, R.id.order_stock_quantity_tv));

        // Confirmed, the signed order fills at the stand-in; the screen shows its reply.
        popup.findViewById(R.id.order_stock_ok_order_btn).performClick();
        String reply = reply();
        // Checks the exact field run the backend verified, from branch and customer through price
        // and quantity; the order price must equal sellPrice1.
        assertTrue(signed(), signed().contains(",branch_id=592A,cust_id=0123456,stock_no=2330,buysell=B,apcode=1,trade=0,bs_flag=R,price_flag=0,od_price="
                + quote.get("sellPrice1").getAsString() + ",od_qty=1,"));
        // The account string joins branch_id 592A and cust_id 0123456 as they appear in the signed
        // text.
        JsonObject order = order("592A0123456");
        assertEquals("網路流水序號：" + order.get("orderId").getAsString() + "\n委託說明：委託成功", reply);
        assertEquals("完全成交", order.get("status").getAsString());
    }

    @Test
    public void futuresDetailShowsTheFrontMonthFollowsTheBookAndOpensTheOrderDialog() throws Exception {
        open("MAPP001070", "[{\"key\":\"QuoteDetailKeySymbolProdId\",\"value\":\"FITX\"}]");
        // Opening FITX is expected to show the 202701 month, so the quote is read under the symbol
        // plus month.
        JsonObject quote = quote("FITX202701");
        assertTrue(shows(R.id.quote_futures_tv_month, "202701"));
        assertTrue(shows(R.id.order_book_sell_vol1_tv, quote.get("sellVol1").getAsString()));
        assertEquals(quote.get("dealPrice").getAsString(), text(portal.getWindow().getDecorView(), R.id.quote_futures_tv_deal_price));
        assertEquals(quote.get("buyPrice2").getAsString(), text(portal.getWindow().getDecorView(), R.id.order_book_buy_price2_tv));

        book("FITX202701", "S", "23051", "33");
        assertTrue(shows(R.id.order_book_sell_vol1_tv, "33"));

        // Sell is priced at the best bid, on the first futures account.
        View dialog = tap(R.id.quote_futures_ll_sell_container);
        assertEquals("FITX 202701", text(dialog, R.id.order_futures_symbol_code_tv));
        // The sell dialog takes buyPrice1, the best bid, as its price.
        assertEquals(quote.get("buyPrice1").getAsString(), text(dialog, R.id.order_futures_price_tv));
        assertEquals("1", text(dialog, R.id.order_futures_quantity_tv));
        assertEquals("0123456", text(dialog, R.id.order_futures_account_tv));
        assertEquals("ROD", text(dialog, R.id.order_futures_order_role_tv));

        // Confirmed, the signed order fills at the stand-in; the screen shows its reply, the fill reaches the deals.
        dialog.findViewById(R.id.order_futures_ok_order_btn).performClick();
        String reply = reply();
        // Futures signed text carries the product and month as separate fields, with an empty
        // strike_price and callput=F.
        assertTrue(signed(), signed().contains(",cust_id=0123456,ftr_id=FITX,ftr_mth=202701,strike_price=,callput=F,buysell=S,"));
        assertTrue(signed(), signed().contains(",od_price=" + quote.get("buyPrice1").getAsString() + ",od_qty=1,od_flag=0,bs_flag=R,"));
        assertTrue(reply, reply.startsWith("網路流水序號：" + order(TradingReportManagerTest.FUTURES).get("orderId").getAsString() + "\n"));
        // The fill must also reach the trading reports: exactly one deal within 10000 ms.
        assertTrue(Host.await(() -> TradingReportManagerTest.reports().countDeals() == 1, 10000));
    }

    @Test
    public void orderBookViewerPadsTheBookWithTicksFollowsItAndListsAllPrices() throws Exception {
        // The ladder screen opens with no parameters and quotes FIMTX202701.
        open("LightningFuturesNew", "[]");
        JsonObject quote = quote("FIMTX202701");
        assertTrue(shows(R.id.order_book_sell_all_vol_tv, quote.get("sellVol1").getAsString()));
        assertTrue(Host.await(() -> ladder().containsKey(quote.get("buyPrice1").getAsString()), 5000));
        // Around the two quoted levels the rows go on tick by tick (1 point for FIMTX).
        Map<String, String> rows = ladder();
        // With the quote's levels at 23051 ask and 23049 bid, those rows hold the volumes. The
        // neighbours 23052 and 23048 are padding rows with no volume.
        assertEquals("|" + quote.get("sellVol1").getAsString(), rows.get("23051"));
        assertEquals(quote.get("buyVol1").getAsString() + "|", rows.get("23049"));
        assertEquals("|", rows.get("23052"));
        assertEquals("|", rows.get("23048"));

        book("FIMTX202701", "S", "23053", "9");
        // The total sell volume rises by exactly 9: for example, a sellVol1 of 5 gives "14". This
        // holds because the test expects sellVol1 to be the only sell level before the change.
        assertTrue(shows(R.id.order_book_sell_all_vol_tv, String.valueOf(Long.parseLong(quote.get("sellVol1").getAsString()) + 9)));
        assertTrue(Host.await(() -> "|9".equals(ladder().get("23053")), 5000));

        // All prices: every tick between the limits, the unquoted 23050 too.
        portal.findViewById(R.id.all_price_button).performClick();
        // After the all-prices switch, 23050, which no quote names, gets its own row, and the
        // earlier 23053 entry keeps its volume.
        assertTrue(Host.await(() -> "|".equals(ladder().get("23050")) && "|9".equals(ladder().get("23053")), 5000));
    }

    @Test
    public void stockSearchSwitchesTheScreenToTheFoundSymbol() throws Exception {
        open("MAPP001065", "[]");
        EditText search = portal.findViewById(R.id.quote_stock_ed_symbol_name);
        search.requestFocus();
        search.setText("2330");
        // The search is triggered by the IME search action rather than a button, after focus and
        // text are set.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        JsonObject quote = quote("2330");
        assertTrue(shows(R.id.quote_stock_ed_symbol_name, "(2330) " + quote.get("prodName").getAsString()));
        assertTrue(shows(R.id.order_book_sell_vol1_tv, quote.get("sellVol1").getAsString()));
    }

    @Test
    public void futuresProductAndMonthPickersSwitchTheQuotedContract() throws Exception {
        open("MAPP001070", "[]");
        assertTrue(shows(R.id.quote_futures_tv_month, "202701"));
        // The product switch is checked only through the sell volume matching the FIMTX202701
        // quote.
        portal.findViewById(R.id.quote_futures_fimtx_tv).performClick();
        assertTrue(shows(R.id.order_book_sell_vol1_tv, quote("FIMTX202701").get("sellVol1").getAsString()));

        portal.findViewById(R.id.quote_futures_fitx_tv).performClick();
        assertTrue(shows(R.id.order_book_buy_vol1_tv, quote("FITX202701").get("buyVol1").getAsString()));
        // tap() returns the month picker popup, and list() finds its ListView, which holds two
        // months.
        ListView months = list(tap(R.id.quote_futures_rl_month));
        assertEquals(2, months.getCount());
        // Picks position 1, the second month, which should switch the screen to 202702 and its own
        // book.
        months.performItemClick(months.getChildAt(1), 1, 1);
        JsonObject next = quote("FITX202702");
        assertTrue(shows(R.id.quote_futures_tv_month, "202702"));
        assertTrue(shows(R.id.order_book_sell_price1_tv, next.get("sellPrice1").getAsString()));
        assertTrue(shows(R.id.order_book_sell_vol1_tv, next.get("sellVol1").getAsString()));
    }
}
