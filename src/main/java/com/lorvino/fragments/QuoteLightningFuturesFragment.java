/*
 * Shows a tappable futures price ladder for one product and contract month, from which the user
 * places regular or touch-price orders, cancels working orders and closes open positions. onCreate
 * reads the fragment arguments and builds the month, account and product spinner bindings.
 * onCreateView loads the saved OrderSettings, wires every view and restores the mode, quantity and
 * day-trading choice. resume registers on three event buses and requests symbol info;
 * onSymbolInfoUpdate then picks a month, resolves m_Symbol and subscribes to quotes, and the first
 * matching onQuoteUpdate builds the price table and adapter. Bus handlers run on background
 * threads and share m_Symbol, m_PriceSortTable, m_LightningMode and m_FuturesLightningSetting, and
 * every view change is posted to the main thread. onDestroyView writes the mode, quantity,
 * day-trading flag and app bar state back into the arguments so the next onCreateView can restore
 * them.
 */
package com.lorvino.fragments;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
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

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.model.SymbolQuote.QuoteField;
import com.lorvino.core.order.AccountOrderReportCache;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.OrderForm.OrderSide;
import com.lorvino.core.order.OrderForm.OrderType;
import com.lorvino.core.order.OrderRecord;
import com.lorvino.core.order.OrderSettings;
import com.lorvino.core.order.TouchPrice;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.popup.LightningOrderSettingDialog;
import com.lorvino.popup.FuturesLightningSettingDialog;
import com.lorvino.popup.OpenInterestPopup;
import com.lorvino.popup.FuturesOrderConfirmDialog2;
import com.lorvino.popup.OrderConfirmDialog;
import com.lorvino.popup.TouchPricePopup2;
import com.lorvino.popup.TipPopup;
import com.lorvino.popup.TextBinder;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.HistoryKey;
import com.lorvino.common.network.NetworkStatus;
import com.lorvino.common.network.NetworkUtil;
import com.lorvino.event.js.Event_BadgeUpdate;
import com.lorvino.event.mqtt.Event_AccountReportUpdate;
import com.lorvino.event.mqtt.Event_DestroySymbolInfo;
import com.lorvino.event.mqtt.Event_InventoryUpdate;
import com.lorvino.event.mqtt.Event_QuoteUpdate;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.event.mqtt.Event_SymbolWorkOrderUpdate;
import com.lorvino.event.mqtt.Event_SymbolWorkTouchUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity;
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.pkt.js.FutureHistory;
import com.lorvino.pkt.mqtt.response.InventoryData;
import com.lorvino.util.FileManager;
import com.lorvino.util.LockedSortedMap;
import app.core.MasterApplication;
import app.widget.badge.BadgeView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements FuturesItemClickListener so the ladder adapter can report taps through onItemClick
 * with the tapped row and the clicked child view; the row index must match a position in
 * m_PriceSortTable for the price lookup to work.
 */
public class QuoteLightningFuturesFragment extends BaseFragment implements FuturesItemClickListener {

    //Constant
    private final String QUANTITY_CACHE_KEY = "Lightning_Quantity_Cache_Key";
    /**
     * Key in the fragment arguments under which onDestroyView records whether the app bar sat at y
     * == 0 (fully expanded); onCreateView reads it back with a default of false, so a first launch
     * starts collapsed.
     */
    private final String APP_BAR_LAYOUT_EXPANDED_CACHE_KEY = "Lightning_App_Bar_Layout_Expanded_Cache_Key";
    /**
     * Holds the FuturesPriceMode ordinal; because the value is stored as an ordinal, reordering
     * the enum constants would change which mode a saved value restores to.
     */
    private final String LIGHTNING_MODE_CACHE_KEY = "Lightning_Mode_Cache_Key";
    /**
     * Holds the DayTradingFlag code written by onDestroyView, which onCreateView parses back
     * through DayTradingFlag.fromYesNo.
     */
    private final String ORDER_DAY_TRADING_CACHE_KEY = "Order_Day_Trading_Cache_Key";

    //Model
    private Gson m_Gson;
    /**
     * Null until the first onSymbolInfoUpdate resolves it; quote, work-order, touch and inventory
     * events are matched against it with ==, so only the exact instance stored here counts as the
     * current symbol.
     */
    private SymbolQuote m_Symbol;
    /**
     * Starts as a fresh OrderSettings, is replaced in onCreateView by the JSON saved under
     * LIGHTNING_FUTURES_ORDER_SETTING_KEY, and is replaced again whenever a setting dialog
     * confirms; every save writes it back as JSON under that same key.
     */
    private OrderSettings m_FuturesLightningSetting;
    /**
     * Null until onCreateView first calls setLightningMode; that method skips any call that passes
     * the current value, so the null start makes the first call take effect.
     */
    private FuturesPriceMode m_LightningMode;
    /**
     * Visible height of the app bar, computed as the total scroll range minus the absolute
     * vertical offset; the position button subtracts it so the centred price lands in the visible
     * part of the list.
     */
    private int m_AppBarLayoutVerticalOffset;

    /**
     * Kept so a second tap on the open-interest button can dismiss the earlier popup, and so
     * onInventoryUpdate can push position data into it.
     */
    private OpenInterestPopup m_PopupInventory;
    /**
     * Confirmation dialog for regular ladder orders; newOrder dismisses any showing instance
     * before it builds a new one, and onBackPress closes it first.
     */
    private FuturesOrderConfirmDialog2 m_PopupFuturesOrderConfirm;
    /**
     * Confirmation dialog for closing a position chosen in the open-interest popup.
     */
    private OrderConfirmDialog m_PopupFuturesOrderConfirmEx;
    /**
     * Dialog for touch-price orders; like the other dialogs it is dismissed by onBackPress when
     * showing.
     */
    private TouchPricePopup2<Boolean> m_PopupFuturesTouchPrice;
    /**
     * Ladder rows keyed by price text exactly as SymbolQuote.getCodes returns it; indexOf gives
     * the adapter position. It stays null until a quote arrives for a symbol with more than two
     * codes.
     */
    private LockedSortedMap<String, FuturesRow> m_PriceSortTable;
    /**
     * Month spinner binding; its items come from m_MonthList, and it is attached to the view in
     * onSymbolInfoUpdate after that list exists.
     */
    private TextBinder.Binding<String> m_MonthSpinner;
    /**
     * Account spinner binding; it reads and writes the data store's current futures account
     * instead of a field here.
     */
    private TextBinder.Binding<String> m_AccountSpinner;

    //View
    private View m_TitleBarBg;
    private TextView m_TvTitle;
    private TextView m_TvConnection;

    /**
     * Overlay shown while the network or the sync connection is down; its touch listener consumes
     * every touch, which blocks the ladder underneath.
     */
    private View m_RlConnectionProgress;
    private ProgressBar m_ConnectionProgressBar;
    /**
     * Holds at most one retry timer, because initTimer and pause both go through cancelTimer
     * before anything else.
     */
    private CountDownTimer m_CountDownTimer;
    /**
     * Loading overlay that also consumes touches; showLoading and hideLoading are its only
     * togglers besides the initial call in onCreateView.
     */
    private RelativeLayout m_RlProgressBar;
    /**
     * Set by the keyboard listener registered in onViewCreated; a touch on the check-keyboard view
     * hides the keyboard only while this is true.
     */
    private boolean m_KeyboardUp = false;

    private View m_SymbolMonth;
    private TextView m_TvSymbolMonth;

    private View m_Account;
    private TextView m_TvAccount;

    private View m_Prod;
    private TextView m_TvProd;
    /**
     * Product spinner binding; an m_ProdId outside the four listed products maps to NON, which
     * makes onSymbolInfoUpdate write the raw symbol name into the product label.
     */
    private TextBinder.Binding<FuturesProduct> m_ProdSpinner;

    private RecyclerView m_RecyclerView;
    private BadgeView m_BadgeView;
    private AppBarLayout m_AppBarLayout;
    private View m_Position;
    private ImageView m_ImgLock;

    /**
     * The label is the quantity every order reads; the edit box beside it is only an input whose
     * text is validated into the label when it loses focus.
     */
    private TextView m_TvOrderQuantity;
    private EditText m_EdOrderQuantity;

    private TextView m_TvNormal;
    private TextView m_TvTouchPrice;
    /**
     * Container that toggles between NORMAL and TOUCH_PRICE when tapped; setLightningMode disables
     * it in NORMAL_FIX, which also switches its drawable to the gray variant.
     */
    private View m_ClLightningMode;

    /**
     * This label and the buy one below show a "(n)" total; in TOUCH_PRICE mode they count touch
     * orders, otherwise working orders, since both update pairs write the same views.
     */
    private TextView m_TvSellWorkOrderQuantity;
    private TextView m_TvBuyWorkOrderQuantity;
    private TextView m_TvOrderDayTrading;

    /**
     * Last visibility reported by setUserVisibleHint; onResume and onPause only resume or pause
     * while it is true, so a page hidden in a pager keeps its subscriptions off.
     */
    private boolean m_bInViewPager = true;
    /**
     * Product id from the arguments, defaulting to FITX; it selects which symbol info event is
     * accepted.
     */
    private String m_ProdId;
    /**
     * Contract month; cleared in onSymbolInfoUpdate when the new month list lacks it, and then
     * replaced by the first non-weekly month.
     */
    private String m_Month;
    /**
     * Rows filled with a side and quantity by the last updateAllPriceQuote, keyed by position, so
     * the next call can blank them before marking the new levels.
     */
    private HashMap<Integer, FuturesRow> m_TempOrderBook = new HashMap<>();

    //Support
    private ArrayList<QuoteField> m_UpdateSymbolFields;

    /**
     * Day-trading flag put on every new ladder and touch order; closePosition ignores it and sends
     * NOT_DAY_TRADING.
     */
    private OrderForm.DayTradingFlag m_OrderDayTrading = OrderForm.DayTradingFlag.NOT_DAY_TRADING;

    /**
     * Contract months from the latest symbol info; null before the first one arrives.
     */
    private ArrayList<String> m_MonthList;

    /**
     * When the loading overlay is visible, the connection overlay turns transparent and drops its
     * spinner so the two overlays do not stack a double dim and two spinners; otherwise it dims
     * and shows its own spinner. In both cases the connection overlay becomes visible.
     */
    private void showConnectionLoading() {
        if (m_RlProgressBar.getVisibility() == View.VISIBLE) {
            m_RlConnectionProgress.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_00, null));
            m_ConnectionProgressBar.setVisibility(View.GONE);
        } else {
            m_RlConnectionProgress.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_b2, null));
            m_ConnectionProgressBar.setVisibility(View.VISIBLE);
        }
        m_RlConnectionProgress.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE instead of GONE; showLoading and hideLoading test for VISIBLE, so both count as
     * hidden for them.
     */
    private void hideConnectionLoading() {
        m_RlConnectionProgress.setVisibility(View.INVISIBLE);
    }


    /**
     * Cancels any running timer, then starts a new one only while the sync connection or the
     * network is down. Because onFinish calls this again, the retry text keeps cycling every four
     * seconds until both are up, and then no new timer is created.
     */
    private void initTimer() {
        cancelTimer();
        final boolean mqtt_connected = ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected();
        final boolean isConnected = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
        if (!mqtt_connected || !isConnected)
            m_CountDownTimer = new ConnectionRetryTimer(m_TvConnection).start();
    }

    /**
     * Animates the connection text through four retry messages during each four-second round,
     * ticking every half second.
     */
    class ConnectionRetryTimer extends CountDownTimer {

        TextView connectionText;

        public ConnectionRetryTimer(TextView connectionText) {
            // A 4000 ms round with a tick every 500 ms gives about eight ticks per round, two per
            // message.
            super(4 * 1000, 500);
            this.connectionText = connectionText;
        }

        @Override
        public void onTick(final long millisUntilFinished) {
            // Worked values: 3500 ms left selects retrying_connect_to_server, 2500 ms the variant
            // ending in 1, 1500 ms the one ending in 2, and 500 ms the one ending in 3; a value of
            // 4000 ms or more matches no branch and leaves the text as it is.
            connectionText.post(() -> {
                if (millisUntilFinished < 1 * 1000) {
                    connectionText.setText(R.string.retrying_connect_to_server3);
                } else if (millisUntilFinished < 2 * 1000) {
                    connectionText.setText(R.string.retrying_connect_to_server2);
                } else if (millisUntilFinished < 3 * 1000) {
                    connectionText.setText(R.string.retrying_connect_to_server1);
                } else if (millisUntilFinished < 4 * 1000) {
                    connectionText.setText(R.string.retrying_connect_to_server);
                }
            });
        }

        @Override
        public void onFinish() {
            // Rechecks the connection via initTimer, which either starts the next round or stops
            // the cycle once both the network and the sync connection are up.
            initTimer();
        }
    }

    /**
     * Cancels and clears the timer so a later initTimer starts from a clean state; a second call
     * does nothing.
     */
    private void cancelTimer() {
        if (m_CountDownTimer != null) {
            m_CountDownTimer.cancel();
            m_CountDownTimer = null;
        }
    }

    // Product enum
    enum FuturesProduct {
        /**
         * NON carries resource id 0 and is the fallback for ids that match no product.
         */
        NON(0),
        FITX(R.string.futures_tab_fitx_symbol_name),
        FITE(R.string.futures_tab_fite_symbol_name),
        FITF(R.string.futures_tab_fitf_symbol_name),
        FIMTX(R.string.futures_tab_fimtx_symbol_name);

        private int nameResId;

        FuturesProduct(int nameResId) {
            this.nameResId = nameResId;
        }

        /**
         * Linear scan comparing each constant's name exactly (case-sensitive); a null or unknown
         * id returns NON.
         */
        public static FuturesProduct fromName(String prodId) {
            FuturesProduct fd = NON;
            for (FuturesProduct supportedDurations : values())
                if (supportedDurations.name().equals(prodId)) {
                    fd = supportedDurations;
                    break;
                }
            return fd;
        }

        /**
         * A resource lookup failure is caught and logged and yields an empty string; the product
         * spinner never asks NON for its name because formatItem returns "" for it first.
         */
        public String getDisplayName() {
            String displayName = "";
            try {
                displayName = BaseApplication.getInstance().getResources().getString(nameResId);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            return displayName;
        }

    }

    public QuoteLightningFuturesFragment() {
        // Required empty public constructor
    }

    public void changeSymbol(String newProdId, String newMonth) {

    }

    /**
     * NORMAL and TOUCH_PRICE are the two states of the mode switch; NORMAL_FIX disables the switch
     * and the settings button, and it places regular orders like NORMAL.
     */
    protected enum FuturesPriceMode {
        NORMAL,
        TOUCH_PRICE,
        NORMAL_FIX,;
    }

    /**
     * Opens the regular-order setting dialog and shows the loading overlay, which every path of
     * the callback hides again; a null result means the dialog was dismissed, and nothing is saved
     * or changed.
     */
    private void showPopupFuturesLightningOrderSetting(View anchor) {

        final FileManager fileManager = BaseApplication.getInstance().getFileManager();

        final LightningOrderSettingDialog popup = new LightningOrderSettingDialog();
        popup.setOnConfirmListener((confirmedSetting) -> {

            if (confirmedSetting != null) {

                // The previous setting is captured before it is replaced, so a change in closeConfirm can be
                // detected.
                OrderSettings oldSetting = m_FuturesLightningSetting;

                m_FuturesLightningSetting = confirmedSetting;

                // The confirmed default quantity goes through setQuantity without a message, so
                // the label is refreshed and an out-of-range default is capped or replaced
                // quietly.
                final String quantity = String.valueOf(m_FuturesLightningSetting.orderQuantity);

                setQuantity(quantity, false);

                // When closeConfirm changes, a message matching its new value is shown after 1.5 s, and the
                // save and hideLoading wait for that too. When closeConfirm is unchanged, the save is
                // immediate.
                if (oldSetting.closeConfirm != m_FuturesLightningSetting.closeConfirm) {

                    // The delayed block runs on the anchor view's queue, so the message, the save
                    // and hideLoading all happen together 1.5 s after the dialog closes.
                    anchor.postDelayed(() -> {

                        if (m_FuturesLightningSetting.closeConfirm) {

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
                            // A failed write is logged and ignored; the new setting stays in
                            // memory for this session and hideLoading still runs.
                            fileManager.writePersistenceData("LIGHTNING_FUTURES_ORDER_SETTING_KEY", m_Gson.toJson(m_FuturesLightningSetting));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        hideLoading();

                    }, 1500);

                } else {

                    try {
                        fileManager.writePersistenceData("LIGHTNING_FUTURES_ORDER_SETTING_KEY", m_Gson.toJson(m_FuturesLightningSetting));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    hideLoading();

                }

            } else {

                hideLoading();

            }
        });
        // show4 is requested before showLoading, and the overlay stays up until the confirm
        // callback calls hideLoading.
        popup.show4();

        showLoading();
    }

    /**
     * Same flow as the order-setting dialog, but the quantity is seeded from touchOrderQuantity and the setting is
     * saved without a delayed message.
     */
    private void showPopupFuturesLightningTouchSetting() {

        // Same save path as the order setting, and the same rule that a null result only hides the
        // loading overlay.
        final FileManager fileManager = BaseApplication.getInstance().getFileManager();

        final FuturesLightningSettingDialog popup = new FuturesLightningSettingDialog();
        popup.setCallback((confirmedSetting) -> {

            if (confirmedSetting != null) {

                m_FuturesLightningSetting = confirmedSetting;

                final String quantity = String.valueOf(m_FuturesLightningSetting.touchOrderQuantity);

                setQuantity(quantity, false);

                try {
                    fileManager.writePersistenceData("LIGHTNING_FUTURES_ORDER_SETTING_KEY", m_Gson.toJson(m_FuturesLightningSetting));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                hideLoading();

            } else {

                hideLoading();

            }
        });
        // The overlay shown here is cleared by the callback on both the confirm and the dismiss
        // path.
        popup.show5();
        showLoading();
    }

    /**
     * Builds a CLOSE order on the opposite side of the selected inventory line at its market price
     * and sends it through the close-order confirmation dialog; nothing happens without both an
     * inventory line and a current symbol.
     */
    private void closePosition(InventoryData inventoryData) {
        if (inventoryData != null && m_Symbol != null) {

            final OrderForm orderForm = new OrderForm();
            orderForm.setDayTrading(OrderForm.DayTradingFlag.NOT_DAY_TRADING);
            orderForm.setTimeInForce(OrderForm.TimeInForce.ROD);

            // BUY inventory becomes a SELL order and SELL becomes BUY; any other code leaves the
            // side unset on the form.
            final OrderSide orderSide = OrderSide.fromCode(inventoryData.buySell);
            switch (orderSide) {
                case BUY:
                    orderForm.setSide(OrderSide.SELL);
                    break;
                case SELL:
                    orderForm.setSide(OrderSide.BUY);
                    break;
            }

            orderForm.setStrategy(OrderForm.OrderStrategy.CLOSE);
            orderForm.setSymbol(m_Symbol);

            // Defaults to 1 when the inventory quantity is not a whole number, so a malformed line
            // still closes one contract.
            long quantity = 1;
            try {
                quantity = Long.parseLong(inventoryData.quantity);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            orderForm.setOrderQuantity(quantity);

            // marketPrice must parse as a BigDecimal; stripping trailing zeros turns, for example,
            // "16850.00" into "16850".
            orderForm.setPrice(new BigDecimal(inventoryData.marketPrice).stripTrailingZeros().toPlainString());

            String account = ((MasterApplication)
                    BaseApplication.getInstance()).getDataStore().getFirstFuturesAccount();

            orderForm.setAccount(account);

            m_PopupFuturesOrderConfirmEx = new OrderConfirmDialog(BaseApplication.getInstance().
                    getString(R.string.popup_inventory_close_order_title), orderForm,
                    false, true,
                    true,
                    false,
                    true,
                    true
            );
            // Whatever the dialog result is, the loading overlay is cleared.
            m_PopupFuturesOrderConfirmEx.setResultCallback(confirmed -> {

                hideLoading();

            });

            // A zero or negative price shows no dialog and does not raise the loading overlay, so
            // the tap has no visible effect.
            if (orderForm.getPriceValue() > 0) {
                showLoading();
                m_PopupFuturesOrderConfirmEx.showDialog();
            }
        }
    }

    /**
     * Builds a regular order at the tapped row price using the lightning settings: time in force
     * from orderRole, strategy from orderStrategy, quantity from the label and the store's current
     * futures account. With closeConfirm off it goes through a confirmation dialog.
     */
    private void newOrder(OrderForm.OrderSide buySell, String price) {
        if (m_Symbol != null) {
            // Order
            final OrderForm orderForm = new OrderForm();

            // The day-trading flag comes from the toggle, not the settings, so it follows whatever
            // the user last chose on screen.
            orderForm.setDayTrading(m_OrderDayTrading);
            orderForm.setTimeInForce(OrderForm.TimeInForce.fromValue(m_FuturesLightningSetting.orderRole));
            orderForm.setSide(buySell);
            orderForm.setStrategy(OrderForm.OrderStrategy.fromCode(m_FuturesLightningSetting.orderStrategy));
            orderForm.setSymbol(m_Symbol);

            long quantity = 1;
            try {
                // The quantity is read from the label, not the edit box. A non-numeric label falls
                // back to 1, and the parsed value goes through setOrderQuantity.
                quantity = Long.parseLong(m_TvOrderQuantity.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            orderForm.setOrderQuantity(quantity);

            orderForm.setPrice(price);

            String account = ((MasterApplication)
                    BaseApplication.getInstance()).getDataStore().getFirstFuturesAccount();

            orderForm.setAccount(account);

            // When closeConfirm is true the order is sent straight away with no confirmation dialog.
            if (m_FuturesLightningSetting.closeConfirm) {

                ((MasterApplication) BaseApplication.getInstance()).getDataStore().sendNewOrder(orderForm);

            } else {

                // Only one confirmation dialog exists at a time; a tap while one is open replaces
                // it.
                if (m_PopupFuturesOrderConfirm != null && m_PopupFuturesOrderConfirm.isDialogShowing()) {
                    m_PopupFuturesOrderConfirm.dismissDialog();
                }
                m_PopupFuturesOrderConfirm = new FuturesOrderConfirmDialog2(
                        BaseApplication.getInstance().getString(R.string.popup_lightning_futures_order_confirm_title),
                        orderForm
                );
                // On confirm, closeConfirm is switched on and saved 1.5 s later together with a
                // notice, so after the first confirmed order every later ladder order skips this
                // dialog until the setting dialog turns confirmation back on.
                m_PopupFuturesOrderConfirm.setDismissCallback((confirmed) -> {
                    if (confirmed) {
                        //If confirmed
                        View v = getView();
                        if (v != null) {
                            v.postDelayed(() -> {
                                BaseApplication.getInstance().getCurrentActivity().showMessageWithGravity(
                                        BaseApplication.getInstance().getString(R.string.sys_msg),
                                        BaseApplication.getInstance().getString(R.string.closed_order_confirm),
                                        Gravity.LEFT);

                                try {
                                    FileManager fileManager = BaseApplication.getInstance().getFileManager();
                                    m_FuturesLightningSetting.closeConfirm = true;
                                    fileManager.writePersistenceData("LIGHTNING_FUTURES_ORDER_SETTING_KEY",
                                            m_Gson.toJson(m_FuturesLightningSetting));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                hideLoading();
                            }, 1500);
                        }
                    } else {
                        //If canceled
                        hideLoading();
                    }
                });
                // Rows whose price is not above zero open nothing; otherwise the loading overlay
                // is raised first and cleared by the dismiss callback.
                if (orderForm.getPriceValue() > 0) {
                    showLoading();
                    m_PopupFuturesOrderConfirm.show();
                }
            }
        }
    }

    /**
     * Builds a touch-price order at the tapped row. BUY triggers when the market goes above the
     * price and SELL when it goes below, and the same row price serves as both the limit and the
     * trigger. Unlike newOrder it always goes through the touch-price popup, whatever closeConfirm
     * is.
     */
    private void newTouchPrice(OrderForm.OrderSide orderSide, String price) {

        if (m_Symbol != null) {
            // Order
            final OrderForm orderForm = new OrderForm();
            orderForm.setDayTrading(m_OrderDayTrading);
            orderForm.setSide(orderSide);
            orderForm.setStrategy(OrderForm.OrderStrategy.fromCode(m_FuturesLightningSetting.touchOrderStrategy));
            // A LIMIT touch order rests as ROD; any other type is sent IOC, so it fills
            // immediately or is cancelled.
            final OrderType orderType = OrderType.fromCodeOne(m_FuturesLightningSetting.touchOrderType);
            orderForm.setOrderType(orderType);
            if (orderType == OrderType.LIMIT) {
                orderForm.setTimeInForce(OrderForm.TimeInForce.ROD);
            } else {
                orderForm.setTimeInForce(OrderForm.TimeInForce.IOC);
            }
            orderForm.setSymbol(m_Symbol);

            if (orderSide == OrderSide.BUY) {
                orderForm.setTouchCondition(OrderForm.TouchCondition.MORE_THAN);
            } else if (orderSide == OrderSide.SELL) {
                orderForm.setTouchCondition(OrderForm.TouchCondition.LESS_THAN);
            }

            // Same quantity rule as newOrder: the label text is parsed and non-numeric text falls
            // back to 1.
            long quantity = 1;
            try {
                quantity = Long.parseLong(m_TvOrderQuantity.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            orderForm.setOrderQuantity(quantity);

            orderForm.setPrice(price);
            orderForm.setTriggerPrice(price);

            String account = ((MasterApplication)
                    BaseApplication.getInstance()).getDataStore().getFirstFuturesAccount();

            orderForm.setAccount(account);

            // A previous touch popup still on screen is dismissed so only one exists.
            if (m_PopupFuturesTouchPrice != null && m_PopupFuturesTouchPrice.isDialogShowing()) {
                m_PopupFuturesTouchPrice.dismissDialog();
            }
            m_PopupFuturesTouchPrice = new TouchPricePopup2<>(BaseApplication.getInstance().getCurrentActivity(), orderForm);
            m_PopupFuturesTouchPrice.setCallback((confirmed) -> {

                hideLoading();

            });
            // With a trigger price of zero or below, the popup is not shown and the loading
            // overlay is not raised.
            if (orderForm.getTriggerPriceValue() > 0) {
                m_PopupFuturesTouchPrice.show();
                showLoading();
            }
        }
    }

    /**
     * Builds the ladder from every price code of the current symbol, one empty row per code, then
     * installs the adapter on the main thread. Symbols with two or fewer codes leave
     * m_PriceSortTable null, so onQuoteUpdate calls this again on the next quote.
     */
    private void initData() {

        ArrayList<String> priceList = m_Symbol.getCodes();

        if (priceList.size() > 2) {

            m_PriceSortTable = new LockedSortedMap<>();

            for (String key : priceList) {
                FuturesRow futuresRow = new FuturesRow();
                futuresRow.price = key;
                m_PriceSortTable.put(key, futuresRow);
            }

            // The adapter is attached on the UI thread because this runs from the background quote
            // handler; performClick then scrolls the list to the current deal price once the rows
            // exist.
            m_RecyclerView.post(() -> {

                m_RecyclerView.setAdapter(new QuoteLightningFuturesAdapter(m_PriceSortTable, m_Symbol, m_LightningMode, QuoteLightningFuturesFragment.this));
                m_Position.performClick();
            });
        }
    }

    /**
     * Repaints the best bid and ask levels. Rows marked by the previous call are blanked first,
     * then each positive price field is matched to its row and given a side and volume, and
     * finally one notify call covers the span of all touched rows.
     */
    private void updateAllPriceQuote() {

        final Set<Integer> positions = new HashSet<>();

        // Clear the rows filled by the previous update
        for (Map.Entry<Integer, FuturesRow> integerFuturesRowEntry : m_TempOrderBook.entrySet()) {

            final Integer key = integerFuturesRowEntry.getKey();

            positions.add(key);
            final FuturesRow futuresRow = integerFuturesRowEntry.getValue();
            futuresRow.side = null;
            futuresRow.quantity = null;
        }

        // A fresh map replaces the old one, so the next call blanks exactly the rows marked in
        // this call.
        m_TempOrderBook = new HashMap<>();

        // DEAL_PRICE is added so the last-trade row is also refreshed; the switch below has no
        // case for it, so that row is repainted without getting a side or quantity.
        final ArrayList<QuoteField> priceFields = new ArrayList<>(SymbolQuote.QuoteField.getPriceFields());
        priceFields.add(SymbolQuote.QuoteField.DEAL_PRICE);
        for (QuoteField field : priceFields) {
            // Written as !(x > 0), so zero, negative and NaN prices are all skipped.
            if (!(m_Symbol.getDouble(field) > 0)) {
                continue;
            }

            // Lookups are by exact string, so the normalized text must equal the key that getCodes
            // produced; for example, "16850.0" becomes "16850".
            String price = new BigDecimal(m_Symbol.getValue(field)).stripTrailingZeros().toPlainString();

            final int position = m_PriceSortTable.indexOf(price);
            FuturesRow row = m_PriceSortTable.getAt(position);

            // Only a price that yields a row is recorded; a price outside the table changes
            // nothing.
            if (row != null) {

                positions.add(position);

                m_TempOrderBook.put(position, row);

                switch (field) {
                    case BUY_PRICE1:
                        row.quantity = m_Symbol.getValue(QuoteField.BUY_VOL1);
                        m_Symbol.getLong(QuoteField.BUY_VOL1);
                        row.side = OrderSide.BUY;
                        break;
                    case BUY_PRICE2:
                        row.quantity = m_Symbol.getValue(QuoteField.BUY_VOL2);
                        m_Symbol.getLong(QuoteField.BUY_VOL2);
                        row.side = OrderSide.BUY;
                        break;
                    case BUY_PRICE3:
                        row.quantity = m_Symbol.getValue(QuoteField.BUY_VOL3);
                        m_Symbol.getLong(QuoteField.BUY_VOL3);
                        row.side = OrderSide.BUY;
                        break;
                    case BUY_PRICE4:
                        row.quantity = m_Symbol.getValue(QuoteField.BUY_VOL4);
                        m_Symbol.getLong(QuoteField.BUY_VOL4);
                        row.side = OrderSide.BUY;
                        break;
                    case BUY_PRICE5:
                        row.quantity = m_Symbol.getValue(QuoteField.BUY_VOL5);
                        m_Symbol.getLong(QuoteField.BUY_VOL5);
                        row.side = OrderSide.BUY;
                        break;
                    case SELL_PRICE1:
                        row.quantity = m_Symbol.getValue(QuoteField.SELL_VOL1);
                        m_Symbol.getLong(QuoteField.SELL_VOL1);
                        row.side = OrderSide.SELL;
                        break;
                    case SELL_PRICE2:
                        row.quantity = m_Symbol.getValue(QuoteField.SELL_VOL2);
                        m_Symbol.getLong(QuoteField.SELL_VOL2);
                        row.side = OrderSide.SELL;
                        break;
                    case SELL_PRICE3:
                        row.quantity = m_Symbol.getValue(QuoteField.SELL_VOL3);
                        m_Symbol.getLong(QuoteField.SELL_VOL3);
                        row.side = OrderSide.SELL;
                        break;
                    case SELL_PRICE4:
                        row.quantity = m_Symbol.getValue(QuoteField.SELL_VOL4);
                        m_Symbol.getLong(QuoteField.SELL_VOL4);
                        row.side = OrderSide.SELL;
                        break;
                    case SELL_PRICE5:
                        row.quantity = m_Symbol.getValue(QuoteField.SELL_VOL5);
                        m_Symbol.getLong(QuoteField.SELL_VOL5);
                        row.side = OrderSide.SELL;
                        break;
                }

            }
        }

        // Update row
        m_RecyclerView.post(() -> {
            // Worked example: rows 12 and 14 blanked and rows 13 and 15 newly marked give the
            // sorted list [12, 13, 14, 15], so notifyItemRangeChanged(12, 4) runs. Any rows in
            // between the extremes are rebound too, even if unchanged.
            final ArrayList<Integer> positionList = new ArrayList<>(positions);

            Collections.sort(positionList);

            int count = positionList.size();
            // Two or more positions use one range notify, a single position uses
            // notifyItemChanged, and an empty set notifies nothing.
            if (count > 1) {
                final int startIndex = positionList.get(0);
                final int endIndex = positionList.get(count - 1);

                final int countAgain = endIndex - startIndex + 1;

                m_RecyclerView.getAdapter().notifyItemRangeChanged(startIndex, countAgain);

            } else if (count > 0) {

                m_RecyclerView.getAdapter().notifyItemChanged(positionList.get(0));
            }
        });
    }

    /**
     * Rounded 6 dp button with a 1 dp stroke whose fill and stroke both change while it is
     * pressed.
     */
    private void setDeleteButtonBackground(View view) {

        final int fill = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.lightning_delete_button_bg, null);
        final int pressedFill = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.lightning_delete_button_pressed_bg, null);
        final int stroke = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.lightning_delete_button_stroke, null);
        final int pressedStroke = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.lightning_delete_button_pressed_stroke, null);

        final int corner = (int) CommonUtils.dpToPx(6);
        final int strokeSize = (int) CommonUtils.dpToPx(1);

        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        normal.setStroke(strokeSize, stroke, 0, 0);
        normal.setColor(fill);

        GradientDrawable pressed = new GradientDrawable();
        pressed.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        pressed.setStroke(strokeSize, pressedStroke, 0, 0);
        pressed.setColor(pressedFill);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        // StateListDrawable picks the first matching state, so the empty catch-all has to be added
        // after the pressed state or the pressed look would never show.
        drawable.addState(new int[]{}, normal);

        ViewCompat.setBackground(view, drawable);
    }

    /**
     * Rounded 8 dp shape where stroke and fill share the ml_white2 color, so the stroke blends
     * into the fill.
     */
    private void setSpinnerButtonBackground(View view) {

        final float corner = CommonUtils.dpToPx(8);
        final float size = CommonUtils.dpToPx(1);

        final int stroke = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        final int fill = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        drawable.setStroke((int) size, stroke, 0, 0);
        drawable.setColor(fill);

        ViewCompat.setBackground(view, drawable);

    }

    /**
     * Builds the same shape and colors as setSpinnerButtonBackground, applied here to the
     * day-trading toggle.
     */
    private void setWhiteButtonBackground(View view) {

        final float corner = CommonUtils.dpToPx(8);
        final float size = CommonUtils.dpToPx(1);

        final int stroke = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        final int fill = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        drawable.setStroke((int) size, stroke, 0, 0);
        drawable.setColor(fill);

        ViewCompat.setBackground(view, drawable);
    }

    /**
     * Vertical gray17-to-gray18 gradient with 8 dp corners; the pressed state reverses the
     * gradient, which makes the button look pushed in.
     */
    private void setButtonBackground(View view) {

        final int corner = (int) CommonUtils.dpToPx(8);

        final int normalStart = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray17, null);
        final int normalEnd = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray18, null);

        GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{normalStart, normalEnd});
        normal.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});

        GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{normalEnd, normalStart});
        pressed.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});

        GradientDrawable disable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{normalEnd, normalStart});
        disable.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{}, normal);

        ViewCompat.setBackground(view, drawable);

    }

    /**
     * The first matching state set wins: enabled and selected give OFF, enabled alone gives ON,
     * and anything else gives SELECTED_OFF. For m_TvTouchPrice (blue17, white, gray11) that is
     * white in TOUCH_PRICE, blue17 in NORMAL and gray11 in NORMAL_FIX.
     */
    private ColorStateList createColorStateList(int ON, int OFF, int SELECTED_OFF) {
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled, android.R.attr.state_selected},
                        new int[]{android.R.attr.state_enabled},
                        new int[]{}
                },
                new int[]{
                        OFF,
                        ON,
                        SELECTED_OFF
                }
        );
    }

    /**
     * Stacks seven rounded layers (background, outline, transparent band, half shade, top light,
     * its stroke and bottom shadow) into a switch image. The insets place the lit knob over the
     * right half in TOUCH_PRICE and the left half otherwise, and NORMAL_FIX swaps the blue palette
     * for grays.
     */
    private LayerDrawable createLightningModeDrawable(FuturesPriceMode futuresPriceMode) {

        // The width and height are only the background's intrinsic size; the half-width insets
        // below assume the drawn width matches maxSize.
        int maxSize = (int) CommonUtils.dpToPx(120);
        int mediumSize = (int) CommonUtils.dpToPx(39);

        int radius = (int) CommonUtils.dpToPx(10);

        // Outline
        int outlineExpand = (int) CommonUtils.dpToPx(1);
        int outlineRadius = radius;

        // Transparent
        int transparentOffsetY = (int) CommonUtils.dpToPx(2.5F);
        int transparentRadiusX = (int) CommonUtils.dpToPx(12.5F);
        int transparentRadiusY = (int) CommonUtils.dpToPx(7);

        // Top light
        int lightExpand = (int) CommonUtils.dpToPx(0.5F);
        int lightRadius = (int) CommonUtils.dpToPx(9);

        // Bottom shadow
        int shadowExpand = (int) CommonUtils.dpToPx(4);
        int shadowRadius = (int) CommonUtils.dpToPx(7);

        Drawable[] drawableList = new Drawable[]{
                // Background
                new GradientDrawable()
                {
                    {
                        setCornerRadii(new float[]{radius,radius,radius,radius,radius,radius,radius,radius});
                        setOrientation(Orientation.LEFT_RIGHT);
                        if (futuresPriceMode == FuturesPriceMode.NORMAL_FIX) {
                            setColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray11, null));
                        } else {
                            setColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue9, null));
                        }
                        setGradientType(GradientDrawable.RECTANGLE);
                        // Gives the background an intrinsic size of 120 by 39 dp, which the layer
                        // stack reports as its own size.
                        setSize(maxSize, mediumSize);
                    }
                }
                ,
                // Outline
                new GradientDrawable()
                {
                    {
                        setCornerRadii(new float[]{outlineRadius,outlineRadius,outlineRadius,outlineRadius,outlineRadius,outlineRadius,outlineRadius,outlineRadius});
                        // Opaque black; inset by 1 dp inside the background, it shows a thin rim
                        // of the background color around it.
                        setColor(0xff000000);
                    }
                }
                ,
                // Transparent
                new GradientDrawable()
                {
                    {
                        // The top two corners use separate x and y radii, 12.5 dp and 7 dp, for an
                        // elliptical top edge, while the bottom corners use the regular radius.
                        setCornerRadii(new float[]{transparentRadiusX,transparentRadiusY,transparentRadiusX,transparentRadiusY,radius,radius,radius,radius});
                        setOrientation(Orientation.TOP_BOTTOM);
                        setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray13, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_black5, null)});
                        setGradientType(GradientDrawable.RECTANGLE);
                    }
                }
                ,
                // Half shade
                new GradientDrawable()
                {
                    {
                        setCornerRadii(new float[]{radius,radius,radius,radius,radius,radius,radius,radius});
                        setOrientation(Orientation.LEFT_RIGHT);
                        // In TOUCH_PRICE the shade runs clear to dark from left to right and is
                        // inset from the left by the corner radius; the other modes reverse the
                        // colors and inset from the right, so the unlit half is always the dark
                        // one.
                        if (futuresPriceMode == FuturesPriceMode.TOUCH_PRICE) {
                            setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_00, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_80, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_80, null)});
                        } else {
                            setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_80, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_80, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_00, null)});
                        }
                        setGradientType(GradientDrawable.RECTANGLE);
                    }
                }
                ,
                // Top light
                new GradientDrawable()
                {
                    {
                        setCornerRadii(new float[]{lightRadius,lightRadius,lightRadius,lightRadius,lightRadius,lightRadius,lightRadius,lightRadius});
                        setOrientation(Orientation.TOP_BOTTOM);
                        if (futuresPriceMode == FuturesPriceMode.NORMAL_FIX) {
                            setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray9, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray14, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray9, null)});
                        } else {
                            setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue10, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray14, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue11, null)});
                        }
                        setGradientType(GradientDrawable.RECTANGLE);
                    }
                }
                ,
                // Top light stroke
                new GradientDrawable()
                {
                    {
                        setCornerRadii(new float[]{lightRadius,lightRadius,lightRadius,lightRadius,lightRadius,lightRadius,lightRadius,lightRadius});
                        setOrientation(Orientation.TOP_BOTTOM);
                        if (futuresPriceMode == FuturesPriceMode.NORMAL_FIX) {
                            setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray15, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray12, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray16, null)});
                        } else {
                            setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue12, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue13, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue14, null)});
                        }
                        setGradientType(GradientDrawable.RECTANGLE);
                    }
                }
                ,
                // Bottom shadow
                new GradientDrawable()
                {
                    {
                        setCornerRadii(new float[]{shadowRadius,shadowRadius,shadowRadius,shadowRadius,shadowRadius,shadowRadius,shadowRadius,shadowRadius});
                        setOrientation(Orientation.TOP_BOTTOM);
                        if (futuresPriceMode == FuturesPriceMode.NORMAL_FIX) {
                            setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray12, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray13, null)});
                        } else {
                            setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue15, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue16, null)});
                        }
                        setGradientType(GradientDrawable.RECTANGLE);
                    }
                }
        };

        LayerDrawable layerDrawable = new LayerDrawable(drawableList);

        // Background
        layerDrawable.setLayerInset(0, 0, 0, 0, 0);

        // Outline
        layerDrawable.setLayerInset(1, outlineExpand, outlineExpand, outlineExpand, outlineExpand);

        // Transparent
        layerDrawable.setLayerInset(2, outlineExpand, outlineExpand + transparentOffsetY, outlineExpand, outlineExpand);

        // TOUCH_PRICE pushes the light, stroke and shadow layers right by half the width. For
        // example, layer 5's left inset is outline + light + half width − outline, which is the
        // 0.5 dp light inset plus 60 dp.
        if (futuresPriceMode == FuturesPriceMode.TOUCH_PRICE) {

            layerDrawable.setLayerInset(3, radius, 0, 0, 0);

            // Top light
            layerDrawable.setLayerInset(4, maxSize / 2, outlineExpand, outlineExpand, outlineExpand);
            layerDrawable.setLayerInset(5, outlineExpand + lightExpand + (maxSize / 2) - outlineExpand, outlineExpand + lightExpand, outlineExpand + lightExpand, outlineExpand + lightExpand);

            // Bottom shadow
            layerDrawable.setLayerInset(6, outlineExpand + lightExpand + shadowExpand + (maxSize / 2) - outlineExpand, outlineExpand + lightExpand + shadowExpand, outlineExpand + lightExpand + shadowExpand, outlineExpand + lightExpand + shadowExpand);

        } else {

            // Mirror of the TOUCH_PRICE branch: the right insets carry the half width, so the knob
            // layers cover the left half.
            layerDrawable.setLayerInset(3, 0, 0, radius, 0);

            // Top light
            layerDrawable.setLayerInset(4, outlineExpand, outlineExpand, maxSize / 2, outlineExpand);
            layerDrawable.setLayerInset(5, outlineExpand + lightExpand, outlineExpand + lightExpand, outlineExpand + lightExpand + (maxSize / 2) - outlineExpand, outlineExpand + lightExpand);

            // Bottom shadow
            layerDrawable.setLayerInset(6, outlineExpand + lightExpand + shadowExpand, outlineExpand + lightExpand + shadowExpand, outlineExpand + lightExpand + shadowExpand + (maxSize / 2) - outlineExpand, outlineExpand + lightExpand + shadowExpand);

        }

        return layerDrawable;
    }

    /**
     * The three states map to the same view states that setLightningMode sets: selected for
     * TOUCH_PRICE, enabled but not selected for NORMAL, and disabled for NORMAL_FIX. The image
     * follows the mode only as far as its own enabled and selected states track the mode
     * container.
     */
    private void setLightningModeBackground(ImageView background) {

        final StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}, createLightningModeDrawable(FuturesPriceMode.TOUCH_PRICE));
        drawable.addState(new int[]{android.R.attr.state_enabled}, createLightningModeDrawable(FuturesPriceMode.NORMAL));
        drawable.addState(new int[]{}, createLightningModeDrawable(FuturesPriceMode.NORMAL_FIX));

        background.setImageDrawable(drawable);
    }

    /**
     * The edit box gets a transparent fill with a 0.5 dp outline, while its container gets a
     * filled shape of the same color and corners.
     */
    private void setQuantityBackground(View edit, View background) {
        int stroke = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        int corner = (int) CommonUtils.dpToPx(8);
        int size = (int) CommonUtils.dpToPx(0.5F);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        drawable.setStroke(size, stroke, 0, 0);
        drawable.setColor(0);

        ViewCompat.setBackground(edit, drawable);

        int fill = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        int stroke2 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        GradientDrawable drawable2 = new GradientDrawable();
        drawable2.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        drawable2.setStroke(size, stroke2, 0, 0);
        drawable2.setColor(fill);

        ViewCompat.setBackground(background, drawable2);
    }

    /**
     * m_IsMainFragment is cleared before super.onAttach runs, so the base class already sees this
     * fragment as non-main during its own attach.
     */
    @Override
    public void onAttach(Activity activity) {
        m_IsMainFragment = false;
        super.onAttach(activity);
    }

    /**
     * Closes the first open dialog in the order regular confirm, close-position confirm, touch
     * price, and returns true to consume the back press; with none open it returns false so the
     * caller handles back.
     */
    @Override
    public boolean onBackPress() {
        if (m_PopupFuturesOrderConfirm != null && m_PopupFuturesOrderConfirm.isDialogShowing()) {
            m_PopupFuturesOrderConfirm.dismissDialog();
            return true;
        }
        if (m_PopupFuturesOrderConfirmEx != null && m_PopupFuturesOrderConfirmEx.isDialogShowing()) {
            m_PopupFuturesOrderConfirmEx.dismissDialog();
            return true;
        }
        if (m_PopupFuturesTouchPrice != null && m_PopupFuturesTouchPrice.isDialogShowing()) {
            m_PopupFuturesTouchPrice.dismissDialog();
            return true;
        }
        return false;
    }

    /**
     * getArguments() must be non-null here, because the product, month and account are read from
     * it without a check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This Gson skips fields without @Expose, and every read and write of OrderSettings in
        // this class goes through it, so a new setting field needs that annotation to persist.
        m_Gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        final Bundle argument = getArguments();

        m_ProdId = argument.getString("LightningFuturesKeySymbolProdId", "FITX");
        m_Month = argument.getString("LightningFuturesKeySymbolMonth");
        String account = argument.getString("LightningFuturesKeyAccount");

        // Watched quote fields: only quote events that change at least one of these trigger a
        // ladder repaint in onQuoteUpdate.
        m_UpdateSymbolFields = new ArrayList<>();
        m_UpdateSymbolFields.addAll(SymbolQuote.QuoteField.getPriceFields());
        m_UpdateSymbolFields.addAll(SymbolQuote.QuoteField.getVolumeFields());
        m_UpdateSymbolFields.addAll(SymbolQuote.QuoteField.getPercentFields());
        m_UpdateSymbolFields.add(SymbolQuote.QuoteField.DEAL_PRICE);
        m_UpdateSymbolFields.add(SymbolQuote.QuoteField.REF_CLOSE);
        m_UpdateSymbolFields.add(SymbolQuote.QuoteField.HIGH_PRICE_LIMIT);
        m_UpdateSymbolFields.add(SymbolQuote.QuoteField.LOW_PRICE_LIMIT);

        // A non-empty account argument becomes the data store's current futures account, which
        // every order, count and cancel in this class reads through getFirstFuturesAccount.
        if (!TextUtils.isEmpty(account)) {
            MasterApplication app = (MasterApplication) BaseApplication.getInstance();
            TradingReportManager dataCache = app.getDataStore();
            dataCache.setFuturesAccount(account);
        }

        // Month binding whose items are m_MonthList, which may still be null before symbol info
        // arrives; apply clears the view's click listener and text.
        m_MonthSpinner = new TextBinder.Binding<String>() {

            @Override
            protected List<String> getItems() {
                return m_MonthList;
            }

            @Override
            protected String formatItem(String item) {
                return formatMonth(item);
            }

            protected String formatMonth(String item) {
                return item;
            }

            @Override
            public void setValue(String value) {
                setMonth(value);
            }

            @Override
            protected void apply(View view, TextView textView) {
                view.setOnClickListener(null);
                textView.setText(null);
            }

            @Override
            public String getValue() {

                return m_Month;
            }

            // An empty value, or the month already shown, is ignored; any other value goes to
            // changeSymbol with the current product.
            public void setMonth(String value) {

                if (!TextUtils.isEmpty(value) && !value.equals(m_Month)) {
                    changeSymbol(m_ProdId, value);
                }
            }

        };

        // Switching account repaints the whole ladder, recounts working and touch orders for the
        // new account and clears the lock, so the user has to re-arm before trading on the new
        // account.
        m_AccountSpinner = new TextBinder.Binding<String>() {
            @Override
            protected List<String> getItems() {
                return ((MasterApplication) BaseApplication.getInstance()).getDataStore().getFuturesAccounts();
            }

            @Override
            public String getValue() {
                return ((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstFuturesAccount();
            }

            @Override
            protected String formatItem(String item) {
                return ((MasterApplication) BaseApplication.getInstance()).getDataStore().normalizeFuturesAccount(item);
            }

            @Override
            public void setValue(String value) {
                final TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
                dataStore.setFuturesAccount(value);
                final RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();
                if (adapter != null) {
                    // The full refresh is posted so it runs on the UI thread after this method
                    // returns.
                    m_RecyclerView.post(adapter::notifyDataSetChanged);
                }

                updateBuyWorkOrderQuantity();
                updateSellWorkOrderQuantity();
                updateBuyWorkTouchPriceQuantity();
                updateSellWorkTouchPriceQuantity();

                m_ImgLock.setSelected(false);
            }

            @Override
            protected void apply(View view, TextView textView) {

            }
        };

        // The product list is fixed to four items; getValue maps m_ProdId through fromName, so an
        // unlisted id reads as NON.
        m_ProdSpinner = new TextBinder.Binding<FuturesProduct>() {
            @Override
            protected List<FuturesProduct> getItems() {
                return new ArrayList<FuturesProduct>() {{
                    add(FuturesProduct.FITX);
                    add(FuturesProduct.FITE);
                    add(FuturesProduct.FITF);
                    add(FuturesProduct.FIMTX);
                }};
            }

            @Override
            public FuturesProduct getValue() {
                if (m_ProdId != null) {
                    return FuturesProduct.fromName(m_ProdId);
                }
                return super.getValue();
            }

            @Override
            protected String formatItem(FuturesProduct item) {
                if (FuturesProduct.NON == item) {
                    return "";
                }
                // The display name is followed directly by the enum name, with no separator
                // between them.
                return item.getDisplayName() + item.name();
            }

            @Override
            public void setValue(FuturesProduct value) {
                // Ignores null and the product already selected; a new product goes to
                // changeSymbol with an empty month.
                if (value != null && !value.name().equals(m_ProdId)) {
                    changeSymbol(value.name(), "");
                }
            }

            @Override
            protected void apply(View view, TextView textView) {
            }
        };
    }


    /**
     * The settings are loaded before any view work, because setLightningMode and setQuantity near
     * the end read their default quantities.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FileManager fileManager = BaseApplication.getInstance().getFileManager();

        // A missing record or a parse error leaves the fresh default OrderSettings in place.
        m_FuturesLightningSetting = new OrderSettings();
        try {
            String str = fileManager.readPersistenceData("LIGHTNING_FUTURES_ORDER_SETTING_KEY");
            if (!TextUtils.isEmpty(str)) {
                m_FuturesLightningSetting = m_Gson.fromJson(str, OrderSettings.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final View view = inflater.inflate(R.layout.fragment_quote_lightning, container, false);
        /////////////////TITLE_BAR/////////////////
        m_TitleBarBg = view.findViewById(R.id.title_bar);

        m_TvTitle = view.findViewById(R.id.title_bar_tv);

        m_TvConnection = view.findViewById(R.id.title_bar_connection_tv);

        m_RlConnectionProgress = view.findViewById(R.id.quote_lightning_futures_connection_progress_rl);
        m_ConnectionProgressBar = view.findViewById(R.id.quote_lightning_futures_connection_progress_bar);

        // Consumes every touch on the connection overlay, so nothing under it can be tapped while
        // it is visible.
        m_RlConnectionProgress.setOnTouchListener((v, event) -> {
            return true;
        });
        // Returning true on the first ACTION_DOWN while the keyboard is up hides the keyboard and
        // swallows the touch, so that tap does not also reach the ladder and place an order.
        view.findViewById(R.id.quote_lightning_futures_check_keyboard).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // 判斷鍵盤顯示於關閉
                if (m_KeyboardUp == true) {
                    BaseApplication.getInstance().getActivityManager().hideKeyboard();
                    return true;
                }
            }
            return false;
        });

        m_RlProgressBar = view.findViewById(R.id.quote_lightning_futures_progressBar_rl);
        // The loading overlay also eats touches; the showLoading call below keeps it up until the
        // first quote builds the ladder.
        m_RlProgressBar.setOnTouchListener((v, event) -> true);
        showLoading();

        ///////////////MAIN_UI///////////////
        m_AppBarLayout = view.findViewById(R.id.quote_lightning_futures_app_bar_layout);
        // Restores the saved expanded state; the default false collapses the bar on a first
        // launch.
        m_AppBarLayout.setExpanded(getArguments().getBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false));
        // Worked example: a total scroll range of 300 px at offset −100 gives 200 px of app bar
        // still on screen.
        m_AppBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            m_AppBarLayoutVerticalOffset = appBarLayout.getTotalScrollRange() - Math.abs(verticalOffset);
        });
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) m_AppBarLayout.getLayoutParams();
        // The drag callback allows dragging the app bar from any position, including when the list
        // is not at its top.
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return true;
            }
        });
        layoutParams.setBehavior(behavior);

        // Scroll flags are applied in a posted runnable, so they are set after the view tree is
        // attached and laid out.
        view.findViewById(R.id.quote_lightning_futures_coordinator_layout).post(() -> {
            CollapsingToolbarLayout collapsingToolbarLayout = view.findViewById(R.id.quote_lightning_futures_collapsing_toolbar_layout);
            AppBarLayout.LayoutParams layoutParams2 = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
            layoutParams2.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            collapsingToolbarLayout.setLayoutParams(layoutParams2);
        });

        m_SymbolMonth = view.findViewById(R.id.quote_lightning_futures_symbol_month_rl);
        m_TvSymbolMonth = view.findViewById(R.id.quote_lightning_futures_symbol_month_tv);
        setSpinnerButtonBackground(m_SymbolMonth);
        m_Account = view.findViewById(R.id.quote_lightning_futures_account_rl);
        m_TvAccount = view.findViewById(R.id.quote_lightning_futures_account_tv);
        setSpinnerButtonBackground(m_Account);
        // Account and product are bound here; the month spinner is bound in onSymbolInfoUpdate
        // because its items only exist after symbol info arrives.
        TextBinder.bind(m_Account, m_TvAccount, m_AccountSpinner);
        m_Prod = view.findViewById(R.id.quote_lightning_futures_symbol_prod_rl);
        m_TvProd = view.findViewById(R.id.quote_lightning_futures_symbol_prod_tv);
        setSpinnerButtonBackground(m_Prod);
        TextBinder.bind(m_Prod, m_TvProd, m_ProdSpinner);

        view.findViewById(R.id.title_bar_back_mlimg).setOnClickListener(view1 -> {
            BaseApplication.getInstance().getCurrentActivity().onBackPressed();
        });
        view.findViewById(R.id.quote_lightning_futures_search_mlimg).setOnClickListener(view1 -> {

            final Bundle bundle = new Bundle();
            bundle.putString("viewId", "MAPP001105");
            BaseApplication.getInstance().getActivityManager().openView("Cordova",
                    bundle);
        });

        view.findViewById(R.id.title_bar_bell_mlimg).setOnClickListener(view1 -> {
            final Bundle bundle = new Bundle();
            BaseApplication.getInstance().getActivityManager().openView("DealReportSummary",
                    bundle);
        });

        ViewCompat.setBackground(view, null);

        // The settings button opens the regular-order settings in NORMAL and the touch settings in
        // TOUCH_PRICE; in NORMAL_FIX it does nothing.
        view.findViewById(R.id.title_bar_setting_mlimg).setOnClickListener((v) -> {
            if (this.m_LightningMode == FuturesPriceMode.NORMAL) {
                showPopupFuturesLightningOrderSetting(v);
            } else if (this.m_LightningMode == FuturesPriceMode.TOUCH_PRICE) {
                showPopupFuturesLightningTouchSetting();
            }
        });
        // The badge sits on the bell icon and stays hidden until onBadgeUpdate reports a positive
        // count.
        m_BadgeView = new BadgeView(container.getContext(), view.findViewById(R.id.title_bar_bell_mlimg));
        m_BadgeView.setIncludeFontPadding(false);
        m_BadgeView.setPadding((int) CommonUtils.dpToPx(1),
                (int) CommonUtils.dpToPx(0),
                (int) CommonUtils.dpToPx(1),
                (int) CommonUtils.dpToPx(1));
        m_BadgeView.setBadgePosition(1);
        m_BadgeView.setBadgeMargin((int) CommonUtils.dpToPx(27), (int) CommonUtils.dpToPx(8));
        m_BadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(14.5F));
        m_BadgeView.hide();

        m_RecyclerView = view.findViewById(R.id.quote_lightning_futures_recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(container.getContext());
        m_RecyclerView.setLayoutManager(layoutManager);
        // Animations are off, so the frequent per-row notifications from quote updates rebind in
        // place without flicker.
        m_RecyclerView.setAnimation(null);
        m_RecyclerView.setItemAnimator(null);
        m_RecyclerView.setHasFixedSize(true);
        final LockedSortedMap<String, FuturesRow> sampleSortTable = new LockedSortedMap<>();
        for (int i = 0; i < 20; i++) {
            final FuturesRow value = new FuturesRow();
            sampleSortTable.put(String.valueOf(i), value);
        }

        // Scrolls the ladder so the last trade price, or the reference close if there is no trade,
        // sits at the middle of the visible list. It needs m_Symbol and m_PriceSortTable, which
        // are both set when initData triggers it.
        m_Position = view.findViewById(R.id.quote_lightning_futures_position_img);
        m_Position.setOnClickListener((v -> {

            String price = "";
            // A zero or negative deal price leaves price empty, so the reference close is used
            // instead.
            if (m_Symbol.getDouble(QuoteField.DEAL_PRICE) > 0) {
                price = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)).stripTrailingZeros().toPlainString();
            }

            if (TextUtils.isEmpty(price))
                price = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE)).stripTrailingZeros().toPlainString();

            if (!TextUtils.isEmpty(price)) {
                LinearLayoutManager layoutManager1 = (LinearLayoutManager) m_RecyclerView.getLayoutManager();
                final int position = m_PriceSortTable.indexOf(price);
                // Worked example: a 1200 px list with 200 px of app bar showing scrolls the row to
                // a 500 px offset from the top.
                layoutManager1.scrollToPositionWithOffset(position, (m_RecyclerView.getHeight() - m_AppBarLayoutVerticalOffset) / 2);

                final int size = m_PriceSortTable.size();
                // Worked example: with 100 rows, position 98 gives 98 + 3 > 100, so the app bar
                // collapses to make room for the bottom rows.
                if (size > 3 && position + 3 > size) {
                    m_AppBarLayout.setExpanded(false);
                }
            }
        }));

        m_TvOrderQuantity = view.findViewById(R.id.quote_lightning_futures_order_quantity_tv);
        m_EdOrderQuantity = view.findViewById(R.id.quote_lightning_futures_order_quantity_ed);
        setQuantityBackground(m_EdOrderQuantity, view.findViewById(R.id.quote_lightning_futures_order_quantity_rl));
        // Gaining focus hides the label so the edit box can be typed in; losing focus moves the
        // typed text through setQuantity with messages on, clears the box and shows the label
        // again. An empty entry leaves the label unchanged.
        m_EdOrderQuantity.setOnFocusChangeListener((view2, hasFocus) -> {
            if (hasFocus) {
                m_TvOrderQuantity.setVisibility(View.INVISIBLE);
            } else {
                // The visibility check keeps a second focus loss from re-applying a quantity that
                // was already applied.
                if (m_TvOrderQuantity.getVisibility() != View.VISIBLE) {
                    String quantity = m_EdOrderQuantity.getText().toString();
                    m_EdOrderQuantity.setText("");
                    setQuantity(quantity, true);
                    m_TvOrderQuantity.setVisibility(View.VISIBLE);
                }
            }
        });

        m_ImgLock = view.findViewById(R.id.quote_lightning_futures_lock_img);
        // Unselected means locked: order taps, row cancels and both delete-all buttons show the
        // lock tip instead of acting.
        m_ImgLock.setSelected(false);
        // NORMAL toggles the lock freely. Any other mode, NORMAL_FIX included, first needs the
        // current account to pass hasAccountCondition and then checkTouchPriceProduct to approve
        // the symbol; a failed account check shows a no-permission message.
        m_ImgLock.setOnClickListener((v) -> {
            MasterApplication app = (MasterApplication) BaseApplication.getInstance();
            if (this.m_LightningMode == FuturesPriceMode.NORMAL) {
                v.setSelected(!v.isSelected());
            } else if (app.getSessionManager2().hasAccountCondition(app.getDataStore().getFirstFuturesAccount())) {
                if (checkTouchPriceProduct(m_Symbol)) {
                    v.setSelected(!v.isSelected());
                }
            } else {
                BaseApplication.getInstance().getCurrentActivity().showMessage(BaseApplication.getInstance().getString(R.string.sys_msg), BaseApplication.getInstance().getString(R.string.touch_price_account_no_permission));
            }
        });

        // Reading the key and then writing "N" means the tip appears only when no value was stored
        // before. If the read throws, the write is skipped and the tip is shown.
        String lightningFuturesLockTip = "";
        try {
            lightningFuturesLockTip = fileManager.readPersistenceData("LIGHTNING_FUTURES_LOCK_TIP_KEY");
            fileManager.writePersistenceData("LIGHTNING_FUTURES_LOCK_TIP_KEY", "N");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Show the lock tip only the first time
        if (TextUtils.isEmpty(lightningFuturesLockTip)) {
            m_ImgLock.post(() -> {
                final TipPopup tipPopup = new TipPopup();
                tipPopup.setRootBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_b2, null));
                tipPopup.showTipFor(m_ImgLock, true, BaseApplication.getInstance().getString(R.string.prompt_order_lock));
            });
        }

        m_TvBuyWorkOrderQuantity = view.findViewById(R.id.quote_lightning_futures_delete_buy_work_order_quantity_tv);
        View buyWorkOrderQuantityRl = view.findViewById(R.id.quote_lightning_futures_delete_buy_work_order_ll);
        setDeleteButtonBackground(buyWorkOrderQuantityRl);
        // Cancels every buy order of this symbol on the current account after a confirmation
        // dialog. In TOUCH_PRICE mode the buy touch orders are sent through sendTransfer instead
        // of regular cancels. With nothing to cancel, no dialog opens.
        buyWorkOrderQuantityRl.setOnClickListener(view2 -> {
            if (!m_ImgLock.isSelected()) {
                new TipPopup().showTipFor(m_ImgLock, false, BaseApplication.getInstance().getString(R.string.prompt_order_lock));
                return;
            }

            if (m_LightningMode != FuturesPriceMode.TOUCH_PRICE) {
                TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
                final AccountOrderReportCache accountOrderReportCache = (AccountOrderReportCache) dataStore.findAccountHandler(SymbolCache.MarketType.Futures, dataStore.getFirstFuturesAccount());

                if (accountOrderReportCache != null) {
                    // Only orders on the buy side of this symbol are listed; each record becomes a
                    // cancel request through new OrderForm(record) when the user confirms.
                    final Collection<OrderRecord> orderRecordList = accountOrderReportCache.getOrdersByAccountSide(m_Symbol, OrderSide.BUY);
                    if (orderRecordList.size() > 0) {
                        ArrayList<DialogActivity.DialogButton> buttonList = new ArrayList<>();
                        buttonList.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_confirm), "0", () -> {
                            for (OrderRecord orderRecord : orderRecordList) {
                                dataStore.sendCancelOrder(new OrderForm(orderRecord));
                            }
                        }));
                        // The middle button is built with empty text and no action, between the
                        // confirm and cancel buttons.
                        buttonList.add(new DialogActivity.DialogButton("", "0", 4, null));
                        buttonList
                                .add(new DialogActivity.DialogButton(R.string.delete_order_cancel, "0", null));
                        BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                BaseApplication.getInstance().getString(R.string.delete_order),
                                BaseApplication.getInstance().getString(R.string.delete_all_order_msg),
                                buttonList, Gravity.LEFT);
                    }
                }
            } else {

                TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
                final AccountOrderReportCache accountOrderReportCache = (AccountOrderReportCache) dataStore.findAccountHandler(SymbolCache.MarketType.Futures, dataStore.getFirstFuturesAccount());

                if (accountOrderReportCache != null) {

                    final Collection<TouchPrice> touchPriceList = accountOrderReportCache.getTouchPricesBySide(m_Symbol, OrderSide.BUY);
                    if (touchPriceList.size() > 0) {
                        ArrayList<DialogActivity.DialogButton> buttonList = new ArrayList<>();
                        buttonList.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_confirm), "0", () -> {
                            for (TouchPrice touchPrice : touchPriceList) {
                                dataStore.sendTransfer(touchPrice);
                            }
                        }));
                        buttonList.add(new DialogActivity.DialogButton("", "0", 4, null));
                        buttonList
                                .add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));
                        BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                BaseApplication.getInstance().getString(R.string.delete_order),
                                BaseApplication.getInstance().getString(R.string.delete_all_order_msg),
                                buttonList, Gravity.LEFT);
                    }
                }
            }
        });

        m_TvSellWorkOrderQuantity = view.findViewById(R.id.quote_lightning_futures_delete_sell_work_order_quantity_tv);
        View sellWorkOrderQuantityRl = view.findViewById(R.id.quote_lightning_futures_delete_sell_work_order_ll);
        setDeleteButtonBackground(sellWorkOrderQuantityRl);
        // Same flow as the buy delete button, applied to the sell side.
        sellWorkOrderQuantityRl.setOnClickListener(view2 -> {

            if (!m_ImgLock.isSelected()) {
                new TipPopup().showTipFor(m_ImgLock, false, BaseApplication.getInstance().getString(R.string.prompt_order_lock));
                return;
            }

            if (m_LightningMode != FuturesPriceMode.TOUCH_PRICE) {
                TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
                final AccountOrderReportCache accountOrderReportCache = (AccountOrderReportCache) dataStore.findAccountHandler(SymbolCache.MarketType.Futures, dataStore.getFirstFuturesAccount());

                if (accountOrderReportCache != null) {
                    final Collection<OrderRecord> orderRecordList = accountOrderReportCache.getOrdersByAccountSide(m_Symbol, OrderSide.SELL);
                    if (orderRecordList.size() > 0) {
                        ArrayList<DialogActivity.DialogButton> buttonList = new ArrayList<>();
                        buttonList.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_confirm), "0", () -> {
                            for (OrderRecord orderRecord : orderRecordList) {
                                dataStore.sendCancelOrder(new OrderForm(orderRecord));
                            }
                        }));
                        buttonList.add(new DialogActivity.DialogButton("", "0", 4, null));
                        buttonList
                                .add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));
                        BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                BaseApplication.getInstance().getString(R.string.delete_order),
                                BaseApplication.getInstance().getString(R.string.delete_all_order_msg),
                                buttonList, Gravity.LEFT);
                    }
                }
            } else {

                TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
                final AccountOrderReportCache accountOrderReportCache = (AccountOrderReportCache) dataStore.findAccountHandler(SymbolCache.MarketType.Futures, dataStore.getFirstFuturesAccount());

                if (accountOrderReportCache != null) {
                    final Collection<TouchPrice> touchPriceList = accountOrderReportCache.getTouchPricesBySide(m_Symbol, OrderSide.SELL);
                    if (touchPriceList.size() > 0) {
                        ArrayList<DialogActivity.DialogButton> buttonList = new ArrayList<>();
                        buttonList.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_confirm), "0", () -> {
                            for (TouchPrice touchPrice : touchPriceList) {
                                dataStore.sendTransfer(touchPrice);
                            }
                        }));
                        buttonList.add(new DialogActivity.DialogButton("", "0", 4, null));
                        buttonList
                                .add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));
                        BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                BaseApplication.getInstance().getString(R.string.delete_order),
                                BaseApplication.getInstance().getString(R.string.delete_all_order_msg),
                                buttonList, Gravity.LEFT);
                    }
                }

            }
        });

        TextView openInterestTv = view.findViewById(R.id.quote_lightning_futures_open_interest_tv);
        // Replaces any open position popup with a new one anchored under the ladder title, then
        // requests fresh inventory for the current account. onInventoryUpdate fills the popup, and
        // choosing a line calls closePosition.
        openInterestTv.setOnClickListener(view2 -> {

            if (this.m_PopupInventory != null && this.m_PopupInventory.isPopupShowing()) {
                this.m_PopupInventory.dismissIfShowing();
            }

            this.m_PopupInventory = new OpenInterestPopup(m_Symbol, view.findViewById(R.id.quote_lightning_futures_recycler_view_title_upper_line));
            this.m_PopupInventory.setSelectionListener(this::closePosition);
            this.m_PopupInventory.show();

            final TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
            final String account = dataStore.getFirstFuturesAccount();
            // Without an account no request is sent, so the popup stays without position data.
            if (!TextUtils.isEmpty(account)) {
                dataStore.requestFuturesInventory(account, m_Symbol);
            }
        });
        setButtonBackground(openInterestTv);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(openInterestTv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(openInterestTv, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(16), 1, TypedValue.COMPLEX_UNIT_PX);

        m_TvOrderDayTrading = view.findViewById(R.id.quote_lightning_futures_order_day_trading_tv);
        // Each tap flips between DAY_TRADING and NOT_DAY_TRADING; the new flag applies to orders
        // placed afterwards.
        m_TvOrderDayTrading.setOnClickListener(view2 -> {
            switch (m_OrderDayTrading) {
                case DAY_TRADING:
                    setOrderDayTrading(OrderForm.DayTradingFlag.NOT_DAY_TRADING);
                    break;
                case NOT_DAY_TRADING:
                    setOrderDayTrading(OrderForm.DayTradingFlag.DAY_TRADING);
                    break;
            }
        });
        setWhiteButtonBackground(m_TvOrderDayTrading);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvOrderDayTrading, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvOrderDayTrading, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(16), 1, TypedValue.COMPLEX_UNIT_PX);

        // Restores the saved flag, defaulting to NOT_DAY_TRADING's code when nothing was saved.
        setOrderDayTrading(OrderForm.DayTradingFlag.fromYesNo(getArguments().getString(ORDER_DAY_TRADING_CACHE_KEY, OrderForm.DayTradingFlag.NOT_DAY_TRADING.getCode())));

        ImageView lightningModeBg = view.findViewById(R.id.quote_lightning_futures_lightning_mode_img);
        setLightningModeBackground(lightningModeBg);

        m_ClLightningMode = view.findViewById(R.id.quote_lightning_futures_lightning_mode_cl);
        m_ClLightningMode.setOnClickListener((v) -> {

            if (this.m_LightningMode == FuturesPriceMode.NORMAL) {
                setLightningMode(FuturesPriceMode.TOUCH_PRICE);
            } else if (this.m_LightningMode == FuturesPriceMode.TOUCH_PRICE) {
                setLightningMode(FuturesPriceMode.NORMAL);
            }
        });

        m_TvNormal = view.findViewById(R.id.quote_lightning_futures_normal_tv);
        // Per createColorStateList, the NORMAL label is blue17 when the switch is selected
        // (TOUCH_PRICE) and white when enabled or disabled.
        m_TvNormal.setTextColor(createColorStateList(0xffffffff, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue17, null), 0xffffffff));

        m_TvTouchPrice = view.findViewById(R.id.quote_lightning_futures_touch_price_tv);
        m_TvTouchPrice.setTextColor(createColorStateList(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue17, null), 0xffffffff, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray11, null)));

        // The first call always applies because m_LightningMode is still null. It also writes the
        // mode's default quantity, which the lines below then overwrite with any quantity saved in
        // the arguments.
        setLightningMode(FuturesPriceMode.values()[getArguments().getInt(LIGHTNING_MODE_CACHE_KEY, FuturesPriceMode.NORMAL.ordinal())]);
        if (m_LightningMode == FuturesPriceMode.TOUCH_PRICE) {
            // A quantity saved in the arguments wins over the setting's default. The default is touchOrderQuantity
            // in TOUCH_PRICE mode and orderQuantity otherwise.
            setQuantity(getArguments().getString(QUANTITY_CACHE_KEY, String.valueOf(m_FuturesLightningSetting.touchOrderQuantity)), false);
        } else {
            setQuantity(getArguments().getString(QUANTITY_CACHE_KEY, String.valueOf(m_FuturesLightningSetting.orderQuantity)), false);
        }
        return view;
    }

    public boolean checkTouchPriceProduct(SymbolQuote symbol) {
        return false;
    }

    /**
     * Puts a valid quantity on the label. Values from 1 to the futures maximum are kept and values
     * above are capped to it. Zero, negatives and non-numbers fall back to the mode's default (orderQuantity
     * in NORMAL, touchOrderQuantity in TOUCH_PRICE). An empty string changes nothing.
     */
    private void setQuantity(String quantity, boolean showMessage) {

        if (!TextUtils.isEmpty(quantity)) {

            try {
                long count = Long.parseLong(quantity);
                // Quantities are capped at the futures market limit. Worked example with a limit
                // of 100: "150" becomes "100", "0" or "-3" becomes the mode default, and "abc"
                // also becomes the default; the last three show a snackbar only when showMessage
                // is true.
                final long max = SymbolCache.MarketType.Futures.getLimit();

                // A value from 1 through max inclusive is kept as typed but normalized, so "007"
                // is shown as "7".
                if (0 < count && count <= max) {
                    // Min < quantity <= Max
                    m_TvOrderQuantity.setText(String.valueOf(count));
                } else if (count > max) {
                    // Quantity > Max
                    m_TvOrderQuantity.setText(String.valueOf(max));
                    if (showMessage)
                        Snackbar.make(m_TvOrderQuantity, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                } else {
                    // Quantity <= Min
                    if (this.m_LightningMode == FuturesPriceMode.NORMAL) {
                        m_TvOrderQuantity.setText(String.valueOf(m_FuturesLightningSetting.orderQuantity));
                    } else if (this.m_LightningMode == FuturesPriceMode.TOUCH_PRICE) {
                        m_TvOrderQuantity.setText(String.valueOf(m_FuturesLightningSetting.touchOrderQuantity));
                    }
                    if (showMessage)
                        Snackbar.make(m_TvOrderQuantity, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                }
            } catch (NumberFormatException e) {

                // In NORMAL_FIX neither branch matches, so the label keeps its previous text, and
                // the snackbar still appears when requested.
                if (this.m_LightningMode == FuturesPriceMode.NORMAL) {
                    m_TvOrderQuantity.setText(String.valueOf(m_FuturesLightningSetting.orderQuantity));
                } else if (this.m_LightningMode == FuturesPriceMode.TOUCH_PRICE) {
                    m_TvOrderQuantity.setText(String.valueOf(m_FuturesLightningSetting.touchOrderQuantity));
                }
                if (showMessage)
                    Snackbar.make(m_TvOrderQuantity, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Switches the ladder mode on the UI thread, reposting itself when called from elsewhere; a
     * call with the current mode does nothing. Each change re-locks trading, restyles the switch
     * labels, resets the quantity to the mode's default, pushes the mode into the adapter for a
     * full repaint and recounts working orders.
     */
    private void setLightningMode(FuturesPriceMode futuresPriceMode) {

        if (Looper.myLooper() != Looper.getMainLooper()) {

            m_ClLightningMode.post(() -> setLightningMode(futuresPriceMode));

        } else if (this.m_LightningMode != futuresPriceMode) {

            this.m_LightningMode = futuresPriceMode;
            // Re-locking on every switch means an armed lock never carries over into the other
            // mode.
            m_ImgLock.setSelected(false);

            if (this.m_LightningMode == FuturesPriceMode.NORMAL) {
                this.m_TvNormal.setShadowLayer(CommonUtils.dpToPx(5), 0, 0, 0xff000000);
                this.m_TvTouchPrice.setShadowLayer(CommonUtils.dpToPx(5), 0, 0, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue18, null));
                m_ClLightningMode.setSelected(false);
                m_ClLightningMode.setEnabled(true);
                // Any quantity typed in the previous mode is replaced by the setting default for
                // NORMAL.
                setQuantity(String.valueOf(m_FuturesLightningSetting.orderQuantity), false);
            } else if (this.m_LightningMode == FuturesPriceMode.TOUCH_PRICE) {
                this.m_TvNormal.setShadowLayer(CommonUtils.dpToPx(5), 0, 0, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue18, null));
                this.m_TvTouchPrice.setShadowLayer(CommonUtils.dpToPx(5), 0, 0, 0xff000000);
                m_ClLightningMode.setSelected(true);
                m_ClLightningMode.setEnabled(true);
                checkTouchPriceProduct(m_Symbol);
                setQuantity(String.valueOf(m_FuturesLightningSetting.touchOrderQuantity), false);
            } else if (this.m_LightningMode == FuturesPriceMode.NORMAL_FIX) {
                this.m_TvNormal.setShadowLayer(0, 0, 0, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_00, null));
                this.m_TvTouchPrice.setShadowLayer(0, 0, 0, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_00, null));
                m_ClLightningMode.setEnabled(false);
                setQuantity(String.valueOf(m_FuturesLightningSetting.orderQuantity), false);
            }

            // The mode reaches the adapter only if it is already installed; initData passes the
            // current mode when it creates the adapter later.
            final RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();
            if (adapter != null && adapter instanceof QuoteLightningFuturesAdapter) {
                ((QuoteLightningFuturesAdapter) adapter).setPriceMode(this.m_LightningMode);
                adapter.notifyDataSetChanged();
            }

            // All four counters are called, but each returns early in the wrong mode, so only the
            // pair matching the new mode updates the labels.
            updateBuyWorkOrderQuantity();
            updateSellWorkOrderQuantity();
            updateSellWorkTouchPriceQuantity();
            updateBuyWorkTouchPriceQuantity();
        }
    }

    /**
     * Handles a tap on a ladder cell. The lock must be selected, and the row must have a price
     * key. Volume cells place a new order or a touch order at that price; work-quantity cells
     * offer to cancel the orders or touch orders resting at exactly that price.
     */
    @Override
    public void onItemClick(View view, int row, int column) {

        if(!m_ImgLock.isSelected()){
            new TipPopup().showTipFor(m_ImgLock, false, BaseApplication.getInstance().getString(R.string.prompt_order_lock));
            return;
        }

        // The price is the row's key in m_PriceSortTable, so the adapter's row index must match
        // the table order.
        final String price = m_PriceSortTable.keyAt(row);

        if(TextUtils.isEmpty(price)) {
            return;
        }

        final int viewId = view.getId();
        if (viewId == R.id.lightning_row_buy_vol_tv) {
            if (m_LightningMode != FuturesPriceMode.TOUCH_PRICE) {
                newOrder(OrderSide.BUY, price);
            } else {
                newTouchPrice(OrderSide.BUY, price);
            }
        } else if (viewId == R.id.lightning_row_sell_vol_tv) {
            if (m_LightningMode != FuturesPriceMode.TOUCH_PRICE) {
                newOrder(OrderSide.SELL, price);
            } else {
                newTouchPrice(OrderSide.SELL, price);
            }
        } else if (viewId == R.id.lightning_row_buy_work_quantity_tv) {
            final TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
            final AccountOrderReportCache accountOrderReportCache = (AccountOrderReportCache) dataStore.findAccountHandler(SymbolCache.MarketType.Futures, dataStore.getFirstFuturesAccount());

            // Without an order cache for the current account, nothing can be cancelled and the tap
            // is ignored.
            if (accountOrderReportCache == null) {
                return;
            }

            if (m_LightningMode != FuturesPriceMode.TOUCH_PRICE) {
                final Collection<OrderRecord> orderRecordList = accountOrderReportCache.getOrdersBySymbol(m_Symbol, OrderSide.BUY, price);
                if (orderRecordList.size() > 0) {
                    ArrayList<DialogActivity.DialogButton> buttonList = new ArrayList<>();
                    buttonList.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_confirm), "0", () -> {
                        for (OrderRecord orderRecord : orderRecordList) {
                            dataStore.sendCancelOrder(new OrderForm(orderRecord));
                        }
                    }));
                    buttonList.add(new DialogActivity.DialogButton("", "0", 4, null));
                    buttonList
                            .add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));
                    // The tapped price is inserted into the confirmation text through
                    // String.format.
                    BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                            BaseApplication.getInstance().getString(R.string.delete_order),
                            String.format(BaseApplication.getInstance().getString(R.string.delete_all_order_by_price_msg), price)
                            , buttonList, Gravity.LEFT);
                }
            } else {

                final Collection<TouchPrice> touchPriceList = accountOrderReportCache.getTouchPricesBySymbol(m_Symbol, OrderSide.BUY, price);
                if (touchPriceList.size() > 0) {
                    ArrayList<DialogActivity.DialogButton> buttonList = new ArrayList<>();
                    buttonList.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_confirm), "0", () -> {
                        for (TouchPrice touchPrice : touchPriceList) {
                            dataStore.sendTransfer(touchPrice);
                        }
                    }));
                    buttonList.add(new DialogActivity.DialogButton("", "0", 4, null));
                    buttonList
                            .add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));
                    BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                            BaseApplication.getInstance().getString(R.string.delete_order),
                            String.format(BaseApplication.getInstance().getString(R.string.delete_all_order_by_price_msg), price)
                            , buttonList, Gravity.LEFT);
                }
            }
        } else if (viewId == R.id.lightning_row_sell_work_quantity_tv) {
            // Same as the buy column, for sell orders resting at the tapped price.
            final TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
            final AccountOrderReportCache accountOrderReportCache2 = (AccountOrderReportCache) dataStore.findAccountHandler(SymbolCache.MarketType.Futures, dataStore.getFirstFuturesAccount());

            if (accountOrderReportCache2 == null) {
                return;
            }

            if (m_LightningMode != FuturesPriceMode.TOUCH_PRICE) {
                final Collection<OrderRecord> orderRecordList = accountOrderReportCache2.getOrdersBySymbol(m_Symbol, OrderSide.SELL, price);
                if (orderRecordList.size() > 0) {
                    ArrayList<DialogActivity.DialogButton> buttonList = new ArrayList<>();
                    buttonList.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_confirm), "0", () -> {
                        for (OrderRecord orderRecord : orderRecordList) {
                            dataStore.sendCancelOrder(new OrderForm(orderRecord));
                        }
                    }));
                    buttonList.add(new DialogActivity.DialogButton("", "0", 4, null));
                    buttonList
                            .add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));
                    BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                            BaseApplication.getInstance().getString(R.string.delete_order),
                            String.format(BaseApplication.getInstance().getString(R.string.delete_all_order_by_price_msg), price)
                            , buttonList, Gravity.LEFT);
                }
            } else {

                final Collection<TouchPrice> touchPriceList = accountOrderReportCache2.getTouchPricesBySymbol(m_Symbol, OrderSide.SELL, price);
                if (touchPriceList.size() > 0) {
                    ArrayList<DialogActivity.DialogButton> buttonList = new ArrayList<>();
                    buttonList.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_confirm), "0", () -> {
                        for (TouchPrice touchPrice : touchPriceList) {
                            dataStore.sendTransfer(touchPrice);
                        }
                    }));
                    buttonList.add(new DialogActivity.DialogButton("", "0", 4, null));
                    buttonList
                            .add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));
                    BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                            BaseApplication.getInstance().getString(R.string.delete_order),
                            String.format(BaseApplication.getInstance().getString(R.string.delete_all_order_by_price_msg), price)
                            , buttonList, Gravity.LEFT);
                }
            }
        }
    }

    /**
     * Tracks pager visibility and resumes or pauses only while a view exists, so subscriptions
     * follow the page that is actually shown; the flag is also stored for onResume and onPause.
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
     * The label and the field always change together here, so what the button shows matches what
     * orders will carry.
     */
    private void setOrderDayTrading(OrderForm.DayTradingFlag dayTradingFlag) {
        m_TvOrderDayTrading.setText(dayTradingFlag.getDisplayName());
        m_OrderDayTrading = dayTradingFlag;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Records the keyboard state; when the keyboard closes, an EditText that still has focus
        // is cleared, which fires the quantity focus listener and commits whatever was typed.
        BaseApplication.getInstance().getActivityManager().setKeyboardListener(isKeyboardShow -> {
            m_KeyboardUp = isKeyboardShow;
            if (!isKeyboardShow) {
                //現在焦點
                View nowFocus = BaseApplication.getInstance().getCurrentActivity().getCurrentFocus();
                if (nowFocus != null && nowFocus instanceof EditText) {
                    EditText editText = (EditText) nowFocus;
                    editText.clearFocus();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_bInViewPager)
            resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (m_bInViewPager)
            pause();
    }

    /**
     * Cancels the retry timer and saves the view state into the arguments, which survive the view.
     * The app bar counts as expanded when its y is 0, and the quantity, mode ordinal and
     * day-trading code are read back by the next onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelTimer();

        if (m_AppBarLayout.getY() == 0F) {
            getArguments().putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, true);
        } else {
            getArguments().putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false);
        }
        getArguments().putString(QUANTITY_CACHE_KEY, m_TvOrderQuantity.getText().toString());
        getArguments().putInt(LIGHTNING_MODE_CACHE_KEY, m_LightningMode.ordinal());
        getArguments().putString(ORDER_DAY_TRADING_CACHE_KEY, m_OrderDayTrading.getCode());
    }

    /**
     * Re-locks trading, recounts orders, registers on the quote, JS and data store buses, requests
     * symbol info (answered through onSymbolInfoUpdate) and the deal-report count, then refreshes
     * the connection banner.
     */
    private void resume() {
        m_ImgLock.setSelected(false);
        updateBuyWorkOrderQuantity();
        updateSellWorkOrderQuantity();
        updateSellWorkTouchPriceQuantity();
        updateBuyWorkTouchPriceQuantity();
        final MasterApplication app = (MasterApplication) BaseApplication.getInstance();
        app.getEventTracker().getQuoteManager().getEventBus().register(this);
        app.getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, m_ProdId);
        JsMessageHandler handler = app.getEventHandler();
        handler.getEventBus().register(this);
        handler.send(JsMessageHandler.JsAction.GetDealReportCount);
        app.getDataStore().getEventBus().register(this);
        final boolean isConnected = ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected();
        final boolean isNetwork = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
        updateConnectionUI(isNetwork, isConnected);
    }

    /**
     * Stops the retry timer, drops the quote subscriptions and unregisters from all three buses
     * that resume registered on, so no background handler touches the views while paused.
     */
    private void pause() {
        cancelTimer();
        final MasterApplication app = (MasterApplication) BaseApplication.getInstance();
        app.getEventTracker().getQuoteManager().unsubscribeQuotes();
        app.getEventTracker().getQuoteManager().getEventBus().unregister(this);
        app.getEventHandler().getEventBus().unregister(this);
        app.getDataStore().getEventBus().unregister(this);
    }

    /**
     * Callable from any thread. It goes through hideLoading first, then clears the connection
     * overlay's dimming and spinner behind the loading overlay when it is showing.
     */
    public void showLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.m_RlProgressBar.post(this::showLoading);
        } else {
            hideLoading();
            m_RlProgressBar.setVisibility(View.VISIBLE);
            // hideLoading has just restored the connection overlay's dim and spinner, and
            // showConnectionLoading now sees the loading overlay visible and makes the connection
            // overlay clear again.
            if (m_RlConnectionProgress.getVisibility() == View.VISIBLE) {
                showConnectionLoading();
            }
        }
    }

    /**
     * Restores the connection overlay's dim and spinner if it is still visible, since showLoading
     * may have cleared them, and then hides the loading overlay; from other threads it reposts
     * itself.
     */
    public void hideLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.m_RlProgressBar.post(this::hideLoading);
        } else {
            if (m_RlConnectionProgress.getVisibility() == View.VISIBLE) {
                m_RlConnectionProgress.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_b2, null));
                m_ConnectionProgressBar.setVisibility(View.VISIBLE);
            }
            this.m_RlProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * On reconnect the symbol info is requested again, which re-runs onSymbolInfoUpdate and renews
     * the quote subscription.
     */
    @Override
    public void connectionStatusChange(boolean isConnected) {
        if (isConnected) {
            ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, m_ProdId);
        }
        updateConnectionUI(NetworkUtil.isNetworkAvailable(BaseApplication.getInstance()), isConnected);
    }

    /*
     * Called when Internet connection state changes.
     */
    @Override
    public void networkChange(NetworkStatus networkStatus) {
        // Combines the reported network state with the sync manager's own connection flag for the
        // banner.
        final boolean isConnected = ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected();
        updateConnectionUI(networkStatus.m_IsAvailable, isConnected);
    }

    /**
     * Runs on a background thread; only reports that include the current futures account repaint
     * the ladder and recount both order kinds.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onAccountReportUpdate(Event_AccountReportUpdate event) {
        final TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
        if (event.m_Accounts.contains(dataStore.getFirstFuturesAccount())) {

            final RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();
            if (adapter != null) {
                m_RecyclerView.post(adapter::notifyDataSetChanged);
            }

            updateBuyWorkOrderQuantity();
            updateSellWorkOrderQuantity();
            updateBuyWorkTouchPriceQuantity();
            updateSellWorkTouchPriceQuantity();
        }
    }

    /**
     * Ignores quotes for any instance other than m_Symbol. Updates the title with the trade status
     * label unless the status is Status_0, builds the ladder on the first quote and repaints it
     * when a watched field changed. The loading overlay is hidden only once the ladder exists.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onQuoteUpdate(Event_QuoteUpdate event) {
        final SymbolQuote symbol = event.m_Symbol;
        if (symbol != m_Symbol) {
            return;
        }

        if (m_TvTitle != null) {
            SymbolQuote.TradeStatus status = symbol.getStatus();
            String title = BaseApplication.getInstance().getString(R.string.quote_lightning_futures_title);
            if (status != SymbolQuote.TradeStatus.Status_0) {
                title = status.getLabel();
            }
            // The title is posted only when the text differs, which avoids a UI post on every
            // tick.
            if (!title.contentEquals(m_TvTitle.getText())) {
                final String newTitle = title;
                m_TvTitle.post(() -> m_TvTitle.setText(newTitle));
            }
        }

        // The price table is built on the first quote of the symbol
        boolean firstQuote = false;
        if (m_PriceSortTable == null) {
            firstQuote = true;
            initData();
        }

        if (m_PriceSortTable != null) {
            final ArrayList<QuoteField> changedFields = new ArrayList<>(m_UpdateSymbolFields);
            // retainAll keeps only watched fields reported by the event; for example, an event
            // with DEAL_PRICE and an unwatched field leaves DEAL_PRICE, which is enough to
            // repaint.
            changedFields.retainAll(event.m_UpdateFileds);
            if (firstQuote || changedFields.size() > 0) {
                updateAllPriceQuote();
            }
            if (firstQuote) {
                hideLoading();
            }
        }
    }

    /**
     * Only regular working orders matter outside TOUCH_PRICE; the row at the event price is
     * repainted and the matching side's total is recounted.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSymbolWorkOrderUpdate(Event_SymbolWorkOrderUpdate event) {

        if (m_LightningMode == FuturesPriceMode.TOUCH_PRICE) {
            return;
        }

        if (m_Symbol != null && event.m_Symbol == m_Symbol) {

            // A price with no ladder row, or a ladder that is not built yet, gives −1, so only the
            // side total is updated.
            int row = m_PriceSortTable != null ? m_PriceSortTable.indexOf(event.m_Price) : -1;

            if (row >= 0) {
                final RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();

                if (adapter != null) {
                    m_RecyclerView.post(() -> adapter.notifyItemChanged(row));
                }
            }

            if (event.m_BSSide == OrderSide.BUY) {
                updateBuyWorkOrderQuantity();
            } else if (event.m_BSSide == OrderSide.SELL) {
                updateSellWorkOrderQuantity();
            }

        }

    }

    /**
     * Mirror of onSymbolWorkOrderUpdate for touch orders, and only active in TOUCH_PRICE.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSymbolWorkTouchUpdate(Event_SymbolWorkTouchUpdate event) {

        if (m_LightningMode != FuturesPriceMode.TOUCH_PRICE) {
            return;
        }

        if (m_Symbol != null && event.m_Symbol == m_Symbol) {

            int row = m_PriceSortTable != null ? m_PriceSortTable.indexOf(event.m_Price) : -1;

            if (row >= 0) {
                final RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();

                if (adapter != null) {
                    m_RecyclerView.post(() -> adapter.notifyItemChanged(row));
                }
            }

            if (event.m_BSSide == OrderSide.BUY) {
                updateBuyWorkTouchPriceQuantity();
            } else if (event.m_BSSide == OrderSide.SELL) {
                updateSellWorkTouchPriceQuantity();
            }

        }
    }

    /**
     * Forwards positions to the popup only for the current symbol and current account; an empty
     * account on the event is ignored. The popup receives them even if it has since been
     * dismissed.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onInventoryUpdate(Event_InventoryUpdate event) {

        final TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();

        if (event.m_Symbol == m_Symbol) {

            final String firstFuturesAccount = dataStore.getFirstFuturesAccount();
            if (TextUtils.isEmpty(event.m_Account) || !event.m_Account.equals(firstFuturesAccount)) {
                return;
            }

            if (m_PopupInventory != null) {
                m_PopupInventory.updatePositions(event.m_Time, event.m_Inventory1, event.m_Inventory2);
            }
        }
    }

    /**
     * Runs on the main thread. Worked examples: "5" shows " 5 " with padding, "12" shows "12",
     * "45" shows " … ", and "0", a negative value or an unparsable count hides the badge.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeUpdate(Event_BadgeUpdate event) {
        if (event.m_Data != null) {
            if ("dealReport".equals(event.m_Data.kind)) {
                int count = 0;
                try {
                    count = Integer.parseInt(event.m_Data.count);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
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
     * Accepts info only for the current product. It keeps the month when still listed, otherwise
     * picks the first month without a "W". It then resolves and subscribes to the symbol, fills
     * the product label when needed, binds the month spinner, recounts orders and records the
     * symbol in history. With no usable month it stops early.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event) {
        if (!m_ProdId.equals(event.m_SymbolInfo.id)) {
            return;
        }

        if (event.m_SymbolInfo.cmonth != null && event.m_SymbolInfo.cmonth.size() > 0) {

            m_MonthList = event.m_SymbolInfo.cmonth;

            // A month missing from the new list is dropped, so the selection falls back to the
            // first non-weekly month below.
            if (!TextUtils.isEmpty(m_Month) && !event.m_SymbolInfo.cmonth.contains(m_Month)) {
                m_Month = null;
            }
            if (TextUtils.isEmpty(m_Month)) {
                // Pick the first month that is not a weekly contract
                for (String month : event.m_SymbolInfo.cmonth) {
                    if (!month.contains("W")) {
                        m_Month = month;
                        break;
                    }
                }
            }
        }

        // Without a month nothing is subscribed, and the loading overlay stays up.
        if (TextUtils.isEmpty(m_Month)) {
            return;
        }
        MasterApplication app = (MasterApplication) BaseApplication.getInstance();
        final SymbolQuote symbol = app.getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures).getSymbol(m_ProdId, m_Month);
        if (m_Symbol == null && m_LightningMode == FuturesPriceMode.TOUCH_PRICE) {
            checkTouchPriceProduct(symbol);
        }
        // m_Symbol is set before the subscription, so quote events for this symbol pass the
        // identity check in onQuoteUpdate.
        m_Symbol = symbol;
        final ArrayList<SymbolQuote> symbolQuotes = new ArrayList<>();
        symbolQuotes.add(symbol);
        app.getEventTracker().getQuoteManager().subscribeQuotes(symbolQuotes);

        // For a product outside the four known ones, the label shows the symbol's name and code
        // joined with no separator.
        if (m_ProdSpinner.getValue() == FuturesProduct.NON) {
            m_TvProd.post(()->{
                String symbolName = String.format(Locale.ENGLISH, "%s%s", symbol.getName(),
                        symbol.getCode());
                m_TvProd.setText(symbolName);
            });
        }

        // Bound here because the month items come from m_MonthList, which is set above.
        TextBinder.bind(m_SymbolMonth, m_TvSymbolMonth, m_MonthSpinner);

        updateBuyWorkOrderQuantity();
        updateSellWorkOrderQuantity();
        updateSellWorkTouchPriceQuantity();
        updateBuyWorkTouchPriceQuantity();

        writeHistory();
    }

    /**
     * When symbol info is discarded, it is requested again so onSymbolInfoUpdate rebuilds the
     * subscription.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDestroySymbolInfo(Event_DestroySymbolInfo o) {
        ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, m_ProdId);
    }

    /**
     * Shows the total of working buy orders for the current symbol and account as "(n)", clamping
     * negative totals to 0; with no symbol or no order cache it shows "(0)". Skipped in
     * TOUCH_PRICE mode, and it reposts itself to the UI thread when needed.
     */
    private void updateBuyWorkOrderQuantity() {
        if (m_LightningMode == FuturesPriceMode.TOUCH_PRICE) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_TvBuyWorkOrderQuantity.post(this::updateBuyWorkOrderQuantity);
        } else {
            long quantity = 0;
            final TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
            final AccountOrderReportCache accountOrderReportCache = (AccountOrderReportCache) dataStore.findAccountHandler(SymbolCache.MarketType.Futures, dataStore.getFirstFuturesAccount());
            if (m_Symbol != null && accountOrderReportCache != null) {
                quantity = accountOrderReportCache.getAccountTotal(m_Symbol, OrderSide.BUY);
                if (quantity < 0) {
                    quantity = 0;
                }
            }
            m_TvBuyWorkOrderQuantity.setText(String.format("(%s)", quantity));
        }
    }

    /**
     * Sell-side twin of updateBuyWorkOrderQuantity, with the same clamping and thread rules.
     */
    private void updateSellWorkOrderQuantity() {
        if (m_LightningMode == FuturesPriceMode.TOUCH_PRICE) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_TvSellWorkOrderQuantity.post(this::updateSellWorkOrderQuantity);
        } else {
            long quantity = 0;
            final TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
            final AccountOrderReportCache accountOrderReportCache = (AccountOrderReportCache) dataStore.findAccountHandler(SymbolCache.MarketType.Futures, dataStore.getFirstFuturesAccount());
            if (m_Symbol != null && accountOrderReportCache != null) {
                quantity = accountOrderReportCache.getAccountTotal(m_Symbol, OrderSide.SELL);
                if (quantity < 0) {
                    quantity = 0;
                }
            }
            m_TvSellWorkOrderQuantity.setText(String.format("(%s)", quantity));
        }
    }

    /**
     * Writes the buy touch-order total into the same label as the working-order count, so the
     * label's meaning depends on the mode; it only runs in TOUCH_PRICE.
     */
    private void updateBuyWorkTouchPriceQuantity() {

        if (this.m_LightningMode != FuturesPriceMode.TOUCH_PRICE) {
            return;
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_TvBuyWorkOrderQuantity.post(this::updateBuyWorkTouchPriceQuantity);
        } else {
            long quantity = 0;
            final TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
            final AccountOrderReportCache accountOrderReportCache = (AccountOrderReportCache) dataStore.findAccountHandler(SymbolCache.MarketType.Futures, dataStore.getFirstFuturesAccount());
            if (m_Symbol != null && accountOrderReportCache != null) {
                quantity = accountOrderReportCache.getTouchTotal(m_Symbol, OrderSide.BUY);
                if (quantity < 0) {
                    quantity = 0;
                }
            }
            m_TvBuyWorkOrderQuantity.setText(String.format("(%s)", quantity));
        }
    }

    /**
     * Sell-side twin of updateBuyWorkTouchPriceQuantity.
     */
    private void updateSellWorkTouchPriceQuantity() {

        if (this.m_LightningMode != FuturesPriceMode.TOUCH_PRICE) {
            return;
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_TvSellWorkOrderQuantity.post(this::updateSellWorkTouchPriceQuantity);
        } else {
            long quantity = 0;
            final TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
            final AccountOrderReportCache accountOrderReportCache = (AccountOrderReportCache) dataStore.findAccountHandler(SymbolCache.MarketType.Futures, dataStore.getFirstFuturesAccount());
            if (m_Symbol != null && accountOrderReportCache != null) {
                quantity = accountOrderReportCache.getTouchTotal(m_Symbol, OrderSide.SELL);
                if (quantity < 0) {
                    quantity = 0;
                }
            }
            m_TvSellWorkOrderQuantity.setText(String.format("(%s)", quantity));
        }
    }

    /**
     * The banner is cleared only when the network is up, the sync connection is up and the
     * fragment is resumed. Otherwise it shows the connection overlay, disables the title bar,
     * resets the title, shows the retry text and starts the retry timer.
     */
    private void updateConnectionUI(final boolean isNetwork, final boolean isConnected) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_TitleBarBg.post(() -> updateConnectionUI(isNetwork, isConnected));
        } else {
            if( isNetwork && isConnected && isResumed() ) {
                m_TitleBarBg.setEnabled(true);
                m_TvTitle.setVisibility(View.VISIBLE);
                m_TvConnection.setVisibility(View.GONE);
                hideConnectionLoading();
            }
            else if( m_TitleBarBg != null ) {
                showConnectionLoading();
                m_TitleBarBg.setEnabled(false);
                m_TvTitle.setVisibility(View.GONE);
                m_TvTitle.setText(R.string.quote_lightning_futures_title);
                m_TvConnection.setVisibility(View.VISIBLE);
                initTimer();
            }
        }
    }

    /**
     * Keeps the per-user futures history list: reads it, removes entries equal to the current
     * symbol, puts it first and trims the list to 20. An unreadable list starts over empty, and
     * any other failure is logged without saving.
     */
    private void writeHistory() {
        MasterApplication app = (MasterApplication) BaseApplication.getInstance();
        // A plain Gson is used here, not m_Gson, so FutureHistory fields are written whether or
        // not they carry @Expose.
        Gson gson = new Gson();
        String userId = app.getSessionManager2().getIdno();
        List<FutureHistory> histories;
        try {
            histories = new ArrayList<>();
            String data = BaseApplication.getInstance().getFileManager().readPersistenceData(HistoryKey.HISTORY_FUTURE.keyFor(userId));
            if(data != null)
            {
                try {
                    histories = gson.fromJson(data, new TypeToken<ArrayList<FutureHistory>>(){}.getType());
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }

            FutureHistory futuresData = new FutureHistory();
            futuresData.id = m_Symbol.getCode();
            futuresData.futuresCurrentMon = m_Symbol.getSuffix();
            futuresData.name = m_Symbol.getName();

            // Duplicates are found through FutureHistory.equals; removeAll with a singleton list
            // drops every equal entry, not just the first.
            if( histories.contains(futuresData))
            {
                histories.removeAll(Collections.singletonList(futuresData));
            }

            histories.add(0, futuresData);
            // At most one entry is added per call, so removing index 20 once brings 21 entries
            // back to 20 by dropping the oldest.
            if(histories.size() > 20)
            {
                histories.remove(20);
            }

            BaseApplication.getInstance().getFileManager().writePersistenceData(HistoryKey.HISTORY_FUTURE.keyFor(userId), gson.toJson(histories));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One ladder row: price is the table key, while side and quantity are set only while the row
     * holds a bid or ask level and are cleared on the next quote update.
     */
    class FuturesRow {
        String price;
        OrderSide side;
        String quantity;
    }
}
