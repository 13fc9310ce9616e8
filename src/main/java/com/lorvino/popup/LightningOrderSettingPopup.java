/*
 * Builds a dialog for editing quick-order settings: whether closing needs confirmation, and a
 * default quantity. The constructor loads the saved OrderQuantityConfig from persistent storage
 * with Gson, keeps a new default object when nothing is stored or reading fails, and builds the
 * view around it. The toggle and setQuantity write straight into that object. The confirm button
 * hands the listener that edited object, and the close button hands it null. The listener must be
 * set with setResultCallback before the user taps a button.
 */
package com.lorvino.popup;

import android.content.Context;
import android.content.DialogInterface;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.order.OrderQuantityConfig;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.util.FileManager;

public class LightningOrderSettingPopup {

    /**
     * The loaded or new settings object. The controls edit it in place, and confirm passes this
     * same instance to the listener.
     */
    private OrderQuantityConfig orderSetting;
    private RelativeLayout closeOrderConfirmLayout;
    /**
     * The value used when the input is zero, negative or not a number.
     */
    private int minQuantity = 1;
    private TextView quantityText;
    private EditText quantityEdit;

    private boolean keyboardVisible = false;
    private Context context;
    private Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private TouchDismissDialog<OrderQuantityConfig> dialog;

    /**
     * Reads the stored settings before building the view, so the toggle and the quantity start
     * from saved values. A failed read or parse is printed, and the new default object is kept.
     */
    public LightningOrderSettingPopup() {
        FileManager fileManager = BaseApplication.getInstance().getFileManager();
        orderSetting = new OrderQuantityConfig();
        try {
            String str = fileManager.readPersistenceData("LIGHTNING_OUT_BOARD_FUTURES_ORDER_SETTING_KEY");
            if (!TextUtils.isEmpty(str)) {
                orderSetting = gson.fromJson(str, OrderQuantityConfig.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        context = BaseApplication.getInstance().getCurrentActivity();
        dialog = new TouchDismissDialog<>(context, android.R.style.Theme_Translucent_NoTitleBar);
        // The back button does not cancel the dialog, and outside taps are disabled from
        // dismissing it, so it is meant to close through the close or confirm button.
        dialog.setCancelable(false);
        dialog.disableOutsideDismiss();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION);
        FrameLayout frameLayout = new FrameLayout(context);
        observeKeyboardVisibility(frameLayout);

        View rootView = LayoutInflater.from(context).inflate(R.layout.popup_out_board_futures_lightning_order_setting, frameLayout);
        // 检查键盘的触屏事件，隐藏键盘展示popup
        rootView.findViewById(R.id.popup_out_board_futures_lightning_setting_check_keyboard)
                .setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN && keyboardVisible) {
                        hideKeyboard();
                        return true;
                    } else {
                        return false;
                    }
                });
        // 关闭委托是否需要确认
        closeOrderConfirmLayout = rootView.findViewById(R.id.popup_out_board_futures_lightning_setting_close_order_confirm_rl);
        closeOrderConfirmLayout.setSelected(orderSetting.closeConfirm);
        closeOrderConfirmLayout.setOnClickListener(v -> {
            // The setting and the view both flip from the view's current selected state, so they
            // stay in step: a selected row becomes false and deselected.
            orderSetting.closeConfirm = !closeOrderConfirmLayout.isSelected();
            closeOrderConfirmLayout.setSelected(!closeOrderConfirmLayout.isSelected());
        });
        // 委託數量
        quantityText = rootView.findViewById(R.id.popup_out_board_futures_lightning_setting_order_quantity_tv);
        // quantityText is looked up just before this because setQuantity writes to it. With
        // messages off, the call still clamps the saved value into range and writes it back to
        // orderSetting, so a saved 0 becomes minQuantity, 1.
        setQuantity(String.valueOf(orderSetting.orderQuantity), false);
        quantityEdit = rootView.findViewById(R.id.popup_out_board_futures_lightning_setting_order_quantity_ed);
        quantityEdit.setLongClickable(false);
        // edit text背景
        setQuantityBorders(quantityEdit, rootView.findViewById(R.id.popup_out_board_futures_lightning_setting_order_quantity_rl));
        // listener
        quantityEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                quantityText.setVisibility(View.INVISIBLE);
            } else {
                if (View.VISIBLE != quantityText.getVisibility()) {
                    String lastText = quantityEdit.getText().toString();
                    quantityEdit.setText("");
                    setQuantity(lastText, true);
                    quantityText.setVisibility(View.VISIBLE);
                }
            }
        });
        // 用户点击了设置中的取消按钮
        View close = rootView.findViewById(R.id.popup_out_board_futures_lightning_setting_close_tv);
        // Closes first and then passes null, so the listener can tell a cancel from a confirm.
        // Edits already made to orderSetting remain in the object.
        close.setOnClickListener(v -> {
            dialog.dismiss();
            if (dialog.callback != null) {
                dialog.callback.onValue(null);
            }
        });
        setButtonBackground(close);
        // 用户点击了了设置中的确定按钮
        View confirm = rootView.findViewById(R.id.popup_out_board_futures_lightning_setting_confirm_tv);
        // Calls the listener before dismissing. If the listener throws, the exception is printed
        // and the dialog stays open.
        confirm.setOnClickListener(v -> {
            try {
                if (dialog.callback != null) {
                    dialog.callback.onValue(orderSetting);
                }
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        setButtonBackground(confirm);
        dialog.showWithLayout(frameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                Gravity.CENTER);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
    }

    /**
     * Same rounded 8dp background as the amend popup's buttons, with a gradient that reverses
     * direction while pressed.
     */
    private void setButtonBackground(View menu) {

        int borderRadius = (int) CommonUtils.dpToPx(8);// 圆角大小
        int onPressed = BaseApplication.getInstance().getColor(R.color.ml_gray18);
        int onReleased = BaseApplication.getInstance().getColor(R.color.ml_gray17);

        GradientDrawable Released = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{onReleased, onPressed});
        float cornerRadii = borderRadius;
        Released.setCornerRadii(new float[]{cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii});

        GradientDrawable Pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{onPressed, onReleased});
        Pressed.setCornerRadii(new float[]{cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii});


        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{onPressed, onReleased});
        gradientDrawable.setCornerRadii(new float[]{cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii});

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, Pressed);
        drawable.addState(new int[]{}, Released);
        ViewCompat.setBackground(menu, drawable);
    }

    /**
     * Same keyboard check as the amend popup: screen height minus status bar minus frame height
     * above zero counts as shown. A change to hidden clears focus from the editor, which commits
     * its text.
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
     * Clamps input into minQuantity through the Option market type's getLimit() and writes the
     * result to both the label and orderSetting.orderQuantity. With a limit of 50, "20" gives 20,
     * "80" gives 50, and "0", "-5", "abc" or a number too long for a long all give 1. The message
     * appears only when showMsg is true and the value was changed. Empty input changes nothing.
     */
    private void setQuantity(String quantityStr, boolean showMsg) {

        if (!TextUtils.isEmpty(quantityStr)) {

            try {
                long quantity = Long.parseLong(quantityStr);
                long orderQuantity = SymbolCache.MarketType.Option.getLimit();
                if (0 < quantity && quantity <= orderQuantity) {
                    quantityText.setText(String.valueOf(quantity));
                    orderSetting.orderQuantity = quantity;
                } else if (quantity > orderQuantity) {
                    quantityText.setText(String.valueOf(orderQuantity));
                    orderSetting.orderQuantity = orderQuantity;
                    if (showMsg) {
                        Snackbar.make(quantityText, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    quantityText.setText(String.valueOf(minQuantity));
                    orderSetting.orderQuantity = minQuantity;
                    if (showMsg) {
                        Snackbar.make(quantityText, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                }
            } catch (NumberFormatException e) {
                quantityText.setText(String.valueOf(minQuantity));
                orderSetting.orderQuantity = minQuantity;
                if (showMsg) {
                    Snackbar.make(quantityText, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Gives the editor a 0.5dp rounded border with a transparent fill, and the surrounding row the
     * same border with a filled background, all in one color.
     */
    private void setQuantityBorders(View rectangle, View whole) {
        int borderColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);// 边框颜色
        int borderRadius = (int) CommonUtils.dpToPx(8);// 圆角大小
        int borderWidth = (int) CommonUtils.dpToPx(0.5f);// 边框宽度

        GradientDrawable gd = new GradientDrawable();//创建drawable
        float cornerRadii = borderRadius;
        gd.setCornerRadii(new float[]{cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii});
        gd.setStroke(borderWidth, borderColor, 0, 0);
        gd.setColor(Color.TRANSPARENT);
        ViewCompat.setBackground(rectangle, gd);

        int bgColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int borderColor2 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);// 边框颜色
        GradientDrawable gd2 = new GradientDrawable();//创建drawable
        gd2.setCornerRadii(new float[]{cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii, cornerRadii});
        gd2.setStroke(borderWidth, borderColor2, 0, 0);
        gd2.setColor(bgColor);
        ViewCompat.setBackground(whole, gd2);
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

    /**
     * Only stores the listener. The buttons read it when tapped, so a listener set after
     * construction still receives the result.
     */
    public void setResultCallback(TouchDismissDialog.Listener<OrderQuantityConfig> l) {
        dialog.callback = l;
    }

    /**
     * Opens the dialog only when it is not already showing, so repeated calls do nothing.
     */
    public void show() {
        if (null != dialog && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
