/*
 * Builds a full-screen translucent settings dialog around one OrderSettings instance, first parsed
 * from the JSON text saved under LIGHTNING_FUTURES_ORDER_SETTING_KEY. Tab clicks, the
 * close-confirm toggle and quantity commits all write straight into that instance, so confirm
 * hands over the edited object itself. A global-layout listener tracks whether the soft keyboard
 * is up by comparing the layout height with the screen height less the status bar. When the
 * keyboard goes away, or a touch hides it, focus leaves the quantity field, and its focus listener
 * commits the typed text through setQuantity.
 */
package com.lorvino.popup;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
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
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.OrderSettings;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.util.FileManager;

/**
 * Modal settings sheet for lightning futures orders, the futures twin of
 * LightningOrderSettingDialog2. It loads the saved OrderSettings and lets the user pick a
 * time-in-force tab, a quantity and the close-order confirmation. On confirm it hands the edited
 * object to the listener; on close it hands over null. The constructor builds the dialog and
 * show4() shows it.
 */
public class LightningOrderSettingDialog {

    /**
     * The activity current at construction; the dialog and every view are built on it.
     */
    private Context context;
    /**
     * Typed on OrderSettings; its callback field holds the listener from setOnConfirmListener.
     */
    private TouchDismissDialog<OrderSettings> dialog;

    /**
     * The label shows the committed quantity. It is hidden while quantityEdit has focus, and that
     * hidden state tells the focus listener that typed text is waiting to be committed.
     */
    private TextView quantityTv;
    private EditText quantityEdit;
    private RelativeLayout closeOrderConfirmLayout;

    /**
     * The only settings object; every control writes into it, and the constructor may replace it
     * with the parsed one.
     */
    private OrderSettings order;

    /**
     * The three tabs act as one radio group; setOrderType leaves exactly one selected for ROD, IOC
     * or FOK.
     */
    private TextView rodRoleTv;
    private TextView iocRoleTv;
    private TextView fokRoleTv;

    /**
     * Fallback quantity for zero, negative or unparsable input.
     */
    private int defaultQuantity = 1;

    /**
     * Written only by the global-layout listener and read by the touch handler on the
     * check_keyboard view.
     */
    private boolean keyboardShown = false;

    private Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public LightningOrderSettingDialog() {
        FileManager fileManager = BaseApplication.getInstance().getFileManager();
        order = new OrderSettings();
        // The new OrderSettings stays in place when nothing is saved or when parsing the saved
        // text throws.
        try {
            String lightningFuturesOrderSetting = fileManager.readPersistenceData("LIGHTNING_FUTURES_ORDER_SETTING_KEY");
            if (!TextUtils.isEmpty(lightningFuturesOrderSetting)) {
                order = gson.fromJson(lightningFuturesOrderSetting, OrderSettings.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        context = BaseApplication.getInstance().getCurrentActivity();
        // Not cancelable and with outside dismiss disabled, so neither back nor an outside touch
        // closes it; the close and confirm buttons do.
        dialog = new TouchDismissDialog<>(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setCancelable(false);
        dialog.disableOutsideDismiss();
        // ADJUST_RESIZE makes the window shrink while the keyboard is up, which is the height
        // change watchKeyboard measures.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        FrameLayout frameLayout = new FrameLayout(context);
        watchKeyboard(frameLayout);

        // Inflating with a parent attaches the layout to frameLayout and returns frameLayout, so
        // view here is the root itself.
        View view = LayoutInflater.from(context).inflate(R.layout.popup_futures_lightning_order_setting, frameLayout);

        // A touch down while the keyboard is up hides it and consumes the event; otherwise the
        // touch passes on.
        view.findViewById(R.id.popup_futures_lightning_setting_check_keyboard).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && keyboardShown) {
                hideKeyboard();
                return true;
            }
            return false;
        });

        closeOrderConfirmLayout = view.findViewById(R.id.popup_futures_lightning_setting_close_order_confirm_rl);
        closeOrderConfirmLayout.setSelected(order.closeConfirm);
        closeOrderConfirmLayout.setOnClickListener(v -> {
            // Both lines read isSelected before the view flips, so the stored flag and the
            // selected state stay equal.
            order.closeConfirm = !closeOrderConfirmLayout.isSelected();
            closeOrderConfirmLayout.setSelected(!closeOrderConfirmLayout.isSelected());
        });

        // Applied at the later setOrderType call, only after all three tab views are found,
        // because setOrderType writes to every one of them.
        OrderForm.TimeInForce orderRole = OrderForm.TimeInForce.fromValue(order.orderRole);
        rodRoleTv = view.findViewById(R.id.popup_futures_lightning_setting_order_role_rod_tv);
        styleRoleTab(rodRoleTv);
        setTabTextColor(rodRoleTv);
        rodRoleTv.setOnClickListener(v -> setOrderType(OrderForm.TimeInForce.ROD));
        iocRoleTv = view.findViewById(R.id.popup_futures_lightning_setting_order_role_ioc_tv);
        styleRoleTab(iocRoleTv);
        setTabTextColor(iocRoleTv);
        iocRoleTv.setOnClickListener(v -> setOrderType(OrderForm.TimeInForce.IOC));
        fokRoleTv = view.findViewById(R.id.popup_futures_lightning_setting_order_role_fok_tv);
        styleRoleTab(fokRoleTv);
        setTabTextColor(fokRoleTv);
        fokRoleTv.setOnClickListener(v -> setOrderType(OrderForm.TimeInForce.FOK));

        setOrderType(orderRole);

        quantityTv = view.findViewById(R.id.popup_futures_lightning_setting_order_quantity_tv);
        // No warning for the saved value, which is still clamped; quantityTv must already be found
        // here.
        setQuantity(String.valueOf(order.orderQuantity), false);

        quantityEdit = view.findViewById(R.id.popup_futures_lightning_setting_order_quantity_ed);
        styleQuantityInput(quantityEdit, view.findViewById(R.id.popup_futures_lightning_setting_order_quantity_rl));
        // On focus loss the typed text is cleared from the field and committed with a warning.
        // Empty text keeps the previous quantity, and typing 80 with a maximum of 50 shows 50 and
        // a snackbar.
        quantityEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                quantityTv.setVisibility(View.INVISIBLE);
            } else {
                if (quantityTv.getVisibility() != View.VISIBLE) {
                    String editText = quantityEdit.getText().toString();
                    quantityEdit.setText("");
                    setQuantity(editText, true);
                    quantityTv.setVisibility(View.VISIBLE);
                }
            }
        });

        View cancel = view.findViewById(R.id.popup_futures_lightning_setting_close_tv);
        // Dismisses first, then tells the listener with null.
        cancel.setOnClickListener(v -> {
            dialog.dismiss();
            if (dialog.callback != null) {
                dialog.callback.onValue(null);
            }
        });
        setButtonBackground(cancel);

        View confirm = view.findViewById(R.id.popup_futures_lightning_setting_confirm_tv);
        // The listener gets the same order instance before the dialog is dismissed. If the
        // listener throws, the exception is printed and the dismiss below it is skipped.
        confirm.setOnClickListener(v -> {
            try {
                if (dialog.callback != null) {
                    dialog.callback.onValue(order);
                }
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        setButtonBackground(confirm);

        dialog.showWithLayout(frameLayout, new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                        Gravity.CENTER
                );
    }

    /**
     * Rounded 8dp button background, a top-to-bottom gradient from ml_gray17 to ml_gray18 that is
     * reversed while pressed.
     */
    private void setButtonBackground(View cancel) {
        int radius = (int) (CommonUtils.dpToPx(8));

        int topColor = BaseApplication.getInstance().getColor(R.color.ml_gray17);
        int bottomColor = BaseApplication.getInstance().getColor(R.color.ml_gray18);

        GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {topColor, bottomColor});
        // The radii array holds x and y pairs for the four corners, so eight equal values round
        // every corner alike.
        normal.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        GradientDrawable selected = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {bottomColor, topColor});
        selected.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {bottomColor, topColor});
        pressed.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});


        StateListDrawable states = new StateListDrawable();
        // A StateListDrawable takes the first matching state set, so the empty catch-all set must
        // be added last.
        states.addState(new int[] {android.R.attr.state_pressed}, selected);
        states.addState(new int[] {}, normal);

        ViewCompat.setBackground(cancel, states);
    }

    private void watchKeyboard(View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Usable height is the display height less the status bar. With a 2400 display and
                // an 80 bar that is 2320. A layout 2320 high gives a difference of 0, keyboard
                // hidden; a 1500 layout gives 820, keyboard shown.
                int contentViewTop = CommonUtils.getStatusBarHeight(BaseApplication.getInstance());
                Point outPoint = new Point();
                Activity activity = BaseApplication.getInstance().getCurrentActivity();
                activity.getWindowManager().getDefaultDisplay().getSize(outPoint);
                int screenHeight = outPoint.y - contentViewTop;

                // The layout is shorter than the usable screen while the soft keyboard is shown
                int heightDifference = screenHeight - view.getHeight();
                if (heightDifference > 0) {
                    if (!keyboardShown) {
                        keyboardShown = true;
                    }
                } else {
                    if (keyboardShown) {
                        keyboardShown = false;
                        // Clearing the EditText's focus fires its focus listener, which commits
                        // the typed quantity once the keyboard closes.
                        View focus = dialog.getCurrentFocus();
                        if (focus instanceof EditText) {
                            focus.clearFocus();
                        }
                    }
                }
            }
        });
    }

    private void setOrderType(OrderForm.TimeInForce timeInForce) {
        // The value is stored before the tabs change, so the stored role and the selected tab
        // agree.
        order.orderRole = timeInForce.getValue();
        switch (timeInForce) {
            case ROD:
                rodRoleTv.setSelected(true);
                iocRoleTv.setSelected(false);
                fokRoleTv.setSelected(false);
                break;
            case IOC:
                rodRoleTv.setSelected(false);
                iocRoleTv.setSelected(true);
                fokRoleTv.setSelected(false);
                break;
            case FOK:
                rodRoleTv.setSelected(false);
                iocRoleTv.setSelected(false);
                fokRoleTv.setSelected(true);
                break;
            // Any other role leaves the tab selection unchanged.
            default:
                break;
        }
    }

    /**
     * Applies a quantity to the label and to order.orderQuantity, and empty input changes nothing.
     * Values from 1 to the futures maximum are kept. Larger values are clamped to the maximum, and
     * zero, negative or unparsable input falls back to defaultQuantity. With a maximum of 50, "80"
     * becomes 50 and "-3" becomes 1.
     */
    private void setQuantity(String quantity, boolean showWarning) {
        if (!TextUtils.isEmpty(quantity)) {
            try {
                // Decimals, letters and numbers beyond the long range throw NumberFormatException
                // and take the fallback below.
                long q = Long.parseLong(quantity);
                // The upper bound comes from the Futures market type's limit.
                long max = SymbolCache.MarketType.Futures.getLimit();
                if (0 < q && q <= max) {
                    quantityTv.setText(String.valueOf(q));
                    order.orderQuantity = q;
                } else if (q > max) {
                    quantityTv.setText(String.valueOf(max));
                    order.orderQuantity = max;
                    if (showWarning)
                        Snackbar.make(quantityTv, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                } else {
                    quantityTv.setText(String.valueOf(defaultQuantity));
                    order.orderQuantity = (long) defaultQuantity;
                    if (showWarning)
                        Snackbar.make(quantityTv, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                }
            } catch (NumberFormatException ignore) {
                quantityTv.setText(String.valueOf(defaultQuantity));
                order.orderQuantity = (long) defaultQuantity;
                if (showWarning)
                    Snackbar.make(quantityTv, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The field gets a transparent fill inside a solid 0.5dp border. Its container gets the same
     * border, filled with the same colour.
     */
    private void styleQuantityInput(View tv, View root) {
        int color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int radius = (int) (CommonUtils.dpToPx(8));
        int stroke = (int) (CommonUtils.dpToPx(0.5f));

        GradientDrawable border = new GradientDrawable();
        border.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        // Dash width and gap of 0 draw a solid line.
        border.setStroke(stroke, color, 0, 0);
        border.setColor(Color.TRANSPARENT);

        ViewCompat.setBackground(tv, border);

        int pressColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int borderColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);

        GradientDrawable borderPress = new GradientDrawable();
        borderPress.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        borderPress.setStroke(stroke, borderColor, 0, 0);
        borderPress.setColor(pressColor);

        ViewCompat.setBackground(root, borderPress);
    }

    private void styleRoleTab(View tv) {
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        normal.setStroke(0, 0, 0, 0);
        normal.setColor(Color.WHITE);

        // Selected and pressed tabs share one fixed two-colour top-to-bottom gradient; unselected
        // tabs are plain white.
        GradientDrawable selected = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xff2f7da3, 0xff15476a});
        selected.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        selected.setStroke(0, 0, 0, 0);

        GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xff2f7da3, 0xff15476a});
        pressed.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        pressed.setStroke(0, 0, 0, 0);

        StateListDrawable states = new StateListDrawable();
        // Selected is matched before pressed, so a selected tab keeps its look while pressed.
        states.addState(new int[] {android.R.attr.state_selected}, selected);
        states.addState(new int[] {android.R.attr.state_pressed}, pressed);
        states.addState(new int[] {}, normal);

        ViewCompat.setBackground(tv, states);
    }

    private void setTabTextColor(TextView tv) {
        int selectedTextColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), android.R.color.white, null);
        int pressedTextColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), android.R.color.white, null);
        int normalTextColor = Color.BLACK;

        // Matched in order like the backgrounds: white text when selected or pressed, black
        // otherwise.
        int[][] states= {
                new int[]{ android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{},
        };

        int[] colors=new int[]{selectedTextColor, pressedTextColor, normalTextColor};

        // Create a ColorStateList with state array and color array.
        ColorStateList colorStateList=new ColorStateList(states, colors);
        tv.setTextColor(colorStateList);
    }

    /**
     * Clears an EditText's focus first, so the focus listener commits the quantity, then asks the
     * input method to hide via the focused view's window token. Nothing happens when no view has
     * focus.
     */
    public void hideKeyboard () {
        View v = dialog.getCurrentFocus();
        if (v != null) {
            if (v instanceof EditText) {
                v.clearFocus();
            }
            InputMethodManager inputMethodManager = (InputMethodManager) BaseApplication.getInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    };

    /**
     * The listener is called with the settings on confirm and with null on close.
     */
    public void setOnConfirmListener(TouchDismissDialog.Listener<OrderSettings> onConfirmListener) {
        // Replaces any earlier listener; only one is kept.
        dialog.callback = onConfirmListener;
    }

    /**
     * Shows only when not already showing, so repeated calls don't show it twice.
     */
    public void show4() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
