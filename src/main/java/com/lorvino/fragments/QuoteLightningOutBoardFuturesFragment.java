/*
 * Shows a price-ladder trading screen for one out-board futures symbol, where each row is a price,
 * and keeps order-book volumes and working-order counts current from event-bus callbacks. resume
 * registers this fragment on several event buses and pause unregisters it. The product-list event
 * then picks the exchange and product and requests symbol info. The symbol-info event picks a
 * month, resolves m_Symbol and subscribes to a ten-level order book. The first quote update builds
 * m_PriceSortTable and the adapter through initData, and later updates only refresh the affected
 * rows. Taps on rows place or cancel orders, but only after the lock icon is selected, and every
 * mode switch or account change clears that lock again. Most event handlers run on background
 * threads and post their view changes to the main thread.
 */
package com.lorvino.fragments;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.MasterApplication;
import app.widget.badge.BadgeView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.HistoryKey;
import com.lorvino.common.network.NetworkStatus;
import com.lorvino.common.network.NetworkUtil;
import com.lorvino.heartbeat.HeartBeatManager;
import com.lorvino.login.LoginManager;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.order.OrderQuantityConfig;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.RestockingOrderStore;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.core.order.OrderRecord;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.QuoteManager;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.event.ajax.Event_GetLightningProduct;
import com.lorvino.event.js.Event_BadgeUpdate;
import com.lorvino.event.mqtt.Event_AccountReportUpdate;
import com.lorvino.event.mqtt.Event_DestroySymbolInfo;
import com.lorvino.event.mqtt.Event_InventoryUpdate;
import com.lorvino.event.mqtt.Event_QuoteUpdate;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.event.mqtt.Event_SymbolWorkOrderUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity;
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.pkt.js.BadgeUpdate;
import com.lorvino.pkt.js.OutBoardFuturesHistory;
import com.lorvino.pkt.mqtt.response.InventoryData;
import com.lorvino.pkt.mqtt.response.OutBoardGetLightningProductData;
import com.lorvino.popup.OpenInterestPopup;
import com.lorvino.popup.LightningOrderSettingPopup;
import com.lorvino.popup.LightningStopSettingDialog;
import com.lorvino.popup.FuturesOrderConfirmDialog;
import com.lorvino.popup.TextBinder;
import com.lorvino.popup.TipPopup;
import com.lorvino.util.FileManager;
import com.lorvino.util.LockedSortedMap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements ItemClickListener so that QuoteLightningRowAdapter can send taps on a row's buy, sell
 * or working-quantity cells back to onItemClick, together with the row's index into
 * m_PriceSortTable.
 */
public class QuoteLightningOutBoardFuturesFragment extends BaseFragment implements ItemClickListener {
    /**
     * Default stop-tick count. NORMAL and NORMAL_FIX modes reset the tick field to it, and
     * STOP_PRICE mode falls back to it when no tick was cached in the arguments.
     */
    private final String m_DefTick = "1";
    /**
     * These keys index the fragment's own arguments Bundle. onDestroyView writes them and
     * onCreateView reads them back, so tick, quantity, app-bar state, mode and day-trading flag
     * survive a view rebuild while the fragment instance lives.
     */
    private final String QUANTITY_CACHE_KEY = "Lightning_Quantity_Cache_Key";
    private final String TICK_CACHE_KEY = "Lightning_TICK_Cache_Key";
    private final String APP_BAR_LAYOUT_EXPANDED_CACHE_KEY = "Lightning_App_Bar_Layout_Expanded_Cache_Key";
    private final String LIGHTNING_MODE_CACHE_KEY = "Lightning_Mode_Cache_Key";
    private final String ORDER_DAY_TRADING_CACHE_KEY = "Order_Day_Trading_Cache_Key";
    private View m_TitleBarBg;
    private TextView m_TvTitle;
    private TextView m_TvConnection;
    /**
     * Holds the RetryTimer that runs only while the heartbeat or the network is down. cancelTimer
     * stops it and sets it to null, so at most one timer runs at a time.
     */
    private CountDownTimer m_CountDownTimer;
    private ProgressBar m_ProgressBar;
    /**
     * A full-screen overlay whose touch listener consumes every event. It is visible while popup
     * loading or connection loading is shown, and hideMask removes it only when neither of those
     * layers is visible.
     */
    private RelativeLayout m_RlMask;
    private RelativeLayout m_RlProgress;
    private RelativeLayout m_RlPopupProgress;
    private RelativeLayout m_RlConnectionProgress;
    private View m_RlSymbolMonth;
    private TextView m_TvSymbolMonth;
    /**
     * The binding behind the month selector. It is bound only after onSymbolInfoUpdate has filled
     * m_MonthList, because its items come from that list.
     */
    private TextBinder.Binding<String> m_MonthSpinner;
    private View m_RlAccount;
    private TextView m_TvAccount;
    private TextBinder.Binding<String> m_AccountSpinner;
    private View m_RlExchange;
    private TextView m_TvExchange;
    private View m_RlOrderType;
    private TextView m_TvOrderType;
    private TextBinder.Binding<OrderForm.OrderType> m_OrderTypeSpinner;
    private TextBinder.Binding<Pair<String, String>> m_ExchangeSpinner;
    private View m_RlProd;
    private TextView m_TvProd;
    private TextBinder.Binding<Pair<String, String>> m_ProdSpinner;
    /**
     * The symbol currently traded on the ladder. It stays null until onSymbolInfoUpdate resolves a
     * month, so click handlers copy it into a local and check for null before using it.
     */
    private SymbolQuote m_Symbol;
    /**
     * Quote fields whose change makes onQuoteUpdate redraw the ladder: all price, volume and
     * percent fields plus DEAL_PRICE and REF_CLOSE. Updates that touch none of these skip the
     * redraw.
     */
    private ArrayList<SymbolQuote.QuoteField> m_UpdateSymbolFields;
    private AppBarLayout m_AppBarLayout;
    /**
     * Visible height of the app bar in pixels, computed as the total scroll range minus the
     * absolute offset. The position button subtracts it so that it centres the ladder within the
     * part of the list that can actually be seen.
     */
    private int m_AppBarLayoutVerticalOffset;
    private TextView m_TvBuyWorkOrderQuantity;
    private TextView m_TvSellWorkOrderQuantity;
    private TextView m_TvOrderQuantity;
    private TextView m_TvStopTick;
    private TextView m_TvStopPrice;
    private TextView m_TvNormal;
    private TextView m_TvOrderDayTrading;
    private EditText m_EdOrderQuantity;
    private EditText m_EdStopTick;
    private RecyclerView m_RecyclerView;
    private BadgeView m_BadgeView;
    private ImageView m_ImgTickLess;
    private View m_ClLightningMode;
    private ImageView m_ImgTickAdd;
    private RelativeLayout m_RlStopTick;
    private ImageView m_ImgLock;
    /**
     * Maps each ladder price string to its row, in sorted order. A key's index is the adapter
     * position, so price strings must be normalized the same way before they are looked up. It
     * stays null until initData succeeds and is later replaced as a whole, never edited row by
     * row.
     */
    private LockedSortedMap<String, OrderBookRow> m_PriceSortTable;
    /**
     * The current mode. It is null until onCreateView calls setLightningMode, and that null is
     * what makes the first call take effect, since setLightningMode does nothing when the mode is
     * unchanged.
     */
    private QuoteLightningOutBoardFuturesFragment.LightningMode m_LightningMode;
    private OrderForm.DayTradingFlag m_OrderDayTrading = OrderForm.DayTradingFlag.NOT_DAY_TRADING;
    private FuturesOrderConfirmDialog m_PopupOrderConfirm;
    /**
     * Rows that received a side and volume on the last order-book pass, keyed by ladder index.
     * updateAllPriceQuote clears these first, so a price level that left the book does not keep a
     * stale volume.
     */
    private HashMap<Integer, QuoteLightningOutBoardFuturesFragment.OrderBookRow> m_TempOrderBook = new HashMap<>();
    private Gson m_Gson;
    /**
     * Contract month of the current symbol. It comes from the arguments, and onSymbolInfoUpdate
     * replaces it when it is empty or missing from the product's month list.
     */
    private String m_Month;
    private ArrayList<String> m_MonthList;
    private String m_ProdId;
    /**
     * Ladder half-width factor from the product list. initData clamps it to at most 0.5, and uses
     * 0.3 when it is empty, zero or below, or cannot be parsed.
     */
    private String m_Range;
    private String m_Exchange;
    private String m_ExchangeName;
    private String m_ProdName;
    /**
     * Starts true, so a fragment that is not inside a pager resumes and pauses with onResume and
     * onPause. setUserVisibleHint keeps it in step with page visibility, and onResume/onPause only
     * act while it is true.
     */
    private boolean m_bInViewPager = true;
    /**
     * Set when the symbol's denominator is above 1. initData then rounds ladder bounds to whole
     * numbers instead of six decimals, and the flag is also handed to the row adapter.
     */
    private boolean m_IsFractionSymbol = false;
    private View m_Position;
    /**
     * Mirrors the keyboard listener registered in onViewCreated. The touch catcher reads it to
     * decide whether a touch-down should only close the keyboard.
     */
    private boolean m_KeyboardUp = false;
    private OpenInterestPopup m_PopupInventory;
    /**
     * Quantity defaults and the closeConfirm flag. It is loaded from persistence in onCreateView,
     * replaced by the two setting popups, and saved back as JSON through m_Gson.
     */
    private OrderQuantityConfig m_LightningSetting;
    /**
     * Exchange list and product list for the selectors. onLightningProductUpdate builds them
     * afresh and swaps them in whole.
     */
    private ArrayList<Pair<String, String>> m_ExchangeList = new ArrayList<>();
    private ArrayList<Pair<String, String>> m_ProdList = new ArrayList<>();
    /**
     * Maps each exchange code to the first product listed for it, so that choosing an exchange can
     * switch straight to a concrete product.
     */
    private HashMap<String, String> m_ExchangeMap = new HashMap<>();

    /**
     * Back press closes an open order confirmation dialog and reports the event as consumed.
     * Otherwise it returns false and the host handles navigation.
     */
    @Override
    public boolean onBackPress() {
        if (m_PopupOrderConfirm != null && m_PopupOrderConfirm.isShowing()) {
            m_PopupOrderConfirm.dismiss();
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        // Cleared before super.onAttach so the flag already reads false for anything the base
        // attach does.
        m_IsMainFragment = false;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only fields marked with @Expose take part in JSON conversion, so only those fields of
        // OrderQuantityConfig are persisted or restored through this instance.
        m_Gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        // The arguments must exist, because they also serve as the state cache. Product and month
        // may be missing: a null m_ProdId lets onLightningProductUpdate default to the first
        // product it receives.
        Bundle args = getArguments();
        Objects.requireNonNull(args);
        m_ProdId = args.getString("LightningOutBoardFuturesKeySymbolProd");
        m_Month = args.getString("LightningOutBoardFuturesKeySymbolMonth");

        // The fields gathered here are intersected with each quote update's changed fields in
        // onQuoteUpdate.
        m_UpdateSymbolFields = new ArrayList<>();
        m_UpdateSymbolFields.addAll(SymbolQuote.QuoteField.getPriceFields());
        m_UpdateSymbolFields.addAll(SymbolQuote.QuoteField.getVolumeFields());
        m_UpdateSymbolFields.addAll(SymbolQuote.QuoteField.getPercentFields());
        m_UpdateSymbolFields.add(SymbolQuote.QuoteField.DEAL_PRICE);
        m_UpdateSymbolFields.add(SymbolQuote.QuoteField.REF_CLOSE);

        // Month selector binding. Its items are m_MonthList and its value is m_Month, and picking
        // a month switches the symbol through changeSymbol. apply removes the click listener and
        // blanks the label.
        m_MonthSpinner = new TextBinder.Binding<String>() {
            @Override
            protected List<String> getItems() {
                return m_MonthList;
            }

            @Override
            protected CharSequence formatItem(String item) {
                String month = formatMonth(item);
                return month;
            }

            protected String formatMonth(String item) {
                return item;
            }

            @Override
            public String getValue() {
                return m_Month;
            }

            @Override
            public void setValue(String value) {
                // Only a real change reaches changeSymbol. For example, with m_Month "M1", picking
                // "M1" or an empty value does nothing, while picking "M2" calls
                // changeSymbol(m_ProdId, "M2").
                if (!TextUtils.isEmpty(value) && !value.equals(m_Month)) {
                    changeSymbol(m_ProdId, value);
                }
            }

            @Override
            protected void apply(View item, TextView label) {
                item.setOnClickListener(null);
                label.setText(null);
            }
        };

        // Account selector binding. It reads the account list, labels and current value from
        // TradingReportManager each time, so the selector always reflects that manager's state
        // rather than a cached copy.
        m_AccountSpinner = new TextBinder.Binding<String>() {
            @Override
            protected List<String> getItems() {
                return BaseApplication.getInstance().getModule(TradingReportManager.class).getOutBoardFuturesAccounts();
            }

            @Override
            protected String formatItem(String displayName) {
                return BaseApplication.getInstance().getModule(TradingReportManager.class).toOutBoardCustId(displayName);
            }

            @Override
            public String getValue() {
                return BaseApplication.getInstance().getModule(TradingReportManager.class).getFirstOutBoardAccount();
            }

            @Override
            public void setValue(String value) {
                BaseApplication.getInstance().getModule(TradingReportManager.class).setOutBoardFuturesAccount(value);
                // The ladder's working-order cells depend on the account, so every row is redrawn.
                // The redraw is posted because it must run on the main thread.
                RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();
                if (adapter != null) {
                    m_RecyclerView.post(adapter::notifyDataSetChanged);
                }
                updateBuyWorkOrderQuantity();
                updateSellWorkOrderQuantity();
                updateBuyWorkStopPriceQuantity();
                updateSellWorkStopPriceQuantity();
                // Switching account clears the lock, so the user has to unlock again before an
                // order can go to the new account.
                m_ImgLock.setSelected(false);
            }

            @Override
            protected void apply(View item, TextView label) {

            }
        };

        // Exchange selector binding over pairs of (code, display name). Choosing a different
        // exchange switches to that exchange's first product from m_ExchangeMap, with an empty
        // month so that a month is chosen again.
        m_ExchangeSpinner = new TextBinder.Binding<Pair<String, String>>() {

            @Override
            protected List<Pair<String, String>> getItems() {
                return m_ExchangeList;
            }

            @Override
            protected String formatItem(Pair<String, String> item) {
                if (item == null) {
                    return "";
                }
                return item.second;
            }

            @Override
            public Pair<String, String> getValue() {
                if (m_Exchange != null) {
                    return Pair.create(m_Exchange, m_ExchangeName);
                }
                return null;
            }

            @Override
            public void setValue(Pair<String, String> value) {
                if (value != null && !value.first.equals(m_Exchange)) {
                    // Compares exchange codes, not names. For example, if m_ExchangeMap maps "X"
                    // to "P1" and the user picks ("X", name) while on "Y", the call becomes
                    // changeSymbol("P1", "").
                    changeSymbol(m_ExchangeMap.get(value.first), "");
                }
            }

            @Override
            protected void apply(View item, TextView label) {

            }
        };

        // Product selector binding over pairs of (product id, name). Picking a different id
        // switches to it with an empty month, so a month is chosen again.
        m_ProdSpinner = new TextBinder.Binding<Pair<String, String>>() {

            @Override
            protected List<Pair<String, String>> getItems() {
                return m_ProdList;
            }

            @Override
            protected String formatItem(Pair<String, String> item) {
                return item.second;
            }

            @Override
            public Pair<String, String> getValue() {
                if (m_ProdId != null) {
                    return Pair.create(m_ProdId, m_ProdName);
                }
                return null;
            }

            @Override
            public void setValue(Pair<String, String> value) {
                if (value != null && !value.first.equals(m_ProdId)) {
                    changeSymbol(value.first, "");
                }
            }

            @Override
            protected void apply(View item, TextView label) {

            }
        };

        // Order-type selector binding. The list offers only STOP_LIMIT and STOP_MARKET; LIMIT is
        // set only from code, by the NORMAL and NORMAL_FIX modes, and it locks the selector.
        m_OrderTypeSpinner = new TextBinder.Binding<OrderForm.OrderType>() {

            @Override
            protected List<OrderForm.OrderType> getItems() {
                return Arrays.asList(OrderForm.OrderType.STOP_LIMIT, OrderForm.OrderType.STOP_MARKET);
            }

            @Override
            protected String formatItem(OrderForm.OrderType item) {
                return item.getDisplayName();
            }

            @Override
            public void setValue(OrderForm.OrderType value) {
                // The base setValue runs first. newOrder later reads the type back through
                // getValue, which this binding does not override, before the branches below
                // restyle the controls.
                super.setValue(value);
                // LIMIT dims the order-type selector and the stop-tick stepper to 40% and disables
                // both, since a plain limit order takes no tick offset.
                if (value == OrderForm.OrderType.LIMIT) {
                    m_RlOrderType.setAlpha(0.4f);
                    m_ImgTickLess.setEnabled(false);
                    m_ImgTickLess.setAlpha(0.4f);
                    m_ImgTickAdd.setEnabled(false);
                    m_ImgTickAdd.setAlpha(0.4f);
                    m_RlStopTick.setAlpha(0.4f);
                    m_EdStopTick.setEnabled(false);
                    m_RlOrderType.setEnabled(false);
                    m_TvOrderType.setText(formatItem(value));
                } else if (value == OrderForm.OrderType.STOP_LIMIT) {
                    m_RlOrderType.setAlpha(1f);
                    m_ImgTickLess.setEnabled(true);
                    m_ImgTickLess.setAlpha(1f);
                    m_ImgTickAdd.setEnabled(true);
                    m_ImgTickAdd.setAlpha(1f);
                    m_RlStopTick.setAlpha(1f);
                    m_EdStopTick.setEnabled(true);
                    m_RlOrderType.setEnabled(true);
                    m_TvOrderType.setText(formatItem(value));
                } else if (value == OrderForm.OrderType.STOP_MARKET) {
                    m_RlOrderType.setAlpha(1f);
                    m_ImgTickLess.setEnabled(false);
                    m_ImgTickLess.setAlpha(0.4f);
                    m_ImgTickAdd.setEnabled(false);
                    m_ImgTickAdd.setAlpha(0.4f);
                    m_RlStopTick.setAlpha(0.4f);
                    m_EdStopTick.setEnabled(false);
                    m_RlOrderType.setEnabled(true);
                    m_TvOrderType.setText(formatItem(value));
                }
            }

            @Override
            protected void apply(View item, TextView label) {

            }
        };
    }

    /**
     * Builds the view tree and wires every control. It finally restores the mode, quantity, tick
     * and day-trading choice from the arguments cache, in that order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Starts from a default config and replaces it only when stored JSON is present and
        // parses. If reading or parsing throws, the default stays in place.
        FileManager fileManager = BaseApplication.getInstance().getFileManager();
        m_LightningSetting = new OrderQuantityConfig();
        try {
            String settingDataString = fileManager.readPersistenceData("LIGHTNING_OUT_BOARD_FUTURES_ORDER_SETTING_KEY");
            if (!TextUtils.isEmpty(settingDataString)) {
                m_LightningSetting = m_Gson.fromJson(settingDataString, OrderQuantityConfig.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        View rootView = inflater.inflate(R.layout.fragment_quote_lightning_out_board_futures, container, false);
        m_TitleBarBg = rootView.findViewById(R.id.title_bar);
        m_TvTitle = rootView.findViewById(R.id.title_bar_tv);
        m_TvConnection = rootView.findViewById(R.id.title_bar_connection_tv);
        m_ProgressBar = rootView.findViewById(R.id.quote_lightning_out_board_futures_progressBar);
        m_RlMask = rootView.findViewById(R.id.quote_lightning_out_board_futures_mask_rl);
        // Consuming every touch keeps taps from reaching the ladder while a loading overlay is up.
        m_RlMask.setOnTouchListener((v, event) -> true);
        m_RlProgress = rootView.findViewById(R.id.quote_lightning_out_board_futures_progressBar_rl);
        m_RlPopupProgress = rootView.findViewById(R.id.quote_lightning_out_board_futures_popup_progress_rl);
        m_RlConnectionProgress = rootView.findViewById(R.id.quote_lightning_out_board_futures_connection_progress_rl);
        // The loading layer stays visible until the first quote update has built the ladder;
        // onQuoteUpdate then calls hideLoading.
        showLoading();

        // While the keyboard is up, the first touch-down only hides it and is consumed, so that
        // tap does not also trigger whatever lies beneath.
        rootView.findViewById(R.id.quote_lightning_out_board_futures_check_keyboard).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (m_KeyboardUp) {
                    BaseApplication.getInstance().getActivityManager().hideKeyboard();
                    return true;
                }
            }
            return false;
        });

        m_AppBarLayout = rootView.findViewById(R.id.quote_lightning_out_board_futures_app_bar_layout);
        // Restores the expanded state saved in onDestroyView, and starts collapsed when nothing
        // was saved.
        m_AppBarLayout.setExpanded(getArguments().getBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false));
        // For example, with a total scroll range of 300 px and an offset of -120 px, the stored
        // visible height is 180 px.
        m_AppBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> m_AppBarLayoutVerticalOffset = appBarLayout.getTotalScrollRange() - Math.abs(verticalOffset));
        // Replaces the app bar behaviour with one whose drag callback always allows dragging, so
        // the bar can be dragged directly as well as by scrolling the list.
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) m_AppBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return true;
            }
        });
        p.setBehavior(behavior);

        CoordinatorLayout coordinatorLayout = rootView.findViewById(R.id.quote_lightning_out_board_futures_coordinator_layout);
        // The scroll flags are set in a posted task, after the first layout pass, and
        // setLayoutParams is called again so the change takes effect.
        coordinatorLayout.post(() -> {
            CollapsingToolbarLayout collapsingToolbarLayout = rootView.findViewById(R.id.quote_lightning_out_board_futures_collapsing_toolbar_layout);
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)
                    collapsingToolbarLayout.getLayoutParams();
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            collapsingToolbarLayout.setLayoutParams(params);
        });

        m_RlSymbolMonth = rootView.findViewById(R.id.quote_lightning_out_board_futures_symbol_month_rl);
        m_TvSymbolMonth = rootView.findViewById(R.id.quote_lightning_out_board_futures_symbol_month_tv);
        setSpinnerButtonBackground(m_RlSymbolMonth);

        m_RlAccount = rootView.findViewById(R.id.quote_lightning_out_board_futures_account_rl);
        m_TvAccount = rootView.findViewById(R.id.quote_lightning_out_board_futures_account_tv);
        setSpinnerButtonBackground(m_RlAccount);
        // The account selector can bind at once. Exchange and product bind only after the product
        // list arrives, and month only after symbol info arrives.
        TextBinder.bind(m_RlAccount, m_TvAccount, m_AccountSpinner);

        m_RlExchange = rootView.findViewById(R.id.quote_lightning_out_board_futures_exchange_rl);
        m_TvExchange = rootView.findViewById(R.id.quote_lightning_out_board_futures_exchange_tv);
        setSpinnerButtonBackground(m_RlExchange);

        m_RlOrderType = rootView.findViewById(R.id.quote_lightning_out_board_futures_order_type_rl);
        m_TvOrderType = rootView.findViewById(R.id.quote_lightning_out_board_futures_order_type_tv);
        setSpinnerButtonBackground(m_RlOrderType);

        m_RlProd = rootView.findViewById(R.id.quote_lightning_out_board_futures_symbol_prod_rl);
        m_TvProd = rootView.findViewById(R.id.quote_lightning_out_board_futures_symbol_prod_tv);
        setSpinnerButtonBackground(m_RlProd);

        View backBtn = rootView.findViewById(R.id.title_bar_back_mlimg);
        backBtn.setOnClickListener(v -> {
            BaseApplication.getInstance().getCurrentActivity().onBackPressed();
        });

        View reportBtn = rootView.findViewById(R.id.title_bar_bell_mlimg);
        reportBtn.setOnClickListener(v -> {
            Bundle reportBundle = new Bundle();
            BaseApplication.getInstance().getActivityManager().openView("DealReportSummary", reportBundle);
        });

        ViewCompat.setBackground(rootView, null);
        View btSetting = rootView.findViewById(R.id.title_bar_setting_mlimg);
        btSetting.setOnClickListener(v -> {
            if (m_LightningMode == QuoteLightningOutBoardFuturesFragment.LightningMode.NORMAL) {
                showPopupLightningOrderSetting(v);
            } else if (m_LightningMode == QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
                showPopupLightningStopSetting();
            }
        });

        // The badge sits on the report bell and stays hidden until onBadgeUpdate reports a
        // positive count.
        m_BadgeView = new BadgeView(container.getContext(), rootView.findViewById(R.id.title_bar_bell_mlimg));
        m_BadgeView.setIncludeFontPadding(false);
        m_BadgeView.setPadding((int) CommonUtils.dpToPx(1.0f), (int) CommonUtils.dpToPx(0.0f), (int) CommonUtils.dpToPx(1.0f), (int) CommonUtils.dpToPx(1.0f));
        m_BadgeView.setBadgePosition(1);
        m_BadgeView.setBadgeMargin((int) CommonUtils.dpToPx(27.0f), (int) CommonUtils.dpToPx(8.0f));
        m_BadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(14.5f));
        m_BadgeView.hide();

        // Item animations are turned off, because rows change on every quote update and animating
        // each change would flicker.
        m_RecyclerView = rootView.findViewById(R.id.quote_lightning_out_board_futures_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(container.getContext());
        m_RecyclerView.setLayoutManager(layoutManager);
        m_RecyclerView.setAnimation(null);
        m_RecyclerView.setItemAnimator(null);
        m_RecyclerView.setHasFixedSize(true);
        LockedSortedMap<String, OrderBookRow> sortTable = new LockedSortedMap<>();
        for (int i = 0; i < 20; i++) {
            sortTable.appendUnsorted(String.valueOf(i), new OrderBookRow());
        }

        m_Position = rootView.findViewById(R.id.quote_lightning_out_board_futures_position_img);
        // Scrolls the ladder so the last deal price, or the reference close when no deal exists,
        // sits in the middle of the visible area. The price text is normalized to match the table
        // keys: text containing an apostrophe or slash goes through parseSymbol, and decimals lose
        // trailing zeros, so "1234.50" becomes "1234.5".
        m_Position.setOnClickListener(v -> {
            SymbolQuote symbol = m_Symbol;
            if (symbol != null) {
                String dealPrice;
                double deal = symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN);
                if (!Double.isNaN(deal)) {
                    dealPrice = symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                    if (dealPrice.contains("'") || dealPrice.contains("/")) {
                        dealPrice = symbol.parseSymbol(dealPrice);
                    } else {
                        dealPrice = new BigDecimal(dealPrice).stripTrailingZeros().toPlainString();
                    }
                } else {
                    dealPrice = "";
                }
                if (TextUtils.isEmpty(dealPrice)) {
                    double refClose = symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN);
                    if (!Double.isNaN(refClose)) {
                        dealPrice = symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                        if (dealPrice.contains("'") || dealPrice.contains("/")) {
                            dealPrice = symbol.parseSymbol(dealPrice);
                        } else {
                            dealPrice = new BigDecimal(dealPrice).stripTrailingZeros().toPlainString();
                        }
                    }
                }
                if (!TextUtils.isEmpty(dealPrice)) {
                    LinearLayoutManager rcLayoutManager = (LinearLayoutManager) m_RecyclerView.getLayoutManager();
                    // A price outside the ladder, or one normalized differently from the keys,
                    // gives -1 and nothing scrolls.
                    int position = m_PriceSortTable.indexOf(dealPrice);
                    if (position != -1) {
                        // For example, with a 1000 px list and a 200 px visible app bar, the row
                        // lands 400 px from the top.
                        rcLayoutManager.scrollToPositionWithOffset(position, (this.m_RecyclerView.getHeight() - m_AppBarLayoutVerticalOffset) / 2);
                        int count = m_PriceSortTable.size();
                        // Collapses the app bar when the target is one of the last three rows of a
                        // table longer than three rows. For example, with 50 rows and position 48,
                        // 48 + 3 = 51 > 50, so it collapses to make room.
                        if (count > 3 && (position + 3) > count) {
                            m_AppBarLayout.setExpanded(false);
                        }
                    }
                }
            }
        });

        m_TvOrderQuantity = rootView.findViewById(R.id.quote_lightning_out_board_futures_order_quantity_tv);
        m_EdOrderQuantity = rootView.findViewById(R.id.quote_lightning_out_board_futures_order_quantity_ed);
        setQuantityBackground(m_EdOrderQuantity, rootView.findViewById(R.id.quote_lightning_out_board_futures_order_quantity_rl));
        // Focusing swaps the read-only label for the editor. Losing focus moves the typed text
        // through setQuantity with isEnterKey set, so invalid input shows a snackbar. The
        // visibility check lets each edit commit only once.
        m_EdOrderQuantity.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                m_TvOrderQuantity.setVisibility(View.INVISIBLE);
            } else if (m_TvOrderQuantity.getVisibility() != View.VISIBLE) {
                String str = m_EdOrderQuantity.getText().toString();
                m_EdOrderQuantity.setText("");
                setQuantity(str, true);
                m_TvOrderQuantity.setVisibility(View.VISIBLE);
            }
        });

        m_RlStopTick = rootView.findViewById(R.id.quote_lightning_out_board_futures_stop_tick_rl);
        m_EdStopTick = rootView.findViewById(R.id.quote_lightning_out_board_futures_stop_tick_ed);
        m_TvStopTick = rootView.findViewById(R.id.quote_lightning_out_board_futures_stop_tick_tv);
        setEditBackground(m_EdStopTick);

        // Long-click is turned off, so the text-selection and paste menu cannot open on the tick
        // field.
        m_EdStopTick.setLongClickable(false);
        // Same hand-off as the quantity field: the typed text is committed through setStopTick,
        // which clamps it and reports invalid input.
        m_EdStopTick.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                m_TvStopTick.setVisibility(View.INVISIBLE);
            } else if (m_TvStopTick.getVisibility() != View.VISIBLE) {
                String str = m_EdStopTick.getText().toString();
                m_EdStopTick.setText("");
                setStopTick(str, true);
                m_TvStopTick.setVisibility(View.VISIBLE);
            }
        });

        m_ImgTickAdd = rootView.findViewById(R.id.quote_lightning_out_board_futures_stop_tick_add_img);
        // Steps up from the displayed tick and lets setStopTick cap the result. For example, 100
        // gives 101, which is stored as 100. If the text cannot be parsed, it is re-applied
        // unchanged.
        m_ImgTickAdd.setOnClickListener(v -> {
            String stopTickStr = m_TvStopTick.getText().toString();
            if (!TextUtils.isEmpty(stopTickStr)) {
                try {
                    setStopTick(String.valueOf(Long.parseLong(stopTickStr) + 1L), false);
                } catch (Exception ex) {
                    setStopTick(stopTickStr, false);
                }
            }
        });

        m_ImgTickLess = rootView.findViewById(R.id.quote_lightning_out_board_futures_stop_tick_less_img);
        // Steps down from the displayed tick. From 0, the result -1 is rejected silently by
        // setStopTick because isEnterKey is false, so the field stays at 0.
        m_ImgTickLess.setOnClickListener(v -> {
            String stopTickStr = m_TvStopTick.getText().toString();
            if (!TextUtils.isEmpty(stopTickStr)) {
                try {
                    setStopTick(String.valueOf(Long.parseLong(stopTickStr) - 1L), false);
                } catch (Exception ex) {
                    setStopTick(stopTickStr, false);
                }
            }
        });

        // Ladder taps and the delete buttons act only while this icon is selected. Mode changes,
        // account changes and resume clear the selection again.
        m_ImgLock = rootView.findViewById(R.id.quote_lightning_out_board_futures_lock_img);
        m_ImgLock.setSelected(false);
        m_ImgLock.setOnClickListener(v -> {
            v.setSelected(!v.isSelected());
        });

        // The stored flag is read and then overwritten with "N", so the tip appears only when
        // nothing was stored before. If the read throws, the write is skipped, lockTip stays empty
        // and the tip is shown.
        String lockTip = "";
        try {
            lockTip = fileManager.readPersistenceData("LIGHTNING_OUT_BOARD_FUTURES_LOCK_TIP_KEY");
            fileManager.writePersistenceData("LIGHTNING_OUT_BOARD_FUTURES_LOCK_TIP_KEY", "N");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(lockTip)) {
            View tipMask = rootView.findViewById(R.id.quote_lightning_out_board_futures_tip_mask_rl);
            View mainView = rootView.findViewById(R.id.quote_lightning_out_board_futures_lock_cl);
            tipMask.setVisibility(View.VISIBLE);
            // Posted so both views have been laid out and their screen rectangles are real.
            // Dismissing the tip hides the dimming mask.
            m_ImgLock.post(() -> {
                TipPopup tutorialTooltip = new TipPopup();
                Rect rect = tutorialTooltip.getLocationRect(mainView);
                Rect lockRect = tutorialTooltip.getLocationRect(m_ImgLock);
                Drawable arrowDrawable = BaseApplication.getInstance().getDrawable(R.drawable.icon_lock);
                tutorialTooltip.setDismissCallback(dialog -> tipMask.setVisibility(View.GONE));
                tutorialTooltip.addImageTip(rect, lockRect, arrowDrawable,
                        BaseApplication.getInstance().getString(R.string.prompt_order_lock));
            });
        }

        m_TvBuyWorkOrderQuantity = rootView.findViewById(R.id.quote_lightning_out_board_futures_delete_buy_work_order_quantity_tv);
        View btDeleteBuyWorkOrder = rootView.findViewById(R.id.quote_lightning_out_board_futures_delete_buy_work_order_ll);
        setDeleteButtonBackground(btDeleteBuyWorkOrder);

        // Cancels every working buy order for the current symbol and account after a confirmation.
        // In STOP_PRICE mode the store is asked for stop orders (the flag passed is true);
        // otherwise for plain limit or market orders.
        btDeleteBuyWorkOrder.setOnClickListener(v -> {
            if (!m_ImgLock.isSelected()) {
                TipPopup tutorialTooltip = new TipPopup();
                tutorialTooltip.showTipFor(m_ImgLock, false, BaseApplication.getInstance().getString(R.string.prompt_order_lock));
                return;
            }

            SymbolQuote symbol = m_Symbol;
            if (symbol != null) {
                if (m_LightningMode != QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
                    TradingReportManager tradingManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                    RestockingOrderStore od = (RestockingOrderStore) tradingManager.findAccountHandler(
                            SymbolCache.MarketType.OutBoardFutures, tradingManager.getFirstOutBoardAccount());
                    if (od != null) {
                        Collection<OrderRecord> orders = od.getLimitOrMarketOrders(
                                symbol, OrderForm.OrderSide.BUY, false);
                        // When there are no matching orders, no dialog appears.
                        if (orders.size() > 0) {
                            ArrayList<DialogActivity.DialogButton> dialogButtons = new ArrayList<>();
                            dialogButtons.add(new DialogActivity.DialogButton(
                                    BaseApplication.getInstance().getString(R.string.delete_order_confirm),
                                    "0", () -> {
                                // Cancels exactly the orders collected when the button was tapped,
                                // sending one cancel per order; orders that appear after the tap
                                // are not included.
                                for (OrderRecord order : orders) {
                                    tradingManager.sendCancelOrder(new OrderForm(order));
                                }
                            }));
                            dialogButtons.add(new DialogActivity.DialogButton("", "0", 4, null));
                            dialogButtons.add(new DialogActivity.DialogButton(R.string.delete_order_cancel, "0", null));

                            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                    BaseApplication.getInstance().getString(R.string.delete_order),
                                    BaseApplication.getInstance().getString(R.string.delete_all_order_msg),
                                    dialogButtons, Gravity.LEFT);
                        }
                    }
                } else {
                    TradingReportManager tradingManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                    RestockingOrderStore od = (RestockingOrderStore) tradingManager.findAccountHandler(
                            SymbolCache.MarketType.OutBoardFutures, tradingManager.getFirstOutBoardAccount());
                    if (od != null) {
                        Collection<OrderRecord> orders = od.getLimitOrMarketOrders(
                                symbol, OrderForm.OrderSide.BUY, true);
                        if (orders.size() > 0) {
                            ArrayList<DialogActivity.DialogButton> dialogButtons = new ArrayList<>();
                            dialogButtons.add(new DialogActivity.DialogButton(
                                    BaseApplication.getInstance().getString(R.string.delete_order_confirm),
                                    "0", () -> {
                                for (OrderRecord order : orders) {
                                    tradingManager.sendCancelOrder(new OrderForm(order));
                                }
                            }));
                            dialogButtons.add(new DialogActivity.DialogButton("", "0", 4, null));
                            dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));

                            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                    BaseApplication.getInstance().getString(R.string.delete_order),
                                    BaseApplication.getInstance().getString(R.string.delete_all_order_msg),
                                    dialogButtons, Gravity.LEFT);
                        }
                    }
                }
            }
        });

        m_TvSellWorkOrderQuantity = rootView.findViewById(R.id.quote_lightning_out_board_futures_delete_sell_work_order_quantity_tv);
        View btDeleteSellWorkOrder = rootView.findViewById(R.id.quote_lightning_out_board_futures_delete_sell_work_order_ll);
        setDeleteButtonBackground(btDeleteSellWorkOrder);
        // Same as the buy-side button but for working sell orders, again split between stop and
        // plain orders by the current mode.
        btDeleteSellWorkOrder.setOnClickListener(v -> {
            if (!m_ImgLock.isSelected()) {
                TipPopup tutorialTooltip = new TipPopup();
                tutorialTooltip.showTipFor(m_ImgLock, false, BaseApplication.getInstance().getString(R.string.prompt_order_lock));
                return;
            }

            SymbolQuote symbol = m_Symbol;
            if (symbol != null) {
                if (m_LightningMode != QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
                    TradingReportManager tradingManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                    RestockingOrderStore od = (RestockingOrderStore) tradingManager.findAccountHandler(
                            SymbolCache.MarketType.OutBoardFutures, tradingManager.getFirstOutBoardAccount());
                    if (od != null) {
                        Collection<OrderRecord> orders = od.getLimitOrMarketOrders(
                                symbol, OrderForm.OrderSide.SELL, false);
                        if (orders.size() > 0) {
                            ArrayList<DialogActivity.DialogButton> dialogButtons = new ArrayList<>();
                            dialogButtons.add(new DialogActivity.DialogButton(
                                    BaseApplication.getInstance().getString(R.string.delete_order_confirm),
                                    "0", () -> {
                                for (OrderRecord order : orders) {
                                    tradingManager.sendCancelOrder(new OrderForm(order));
                                }
                            }));
                            dialogButtons.add(new DialogActivity.DialogButton("", "0", 4, null));
                            dialogButtons.add(new DialogActivity.DialogButton(
                                    BaseApplication.getInstance().getString(R.string.delete_order_cancel),
                                    "0", null));

                            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                    BaseApplication.getInstance().getString(R.string.delete_order),
                                    BaseApplication.getInstance().getString(R.string.delete_all_order_msg),
                                    dialogButtons, Gravity.LEFT);
                        }
                    }
                } else {
                    TradingReportManager tradingManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                    RestockingOrderStore od = (RestockingOrderStore) tradingManager.findAccountHandler(
                            SymbolCache.MarketType.OutBoardFutures, tradingManager.getFirstOutBoardAccount());
                    if (od != null) {
                        Collection<OrderRecord> orders = od.getLimitOrMarketOrders(
                                symbol, OrderForm.OrderSide.SELL, true);
                        if (orders.size() > 0) {
                            ArrayList<DialogActivity.DialogButton> dialogButtons = new ArrayList<>();
                            dialogButtons.add(new DialogActivity.DialogButton(
                                    BaseApplication.getInstance().getString(R.string.delete_order_confirm),
                                    "0", () -> {
                                for (OrderRecord order : orders) {
                                    tradingManager.sendCancelOrder(new OrderForm(order));
                                }
                            }));
                            dialogButtons.add(new DialogActivity.DialogButton("", "0", 4, null));
                            dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));

                            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                    BaseApplication.getInstance().getString(R.string.delete_order),
                                    BaseApplication.getInstance().getString(R.string.delete_all_order_msg),
                                    dialogButtons, Gravity.LEFT);
                        }
                    }
                }
            }
        });

        TextView inventoryView = rootView.findViewById(R.id.quote_lightning_out_board_futures_inventory_tv);
        // Opens the open-interest popup under the ladder header, closing any one already shown.
        // Choosing a position in it calls closePosition. The inventory request is sent only when
        // an account exists, and its answer arrives through onInventoryUpdate.
        inventoryView.setOnClickListener(v -> {
            SymbolQuote symbol = m_Symbol;
            if (symbol != null) {

                if (m_PopupInventory != null && m_PopupInventory.isPopupShowing()) {
                    m_PopupInventory.dismissIfShowing();
                }
                m_PopupInventory = new OpenInterestPopup(symbol, rootView.findViewById(R.id.quote_lightning_out_board_futures_recycler_view_title_upper_line));
                m_PopupInventory.setSelectionListener(this::closePosition);
                m_PopupInventory.show();
                TradingReportManager tradingManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                String accountId = tradingManager.getFirstOutBoardAccount();
                if (!TextUtils.isEmpty(accountId)) {
                    tradingManager.requestFuturesInventory(accountId, symbol);
                }
            }
        });
        setButtonBackground(inventoryView);
        // Text size adjusts between 12 dp and 16 dp in 1 px steps, so the label fits its button.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(inventoryView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(inventoryView, (int) CommonUtils.dpToPx(12.0f), (int) CommonUtils.dpToPx(16f), 1, TypedValue.COMPLEX_UNIT_PX);

        m_TvOrderDayTrading = rootView.findViewById(R.id.quote_lightning_out_board_futures_order_day_trading_tv);
        // Each tap toggles between the two day-trading flags. The chosen flag goes into every
        // order built by newOrder, while closePosition always uses NOT_DAY_TRADING.
        m_TvOrderDayTrading.setOnClickListener(v -> {
            switch (m_OrderDayTrading) {
                case NOT_DAY_TRADING:
                    setOrderDayTrading(OrderForm.DayTradingFlag.DAY_TRADING);
                    break;
                case DAY_TRADING:
                    setOrderDayTrading(OrderForm.DayTradingFlag.NOT_DAY_TRADING);
                    break;
            }
        });
        setWhiteButtonBackground(m_TvOrderDayTrading);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvOrderDayTrading, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvOrderDayTrading, (int) CommonUtils.dpToPx(12.0f), (int) CommonUtils.dpToPx(16f), 1, TypedValue.COMPLEX_UNIT_PX);
        // Restores the cached flag code, or NOT_DAY_TRADING when none was saved.
        setOrderDayTrading(OrderForm.DayTradingFlag.fromYesNo(getArguments().getString(ORDER_DAY_TRADING_CACHE_KEY, OrderForm.DayTradingFlag.NOT_DAY_TRADING.getCode())));

        ImageView lightningMode = rootView.findViewById(R.id.quote_lightning_out_board_futures_lightning_mode_img);
        setLightningModeBackground(lightningMode);
        m_ClLightningMode = rootView.findViewById(R.id.quote_lightning_out_board_futures_lightning_mode_cl);
        // Toggles between NORMAL and STOP_PRICE. In NORMAL_FIX neither branch matches, so a tap
        // does nothing; that mode also disables the control.
        m_ClLightningMode.setOnClickListener(v -> {
            if (m_LightningMode == QuoteLightningOutBoardFuturesFragment.LightningMode.NORMAL) {
                setLightningMode(QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE);
            } else if (m_LightningMode == QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
                setLightningMode(QuoteLightningOutBoardFuturesFragment.LightningMode.NORMAL);
            }
        });

        m_TvNormal = rootView.findViewById(R.id.quote_lightning_out_board_futures_normal_tv);
        // Both labels use createColorStateList(notSelected, selected, disabled), so their colours
        // follow the selected and enabled state of the mode control.
        ColorStateList normalColor = createColorStateList(Color.WHITE, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue17, null), Color.WHITE);
        m_TvNormal.setTextColor(normalColor);

        m_TvStopPrice = rootView.findViewById(R.id.quote_lightning_out_board_futures_touch_price_tv);
        ColorStateList selectedColor = createColorStateList(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue17, null), Color.WHITE, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray11, null));
        m_TvStopPrice.setTextColor(selectedColor);

        // Restores the mode by ordinal, defaulting to NORMAL. Because m_LightningMode is still
        // null, setLightningMode always applies here and sets defaults, which the lines below then
        // override with cached values.
        setLightningMode(QuoteLightningOutBoardFuturesFragment.LightningMode.values()[
                getArguments().getInt(LIGHTNING_MODE_CACHE_KEY, QuoteLightningOutBoardFuturesFragment.LightningMode.NORMAL.ordinal())]);
        if (m_LightningMode == QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
            // STOP_PRICE restores the cached quantity and tick and always sets STOP_LIMIT, so a
            // STOP_MARKET choice from before the view rebuild is not restored.
            setQuantity(getArguments().getString(QUANTITY_CACHE_KEY, String.valueOf(m_LightningSetting.stopOrderQuantity)), false);
            setStopTick(getArguments().getString(TICK_CACHE_KEY, m_DefTick), false);
            m_OrderTypeSpinner.setValue(OrderForm.OrderType.STOP_LIMIT);
        } else {
            // Outside STOP_PRICE the quantity comes from the cache and the tick is reset to the
            // default.
            setQuantity(getArguments().getString(QUANTITY_CACHE_KEY, String.valueOf(m_LightningSetting.orderQuantity)), false);
            m_OrderTypeSpinner.setValue(OrderForm.OrderType.LIMIT);
            setStopTick(m_DefTick, false);
        }
        // Binds only after the value has been set, so the selector shows the restored type.
        TextBinder.bind(m_RlOrderType, m_TvOrderType, m_OrderTypeSpinner);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the keyboard closes, focus is removed from any focused EditText. That triggers the
        // focus listeners above, which commit the typed quantity or tick.
        BaseApplication.getInstance().getActivityManager().setKeyboardListener(keyboardUp -> {
            m_KeyboardUp = keyboardUp;
            if (!keyboardUp) {
                Activity activity = BaseApplication.getInstance().getCurrentActivity();
                View currentFocus = activity.getCurrentFocus();
                if (currentFocus != null && currentFocus instanceof EditText) {
                    currentFocus.clearFocus();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A y position of 0 is taken to mean the app bar is fully expanded; any other position is
        // saved as collapsed.
        if (m_AppBarLayout.getY() == 0) {
            getArguments().putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, true);
        } else {
            getArguments().putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false);
        }
        // Stores the displayed label texts, not the editor texts, so a half-typed value that was
        // never committed is not saved.
        getArguments().putString(TICK_CACHE_KEY, m_TvStopTick.getText().toString());
        getArguments().putString(QUANTITY_CACHE_KEY, m_TvOrderQuantity.getText().toString());
        getArguments().putInt(LIGHTNING_MODE_CACHE_KEY, m_LightningMode.ordinal());
        getArguments().putString(ORDER_DAY_TRADING_CACHE_KEY, m_OrderDayTrading.getCode());
    }

    /**
     * A rounded 8 dp rectangle with a 1 dp outline, in a single colour, used for the day-trading
     * button.
     */
    private void setWhiteButtonBackground(View view) {
        final float radius = CommonUtils.dpToPx(8.0f);
        final int color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        final int color2 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        // normal drawable
        final GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        normal.setStroke((int) CommonUtils.dpToPx(1.0f), color, 0, 0);
        normal.setColor(color2);
        ViewCompat.setBackground(view, normal);
    }

    /**
     * StateListDrawable uses the first matching state. Enabled and selected shows the STOP_PRICE
     * artwork, enabled alone shows NORMAL, and any other state falls through to the greyed
     * NORMAL_FIX artwork.
     */
    private void setLightningModeBackground(ImageView view) {
        // Selector
        final StateListDrawable selector = new StateListDrawable();
        LayerDrawable stopPriceDrawable = createLightningModeDrawable(QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE);
        selector.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_selected},
                stopPriceDrawable);
        LayerDrawable normalDrawable = createLightningModeDrawable(QuoteLightningOutBoardFuturesFragment.LightningMode.NORMAL);
        selector.addState(new int[]{android.R.attr.state_enabled},
                normalDrawable);
        LayerDrawable disableDrawable = createLightningModeDrawable(QuoteLightningOutBoardFuturesFragment.LightningMode.NORMAL_FIX);
        selector.addState(new int[]{}, disableDrawable);
        view.setImageDrawable(selector);
    }

    /**
     * Gives each selector field the same rounded 8 dp outlined background.
     */
    private void setSpinnerButtonBackground(View view) {
        final float radius = CommonUtils.dpToPx(8.0f);
        final int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        final int solidColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        // background drawable
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setStroke((int) CommonUtils.dpToPx(1.0f), strokeColor, 0, 0);
        drawable.setColor(solidColor);
        ViewCompat.setBackground(view, drawable);
    }

    /**
     * The normal state is a top-to-bottom gradient between two greys. The pressed state reverses
     * it, so the button looks pushed in.
     */
    private void setButtonBackground(View view) {
        final int radius = (int) CommonUtils.dpToPx(8.0f);
        final int color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray17, null);
        final int color2 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray18, null);
        // normal drawable
        final GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{color, color2});
        normal.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        //按下的drawable
        GradientDrawable press = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{color2, color});
        press.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        GradientDrawable colorSwitch = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{color2, color});
        colorSwitch.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        // Selector
        final StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, press);
        selector.addState(new int[]{}, normal);
        ViewCompat.setBackground(view, selector);
    }

    /**
     * Delete buttons get a 6 dp rounded fill and outline, with separate colours for the pressed
     * state.
     */
    private void setDeleteButtonBackground(View view) {
        final int buttonBackground = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.lightning_delete_button_bg, null);
        final int buttonPressedBackground = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.lightning_delete_button_pressed_bg, null);
        final int buttonStroke = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.lightning_delete_button_stroke, null);
        final int buttonPressedStroke = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.lightning_delete_button_pressed_stroke, null);

        final int radius = (int) CommonUtils.dpToPx(6.0f);
        final int strokeWidth = (int) CommonUtils.dpToPx(1.0f);
        // normal drawable
        final GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        normal.setStroke(strokeWidth, buttonStroke, 0, 0);
        normal.setColor(buttonBackground);

        //按下的drawable
        GradientDrawable press = new GradientDrawable();
        press.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        press.setStroke(strokeWidth, buttonPressedStroke, 0, 0);
        press.setColor(buttonPressedBackground);

        // Selector
        final StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, press);
        selector.addState(new int[]{}, normal);
        ViewCompat.setBackground(view, selector);
    }

    /**
     * The quantity editor gets a transparent fill with a 0.5 dp outline, while the row around it
     * gets a solid rounded background.
     */
    private void setQuantityBackground(View edView, View rlView) {
        final int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        final int radius = (int) CommonUtils.dpToPx(8.0f);
        final int strokeWidth = (int) CommonUtils.dpToPx(0.5f);
        // normal drawable
        final GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        normal.setStroke(strokeWidth, strokeColor, 0, 0);
        normal.setColor(Color.TRANSPARENT);
        ViewCompat.setBackground(edView, normal);

        // background drawable
        final int solidColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        final int strokeColor2 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setStroke(strokeWidth, strokeColor2, 0, 0);
        drawable.setColor(solidColor);
        ViewCompat.setBackground(rlView, drawable);
    }

    /**
     * The stop-tick editor gets a square 1 dp outline over a transparent fill.
     */
    private void setEditBackground(View view) {
        final int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray5, null);
        final int strokeWidth = (int) CommonUtils.dpToPx(1.0f);
        // normal drawable
        final GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        normal.setStroke(strokeWidth, strokeColor, 0, 0);
        normal.setColor(Color.TRANSPARENT);
        ViewCompat.setBackground(view, normal);
    }

    /**
     * Moves itself to the main thread when needed. The screen counts as connected only when both
     * network and session are up and the fragment is resumed. Otherwise it shows the connection
     * overlay and the retry text in place of the title, and starts the retry timer.
     */
    private void updateConnectionUI(boolean isConnected, boolean isSessionAvailable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_TitleBarBg.post(() -> updateConnectionUI(isConnected, isSessionAvailable));
        } else {
            boolean connected = isConnected && isSessionAvailable;
            // A paused fragment is shown as disconnected even when the link is up, and stays that
            // way until resume refreshes the state.
            if (!connected || !isResumed()) {
                if (m_TitleBarBg != null) {
                    showConnectionLoading();
                    m_TitleBarBg.setEnabled(false);
                    m_TvTitle.setVisibility(View.GONE);
                    m_TvTitle.setText(R.string.quote_lightning_out_board_futures_title);
                    m_TvConnection.setVisibility(View.VISIBLE);
                    initTimer();
                }
            } else {
                m_TitleBarBg.setEnabled(true);
                m_TvTitle.setVisibility(View.VISIBLE);
                m_TvConnection.setVisibility(View.GONE);
                hideConnectionLoading();
            }
        }
    }

    /**
     * Starts a RetryTimer only while the heartbeat is disconnected or no network is reachable.
     * Since the timer's onFinish calls back here, it keeps restarting every four seconds until
     * both come back.
     */
    private void initTimer() {
        cancelTimer();
        boolean isConnected = BaseApplication.getInstance().getModule(HeartBeatManager.class).isConnected();
        boolean isORNetworkReach = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());

        if (!isConnected || !isORNetworkReach) {
            m_CountDownTimer = new RetryTimer(m_TvConnection);
            m_CountDownTimer.start();
        }
    }

    /**
     * Cancelling also clears the field, so a later initTimer call does not try to cancel a stale
     * timer.
     */
    private void cancelTimer() {
        if (m_CountDownTimer != null) {
            m_CountDownTimer.cancel();
            m_CountDownTimer = null;
        }
    }

    /**
     * The first argument to updateConnectionUI is network availability and the second is session
     * state, so this callback's flag becomes the session half.
     */
    @Override
    public void connectionStatusChange(boolean isConnected) {
        if (isConnected) {
            queryProductList();
        }
        updateConnectionUI(NetworkUtil.isNetworkAvailable(BaseApplication.getInstance()), isConnected);
    }

    /**
     * Updates the label and the field together, so the button text always names the flag that
     * newOrder will use.
     */
    private void setOrderDayTrading(OrderForm.DayTradingFlag value) {
        m_TvOrderDayTrading.setText(value.getDisplayName());
        m_OrderDayTrading = value;
    }

    public void queryProductList() {
    }

    /**
     * Pairs the new network state with the heartbeat's current session state.
     */
    @Override
    public void networkChange(NetworkStatus networkStatus) {
        boolean isConnected = BaseApplication.getInstance().getModule(HeartBeatManager.class).isConnected();
        updateConnectionUI(networkStatus.m_IsAvailable, isConnected);
    }

    /**
     * Three overlays share one progress bar and one mask: initial loading, popup loading and
     * connection loading. Each show or hide call moves itself to the main thread first.
     */
    public void showLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlProgress.post(this::showLoading);
        } else {
            m_RlProgress.setVisibility(View.VISIBLE);
            m_ProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlProgress.post(this::hideLoading);
        } else {
            m_RlProgress.setVisibility(View.GONE);
            hideMask();
            hideProgressBar();
        }
    }

    public void showPopupLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlPopupProgress.post(this::showPopupLoading);
        } else {
            m_RlPopupProgress.setVisibility(View.VISIBLE);
            m_ProgressBar.setVisibility(View.VISIBLE);
            m_RlMask.setVisibility(View.VISIBLE);
        }
    }

    public void hidePopupLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlPopupProgress.post(this::hidePopupLoading);
        } else {
            m_RlPopupProgress.setVisibility(View.GONE);
            hideMask();
            hideProgressBar();
        }
    }

    private void showConnectionLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlConnectionProgress.post(this::showConnectionLoading);
        } else {
            m_RlConnectionProgress.setVisibility(View.VISIBLE);
            m_ProgressBar.setVisibility(View.VISIBLE);
            m_RlMask.setVisibility(View.VISIBLE);
        }
    }

    private void hideConnectionLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlConnectionProgress.post(this::hideConnectionLoading);
        } else {
            m_RlConnectionProgress.setVisibility(View.GONE);
            hideMask();
            hideProgressBar();
        }
    }

    /**
     * The mask is tied only to the connection and popup layers, so the initial loading layer alone
     * does not block touches through it.
     */
    private void hideMask() {
        if (m_RlConnectionProgress.getVisibility() != View.VISIBLE &&
                m_RlPopupProgress.getVisibility() != View.VISIBLE) {
            m_RlMask.setVisibility(View.GONE);
        }
    }

    /**
     * The shared spinner hides only when none of the three layers is visible. For example, if a
     * popup closes during a connection outage, hidePopupLoading leaves the spinner and mask up.
     */
    private void hideProgressBar() {
        if (m_RlPopupProgress.getVisibility() != View.VISIBLE &&
                m_RlProgress.getVisibility() != View.VISIBLE &&
                m_RlConnectionProgress.getVisibility() != View.VISIBLE) {
            m_ProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates the bell badge from deal-report counts. For example, "45" becomes an ellipsis, "12"
     * is shown as is, and "5" is padded to " 5 ". A zero count, or one that fails to parse and so
     * stays 0, hides the badge.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeUpdate(Event_BadgeUpdate event) {
        BadgeUpdate data = event.m_Data;
        if (data != null) {
            if ("dealReport".equals(data.kind)) {
                int count = 0;
                try {
                    count = Integer.parseInt(event.m_Data.count);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
                if (count > 30) {
                    m_BadgeView.setText(" … ");
                    m_BadgeView.show();
                } else if (count > 9) {
                    m_BadgeView.setText(event.m_Data.count);
                    m_BadgeView.show();
                } else if (count > 0) {
                    m_BadgeView.setText(String.format(" %s ", event.m_Data.count));
                    m_BadgeView.show();
                } else {
                    m_BadgeView.setText("");
                    m_BadgeView.hide();
                }
            }
        }
    }

    /**
     * Runs on a background thread. Only reports for the current account matter; the quantity
     * updaters post their own work to the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onAccountReportUpdate(Event_AccountReportUpdate event) {
        TradingReportManager tradingManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        if (event.m_Accounts.contains(tradingManager.getFirstOutBoardAccount())) {
            RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();
            if (adapter != null) {
                m_RecyclerView.post(adapter::notifyDataSetChanged);
            }
            updateBuyWorkOrderQuantity();
            updateSellWorkOrderQuantity();
            updateBuyWorkStopPriceQuantity();
            updateSellWorkStopPriceQuantity();
        }
    }

    /**
     * Shows the buy quantity still working as plain orders, for example "(3)". It does nothing in
     * STOP_PRICE mode, where the stop-order updater owns the same label. A negative result from
     * the store is shown as 0.
     */
    private void updateBuyWorkOrderQuantity() {
        if (m_LightningMode != QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                m_TvBuyWorkOrderQuantity.post(this::updateBuyWorkOrderQuantity);
            } else {
                TradingReportManager tradingManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                RestockingOrderStore od = (RestockingOrderStore) tradingManager.findAccountHandler(
                        SymbolCache.MarketType.OutBoardFutures, tradingManager.getFirstOutBoardAccount());
                long buyWorkOrderQuantity = 0;
                if (m_Symbol != null && od != null) {
                    long quantity = od.getPendingQuantity(m_Symbol, OrderForm.OrderSide.BUY, false);
                    if (quantity >= 0) {
                        buyWorkOrderQuantity = quantity;
                    }
                }
                m_TvBuyWorkOrderQuantity.setText(String.format("(%s)", buyWorkOrderQuantity));
            }
        }
    }

    private void updateSellWorkOrderQuantity() {
        if (m_LightningMode != QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                m_TvSellWorkOrderQuantity.post(this::updateSellWorkOrderQuantity);
            } else {
                TradingReportManager tradingManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                RestockingOrderStore od = (RestockingOrderStore) tradingManager.findAccountHandler(
                        SymbolCache.MarketType.OutBoardFutures, tradingManager.getFirstOutBoardAccount());
                long sellWorkOrderQuantity = 0;
                if (m_Symbol != null && od != null) {
                    long quantity = od.getPendingQuantity(m_Symbol, OrderForm.OrderSide.SELL, false);
                    if (quantity >= 0) {
                        sellWorkOrderQuantity = quantity;
                    }
                }
                m_TvSellWorkOrderQuantity.setText(String.format("(%s)", sellWorkOrderQuantity));
            }
        }
    }

    /**
     * The stop-order counterpart: in STOP_PRICE mode it writes the same buy label with the pending
     * stop-order quantity. The mode check makes each label have exactly one writer at a time.
     */
    private void updateBuyWorkStopPriceQuantity() {
        if (m_LightningMode == QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                m_TvBuyWorkOrderQuantity.post(this::updateBuyWorkStopPriceQuantity);
            } else {
                TradingReportManager tradingManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                RestockingOrderStore od = (RestockingOrderStore) tradingManager.findAccountHandler(
                        SymbolCache.MarketType.OutBoardFutures, tradingManager.getFirstOutBoardAccount());
                long buyWorkStopPriceQuantity = 0;
                if (m_Symbol != null && od != null) {
                    long quantity = od.getPendingQuantity(m_Symbol, OrderForm.OrderSide.BUY, true);
                    if (quantity >= 0) {
                        buyWorkStopPriceQuantity = quantity;
                    }
                }
                m_TvBuyWorkOrderQuantity.setText(String.format("(%s)", buyWorkStopPriceQuantity));
            }
        }
    }

    private void updateSellWorkStopPriceQuantity() {
        if (m_LightningMode == QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                m_TvSellWorkOrderQuantity.post(this::updateSellWorkStopPriceQuantity);
            } else {
                TradingReportManager tradingManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                RestockingOrderStore od = (RestockingOrderStore) tradingManager.findAccountHandler(
                        SymbolCache.MarketType.OutBoardFutures, tradingManager.getFirstOutBoardAccount());
                long workStopPriceQuantity = 0;
                if (m_Symbol != null && od != null) {
                    long quantity = od.getPendingQuantity(m_Symbol, OrderForm.OrderSide.SELL, true);
                    if (quantity >= 0) {
                        workStopPriceQuantity = quantity;
                    }
                }
                m_TvSellWorkOrderQuantity.setText(String.format("(%s)", workStopPriceQuantity));
            }
        }
    }

    public void changeSymbol(String prodId, String month) {
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDestroySymbolInfo(Event_DestroySymbolInfo info) {
    }

    /**
     * Compares symbol objects by identity. This matches because m_Symbol and the event's symbol
     * come from the same subscription cache. The popup is updated only when it exists and the
     * event is for the current account.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onInventoryUpdate(Event_InventoryUpdate event) {
        TradingReportManager tradingManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        if (event.m_Symbol == m_Symbol &&
                !TextUtils.isEmpty(event.m_Account) && event.m_Account.equals(tradingManager.getFirstOutBoardAccount())) {
            if(m_PopupInventory != null) {
                m_PopupInventory.updatePositions(event.m_Time, event.m_Inventory1, event.m_Inventory2);
            }
        }
    }

    /**
     * Redraws the ladder row whose price matches the event, then refreshes the total for the
     * event's side using the counter that matches the current mode. The event price must match the
     * table's key format for the row to be found.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSymbolWorkOrderUpdate(Event_SymbolWorkOrderUpdate event) {
        if (m_Symbol != null) {
            if (event.m_Symbol == m_Symbol) {
                int position = m_PriceSortTable != null ? m_PriceSortTable.indexOf(event.m_Price) : -1;
                if (position >= 0) {
                    RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();

                    if (adapter != null) {
                        m_RecyclerView.post(() -> adapter.notifyItemChanged(position));
                    }
                }
                if (event.m_BSSide == OrderForm.OrderSide.BUY) {
                    if (m_LightningMode != QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
                        updateBuyWorkOrderQuantity();
                    } else {
                        updateBuyWorkStopPriceQuantity();
                    }
                } else if (event.m_BSSide == OrderForm.OrderSide.SELL) {
                    if (m_LightningMode != QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
                        updateSellWorkOrderQuantity();
                    } else {
                        updateSellWorkStopPriceQuantity();
                    }
                }
            }
        }
    }

    /**
     * Handles the product list on the main thread in two passes. The first pass builds the
     * exchange list and map and finds the exchange, name and range of the current product. The
     * second pass can then list only that exchange's products. An empty or null list leaves
     * everything unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLightningProductUpdate(Event_GetLightningProduct event) {
        if (event.m_DataList != null && event.m_DataList.size() > 0) {
            ArrayList<Pair<String, String>> exchangeList = new ArrayList<>();
            ArrayList<Pair<String, String>> prodList = new ArrayList<>();
            HashMap<String, String> exchangeMap = new HashMap<>();

            for (OutBoardGetLightningProductData exchangeData : event.m_DataList) {
                exchangeList.add(Pair.create(exchangeData.exchange, exchangeData.exchangeName));

                for (OutBoardGetLightningProductData.Product prod : exchangeData.prods) {
                    // Keeps only the first product seen per exchange, which is the one the
                    // exchange selector switches to.
                    if (!exchangeMap.containsKey(exchangeData.exchange)) {
                        exchangeMap.put(exchangeData.exchange, prod.prodId);
                    }
                    // When no product came in through the arguments, the first product of the
                    // first exchange becomes current. For example, data [X: P1, P2] with m_ProdId
                    // null selects P1.
                    if (m_ProdId == null) {
                        m_ProdId = prod.prodId;
                    }
                    if (prod.prodId.equals(m_ProdId)) {
                        m_ProdName = prod.prodName;
                        m_Range = exchangeData.range;
                        m_Exchange = exchangeData.exchange;
                        m_ExchangeName = exchangeData.exchangeName;
                    }
                }
            }

            // The symbol-info request leads to onSymbolInfoUpdate, which picks the month and
            // subscribes to quotes.
            if (m_ProdId != null) {
                BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager()
                        .requestSymbolInfo(SymbolCache.MarketType.OutBoardFutures, m_ProdId);
            }

            // If the current product appears in no exchange, m_Exchange keeps its previous value
            // and the product list may end up empty.
            for (OutBoardGetLightningProductData exchangeData : event.m_DataList) {
                for (OutBoardGetLightningProductData.Product prod : exchangeData.prods) {
                    if (exchangeData.exchange.equals(m_Exchange)) {
                        prodList.add(Pair.create(prod.prodId, prod.prodName));
                    }
                }
            }

            // Swaps in the new collections before rebinding, so the selectors read the new lists
            // and values.
            m_ExchangeMap = exchangeMap;
            m_ExchangeList = exchangeList;
            m_ProdList = prodList;
            TextBinder.bind(m_RlExchange, m_TvExchange, m_ExchangeSpinner);
            TextBinder.bind(m_RlProd, m_TvProd, m_ProdSpinner);
        }
    }

    /**
     * Runs on a background thread and ignores info for other products. It picks a valid month,
     * resolves the symbol, subscribes to its order book, and fills in names the product list did
     * not supply.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event) {
        if (!m_ProdId.equals(event.m_SymbolInfo.id)) {
            return;
        }
        try {
            // Parses the denominator as BigDecimal and truncates it to an int. Anything above 1
            // marks the symbol as quoted in fractions; a parse failure leaves the flag unchanged.
            if (new BigDecimal(event.m_SymbolInfo.denominator).intValue() > 1) {
                m_IsFractionSymbol = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Months are sorted as strings. A cached month not in the list is dropped, and the first
        // month without a "W" is taken. For example, "M1W2", "M2", "M1" sort to "M1", "M1W2",
        // "M2", and "M1" is chosen.
        if (event.m_SymbolInfo.months != null && event.m_SymbolInfo.months.size() > 0) {
            ArrayList<String> monthList = new ArrayList<>(event.m_SymbolInfo.months.values());
            Collections.sort(monthList);
            m_MonthList = monthList;
            if (!TextUtils.isEmpty(m_Month) && !m_MonthList.contains(m_Month)) {
                m_Month = null;
            }
            if (TextUtils.isEmpty(m_Month)) {
                for (String month : monthList) {
                    if (!month.contains("W")) {
                        m_Month = month;
                        break;
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(m_Month)) {
            // Subscribing in ORDER_BOOK_LV10_MODE supplies ten price levels per side, which
            // matches the ten BUY and ten SELL cases in updateAllPriceQuote.
            m_Symbol = BaseApplication.getInstance().getModule(
                    TradeDispatcher.class).getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardFutures).getSymbol(m_ProdId, m_Month);
            ArrayList<SymbolQuote> symbolQuotes = new ArrayList<>();
            ArrayList<QuoteManager.SubscribeMode> modeList = new ArrayList<>();
            symbolQuotes.add(m_Symbol);
            modeList.add(QuoteManager.SubscribeMode.ORDER_BOOK_LV10_MODE);
            BaseApplication.getInstance().getModule(
                    TradeDispatcher.class).getQuoteManager().subscribeQuotesWithModes(symbolQuotes, modeList);

            // Names missing from the product list are taken from the symbol and the symbol info.
            // The label updates are posted, since this handler runs on a background thread.
            if (m_ProdName == null) {
                m_ProdName = m_Symbol.getName();
                m_TvProd.post(() -> m_TvProd.setText(m_Symbol.getName()));
            }
            if (m_ExchangeName == null) {
                m_ExchangeName = event.m_SymbolInfo.exchangeName;
                m_TvExchange.post(() -> m_TvExchange.setText(event.m_SymbolInfo.exchangeName));
            }
            // The month selector binds only now, after m_MonthList and m_Month are known.
            TextBinder.bind(m_RlSymbolMonth, m_TvSymbolMonth, m_MonthSpinner);
            updateBuyWorkOrderQuantity();
            updateSellWorkOrderQuantity();
            updateSellWorkStopPriceQuantity();
            updateBuyWorkStopPriceQuantity();
        }
    }

    /**
     * Builds an order that closes an open position: opposite side, the position's quantity, its
     * market price, and never day trading. The order is always shown in a confirmation dialog,
     * whatever the closeConfirm setting says.
     */
    private void closePosition(InventoryData inventory) {
        if (inventory != null) {
            SymbolQuote symbol = m_Symbol;
            if (symbol != null) {
                OrderForm cmd = new OrderForm();
                cmd.setDayTrading(OrderForm.DayTradingFlag.NOT_DAY_TRADING);
                // A BUY position is closed with a SELL order and a SELL position with a BUY. Any
                // other code leaves the side unset.
                switch (OrderForm.OrderSide.fromCode(inventory.buySell)) {
                    case BUY:
                        cmd.setSide(OrderForm.OrderSide.SELL);
                        break;
                    case SELL:
                        cmd.setSide(OrderForm.OrderSide.BUY);
                        break;
                    default:
                        break;
                }
                cmd.setStrategy(OrderForm.OrderStrategy.AUTOMATIC);
                cmd.setSymbol(symbol);
                cmd.setAccount(BaseApplication.getInstance().getModule(TradingReportManager.class).getFirstOutBoardAccount());
                // An unparsable quantity falls back to 1, so a bad value still produces a one-lot
                // close.
                long quantity = 1L;
                try {
                    quantity = Long.parseLong(inventory.quantity);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                cmd.setOrderQuantity(quantity);
                // applyDenominator converts the price text using the symbol's format and hands the
                // result to setPriceAndQuantity. A false return shows the price error and builds
                // no order.
                if (!symbol.applyDenominator(inventory.marketPrice, cmd::setPriceAndQuantity)) {
                    View rootView = getView();
                    if (rootView != null) {
                        Snackbar.make(rootView, R.string.err_order_price, Snackbar.LENGTH_SHORT).show();
                    }
                    return;
                }
                // The order-source slot is written by TradingReportManager when it signs the order.
                if (m_PopupOrderConfirm != null && m_PopupOrderConfirm.isShowing()) {
                    m_PopupOrderConfirm.dismiss();
                }
                // Replaces any open confirmation, so only one confirmation is ever tracked in
                // m_PopupOrderConfirm. The result callback removes the popup loading layer.
                m_PopupOrderConfirm = new FuturesOrderConfirmDialog(cmd,
                        getString(R.string.popup_inventory_close_order_title),
                        false, false, false, true, true);
                m_PopupOrderConfirm.setResultCallback(result ->
                        hidePopupLoading()
                );
                // If the price did not become a number, neither the dialog nor the loading layer
                // appears.
                if (!Double.isNaN(cmd.getPriceValue())) {
                    showPopupLoading();
                    m_PopupOrderConfirm.show();
                }
            }
        }
    }

    /**
     * Builds an order from the ladder tap and the current controls: day-trading flag, order type,
     * account and displayed quantity. In STOP_PRICE mode the tapped price becomes the trigger, and
     * the limit price is derived from it by the stop-tick count.
     */
    private void newOrder(OrderForm.OrderSide action, String price) {
        SymbolQuote symbol = m_Symbol;
        if (symbol != null) {
            OrderForm cmd = new OrderForm();
            cmd.setDayTrading(m_OrderDayTrading);
            cmd.setSide(action);
            cmd.setStrategy(OrderForm.OrderStrategy.AUTOMATIC);
            cmd.setOrderType(m_OrderTypeSpinner.getValue());
            cmd.setSymbol(symbol);
            cmd.setAccount(BaseApplication.getInstance().getModule(TradingReportManager.class).getFirstOutBoardAccount());
            // The quantity is read from the label that setQuantity already validated; the fallback
            // of 1 covers text that still fails to parse.
            long quantity = 1L;
            try {
                quantity = Long.parseLong(m_TvOrderQuantity.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            cmd.setOrderQuantity(quantity);

            // Steps from the tapped price once per tick, using AdjustMode.ADD for BUY and SUBTRACT
            // for SELL, and feeds each result into the next step. With a tick count of 0 the loop
            // does not run and the limit equals the tapped price. After a failed step, no further
            // steps are tried.
            if (m_LightningMode == QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
                boolean inPrice = true;
                long stopTick = Long.parseLong(m_TvStopTick.getText().toString());
                StringBuffer newPrice = new StringBuffer();
                boolean result;
                newPrice.append(price);
                for (long i = 0; i < stopTick; i++) {
                    if (inPrice) {
                        String temp = newPrice.toString();
                        newPrice.delete(0, newPrice.length());
                        if (action == OrderForm.OrderSide.BUY) {
                            result = symbol.requestDepth(SymbolQuote.AdjustMode.ADD, temp, newPrice::append);
                            inPrice = result;
                        } else if (action == OrderForm.OrderSide.SELL) {
                            result = symbol.requestDepth(SymbolQuote.AdjustMode.SUBTRACT, temp, newPrice::append);
                            inPrice = result;
                        }
                    }
                }

                // A failed step means the offset price could not be derived, so the order is
                // abandoned with the price error.
                if (!inPrice) {
                    View rootView = getView();
                    if (rootView != null) {
                        Snackbar.make(rootView, R.string.err_order_price, Snackbar.LENGTH_SHORT).show();
                    }
                    return;
                }
                // In STOP_PRICE mode the offset price is applied through setPriceAndQuantity, and
                // the block below then applies the tapped price through setMarketPrices. Both
                // conversions must succeed.
                if (!symbol.applyDenominator(newPrice.toString(), cmd::setPriceAndQuantity)) {
                    View rootView = getView();
                    if (rootView != null) {
                        Snackbar.make(rootView, R.string.err_order_price, Snackbar.LENGTH_SHORT).show();
                    }
                    return;
                }
            }

            // STOP_PRICE sends the tapped price to setMarketPrices as the trigger. Other modes use
            // the tapped price directly as the limit price.
            if (m_LightningMode == QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
                if (!symbol.applyDenominator(price, cmd::setMarketPrices)) {
                    View rootView = getView();
                    if (rootView != null) {
                        Snackbar.make(rootView, R.string.err_order_price, Snackbar.LENGTH_SHORT).show();
                    }
                    return;
                }
            } else {
                // For NORMAL and NORMAL_FIX, the tapped row's price is the limit price itself.
                if (!symbol.applyDenominator(price, cmd::setPriceAndQuantity)) {
                    View rootView = getView();
                    if (rootView != null) {
                        Snackbar.make(rootView, R.string.err_order_price, Snackbar.LENGTH_SHORT).show();
                    }
                    return;
                }
            }

            // The order-source slot is written by TradingReportManager when it signs the order.
            if (Double.isNaN(cmd.getPriceValue())) {
                View rootView = getView();
                if (rootView != null) {
                    Snackbar.make(rootView, R.string.err_order_price, Snackbar.LENGTH_SHORT).show();
                }
                return;
            }

            // The dialog appears when closeConfirm is false or the mode is STOP_PRICE. Only NORMAL
            // or NORMAL_FIX with closeConfirm true sends the order straight to the data store
            // without confirmation.
            if (!m_LightningSetting.closeConfirm || m_LightningMode == QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
                if (m_PopupOrderConfirm != null && m_PopupOrderConfirm.isShowing()) {
                    m_PopupOrderConfirm.dismiss();
                }
                m_PopupOrderConfirm = new FuturesOrderConfirmDialog(cmd,
                        BaseApplication.getInstance().getString(R.string.quote_lightning_out_board_futures_order_confirm_title),
                        false, false, false, false, false);
                m_PopupOrderConfirm.setResultCallback(result ->
                        hidePopupLoading()
                );
                showPopupLoading();
                m_PopupOrderConfirm.show();
            } else {
                ((MasterApplication) BaseApplication.getInstance()).getDataStore().sendNewOrder(cmd);
            }
        }
    }

    /**
     * Shows the order-quantity settings popup with the popup loading layer. A non-null result
     * replaces the settings, applies the new default quantity and persists the settings. A null
     * result only removes the loading layer.
     */
    private void showPopupLightningOrderSetting(View rootView) {
        FileManager fileManager = BaseApplication.getInstance().getFileManager();
        LightningOrderSettingPopup t = new LightningOrderSettingPopup();
        t.setResultCallback(setting -> {
            if (setting != null) {
                OrderQuantityConfig preSetting = m_LightningSetting;
                m_LightningSetting = setting;
                setQuantity(String.valueOf(setting.orderQuantity), false);
                // Toggling closeConfirm shows a system message describing the new state. It waits
                // 1.5 s first, then saves the settings and removes the loading layer.
                if (preSetting.closeConfirm != setting.closeConfirm) {
                    rootView.postDelayed(() -> {
                        if (m_LightningSetting.closeConfirm) {
                            BaseApplication.getInstance().getCurrentActivity().showMessageWithGravity(
                                    BaseApplication.getInstance().getString(R.string.sys_msg),
                                    BaseApplication.getInstance().getString(R.string.closed_order_confirm),
                                    Gravity.LEFT);
                        } else {
                            BaseApplication.getInstance().getCurrentActivity().showMessageWithGravity(
                                    BaseApplication.getInstance().getString(R.string.sys_msg),
                                    BaseApplication.getInstance().getString(R.string.opened_order_confirm),
                                    Gravity.LEFT);
                        }
                        try {
                            fileManager.writePersistenceData("LIGHTNING_OUT_BOARD_FUTURES_ORDER_SETTING_KEY",
                                    m_Gson.toJson(m_LightningSetting));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        hidePopupLoading();
                    }, 1500);
                } else {
                    try {
                        fileManager.writePersistenceData("LIGHTNING_OUT_BOARD_FUTURES_ORDER_SETTING_KEY",
                                m_Gson.toJson(m_LightningSetting));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    hidePopupLoading();
                }
            } else {
                hidePopupLoading();
            }
        });
        t.show();
        showPopupLoading();
    }

    /**
     * The stop-order settings dialog applies its stop quantity and persists the whole config, just
     * as the order setting popup does without the delay.
     */
    private void showPopupLightningStopSetting() {
        FileManager fileManager = BaseApplication.getInstance().getFileManager();
        LightningStopSettingDialog t = new LightningStopSettingDialog();
        t.setConfirmListener(setting -> {
            if (setting != null) {
                m_LightningSetting = setting;
                setQuantity(String.valueOf(setting.stopOrderQuantity), false);
                try {
                    fileManager.writePersistenceData("LIGHTNING_OUT_BOARD_FUTURES_ORDER_SETTING_KEY",
                            m_Gson.toJson(m_LightningSetting));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hidePopupLoading();
            } else {
                hidePopupLoading();
            }
        });
        t.show2();
        showPopupLoading();
    }

    /**
     * Accepts whole quantities from 1 up to the market limit. A larger value is cut to the limit;
     * zero, negatives and non-numbers fall back to the mode's default quantity. Empty input is
     * ignored and the old text stays. Snackbars appear only for typed input.
     */
    private void setQuantity(String value, boolean isEnterKey) {
        if (!TextUtils.isEmpty(value)) {
            try {
                long quantity = Long.parseLong(value);
                long maxQuantity = SymbolCache.MarketType.OutBoardFutures.getLimit();
                // For example, if getLimit returned 50, "80" would display as 50, "0" would show
                // the configured default, and "12" would be kept as is.
                if (0 < quantity && quantity <= maxQuantity) {
                    m_TvOrderQuantity.setText(String.valueOf(quantity));
                } else if (quantity > maxQuantity) {
                    m_TvOrderQuantity.setText(String.valueOf(maxQuantity));
                    if (isEnterKey) {
                        Snackbar.make(m_TvOrderQuantity, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    // In NORMAL_FIX neither branch matches, so a rejected value leaves the
                    // previous quantity in place.
                    if (m_LightningMode == QuoteLightningOutBoardFuturesFragment.LightningMode.NORMAL) {
                        m_TvOrderQuantity.setText(String.valueOf(m_LightningSetting.orderQuantity));
                    } else if (m_LightningMode == QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
                        m_TvOrderQuantity.setText(String.valueOf(m_LightningSetting.stopOrderQuantity));
                    }

                    if (isEnterKey) {
                        Snackbar.make(m_TvOrderQuantity, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                }
            } catch (NumberFormatException ex) {
                if (m_LightningMode == QuoteLightningOutBoardFuturesFragment.LightningMode.NORMAL) {
                    m_TvOrderQuantity.setText(String.valueOf(m_LightningSetting.orderQuantity));
                } else if (m_LightningMode == QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
                    m_TvOrderQuantity.setText(String.valueOf(m_LightningSetting.stopOrderQuantity));
                }

                if (isEnterKey) {
                    Snackbar.make(m_TvOrderQuantity, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Accepts 0 to 100 ticks, and anything above 100 becomes 100. Negative or unparsable input
     * keeps the previous text; a snackbar is shown only when the user typed it.
     */
    private void setStopTick(String value, boolean isEnterKey) {
        if (!TextUtils.isEmpty(value)) {
            try {
                long stopTick = Long.parseLong(value);
                // For example, "150" becomes "100", "-1" is left out, and "7" is stored as is.
                if (0L <= stopTick && stopTick <= 100L) {
                    m_TvStopTick.setText(String.valueOf(stopTick));
                } else if (stopTick > 100) {
                    m_TvStopTick.setText(String.valueOf(100L));

                    if (isEnterKey) {
                        Snackbar.make(m_TvStopTick, R.string.err_stop_tick, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    if (isEnterKey) {
                        Snackbar.make(m_TvStopTick, R.string.err_stop_tick, Snackbar.LENGTH_SHORT).show();
                    }
                }
            } catch (NumberFormatException ex) {
                if (isEnterKey) {
                    Snackbar.make(m_TvStopTick, R.string.err_stop_tick, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Applies a mode on the main thread, and does nothing if it is already active. It clears the
     * lock, sets the order type, shadows and control state, resets the quantity (and the tick
     * outside STOP_PRICE), updates the adapter and refreshes the working-order totals.
     */
    private void setLightningMode(QuoteLightningOutBoardFuturesFragment.LightningMode mode) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_ClLightningMode.post(() -> setLightningMode(mode));
        } else {
            // Returning early when the mode is unchanged keeps a repeated call from clearing the
            // lock or overwriting the user's quantity.
            if (m_LightningMode != mode) {
                m_LightningMode = mode;
                // Any mode change requires unlocking again before the next order.
                m_ImgLock.setSelected(false);
                if (m_LightningMode == QuoteLightningOutBoardFuturesFragment.LightningMode.NORMAL) {
                    m_OrderTypeSpinner.setValue(OrderForm.OrderType.LIMIT);
                    m_TvNormal.setShadowLayer(CommonUtils.dpToPx(5.0f),
                            0, 0,
                            Color.BLACK);
                    m_TvStopPrice.setShadowLayer(CommonUtils.dpToPx(5.0f), 0, 0,
                            ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue18, null));
                    m_ClLightningMode.setSelected(false);
                    m_ClLightningMode.setEnabled(true);
                    setQuantity(String.valueOf(m_LightningSetting.orderQuantity), false);
                    setStopTick(m_DefTick, false);
                } else if (m_LightningMode == QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
                    m_OrderTypeSpinner.setValue(OrderForm.OrderType.STOP_LIMIT);
                    m_TvNormal.setShadowLayer(CommonUtils.dpToPx(5.0f), 0, 0,
                            ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue18, null));
                    m_TvStopPrice.setShadowLayer(CommonUtils.dpToPx(5.0f), 0, 0,
                            Color.BLACK);
                    m_ClLightningMode.setSelected(true);
                    m_ClLightningMode.setEnabled(true);
                    // STOP_PRICE keeps the current tick value, so a tick chosen earlier still
                    // applies after switching back into this mode.
                    setQuantity(String.valueOf(m_LightningSetting.stopOrderQuantity), false);
                } else if (m_LightningMode == QuoteLightningOutBoardFuturesFragment.LightningMode.NORMAL_FIX) {
                    m_OrderTypeSpinner.setValue(OrderForm.OrderType.LIMIT);
                    m_TvNormal.setShadowLayer(0, 0, 0,
                            ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_00, null));
                    m_TvStopPrice.setShadowLayer(0, 0, 0,
                            ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_00, null));
                    m_ClLightningMode.setEnabled(false);
                    setQuantity(String.valueOf(m_LightningSetting.orderQuantity), false);
                    setStopTick(m_DefTick, false);
                }

                // The instanceof check also covers a null adapter, before the ladder is built. The
                // adapter takes the new mode so it shows the matching working-order cells.
                RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();
                if (adapter instanceof QuoteLightningRowAdapter) {
                    ((QuoteLightningRowAdapter) adapter).setDisplayMode(m_LightningMode);
                    adapter.notifyDataSetChanged();
                }

                updateBuyWorkOrderQuantity();
                updateSellWorkOrderQuantity();
                updateSellWorkStopPriceQuantity();
                updateBuyWorkStopPriceQuantity();
            }
        }
    }

    /**
     * Handles taps on ladder cells. Nothing happens until the lock is selected. The buy or sell
     * volume cell places an order at that row's price, and the working-quantity cells offer to
     * cancel all the side's orders at that exact price.
     */
    @Override
    public void onItemClick(View view, int priceTableIndex, int volumeIndex) {
        if (!m_ImgLock.isSelected()) {
            TipPopup tutorialTooltip = new TipPopup();
            tutorialTooltip.showTipFor(m_ImgLock, false, BaseApplication.getInstance().getString(R.string.prompt_order_lock));
            return;
        }

        // The row index from the adapter maps to its price key here. Empty prices are ignored.
        String price = m_PriceSortTable.keyAt(priceTableIndex);
        if (!TextUtils.isEmpty(price)) {
            int id = view.getId();
            if (id == R.id.lightning_row_buy_vol_tv) {
                newOrder(OrderForm.OrderSide.BUY, price);
            } else if (id == R.id.lightning_row_sell_vol_tv) {
                newOrder(OrderForm.OrderSide.SELL, price);
            } else if (id == R.id.lightning_row_buy_work_quantity_tv) {
                TradingReportManager tradingManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                RestockingOrderStore od = (RestockingOrderStore) tradingManager.findAccountHandler(
                        SymbolCache.MarketType.OutBoardFutures, tradingManager.getFirstOutBoardAccount());
                if (od != null) {
                    if (m_LightningMode != QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
                        Collection<OrderRecord> orders = od.getLimitOrMarketOrdersAt(
                                m_Symbol, OrderForm.OrderSide.BUY, false, price);
                        if (orders.size() > 0) {
                            ArrayList<DialogActivity.DialogButton> dialogButtons = new ArrayList<>();
                            dialogButtons.add(new DialogActivity.DialogButton(
                                    BaseApplication.getInstance().getString(R.string.delete_order_confirm),
                                    "0", () -> {
                                for (OrderRecord order : orders) {
                                    tradingManager.sendCancelOrder(new OrderForm(order));
                                }
                            }));

                            dialogButtons.add(new DialogActivity.DialogButton("", "0", 4, null));
                            dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));

                            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                    BaseApplication.getInstance().getString(R.string.delete_order),
                                    String.format(BaseApplication.getInstance().getString(R.string.delete_all_order_by_price_msg),
                                            price),
                                    dialogButtons, Gravity.LEFT);
                        }
                    } else {
                        Collection<OrderRecord> orders = od.getLimitOrMarketOrdersAt(
                                m_Symbol, OrderForm.OrderSide.BUY, true, price);
                        if (orders.size() > 0) {
                            ArrayList<DialogActivity.DialogButton> dialogButtons = new ArrayList<>();
                            dialogButtons.add(new DialogActivity.DialogButton(
                                    BaseApplication.getInstance().getString(R.string.delete_order_confirm),
                                    "0", () -> {
                                for (OrderRecord order : orders) {
                                    tradingManager.sendCancelOrder(new OrderForm(order));
                                }
                            }));
                            dialogButtons.add(new DialogActivity.DialogButton("", "0", 4, null));
                            dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));

                            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                    BaseApplication.getInstance().getString(R.string.delete_order),
                                    String.format(BaseApplication.getInstance().getString(R.string.delete_all_order_by_price_msg),
                                            price),
                                    dialogButtons, Gravity.LEFT);
                        }
                    }
                }
            } else if (id == R.id.lightning_row_sell_work_quantity_tv) {
                TradingReportManager tradingManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                RestockingOrderStore od = (RestockingOrderStore) tradingManager.findAccountHandler(
                        SymbolCache.MarketType.OutBoardFutures, tradingManager.getFirstOutBoardAccount());
                if (od != null) {
                    if (m_LightningMode != QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
                        Collection<OrderRecord> orders = od.getLimitOrMarketOrdersAt(
                                m_Symbol, OrderForm.OrderSide.SELL, false, price);
                        if (orders.size() > 0) {
                            ArrayList<DialogActivity.DialogButton> dialogButtons = new ArrayList<>();
                            dialogButtons.add(new DialogActivity.DialogButton(
                                    BaseApplication.getInstance().getString(R.string.delete_order_confirm),
                                    "0", () -> {
                                for (OrderRecord order : orders) {
                                    tradingManager.sendCancelOrder(new OrderForm(order));
                                }
                            }));
                            dialogButtons.add(new DialogActivity.DialogButton("", "0", 4, null));
                            dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));

                            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                    BaseApplication.getInstance().getString(R.string.delete_order),
                                    String.format(BaseApplication.getInstance().getString(R.string.delete_all_order_by_price_msg),
                                            price),
                                    dialogButtons, Gravity.LEFT);
                        }
                    } else {
                        Collection<OrderRecord> orders = od.getLimitOrMarketOrdersAt(
                                m_Symbol, OrderForm.OrderSide.SELL, true, price);
                        if (orders.size() > 0) {
                            ArrayList<DialogActivity.DialogButton> dialogButtons = new ArrayList<>();
                            dialogButtons.add(new DialogActivity.DialogButton(
                                    BaseApplication.getInstance().getString(R.string.delete_order_confirm),
                                    "0", () -> {
                                for (OrderRecord order : orders) {
                                    tradingManager.sendCancelOrder(new OrderForm(order));
                                }
                            }));

                            dialogButtons.add(new DialogActivity.DialogButton("", "0", 4, null));
                            dialogButtons.add(new DialogActivity.DialogButton(
                                    BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));

                            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                    BaseApplication.getInstance().getString(R.string.delete_order),
                                    String.format(BaseApplication.getInstance().getString(R.string.delete_all_order_by_price_msg),
                                            price),
                                    dialogButtons, Gravity.LEFT);
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows pager visibility: becoming visible resumes and becoming hidden pauses. Both are
     * skipped before the view exists, since they touch views.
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
     * Resumes only when the page is the visible one in its pager, or when it is not in a pager at
     * all.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (m_bInViewPager) {
            resume();
        }
    }

    /**
     * Clears the lock, refreshes the working-order totals, and registers with every event bus this
     * fragment listens on. It then asks for the deal-report count and refreshes the connection
     * display.
     */
    private void resume() {
        m_ImgLock.setSelected(false);
        updateBuyWorkOrderQuantity();
        updateSellWorkOrderQuantity();
        updateSellWorkStopPriceQuantity();
        updateBuyWorkStopPriceQuantity();
        MasterApplication masterApplication = (MasterApplication) BaseApplication.getInstance();
        // Registration happens before the requests that follow, so their answers reach this
        // fragment's subscribers.
        masterApplication.getAjaxManager().getEventBus().register(this);
        masterApplication.getEventTracker().getQuoteManager().getEventBus().register(this);
        queryProductList();
        JsMessageHandler inBoard = masterApplication.getEventHandler();
        inBoard.getEventBus().register(this);
        // The answer comes back as the event that onBadgeUpdate handles.
        inBoard.send(JsMessageHandler.JsAction.GetDealReportCount);
        masterApplication.getDataStore().getEventBus().register(this);

        // The session half comes from the sync manager here, while networkChange and initTimer use
        // the heartbeat manager.
        updateConnectionUI(NetworkUtil.isNetworkAvailable(BaseApplication.getInstance()), masterApplication.getSyncManager().isConnected());
    }

    /**
     * Builds the ladder's price table around the market. Both bounds are widened by m_Range: the
     * upper one from the higher of deal price and reference close, the lower one from the lower of
     * the two. Without a reference close it does nothing, and onQuoteUpdate retries on the next
     * quote.
     */
    private void initData() {
        SymbolQuote symbol = m_Symbol;
        double refClose = symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN);
        if (!Double.isNaN(refClose)) {
            BigDecimal spaceUp, spaceDown;
            double dealPrice = symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN);
            if (Double.isNaN(dealPrice)) {
                dealPrice = refClose;
            }
            // For example, with a reference close of 100, a deal of 104, range 0.3 and a decimal
            // symbol: 104 × 1.3 = 135.2 and 100 × 0.7 = 70.0, so the bounds passed on are
            // "135.200000" and "70.000000".
            double upperLimit = Math.max(dealPrice, refClose);
            double lowerLimit = Math.min(dealPrice, refClose);
            String range = m_Range;
            // Clamps the range factor. An empty value becomes 0.3, "0.8" becomes 0.5, "0" or "-1"
            // becomes 0.3, and text that cannot be parsed also becomes 0.3.
            if (TextUtils.isEmpty(range)) {
                range = String.valueOf(0.3);
            } else {
                try {
                    double rangeDouble = Double.parseDouble(range);
                    if (rangeDouble > 0.5) {
                        range = String.valueOf(0.5);
                    } else if (rangeDouble <= 0) {
                        range = String.valueOf(0.3);
                    }
                } catch (Exception ex) {
                    range = String.valueOf(0.3);
                }
            }
            BigDecimal rangeBigDecimal = new BigDecimal(range);

            // The upper bound rounds HALF_UP and the lower bound HALF_DOWN. Fraction-quoted
            // symbols are rounded to whole numbers, all others to six decimals.
            spaceUp = BigDecimal.valueOf(upperLimit).multiply(new BigDecimal("1").add(rangeBigDecimal))
                    .setScale(m_IsFractionSymbol ? 0 : 6, RoundingMode.HALF_UP);
            spaceDown = BigDecimal.valueOf(lowerLimit).multiply(new BigDecimal("1").subtract(rangeBigDecimal))
                    .setScale(m_IsFractionSymbol ? 0 : 6, RoundingMode.HALF_DOWN);

            // requestOptions hands back one price string per call, and each becomes a row keyed by
            // that same string.
            LockedSortedMap<String, OrderBookRow> priceSort = new LockedSortedMap<>();
            symbol.requestOptions(spaceUp.toPlainString(), spaceDown.toPlainString(),
                    price -> {
                        OrderBookRow orderBook = new OrderBookRow();
                        orderBook.price = price;
                        priceSort.put(price, orderBook);
                    });
            // Three or more prices count as a usable ladder. It is installed, saved to history and
            // shown on the main thread, and then centred by clicking the position button.
            if (priceSort.size() > 2) {
                m_PriceSortTable = priceSort;
                writeHistory();
                m_RecyclerView.post(() -> {
                    m_RecyclerView.setAdapter(new QuoteLightningRowAdapter(m_PriceSortTable, m_Symbol,
                            m_LightningMode, m_IsFractionSymbol, this));
                    m_Position.performClick();
                });
            } else {
                // Fallback when the range produced two prices or fewer. The table is rebuilt from
                // the reference close, adjusted with AdjustMode.NON, using the price list
                // getCodesFor returns. If that adjustment fails, the table stays null.
                String refPriceStr = symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                StringBuffer price = new StringBuffer();
                if (symbol.requestBook(SymbolQuote.AdjustMode.NON, refPriceStr, price::append)) {
                    priceSort.clear();
                    for (String value : symbol.getCodesFor(6666, price.toString())) {
                        OrderBookRow orderBook = new OrderBookRow();
                        orderBook.price = value;
                        priceSort.put(value, orderBook);
                    }
                    m_PriceSortTable = priceSort;
                    writeHistory();
                    m_RecyclerView.post(() -> {
                        m_RecyclerView.setAdapter(new QuoteLightningRowAdapter(m_PriceSortTable, m_Symbol,
                                m_LightningMode, m_IsFractionSymbol, this));
                        m_Position.performClick();
                    });
                }
            }
        }
    }

    /**
     * Keeps a most-recent-first list of up to 20 symbols per login id. The current symbol is moved
     * to the front, and the whole list is written back as JSON.
     */
    private void writeHistory() {
        Gson gson = new Gson();
        // Keys the history by the login id, so each user keeps a separate list.
        String account = BaseApplication.getInstance().getModule(LoginManager.class).getIdno();
        try {
            ArrayList<OutBoardFuturesHistory> historyList = new ArrayList<>();
            //讀取歷史紀錄
            String historyStr = BaseApplication.getInstance().getFileManager()
                    .readPersistenceData(HistoryKey.HISTORY_OUT_BOARD_FUTURES.keyFor(account));
            // Unreadable JSON is logged and the list starts empty.
            if (historyStr != null) {
                try {
                    historyList = gson.fromJson(historyStr,
                            new TypeToken<ArrayList<OutBoardFuturesHistory>>() {
                            }.getType());
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
            //組建新紀錄
            OutBoardFuturesHistory history = new OutBoardFuturesHistory();
            // Equality checks on these three values decide which old entry is removed before the
            // new one goes to the front.
            history.id = m_Symbol.getCode();
            history.month = m_Symbol.getSuffix();
            history.name = m_Symbol.getName();
            //如有重複,移除舊紀錄
            if (historyList.contains(history)) {
                historyList.removeAll(Collections.singletonList(history));
            }
            //將新紀錄加入列表頭部
            historyList.add(0, history);
            //如超過設定最大個數,移除最舊紀錄
            if (historyList.size() > 20) {
                historyList.remove(20);
            }
            //寫入歷史記錄到檔案中
            BaseApplication.getInstance().getFileManager()
                    .writePersistenceData(HistoryKey.HISTORY_OUT_BOARD_FUTURES.keyFor(account),
                            gson.toJson(historyList));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors onResume: pausing only happens while the page counts as visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (m_bInViewPager) {
            pause();
        }
    }

    /**
     * Undoes resume: it stops the retry timer, drops the quote subscriptions, and unregisters from
     * the same buses.
     */
    private void pause() {
        cancelTimer();
        MasterApplication masterApplication = (MasterApplication) BaseApplication.getInstance();
        masterApplication.getEventTracker().getQuoteManager().unsubscribeQuotes();
        masterApplication.getEventTracker().getQuoteManager().getEventBus().unregister(this);
        masterApplication.getEventHandler().getEventBus().unregister(this);
        masterApplication.getDataStore().getEventBus().unregister(this);
        masterApplication.getAjaxManager().getEventBus().unregister(this);
    }

    /**
     * Handles quotes for the current symbol only, compared by identity. It updates the title with
     * the trade status and builds the ladder on the first usable quote. After that it redraws only
     * when a watched field changed.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onQuoteUpdate(Event_QuoteUpdate event) {
        if (event.m_Symbol != m_Symbol) {
            return;
        }
        SymbolQuote symbol = event.m_Symbol;
        if (m_TvTitle != null) {
            SymbolQuote.TradeStatus tradeStatus = symbol.getStatus();
            String status = BaseApplication.getInstance().getString(R.string.quote_lightning_out_board_futures_title);
            // Status_0 keeps the default title; any other status shows that status's label.
            if (tradeStatus != SymbolQuote.TradeStatus.Status_0) {
                status = tradeStatus.getLabel();
            }
            // The title post is skipped when the text is unchanged, since quote updates can arrive
            // many times a second.
            if (!status.contentEquals(m_TvTitle.getText())) {
                String finalStatus = status;
                m_TvTitle.post(() -> m_TvTitle.setText(finalStatus));
            }
        }

        // isFirstTime marks the quote that built the table, so the first draw happens even if no
        // watched field changed and the loading layer can be removed.
        boolean isFirstTime = false;
        if (m_PriceSortTable == null) {
            isFirstTime = true;
            initData();
        }


        if (m_PriceSortTable != null) {
            // Intersects the watched fields with the changed ones. For example, an update changing
            // only a field outside m_UpdateSymbolFields leaves an empty list and skips the redraw.
            ArrayList<SymbolQuote.QuoteField> updateFields = new ArrayList<>(m_UpdateSymbolFields);
            updateFields.retainAll(event.m_UpdateFileds);
            int size = updateFields.size();
            // If initData could not build a table, both steps are skipped, the loading layer
            // stays, and the next quote tries again.
            if (isFirstTime || updateFields.size() > 0) {
                updateAllPriceQuote();
            }
            // The loading layer comes down only once, on the quote that built the table.
            if (isFirstTime) {
                hideLoading();
            }
        }
    }

    /**
     * Maps each of the twenty order-book prices to its ladder row and writes that row's side and
     * volume. Rows filled last time are cleared first. One adapter range covering every touched
     * index is then redrawn on the main thread.
     */
    private void updateAllPriceQuote() {
        HashSet<Integer> priceIndexSet = new HashSet<>();
        // The indices of cleared rows are also collected, so a row that has just lost its volume
        // is redrawn too.
        for (Map.Entry<Integer, OrderBookRow> entry : m_TempOrderBook.entrySet()) {
            priceIndexSet.add(entry.getKey());
            QuoteLightningOutBoardFuturesFragment.OrderBookRow orderBook = entry.getValue();
            orderBook.side = null;
            orderBook.volume = null;
        }
        m_TempOrderBook = new HashMap<>();

        // DEAL_PRICE is included so the last-trade row is marked as changed, but the switch below
        // gives it no side or volume.
        ArrayList<SymbolQuote.QuoteField> fieldList = new ArrayList<>();
        fieldList.addAll(SymbolQuote.QuoteField.getPriceFields());
        fieldList.add(SymbolQuote.QuoteField.DEAL_PRICE);

        for (SymbolQuote.QuoteField field : fieldList) {
            double value = m_Symbol.getDoubleOr(field, Double.NaN);
            if (!Double.isNaN(value)) {
                String price = m_Symbol.getValue(field);
                // Uses the same normalization as the position button, so book prices match the
                // table keys. For example, "101.00" is looked up as "101".
                if (price.contains("'") || price.contains("/")) {
                    price = m_Symbol.parseSymbol(price);
                } else {
                    price = new BigDecimal(price).stripTrailingZeros().toPlainString();
                }
                // Book prices outside the ladder give -1 and are skipped.
                int priceIndex = m_PriceSortTable.indexOf(price);
                if (priceIndex != -1) {
                    QuoteLightningOutBoardFuturesFragment.OrderBookRow orderBook = m_PriceSortTable.getAt(priceIndex);
                    if (orderBook != null) {
                        priceIndexSet.add(priceIndex);
                        m_TempOrderBook.put(priceIndex, orderBook);
                        // Each BUY_PRICEn or SELL_PRICEn field takes the volume from its matching
                        // level and marks the row's side. If two fields land on the same row, the
                        // later one in fieldList wins.
                        switch (field) {
                            case BUY_PRICE1:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL1);
                                m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL1);
                                orderBook.side = OrderForm.OrderSide.BUY;
                                break;
                            case BUY_PRICE2:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL2);
                                m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL2);
                                orderBook.side = OrderForm.OrderSide.BUY;
                                break;
                            case BUY_PRICE3:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL3);
                                m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL3);
                                orderBook.side = OrderForm.OrderSide.BUY;
                                break;
                            case BUY_PRICE4:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL4);
                                m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL4);
                                orderBook.side = OrderForm.OrderSide.BUY;
                                break;
                            case BUY_PRICE5:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL5);
                                m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL5);
                                orderBook.side = OrderForm.OrderSide.BUY;
                                break;
                            case BUY_PRICE6:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL6);
                                m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL6);
                                orderBook.side = OrderForm.OrderSide.BUY;
                                break;
                            case BUY_PRICE7:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL7);
                                m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL7);
                                orderBook.side = OrderForm.OrderSide.BUY;
                                break;
                            case BUY_PRICE8:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL8);
                                m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL8);
                                orderBook.side = OrderForm.OrderSide.BUY;
                                break;
                            case BUY_PRICE9:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL9);
                                m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL9);
                                orderBook.side = OrderForm.OrderSide.BUY;
                                break;
                            case BUY_PRICE10:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL10);
                                m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL10);
                                orderBook.side = OrderForm.OrderSide.BUY;
                                break;
                            case SELL_PRICE1:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL1);
                                m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL1);
                                orderBook.side = OrderForm.OrderSide.SELL;
                                break;
                            case SELL_PRICE2:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL2);
                                m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL2);
                                orderBook.side = OrderForm.OrderSide.SELL;
                                break;
                            case SELL_PRICE3:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL3);
                                m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL3);
                                orderBook.side = OrderForm.OrderSide.SELL;
                                break;
                            case SELL_PRICE4:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL4);
                                m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL4);
                                orderBook.side = OrderForm.OrderSide.SELL;
                                break;
                            case SELL_PRICE5:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL5);
                                m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL5);
                                orderBook.side = OrderForm.OrderSide.SELL;
                                break;
                            case SELL_PRICE6:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL6);
                                m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL6);
                                orderBook.side = OrderForm.OrderSide.SELL;
                                break;
                            case SELL_PRICE7:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL7);
                                m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL7);
                                orderBook.side = OrderForm.OrderSide.SELL;
                                break;
                            case SELL_PRICE8:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL8);
                                m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL8);
                                orderBook.side = OrderForm.OrderSide.SELL;
                                break;
                            case SELL_PRICE9:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL9);
                                m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL9);
                                orderBook.side = OrderForm.OrderSide.SELL;
                                break;
                            case SELL_PRICE10:
                                orderBook.volume = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL10);
                                m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL10);
                                orderBook.side = OrderForm.OrderSide.SELL;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // Notifies one range from the smallest to the largest touched index. For example, indices
        // {40, 45, 52} redraw 13 rows starting at 40. A single index uses notifyItemChanged.
        m_RecyclerView.post(() -> {
            //计算改变范围
            ArrayList<Integer> changeArrayList = new ArrayList<>(priceIndexSet);
            Collections.sort(changeArrayList);
            int size = changeArrayList.size();
            // Rows between the touched indices are redrawn as well, trading a few extra binds for
            // a single notification.
            if (size > 1) {
                int start = changeArrayList.get(0);
                int end = changeArrayList.get(size - 1);
                int count = end - start + 1;
                m_RecyclerView.getAdapter().notifyItemRangeChanged(start, count);
            } else if (size > 0) {
                m_RecyclerView.getAdapter().notifyItemChanged(changeArrayList.get(0));
            }
        });
    }

    /**
     * ColorStateList picks the first matching entry, so enabled and selected must come before
     * enabled alone, with the empty state last as the disabled catch-all.
     */
    private ColorStateList createColorStateList(int noSelected, int selected, int disable) {
        final int colors[] = new int[]{selected, noSelected, disable};
        final int states[][] = new int[][]{{android.R.attr.state_enabled, android.R.attr.state_selected}, {android.R.attr.state_enabled}, {}};
        return new ColorStateList(states, colors);
    }

    /**
     * Draws the mode switch as seven stacked layers. The layers used for the knob sit in the right
     * half of a 120 × 39 dp track in STOP_PRICE and in the left half otherwise. NORMAL_FIX uses
     * grey colours instead of blue.
     */
    private LayerDrawable createLightningModeDrawable(QuoteLightningOutBoardFuturesFragment.LightningMode state) {
        final int width = (int) CommonUtils.dpToPx(120.0f);
        final int height = (int) CommonUtils.dpToPx(39.0f);
        final int strokeWidth = (int) CommonUtils.dpToPx(1.0f);
        final int strokeWidthHalf = (int) CommonUtils.dpToPx(0.5f);
        final int strokeWidthFour = (int) CommonUtils.dpToPx(4.0f);
        final int strokeWidthTwoHalf = (int) CommonUtils.dpToPx(2.5f);
        final int strokeWidthTen = (int) CommonUtils.dpToPx(10.0f);
        final int cornerRadius = (int) CommonUtils.dpToPx(10.0f);
        final int topRadiusX = (int) CommonUtils.dpToPx(12.5f);
        final int topRadiusY = (int) CommonUtils.dpToPx(7.0f);
        final int bottomLeftRadius = (int) CommonUtils.dpToPx(9.0f);
        final int bottomRightRadius = (int) CommonUtils.dpToPx(7.0f);
        LayerDrawable overlay = null;
        final Drawable[] drawables = new Drawable[7];
        // 底
        GradientDrawable layer0 = new GradientDrawable();
        layer0.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        layer0.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        // Only NORMAL_FIX changes the base colour; NORMAL and STOP_PRICE share the blue base.
        if (state == QuoteLightningOutBoardFuturesFragment.LightningMode.NORMAL_FIX) {
            layer0.setColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray11, null));
        } else {
            layer0.setColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue9, null));
        }
        layer0.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        layer0.setSize(width, height);
        drawables[0] = layer0;
        // 底陰影
        GradientDrawable layer1 = new GradientDrawable();
        layer1.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        layer1.setColor(Color.BLACK);
        drawables[1] = layer1;
        // 上邊
        GradientDrawable layer2 = new GradientDrawable();
        layer2.setCornerRadii(new float[]{topRadiusX, topRadiusY, topRadiusX, topRadiusY, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        layer2.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        layer2.setColors(new int[]{
                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray13, null),
                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_black5, null)
        });
        layer2.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawables[2] = layer2;
        // 左邊
        GradientDrawable layer3 = new GradientDrawable();
        layer3.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        layer3.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        if (state == QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
            layer3.setColors(new int[]{
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_00, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_80, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_80, null)
            });
        } else {
            layer3.setColors(new int[]{
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_80, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_80, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_00, null)
            });
        }
        layer3.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawables[3] = layer3;
        // 中間
        GradientDrawable layer4 = new GradientDrawable();
        layer4.setCornerRadii(new float[]{bottomLeftRadius, bottomLeftRadius, bottomLeftRadius, bottomLeftRadius, bottomLeftRadius, bottomLeftRadius, bottomLeftRadius, bottomLeftRadius});
        layer4.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        if (state == QuoteLightningOutBoardFuturesFragment.LightningMode.NORMAL_FIX) {
            layer4.setColors(new int[]{
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray9, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray14, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray9, null)
            });
        } else {
            layer4.setColors(new int[]{
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue10, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray14, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue11, null)
            });
        }
        layer4.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawables[4] = layer4;
        // 下陰影
        GradientDrawable layer5 = new GradientDrawable();
        layer5.setCornerRadii(new float[]{
                bottomLeftRadius, bottomLeftRadius, bottomLeftRadius, bottomLeftRadius, bottomLeftRadius, bottomLeftRadius, bottomLeftRadius, bottomLeftRadius
        });
        layer5.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        if (state == QuoteLightningOutBoardFuturesFragment.LightningMode.NORMAL_FIX) {
            layer5.setColors(new int[]{
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray15, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray12, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray16, null)
            });
        } else {
            layer5.setColors(new int[]{
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue12, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue13, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue14, null)
            });
        }
        layer5.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawables[5] = layer5;
        // 下邊
        GradientDrawable layer6 = new GradientDrawable();
        layer6.setCornerRadii(new float[]{bottomRightRadius, bottomRightRadius, bottomRightRadius, bottomRightRadius, bottomRightRadius, bottomRightRadius, bottomRightRadius, bottomRightRadius});
        layer6.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        if (state == QuoteLightningOutBoardFuturesFragment.LightningMode.NORMAL_FIX) {
            layer6.setColors(new int[]{
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray12, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray13, null)
            });
        } else {
            layer6.setColors(new int[]{
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue15, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue16, null)
            });
        }
        layer6.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawables[6] = layer6;
        // The array order sets the drawing order: layer 0 is painted first and layer 6 on top.
        overlay = new LayerDrawable(drawables);
        overlay.setLayerInset(0, 0, 0, 0, 0);
        overlay.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
        overlay.setLayerInset(2, strokeWidth, strokeWidth + strokeWidthTwoHalf, strokeWidth, strokeWidth);
        // STOP_PRICE insets the knob layers by half the width on the left, which moves them to the
        // right half. For example, with a 120 dp width the knob starts 60 dp from the left edge.
        // The +strokeWidth and −strokeWidth terms cancel, leaving width/2 + strokeWidthHalf for
        // layer 5.
        if (state == QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
            overlay.setLayerInset(3, strokeWidthTen, 0, 0, 0);
            overlay.setLayerInset(4, width / 2, strokeWidth, strokeWidth, strokeWidth);
            overlay.setLayerInset(5, width / 2 + strokeWidth + strokeWidthHalf - strokeWidth, strokeWidth + strokeWidthHalf, strokeWidth + strokeWidthHalf, strokeWidth + strokeWidthHalf);
            overlay.setLayerInset(6, width / 2 + strokeWidth + strokeWidthHalf + strokeWidthFour - strokeWidth, strokeWidth + strokeWidthHalf + strokeWidthFour, strokeWidth + strokeWidthHalf + strokeWidthFour, strokeWidth + strokeWidthHalf + strokeWidthFour);
        } else {
            // NORMAL and NORMAL_FIX mirror those insets on the right side, so the knob sits in the
            // left half.
            overlay.setLayerInset(3, 0, 0, strokeWidthTen, 0);
            overlay.setLayerInset(4, strokeWidth, strokeWidth, width / 2, strokeWidth);
            overlay.setLayerInset(5, strokeWidth + strokeWidthHalf, strokeWidth + strokeWidthHalf, width / 2 + strokeWidth + strokeWidthHalf - strokeWidth, strokeWidth + strokeWidthHalf);
            overlay.setLayerInset(6, strokeWidth + strokeWidthHalf + strokeWidthFour, strokeWidth + strokeWidthHalf + strokeWidthFour, width / 2 + strokeWidth + strokeWidthHalf + strokeWidthFour - strokeWidth, strokeWidth + strokeWidthHalf + strokeWidthFour);
        }
        return overlay;
    }

    //倒數計時器
    class RetryTimer extends CountDownTimer {
        TextView message;

        /**
         * Runs 4 s with a tick every 500 ms and changes the retry message as time runs down. When
         * it ends, initTimer starts a new one only if the connection is still down.
         */
        public RetryTimer(TextView message) {
            super(4000, 500);
            this.message = message;
        }

        /**
         * Picks the message by remaining time. For example, 3500 ms shows the first message and
         * 1500 ms the one before the last. The text change is posted to the TextView's thread.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            message.post(() -> {
                if (millisUntilFinished < 1000) {
                    message.setText(R.string.retrying_connect_to_server3);
                } else if (millisUntilFinished < 2000) {
                    message.setText(R.string.retrying_connect_to_server2);
                } else if (millisUntilFinished < 3000) {
                    message.setText(R.string.retrying_connect_to_server1);
                } else if (millisUntilFinished < 4000) {
                    message.setText(R.string.retrying_connect_to_server);
                }
            });
        }

        /**
         * Restarting through initTimer, rather than calling start again, rechecks the connection
         * before each new four-second cycle.
         */
        @Override
        public void onFinish() {
            QuoteLightningOutBoardFuturesFragment.this.initTimer();
        }
    }

    /**
     * One ladder row. price is its table key. volume and side are filled only while the price is
     * one of the current book levels, and are null otherwise.
     */
    class OrderBookRow {
        String price;
        String volume;
        OrderForm.OrderSide side;
    }

    /**
     * The ordinal is what gets cached in the arguments, so the order of these constants decides
     * which mode is restored. NORMAL_FIX places limit orders like NORMAL but disables the mode
     * switch.
     */
    protected enum LightningMode {
        NORMAL,
        // 觸價
        STOP_PRICE,
        NORMAL_FIX
    }
}
