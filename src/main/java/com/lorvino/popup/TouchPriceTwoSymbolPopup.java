/*
 * Builds a full-screen detail view of a two-leg touch-price record, filling a first and a second
 * leg from one TouchPriceData. Leg 2 reads the fields with a 2 suffix for side, trigger price,
 * quantity, order type, price, day-trading flag, strategy and time-in-force, while both legs take
 * product name, id, month, strike and call/put from the same unsuffixed fields. Leg 1's trigger is
 * always shown with the more-than hint and leg 2's with the less-than hint, through a
 * buildTouchCondText that takes that hint as text. show() displays the dialog only if it is not
 * already showing, and the back image dismisses it.
 */
package com.lorvino.popup;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import com.lorvino.common.CommonUtils;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.TouchPriceData;

import java.util.Locale;

public class TouchPriceTwoSymbolPopup {


    private TouchDismissDialog dialog;


    public TouchPriceTwoSymbolPopup(TouchPriceData data) {

        // The dialog, the frame and the inflater all take the current activity as their context at
        // construction time.
        this.dialog = new TouchDismissDialog<>(BaseApplication.getInstance().getCurrentActivity(), R.style.Theme_AppCompat_Light_NoActionBar);

        FrameLayout layoutParent = new FrameLayout(BaseApplication.getInstance().getCurrentActivity());

        View view = LayoutInflater.from(BaseApplication.getInstance().getCurrentActivity())
                            .inflate(R.layout.popup_touch_price_detail_two_symbol, layoutParent);


        // 帳號
        TextView accountTv = view.findViewById(R.id.touch_price_two_symbol_detail_account_tv);
        accountTv.setText(data.actNo);


        // 單號
        TextView touchIdTv = view.findViewById(R.id.touch_price_two_symbol_detail_touch_id_tv);
        touchIdTv.setText(data.key);


        // Leg1 商品名+代號+方向
        OrderForm.OrderSide side = OrderForm.OrderSide.fromCode(data.bs);
        TextView symbolNameWithProdIdWithBuySellTv = view.findViewById(R.id.touch_price_two_symbol_detail_symbol_name_with_prod_id_with_buy_sell_tv);
        // Produces "[name+id]  (side)"; the span below colors the last three characters, which
        // cover the whole side label plus the closing parenthesis when the side's display name is
        // two characters long.
        String symbolNameWithProdIdWithBuySell = String.format(Locale.ENGLISH, "[%s%s]  (%s)", data.prodName, data.prodId, side.getDisplayName());
        SpannableString spannableString = new SpannableString(symbolNameWithProdIdWithBuySell);
        int leg1Color;

        // Non-buy and non-sell sides fall back to white; leg1Color also colors leg 1's symbol code
        // line.
        switch (side) {
            case BUY:
                leg1Color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_buy, null);
                break;
            case SELL:
                leg1Color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_sell, null);
                break;
            default:
                leg1Color = Color.WHITE;
                break;
        }

        spannableString.setSpan(new ForegroundColorSpan(leg1Color),
                symbolNameWithProdIdWithBuySell.length() - 3,
                symbolNameWithProdIdWithBuySell.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        symbolNameWithProdIdWithBuySellTv.setText(spannableString);


        // Leg1 comym + stk_price + C/P

        SymbolQuote.OptionType optionType = SymbolQuote.OptionType.fromCode(data.cp);

        String stkPrice = "";
        String CP = "";
        // A null option type marks a non-option, leaving strike and call/put empty; for options
        // the call label is the default and PUT replaces it.
        if (optionType != null) {
            stkPrice = data.stkprice;
            CP = BaseApplication.getInstance().getResources().getString(R.string.option_call_upper_case);
            if (optionType == SymbolQuote.OptionType.PUT) {
                CP = BaseApplication.getInstance().getResources().getString(R.string.option_put_upper_case);
            }
        }


        TextView symbolCodeTv = view.findViewById(R.id.touch_price_two_symbol_detail_symbol_code_tv);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(symbolCodeTv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        // Auto-size fits the text between 12dp and 18dp, converted to pixels, in 1-pixel steps.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(symbolCodeTv, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(18), 1, TypedValue.COMPLEX_UNIT_PX);
        symbolCodeTv.setText(String.format(Locale.ENGLISH, "%s  %s  %s", data.comym, stkPrice, CP));
        symbolCodeTv.setTextColor(leg1Color);


        // Leg1 觸價條件
        TextView touchCondTv = view.findViewById(R.id.touch_price_two_symbol_detail_touch_cond_tv);
        // Leg 1 always uses the more-than hint with touPrice; no condition code is read, so there
        // is never a shift line.
        touchCondTv.setText(buildTouchCondText(
                BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_more_than),
                data.touPrice));

        // Leg1 委託數量

        TextView quantityTv = view.findViewById(R.id.touch_price_two_symbol_detail_quantity_tv);
        quantityTv.setText(data.qry);


        // Leg1 委託價格
        TextView priceTextView = view.findViewById(R.id.touch_price_two_symbol_detail_price_tv);

        // Limit orders show their price; market and market-protection orders show the type's name;
        // any other type leaves the layout's text.
        switch (OrderForm.OrderType.fromCodeOne(data.ordtype)) {
            case LIMIT:
                priceTextView.setText(data.price);
                break;
            case MARKET_PROTECTION:
            case MARKET:
                priceTextView.setText(OrderForm.OrderType.fromCodeOne(data.ordtype).getDisplayName());
                break;
            default:
        }


        String dayTradingFlag = "";
        // The day-trading flag is looked up only for non-options.
        if (optionType == null) {
            // if options, it should be blank
            dayTradingFlag = OrderForm.DayTradingFlag.fromYesNo(data.adyTrade).getDisplayName();
        }

        // Leg1 委託類別
        TextView orderTypeTv = view.findViewById(R.id.touch_price_two_symbol_detail_order_type_tv);
        // Joins strategy, time-in-force and day-trading flag with two spaces; a non-numeric
        // ordrole makes Integer.parseInt throw NumberFormatException out of the constructor.
        String orderType = String.format("%s  %s  %s", OrderForm.OrderStrategy.fromCode(data.os).getDisplayName(),
                OrderForm.TimeInForce.fromValue(Integer.parseInt(data.ordrole)).getLabel(),
                dayTradingFlag);
        orderTypeTv.setText(orderType);



        // Leg2 商品名+代號+方向
        OrderForm.OrderSide side2 = OrderForm.OrderSide.fromCode(data.bs2);
        // The title reuses prodName and prodId, so both legs name the same product and differ here
        // only in side and color.
        TextView symbolNameWithProdIdWithBuySellTv2 = view.findViewById(R.id.touch_price_two_symbol_detail2_symbol_name_with_prod_id_with_buy_sell_tv);
        String symbolNameWithProdIdWithBuySell2 = String.format(Locale.ENGLISH, "[%s%s]  (%s)", data.prodName, data.prodId, side2.getDisplayName());
        SpannableString spannableString2 = new SpannableString(symbolNameWithProdIdWithBuySell2);
        int leg2Color;

        switch (side2) {
            case BUY:
                leg2Color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_buy, null);
                break;
            case SELL:
                leg2Color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_sell, null);
                break;
            default:
                leg2Color = Color.WHITE;
                break;
        }

        spannableString2.setSpan(new ForegroundColorSpan(leg2Color),
                symbolNameWithProdIdWithBuySell2.length() - 3,
                symbolNameWithProdIdWithBuySell2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        symbolNameWithProdIdWithBuySellTv2.setText(spannableString2);


        // Leg2 comym + stk_price + C/P
        SymbolQuote.OptionType optionType2 = SymbolQuote.OptionType.fromCode(data.cp);

        // optionType2 is decoded from the same cp field as leg 1, so both legs are treated as
        // options or non-options together.
        String stkPrice2 = "";
        String CP2 = "";
        if (optionType2 != null) {
            stkPrice2 = data.stkprice;
            CP2 = BaseApplication.getInstance().getResources().getString(R.string.option_call_upper_case);
            if (optionType2 == SymbolQuote.OptionType.PUT) {
                CP2 = BaseApplication.getInstance().getResources().getString(R.string.option_put_upper_case);
            }
        }

        TextView symbolCodeTv2 = view.findViewById(R.id.touch_price_two_symbol_detail2_symbol_code_tv);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(symbolCodeTv2, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(symbolCodeTv2, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(18), 1, TypedValue.COMPLEX_UNIT_PX);
        symbolCodeTv2.setText(String.format(Locale.ENGLISH, "%s  %s  %s", data.comym, stkPrice2, CP2));
        // leg2Color comes from bs2 through the switch above, so the two legs can be colored
        // differently.
        symbolCodeTv2.setTextColor(leg2Color);




        // Leg2 觸價條件
        TextView touchCondTv2 = view.findViewById(R.id.touch_price_two_symbol_detail2_touch_cond_tv);
        // Leg 2 always uses the less-than hint with touPrice2.
        touchCondTv2.setText(buildTouchCondText(
                BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_less_than),
                data.touPrice2));


        // Leg2 委託數量

        TextView quantityTv2 = view.findViewById(R.id.touch_price_two_symbol_detail2_quantity_tv);
        quantityTv2.setText(data.qry2);


        // 委託價格
        TextView priceTextView2 = view.findViewById(R.id.touch_price_two_symbol_detail2_price_tv);

        // Same rule as leg 1, applied to ordtype2 and price2.
        switch (OrderForm.OrderType.fromCodeOne(data.ordtype2)) {
            case LIMIT:
                priceTextView2.setText(data.price2);
                break;
            case MARKET_PROTECTION:
            case MARKET:
                priceTextView2.setText(OrderForm.OrderType.fromCodeOne(data.ordtype2).getDisplayName());
                break;
            default:
        }


        String dayTradingFlag2 = "";
        // Only for non-options, using adyTrade2.
        if (optionType2 == null) {
            // if options, it should be blank
            dayTradingFlag2 = OrderForm.DayTradingFlag.fromYesNo(data.adyTrade2).getDisplayName();
        }

        // Leg2 委託類別
        TextView orderTypeTv2 = view.findViewById(R.id.touch_price_two_symbol_detail2_order_type_tv);
        // ordrole2 must also be a decimal integer, or Integer.parseInt throws
        // NumberFormatException.
        String orderType2 = String.format("%s  %s  %s", OrderForm.OrderStrategy.fromCode(data.os2).getDisplayName(),
                OrderForm.TimeInForce.fromValue(Integer.parseInt(data.ordrole2)).getLabel(),
                dayTradingFlag2);
        orderTypeTv2.setText(orderType2);



        // 序號
        TextView seqIdTv = view.findViewById(R.id.touch_price_two_symbol_detail_seq_id_tv);
        seqIdTv.setText(data.seqNo);

        // 回報訊息
        TextView msgTv = view.findViewById(R.id.touch_price_two_symbol_detail_msg_tv);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(msgTv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(msgTv, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(18), 1, TypedValue.COMPLEX_UNIT_PX);
        msgTv.setText(data.errMsg);



        view.findViewById(R.id.touch_price_two_symbol_detail_back_mlimg).setOnClickListener(v -> {
            this.dialog.dismiss();
        });

        // Laid out to fill the screen in both directions.
        this.dialog.showWithLayout(layoutParent, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT), Gravity.CENTER);
    }

    /**
     * Produces the prefix, two spaces, the colored legHint followed directly by touchPrice, then
     * two spaces and the tense text; with hint H and price 100 the colored part is "H100".
     */
    private SpannableStringBuilder buildTouchCondText(String legHint, String touchPrice) {

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        spannableStringBuilder.append(BaseApplication.getInstance().getResources().getString(R.string.touch_price_touch_cond_when_market_deal_price) + "  ");

        int start = spannableStringBuilder.length();
        spannableStringBuilder.append(legHint);
        spannableStringBuilder.append(touchPrice);
        spannableStringBuilder.setSpan(
                new ForegroundColorSpan(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_cond, null)),
                start, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append("  " + BaseApplication.getInstance().getResources().getString(R.string.touch_price_touch_cond_tense));

        return spannableStringBuilder;
    }


    /**
     * Does nothing if the dialog is already open.
     */
    public void show() {
        if (this.dialog != null && ! this.dialog.isShowing()) {
            this.dialog.show();
        }
    }


}
