/*
 * Builds a full-screen detail view of one touch-price record from TouchPriceData, using the
 * application's current activity as the context. The constructor maps the record's raw codes to
 * display values through OrderForm and SymbolQuote lookups, colors the side label and symbol code
 * by buy or sell, and fills every field before handing the layout to the dialog.
 * buildTouchCondText assembles the trigger description with colored spans and an extra shift line
 * for the two shift conditions. show() displays the dialog only if it is not already showing, and
 * the back image dismisses it.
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

public class TouchPriceDetailPopup {

    private TouchDismissDialog dialog;

    public TouchPriceDetailPopup(TouchPriceData data) {
        // The dialog, the frame and the inflater all take the current activity as their context at
        // construction time.
        this.dialog = new TouchDismissDialog<>(BaseApplication.getInstance().getCurrentActivity(), R.style.Theme_AppCompat_Light_NoActionBar);

        FrameLayout layoutParent = new FrameLayout(BaseApplication.getInstance().getCurrentActivity());

        View view = LayoutInflater.from(BaseApplication.getInstance().getCurrentActivity())
                            .inflate(R.layout.popup_touch_price_detail, layoutParent);

        // 帳號
        TextView accountTv = view.findViewById(R.id.touch_price_detail_account_tv);
        accountTv.setText(data.actNo);

        // 單號
        TextView touchIdTv = view.findViewById(R.id.touch_price_detail_touch_id_tv);
        touchIdTv.setText(data.key);

        // 商品名+代號+方向
        OrderForm.OrderSide side = OrderForm.OrderSide.fromCode(data.bs);
        TextView symbolNameWithProdIdWithBuySellTv = view.findViewById(R.id.touch_price_detail_symbol_name_with_prod_id_with_buy_sell_tv);
        // Produces "[name+id]  (side)"; the span below colors only the last three characters,
        // which cover the whole side label plus the closing parenthesis when the side's display
        // name is two characters long.
        String symbolNameWithProdIdWithBuySell = String.format(Locale.ENGLISH, "[%s%s]  (%s)", data.prodName, data.prodId, side.getDisplayName());
        SpannableString spannableString = new SpannableString(symbolNameWithProdIdWithBuySell);
        int color;

        // Sides other than BUY and SELL fall back to white, and the chosen color is reused for the
        // symbol code line below.
        switch (side) {
            case BUY:
                color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_buy, null);
                break;
            case SELL:
                color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_sell, null);
                break;
            default:
                color = Color.WHITE;
                break;
        }

        spannableString.setSpan(new ForegroundColorSpan(color),
                symbolNameWithProdIdWithBuySell.length() - 3,
                symbolNameWithProdIdWithBuySell.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        symbolNameWithProdIdWithBuySellTv.setText(spannableString);

        // comym + stk_price + C/P

        SymbolQuote.OptionType optionType = SymbolQuote.OptionType.fromCode(data.cp);

        String stkPrice = "";
        String CP = "";
        // A null option type marks a non-option, so strike and call/put stay empty and the line
        // shows comym followed by spacing; for options the call label is the default and PUT
        // replaces it.
        if (optionType != null) {
            stkPrice = data.stkprice;
            CP = BaseApplication.getInstance().getResources().getString(R.string.option_call_upper_case);
            if (optionType == SymbolQuote.OptionType.PUT) {
                CP = BaseApplication.getInstance().getResources().getString(R.string.option_put_upper_case);
            }
        }

        TextView symbolCodeTv = view.findViewById(R.id.touch_price_detail_symbol_code_tv);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(symbolCodeTv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        // Auto-size fits the text between 12dp and 18dp, converted to pixels, in 1-pixel steps.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(symbolCodeTv, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(18), 1, TypedValue.COMPLEX_UNIT_PX);
        symbolCodeTv.setText(String.format(Locale.ENGLISH, "%s  %s  %s", data.comym, stkPrice, CP));
        symbolCodeTv.setTextColor(color);


        // 觸價條件
        TextView touchCondTv = view.findViewById(R.id.touch_price_detail_touch_cond_tv);
        // The condition code is decoded to a TouchCondition and rendered with the trigger price
        // and the shift tick count by buildTouchCondText.
        touchCondTv.setText(buildTouchCondText(OrderForm.TouchCondition.fromCode(data.touCond), data.touPrice, data.touTick));

        // 委託數量

        TextView quantityTv = view.findViewById(R.id.touch_price_detail_quantity_tv);
        quantityTv.setText(data.qry);

        // 委託價格
        TextView priceTextView = view.findViewById(R.id.touch_price_detail_price_tv);

        // Limit orders show their price; market and market-protection orders show the type's name
        // instead; any other type leaves the layout's text.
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


        String byDayTradingFlag = "";
        // The day-trading flag is looked up only for non-options, using the same optionType check
        // as the strike and call/put fields.
        if (optionType == null) {
            // if options, it should be blank
            byDayTradingFlag = OrderForm.DayTradingFlag.fromYesNo(data.adyTrade).getDisplayName();
        }

        // 委託類別
        TextView orderTypeTv = view.findViewById(R.id.touch_price_detail_order_type_tv);
        // Joins strategy, time-in-force and day-trading flag with two spaces; ordrole must be a
        // decimal integer, since Integer.parseInt throws NumberFormatException otherwise and the
        // constructor stops before the dialog is laid out.
        String orderType = String.format("%s  %s  %s", OrderForm.OrderStrategy.fromCode(data.os).getDisplayName(),
                OrderForm.TimeInForce.fromValue(Integer.parseInt(data.ordrole)).getLabel(),
                byDayTradingFlag);
        orderTypeTv.setText(orderType);


        // 序號
        TextView seqIdTv = view.findViewById(R.id.touch_price_detail_seq_id_tv);
        seqIdTv.setText(data.seqNo);

        // 回報訊息
        TextView msgTv = view.findViewById(R.id.touch_price_detail_msg_tv);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(msgTv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(msgTv, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(18), 1, TypedValue.COMPLEX_UNIT_PX);
        msgTv.setText(data.errMsg);

        view.findViewById(R.id.touch_price_detail_back_mlimg).setOnClickListener(v -> {
            this.dialog.dismiss();
        });

        // Unlike the stock order popup, the layout fills the screen in both directions.
        this.dialog.showWithLayout(layoutParent, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT), Gravity.CENTER);
    }


    /**
     * Starts with the prefix and two spaces, then colors the condition name and touch price as one
     * span; the two shift conditions add a second line with a shift label, a colored shift point
     * and a tick-count suffix, while every other condition ends with the tense text on the same
     * line.
     */
    private SpannableStringBuilder buildTouchCondText(OrderForm.TouchCondition condition, String touchPrice, String shiftPoint) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(BaseApplication.getInstance().getResources().getString(R.string.touch_price_touch_cond_when_market_deal_price) + "  ");

        // start marks where the colored part begins, after the prefix and its two spaces, so the
        // prefix keeps the default color.
        int start = spannableStringBuilder.length();
        spannableStringBuilder.append(condition.getDisplayName());
        spannableStringBuilder.append(touchPrice);
        spannableStringBuilder.setSpan(
                new ForegroundColorSpan(ResourcesCompat.getColor(
                        BaseApplication.getInstance().getResources(), R.color.touch_price_touch_cond, null)),
                start, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // SHIFT_LESS_THAN is paired with the shift-up text and SHIFT_MORE_THAN with the shift-down
        // text.
        if (condition == OrderForm.TouchCondition.SHIFT_LESS_THAN) {

            // Shift up 00 point then trigger
            spannableStringBuilder.append("\n" + BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_up) + "  ");
            start = spannableStringBuilder.length();
            spannableStringBuilder.append(shiftPoint);
            spannableStringBuilder.setSpan(
                    new ForegroundColorSpan(ResourcesCompat.getColor(
                            BaseApplication.getInstance().getResources(), R.color.touch_price_touch_cond, null)),
                    start, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableStringBuilder.append("  " + BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_tick_count));


        } else if (condition == OrderForm.TouchCondition.SHIFT_MORE_THAN) {

            // Shift down 00 point then trigger
            spannableStringBuilder.append("\n" + BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_down) + "  ");
            start = spannableStringBuilder.length();
            spannableStringBuilder.append(shiftPoint);
            spannableStringBuilder.setSpan(
                    new ForegroundColorSpan(ResourcesCompat.getColor(
                            BaseApplication.getInstance().getResources(), R.color.touch_price_touch_cond, null)),
                    start, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableStringBuilder.append("  " + BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_tick_count));


        } else {
            // Non-shift conditions show no shift line, so shiftPoint is not used on this path.
            spannableStringBuilder.append( "  " + BaseApplication.getInstance().getResources().getString(R.string.touch_price_touch_cond_tense));
        }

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
