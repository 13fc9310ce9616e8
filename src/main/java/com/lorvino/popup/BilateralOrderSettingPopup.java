/*
 * Shows a full-screen modal dialog for editing close-order preferences, starting from a
 * CloseOrderSettings read from persisted JSON when the object is built. It offers two toggle rows,
 * a three-way time-in-force choice and a clamped quantity field. Each control writes straight into
 * the shared setting object as it changes. The confirm button passes that object to the listener
 * stored by setSelectionListener, and the cancel button passes null. A global-layout listener
 * tracks whether the soft keyboard is open and clears focus from the quantity field when it
 * closes, which commits the typed value.
 */
package com.lorvino.popup;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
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
import com.lorvino.common.CommonUtils;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.order.CloseOrderSettings;
import com.lorvino.core.order.OrderForm;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.util.FileManager;

public class BilateralOrderSettingPopup {

    private Context context;
    private TouchDismissDialog<CloseOrderSettings> dialog;
    private EditText quantityEdit;
    private TextView quantityText;
    private CloseOrderSettings setting;
    private Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private TextView rodButton;
    private TextView iocButton;
    private TextView fokButton;
    /**
     * Written only by the global-layout listener; the touch handler on the check_keyboard view
     * consumes a touch only while this is true.
     */
    private boolean keyboardVisible = false;
    /**
     * Fallback quantity used when typed input is zero, negative or not a number.
     */
    private int minQuantity = 1;
    private RelativeLayout closeOrderConfirmRow;
    private RelativeLayout closeTickFlagRow;

    /**
     * Bilateral order setting popup
     */
    public BilateralOrderSettingPopup() {

        // Load setting
        FileManager fileManager = BaseApplication.getInstance().getFileManager();
        // Defaults are assigned first, so a missing or empty stored value leaves a usable object,
        // and a parse exception caught below also leaves these defaults in place.
        this.setting = new CloseOrderSettings();
        try {
            String json = fileManager.readPersistenceData("BILATERAL_OPTION_ORDER_SETTING_KEY");
            if (!TextUtils.isEmpty(json)) {
                this.setting = gson.fromJson(json, CloseOrderSettings.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //
        // Create dialog
        //
        context = BaseApplication.getInstance().getCurrentActivity();
        // The dialog is tied to the current foreground activity rather than a passed-in context;
        // the translucent, title-less theme lets the layout cover the whole window.
        dialog = new TouchDismissDialog<>(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setCancelable(false);
        dialog.disableOutsideDismiss();
        // ADJUST_RESIZE shrinks the window while the keyboard is open, and watchKeyboardVisibility
        // measures exactly that shrinkage on the root container.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        FrameLayout layout = new FrameLayout(context);
        // Registered on the root container, whose height drops when the window is resized for the
        // keyboard.
        watchKeyboardVisibility(layout);

        //
        // Popup view
        //
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_quote_bilateral_order_setting, layout);
        // While the keyboard is up, a touch here is consumed and closes the keyboard instead of
        // reaching the view underneath; with the keyboard down, the touch passes through.
        popupView.findViewById(R.id.popup_quote_bilateral_order_setting_check_keyboard).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && keyboardVisible) {
                hideKeyboard();
                return true;
            }
            return false;
        });

        // Close order confirm
        closeOrderConfirmRow = (RelativeLayout) popupView.findViewById(R.id.popup_quote_bilateral_order_setting_close_order_confirm_rl);
        closeOrderConfirmRow.setSelected(setting.closeConfirm);
        closeOrderConfirmRow.setOnClickListener(v -> {
            // The new flag is computed from the row's current selected state before the row is
            // flipped, so flag and highlight stay equal: a selected row gives closeConfirm false
            // and then becomes deselected.
            setting.closeConfirm = !closeOrderConfirmRow.isSelected();
            closeOrderConfirmRow.setSelected(!closeOrderConfirmRow.isSelected());
        });

        // Close tick flag
        closeTickFlagRow = (RelativeLayout) popupView.findViewById(R.id.popup_quote_bilateral_order_setting_close_tick_flag_rl);
        closeTickFlagRow.setSelected(setting.closeTickFlag);
        closeTickFlagRow.setOnClickListener(v -> {
            // Same flip pattern as the confirm row: the stored flag and the row's selected state
            // change together.
            setting.closeTickFlag = !closeTickFlagRow.isSelected();
            closeTickFlagRow.setSelected(!closeTickFlagRow.isSelected());
        });

        // Order time in force
        final OrderForm.TimeInForce timeInForce = OrderForm.TimeInForce.fromValue(setting.orderRole);
        rodButton = (TextView) popupView.findViewById(R.id.popup_quote_bilateral_order_setting_order_role_rod_tv);
        // Background and text colour both key off the selected state, so calling setSelected in
        // selectTimeInForce is enough to repaint a button.
        styleRoleButton(rodButton);
        styleRoleTextColor(rodButton);
        rodButton.setOnClickListener(v -> {
            selectTimeInForce(OrderForm.TimeInForce.ROD);
        });
        iocButton = (TextView) popupView.findViewById(R.id.popup_quote_bilateral_order_setting_order_role_ioc_tv);
        styleRoleButton(iocButton);
        styleRoleTextColor(iocButton);
        iocButton.setOnClickListener(v -> {
            selectTimeInForce(OrderForm.TimeInForce.IOC);
        });
        fokButton = (TextView) popupView.findViewById(R.id.popup_quote_bilateral_order_setting_order_role_fok_tv);
        styleRoleButton(fokButton);
        styleRoleTextColor(fokButton);
        fokButton.setOnClickListener(v -> {
            selectTimeInForce(OrderForm.TimeInForce.FOK);
        });
        // Besides highlighting, this writes orderRole back from the enum's value.
        selectTimeInForce(timeInForce);

        // Order quantity
        quantityText = (TextView) popupView.findViewById(R.id.popup_quote_bilateral_order_setting_order_quantity_tv);
        // Runs before quantityEdit is looked up; this works because applyQuantity touches only
        // quantityText and setting. With warning false, an out-of-range stored value is clamped
        // without a snackbar.
        applyQuantity(String.valueOf(setting.orderQuantity), false);
        quantityEdit = popupView.findViewById(R.id.popup_quote_bilateral_order_setting_order_quantity_ed);
        styleQuantityViews(quantityEdit, popupView.findViewById(R.id.popup_quote_bilateral_order_setting_order_quantity_rl));
        // Gaining focus hides the label so the edit field underneath shows. Losing focus commits
        // the value, and the visibility check limits the commit to once per edit session.
        quantityEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                quantityText.setVisibility(View.INVISIBLE);
            } else if (quantityText.getVisibility() != View.VISIBLE) {
                String quantity = quantityEdit.getText().toString();
                // The typed text is kept in a local, and the field is cleared so the next edit
                // starts empty. For example, "0" becomes minQuantity 1 with a snackbar. An empty
                // string leaves the previous quantity and label unchanged.
                quantityEdit.setText("");
                applyQuantity(quantity, true);
                quantityText.setVisibility(View.VISIBLE);
            }
        });

        // Cancel button
        View closeBtn = popupView.findViewById(R.id.popup_quote_bilateral_order_setting_close_tv);
        // The dialog is dismissed first and then reports null, so the listener can tell cancel
        // from confirm.
        closeBtn.setOnClickListener(v -> {
            dialog.dismiss();
            if (dialog.callback != null) {
                dialog.callback.onValue(null);
            }
        });
        applyCornerBackground(closeBtn);

        // Confirm button
        View commitButton = popupView.findViewById(R.id.popup_quote_bilateral_order_setting_confirm_tv);
        // The callback runs before dismiss; if it throws, the catch skips dismiss and the dialog
        // stays open.
        commitButton.setOnClickListener(v -> {
            try {
                // Callback
                if (dialog.callback != null) {
                    // Hands over the same setting instance that the controls have been mutating.
                    dialog.callback.onValue(setting);
                }
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        applyCornerBackground(commitButton);

        dialog.showWithLayout(layout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), Gravity.CENTER);

        dialog.setOnDismissListener(d -> {


        });

    }

    /**
     * Builds an 8dp-rounded background: a top-to-bottom gradient from gray17 to gray18 normally,
     * reversed while pressed. The pressed entry is added first because a StateListDrawable uses
     * the first matching entry, and the empty state set matches everything.
     */
    private void applyCornerBackground(View target) {
        int radius = (int) CommonUtils.dpToPx(8);
        int color1 = BaseApplication.getInstance().getColor(R.color.ml_gray17);
        int color2 = BaseApplication.getInstance().getColor(R.color.ml_gray18);

        // Fill Color
        GradientDrawable first = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color1, color2});
        first.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        GradientDrawable second = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color2, color1});
        second.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        GradientDrawable third = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color2, color1});
        third.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, second);
        drawable.addState(new int[]{}, first);
        ViewCompat.setBackground(target, drawable);
    }

    /**
     * Keyboard height is estimated as screen height minus status bar minus root height. For
     * example, a 2000px screen with a 60px status bar gives 0 (hidden) when the root is 1940px,
     * and 740 (visible) when the root is 1200px. On the change to hidden, a focused EditText is
     * cleared, which fires the quantity focus listener and commits the value.
     */
    private void watchKeyboardVisibility(View rootView) {
        // Track keyboard visibility; once the keyboard is hidden, clear the edit focus.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int statusBarHeight = CommonUtils.getStatusBarHeight(BaseApplication.getInstance());
                Point size = new Point();
                Activity activity = BaseApplication.getInstance().getCurrentActivity();
                activity.getWindowManager().getDefaultDisplay().getSize(size);
                // Any positive remainder counts as the keyboard being shown; zero or negative
                // counts as hidden.
                int estimatedKeyboardHeight = size.y - statusBarHeight - rootView.getHeight();
                if (estimatedKeyboardHeight > 0) {
                    if (!keyboardVisible) {
                        keyboardVisible = true;
                    }
                } else {
                    if (keyboardVisible) {
                        keyboardVisible = false;
                        View currentFocus = dialog.getCurrentFocus();
                        if (currentFocus instanceof EditText) {
                            currentFocus.clearFocus();
                        }
                    }
                }
            }
        });
    }

    /**
     * Writes the choice into setting.orderRole and marks exactly one of the three buttons
     * selected. Any enum constant other than ROD, FOK or IOC still updates orderRole but leaves
     * the button states as they were.
     */
    private void selectTimeInForce(OrderForm.TimeInForce timeInForce) {
        setting.orderRole = timeInForce.getValue();
        switch (timeInForce) {
            case ROD:
                rodButton.setSelected(true);
                iocButton.setSelected(false);
                fokButton.setSelected(false);
                break;
            case FOK:
                rodButton.setSelected(false);
                iocButton.setSelected(false);
                fokButton.setSelected(true);
                break;
            case IOC:
                rodButton.setSelected(false);
                iocButton.setSelected(true);
                fokButton.setSelected(false);
                break;
        }
    }

    /**
     * Clamps input into the range from 1 to the Option market limit. A null or empty string
     * changes nothing. Values inside the range are kept, values above the limit become the limit,
     * and zero, negative or non-numeric values become minQuantity. Label and setting are always
     * updated together, and the snackbar appears only when warning is true. For example, with a
     * limit of 100, "250" stores 100.
     */
    private void applyQuantity(String quantity, boolean warning) {
        if (!TextUtils.isEmpty(quantity)) {
            try {
                // The limit is read again on every call, so a changed limit applies the next time
                // a quantity is committed.
                long maxQuantity = SymbolCache.MarketType.Option.getLimit();
                long num = Long.parseLong(quantity);
                if (0L < num && num <= maxQuantity) {
                    quantityText.setText(String.valueOf(num));
                    setting.orderQuantity = num;
                } else if (num > maxQuantity) {
                    quantityText.setText(String.valueOf(maxQuantity));
                    setting.orderQuantity = maxQuantity;
                    if (warning) {
                        Snackbar.make(quantityText, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    quantityText.setText(String.valueOf(minQuantity));
                    setting.orderQuantity = minQuantity;
                    if (warning) {
                        Snackbar.make(quantityText, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                }
            } catch (NumberFormatException ignored) {
                quantityText.setText(String.valueOf(minQuantity));
                setting.orderQuantity = minQuantity;
                if (warning) {
                    Snackbar.make(quantityText, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Both views get 8dp corners and a solid 0.5dp border in the same colour resource (dash width
     * 0 means a solid line). The edit field gets a transparent fill (colour 0); the container
     * behind it is filled with that same colour.
     */
    private void styleQuantityViews(View viewBelow, View digitView) {
        // normal state
        int borderColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        GradientDrawable gradientDrawable = new GradientDrawable();
        int radius = (int) CommonUtils.dpToPx(8);
        gradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        int borderWidth = (int) CommonUtils.dpToPx(0.5f);
        gradientDrawable.setStroke(borderWidth, borderColor, 0, 0);
        gradientDrawable.setColor(0);
        ViewCompat.setBackground(viewBelow, gradientDrawable);

        // select state
        int fillColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        GradientDrawable gradientDrawableAbove = new GradientDrawable();
        gradientDrawableAbove.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        borderWidth = (int) CommonUtils.dpToPx(0.5f);
        gradientDrawableAbove.setStroke(borderWidth, color, 0, 0);
        gradientDrawableAbove.setColor(fillColor);
        ViewCompat.setBackground(digitView, gradientDrawableAbove);
    }

    /**
     * Unselected buttons are flat white with square corners. Selected and pressed buttons share
     * one gradient. The catch-all empty state must stay last, because the first matching entry
     * wins.
     */
    private void styleRoleButton(View target) {
        // normal state
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        gradientDrawable.setStroke(0, 0, 0, 0);
        gradientDrawable.setColor(android.graphics.Color.WHITE);

        // select state
        GradientDrawable gradientDrawableAbove = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF2F7DA3, 0xFF15476A});
        gradientDrawableAbove.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        gradientDrawableAbove.setStroke(0, 0, 0, 0);

        // pressed state
        GradientDrawable gradientDrawableBelow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF2F7DA3, 0xFF15476A});
        gradientDrawableBelow.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        gradientDrawableBelow.setStroke(0, 0, 0, 0);

        // build right order state
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, gradientDrawableAbove);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, gradientDrawableBelow);
        stateListDrawable.addState(new int[]{}, gradientDrawable);
        ViewCompat.setBackground(target, stateListDrawable);
    }

    /**
     * Text is white when selected or pressed and black otherwise. The empty state set is listed
     * last for the same first-match reason as the backgrounds.
     */
    private void styleRoleTextColor(TextView target) {
        int selectTextColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(), android.R.color.white, null);
        int pressTextColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(), android.R.color.white, null);
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };
        int[] colors = new int[]{selectTextColor, pressTextColor, android.graphics.Color.BLACK};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        target.setTextColor(colorStateList);
    }

    /**
     * Clears EditText focus first, which commits the quantity through its focus listener. It then
     * asks the input method manager to hide the keyboard for that view's window. Does nothing when
     * no view has focus.
     */
    public void hideKeyboard() {
        View focus = dialog.getCurrentFocus();
        if (focus != null) {
            if (focus instanceof EditText) {
                focus.clearFocus();
            }
            InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The listener is stored on the dialog and read by the cancel and confirm handlers only at
     * click time.
     */
    public void setSelectionListener(TouchDismissDialog.Listener<CloseOrderSettings> selectionListener) {
        dialog.callback = selectionListener;
    }

    /**
     * The isShowing check keeps an already visible dialog from being shown again.
     */
    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
