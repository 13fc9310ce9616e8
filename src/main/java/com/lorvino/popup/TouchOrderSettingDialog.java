/*
 * Builds a modal settings panel for the touch-order part of the lightning option settings and
 * edits one TouchOrderSettings object restored from persisted JSON. The user picks an order type
 * (limit, market protection or market) and a quantity. A warning line under the tabs changes with
 * the chosen type. The constructor restores the settings, inflates the layout into a FrameLayout,
 * wires each control to write into the shared order object, then hands the frame to the dialog. A
 * global-layout listener keeps keyboardShown up to date so that closing the keyboard commits typed
 * quantity through setQuantity. Confirm passes the edited object to the listener from
 * setOnConfirmListener, and cancel passes null.
 */
package com.lorvino.popup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TouchOrderSettings;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.util.FileManager;

public class TouchOrderSettingDialog {

    /**
     * The application's current activity at construction time; it is the context for the dialog
     * and for inflating the layout.
     */
    private Context context;
    /**
     * Holds the window and the callback slot; the cancel and confirm handlers read dialog.callback
     * when clicked, so a listener set after construction is still used.
     */
    private TouchDismissDialog<TouchOrderSettings> dialog;

    private TextView quantityTv;
    private EditText quantityEdit;

    /**
     * The settings being edited; the tabs write touchOrderType and the quantity field writes
     * touchOrderQuantity on this object, which confirm hands over as is.
     */
    private TouchOrderSettings order;

    /**
     * After setOrderType runs with LIMIT, MARKET_PROTECTION or MARKET, exactly one of these tabs
     * is selected; that state drives background and text colour.
     */
    private TextView limitTypeTv;
    private TextView marketProtectionTypeTv;
    private TextView marketTypeTv;

    /**
     * Shows one of two warning strings chosen by setOrderType; it must be found before
     * setOrderType first runs.
     */
    private TextView warningTv;

    /**
     * Fallback quantity used when typed or stored text parses to zero or below, or fails to parse
     * as a long.
     */
    private int defaultQuantity = 1;

    /**
     * Set by the layout listener from the frame height and read by the touch catcher; it is
     * inferred from layout size, not asked of the input method.
     */
    private boolean keyboardShown = false;

    private Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public TouchOrderSettingDialog() {
        FileManager fileManager = BaseApplication.getInstance().getFileManager();
        order = new TouchOrderSettings();
        try {
            // Reads the same persistence key as LightningOrderSettingDialog2; an empty or missing
            // string keeps the fresh object created above.
            String lightningOptionOrderSetting = fileManager.readPersistenceData("LIGHTNING_OPTION_ORDER_SETTING_KEY");
            if (!TextUtils.isEmpty(lightningOptionOrderSetting)) {
                order = gson.fromJson(lightningOptionOrderSetting, TouchOrderSettings.class);
            }
        } catch (Exception e) {
            // If parsing throws, the assignment is skipped and order stays the new
            // TouchOrderSettings.
            e.printStackTrace();
        }

        context = BaseApplication.getInstance().getCurrentActivity();
        dialog = new TouchDismissDialog<>(context, android.R.style.Theme_Translucent_NoTitleBar);
        // Back-press cancel and outside taps are both turned off, so the cancel and confirm
        // controls are the ways out.
        dialog.setCancelable(false);
        dialog.disableOutsideDismiss();
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, and watchKeyboard detects
        // the keyboard from that shrink.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        FrameLayout frameLayout = new FrameLayout(context);
        // The frame is the root given to the dialog, so its height follows the resized window.
        watchKeyboard(frameLayout);

        View view = LayoutInflater.from(context).inflate(R.layout.popup_option_lightning_touch_setting, frameLayout);

        // A press while the keyboard is up only hides the keyboard and returns true, consuming the
        // event; with the keyboard down the event is left to normal handling.
        view.findViewById(R.id.popup_option_lightning_setting_touch_check_keyboard).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && keyboardShown) {
                hideKeyboard();
                return true;
            }
            return false;
        });

        // Looked up before the tabs because setOrderType writes to it for every known type.
        warningTv = view.findViewById(R.id.popup_option_lightning_setting_touch_warning_tv);

        // Decoded with fromCodeOne here but applied only after all three tabs exist, since
        // setOrderType touches each of them.
        OrderForm.OrderType orderType = OrderForm.OrderType.fromCodeOne(order.touchOrderType);
        limitTypeTv = view.findViewById(R.id.popup_option_lightning_setting_touch_order_type_limit_tv);
        styleRoleTab(limitTypeTv);
        setTabTextColor(limitTypeTv);
        limitTypeTv.setOnClickListener(v -> setOrderType(OrderForm.OrderType.LIMIT));


        marketProtectionTypeTv = view.findViewById(R.id.popup_option_lightning_setting_touch_order_type_market_protection_tv);
        styleRoleTab(marketProtectionTypeTv);
        setTabTextColor(marketProtectionTypeTv);
        marketProtectionTypeTv.setOnClickListener(v -> setOrderType(OrderForm.OrderType.MARKET_PROTECTION));
        marketTypeTv = view.findViewById(R.id.popup_option_lightning_setting_touch_order_type_market_tv);
        styleRoleTab(marketTypeTv);
        setTabTextColor(marketTypeTv);
        marketTypeTv.setOnClickListener(v -> setOrderType(OrderForm.OrderType.MARKET));

        // Also writes order.touchOrderType back from the enum's code.
        setOrderType(orderType);

        quantityTv = view.findViewById(R.id.popup_option_lightning_setting_touch_order_quantity_tv);
        // Passes showWarning false, so a bad stored quantity is replaced silently; a stored 0
        // shows and stores 1 with no snackbar.
        setQuantity(String.valueOf(order.touchOrderQuantity), false);

        quantityEdit = view.findViewById(R.id.popup_option_lightning_setting_touch_order_quantity_ed);
        styleQuantityInput(quantityEdit, view.findViewById(R.id.popup_option_lightning_setting_touch_order_quantity_rl));
        // Gaining focus hides the label (INVISIBLE keeps its space), and losing focus commits the
        // text. The visibility check lets the commit run once per edit even when focus is cleared
        // from several places.
        quantityEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                quantityTv.setVisibility(View.INVISIBLE);
            } else {
                if (quantityTv.getVisibility() != View.VISIBLE) {
                    String editText = quantityEdit.getText().toString();
                    // The input is emptied before the commit so the next edit starts blank; an
                    // empty commit is ignored by setQuantity, so the previous quantity remains.
                    quantityEdit.setText("");
                    setQuantity(editText, true);
                    quantityTv.setVisibility(View.VISIBLE);
                }
            }
        });

        View cancel = view.findViewById(R.id.popup_option_lightning_setting_touch_close_tv);
        // Cancel dismisses first and then reports null, so the listener can tell a cancel from a
        // confirm.
        cancel.setOnClickListener(v -> {
            dialog.dismiss();
            if (dialog.callback != null) {
                dialog.callback.onValue(null);
            }
        });
        setButtonBackground(cancel);

        View confirm = view.findViewById(R.id.popup_option_lightning_setting_touch_confirm_tv);
        confirm.setOnClickListener(v -> {
            // The callback runs before dismiss; if it throws, the exception is caught and dismiss
            // is skipped, so the dialog stays open.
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

        // The frame fills the dialog, and its height is what watchKeyboard compares with the
        // screen height.
        dialog.showWithLayout(frameLayout, new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                        Gravity.CENTER
                );
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * Gives cancel and confirm a background with 8 dp corners; the pressed state shows the
     * gradient reversed, and every other state shows the normal top-to-bottom gradient.
     */
    private void setButtonBackground(View cancel) {
        int radius = (int) (CommonUtils.dpToPx(8));

        int topColor = BaseApplication.getInstance().getColor(R.color.ml_gray17);
        int bottomColor = BaseApplication.getInstance().getColor(R.color.ml_gray18);

        GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {topColor, bottomColor});
        // The eight radii are the x and y values for each of the four corners, so every corner
        // gets the same rounding.
        normal.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        GradientDrawable selected = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {bottomColor, topColor});
        selected.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {bottomColor, topColor});
        pressed.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});


        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first entry that matches; the empty set matches every state,
        // so it is added last as the default.
        states.addState(new int[] {android.R.attr.state_pressed}, selected);
        states.addState(new int[] {}, normal);

        ViewCompat.setBackground(cancel, states);
    }

    private void watchKeyboard(View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Usable height is the display height minus the status bar; with 2000 px and an 80
                // px bar that is 1920, so a frame resized to 1100 px gives a difference of 820 and
                // marks the keyboard as shown.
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
                    // When the keyboard goes away, clearing the EditText focus fires the quantity
                    // focus listener, which commits the typed value.
                    if (keyboardShown) {
                        keyboardShown = false;
                        View focus = dialog.getCurrentFocus();
                        if (focus instanceof EditText) {
                            focus.clearFocus();
                        }
                    }
                }
            }
        });
    }

    /**
     * Stores the type's code in the order, selects its tab, clears the other two and sets the
     * warning text. LIMIT uses the ROD warning, while MARKET and MARKET_PROTECTION both use the
     * IOC warning. Any other value still updates touchOrderType but leaves tabs and warning
     * unchanged.
     */
    private void setOrderType(OrderForm.OrderType orderType) {
        order.touchOrderType = orderType.getCodeOne();
        switch (orderType) {
            case LIMIT:
                limitTypeTv.setSelected(true);
                marketTypeTv.setSelected(false);
                marketProtectionTypeTv.setSelected(false);
                warningTv.setText(R.string.popup_option_lightning_setting_touch_rod_warning);
                break;
            case MARKET:
                limitTypeTv.setSelected(false);
                marketTypeTv.setSelected(true);
                marketProtectionTypeTv.setSelected(false);
                warningTv.setText(R.string.popup_option_lightning_setting_touch_ioc_warning);
                break;
            case MARKET_PROTECTION:
                limitTypeTv.setSelected(false);
                marketTypeTv.setSelected(false);
                marketProtectionTypeTv.setSelected(true);
                warningTv.setText(R.string.popup_option_lightning_setting_touch_ioc_warning);
                break;
            default:
                break;
        }
    }

    /**
     * Parses the text as a long and clamps it into 1..max, with max taken from the option market
     * limit, updating the label and touchOrderQuantity. If max were 100: "50" gives 50, "150"
     * gives 100, "0" or "-3" gives 1, and "abc" or an overflowing number gives 1 through
     * NumberFormatException. A snackbar appears for corrected input only when showWarning is true.
     * Empty or null text leaves everything unchanged.
     */
    private void setQuantity(String quantity, boolean showWarning) {
        if (!TextUtils.isEmpty(quantity)) {
            try {
                long q = Long.parseLong(quantity);
                long max = SymbolCache.MarketType.Option.getLimit();
                if (0 < q && q <= max) {
                    quantityTv.setText(String.valueOf(q));
                    order.touchOrderQuantity = q;
                } else if (q > max) {
                    quantityTv.setText(String.valueOf(max));
                    order.touchOrderQuantity = max;
                    if (showWarning)
                        Snackbar.make(quantityTv, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
                } else {
                    quantityTv.setText(String.valueOf(defaultQuantity));
                    order.touchOrderQuantity = (long) defaultQuantity;
                    if (showWarning)
                        Snackbar.make(quantityTv, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
                }
            } catch (NumberFormatException ignore) {
                quantityTv.setText(String.valueOf(defaultQuantity));
                order.touchOrderQuantity = (long) defaultQuantity;
                if (showWarning)
                    Snackbar.make(quantityTv, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The input gets a transparent fill inside a solid 0.5 dp outline (zero dash width and gap);
     * its container gets the same colour filled in; both have 8 dp corners.
     */
    private void styleQuantityInput(View tv, View root) {
        int color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int radius = (int) (CommonUtils.dpToPx(8));
        int stroke = (int) (CommonUtils.dpToPx(0.5f));

        GradientDrawable border = new GradientDrawable();
        border.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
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

    /**
     * Tab background with square corners; selected is listed first, so a selected tab keeps its
     * gradient while pressed, pressed alone shows the same gradient, and any other state is plain
     * white.
     */
    private void styleRoleTab(View tv) {
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        normal.setStroke(0, 0, 0, 0);
        normal.setColor(Color.WHITE);

        GradientDrawable selected = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xff2f7da3, 0xff15476a});
        selected.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        selected.setStroke(0, 0, 0, 0);

        GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xff2f7da3, 0xff15476a});
        pressed.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        pressed.setStroke(0, 0, 0, 0);

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_selected}, selected);
        states.addState(new int[] {android.R.attr.state_pressed}, pressed);
        states.addState(new int[] {}, normal);

        ViewCompat.setBackground(tv, states);
    }

    /**
     * Text colours use the same state order as the background: white when selected or pressed,
     * black otherwise.
     */
    private void setTabTextColor(TextView tv) {
        int selectedTextColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), android.R.color.white, null);
        int pressedTextColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), android.R.color.white, null);
        int normalTextColor = Color.BLACK;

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
     * Acts only when the dialog window has a focused view; clearing EditText focus first runs the
     * quantity commit, then the soft keyboard is asked to close using that view's window token.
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
     * Replaces any earlier listener; it receives the order object on confirm and null on cancel.
     */
    public void setOnConfirmListener(TouchDismissDialog.Listener<TouchOrderSettings> onConfirmListener) {
        dialog.callback = onConfirmListener;
    }

    /**
     * Calls show only when the dialog is not already showing, so repeated calls have no further
     * effect.
     */
    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
