/*
 * Builds a full-screen dialog for an existing order, where the user can cancel the order or send
 * it again with a smaller quantity. The constructor does all the setup. It fills the header and
 * price rows from the OrderForm and records any problem it finds in the error field. It then wires
 * the quantity editor, the stepper buttons and the action buttons, and passes the view to the
 * dialog through showWithLayout. show() either reports that error to the listener or opens the
 * dialog, and the dismiss listener reports error again on every close. The quantity label is the
 * shared value: setQuantity writes it, the stepper buttons read it, and amendOrder parses it when
 * sending.
 */
package com.lorvino.popup;

import android.content.Context;
import android.graphics.Color;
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
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;
import app.core.MasterApplication;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

import java.util.Locale;

public class AmendConfirmPopup {

    /**
     * The order being amended. Its getOrderQuantity() is both the starting quantity and the upper
     * bound in setQuantity, and amendOrder overwrites it before sending.
     */
    private OrderForm order;
    /**
     * Holds the quantity that will be sent. The stepper buttons and amendOrder read it, and it is
     * hidden while quantityEdit has focus.
     */
    private TextView quantityText;
    /**
     * A second copy of the label text, refreshed at the end of every setQuantity call with
     * non-empty input.
     */
    private TextView quantityDisplayText;
    /**
     * Typed input. When focus leaves, its text moves into the label through setQuantity, and the
     * editor is then cleared.
     */
    private EditText quantityEdit;

    /**
     * Updated by the global layout listener from observeKeyboardVisibility. The check_keyboard
     * touch listener uses it to decide whether a tap should only hide the keyboard.
     */
    private boolean keyboardVisible = false;
    /**
     * The result handed to the listener. It stays NONE unless the constructor finds an unsupported
     * order type, an empty price or an empty stop price, and a later check overwrites an earlier
     * one. When it is not NONE, show() reports it instead of opening the dialog.
     */
    private ValidationError error = ValidationError.NONE;

    private TouchDismissDialog<ValidationError> dialog;

    /**
     * Must run while getCurrentActivity() returns the activity that will host the dialog, because
     * the dialog, the frame and the inflater are all built from it. The listener receives error on
     * every dismissal.
     */
    public AmendConfirmPopup(OrderForm order, String timestamp, TouchDismissDialog.Listener<ValidationError> listener) {
        this.order = order;
        BaseApplication.getInstance().getCurrentActivity();
        dialog = new TouchDismissDialog<>(BaseApplication.getInstance().getCurrentActivity(),
                R.style.Theme_AppCompat_Light_NoActionBar);
        setResultCallback(listener);
        Window window = dialog.getWindow();
        if (null != window) {
            // With ADJUST_RESIZE the window shrinks when the keyboard opens, so the frame loses
            // height, and observeKeyboardVisibility reads that drop as the keyboard height.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                    WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION);
        }

        FrameLayout frameLayout = new FrameLayout(BaseApplication.getInstance().getCurrentActivity());
        // Inflating with a non-null root attaches the layout to frameLayout and returns
        // frameLayout itself, so rootView is the frame and contains every view looked up below.
        View rootView = LayoutInflater.from(BaseApplication.getInstance().getCurrentActivity())
                .inflate(R.layout.popup_out_board_futures_amend_confirm, frameLayout);

        observeKeyboardVisibility(frameLayout);
        // 检查键盘的触屏事件，隐藏键盘展示popup
        rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_check_keyboard)
                .setOnTouchListener((v, event) -> {
                    // While the keyboard is up, the first tap only closes it and is consumed here.
                    // With the keyboard hidden, the touch is not consumed.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && keyboardVisible) {
                        hideKeyboard();
                        return true;
                    } else {
                        return false;
                    }
                });
        rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_back_mlimg).setOnClickListener(v -> {
            dismiss();
        });

        // Stays -1 (opaque white as an ARGB int) for any side other than BUY or SELL.
        int orderSideColor = -1;
        OrderForm.OrderSide side = order.getSide();
        // header info
        switch (side) {
            case BUY:
                orderSideColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.sys_buy, null);
                break;
            case SELL:
                orderSideColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.sys_sell, null);
                break;
        }
        // exchange
        TextView exchange = rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_exchange_tv);
        exchange.setText(order.getSymbol().getExchange());
        // side
        TextView buySell = rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_buy_sell_tv);
        // For example, a side whose display name is Buy shows as (Buy).
        buySell.setText(String.format("(%s)", side.getDisplayName()));
        buySell.setTextColor(orderSideColor);
        // timestamp
        TextView time_tv = rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_time_tv);
        time_tv.setText(timestamp);
        // account
        TextView account_tv = rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_account_tv);
        // The account is shown in the form returned by toOutBoardCustId, not as it is stored on
        // the order.
        account_tv.setText(BaseApplication.getInstance().getModule(TradingReportManager.class).toOutBoardCustId(order.getAccount()));
        // symbolName
        TextView symbolName = rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_symbol_name_tv);
        String symbolName_str = order.getSymbol().getName();
        // An empty name leaves the layout's own text in place; otherwise a name X shows as [X].
        if (!TextUtils.isEmpty(symbolName_str)) {
            symbolName.setText(String.format(Locale.ENGLISH, "[%s]", symbolName_str));
        }
        // symbolCode
        TextView symbolCode = rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_symbol_code_tv);
        // Code and suffix are joined by one space, so code 1234 with suffix AB shows as 1234 AB.
        symbolCode.setText(String.format(Locale.ENGLISH, "%s %s", order.getSymbol().getCode(), order.getSymbol().getSuffix()));
        symbolCode.setTextColor(orderSideColor);
        // detail order
        OrderForm.OrderType orderType = order.getOrderType();
        // order type
        if (orderType == OrderForm.OrderType.STOP_MARKET || orderType == OrderForm.OrderType.MARKET ||
                orderType == OrderForm.OrderType.STOP_LIMIT || orderType == OrderForm.OrderType.LIMIT) {
            TextView order_type_tv = rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_order_type_tv);
            order_type_tv.setText(orderType.getDisplayName());
        } else {
            error = ValidationError.ORDER_TYPE_ERROR;
        }
        // order strategy
        TextView order_strategy_tv = rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_order_strategy_tv);
        // The strategy row always shows AUTOMATIC, whatever the order holds.
        order_strategy_tv.setText(OrderForm.OrderStrategy.AUTOMATIC.getDisplayName());
        // price
        if (orderType == OrderForm.OrderType.STOP_MARKET || orderType == OrderForm.OrderType.MARKET) {
            TextView price_tv = rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_price_tv);
            price_tv.setText(OrderForm.OrderType.MARKET.getDisplayName());
        } else if (orderType == OrderForm.OrderType.STOP_LIMIT || orderType == OrderForm.OrderType.LIMIT) {
            String price_str = order.getPrice();
            if (!TextUtils.isEmpty(price_str)) {
                // When getQuantity() is a number, a space and getStopPrice()/getQuantityText() are
                // appended to the price. A NaN quantity shows the price alone.
                if (!Double.isNaN(order.getQuantity())) {
                    price_str += (" " + (order.getStopPrice() + "/" + order.getQuantityText()));
                }
                TextView price_tv = rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_price_tv);
                price_tv.setText(price_str);
            } else {
                error = ValidationError.PRICE_ERROR;
            }
        } else {
            error = ValidationError.ORDER_TYPE_ERROR;
        }
        // stop price
        Group stop_price_group = rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_stop_price_group);
        // Only stop orders show the stop row. It takes its text from the market price fields and
        // follows the same NaN rule as the price row.
        if (orderType == OrderForm.OrderType.STOP_MARKET || orderType == OrderForm.OrderType.STOP_LIMIT) {
            stop_price_group.setVisibility(View.VISIBLE);
            String stop_price_str = order.getMarketPrice();
            if (!TextUtils.isEmpty(stop_price_str)) {
                if (!Double.isNaN(order.getMarketQuantityValue())) {
                    stop_price_str += (" " + (order.getMarketStopPrice() + "/" + order.getMarketQuantity()));
                }
                TextView stop_price_tv = rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_stop_price_tv);
                stop_price_tv.setText(stop_price_str);
            } else {
                error = ValidationError.STOP_PRICE_ERROR;
            }
        } else if (orderType == OrderForm.OrderType.MARKET || orderType == OrderForm.OrderType.LIMIT) {
            stop_price_group.setVisibility(View.GONE);
        } else {
            error = ValidationError.ORDER_TYPE_ERROR;
        }
        // quantity edit
        quantityEdit = rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_order_quantity_ed);
        quantityText = rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_order_quantity_tv);
        quantityDisplayText = rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_order_quantity_display_tv);
        // Disabling long-press keeps text selection and the paste menu from opening on the
        // quantity field.
        quantityEdit.setLongClickable(false);
        // edit border
        setEditTextBorder(quantityEdit);
        // listener
        quantityEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                quantityText.setVisibility(View.INVISIBLE);
            } else {
                if (View.VISIBLE != quantityText.getVisibility()) {
                    String lastText = quantityEdit.getText().toString();
                    // The editor starts empty on the next focus. An empty entry keeps the label's
                    // previous value, since setQuantity ignores empty input.
                    quantityEdit.setText("");
                    setQuantity(lastText, true);
                    quantityText.setVisibility(View.VISIBLE);
                }
            }
        });
        // default quantity value
        setQuantity(String.valueOf(order.getOrderQuantity()), false);
        // add quantity
        rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_order_quantity_add_img).setOnClickListener(v -> {
            // Adds one to the label and lets setQuantity clamp the result. With a bound of 10, a
            // tap at 10 gives 11, which is shown as 10 again.
            String quantityStr = quantityText.getText().toString();
            if (!TextUtils.isEmpty(quantityStr)) {
                try {
                    long newQuantity = Long.parseLong(quantityStr) + 1;
                    setQuantity(String.valueOf(newQuantity), false);
                } catch (NumberFormatException e) {
                    // An unparsable label goes back through setQuantity, whose parse failure
                    // resets it to getOrderQuantity().
                    setQuantity(quantityStr, false);
                }
            }
        });
        // less quantity
        rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_order_quantity_less_img).setOnClickListener(v -> {
            // Subtracts one from the label. At 1 this gives 0, and with messages off setQuantity
            // leaves the label at 1, so tapping never takes the quantity below 1.
            String quantityStr = quantityText.getText().toString();
            if (!TextUtils.isEmpty(quantityStr)) {
                try {
                    long newQuantity = Long.parseLong(quantityStr) - 1;
                    setQuantity(String.valueOf(newQuantity), false);
                } catch (NumberFormatException e) {
                    setQuantity(quantityStr, false);
                }
            }
        });
        // cancel order btn
        TextView cancel_order = rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_cancel_order_btn);
        setButtonBackground(cancel_order);
        // The dialog stays open when the request fails, so the request can be tried again.
        cancel_order.setOnClickListener(v -> {
            if (cancelOrder()) {
                dismiss();
            }
        });
        // amend btn
        TextView amend_order_quantity = rootView.findViewById(R.id.popup_out_board_futures_amend_confirm_amend_quantity_btn);
        setButtonBackground(amend_order_quantity);
        // Like cancel, amend keeps the dialog open when amendOrder returns false.
        amend_order_quantity.setOnClickListener(v -> {
            if (amendOrder()) {
                dismiss();
            }
        });

        dialog.showWithLayout(frameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                Gravity.CENTER);
    }

    /**
     * Writes the chosen quantity through setOrderQuantity, then sends the order. A non-numeric label
     * stops both steps. On any failure the order gets its previous value back, and false keeps the
     * dialog open.
     */
    private boolean amendOrder() {
        long previousQuantity = order.getOrderQuantity();
        try {
            // Parses the label, not the editor, so text still in the editor only counts once focus
            // has left it.
            long quantity = Long.parseLong(quantityText.getText().toString());
            order.setOrderQuantity(quantity);
            MasterApplication masterApplication = (MasterApplication) BaseApplication.getInstance();
            masterApplication.getDataStore().sendAmendOrderQuantity(order);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            order.setOrderQuantity(previousQuantity);
            return false;
        }
    }

    /**
     * Sends a cancel for the same order through the data store. Returning true lets the button
     * dismiss the dialog, and any exception, including a failed cast of the application to
     * MasterApplication, gives false.
     */
    private boolean cancelOrder() {
        try {
            MasterApplication masterApplication = (MasterApplication) BaseApplication.getInstance();
            masterApplication.getDataStore().sendCancelOrder(order);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Gives a button 8dp rounded corners and a vertical gradient that reverses while pressed:
     * released runs gray17 to gray18, and pressed runs gray18 to gray17.
     */
    private void setButtonBackground(View menu) {

        int borderRadius = (int) CommonUtils.dpToPx(8);// 圆角大小
        int onPressed = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray18, null);
        int onReleased = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray17, null);

        GradientDrawable Released = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{onReleased, onPressed});
        float cornerRadii = borderRadius;
        Released.setCornerRadii(new float[]{cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii});

        GradientDrawable Pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{onPressed, onReleased});
        Pressed.setCornerRadii(new float[]{cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii});


        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{onPressed, onReleased});
        gradientDrawable.setCornerRadii(new float[]{cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii});

        StateListDrawable drawable = new StateListDrawable();
        // The pressed entry must be added before the empty state set. StateListDrawable uses the
        // first entry that matches, and the empty set matches every state.
        drawable.addState(new int[]{android.R.attr.state_pressed}, Pressed);
        drawable.addState(new int[]{}, Released);
        ViewCompat.setBackground(menu, drawable);
    }

    /**
     * Stores the listener on the dialog and reports error from the dismiss listener. error is read
     * at close time, so the listener gets NONE after a normal close and the failure value when one
     * was set.
     */
    private void setResultCallback(TouchDismissDialog.Listener<ValidationError> l) {
        dialog.callback = l;
        dialog.setOnDismissListener(dialogInterface -> {
            if (dialog.callback != null) {
                dialog.callback.onValue(error);
            }
        });
    }

    /**
     * Draws a 1dp gray5 square border with a transparent fill behind the quantity editor.
     */
    private void setEditTextBorder(View viewtouchPriceLastPricePopup) {
        int borderColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray5, null);// 边框颜色
        int borderWidth = (int) CommonUtils.dpToPx(1);// 边框宽度
        GradientDrawable gd = new GradientDrawable();//创建drawable
        float cornerRadii = 0;
        gd.setCornerRadii(new float[]{cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii});
        gd.setStroke(borderWidth, borderColor, 0, 0);
        gd.setColor(Color.TRANSPARENT);
        ViewCompat.setBackground(viewtouchPriceLastPricePopup, gd);
    }

    /**
     * On each layout of the frame, takes screen height minus status bar minus frame height as the
     * keyboard height. For example, a 2000px screen with an 80px status bar and a 1920px frame
     * gives 0, read as hidden, while a 1200px frame gives 720, read as shown. When the keyboard
     * goes from shown to hidden, the editor loses focus, which commits its text through the focus
     * listener.
     */
    private void observeKeyboardVisibility(final View rootView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                int statusBarHeight = CommonUtils.getStatusBarHeight(BaseApplication.getInstance());
                Point screenSize = new Point();
                BaseApplication.getInstance().getCurrentActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
                int keyboardHeight = screenSize.y - statusBarHeight - rootView.getHeight();
                if (keyboardHeight > 0) {
                    if (!keyboardVisible) {
                        keyboardVisible = true;
                    }
                } else {
                    if (keyboardVisible) {
                        keyboardVisible = false;
                        View view = dialog.getCurrentFocus();
                        if (view instanceof EditText) {
                            view.clearFocus();
                        }
                    }
                }
            }
        });
    }

    /**
     * Puts a quantity into the label, limited to 1..getOrderQuantity(). With a bound of 10, "7" stays
     * 7, "15" becomes 10 and "abc" becomes 10. Zero or negative values become 10 only when showMsg
     * is true; otherwise the label stays as it was. Empty input changes nothing.
     */
    private void setQuantity(String quantityStr, boolean showMsg) {

        if (!TextUtils.isEmpty(quantityStr)) {

            try {
                long quantity = Long.parseLong(quantityStr);
                long orderQuantity = order.getOrderQuantity();
                if (0 < quantity && quantity <= orderQuantity) {
                    quantityText.setText(String.valueOf(quantity));
                } else if (quantity > orderQuantity) {
                    quantityText.setText(String.valueOf(orderQuantity));
                    if (showMsg) {
                        Snackbar.make(quantityText, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    if (showMsg) {
                        quantityText.setText(String.valueOf(order.getOrderQuantity()));
                        Snackbar.make(quantityText, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                }
            } catch (NumberFormatException e) {
                quantityText.setText(String.valueOf(order.getOrderQuantity()));
                if (showMsg) {
                    Snackbar.make(quantityText, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                }
            }
            // Runs for every non-empty input, so the display copy also follows clamped and reset
            // values.
            quantityDisplayText.setText(quantityText.getText());
        }
    }

    /**
     * dialog.dismiss() fires the dismiss listener set in setResultCallback, so the listener
     * receives error. Nothing happens when the dialog is not showing.
     */
    public void dismiss() {

        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Clears focus first, which commits typed text through the focus listener, then hides the soft
     * keyboard. Does nothing when no view in the dialog has focus.
     */
    public void hideKeyboard() {
        View view = dialog.getCurrentFocus();
        if (view != null) {
            if (view instanceof EditText) {
                EditText editText = (EditText) view;
                editText.clearFocus();
            }
            InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public boolean isShowing() {
        return null != dialog && dialog.isShowing();
    }

    /**
     * Reports a non-NONE error to the listener at once and opens the dialog only when error is
     * NONE, so an order that failed the constructor's checks is not shown.
     */
    public void show() {

        if (dialog != null && dialog.callback != null && error != ValidationError.NONE) {
            dialog.callback.onValue(error);
        }
        if (null != dialog && !dialog.isShowing() && error == ValidationError.NONE) {
            dialog.show();
        }
    }

    /**
     * NONE means the order passed the constructor's checks; each other value names the row that
     * failed.
     */
    public enum ValidationError {
        NONE,
        ORDER_TYPE_ERROR,
        PRICE_ERROR,
        STOP_PRICE_ERROR
    }
}
