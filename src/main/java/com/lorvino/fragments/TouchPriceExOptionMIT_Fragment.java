/*
 * Drives a market-if-touched order screen for one option contract. The user picks a month, a
 * strike and the call/put side, then sets a touch condition, trigger price, quantity, order type
 * and strategy, and confirms through a dialog. Startup reads the selection from the fragment
 * arguments and shows an init mask. An Event_GetTouchPriceProduct fixes the valid product and its
 * month list and asks the quote manager for symbol info. Event_SymbolInfoUpdate settles the
 * strike, resolves m_Symbol and subscribes its quotes, and the first matching Event_QuoteUpdate
 * seeds the trigger price and lifts the mask. Bus registration follows visibility through resume()
 * and pause(), and a lost connection masks the screen, clears quotes and settings, and starts a
 * repeating retry countdown.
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
import android.text.TextUtils;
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
import com.lorvino.event.ajax.Event_GetTouchPriceProduct;
import com.lorvino.event.mqtt.Event_DestroySymbolInfo;
import com.lorvino.event.mqtt.Event_QuoteUpdate;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity.DialogButton;
import com.lorvino.popup.TextBinder;
import com.lorvino.popup.TouchPriceDialog;
import com.lorvino.popup.TouchPricePopup;
import com.lorvino.pkt.mqtt.response.GetTouchPriceProductData;
import app.core.MasterApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TouchPriceExOptionMIT_Fragment extends BaseFragment {

    /**
     * Month row binding. Its items are m_ValidMonthList, and its value is read back from m_Month
     * rather than stored in the binding.
     */
    private TextBinder.Binding<String> m_MonthSpinner;
    /**
     * Strike row binding. Its items are m_PriceList, and its value is read back from
     * m_StrikePrice.
     */
    private TextBinder.Binding<String> m_PriceSpinner;
    /**
     * Arguments-Bundle key. onDestroyView writes whether the app bar sat fully expanded, and
     * onCreateView reads it back (default false, collapsed), so the bar keeps its state across
     * view recreation.
     */
    private final String APP_BAR_LAYOUT_EXPANDED_CACHE_KEY = "Touch_Price_Ex_Option_MIT_App_Bar_Layout_Expanded_Cache_Key";
    private AppBarLayout m_AppBarLayout;
    private TextView m_TvSymbolCP;
    /**
     * Fallback quantity. It is used at startup, by clearSetting, and by setQuantity whenever input
     * is zero, negative or unparsable.
     */
    private final int m_DefQuantity = 1;
    /**
     * Requested product id. It defaults to "TXO" and is matched against the product list to
     * produce m_ValidProdId.
     */
    private String m_ProdId;
    /**
     * Selected month code. When it is empty, onGetTouchPriceProductUpdate fills it from the valid
     * month list.
     */
    private String m_Month;
    /**
     * Selected strike code. onSymbolInfoUpdate keeps it only if it is listed for the month;
     * otherwise it is replaced by the strike nearest the at-the-money price.
     */
    private String m_StrikePrice;
    /**
     * Call/put code passed to SymbolQuote.OptionType.fromCode. It defaults to "C".
     */
    private String m_CP;
    /**
     * Quote for the current selection, null until onSymbolInfoUpdate resolves a strike. While it
     * is null, setTouchPrice, newTouchPrice, the get-price button and the price reset in
     * clearSetting all do nothing. onQuoteUpdate compares against it by identity.
     */
    private SymbolQuote m_Symbol;
    /**
     * Maps a product-id string to a constant through fromName. initDefOptionButton uses it only to
     * decide whether the product button starts selected.
     */
    enum OptionProduct {
        NON(0),
        TXO(R.string.option_tab_txo_symbol_name);

        OptionProduct(int i) {

        }

        /**
         * Exact, case-sensitive match on the constant name. Null or unknown input falls through
         * the scan and yields NON.
         */
        public static OptionProduct fromName(String s) {
            OptionProduct ret = NON;
            for (OptionProduct value : values()) {
                if (value.name().equals(s)) {
                    ret = value;
                    break;
                }
            }

            return ret;
        }
    }

    /**
     * Buy/sell side for the next order. It is changed only through selectBuySell, which also keeps
     * the two buttons' selected states in step.
     */
    private OrderForm.OrderSide m_BSSide = OrderForm.OrderSide.BUY;
    /**
     * Tracks setUserVisibleHint. onPause and onResume only call pause() and resume() while it is
     * true, so a page hidden in a pager is not re-registered when the host activity resumes.
     */
    private boolean m_bInViewPager = true;
    /**
     * Written by the keyboard listener installed in onViewCreated. Read by the touch overlay,
     * which uses a tap to hide the keyboard.
     */
    private boolean m_KeyboardUp = false;
    /**
     * At most one retry countdown lives here. cancelTimer stops it and nulls the field, and
     * initTimer always cancels before starting a new one.
     */
    private CountDownTimer m_CountDownTimer;
    /**
     * Strike codes for the current month, built in onSymbolInfoUpdate. It is null until the first
     * symbol info is accepted.
     */
    private ArrayList<String> m_PriceList;
    /**
     * Null means the product list has not been processed yet. Afterwards it holds the product's
     * month list, or an empty list when nothing matched. The null check gates every symbol-info
     * re-request.
     */
    private ArrayList<String> m_ValidMonthList;
    /**
     * Set only when the product list contains m_ProdId with a non-empty month list. Symbol info
     * for any other id is ignored.
     */
    private String m_ValidProdId;

    private View m_TitleBarBg;
    private TextView m_TvTitle;
    private TextView m_TvConnection;
    private View m_Mask;
    private ProgressBar m_ProgressBar;
    private RelativeLayout m_RlInitProgress;
    private RelativeLayout m_RlConnectionProgress;
    private TextView m_TvSymbolName;
    private TextView m_TvBuyPrice;
    private TextView m_TvSellPrice;
    private TextView m_TvDealPrice;
    private View m_SymbolMonth;
    private TextView m_TvSymbolMonth;
    private View m_SymbolPrice;
    private TextView m_TvSymbolPrice;
    private View m_TouchCond;
    private TextView m_TvTouchCond;
    private EditText m_EdTouchPrice;
    private TextView m_TvTouchPrice;
    private TextView m_TvOrderQuantity;
    private EditText m_EdOrderQuantity;
    private View m_OrderType;
    private TextView m_TvOrderType;
    private View m_OrderStrategy;
    private TextView m_TvOrderStrategy;
    private TextView m_TvBuy;
    private TextView m_TvSell;
    /**
     * When this popup is showing, product-list events are cached but not applied.
     */
    private TouchPricePopup<String> m_PopupTouchPriceProduct;
    /**
     * Confirmation dialog for the built order. newTouchPrice dismisses any open one before
     * validating and possibly creating a new one.
     */
    private TouchPriceDialog<Boolean> m_PopupOptionTouchPrice;

    /**
     * Last product-list event. onSymbolInfoUpdate does nothing until one has arrived.
     */
    private Event_GetTouchPriceProduct m_TouchPriceProductEvent;

    /**
     * Touch-condition value read by newTouchPrice. A null value blocks submission.
     */
    private TextBinder.Binding<OrderForm.TouchCondition> m_TouchCondSpinner;
    private TextBinder.Binding<OrderForm.OrderType> m_OrderTypeSpinner;
    private TextBinder.Binding<OrderForm.OrderStrategy> m_OrderStrategySpinner;
    /**
     * Price-picker binding driven by the get-touch-price button. Its value is mirrored into
     * m_TvTouchPrice through setTouchPrice.
     */
    private TextBinder.Binding<String> m_GetTouchPriceSpinner;

    public TouchPriceExOptionMIT_Fragment() {}

    @Override
    public void onAttach(Activity activity) {
        // Cleared before super.onAttach, so the base class sees this as a non-main fragment during
        // attach.
        m_IsMainFragment = false;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments Bundle, because getArguments() is
        // dereferenced directly. Month and strike may be absent; they are then chosen later from
        // the product list and the symbol info.
        m_ProdId = getArguments().getString("TouchPriceOptionExKeySymbolProdId", "TXO");
        m_Month = getArguments().getString("TouchPriceOptionExKeySymbolMonth");
        m_CP = getArguments().getString("TouchPriceOptionExKeySymbolCP", "C");
        m_StrikePrice = getArguments().getString("TouchPriceOptionExKeySymbolStrikePrice");

        // Offers the two market-if-touched comparisons. Unlike the order type and strategy, no
        // initial value is set here.
        m_TouchCondSpinner = new TextBinder.Binding<OrderForm.TouchCondition>() {
            @Override
            protected List<OrderForm.TouchCondition> getItems() {
                return Arrays.asList(
                        OrderForm.TouchCondition.MIT_MORE_THAN,
                        OrderForm.TouchCondition.MIT_LESS_THAN
                );
            }

            @Override
            protected void apply(View view, TextView textView) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.TouchCondition touchCondition) {
                String ret = "";
                switch (touchCondition) {
                    case MIT_MORE_THAN:
                        ret = BaseApplication.getInstance()
                                .getResources()
                                .getString(R.string.order_touch_cond_more_than_or_equal_sign);
                        break;
                    case MIT_LESS_THAN:
                        ret = BaseApplication.getInstance()
                                .getResources()
                                .getString(R.string.order_touch_cond_less_than_or_equal_sign);
                        break;
                }
                return ret;
            }

            @Override
            protected String toLabel(OrderForm.TouchCondition touchCondition) {
                return touchCondition.getDisplayName();
            }

            @Override
            public void setValue(OrderForm.TouchCondition value) {
                super.setValue(value);
                if (value == null) {
                    m_TvTouchCond.setText(null);
                }
            }

        };

        // Builds a fresh two-item list on each call. The default NEW set just below is restored
        // again by clearSetting.
        m_OrderStrategySpinner = new TextBinder.Binding<OrderForm.OrderStrategy>() {
            @Override
            protected List<OrderForm.OrderStrategy> getItems() {
                List<OrderForm.OrderStrategy> orderStrategies = new ArrayList<>();
                orderStrategies.add(OrderForm.OrderStrategy.NEW);
                orderStrategies.add(OrderForm.OrderStrategy.CLOSE);
                return orderStrategies;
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

        // Offers protected-market and plain market. MARKET_PROTECTION is the default here and in
        // clearSetting.
        m_OrderTypeSpinner = new TextBinder.Binding<OrderForm.OrderType>() {
            @Override
            protected List<OrderForm.OrderType> getItems() {
                return Arrays.asList(
                        OrderForm.OrderType.MARKET_PROTECTION,
                        OrderForm.OrderType.MARKET
                );
            }

            @Override
            protected void apply(View view, TextView textView) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.OrderType orderType) {
                return orderType.getDisplayName();
            }
        };
        m_OrderTypeSpinner.setValue(OrderForm.OrderType.MARKET_PROTECTION);

        m_GetTouchPriceSpinner = new TextBinder.Binding<String>() {
            @Override
            protected List<String> getItems() {
                ArrayList<String> priceList = new ArrayList<>();
                SymbolQuote symbol = m_Symbol;
                if (symbol != null) {
                    if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                        priceList = symbol.getCodesFor(21, symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE));
                    } else if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                        priceList = symbol.getCodesFor(21, symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE));
                    }
                }
                return priceList;
            }

            @Override
            protected void apply(View view, TextView textView) {

            }

            @Override
            protected CharSequence formatItem(String label) {
                return asLabel(label);
            }

            @Override
            public void setValue(String value) {
                super.setValue(value);
                setTouchPrice(value, false);
            }

            @Override
            public String getValue() {
                String ret = m_TvTouchPrice.getText().toString();
                if (TextUtils.isEmpty(ret)) {
                    SymbolQuote symbol = m_Symbol;
                    if (symbol != null) {
                        if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                            ret = new BigDecimal(symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)).stripTrailingZeros().toPlainString();
                        } else if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                            ret = new BigDecimal(symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE)).stripTrailingZeros().toPlainString();
                        }
                    }
                }

                return ret;
            }

            protected String asLabel(String s) {
                return s;
            }
        };


        // Month row binding. The apply hook greys the row to 0.4 alpha, detaches its click
        // listener and blanks its text.
        m_MonthSpinner = new TextBinder.Binding<String>() {
            @Override
            protected List<String> getItems() {
                return m_ValidMonthList;
            }

            @Override
            protected void apply(View view, TextView textView) {
                view.setAlpha(0.4f);
                view.setOnClickListener(null);
                textView.setText(null);
            }

            @Override
            protected CharSequence formatItem(String label) {
                return asLabel(label);
            }

            @Override
            public void setValue(String value) {
                changeSymbol(m_ValidProdId, value, null, m_CP);
            }

            @Override
            public String getValue() {
                return m_Month;
            }

            protected String asLabel(String s) {
                return s;
            }
        };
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
            protected CharSequence formatItem(String label) {
                return asLabel(label);
            }

            @Override
            public void setValue(String value) {
                changeSymbol(m_ValidProdId, m_Month, value, m_CP);
            }

            @Override
            public String getValue() {
                return m_StrikePrice;
            }

            protected String asLabel(String s) {
                return s;
            }
        };

    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_touch_price_option_mit_ex, container, false);

        m_TitleBarBg = view.findViewById(R.id.title_bar_bg);
        m_TvTitle = view.findViewById(R.id.title_bar_title_tv);
        m_TvConnection = view.findViewById(R.id.title_bar_connection_tv);

        m_Mask = view.findViewById(R.id.touch_price_option_mit_ex_mask);
        m_ProgressBar = view.findViewById(R.id.touch_price_option_mit_ex_progress_bar);

        // Consumes taps on the mask, so the controls underneath cannot be used while the init or
        // connection overlay is up.
        m_Mask.setOnClickListener((v) -> {
            //block
        });

        m_RlInitProgress = view.findViewById(R.id.touch_price_option_mit_ex_init_progress_rl);
        m_RlConnectionProgress = view.findViewById(R.id.touch_price_option_mit_ex_connection_progress_rl);

        view.findViewById(R.id.touch_price_option_mit_ex_back_mlimg).setOnClickListener((v) -> {
            BaseApplication.getInstance().getCurrentActivity().onBackPressed();
        });

        View checkKeyboardView = view.findViewById(R.id.touch_price_option_mit_ex_check_keyboard);
        // On ACTION_DOWN while the keyboard is open, it hides the keyboard and returns true, so
        // that tap goes no further. Every other touch returns false and passes through.
        checkKeyboardView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (m_KeyboardUp) {
                    BaseApplication.getInstance().getActivityManager().hideKeyboard();
                    return true;
                }
            }
            return false;
        });

        m_AppBarLayout = view.findViewById(R.id.app_bar_layout);
        // Restores the app bar expansion saved by onDestroyView. On first creation the key is
        // absent and the bar starts collapsed.
        m_AppBarLayout.setExpanded(getArguments().getBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false));
        CoordinatorLayout.LayoutParams layoutParmas = (CoordinatorLayout.LayoutParams) m_AppBarLayout.getLayoutParams();
        // canDrag always returns true, which lets the app bar be dragged directly instead of
        // leaving that decision to the default behaviour.
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return true;
            }
        });
        layoutParmas.setBehavior(behavior);

        m_TvSymbolCP = view.findViewById(R.id.touch_price_option_mit_ex_symbol_cp_tv);
        // fromCode may yield null for an unrecognised code. In that case the label keeps its
        // laid-out text.
        SymbolQuote.OptionType optionType = SymbolQuote.OptionType.fromCode(m_CP);
        if (optionType != null) {
            m_TvSymbolCP.setText(optionType.getUpperCaseLabel());
        }
        setButtonBackground(m_TvSymbolCP);
        // Flips the side: PUT goes to CALL, CALL goes to PUT, and any other code passes a null
        // side. It uses the requested m_ProdId, not m_ValidProdId.
        m_TvSymbolCP.setOnClickListener((v) -> {
            if (SymbolQuote.OptionType.PUT == SymbolQuote.OptionType.fromCode(m_CP)) {
                changeSymbol(m_ProdId, m_Month, m_StrikePrice, SymbolQuote.OptionType.CALL.getCode());
            } else if (SymbolQuote.OptionType.CALL == SymbolQuote.OptionType.fromCode(m_CP)) {
                changeSymbol(m_ProdId, m_Month, m_StrikePrice, SymbolQuote.OptionType.PUT.getCode());
            } else {
                changeSymbol(m_ProdId, m_Month, m_StrikePrice, null);
            }
        });

        initDefOptionButton(view.findViewById(R.id.touch_price_option_mit_ex_txo_tv));

        View getTouchPriceTv = view.findViewById(R.id.touch_price_option_mit_ex_get_touch_price_tv);
        // Acts only once a symbol exists with a numeric reference close. It binds the price
        // binding to a throwaway View with no text view and performs a click on it, so the binding
        // acts without any laid-out row. The chosen price comes back through its setValue.
        getTouchPriceTv.setOnClickListener((v) -> {
            SymbolQuote symbol = this.m_Symbol;
            if (symbol != null) {
                if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    View view1 = new View(BaseApplication.getInstance().getCurrentActivity());
                    TextBinder.bind(view1, null, m_GetTouchPriceSpinner);
                    view1.performClick();
                }
            }
        });
        setGetPriceBackground(getTouchPriceTv);

        TextView accountTv = view.findViewById(R.id.touch_price_option_mit_ex_account_tv);
        // Shows the first option account, normalised by the data store.
        accountTv.setText(((MasterApplication) BaseApplication.getInstance()).getDataStore().normalizeFuturesAccountCode(((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstOptionAccount()));
        float corner = CommonUtils.dpToPx(6);
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_account_bg, null);
        // Stroke and fill use the same colour. The stroke width 1 here is raw pixels, while the
        // symbol-name box below converts 1 dp.
        int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_account_bg, null);
        GradientDrawable dra = new GradientDrawable();
        dra.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        dra.setStroke(1, strokeColor, 0f, 0f);
        dra.setColor(fillColor);
        ViewCompat.setBackground(accountTv, dra);

        m_TvSymbolName = view.findViewById(R.id.touch_price_option_mit_ex_symbol_name_tv);
        corner = CommonUtils.dpToPx(6);
        strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_symbol_stroke, null);
        fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_symbol_bg, null);
        // Converts 1 dp into whole pixels for the stroke, truncating toward zero.
        int strokeWidth = (int) CommonUtils.dpToPx(1);
        dra = new GradientDrawable();
        dra.setCornerRadii(new float[]{
                corner, corner, corner, corner, corner, corner, corner, corner
        });
        dra.setStroke(strokeWidth, strokeColor, 0f, 0f);
        dra.setColor(fillColor);
        ViewCompat.setBackground(m_TvSymbolName, dra);

        m_TvBuyPrice = view.findViewById(R.id.touch_price_option_mit_ex_buy_price_tv);
        m_TvSellPrice = view.findViewById(R.id.touch_price_option_mit_ex_sell_price_tv);
        m_TvDealPrice = view.findViewById(R.id.touch_price_option_mit_ex_deal_price_tv);

        View settingCl = view.findViewById(R.id.touch_price_option_mit_ex_setting_cl);
        corner = CommonUtils.dpToPx(8);
        strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_setting_bg, null);
        fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_setting_bg, null);
        strokeWidth = (int) CommonUtils.dpToPx(1);
        dra = new GradientDrawable();
        dra.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        dra.setStroke(strokeWidth, strokeColor, 0f, 0f);
        dra.setColor(fillColor);
        ViewCompat.setBackground(settingCl, dra);

        m_TvSymbolMonth = view.findViewById(R.id.touch_price_option_mit_ex_symbol_month_tv);
        // Uniform auto-sizing (type 1) lets long month codes shrink within 12 to 16 dp, converted
        // to pixels, in 1-pixel steps.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvSymbolMonth, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvSymbolMonth, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(16), 1, TypedValue.COMPLEX_UNIT_PX);
        m_SymbolMonth = view.findViewById(R.id.touch_price_option_mit_ex_symbol_month_rl);
        setButtonBackground(m_SymbolMonth);

        m_TvSymbolPrice = view.findViewById(R.id.touch_price_option_mit_ex_symbol_price_tv);
        m_SymbolPrice = view.findViewById(R.id.touch_price_option_mit_ex_symbol_price_rl);
        setButtonBackground(m_SymbolPrice);

        m_TvTouchCond = view.findViewById(R.id.touch_price_option_mit_ex_touch_cond_tv);
        m_TouchCond = view.findViewById(R.id.touch_price_option_mit_ex_touch_cond_rl);
        // Binding needs the spinner created in onCreate, so onCreate must run before this view is
        // built.
        TextBinder.bind(m_TouchCond, m_TvTouchCond, m_TouchCondSpinner);
        setButtonBackground(m_TouchCond);

        m_EdTouchPrice = view.findViewById(R.id.touch_price_option_mit_ex_touch_price_ed);
        m_TvTouchPrice = view.findViewById(R.id.touch_price_option_mit_ex_touch_price_tv);
        setPriceBackground(m_EdTouchPrice, view.findViewById(R.id.touch_price_option_mit_ex_touch_price_rl));
        // While the edit box has focus, the display text is hidden. On losing focus, the typed
        // text is moved out of the box and checked by setTouchPrice with an alert, then the
        // display is shown again. The visibility test keeps a second blur from re-processing an
        // already emptied box.
        m_EdTouchPrice.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                m_TvTouchPrice.setVisibility(View.INVISIBLE);
            } else {
                if (m_TvTouchPrice.getVisibility() != View.VISIBLE) {
                    String value = m_EdTouchPrice.getText().toString();
                    m_EdTouchPrice.setText("");
                    setTouchPrice(value, true);
                    m_TvTouchPrice.setVisibility(View.VISIBLE);
                }
            }
        });

        m_TvOrderQuantity = view.findViewById(R.id.touch_price_option_mit_ex_order_quantity_tv);
        // Seeds the quantity with 1 before the edit box is looked up. setQuantity only touches the
        // display view.
        setQuantity(String.valueOf(m_DefQuantity), false);
        m_EdOrderQuantity = view.findViewById(R.id.touch_price_option_mit_ex_order_quantity_ed);
        setQuantityBackground(m_EdOrderQuantity);
        // Plus button. At the option limit, for example with a limit of 10, 10+1 becomes 11 and
        // setQuantity clamps it back to 10 without an alert. Unparsable text is passed to
        // setQuantity, which replaces it with 1.
        view.findViewById(R.id.touch_price_option_mit_ex_order_quantity_add_img).setOnClickListener((v) -> {
            String value = m_TvOrderQuantity.getText().toString();
            if (!TextUtils.isEmpty(value)) {
                try {
                    long q = Long.parseLong(value) + 1;
                    setQuantity(String.valueOf(q), false);
                } catch (NumberFormatException e) {
                    //invalid quantity, set to default
                    setQuantity(value, false);
                }
            }
        });
        // Minus button. From 1, the result 0 fails the 0 < q test in setQuantity and silently
        // becomes 1 again, so the shown quantity never drops below 1.
        view.findViewById(R.id.touch_price_option_mit_ex_order_quantity_less_img).setOnClickListener((v) -> {
            String value = m_TvOrderQuantity.getText().toString();
            if (!TextUtils.isEmpty(value)) {
                try {
                    long q = Long.parseLong(value) - 1;
                    setQuantity(String.valueOf(q), false);
                } catch (NumberFormatException e) {
                    //invalid quantity, set to default
                    setQuantity(value, false);
                }
            }
        });
        // Same hide-edit-commit pattern as the trigger price. setQuantity is called with an alert
        // because this value was typed.
        m_EdOrderQuantity.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                m_TvOrderQuantity.setVisibility(View.INVISIBLE);
            } else {
                if (m_TvOrderQuantity.getVisibility() != View.VISIBLE) {
                    String value = m_EdOrderQuantity.getText().toString();
                    m_EdOrderQuantity.setText("");
                    setQuantity(value, true);
                    m_TvOrderQuantity.setVisibility(View.VISIBLE);
                }
            }
        });

        m_TvOrderType = view.findViewById(R.id.touch_price_option_mit_ex_order_type_tv);
        m_OrderType = view.findViewById(R.id.touch_price_option_mit_ex_order_type_cl);
        TextBinder.bind(m_OrderType, m_TvOrderType, m_OrderTypeSpinner);
        setButtonBackground(m_OrderType);

        m_TvOrderStrategy = view.findViewById(R.id.touch_price_option_mit_ex_order_strategy_tv);
        m_OrderStrategy = view.findViewById(R.id.touch_price_option_mit_ex_order_strategy_rl);
        TextBinder.bind(m_OrderStrategy, m_TvOrderStrategy, m_OrderStrategySpinner);
        setButtonBackground(m_OrderStrategy);

        // The order-role row uses one colour for both stroke and fill.
        setButtonBackground(
                view.findViewById(R.id.touch_price_option_mit_ex_order_role_rl),
                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_black1, null)
        );

        m_TvBuy = view.findViewById(R.id.touch_price_option_mit_ex_touch_buy_tv);
        // Each side gets its own highlight colour for the selected and pressed states. The text
        // turns white in those states.
        setBuySellButtonBackground(OrderForm.OrderSide.BUY, m_TvBuy);
        setBuySellButtonTextColor(m_TvBuy);
        m_TvBuy.setOnClickListener((v) -> {
            selectBuySell(OrderForm.OrderSide.BUY);
        });

        m_TvSell = view.findViewById(R.id.touch_price_option_mit_ex_touch_sell_tv);
        setBuySellButtonBackground(OrderForm.OrderSide.SELL, m_TvSell);
        setBuySellButtonTextColor(m_TvSell);
        m_TvSell.setOnClickListener((v) -> {
            selectBuySell(OrderForm.OrderSide.SELL);
        });
        // Applies m_BSSide to the new buttons. Because the field outlives the view, a recreated
        // view keeps the earlier side.
        selectBuySell(m_BSSide);

        View tvOrderOk = view.findViewById(R.id.touch_price_option_mit_ex_order_ok_tv);
        // Confirm builds and validates the order in newTouchPrice. Cancel resets every input in
        // clearSetting.
        tvOrderOk.setOnClickListener((v) -> {
            newTouchPrice();
        });
        setActionButtonBackground(tvOrderOk);

        View tvCancel = view.findViewById(R.id.touch_price_option_mit_ex_cancel_tv);
        tvCancel.setOnClickListener((v) -> {
            clearSetting();
        });
        setActionButtonBackground(tvCancel);


        // The init overlay stays up until onQuoteUpdate sees the first quote for m_Symbol.
        showInitLoading();
        // Posted so the product query runs after onCreateView has returned the view.
        view.post(() -> {
            queryProductList();
        });

        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDestroySymbolInfo(Event_DestroySymbolInfo event) {
        String validProdId = m_ValidProdId;
        ArrayList<String> validMonthList = m_ValidMonthList;
        if (validProdId != null && validMonthList != null && !TextUtils.isEmpty(validProdId)) {
            BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Option, validProdId);
        }
    }

    @Override
    public void connectionStatusChange(boolean isReady) {
        if (isReady) {
            String validProdId = m_ValidProdId;
            ArrayList<String> validMonthList = m_ValidMonthList;
            if (validProdId != null && validMonthList != null && !TextUtils.isEmpty(validProdId)) {
                BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Option, validProdId);
            }
        }
        updateConnectionUI(NetworkUtil.isNetworkAvailable(BaseApplication.getInstance()), isReady);
    }

    @Override
    public void networkChange(NetworkStatus status) {
        // Pairs the new network state with the sync manager's current connection.
        boolean isSyncOk = ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected();

        updateConnectionUI(status.m_IsAvailable, isSyncOk);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Records keyboard state. When the keyboard closes, it clears focus from a focused
        // EditText, which fires the focus listeners above and commits a typed price or quantity.
        // onDestroyView removes this listener.
        BaseApplication.getInstance().getActivityManager().setKeyboardListener((open) -> {
            m_KeyboardUp = open;
            if (!open) {
                if (BaseApplication.getInstance().getCurrentActivity().getCurrentFocus() instanceof EditText) {
                    ((EditText) BaseApplication.getInstance().getCurrentActivity().getCurrentFocus()).clearFocus();
                }
            }
        });
    }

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

    @Override
    public void onPause() {
        super.onPause();
        // Skipped for a page the pager has already paused, so pause() is not repeated.
        if (m_bInViewPager) {
            pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped for a page hidden in a pager. setUserVisibleHint resumes it when it becomes
        // visible.
        if (m_bInViewPager) {
            resume();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Bundle bundle = getArguments();
        // Throws if the fragment was created without arguments.
        Objects.requireNonNull(bundle);

        // A Y of exactly 0 counts as expanded; any scroll offset is saved as collapsed.
        if (m_AppBarLayout.getY() == 0) {
            bundle.putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, true);
        } else {
            bundle.putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false);
        }

        // Drops the keyboard listener and the retry countdown, so neither keeps acting on this
        // fragment's destroyed views.
        BaseApplication.getInstance().getActivityManager().setKeyboardListener(null);
        cancelTimer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetTouchPriceProductUpdate(Event_GetTouchPriceProduct event) {
        m_TouchPriceProductEvent = event;
        if (m_PopupTouchPriceProduct != null && m_PopupTouchPriceProduct.isShowing()) {
            //if it is showing popup, don't do anything
        } else {
            String strProdId = m_ProdId;
            if (strProdId != null) {
                String errMsg = event.m_ErrMsg;
                if (m_ValidMonthList == null) {
                    //set valid month list
                    if (TextUtils.isEmpty(errMsg)) {
                        ArrayList<GetTouchPriceProductData> dataList = event.m_DataList;
                        if (dataList != null) {
                            for (GetTouchPriceProductData data : dataList) {
                                // Only entries with prodType "1" or "3" are searched. break leaves
                                // only the product loop, so a later matching entry in dataList
                                // replaces an earlier match.
                                if ("1".equals(data.prodType) || "3".equals(data.prodType)) {
                                    ArrayList<GetTouchPriceProductData.Product> prods = data.prods;
                                    if (prods != null) {
                                        for (GetTouchPriceProductData.Product product : prods) {
                                            if (strProdId.equals(product.prodId)) {
                                                ArrayList<String> month = product.month;
                                                if (month != null && month.size() > 0) {
                                                    m_ValidMonthList = month;
                                                    m_ValidProdId = strProdId;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // A server error is shown once, left-aligned. m_ValidMonthList then stays
                        // unset until the empty-list fallback below.
                        ArrayList<DialogButton> buttons = new ArrayList<>();
                        buttons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
                        BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), errMsg, buttons, Gravity.LEFT);
                    }
                }

                String validProdId = m_ValidProdId;
                String month = this.m_Month;
                if (!TextUtils.isEmpty(validProdId)) {
                    // With no month requested, it takes the first valid month. If that month
                    // contains "W", it takes the first non-empty one without it instead. For
                    // ["X1W", "X2"] it picks "X2"; when every entry contains "W", the first is
                    // kept.
                    if (TextUtils.isEmpty(month)) {
                        ArrayList<String> validMonthList = m_ValidMonthList;
                        if (validMonthList != null && validMonthList.size() > 0) {
                            month = validMonthList.get(0);
                        }
                        // prefer a month without "W" when the first one contains it
                        if (!TextUtils.isEmpty(month)) {
                            if (month.contains("W")) {
                                for (String candidate : validMonthList) {
                                    if (!TextUtils.isEmpty(candidate)) {
                                        if (!candidate.contains("W")) {
                                            month = candidate;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        m_Month = month;
                    }
                    // The answer arrives as Event_SymbolInfoUpdate, where the strike and quote are
                    // resolved.
                    BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Option, validProdId);
                } else {
                    // No usable product. The raw id is shown, and the unavailable dialog appears
                    // only when no server error message exists.
                    m_TvSymbolName.setText(strProdId);

                    if (TextUtils.isEmpty(errMsg)) {
                        ArrayList<DialogButton> buttons = new ArrayList<>();
                        buttons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
                        BaseApplication.getInstance().getCurrentActivity().showDialogInternal(
                                toString(),
                                BaseApplication.getInstance().getString(R.string.sys_msg),
                                BaseApplication.getInstance().getString(R.string.touch_price_symbol_unavailable),
                                buttons,
                                3
                        );
                    }
                }
            }

            // An empty list marks the product list as processed, so later events skip the search
            // and its error dialog. The strike row is bound then with no strikes yet.
            if (m_ValidMonthList == null) {
                m_ValidMonthList = new ArrayList<>();
                TextBinder.bind(m_SymbolPrice, m_TvSymbolPrice, m_PriceSpinner);
            }

            // Rebound on every processed event, so the month row reflects m_Month and the latest
            // list.
            TextBinder.bind(m_SymbolMonth, m_TvSymbolMonth, m_MonthSpinner);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event) {
        String prodId = m_ValidProdId;
        String monthCode = m_Month;
        String strikePriceCode = m_StrikePrice;
        Event_GetTouchPriceProduct productEvent = m_TouchPriceProductEvent;
        if (productEvent != null && prodId != null) {
            if (prodId.equals(event.m_SymbolInfo.id)) {
                //obtain symbol relative info
                Collection<?> monthList = null;
                HashMap<String, ArrayList<String>> strikePricesMap = null;
                String atmStrikePrice = null;
                if (event.m_SymbolInfo.tmonths != null) {
                    monthList = event.m_SymbolInfo.tmonths.values();
                }
                if (event.m_SymbolInfo.monthsPrice != null) {
                    strikePricesMap = event.m_SymbolInfo.monthsPrice;
                }
                if (event.m_SymbolInfo.atmStrikePrice != null) {
                    atmStrikePrice = event.m_SymbolInfo.atmStrikePrice;
                }

                // The selected month must appear among the symbol's months. Otherwise the name row
                // shows product and month, and the unavailable dialog is raised.
                if (!TextUtils.isEmpty(monthCode) && monthList != null && monthList.contains(monthCode)) {
                    SymbolQuote symbol = m_Symbol;
                    ArrayList<String> strikePriceList = new ArrayList<>();
                    // Resolution happens only while no symbol is held. Later symbol-info events
                    // just resubscribe the existing quote. m_PriceList points at the list before
                    // it is filled, so it sees the strikes added below.
                    if (symbol == null) {
                        m_PriceList = strikePriceList;
                        if (strikePricesMap != null) {
                            for (Map.Entry<String, ArrayList<String>> entry : strikePricesMap.entrySet()) {
                                if (entry.getKey().equals(monthCode)) {
                                    strikePriceList.addAll(entry.getValue());
                                }
                            }
                        }

                        // A requested strike is kept only if this month lists it.
                        String sp = strikePriceCode;
                        if (!TextUtils.isEmpty(strikePriceCode)
                                && !strikePriceList.contains(sp)) {
                            sp = null;
                        }

                        // Picks the strike closest to the at-the-money price. With ATM 17000 and
                        // strikes 16900, 17050, 17100, the differences are 100, 50 and 100, so
                        // 17050 wins. The strict > keeps the earlier strike on ties. A missing or
                        // unparsable ATM leaves sp unchanged, and unparsable strikes are skipped.
                        if (TextUtils.isEmpty(sp)) {
                            BigDecimal atmPrice = null;
                            //pick the strike price closest to the at-the-money price
                            try {
                                atmPrice = new BigDecimal(atmStrikePrice);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            for (String strike : strikePriceList) {
                                if (atmPrice != null) {
                                    try {
                                        if (TextUtils.isEmpty(sp)
                                                || atmPrice.subtract(new BigDecimal(sp)).abs().doubleValue()
                                                > atmPrice.subtract(new BigDecimal(strike)).abs().doubleValue()) {
                                            sp = strike;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        strikePriceCode = sp;
                        m_StrikePrice = strikePriceCode;

                        // Rebinds the strike row now that m_PriceList and m_StrikePrice are
                        // settled.
                        TextBinder.bind(m_SymbolPrice, m_TvSymbolPrice, m_PriceSpinner);

                        if (strikePriceCode != null) {
                            // Gets the quote for product, strike, side and month from the option
                            // quote subscription. The name row joins four symbol fields with
                            // double spaces.
                            symbol = BaseApplication.getInstance()
                                    .getModule(TradeDispatcher.class)
                                    .getOrCreateQuoteSubscription(SymbolCache.MarketType.Option)
                                    .getSymbol(prodId, strikePriceCode, m_CP, monthCode);
                            m_Symbol = symbol;
                            m_TvSymbolName.setText(String.format(
                                    Locale.ENGLISH,
                                    "%s  %s  %s  %s",
                                    symbol.getName(),
                                    symbol.getSuffix(),
                                    symbol.getSubcode1(),
                                    SymbolQuote.OptionType.fromCode(symbol.getSubcode2()).getUpperCaseLabel()));
                        } else {
                            // No strike could be chosen, so there is no quote. The row shows
                            // product, month and, when the code is recognised, the side label.
                            SymbolQuote.OptionType optionType = SymbolQuote.OptionType.fromCode(m_CP);
                            if (optionType != null) {
                                m_TvSymbolName.setText(String.format(
                                        Locale.ENGLISH,
                                        "%s  %s  %s",
                                        prodId,
                                        monthCode,
                                        optionType.getUpperCaseLabel()));
                            } else {
                                m_TvSymbolName.setText(String.format(
                                        Locale.ENGLISH,
                                        "%s  %s",
                                        prodId,
                                        monthCode));
                            }
                        }
                    }

                    // Subscribes the quote, either the newly resolved one or the one already held,
                    // as a one-element list.
                    if (symbol != null) {
                        ArrayList<SymbolQuote> list = new ArrayList<>();
                        list.add(symbol);
                        BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().subscribeQuotes(list);
                    }
                } else {
                    if (TextUtils.isEmpty(monthCode)) {
                        m_TvSymbolName.setText(prodId);
                    } else {
                        m_TvSymbolName.setText(String.format(Locale.ENGLISH, "%s  %s", prodId, monthCode));
                    }

                    ArrayList<DialogButton> buttons = new ArrayList<>();
                    buttons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
                    BaseApplication.getInstance().getCurrentActivity().showDialogInternal(
                            toString(),
                            BaseApplication.getInstance().getString(R.string.sys_msg),
                            BaseApplication.getInstance().getString(R.string.touch_price_symbol_unavailable),
                            buttons,
                            3
                    );

                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuoteUpdate(Event_QuoteUpdate event) {
        SymbolQuote symbol = m_Symbol;
        if (symbol == event.m_Symbol) {
            //update quote ui
            m_TvBuyPrice.setText(CommonUtils.formatThousands(symbol.getValue(SymbolQuote.QuoteField.BUY_PRICE)));
            m_TvBuyPrice.setTextColor(symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE).getColor());
            m_TvBuyPrice.setBackgroundColor(symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE).getBgColor());
            m_TvSellPrice.setText(CommonUtils.formatThousands(symbol.getValue(SymbolQuote.QuoteField.SELL_PRICE)));
            m_TvSellPrice.setTextColor(symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE).getColor());
            m_TvSellPrice.setBackgroundColor(symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE).getBgColor());
            m_TvDealPrice.setText(CommonUtils.formatThousands(symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)));
            m_TvDealPrice.setTextColor(symbol.getTrend(SymbolQuote.QuoteField.DEAL_PRICE).getColor());
            m_TvDealPrice.setBackgroundColor(symbol.getTrend(SymbolQuote.QuoteField.DEAL_PRICE).getBgColor());

            // On the first such quote while the init overlay is still up, it seeds the trigger
            // price from the deal price, else the reference close. It then lifts the overlay even
            // if neither price is numeric.
            if (!isInitialized()) {
                String value = null;
                if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                    value = symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                } else if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    value = symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                }
                if (value != null) {
                    initTouchPrice(value);
                }
                hideInitLoading();
            }
        }
    }

    /**
     * The first matching state wins. Selected and pressed therefore both use the pressed colour,
     * and the empty set, which matches everything, must stay last.
     */
    private ColorStateList createColorStateList(int def, int pressed) {
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        pressed,
                        pressed,
                        def
                });
    }

    /**
     * Same ordering rule: selected is checked before pressed, and the catch-all default comes
     * last.
     */
    private StateListDrawable createStateDrawable(Drawable defaultDrawable, Drawable selectDrawable, Drawable pressDrawable) {
        StateListDrawable ret = new StateListDrawable();
        ret.addState(new int[]{android.R.attr.state_selected}, selectDrawable);
        ret.addState(new int[]{android.R.attr.state_pressed}, pressDrawable);
        ret.addState(new int[]{}, defaultDrawable);
        return ret;
    }

    /**
     * Enabled views get the first drawable; any other state falls to the second.
     */
    private StateListDrawable createStateDrawable(Drawable enabledDrawable, Drawable disabledDrawable) {
        StateListDrawable ret = new StateListDrawable();
        ret.addState(new int[]{android.R.attr.state_enabled}, enabledDrawable);
        ret.addState(new int[]{}, disabledDrawable);
        return ret;
    }

    /**
     * Stops listening on the four buses that resume() registers with, unsubscribes the quote
     * manager's quotes and stops the retry countdown. The m_bInViewPager and getView() checks keep
     * pause() and resume() alternating.
     */
    private void pause() {
        ((MasterApplication) BaseApplication.getInstance()).getEventHandler().getEventBus().unregister(this);
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().unregister(this);
        ((MasterApplication) BaseApplication.getInstance()).getDataStore().getEventBus().unregister(this);
        ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getQuoteManager().getEventBus().unregister(this);
        ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getQuoteManager().unsubscribeQuotes();
        cancelTimer();
    }

    /**
     * Registers with the same four buses that pause() leaves. Once the product list has been
     * processed, it requests symbol info again, since pause() dropped the quote subscription. It
     * then refreshes the connection UI from live state.
     */
    private void resume() {
        ((MasterApplication) BaseApplication.getInstance()).getEventHandler().getEventBus().register(this);
        ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getQuoteManager().getEventBus().register(this);
        ((MasterApplication) BaseApplication.getInstance()).getDataStore().getEventBus().register(this);
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().register(this);

        String validProdId = m_ValidProdId;
        ArrayList<String> validMonthList = m_ValidMonthList;
        if (validProdId != null && validMonthList != null && !TextUtils.isEmpty(validProdId)) {
            BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Option, validProdId);
        }

        updateConnectionUI(NetworkUtil.isNetworkAvailable(BaseApplication.getInstance()), ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected());
    }

    private void cancelTimer() {
        if (m_CountDownTimer != null) {
            m_CountDownTimer.cancel();
            m_CountDownTimer = null;
        }
    }

    /**
     * Starts a new countdown only while the network or the sync link is down. Once both are up,
     * the retry loop ends at its next finish.
     */
    private void initTimer() {
        cancelTimer();

        boolean isSyncOk = ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected();
        boolean isNetworkOk = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
        if (!isSyncOk || !isNetworkOk) {
            TextView textView = m_TvConnection;
            m_CountDownTimer = new ConnectionRetryTimer(textView).start();
        }
    }

    /**
     * Four-second countdown ticking every 500 ms. The connection text moves through four retry
     * messages as time runs out. onFinish re-checks the connection through initTimer, which
     * restarts the cycle while still disconnected.
     */
    class ConnectionRetryTimer extends CountDownTimer {
        TextView connectionText;

        public ConnectionRetryTimer(TextView connectionText) {
            super(4000, 500);
            this.connectionText = connectionText;
        }

        @Override
        public void onTick(long mills) {
            // Remaining time picks the message: 3000–3999 ms shows the base text, 2000–2999 ms the
            // first, 1000–1999 ms the second, and under 1000 ms the third. A tick at 3500 ms shows
            // the base text.
            if (mills < 1 * 1000) {
                // Text changes are posted to the view's queue rather than made directly from the
                // tick callback.
                connectionText.post(() -> {
                    connectionText.setText(R.string.retrying_connect_to_server3);
                });
            } else if (mills < 2 * 1000) {
                connectionText.post(() -> {
                    connectionText.setText(R.string.retrying_connect_to_server2);
                });
            } else if (mills < 3 * 1000) {
                connectionText.post(() -> {
                    connectionText.setText(R.string.retrying_connect_to_server1);
                });
            } else if (mills < 4 * 1000) {
                connectionText.post(() -> {
                    connectionText.setText(R.string.retrying_connect_to_server);
                });
            }
        }

        @Override
        public void onFinish() {
            initTimer();
        }
    }

    private void updateConnectionUI(boolean isNetworkReady, boolean isSyncReady) {
        // The connected state counts only while the fragment is resumed. A fragment that is not
        // resumed takes the else branch even with both links up. Both branches do their UI work in
        // a post on the title bar.
        if (isNetworkReady && isSyncReady && isResumed()) {
            m_TitleBarBg.post(() -> {
                m_TitleBarBg.setEnabled(true);
                m_TvTitle.setVisibility(View.VISIBLE);
                m_TvConnection.setVisibility(View.GONE);
                hideConnectionLoading();
            });
        } else {
            if (m_TitleBarBg != null) {
                m_TitleBarBg.post(() -> {
                    showConnectionLoading();
                    m_TitleBarBg.setEnabled(false);
                    m_TvTitle.setVisibility(View.GONE);
                    m_TvConnection.setVisibility(View.VISIBLE);
                    // Losing the connection wipes the shown quotes and all order inputs, then
                    // starts the retry countdown.
                    clearQuote();
                    clearSetting();
                    initTimer();
                });
            }
        }
    }

    /**
     * Resets the three price cells to "-" in white on a transparent background until the next
     * quote arrives.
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
     * Restores the defaults. The trigger price goes back to the deal price; if that is not a valid
     * price, setTouchPrice falls back to the reference close. Quantity returns to 1, side to buy,
     * condition to none, and type and strategy to their defaults. Each row is rebound so its text
     * follows the value.
     */
    private void clearSetting() {
        SymbolQuote symbol = m_Symbol;
        if (symbol != null) {
            initTouchPrice(symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE));
        }

        setQuantity(String.valueOf(m_DefQuantity), false);

        selectBuySell(OrderForm.OrderSide.BUY);

        m_TouchCondSpinner.setValue(null);
        TextBinder.bind(m_TouchCond, m_TvTouchCond, m_TouchCondSpinner);

        m_OrderTypeSpinner.setValue(OrderForm.OrderType.MARKET_PROTECTION);
        TextBinder.bind(m_OrderType, m_TvOrderType, m_OrderTypeSpinner);

        m_OrderStrategySpinner.setValue(OrderForm.OrderStrategy.NEW);
        TextBinder.bind(m_OrderStrategy, m_TvOrderStrategy, m_OrderStrategySpinner);
    }

    public boolean isInitialized() {
        // Initialised means the init overlay is no longer visible. onQuoteUpdate uses this to seed
        // the trigger price only once.
        return m_RlInitProgress.getVisibility() != View.VISIBLE;
    }

    private void initTouchPrice(String value) {
        setTouchPrice(value, false);
    }

    /**
     * Labels the button with the TXO product type and changes to that product on click. It starts
     * selected only when m_ProdId names the TXO constant exactly.
     */
    private void initDefOptionButton(TextView view) {
        view.setText(TouchPriceExOptionFragment.ProductType.TXO.getLabel());
        setDefOptionButtonBackground(view);
        setDefOptionButtonTextColor(view);
        view.setOnClickListener((v) -> {
            changeProduct(TouchPriceExOptionFragment.ProductType.TXO.name());
        });
        OptionProduct product = OptionProduct.fromName(m_ProdId);
        switch (product) {
            case TXO:
                view.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * The init and connection overlays share one mask. It is hidden only when neither overlay is
     * visible, so closing one never uncovers the other.
     */
    private void hideMask() {
        if (m_RlConnectionProgress.getVisibility() == View.VISIBLE
                || m_RlInitProgress.getVisibility() == View.VISIBLE) {
            //init or connection is visible, don't hide
        } else {
            m_Mask.setVisibility(View.GONE);
        }
    }

    /**
     * Same shared rule for the spinner.
     */
    private void hideProgressBar() {
        if (m_RlConnectionProgress.getVisibility() == View.VISIBLE
                || m_RlInitProgress.getVisibility() == View.VISIBLE) {
            //init or connection is visible, don't hide
        } else {
            m_ProgressBar.setVisibility(View.GONE);
        }
    }

    public void showInitLoading() {
        // Off the main thread, it reposts itself to the overlay view, so the visibility changes
        // below always run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlInitProgress.post(() -> {
                showInitLoading();
            });
        } else {
            m_RlInitProgress.setVisibility(View.VISIBLE);

            m_Mask.setVisibility(View.VISIBLE);
            m_ProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideInitLoading() {
        // Same main-thread handoff. Hiding the mask and spinner still defers to a visible
        // connection overlay.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlInitProgress.post(() -> {
                hideInitLoading();
            });
        } else {
            m_RlInitProgress.setVisibility(View.GONE);
            hideMask();
            hideProgressBar();
        }
    }

    private void showConnectionLoading() {
        // Same main-thread handoff as showInitLoading.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlConnectionProgress.post(() -> {
                showConnectionLoading();
            });
        } else {
            m_RlConnectionProgress.setVisibility(View.VISIBLE);

            m_Mask.setVisibility(View.VISIBLE);
            m_ProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideConnectionLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlConnectionProgress.post(() -> {
                hideConnectionLoading();
            });
        } else {
            // Uses INVISIBLE where the init overlay uses GONE. hideMask and hideProgressBar treat
            // both as not visible.
            m_RlConnectionProgress.setVisibility(View.INVISIBLE);
            hideMask();
            hideProgressBar();
        }
    }

    /**
     * Keeps exactly one of the two buttons selected, so its state drawable shows the highlight. It
     * records the side for newTouchPrice.
     */
    private void selectBuySell(OrderForm.OrderSide orderSide) {
        switch (orderSide) {
            case BUY:
                m_TvBuy.setSelected(true);
                m_TvSell.setSelected(false);
                break;
            case SELL:
                m_TvBuy.setSelected(false);
                m_TvSell.setSelected(true);
                break;
        }
        m_BSSide = orderSide;
    }

    /**
     * Fills both stroke and fill with the default button colour.
     */
    private void setButtonBackground(View view) {
        setButtonBackground(view, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_button_bg, null));
    }

    private void setButtonBackground(View view, int color) {
        setButtonBackground(view, color, color);
    }

    /**
     * Shared shape: 8 dp corners, a 1 dp stroke and a solid fill.
     */
    private void setButtonBackground(View view, int strokeColor, int fillColor) {
        float corner = CommonUtils.dpToPx(8);
        GradientDrawable dra = new GradientDrawable();
        dra.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        dra.setStroke((int) CommonUtils.dpToPx(1), strokeColor, 0f, 0f);
        dra.setColor(fillColor);
        ViewCompat.setBackground(view, dra);
    }

    /**
     * Square shape, white by default, with the same vertical gradient when selected or pressed.
     */
    private void setDefOptionButtonBackground(View view) {
        GradientDrawable defaultDrawable = new GradientDrawable();
        defaultDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        defaultDrawable.setStroke(0, 0, 0f, 0f);
        defaultDrawable.setColor(Color.WHITE);
        GradientDrawable selectDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-13664861, -15382678});
        selectDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        selectDrawable.setStroke(0, 0, 0f, 0f);
        GradientDrawable pressDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-13664861, -15382678});
        pressDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        pressDrawable.setStroke(0, 0, 0f, 0f);

        ViewCompat.setBackground(view, createStateDrawable(defaultDrawable, selectDrawable, pressDrawable));
    }

    /**
     * Text is black normally and white when selected or pressed, matching the gradient background.
     */
    private void setDefOptionButtonTextColor(TextView tv) {
        tv.setTextColor(createColorStateList(Color.BLACK, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), android.R.color.white, null)));
    }

    /**
     * Vertical white-to-gray gradient by default, reversed when pressed or selected.
     */
    private void setActionButtonBackground(View view) {
        int corner = (int) CommonUtils.dpToPx(8);
        int white = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white1, null);
        int gray = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray1, null);

        GradientDrawable defaultDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{white, gray});
        defaultDrawable.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        GradientDrawable pressDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{gray, white});
        pressDrawable.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        GradientDrawable selectDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{gray, white});
        selectDrawable.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});


        ViewCompat.setBackground(view, createStateDrawable(defaultDrawable, selectDrawable, pressDrawable));
    }

    /**
     * White by default. Selected and pressed both use the side's highlight colour for fill and
     * stroke. The stroke width is 1 raw pixel.
     */
    private void setBuySellButtonBackground(OrderForm.OrderSide orderSide, View view) {
        int selectFillColor = 0;
        int selectStrokeColor = 0;
        int pressFillColor = 0;
        int pressStrokeColor = 0;
        if (orderSide == OrderForm.OrderSide.BUY) {
            selectFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
            selectStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
            pressFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
            pressStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
        } else {
            selectFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
            selectStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
            pressFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
            pressStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
        }
        int corner = (int) CommonUtils.dpToPx(8);

        GradientDrawable defaultDrawable = new GradientDrawable();
        defaultDrawable.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        defaultDrawable.setStroke(1, Color.WHITE, 0f, 0f);
        defaultDrawable.setColor(Color.WHITE);
        GradientDrawable selectDrawable = new GradientDrawable();
        selectDrawable.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        selectDrawable.setStroke(1, selectStrokeColor, 0f, 0f);
        selectDrawable.setColor(selectFillColor);
        GradientDrawable pressDrawable = new GradientDrawable();
        pressDrawable.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        pressDrawable.setStroke(1, pressStrokeColor, 0f, 0f);
        pressDrawable.setColor(pressFillColor);

        ViewCompat.setBackground(view, createStateDrawable(defaultDrawable, selectDrawable, pressDrawable));
    }

    private void setBuySellButtonTextColor(TextView tv) {
        // Text uses the normal button colour, turning white when selected or pressed.
        tv.setTextColor(createColorStateList(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_buy_sell_button_text, null), Color.WHITE));
    }

    /**
     * Square, transparent box with a 1 dp outline.
     */
    private void setQuantityBackground(View view) {
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_quantity_stroke, null);
        int strokeWidth = (int) CommonUtils.dpToPx(1);
        GradientDrawable dra = new GradientDrawable();
        dra.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        dra.setStroke(strokeWidth, strokeColor, 0f, 0f);
        dra.setColor(Color.TRANSPARENT);
        ViewCompat.setBackground(view, dra);
    }

    /**
     * Normal price colours while enabled, and the disabled stroke and fill otherwise. The stroke
     * is half a dp truncated to whole pixels, which can be 0 on low-density screens.
     */
    private void setGetPriceBackground(View view) {
        float corner = CommonUtils.dpToPx(8);
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int disStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_stroke, null);
        int disFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_bg, null);

        GradientDrawable defaultDra = new GradientDrawable();
        defaultDra.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        defaultDra.setStroke((int) CommonUtils.dpToPx(0.5f), strokeColor, 0f, 0f);
        defaultDra.setColor(fillColor);
        GradientDrawable disableDra = new GradientDrawable();
        disableDra.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        disableDra.setStroke((int) CommonUtils.dpToPx(0.5f), disStrokeColor, 0f, 0f);
        disableDra.setColor(disFillColor);
        ViewCompat.setBackground(view, createStateDrawable(defaultDra, disableDra));
    }

    /**
     * The edit box is transparent with an outline while enabled, and filled with the disabled
     * colours otherwise. The value area behind it gets a solid fill in the normal price colour.
     */
    private void setPriceBackground(View editView, View valueView) {
        int disFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_bg, null);
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int disStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_stroke, null);

        int corner = (int) CommonUtils.dpToPx(8);
        int strokeWidth = (int) CommonUtils.dpToPx(0.5f);
        GradientDrawable dra = new GradientDrawable();
        dra.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        dra.setStroke(strokeWidth, strokeColor, 0f, 0f);
        dra.setColor(Color.TRANSPARENT);
        GradientDrawable dra1 = new GradientDrawable();
        dra1.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        dra1.setStroke(strokeWidth, disStrokeColor, 0f, 0f);
        dra1.setColor(disFillColor);
        ViewCompat.setBackground(editView, createStateDrawable(dra, dra1));

        int area = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int areaColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        GradientDrawable dra2 = new GradientDrawable();
        dra2.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        dra2.setStroke(strokeWidth, areaColor, 0f, 0f);
        dra2.setColor(area);
        ViewCompat.setBackground(valueView, dra2);

    }

    /**
     * Empty input is ignored and the old text kept. Valid values run from 1 to the option limit.
     * With a limit of 10: "15" shows 10, "0" or "-3" shows 1, and "abc" or an overflowing number
     * shows 1. A Snackbar appears only when bAlert is set, which happens for typed input.
     */
    private void setQuantity(String value, boolean bAlert) {
        if (!TextUtils.isEmpty(value)) {
            try {
                long q = Long.parseLong(value);
                Long max = Long.valueOf(SymbolCache.MarketType.Option.getLimit());
                if (0 < q && q <= max) {
                    m_TvOrderQuantity.setText(String.valueOf(q));
                } else if (q > max) {
                    m_TvOrderQuantity.setText(String.valueOf(max));
                    if (bAlert) {
                        Snackbar.make(m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    m_TvOrderQuantity.setText(String.valueOf(m_DefQuantity));
                    if (bAlert) {
                        Snackbar.make(m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                }
            } catch (NumberFormatException e) {
                //invalid quantity, set to default
                m_TvOrderQuantity.setText(String.valueOf(m_DefQuantity));
                if (bAlert) {
                    Snackbar.make(m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Does nothing without a symbol or with empty input. A value is accepted when it parses above
     * 0 and checkSymbol does not return ERROR. It is then shown normalised, so "17050.0" appears
     * as "17050".
     */
    private void setTouchPrice(String value, boolean bAlert) {
        SymbolQuote symbol = this.m_Symbol;
        if (symbol != null) {
            if (!TextUtils.isEmpty(value)) {
                SymbolQuote.CheckResult result = SymbolQuote.CheckResult.ERROR;
                try {
                    if (0 < Double.parseDouble(value)) {
                        result = symbol.checkSymbol(value);
                    }
                } catch (Exception e) {
                    //not a valid number, keep ERROR
                }

                if (result != SymbolQuote.CheckResult.ERROR) {
                    m_TvTouchPrice.setText(new BigDecimal(value).stripTrailingZeros().toPlainString());
                } else {
                    // A rejected value alerts only for typed input. It is replaced by the deal
                    // price, else the reference close. If neither is numeric, the previous text
                    // stays.
                    if (bAlert) {
                        //show alert
                        Snackbar.make(m_TvTouchPrice, R.string.touch_price_err_touch_price, Snackbar.LENGTH_SHORT).show();
                    }
                    if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                        value = symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                        m_TvTouchPrice.setText(new BigDecimal(value).stripTrailingZeros().toPlainString());
                    } else if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                        value = symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                        m_TvTouchPrice.setText(new BigDecimal(value).stripTrailingZeros().toPlainString());
                    }
                }
            }
        }
    }

    /**
     * Builds an IOC order from the current side, strategy, type, condition, symbol, shown trigger
     * price and quantity. An unparsable quantity falls back to 1. It needs a resolved symbol and
     * does nothing otherwise.
     */
    private void newTouchPrice() {
        if (m_Symbol != null) {
            OrderForm order = new OrderForm();
            order.setTimeInForce(OrderForm.TimeInForce.IOC);
            order.setSide(m_BSSide);
            order.setStrategy(m_OrderStrategySpinner.getValue());
            order.setOrderType(m_OrderTypeSpinner.getValue());
            order.setTouchCondition(m_TouchCondSpinner.getValue());
            order.setSymbol(m_Symbol);

            order.setTriggerPrice(m_TvTouchPrice.getText().toString());
            long quantity = 1;
            try {
                quantity = Long.parseLong(m_TvOrderQuantity.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            order.setOrderQuantity(quantity);
            order.setAccount(((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstOptionAccount());

            // Closes any earlier confirmation before validating, so a failed check never leaves a
            // stale dialog up.
            if (m_PopupOptionTouchPrice != null && m_PopupOptionTouchPrice.isShowing()) {
                m_PopupOptionTouchPrice.dismiss();
            }

            // A missing condition is reported before the price. A trigger price at or below zero
            // blocks the dialog.
            if (order.getTouchCondition() == null) {
                View view = getView();
                if (view != null) {
                    Snackbar.make(view, R.string.touch_price_err_touch_cond_empty, Snackbar.LENGTH_SHORT).show();
                }
            } else if (order.getTriggerPriceValue() <= 0) {
                Snackbar.make(m_TvTouchPrice, R.string.touch_price_err_touch_price, Snackbar.LENGTH_SHORT).show();
            } else {
                m_PopupOptionTouchPrice = new TouchPriceDialog<>(BaseApplication.getInstance().getCurrentActivity(), order);
                // Keyboard detection is off while the dialog is shown; a failed result turns it
                // back on.
                m_PopupOptionTouchPrice.setResultListener((success) -> {
                    if (!success) {
                        BaseApplication.getInstance().getActivityManager().setKeyboardDetection(true);
                    }
                });
                m_PopupOptionTouchPrice.show();
                BaseApplication.getInstance().getActivityManager().setKeyboardDetection(false);
            }
        }
    }

    public void queryProductList() {

    }

    /**
     * Switches product with month, strike and side all passed as null.
     */
    public void changeProduct(String productName) {
        changeSymbol(productName, null, null, null);
    }

    public void changeSymbol(String prodId, String month, String strikePrice, String cp) {

    }
}
