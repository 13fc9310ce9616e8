package com.lorvino.fragments;

import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.ID;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.finished;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.startCAOperation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.MasterApplication;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvino.host.Host;
import com.lorvino.local.R;
import com.lorvino.login.LoginManagerTest;
import com.lorvino.mportal.BaseApplication;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the start: the page opens the option T-quote and the three lightning ladders by view id, the stand-in's
 * quotes show in their cells and rows and follow a change of its books, and a tap opens the order with the right
 * symbol and price. What the app sends to the trading HTTP port is recorded on its way to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LadderScreensTest {
    /** The stand-in's HTTP side while the recorder holds BACKEND_PORT. */
    static final int STANDIN_HTTP = Host.BACKEND_PORT + 1;
    static final String FUTURES = "F018000123456";

    private final List<String> sent = new CopyOnWriteArrayList<>();
    private HttpServer recorder;

    @After
    public void tearDown() throws Exception {
        if (recorder != null) {
            recorder.stop(0);
        }
        Host.stop();
    }

    /** The app started, logged in with a futures and an out-board account, a certificate to sign with, MQTT up. */
    private Host.Page started() throws Exception {
        recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", Host.BACKEND_PORT), 0);
        recorder.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            sent.add(exchange.getRequestURI().getPath() + " " + new String(body, StandardCharsets.UTF_8));
            HttpURLConnection on = (HttpURLConnection) new URL("http://127.0.0.1:" + STANDIN_HTTP + exchange.getRequestURI()).openConnection();
            on.setRequestMethod(exchange.getRequestMethod());
            on.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            if (body.length > 0) {
                on.setDoOutput(true);
                on.getOutputStream().write(body);
            }
            InputStream in = on.getResponseCode() < 400 ? on.getInputStream() : on.getErrorStream();
            byte[] reply = in == null ? new byte[0] : in.readAllBytes();
            exchange.sendResponseHeaders(on.getResponseCode(), reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        recorder.start();
        Host.startBackend(STANDIN_HTTP);
        Host.startTwca();
        MasterApplication app = Host.start();
        Host.Page page = new Host.Page(Host.portal());
        // the page logs in and hands the session over, touch-price orders allowed on the futures account
        JSONObject body = LoginManagerTest.payload(LoginManagerTest.login(page, ID, "pass1234")).getJSONObject("serviceResponse").getJSONObject("body");
        LoginManagerTest.init(page, ID, body.put("actnoConds", new JSONObject().put(FUTURES, "Y")));
        startCAOperation(page, false);
        Host.tapDialog("申請憑證");
        Host.tapDialog("確定");
        finished();
        page.exec("MQPlugin", "CONNECT", "[]", 5000);
        assertTrue("connected", Host.await(() -> app.getSyncManager().isConnected(), 10000));
        return page;
    }

    private static void open(Host.Page page, String viewId, String... keyValues) throws Exception {
        JSONArray params = new JSONArray();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(new org.json.JSONObject().put("key", keyValues[i]).put("value", keyValues[i + 1]));
        }
        page.exec("ViewManagerPlugin", "changeMainView",
                new JSONArray().put(new org.json.JSONObject().put("viewId", viewId).put("param", params).toString()).toString(), 500);
    }

    private static <T extends View> T screen(int id) {
        return BaseApplication.getInstance().getCurrentActivity().findViewById(id);
    }

    private static void control(String path, String json) throws Exception {
        Host.control(STANDIN_HTTP, path, json);
    }

    private static boolean shows(Supplier<CharSequence> text, String expected) throws InterruptedException {
        return Host.await(() -> {
            CharSequence now = text.get();
            return now != null && expected.contentEquals(now);
        }, 10000);
    }

    /** The cell of a T-quote side: row (strike) and column (field) of its nested lists, or null while not laid out. */
    private static TextView cell(RecyclerView side, int row, int column) {
        RecyclerView.ViewHolder strike = side.findViewHolderForAdapterPosition(row);
        RecyclerView.ViewHolder field = strike == null ? null : ((RecyclerView) strike.itemView).findViewHolderForAdapterPosition(column);
        return field == null ? null : (TextView) ((ViewGroup) field.itemView).getChildAt(0);
    }

    private static int x(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[0];
    }

    private static String text(TextView view) {
        return view == null ? null : view.getText().toString();
    }

    /** The view of the latest dialog whose text starts with the prefix. */
    private static TextView dialogText(String prefix) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), prefix);
    }

    private static TextView find(View view, String prefix) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first clickable view in the tree. */
    private static View clickable(View view) {
        if (view.isClickable()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A view of the ladder row showing that price, or null while the row is not laid out (anew). */
    private static TextView ladder(RecyclerView ladder, String price, int id) {
        for (int i = 0; i < ladder.getChildCount(); i++) {
            View row = ladder.getChildAt(i);
            TextView label = row.findViewById(R.id.lightning_row_price_tv);
            if (label != null && price.contentEquals(label.getText())
                    && ladder.getChildViewHolder(row).getAdapterPosition() != RecyclerView.NO_POSITION) {
                return row.findViewById(id);
            }
        }
        return null;
    }

    /** Taps the first-run tip away (an order's answer may show its dialog over it meanwhile). */
    private static void tipSeen(String tip) throws InterruptedException {
        Dialog[] shown = new Dialog[1];
        assertTrue(tip, Host.await(() -> (shown[0] = ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && find(dialog.getWindow().getDecorView(), tip) != null).findFirst().orElse(null)) != null, 15000));
        // a tap anywhere lands on the window's frame around the tip
        ((View) shown[0].findViewById(R.id.popup_tip_root).getParent()).performClick();
        assertTrue(Host.await(() -> !shown[0].isShowing(), 5000));
    }

    /** A field of the first form-encoded request to that path. */
    private String field(String path, String name) throws Exception {
        assertTrue(path + " sent", Host.await(() -> sent.stream().anyMatch(s -> s.startsWith(path + " ")), 10000));
        String request = sent.stream().filter(s -> s.startsWith(path + " ")).findFirst().get();
        for (String pair : request.substring(path.length() + 1).split("&")) {
            if (pair.startsWith(name + "=")) {
                return java.net.URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    /** The text the app signed for the latest request to that path: its b64data, decoded. */
    private String signed(String path) throws InterruptedException {
        assertTrue(path + " sent", Host.await(() -> sent.stream().anyMatch(s -> s.startsWith(path + " ")), 10000));
        String request = sent.stream().filter(s -> s.startsWith(path + " ")).reduce((first, last) -> last).get();
        JsonObject body = JsonParser.parseString(request.substring(path.length() + 1)).getAsJsonObject().getAsJsonObject("body");
        return new String(Base64.decode(body.get("b64data").getAsString(), Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void optionChainShowsQuotesAndOrdersFromACell() throws Exception {
        Host.Page page = started();
        open(page, "BilateralOption");
        RecyclerView calls = screen(R.id.quote_bilateral_call_recycler_view);
        RecyclerView puts = screen(R.id.quote_bilateral_put_recycler_view);
        // strikes 22900..23100; the first column is the deal price, the nearby futures month heads the chain
        assertTrue(shows(() -> text(cell(calls, 0, 0)), "420"));
        assertEquals("290", text(cell(puts, 1, 0)));
        assertTrue(shows(() -> ((TextView) screen(R.id.quote_nearby_month_tv_price)).getText(), "23050"));
        // the call side's deal price title stands over its cells
        RecyclerView.ViewHolder dealTitle = ((RecyclerView) screen(R.id.quote_bilateral_call_title_recycler_view)).findViewHolderForAdapterPosition(0);
        assertNotNull(dealTitle);
        assertEquals(x(dealTitle.itemView), x((View) cell(calls, 0, 0).getParent()));

        control("/control/trade", "{\"symbol\":\"TXO23000C202701\",\"price\":\"362\",\"volume\":\"1\"}");
        assertTrue(shows(() -> text(cell(calls, 1, 0)), "362"));

        // a tap on the cell offers buy and sell at its price; buy opens the confirm for that option
        ((View) cell(calls, 1, 0).getParent()).performClick();
        Host.idle();
        TextView buy = dialogText("買進");
        assertNotNull(buy);
        assertTrue(buy.getText().toString(), buy.getText().toString().endsWith("362"));
        buy.performClick();
        Host.idle();
        assertEquals("TXO 202701 23000C", text(dialogText("TXO")));
        dialogText("確認下單").performClick();
        String order = signed("/FutOrd/FUN401");
        assertTrue(order, order.contains("ftr_id=TXO,ftr_mth=202701,strike_price=23000,callput=C,buysell=B,"));
        assertTrue(order, order.contains(",od_price=362,od_qty=1,"));

        // a tap on the strike offers its lightning ladders: the call's opens the option ladder at that strike
        ((RecyclerView) screen(R.id.quote_bilateral_price_recycler_view)).findViewHolderForAdapterPosition(1).itemView.performClick();
        dialogText("閃電下單 買權").performClick();
        tipSeen("請先解鎖再下單");
        assertTrue(shows(() -> ((TextView) screen(R.id.quote_lightning_option_symbol_price_tv)).getText(), "23000"));
        assertTrue(shows(() -> text(ladder(screen(R.id.quote_lightning_option_recycler_view), "359", R.id.lightning_row_buy_vol_tv)), "12"));
    }

    @Test
    public void columnSettingsChangeTheChainsColumns() throws Exception {
        Host.Page page = started();
        open(page, "BilateralOption");
        RecyclerView titles = screen(R.id.quote_bilateral_put_title_recycler_view);
        assertTrue(shows(() -> text(cell(screen(R.id.quote_bilateral_put_recycler_view), 1, 0)), "290"));
        assertEquals("漲跌", text((TextView) ((ViewGroup) titles.findViewHolderForAdapterPosition(1).itemView).getChildAt(0)));

        screen(R.id.title_bar_setting_mlimg).performClick();
        screen(R.id.quote_bilateral_column_setting_rl).performClick();
        Host.idle();
        RecyclerView fields = screen(R.id.quote_bilateral_column_setting_symbol_field_recycler_view);
        View upDown = null;
        for (int i = 0; upDown == null && i < fields.getChildCount(); i++) {
            if (find(fields.getChildAt(i), "漲跌") != null) {
                upDown = fields.getChildAt(i);
            }
        }
        clickable(upDown).performClick();
        // the preview rows drop the column first, the lists a moment later
        RecyclerView preview = screen(R.id.quote_bilateral_column_setting_put_title_recycler_view);
        assertTrue(Host.await(() -> find(preview.findViewHolderForAdapterPosition(2).itemView, "漲跌幅") != null, 5000));
        screen(R.id.title_bar_back_mlimg).performClick();
        Host.idle();
        // back on the chain, the up/down margin follows the deal price
        RecyclerView back = screen(R.id.quote_bilateral_put_title_recycler_view);
        assertTrue(Host.await(() -> back.findViewHolderForAdapterPosition(1) != null, 5000));
        assertEquals("漲跌幅", text((TextView) ((ViewGroup) back.findViewHolderForAdapterPosition(1).itemView).getChildAt(0)));
    }

    @Test
    public void futuresLadderShowsTheBookAndOrdersFromARow() throws Exception {
        Host.Page page = started();
        open(page, "LightningFutures");
        tipSeen("請先解鎖再下單");
        RecyclerView rows = screen(R.id.quote_lightning_futures_recycler_view);
        // FITX nearby month around its last price 23050: bids below, asks above
        assertTrue(shows(() -> text(ladder(rows, "23049", R.id.lightning_row_buy_vol_tv)), "12"));
        assertEquals("10", text(ladder(rows, "23051", R.id.lightning_row_sell_vol_tv)));
        control("/control/book", "{\"symbol\":\"FITX202701\",\"side\":\"B\",\"price\":\"23048\",\"volume\":\"33\"}");
        assertTrue(shows(() -> text(ladder(rows, "23048", R.id.lightning_row_buy_vol_tv)), "33"));

        screen(R.id.title_bar_setting_mlimg).performClick();
        assertNotNull(dialogText("閃電下單設定"));
        dialogText("關閉").performClick();
        Host.idle();

        screen(R.id.quote_lightning_futures_lock_img).performClick();
        ladder(rows, "23049", R.id.lightning_row_buy_vol_tv).performClick();
        assertEquals("23049", text(dialogText("23049")));
        dialogText("確認下單").performClick();
        String order = signed("/FutOrd/FUN401");
        assertTrue(order, order.contains("ftr_id=FITX,ftr_mth=202701,strike_price=,callput=F,buysell=B,"));
        assertTrue(order, order.contains(",od_price=23049,od_qty=1,"));

        // it rests at the bid: its row shows it working, a tap there cancels it
        assertTrue(shows(() -> text(ladder(rows, "23049", R.id.lightning_row_buy_work_quantity_tv)), "1"));
        ladder(rows, "23049", R.id.lightning_row_buy_work_quantity_tv).performClick();
        assertTrue(Host.await(() -> dialogText("確定要刪除價格 23049 的") != null, 5000));
        Host.tapDialog("確定刪單");
        assertTrue(signed("/FutOrd/FUN402"), signed("/FutOrd/FUN402").contains(",od_qty=1,act=0"));
        assertTrue(shows(() -> text(ladder(rows, "23049", R.id.lightning_row_buy_work_quantity_tv)), ""));

        // a buy at the ask fills
        ladder(rows, "23051", R.id.lightning_row_buy_vol_tv).performClick();
        dialogText("確認下單").performClick();
        // open interest shows the position (DP080); its close confirms a sell of it
        assertTrue(shows(() -> text(ladder(rows, "23051", R.id.lightning_row_sell_vol_tv)), "9"));
        screen(R.id.quote_lightning_futures_open_interest_tv).performClick();
        assertTrue(shows(() -> text(dialogText("1口")), "1口 (B)"));
        dialogText("平倉").performClick();
        assertTrue(Host.await(() -> dialogText("平倉確認") != null, 5000));
        dialogText("確認下單").performClick();
        assertTrue(Host.await(() -> sent.stream().filter(s -> s.startsWith("/FutOrd/FUN401 ")).count() == 3, 10000));
        order = signed("/FutOrd/FUN401");
        assertTrue(order, order.contains(",buysell=S,") && order.contains(",od_qty=1,") && order.contains(",open_code=C,"));
    }

    @Test
    public void openInterestCloseTappedTwiceConfirmsOneClose() throws Exception {
        Host.Page page = started();
        open(page, "LightningFutures");
        tipSeen("請先解鎖再下單");
        RecyclerView rows = screen(R.id.quote_lightning_futures_recycler_view);
        assertTrue(shows(() -> text(ladder(rows, "23051", R.id.lightning_row_sell_vol_tv)), "10"));
        screen(R.id.quote_lightning_futures_lock_img).performClick();
        ladder(rows, "23051", R.id.lightning_row_buy_vol_tv).performClick();
        dialogText("確認下單").performClick();
        assertTrue(shows(() -> text(ladder(rows, "23051", R.id.lightning_row_sell_vol_tv)), "9"));
        screen(R.id.quote_lightning_futures_open_interest_tv).performClick();
        assertTrue(shows(() -> text(dialogText("1口")), "1口 (B)"));
        // a quick double tap on the close, before the popup goes 200 ms later, confirms one close only
        TextView close = dialogText("平倉");
        tap(close);
        tap(close);
        Supplier<Long> confirms = () -> ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog.isShowing() && find(dialog.getWindow().getDecorView(), "平倉確認") != null).count();
        assertTrue(Host.await(() -> confirms.get() > 0, 5000));
        assertEquals(1L, (long) confirms.get());
    }

    /** A finger's tap on the view: down and up, as the touch screen delivers them. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idle();
    }

    @Test
    public void optionLadderShowsTheBookAndPlacesATouchOrder() throws Exception {
        Host.Page page = started();
        open(page, "LightningOption", "LightningOptionKeySymbolProdId", "TXO", "LightningOptionKeySymbolMonth", "202701",
                "LightningOptionKeySymbolCP", "C", "LightningOptionKeySymbolStrikePrice", "23000");
        tipSeen("請先解鎖再下單");
        RecyclerView rows = screen(R.id.quote_lightning_option_recycler_view);
        assertTrue(shows(() -> text(ladder(rows, "359", R.id.lightning_row_buy_vol_tv)), "12"));
        assertEquals("9", text(ladder(rows, "361", R.id.lightning_row_sell_vol_tv)));
        control("/control/book", "{\"symbol\":\"TXO23000C202701\",\"side\":\"S\",\"price\":\"362\",\"volume\":\"5\"}");
        assertTrue(shows(() -> text(ladder(rows, "362", R.id.lightning_row_sell_vol_tv)), "5"));

        // touch-price mode: the account may place them and TXO takes them, so the lock opens
        screen(R.id.quote_lightning_option_lightning_mode_cl).performClick();
        screen(R.id.quote_lightning_option_lock_img).performClick();
        assertTrue(screen(R.id.quote_lightning_option_lock_img).isSelected());
        assertTrue(Host.await(() -> ladder(rows, "361", R.id.lightning_row_sell_vol_tv) != null, 5000));
        ladder(rows, "361", R.id.lightning_row_sell_vol_tv).performClick();
        dialogText("送出").performClick();
        String path = "/MAPP001067/FUN0001.json";
        assertEquals("TXO", field(path, "prodId"));
        assertEquals("361", field(path, "touPrice"));
        String order = field(path, "orderInfo");
        assertTrue(order, order.contains("|TXO|202701|1|361|S|") && order.contains("|23000|C|"));

        // reported back (TO00), it works at its price: a tap on the row's work column cancels it
        assertTrue(shows(() -> text(ladder(rows, "361", R.id.lightning_row_sell_work_quantity_tv)), "1"));
        ladder(rows, "361", R.id.lightning_row_sell_work_quantity_tv).performClick();
        assertTrue(Host.await(() -> dialogText("確定要刪除價格 361 的") != null, 5000));
        Host.tapDialog("確定刪單");
        assertEquals("000001", field("/MAPP001067/FUN0003.json", "key"));
        assertTrue(shows(() -> text(ladder(rows, "361", R.id.lightning_row_sell_work_quantity_tv)), ""));

        // back in order mode (locked anew) a buy at the ask fills; open interest shows the call held, its close confirms a sell
        screen(R.id.quote_lightning_option_lightning_mode_cl).performClick();
        screen(R.id.quote_lightning_option_lock_img).performClick();
        assertTrue(Host.await(() -> ladder(rows, "361", R.id.lightning_row_buy_vol_tv) != null, 5000));
        ladder(rows, "361", R.id.lightning_row_buy_vol_tv).performClick();
        dialogText("確認下單").performClick();
        assertTrue(shows(() -> text(ladder(rows, "361", R.id.lightning_row_sell_vol_tv)), "8"));
        screen(R.id.quote_lightning_option_open_interest_tv).performClick();
        assertTrue(shows(() -> text(dialogText("1口")), "1口 (B)"));
        dialogText("平倉").performClick();
        assertTrue(Host.await(() -> dialogText("平倉確認") != null, 5000));
        dialogText("確認下單").performClick();
        assertTrue(Host.await(() -> sent.stream().filter(s -> s.startsWith("/FutOrd/FUN401 ")).count() == 2, 10000));
        order = signed("/FutOrd/FUN401");
        assertTrue(order, order.contains(",strike_price=23000,callput=C,buysell=S,") && order.contains(",open_code=C,"));
    }

    @Test
    public void outBoardLadderShowsDecimalPricesAndOrdersFromARow() throws Exception {
        Host.Page page = started();
        open(page, "LightningOutBoardFutures");
        tipSeen("請先解鎖再下單");
        // the product list names CL at NYMEX; its info (DP11) gives the month and the 0.01 ticks of the ladder
        assertTrue(shows(() -> ((TextView) screen(R.id.quote_lightning_out_board_futures_symbol_month_tv)).getText(), "202702"));
        RecyclerView rows = screen(R.id.quote_lightning_out_board_futures_recycler_view);
        assertTrue(shows(() -> text(ladder(rows, "71.24", R.id.lightning_row_buy_vol_tv)), "5"));
        assertEquals("4", text(ladder(rows, "71.26", R.id.lightning_row_sell_vol_tv)));
        control("/control/book", "{\"symbol\":\"CL202702\",\"side\":\"B\",\"price\":\"71.22\",\"volume\":\"9\"}");
        assertTrue(shows(() -> text(ladder(rows, "71.22", R.id.lightning_row_buy_vol_tv)), "9"));

        screen(R.id.quote_lightning_out_board_futures_lock_img).performClick();
        ladder(rows, "71.24", R.id.lightning_row_buy_vol_tv).performClick();
        assertEquals("CL 202702", text(dialogText("CL ")));
        dialogText("確認下單").performClick();
        String order = signed("/OBFutOrd/InsertOrderOutT");
        assertTrue(order, order.startsWith("|0123456|CL|202702|1|71.24|"));
    }

    @Test
    public void outBoardStopOrderWaitsForATradeThroughItsStopAndAnotherIsDeletedWhileItWaits() throws Exception {
        Host.Page page = started();
        open(page, "LightningOutBoardFutures");
        tipSeen("請先解鎖再下單");
        RecyclerView rows = screen(R.id.quote_lightning_out_board_futures_recycler_view);
        assertTrue(shows(() -> text(ladder(rows, "71.24", R.id.lightning_row_buy_vol_tv)), "5"));
        screen(R.id.quote_lightning_out_board_futures_lightning_mode_cl).performClick();
        screen(R.id.quote_lightning_out_board_futures_lock_img).performClick();
        // buy stops at 71.25 and 71.28, each limited a tick above its stop
        for (String stop : new String[] {"71.25", "71.28"}) {
            TextView[] buy = new TextView[1];
            assertTrue(stop, Host.await(() -> (buy[0] = ladder(rows, stop, R.id.lightning_row_buy_vol_tv)) != null, 5000));
            buy[0].performClick();
            dialogText("確認下單").performClick();
            assertTrue(shows(() -> text(ladder(rows, stop, R.id.lightning_row_buy_work_quantity_tv)), "1"));
        }
        TextView waiting = screen(R.id.quote_lightning_out_board_futures_delete_buy_work_order_quantity_tv);
        assertEquals("(2)", text(waiting));

        // a trade at 71.25 triggers the first, whose limit takes the ask at 71.26
        control("/control/trade", "{\"symbol\":\"CL202702\",\"price\":\"71.25\",\"volume\":\"1\"}");
        assertTrue(shows(() -> text(waiting), "(1)"));
        String orders = Host.control(STANDIN_HTTP, "/control/orders?account=G018000123456", null);
        assertTrue(orders, orders.contains("\"dealQty\":\"1\",\"dealPrice\":\"71.26\""));

        screen(R.id.quote_lightning_out_board_futures_delete_buy_work_order_ll).performClick();
        Host.tapDialog("確定刪單");
        assertTrue(shows(() -> text(waiting), "(0)"));
        orders = Host.control(STANDIN_HTTP, "/control/orders?account=G018000123456", null);
        assertTrue(orders, orders.contains("\"stopPrice\":\"71.28\",\"stopDenominator\":\"1\",\"orderId\":\"G00002\",\"price\":\"71.29\",\"qty\":\"1\",\"filledQty\":\"0\",\"leavesQty\":\"0\",\"status\":\"取消\""));
    }
}
