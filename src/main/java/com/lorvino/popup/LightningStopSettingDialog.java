/*
 * Shows a full-screen dialog for editing the stop-order quantity held in an OrderQuantityConfig,
 * after reading any saved config from persistence. The constructor builds the whole view and shows
 * the dialog at once; the caller then registers a listener with setConfirmListener. The quantity
 * is shown in a label that is hidden while the input field has focus. When focus leaves,
 * applyQuantity validates and clamps the typed text and writes it into both the label and the
 * shared setting object. A layout listener tracks the soft keyboard and clears focus when the
 * keyboard closes, which triggers that validation. Confirm hands the setting to the listener;
 * close hands it null.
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
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.order.OrderQuantityConfig;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.util.FileManager;

public class LightningStopSettingDialog {

    /**
     * Fallback quantity used when the input is zero, negative or not a valid long.
     */
    private int defaultQuantity = 1;

    private TextView quantityLabel;
    private OrderQuantityConfig setting;
    private TouchDismissDialog<OrderQuantityConfig> dialog;
    private Context context;
    /**
     * Set and cleared by the layout listener in observeKeyboardLayout. The touch listener on the
     * check-keyboard view reads it to decide whether a touch closes the keyboard.
     */
    private boolean keyboardVisible = false;
    private Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private EditText quantityInput;

    public LightningStopSettingDialog() {
        FileManager fileManager = BaseApplication.getInstance().getFileManager();
        // The defaults stay in place when nothing is saved, when the saved text is empty, or when
        // parsing throws, since setting is only reassigned after fromJson returns.
        setting = new OrderQuantityConfig();
        try {
            String json = fileManager.readPersistenceData("LIGHTNING_OUT_BOARD_FUTURES_ORDER_SETTING_KEY");
            if (!TextUtils.isEmpty(json)) {
                setting = gson.fromJson(json, OrderQuantityConfig.class);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The dialog is built on the current activity, so there must be a current activity when
        // this runs.
        context = BaseApplication.getInstance().getCurrentActivity();

        dialog = new TouchDismissDialog<OrderQuantityConfig>(context, android.R.style.Theme_Translucent_NoTitleBar);
        // Not cancelable, so the back key does not close it; closing goes through the close and
        // confirm views.
        dialog.setCancelable(false);

        dialog.disableOutsideDismiss();
        // Resize mode shrinks the window while the soft keyboard is up. That is what lets
        // observeKeyboardLayout detect the keyboard from the root's height.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION);

        FrameLayout layoutRoot = new FrameLayout(context);
        observeKeyboardLayout(layoutRoot);
        View view = LayoutInflater.from(context).inflate(R.layout.popup_out_board_futures_lightning_stop_setting, layoutRoot);

        // While the keyboard is open, a touch going down on this view hides it and consumes the
        // event. In every other case the touch passes through.
        view.findViewById(R.id.popup_out_board_futures_lightning_stop_setting_check_keyboard).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (keyboardVisible) {
                    hideKeyboard();
                    return true;
                }
            }
            return false;
        });

        quantityLabel = view.findViewById(R.id.popup_out_board_futures_lightning_stop_setting_order_quantity_tv);
        // quantityLabel must be assigned before this call because applyQuantity writes to it.
        // Passing callback false keeps the snackbar quiet, but an out-of-range saved quantity is
        // still clamped into setting.
        applyQuantity(String.valueOf(setting.stopOrderQuantity), false);

        quantityInput = view.findViewById(R.id.popup_out_board_futures_lightning_stop_setting_order_quantity_ed);
        quantityInput.setLongClickable(false);

        styleQuantityField(quantityInput, view.findViewById(R.id.popup_out_board_futures_lightning_stop_setting_order_quantity_rl));

        // Gaining focus hides the label so the field's text shows. Losing focus applies the typed
        // text only while the label is still hidden, so each edit is applied once. Empty text
        // leaves the previous quantity in place.
        quantityInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                quantityLabel.setVisibility(View.INVISIBLE);
            } else {
                if (quantityLabel.getVisibility() != View.VISIBLE) {
                    String input = quantityInput.getText().toString();
                    quantityInput.setText("");
                    applyQuantity(input, true);
                    quantityLabel.setVisibility(View.VISIBLE);
                }
            }
        });

        View cancel = view.findViewById(R.id.popup_out_board_futures_lightning_stop_setting_close_tv);
        // Close dismisses first and then reports null, which lets a listener tell a cancel from a
        // confirm.
        cancel.setOnClickListener(v -> {
            dialog.dismiss();
            if (dialog.callback != null) {
                dialog.callback.onValue(null);
            }
        });

        applyRoundedBackground(cancel);
        View confirmBtn = view.findViewById(R.id.popup_out_board_futures_lightning_stop_setting_confirm_tv);
        // Confirm passes the same setting object that applyQuantity mutates, and the listener runs
        // before dismiss. Focus is cleared first so text still in a focused field is applied.
        confirmBtn.setOnClickListener(v -> {
            // If the listener throws, the exception is printed and dismiss is skipped, so the
            // dialog stays open.
            try {
                hideKeyboard();
                if (dialog.callback != null) {
                    dialog.callback.onValue(setting);
                }
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        applyRoundedBackground(confirmBtn);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.showWithLayout(layoutRoot, lp, Gravity.CENTER);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
    }

    /**
     * Gives a button an 8dp rounded gradient from gray17 to gray18, reversed while pressed. The
     * eight radii are x and y pairs for the four corners. The pressed state is added first because
     * a StateListDrawable uses the first state that matches, and the empty set matches everything.
     */
    private void applyRoundedBackground(View view) {
        int radiusPx = (int) CommonUtils.dpToPx(8);
        int startColor = BaseApplication.getInstance().getColor(R.color.ml_gray17);
        int endColor = BaseApplication.getInstance().getColor(R.color.ml_gray18);
        GradientDrawable backgrounds = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
        backgrounds.setCornerRadii(new float[]{radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx});
        GradientDrawable pressBackgrounds = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{endColor, startColor});
        pressBackgrounds.setCornerRadii(new float[]{radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx});

        GradientDrawable rippleMask = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{endColor, startColor});
        rippleMask.setCornerRadii(new float[]{radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx});

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressBackgrounds);
        stateListDrawable.addState(new int[]{}, backgrounds);
        ViewCompat.setBackground(view, stateListDrawable);
    }

    /**
     * Compares the display height, less the status bar, with the root's height on every layout
     * pass. For example, a 2000px display with an 80px status bar and a 1920px root gives 0, so
     * the keyboard counts as hidden, while a 1200px root gives 720, so it counts as shown. Only
     * the change from shown to hidden does more than flip the flag: it clears focus from a focused
     * EditText, which fires the focus listener and applies the typed quantity.
     */
    private void observeKeyboardLayout(View layoutRoot) {
        layoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int statusBarHeight = CommonUtils.getStatusBarHeight(BaseApplication.getInstance());
                Point point = new Point();
                BaseApplication.getInstance().getCurrentActivity().getWindowManager().getDefaultDisplay().getSize(point);
                // the root is shorter than the screen while the soft keyboard is open
                int difference = point.y - statusBarHeight - layoutRoot.getHeight();

                if (difference > 0) {
                    if (!keyboardVisible) {
                        keyboardVisible = true;
                    }
                } else {
                    if (keyboardVisible) {
                        keyboardVisible = false;
                        View focusView = dialog.getCurrentFocus();
                        if (focusView instanceof EditText) {
                            focusView.clearFocus();
                        }
                    }
                }
            }
        });
    }

    /**
     * Parses value as a long and keeps it only within 1 to the option market limit. With a limit
     * of 500, for example, "250" is kept and "900" becomes 500. "0", "-3", "abc" or a number too
     * large for a long all become defaultQuantity 1. Empty text changes nothing. The label and
     * setting.stopOrderQuantity are updated together in every branch, and when callback is true
     * each corrected value also shows the quantity error snackbar.
     */
    private void applyQuantity(String value, boolean callback) {
        if (!TextUtils.isEmpty(value)) {
            try {
                long longValue = Long.parseLong(value);
                long max = SymbolCache.MarketType.Option.getLimit();
                if (0 < longValue && longValue <= max) {
                    quantityLabel.setText(String.valueOf(longValue));
                    setting.stopOrderQuantity = longValue;
                } else {
                    if (longValue > max) {
                        quantityLabel.setText(String.valueOf(max));
                        setting.stopOrderQuantity = max;
                        if (callback) {
                            Snackbar.make(quantityLabel, BaseApplication.getInstance().getString(R.string.err_order_quantity), Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        quantityLabel.setText(String.valueOf(defaultQuantity));
                        setting.stopOrderQuantity = defaultQuantity;
                        if (callback) {
                            Snackbar.make(quantityLabel, BaseApplication.getInstance().getString(R.string.err_order_quantity), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }
            } catch (NumberFormatException ex) {
                quantityLabel.setText(String.valueOf(defaultQuantity));
                setting.stopOrderQuantity = defaultQuantity;
                if (callback) {
                    Snackbar.make(quantityLabel, BaseApplication.getInstance().getString(R.string.err_order_quantity), Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Gives the input field a 0.5dp outline over a transparent fill, and its parent the same
     * outline over a solid fill, both with 8dp corners. All three colour lookups read the same
     * colour resource, and a dash width and gap of zero make the outline solid.
     */
    private void styleQuantityField(View quantityInput, View parent) {
        int stroke = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int radius = (int) CommonUtils.dpToPx(8);
        int padding = (int) CommonUtils.dpToPx(0.5f);
        GradientDrawable editHight = new GradientDrawable();
        editHight.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        editHight.setStroke(padding, stroke, 0, 0);
        editHight.setColor(Color.TRANSPARENT);
        ViewCompat.setBackground(quantityInput, editHight);
        int focus = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int focusStroke = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        GradientDrawable normalBackground = new GradientDrawable();
        normalBackground.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        normalBackground.setStroke(padding, focusStroke, 0, 0);
        normalBackground.setColor(focus);
        ViewCompat.setBackground(parent, normalBackground);
    }


    /**
     * Does nothing when no view has focus. Clearing a focused EditText fires its focus listener,
     * so the typed text is applied before the keyboard is hidden through the focused view's window
     * token.
     */
    public void hideKeyboard() {
        View focusView = dialog.getCurrentFocus();
        if (focusView != null) {
            if (focusView instanceof EditText) {
                focusView.clearFocus();
            }
            InputMethodManager mInputMethodManager = (InputMethodManager) BaseApplication.getInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mInputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The listener is stored on the dialog and read by both the close and confirm handlers; with
     * none set, both handlers only dismiss.
     */
    public void setConfirmListener(TouchDismissDialog.Listener<OrderQuantityConfig> listener) {
        this.dialog.callback = listener;
    }

    /**
     * Shows the dialog again after it has been dismissed; a call while it is showing does nothing.
     */
    public void show2() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
