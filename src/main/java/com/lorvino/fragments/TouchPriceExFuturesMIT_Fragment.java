/*
 * Runs a futures market-if-touched order screen: pick a product and month, watch live prices, set
 * the order fields, then confirm an OrderForm in a popup. Data comes in a chain. A touch-price
 * product event fixes the valid product id, its months and a default month. A symbol-info event
 * then creates m_Symbol and subscribes its quotes. Each quote event refreshes the prices, and the
 * first one seeds the touch price and removes the startup overlay. resume and pause attach and
 * detach the four event buses, and updateConnectionUI swaps between live mode and a blanked,
 * self-retrying disconnected mode.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.lorvino.ajax.manager.AjaxServiceManager;
import app.core.MasterApplication;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.network.NetworkStatus;
import com.lorvino.common.network.NetworkUtil;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.OrderForm.DayTradingFlag;
import com.lorvino.core.order.OrderForm.OrderSide;
import com.lorvino.core.order.OrderForm.OrderStrategy;
import com.lorvino.core.order.OrderForm.OrderType;
import com.lorvino.core.order.OrderForm.TimeInForce;
import com.lorvino.core.order.OrderForm.TouchCondition;
import com.lorvino.event.ajax.Event_GetTouchPriceProduct;
import com.lorvino.event.mqtt.Event_DestroySymbolInfo;
import com.lorvino.event.mqtt.Event_QuoteUpdate;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity.DialogButton;
import com.lorvino.popup.TouchPricePopup2;
import com.lorvino.popup.TextBinder;
import com.lorvino.popup.TextBinder.Binding;
import com.lorvino.popup.TouchPricePopup;
import com.lorvino.pkt.mqtt.response.GetTouchPriceProductData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TouchPriceExFuturesMIT_Fragment extends BaseFragment {
    private AppBarLayout m_AppBarLayout;
    private EditText m_EdOrderQuantity;
    private EditText m_EdTouchPrice;
    /**
     * Starting quantity written into the quantity label when the view is built.
     */
    private final int m_DefQuantity = 1;
    /**
     * Last product-list event received; it is handed to the search popup, and it also gates
     * onSymbolInfoUpdate, which ignores symbol info until this is set.
     */
    private Event_GetTouchPriceProduct m_TouchPriceProductEvent;
    private ProgressBar m_ProgressBar;
    private RelativeLayout m_RlConnectionProgress;
    private RelativeLayout m_RlInitProgress;
    /**
     * Null until the first product event has been handled, then non-null for good (an empty list
     * when nothing matched). That is why the null check in onGetTouchPriceProductUpdate parses the
     * product list only once.
     */
    private ArrayList<String> m_ValidMonthList;
    /**
     * Picker for the touch price; its getValue falls back to market prices when the label is
     * empty.
     */
    private Binding<String> m_GetTouchPriceSpinner;
    private Binding<String> m_MonthSpinner;
    private Binding<TouchCondition> m_TouchCondSpinner;
    private Binding<OrderStrategy> m_OrderStrategySpinner;
    private Binding<OrderType> m_OrderTypeSpinner;
    /**
     * Confirmation popup for the order being placed; a previous one still showing is dismissed
     * before a new one is built.
     */
    private TouchPricePopup2<Boolean> m_PopupFuturesTouchPrice;
    private TouchPricePopup<String> m_PopupTouchPriceProduct;
    /**
     * Product id requested through the fragment arguments, defaulting to "FITX"; the product list
     * is searched for this id.
     */
    private String m_ProdId;
    /**
     * Contract month in use; it may start null from the arguments, and
     * onGetTouchPriceProductUpdate then fills in a default from m_ValidMonthList.
     */
    private String m_Month;
    /**
     * Set only when the product list holds m_ProdId with at least one month; symbol-info requests
     * and events are keyed on it.
     */
    private String m_ValidProdId;
    /**
     * Quote object for the chosen product and month, created once in onSymbolInfoUpdate and
     * compared by identity in onQuoteUpdate.
     */
    private SymbolQuote m_Symbol;
    private TextView m_TvBuy;
    private TextView m_TvBuyPrice;
    private TextView m_TvConnection;
    private TextView m_TvDealPrice;
    private TextView m_TvOrderDayTrading;
    private TextView m_TvOrderQuantity;
    private TextView m_TvOrderStrategy;
    private TextView m_TvOrderType;
    private TextView m_TvSell;
    private TextView m_TvSellPrice;
    private TextView m_TvSymbolMonth;
    private TextView m_TvSymbolName;
    private TextView m_TvTitle;
    private TextView m_TvTouchCond;
    private TextView m_TvTouchPrice;
    private View m_Mask;
    private View m_OrderStrategy;
    private View m_OrderType;
    private View m_SymbolMonth;
    private View m_TitleBarBg;
    private View m_TouchCond;
    /**
     * Key under which onDestroyView stores whether the app bar was fully expanded, so the next
     * onCreateView can restore that state from the same arguments bundle.
     */
    private final String APP_BAR_LAYOUT_EXPANDED_CACHE_KEY = "Touch_Price_Ex_Futures_MIT_App_Bar_Layout_Expanded_Cache_Key";
    private OrderSide m_BSSide = OrderSide.BUY;
    /**
     * Mirrors the last setUserVisibleHint value; onPause and onResume act only while it is true,
     * and it defaults to true for use outside a pager.
     */
    private boolean m_bInViewPager = true;
    /**
     * At most one retry countdown exists; initTimer cancels the old one before starting another.
     */
    private CountDownTimer m_CountDownTimer;
    private OrderForm.DayTradingFlag m_OrderDayTrading = DayTradingFlag.NOT_DAY_TRADING;
    /**
     * Updated by the keyboard listener set in onViewCreated and read by the touch listener that
     * hides the keyboard.
     */
    private boolean m_KeyboardUp = false;

    // 商品
    enum FuturesProduct {
        /**
         * Fallback returned by findByName when no constant matches, leaving no default button
         * selected.
         */
        NON(0),

        FITX(R.string.futures_tab_fitx_symbol_name),
        FITE(R.string.futures_tab_fite_symbol_name),
        FITF(R.string.futures_tab_fitf_symbol_name),
        FIMTX(R.string.futures_tab_fimtx_symbol_name);

        /**
         * The resource id is accepted but not stored, so a constant carries only its name.
         */
        FuturesProduct(int symbolResourceId) {
        }

        /**
         * @param name 商品名稱
         * @return 回傳 FuturesProduct 物件
         */
        public static FuturesProduct findByName(@NonNull String name) {
            // The match is exact and case-sensitive on the constant name: "FITE" gives FITE, while
            // "fite" or "ABC" gives NON.
            FuturesProduct product = NON;
            FuturesProduct[] products = values();

            for (FuturesProduct p : products) {
                if (p.name().equals(name)) {
                    product = p;
                    break;
                }
            }

            return product;
        }
    }

    @Override
    public void connectionStatusChange(boolean status) {
        if (status) {
            String validProdId = m_ValidProdId;
            ArrayList<String> validMonthList = m_ValidMonthList;

            if (validMonthList != null && !TextUtils.isEmpty(validProdId)) {
                TradeDispatcher tradeDispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
                tradeDispatcher.getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, validProdId);
            }
        }

        // The session flag comes in as the parameter, while network availability is read fresh, so
        // both inputs of updateConnectionUI are current.
        updateConnectionUI(NetworkUtil.isNetworkAvailable(BaseApplication.getInstance()), status);
    }

    @Override
    public void networkChange(@NonNull NetworkStatus status) {
        MasterApplication app = (MasterApplication) BaseApplication.getInstance();
        // Network changes carry only network state, so the session state is read from the sync
        // manager to form the same pair that connectionStatusChange passes.
        final boolean sessionStatus = app.getSyncManager().isConnected();
        final boolean networkStatus = status.m_IsAvailable;
        updateConnectionUI(networkStatus, sessionStatus);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        // Set before super.onAttach so the base class already sees this fragment as a secondary
        // screen when it attaches.
        m_IsMainFragment = false;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle must exist; it is read here and later reused to store the app-bar
        // state.
        Bundle arguments = getArguments();

        this.m_ProdId = arguments.getString("TouchPriceFuturesExKeySymbolProdId", "FITX");
        this.m_Month = arguments.getString("TouchPriceFuturesExKeySymbolMonth");
        // Touch condition picker offering only ">=" and "<=" style conditions. It starts with no
        // value, and newTouchPrice refuses to place an order until one is chosen.
        this.m_TouchCondSpinner = new Binding<TouchCondition>() {
            @Override
            protected List<TouchCondition> getItems() {
                return Arrays.asList(TouchCondition.MIT_MORE_THAN, TouchCondition.MIT_LESS_THAN);
            }

            @Override
            protected void apply(@NonNull View view, @Nullable TextView textView) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(TouchCondition item) {
                // Shown labels come from string resources; the display name from toLabel is used
                // where TextBinder asks for a label instead.
                String label = "";
                switch (item) {
                    case MIT_MORE_THAN:
                        label = BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_more_than_or_equal_sign);
                        break;
                    case MIT_LESS_THAN:
                        label = BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_less_than_or_equal_sign);
                    default:
                }

                return label;
            }

            @Override
            protected String toLabel(TouchCondition item) {
                return item.getDisplayName();
            }

            @Override
            public void setValue(TouchCondition value) {
                super.setValue(value);
                if (value == null) {
                    m_TvTouchCond.setText(null);
                }

            }
        };
        this.m_OrderStrategySpinner = new Binding<OrderStrategy>() {
            @Override
            protected List<OrderStrategy> getItems() {
                return Arrays.asList(OrderStrategy.values());
            }

            @Override
            protected void apply(@NonNull View view, @Nullable TextView textView) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderStrategy item) {
                return item.getDisplayName();
            }
        };
        // Strategy and type defaults set here are the same ones clearSetting restores.
        this.m_OrderStrategySpinner.setValue(OrderStrategy.AUTOMATIC);
        this.m_OrderTypeSpinner = new Binding<OrderType>() {
            @Override
            protected List<OrderType> getItems() {
                // Only these two order types are offered, with market protection as the default.
                return Arrays.asList(OrderType.MARKET_PROTECTION, OrderType.MARKET);
            }

            @Override
            protected void apply(@NonNull View view, @Nullable TextView textView) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderType item) {
                return item.getDisplayName();
            }
        };

        this.m_OrderTypeSpinner.setValue(OrderType.MARKET_PROTECTION);
        this.m_GetTouchPriceSpinner = new Binding<String>() {
            @Override
            protected CharSequence formatItem(String touchPrice) {
                String label = normalize(touchPrice);
                return label;
            }

            @Override
            protected List<String> getItems() {
                // Candidate touch prices come from m_Symbol.getCodesFor, centred on the deal price
                // when it parses as a number and on the reference close otherwise. When neither is
                // numeric the list stays empty.
                ArrayList<String> touchPrices = new ArrayList<>();
                if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                    String deal_price = m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                    touchPrices = m_Symbol.getCodesFor(21, deal_price);
                } else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    String ref_close = m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                    touchPrices = m_Symbol.getCodesFor(21, ref_close);
                }

                return touchPrices;
            }

            @Override
            protected void apply(@NonNull View view, @Nullable TextView textView) {
            }

            @Override
            public String getValue() {
                // The shown label wins. When it is empty the deal price, or failing that the
                // reference close, is returned with trailing zeros stripped, for example
                // "17250.50" becomes "17250.5". An empty string is returned if neither price is
                // numeric.
                String result = m_TvTouchPrice.getText().toString();
                if (TextUtils.isEmpty(result)) {
                    if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                        String deal_price = m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                        BigDecimal b = new BigDecimal(deal_price);
                        result = b.stripTrailingZeros().toPlainString();
                    } else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                        String ref_close = m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                        BigDecimal b = new BigDecimal(ref_close);
                        result = b.stripTrailingZeros().toPlainString();
                    }
                }

                return result;
            }

            protected String normalize(String value) {
                return value;
            }

            @Override
            public void setValue(String value) {
                // A picked value is also pushed through setTouchPrice, so it is checked against
                // the symbol before it appears, with no snackbar on rejection.
                super.setValue(value);
                setTouchPrice(value, false);
            }
        };
        this.m_MonthSpinner = new Binding<String>() {
            @Override
            protected CharSequence formatItem(String month) {
                String label = normalize(month);
                return label;
            }

            @Override
            protected List<String> getItems() {
                // The items are the months resolved from the product list. The list is null until
                // the first product event is handled and empty if nothing matched.
                return m_ValidMonthList;
            }

            @Override
            protected void apply(@NonNull View view, @Nullable TextView textView) {
                // The month row is dimmed to 40% opacity, loses its click handler and has its text
                // cleared. This code needs a non-null textView.
                view.setAlpha(0.4F);
                view.setOnClickListener(null);
                textView.setText(null);
            }

            @Override
            public String getValue() {
                // The current month is read straight from m_Month rather than from any stored
                // binding value.
                return m_Month;
            }

            protected String normalize(String value) {
                return value;
            }

            @Override
            public void setValue(String value) {
                // Choosing a month routes through changeSymbol with the resolved product id, the
                // same path the product buttons use.
                changeSymbol(m_ValidProdId, value);
            }
        };
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_touch_price_futures_mit_ex, container, false);
        this.m_TitleBarBg = view.findViewById(R.id.title_bar_bg);
        this.m_TvTitle = view.findViewById(R.id.title_bar_title_tv);
        this.m_TvConnection = view.findViewById(R.id.title_bar_connection_tv);
        this.m_Mask = view.findViewById(R.id.touch_price_futures_mit_ex_mask);
        this.m_ProgressBar = view.findViewById(R.id.touch_price_futures_mit_ex_progress_bar);
        // An empty handler makes the mask consume taps, so controls under the loading overlays
        // cannot be pressed while it is visible.
        this.m_Mask.setOnClickListener(v -> {
        });
        this.m_RlInitProgress = view.findViewById(R.id.touch_price_futures_mit_ex_init_progress_rl);
        this.m_RlConnectionProgress = view.findViewById(R.id.touch_price_futures_mit_ex_connection_progress_rl);
        view.findViewById(R.id.touch_price_futures_mit_ex_back_mlimg).setOnClickListener(v -> BaseApplication.getInstance().getCurrentActivity().onBackPressed());
        // While the soft keyboard is up, the first touch on this area only hides the keyboard and
        // is consumed. Hiding the keyboard then lets the keyboard listener clear focus and commit
        // the typed values.
        view.findViewById(R.id.touch_price_futures_mit_ex_check_keyboard).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && m_KeyboardUp) {
                BaseApplication.getInstance().getActivityManager().hideKeyboard();
                return true;
            } else {
                return false;
            }
        });
        view.findViewById(R.id.touch_price_futures_mit_ex_search_mlimg).setOnClickListener(v -> {
            // Any open product popup is dismissed before a new one is built, so at most one is
            // showing. Picking a product calls changeProduct.
            if (m_PopupTouchPriceProduct != null) {
                if (m_PopupTouchPriceProduct.isShowing()) {
                    m_PopupTouchPriceProduct.dismiss();
                }
            }

            m_PopupTouchPriceProduct = new TouchPricePopup<>(v.getContext(), SymbolCache.MarketType.Futures, false, this::changeProduct, m_TouchPriceProductEvent);
            m_PopupTouchPriceProduct.show();
        });
        this.m_AppBarLayout = view.findViewById(R.id.app_bar_layout);

        Bundle arguments = getArguments();

        // Restores the expanded state saved by onDestroyView; on first creation the key is absent
        // and the bar starts collapsed.
        this.m_AppBarLayout.setExpanded(arguments.getBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false));
        CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams) this.m_AppBarLayout.getLayoutParams();
        AppBarLayout.Behavior appBarLayoutBehavior = new AppBarLayout.Behavior();
        // Allowing drags always lets the user pull the app bar by touching it directly, not only
        // by scrolling content.
        appBarLayoutBehavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return true;
            }
        });
        appBarLayoutParams.setBehavior(appBarLayoutBehavior);
        TextView fitx = view.findViewById(R.id.touch_price_futures_mit_ex_fitx_tv);
        TextView fite = view.findViewById(R.id.touch_price_futures_mit_ex_fite_tv);
        TextView fitf = view.findViewById(R.id.touch_price_futures_mit_ex_fitf_tv);
        TextView fimtx = view.findViewById(R.id.touch_price_futures_mit_ex_fimtx_tv);
        this.initDefFuturesButton(fitx, fite, fitf, fimtx);
        View getTouchPrice = view.findViewById(R.id.touch_price_futures_mit_ex_get_touch_price_tv);
        getTouchPrice.setOnClickListener(v -> {
            // Only opens the price picker once a reference close is numeric. A throwaway view is
            // bound to the touch price binding and clicked, so whatever click handling
            // TextBinder.bind attaches runs without a visible anchor.
            if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                View fakeView = new View(BaseApplication.getInstance().getCurrentActivity());
                TextBinder.bind(fakeView, null, m_GetTouchPriceSpinner);
                fakeView.performClick();
            }
        });
        this.setGetPriceBackground(getTouchPrice);
        TextView tvAccount = view.findViewById(R.id.touch_price_futures_mit_ex_account_tv);
        // Shows the first futures account in its normalized form; newTouchPrice places orders on
        // this same account.
        tvAccount.setText(((MasterApplication) BaseApplication.getInstance()).getDataStore().normalizeFuturesAccountCode(((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstFuturesAccount()));
        float radius = CommonUtils.dpToPx(6.0F);
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_account_bg, null);
        int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_account_bg, null);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setStroke(1, strokeColor, 0.0F, 0.0F);
        drawable.setColor(fillColor);
        ViewCompat.setBackground(tvAccount, drawable);
        this.m_TvSymbolName = view.findViewById(R.id.touch_price_futures_mit_ex_symbol_name_tv);
        radius = CommonUtils.dpToPx(6.0F);
        strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_symbol_stroke, null);
        fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_symbol_bg, null);
        drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setStroke((int) CommonUtils.dpToPx(1.0F), strokeColor, 0.0F, 0.0F);
        drawable.setColor(fillColor);
        ViewCompat.setBackground(this.m_TvSymbolName, drawable);
        this.m_TvBuyPrice = view.findViewById(R.id.touch_price_futures_mit_ex_buy_price_tv);
        this.m_TvSellPrice = view.findViewById(R.id.touch_price_futures_mit_ex_sell_price_tv);
        this.m_TvDealPrice = view.findViewById(R.id.touch_price_futures_mit_ex_deal_price_tv);
        View touchSetting = view.findViewById(R.id.touch_price_futures_mit_ex_setting_cl);
        radius = CommonUtils.dpToPx(8.0F);
        strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_setting_bg, null);
        fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_setting_bg, null);
        drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setStroke((int) CommonUtils.dpToPx(1.0F), strokeColor, 0.0F, 0.0F);
        drawable.setColor(fillColor);
        ViewCompat.setBackground(touchSetting, drawable);
        this.m_TvSymbolMonth = view.findViewById(R.id.touch_price_futures_mit_ex_symbol_month_tv);
        // Auto-sizing shrinks the month text between 12dp and 16dp in 1px steps so long month
        // labels fit the row.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this.m_TvSymbolMonth, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this.m_TvSymbolMonth, (int) CommonUtils.dpToPx(12.0F), (int) CommonUtils.dpToPx(16.0F), 1, 0);
        this.m_SymbolMonth = view.findViewById(R.id.touch_price_futures_mit_ex_symbol_month_rl);
        this.setButtonBackground(this.m_SymbolMonth);
        this.m_TvTouchCond = view.findViewById(R.id.touch_price_futures_mit_ex_touch_cond_tv);
        this.m_TouchCond = view.findViewById(R.id.touch_price_futures_mit_ex_touch_cond_rl);
        TextBinder.bind(this.m_TouchCond, this.m_TvTouchCond, this.m_TouchCondSpinner);
        this.setButtonBackground(this.m_TouchCond);
        this.m_EdTouchPrice = view.findViewById(R.id.touch_price_futures_mit_ex_touch_price_ed);
        this.m_TvTouchPrice = view.findViewById(R.id.touch_price_futures_mit_ex_touch_price_tv);
        View touchPriceFrame = view.findViewById(R.id.touch_price_futures_mit_ex_touch_price_rl);
        this.setPriceBackground(this.m_EdTouchPrice, touchPriceFrame);
        // The EditText sits under a TextView that shows the committed price. Focus hides the label
        // for typing. On focus loss the typed text is moved out, the field is cleared, the text is
        // validated through setTouchPrice with a snackbar, and the label returns. The visibility
        // check stops a second blur from committing again.
        this.m_EdTouchPrice.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                this.m_TvTouchPrice.setVisibility(View.INVISIBLE);
            } else if (this.m_TvTouchPrice.getVisibility() != View.VISIBLE) {
                String tmp = this.m_EdTouchPrice.getText().toString();
                this.m_EdTouchPrice.setText("");
                this.setTouchPrice(tmp, true);
                this.m_TvTouchPrice.setVisibility(View.VISIBLE);
            }
        });

        this.m_TvOrderQuantity = view.findViewById(R.id.touch_price_futures_mit_ex_order_quantity_tv);
        // The label must exist before setQuantity writes to it, which is why it is looked up
        // first.
        this.setQuantity(String.valueOf(this.m_DefQuantity), false);
        this.m_EdOrderQuantity = view.findViewById(R.id.touch_price_futures_mit_ex_order_quantity_ed);
        this.setQuantityBackground(this.m_EdOrderQuantity);
        View orderQuantityAddView = view.findViewById(R.id.touch_price_futures_mit_ex_order_quantity_add_img);
        // Plus adds one and goes through setQuantity, so the result is clamped to the market
        // limit. For example "5" becomes "6", and the limit value stays at the limit.
        orderQuantityAddView.setOnClickListener(v -> {
            String tmp = this.m_TvOrderQuantity.getText().toString();
            if (!TextUtils.isEmpty(tmp)) {
                try {
                    long quantity = Long.parseLong(tmp);
                    this.setQuantity(String.valueOf(quantity + 1L), false);
                } catch (NumberFormatException e) {
                    this.setQuantity(tmp, false);
                }
            }
        });
        View orderQuantityLessView = view.findViewById(R.id.touch_price_futures_mit_ex_order_quantity_less_img);
        // Minus subtracts one through setQuantity, which turns anything below 1 back into "1", so
        // "1" stays "1".
        orderQuantityLessView.setOnClickListener(v -> {
            String tmp = this.m_TvOrderQuantity.getText().toString();
            if (!TextUtils.isEmpty(tmp)) {
                try {
                    long quantity = Long.parseLong(tmp);
                    this.setQuantity(String.valueOf(quantity - 1L), false);
                } catch (NumberFormatException e) {
                    this.setQuantity(tmp, false);
                }

            }
        });
        // Same commit pattern as the touch price: the typed quantity is validated by setQuantity,
        // with snackbars, only when focus leaves.
        this.m_EdOrderQuantity.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                this.m_TvOrderQuantity.setVisibility(View.INVISIBLE);
            } else if (this.m_TvOrderQuantity.getVisibility() != View.VISIBLE) {
                String tmp = this.m_EdOrderQuantity.getText().toString();
                this.m_EdOrderQuantity.setText("");
                this.setQuantity(tmp, true);
                this.m_TvOrderQuantity.setVisibility(View.VISIBLE);
            }
        });
        this.m_TvOrderType = view.findViewById(R.id.touch_price_futures_mit_ex_order_type_tv);
        this.m_OrderType = view.findViewById(R.id.touch_price_futures_mit_ex_order_type_cl);
        TextBinder.bind(this.m_OrderType, this.m_TvOrderType, this.m_OrderTypeSpinner);
        this.setButtonBackground(this.m_OrderType);
        this.m_TvOrderStrategy = view.findViewById(R.id.touch_price_futures_mit_ex_order_strategy_tv);
        this.m_OrderStrategy = view.findViewById(R.id.touch_price_futures_mit_ex_order_strategy_rl);
        TextBinder.bind(this.m_OrderStrategy, this.m_TvOrderStrategy, this.m_OrderStrategySpinner);
        this.setButtonBackground(this.m_OrderStrategy);
        this.m_TvOrderDayTrading = view.findViewById(R.id.touch_price_futures_mit_ex_order_day_trading_tv);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this.m_TvOrderDayTrading, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this.m_TvOrderDayTrading, (int) CommonUtils.dpToPx(12.0F), (int) CommonUtils.dpToPx(16.0F), 1, 0);
        View orderDayTradingView = view.findViewById(R.id.touch_price_futures_mit_ex_order_day_trading_ll);
        // Tapping the day-trading row flips between the two flags; any other flag value leaves it
        // unchanged.
        orderDayTradingView.setOnClickListener(v -> {
            switch (this.m_OrderDayTrading) {
                case DAY_TRADING:
                    this.setOrderDayTrading(DayTradingFlag.NOT_DAY_TRADING);
                    break;
                case NOT_DAY_TRADING:
                    this.setOrderDayTrading(DayTradingFlag.DAY_TRADING);
                    break;
                default:
            }
        });
        this.setButtonBackground(orderDayTradingView);
        // Written through setOrderDayTrading so the label and the field start in agreement.
        this.setOrderDayTrading(DayTradingFlag.NOT_DAY_TRADING);
        View orderRoleView = view.findViewById(R.id.touch_price_futures_mit_ex_order_role_rl);
        this.setButtonBackground(orderRoleView, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_black1, null));
        this.m_TvBuy = view.findViewById(R.id.touch_price_futures_mit_ex_touch_buy_tv);
        // Buy and sell each get a state-list background and color list keyed on the selected
        // state, so selectBuySell only has to toggle selection.
        this.setBuySellButtonBackground(OrderSide.BUY, this.m_TvBuy);
        this.setBuySellButtonTextColor(this.m_TvBuy);
        this.m_TvBuy.setOnClickListener(v -> this.selectBuySell(OrderSide.BUY));
        this.m_TvSell = view.findViewById(R.id.touch_price_futures_mit_ex_touch_sell_tv);
        this.setBuySellButtonBackground(OrderSide.SELL, this.m_TvSell);
        this.setBuySellButtonTextColor(this.m_TvSell);
        this.m_TvSell.setOnClickListener(v -> this.selectBuySell(OrderSide.SELL));
        this.selectBuySell(this.m_BSSide);
        View order = view.findViewById(R.id.touch_price_futures_mit_ex_order_ok_tv);
        order.setOnClickListener(v -> newTouchPrice());
        setActoinButtonBackground(order);
        View cancel = view.findViewById(R.id.touch_price_futures_mit_ex_cancel_tv);
        cancel.setOnClickListener(v -> this.clearSetting());
        this.setActoinButtonBackground(cancel);
        // The startup overlay stays until the first quote for the symbol arrives (see
        // onQuoteUpdate).
        this.showInitLoading();
        // Posting waits until the view is attached and laid out before asking for the product
        // list.
        view.post(this::queryProductList);
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDestroySymbolInfo(Event_DestroySymbolInfo event) {
        // When the quote layer drops its symbol info, the same product is requested again so
        // quotes can resume, provided a product has been resolved.
        String validProdId = this.m_ValidProdId;
        ArrayList<String> validMonthList = this.m_ValidMonthList;
        if (validMonthList != null && !TextUtils.isEmpty(validProdId)) {
            TradeDispatcher tradeDispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
            tradeDispatcher.getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, validProdId);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Bundle arguments = this.getArguments();
        Objects.requireNonNull(arguments);
        // A top edge at 0 means the app bar is fully expanded; any scrolled offset is stored as
        // collapsed.
        if (m_AppBarLayout.getY() == 0.0F) {
            arguments.putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, true);
        } else {
            arguments.putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false);
        }

        // Removes the keyboard listener installed in onViewCreated so it no longer touches this
        // fragment's views.
        BaseApplication.getInstance().getActivityManager().setKeyboardListener(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetTouchPriceProductUpdate(Event_GetTouchPriceProduct event) {
        // The event is cached even when nothing else is done, so the search popup always gets the
        // latest list.
        this.m_TouchPriceProductEvent = event;
        TouchPricePopup<String> touchPricePopup = this.m_PopupTouchPriceProduct;
        // While the product popup is open the event is left to the popup, and the screen state is
        // not changed.
        if (touchPricePopup == null || !touchPricePopup.isShowing()) {
            String productId = this.m_ProdId;
            if (productId != null) {
                String errMsg = event.m_ErrMsg;
                // The list is parsed only the first time, while m_ValidMonthList is still null.
                // Only groups with prodType "0" or "2" are searched for m_ProdId, and a match
                // needs a non-empty month list.
                if (this.m_ValidMonthList == null) {
                    if (TextUtils.isEmpty(errMsg)) {
                        ArrayList<GetTouchPriceProductData> response = event.m_DataList;
                        if (response != null) {
                            for (GetTouchPriceProductData responseData : response) {
                                String prodType = responseData.prodType;
                                if ("0".equals(prodType) || "2".equals(prodType)) {
                                    ArrayList<GetTouchPriceProductData.Product> products = responseData.prods;
                                    if (products != null) {
                                        for (GetTouchPriceProductData.Product product : products) {
                                            String prodId = product.prodId;
                                            if (productId.equals(prodId)) {
                                                ArrayList<String> months = product.month;
                                                if (months != null && months.size() > 0) {
                                                    this.m_ValidMonthList = months;
                                                    this.m_ValidProdId = productId;
                                                    // The break leaves only the inner product loop. The
                                                    // outer group loop goes on, so a match in a later
                                                    // group replaces an earlier one.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // A server error is shown as a left-aligned message dialog with one OK
                        // button, and no product is resolved.
                        ArrayList<DialogButton> buttonList = new ArrayList<>();
                        buttonList.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
                        BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), errMsg, buttonList, Gravity.LEFT);
                    }
                }

                String productId2 = this.m_ValidProdId;
                String month = this.m_Month;
                if (!TextUtils.isEmpty(productId2)) {
                    // With no month requested, the default is the first valid month. If that month
                    // contains "W", it is replaced by the first month without one; for example
                    // ["AW", "B", "C"] gives "B". If every month contains "W", the first one is
                    // kept.
                    if (TextUtils.isEmpty(month)) {
                        ArrayList<String> months = this.m_ValidMonthList;
                        if (months != null && months.size() > 0) {
                            month = months.get(0);
                        }

                        // 若預設月份為週選，改用第一個非週選月份
                        if (!TextUtils.isEmpty(month) && month.contains("W")) {
                            for (String validMonth : months) {
                                if (!TextUtils.isEmpty(validMonth) && !validMonth.contains("W")) {
                                    month = validMonth;
                                    break;
                                }
                            }
                        }

                        this.m_Month = month;
                    }

                    TradeDispatcher tradeDispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
                    // Asks for symbol info on the resolved product; the answer arrives as
                    // onSymbolInfoUpdate, which checks m_Month against the product's months.
                    tradeDispatcher.getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, productId2);
                } else {
                    // The raw id is shown as the symbol name. The unavailable dialog appears only
                    // when no server error was reported, so the user never gets two dialogs.
                    this.m_TvSymbolName.setText(productId);
                    if (TextUtils.isEmpty(errMsg)) {
                        ArrayList<DialogButton> buttonList = new ArrayList<>();
                        buttonList.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
                        BaseApplication.getInstance().getCurrentActivity().showDialogInternal(this.toString(), BaseApplication.getInstance().getString(R.string.sys_msg), BaseApplication.getInstance().getString(R.string.touch_price_symbol_unavailable), buttonList, Gravity.LEFT);
                    }
                }
            }

            // Forced non-null here so the parsing block above runs only once per fragment
            // instance, even when nothing matched.
            if (this.m_ValidMonthList == null) {
                this.m_ValidMonthList = new ArrayList<>();
            }

            // The month row is bound only now, because its items depend on m_ValidMonthList.
            TextBinder.bind(this.m_SymbolMonth, this.m_TvSymbolMonth, this.m_MonthSpinner);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Outside a pager m_bInViewPager stays true; inside one, setUserVisibleHint has already
        // paused hidden pages and must not be overridden.
        if (this.m_bInViewPager) {
            this.pause();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuoteUpdate(Event_QuoteUpdate event) {
        SymbolQuote symbol = this.m_Symbol;
        // Identity check: only updates for the exact quote object in m_Symbol are shown, not other
        // symbols on the same bus.
        if (symbol == event.m_Symbol) {
            this.m_TvBuyPrice.setText(CommonUtils.formatThousands(symbol.getValue(SymbolQuote.QuoteField.BUY_PRICE)));
            this.m_TvBuyPrice.setTextColor(symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE).getColor());
            this.m_TvBuyPrice.setBackgroundColor(symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE).getBgColor());
            this.m_TvSellPrice.setText(CommonUtils.formatThousands(symbol.getValue(SymbolQuote.QuoteField.SELL_PRICE)));
            this.m_TvSellPrice.setTextColor(symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE).getColor());
            this.m_TvSellPrice.setBackgroundColor(symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE).getBgColor());
            this.m_TvDealPrice.setText(CommonUtils.formatThousands(symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)));
            this.m_TvDealPrice.setTextColor(symbol.getTrend(SymbolQuote.QuoteField.DEAL_PRICE).getColor());
            this.m_TvDealPrice.setBackgroundColor(symbol.getTrend(SymbolQuote.QuoteField.DEAL_PRICE).getBgColor());
            // The first quote after startup seeds the touch price from the deal price, or the
            // reference close when there is no deal, and then lifts the startup overlay. Later
            // quotes leave the touch price alone.
            if (!this.isInitialized()) {
                if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                    this.setTouchPrice(symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE), false);
                } else if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    this.setTouchPrice(symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE), false);
                }

                this.hideInitLoading();
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.m_bInViewPager) {
            this.resume();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event) {
        String validProdId = m_ValidProdId;
        String month = m_Month;
        // Ignored until a product list has arrived and unless the info belongs to the resolved
        // product id.
        if (m_TouchPriceProductEvent != null && validProdId != null && validProdId.equals(event.m_SymbolInfo.id)) {
            ArrayList<String> cmonth = event.m_SymbolInfo.cmonth;
            SymbolQuote symbol;
            // The chosen month must be one of the contract months in the symbol info; otherwise
            // the symbol is reported as unavailable.
            if (!TextUtils.isEmpty(month) && cmonth != null && cmonth.contains(month)) {
                symbol = m_Symbol;
                // The quote object is created only once, and its name, code and suffix become the
                // symbol label. Later events reuse it and only subscribe again.
                if (symbol == null) {
                    TradeDispatcher tradeDispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);

                    symbol = tradeDispatcher.getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures).getSymbol(validProdId, month);
                    m_Symbol = symbol;
                    m_TvSymbolName.setText(String.format(Locale.ENGLISH, "%s%s  %s", symbol.getName(), symbol.getCode(), symbol.getSuffix()));
                }

                ArrayList<SymbolQuote> symbols = new ArrayList<>();
                symbols.add(symbol);
                TradeDispatcher tradeDispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
                // The subscription is renewed on every matching info event, because pause drops
                // all quote subscriptions.
                tradeDispatcher.getQuoteManager().subscribeQuotes(symbols);
            } else {
                // Without a matching month, the label falls back to the product id, plus the month
                // when one is set, before the unavailable dialog appears.
                if (TextUtils.isEmpty(month)) {
                    m_TvSymbolName.setText(validProdId);
                } else {
                    m_TvSymbolName.setText(String.format(Locale.ENGLISH, "%s  %s", validProdId, month));
                }

                ArrayList<DialogButton> buttonList = new ArrayList<>();
                buttonList.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
                BaseApplication.getInstance().getCurrentActivity().showDialogInternal(this.toString(), BaseApplication.getInstance().getString(R.string.sys_msg), BaseApplication.getInstance().getString(R.string.touch_price_symbol_unavailable), buttonList, Gravity.LEFT);
            }

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the keyboard closes, an EditText that still has focus loses it. That fires the
        // focus listeners in onCreateView, which commit the typed price or quantity.
        BaseApplication.getInstance().getActivityManager().setKeyboardListener(keyboardUp -> {
            this.m_KeyboardUp = keyboardUp;
            if (!this.m_KeyboardUp && BaseApplication.getInstance().getCurrentActivity().getCurrentFocus() instanceof EditText) {
                BaseApplication.getInstance().getCurrentActivity().getCurrentFocus().clearFocus();
            }

        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The visibility hint can arrive before the view exists. Then only the flag is stored, and
        // onResume or onPause act on it later.
        this.m_bInViewPager = isVisibleToUser;
        if (isVisibleToUser) {
            if (this.getView() != null) {
                this.resume();
            }
        } else if (this.getView() != null) {
            this.pause();
        }

    }

    /**
     * 初始設定對話框
     */
    public void showInitLoading() {
        // Safe to call from any thread: off the main thread the call is reposted to the main
        // thread through the overlay view.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlInitProgress.post(this::showInitLoading);
        } else {
            m_RlInitProgress.setVisibility(View.VISIBLE);
            m_Mask.setVisibility(View.VISIBLE);
            m_ProgressBar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 隱藏初始設定對話框
     */
    public void hideInitLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlInitProgress.post(this::hideInitLoading);
        } else {
            m_RlInitProgress.setVisibility(View.GONE);
            this.hideMask();
            this.hideProgressBar();
        }

    }

    /**
     * 初始設定對話框是否已隱藏
     */
    public boolean isInitialized() {
        // True once the startup overlay is no longer visible; onQuoteUpdate uses it to seed the
        // touch price only once.
        return m_RlInitProgress.getVisibility() != View.VISIBLE;
    }

    /**
     * 顯示連線對話框
     */
    private void showConnectionLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlConnectionProgress.post(this::showConnectionLoading);
        } else {
            // The mask and progress bar are shared with the startup overlay, which is why the hide
            // helpers check both overlays.
            m_RlConnectionProgress.setVisibility(View.VISIBLE);
            m_Mask.setVisibility(View.VISIBLE);
            m_ProgressBar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 隱藏連線對話框
     */
    private void hideConnectionLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlConnectionProgress.post(this::hideConnectionLoading);
        } else {
            // INVISIBLE rather than GONE, but hideMask and hideProgressBar treat either as hidden,
            // so the shared mask still clears.
            m_RlConnectionProgress.setVisibility(View.INVISIBLE);
            this.hideMask();
            this.hideProgressBar();
        }

    }

    /**
     * 設定 Button 背景以及文字顏色
     */
    private void initDefFuturesButton(TextView fitx, TextView fite, TextView fitf, TextView fimtx) {
        // Labels and product names come from TouchPriceExFuturesFragment.FuturesProduct, while the
        // default selection below uses this class's own enum by name.
        fitx.setText(TouchPriceExFuturesFragment.FuturesProduct.FITX.getLabel());
        this.setDefFuturesButtonBackground(fitx);
        this.setDefFuturesButtonTextColor(fitx);
        fitx.setOnClickListener(v -> this.changeSymbol(TouchPriceExFuturesFragment.FuturesProduct.FITX.name(), null));

        fite.setText(TouchPriceExFuturesFragment.FuturesProduct.FITE.getLabel());
        this.setDefFuturesButtonBackground(fite);
        this.setDefFuturesButtonTextColor(fite);
        fite.setOnClickListener(v -> this.changeSymbol(TouchPriceExFuturesFragment.FuturesProduct.FITE.name(), null));

        fitf.setText(TouchPriceExFuturesFragment.FuturesProduct.FITF.getLabel());
        this.setDefFuturesButtonBackground(fitf);
        this.setDefFuturesButtonTextColor(fitf);
        fitf.setOnClickListener(v -> this.changeSymbol(TouchPriceExFuturesFragment.FuturesProduct.FITF.name(), null));

        fimtx.setText(TouchPriceExFuturesFragment.FuturesProduct.FIMTX.getLabel());
        this.setDefFuturesButtonBackground(fimtx);
        this.setDefFuturesButtonTextColor(fimtx);
        fimtx.setOnClickListener(v -> this.changeSymbol(TouchPriceExFuturesFragment.FuturesProduct.FIMTX.name(), null));

        // Marks the button for the requested product as selected, which switches on its selected
        // background and text color. An unknown id maps to NON and selects nothing.
        FuturesProduct product = FuturesProduct.findByName(this.m_ProdId);
        switch (product) {
            case FITX:
                fitx.setSelected(true);
                break;
            case FITE:
                fite.setSelected(true);
                break;
            case FITF:
                fitf.setSelected(true);
                break;
            case FIMTX:
                fimtx.setSelected(true);
                break;
            default:
        }

    }

    /**
     * 設定 Button 背景
     *
     * @param textView {@link View}
     */
    private void setDefFuturesButtonBackground(@NonNull View textView) {
        // Square, borderless button. The selected and pressed states share the same top-to-bottom
        // two-color gradient, and the normal state uses a flat fill.
        float radius = 0;
        int strokeWidth = 0;
        int strokeColor = 0;
        int fillColor = -1;
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        normalDrawable.setStroke(strokeWidth, strokeColor, 0.0F, 0.0F);
        normalDrawable.setColor(fillColor);
        int pressedFillColor = Color.parseColor("#2F7DA3");
        int pressedStrokeColor = Color.parseColor("#15476A");
        GradientDrawable selectedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{pressedFillColor, pressedStrokeColor});
        selectedDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        selectedDrawable.setStroke(strokeWidth, 0, 0.0F, 0.0F);
        pressedFillColor = Color.parseColor("#2F7DA3");
        pressedStrokeColor = Color.parseColor("#15476A");
        GradientDrawable pressDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{pressedFillColor, pressedStrokeColor});
        pressDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        pressDrawable.setStroke(strokeWidth, 0, 0.0F, 0.0F);
        // The selected state is listed first, so a selected button keeps its selected look even
        // while pressed.
        StateListDrawable drawable = this.createStateDrawable(normalDrawable, selectedDrawable, pressDrawable);
        ViewCompat.setBackground(textView, drawable);
    }

    private void setDefFuturesButtonTextColor(@NonNull TextView textView) {
        int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), 17170443, null);
        int strokeColor = -16777216;
        // The arguments are passed as (strokeColor, fillColor), so the resource color is used when
        // selected or pressed and the numeric color is the normal text color.
        textView.setTextColor(this.createColorStateList(strokeColor, fillColor));
    }

    /**
     * 更換商品
     */
    public void changeSymbol(@NonNull String prodId, @Nullable String month) {
    }

    /**
     * 取得可用商品列表
     */
    public void queryProductList() {
    }

    /**
     * 更換商品
     */
    public void changeProduct(@NonNull String prodId) {
        // Picking a product from the search popup starts with no month, so the default month rule
        // applies again.
        this.changeSymbol(prodId, null);
    }

    private void setButtonBackground(@NonNull View button) {
        int color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_button_bg, null);
        // Uses one resource color for both stroke and fill, so the border blends into the fill.
        this.setButtonBackground(button, color);
    }

    private void setButtonBackground(@NonNull View button, int color) {
        this.setButtonBackground(button, color, color);
    }

    private void setButtonBackground(@NonNull View button, int strokeColor, int fillColor) {
        // Shared shape for the option rows: 8dp rounded corners and a 1dp stroke.
        float radius = CommonUtils.dpToPx(8.0F);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setStroke((int) CommonUtils.dpToPx(1.0F), strokeColor, 0.0F, 0.0F);
        drawable.setColor(fillColor);
        ViewCompat.setBackground(button, drawable);
    }

    private void clearSetting() {
        // Resets the touch price to the current deal price; an empty deal value is ignored by
        // setTouchPrice and the old label stays.
        if (this.m_Symbol != null) {
            this.setTouchPrice(this.m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE), false);
        }

        this.setOrderDayTrading(DayTradingFlag.NOT_DAY_TRADING);
        this.setQuantity(String.valueOf(1), false);
        this.selectBuySell(OrderSide.BUY);
        // The condition is reset to none, so the next order has to have one chosen again. Each
        // binding is bound again so its view shows the reset value.
        this.m_TouchCondSpinner.setValue(null);
        TextBinder.bind(this.m_TouchCond, this.m_TvTouchCond, this.m_TouchCondSpinner);
        this.m_OrderTypeSpinner.setValue(OrderType.MARKET_PROTECTION);
        TextBinder.bind(this.m_OrderType, this.m_TvOrderType, this.m_OrderTypeSpinner);
        this.m_OrderStrategySpinner.setValue(OrderStrategy.AUTOMATIC);
        TextBinder.bind(this.m_OrderStrategy, this.m_TvOrderStrategy, this.m_OrderStrategySpinner);
    }

    private void clearQuote() {
        // Placeholder dashes in white on a clear background replace stale prices while the
        // connection is down.
        this.m_TvBuyPrice.setText("-");
        this.m_TvBuyPrice.setTextColor(Color.WHITE);
        this.m_TvBuyPrice.setBackgroundColor(Color.TRANSPARENT);
        this.m_TvSellPrice.setText("-");
        this.m_TvSellPrice.setTextColor(Color.WHITE);
        this.m_TvSellPrice.setBackgroundColor(Color.TRANSPARENT);
        this.m_TvDealPrice.setText("-");
        this.m_TvDealPrice.setTextColor(Color.WHITE);
        this.m_TvDealPrice.setBackgroundColor(Color.TRANSPARENT);
    }

    private void newTouchPrice() {
        SymbolQuote quote = this.m_Symbol;
        // Nothing happens before a symbol exists, so no order can be built without a quote.
        if (quote != null) {
            OrderForm orderForm = new OrderForm();
            orderForm.setDayTrading(this.m_OrderDayTrading);
            // Every order from this screen is IOC; the trigger price is the committed label text,
            // not the raw EditText.
            orderForm.setTimeInForce(TimeInForce.IOC);
            orderForm.setSide(this.m_BSSide);
            orderForm.setStrategy(this.m_OrderStrategySpinner.getValue());
            orderForm.setOrderType(this.m_OrderTypeSpinner.getValue());
            orderForm.setTouchCondition(this.m_TouchCondSpinner.getValue());
            orderForm.setSymbol(quote);
            orderForm.setTriggerPrice(this.m_TvTouchPrice.getText().toString());
            long quantity = 1L;

            // A quantity label that does not parse leaves the default of 1 in place.
            try {
                quantity = Long.parseLong(this.m_TvOrderQuantity.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            orderForm.setOrderQuantity(quantity);
            MasterApplication app = (MasterApplication) BaseApplication.getInstance();
            orderForm.setAccount(app.getDataStore().getFirstFuturesAccount());
            // A confirmation dialog still open from an earlier tap is closed, so it never shows a
            // stale order.
            if (this.m_PopupFuturesTouchPrice != null && this.m_PopupFuturesTouchPrice.isDialogShowing()) {
                this.m_PopupFuturesTouchPrice.dismissDialog();
            }

            // A missing condition is checked first and reported on the root view. A trigger price
            // of 0 or less is reported on the price label. Only a form that passes both reaches
            // the confirmation popup.
            if (orderForm.getTouchCondition() == null) {
                View view = this.getView();
                if (view != null) {
                    Snackbar.make(view, R.string.touch_price_err_touch_cond_empty, Snackbar.LENGTH_SHORT).show();
                }

            } else {
                if (orderForm.getTriggerPriceValue() <= 0.0) {
                    Snackbar.make(this.m_TvTouchPrice, R.string.touch_price_err_touch_price, Snackbar.LENGTH_SHORT).show();
                } else {
                    this.m_PopupFuturesTouchPrice = new TouchPricePopup2<>(BaseApplication.getInstance().getCurrentActivity(), orderForm);
                    this.m_PopupFuturesTouchPrice.setCallback(value -> {
                        // Keyboard detection is paused while the popup is open and turned back on
                        // when the callback reports false.
                        if (!value) {
                            BaseApplication.getInstance().getActivityManager().setKeyboardDetection(true);
                        }

                    });
                    this.m_PopupFuturesTouchPrice.show();
                    BaseApplication.getInstance().getActivityManager().setKeyboardDetection(false);
                }

            }
        }
    }

    private void selectBuySell(@NonNull OrderSide orderSide) {
        switch (orderSide) {
            case BUY:
                this.m_TvBuy.setSelected(true);
                this.m_TvSell.setSelected(false);
                break;
            case SELL:
                this.m_TvBuy.setSelected(false);
                this.m_TvSell.setSelected(true);
                break;
            default:
        }

        // The stored side is updated even for an unexpected value, but only BUY and SELL change
        // which button looks selected.
        this.m_BSSide = orderSide;
    }

    private void setTouchPrice(@NonNull String touchPrice, boolean showSnackbar) {
        // Empty input is ignored. Text that is not numeric, is 0 or less, or is rejected by
        // m_Symbol.checkSymbol counts as ERROR; any exception thrown during the check also leaves
        // it at ERROR.
        if (!TextUtils.isEmpty(touchPrice)) {
            SymbolQuote.CheckResult result = SymbolQuote.CheckResult.ERROR;

            try {
                double parseValue = Double.parseDouble(touchPrice);
                if (0.0 < parseValue) {
                    result = this.m_Symbol.checkSymbol(touchPrice);
                }
            } catch (Exception ignored) {
            }

            if (result != SymbolQuote.CheckResult.ERROR) {
                // An accepted price is shown in plain form with trailing zeros removed, for
                // example "17250.00" becomes "17250" and "1E+2" becomes "100".
                BigDecimal b = new BigDecimal(touchPrice);
                this.m_TvTouchPrice.setText(b.stripTrailingZeros().toPlainString());
            } else {
                if (showSnackbar) {
                    Snackbar.make(this.m_TvTouchPrice, R.string.touch_price_err_touch_price, Snackbar.LENGTH_SHORT).show();
                }

                // A rejected price is replaced by the deal price, or the reference close when
                // there is no deal. If neither is numeric, the old label stays.
                String tmp = null;
                if (!Double.isNaN(this.m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                    tmp = this.m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                    BigDecimal b = new BigDecimal(tmp);
                    this.m_TvTouchPrice.setText(b.stripTrailingZeros().toPlainString());
                } else if (!Double.isNaN(this.m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    tmp = this.m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                    BigDecimal b = new BigDecimal(tmp);
                    this.m_TvTouchPrice.setText(b.stripTrailingZeros().toPlainString());
                }
            }
        }

    }

    private void setBuySellButtonTextColor(@NonNull TextView textView) {
        int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_buy_sell_button_text, null);
        int strokeColor = -1;
        // Normal text uses the resource color, and the numeric color is used when the button is
        // selected or pressed.
        textView.setTextColor(this.createColorStateList(fillColor, strokeColor));
    }

    private ColorStateList createColorStateList(int fillColor, int strokeColor) {
        // The first matching state wins: selected, then pressed, then the empty state as the
        // fallback. Selected and pressed share the second argument.
        int[][] states = new int[][]{{android.R.attr.state_selected}, {android.R.attr.state_pressed}, {}};
        int[] colors = new int[]{strokeColor, strokeColor, fillColor};
        return new ColorStateList(states, colors);
    }

    private void setBuySellButtonBackground(@NonNull OrderSide orderSide, View view) {
        int pressedFillColor;
        int pressedStrokeColor;
        int selectedFillColor;
        int selectedStrokeColor;
        // Buy and sell differ only in their pressed color resource, which is also used for the
        // stroke and for the selected state.
        if (orderSide == OrderSide.BUY) {
            selectedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
            pressedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
            selectedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
            pressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
        } else {
            selectedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
            pressedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
            selectedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
            pressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
        }

        // Corners use 8dp cast to whole pixels, and the stroke is 1px wide, not 1dp.
        int radius = (int) CommonUtils.dpToPx(8.0F);
        int strokeWidth = 1;
        int fillColor = -1;
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setCornerRadii(new float[]{(float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius});
        normalDrawable.setStroke(strokeWidth, -1, 0.0F, 0.0F);
        normalDrawable.setColor(fillColor);
        GradientDrawable selectedDrawable = new GradientDrawable();
        selectedDrawable.setCornerRadii(new float[]{(float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius});
        selectedDrawable.setStroke(strokeWidth, selectedStrokeColor, 0.0F, 0.0F);
        selectedDrawable.setColor(selectedFillColor);
        GradientDrawable pressDrawable = new GradientDrawable();
        pressDrawable.setCornerRadii(new float[]{(float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius});
        pressDrawable.setStroke(strokeWidth, pressedStrokeColor, 0.0F, 0.0F);
        pressDrawable.setColor(pressedFillColor);
        StateListDrawable drawable = this.createStateDrawable(normalDrawable, selectedDrawable, pressDrawable);
        ViewCompat.setBackground(view, drawable);
    }

    private StateListDrawable createStateDrawable(@NonNull Drawable normalDrawable, @NonNull Drawable selectedDrawable, @NonNull Drawable presseDrawable) {
        StateListDrawable stateDrawable = new StateListDrawable();
        // Selected is added before pressed, so a selected view keeps its selected drawable while
        // pressed. The empty-state entry goes last because it matches everything.
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, presseDrawable);
        stateDrawable.addState(new int[0], normalDrawable);
        return stateDrawable;
    }

    private void setActoinButtonBackground(@NonNull View view) {
        int radius = (int) CommonUtils.dpToPx(8.0F);
        int unpressedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white1, null);
        int unpressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray1, null);
        // The normal gradient runs white1 to gray1 from top to bottom, and the selected and
        // pressed gradients reverse it. These drawables have no stroke.
        GradientDrawable normalDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{unpressedFillColor, unpressedStrokeColor});
        normalDrawable.setCornerRadii(new float[]{(float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius});
        int pressedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray1, null);
        int pressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white1, null);
        GradientDrawable selectedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{pressedFillColor, pressedStrokeColor});
        selectedDrawable.setCornerRadii(new float[]{(float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius});
        pressedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray1, null);
        pressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white1, null);
        GradientDrawable pressDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{pressedFillColor, pressedStrokeColor});
        pressDrawable.setCornerRadii(new float[]{(float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius});
        StateListDrawable stateDrawable = this.createStateDrawable(normalDrawable, selectedDrawable, pressDrawable);
        ViewCompat.setBackground(view, stateDrawable);
    }

    private void setGetPriceBackground(@NonNull View view) {
        float radius = CommonUtils.dpToPx(8.0F);
        int strokeWidth = (int) CommonUtils.dpToPx(0.5F);
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        normalDrawable.setStroke(strokeWidth, strokeColor, 0.0F, 0.0F);
        normalDrawable.setColor(fillColor);
        int pressedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_bg, null);
        GradientDrawable selectedDrawable = new GradientDrawable();
        selectedDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        int pressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_stroke, null);
        selectedDrawable.setStroke(strokeWidth, pressedStrokeColor, 0.0F, 0.0F);
        selectedDrawable.setColor(pressedFillColor);
        // Uses the two-state overload, so the look follows the enabled flag and not the pressed
        // state.
        StateListDrawable stateDrawable = this.createStateDrawable(normalDrawable, selectedDrawable);
        ViewCompat.setBackground(view, stateDrawable);
    }

    private StateListDrawable createStateDrawable(@NonNull Drawable enabledDrawable, @NonNull Drawable disabledDrawable) {
        StateListDrawable stateDrawable = new StateListDrawable();
        // An enabled view gets the first drawable; any other view matches the empty state and gets
        // the disabled one.
        stateDrawable.addState(new int[]{android.R.attr.state_enabled}, enabledDrawable);
        stateDrawable.addState(new int[0], disabledDrawable);
        return stateDrawable;
    }

    /**
     * The EditText gets a background that follows its enabled state. switchView, the frame around
     * the price, gets one solid rounded shape.
     */
    private void setPriceBackground(@NonNull View view, @NonNull View switchView) {
        int pressedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_bg, null);
        int pressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int disabledStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_stroke, null);
        int radius = (int) CommonUtils.dpToPx(8.0F);
        int strokeWidth = (int) CommonUtils.dpToPx(0.5F);
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setCornerRadii(new float[]{(float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius});
        normalDrawable.setStroke(strokeWidth, pressedStrokeColor, 0.0F, 0.0F);
        // A fill of 0 leaves the enabled EditText see-through, so the frame behind it shows.
        normalDrawable.setColor(0);
        GradientDrawable selectedDrawable = new GradientDrawable();
        selectedDrawable.setCornerRadii(new float[]{(float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius});
        selectedDrawable.setStroke(strokeWidth, disabledStrokeColor, 0.0F, 0.0F);
        selectedDrawable.setColor(pressedFillColor);
        StateListDrawable drawable = this.createStateDrawable(normalDrawable, selectedDrawable);
        ViewCompat.setBackground(view, drawable);
        pressedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        pressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        GradientDrawable showDrawable = new GradientDrawable();
        showDrawable.setCornerRadii(new float[]{(float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius});
        showDrawable.setStroke(strokeWidth, pressedStrokeColor, 0.0F, 0.0F);
        showDrawable.setColor(pressedFillColor);
        ViewCompat.setBackground(switchView, showDrawable);
    }

    private void setQuantityBackground(@NonNull View view) {
        int radius = 0;
        // Square edge with a 1dp stroke for the quantity field.
        int strokeWidth = (int) CommonUtils.dpToPx(1.0F);
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_quantity_stroke, null);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{(float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius});
        drawable.setStroke(strokeWidth, strokeColor, 0.0F, 0.0F);
        drawable.setColor(0);
        ViewCompat.setBackground(view, drawable);
    }

    /**
     * Empty input is ignored. A value from 1 up to the market limit is shown as is. Above the
     * limit it is clamped to the limit, and 0, negatives or non-numbers become "1", each with an
     * optional snackbar. For example "-3" becomes "1" and "abc" becomes "1".
     */
    private void setQuantity(String value, boolean showSnackbar) {
        if (!TextUtils.isEmpty(value)) {
            try {
                long quantity = Long.parseLong(value);
                long quantityLimit = SymbolCache.MarketType.Futures.getLimit();
                if (0L < quantity && quantity <= quantityLimit) {
                    this.m_TvOrderQuantity.setText(String.valueOf(quantity));
                } else if (quantity > quantityLimit) {
                    this.m_TvOrderQuantity.setText(String.valueOf(quantityLimit));
                    if (showSnackbar) {
                        Snackbar.make(this.m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    this.m_TvOrderQuantity.setText(String.valueOf(1));
                    if (showSnackbar) {
                        Snackbar.make(this.m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                }
            } catch (NumberFormatException e) {
                this.m_TvOrderQuantity.setText(String.valueOf(1));
                if (showSnackbar) {
                    Snackbar.make(this.m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
                }
            }

        }
    }

    private void setOrderDayTrading(@NonNull DayTradingFlag dayTrading) {
        // Label and field change together, so what the user sees matches what newTouchPrice puts
        // on the form.
        this.m_TvOrderDayTrading.setText(dayTrading.getDisplayName());
        this.m_OrderDayTrading = dayTrading;
    }

    private void resume() {
        MasterApplication app = (MasterApplication) BaseApplication.getInstance();
        // Registers on the same four buses that pause unregisters from, so the subscriptions stay
        // balanced across pause and resume.
        app.getEventHandler().getEventBus().register(this);
        app.getEventTracker().getQuoteManager().getEventBus().register(this);
        app.getDataStore().getEventBus().register(this);
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().register(this);
        String validProdId = this.m_ValidProdId;
        ArrayList<String> validMonthList = this.m_ValidMonthList;
        // After a pause the quote subscription is gone, so symbol info is requested again; its
        // event then subscribes m_Symbol's quotes again.
        if (validMonthList != null && !TextUtils.isEmpty(validProdId)) {
            TradeDispatcher tradeDispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
            tradeDispatcher.getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, validProdId);
        }

        final boolean networkStatus = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
        final boolean sessionStatus = app.getSyncManager().isConnected();
        this.updateConnectionUI(networkStatus, sessionStatus);
    }

    private void pause() {
        MasterApplication app = (MasterApplication) BaseApplication.getInstance();
        app.getEventHandler().getEventBus().unregister(this);
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().unregister(this);
        app.getDataStore().getEventBus().unregister(this);
        app.getEventTracker().getQuoteManager().getEventBus().unregister(this);
        // All quote subscriptions are dropped while hidden and set up again through the
        // symbol-info request in resume.
        app.getEventTracker().getQuoteManager().unsubscribeQuotes();
        // resume restarts the countdown through updateConnectionUI while still disconnected.
        this.cancelTimer();
    }

    private void initTimer() {
        // Cancels first so at most one countdown runs. A new countdown starts only when the
        // session or the network is down, which ends the retry loop once both are up.
        this.cancelTimer();
        MasterApplication app = (MasterApplication) BaseApplication.getInstance();
        boolean connectionStatus = app.getSyncManager().isConnected();
        boolean networkStatus = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
        if (!connectionStatus || !networkStatus) {
            this.m_CountDownTimer = new ConnectionRetryTimer(this.m_TvConnection).start();
        }

    }

    private void cancelTimer() {
        if (this.m_CountDownTimer != null) {
            this.m_CountDownTimer.cancel();
            this.m_CountDownTimer = null;
        }

    }

    private void updateConnectionUI(boolean networkStatus, boolean sessionStatus) {
        // Live mode needs the network, the session and a resumed fragment. Otherwise the
        // disconnected branch runs, so a paused fragment is treated as disconnected.
        if (networkStatus && sessionStatus && this.isResumed()) {
            this.m_TitleBarBg.post(() -> {
                this.m_TitleBarBg.setEnabled(true);
                this.m_TvTitle.setVisibility(View.VISIBLE);
                this.m_TvConnection.setVisibility(View.GONE);
                this.hideConnectionLoading();
            });
        } else if (this.m_TitleBarBg != null) {
            // The disconnected work is posted onto the view. It shows the overlay, swaps the title
            // for the connection text, blanks quotes, resets all order settings and starts the
            // retry countdown.
            this.m_TitleBarBg.post(() -> {
                this.showConnectionLoading();
                this.m_TitleBarBg.setEnabled(false);
                this.m_TvTitle.setVisibility(View.GONE);
                this.m_TvConnection.setVisibility(View.VISIBLE);
                this.clearQuote();
                this.clearSetting();
                this.initTimer();
            });
        }

    }

    private void hideMask() {
        // The mask stays while either overlay is still visible, so hiding one overlay cannot
        // uncover the other's loading state.
        if (this.m_RlConnectionProgress.getVisibility() != View.VISIBLE && this.m_RlInitProgress.getVisibility() != View.VISIBLE) {
            this.m_Mask.setVisibility(View.GONE);
        }

    }

    private void hideProgressBar() {
        if (this.m_RlConnectionProgress.getVisibility() != View.VISIBLE && this.m_RlInitProgress.getVisibility() != View.VISIBLE) {
            this.m_ProgressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Inner class, so onFinish can call the fragment's initTimer; that check-and-restart repeats
     * every four seconds while disconnected.
     */
    class ConnectionRetryTimer extends CountDownTimer {
        TextView statusView;

        public ConnectionRetryTimer(TextView statusView) {
            // Runs for 4000ms with a tick every 500ms, giving about eight ticks per cycle.
            super(4000L, 500L);
            this.statusView = statusView;
        }

        @Override
        public void onFinish() {
            initTimer();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The text steps as time runs down. Below 4000ms remaining it shows the base retry
            // text, then step 1 below 3000ms, step 2 below 2000ms and step 3 below 1000ms. For
            // example 2500ms left shows step 1.
            if (millisUntilFinished < 1000L) {
                this.statusView.post(() -> this.statusView.setText(R.string.retrying_connect_to_server3));
            } else if (millisUntilFinished < 2000L) {
                this.statusView.post(() -> this.statusView.setText(R.string.retrying_connect_to_server2));
            } else if (millisUntilFinished < 3000L) {
                this.statusView.post(() -> this.statusView.setText(R.string.retrying_connect_to_server1));
            } else if (millisUntilFinished < 4000L) {
                this.statusView.post(() -> this.statusView.setText(R.string.retrying_connect_to_server));
            }

        }
    }
}
