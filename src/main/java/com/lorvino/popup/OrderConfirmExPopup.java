/*
 * Builds an order-confirmation dialog that shows the order's side, account and symbol, lets the
 * user adjust price, quantity, order type, time in force and strategy, and on confirm writes them
 * back into the OrderForm and sends it through the data store. Price and quantity each pair a
 * display TextView with an EditText: focusing the editor hides the display, and losing focus
 * commits the typed text through setPrice or setQuantity. watchKeyboard infers the soft keyboard
 * from the root frame's height and clears editor focus when it closes, which triggers that commit.
 * Changing the order type forces a matching time in force and price-row visibility.
 */
package com.lorvino.popup;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import app.core.MasterApplication;
import com.google.android.material.snackbar.Snackbar;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 委託確認Ex提示
 */
public class OrderConfirmExPopup {

    /**
     * The three selectors hold the current strategy, time in force and order type. submitOrder
     * copies their values into the order, and setting the order type also resets the time-in-force
     * selector.
     */
    private TextBinder.Binding<OrderForm.OrderStrategy> strategySelector;
    private TextBinder.Binding<OrderForm.TimeInForce> timeInForceSelector;
    private TextBinder.Binding<OrderForm.OrderType> orderTypeSelector;
    private OrderForm order;
    /**
     * The dialog's callback field, set through setDismissCallback, is read only when the dialog is
     * dismissed, so it can be set at any time before that.
     */
    private TouchDismissDialog<Boolean> dialog;
    private TextView symbolNameTv;
    private RelativeLayout closeConfirmRl;
    /**
     * Written by watchKeyboard from the frame's height and read by the touch listener to decide
     * whether a tap should first close the keyboard.
     */
    private boolean keyboardVisible = false;
    private TextView orderPriceTv;
    private EditText orderPriceEd;
    private TextView orderPriceDisplayTv;
    private View orderPriceGroup;
    private TextView orderQuantityTv;
    private EditText orderQuantityEd;
    private TextView orderQuantityDisplayTv;
    private View orderQuantityGroup;
    private TextView orderRoleTv;
    private View orderRoleCl;
    private TextView strategyTv;
    private View strategyCl;
    private TextView orderTypeTv;
    private View orderTypeCl;
    /**
     * Fallback quantity that setQuantity shows for zero, negative or unparsable input.
     */
    private int defaultQuantity = 1;

    /**
     * The flags only restrict the UI. isEnablePriceEdit hides the price row and, like
     * isEnableOrderType, locks the order-type row. totalVisible hides the quantity row.
     * isEnableTimeInForce and isEnableStrategy lock their rows and hide their icons. All views are
     * created against the activity returned by getCurrentActivity.
     */
    public OrderConfirmExPopup(String orderTypeStr, OrderForm order, boolean isEnableOrderType, boolean isEnableTimeInForce, boolean isEnableStrategy, boolean isEnablePriceEdit, boolean totalVisible) {
        this.order = order;
        dialog = new TouchDismissDialog<>(BaseApplication.getInstance().getCurrentActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
        // ADJUST_RESIZE makes the window shrink when the soft keyboard opens, and watchKeyboard
        // relies on that height change to detect the keyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        FrameLayout frameLayout = new FrameLayout(BaseApplication.getInstance().getCurrentActivity());
        View view = LayoutInflater.from(BaseApplication.getInstance().getCurrentActivity())
                .inflate(R.layout.popup_option_order_confirm_ex, frameLayout);
        ((TextView) view.findViewById(R.id.popup_order_option_confirm_ex_title_tv)).setText(orderTypeStr);
        // The frame is the root of the inflated layout, so its height is what changes when the
        // window resizes.
        watchKeyboard(frameLayout);
        view.findViewById(R.id.popup_order_option_confirm_ex_check_keyboard)
                .setOnTouchListener((v, event) -> {
                    // A touch-down while the keyboard is up hides the keyboard and consumes the
                    // event, so that tap does nothing else. With the keyboard closed, the touch
                    // passes through.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (keyboardVisible) {
                            hideKeyboard();
                            return true;
                        }
                    }
                    return false;
                });
        view.findViewById(R.id.popup_order_option_confirm_ex_back_mlimg)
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

        ((TextView) view.findViewById(R.id.popup_order_option_confirm_ex_buy_sell_tv))
                .setText(String.format("(%s)", side.getDisplayName()));
        ((TextView) view.findViewById(R.id.popup_order_option_confirm_ex_buy_sell_tv)).setTextColor(color);
        ((TextView) view.findViewById(R.id.popup_order_option_confirm_ex_account_tv))
                .setText(this.order.getAccount());
            // The name is shown in brackets, for example "[X]". A null or empty name leaves the
            // view's layout text.
            symbolNameTv = (TextView) view.findViewById(R.id.popup_order_option_confirm_ex_symbol_name_tv);
            String name = this.order.getSymbol().getName();
            if (!TextUtils.isEmpty(name)) {
            symbolNameTv.setText(String.format(Locale.ENGLISH, "[%s]", name));
        }
        ((TextView) view.findViewById(R.id.popup_order_option_confirm_ex_symbol_code_tv))
                .setText(String.format(Locale.ENGLISH, "%s %s %s%s",
                        this.order.getSymbol().getCode(),
                        this.order.getSymbol().getSuffix(),
                        this.order.getSymbol().getSubcode1(),
                        this.order.getSymbol().getSubcode2()));
        ((TextView) view.findViewById(R.id.popup_order_option_confirm_ex_symbol_code_tv)).setTextColor(color);

        this.orderPriceTv = (TextView) view.findViewById(R.id.popup_order_option_confirm_ex_order_price_tv);
        this.orderPriceEd = (EditText) view.findViewById(R.id.popup_order_option_confirm_ex_order_price_ed);
        this.orderPriceDisplayTv = (TextView) view.findViewById(R.id.popup_order_option_confirm_ex_order_price_display_tv);
        this.orderPriceGroup = view.findViewById(R.id.popup_order_option_confirm_ex_order_price_group);
        applyStrokeBackground(this.orderPriceEd);
        // INVISIBLE rather than GONE keeps the row's space in the layout.
        if (!isEnablePriceEdit) {
            this.orderPriceGroup.setVisibility(View.INVISIBLE);
        }

        // The plus button asks the symbol's requestDepth to step the shown price up and collects
        // the result in a buffer. If requestDepth throws, the old text is revalidated unchanged.
        // If nothing was appended by the time it returns, the text is empty and setPrice leaves
        // the price as it was.
        view.findViewById(R.id.popup_order_option_confirm_ex_order_price_add_img).setOnClickListener(v -> {
            String text = this.orderPriceTv.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                try {
                    StringBuffer stringBuffer = new StringBuffer();
                    this.order.getSymbol().requestDepth(SymbolQuote.AdjustMode.ADD, text, stringBuffer::append);
                    text = stringBuffer.toString();
                } catch (Exception e) {
                }
                this.setPrice(text, false);
            }
        });

        // This mirrors the plus button with SUBTRACT. Because hint is false in both, a step that
        // fails validation is dropped without a message.
        view.findViewById(R.id.popup_order_option_confirm_ex_order_price_less_img).setOnClickListener(v -> {
            String text = this.orderPriceTv.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                try {
                    StringBuffer stringBuffer = new StringBuffer();
                    this.order.getSymbol().requestDepth(SymbolQuote.AdjustMode.SUBTRACT, text, stringBuffer::append);
                    text = stringBuffer.toString();
                } catch (Exception e) {
                }
                this.setPrice(text, false);
            }
        });

        // Gaining focus hides the display TextView so the editor shows. Losing focus commits only
        // while the display is still hidden, so a second focus loss does not commit again. The
        // editor is cleared before setPrice, and hint true makes an invalid typed price show a
        // snackbar while the previous price stays.
        this.orderPriceEd.setOnFocusChangeListener((view1, hasFocus) -> {
            if (hasFocus) {
                this.orderPriceTv.setVisibility(View.INVISIBLE);
            } else {
                if (this.orderPriceTv.getVisibility() != View.VISIBLE) {
                    String text = this.orderPriceEd.getText().toString();
                    this.orderPriceEd.setText("");
                    this.setPrice(text, true);
                    this.orderPriceTv.setVisibility(View.VISIBLE);
                }
            }
        });
        // Seeds the price from the order without a message. If the price fails validation, the
        // layout's text remains.
        this.setPrice(this.order.getPrice(), false);

        this.orderQuantityTv = (TextView) view.findViewById(R.id.popup_order_option_confirm_ex_order_quantity_tv);
        this.orderQuantityEd = (EditText) view.findViewById(R.id.popup_order_option_confirm_ex_order_quantity_ed);
        this.orderQuantityDisplayTv = (TextView) view.findViewById(R.id.popup_order_option_confirm_ex_order_quantity_display_tv);
        this.orderQuantityGroup = view.findViewById(R.id.popup_order_option_confirm_ex_order_quantity_group);
        applyStrokeBackground(this.orderQuantityEd);
        if (!totalVisible) {
            this.orderQuantityGroup.setVisibility(View.INVISIBLE);
        }

        // Example: with "1" shown, plus gives "2". At the option limit L, plus gives L+1, which
        // setQuantity clamps back to L silently because hint is false. Unparsable text is passed
        // on, and setQuantity replaces it with defaultQuantity.
        view.findViewById(R.id.popup_order_option_confirm_ex_order_quantity_add_img).setOnClickListener(v -> {
            String text = this.orderQuantityTv.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                try {
                    long quantity = Long.parseLong(text);
                    quantity++;
                    this.setQuantity(String.valueOf(quantity), false);
                } catch (NumberFormatException e) {
                    this.setQuantity(text, false);
                }
            }
        });

        // Minus on "1" gives 0, which setQuantity replaces with defaultQuantity, so the stepper
        // never shows less than 1.
        view.findViewById(R.id.popup_order_option_confirm_ex_order_quantity_less_img).setOnClickListener(v -> {
            String text = this.orderQuantityTv.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                try {
                    long quantity = Long.parseLong(text);
                    quantity--;
                    this.setQuantity(String.valueOf(quantity), false);
                } catch (NumberFormatException e) {
                    this.setQuantity(text, false);
                }
            }
        });

        // Same commit pattern as the price editor, except that out-of-range quantities are
        // corrected rather than rejected, with a snackbar.
        this.orderQuantityEd.setOnFocusChangeListener((view1, hasFocus) -> {
            if (hasFocus) {
                this.orderQuantityTv.setVisibility(View.INVISIBLE);
            } else {
                if (this.orderQuantityTv.getVisibility() != View.VISIBLE) {
                    String text = this.orderQuantityEd.getText().toString();
                    this.orderQuantityEd.setText("");
                    this.setQuantity(text, true);
                    this.orderQuantityTv.setVisibility(View.VISIBLE);
                }
            }
        });
        // The starting quantity is the order's getOrderQuantity() value, clamped like any other input.
        this.setQuantity(String.valueOf(this.order.getOrderQuantity()), false);

        closeConfirmRl = (RelativeLayout) view.findViewById(R.id.popup_order_option_confirm_ex_close_order_confirm_rl);
        // Tapping the row toggles its selected state, and that state is what the dismiss listener
        // reports.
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

        // submitOrder closes the dialog only once the order is sent. If the quantity does not parse
        // or placing the order fails, the dialog stays open and the error is shown.
        confirmBtn.setOnClickListener(v -> {
            this.submitOrder();
        });
        dialog.showWithLayout(frameLayout,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                Gravity.CENTER);

        // Runs on every dismissal, whether from the back arrow, confirm or cancel, and passes the
        // close-confirm selection to the callback if one is set.
        dialog.setOnDismissListener(dialog -> {
            if (this.dialog.callback != null) {
                this.dialog.callback.onValue(closeConfirmRl.isSelected());
            }
        });

        orderRoleTv = (TextView) view.findViewById(R.id.popup_order_option_confirm_ex_order_role_tv);

        orderRoleCl = view.findViewById(R.id.popup_order_option_confirm_ex_order_role_cl);
        // The role row displays the time in force, so its lock follows isEnableTimeInForce.
        if (!isEnableTimeInForce) {
            orderRoleCl.setEnabled(false);
            view.findViewById(R.id.popup_order_option_confirm_ex_order_role_img).setVisibility(View.GONE);
        }

        strategyTv = (TextView) view.findViewById(R.id.popup_order_option_confirm_ex_order_strategy_tv);
        strategyCl = view.findViewById(R.id.popup_order_option_confirm_ex_order_strategy_cl);
        if (!isEnableStrategy) {
            strategyCl.setEnabled(false);
            view.findViewById(R.id.popup_order_option_confirm_ex_order_strategy_img).setVisibility(View.GONE);
        }

        orderTypeTv = (TextView) view.findViewById(R.id.popup_order_option_confirm_ex_order_type_tv);
        orderTypeCl = view.findViewById(R.id.popup_order_option_confirm_ex_order_type_cl);
        if (!isEnablePriceEdit || !isEnableOrderType) {
            orderTypeCl.setEnabled(false);
            view.findViewById(R.id.popup_order_option_confirm_ex_order_type_img).setVisibility(View.GONE);
        }

        // Offers every strategy, listed by display name.
        this.strategySelector = new TextBinder.Binding<OrderForm.OrderStrategy>() {

            @Override
            protected List<OrderForm.OrderStrategy> getItems() {
                return Arrays.asList(OrderForm.OrderStrategy.values());
            }

            @Override
            protected void apply(View view, TextView textView) {
                // apply hides the view it receives. The other two selectors do the same.
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.OrderStrategy item) {
                return item.getDisplayName();
            }
        };

        this.timeInForceSelector = new TextBinder.Binding<OrderForm.TimeInForce>() {

            @Override
            protected List<OrderForm.TimeInForce> getItems() {
                // Only LIMIT offers every time in force. Any other type, including a null value,
                // is limited to FOK and IOC.
                if (orderTypeSelector.getValue() != OrderForm.OrderType.LIMIT) {
                    List<OrderForm.TimeInForce> items = new ArrayList<>();
                    items.add(OrderForm.TimeInForce.FOK);
                    items.add(OrderForm.TimeInForce.IOC);
                    return items;
                }
                return Arrays.asList(OrderForm.TimeInForce.values());
            }

            @Override
            protected void apply(View view, TextView textView) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.TimeInForce item) {
                // Items are listed by enum constant name, whereas orderRoleTv is elsewhere set
                // from getLabel.
                return item.name();
            }
        };

        this.orderTypeSelector = new TextBinder.Binding<OrderForm.OrderType>() {

            @Override
            protected List<OrderForm.OrderType> getItems() {
                // Only these three order types can be chosen.
                return Arrays.asList(OrderForm.OrderType.LIMIT, OrderForm.OrderType.MARKET, OrderForm.OrderType.MARKET_PROTECTION);
            }

            @Override
            protected void prepare() {
                super.prepare();
                final OrderForm.OrderType type = this.getValue();
                if (isEnablePriceEdit) {
                    if (type == OrderForm.OrderType.MARKET || type == OrderForm.OrderType.MARKET_PROTECTION) {
                        if (orderPriceGroup != null) {
                            orderPriceGroup.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (orderPriceGroup != null) {
                            orderPriceGroup.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            protected void apply(View view, TextView textView) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.OrderType item) {
                return item.getDisplayName();
            }

            @Override
            public void setValue(OrderForm.OrderType value) {
                super.setValue(value);

                if (value == OrderForm.OrderType.MARKET
                        || value == OrderForm.OrderType.MARKET_PROTECTION) {
                    if (timeInForceSelector.getValue() != OrderForm.TimeInForce.IOC) {
                        timeInForceSelector.setValue(OrderForm.TimeInForce.IOC);
                        orderRoleTv.setText(OrderForm.TimeInForce.IOC.getLabel());
                    }
                    if (isEnablePriceEdit) {
                        if (orderPriceGroup != null) {
                            orderPriceGroup.setVisibility(View.INVISIBLE);
                        }
                    }
                    orderPriceDisplayTv.setText(getValue().getDisplayName());
                } else {
                    if (timeInForceSelector.getValue() != OrderForm.TimeInForce.ROD) {
                        timeInForceSelector.setValue(OrderForm.TimeInForce.ROD);
                        orderRoleTv.setText(OrderForm.TimeInForce.ROD.getLabel());
                    }
                    if (isEnablePriceEdit) {
                        if (orderPriceGroup != null) {
                            orderPriceGroup.setVisibility(View.VISIBLE);
                        }
                    }
                    orderPriceDisplayTv.setText(orderPriceTv.getText());
                }
            }
        };

        // The order of these calls matters. This setValue reads timeInForceSelector and the price
        // views, all created above, and forces IOC or ROD. The next line then replaces that with
        // the order's own time in force.
        this.orderTypeSelector.setValue(this.order.getOrderType());

        this.timeInForceSelector.setValue(this.order.getTimeInForce());

        this.strategySelector.setValue(this.order.getStrategy());

        TextBinder.bind(this.orderRoleCl, this.orderRoleTv, this.timeInForceSelector);
        TextBinder.bind(this.strategyCl, this.strategyTv, this.strategySelector);
        TextBinder.bind(this.orderTypeCl, this.orderTypeTv, this.orderTypeSelector);
    }

    // 設定按鈕的圓角漸層背景
    private void applyRoundedBackground(View view) {
        // 8 dp is converted to pixels and truncated to an int.
        int cornerRadiusPx = (int) CommonUtils.dpToPx(8.0f);

        int color1 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray17, null);
        int color2 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray18, null);

        // 預設正常狀態
        GradientDrawable normal = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        color1,
                        color2
                });
        // The eight values are x and y radius pairs for the four corners, starting at top-left and
        // going clockwise.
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

    private void applyStrokeBackground(View view) {
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray5, null);
        int strokeWidthPx = (int) CommonUtils.dpToPx(1.0f);
        // 建立一個無圓角的外框背景
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadii(new float[]{
                0, 0, // topLeft
                0, 0, // topRight
                0, 0, // bottomRight
                0, 0  // bottomLeft
        });

        // A dash width of 0 draws a solid stroke.
        background.setStroke(
                strokeWidthPx,                            // 線寬
                strokeColor,                          // 線顏色
                0,                           // 虛線寬度
                0                            // 虛線間距
        );
        background.setColor(0x00000000); // 無背景色

        // 設定給 EditText
        ViewCompat.setBackground(view, background);
    }

    /**
     * The listener is registered once on the frame and never removed, so it runs on every layout
     * pass.
     */
    private void watchKeyboard(View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int statusBarHeight = CommonUtils.getStatusBarHeight(BaseApplication.getInstance());
                Point size = new Point();
                BaseApplication.getInstance().getCurrentActivity().getWindowManager().getDefaultDisplay().getSize(size);
                // Example: a 2000 px display, an 80 px status bar and a 1920 px frame give 0, read
                // as keyboard closed. If the frame resizes to 1200 px, the offset is 720, read as
                // open.
                int offset = size.y - statusBarHeight - view.getHeight();
                if (offset > 0) {
                    if (!keyboardVisible) {
                        keyboardVisible = true;
                    }
                } else {
                    // Only on the open-to-closed transition, focus is cleared from an EditText.
                    // That fires its focus listener and commits what was typed.
                    if (keyboardVisible) {
                        keyboardVisible = false;
                        View focusedView = dialog.getCurrentFocus();
                        if (focusedView instanceof EditText) {
                            focusedView.clearFocus();
                        }
                    }
                }
            }
        });
    }

    /**
     * Text is accepted only if it parses as a positive number and the symbol's checkSymbol does
     * not return ERROR. Both price views then get the value without trailing zeros in plain
     * notation: "25.50" becomes "25.5" and "100.00" becomes "100". Rejected text leaves both views
     * unchanged, with a snackbar only when hint is true. Null or empty text is ignored.
     */
    private void setPrice(String text, boolean hint) {
        if (!TextUtils.isEmpty(text)) {
            SymbolQuote.CheckResult result = SymbolQuote.CheckResult.ERROR;
            try {
                // Zero, negative and unparsable text skip checkSymbol and leave the result at
                // ERROR.
                if (0 < Double.parseDouble(text)) {
                    result = this.order.getSymbol().checkSymbol(text);
                }
            } catch (Exception e) {
            }
            if (result != SymbolQuote.CheckResult.ERROR) {
                text = new BigDecimal(text).stripTrailingZeros().toPlainString();
                this.orderPriceTv.setText(text);
                this.orderPriceDisplayTv.setText(text);
            } else {
                if (hint) {
                    Snackbar.make(this.orderPriceTv, R.string.err_order_price, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * With option limit L, "5" is kept if 5 ≤ L. Values above L become L. Zero, negatives and
     * unparsable text become defaultQuantity. With hint true, each correction also shows a
     * snackbar. For any non-empty input, the summary view copies whatever quantity ends up shown.
     */
    private void setQuantity(String text, boolean hint) {
        if (!TextUtils.isEmpty(text)) {
            try {
                long value = Long.parseLong(text);
                long threshold = SymbolCache.MarketType.Option.getLimit();
                if (0 < value && value <= threshold) {
                    this.orderQuantityTv.setText(String.valueOf(value));
                } else {
                    if (value > threshold) {
                        this.orderQuantityTv.setText(String.valueOf(threshold));
                        if (hint) {
                            Snackbar.make(this.orderQuantityTv, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        this.orderQuantityTv.setText(String.valueOf(this.defaultQuantity));
                        if (hint) {
                            Snackbar.make(this.orderQuantityTv, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }
            } catch (NumberFormatException e) {
                this.orderQuantityTv.setText(String.valueOf(this.defaultQuantity));
                if (hint) {
                    Snackbar.make(this.orderQuantityTv, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                }
            }
            this.orderQuantityDisplayTv.setText(this.orderQuantityTv.getText());
        }
    }

    /**
     * Strategy, time in force, type and price are written to the order before the quantity is
     * parsed, so they stay on the order even if parsing or sending throws. The price is taken from
     * the display text, even for market types.
     */
    private void submitOrder() {
        this.order.setStrategy(this.strategySelector.getValue());
        this.order.setTimeInForce(this.timeInForceSelector.getValue());
        this.order.setOrderType(this.orderTypeSelector.getValue());
        this.order.setPrice(this.orderPriceTv.getText().toString());
        long quantity = 0;
        try {
            quantity = Long.parseLong(this.orderQuantityTv.getText().toString());
            this.order.setOrderQuantity(quantity);
            ((MasterApplication) BaseApplication.getInstance()).getDataStore().sendNewOrder(this.order);
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            String msg = e.getLocalizedMessage();
            // Falls back to toString when the exception has no localized message.
            Snackbar.make(this.orderQuantityTv, msg != null ? msg : e.toString(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The dismiss listener set in the constructor calls this listener with the close-confirm
     * selection.
     */
    public void setDismissCallback(TouchDismissDialog.Listener<Boolean> callback) {
        dialog.callback = callback;
    }

    /**
     * Repeated calls to show or dismiss are no-ops because of the isShowing checks.
     */
    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Clearing EditText focus first commits any typed price or quantity through the focus
     * listeners. The keyboard is then hidden with the focused view's window token. With nothing
     * focused, nothing happens. HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED
     * open.
     */
    public void hideKeyboard() {
        View focusedView = dialog.getCurrentFocus();
        if (focusedView != null) {
            if (focusedView instanceof EditText) {
                focusedView.clearFocus();
            }
            InputMethodManager imm = (InputMethodManager)
                    BaseApplication.getInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public boolean isShowing() {
        return (dialog != null && dialog.isShowing());
    }
}
