/*
 * Opens the touch-price detail dialog from a page action, reads back its text views to check how
 * each record field is rendered, then closes it with its back image. The SHIFT record opens the
 * one-symbol layout, and the OCO record opens the two-symbol layout, whose views have their own
 * ids, with a second set for the second leg. texts() reads views in the order the ids are given,
 * so each expected list must follow that order.
 */
package com.lorvino.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.TextView;

import com.lorvino.host.Host;
import com.lorvino.local.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/** The touch-price report details the page opens (ShowTouchPriceDetail) show the record and close with back. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchPriceDetailPopupTest {
    /** A call option shift order (touCond 6: trigger once the price moves touTick ticks), as the page's report sends it. */
    private static final String SHIFT = "{\"key\":\"T000123\",\"actNo\":\"F018000123456\",\"prodId\":\"TXO\",\"prodName\":\"臺指選擇權\","
            + "\"comym\":\"202701\",\"stkprice\":\"23000\",\"cp\":\"C\",\"bs\":\"B\",\"touCond\":\"6\",\"touPrice\":\"350\",\"touTick\":\"5\","
            + "\"qry\":\"2\",\"ordtype\":\"2\",\"price\":\"355\",\"os\":\"0\",\"ordrole\":\"0\",\"adyTrade\":\"N\",\"seqNo\":\"000045\","
            + "\"errMsg\":\"觸價單已送出\"}";
    /** A futures OCO order: leg 1 sells at market, IOC, day trade; leg 2 buys at a limit. */
    private static final String OCO = "{\"key\":\"T000124\",\"actNo\":\"F018000123456\",\"prodId\":\"FITX\",\"prodName\":\"臺股期貨\","
            + "\"comym\":\"202701\",\"touCond\":\"2\",\"bs\":\"S\",\"touPrice\":\"23100\",\"qry\":\"1\",\"ordtype\":\"1\",\"price\":\"0\",\"os\":\"1\","
            + "\"ordrole\":\"2\",\"adyTrade\":\"Y\",\"bs2\":\"B\",\"touPrice2\":\"22900\",\"qry2\":\"3\",\"ordtype2\":\"2\",\"price2\":\"22905\","
            + "\"os2\":\"0\",\"ordrole2\":\"0\",\"adyTrade2\":\"N\",\"seqNo\":\"000046\",\"errMsg\":\"\"}";

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    private static List<String> texts(Dialog dialog, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            // Each id must name a TextView in the dialog: any other view type fails the cast, and
            // a missing view fails with a NullPointerException.
            texts.add(((TextView) dialog.findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void detailsShowTheRecordsFieldsAndBackClosesThem() throws Exception {
        Host.start();
        Host.Page page = new Host.Page(Host.portal());
        // sendAction delivers the record, and the dialog it opens is the latest one Robolectric
        // tracked.
        page.sendAction("ShowTouchPriceDetail", SHIFT);
        Dialog detail = ShadowDialog.getLatestDialog();
        // For SHIFT, the symbol line joins prodName, prodId and a word for bs, and the contract
        // line joins comym, stkprice and CALL from cp C. The condition shows touPrice and then the
        // touTick shift. qry, price and seqNo appear as given, and errMsg fills the message view.
        assertEquals(List.of("F018000123456", "T000123", "[臺指選擇權TXO]  (買進)", "202701  23000  CALL", "當市場成交價  <350\n上移  5  點後觸發",
                "2", "355", "新倉  ROD  ", "000045", "觸價單已送出"), texts(detail, R.id.touch_price_detail_account_tv,
                R.id.touch_price_detail_touch_id_tv, R.id.touch_price_detail_symbol_name_with_prod_id_with_buy_sell_tv,
                R.id.touch_price_detail_symbol_code_tv, R.id.touch_price_detail_touch_cond_tv, R.id.touch_price_detail_quantity_tv,
                R.id.touch_price_detail_price_tv, R.id.touch_price_detail_order_type_tv, R.id.touch_price_detail_seq_id_tv,
                R.id.touch_price_detail_msg_tv));
        // Tapping the back image dismisses the dialog.
        detail.findViewById(R.id.touch_price_detail_back_mlimg).performClick();
        assertFalse(detail.isShowing());

        page.sendAction("ShowTouchPriceDetail", OCO);
        Dialog oco = ShadowDialog.getLatestDialog();
        // For OCO, the contract line keeps comym with a blank strike and call/put. The sell leg's
        // condition shows > before its touch price and the buy leg's shows <. Leg 1's price 0
        // appears as a market-price word, and each leg has its own position, time-in-force and
        // day-trade words. The account view is not among those read.
        assertEquals(List.of("T000124", "[臺股期貨FITX]  (賣出)", "202701    ", "當市場成交價  >23100  時觸發", "1", "市價", "平倉  IOC  當沖",
                "[臺股期貨FITX]  (買進)", "當市場成交價  <22900  時觸發", "3", "22905", "新倉  ROD  非當沖", "000046"), texts(oco,
                R.id.touch_price_two_symbol_detail_touch_id_tv, R.id.touch_price_two_symbol_detail_symbol_name_with_prod_id_with_buy_sell_tv,
                R.id.touch_price_two_symbol_detail_symbol_code_tv, R.id.touch_price_two_symbol_detail_touch_cond_tv,
                R.id.touch_price_two_symbol_detail_quantity_tv, R.id.touch_price_two_symbol_detail_price_tv,
                R.id.touch_price_two_symbol_detail_order_type_tv, R.id.touch_price_two_symbol_detail2_symbol_name_with_prod_id_with_buy_sell_tv,
                R.id.touch_price_two_symbol_detail2_touch_cond_tv, R.id.touch_price_two_symbol_detail2_quantity_tv,
                R.id.touch_price_two_symbol_detail2_price_tv, R.id.touch_price_two_symbol_detail2_order_type_tv,
                R.id.touch_price_two_symbol_detail_seq_id_tv));
        // The two-symbol layout has its own back image.
        oco.findViewById(R.id.touch_price_two_symbol_detail_back_mlimg).performClick();
        assertFalse(oco.isShowing());
    }
}
