/*
 * Shows a read-only summary of an OrderForm: side, account, symbol, time in force with strategy,
 * price and quantity. On confirm it sends the order unchanged through the application's data store
 * and dismisses. Cancel and the back arrow dismiss without calling sendNewOrder. Every dismissal
 * reports the close-confirm toggle to the callback set through setDismissCallback, which may be
 * set at any time before the dialog closes. Nothing here validates or edits the order.
 */
package com.lorvino.popup;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import app.core.MasterApplication;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.core.order.OrderForm;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

import java.util.Locale;

/**
 * 委託明細提示
 */
public class OrderConfirmPopup {

    private TouchDismissDialog<Boolean> dialog;
    private TextView symbolNameTv;
    private RelativeLayout closeConfirmRl;
    private OrderForm order;

    public OrderConfirmPopup(String orderTypeStr, OrderForm order) {
        this.order = order;
        dialog = new TouchDismissDialog<>(BaseApplication.getInstance().getCurrentActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
        FrameLayout frameLayout = new FrameLayout(BaseApplication.getInstance().getCurrentActivity());
        View view = LayoutInflater.from(BaseApplication.getInstance().getCurrentActivity())
                .inflate(R.layout.popup_option_order_confirm, frameLayout);
        ((TextView) view.findViewById(R.id.popup_order_option_confirm_title_tv))
                .setText(orderTypeStr);
        view.findViewById(R.id.popup_order_option_confirm_back_mlimg)
                .setOnClickListener(v -> dismiss());

        OrderForm.OrderSide side = this.order.getSide();
        // For a side other than BUY or SELL the color stays -1, which as an ARGB int is opaque
        // white.
        int color = -1;

        switch (side) {
            case BUY:
                color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.sys_buy, null);
                break;
            case SELL:
                color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.sys_sell, null);
                break;
        }

            ((TextView) view.findViewById(R.id.popup_order_option_confirm_buy_sell_tv))
                    .setText(String.format("(%s)", side.getDisplayName()));
            ((TextView) view.findViewById(R.id.popup_order_option_confirm_buy_sell_tv)).setTextColor(color);
            ((TextView) view.findViewById(R.id.popup_order_option_confirm_account_tv))
                    .setText(this.order.getAccount());
            symbolNameTv = (TextView) view.findViewById(R.id.popup_order_option_confirm_symbol_name_tv);
            String name = this.order.getSymbol().getName();
            // The name is shown in brackets. A null or empty name leaves the view's layout text.
            if (!TextUtils.isEmpty(name)) {
                symbolNameTv.setText(String.format(Locale.ENGLISH, "[%s]", name));
            }
            ((TextView) view.findViewById(R.id.popup_order_option_confirm_symbol_code_tv))
                    .setText(String.format(Locale.ENGLISH, "%s %s %s%s",
                            this.order.getSymbol().getCode(),
                            this.order.getSymbol().getSuffix(),
                            this.order.getSymbol().getSubcode1(),
                            this.order.getSymbol().getSubcode2()));
            ((TextView) view.findViewById(R.id.popup_order_option_confirm_symbol_code_tv)).setTextColor(color);
            ((TextView) view.findViewById(R.id.popup_order_option_confirm_order_type_tv))
                    .setText(String.format("%s  %s",
                            this.order.getTimeInForce().getLabel(),
                            this.order.getStrategy().getDisplayName()));

            // MARKET and MARKET_PROTECTION show the type's display name instead of a price, and
            // LIMIT shows the price through String.valueOf. Any other type leaves the layout's
            // text.
            TextView priceTv = (TextView) view.findViewById(R.id.popup_order_option_confirm_price_tv);
            switch (this.order.getOrderType()) {
                case MARKET_PROTECTION:
                case MARKET:
                    priceTv.setText(this.order.getOrderType().getDisplayName());
                    break;
                case LIMIT:
                    priceTv.setText(String.valueOf(this.order.getPrice()));
                    break;
            }
            ((TextView) view.findViewById(R.id.popup_order_option_confirm_quantity_tv))
                    .setText(String.valueOf(this.order.getOrderQuantity()));
            // Tapping the row toggles its selected state, and that state is what the dismiss
            // listener reports.
            closeConfirmRl = (RelativeLayout) view.findViewById(R.id.popup_order_option_confirm_close_order_confirm_rl);
            closeConfirmRl.setOnClickListener(v -> closeConfirmRl.setSelected(!closeConfirmRl.isSelected()));
            TextView cancelBtn = (TextView) view.findViewById(R.id.order_option_cancel_order_btn);
            cancelBtn.setText(BaseApplication.getInstance().getString(R.string.sys_cancel));
            applyRoundedBackground(cancelBtn);
            // Cancel sends a back press to the current activity, then dismisses this dialog 200 ms
            // later through a post on the button.
            cancelBtn.setOnClickListener(v -> {
                BaseApplication.getInstance().getCurrentActivity().onBackPressed();
                cancelBtn.postDelayed(() -> dialog.dismiss(), 200);
            });
            TextView confirmBtn = (TextView) view.findViewById(R.id.order_option_ok_order_btn);
            confirmBtn.setText(BaseApplication.getInstance().getString(R.string.order_confirm));
            applyRoundedBackground(confirmBtn);
            // The order is sent exactly as passed to the constructor, and the dialog is dismissed
            // as soon as sendNewOrder returns.
            confirmBtn.setOnClickListener(v -> {
                ((MasterApplication) BaseApplication.getInstance()).getDataStore().sendNewOrder(this.order);
                dismiss();
            });
        dialog.showWithLayout(frameLayout,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                Gravity.CENTER);
        // Runs on every dismissal and passes the close-confirm selection to the callback if one is
        // set.
        dialog.setOnDismissListener(dialog -> {
            if (this.dialog.callback != null) {
                this.dialog.callback.onValue(closeConfirmRl.isSelected());
            }
        });
    }

    // 設定按鈕的圓角漸層背景
    private void applyRoundedBackground(View view) {
        // 8 dp is converted to pixels and truncated to an int, giving the same radius for all four
        // corners.
        int cornerRadiusPx = (int) CommonUtils.dpToPx( 8.0f);

        int color1 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray17, null);
        int color2 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray18, null);

        // 預設正常狀態
        GradientDrawable normal = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        color1,
                        color2
                });
        normal.setCornerRadii(new float[]{
                cornerRadiusPx, cornerRadiusPx,
                cornerRadiusPx, cornerRadiusPx,
                cornerRadiusPx, cornerRadiusPx,
                cornerRadiusPx, cornerRadiusPx
        });

        // 點擊 Downcolor背景
        GradientDrawable pressed = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{color2, color1}
        );
        pressed.setCornerRadii(new float[]{
                cornerRadiusPx, cornerRadiusPx, // TL
                cornerRadiusPx, cornerRadiusPx, // TR
                cornerRadiusPx, cornerRadiusPx, // BR
                cornerRadiusPx, cornerRadiusPx  // BL
        });

        GradientDrawable disabled = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{color2, color1}
        );
        disabled.setCornerRadii(new float[]{
                cornerRadiusPx, cornerRadiusPx, // TL
                cornerRadiusPx, cornerRadiusPx, // TR
                cornerRadiusPx, cornerRadiusPx, // BR
                cornerRadiusPx, cornerRadiusPx  // BL
        });

        // 使用 StateListDrawable 管理不同状态
        StateListDrawable stateDrawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches. The pressed entry must come
        // before the empty set, which matches every state.
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        stateDrawable.addState(new int[]{}, normal);

        // 設置背景
        ViewCompat.setBackground(view, stateDrawable);
    }

    /**
     * Calling this when the dialog is already closed does nothing.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return (dialog != null && dialog.isShowing());
    }

    /**
     * The listener is stored on the dialog and read only at dismissal, then called with whether
     * the close-confirm row is selected.
     */
    public void setDismissCallback(TouchDismissDialog.Listener<Boolean> callback) {
        dialog.callback = callback;
    }

    /**
     * Calling this while the dialog is already showing does nothing.
     */
    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
