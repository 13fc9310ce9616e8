/*
 * Fills touch-price order forms the way a user does and checks what reaches the backend. open()
 * sends changeMainView through the page with an account key and waits for the trigger price to
 * show. tap(String) clicks rows or buttons inside the latest dialog, tap(int) clicks views of the
 * form, and Host.type enters text. send() presses the confirm popup's send button and returns the
 * result dialog's text. stored() then waits for the condition to come back into the reports' touch
 * book for that market, and each test joins its fields into one string to compare.
 */
package com.lorvino.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.order.AccountOrderReportCache;
import com.lorvino.core.order.TouchPrice;
import com.lorvino.core.order.TradingReportManagerTest;
import com.lorvino.host.Host;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.TouchPriceData;

import java.util.Collection;
import java.util.List;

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
 * From the start: the page opens a touch-price order screen by view id, the user fills its form (product, trigger
 * price from the tick list or typed, condition, order terms) and sends it from the confirm popup; the app signs the
 * condition, the trading stand-in stores it and pushes it back into the app's touch book, and the screen shows the
 * stand-in's answer. One test per kind of screen: futures, option, MIT, OCO (two legs), shift (ticks).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchPriceScreensTest {

    @After
    public void tearDown() throws Exception {
        // Stops the app's MQTT link and the processes and broker the test started.
        Host.stop();
    }

    /** The page's changeMainView with its params, then the screen showing the symbol's price as trigger. */
    private static void open(Host.Page page, String viewId, String key, String value, int triggerId, String price) throws Exception {
        // The screen's parameters: one key/value pair naming the account the form trades for.
        JSONArray params = new JSONArray().put(new JSONObject().put("key", key).put("value", value));
        // The viewId object is built as JSON and then put as a string into the argument array.
        // exec waits up to 500 ms for a callback and its result is dropped, because shows() below
        // is the wait that matters.
        page.exec("ViewManagerPlugin", "changeMainView",
                new JSONArray().put(new JSONObject().put("viewId", viewId).put("param", params).toString()).toString(), 500);
        // The trigger field showing the symbol's price means the form has loaded its quote.
        shows(triggerId, price);
    }

    private static void shows(int id, String text) throws InterruptedException {
        // Polls for up to 15 s; contentEquals compares the CharSequence without copying it, and a
        // missing view counts as no match.
        assertTrue(text, Host.await(() -> {
            TextView view = BaseApplication.getInstance().getCurrentActivity().findViewById(id);
            return view != null && text.contentEquals(view.getText());
        }, 15000));
    }

    private static <T extends View> T screen(int id) {
        // The view type is inferred from the caller's target, so a wrong type fails with a
        // ClassCastException at the caller.
        return BaseApplication.getInstance().getCurrentActivity().findViewById(id);
    }

    /** The user's tap on a view: a picker's row (clicked as its list's item) or a popup's button by text, else by id. */
    private static void tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is searched, and only while it shows; texts on the form itself
        // are not found here.
        View view = dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), text);
        assertTrue(text, view != null);
        // Rows of an AdapterView need performItemClick with their position and id so that the
        // list's item listener runs; a plain click on the row view would not reach it.
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            // The matched text is often a label inside a clickable layout, so the click goes to
            // the first clickable ancestor.
            while (!view.isClickable()) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
        // Lets the dialog close and the form update before the next step.
        Host.idle();
    }

    private static void tap(int id) {
        screen(id).performClick();
        Host.idle();
    }

    private static View find(View view, String text) {
        // Visibility is checked on the matching view only, not on its parents, and the text must
        // match exactly.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth first, so the first match in layout order wins when two views carry the same text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String popupText(int id) {
        // Reads the confirm popup opened by the order-ok tap, before send() replaces it with the
        // result dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** The condition the stand-in stored, as it pushed it into the app's touch book. */
    private static TouchPriceData stored(SymbolCache.MarketType market) throws InterruptedException {
        // Conditions are kept per market in the handler of the FUTURES account; option conditions
        // are looked up under the same account.
        AccountOrderReportCache account = TradingReportManagerTest.reports().findAccountHandler(market, TradingReportManagerTest.FUTURES);
        // Waits for exactly one condition of that market; a second one would fail the wait, so
        // each test sends only one.
        assertTrue(Host.await(() -> account.getTouchPricesByType(market).size() == 1, 15000));
        Collection<TouchPrice> touches = account.getTouchPricesByType(market);
        return touches.iterator().next().getData();
    }

    /** Sends from the confirm popup; returns the result dialog's text and stays on the form. */
    private static String send() throws InterruptedException {
        tap("送出");
        // The result dialog appears only after the backend answers, hence the wait for its tv_msg
        // view.
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg) != null, 15000));
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString();
        // Closes the result dialog after its text has been read, leaving the form open.
        tap("繼續建立");
        return text;
    }

    @Test
    public void futuresConditionFromTheProductPickerWithALimitPrice() throws Exception {
        Host.Page page = TradingReportManagerTest.trading();
        open(page, "TouchPriceExFutures", "TouchPriceFuturesKeyAccount", TradingReportManagerTest.FUTURES,
                R.id.touch_price_futures_ex_touch_price_tv, "23050");
        // The search icon opens the product picker; a category row and then a product row are
        // picked in its dialog.
        tap(R.id.touch_price_futures_ex_search_mlimg);
        tap("指數期貨");
        // The product list fills only after the category tap, so the row is waited for before it
        // is tapped.
        assertTrue(Host.await(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "小型台指 FIMTX") != null, 10000));
        tap("小型台指 FIMTX");
        shows(R.id.touch_price_futures_ex_symbol_name_tv, "小型台指FIMTX  202701");
        tap(R.id.touch_price_futures_ex_touch_cond_rl);
        tap("<");
        // Opens the tick list, and 23045 is picked from it rather than typed.
        tap(R.id.touch_price_futures_ex_get_touch_price_tv);
        tap("23045");
        tap(R.id.touch_price_futures_ex_order_type_cl);
        // The limit order type makes the price box take the typed 23044.
        tap("限價");
        Host.type(screen(R.id.touch_price_futures_ex_order_price_ed), "23044");
        tap(R.id.touch_price_futures_ex_touch_sell_tv);
        // The ok tap opens the confirm popup, which is checked before sending.
        tap(R.id.touch_price_futures_ex_order_ok_tv);
        assertEquals("202701", popupText(R.id.popup_touch_price_symbol_code_tv));
        assertEquals("23044", popupText(R.id.popup_touch_price_price_tv));

        assertEquals("小型台指 FIMTX 202701 市場成交價 < 23045 賣出 1口 自動 價格 23044\n\n觸價單設定成功", send());
        TouchPriceData data = stored(SymbolCache.MarketType.Futures);
        // The stored fields in order, joined by single spaces; the trigger 23045, the price 23044
        // and side S match the picks above.
        assertEquals("FIMTX 202701 1 23045 S 1 2 23044 2 0 N", String.join(" ", data.prodId, data.comym, data.touCond,
                data.touPrice, data.bs, data.qry, data.ordtype, data.price, data.os, data.ordrole, data.adyTrade));
    }

    @Test
    public void optionConditionOnAPutAtAnotherStrikeWithATypedTrigger() throws Exception {
        Host.Page page = TradingReportManagerTest.trading();
        // the nearest strike to the index (23050.35) is 23100
        open(page, "TouchPriceExOption", "TouchPriceOptionKeyAccount", TradingReportManagerTest.FUTURES,
                R.id.touch_price_option_ex_touch_price_tv, "305");
        // Picking strike 23000 moves the trigger to that strike's price, 360, and the call/put
        // toggle then swaps it to the put's 290.
        tap(R.id.touch_price_option_ex_symbol_price_rl);
        tap("23000");
        shows(R.id.touch_price_option_ex_touch_price_tv, "360");
        tap(R.id.touch_price_option_ex_symbol_cp_tv);
        shows(R.id.touch_price_option_ex_touch_price_tv, "290");
        tap(R.id.touch_price_option_ex_touch_cond_rl);
        tap(">");
        // The typed 280 overrides the picked price and is what the stored condition carries.
        Host.type(screen(R.id.touch_price_option_ex_touch_price_ed), "280");
        tap(R.id.touch_price_option_ex_order_ok_tv);
        assertEquals("202701  23000  PUT", popupText(R.id.popup_touch_price_symbol_code_tv));

        // No side was tapped, so the default buy side is sent and stored as B.
        assertEquals("臺指選擇權 202701 [23000 P] 市場成交價 > 280 買進 1口 新倉 價格 範圍市價\n\n觸價單設定成功", send());
        TouchPriceData data = stored(SymbolCache.MarketType.Option);
        assertEquals("TXO 23000 P 0 280 B 3 0 2", String.join(" ", data.prodId, data.stkprice, data.cp, data.touCond,
                data.touPrice, data.bs, data.ordtype, data.os, data.ordrole));
    }

    @Test
    public void mitConditionOnTheNextMonthAnswersFromItsList() throws Exception {
        Host.Page page = TradingReportManagerTest.trading();
        open(page, "TouchPriceExFuturesMIT", "TouchPriceFuturesKeyAccount", TradingReportManagerTest.FUTURES,
                R.id.touch_price_futures_mit_ex_touch_price_tv, "23050");
        // The month picker; choosing 202702 moves the trigger to that month's price, 23080, which
        // is sent as is because none is typed.
        tap(R.id.touch_price_futures_mit_ex_symbol_month_rl);
        tap("202702");
        shows(R.id.touch_price_futures_mit_ex_touch_price_tv, "23080");
        tap(R.id.touch_price_futures_mit_ex_touch_cond_rl);
        tap(">=");
        tap(R.id.touch_price_futures_mit_ex_order_ok_tv);

        assertEquals("台指期 FITX 202702 市場成交價 >= 23080 買進 1口 自動 價格 範圍市價\n\n觸價單設定成功", send());
        TouchPriceData data = stored(SymbolCache.MarketType.Futures);
        assertEquals("202702 3 23080 B 3 0 2", String.join(" ", data.comym, data.touCond, data.touPrice, data.bs,
                data.ordtype, data.price, data.ordrole));
    }

    @Test
    public void ocoConditionCarriesBothLegs() throws Exception {
        Host.Page page = TradingReportManagerTest.trading();
        open(page, "TouchPriceExFuturesOCO", "TouchPriceFuturesKeyAccount", TradingReportManagerTest.FUTURES,
                R.id.touch_price_futures_oco_ex_touch_price_tv, "23050");
        // The sell tap sets the first leg's side; the second leg takes trigger 23045 from its own
        // tick list and a typed limit price of 23046.
        tap(R.id.touch_price_futures_oco_ex_touch_sell_tv);
        tap(R.id.touch_price_futures_oco_2_ex_get_touch_price_tv);
        tap("23045");
        tap(R.id.touch_price_futures_oco_2_ex_order_type_cl);
        tap("限價");
        Host.type(screen(R.id.touch_price_futures_oco_2_ex_order_price_ed), "23046");
        tap(R.id.touch_price_futures_oco_ex_order_ok_tv);
        // The two-leg popup has its own symbol-code view.
        assertEquals("202701", popupText(R.id.popup_touch_price2_symbol_code_tv));

        assertEquals("台指期 FITX 202701 \n 市場成交價 > 23050 賣出 1口 自動 價格 範圍市價 \n 市場成交價 < 23045 買進 1口 自動 價格 23046"
                + "\n\n觸價單設定成功", send());
        TouchPriceData data = stored(SymbolCache.MarketType.Futures);
        // The first leg's fields, followed by the second leg's touPrice2, bs2, ordtype2 and
        // price2.
        assertEquals("2 23050 S 3 23045 B 2 23046", String.join(" ", data.touCond, data.touPrice, data.bs, data.ordtype,
                data.touPrice2, data.bs2, data.ordtype2, data.price2));
    }

    @Test
    public void shiftConditionSendsItsTicks() throws Exception {
        Host.Page page = TradingReportManagerTest.trading();
        open(page, "TouchPriceExFuturesShift", "TouchPriceFuturesKeyAccount", TradingReportManagerTest.FUTURES,
                R.id.touch_price_futures_shift_ex_touch_price_tv, "23050");
        tap(R.id.touch_price_futures_shift_ex_touch_cond_rl);
        tap("<");
        // The typed tick count is stored as touTick, while the trigger stays at the quoted 23050.
        Host.type(screen(R.id.touch_price_futures_shift_ex_touch_tick_ed), "3");
        tap(R.id.touch_price_futures_shift_ex_order_ok_tv);

        assertEquals("台指期 FITX 202701 市場成交價 < 23050 上移 3 點後觸發 買進 1口 自動 價格 範圍市價\n\n觸價單設定成功", send());
        TouchPriceData data = stored(SymbolCache.MarketType.Futures);
        assertEquals("6 23050 3 B", String.join(" ", data.touCond, data.touPrice, data.touTick, data.bs));
    }

    @Test
    public void comingBackToAScreenShowsItsOnePage() throws Exception {
        Host.Page page = TradingReportManagerTest.trading();
        open(page, "TouchPriceExFuturesMIT", "TouchPriceFuturesKeyAccount", TradingReportManagerTest.FUTURES,
                R.id.touch_price_futures_mit_ex_touch_price_tv, "23050");
        // Opens the OCO screen on top of the MIT one, so that back has a screen to return to.
        open(page, "TouchPriceExFuturesOCO", "TouchPriceFuturesKeyAccount", TradingReportManagerTest.FUTURES,
                R.id.touch_price_futures_oco_ex_touch_price_tv, "23050");
        // Back from OCO must bring the MIT screen up again.
        BaseApplication.getInstance().getCurrentActivity().onBackPressed();
        assertTrue(Host.await(() -> BaseApplication.getInstance().getActivityManager().isShowing("TouchPriceExFuturesMIT"), 5000));
        shows(R.id.touch_price_futures_mit_ex_touch_price_tv, "23050");

        // The current screen's child fragments: coming back must not leave a second copy of the
        // page, so exactly one remains.
        List<Fragment> pages = BaseApplication.getInstance().getActivityManager().getCurrentFragment().getChildFragmentManager().getFragments();
        assertEquals(1, pages.size());
    }
}
