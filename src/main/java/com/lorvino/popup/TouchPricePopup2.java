/*
 * Shows a full-screen confirmation dialog for a single touch-price order, fills its labels from an
 * OrderForm, and sends the order through the application's data store when the user confirms. The
 * constructor builds and wires every view and hands the layout to the dialog. show() then displays
 * the dialog, subscribes this object to the quote manager's event bus and requests futures symbol
 * info, and onSymbolInfoUpdate redraws the symbol line when a matching update arrives. The sent
 * flag is shared between the send button and the dismiss listener, which reports it to the
 * caller's callback and unsubscribes from the event bus on every dismissal.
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
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * T is used only as the type argument of the listener given to setCallback; nothing else in the
 * class refers to it.
 */
public class TouchPricePopup2<T> {

    /**
     * Becomes true only in the send handler, just before dismissing, so the dismiss listener
     * reports true for a sent order and false for the back image, the cancel button or any other
     * dismissal.
     */
    private boolean sent = false;

    private Activity activity;

    private OrderForm order;

    /**
     * Created in the constructor and never reassigned; it holds the callback slot that setCallback
     * fills and that the dismiss listener reads.
     */
    private TouchDismissDialog dialog;

    /**
     * Kept as a field because onSymbolInfoUpdate rewrites its text after construction, and the
     * cancel handler posts its delayed dismiss through it.
     */
    private TextView symbolNameView;

    public TouchPricePopup2(Activity activity, OrderForm order) {
        this.activity = activity;

        this.order = order;

        this.dialog = new TouchDismissDialog<>(this.activity, R.style.Theme_AppCompat_Light_NoActionBar);

        FrameLayout container = new FrameLayout(this.activity);
        // With a non-null root, inflate attaches the layout to container and returns that root, so
        // view is the container itself and each findViewById below searches the whole inflated
        // layout.
        View view = LayoutInflater.from(this.activity).inflate(R.layout.popup_futures_touch_price, container);

        TextView account = view.findViewById(R.id.popup_touch_price_account_tv);
        account.setText(order.getAccount());

        OrderForm.OrderSide side = order.getSide();

        symbolNameView = view.findViewById(R.id.popup_touch_price_symbol_name_with_prod_id_with_buy_sell_tv);
        // Produces text of the form "[NameCODE]  (S)": name and code run together inside brackets,
        // then two spaces, then the side's display name in parentheses.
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
                // As an ARGB int, -1 is opaque white, used for any side other than BUY or SELL.
                color = -1;
                break;
        }
        // Colors only the final three characters. With a one-character side name such as S, that
        // is exactly "(S)"; with a longer name it is the name's last two characters plus the
        // closing parenthesis.
        spannableString.setSpan(
                new ForegroundColorSpan(color),
                originalStr.length() - 3,
                originalStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        symbolNameView.setText(spannableString);

        TextView symbolCode = view.findViewById(R.id.popup_touch_price_symbol_code_tv);
        symbolCode.setText(order.getSymbol().getSuffix());
        // Reuses the side color, so the suffix matches the colored side marker on the line above.
        symbolCode.setTextColor(color);

        TextView touchCond = view.findViewById(R.id.popup_touch_price_touch_cond_tv);
        touchCond.setText(buildTouchCondText(order.getTouchCondition(), order.getTriggerPrice(), order.getSequence()));

        TextView quantity = view.findViewById(R.id.popup_touch_price_quantity_tv);
        quantity.setText(String.valueOf(order.getOrderQuantity()));

        TextView price = view.findViewById(R.id.popup_touch_price_price_tv);
        // Market order types show the type's display name instead of a number; any order type not
        // listed here leaves the view's text as inflated.
        switch (order.getOrderType()) {
            case MARKET_PROTECTION:
            case MARKET:
                price.setText(order.getOrderType().getDisplayName());
                break;
            case LIMIT:
                price.setText(String.valueOf(order.getPrice()));
                break;
        }

        TextView orderType = view.findViewById(R.id.popup_touch_price_order_type_tv);
        orderType.setText(String.format("%s  %s  %s",
                order.getStrategy().getDisplayName(),
                order.getTimeInForce().getLabel(),
                order.getDayTrading().getDisplayName()));

        // Dismisses without touching sent, so the callback receives false.
        view.findViewById(R.id.popup_touch_price_futures_back_mlimg).setOnClickListener(v -> dialog.dismiss());

        View send = view.findViewById(R.id.popup_touch_price_send_tv);
        applyRoundedBackground(send);
        send.setOnClickListener(v -> {
            sent = true;

            // The cast throws ClassCastException unless the application instance is a
            // MasterApplication.
            MasterApplication app = (MasterApplication) BaseApplication.getInstance();

            // send order
            app.getDataStore().createTouchPriceCond(order);

            // Dismissal runs the dismiss listener, which delivers the now-true sent flag and
            // unregisters from the event bus.
            dialog.dismiss();
        });

        View cancel = view.findViewById(R.id.popup_touch_price_cancel_tv);
        applyRoundedBackground(cancel);
        cancel.setOnClickListener(v -> {
            // Passes a back press to whichever activity is current, then posts the dismiss through
            // symbolNameView to run 200 ms later; sent stays false.
            BaseApplication.getInstance().getCurrentActivity().onBackPressed();
            symbolNameView.postDelayed(() -> dialog.dismiss(), 200);

        });

        // Gives the dialog the container as its content, stretched to full width and height and
        // centered.
        dialog.showWithLayout(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT), Gravity.CENTER);

        // Reads dialog.callback at dismissal time, so setCallback may be called at any point
        // before then; the unregister undoes the registration made in show().
        dialog.setOnDismissListener(dialog1 -> {
            if (dialog.callback != null) {
                dialog.callback.onValue(sent);
            }

            MasterApplication app = (MasterApplication) BaseApplication.getInstance();
            app.getEventTracker().getQuoteManager().getEventBus().unregister(TouchPricePopup2.this);
        });
    }

    /**
     * StateListDrawable uses the first entry whose states match, so selected wins over pressed
     * when both apply. The empty state set matches everything and must stay last, or it would hide
     * the other two.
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
     * Builds a prefix, then the condition name and trigger price in the touch color. The two shift
     * conditions add a second line showing the tick count; every other condition gets the tense
     * suffix. Example: SHIFT_MORE_THAN with sequence 2 gives a second line of the shift-down
     * label, "2" in the touch color, and the tick-count label.
     */
    private SpannableStringBuilder buildTouchCondText(OrderForm.TouchCondition touchCondition, String triggerPrice,
                                                      int sequence) {
        // 市場成交價 觸及條件 觸及價；追價單另起一行顯示追價檔數
        SpannableStringBuilder cond = new SpannableStringBuilder();
        cond.append(BaseApplication.getInstance().getResources().getString(R.string.touch_price_touch_cond_when_market_deal_price) + "  ");

        // Taking the length before appending makes the span start exactly at the condition name.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps later appends from inheriting the color.
        int touchPriceStart = cond.length();
        cond.append(touchCondition.getDisplayName());
        cond.append(triggerPrice);
        // set the color for touch price
        cond.setSpan(
                new ForegroundColorSpan(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_cond, null)),
                touchPriceStart,
                cond.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // SHIFT_LESS_THAN is paired with the shift-up label and SHIFT_MORE_THAN with shift-down;
        // sequence appears only in these two branches.
        if (touchCondition == OrderForm.TouchCondition.SHIFT_LESS_THAN) {
            cond.append("\n" + BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_up) + "  ");
            int sequenceStart = cond.length();
            cond.append(String.valueOf(sequence));
            // set the color for sequence
            cond.setSpan(
                    new ForegroundColorSpan(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_cond, null)),
                    sequenceStart,
                    cond.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            cond.append("  " + BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_tick_count));
        } else if (touchCondition == OrderForm.TouchCondition.SHIFT_MORE_THAN) {
            cond.append("\n" + BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_down) + "  ");
            int sequenceStart = cond.length();
            cond.append(String.valueOf(sequence));
            // set the color for sequence
            cond.setSpan(
                    new ForegroundColorSpan(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_cond, null)),
                    sequenceStart,
                    cond.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            cond.append("  " + BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_tick_count));
        } else {
            // All other conditions stay on one line and ignore sequence.
            cond.append("  " + BaseApplication.getInstance().getResources().getString(R.string.touch_price_touch_cond_tense));
        }

        return cond;
    }

    /**
     * Sets an 8 dp rounded gradient background. It runs white-to-gray top to bottom normally and
     * gray-to-white when pressed or selected.
     */
    private void applyRoundedBackground(View view) {
        // The pixel value is truncated to an int before it is used for every corner.
        int radius = (int) CommonUtils.dpToPx(8);
        int white = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white1, null);
        int gray = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray1, null);

        GradientDrawable normalBg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{white, gray}
        );
        // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so all four corners get the same circular radius.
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

        // Argument order matters: createStateDrawable takes normal, then pressed, then selected.
        ViewCompat.setBackground(view, createStateDrawable(normalBg, pressedBg, selectedBg));
    }

    /**
     * Does nothing when the dialog is already hidden; otherwise dismissal runs the dismiss
     * listener as usual.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * The listener is stored on the dialog rather than on this object; the dismiss listener
     * delivers the sent flag through it.
     */
    public void setCallback(final TouchDismissDialog.Listener<T> callback) {
        this.dialog.callback = callback;
    }

    /**
     * Acts only when the dialog is not showing, so a repeated call does not register this object
     * on the event bus a second time. The futures symbol info request uses the same code that
     * onSymbolInfoUpdate filters on.
     */
    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();

            MasterApplication app = (MasterApplication) BaseApplication.getInstance();
            app.getEventTracker().getQuoteManager().getEventBus().register(this);
            app.getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, order.getSymbol().getCode());
        }
    }

    /**
     * Delivered on the main thread, which lets it update symbolNameView. It ignores other symbol
     * codes and rebuilds the same side-colored text as the constructor. It has no default branch,
     * so color keeps its initial -1 for sides other than BUY or SELL.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event_symbolInfoUpdate) {
        if (order.getSymbol().getCode().equals(event_symbolInfoUpdate.m_SymbolInfo.id)) {
            OrderForm.OrderSide side = order.getSide();

            String originalStr = String.format(Locale.ENGLISH, "[%s%s]  (%s)", order.getSymbol().getName(),
                    order.getSymbol().getCode(), side.getDisplayName());
            SpannableString spannableString = new SpannableString(originalStr);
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
        }
    }
}
