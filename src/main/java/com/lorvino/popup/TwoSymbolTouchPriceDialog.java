/*
 * Shows a confirmation popup for a pair of touch-price option orders and, once they are confirmed,
 * passes both to the data store in one createTouchPriceCond call. The constructor fills two
 * parallel sets of views, one per OrderForm, wires back, send and cancel, and installs a dismiss
 * listener that reports the sent flag and unregisters from the event bus. show() first runs
 * validate(): any error shows a message dialog and stops. Otherwise it opens the popup, registers
 * on the quote manager's event bus and requests info for the first order's symbol.
 * onSymbolInfoUpdate then refreshes both titles.
 */
package com.lorvino.popup;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import app.core.MasterApplication;

import com.lorvino.common.CommonUtils;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * T appears only in the listener type accepted by setResultListener; the value that listener
 * receives is the boolean sent flag.
 */
public class TwoSymbolTouchPriceDialog<T>
{
    /**
     * Only the send button sets this, and it does so just before dismissing, so the dismiss
     * listener reports true for a sent pair and false for back, cancel or any other dismissal.
     */
    private boolean             sent = false;
    private Activity            activity;
    /**
     * order drives the shared parts: account, quantity and price views, the event filter and the
     * symbol info request. order2 fills the second set of views and is also used in validation and
     * sending.
     */
    private OrderForm           order, order2;
    /**
     * Kept as fields because onSymbolInfoUpdate rewrites both titles and cancel posts its delayed
     * dismiss through symbolNameView.
     */
    private TextView symbolNameView,
                     symbolNameView2;
    private TouchDismissDialog  dialog;

    public TwoSymbolTouchPriceDialog(Activity activity, OrderForm order, OrderForm order2)
    {
        this.activity = activity;
        this.order = order;
        this.order2 = order2;

        dialog = new TouchDismissDialog(this.activity, R.style.Theme_AppCompat_Light_NoActionBar);

        FrameLayout layer0Fl = new FrameLayout(activity);
        // inflate with a non-null root attaches the two-symbol layout to layer0Fl and returns that
        // root, so every findViewById below searches the inflated children.
        View popup = LayoutInflater.from(activity).inflate(R.layout.popup_option_touch_price_two_symbol, layer0Fl);

        ((TextView) popup.findViewById(R.id.popup_touch_price_account_tv)).setText(order.getAccount());

        /* Set the Title of the Symbol here*/
        OrderForm.OrderSide orderSide = order.getSide();

        // Stays -1 for a side other than BUY or SELL, which as an ARGB int is opaque white; it
        // also colors the first symbol code line.
        int buyOrSellColorId = -1;
        symbolNameView = ((TextView) popup.findViewById(R.id.popup_touch_price_symbol_name_with_prod_id_with_buy_sell_tv));

        String nameAnBuySellText = String.format(Locale.ENGLISH, "[%s]  (%s)", order.getSymbol().getName(), orderSide.getDisplayName());
        SpannableString spannableTitle = new SpannableString(nameAnBuySellText);

        switch(orderSide)
        {
            case BUY:
                buyOrSellColorId = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_buy, null);
                break;
            case SELL:
                buyOrSellColorId = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_sell, null);
                break;
        }
        // The span covers only the last three characters. With name "ABC" and side label "XY", the
        // text "[ABC]  (XY)" has length 11 and the span is [8, 11), covering "XY)".
        spannableTitle.setSpan(new ForegroundColorSpan(buyOrSellColorId), nameAnBuySellText.length()-3, nameAnBuySellText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        symbolNameView.setText(spannableTitle);

        String optionTextDisplay = BaseApplication.getInstance().getResources().getString(R.string.option_call_upper_case);
        // The call label is the default; it switches to put only when OptionType.fromCode maps
        // subcode2 to PUT.
        SymbolQuote.OptionType type = SymbolQuote.OptionType.fromCode(order.getSymbol().getSubcode2());
        if(type == SymbolQuote.OptionType.PUT)
            optionTextDisplay = BaseApplication.getInstance().getResources().getString(R.string.option_put_upper_case);

        TextView symbolCodeView = ((TextView) popup.findViewById(R.id.popup_touch_price_symbol_code_tv));
        // Type 1 is uniform auto-sizing, limited by the next call to 12 to 18 dp in pixels with
        // 1-pixel steps, so the text size is chosen within that range to fit the view.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(symbolCodeView, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(symbolCodeView, (int)CommonUtils.dpToPx(12), (int)CommonUtils.dpToPx(18), 1, TypedValue.COMPLEX_UNIT_PX);
        symbolCodeView.setText(String.format(Locale.ENGLISH, "%s  %s  %s", order.getSymbol().getSuffix(),
                order.getSymbol().getSubcode1(), optionTextDisplay));
        symbolCodeView.setTextColor(buyOrSellColorId);

        /* Set the Second Title of the Symbol here*/
        OrderForm.OrderSide orderSide2 = this.order2.getSide();

        // The second leg repeats the same steps from order2, with its own -1 fallback color, on
        // the views whose ids carry the touch_price2 prefix.
        int buyOrSellColorId2 = -1;
        symbolNameView2 = ((TextView) popup.findViewById(R.id.popup_touch_price2_symbol_name_with_prod_id_with_buy_sell_tv));

        String nameAnBuySellText2 = String.format(Locale.ENGLISH, "[%s]  (%s)", this.order2.getSymbol().getName(), orderSide2.getDisplayName());
        SpannableString spannableTitle2 = new SpannableString(nameAnBuySellText2);

        switch(orderSide2)
        {
            case BUY:
                buyOrSellColorId2 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_buy, null);
                break;
            case SELL:
                buyOrSellColorId2 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_sell, null);
                break;
        }
        // Same last-three-characters span as the first title, measured on the second text.
        spannableTitle2.setSpan(new ForegroundColorSpan(buyOrSellColorId2), nameAnBuySellText2.length()-3, nameAnBuySellText2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        symbolNameView2.setText(spannableTitle2);

        String optionTextDisplay2 = BaseApplication.getInstance().getResources().getString(R.string.option_call_upper_case);
        SymbolQuote.OptionType type2 = SymbolQuote.OptionType.fromCode(this.order2.getSymbol().getSubcode2());
        if(type2 == SymbolQuote.OptionType.PUT)
            optionTextDisplay2 = BaseApplication.getInstance().getResources().getString(R.string.option_put_upper_case);

        TextView symbolCodeView2 = ((TextView) popup.findViewById(R.id.popup_touch_price2_symbol_code_tv));
        TextViewCompat.setAutoSizeTextTypeWithDefaults(symbolCodeView2, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(symbolCodeView2, (int)CommonUtils.dpToPx(12), (int)CommonUtils.dpToPx(18), 1, TypedValue.COMPLEX_UNIT_PX);
        symbolCodeView2.setText(String.format(Locale.ENGLISH, "%s  %s  %s", this.order2.getSymbol().getSuffix(),
                this.order2.getSymbol().getSubcode1(), optionTextDisplay2));
        symbolCodeView2.setTextColor(buyOrSellColorId2);

        /*-- Retrieve data from order and set it onto the UI --*/
        TextView touchCondText = popup.findViewById(R.id.popup_touch_price_touch_cond_tv);
        // The condition words are fixed rather than taken from either order. The first line always
        // uses the more-than string with order's trigger price, and the second always uses the
        // less-than string with order2's trigger price.
        touchCondText.setText(buildTouchCondText(BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_more_than), order.getTriggerPrice()));

        TextView touchCond2Text = popup.findViewById(R.id.popup_touch_price2_touch_cond_tv);
        touchCond2Text.setText(buildTouchCondText(BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_less_than), this.order2.getTriggerPrice()));

        TextView quantityText = popup.findViewById(R.id.popup_touch_price_quantity_tv);
        quantityText.setText(String.valueOf(order.getOrderQuantity()));

        TextView priceText = popup.findViewById(R.id.popup_touch_price_price_tv);
        // Order types other than MARKET, MARKET_PROTECTION and LIMIT leave the layout's default
        // text; the second leg's price view below behaves the same way.
        switch(order.getOrderType())
        {
            case MARKET:
            case MARKET_PROTECTION:
                priceText.setText(order.getOrderType().getDisplayName());
                break;
            case LIMIT:
                priceText.setText(String.valueOf(order.getPrice()));
                break;
        }

        TextView quantity2Text = popup.findViewById(R.id.popup_touch_price2_quantity_tv);
        quantity2Text.setText(String.valueOf(this.order2.getOrderQuantity()));

        TextView price2Text = popup.findViewById(R.id.popup_touch_price2_price_tv);
        switch(this.order2.getOrderType())
        {
            case MARKET:
            case MARKET_PROTECTION:
                price2Text.setText(this.order2.getOrderType().getDisplayName());
                break;
            case LIMIT:
                price2Text.setText(String.valueOf(this.order2.getPrice()));
                break;
        }

        TextView flagText = popup.findViewById(R.id.popup_touch_price_order_type_tv);
        flagText.setText(String.format ("%s  %s", order.getStrategy().getDisplayName(), order.getTimeInForce().getLabel()));

        TextView flag2Text = popup.findViewById(R.id.popup_touch_price2_order_type_tv);
        flag2Text.setText(String.format ("%s  %s", this.order2.getStrategy().getDisplayName(), this.order2.getTimeInForce().getLabel()));

        /** Back button */
        View backBtn = popup.findViewById(R.id.popup_touch_price_two_symbol_option_back_mlimg);
        // Back only closes the popup; sent stays false, so the callback receives false.
        backBtn.setOnClickListener(v ->
        {
            dialog.dismiss();
        });

        View sendBtn = popup.findViewById(R.id.popup_touch_price_send_tv);
        applyCornerBackground(sendBtn);
        // Both legs go to the data store in a single call, order first. sent is set before
        // dismiss() because the dismiss listener reads it.
        sendBtn.setOnClickListener(v ->
        {
            sent = true;
            ((MasterApplication) BaseApplication.getInstance()).getDataStore().createTouchPriceCond(order, this.order2);
            dialog.dismiss();
        });

        /** Cancel button */
        View cancelBtn = popup.findViewById(R.id.popup_touch_price_cancel_tv);
        applyCornerBackground(cancelBtn);
        // Cancel sends a back press to the activity BaseApplication reports as current, then
        // dismisses 200 ms later through a runnable posted on the first title view; sent stays
        // false.
        cancelBtn.setOnClickListener( v ->
        {
            BaseApplication.getInstance().getCurrentActivity().onBackPressed();
            symbolNameView.postDelayed(() -> dialog.dismiss(), 200);
        });

        // The content is handed to the dialog at full size and centered here; show() later calls
        // dialog.show() only after validation passes and only while isShowing() is false.
        dialog.showWithLayout(layer0Fl, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT), Gravity.CENTER);
        // Runs on every dismissal. The callback, if set, gets the sent flag; then this object is
        // unregistered from the quote event bus that show() registered it on.
        dialog.setOnDismissListener(dialogInterface ->
        {
            if(dialog.callback != null)
                dialog.callback.onValue(sent);

            ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getQuoteManager().getEventBus().unregister(this);
        });
    }

    /**
     * Selected maps to upDrawable, pressed to downDrawable, anything else to normal. The first
     * matching entry wins, so the empty state set must stay last.
     */
    private StateListDrawable createStateDrawable(Drawable normal, Drawable upDrawable, Drawable downDrawable)
    {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, upDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, downDrawable);
        stateListDrawable.addState(new int[]{}, normal);

        return stateListDrawable;
    }

    /**
     * Builds "<label>  <condition><param>  <tense>" and colors only the condition and param. For
     * example, label "L", condition ">" and param "100" give "L  >100", with the span at [3, 7),
     * followed by two spaces and the tense string.
     */
    private SpannableStringBuilder buildTouchCondText(String hardCodedTouchCond, String param)
    {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        sb.append(BaseApplication.getInstance().getResources().getString(R.string.touch_price_touch_cond_when_market_deal_price) + "  ");
        int start = sb.length();
        sb.append(hardCodedTouchCond);
        sb.append(param);

        sb.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_cond, null)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append("  " + BaseApplication.getInstance().getResources().getString(R.string.touch_price_touch_cond_tense));

        return sb;
    }

    /**
     * Outcomes of validate(). show() maps each error to its own message, and SUCCESS lets the
     * popup open.
     */
    enum ValidationResult
    {
        SUCCESS,
        BUY_MARKET_PRICE_ERROR,
        OCO_CONDITIONAL_PRICE_REPEAT_ERROR,
    }

    /**
     * Checks run in a fixed order, and the first failure is returned: a BUY at MARKET on order,
     * then the same on order2, then the OCO price rule. MARKET_PROTECTION is not caught.
     */
    private ValidationResult validate()
    {
        ValidationResult result = ValidationResult.SUCCESS;

        if(order.getSide() == OrderForm.OrderSide.BUY && order.getOrderType() == OrderForm.OrderType.MARKET)
        {
            return ValidationResult.BUY_MARKET_PRICE_ERROR;
        }

        if(order2.getSide() == OrderForm.OrderSide.BUY && order2.getOrderType() == OrderForm.OrderType.MARKET)
        {
            return ValidationResult.BUY_MARKET_PRICE_ERROR;
        }


        // Only order's touch condition is tested. For OCO, order2's trigger must be strictly below
        // order's: triggers of 105 and 100 give a spread of -5 and pass, while 105 and 105 give 0
        // and fail, as does any higher trigger on order2.
        if(order.getTouchCondition() == OrderForm.TouchCondition.OCO)
        {
            double triggerSpreadValue = order2.getTriggerPriceValue() - order.getTriggerPriceValue();

            if(triggerSpreadValue >= 0)
            {
                return ValidationResult.OCO_CONDITIONAL_PRICE_REPEAT_ERROR;
            }
        }

        return result;
    }

    /**
     * Gives a button an 8 dp rounded vertical gradient: white over gray normally, gray over white
     * when selected or pressed. The eight radii are x and y for each of the four corners.
     */
    private void applyCornerBackground(View view)
    {
        int radius = (int) CommonUtils.dpToPx(8);
        int whiteColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white1, null);
        int graColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray1, null);

        GradientDrawable normalDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {whiteColor, graColor});
        normalDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        GradientDrawable pressedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {graColor, whiteColor});
        pressedDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        GradientDrawable unableDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {graColor, whiteColor});
        unableDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        ViewCompat.setBackground(view, createStateDrawable(normalDrawable, pressedDrawable, unableDrawable));
    }

    /**
     * Does nothing when the popup is not showing; otherwise the dismiss listener then reports the
     * sent flag.
     */
    public void dismiss()
    {
        if(dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
    }

    public boolean isShowing()
    {
        boolean result = false;

        if(dialog != null && dialog.isShowing())
        {
            result = true;
        }

        return result;
    }

    /**
     * Stores the listener on the dialog, where both the dismiss listener and the error message's
     * close button read it; it must be set before show() for any result to arrive.
     */
    public void setResultListener(TouchDismissDialog.Listener<T> listener)
    {
        dialog.callback = listener;
    }

    public void show()
    {
        // validate() runs on every call, before the showing check, so an invalid pair shows its
        // message even while the popup is open.
        ValidationResult validationResult = validate();


        // The close button is built before the outcome is known and is shared by both error
        // messages. Closing either one reports the still-false sent flag, since on those paths the
        // popup's dismiss listener never runs.
        ArrayList<DialogActivity.DialogButton> buttons = new ArrayList<>();

        DialogActivity.DialogButton closeButton = new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0", () ->
        {
            if(dialog.callback != null)
                dialog.callback.onValue(sent);
        });
        buttons.add(closeButton);

        // SUCCESS only breaks out of the switch, falling through to the opening code below.
        switch (validationResult)
        {
            case SUCCESS:
            {
                break;
            }
            case BUY_MARKET_PRICE_ERROR:
            {
                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity("", BaseApplication.getInstance().getString(R.string.option_touch_price_buy_market_price_error_msg), buttons, Gravity.CENTER);
                return;
            }
            case OCO_CONDITIONAL_PRICE_REPEAT_ERROR:
            {
                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity("", BaseApplication.getInstance().getString(R.string.touch_price_oco_conditional_price_repeat_error_msg), buttons, Gravity.CENTER);
                return;
            }
        }

        // Registration happens only when the popup actually opens, so a repeated show() while it
        // is visible does not register this object again; dismissal undoes the registration.
        if(dialog != null && !dialog.isShowing())
        {
            dialog.show();

            MasterApplication app = ((MasterApplication) BaseApplication.getInstance());
            app.getEventTracker().getQuoteManager().getEventBus().register(this);
            // Info is requested only for the first order's symbol; any Event_SymbolInfoUpdate on
            // this bus reaches onSymbolInfoUpdate on the main thread.
            app.getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Option, order.getSymbol().getCode());
        }
    }

    /*========================================================================================================*
     * EVENT BUS SUBSCRIBER
     *========================================================================================================*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event)
    {
        // Only events for the first order's symbol get through, so an event carrying just order2's
        // symbol id is ignored. A matching event rebuilds both titles from the names the two
        // symbols now return.
        if(!order.getSymbol().getCode().equals(event.m_SymbolInfo.id))
            return;

        // Change the Symbol Name title when symbol update.
        /* Set the Title of the Symbol here*/
        OrderForm.OrderSide orderSide = order.getSide();

        int buyOrSellColorId = -1;


        String nameAnBuySellText = String.format(Locale.ENGLISH, "[%s]  (%s)", order.getSymbol().getName(), orderSide.getDisplayName());
        SpannableString spannableTitle = new SpannableString(nameAnBuySellText);

        switch(orderSide)
        {
            case BUY:
                buyOrSellColorId = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_buy, null);
                break;
            case SELL:
                buyOrSellColorId = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_sell, null);
                break;
        }
        spannableTitle.setSpan(new ForegroundColorSpan(buyOrSellColorId), nameAnBuySellText.length()-3, nameAnBuySellText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        symbolNameView.setText(spannableTitle);

        // Second Symbol
        /* Set the Title of the Symbol here*/
        OrderForm.OrderSide orderSide2 = order2.getSide();

        int buyOrSellColorId2 = -1;

        String nameAnBuySellText2 = String.format(Locale.ENGLISH, "[%s]  (%s)", order2.getSymbol().getName(), orderSide2.getDisplayName());
        SpannableString spannableTitle2 = new SpannableString(nameAnBuySellText2);

        switch(orderSide2)
        {
            case BUY:
                buyOrSellColorId2 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_buy, null);
                break;
            case SELL:
                buyOrSellColorId2 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_sell, null);
                break;
        }
        spannableTitle2.setSpan(new ForegroundColorSpan(buyOrSellColorId2), nameAnBuySellText2.length()-3, nameAnBuySellText2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        symbolNameView2.setText(spannableTitle2);
    }
}
