/*
 * Shows a full-screen confirmation dialog for a pair of touch-price orders, with one block of
 * labels per order, and on confirmation submits both in one call to the TradingReportManager
 * module. The constructor fills and wires the views and hands the layout to the dialog. show()
 * first runs the OCO trigger-price check; if that fails, it shows an error message through the
 * current activity instead of the popup. When the check passes, show() displays the dialog,
 * subscribes to the quote manager's event bus and requests futures symbol info for the first
 * order, and onSymbolInfoUpdate redraws both symbol lines. The sent flag reaches the caller's
 * callback either on dismissal or from the error dialog's close button.
 */
package com.lorvino.popup;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import app.core.MasterApplication;

import com.lorvino.common.CommonUtils;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * T is used only as the type argument of the listener given to setCallback.
 */
public class TwoSymbolTouchPricePopup<T> {

    /**
     * Result of checkOcoError, which show() switches on; only the repeat-error value stops the
     * popup from being shown.
     */
    enum ConditionCheckResult {
        SUCCESS,
        OCO_CONDITIONAL_PRICE_REPEAT_ERROR
    }

    /**
     * Set only by the send button. Both the dismiss listener and the error dialog's close button
     * pass the value it holds at that moment to the callback.
     */
    private boolean sent = false;

    private Activity activity;

    private OrderForm order;

    /**
     * Its labels go into the popup_touch_price2_ views, its trigger price is compared against the
     * first order's in checkOcoError, and it is submitted together with order.
     */
    private OrderForm secondOrder;

    private TouchDismissDialog dialog;

    /**
     * Kept as a field for onSymbolInfoUpdate and for posting the cancel handler's delayed dismiss.
     */
    private TextView symbolNameView;

    /**
     * Rewritten by onSymbolInfoUpdate, but only when an update matches the first order's symbol
     * code.
     */
    private TextView secondSymbolNameView;

    public TwoSymbolTouchPricePopup(Activity activity, OrderForm order, OrderForm secondOrder) {
        this.activity = activity;

        this.order = order;

        this.secondOrder = secondOrder;

        this.dialog = new TouchDismissDialog<>(this.activity, R.style.Theme_AppCompat_Light_NoActionBar);

        FrameLayout container = new FrameLayout(this.activity);
        // inflate with a non-null root attaches the layout and returns container, so view covers
        // both orders' blocks.
        View view = LayoutInflater.from(this.activity).inflate(R.layout.popup_futures_touch_price_two_symbol, container);

        TextView account = view.findViewById(R.id.popup_touch_price_account_tv);
        account.setText(order.getAccount());

        OrderForm.OrderSide side = order.getSide();

        symbolNameView = view.findViewById(R.id.popup_touch_price_symbol_name_with_prod_id_with_buy_sell_tv);
        // Produces text of the form "[NameCODE]  (S)", and the span below colors its last three
        // characters.
        String originalStr = String.format(Locale.ENGLISH, "[%s%s]  (%s)", order.getSymbol().getName(),
                order.getSymbol().getCode(), side.getDisplayName());
        SpannableString spannableString = new SpannableString(originalStr);
        int color;
        switch (side) {
            case BUY:
                color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_buy, null);
                break;
            case SELL:
                color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_sell, null);
                break;
            default:
                // -1 is opaque white as an ARGB int, used when the side is neither BUY nor SELL.
                color = -1;
                break;
        }
        // With a one-character side name the three colored characters are exactly "(S)"; with a
        // longer name they are its last two characters and the closing parenthesis.
        spannableString.setSpan(
                new ForegroundColorSpan(color),
                originalStr.length() - 3,
                originalStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        symbolNameView.setText(spannableString);

        TextView symbolCode = view.findViewById(R.id.popup_touch_price_symbol_code_tv);
        symbolCode.setText(order.getSymbol().getSuffix());
        symbolCode.setTextColor(color);

        // 第二個商品
        OrderForm.OrderSide secondSymbolSide = this.secondOrder.getSide();

        // Repeats the first block's formatting with secondOrder's symbol and side, writing to the
        // popup_touch_price2_ views.
        secondSymbolNameView = view.findViewById(R.id.popup_touch_price2_symbol_name_with_prod_id_with_buy_sell_tv);
        String secondOriginalStr = String.format(Locale.ENGLISH, "[%s%s]  (%s)", this.secondOrder.getSymbol().getName(),
                this.secondOrder.getSymbol().getCode(), secondSymbolSide.getDisplayName());
        SpannableString secondSpannableString = new SpannableString(secondOriginalStr);
        int secondColor;
        switch (secondSymbolSide) {
            case BUY:
                secondColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_buy, null);
                break;
            case SELL:
                secondColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_sell, null);
                break;
            default:
                secondColor = -1;
                break;
        }
        secondSpannableString.setSpan(
                new ForegroundColorSpan(secondColor),
                secondOriginalStr.length() - 3,
                secondOriginalStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        secondSymbolNameView.setText(secondSpannableString);

        TextView secondSymbolCode = view.findViewById(R.id.popup_touch_price2_symbol_code_tv);
        secondSymbolCode.setText(this.secondOrder.getSymbol().getSuffix());
        secondSymbolCode.setTextColor(secondColor);

        TextView touchCond = view.findViewById(R.id.popup_touch_price_touch_cond_tv);
        // Both condition labels are fixed resources, more-than for the first order and less-than
        // for the second, rather than read from either order's touch condition.
        touchCond.setText(buildTouchCondText(BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_more_than), order.getTriggerPrice()));

        TextView secondTouchCond = view.findViewById(R.id.popup_touch_price2_touch_cond_tv);
        secondTouchCond.setText(buildTouchCondText(BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_less_than), this.secondOrder.getTriggerPrice()));

        TextView quantity = view.findViewById(R.id.popup_touch_price_quantity_tv);
        quantity.setText(String.valueOf(order.getOrderQuantity()));

        TextView price = view.findViewById(R.id.popup_touch_price_price_tv);
        // Market types show the type's display name; any type not listed leaves the inflated text
        // in place.
        switch (order.getOrderType()) {
            case MARKET_PROTECTION:
            case MARKET:
                price.setText(order.getOrderType().getDisplayName());
                break;
            case LIMIT:
                price.setText(String.valueOf(order.getPrice()));
                break;
        }

        TextView secondQuantity = view.findViewById(R.id.popup_touch_price2_quantity_tv);
        secondQuantity.setText(String.valueOf(this.secondOrder.getOrderQuantity()));

        TextView secondPrice = view.findViewById(R.id.popup_touch_price2_price_tv);
        // Same rule as the first order's price, applied to secondOrder.
        switch (this.secondOrder.getOrderType()) {
            case MARKET_PROTECTION:
            case MARKET:
                secondPrice.setText(this.secondOrder.getOrderType().getDisplayName());
                break;
            case LIMIT:
                secondPrice.setText(String.valueOf(this.secondOrder.getPrice()));
                break;
        }

        TextView orderType = view.findViewById(R.id.popup_touch_price_order_type_tv);
        // Strategy, time-in-force label and day-trading name, separated by two spaces each.
        orderType.setText(String.format("%s  %s  %s",
                order.getStrategy().getDisplayName(),
                order.getTimeInForce().getLabel(),
                order.getDayTrading().getDisplayName()));

        TextView secondOrderType = view.findViewById(R.id.popup_touch_price2_order_type_tv);
        secondOrderType.setText(String.format("%s  %s  %s",
                this.secondOrder.getStrategy().getDisplayName(),
                this.secondOrder.getTimeInForce().getLabel(),
                this.secondOrder.getDayTrading().getDisplayName()));

        // Dismisses without setting sent, so the callback receives false.
        view.findViewById(R.id.popup_touch_price_two_symbol_futures_back_mlimg).setOnClickListener(v -> dialog.dismiss());

        View send = view.findViewById(R.id.popup_touch_price_send_tv);
        applyRoundedBackground(send);
        send.setOnClickListener(v -> {
            sent = true;

            // Both orders go out together through createTouchPriceCond, never one at a time from this
            // popup.
            BaseApplication.getInstance().getModule(TradingReportManager.class).createTouchPriceCond(order, this.secondOrder);
            // Dismissal runs the dismiss listener with sent now true.
            dialog.dismiss();
        });

        View cancel = view.findViewById(R.id.popup_touch_price_cancel_tv);
        applyRoundedBackground(cancel);
        cancel.setOnClickListener(v -> {
            // Sends a back press to the current activity, then dismisses 200 ms later through a
            // runnable posted on symbolNameView; sent stays false.
            BaseApplication.getInstance().getCurrentActivity().onBackPressed();
            symbolNameView.postDelayed(() -> dialog.dismiss(), 200);
        });

        // Hands the dialog the container as full-size, centered content.
        dialog.showWithLayout(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT), Gravity.CENTER);

        // Reads dialog.callback at dismissal time and undoes the event bus registration made in
        // show().
        dialog.setOnDismissListener(dialog1 -> {
            if (dialog.callback != null) {
                dialog.callback.onValue(sent);
            }

            MasterApplication app = (MasterApplication) BaseApplication.getInstance();
            app.getEventTracker().getQuoteManager().getEventBus().unregister(TwoSymbolTouchPricePopup.this);
        });
    }

    /**
     * OCO單錯誤檢查<br/>
     * 判斷兩個觸發價是否有衝突(order <= secondOrder)
     * 衝突條件:
     * 1. OCO單
     * 2. secondOrder.getTriggerPriceValue() - order.getTriggerPriceValue() >= 0.0
     *
     * @return conditionCheckResult
     */
    private ConditionCheckResult checkOcoError() {
        // Starts at SUCCESS, so any touch condition other than OCO passes without the prices being
        // compared.
        ConditionCheckResult conditionCheckResult = ConditionCheckResult.SUCCESS;
        if (order.getTouchCondition() == OrderForm.TouchCondition.OCO) {
            // The second trigger must be strictly below the first. With a first trigger of 100.0,
            // a second of 100.0 gives 0.0 and fails, 100.5 gives 0.5 and fails, and 99.5 gives
            // -0.5 and passes.
            if (secondOrder.getTriggerPriceValue() - order.getTriggerPriceValue() >= 0.0) {
                conditionCheckResult = ConditionCheckResult.OCO_CONDITIONAL_PRICE_REPEAT_ERROR;
            }
        }
        return conditionCheckResult;
    }

    /**
     * The first matching entry wins, so selected takes priority over pressed, and the empty-state
     * fallback has to stay last.
     */
    private StateListDrawable createStateDrawable(Drawable normal,
                                                  Drawable pressed,
                                                  Drawable selected) {
        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[]{android.R.attr.state_selected}, selected);
        sd.addState(new int[]{android.R.attr.state_pressed}, pressed);
        sd.addState(new int[]{}, normal);

        return sd;
    }

    /**
     * Takes the condition label as a ready string and always ends with the tense suffix on one
     * line. Example: label L with trigger "18000" gives the prefix, two spaces, "L18000" in the
     * touch color, two spaces, then the suffix.
     */
    private SpannableStringBuilder buildTouchCondText(String touchCondition, String triggerPrice) {
        // 市場成交價 觸及條件 觸及價
        SpannableStringBuilder cond = new SpannableStringBuilder();
        cond.append(BaseApplication.getInstance().getResources().getString(R.string.touch_price_touch_cond_when_market_deal_price) + "  ");

        // Recorded before appending so the span covers exactly the label and price; exclusive
        // bounds keep the suffix uncolored.
        int touchPriceStart = cond.length();
        cond.append(touchCondition);
        cond.append(triggerPrice);
        // set the color for touch price
        cond.setSpan(
                new ForegroundColorSpan(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_cond, null)),
                touchPriceStart,
                cond.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        cond.append("  " + BaseApplication.getInstance().getResources().getString(R.string.touch_price_touch_cond_tense));

        return cond;
    }

    /**
     * Builds an 8 dp rounded background, white-to-gray normally and gray-to-white when pressed or
     * selected.
     */
    private void applyRoundedBackground(View view) {
        // Truncated to an int, then used for both radii of every corner.
        int radius = (int) CommonUtils.dpToPx(8);
        int white = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white1, null);
        int gray = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray1, null);

        GradientDrawable normalBg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{white, gray}
        );
        // x/y pairs for top-left, top-right, bottom-right and bottom-left corners.
        normalBg.setCornerRadii(new float[]{
                radius, radius,
                radius, radius,
                radius, radius,
                radius, radius
        });

        GradientDrawable selectedBg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{gray, white}
        );
        selectedBg.setCornerRadii(new float[]{
                radius, radius,
                radius, radius,
                radius, radius,
                radius, radius
        });

        GradientDrawable pressedBg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{gray, white}
        );
        pressedBg.setCornerRadii(new float[]{
                radius, radius,
                radius, radius,
                radius, radius,
                radius, radius
        });

        // createStateDrawable expects normal, pressed, selected in that order.
        ViewCompat.setBackground(view, createStateDrawable(normalBg, pressedBg, selectedBg));
    }

    /**
     * No effect when already hidden; otherwise the dismiss listener runs.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Reflects only this popup's dialog, not the OCO error message shown by show().
     */
    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Stored on the dialog; read by both the dismiss listener and the error dialog's close button.
     */
    public void setCallback(final TouchDismissDialog.Listener<T> callback) {
        this.dialog.callback = callback;
    }

    public void show() {
        // The close button is built before the check. On the error path the popup is never shown,
        // so its dismiss listener never runs, and this button is how the callback is reached.
        ArrayList<DialogActivity.DialogButton> buttons = new ArrayList<>();
        buttons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0", () -> {
            // The callback is looked up when the button is pressed, so a setCallback call made
            // after show() still takes effect.
            TouchDismissDialog.Listener callback = this.dialog.callback;
            if (callback != null) {
                callback.onValue(sent);
            }
        }));

        // OCO錯誤檢查
        switch (checkOcoError()) {
            case OCO_CONDITIONAL_PRICE_REPEAT_ERROR:
                // Shows the message with an empty title, centered. It returns before the dialog is
                // shown or the event bus registration happens, so no symbol updates arrive on this
                // path.
                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity("",
                        BaseApplication.getInstance().getString(R.string.touch_price_oco_conditional_price_repeat_error_msg),
                        buttons,
                        Gravity.CENTER);
                return;
            default:
                // Skips the show and registration when the dialog is already visible, which avoids
                // registering on the event bus twice.
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();

                    MasterApplication app = (MasterApplication) BaseApplication.getInstance();
                    app.getEventTracker().getQuoteManager().getEventBus().register(this);
                    // Symbol info is requested only for the first order's code.
                    app.getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, order.getSymbol().getCode());
                }
                return;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event_symbolInfoUpdate) {
        // Only an update whose id equals the first order's symbol code triggers a redraw, and that
        // redraw rewrites both symbol lines; an update carrying only the second order's code is
        // ignored.
        if (order.getSymbol().getCode().equals(event_symbolInfoUpdate.m_SymbolInfo.id)) {
            OrderForm.OrderSide side = order.getSide();

            String originalStr = String.format(Locale.ENGLISH, "[%s%s]  (%s)", order.getSymbol().getName(),
                    order.getSymbol().getCode(), side.getDisplayName());
            SpannableString spannableString = new SpannableString(originalStr);
            // There is no default branch, so a side other than BUY or SELL keeps -1, opaque white.
            int color = -1;
            switch (side) {
                case BUY:
                    color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_buy, null);
                    break;
                case SELL:
                    color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_sell, null);
                    break;
            }
            spannableString.setSpan(
                    new ForegroundColorSpan(color),
                    originalStr.length() - 3,
                    originalStr.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            symbolNameView.setText(spannableString);

            // 第二個商品
            OrderForm.OrderSide secondSide = secondOrder.getSide();

            // Rebuilds the second line with the same format and coloring as the constructor's
            // second block.
            String secondOriginalStr = String.format(Locale.ENGLISH, "[%s%s]  (%s)", secondOrder.getSymbol().getName(),
                    secondOrder.getSymbol().getCode(), secondSide.getDisplayName());
            SpannableString secondSpannableStr = new SpannableString(secondOriginalStr);
            int secondColor = -1;
            switch (secondSide) {
                case BUY:
                    secondColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_buy, null);
                    break;
                case SELL:
                    secondColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_sell, null);
                    break;
            }
            secondSpannableStr.setSpan(
                    new ForegroundColorSpan(secondColor),
                    secondOriginalStr.length() - 3,
                    secondOriginalStr.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            secondSymbolNameView.setText(secondSpannableStr);
        }
    }
}
