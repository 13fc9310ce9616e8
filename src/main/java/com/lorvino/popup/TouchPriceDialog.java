/*
 * Shows a full-screen confirmation popup for a single touch-price option order and, once the order
 * is confirmed, hands it to the application's data store. The constructor inflates the layout,
 * fills each field from the OrderForm, wires the buttons and installs a dismiss listener. show()
 * either rejects a buy-at-market order with a message dialog, or opens the popup, registers on the
 * quote manager's event bus and requests info for the symbol. onSymbolInfoUpdate then redraws the
 * title. When the popup is dismissed, the listener reports the sent flag to the callback set
 * through setResultListener and then unregisters from the bus.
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
public class TouchPriceDialog<T>
{
    /**
     * Only the send button sets this, and it does so before dismissing, so the dismiss listener
     * reports true for a sent order and false for back, cancel or any other dismissal.
     */
    private boolean             sent = false;
    private Activity            activity;
    private OrderForm           order;
    private TextView            symbolNameView;
    /**
     * Created once in the constructor; dismiss(), isShowing() and show() still test it for null.
     */
    private TouchDismissDialog  dialog;

    public TouchPriceDialog(Activity activity, OrderForm order)
    {
        this.activity = activity;
        this.order = order;

        dialog  = new TouchDismissDialog(this.activity, R.style.Theme_AppCompat_Light_NoActionBar);

        // inflate with a non-null root attaches the layout to layer0Fl and returns that root, so
        // popup is the FrameLayout itself and every findViewById below searches the inflated
        // children.
        FrameLayout layer0Fl = new FrameLayout(activity);
        View popup = LayoutInflater.from(activity).inflate(R.layout.popup_option_touch_price, layer0Fl);

        ((TextView) popup.findViewById(R.id.popup_touch_price_account_tv)).setText(order.getAccount());

        /* Set the Title of the Symbol here*/
        OrderForm.OrderSide orderSide = order.getSide();

        // Stays -1 for a side other than BUY or SELL, which as an ARGB int is opaque white; the
        // same value also colors the symbol code line below.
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
        // The span covers only the last three characters. With name "ABC" and a two-character side
        // label "XY", the text "[ABC]  (XY)" has length 11, so the span is [8, 11) and covers
        // "XY)".
        spannableTitle.setSpan(new ForegroundColorSpan(buyOrSellColorId), nameAnBuySellText.length()-3, nameAnBuySellText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        symbolNameView.setText(spannableTitle);

        // The call label is the default; it switches to the put label only when
        // OptionType.fromCode maps subcode2 to PUT.
        String optionTextDisplay = BaseApplication.getInstance().getResources().getString(R.string.option_call_upper_case);
        SymbolQuote.OptionType type = SymbolQuote.OptionType.fromCode(order.getSymbol().getSubcode2());
        if(type == SymbolQuote.OptionType.PUT)
            optionTextDisplay = BaseApplication.getInstance().getResources().getString(R.string.option_put_upper_case);

        TextView symbolCodeView = ((TextView) popup.findViewById(R.id.popup_touch_price_symbol_code_tv));
        // Type 1 is uniform auto-sizing. The next call limits it to 12 to 18 dp, converted to
        // pixels, in 1-pixel steps, so the text size for the suffix, subcode and option line is
        // chosen within that range to fit the view.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(symbolCodeView, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(symbolCodeView, (int)CommonUtils.dpToPx(12), (int)CommonUtils.dpToPx(18), 1, TypedValue.COMPLEX_UNIT_PX);
        symbolCodeView.setText(String.format(Locale.ENGLISH, "%s  %s  %s", order.getSymbol().getSuffix(),
                order.getSymbol().getSubcode1(), optionTextDisplay));
        symbolCodeView.setTextColor(buyOrSellColorId);



        /*-- Retrieve data from order and set it onto the UI --*/
        TextView touchCondText = popup.findViewById(R.id.popup_touch_price_touch_cond_tv);
        // The trigger price and sequence go in as stored on the order; buildTouchCondText uses the
        // condition to decide whether the sequence appears at all.
        touchCondText.setText(buildTouchCondText(order.getTouchCondition(), order.getTriggerPrice(), order.getSequence()));

        TextView quantityText = popup.findViewById(R.id.popup_touch_price_quantity_tv);
        quantityText.setText(String.valueOf(order.getOrderQuantity()));

        TextView priceText = popup.findViewById(R.id.popup_touch_price_price_tv);
        // An order type other than the three listed leaves the price view with whatever text the
        // layout gives it.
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

        TextView flagText = popup.findViewById(R.id.popup_touch_price_order_type_tv);
        flagText.setText(String.format ("%s  %s", order.getStrategy().getDisplayName(), order.getTimeInForce().getLabel()));

        /* Back button */
        View backBtn = popup.findViewById(R.id.popup_touch_price_back_mlimg);
        // Back only closes the popup; sent stays false, so the callback receives false.
        backBtn.setOnClickListener(v ->
        {
            dialog.dismiss();
        });

        View sendBtn = popup.findViewById(R.id.popup_touch_price_send_tv);
        applyCornerBackground(sendBtn);
        // sent is set before dismiss() because the dismiss listener reads it to report the result.
        sendBtn.setOnClickListener(v ->
        {
            sent = true;
            ((MasterApplication) BaseApplication.getInstance()).getDataStore().createTouchPriceCond(order);
            dialog.dismiss();
        });

        /* Cancel button */
        View cancelBtn = popup.findViewById(R.id.popup_touch_price_cancel_tv);
        applyCornerBackground(cancelBtn);
        // Cancel first sends a back press to the activity that BaseApplication reports as current,
        // then closes the popup 200 ms later through a runnable posted on the title view; the
        // callback again receives false.
        cancelBtn.setOnClickListener( v ->
        {
            BaseApplication.getInstance().getCurrentActivity().onBackPressed();
            symbolNameView.postDelayed(() -> dialog.dismiss(), 200);
        });

        // The content is handed to the dialog at full size and centered here; show() later calls
        // dialog.show() only while isShowing() is false.
        dialog.showWithLayout(layer0Fl, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT), Gravity.CENTER);
        // Runs on every dismissal, including through the back, send and cancel buttons and
        // dismiss(). The callback, if set, gets the sent flag; then this object is unregistered
        // from the quote event bus that show() registered it on.
        dialog.setOnDismissListener(dialogInterface ->
        {
            if(dialog.callback != null)
                dialog.callback.onValue(sent);

            ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getQuoteManager().getEventBus().unregister(this);
        });
    }

    /**
     * Maps the selected state to upDrawable, pressed to downDrawable and any other state to
     * normal. StateListDrawable uses the first entry that matches, so the empty state set must
     * stay last, and a view that is both selected and pressed shows upDrawable.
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
     * Builds "<label>  <condition><param>" and colors the condition and param. For example, label
     * "L", condition name ">=" and param "100" give "L  >=100", with the span at [3, 8). Shift
     * conditions add a second line holding the colored sequence count; any other condition gets
     * the tense suffix instead and leaves sequence unused.
     */
    private SpannableStringBuilder buildTouchCondText(OrderForm.TouchCondition condition, String param, int sequence)
    {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        sb.append(BaseApplication.getInstance().getResources().getString(R.string.touch_price_touch_cond_when_market_deal_price) + "  ");
        int start = sb.length();
        sb.append(condition.getDisplayName());
        sb.append(param);

        sb.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_cond, null)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // SHIFT_LESS_THAN pairs with the shift-up label and SHIFT_MORE_THAN with shift-down; both
        // color only the digits of sequence, not the tick-count word that follows.
        if(condition == OrderForm.TouchCondition.SHIFT_LESS_THAN)
        {
            sb.append("\n" + BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_up) + "  ");

            start = sb.length();
            sb.append(String.valueOf(sequence));
            sb.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_cond, null)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("  " + BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_tick_count));
        }
        else if(condition == OrderForm.TouchCondition.SHIFT_MORE_THAN)
        {
            sb.append("\n" + BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_down) + "  ");

            start = sb.length();
            sb.append(String.valueOf(sequence));
            sb.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_cond, null)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("  " + BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_tick_count));
        }
        else
        {
            sb.append("  " + BaseApplication.getInstance().getResources().getString(R.string.touch_price_touch_cond_tense));
        }


        return sb;
    }

    /**
     * Gives a button an 8 dp rounded vertical gradient: white over gray normally, gray over white
     * when selected or pressed. The two reversed drawables are built identically, so those two
     * states look the same.
     */
    private void applyCornerBackground(View view)
    {
        int radius = (int) CommonUtils.dpToPx(8);
        int whiteColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white1, null);
        int graColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray1, null);

        GradientDrawable normalDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {whiteColor, graColor});
        // The eight values are x and y radii for each of the four corners, so every corner gets
        // the same rounding.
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
     * Stores the listener on the dialog itself. Both the dismiss listener and the rejection
     * message's close button read it from there, so it must be set before show() for the result to
     * arrive.
     */
    public void setResultListener(TouchDismissDialog.Listener<T> listener)
    {
        dialog.callback = listener;
    }

    public void show()
    {
        // A touch-price buy order at market price is rejected before the dialog opens
        if(order.getSide() == OrderForm.OrderSide.BUY  && order.getOrderType() == OrderForm.OrderType.MARKET)
        {
            // Closing this message reports the still-false sent flag, because on this path the
            // popup never opens and its dismiss listener never runs. Only MARKET is caught, so a
            // buy with MARKET_PROTECTION goes on to the popup.
            DialogActivity.DialogButton closeButton = new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0", () ->
            {
                if(dialog.callback != null)
                    dialog.callback.onValue(sent);
            });

            ArrayList<DialogActivity.DialogButton> buttons = new ArrayList<>();
            buttons.add(closeButton);

            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity("", BaseApplication.getInstance().getString(R.string.option_touch_price_buy_market_price_error_msg), buttons, Gravity.CENTER);

            return;
        }



        // Registration happens only when the popup actually opens, so a second show() while it is
        // visible does not register this object again; dismissal undoes the registration.
        if(dialog != null && !dialog.isShowing())
        {
            dialog.show();

            MasterApplication app = ((MasterApplication) BaseApplication.getInstance());
            app.getEventTracker().getQuoteManager().getEventBus().register(this);
            // Any Event_SymbolInfoUpdate posted on that bus is delivered to onSymbolInfoUpdate on
            // the main thread.
            app.getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Option, order.getSymbol().getCode());
        }
    }

    /*========================================================================================================*
     * EVENT BUS SUBSCRIBER
     *========================================================================================================*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event)
    {
        // Events for any other symbol are ignored. For a match, only the title is rebuilt,
        // re-reading the name from the order's symbol; the code line set in the constructor is
        // left unchanged.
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
    }
}
