/*
 * Runs an order-entry screen for a shift-triggered touch-price order on one option contract.
 * onCreate builds the pickers and onCreateView wires the views to them. A product-list event then
 * validates the product and picks a month; a symbol-info event picks the strike, resolves the
 * SymbolQuote and subscribes its quotes and inventory; and the first quote seeds the trigger price
 * and lifts the loading overlay. The set* methods validate typed values when a field loses focus,
 * and newTouchPrice turns the displayed values into an OrderForm for a confirmation dialog. resume
 * and pause attach and detach the event-bus handlers, while connection and network changes switch
 * between the title and a connection overlay with a retry countdown.
 */
package com.lorvino.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.lorvino.ajax.manager.AjaxServiceManager;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.network.NetworkStatus;
import com.lorvino.common.network.NetworkUtil;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity.DialogButton;
import com.lorvino.popup.TextBinder;
import com.lorvino.popup.TouchPriceDialog;
import com.lorvino.popup.TouchPricePopup;
import com.lorvino.event.ajax.Event_GetTouchPriceProduct;
import com.lorvino.event.mqtt.Event_DestroySymbolInfo;
import com.lorvino.event.mqtt.Event_InventoryUpdate;
import com.lorvino.event.mqtt.Event_QuoteUpdate;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.pkt.mqtt.response.GetTouchPriceProductData;

import app.core.MasterApplication;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * State lives in fields used from the main thread: the bus handlers are delivered on the main
 * thread, and the show/hide helpers repost themselves there when called from elsewhere.
 */
public class TouchPriceExOptionShiftFragment extends BaseFragment {

    private AppBarLayout m_AppBarLayout;
    /**
     * Side sent with the order. selectBuySell keeps it in step with the two side buttons' selected
     * state, and clearSetting resets it to BUY.
     */
    private OrderForm.OrderSide m_BSSide = OrderForm.OrderSide.BUY;
    private TouchPricePopup<String> m_PopupTouchPriceProduct;
    private TouchPriceDialog<Boolean> m_PopupOptionTouchPrice;
    /**
     * Current product, month, call/put code and strike. onCreate seeds them from the fragment
     * arguments, and the product and symbol-info events replace them; the month and strike pickers
     * read these back as their values.
     */
    private String m_ProdId;
    private String m_Month;
    private String m_CP;
    private String m_StrikePrice;
    /**
     * Quote for the resolved contract, null until onSymbolInfoUpdate resolves a strike. The price
     * setters and newTouchPrice return early while it is null.
     */
    private SymbolQuote m_Symbol;
    /**
     * Product id and its month list are set together, only when the product event lists the
     * current product with at least one month. Once the list is non-null, later product events
     * skip the scan.
     */
    private String m_ValidProdId;
    private ArrayList<String> m_ValidMonthList;
    /**
     * Strike prices for the chosen month. The strike picker reads this field directly, so
     * replacing the reference changes what it offers.
     */
    private ArrayList<String> m_PriceList = new ArrayList<>();

    /**
     * Last product event received; onSymbolInfoUpdate ignores symbol info while this is null.
     */
    private Event_GetTouchPriceProduct m_TouchPriceProductEvent;
    /**
     * Whether the page is the visible one when hosted in a pager. It starts true, so a fragment
     * that never receives a visibility hint still runs resume and pause from onResume and onPause.
     */
    private boolean m_bInViewPager = true;
    /**
     * Keyboard visibility reported by the listener set in onViewCreated; the touch listener in
     * onCreateView uses it to swallow the first tap while the keyboard is up.
     */
    private boolean m_KeyboardUp = false;
    /**
     * Running retry countdown, if any. initTimer cancels it before starting another, so only one
     * countdown writes the connection text at a time.
     */
    private CountDownTimer m_CountDownTimer;

    private View m_TitleBarBg;
    private TextView m_TvTitle;
    private TextView m_TvConnection;
    private ProgressBar m_InventoryProgressBar;
    private TextView m_TvInventoryEmpty;
    private TextView m_TvInventoryQueryTime;
    private TextView m_TvInventoryQuantity;
    private TextView m_TvInventoryAveragePrice;
    private View m_Mask;
    private ProgressBar m_ProgressBar;

    private RelativeLayout m_RlInitProgress;
    private RelativeLayout m_RlConnectionProgress;

    private TextView m_TvSymbolCP;
    private TextView m_TvSymbolName;
    private TextView m_TvBuyPrice;
    private TextView m_TvSellPrice;
    private TextView m_TvDealPrice;
    private TextView m_TvSymbolMonth;
    private View m_SymbolMonth;
    private TextView m_TvSymbolPrice;
    private View m_SymbolPrice;
    private TextView m_TvTouchCond;
    private View m_TouchCond;
    private TextView m_TvTouchTickTitle;
    private EditText m_EdTouchPrice;
    private TextView m_TvTouchPrice;
    private EditText m_EdOrderPrice;
    private TextView m_TvOrderPrice;
    private TextView mTvGetOrderPrice;
    private EditText m_EdTouchTick;
    private TextView m_TvTouchTick;
    private TextView m_TvOrderQuantity;
    private EditText m_EdOrderQuantity;
    private View m_OrderStrategy;
    private TextView m_TvOrderStrategy;
    private View m_OrderType;
    private TextView m_TvOrderType;
    private View m_OrderRole;
    private TextView m_TvOrderRole;
    private TextView m_TvBuy;
    private TextView m_TvSell;

    private TextBinder.Binding<OrderForm.TouchCondition> m_TouchCondSpinner;
    private TextBinder.Binding<OrderForm.OrderStrategy> m_OrderStrategySpinner;
    private TextBinder.Binding<OrderForm.TimeInForce> m_OrderRoleSpinner;
    private TextBinder.Binding<OrderForm.OrderType> m_OrderTypeSpinner;
    private TextBinder.Binding<String> m_GetTouchPriceSpinner;
    private TextBinder.Binding<String> m_GetOrderPriceSpinner;
    private TextBinder.Binding<String> m_MonthSpinner;
    private TextBinder.Binding<String> m_PriceSpinner;

    /**
     * Default of 1, used for both the order quantity and the tick count, including when
     * clearSetting restores them.
     */
    private final int m_DefQuantity = 1;
    /**
     * Upper bound on the tick count, checked when the field is edited and again in newTouchPrice.
     */
    private final int m_MaxTick = 99;
    /**
     * Argument key under which onDestroyView stores whether the app bar was expanded, so the next
     * onCreateView restores it.
     */
    private final String APP_BAR_LAYOUT_EXPANDED_CACHE_KEY = "Touch_Price_Ex_Option_Shift_App_Bar_Layout_Expanded_Cache_Key";

    /**
     * Inflates the layout, wires each control to its binding or setter, and seeds the tick count
     * and quantity with defaults. It then shows the init overlay and posts queryProductList. The
     * bindings bound here are created in onCreate, which must have run first.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_touch_price_option_shift_ex, container, false);

        //connection status
        m_TitleBarBg = v.findViewById(R.id.title_bar_bg);
        m_TvTitle = v.findViewById(R.id.title_bar_title_tv);
        m_TvConnection = v.findViewById(R.id.title_bar_connection_tv);

        m_InventoryProgressBar = v.findViewById(R.id.touch_price_option_shift_ex_inventory_progressBar);
        m_TvInventoryEmpty = v.findViewById(R.id.touch_price_option_shift_ex_inventory_empty_tv);
        m_TvInventoryQueryTime = v.findViewById(R.id.touch_price_option_shift_ex_inventory_query_time_tv);
        m_TvInventoryQuantity = v.findViewById(R.id.touch_price_option_shift_ex_inventory_quantity_tv);
        m_TvInventoryAveragePrice = v.findViewById(R.id.touch_price_option_shift_ex_inventory_average_price_tv);

        m_Mask = v.findViewById(R.id.touch_price_option_shift_ex_mask);
        m_ProgressBar = v.findViewById(R.id.touch_price_option_shift_ex_progress_bar);
        // The empty listener makes the mask clickable, so taps on it are consumed instead of
        // reaching the form underneath while loading is shown.
        m_Mask.setOnClickListener(oclClickListener -> {
        });
        m_RlInitProgress = v.findViewById(R.id.touch_price_option_shift_ex_init_progress_rl);
        m_RlConnectionProgress = v.findViewById(R.id.touch_price_option_shift_ex_connection_progress_rl);

        v.findViewById(R.id.touch_price_option_shift_ex_back_mlimg).setOnClickListener(view ->
                BaseApplication.getInstance().getCurrentActivity().onBackPressed());

        // While the keyboard is up, the first tap on this container only hides the keyboard and is
        // consumed. The focus loss that follows commits any value being typed.
        v.findViewById(R.id.touch_price_option_shift_ex_check_keyboard).setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && m_KeyboardUp) {
                BaseApplication.getInstance().getActivityManager().hideKeyboard();
                return true;
            }
            return false;
        });

        m_AppBarLayout = v.findViewById(R.id.app_bar_layout);
        // Restores the expanded state saved by onDestroyView. On first creation the key is absent
        // and the bar starts collapsed.
        m_AppBarLayout.setExpanded(getArguments().getBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false));

        // Replaces the layout behavior with one whose drag callback always returns true, so
        // dragging the app bar itself is always allowed.
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) m_AppBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return true;
            }
        });
        lp.setBehavior(behavior);

        m_TvSymbolCP = v.findViewById(R.id.touch_price_option_shift_ex_symbol_cp_tv);
        // An unknown call/put code leaves the label as laid out.
        if (SymbolQuote.OptionType.fromCode(m_CP) != null) {
            m_TvSymbolCP.setText(SymbolQuote.OptionType.fromCode(m_CP).getUpperCaseLabel());
        }
        setButtonBackground(m_TvSymbolCP);
        // Flips between call and put for the same product, month and strike. Any other code asks
        // changeSymbol for a symbol with no call/put.
        m_TvSymbolCP.setOnClickListener(view -> {
            if (SymbolQuote.OptionType.PUT == SymbolQuote.OptionType.fromCode(m_CP)) {
                changeSymbol(m_ProdId, m_Month, m_StrikePrice, SymbolQuote.OptionType.CALL.getCode());
            } else if (SymbolQuote.OptionType.CALL == SymbolQuote.OptionType.fromCode(m_CP)) {
                changeSymbol(m_ProdId, m_Month, m_StrikePrice, SymbolQuote.OptionType.PUT.getCode());
            } else {
                changeSymbol(m_ProdId, m_Month, m_StrikePrice, null);
            }
        });

        initDefOptionButton(v.findViewById(R.id.touch_price_option_shift_ex_txo_tv));

        View getTouchPriceView = v.findViewById(R.id.touch_price_option_shift_ex_get_touch_price_tv);
        // Does nothing until a symbol with a reference close exists, because the price list is
        // built around the deal or reference price. A detached view is bound to the binding and
        // clicked, so the binding's own click handling runs without a dedicated field in the
        // layout.
        getTouchPriceView.setOnClickListener(view -> {
            if (m_Symbol == null || Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                return;
            }

            View anchorView = new View(BaseApplication.getInstance().getCurrentActivity());
            TextBinder.bind(anchorView, null, m_GetTouchPriceSpinner);
            anchorView.performClick();
        });
        setGetPriceBackground(getTouchPriceView);

        mTvGetOrderPrice = v.findViewById(R.id.touch_price_option_shift_ex_get_order_price_tv);
        // Same flow for the order price list. The order type binding also disables this button for
        // market order types.
        mTvGetOrderPrice.setOnClickListener(view -> {
            if (m_Symbol == null || Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                return;
            }

            View anchorView = new View(BaseApplication.getInstance().getCurrentActivity());
            TextBinder.bind(anchorView, null, m_GetOrderPriceSpinner);
            anchorView.performClick();
        });
        setGetPriceBackground(mTvGetOrderPrice);

        TextView tvAccount = v.findViewById(R.id.touch_price_option_shift_ex_account_tv);
        // Shows the first option account after normalizeFuturesAccountCode; newTouchPrice submits
        // the value from getFirstOptionAccount without that call.
        tvAccount.setText(((MasterApplication) BaseApplication.getInstance()).getDataStore().normalizeFuturesAccountCode(((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstOptionAccount()));
        // Rounded account background. Its stroke width is 1 raw pixel, while the other boxes use 1
        // dp.
        float cornerRadius = CommonUtils.dpToPx(6f);
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_account_bg, null);
        int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_account_bg, null);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        gradientDrawable.setStroke(1, strokeColor, 0, 0);
        gradientDrawable.setColor(fillColor);
        ViewCompat.setBackground(tvAccount, gradientDrawable);

        m_TvSymbolName = v.findViewById(R.id.touch_price_option_shift_ex_symbol_name_tv);
        cornerRadius = CommonUtils.dpToPx(6f);
        strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_symbol_stroke, null);
        fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_symbol_bg, null);
        gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        gradientDrawable.setStroke((int) CommonUtils.dpToPx(1f), strokeColor, 0, 0);
        gradientDrawable.setColor(fillColor);
        ViewCompat.setBackground(m_TvSymbolName, gradientDrawable);

        m_TvBuyPrice = v.findViewById(R.id.touch_price_option_shift_ex_buy_price_tv);
        m_TvSellPrice = v.findViewById(R.id.touch_price_option_shift_ex_sell_price_tv);
        m_TvDealPrice = v.findViewById(R.id.touch_price_option_shift_ex_deal_price_tv);

        // One corner radius and one colour pair are shared by the settings panel and the inventory
        // panel below.
        cornerRadius = CommonUtils.dpToPx(8f);
        strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_setting_bg, null);
        fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_setting_bg, null);

        View clSetting = v.findViewById(R.id.touch_price_option_shift_ex_setting_cl);
        gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        gradientDrawable.setStroke((int) CommonUtils.dpToPx(1f), strokeColor, 0, 0);
        gradientDrawable.setColor(fillColor);
        ViewCompat.setBackground(clSetting, gradientDrawable);

        View clInventory = v.findViewById(R.id.touch_price_option_shift_ex_inventory_cl);
        gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        gradientDrawable.setStroke((int) CommonUtils.dpToPx(1f), strokeColor, 0, 0);
        gradientDrawable.setColor(fillColor);
        ViewCompat.setBackground(clInventory, gradientDrawable);

        m_TvSymbolMonth = v.findViewById(R.id.touch_price_option_shift_ex_symbol_month_tv);
        // The month text shrinks uniformly between 12 and 16 dp, converted to pixels, so long
        // month codes still fit.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvSymbolMonth, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvSymbolMonth, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(16), 1, TypedValue.COMPLEX_UNIT_PX);

        m_SymbolMonth = v.findViewById(R.id.touch_price_option_shift_ex_symbol_month_rl);
        setButtonBackground(m_SymbolMonth);

        m_TvSymbolPrice = v.findViewById(R.id.touch_price_option_shift_ex_symbol_price_tv);
        m_SymbolPrice = v.findViewById(R.id.touch_price_option_shift_ex_symbol_price_rl);
        setButtonBackground(m_SymbolPrice);

        m_TvTouchCond = v.findViewById(R.id.touch_price_option_shift_ex_touch_cond_tv);
        m_TouchCond = v.findViewById(R.id.touch_price_option_shift_ex_touch_cond_rl);
        // Binds the touch condition picker to its row. The binding's value is null until the user
        // chooses one, and newTouchPrice rejects a null condition.
        TextBinder.bind(m_TouchCond, m_TvTouchCond, m_TouchCondSpinner);
        setButtonBackground(m_TouchCond);

        m_TvTouchTickTitle = v.findViewById(R.id.touch_price_option_shift_ex_touch_tick_title_tv);

        m_EdTouchPrice = v.findViewById(R.id.touch_price_option_shift_ex_touch_price_ed);
        m_TvTouchPrice = v.findViewById(R.id.touch_price_option_shift_ex_touch_price_tv);
        setPriceBackground(m_EdTouchPrice, v.findViewById(R.id.touch_price_option_shift_ex_touch_price_rl));

        m_EdOrderPrice = v.findViewById(R.id.touch_price_option_shift_ex_order_price_ed);
        m_TvOrderPrice = v.findViewById(R.id.touch_price_option_shift_ex_order_price_tv);
        setPriceBackground(m_EdOrderPrice, v.findViewById(R.id.touch_price_option_shift_ex_order_price_rl));

        m_EdTouchTick = v.findViewById(R.id.touch_price_option_shift_ex_touch_tick_ed);
        m_TvTouchTick = v.findViewById(R.id.touch_price_option_shift_ex_touch_tick_tv);
        setPriceBackground(m_EdTouchTick, v.findViewById(R.id.touch_price_option_shift_ex_touch_tick_rl));
        // Tick count starts at the default of 1; false suppresses the error snackbar.
        setTouchTick(m_DefQuantity + "", false);

        // Each edit field sits over a formatted label. Gaining focus hides the label so the raw
        // input shows. Losing focus passes the typed text through setTouchPrice for validation and
        // reveals the label again. Empty input makes the setter return early, so the previous
        // value stays shown.
        m_EdTouchPrice.setOnFocusChangeListener((view, b) -> {
            if (b) {
                m_TvTouchPrice.setVisibility(View.INVISIBLE);
            } else {
                if (m_TvTouchPrice.getVisibility() != View.VISIBLE) {
                    final String touchPrice = m_EdTouchPrice.getText().toString();
                    m_EdTouchPrice.setText("");
                    setTouchPrice(touchPrice, true);
                    m_TvTouchPrice.setVisibility(View.VISIBLE);
                }
            }
        });

        // Same pattern for the order price: an invalid or non-positive value blanks the label.
        m_EdOrderPrice.setOnFocusChangeListener((view, b) -> {
            if (b) {
                m_TvOrderPrice.setVisibility(View.INVISIBLE);
            } else {
                if (m_TvOrderPrice.getVisibility() != View.VISIBLE) {
                    final String orderPrice = m_EdOrderPrice.getText().toString();
                    m_EdOrderPrice.setText("");
                    setOrderPrice(orderPrice, true);
                    m_TvOrderPrice.setVisibility(View.VISIBLE);
                }
            }
        });

        // Same pattern for the tick count: values outside 1 to 99 blank the label.
        m_EdTouchTick.setOnFocusChangeListener((view, b) -> {
            if (b) {
                m_TvTouchTick.setVisibility(View.INVISIBLE);
            } else {
                if (m_TvTouchTick.getVisibility() != View.VISIBLE) {
                    final String touchTick = m_EdTouchTick.getText().toString();
                    m_EdTouchTick.setText("");
                    setTouchTick(touchTick, true);
                    m_TvTouchTick.setVisibility(View.VISIBLE);
                }
            }
        });

        m_TvOrderQuantity = v.findViewById(R.id.touch_price_option_shift_ex_order_quantity_tv);
        // Quantity starts at 1. This runs before the edit field is looked up, which is fine
        // because setQuantity touches only the label.
        setQuantity(m_DefQuantity + "", false);

        m_EdOrderQuantity = v.findViewById(R.id.touch_price_option_shift_ex_order_quantity_ed);
        setQuantityBackground(m_EdOrderQuantity);

        // Steps the displayed quantity up by one. setQuantity clamps the result, so at the option
        // market limit the label stays at the limit.
        v.findViewById(R.id.touch_price_option_shift_ex_order_quantity_add_img).setOnClickListener(view -> {
            final String quantity = m_TvOrderQuantity.getText().toString();
            if (TextUtils.isEmpty(quantity)) {
                return;
            }
            try {
                long quantityVal = Long.parseLong(quantity);
                quantityVal++;
                setQuantity(String.valueOf(quantityVal), false);
            } catch (NumberFormatException e) {
                setQuantity(quantity, false);
            }
        });

        // Steps the quantity down by one. At 1 the result 0 is clamped back to 1 by setQuantity,
        // so this button never takes the quantity below 1.
        v.findViewById(R.id.touch_price_option_shift_ex_order_quantity_less_img).setOnClickListener(view -> {
            final String quantity = m_TvOrderQuantity.getText().toString();
            if (TextUtils.isEmpty(quantity)) {
                return;
            }
            try {
                long quantityVal = Long.parseLong(quantity);
                quantityVal--;
                setQuantity(String.valueOf(quantityVal), false);
            } catch (NumberFormatException e) {
                setQuantity(quantity, false);
            }
        });

        // A typed quantity commits on focus loss; non-numeric input becomes 1 with an error
        // snackbar.
        m_EdOrderQuantity.setOnFocusChangeListener((view, b) -> {
            if (b) {
                m_TvOrderQuantity.setVisibility(View.INVISIBLE);
            } else {
                if (m_TvOrderQuantity.getVisibility() != View.VISIBLE) {
                    final String quantity = m_EdOrderQuantity.getText().toString();
                    m_EdOrderQuantity.setText("");
                    setQuantity(quantity, true);
                    m_TvOrderQuantity.setVisibility(View.VISIBLE);
                }
            }
        });

        m_TvOrderType = v.findViewById(R.id.touch_price_option_shift_ex_order_type_tv);
        m_OrderType = v.findViewById(R.id.touch_price_option_shift_ex_order_type_cl);
        TextBinder.bind(m_OrderType, m_TvOrderType, m_OrderTypeSpinner);
        setButtonBackground(m_OrderType);

        m_TvOrderStrategy = v.findViewById(R.id.touch_price_option_shift_ex_order_strategy_tv);
        m_OrderStrategy = v.findViewById(R.id.touch_price_option_shift_ex_order_strategy_rl);
        TextBinder.bind(m_OrderStrategy, m_TvOrderStrategy, m_OrderStrategySpinner);
        setButtonBackground(m_OrderStrategy);

        m_TvOrderRole = v.findViewById(R.id.touch_price_option_shift_ex_order_role_tv);
        m_OrderRole = v.findViewById(R.id.touch_price_option_shift_ex_order_role_rl);
        TextBinder.bind(m_OrderRole, m_TvOrderRole, m_OrderRoleSpinner);
        setButtonBackground(m_OrderRole);

        m_TvBuy = v.findViewById(R.id.touch_price_option_shift_ex_touch_buy_tv);
        setBuySellButtonBackground(OrderForm.OrderSide.BUY, m_TvBuy);
        setBuySellButtonTextColor(m_TvBuy);
        m_TvBuy.setOnClickListener(view -> selectBuySell(OrderForm.OrderSide.BUY));

        m_TvSell = v.findViewById(R.id.touch_price_option_shift_ex_touch_sell_tv);
        setBuySellButtonBackground(OrderForm.OrderSide.SELL, m_TvSell);
        setBuySellButtonTextColor(m_TvSell);
        m_TvSell.setOnClickListener(view -> selectBuySell(OrderForm.OrderSide.SELL));

        // Reapplies the remembered side, so the buttons' selected state survives a view
        // recreation; m_BSSide is a field, not view state.
        selectBuySell(m_BSSide);

        // OK validates the form and opens the confirmation dialog; cancel restores every setting
        // to its default.
        View orderOk = v.findViewById(R.id.touch_price_option_shift_ex_order_ok_tv);
        orderOk.setOnClickListener(view -> newTouchPrice());
        setActionButtonBackground(orderOk);

        View orderCancel = v.findViewById(R.id.touch_price_option_shift_ex_cancel_tv);
        orderCancel.setOnClickListener(view -> clearSetting());
        setActionButtonBackground(orderCancel);

        // The init overlay stays until the first quote for the resolved symbol arrives in
        // onQuoteUpdate. Posting the query defers it until after this method has returned the
        // view.
        showInitLoading();
        v.post(this::queryProductList);
        return v;
    }

    /**
     * Sets up the single product button. A tap switches to the TXO product, and the button shows
     * as selected only when the current product is TXO.
     */
    private void initDefOptionButton(TextView view) {
        view.setText(TouchPriceExOptionFragment.ProductType.TXO.getLabel());
        setDefOptionButtonBackground(view);
        setDefOptionButtonTextColor(view);
        view.setOnClickListener(view1 -> {
            changeProduct(TouchPriceExOptionFragment.ProductType.TXO.name());
        });

        TouchPriceExOptionFragment.ProductType productType = TouchPriceExOptionFragment.ProductType.fromName(m_ProdId);
        switch (productType) {
            case TXO:
                view.setSelected(true);
                break;
        }
    }

    /**
     * Text colour changes when the button is selected or pressed, matching the gradient fill used
     * for those states.
     */
    private void setDefOptionButtonTextColor(TextView view) {
        int normalColor = -16777216;
        int selectedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), android.R.color.white, null);
        view.setTextColor(createColorStateList(normalColor, selectedColor));
    }

    /**
     * Square-cornered background: a flat fill in the normal state and the same top-to-bottom
     * gradient for both selected and pressed.
     */
    private void setDefOptionButtonBackground(View view) {

        float cornerRadius = 0;
        int fillColor = -1;
        int focusingColor1 = -13664861;
        int focusingColor2 = -15382678;

        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        backgroundDrawable.setStroke(0, 0, 0, 0);
        backgroundDrawable.setColor(fillColor);

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{focusingColor1, focusingColor2});
        gradientDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        gradientDrawable.setStroke(0, 0, 0, 0);

        GradientDrawable gradientDrawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{focusingColor1, focusingColor2});
        gradientDrawable1.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        gradientDrawable1.setStroke(0, 0, 0, 0);

        StateListDrawable drawable = createStateDrawable(backgroundDrawable, gradientDrawable, gradientDrawable1);
        ViewCompat.setBackground(view, drawable);
    }

    /**
     * Gives the quantity edit field a 1 dp outline with square corners.
     */
    private void setQuantityBackground(View view) {
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_quantity_stroke, null);
        int strokeWidth = (int) CommonUtils.dpToPx(1f);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        gradientDrawable.setStroke(strokeWidth, strokeColor, 0, 0);
        gradientDrawable.setColor(0);
        ViewCompat.setBackground(view, gradientDrawable);
    }

    /**
     * Normal text uses the resource colour; selected or pressed text uses a fixed colour that sits
     * on the coloured fill from setBuySellButtonBackground.
     */
    private void setBuySellButtonTextColor(TextView tv) {
        int normalColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_buy_sell_button_text, null);
        int selectedColor = -1;
        tv.setTextColor(createColorStateList(normalColor, selectedColor));
    }

    /**
     * Selected and pressed states use the side's colour for both stroke and fill, and the normal
     * state uses a fixed colour. All four side colours come from one resource, so selected and
     * pressed look identical.
     */
    private void setBuySellButtonBackground(OrderForm.OrderSide side, View view) {
        int normalStrokeColor;
        int normalFillColor;
        int pressedStrokeColor;
        int pressedFillColor;
        if (side == OrderForm.OrderSide.BUY) {
            normalStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
            normalFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
            pressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
            pressedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
        } else {
            normalStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
            normalFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
            pressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
            pressedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
        }

        int cornerRadius = (int) CommonUtils.dpToPx(8f);

        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        backgroundDrawable.setStroke(1, -1, 0, 0);
        backgroundDrawable.setColor(-1);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        gradientDrawable.setStroke(1, normalStrokeColor, 0, 0);
        gradientDrawable.setColor(normalFillColor);

        GradientDrawable gradientDrawable1 = new GradientDrawable();
        gradientDrawable1.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        gradientDrawable1.setStroke(1, pressedStrokeColor, 0, 0);
        gradientDrawable1.setColor(pressedFillColor);

        StateListDrawable drawable = createStateDrawable(backgroundDrawable, gradientDrawable, gradientDrawable1);
        ViewCompat.setBackground(view, drawable);
    }

    /**
     * Enabled and disabled looks for the quick-price buttons. The order price button switches to
     * the disabled look when the order type binding disables it for market types.
     */
    private void setGetPriceBackground(View view) {
        float cornerRadius = CommonUtils.dpToPx(8);
        int normalStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int normalFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int pressedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_bg, null);
        int pressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_stroke, null);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        drawable.setStroke((int) CommonUtils.dpToPx(0.5f), normalStrokeColor, 0, 0);
        drawable.setColor(normalFillColor);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        gradientDrawable.setStroke((int) CommonUtils.dpToPx(0.5f), pressedStrokeColor, 0, 0);
        gradientDrawable.setColor(pressedFillColor);

        StateListDrawable listDrawable = createStateDrawable(drawable, gradientDrawable);
        ViewCompat.setBackground(view, listDrawable);
    }

    /**
     * Top-to-bottom gradient between two colours. The pressed and selected states reverse the
     * gradient, so the button appears inverted while touched.
     */
    private void setActionButtonBackground(View view) {
        int cornerRadius = (int) CommonUtils.dpToPx(8f);
        int normalColor1 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white1, null);
        int normalColor2 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray1, null);

        GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{normalColor1, normalColor2});
        float[] radius = new float[8];
        radius[0] = cornerRadius;
        radius[1] = cornerRadius;
        radius[2] = cornerRadius;
        radius[3] = cornerRadius;
        radius[4] = cornerRadius;
        radius[5] = cornerRadius;
        radius[6] = cornerRadius;
        radius[7] = cornerRadius;
        backgroundDrawable.setCornerRadii(radius);

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{normalColor2, normalColor1});
        gradientDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});

        GradientDrawable gradientDrawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{normalColor2, normalColor1});
        gradientDrawable1.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});

        StateListDrawable drawable = createStateDrawable(backgroundDrawable, gradientDrawable, gradientDrawable1);
        ViewCompat.setBackground(view, drawable);
    }

    // selected and pressed states use the selected color, everything else the normal one
    private ColorStateList createColorStateList(int normal, int selected) {
        // A ColorStateList uses the first row whose states all match, so the empty catch-all row
        // must stay last.
        int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{android.R.attr.state_pressed}, new int[]{}};
        int[] colors = new int[]{selected, selected, normal};
        return new ColorStateList(states, colors);
    }

    /**
     * Enabled views get the normal drawable, and the empty state set matches everything else,
     * which here means disabled. The catch-all is added last because the first matching entry
     * wins.
     */
    private StateListDrawable createStateDrawable(Drawable normal, Drawable disabled) {
        StateListDrawable bgDrawable = new StateListDrawable();
        bgDrawable.addState(new int[]{android.R.attr.state_enabled}, normal);
        bgDrawable.addState(new int[0], disabled);
        return bgDrawable;
    }

    /**
     * Selected is checked before pressed, so a selected view keeps its selected drawable while
     * pressed. The empty set is the fallback and must come last.
     */
    private StateListDrawable createStateDrawable(Drawable normal, Drawable selected, Drawable pressed) {
        StateListDrawable bgDrawable = new StateListDrawable();
        bgDrawable.addState(new int[]{android.R.attr.state_selected}, selected);
        bgDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        bgDrawable.addState(new int[0], normal);
        return bgDrawable;
    }

    /**
     * Single-state rounded background for the picker rows and the call/put toggle; it does not
     * react to selection or press.
     */
    private void setButtonBackground(View view) {
        float cornerRadius = CommonUtils.dpToPx(8);
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_button_bg, null);
        int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_button_bg, null);

        GradientDrawable back1 = new GradientDrawable();
        back1.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        back1.setStroke((int) CommonUtils.dpToPx(1), strokeColor, 0, 0);
        back1.setColor(fillColor);
        ViewCompat.setBackground(view, back1);
    }

    /**
     * editView follows its enabled state, so the order price field takes the disabled look for market
     * types. wrapperView always gets the enabled fill.
     */
    private void setPriceBackground(View editView, View wrapperView) {
        int normalColor = 0;
        int disabledColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_bg, null);
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int disabledStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_stroke, null);
        int cornerRadius = (int) CommonUtils.dpToPx(8);
        int strokeWidth = (int) CommonUtils.dpToPx(0.5f);

        GradientDrawable gradientDrawable1 = new GradientDrawable();
        gradientDrawable1.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        gradientDrawable1.setStroke(strokeWidth, strokeColor, 0, 0);
        gradientDrawable1.setColor(normalColor);

        GradientDrawable gradientDrawable2 = new GradientDrawable();
        gradientDrawable2.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        gradientDrawable2.setStroke(strokeWidth, disabledStrokeColor, 0, 0);
        gradientDrawable2.setColor(disabledColor);

        StateListDrawable _stateDrawable = createStateDrawable(gradientDrawable1, gradientDrawable2);
        ViewCompat.setBackground(editView, _stateDrawable);

        //enable background
        int enabledColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int enabledStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);

        GradientDrawable gradientDrawable3 = new GradientDrawable();
        gradientDrawable3.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        gradientDrawable3.setStroke(strokeWidth, enabledStrokeColor, 0, 0);
        gradientDrawable3.setColor(enabledColor);
        ViewCompat.setBackground(wrapperView, gradientDrawable3);
    }

    /**
     * Validates a price against the symbol and shows it on the order price label with trailing
     * zeros removed; for example "12.50" becomes "12.5". Only a parsed value above zero reaches
     * checkSymbol. Zero, negatives and unparseable text keep the ERROR result, blank the label and
     * show a snackbar when editText is true. Without a symbol, or with empty text, nothing
     * changes.
     */
    private void setOrderPrice(String price, boolean editText) {
        final SymbolQuote symbol = m_Symbol;
        if (TextUtils.isEmpty(price) || symbol == null) {
            return;
        }
        SymbolQuote.CheckResult checkResult = SymbolQuote.CheckResult.ERROR;
        // Any exception, such as a parse failure, is swallowed and leaves the result at ERROR.
        try {
            double priceVal = 0;
            double priceValue = Double.parseDouble(price);
            if (priceVal < priceValue) {
                checkResult = symbol.checkSymbol(price);
            }
        } catch (Exception e) {
        }
        if (checkResult == SymbolQuote.CheckResult.ERROR) {
            if (editText) {
                Snackbar.make(m_TvOrderPrice, R.string.touch_price_err_order_price, Snackbar.LENGTH_SHORT).show();
            }
            m_TvOrderPrice.setText("");
        } else {
            m_TvOrderPrice.setText(new BigDecimal(price).stripTrailingZeros().toPlainString());
        }
    }

    /**
     * Accepts whole numbers from 1 to m_MaxTick. For example "5" shows 5, while "0", "100" or
     * "abc" blank the label, and the snackbar appears only for typed input. An empty string leaves
     * the current label untouched.
     */
    private void setTouchTick(String touchTick, boolean editText) {
        if (TextUtils.isEmpty(touchTick)) {
            return;
        }
        try {
            long tick = Long.parseLong(touchTick);
            if (tick <= 0) {
                m_TvTouchTick.setText(null);
                if (editText) {
                    Snackbar.make(m_TvTouchTick, R.string.touch_price_err_touch_tick, Snackbar.LENGTH_SHORT).show();
                }
            } else if (tick > m_MaxTick) {
                m_TvTouchTick.setText(null);
                if (editText) {
                    Snackbar.make(m_TvTouchTick, R.string.touch_price_err_touch_tick, Snackbar.LENGTH_SHORT).show();
                }
            } else {
                m_TvTouchTick.setText(String.valueOf(tick));
            }
        } catch (NumberFormatException e) {
            m_TvTouchTick.setText(null);
            if (editText) {
                Snackbar.make(m_TvTouchTick, R.string.touch_price_err_touch_tick, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clamps rather than blanks. Values at or below zero show 1, values above the option market
     * limit show the limit, and unparseable text shows 1. For example "0" becomes 1, and a value
     * one above the limit becomes the limit; typed input also gets a snackbar.
     */
    private void setQuantity(String _quantity, boolean editText) {
        if (TextUtils.isEmpty(_quantity)) {
            return;
        }
        try {
            long quantity = Long.parseLong(_quantity);
            long maxQuantity = SymbolCache.MarketType.Option.getLimit();
            if (quantity <= 0) {
                m_TvOrderQuantity.setText(String.valueOf(1));
                if (editText) {
                    Snackbar.make(m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
                }
            } else if (quantity > maxQuantity) {
                m_TvOrderQuantity.setText(String.valueOf(maxQuantity));
                if (editText) {
                    Snackbar.make(m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
                }
            } else {
                m_TvOrderQuantity.setText(String.valueOf(quantity));
            }
        } catch (NumberFormatException e) {
            m_TvOrderQuantity.setText(String.valueOf(1));
            if (editText) {
                Snackbar.make(m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A valid positive price is shown without trailing zeros and copied into the order price, so
     * both fields move together. An invalid price falls back to the last deal price, or failing
     * that the reference close. If neither exists, the touch price label keeps its old text.
     */
    private void setTouchPrice(String price, boolean editText) {
        final SymbolQuote symbol = m_Symbol;
        if (symbol == null || TextUtils.isEmpty(price)) {
            return;
        }
        SymbolQuote.CheckResult checkResult = SymbolQuote.CheckResult.ERROR;
        try {
            double priceVal = 0;
            double priceValue = Double.parseDouble(price);
            if (priceVal < priceValue) {
                checkResult = symbol.checkSymbol(price);
            }
        } catch (Exception e) {
        }
        if (checkResult == SymbolQuote.CheckResult.ERROR) {
            if (editText) {
                Snackbar.make(m_TvTouchPrice, R.string.touch_price_err_touch_price, Snackbar.LENGTH_SHORT).show();
            }

            // The field is read as a double only to test that it is present; its string form is
            // then used, so the shown text follows the quote's own value string.
            double refClose = symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN);
            if (!Double.isNaN(refClose)) {
                price = symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                m_TvTouchPrice.setText(new BigDecimal(price).stripTrailingZeros().toPlainString());
                setOrderPrice(price, editText);
            } else {
                refClose = symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN);
                if (!Double.isNaN(refClose)) {
                    price = symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                    m_TvTouchPrice.setText(new BigDecimal(price).stripTrailingZeros().toPlainString());
                    setOrderPrice(price, editText);
                }
            }
        } else {
            m_TvTouchPrice.setText(new BigDecimal(price).stripTrailingZeros().toPlainString());
            setOrderPrice(new BigDecimal(price).stripTrailingZeros().toPlainString(), editText);
        }
    }

    /**
     * Mirrors the chosen side onto the two buttons' selected state, which drives their backgrounds
     * and text colours.
     */
    private void selectBuySell(OrderForm.OrderSide side) {
        switch (side) {
            case BUY:
                m_TvBuy.setSelected(true);
                m_TvSell.setSelected(false);
                break;
            case SELL:
                m_TvBuy.setSelected(false);
                m_TvSell.setSelected(true);
                break;
        }
        m_BSSide = side;
    }

    /**
     * Restores the defaults: the touch price from the last deal price, a tick count and quantity
     * of 1, the buy side, no touch condition, market protection, new position and IOC. Each
     * binding is re-bound after its value changes, so the row labels show the new values.
     */
    private void clearSetting() {
        if (m_Symbol != null) {
            initTouchPrice(m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE));
        }
        setTouchTick(String.valueOf(m_DefQuantity), false);
        setQuantity(String.valueOf(m_DefQuantity), false);
        selectBuySell(OrderForm.OrderSide.BUY);
        // Null clears both the condition label and the tick title through the binding's setValue
        // override.
        m_TouchCondSpinner.setValue(null);
        TextBinder.bind(m_TouchCond, m_TvTouchCond, m_TouchCondSpinner);
        // Choosing market protection also forces IOC and disables the order price controls through
        // the order type binding's setValue.
        m_OrderTypeSpinner.setValue(OrderForm.OrderType.MARKET_PROTECTION);
        TextBinder.bind(m_OrderType, m_TvOrderType, m_OrderTypeSpinner);
        m_OrderStrategySpinner.setValue(OrderForm.OrderStrategy.NEW);
        TextBinder.bind(m_OrderStrategy, m_TvOrderStrategy, m_OrderStrategySpinner);
        m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.IOC);
        TextBinder.bind(m_OrderRole, m_TvOrderRole, m_OrderRoleSpinner);
    }

    /**
     * Replaces the three prices with dashes in neutral colours. It runs when the connection drops,
     * so stale prices are not left on screen.
     */
    private void clearQuote() {
        m_TvBuyPrice.setText("-");
        m_TvBuyPrice.setTextColor(Color.WHITE);
        m_TvBuyPrice.setBackgroundColor(Color.TRANSPARENT);

        m_TvSellPrice.setText("-");
        m_TvSellPrice.setTextColor(Color.WHITE);
        m_TvSellPrice.setBackgroundColor(Color.TRANSPARENT);

        m_TvDealPrice.setText("-");
        m_TvDealPrice.setTextColor(Color.WHITE);
        m_TvDealPrice.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Collects the current labels and picker values into an OrderForm, then checks them in order:
     * tick count in range, positive trigger price, positive price for limit orders, and a chosen
     * touch condition. The first failure shows its snackbar; if all pass, the confirmation dialog
     * opens with the form.
     */
    private void newTouchPrice() {
        if (m_Symbol == null) {
            return;
        }
        final OrderForm orderForm = new OrderForm();
        orderForm.setTimeInForce(m_OrderRoleSpinner.getValue());
        orderForm.setSide(m_BSSide);
        orderForm.setStrategy(m_OrderStrategySpinner.getValue());
        orderForm.setOrderType(m_OrderTypeSpinner.getValue());
        orderForm.setTouchCondition(m_TouchCondSpinner.getValue());
        orderForm.setSymbol(m_Symbol);
        orderForm.setTriggerPrice(m_TvTouchPrice.getText().toString());
        // An unparseable quantity falls back to 1. An unparseable tick count stays 0, which the
        // range check below then rejects.
        long quantity = 1;
        try {
            quantity = Long.parseLong(m_TvOrderQuantity.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        orderForm.setOrderQuantity(quantity);
        int sequence = 0;
        try {
            sequence = Integer.parseInt(m_TvTouchTick.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        orderForm.setSequence(sequence);
        orderForm.setPrice(m_TvOrderPrice.getText().toString());

        orderForm.setAccount(((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstOptionAccount());

        // Any earlier confirmation dialog is closed before validating, so only one can be showing.
        if (m_PopupOptionTouchPrice != null && m_PopupOptionTouchPrice.isShowing()) {
            m_PopupOptionTouchPrice.dismiss();
        }

        if (orderForm.getSequence() <= 0 || orderForm.getSequence() > m_MaxTick) {
            Snackbar.make(m_TvTouchTick, R.string.touch_price_err_touch_tick, Snackbar.LENGTH_SHORT).show();
        } else if (orderForm.getTriggerPriceValue() <= 0) {
            Snackbar.make(m_TvTouchPrice, R.string.touch_price_err_touch_price, Snackbar.LENGTH_SHORT).show();
        } else if (orderForm.getOrderType() == OrderForm.OrderType.LIMIT
                && orderForm.getPriceValue() <= 0) {
            Snackbar.make(m_TvOrderPrice, R.string.touch_price_err_order_price, Snackbar.LENGTH_SHORT).show();
        } else if (orderForm.getTouchCondition() == null) {
            View v = getView();
            if (v != null) {
                Snackbar.make(v, R.string.touch_price_err_touch_cond_empty, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            m_PopupOptionTouchPrice = new TouchPriceDialog<>(BaseApplication.getInstance().getCurrentActivity(), orderForm);
            // Only a failed result turns keyboard detection back on. Success does nothing here.
            m_PopupOptionTouchPrice.setResultListener(success -> {
                if (!success) {
                    BaseApplication.getInstance().getActivityManager().setKeyboardDetection(true);
                }
            });
            m_PopupOptionTouchPrice.show();
            // Keyboard detection is switched off right after the dialog is shown.
            BaseApplication.getInstance().getActivityManager().setKeyboardDetection(false);
        }
    }

    /**
     * Switches to another product with the month, strike and call/put cleared.
     */
    public void changeProduct(String prodId) {
        changeSymbol(prodId, null, null, null);
    }

    public void queryProductList() {
        // do nothing
    }

    public void changeSymbol(String prodId, String month, String strikePrice, String cp) {
        // do nothing
    }

    /**
     * Each show/hide helper reposts itself to the main thread when called from another thread,
     * because it changes views.
     */
    public void hideInitLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlInitProgress.post(this::hideInitLoading);
            return;
        }
        // The mask and spinner are shared with the connection overlay, so hideMask and
        // hideProgressBar leave them up while either overlay is still visible.
        m_RlInitProgress.setVisibility(View.GONE);
        hideMask();
        hideProgressBar();
    }

    public void showInitLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlInitProgress.post(this::showInitLoading);
            return;
        }
        m_RlInitProgress.setVisibility(View.VISIBLE);
        m_Mask.setVisibility(View.VISIBLE);
        m_ProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Initialization counts as done once the init overlay is no longer visible. onQuoteUpdate uses
     * this to seed the touch price only on the first quote.
     */
    public boolean isInitialized() {
        return m_RlInitProgress.getVisibility() != View.VISIBLE;
    }

    private void showConnectionLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlConnectionProgress.post(this::showConnectionLoading);
            return;
        }
        m_RlConnectionProgress.setVisibility(View.VISIBLE);
        m_Mask.setVisibility(View.VISIBLE);
        m_ProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideConnectionLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlConnectionProgress.post(this::hideConnectionLoading);
            return;
        }
        // The connection overlay hides as INVISIBLE while the init overlay hides as GONE; hideMask
        // and hideProgressBar test only for VISIBLE, so both count as hidden.
        m_RlConnectionProgress.setVisibility(View.INVISIBLE);
        hideMask();
        hideProgressBar();
    }

    /**
     * For example, if the connection overlay hides while init loading is still visible, the mask
     * stays until hideInitLoading runs.
     */
    private void hideMask() {
        if (m_RlConnectionProgress.getVisibility() == View.VISIBLE ||
                m_RlInitProgress.getVisibility() == View.VISIBLE) {
            return;
        }
        m_Mask.setVisibility(View.GONE);
    }

    private void hideProgressBar() {
        if (m_RlConnectionProgress.getVisibility() == View.VISIBLE ||
                m_RlInitProgress.getVisibility() == View.VISIBLE) {
            return;
        }
        m_ProgressBar.setVisibility(View.GONE);
    }

    /**
     * Seeds the touch price without a snackbar; an invalid value falls back to the deal or
     * reference price inside setTouchPrice.
     */
    private void initTouchPrice(String price) {
        setTouchPrice(price, false);
    }

    /**
     * Registers on the application, quote, data store and Ajax event buses, re-requests symbol
     * info if a product is already validated, and refreshes the connection banner. resume and
     * pause must stay paired, because registering the same subscriber twice on a greenrobot
     * EventBus throws.
     */
    private void resume() {
        MasterApplication app = (MasterApplication) BaseApplication.getInstance();

        app.getEventHandler().getEventBus().register(this);
        app.getEventTracker().getQuoteManager().getEventBus().register(this);
        app.getDataStore().getEventBus().register(this);

        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().register(this);

        final String prodId = m_ValidProdId;
        if (m_ValidMonthList != null && !TextUtils.isEmpty(prodId)) {
            BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager()
                    .requestSymbolInfo(SymbolCache.MarketType.Option, prodId);
        }

        boolean networkConnected = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
        updateConnectionUI(networkConnected, app.getSyncManager().isConnected());
    }

    /**
     * Undoes the registrations, drops all quote subscriptions and stops the retry countdown;
     * resume requests symbol info again.
     */
    private void pause() {
        MasterApplication app = (MasterApplication) BaseApplication.getInstance();

        app.getEventHandler().getEventBus().unregister(this);

        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().unregister(this);

        app.getDataStore().getEventBus().unregister(this);
        app.getEventTracker().getQuoteManager().getEventBus().unregister(this);
        app.getEventTracker().getQuoteManager().unsubscribeQuotes();
        cancelTimer();
    }

    /**
     * Four-second countdown ticking every half second that cycles the connection text through four
     * retry messages. On finish it calls initTimer, which starts a new countdown only while the
     * sync link or the network is still down.
     */
    class ConnectionRetryTimer extends CountDownTimer {

        TextView connectionText;

        public ConnectionRetryTimer(TextView v) {
            super(4000, 500);
            connectionText = v;
        }

        @Override
        public void onFinish() {
            initTimer();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Picks the message by the time left: 3500 ms shows the first message, 2500 ms the
            // second, 1500 ms the third and 500 ms the last. A tick with 4000 ms or more left
            // changes nothing.
            if (millisUntilFinished < 1000) {
                connectionText.post(() -> connectionText.setText(R.string.retrying_connect_to_server3));
            } else if (millisUntilFinished < 2000) {
                connectionText.post(() -> connectionText.setText(R.string.retrying_connect_to_server2));
            } else if (millisUntilFinished < 3000) {
                connectionText.post(() -> connectionText.setText(R.string.retrying_connect_to_server1));
            } else if (millisUntilFinished < 4000) {
                connectionText.post(() -> connectionText.setText(R.string.retrying_connect_to_server));
            }
        }
    }

    /**
     * Cancels any running countdown first, then starts a new one only when the sync manager is not
     * connected or the network is unavailable.
     */
    private void initTimer() {
        cancelTimer();
        boolean syncReady = ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected();
        boolean networkConnected = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
        if (!syncReady || !networkConnected) {
            ConnectionRetryTimer retryTimer = new ConnectionRetryTimer(m_TvConnection);
            m_CountDownTimer = retryTimer.start();
        }
    }

    private void cancelTimer() {
        if (m_CountDownTimer != null) {
            m_CountDownTimer.cancel();
            m_CountDownTimer = null;
        }
    }

    /**
     * Connected, synced and resumed shows the title and drops the connection overlay. Every other
     * case, including connected while not resumed, shows the overlay and connection text, clears
     * quotes, resets all settings and starts the retry countdown. Both paths post to the title bar
     * view.
     */
    private void updateConnectionUI(boolean networkConnected, boolean syncReady) {
        if (networkConnected && syncReady && isResumed()) {
            m_TitleBarBg.post(() -> {
                m_TitleBarBg.setEnabled(true);
                m_TvTitle.setVisibility(View.VISIBLE);
                m_TvConnection.setVisibility(View.GONE);
                hideConnectionLoading();
            });
        } else if (m_TitleBarBg != null) {
            m_TitleBarBg.post(() -> {
                showConnectionLoading();
                m_TitleBarBg.setEnabled(false);
                m_TvTitle.setVisibility(View.GONE);
                m_TvConnection.setVisibility(View.VISIBLE);
                clearQuote();
                clearSetting();
                initTimer();
            });
        }
    }

    /**
     * Saves the app bar state: a y of 0 is treated as expanded. It also clears the activity's
     * keyboard listener set in onViewCreated, so that listener no longer refers to this fragment's
     * views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Bundle args = getArguments();

        // This writes into the arguments bundle itself, which is what onCreateView reads on the
        // next creation.
        if (m_AppBarLayout.getY() == 0) {
            args.putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, true);
        } else {
            args.putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false);
        }

        BaseApplication.getInstance().getActivityManager().setKeyboardListener(null);
    }

    /**
     * On reconnect, re-requests symbol info for a validated product so the strike list and quote
     * subscription are rebuilt, then refreshes the banner with the current network state.
     */
    @Override
    public void connectionStatusChange(boolean connected) {
        if (connected) {
            final String prodId = m_ValidProdId;
            if (m_ValidMonthList != null && !TextUtils.isEmpty(prodId)) {
                BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager()
                        .requestSymbolInfo(SymbolCache.MarketType.Option, prodId);
            }
        }
        updateConnectionUI(NetworkUtil.isNetworkAvailable(BaseApplication.getInstance()), connected);
    }

    /**
     * Combines the new network state with the sync manager's current status.
     */
    @Override
    public void networkChange(NetworkStatus networkStatus) {
        boolean syncReady = ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected();
        updateConnectionUI(networkStatus.m_IsAvailable, syncReady);
    }

    /**
     * Reads the initial product, month, call/put and strike from the arguments, defaulting the
     * product to TXO and the call/put to C. It then builds every picker binding; these must exist
     * before onCreateView binds them to rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_ProdId = getArguments().getString("TouchPriceOptionExKeySymbolProdId", "TXO");
        m_Month = getArguments().getString("TouchPriceOptionExKeySymbolMonth");
        m_CP = getArguments().getString("TouchPriceOptionExKeySymbolCP", "C");
        m_StrikePrice = getArguments().getString("TouchPriceOptionExKeySymbolStrikePrice");

        // Touch condition picker with two shift conditions. Its setValue also retitles the tick
        // count field to match the chosen direction.
        m_TouchCondSpinner = new TextBinder.Binding<OrderForm.TouchCondition>() {
            @Override
            protected java.util.List<OrderForm.TouchCondition> getItems() {
                return Arrays.asList(OrderForm.TouchCondition.SHIFT_MORE_THAN,
                        OrderForm.TouchCondition.SHIFT_LESS_THAN);
            }

            @Override
            protected void apply(View view, TextView textView) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.TouchCondition touchCondition) {
                String touchCondSign = "";
                switch (touchCondition) {
                    case SHIFT_MORE_THAN:
                        touchCondSign = BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_more_than_sign);
                        break;
                    case SHIFT_LESS_THAN:
                        touchCondSign = BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_less_than_sign);
                        break;
                }
                return touchCondSign;
            }

            @Override
            protected String toLabel(OrderForm.TouchCondition touchCondition) {
                return touchCondition.getDisplayName();
            }

            @Override
            public void setValue(OrderForm.TouchCondition value) {
                super.setValue(value);
                if (value == OrderForm.TouchCondition.SHIFT_MORE_THAN) {
                    m_TvTouchTickTitle.setText(BaseApplication.getInstance().getString(R.string.touch_price_shift_high_down));
                } else if (value == OrderForm.TouchCondition.SHIFT_LESS_THAN) {
                    m_TvTouchTickTitle.setText(BaseApplication.getInstance().getString(R.string.touch_price_shift_low_up));
                } else {
                    // Any other value, including null from clearSetting, clears both the condition
                    // label and the tick title.
                    m_TvTouchCond.setText(null);
                    m_TvTouchTickTitle.setText(null);
                }
            }
        };

        m_OrderStrategySpinner = new TextBinder.Binding<OrderForm.OrderStrategy>() {
            @Override
            protected java.util.List<OrderForm.OrderStrategy> getItems() {
                java.util.List<OrderForm.OrderStrategy> items = new java.util.ArrayList<>();
                items.add(OrderForm.OrderStrategy.NEW);
                items.add(OrderForm.OrderStrategy.CLOSE);
                return items;
            }

            @Override
            protected void apply(View view, TextView textView) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.OrderStrategy orderStrategy) {
                return orderStrategy.getDisplayName();
            }
        };
        m_OrderStrategySpinner.setValue(OrderForm.OrderStrategy.NEW);

        // Time-in-force picker whose list depends on the order type binding: every value for limit
        // orders, and only FOK and IOC otherwise.
        m_OrderRoleSpinner = new TextBinder.Binding<OrderForm.TimeInForce>() {
            @Override
            protected java.util.List<OrderForm.TimeInForce> getItems() {
                if (m_OrderTypeSpinner.getValue() == OrderForm.OrderType.LIMIT) {
                    return Arrays.asList(OrderForm.TimeInForce.values());
                } else {
                    java.util.List<OrderForm.TimeInForce> items = new java.util.ArrayList<>();
                    items.add(OrderForm.TimeInForce.FOK);
                    items.add(OrderForm.TimeInForce.IOC);
                    return items;
                }
            }

            @Override
            protected void apply(View view, TextView textView) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.TimeInForce timeInForce) {
                return timeInForce.name();
            }
        };
        // IOC must be set before the order type below is initialized. That setValue touches
        // m_TvOrderRole only when the time in force is not already IOC, and the label views do not
        // exist yet in onCreate.
        m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.IOC);

        // Order type picker. A market type forces IOC and disables the order price input and its
        // quick-price button. Limit forces ROD, enables both controls and copies the touch price
        // into the order price.
        m_OrderTypeSpinner = new TextBinder.Binding<OrderForm.OrderType>() {
            @Override
            protected java.util.List<OrderForm.OrderType> getItems() {
                return Arrays.asList(OrderForm.OrderType.LIMIT,
                        OrderForm.OrderType.MARKET,
                        OrderForm.OrderType.MARKET_PROTECTION);
            }

            @Override
            protected void prepare() {
                // Reapplies the price controls' enabled state from the current value; the null
                // checks let this run before the views exist.
                super.prepare();
                final OrderForm.OrderType orderType = getValue();
                if (orderType == OrderForm.OrderType.MARKET || orderType == OrderForm.OrderType.MARKET_PROTECTION) {
                    if (m_EdOrderPrice != null) {
                        m_EdOrderPrice.setEnabled(false);
                    }
                    if (mTvGetOrderPrice != null) {
                        mTvGetOrderPrice.setEnabled(false);
                    }
                } else {
                    if (m_EdOrderPrice != null) {
                        m_EdOrderPrice.setEnabled(true);
                    }
                    if (mTvGetOrderPrice != null) {
                        mTvGetOrderPrice.setEnabled(true);
                    }
                }
            }

            @Override
            protected void apply(View view, TextView textView) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.OrderType orderType) {
                return orderType.getDisplayName();
            }

            // The null checks matter here because onCreate calls this before onCreateView has
            // found the views.
            @Override
            public void setValue(OrderForm.OrderType value) {
                super.setValue(value);
                if (value == OrderForm.OrderType.MARKET || value == OrderForm.OrderType.MARKET_PROTECTION) {
                    if (m_OrderRoleSpinner.getValue() != OrderForm.TimeInForce.IOC) {
                        m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.IOC);
                        m_TvOrderRole.setText(OrderForm.TimeInForce.IOC.getLabel());
                    }
                    if (m_EdOrderPrice != null) {
                        m_EdOrderPrice.setEnabled(false);
                    }
                    if (mTvGetOrderPrice != null) {
                        mTvGetOrderPrice.setEnabled(false);
                    }
                } else {
                    if (m_OrderRoleSpinner.getValue() != OrderForm.TimeInForce.ROD) {
                        m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.ROD);
                        m_TvOrderRole.setText(OrderForm.TimeInForce.ROD.getLabel());
                    }
                    if (m_EdOrderPrice != null) {
                        m_EdOrderPrice.setEnabled(true);
                        m_TvOrderPrice.setText(m_TvTouchPrice.getText());
                    }
                    if (mTvGetOrderPrice != null) {
                        mTvGetOrderPrice.setEnabled(true);
                    }
                }
            }
        };
        // The initial market protection value keeps IOC, and the price controls are skipped
        // because they are still null.
        m_OrderTypeSpinner.setValue(OrderForm.OrderType.MARKET_PROTECTION);

        // Quick touch-price picker. Its list comes from symbol.getCodesFor around the last deal
        // price, or the reference close when there is no deal, and is empty without a symbol.
        // Choosing an item runs it through setTouchPrice, which also updates the order price.
        m_GetTouchPriceSpinner = new TextBinder.Binding<String>() {
            @Override
            protected List<String> getItems() {
                List<String> items = new ArrayList<>();
                SymbolQuote symbol = m_Symbol;
                if (symbol == null) {
                    return items;
                }

                double price = symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN);
                if (!Double.isNaN(price)) {
                    items = symbol.getCodesFor(21, symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE));
                } else {
                    price = symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN);
                    if (!Double.isNaN(price)) {
                        items = symbol.getCodesFor(21, symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE));
                    }
                }
                return items;
            }

            @Override
            protected void apply(View view, TextView textView) {}

            @Override
            protected String formatItem(String item) {
                item = normalize(item);
                return item;
            }

            @Override
            public void setValue(String value) {
                super.setValue(value);
                setTouchPrice(value, false);
            }

            // Reports the displayed touch price. When it is blank, falls back to the deal or
            // reference price with trailing zeros removed; for example "15.00" gives "15".
            @Override
            public String getValue() {
                String price = m_TvTouchPrice.getText().toString();
                if (TextUtils.isEmpty(price) && m_Symbol != null) {
                    double deal_price = m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN);
                    if (!Double.isNaN(deal_price)) {
                        price = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)).stripTrailingZeros().toPlainString();
                    } else {
                        deal_price = m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN);
                        if (!Double.isNaN(deal_price)) {
                            price = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE)).stripTrailingZeros().toPlainString();
                        }
                    }
                }
                return price;
            }

            // normalize returns the item unchanged.
            protected String normalize(String expiryDate) {
                return expiryDate;
            }
        };

        // Quick order-price picker. Its list centres on the current order price, else on the deal
        // or reference price. Choosing an item goes through setOrderPrice only and leaves the
        // touch price alone.
        m_GetOrderPriceSpinner = new TextBinder.Binding<String>() {
            @Override
            protected List<String> getItems() {
                List<String> items = new ArrayList<>();
                SymbolQuote symbol = m_Symbol;
                if (symbol == null) {
                    return items;
                }

                // getValue already falls back to the deal and then the reference price, so the
                // later branches run only when it returns empty.
                String order_price = getValue();
                if (!TextUtils.isEmpty(order_price)) {
                    items = symbol.getCodesFor(21, order_price);
                } else {
                    double price = symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN);
                    if (!Double.isNaN(price)) {
                        items = symbol.getCodesFor(21, symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE));
                    } else {
                        price = symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN);
                        if (!Double.isNaN(price)) {
                            items = symbol.getCodesFor(21, symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE));
                        }
                    }
                }
                return items;
            }

            @Override
            protected void apply(View view, TextView textView) {}

            @Override
            protected String formatItem(String item) {
                item = normalize(item);
                return item;
            }

            @Override
            public void setValue(String value) {
                super.setValue(value);
                setOrderPrice(value, false);
            }

            @Override
            public String getValue() {
                String price = m_TvOrderPrice.getText().toString();
                if (TextUtils.isEmpty(price) && m_Symbol != null) {
                    double deal_price = m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN);
                    if (!Double.isNaN(deal_price)) {
                        price = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)).stripTrailingZeros().toPlainString();
                    } else {
                        deal_price = m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN);
                        if (!Double.isNaN(deal_price)) {
                            price = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE)).stripTrailingZeros().toPlainString();
                        }
                    }
                }
                return price;
            }

            protected String normalize(String expiryDate) {
                return expiryDate;
            }
        };

        // Month picker over the valid month list. setValue does not store the month; it asks
        // changeSymbol for the new month with the strike cleared and the same call/put, and
        // getValue reports m_Month.
        m_MonthSpinner = new TextBinder.Binding<String>() {
            @Override
            protected List<String> getItems() {
                return m_ValidMonthList;
            }

            @Override
            protected void apply(View view, TextView textView) {
                // Renders the inactive look: the row is dimmed, its click listener removed and its
                // text cleared.
                view.setAlpha(0.4f);
                view.setOnClickListener(null);
                textView.setText(null);
            }

            @Override
            protected String formatItem(String item) {
                item = normalize(item);
                return item;
            }

            @Override
            public void setValue(String value) {
                changeSymbol(m_ValidProdId, value, null, m_CP);
            }

            @Override
            public String getValue() {
                return m_Month;
            }

            protected String normalize(String expiryDate) {
                return expiryDate;
            }
        };

        // Strike picker over m_PriceList. Choosing a strike asks changeSymbol for it with the
        // current product, month and call/put.
        m_PriceSpinner = new TextBinder.Binding<String>() {
            @Override
            protected List<String> getItems() {
                return m_PriceList;
            }

            @Override
            protected void apply(View view, TextView textView) {
                view.setAlpha(0.4f);
                view.setOnClickListener(null);
                textView.setText(null);
            }

            @Override
            protected String formatItem(String item) {
                item = normalize(item);
                return item;
            }

            @Override
            public void setValue(String value) {
                changeSymbol(m_ValidProdId, m_Month, value, m_CP);
            }

            @Override
            public String getValue() {
                return m_StrikePrice;
            }

            protected String normalize(String expiryDate) {
                return expiryDate;
            }
        };
    }

    /**
     * Marks the fragment as not the main one before the base class attach runs.
     */
    @Override
    public void onAttach(Activity activity) {
        m_IsMainFragment = false;
        super.onAttach(activity);
    }

    /**
     * In a pager, becoming visible resumes event handling and becoming hidden pauses it; both
     * steps are skipped before the view exists. The flag also decides whether onResume and onPause
     * do the same.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        m_bInViewPager = isVisibleToUser;
        if (isVisibleToUser) {
            if (getView() != null) {
                resume();
            }
        } else {
            if (getView() != null) {
                pause();
            }
        }
    }

    /**
     * Records keyboard visibility. When the keyboard hides, it clears focus from the focused
     * EditText, which fires that field's focus listener and commits its text.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BaseApplication.getInstance().getActivityManager().setKeyboardListener(visibility -> {
            m_KeyboardUp = visibility;
            if (m_KeyboardUp) return;
            if (BaseApplication.getInstance().getCurrentActivity().getCurrentFocus() instanceof EditText) {
                BaseApplication.getInstance().getCurrentActivity().getCurrentFocus().clearFocus();
            }
        });
    }

    /**
     * When cached symbol info is dropped, requests it again if a product has already been
     * validated, which leads back to onSymbolInfoUpdate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDestroySymbolInfo(Event_DestroySymbolInfo evt) {
        final String prodId = m_ValidProdId;
        if (m_ValidMonthList != null && !TextUtils.isEmpty(prodId)) {
            BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager()
                    .requestSymbolInfo(SymbolCache.MarketType.Option, prodId);
        }
    }

    /**
     * Handles the product list. It caches the event, finds the current product's month list the
     * first time, picks a default month and requests symbol info; a product that is not found gets
     * an unavailable dialog. While the product popup is showing, only the cache is updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetTouchPriceProductUpdate(Event_GetTouchPriceProduct evt) {
        m_TouchPriceProductEvent = evt;
        if (m_PopupTouchPriceProduct != null && m_PopupTouchPriceProduct.isShowing()) {
            return;
        }

        final String prodId = m_ProdId;
        if (prodId != null) {
            final String errMsg = evt.m_ErrMsg;

            if (m_ValidMonthList == null) {
                if (TextUtils.isEmpty(errMsg)) {
                    ArrayList<GetTouchPriceProductData> dataList = evt.m_DataList;
                    if (dataList != null) {
                        for (GetTouchPriceProductData productData : dataList) {
                            final String prodType = productData.prodType;
                            // Only entries whose type code is one of these two are searched; the
                            // break below ends only the inner loop over products.
                            if ("1".equals(prodType) || "3".equals(prodType)) {
                                ArrayList<GetTouchPriceProductData.Product> prods = productData.prods;

                                if (prods != null) {
                                    for (GetTouchPriceProductData.Product p : prods) {
                                        if (prodId.equals(p.prodId)) {
                                            ArrayList<String> month = p.month;
                                            if (month != null && month.size() > 0) {
                                                m_ValidMonthList = month;
                                                m_ValidProdId = prodId;
                                                break;
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                } else {
                    // A server error message is shown as given. The unavailable dialog further
                    // down is then skipped, because errMsg is non-empty.
                    ArrayList<DialogButton> buttons = new ArrayList<>();
                    buttons.add(new DialogButton(
                            BaseApplication.getInstance().getString(R.string.sys_ok),
                            "0",
                            null));
                    BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                            BaseApplication.getInstance().getString(R.string.sys_msg),
                            errMsg,
                            buttons,
                            Gravity.LEFT);
                }
            }
            String prodIdValue = m_ValidProdId;
            String monthValue = m_Month;
            if (!TextUtils.isEmpty(prodIdValue)) {
                // With no month given, defaults to the first listed month but prefers the first
                // month without a W. For example, ["202405W2", "202405", "202406"] gives "202405";
                // if every entry has a W, the first one stays.
                if (TextUtils.isEmpty(monthValue)) {
                    ArrayList<String> monthList = m_ValidMonthList;
                    if (monthList != null && monthList.size() > 0) {
                        monthValue = monthList.get(0);
                    }
                    // prefer the first month that is not a weekly one
                    if (!TextUtils.isEmpty(monthValue) && monthValue.contains("W")) {
                        for (String item : monthList) {
                            if (!TextUtils.isEmpty(item) && !item.contains("W")) {
                                monthValue = item;
                                break;
                            }
                        }
                    }
                    m_Month = monthValue;
                }
                // The symbol info requested here drives the strike list and quote in
                // onSymbolInfoUpdate.
                BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager()
                        .requestSymbolInfo(SymbolCache.MarketType.Option, prodIdValue);
            } else {
                // The product was not validated, so its id alone is shown as the symbol name.
                m_TvSymbolName.setText(prodId);
                if (TextUtils.isEmpty(errMsg)) {
                    ArrayList<DialogButton> buttons = new ArrayList<>();
                    buttons.add(new DialogButton(
                            BaseApplication.getInstance().getString(R.string.sys_ok),
                            "0",
                            null));
                    BaseApplication.getInstance().getCurrentActivity().showDialogInternal(
                            toString(),
                            BaseApplication.getInstance().getString(R.string.sys_msg),
                            BaseApplication.getInstance().getString(R.string.touch_price_symbol_unavailable), buttons,
                            Gravity.LEFT);
                }
            }
        }

        // From here on the month list is non-null, so later product events skip the scan; an empty
        // list leaves the month picker with nothing to offer.
        if (m_ValidMonthList == null) {
            m_ValidMonthList = new ArrayList<>();
            TextBinder.bind(m_SymbolPrice, m_TvSymbolPrice, m_PriceSpinner);
        }
        TextBinder.bind(m_SymbolMonth, m_TvSymbolMonth, m_MonthSpinner);
    }

    /**
     * Resolves the contract when symbol info for the validated product arrives, provided a product
     * event has been seen and the selected month is one of the info's months. Otherwise it shows
     * the product and month with an unavailable dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate evt) {
        final String prodId = m_ValidProdId;
        String month = m_Month;
        String price = m_StrikePrice;
        if (m_TouchPriceProductEvent != null && prodId != null && prodId.equals(evt.m_SymbolInfo.id)) {
            AbstractMap<?, ?> tmonths = evt.m_SymbolInfo.tmonths;
            Collection<?> monthColl = null;
            if (tmonths != null) {
                monthColl = tmonths.values();
            }
            if (!TextUtils.isEmpty(month) && monthColl != null && monthColl.contains(month)) {
                SymbolQuote symbol = m_Symbol;
                ArrayList<String> priceList = new ArrayList<>();
                // The strike list and contract are rebuilt only while no symbol is resolved. With
                // a symbol already set, only the subscription and inventory steps below run.
                if (symbol == null) {
                    // The list is assigned before it is filled; the same object is filled below,
                    // so the picker sees the entries.
                    m_PriceList = priceList;
                    HashMap<String, ArrayList<String>> monthsPrice = evt.m_SymbolInfo.monthsPrice;
                    if (monthsPrice != null) {
                        for (Map.Entry<String, ArrayList<String>> entry : monthsPrice.entrySet()) {
                            if (entry.getKey().equals(month)) {
                                priceList.addAll(entry.getValue());
                            }
                        }
                    }
                    // A preset strike not offered for this month is dropped, so the closest-strike
                    // search below picks one.
                    if (!TextUtils.isEmpty(price) && !priceList.contains(price)) {
                        price = null;
                    }
                    // pick the strike price closest to the at-the-money strike
                    if (TextUtils.isEmpty(price)) {
                        // Example with an at-the-money strike of 17000 and strikes [16900, 17050,
                        // 17100]: the distances are 100, 50 and 100, so 17050 is chosen. The
                        // strict comparison keeps the earlier strike on ties, and an unparseable
                        // at-the-money value leaves the strike empty.
                        BigDecimal base = null;
                        try {
                            base = new BigDecimal(evt.m_SymbolInfo.atmStrikePrice);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        for (String p : priceList) {
                            if (base != null) {
                                try {
                                    if (TextUtils.isEmpty(price)
                                            || base.subtract(new BigDecimal(price)).abs().doubleValue()
                                            > base.subtract(new BigDecimal(p)).abs().doubleValue()) {
                                        price = p;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    m_StrikePrice = price;

                    TextBinder.bind(m_SymbolPrice, m_TvSymbolPrice, m_PriceSpinner);

                    // With a strike, the option contract comes from the quote subscription and is
                    // labelled with its name, suffix, first sub-code and call/put. Without one,
                    // the label shows the product, month and, if known, the call/put.
                    if (price != null) {
                        symbol = BaseApplication.getInstance().getModule(TradeDispatcher.class)
                                .getOrCreateQuoteSubscription(SymbolCache.MarketType.Option)
                                .getSymbol(prodId, price, m_CP, month);
                        m_Symbol = symbol;
                        m_TvSymbolName.setText(String.format(Locale.ENGLISH, "%s  %s  %s  %s",
                                symbol.getName(),
                                symbol.getSuffix(),
                                symbol.getSubcode1(),
                                SymbolQuote.OptionType.fromCode(symbol.getSubcode2()).getUpperCaseLabel()));
                    } else {
                        SymbolQuote.OptionType cp = SymbolQuote.OptionType.fromCode(m_CP);
                        if (cp != null) {
                            m_TvSymbolName.setText(String.format(Locale.ENGLISH,
                                    "%s  %s  %s",
                                    prodId,
                                    month,
                                    cp.getUpperCaseLabel()));
                        } else {
                            m_TvSymbolName.setText(String.format(Locale.ENGLISH,
                                    "%s  %s",
                                    prodId,
                                    month));
                        }
                    }
                }

                // Subscribes quotes for the resolved contract and asks for its inventory;
                // onQuoteUpdate and onInventoryUpdate compare against m_Symbol by identity.
                if (symbol != null) {
                    final ArrayList<SymbolQuote> symbols = new ArrayList<>();
                    symbols.add(symbol);
                    BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().subscribeQuotes(symbols);
                    TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                    tradingReportManager.requestFuturesInventory(tradingReportManager.getFirstFuturesAccount(), symbol);
                }
            } else {
                if (TextUtils.isEmpty(month)) {
                    m_TvSymbolName.setText(prodId);
                } else {
                    m_TvSymbolName.setText(String.format(Locale.ENGLISH,
                            "%s  %s",
                            prodId,
                            month));
                }
                ArrayList<DialogButton> buttons = new ArrayList<>();
                buttons.add(new DialogButton(
                        BaseApplication.getInstance().getString(R.string.sys_ok),
                        "0",
                        null));
                BaseApplication.getInstance().getCurrentActivity().showDialogInternal(
                        toString(),
                        BaseApplication.getInstance().getString(R.string.sys_msg),
                        BaseApplication.getInstance().getString(R.string.touch_price_symbol_unavailable), buttons,
                        Gravity.LEFT);
            }
        }
    }

    /**
     * Only events for the exact m_Symbol object are used. The bid, ask and last prices are shown
     * with thousands separators and coloured by each field's trend.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuoteUpdate(Event_QuoteUpdate quote) {
        SymbolQuote symbol = m_Symbol;
        if (symbol == quote.m_Symbol) {
            m_TvBuyPrice.setText(CommonUtils.formatThousands(symbol.getValue(SymbolQuote.QuoteField.BUY_PRICE)));
            m_TvBuyPrice.setTextColor(symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE).getColor());
            m_TvBuyPrice.setBackgroundColor(symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE).getBgColor());

            m_TvSellPrice.setText(CommonUtils.formatThousands(symbol.getValue(SymbolQuote.QuoteField.SELL_PRICE)));
            m_TvSellPrice.setTextColor(symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE).getColor());
            m_TvSellPrice.setBackgroundColor(symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE).getBgColor());

            m_TvDealPrice.setText(CommonUtils.formatThousands(symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)));
            m_TvDealPrice.setTextColor(symbol.getTrend(SymbolQuote.QuoteField.DEAL_PRICE).getColor());
            m_TvDealPrice.setBackgroundColor(symbol.getTrend(SymbolQuote.QuoteField.DEAL_PRICE).getBgColor());

            // The first quote while the init overlay is up seeds the touch price from the deal or
            // reference price and ends initial loading. Later quotes leave the user's edits alone.
            if (!isInitialized()) {
                String defPrice = null;
                double deal_price = symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN);
                if (!Double.isNaN(deal_price)) {
                    defPrice = symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                } else {
                    deal_price = symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN);
                    if (!Double.isNaN(deal_price)) {
                        defPrice = symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                    }
                }
                if (defPrice != null) {
                    initTouchPrice(defPrice);
                }
                hideInitLoading();
            }
        }
    }

    /**
     * Outside a pager, or while this is the visible page, the fragment's own resume and pause run
     * the event registration.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (m_bInViewPager) resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (m_bInViewPager) pause();
    }

    /**
     * Shows inventory for the current contract and the first option account. m_Time is parsed as
     * epoch milliseconds and shown as hours and minutes. Up to two positions are listed, one per
     * line: quantities coloured by side in one label, and average prices in the other.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInventoryUpdate(Event_InventoryUpdate update) {
        TradingReportManager tradingReportManager = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
        if (update.m_Symbol == m_Symbol && !TextUtils.isEmpty(update.m_Account) && update.m_Account.equals(tradingReportManager.getFirstOptionAccount())) {
            m_InventoryProgressBar.setVisibility(View.GONE);
            m_TvInventoryQueryTime.setText(String.format("%s  %s",
                    BaseApplication.getInstance().getString(R.string.touch_price_query_time),
                    new SimpleDateFormat("HH:mm", Locale.UK).format(Long.parseLong(update.m_Time))));
            if (update.m_Inventory1 == null && update.m_Inventory2 == null) {
                m_TvInventoryEmpty.setVisibility(View.VISIBLE);
                m_TvInventoryQuantity.setText(null);
                m_TvInventoryAveragePrice.setText(null);
            } else {
                m_TvInventoryEmpty.setVisibility(View.GONE);
                SpannableStringBuilder sb = new SpannableStringBuilder();
                StringBuilder sb1 = new StringBuilder();
                String averagePrice = BaseApplication.getInstance().getString(R.string.touch_price_inventory_average_price);
                String orderUnit = BaseApplication.getInstance().getString(R.string.quote_option_order_unit);
                // This span covers the whole builder, which holds only the first line at this
                // point.
                if (update.m_Inventory1 != null) {
                    sb1.append(averagePrice)
                            .append("  ")
                            .append(update.m_Inventory1.avgPrice);
                    OrderForm.OrderSide side = OrderForm.OrderSide.fromCode(update.m_Inventory1.buySell);
                    int color = -1;
                    String buySell = "";
                    switch (side) {
                        case BUY:
                            color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_buy, null);
                            buySell = BaseApplication.getInstance().getString(R.string.option_touch_price_buy_price);
                            break;
                        case SELL:
                            color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_sell, null);
                            buySell = BaseApplication.getInstance().getString(R.string.option_touch_price_sell_price);
                            break;
                    }
                    sb.append(buySell)
                            .append("  ")
                            .append(update.m_Inventory1.quantity)
                            .append(orderUnit);
                    sb.setSpan(new ForegroundColorSpan(color), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (update.m_Inventory2 != null) {
                    sb1.append("\n")
                            .append(averagePrice)
                            .append("  ")
                            .append(update.m_Inventory2.avgPrice);
                    OrderForm.OrderSide side = OrderForm.OrderSide.fromCode(update.m_Inventory2.buySell);
                    int color = -1;
                    String buySell = "";
                    switch (side) {
                        case BUY:
                            color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_buy, null);
                            buySell = BaseApplication.getInstance().getString(R.string.option_touch_price_buy_price);
                            break;
                        case SELL:
                            color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_sell, null);
                            buySell = BaseApplication.getInstance().getString(R.string.option_touch_price_sell_price);
                            break;
                    }
                    // The second span starts after the newline, so it colours only the second
                    // position.
                    sb.append("\n");
                    int start = sb.length();
                    sb.append(buySell)
                            .append("  ")
                            .append(update.m_Inventory2.quantity)
                            .append(orderUnit);
                    sb.setSpan(new ForegroundColorSpan(color), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                m_TvInventoryQuantity.setText(sb);
                m_TvInventoryAveragePrice.setText(sb1);
            }
        }
    }
}
