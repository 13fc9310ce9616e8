/*
 * Drives a futures one-cancels-other touch-price order screen with two order legs that share one
 * symbol, one quantity and the first futures account. onCreate reads the product and month
 * arguments and builds the selector bindings, and onCreateView wires the views, shows the init
 * overlay and posts queryProductList. The product event settles the valid months and month and
 * requests symbol info. onSymbolInfoUpdate then creates m_Symbol and subscribes its quote, and the
 * first onQuoteUpdate seeds both touch prices and drops the overlay. resume and pause register and
 * unregister on four event buses, and connection changes reset the form and restart a retry
 * countdown.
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
import androidx.annotation.StringRes;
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
import com.lorvino.mportal.DialogActivity;
import com.lorvino.pkt.mqtt.response.GetTouchPriceProductData;
import com.lorvino.popup.TextBinder;
import com.lorvino.popup.TouchPricePopup;
import com.lorvino.popup.TwoSymbolTouchPricePopup;
import app.core.MasterApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fields without a suffix hold the first leg and fields ending in 2 hold the second. The OK button
 * turns both legs into OrderForms marked OCO and shows them in one confirmation popup.
 */
public class TouchPriceExFuturesOCO_Fragment extends BaseFragment {
    private View m_TitleBarBg;
    private TextView m_TvTitle;
    private TextView m_TvConnection;
    /**
     * Non-null only while a retry countdown runs. cancelTimer nulls it and initTimer replaces it,
     * so at most one countdown is kept at a time.
     */
    private CountDownTimer m_CountDownTimer;
    /**
     * The mask and progress bar are shared by the init overlay and the connection overlay.
     * hideMask and hideProgressBar hide them only when neither overlay layout is VISIBLE, so
     * ending one overlay cannot uncover the screen while the other is still up.
     */
    private View m_Mask;
    private ProgressBar m_ProgressBar;
    private RelativeLayout m_RlInitProgress;
    private RelativeLayout m_RlConnectionProgress;
    private TextView m_TvSymbolName;
    private TextView m_TvBuyPrice;
    private TextView m_TvSellPrice;
    private TextView m_TvDealPrice;
    private TextView m_TvSymbolMonth;
    private View m_SymbolMonth;
    /**
     * Each price uses a pair: an EditText for typing, overlaid by a TextView that shows the
     * committed value. The focus listeners in onCreateView hide the TextView while editing, then
     * validate the typed text and commit it into the TextView. Order forms read only the TextView.
     */
    private TextView m_TvTouchPrice;
    private EditText m_EdTouchPrice;
    private TextView m_TvTouchPrice2;
    private EditText m_EdTouchPrice2;
    private TextView m_TvOrderPrice;
    private EditText m_EdOrderPrice;
    private TextView m_TvOrderPrice2;
    private EditText m_EdOrderPrice2;
    private TextView m_TvOrderQuantity;
    private EditText m_EdOrderQuantity;
    private TextView m_TvOrderQuantity2;
    private TextView m_TvOrderType;
    private View m_OrderType;
    private TextView m_TvOrderType2;
    private View m_OrderType2;
    private TextView m_TvOrderStrategy;
    private View m_OrderStrategy;
    private TextView m_TvOrderStrategy2;
    private View m_OrderStrategy2;
    private TextView m_TvOrderDayTrading;
    private TextView m_TvOrderDayTrading2;
    private TextView m_TvOrderRole;
    private View m_OrderRole;
    private TextView m_TvOrderRole2;
    private View m_OrderRole2;
    private TextView m_TvBuy;
    private TextView m_TvBuy2;
    private TextView m_TvSell;
    private TextView m_TvSell2;
    private AppBarLayout m_AppBarLayout;
    /**
     * Stays null until the first product event has been handled. After that it is never null
     * again, and it is empty when the product was not found. resume and onDestroySymbolInfo test
     * it, together with m_ValidProdId, before they ask for symbol info again.
     */
    private ArrayList<String> m_ValidMonthList;
    /**
     * Fallback quantity. It is used at start, on Cancel, and whenever typed quantity text is not a
     * positive number.
     */
    private final int m_DefQuantity = 1;
    /**
     * Key in the fragment's own arguments bundle. onDestroyView writes whether the app bar was
     * expanded, and onCreateView reads it, defaulting to collapsed, so a recreated view keeps that
     * state.
     */
    private final String APP_BAR_LAYOUT_EXPANDED_CACHE_KEY = "Touch_Price_Ex_Futures_OCO_App_Bar_Layout_Expanded_Cache_Key";

    /**
     * Starts from the fragment argument and may be null. If it is still empty when the product
     * event arrives, the first valid month is chosen, skipping months that contain "W".
     * onSymbolInfoUpdate only proceeds when the server's month list contains this value.
     */
    private String m_Month;   // current month

    /**
     * Null until onSymbolInfoUpdate finds a matching product and month. It is assigned only while
     * still null, so later symbol info for the same product reuses the same instance. Quote events
     * are matched to it by identity.
     */
    private SymbolQuote m_Symbol;
    /**
     * Set only when the product list holds m_ProdId with a non-empty month list. An empty value
     * means the product was not confirmed, which leads to the symbol-unavailable path.
     */
    private String m_ValidProdId;
    /**
     * Requested product id from the arguments, defaulting to the FITX enum name. It also decides
     * which default-product button starts selected.
     */
    private String m_ProdId;
    /**
     * Side of each leg. The select methods keep these fields and the selected state of the buy and
     * sell views in step.
     */
    private OrderForm.OrderSide m_BSSide = OrderForm.OrderSide.BUY;
    private OrderForm.OrderSide m_BSSide2 = OrderForm.OrderSide.BUY;
    /**
     * Mirrors the last setUserVisibleHint value and defaults to true, so a fragment that never
     * gets a hint still registers in onResume. onResume and onPause act only while it is true,
     * which leaves visibility changes to setUserVisibleHint.
     */
    private boolean m_bInViewPager = true;
    private OrderForm.DayTradingFlag m_OrderDayTrading = OrderForm.DayTradingFlag.NOT_DAY_TRADING;
    private OrderForm.DayTradingFlag m_OrderDayTrading2 = OrderForm.DayTradingFlag.NOT_DAY_TRADING;
    /**
     * Last product event received, kept even while the search popup is open. It is handed to each
     * new search popup. Its presence is also required before symbol info is acted on.
     */
    private Event_GetTouchPriceProduct m_TouchPriceProductEvent;
    /**
     * Only one product search popup is kept. The search button dismisses a showing one before it
     * builds a new one.
     */
    private TouchPricePopup<String> m_PopupTouchPriceProduct;
    /**
     * Confirmation popup for the two-leg order. newTouchPrice dismisses a showing one before it
     * validates and builds the next.
     */
    private TwoSymbolTouchPricePopup<Boolean> m_PopupFuturesTouchPriceTwoSymbol;
    /**
     * Updated by the keyboard listener installed in onViewCreated. The check-keyboard view reads
     * it to decide whether a touch should only close the keyboard.
     */
    private boolean m_KeyboardUp = false;

    /**
     * The role (time-in-force) choices of each leg depend on that leg's order type. The order-type
     * bindings overwrite these values whenever the type changes.
     */
    private TextBinder.Binding<OrderForm.TimeInForce> m_OrderRoleSpinner;
    private TextBinder.Binding<OrderForm.TimeInForce> m_OrderRoleSpinner2;
    private TextBinder.Binding<OrderForm.OrderStrategy> m_OrderStrategySpinner;
    private TextBinder.Binding<OrderForm.OrderStrategy> m_OrderStrategySpinner2;
    private TextBinder.Binding<OrderForm.OrderType> m_OrderTypeSpinner;
    private TextBinder.Binding<OrderForm.OrderType> m_OrderTypeSpinner2;
    /**
     * Price pickers for touch and order prices. They are bound to throwaway views on each
     * get-price tap rather than to a row on screen.
     */
    private TextBinder.Binding<String> m_GetTouchPriceSpinner;
    private TextBinder.Binding<String> m_GetTouchPriceSpinner2;
    private TextBinder.Binding<String> m_GetOrderPriceSpinner;
    private TextBinder.Binding<String> m_GetOrderPriceSpinner2;
    /**
     * The month binding does not store a value. It reports m_Month and hands any choice to
     * changeSymbol.
     */
    private TextBinder.Binding<String> m_MonthSpinner;

    /**
     * Assigned only in onCreateView. The order-type bindings are built earlier in onCreate, so
     * they null-check these buttons and the price fields before enabling or disabling them.
     */
    private TextView mTvGetOrderPrice;
    private TextView mTvGetOrderPrice2;

    /**
     * Safe to call repeatedly. It cancels and forgets the current countdown, so no tick or finish
     * callback from it runs afterwards.
     */
    private void cancelTimer() {
        if (m_CountDownTimer != null) {
            m_CountDownTimer.cancel();
            m_CountDownTimer = null;
        }
    }

    /**
     * Puts dash placeholders in white on a transparent background for bid, ask and last price.
     * This undoes the trend colours set by onQuoteUpdate while there is no live connection.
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
     * Resets both legs to the start state. Quantity is 1, both sides are BUY, day trading is off,
     * the order type is MARKET_PROTECTION, the strategy is AUTOMATIC and the role is IOC. Touch
     * prices are reset only once a symbol exists. If the last price is empty, setTouchPrice
     * returns at once and the old touch prices stay.
     */
    private void clearSetting() {
        // Touch Price
        if(m_Symbol!=null){
            // The last price seeds both touch prices, and each setTouchPrice also copies its
            // normalized value into its leg's order price. For example, "17250.00" becomes "17250"
            // in all four fields.
            String tmp = m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
            setTouchPrice(tmp, false);
            setTouchPrice2(tmp, false);
        }

        setOrderDayTrading(OrderForm.DayTradingFlag.NOT_DAY_TRADING);
        setOrderDayTrading2(OrderForm.DayTradingFlag.NOT_DAY_TRADING);
        // One call sets both quantity views, because the legs always share a quantity.
        setQuantity(String.valueOf(m_DefQuantity), false);
        selectBuySell(OrderForm.OrderSide.BUY);
        selectBuySell2(OrderForm.OrderSide.BUY);

        // Order Type
        m_OrderTypeSpinner.setValue(OrderForm.OrderType.MARKET_PROTECTION);
        // Setting MARKET_PROTECTION through the overridden setValue already forces IOC and
        // disables the order-price field. The role is set explicitly afterwards anyway, and each
        // value is bound again to its row the same way onCreateView does.
        TextBinder.bind(m_OrderType, m_TvOrderType, m_OrderTypeSpinner);

        // Order Type 2
        m_OrderTypeSpinner2.setValue(OrderForm.OrderType.MARKET_PROTECTION);
        TextBinder.bind(m_OrderType2, m_TvOrderType2, m_OrderTypeSpinner2);

        // Order Strategy
        m_OrderStrategySpinner.setValue(OrderForm.OrderStrategy.AUTOMATIC);
        TextBinder.bind(m_OrderStrategy, m_TvOrderStrategy, m_OrderStrategySpinner);

        // Order Strategy 2
        m_OrderStrategySpinner2.setValue(OrderForm.OrderStrategy.AUTOMATIC);
        TextBinder.bind(m_OrderStrategy2, m_TvOrderStrategy2, m_OrderStrategySpinner2);

        // Order Role
        m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.IOC);
        TextBinder.bind(m_OrderRole, m_TvOrderRole, m_OrderRoleSpinner);

        // Order Role 2
        m_OrderRoleSpinner2.setValue(OrderForm.TimeInForce.IOC);
        TextBinder.bind(m_OrderRole2, m_TvOrderRole2, m_OrderRoleSpinner2);
    }

    /**
     * Each of the four buttons shows the label of the matching
     * TouchPriceExFuturesFragment.FuturesProduct constant. A click calls changeSymbol with that
     * constant's name and a null month. Selection uses this class's FuturesProduct, so the two
     * enums must keep the same constant names for the highlighted button to match.
     */
    private void initDefFuturesButton(TextView intTv, TextView electronicTv, TextView financialTv, TextView mini) {
        intTv.setText(TouchPriceExFuturesFragment.FuturesProduct.FITX.getLabel());
        setDefFuturesButtonBackground(intTv);
        setDefFuturesButtonTextColor(intTv);
        intTv.setOnClickListener((v) -> changeSymbol(TouchPriceExFuturesFragment.FuturesProduct.FITX.name(), null));

        electronicTv.setText(TouchPriceExFuturesFragment.FuturesProduct.FITE.getLabel());
        setDefFuturesButtonBackground(electronicTv);
        setDefFuturesButtonTextColor(electronicTv);
        electronicTv.setOnClickListener((v) -> changeSymbol(TouchPriceExFuturesFragment.FuturesProduct.FITE.name(), null));

        financialTv.setText(TouchPriceExFuturesFragment.FuturesProduct.FITF.getLabel());
        setDefFuturesButtonBackground(financialTv);
        setDefFuturesButtonTextColor(financialTv);
        financialTv.setOnClickListener((v) -> changeSymbol(TouchPriceExFuturesFragment.FuturesProduct.FITF.name(), null));

        mini.setText(TouchPriceExFuturesFragment.FuturesProduct.FIMTX.getLabel());
        setDefFuturesButtonBackground(mini);
        setDefFuturesButtonTextColor(mini);
        mini.setOnClickListener((v) -> changeSymbol(TouchPriceExFuturesFragment.FuturesProduct.FIMTX.name(), null));

        // An id that matches no constant maps to NON, which has no case here, so no button starts
        // selected.
        switch (FuturesProduct.fromName(m_ProdId)) {
            case FITX:
                intTv.setSelected(true);
                break;
            case FITE:
                electronicTv.setSelected(true);
                break;
            case FITF:
                financialTv.setSelected(true);
                break;
            case FIMTX:
                mini.setSelected(true);
                break;
        }
    }

    /**
     * Starts a fresh countdown only while the sync server or the network is down. Because the
     * timer's onFinish calls back here, the cycle repeats every 4 seconds until both are up or the
     * timer is cancelled.
     */
    private void initTimer() {
        cancelTimer();
        // Both checks are read again on every call, so a connection that recovered during the last
        // countdown ends the cycle here.
        boolean serverConnected = ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected();
        boolean networkConnected = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
        if (!serverConnected || !networkConnected) {
            // The countdown writes its progress text into the connection label, which
            // updateConnectionUI shows while disconnected.
            m_CountDownTimer = new ConnectionRetryTimer(m_TvConnection).start();
        }
    }

    /**
     * Builds one OrderForm per leg from the committed TextView values and the bindings. Both forms
     * carry the OCO touch condition, the same symbol, the same quantity and the same account. It
     * rejects a non-positive trigger price in either leg, or a non-positive price on a LIMIT leg,
     * with a snackbar, and otherwise shows the confirmation popup. Nothing happens before a symbol
     * exists.
     */
    private void newTouchPrice() {
        if (m_Symbol != null) {
            OrderForm orderForm = new OrderForm();
            orderForm.setDayTrading(m_OrderDayTrading);
            orderForm.setTimeInForce(m_OrderRoleSpinner.getValue());
            orderForm.setSide(m_BSSide);
            orderForm.setStrategy(m_OrderStrategySpinner.getValue());
            orderForm.setOrderType(m_OrderTypeSpinner.getValue());
            orderForm.setTouchCondition(OrderForm.TouchCondition.OCO);
            orderForm.setSymbol(m_Symbol);
            orderForm.setTriggerPrice(m_TvTouchPrice.getText().toString());
            // If the quantity text cannot be parsed, the order goes out with quantity 1. Leg 2
            // reuses this same number instead of reading its own view, which setQuantity keeps
            // equal to it.
            long quantity = 1;
            try {
                quantity = Long.parseLong(m_TvOrderQuantity.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            orderForm.setOrderQuantity(quantity);
            orderForm.setPrice(m_TvOrderPrice.getText().toString());
            // The account comes from the data store on each submit and is the same one whose label
            // onCreateView shows.
            String currentAccount = ((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstFuturesAccount();
            orderForm.setAccount(currentAccount);

            OrderForm orderForm2 = new OrderForm();
            orderForm2.setDayTrading(m_OrderDayTrading2);
            orderForm2.setTimeInForce(m_OrderRoleSpinner2.getValue());
            orderForm2.setSide(m_BSSide2);
            orderForm2.setStrategy(m_OrderStrategySpinner2.getValue());
            orderForm2.setOrderType(m_OrderTypeSpinner2.getValue());
            orderForm2.setTouchCondition(OrderForm.TouchCondition.OCO);
            orderForm2.setSymbol(m_Symbol);
            orderForm2.setTriggerPrice(m_TvTouchPrice2.getText().toString());
            orderForm2.setOrderQuantity(quantity);
            orderForm2.setPrice(m_TvOrderPrice2.getText().toString());
            orderForm2.setAccount(currentAccount);

            // An open confirmation is closed before validation, so a rejected submit leaves no
            // stale popup behind.
            if (m_PopupFuturesTouchPriceTwoSymbol != null && m_PopupFuturesTouchPriceTwoSymbol.isDialogShowing()) {
                m_PopupFuturesTouchPriceTwoSymbol.dismissDialog();
            }

            // getTriggerPriceValue is compared numerically, so empty or zero text in either leg
            // fails here. The snackbar is anchored to the leg 2 touch price whichever leg failed.
            if (orderForm.getTriggerPriceValue() <= 0.0 || orderForm2.getTriggerPriceValue() <= 0.0) {
                Snackbar.make(m_TvTouchPrice2, R.string.touch_price_err_touch_price, Snackbar.LENGTH_SHORT).show();
                return;
            }

            // Market order types skip this check, because their price fields are disabled and
            // their price is not used for validation.
            if (orderForm.getOrderType() == OrderForm.OrderType.LIMIT && orderForm.getPriceValue() <= 0.0) {
                Snackbar.make(m_TvOrderPrice, R.string.touch_price_err_order_price, Snackbar.LENGTH_SHORT).show();
                return;
            }

            if (orderForm2.getOrderType() == OrderForm.OrderType.LIMIT && orderForm2.getPriceValue() <= 0.0) {
                Snackbar.make(m_TvOrderPrice2, R.string.touch_price_err_order_price, Snackbar.LENGTH_SHORT).show();
                return;
            }

            // The popup is attached to the application's current activity, not to this fragment's
            // host, and receives both forms in leg order.
            m_PopupFuturesTouchPriceTwoSymbol = new TwoSymbolTouchPricePopup<Boolean>(BaseApplication.getInstance().getCurrentActivity(), orderForm, orderForm2);
            // A result of false turns keyboard detection back on.
            m_PopupFuturesTouchPriceTwoSymbol.setCallback(finish -> {
                if (!finish) {
                    // the user backed out: detect the keyboard again
                    BaseApplication.getInstance().getActivityManager().setKeyboardDetection(true);
                }
            });
            // Keyboard detection is switched off only after show, and the callback turns it back
            // on only for a false result.
            m_PopupFuturesTouchPriceTwoSymbol.show();

            // Turns off keyboard detection after this popup has been shown.
            BaseApplication.getInstance().getActivityManager().setKeyboardDetection(false);
        }
    }

    /**
     * Mirror of resume. It unregisters from the application, ajax, data-store and quote-manager
     * buses, then drops quote subscriptions, so no events reach the fragment while it is paused or
     * hidden.
     */
    private void pause() {
        MasterApplication application = (MasterApplication) BaseApplication.getInstance();
        application.getEventHandler().getEventBus().unregister(this);
        AjaxServiceManager ajaxServiceManager = BaseApplication.getInstance().getModule(AjaxServiceManager.class);
        ajaxServiceManager.getEventBus().unregister(this);
        application.getDataStore().getEventBus().unregister(this);
        application.getEventTracker().getQuoteManager().getEventBus().unregister(this);
        // Clears the quote subscriptions, which resume restores indirectly by requesting symbol
        // info again.
        application.getEventTracker().getQuoteManager().unsubscribeQuotes();
    }

    /**
     * Registers on the four buses that pause leaves. It then re-requests symbol info for a
     * confirmed product, so onSymbolInfoUpdate subscribes the quote again, and finally syncs the
     * connection UI with the current network and server state.
     */
    private void resume() {
        MasterApplication application = (MasterApplication) BaseApplication.getInstance();
        application.getEventHandler().getEventBus().register(this);
        application.getEventTracker().getQuoteManager().getEventBus().register(this);
        application.getDataStore().getEventBus().register(this);
        AjaxServiceManager ajaxServiceManager = BaseApplication.getInstance().getModule(AjaxServiceManager.class);
        ajaxServiceManager.getEventBus().register(this);

        // On the first resume the product list has not been processed yet, so this is skipped and
        // the product event makes the request instead.
        if (m_ValidMonthList != null && !TextUtils.isEmpty(m_ValidProdId)) {
            //再次訂閱 Mqtt
            TradeDispatcher tradeDispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
            tradeDispatcher.getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, m_ValidProdId);
        }

        // Reaches updateConnectionUI after registration, so a disconnected start immediately shows
        // the overlay and starts the retry countdown.
        boolean networkConnected = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
        updateConnectionUI(networkConnected, application.getSyncManager().isConnected());
    }

    /**
     * The selected flags switch the buy and sell state-list backgrounds and text colours. The side
     * field is stored even for a value with no case.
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

    private void selectBuySell2(OrderForm.OrderSide side) {
        switch (side) {
            case BUY:
                m_TvBuy2.setSelected(true);
                m_TvSell2.setSelected(false);
                break;
            case SELL:
                m_TvBuy2.setSelected(false);
                m_TvSell2.setSelected(true);
                break;
        }

        m_BSSide2 = side;
    }

    /**
     * Rounded 8dp button background with a white-to-gray gradient normally. Selected and pressed
     * states reverse the gradient, which gives the OK and Cancel buttons a pushed look.
     */
    private void setActionButtonBackground(View v) {
        int radioPix = (int) CommonUtils.dpToPx(8);
        int whiteColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white1, null);
        int grayColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray1, null);

        // normal status
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{whiteColor, grayColor});
        gradientDrawable.setCornerRadii(new float[] {radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix});

        // selected status
        GradientDrawable gradientDrawableSelected = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{grayColor, whiteColor});
        gradientDrawableSelected.setCornerRadii(new float[] {radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix});

        // pressed status
        GradientDrawable gradientDrawablePressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{grayColor, whiteColor});
        gradientDrawablePressed.setCornerRadii(new float[] {radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix});

        StateListDrawable drawable = createStateDrawable(gradientDrawable, gradientDrawableSelected, gradientDrawablePressed);
        ViewCompat.setBackground(v, drawable);
    }

    /**
     * Single rounded shape whose stroke and fill both use touch_price_button_bg.
     */
    private void setButtonBackground(View v) {
        int color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_button_bg, null);
        setButtonBackground(v, color);
    }

    /**
     * Normal state is white with a white 1px stroke. Selected and pressed use the buy colour for
     * BUY and the sell colour for any other side, for both fill and stroke.
     */
    private void setBuySellButtonBackground(OrderForm.OrderSide side, View v) {
        // selected status
        int selectedStrokeColor;
        int selectedSolidColor;

        // pressed status
        int pressedStrokeColor;
        int pressedSolidColor;

        if (side == OrderForm.OrderSide.BUY) {
            // selected status
            selectedSolidColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);

            // pressed status
            pressedSolidColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);

            // selected status
            selectedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);

            // pressed status
            pressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
        } else { // (side == OrderForm.OrderSide.SELL)
            // selected status
            selectedSolidColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);

            // pressed status
            pressedSolidColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);

            // selected status
            selectedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);

            // pressed status
            pressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
        }

        // dpToPx result truncated to whole pixels, then used for all four corners as x and y
        // radius pairs.
        int radioPix = (int) CommonUtils.dpToPx(8);

        // normal status
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[] {radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix});
        gradientDrawable.setStroke(1, Color.WHITE);
        gradientDrawable.setColor(Color.WHITE);

        // selected status
        GradientDrawable gradientDrawableSelected = new GradientDrawable();
        gradientDrawableSelected.setCornerRadii(new float[] {radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix});
        gradientDrawableSelected.setStroke(1, selectedStrokeColor);
        gradientDrawableSelected.setColor(selectedSolidColor);

        // pressed status
        GradientDrawable gradientDrawablePressed = new GradientDrawable();
        gradientDrawablePressed.setCornerRadii(new float[] {radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix});
        gradientDrawablePressed.setStroke(1, pressedStrokeColor);
        gradientDrawablePressed.setColor(pressedSolidColor);

        StateListDrawable drawable = createStateDrawable(gradientDrawable, gradientDrawableSelected, gradientDrawablePressed);
        ViewCompat.setBackground(v, drawable);
    }

    /**
     * The text turns white when the button is selected or pressed, so it stays readable on the
     * coloured selected fill.
     */
    private void setBuySellButtonTextColor(TextView v) {
        int colorNormal = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_buy_sell_button_text, null);
        int colorActive = Color.WHITE;
        ColorStateList colorStateList = createColorStateList(colorNormal, colorActive);
        v.setTextColor(colorStateList);
    }

    /**
     * Square tabs for the default products: plain white normally, and a top-to-bottom blue
     * gradient when selected or pressed. Strokes are zero width, so the transparent stroke colours
     * draw nothing.
     */
    private void setDefFuturesButtonBackground(View v) {
        int strokeColor;
        int solidColor;

        // normal status
        strokeColor = Color.TRANSPARENT;
        solidColor = Color.WHITE;

        // selected status
        int selectedStrokeColor = Color.TRANSPARENT;
        int selectedStartColor = Color.rgb(47, 125, 163);
        int selectedEndColor = Color.rgb(21, 71, 106);

        // pressed status
        int pressedStrokeColor = Color.TRANSPARENT;
        int pressedStartColor = Color.rgb(47, 125, 163);
        int pressedEndColor = Color.rgb(21, 71, 106);

        // Radius 0 gives square corners, unlike the 8dp radius of the other buttons.
        int radioPix = 0;

        // normal status
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[] {radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix});
        gradientDrawable.setStroke(0, strokeColor);
        gradientDrawable.setColor(solidColor);

        // selected status
        GradientDrawable gradientDrawableSelected = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{selectedStartColor, selectedEndColor});
        gradientDrawableSelected.setCornerRadii(new float[] {radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix});
        gradientDrawableSelected.setStroke(0, selectedStrokeColor);

        // pressed status
        GradientDrawable gradientDrawablePressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{pressedStartColor, pressedEndColor});
        gradientDrawablePressed.setCornerRadii(new float[] {radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix});
        gradientDrawablePressed.setStroke(0, pressedStrokeColor);

        StateListDrawable drawable = createStateDrawable(gradientDrawable, gradientDrawableSelected, gradientDrawablePressed);
        ViewCompat.setBackground(v, drawable);
    }

    private void setDefFuturesButtonTextColor(TextView v) {
        int colorNormal = Color.BLACK;
        int colorActive = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), android.R.color.white, null);
        ColorStateList colorStateList = createColorStateList(colorNormal, colorActive);
        v.setTextColor(colorStateList);
    }

    /**
     * Enabled and disabled looks for the get-price buttons. When an order-type binding disables
     * mTvGetOrderPrice, this drawable switches to the disabled fill and stroke.
     */
    private void setGetPriceBackground(View v) {
        float radiusPix = CommonUtils.dpToPx(8);

        // normal status
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int solidColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);

        // disabled status
        int disabledSolidColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_bg, null);
        int disabledStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_stroke, null);

        // normal status
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[] {radiusPix, radiusPix, radiusPix, radiusPix, radiusPix, radiusPix, radiusPix, radiusPix});
        // Half a dp truncated to int, which can be 0 on low-density screens.
        gradientDrawable.setStroke((int) CommonUtils.dpToPx(0.5f), strokeColor);
        gradientDrawable.setColor(solidColor);

        // disabled status
        GradientDrawable gradientDrawableDisabled = new GradientDrawable();
        gradientDrawableDisabled.setCornerRadii(new float[] {radiusPix, radiusPix, radiusPix, radiusPix, radiusPix, radiusPix, radiusPix, radiusPix});
        gradientDrawableDisabled.setStroke((int) CommonUtils.dpToPx(0.5f), disabledStrokeColor);
        gradientDrawableDisabled.setColor(disabledSolidColor);

        StateListDrawable drawable = createStateDrawable(gradientDrawable, gradientDrawableDisabled);
        ViewCompat.setBackground(v, drawable);
    }

    /**
     * Updates the label text and the field together, so the toggle in onCreateView always flips
     * what is shown.
     */
    private void setOrderDayTrading(OrderForm.DayTradingFlag flag) {
        m_TvOrderDayTrading.setText(flag.getDisplayName());
        m_OrderDayTrading = flag;
    }

    private void setOrderDayTrading2(OrderForm.DayTradingFlag flag) {
        m_TvOrderDayTrading2.setText(flag.getDisplayName());
        m_OrderDayTrading2 = flag;
    }

    /**
     * Commits leg 1 order price text. Empty input changes nothing and keeps the old value. Text
     * that is non-numeric, zero or negative stays ERROR, so the view is cleared and an optional
     * snackbar shows. A positive value goes through m_Symbol.checkSymbol, and any result other
     * than ERROR is shown with trailing zeros stripped.
     */
    private void setOrderPrice(String v, boolean showMsg) {
        SymbolQuote.CheckResult status = SymbolQuote.CheckResult.ERROR;
        if (!TextUtils.isEmpty(v)) {
            double value = 0.0;
            try {
                value = Double.parseDouble(v);
                // Only positive values reach checkSymbol, so a symbol must exist before a positive
                // price is committed.
                if (value > 0.0D) {
                    status = m_Symbol.checkSymbol(v);
                }
            } catch (Exception e) {
                // error price
            }

            // BigDecimal normalizes the accepted text. For example, "17250.50" shows as "17250.5"
            // and "1.7E4" shows as "17000".
            if (status != SymbolQuote.CheckResult.ERROR) {
                m_TvOrderPrice.setText(new BigDecimal(v).stripTrailingZeros().toPlainString());
            } else {
                if (showMsg) {
                    Snackbar.make(m_TvOrderPrice, R.string.touch_price_err_order_price, Snackbar.LENGTH_SHORT).show();
                }

                m_TvOrderPrice.setText("");
            }
        }
    }

    /**
     * Same rules as setOrderPrice, applied to the leg 2 order price view.
     */
    private void setOrderPrice2(String v, boolean showMsg) {
        SymbolQuote.CheckResult result = SymbolQuote.CheckResult.ERROR;
        if (!TextUtils.isEmpty(v)) {
            double value = 0.0;
            try {
                value = Double.parseDouble(v);
                if (value > 0.0D) {
                    result = m_Symbol.checkSymbol(v);
                }
            } catch (Exception e) {
                // error price
            }

            if (result != SymbolQuote.CheckResult.ERROR) {
                m_TvOrderPrice2.setText(new BigDecimal(v).stripTrailingZeros().toPlainString());
            } else {
                if (showMsg) {
                    Snackbar.make(m_TvOrderPrice2, R.string.touch_price_err_order_price, Snackbar.LENGTH_SHORT).show();
                }

                m_TvOrderPrice2.setText("");
            }
        }

    }

    /**
     * The typing field gets a transparent rounded shape with a thin stroke when enabled and a
     * filled shape when disabled. The surrounding container always gets a plain filled rounded
     * shape, with no state list.
     */
    private void setPriceBackground(View v, View textView) {
        int disabledColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_bg, null);
        int disabledTextColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int disabledStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_stroke, null);

        int radioPix = (int) CommonUtils.dpToPx(8);
        int strokeWidthPix = (int) CommonUtils.dpToPx(0.5f);

        // normal status
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[] {radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix});
        gradientDrawable.setStroke(strokeWidthPix, disabledTextColor);
        gradientDrawable.setColor(Color.TRANSPARENT);

        // disabled status
        GradientDrawable gradientDrawableDisabled = new GradientDrawable();
        gradientDrawableDisabled.setCornerRadii(new float[] {radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix});
        gradientDrawableDisabled.setStroke(strokeWidthPix, disabledStrokeColor);
        gradientDrawableDisabled.setColor(disabledColor);

        StateListDrawable drawable = createStateDrawable(gradientDrawable, gradientDrawableDisabled);
        ViewCompat.setBackground(v, drawable);

        // Both the fill and stroke of the container use touch_price_normal_price_bg.
        int disabledColor2 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int disabledStrokeColor2 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);

        GradientDrawable gradientDrawable2 = new GradientDrawable();
        gradientDrawable2.setCornerRadii(new float[] {radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix});
        gradientDrawable2.setStroke(strokeWidthPix, disabledStrokeColor2);
        gradientDrawable2.setColor(disabledColor2);
        ViewCompat.setBackground(textView, gradientDrawable2);
    }

    /**
     * Writes the same quantity into both legs. Empty text is ignored. A value from 1 to the
     * futures limit is kept, a larger value is clamped to the limit, and zero, negative or
     * unparsable text becomes 1. The last three cases show a snackbar when showMsg is set. For
     * example, "0" gives 1 and "999999999" gives the limit.
     */
    private void setQuantity(String text, boolean showMsg) {
        if (!TextUtils.isEmpty(text)) {
            try {
                long value = Long.parseLong(text);
                // The limit comes from SymbolCache.MarketType.Futures on every call.
                long max = SymbolCache.MarketType.Futures.getLimit();
                if (value > 0L && value <= max) {
                    m_TvOrderQuantity.setText(String.valueOf(value));
                    m_TvOrderQuantity2.setText(String.valueOf(value));
                } else if (value > max) {
                    m_TvOrderQuantity.setText(String.valueOf(max));
                    m_TvOrderQuantity2.setText(String.valueOf(max));
                    if (showMsg) {
                        Snackbar.make(m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    // Covers zero and negative numbers. This is what stops the less button from
                    // going below 1.
                    m_TvOrderQuantity.setText(String.valueOf(m_DefQuantity));
                    m_TvOrderQuantity2.setText(String.valueOf(m_DefQuantity));

                    if (showMsg) {
                        Snackbar.make(m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                }
            } catch (NumberFormatException e) {
                m_TvOrderQuantity.setText(String.valueOf(m_DefQuantity));
                m_TvOrderQuantity2.setText(String.valueOf(m_DefQuantity));
                if (showMsg) {
                    Snackbar.make(m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Square transparent box with a 1dp stroke around the quantity input.
     */
    private void setQuantityBackground(View v) {
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_quantity_stroke, null);
        int strokeWidthPix = (int) CommonUtils.dpToPx(1);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[] {0, 0, 0, 0, 0, 0, 0, 0});
        gradientDrawable.setStroke(strokeWidthPix, strokeColor);
        gradientDrawable.setColor(Color.TRANSPARENT);
        ViewCompat.setBackground(v, gradientDrawable);
    }

    /**
     * Commits the leg 1 touch price and copies the same normalized value into the leg 1 order
     * price. Rejected text falls back to the last price, or else to the reference close, and that
     * value is also copied. If neither is numeric, the touch price keeps its old text. Empty input
     * changes nothing. For example, "-5" with a last price of "17250.00" leaves touch and order
     * price at "17250".
     */
    private void setTouchPrice(String v, boolean showMsg) {
        SymbolQuote.CheckResult result = SymbolQuote.CheckResult.ERROR;
        if (!TextUtils.isEmpty(v)) {
            double value = 0.0;
            try {
                value = Double.parseDouble(v);
                if (value > 0.0D) {
                    result = m_Symbol.checkSymbol(v);
                }
            } catch (Exception e) {
                // error price
            }

            // The accepted value is passed on already stripped, so setOrderPrice runs its own
            // checks on the same string that was shown.
            if (result != SymbolQuote.CheckResult.ERROR) {
                m_TvTouchPrice.setText(new BigDecimal(v).stripTrailingZeros().toPlainString());

                // set to default order price
                setOrderPrice(new BigDecimal(v).stripTrailingZeros().toPlainString(), showMsg);
            } else {
                if (showMsg) {
                    Snackbar.make(m_TvTouchPrice, R.string.touch_price_err_touch_price, Snackbar.LENGTH_SHORT).show();
                }

                // A NaN result from getDoubleOr marks the field as missing. The last price wins
                // over the reference close when both exist.
                if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                    String string = m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                    m_TvTouchPrice.setText(new BigDecimal(string).stripTrailingZeros().toPlainString());

                    // set to default order price
                    setOrderPrice(string, showMsg);
                } else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    String string = m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                    m_TvTouchPrice.setText(new BigDecimal(string).stripTrailingZeros().toPlainString());

                    // set to default order price
                    setOrderPrice(string, showMsg);
                }
            }
        }
    }

    /**
     * Same rules as setTouchPrice, applied to the leg 2 touch and order prices.
     */
    private void setTouchPrice2(String v, boolean showMsg) {
        SymbolQuote.CheckResult result = SymbolQuote.CheckResult.ERROR;
        if (!TextUtils.isEmpty(v)) {
            double value = 0.0;
            try {
                value = Double.parseDouble(v);
                if (value > 0.0D) {
                    result = m_Symbol.checkSymbol(v);
                }
            } catch (Exception e) {
                // error price
            }

            if (result != SymbolQuote.CheckResult.ERROR) {
                m_TvTouchPrice2.setText(new BigDecimal(v).stripTrailingZeros().toPlainString());

                // set to default order price
                setOrderPrice2(new BigDecimal(v).stripTrailingZeros().toPlainString(), showMsg);
            } else {
                if (showMsg) {
                    Snackbar.make(m_TvTouchPrice2, R.string.touch_price_err_touch_price, Snackbar.LENGTH_SHORT).show();
                }

                if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                    String string = m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                    m_TvTouchPrice2.setText(new BigDecimal(string).stripTrailingZeros().toPlainString());

                    // set to default order price
                    setOrderPrice2(string, showMsg);
                } else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    String string = m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                    m_TvTouchPrice2.setText(new BigDecimal(string).stripTrailingZeros().toPlainString());

                    // set to default order price
                    setOrderPrice2(string, showMsg);
                }
            }
        }
    }

    /**
     * Reposts itself to the main thread when called from another thread, then shows the connection
     * overlay together with the shared mask and progress bar.
     */
    private void showConnectionLoading() {
        // Only a direct call on the main thread touches the views.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlConnectionProgress.post(this::showConnectionLoading);
        } else {
            m_RlConnectionProgress.setVisibility(View.VISIBLE);
            m_Mask.setVisibility(View.VISIBLE);
            m_ProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both branches are posted to the title bar, so they run on the main thread after the current
     * work. The connected look is applied only when the network and server are both up and the
     * fragment is resumed. Any other combination, if views exist, shows the connection overlay,
     * disables the title bar, blanks the quotes, resets both legs and starts the retry countdown.
     */
    private void updateConnectionUI(boolean network, boolean server) {
        // isResumed is read at call time. This means a connected but not resumed fragment takes
        // the second branch.
        if (network && server && isResumed()) {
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
     * The body is empty here. The product buttons, changeProduct and the month binding all route
     * through this method, so its effect depends on an override in a subclass.
     */
    public void changeSymbol(String prodId, String month) {
        // To be override
    }

    //改變 Product
    public void changeProduct(String product) {
        // Used as the search popup's callback. A product picked there always arrives with a null
        // month.
        changeSymbol(product, null);
    }

    /**
     * On reconnect it replays a quote event that marks every QuoteField as changed for the current
     * symbol, so the prices and colours repaint from cached values. The server flag b, together
     * with a fresh network check, then decides the connection UI.
     */
    @Override
    public void connectionStatusChange(boolean b) {
        if (b) {
            MasterApplication masterApplication = (MasterApplication) BaseApplication.getInstance();
            if (m_Symbol != null) {
                Event_QuoteUpdate event = new Event_QuoteUpdate(m_Symbol, new HashSet<>(Arrays.asList(SymbolQuote.QuoteField.values())));
                onQuoteUpdate(event);
            }
        }

        boolean networkConnected = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
        updateConnectionUI(networkConnected, b);
    }

    /**
     * Main-thread only. It reposts itself from other threads. It hides the init overlay, then
     * hides the mask and progress bar only if the connection overlay is not also VISIBLE.
     */
    public void hideInitLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlInitProgress.post(this::hideInitLoading);
        } else {
            m_RlInitProgress.setVisibility(View.GONE);
            hideMask();
            hideProgressBar();
        }
    }

    /**
     * Leaves the mask up while either overlay layout is VISIBLE.
     */
    private void hideMask() {
        if (m_RlConnectionProgress.getVisibility() != View.VISIBLE && m_RlInitProgress.getVisibility() != View.VISIBLE) {
            m_Mask.setVisibility(View.GONE);
        }
    }

    private void hideProgressBar() {
        if (m_RlConnectionProgress.getVisibility() != View.VISIBLE && m_RlInitProgress.getVisibility() != View.VISIBLE) {
            m_ProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the layout keeps its space. hideMask still treats it as
     * hidden.
     */
    private void hideConnectionLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlConnectionProgress.post(this::hideConnectionLoading);
        } else {
            // This visibility change comes before hideMask and hideProgressBar, which is what lets
            // them see that neither overlay remains.
            m_RlConnectionProgress.setVisibility(View.INVISIBLE);
            hideMask();
            hideProgressBar();
        }
    }

    /**
     * True once the init overlay is anything but VISIBLE. onQuoteUpdate relies on this to seed the
     * touch prices only on the first quote.
     */
    public boolean isInitialized() {
        return m_RlInitProgress.getVisibility() != View.VISIBLE;
    }

    /**
     * Combines the reported network availability with the current server state from the sync
     * manager.
     */
    @Override
    public void networkChange(NetworkStatus networkStatus) {
        MasterApplication masterApplication = (MasterApplication) BaseApplication.getInstance();
        boolean connected = masterApplication.getSyncManager().isConnected();
        updateConnectionUI(networkStatus.m_IsAvailable, connected);
    }

    /**
     * The flag is set before super.onAttach, so the base class sees this fragment as non-main
     * while it attaches.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        m_IsMainFragment = false;
        super.onAttach(activity);
    }

    /**
     * Reads the product and month from the arguments, which must be present. It then builds every
     * selector binding in order: strategy, role, order type, the four price pickers and the month.
     * The role bindings must exist before the order-type bindings, because the order-type setValue
     * writes the role.
     */
    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);

        Bundle args = getArguments();
        // A missing product id defaults to the FITX constant name, while a missing month stays
        // null until the product event picks one.
        m_ProdId = args.getString("TouchPriceFuturesExKeySymbolProdId", FuturesProduct.FITX.name());
        m_Month = args.getString("TouchPriceFuturesExKeySymbolMonth");

        (m_OrderStrategySpinner = new TextBinder.Binding<OrderForm.OrderStrategy>() {
            @Override
            protected List<OrderForm.OrderStrategy> getItems() {
                return Arrays.asList(OrderForm.OrderStrategy.values());
            }

            @Override
            protected String formatItem(OrderForm.OrderStrategy item) {
                return item.getDisplayName();
            }

            // The apply hook of both strategy bindings sets the bound row INVISIBLE.
            @Override
            protected void apply(View parent, TextView value) {
                parent.setVisibility(View.INVISIBLE);
            }
        }).setValue(OrderForm.OrderStrategy.AUTOMATIC);

        (m_OrderStrategySpinner2 = new TextBinder.Binding<OrderForm.OrderStrategy>() {
            @Override
            protected List<OrderForm.OrderStrategy> getItems() {
                return Arrays.asList(OrderForm.OrderStrategy.values());
            }

            @Override
            protected String formatItem(OrderForm.OrderStrategy item) {
                return item.getDisplayName();
            }

            @Override
            protected void apply(View parent, TextView value) {
                parent.setVisibility(View.INVISIBLE);
            }
        }).setValue(OrderForm.OrderStrategy.AUTOMATIC);

        (m_OrderRoleSpinner = new TextBinder.Binding<OrderForm.TimeInForce>() {
            @Override
            protected List<OrderForm.TimeInForce> getItems() {
                // LIMIT orders may use every TimeInForce value, while market types only offer FOK
                // and IOC. This reads m_OrderTypeSpinner, which is assigned later in onCreate, so
                // these items can only be listed after onCreate has finished.
                if (m_OrderTypeSpinner.getValue() == OrderForm.OrderType.LIMIT) {
                    return Arrays.asList(OrderForm.TimeInForce.values());
                }

                ArrayList<OrderForm.TimeInForce> timeInForceList = new ArrayList<>();
                timeInForceList.add(OrderForm.TimeInForce.FOK);
                timeInForceList.add(OrderForm.TimeInForce.IOC);
                return timeInForceList;
            }

            @Override
            protected String formatItem(OrderForm.TimeInForce item) {
                return item.name();
            }

            @Override
            protected void apply(View parent, TextView value) {
                parent.setVisibility(View.INVISIBLE);
            }
        }).setValue(OrderForm.TimeInForce.IOC);

        (m_OrderRoleSpinner2 = new TextBinder.Binding<OrderForm.TimeInForce>() {
            @Override
            protected List<OrderForm.TimeInForce> getItems() {
                if (m_OrderTypeSpinner2.getValue() == OrderForm.OrderType.LIMIT) {
                    return Arrays.asList(OrderForm.TimeInForce.values());
                }

                ArrayList<OrderForm.TimeInForce> timeInForceList = new ArrayList<>();
                timeInForceList.add(OrderForm.TimeInForce.FOK);
                timeInForceList.add(OrderForm.TimeInForce.IOC);
                return timeInForceList;
            }

            @Override
            protected String formatItem(OrderForm.TimeInForce item) {
                return item.name();
            }

            @Override
            protected void apply(View parent, TextView value) {
                parent.setVisibility(View.INVISIBLE);
            }
        }).setValue(OrderForm.TimeInForce.IOC);

        (m_OrderTypeSpinner = new TextBinder.Binding<OrderForm.OrderType>() {
            // Keeps the role and price controls in line with the type. MARKET and
            // MARKET_PROTECTION force IOC and disable the order-price field and its get-price
            // button. Any other type forces ROD, enables them, and copies the current touch price
            // into the order price. For example, switching to LIMIT with touch price "17250" gives
            // role ROD and order price "17250".
            @Override
            public void setValue(OrderForm.OrderType v) {
                super.setValue(v);

                if (v == OrderForm.OrderType.MARKET || v == OrderForm.OrderType.MARKET_PROTECTION) { // Market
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

                        // The copy happens only once the price field exists, so the setValue made
                        // in onCreate leaves the order price alone.
                        m_TvOrderPrice.setText(m_TvTouchPrice.getText());
                    }

                    if (mTvGetOrderPrice != null) {
                        mTvGetOrderPrice.setEnabled(true);
                    }
                }
            }

            // The order-type choices are limited to these three types, in this order.
            @Override
            protected List<OrderForm.OrderType> getItems() {
                return Arrays.asList(OrderForm.OrderType.LIMIT, OrderForm.OrderType.MARKET, OrderForm.OrderType.MARKET_PROTECTION);
            }

            // Re-applies only the enabled state of the price field and the get-price button from
            // the current value. Unlike setValue, it leaves role and price untouched.
            @Override
            protected void prepare() {
                super.prepare();

                OrderForm.OrderType orderType = getValue();
                if (orderType != OrderForm.OrderType.MARKET && orderType != OrderForm.OrderType.MARKET_PROTECTION) {
                    if (m_EdOrderPrice != null) {
                        m_EdOrderPrice.setEnabled(true);
                    }

                    if (mTvGetOrderPrice != null) {
                        mTvGetOrderPrice.setEnabled(true);
                    }
                } else {
                    if (m_EdOrderPrice != null) {
                        m_EdOrderPrice.setEnabled(false);
                    }

                    if (mTvGetOrderPrice != null) {
                        mTvGetOrderPrice.setEnabled(false);
                    }
                }
            }

            @Override
            protected String formatItem(OrderForm.OrderType item) {
                return item.getDisplayName();
            }

            @Override
            protected void apply(View parent, TextView value) {
                parent.setVisibility(View.INVISIBLE);
            }
        }).setValue(OrderForm.OrderType.MARKET_PROTECTION);

        (m_OrderTypeSpinner2 = new TextBinder.Binding<OrderForm.OrderType>() {
            @Override
            public void setValue(OrderForm.OrderType v) {
                super.setValue(v);

                if (v == OrderForm.OrderType.MARKET || v == OrderForm.OrderType.MARKET_PROTECTION) { // Market
                    if (m_OrderRoleSpinner2.getValue() != OrderForm.TimeInForce.IOC) {
                        m_OrderRoleSpinner2.setValue(OrderForm.TimeInForce.IOC);
                        m_TvOrderRole2.setText(OrderForm.TimeInForce.IOC.getLabel());
                    }

                    if (m_EdOrderPrice2 != null) {
                        m_EdOrderPrice2.setEnabled(false);
                    }

                    if (mTvGetOrderPrice2 != null) {
                        mTvGetOrderPrice2.setEnabled(false);
                    }
                } else {
                    if (m_OrderRoleSpinner2.getValue() != OrderForm.TimeInForce.ROD) {
                        m_OrderRoleSpinner2.setValue(OrderForm.TimeInForce.ROD);
                        m_TvOrderRole2.setText(OrderForm.TimeInForce.ROD.getLabel());
                    }

                    if (m_EdOrderPrice2 != null) {
                        m_EdOrderPrice2.setEnabled(true);

                        m_TvOrderPrice2.setText(m_TvTouchPrice2.getText());
                    }

                    if (mTvGetOrderPrice2 != null) {
                        mTvGetOrderPrice2.setEnabled(true);
                    }
                }
            }

            @Override
            protected List<OrderForm.OrderType> getItems() {
                return Arrays.asList(OrderForm.OrderType.LIMIT, OrderForm.OrderType.MARKET, OrderForm.OrderType.MARKET_PROTECTION);
            }

            @Override
            protected void prepare() {
                super.prepare();

                OrderForm.OrderType orderType = getValue();
                if (orderType != OrderForm.OrderType.MARKET && orderType != OrderForm.OrderType.MARKET_PROTECTION) {
                    if (m_EdOrderPrice2 != null) {
                        m_EdOrderPrice2.setEnabled(true);
                    }

                    if (mTvGetOrderPrice2 != null) {
                        mTvGetOrderPrice2.setEnabled(true);
                    }
                } else {
                    if (m_EdOrderPrice2 != null) {
                        m_EdOrderPrice2.setEnabled(false);
                    }

                    if (mTvGetOrderPrice2 != null) {
                        mTvGetOrderPrice2.setEnabled(false);
                    }
                }
            }

            @Override
            protected String formatItem(OrderForm.OrderType item) {
                return item.getDisplayName();
            }

            @Override
            protected void apply(View parent, TextView value) {
                parent.setVisibility(View.INVISIBLE);
            }
        }).setValue(OrderForm.OrderType.MARKET_PROTECTION);

        // Leg 1 touch-price picker. A pick is committed through setTouchPrice without a snackbar.
        // getValue prefers the shown touch price, then the last price, then the reference close.
        // getItems calls getCodesFor with 21 and the last price, or the reference close, and
        // returns an empty list when neither is numeric. Items are shown unchanged, and apply does
        // nothing.
        m_GetTouchPriceSpinner = new TextBinder.Binding<String>() {
            @Override
            public void setValue(String v) {
                super.setValue(v);

                setTouchPrice(v, false);
            }

            @Override
            public String getValue() {
                String price = m_TvTouchPrice.getText().toString();
                if (TextUtils.isEmpty(price)) {
                    if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                        price = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)).stripTrailingZeros().toPlainString();
                    } else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                        price = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE)).stripTrailingZeros().toPlainString();
                    }
                }

                return price;
            }

            @Override
            protected List<String> getItems() {
                ArrayList<String> priceList = new ArrayList<>();
                if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                    String price = m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                    priceList = m_Symbol.getCodesFor(21, price);
                } else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    String price = m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                    priceList = m_Symbol.getCodesFor(21, price);
                }
                return priceList;
            }

            @Override
            protected CharSequence formatItem(String item) {
                passThrough(item);
                return item;
            }

            protected String passThrough(String item) {
                return item;
            }

            @Override
            protected void apply(View parent, TextView value) { }
        };

        // Same as the leg 1 touch-price picker, but it reads and commits the leg 2 touch price.
        m_GetTouchPriceSpinner2 = new TextBinder.Binding<String>() {
            @Override
            public void setValue(String v) {
                super.setValue(v);

                setTouchPrice2(v, false);
            }

            @Override
            public String getValue() {
                String price = m_TvTouchPrice2.getText().toString();
                if (TextUtils.isEmpty(price)) {
                    if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                        price = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)).stripTrailingZeros().toPlainString();
                    } else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                        price = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE)).stripTrailingZeros().toPlainString();
                    }
                }

                return price;
            }

            @Override
            protected List<String> getItems() {
                ArrayList<String> priceList = new ArrayList<>();
                if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                    String price = m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                    priceList = m_Symbol.getCodesFor(21, price);
                } else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    String price = m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                    priceList = m_Symbol.getCodesFor(21, price);
                }
                return priceList;
            }

            @Override
            protected CharSequence formatItem(String item) {
                passThrough(item);
                return item;
            }

            protected String passThrough(String item) {
                return item;
            }

            @Override
            protected void apply(View parent, TextView value) { }
        };

        // Leg 1 order-price picker. A pick goes through setOrderPrice without a snackbar. Unlike
        // the touch picker, getItems centres on the current order price first, through getValue,
        // and uses the last price or reference close only when that comes back empty.
        m_GetOrderPriceSpinner = new TextBinder.Binding<String>() {
            @Override
            public void setValue(String v) {
                super.setValue(v);

                setOrderPrice(v, false);
            }

            @Override
            public String getValue() {
                String price = m_TvOrderPrice.getText().toString();
                if (TextUtils.isEmpty(price)) {
                    if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                        price = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)).stripTrailingZeros().toPlainString();
                    } else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                        price = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE)).stripTrailingZeros().toPlainString();
                    }
                }

                return price;
            }

            @Override
            protected List<String> getItems() {
                ArrayList<String> priceList = new ArrayList<>();

                // getValue already falls back to the market prices, so the later branches only run
                // when those are missing too.
                String defaultPrice = getValue();
                if (!TextUtils.isEmpty(defaultPrice)) {
                    priceList = m_Symbol.getCodesFor(21, defaultPrice);
                } else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                    String price = m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                    priceList = m_Symbol.getCodesFor(21, price);
                } else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    String price = m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                    priceList = m_Symbol.getCodesFor(21, price);
                }

                return priceList;
            }

            @Override
            protected CharSequence formatItem(String item) {
                passThrough(item);
                return item;
            }

            protected String passThrough(String item) {
                return item;
            }

            @Override
            protected void apply(View parent, TextView value) { }
        };

        // Same as the leg 1 order-price picker, for the leg 2 order price.
        m_GetOrderPriceSpinner2 = new TextBinder.Binding<String>() {
            @Override
            public void setValue(String v) {
                super.setValue(v);

                setOrderPrice2(v, false);
            }

            @Override
            public String getValue() {
                String price = m_TvOrderPrice2.getText().toString();
                if (TextUtils.isEmpty(price)) {
                    if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                        price = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)).stripTrailingZeros().toPlainString();
                    } else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                        price = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE)).stripTrailingZeros().toPlainString();
                    }
                }

                return price;
            }

            @Override
            protected List<String> getItems() {
                ArrayList<String> priceList = new ArrayList<>();

                String defaultPrice = getValue();
                if (!TextUtils.isEmpty(defaultPrice)) {
                    priceList = m_Symbol.getCodesFor(21, defaultPrice);
                } else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                    String price = m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                    priceList = m_Symbol.getCodesFor(21, price);
                } else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    String price = m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                    priceList = m_Symbol.getCodesFor(21, price);
                }

                return priceList;
            }

            @Override
            protected CharSequence formatItem(String item) {
                passThrough(item);
                return item;
            }

            protected String passThrough(String item) {
                return item;
            }

            @Override
            protected void apply(View parent, TextView value) { }
        };

        // Month selector backed by m_ValidMonthList. setValue stores nothing and calls
        // changeSymbol with the confirmed product and the chosen month, and getValue reports
        // m_Month. The apply hook dims the row to 40%, removes its click listener and clears its
        // text.
        m_MonthSpinner = new TextBinder.Binding<String>() {
            @Override
            protected List<String> getItems() {
                return m_ValidMonthList;
            }

            @Override
            protected CharSequence formatItem(String item) {
                passThrough(item);
                return item;
            }

            protected String passThrough(String item) {
                return item;
            }

            @Override
            public void setValue(String v) {
                changeSymbol(m_ValidProdId, v);
            }

            @Override
            protected void apply(View parent, TextView value) {
                parent.setAlpha(0.4f);
                parent.setOnClickListener(null);
                value.setText(null);
            }

            @Override
            public String getValue() {
                return m_Month;
            }
        };
    }

    /**
     * Inflates the layout, wires every control for both legs, applies the programmatic backgrounds
     * and seeds the defaults. It then shows the init overlay and posts queryProductList, so the
     * product query starts after the view has been returned.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // The inflated root v is the fragment's view. Every findViewById below searches inside it.
        View v = layoutInflater.inflate(R.layout.fragment_touch_price_futures_oco_ex, viewGroup, false);

        {
            // Title Bar
            m_TitleBarBg = v.findViewById(R.id.title_bar_bg);
            // Title and connection label swap visibility in updateConnectionUI.
            m_TvTitle = v.findViewById(R.id.title_bar_title_tv);
            m_TvConnection = v.findViewById(R.id.title_bar_connection_tv);

            // Progress Bar
            m_Mask = v.findViewById(R.id.touch_price_futures_oco_ex_mask);
            // The mask gets an empty click listener, so it absorbs taps and blocks the form while
            // either overlay is up.
            m_ProgressBar = v.findViewById(R.id.touch_price_futures_oco_ex_progress_bar);
            m_Mask.setOnClickListener((listener) -> {
            });

            // Progress
            m_RlInitProgress = v.findViewById(R.id.touch_price_futures_oco_ex_init_progress_rl);
            m_RlConnectionProgress = v.findViewById(R.id.touch_price_futures_oco_ex_connection_progress_rl);

            // Back
            v.findViewById(R.id.touch_price_futures_oco_ex_back_mlimg).setOnClickListener((listener) -> {
                // Back goes to the application's current activity rather than this fragment's
                // host.
                BaseApplication.getInstance().getCurrentActivity().onBackPressed();
            });

            // Check Keyboard
            v.findViewById(R.id.touch_price_futures_oco_ex_check_keyboard).setOnTouchListener((v1, event) -> {
                // On ACTION_DOWN with the keyboard up, the touch only closes the keyboard and is
                // consumed. All other touches fall through to the views underneath.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (m_KeyboardUp) {
                        BaseApplication.getInstance().getActivityManager().hideKeyboard();
                        return true;
                    }
                }
                return false;
            });

            // Search
            v.findViewById(R.id.touch_price_futures_oco_ex_search_mlimg).setOnClickListener((listener) -> {
                // The new popup gets the last product event and changeProduct as its callback, so
                // a chosen product reaches changeSymbol with a null month.
                if (m_PopupTouchPriceProduct != null && m_PopupTouchPriceProduct.isShowing()) {
                    m_PopupTouchPriceProduct.dismiss();
                }

                m_PopupTouchPriceProduct = new TouchPricePopup<>(listener.getContext(), SymbolCache.MarketType.Futures, false, this::changeProduct, m_TouchPriceProductEvent);
                m_PopupTouchPriceProduct.show();
            });

            // App Bar Layout
            m_AppBarLayout = v.findViewById(R.id.app_bar_layout);
            // Restores the state that onDestroyView saved, and starts collapsed when nothing was
            // saved.
            boolean lastState = getArguments().getBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false);
            m_AppBarLayout.setExpanded(lastState);

            // A new AppBarLayout.Behavior whose drag callback always allows dragging replaces the
            // default one. The cast assumes the app bar sits in a CoordinatorLayout.
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) m_AppBarLayout.getLayoutParams();
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    return true;
                }
            });
            layoutParams.setBehavior(behavior);

            // Init Def Futures Button
            TextView intTv = v.findViewById(R.id.touch_price_futures_oco_ex_fitx_tv);
            TextView electronicTv = v.findViewById(R.id.touch_price_futures_oco_ex_fite_tv);
            TextView financialTv = v.findViewById(R.id.touch_price_futures_oco_ex_fitf_tv);
            TextView miniTv = v.findViewById(R.id.touch_price_futures_oco_ex_fimtx_tv);
            // Labels, click targets and the initial selection of the four default-product buttons
            // are set up here.
            initDefFuturesButton(intTv, electronicTv, financialTv, miniTv);

            // Get Touch Price
            View v1 = v.findViewById(R.id.touch_price_futures_oco_ex_get_touch_price_tv);
            // Acts only when a reference close exists. It binds the picker to a fresh view that is
            // never laid out, with no value text view, and performs a click on it, so whatever
            // click handling bind installed runs without a row on screen.
            v1.setOnClickListener((listener) -> {
                if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    View tempV = new View(BaseApplication.getInstance().getCurrentActivity());
                    TextBinder.bind(tempV, null, m_GetTouchPriceSpinner);
                    tempV.performClick();
                }
            });
            setGetPriceBackground(v1);

            // Same pattern for the leg 2 touch price.
            View v1_2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_get_touch_price_tv);
            v1_2.setOnClickListener((listener) -> {
                if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    View tempV = new View(BaseApplication.getInstance().getCurrentActivity());
                    TextBinder.bind(tempV, null, m_GetTouchPriceSpinner2);
                    tempV.performClick();
                }
            });
            setGetPriceBackground(v1_2);

            // Get Order Price
            mTvGetOrderPrice = v.findViewById(R.id.touch_price_futures_oco_ex_get_order_price_tv);
            // Leg 1 order-price picker, opened the same way. The order-type bindings disable this
            // button for market types.
            mTvGetOrderPrice.setOnClickListener((listener) -> {
                if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    View tempV = new View(BaseApplication.getInstance().getCurrentActivity());
                    TextBinder.bind(tempV, null, m_GetOrderPriceSpinner);
                    tempV.performClick();
                }
            });
            setGetPriceBackground(mTvGetOrderPrice);

            mTvGetOrderPrice2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_get_order_price_tv);
            mTvGetOrderPrice2.setOnClickListener((listener) -> {
                if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    View tempV = new View(BaseApplication.getInstance().getCurrentActivity());
                    TextBinder.bind(tempV, null, m_GetOrderPriceSpinner2);
                    tempV.performClick();
                }
            });
            setGetPriceBackground(mTvGetOrderPrice2);

            // Account
            TextView accountTv = v.findViewById(R.id.touch_price_futures_oco_ex_account_tv);
            // Shows the normalized code of the first futures account, the same account that
            // newTouchPrice puts on both orders.
            String currentAccount = ((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstFuturesAccount();
            String label = ((MasterApplication) BaseApplication.getInstance()).getDataStore().normalizeFuturesAccountCode(currentAccount);
            accountTv.setText(label);
            float accountRadioPix = CommonUtils.dpToPx(6);
            int accountStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_account_bg, null);
            int accountSolidColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_account_bg, null);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadii(new float[] {accountRadioPix, accountRadioPix, accountRadioPix, accountRadioPix, accountRadioPix, accountRadioPix, accountRadioPix, accountRadioPix});
            gradientDrawable.setStroke(1, accountStrokeColor);
            gradientDrawable.setColor(accountSolidColor);
            ViewCompat.setBackground(accountTv, gradientDrawable);

            // Symbol Name
            m_TvSymbolName = v.findViewById(R.id.touch_price_futures_oco_ex_symbol_name_tv);
            float symbolRadioPix = CommonUtils.dpToPx(6);
            int symbolStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_symbol_stroke, null);
            int symbolSolidColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_symbol_bg, null);
            GradientDrawable gradientDrawable1 = new GradientDrawable();
            gradientDrawable1.setCornerRadii(new float[] {symbolRadioPix, symbolRadioPix, symbolRadioPix, symbolRadioPix, symbolRadioPix, symbolRadioPix, symbolRadioPix, symbolRadioPix});
            gradientDrawable1.setStroke((int) CommonUtils.dpToPx(1), symbolStrokeColor);
            gradientDrawable1.setColor(symbolSolidColor);
            ViewCompat.setBackground(m_TvSymbolName, gradientDrawable1);

            // Buy Price
            m_TvBuyPrice = v.findViewById(R.id.touch_price_futures_oco_ex_buy_price_tv);

            // Sell Price
            m_TvSellPrice = v.findViewById(R.id.touch_price_futures_oco_ex_sell_price_tv);

            // Deal Price
            m_TvDealPrice = v.findViewById(R.id.touch_price_futures_oco_ex_deal_price_tv);

            // Touch Setting
            View touchSettingCl = v.findViewById(R.id.touch_price_futures_oco_ex_setting_cl);

            // Both settings panels share one GradientDrawable instance, so any later change to it
            // shows on both.
            View touchSettingCl2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_setting_cl);
            
            float settingRadioPix = CommonUtils.dpToPx(8);
            int setingStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_setting_bg, null);
            int settingSolidColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_setting_bg, null);
            GradientDrawable gradientDrawableSet = new GradientDrawable();
            gradientDrawableSet.setCornerRadii(new float[] {settingRadioPix, settingRadioPix, settingRadioPix, settingRadioPix, settingRadioPix, settingRadioPix, settingRadioPix, settingRadioPix});
            gradientDrawableSet.setStroke((int) CommonUtils.dpToPx(1), setingStrokeColor);
            gradientDrawableSet.setColor(settingSolidColor);
            ViewCompat.setBackground(touchSettingCl, gradientDrawableSet);

            ViewCompat.setBackground(touchSettingCl2, gradientDrawableSet);

            // Symbol Month
            m_TvSymbolMonth = v.findViewById(R.id.touch_price_futures_oco_ex_symbol_month_tv);
            // Uniform auto-size between 12dp and 16dp converted to pixels, with 1px steps. The
            // final 0 selects pixel units, matching those converted sizes.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvSymbolMonth, 1);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvSymbolMonth, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(16), 1, 0);
            m_SymbolMonth = v.findViewById(R.id.touch_price_futures_oco_ex_symbol_month_rl);
            setButtonBackground(m_SymbolMonth);

            // Touch Condition
            View touchCondition = v.findViewById(R.id.touch_price_futures_oco_ex_touch_cond_rl);
            // Touch-condition rows use ml_black1 for both stroke and fill.
            setButtonBackground(touchCondition, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_black1, null));

            View touchCondition2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_touch_cond_rl);
            setButtonBackground(touchCondition2, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_black1, null));

            // Touch Price
            m_EdTouchPrice = v.findViewById(R.id.touch_price_futures_oco_ex_touch_price_ed);
            m_TvTouchPrice = v.findViewById(R.id.touch_price_futures_oco_ex_touch_price_tv);
            // The EditText gets the state-dependent background, and its surrounding layout gets
            // the fixed one.
            setPriceBackground(m_EdTouchPrice, v.findViewById(R.id.touch_price_futures_oco_ex_touch_price_rl));

            m_EdTouchPrice2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_touch_price_ed);
            m_TvTouchPrice2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_touch_price_tv);
            setPriceBackground(m_EdTouchPrice2, v.findViewById(R.id.touch_price_futures_oco_2_ex_touch_price_rl));

            // Order Price
            m_EdOrderPrice = v.findViewById(R.id.touch_price_futures_oco_ex_order_price_ed);
            m_TvOrderPrice = v.findViewById(R.id.touch_price_futures_oco_ex_order_price_tv);
            setPriceBackground(m_EdOrderPrice, v.findViewById(R.id.touch_price_futures_oco_ex_order_price_rl));

            m_EdOrderPrice2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_order_price_ed);
            m_TvOrderPrice2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_order_price_tv);
            setPriceBackground(m_EdOrderPrice2, v.findViewById(R.id.touch_price_futures_oco_2_ex_order_price_rl));

            // Gaining focus hides the committed value. Losing focus commits the typed text with
            // messages enabled, clears the field and shows the value again. The visibility check
            // means a second focus loss without an edit does nothing. Empty typed text leaves the
            // previous value, because the setter ignores empty input.
            m_EdTouchPrice.setOnFocusChangeListener((view, focus) -> {
                if (focus) {
                    m_TvTouchPrice.setVisibility(View.INVISIBLE);
                } else {
                    if (m_TvTouchPrice.getVisibility() != View.VISIBLE) {
                        String text = m_EdTouchPrice.getText().toString();
                        m_EdTouchPrice.setText("");
                        setTouchPrice(text, true);
                        m_TvTouchPrice.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Same commit cycle for the leg 1 order price, validated by setOrderPrice.
            m_EdOrderPrice.setOnFocusChangeListener((view, focus) -> {
                if (focus) {
                    m_TvOrderPrice.setVisibility(View.INVISIBLE);
                } else {
                    if (m_TvOrderPrice.getVisibility() != View.VISIBLE) {
                        String text = m_EdOrderPrice.getText().toString();
                        m_EdOrderPrice.setText("");
                        setOrderPrice(text, true);
                        m_TvOrderPrice.setVisibility(View.VISIBLE);
                    }
                }
            });

            m_EdTouchPrice2.setOnFocusChangeListener((view, focus) -> {
                if (focus) {
                    m_TvTouchPrice2.setVisibility(View.INVISIBLE);
                } else {
                    if (m_TvTouchPrice2.getVisibility() != View.VISIBLE) {
                        String text = m_EdTouchPrice2.getText().toString();
                        m_EdTouchPrice2.setText("");
                        setTouchPrice2(text, true);
                        m_TvTouchPrice2.setVisibility(View.VISIBLE);
                    }
                }
            });

            m_EdOrderPrice2.setOnFocusChangeListener((view, focus) -> {
                if (focus) {
                    m_TvOrderPrice2.setVisibility(View.INVISIBLE);
                } else {
                    if (m_TvOrderPrice2.getVisibility() != View.VISIBLE) {
                        String text = m_EdOrderPrice2.getText().toString();
                        m_EdOrderPrice2.setText("");
                        setOrderPrice2(text, true);
                        m_TvOrderPrice2.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Order Quantity
            m_TvOrderQuantity = v.findViewById(R.id.touch_price_futures_oco_ex_order_quantity_tv);
            m_EdOrderQuantity = v.findViewById(R.id.touch_price_futures_oco_ex_order_quantity_ed);
            // Leg 1 has the typed input and the buttons. Leg 2 only displays the shared quantity.
            setQuantityBackground(m_EdOrderQuantity);

            // No edit field or buttons are wired for leg 2. Its value changes only through
            // setQuantity.
            m_TvOrderQuantity2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_order_quantity_tv);
            setButtonBackground(v.findViewById(R.id.touch_price_futures_oco_2_ex_order_quantity_rl), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_black1, null));

            // The start value goes through setQuantity so that both legs get it.
            setQuantity(String.valueOf(m_DefQuantity), false);

            // Order Quantity Add
            v.findViewById(R.id.touch_price_futures_oco_ex_order_quantity_add_img).setOnClickListener((listener) -> {
                // Increments the shown value and re-clamps it without a snackbar, so at the
                // futures limit it stays at the limit. Unparsable text goes through setQuantity
                // unchanged, which resets it to 1.
                String txt = m_TvOrderQuantity.getText().toString();
                if (!TextUtils.isEmpty(txt)) {
                    try {
                        long value = Long.parseLong(txt);
                        setQuantity(String.valueOf(++value), false);
                    } catch (NumberFormatException e) {
                        setQuantity(txt, false);
                    }
                }
            });

            // Order Quantity Less
            v.findViewById(R.id.touch_price_futures_oco_ex_order_quantity_less_img).setOnClickListener((listener) -> {
                // Decrements through setQuantity. From 1 this gives 0, which falls back to 1, so
                // the quantity never goes below 1.
                String txt = m_TvOrderQuantity.getText().toString();
                if (!TextUtils.isEmpty(txt)) {
                    try {
                        long value = Long.parseLong(txt);
                        setQuantity(String.valueOf(--value), false);
                    } catch (NumberFormatException e) {
                        setQuantity(txt, false);
                    }
                }
            });

            // Order Quantity
            m_EdOrderQuantity.setOnFocusChangeListener((view, focus) -> {
                // Same commit cycle as the price fields, validated by setQuantity with messages
                // enabled.
                if (focus) {
                    m_TvOrderQuantity.setVisibility(View.INVISIBLE);
                } else {
                    if (m_TvOrderQuantity.getVisibility() != View.VISIBLE) {
                        String text = m_EdOrderQuantity.getText().toString();
                        m_EdOrderQuantity.setText("");
                        setQuantity(text, true);
                        m_TvOrderQuantity.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Order Type
            m_TvOrderType = v.findViewById(R.id.touch_price_futures_oco_ex_order_type_tv);
            m_OrderType = v.findViewById(R.id.touch_price_futures_oco_ex_order_type_cl);
            TextBinder.bind(m_OrderType, m_TvOrderType, m_OrderTypeSpinner);
            setButtonBackground(m_OrderType);

            // Order Type 2
            m_TvOrderType2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_order_type_tv);
            m_OrderType2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_order_type_cl);
            TextBinder.bind(m_OrderType2, m_TvOrderType2, m_OrderTypeSpinner2);
            setButtonBackground(m_OrderType2);

            // Order Strategy
            m_TvOrderStrategy = v.findViewById(R.id.touch_price_futures_oco_ex_order_strategy_tv);
            m_OrderStrategy = v.findViewById(R.id.touch_price_futures_oco_ex_order_strategy_rl);
            TextBinder.bind(m_OrderStrategy, m_TvOrderStrategy, m_OrderStrategySpinner);
            setButtonBackground(m_OrderStrategy);

            // Order Strategy 2
            m_TvOrderStrategy2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_order_strategy_tv);
            m_OrderStrategy2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_order_strategy_rl);
            TextBinder.bind(m_OrderStrategy2, m_TvOrderStrategy2, m_OrderStrategySpinner2);
            setButtonBackground(m_OrderStrategy2);

            // Order Day Trading
            m_TvOrderDayTrading = v.findViewById(R.id.touch_price_futures_oco_ex_order_day_trading_tv);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvOrderDayTrading, 1);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvOrderDayTrading, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(16), 1, 0);
            View orderDayTradingLl = v.findViewById(R.id.touch_price_futures_oco_ex_order_day_trading_ll);
            // Toggles between the two flags. A value that matches neither case is left unchanged.
            orderDayTradingLl.setOnClickListener((listener) -> {
                switch (m_OrderDayTrading) {
                    case DAY_TRADING:
                        setOrderDayTrading(OrderForm.DayTradingFlag.NOT_DAY_TRADING);
                        break;
                    case NOT_DAY_TRADING:
                        setOrderDayTrading(OrderForm.DayTradingFlag.DAY_TRADING);
                        break;
                }
            });
            setButtonBackground(orderDayTradingLl);
            setOrderDayTrading(OrderForm.DayTradingFlag.NOT_DAY_TRADING);

            m_TvOrderDayTrading2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_order_day_trading_tv);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvOrderDayTrading2, 1);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvOrderDayTrading2, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(16), 1, 0);
            View orderDayTradingLl2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_order_day_trading_ll);
            orderDayTradingLl2.setOnClickListener((listener) -> {
                switch (m_OrderDayTrading2) {
                    case DAY_TRADING:
                        setOrderDayTrading2(OrderForm.DayTradingFlag.NOT_DAY_TRADING);
                        break;
                    case NOT_DAY_TRADING:
                        setOrderDayTrading2(OrderForm.DayTradingFlag.DAY_TRADING);
                        break;
                }
            });
            setButtonBackground(orderDayTradingLl2);
            setOrderDayTrading2(OrderForm.DayTradingFlag.NOT_DAY_TRADING);

            // Order Role
            m_TvOrderRole = v.findViewById(R.id.touch_price_futures_oco_ex_order_role_tv);
            m_OrderRole = v.findViewById(R.id.touch_price_futures_oco_ex_order_role_rl);
            TextBinder.bind(m_OrderRole, m_TvOrderRole, m_OrderRoleSpinner);
            setButtonBackground(m_OrderRole);

            // Order Role 2
            m_TvOrderRole2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_order_role_tv);
            m_OrderRole2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_order_role_rl);
            TextBinder.bind(m_OrderRole2, m_TvOrderRole2, m_OrderRoleSpinner2);
            setButtonBackground(m_OrderRole2);

            // Buy Button
            m_TvBuy = v.findViewById(R.id.touch_price_futures_oco_ex_touch_buy_tv);
            setBuySellButtonBackground(OrderForm.OrderSide.BUY, m_TvBuy);
            setBuySellButtonTextColor(m_TvBuy);
            m_TvBuy.setOnClickListener((listener) -> {
                selectBuySell(OrderForm.OrderSide.BUY);
            });

            m_TvBuy2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_touch_buy_tv);
            setBuySellButtonBackground(OrderForm.OrderSide.BUY, m_TvBuy2);
            setBuySellButtonTextColor(m_TvBuy2);
            m_TvBuy2.setOnClickListener((listener) -> {
                selectBuySell2(OrderForm.OrderSide.BUY);
            });

            // Sell Button
            m_TvSell = v.findViewById(R.id.touch_price_futures_oco_ex_touch_sell_tv);
            setBuySellButtonBackground(OrderForm.OrderSide.SELL, m_TvSell);
            setBuySellButtonTextColor(m_TvSell);
            m_TvSell.setOnClickListener((listener) -> {
                selectBuySell(OrderForm.OrderSide.SELL);
            });

            m_TvSell2 = v.findViewById(R.id.touch_price_futures_oco_2_ex_touch_sell_tv);
            setBuySellButtonBackground(OrderForm.OrderSide.SELL, m_TvSell2);
            setBuySellButtonTextColor(m_TvSell2);
            m_TvSell2.setOnClickListener((listener) -> {
                selectBuySell2(OrderForm.OrderSide.SELL);
            });

            // Reapplies the stored sides so a recreated view shows the sides already held in the
            // fields.
            selectBuySell(m_BSSide);
            selectBuySell2(m_BSSide2);

            // OK
            View ok = v.findViewById(R.id.touch_price_futures_oco_ex_order_ok_tv);
            // All validation and order building happen in newTouchPrice.
            ok.setOnClickListener((listener) -> {
                newTouchPrice();
            });
            setActionButtonBackground(ok);

            // Cancel
            View cancel = v.findViewById(R.id.touch_price_futures_oco_ex_cancel_tv);
            // Cancel restores the defaults for both legs without closing the screen.
            cancel.setOnClickListener((listener) -> {
                clearSetting();
            });
            setActionButtonBackground(cancel);

            // The init overlay stays until the first quote for m_Symbol arrives in onQuoteUpdate.
            showInitLoading();
        }

        // Posted so the query starts after onCreateView has returned and the view is attached. The
        // body is empty in this class.
        v.post(this::queryProductList);

        return v;
    }

    /**
     * When symbol info is dropped, it is requested again for a confirmed product, so
     * onSymbolInfoUpdate can re-subscribe the quote.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDestroySymbolInfo(Event_DestroySymbolInfo event) {
        if (m_ValidMonthList != null && !TextUtils.isEmpty(m_ValidProdId)) {
            TradeDispatcher tradeDispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
            tradeDispatcher.getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, m_ValidProdId);
        }
    }

    /**
     * Saves whether the app bar is expanded, removes the keyboard listener set in onViewCreated,
     * and stops the retry countdown. The arguments bundle must exist here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Bundle bundle = getArguments();
        Objects.requireNonNull(bundle);
        // An app bar whose top sits at 0 counts as expanded. Any offset, even a partial collapse,
        // is saved as collapsed.
        if (m_AppBarLayout.getY() == 0F) {
            bundle.putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, true);
        } else {
            bundle.putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false);
        }

        // Clears the listener so the keyboard callback no longer reaches this fragment's destroyed
        // views.
        BaseApplication.getInstance().getActivityManager().setKeyboardListener(null);

        // Stops the retry countdown so it no longer updates the destroyed views.
        cancelTimer();
    }

    /**
     * Resolves the requested product into valid months and a month, then asks for symbol info. The
     * event is stored first and then nothing else is done while the search popup is open. Once
     * m_ValidMonthList is set, later events skip the scan and only redo the month and request
     * steps. The month binding is bound again at the end.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetTouchPriceProductUpdate(Event_GetTouchPriceProduct event) {
        // Stored before the popup check, so a popup opened later still gets the newest result.
        m_TouchPriceProductEvent = event;

        // While the search popup is showing, the screen's own state is left untouched.
        if (m_PopupTouchPriceProduct != null && m_PopupTouchPriceProduct.isShowing()) {
            return;
        }

        // A null product id skips straight to the final list initialization and binding.
        if (m_ProdId != null) {
            String errMsg = event.m_ErrMsg;

            if (m_ValidMonthList == null) {
                if (TextUtils.isEmpty(errMsg)) {
                    // OK
                    ArrayList<GetTouchPriceProductData> dataList = event.m_DataList;
                    if (dataList != null) {
                        // Only entries whose prodType is "0" or "2" are searched for the product.
                        for (GetTouchPriceProductData siteData : dataList) {
                            String source = siteData.prodType;

                            // 搜索期货商品月份
                            if ("0".equals(source) || "2".equals(source)) {
                                // The break below exits only this inner loop, so a matching
                                // product in a later data entry replaces the lists again, and the
                                // last match wins.
                                ArrayList<GetTouchPriceProductData.Product> productList = siteData.prods;
                                if (productList != null) {
                                    GetTouchPriceProductData.Product product;
                                    for (GetTouchPriceProductData.Product product2 : productList) {
                                        product = product2;
                                        // A matching product with an empty or missing month list
                                        // is passed over, so m_ValidProdId stays unset unless some
                                        // match has months.
                                        if (m_ProdId.equals(product.prodId)) {
                                            // 可用月份设定
                                            ArrayList<String> monthList = product.month;
                                            if (monthList != null && monthList.size() > 0) {
                                                m_ValidMonthList = monthList;
                                                m_ValidProdId = m_ProdId;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Prod Query Failure
                    ArrayList<DialogActivity.DialogButton> buttonList = new ArrayList<>();
                    // The error dialog shows the server's message with a single OK button.
                    DialogActivity.DialogButton okButton = new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null);
                    buttonList.add(okButton);
                    BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), errMsg, buttonList, Gravity.LEFT);
                }
            }

            // Local copies are used. m_Month is written back only when a month had to be chosen.
            String prodId = m_ValidProdId;
            String month = m_Month;
            // An empty m_ValidProdId means the product was not found, so the else branch reports
            // it as unavailable.
            if (!TextUtils.isEmpty(prodId)) {
                if (TextUtils.isEmpty(month)) {
                    // The first valid month is taken by default.
                    if (m_ValidMonthList != null && m_ValidMonthList.size() > 0) {
                        month = m_ValidMonthList.get(0);
                    }

                    // If the first month contains "W", the first month without "W" is used
                    // instead. For months ["X1W", "X2"] the choice is "X2". If every month
                    // contains "W", the first one is kept.
                    if (!TextUtils.isEmpty(month) && month.contains("W")) { // 週選排除
                        for (String tempMonth : m_ValidMonthList) {
                            if (!TextUtils.isEmpty(tempMonth) && !tempMonth.contains("W")) {
                                month = tempMonth;
                                break;
                            }
                        }
                    }

                    // The month chosen here is what onSymbolInfoUpdate later looks for in the
                    // server's month list.
                    m_Month = month;
                }

                //訂閱 Mqtt
                TradeDispatcher tradeDispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
                // Symbol info for the product arrives through onSymbolInfoUpdate, which creates
                // the symbol and subscribes its quote.
                tradeDispatcher.getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, prodId);
            } else {
                // Set Symbol Name
                m_TvSymbolName.setText(m_ProdId);

                // Prod ID Error
                if (TextUtils.isEmpty(errMsg)) {
                    // The unavailable dialog appears only when there was no server error, because
                    // an error already produced its own dialog above.
                    ArrayList<DialogActivity.DialogButton> buttonList = new ArrayList<>();
                    DialogActivity.DialogButton okButton = new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null);
                    buttonList.add(okButton);
                    BaseApplication.getInstance().getCurrentActivity().showDialogInternal(toString(), BaseApplication.getInstance().getString(R.string.sys_msg), BaseApplication.getInstance().getString(R.string.touch_price_symbol_unavailable), buttonList, Gravity.LEFT);
                }
            }
        }

        // From here on the list is never null. It stays empty when the product was not found,
        // which gives the month binding an empty list instead of null.
        if (m_ValidMonthList == null) {
            m_ValidMonthList = new ArrayList<>();
        }

        // Binds the month row after the lists are settled, so it reflects the current months.
        TextBinder.bind(m_SymbolMonth, m_TvSymbolMonth, m_MonthSpinner);
    }

    /**
     * pause runs here only while the fragment is marked visible, because setUserVisibleHint
     * already pauses a hidden one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (m_bInViewPager) {
            pause();
        }
    }

    /**
     * Repaints bid, ask and last price with thousands separators and trend colours for the current
     * symbol only, matched by identity. The first matching quote, while the init overlay is still
     * up, also seeds both legs' touch and order prices and then hides the overlay.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuoteUpdate(Event_QuoteUpdate event) {
        // Quotes for any other SymbolQuote instance are ignored.
        if (m_Symbol == event.m_Symbol) {
            SymbolQuote quote = m_Symbol;
            m_TvBuyPrice.setText(CommonUtils.formatThousands(quote.getValue(SymbolQuote.QuoteField.BUY_PRICE)));
            m_TvBuyPrice.setTextColor(quote.getTrend(SymbolQuote.QuoteField.BUY_PRICE).getColor());
            m_TvBuyPrice.setBackgroundColor(quote.getTrend(SymbolQuote.QuoteField.BUY_PRICE).getBgColor());

            m_TvSellPrice.setText(CommonUtils.formatThousands(quote.getValue(SymbolQuote.QuoteField.SELL_PRICE)));
            m_TvSellPrice.setTextColor(quote.getTrend(SymbolQuote.QuoteField.SELL_PRICE).getColor());
            m_TvSellPrice.setBackgroundColor(quote.getTrend(SymbolQuote.QuoteField.SELL_PRICE).getBgColor());

            m_TvDealPrice.setText(CommonUtils.formatThousands(quote.getValue(SymbolQuote.QuoteField.DEAL_PRICE)));
            m_TvDealPrice.setTextColor(quote.getTrend(SymbolQuote.QuoteField.DEAL_PRICE).getColor());
            m_TvDealPrice.setBackgroundColor(quote.getTrend(SymbolQuote.QuoteField.DEAL_PRICE).getBgColor());

            // After hideInitLoading, later quotes only repaint the prices and never overwrite
            // prices the user has entered.
            if (!isInitialized()) {
                // update touch price by deal price or reference close price
                if (!Double.isNaN(quote.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                    String string = quote.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                    setTouchPrice(string, false);
                    setTouchPrice2(string, false);
                } else if (!Double.isNaN(quote.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    String v = quote.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                    setTouchPrice(v, false);
                    setTouchPrice2(v, false);
                }

                hideInitLoading();
            }
        }
    }

    /**
     * resume runs here only while the fragment is marked visible. A hidden fragment is resumed by
     * setUserVisibleHint instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (m_bInViewPager) {
            resume();
        }
    }

    /**
     * Acts only after a product event, for the confirmed product and a matching info id. If the
     * chosen month is in the server's month list, it creates m_Symbol once and subscribes its
     * quote. Otherwise it shows the product and month as plain text and an unavailable dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event) {
        String prodId = m_ValidProdId;
        String month = m_Month;
        // With no confirmed product, or info for another product, the event is ignored.
        if (m_TouchPriceProductEvent != null && prodId != null && prodId.equals(event.m_SymbolInfo.id)) {
            ArrayList<String> monthList = event.m_SymbolInfo.cmonth;
            // An empty month, or a month missing from the server's list, falls to the unavailable
            // branch.
            if (!TextUtils.isEmpty(month) && monthList != null && monthList.contains(month)) {
                // The symbol and its name are set only the first time. Later updates reuse the
                // same instance, so quote identity checks stay valid.
                if (m_Symbol == null) {
                    TradeDispatcher tradeDispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
                    SymbolQuote symbolQuote = tradeDispatcher.getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures).getSymbol(prodId, month);
                    m_Symbol = symbolQuote;
                    // The name is shown as name and code joined, then two spaces and the suffix.
                    m_TvSymbolName.setText(String.format(Locale.ENGLISH, "%s%s  %s", symbolQuote.getName(), symbolQuote.getCode(), symbolQuote.getSuffix()));
                }

                // The subscription is requested again on every matching update with a one-element
                // list, which restores quotes after pause has cleared them.
                ArrayList<SymbolQuote> symbolQuoteList = new ArrayList<>();
                symbolQuoteList.add(m_Symbol);

                TradeDispatcher tradeDispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
                tradeDispatcher.getQuoteManager().subscribeQuotes(symbolQuoteList);
            } else {
                // Set Symbol Name
                if (TextUtils.isEmpty(month)) {
                    // Without a month only the product id is shown, and otherwise the id and month
                    // are separated by two spaces.
                    m_TvSymbolName.setText(prodId);
                } else {
                    m_TvSymbolName.setText(String.format(Locale.ENGLISH,"%s  %s", prodId, month));
                }

                // Month Error
                ArrayList<DialogActivity.DialogButton> buttonList = new ArrayList<>();
                // Uses the same unavailable dialog as a missing product.
                DialogActivity.DialogButton okButton = new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null);
                buttonList.add(okButton);
                BaseApplication.getInstance().getCurrentActivity().showDialogInternal(toString(), BaseApplication.getInstance().getString(R.string.sys_msg), BaseApplication.getInstance().getString(R.string.touch_price_symbol_unavailable), buttonList, Gravity.LEFT);
            }
        }
    }

    /**
     * The body is empty in this class. onCreateView posts a call to it once the view exists.
     */
    public void queryProductList() {
        // To be override
    }

    /**
     * Installs the keyboard listener that onDestroyView removes.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Records the keyboard state for the check-keyboard touch handler.
        BaseApplication.getInstance().getActivityManager().setKeyboardListener((keyboardUp) -> {
            m_KeyboardUp = keyboardUp;
            // When the keyboard closes over a focused EditText, its focus is cleared. That fires
            // the focus listeners, which commit the typed price or quantity.
            if (!keyboardUp && BaseApplication.getInstance().getCurrentActivity().getCurrentFocus() instanceof EditText) {
                BaseApplication.getInstance().getCurrentActivity().getCurrentFocus().clearFocus();
            }
        });
    }

    /**
     * Keeps m_bInViewPager in step with visibility and registers or unregisters at once when a
     * view exists. Together with the gated onResume and onPause, this keeps registration tied to
     * visibility.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        m_bInViewPager = isVisibleToUser;
        if (isVisibleToUser) {
            // Without a view there is nothing to refresh. onResume handles registration later if
            // the fragment is still marked visible.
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
     * Reposts itself to the main thread if needed, then shows the init overlay with the shared
     * mask and progress bar.
     */
    public void showInitLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlInitProgress.post(this::showInitLoading);
        } else {
            m_RlInitProgress.setVisibility(View.VISIBLE);
            m_Mask.setVisibility(View.VISIBLE);
            m_ProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Constants named after the default futures products, used here to decide which product button
     * starts selected.
     */
    enum FuturesProduct {
        /**
         * Fallback returned by fromName for an unknown id.
         */
        NON(0),

        FITX(R.string.futures_tab_fitx_symbol_name),
        FITE(R.string.futures_tab_fite_symbol_name),
        FITF(R.string.futures_tab_fitf_symbol_name),
        FIMTX(R.string.futures_tab_fimtx_symbol_name);
        FuturesProduct(@StringRes int labelResId) {
        }


        /**
         * Exact name match by linear scan. Null or unknown names give NON, for example
         * fromName("FITE") gives FITE and fromName("fite") gives NON.
         */
        public static FuturesProduct fromName(String name) {
            FuturesProduct result = NON;
            for (FuturesProduct product : FuturesProduct.values()) {
                if (product.name().equals(name)) {
                    result = product;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Uses one colour for both stroke and fill, so the shape reads as a solid rounded button.
     */
    private void setButtonBackground(View v, int color) {
        setButtonBackground(v, color, color);
    }

    /**
     * Rounded 8dp shape with a 1dp stroke, set as a plain background with no state list.
     */
    private void setButtonBackground(View v, int strokeColor, int solidColor) {
        float radioPix = CommonUtils.dpToPx(8);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[] {radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix, radioPix});
        gradientDrawable.setStroke((int) CommonUtils.dpToPx(1), strokeColor);
        gradientDrawable.setColor(solidColor);
        ViewCompat.setBackground(v, gradientDrawable);
    }

    /**
     * A StateListDrawable uses the first state set that matches. Enabled views get
     * enabledDrawable, and the empty set after it catches everything else, which means disabled
     * views. Swapping the two addState calls would make the empty set match every view.
     */
    private StateListDrawable createStateDrawable(Drawable enabledDrawable, Drawable disabledDrawable) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Only state_enabled is checked, so pressed and selected do not change this background.
        stateListDrawable.addState(new int[] {android.R.attr.state_enabled}, enabledDrawable);
        stateListDrawable.addState(new int[] {}, disabledDrawable);
        return stateListDrawable;
    }

    /**
     * Checked in order: selected, then pressed, then the empty default. A view that is both
     * selected and pressed shows the selected drawable, so the default must be added last.
     */
    private StateListDrawable createStateDrawable(Drawable normalDrawable, Drawable selectedDrawable, Drawable pressedDrawable) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {android.R.attr.state_selected}, selectedDrawable);
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
        stateListDrawable.addState(new int[] {}, normalDrawable);
        return stateListDrawable;
    }

    /**
     * Selected or pressed text gets activeColor and anything else gets normalColor. The empty
     * default state must stay last, because ColorStateList also uses the first matching entry.
     */
    private ColorStateList createColorStateList(int normalColor, int activeColor) {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected },
                new int[] { android.R.attr.state_pressed },
                new int[] { } // default
        };

        // The colours line up one-to-one with the state sets above.
        int[] colors = new int[]{activeColor, activeColor, normalColor};

        return new ColorStateList(states, colors);
    }

    /**
     * Four-second countdown that steps the connection label through four retry texts as time runs
     * out, then calls initTimer. initTimer starts another countdown only while the server or
     * network is still down.
     */
    class ConnectionRetryTimer extends CountDownTimer {
        TextView connectionTv;
        public ConnectionRetryTimer(TextView connectionTv) {
            // Total 4000 ms with a tick every 500 ms, so about eight ticks per cycle.
            super(4000, 500);
            this.connectionTv = connectionTv;
        }

        /**
         * Calls the outer initTimer, which replaces this countdown. The cycle stops only when both
         * checks pass or cancelTimer runs.
         */
        @Override
        public void onFinish() {
            TouchPriceExFuturesOCO_Fragment.this.initTimer();
        }

        /**
         * The text is chosen by remaining time. Under 4000 ms shows the base text, under 3000 the
         * first, under 2000 the second, and under 1000 the third. For example, a tick with 2500 ms
         * left shows retrying_connect_to_server1. A tick at exactly 4000 changes nothing.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            // Each update is posted to the label, so the text is set on the main thread.
            if (millisUntilFinished < 1000) {
                connectionTv.post(() -> {
                    connectionTv.setText(R.string.retrying_connect_to_server3);
                });
            } else if (millisUntilFinished < 2000) {
                connectionTv.post(() -> {
                    connectionTv.setText(R.string.retrying_connect_to_server2);
                });
            } else if (millisUntilFinished < 3000) {
                connectionTv.post(() -> {
                    connectionTv.setText(R.string.retrying_connect_to_server1);
                });
            } else if (millisUntilFinished < 4000) {
                connectionTv.post(() -> {
                    connectionTv.setText(R.string.retrying_connect_to_server);
                });
            }
        }
    }
}
