/*
 * Builds a non-cancelable popup for choosing the touch order type, order strategy and quantity for
 * futures. Stored settings are read as JSON from persistence data under a fixed key into an
 * OrderSettings object, and every button handler and the quantity field then edit that object in
 * place. The confirm button hands that object to the callback set through setCallback, and the
 * cancel button hands it null. A global layout listener tracks whether the soft keyboard is up.
 * While it is up, a touch on the background layer hides it, which takes focus from the quantity
 * field and so commits the typed value.
 */
package com.lorvino.popup;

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
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.OrderSettings;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.util.FileManager;

public class FuturesLightningSettingDialog
{
    /**
     * Working copy of the settings: a fresh OrderSettings, replaced by the stored JSON when one is
     * present; type, strategy and quantity changes are written here before confirm passes it on.
     */
    private OrderSettings settings;
    /**
     * Also holds the result callback, which the cancel and confirm handlers read from
     * dialog.callback.
     */
    private TouchDismissDialog<OrderSettings> dialog;
    private TextView warningText;
    private TextView limitTypeView;
    private TextView marketProtectionTypeView;
    private TextView marketTypeView;
    private TextView automaticStrategyView;
    private TextView closeStrategyView;
    private TextView quantityTv;
    private EditText quantityEd;
    private Context context;
    /**
     * Fallback used by applyQuantity when the input is zero, negative or not a valid long.
     */
    private int defaultQuantity = 1;
    /**
     * Written only by the global layout listener; the background touch listener reads it to decide
     * whether a tap should hide the keyboard.
     */
    private boolean keyboardVisible = false;
    private Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    
    public FuturesLightningSettingDialog()
    {
        FileManager fileManager = BaseApplication.getInstance().getFileManager();
        // The defaults stay when nothing is stored, the string is empty, or reading or parsing
        // throws, since the catch only logs.
        settings = new OrderSettings();
        try
        {
            String settingString = fileManager.readPersistenceData("LIGHTNING_FUTURES_ORDER_SETTING_KEY");
            if (!TextUtils.isEmpty(settingString))
            {
                settings = gson.fromJson(settingString, OrderSettings.class);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        context = BaseApplication.getInstance().getCurrentActivity();
        dialog = new TouchDismissDialog<>(context, android.R.style.Theme_Translucent_NoTitleBar);
        // Together with disableOutsideDismiss, the back key and outside touches do not close the
        // popup, so the cancel and confirm buttons are the ways out.
        dialog.setCancelable(false);
        dialog.disableOutsideDismiss();
        // ADJUST_RESIZE shrinks the window while the keyboard is open, which the height comparison
        // in watchKeyboardVisibility depends on.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        FrameLayout relativeLayout = new FrameLayout(context);
        // The listener goes on the root FrameLayout, whose height is compared with the usable
        // screen height on every layout pass.
        watchKeyboardVisibility(relativeLayout);

        View rView = LayoutInflater.from(context).inflate(R.layout.popup_futures_lightning_touch_setting, relativeLayout);
        View touchCheckKeyboardLayout = rView.findViewById(R.id.popup_futures_lightning_setting_touch_check_keyboard);
        // A down touch while the keyboard is up is consumed to hide it; every other touch returns
        // false and is left to normal handling.
        touchCheckKeyboardLayout.setOnTouchListener((v, event) ->
        {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN && keyboardVisible)
            {
                hideKeyboard();
                return true;
            }
            else
            {
                return false;
            }
        });

        warningText = rView.findViewById(R.id.popup_futures_lightning_setting_touch_warning_tv);

        // The stored code is mapped back to an enum and only applied once all three type views are
        // found, because updateOrderType sets the selection on each of them and the warning text.
        OrderForm.OrderType orderType = OrderForm.OrderType.fromCodeOne(settings.touchOrderType);
        limitTypeView = rView.findViewById(R.id.popup_futures_lightning_setting_touch_order_type_limit_tv);
        // The background and text color both react to the selected state, so setSelected in the
        // update methods alone changes how the buttons look.
        styleOrderTypeButton(limitTypeView);
        setButtonTextColors(limitTypeView);
        limitTypeView.setOnClickListener(v -> updateOrderType(OrderForm.OrderType.LIMIT));

        marketProtectionTypeView = rView.findViewById(R.id.popup_futures_lightning_setting_touch_order_type_market_protection_tv);
        styleOrderTypeButton(marketProtectionTypeView);
        setButtonTextColors(marketProtectionTypeView);
        marketProtectionTypeView.setOnClickListener(v -> updateOrderType(OrderForm.OrderType.MARKET_PROTECTION));
        
        marketTypeView = rView.findViewById(R.id.popup_futures_lightning_setting_touch_order_type_market_tv);
        styleOrderTypeButton(marketTypeView);
        setButtonTextColors(marketTypeView);
        marketTypeView.setOnClickListener(v -> updateOrderType(OrderForm.OrderType.MARKET));
        updateOrderType(orderType);
        
        // Applied after both strategy views exist, for the same reason as the order type above.
        OrderForm.OrderStrategy orderStrategy = OrderForm.OrderStrategy.fromCode(settings.touchOrderStrategy);
        automaticStrategyView = rView.findViewById(R.id.popup_futures_lightning_setting_touch_order_strategy_automatic_tv);
        styleOrderTypeButton(automaticStrategyView);
        setButtonTextColors(automaticStrategyView);
        automaticStrategyView.setOnClickListener(v -> updateOrderStrategy(OrderForm.OrderStrategy.AUTOMATIC));
        
        closeStrategyView = rView.findViewById(R.id.popup_futures_lightning_setting_touch_order_strategy_close_tv);
        styleOrderTypeButton(closeStrategyView);
        setButtonTextColors(closeStrategyView);
        closeStrategyView.setOnClickListener(v -> updateOrderStrategy(OrderForm.OrderStrategy.CLOSE));
        updateOrderStrategy(orderStrategy);

        quantityTv = rView.findViewById(R.id.popup_futures_lightning_setting_touch_order_quantity_tv);
        // Runs before quantityEd is looked up, since applyQuantity only touches quantityTv and
        // settings; with isEditing false, an out-of-range stored value is corrected silently, for
        // example a stored 0 shows and saves defaultQuantity 1.
        applyQuantity(String.valueOf(settings.touchOrderQuantity), false);

        quantityEd = rView.findViewById(R.id.popup_futures_lightning_setting_touch_order_quantity_ed);
        View quantityEdLayout = rView.findViewById(R.id.popup_futures_lightning_setting_touch_order_quantity_rl);
        styleQuantityViews(quantityEd, quantityEdLayout);
        // Gaining focus hides the label so the edit field shows through; losing focus commits the
        // entry through applyQuantity.
        quantityEd.setOnFocusChangeListener((v, hasFocus) ->
        {
            if (hasFocus)
            {
                quantityTv.setVisibility(View.INVISIBLE);
            }
            else
            {
                // Apply the typed quantity only once, when the field loses focus
                if(quantityTv.getVisibility()!=View.VISIBLE)
                {
                    String textString = quantityEd.getText().toString();
                    // The field is emptied after reading, so the label holds the shown value; an
                    // empty entry leaves the previous quantity as it was, because applyQuantity
                    // ignores empty strings.
                    quantityEd.setText("");
                    applyQuantity(textString, true);
                    quantityTv.setVisibility(View.VISIBLE);
                }
            }
        });

        View cancelButton = rView.findViewById(R.id.popup_futures_lightning_setting_touch_close_tv);
        cancelButton.setOnClickListener(v ->
        {
            // The callback receives null here, which tells it the popup was closed without
            // confirming.
            dialog.dismiss();
            if (dialog.callback != null)
            {
                dialog.callback.onValue(null);
            }
        });
        applyRoundedBackground(cancelButton);

        View applyButton = rView.findViewById(R.id.popup_futures_lightning_setting_touch_confirm_tv);
        applyButton.setOnClickListener(v ->
        {
            try
            {
                // The callback gets the settings field itself. Dismiss comes after it, so if the
                // callback throws, the catch logs and the popup stays open.
                if (dialog.callback != null)
                    dialog.callback.onValue(settings);
                dialog.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        });
        applyRoundedBackground(applyButton);
        
        // The root is laid out full screen and centered, so the background touch layer and the
        // keyboard height check cover the whole window.
        dialog.showWithLayout(relativeLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT), Gravity.CENTER);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {

            }
        });
    }
    
    /**
     * Gives a button an 8dp rounded vertical gradient from ml_gray17 to ml_gray18, reversed while
     * pressed. The pressed state is added before the empty state set because StateListDrawable
     * uses the first matching entry, and the empty set matches every state.
     */
    private void applyRoundedBackground(View button)
    {
        int cornerRadius = (int) CommonUtils.dpToPx(8);
        int gradientStartColor = BaseApplication.getInstance().getColor(R.color.ml_gray17);
        int gradientEndColor = BaseApplication.getInstance().getColor(R.color.ml_gray18);
        
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{gradientStartColor, gradientEndColor});
        // Eight values, an x and a y radius for each of the four corners.
        float[] radii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        gradientDrawable.setCornerRadii(radii);
        
        GradientDrawable pressedGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{gradientEndColor, gradientStartColor});
        pressedGradientDrawable.setCornerRadii(radii);
        
        GradientDrawable enabledGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{gradientEndColor, gradientStartColor});
        enabledGradientDrawable.setCornerRadii(radii);
        
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedGradientDrawable);
        stateListDrawable.addState(new int[]{}, gradientDrawable);
        ViewCompat.setBackground(button, stateListDrawable);
    }

    
    /**
     * Derives keyboard visibility from the root's height. For example, a display height of 2000
     * with a 60 status bar gives 1940. A root height of 1940 leaves 0, which counts as hidden,
     * while a resized root of 1200 leaves 740, which counts as visible. The flag only changes on a
     * transition. On a change to hidden, a focused EditText loses focus, which fires the quantity
     * commit.
     */
    private void watchKeyboardVisibility(View view)
    {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                int statusBarHeight = CommonUtils.getStatusBarHeight(BaseApplication.getInstance());
                Point size = new Point();
                // Measured on the current activity's default display, so the root must be laid out
                // in a window of that height for a hidden keyboard to give 0.
                BaseApplication.getInstance().getCurrentActivity().getWindowManager().getDefaultDisplay().getSize(size);
                int screenHeight = size.y -statusBarHeight;
                // Space left below the content is taken as the soft keyboard
                int keypadHeight = screenHeight - view.getHeight();
                boolean isKeypadVisible = keypadHeight > 0;

                if (isKeypadVisible)
                {
                    if (!keyboardVisible)
                    {
                        keyboardVisible = true;
                    }
                }
                else
                {
                    if (keyboardVisible)
                    {
                        keyboardVisible = false;
                        View v = dialog.getCurrentFocus();
                        if (v instanceof EditText)
                            v.clearFocus();
                    }
                }
            }
        });
    }
    
    /**
     * The code is written to settings before the views change. A strategy other than CLOSE or
     * AUTOMATIC is still stored but leaves both views' selection as it was.
     */
    private void updateOrderStrategy(OrderForm.OrderStrategy orderStrategy)
    {
        settings.touchOrderStrategy = orderStrategy.getCode();
        switch (orderStrategy)
        {
            case CLOSE:
                automaticStrategyView.setSelected(false);
                closeStrategyView.setSelected(true);
                break;
            case AUTOMATIC:
                automaticStrategyView.setSelected(true);
                closeStrategyView.setSelected(false);
                break;
            default:
                break;
        }
    }
    
    /**
     * Exactly one of the three type views ends up selected for the handled types. MARKET and
     * MARKET_PROTECTION share the ioc warning string, and LIMIT uses the rod warning string.
     */
    private void updateOrderType(OrderForm.OrderType orderType)
    {
        settings.touchOrderType = orderType.getCodeOne();
        switch (orderType)
        {
            case MARKET:
                marketTypeView.setSelected(true);
                marketProtectionTypeView.setSelected(false);
                limitTypeView.setSelected(false);
                warningText.setText(R.string.popup_futures_lightning_setting_touch_ioc_warning);
                break;
            case LIMIT:
                marketTypeView.setSelected(false);
                marketProtectionTypeView.setSelected(false);
                limitTypeView.setSelected(true);
                warningText.setText(R.string.popup_futures_lightning_setting_touch_rod_warning);
                break;
            case MARKET_PROTECTION:
                marketTypeView.setSelected(false);
                marketProtectionTypeView.setSelected(true);
                limitTypeView.setSelected(false);
                warningText.setText(R.string.popup_futures_lightning_setting_touch_ioc_warning);
                break;
            default:
                break;
        }
    }
    
    /**
     * Parses the text as a long and checks it against the futures limit from SymbolCache. Values
     * in (0, limit] are kept, values above are capped at the limit, and zero, negatives and
     * unparsable text become defaultQuantity. The Snackbar appears only while editing. With a
     * limit of 100, "250" gives 100, "-3" gives 1, and "abc" gives 1. A number too large for a
     * long also throws NumberFormatException and gives 1.
     */
    private void applyQuantity(String inString, boolean isEditing)
    {
        if(!TextUtils.isEmpty(inString)){
            try
            {
                long quantity = Long.parseLong(inString);
                long maxQuantity = SymbolCache.MarketType.Futures.getLimit();
                if (0 < quantity && quantity <= maxQuantity)
                {
                    quantityTv.setText(String.valueOf(quantity));
                    settings.touchOrderQuantity = quantity;
                }
                else
                {
                    if (quantity > maxQuantity)
                    {
                        quantityTv.setText(String.valueOf(maxQuantity));
                        settings.touchOrderQuantity = maxQuantity;
                        if(isEditing)
                            Snackbar.make(quantityTv,R.string.touch_price_err_order_quantity,BaseTransientBottomBar.LENGTH_SHORT).show();
                    }
                    else
                    {
                        quantityTv.setText(String.valueOf(defaultQuantity));
                        settings.touchOrderQuantity = defaultQuantity;
                        if(isEditing)
                            Snackbar.make(quantityTv,R.string.touch_price_err_order_quantity,BaseTransientBottomBar.LENGTH_SHORT).show();
                    }
                }
            }
            catch (NumberFormatException e)
            {
                quantityTv.setText(String.valueOf(defaultQuantity));
                settings.touchOrderQuantity = defaultQuantity;
                if(isEditing)
                    Snackbar.make(quantityTv,R.string.touch_price_err_order_quantity,BaseTransientBottomBar.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Both views get 8dp corners and a solid 0.5dp stroke of touch_price_normal_price_bg. A dash
     * width of 0 means a solid line. The edit field is filled transparent and the surrounding
     * layout is filled with that same color.
     */
    private void styleQuantityViews(View quantityEd, View quantityEdLayout)
    {
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int cornerRadius = (int) CommonUtils.dpToPx(8);
        int strokeWidth = (int) CommonUtils.dpToPx(.5f); //0.5dp border width
        GradientDrawable gradientDrawable = new GradientDrawable();
        float[] radii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        gradientDrawable.setCornerRadii(radii);
        gradientDrawable.setStroke(strokeWidth, strokeColor, 0, 0);
        gradientDrawable.setColor(Color.TRANSPARENT);
        ViewCompat.setBackground(quantityEd, gradientDrawable);
        
        int gradientStartColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        GradientDrawable gradientDrawable2 = new GradientDrawable();
        float[] radii2 = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        gradientDrawable2.setCornerRadii(radii2);
        gradientDrawable2.setStroke(strokeWidth, strokeColor, 0, 0);
        gradientDrawable2.setColor(gradientStartColor);
        ViewCompat.setBackground(quantityEdLayout, gradientDrawable2);
    }
    
    /**
     * Square corners, a white fill normally, and one two-color vertical gradient for both selected
     * and pressed. Selected is listed first, so a selected button keeps the gradient regardless of
     * presses.
     */
    private void styleOrderTypeButton(View button)
    {
        int normalColor = Color.WHITE;
        int pressedStartColor = 0xff2f7da3;
        int pressedEndColor = 0xff15476a;
        int cornerRadius = 0;
        
        GradientDrawable gradientDrawable1 = new GradientDrawable();
        float[] radii1 = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        gradientDrawable1.setCornerRadii(radii1);
        gradientDrawable1.setStroke(0, 0, 0, 0);
        gradientDrawable1.setColor(normalColor);
        
        GradientDrawable gradientDrawable2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{pressedStartColor, pressedEndColor});
        gradientDrawable2.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        gradientDrawable2.setStroke(0, 0, 0, 0);
        
        GradientDrawable gradientDrawable3 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{pressedStartColor, pressedEndColor});
        float[] radii3 = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        gradientDrawable3.setCornerRadii(radii3);
        gradientDrawable3.setStroke(0, 0, 0, 0);
        
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, gradientDrawable2);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable3);
        stateListDrawable.addState(new int[]{}, gradientDrawable1);

        ViewCompat.setBackground(button, stateListDrawable);
    }
    
    /**
     * White text when selected or pressed, black otherwise, so the text matches the background
     * states set by styleOrderTypeButton.
     */
    private void setButtonTextColors(TextView textView)
    {
        int enableColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), android.R.color.white, null);
        int pressedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), android.R.color.white, null);
        ColorStateList colorStateList = new ColorStateList(
            new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{},
            },
            new int[]{
                enableColor,
                pressedColor,
                Color.BLACK
            }
        );
        textView.setTextColor(colorStateList);
    }
    
    public void hideKeyboard()
    {
        // Does nothing when no view in the dialog has focus.
        View view = dialog.getCurrentFocus();
        if (view != null)
        {
            if (view instanceof EditText)
            {
                // Clearing focus from the quantity field fires its focus listener, which commits
                // the typed quantity before the keyboard closes.
                view.clearFocus();
            }
            InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    /**
     * Must be set before the user presses cancel or confirm; until then, both buttons only close
     * the popup.
     */
    public void setCallback(TouchDismissDialog.Listener<OrderSettings> callback)
    {
        dialog.callback = callback;
    }
    
    public void show5()
    {
        // Shows the popup again only when it is not already visible.
        if (dialog != null && !dialog.isShowing())
            dialog.show();
    }
}
