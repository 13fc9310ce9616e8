/*
 * Shows an options quote board: strike prices run down a central list, with one list of put rows
 * and one of call rows beside it, and each row is a horizontal list of quote fields for one
 * contract. Data arrives through event-bus subscriptions that resume registers. onSymbolInfoUpdate
 * picks the month, the near-month futures symbol and the at-the-money strike, then rebuilds the
 * adapters. onQuoteUpdate, onAccountReportUpdate and onSymbolWorkOrderUpdate refresh single rows
 * or cells. Every list shares the pixel offsets m_AmountAxisX and m_AmountAxisY, which the scroll
 * listeners, the touch listener and the seek bar write and push to the other lists. Tapping a
 * quote cell opens an order popup that calls newOrder, and tapping a strike opens a popup backed
 * by getWorkOrderCount and deleteAllWorkOrder; onCreate must run before onCreateView, which uses
 * the bindings, field list and scroll listeners it builds.
 */
package com.lorvino.fragments;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.PrecomputedTextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.network.NetworkStatus;
import com.lorvino.common.network.NetworkUtil;
import com.lorvino.heartbeat.HeartBeatManager;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.model.QuoteManager;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.CloseOrderSettings;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.OrderRecord;
import com.lorvino.core.order.TradeRecords;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.event.js.Event_BadgeUpdate;
import com.lorvino.event.mqtt.Event_AccountReportUpdate;
import com.lorvino.event.mqtt.Event_DestroySymbolInfo;
import com.lorvino.event.mqtt.Event_QuoteUpdate;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.event.mqtt.Event_SymbolWorkOrderUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity.DialogButton;
import com.lorvino.mportal.JsMessageHandler.JsAction;
import com.lorvino.pkt.js.BadgeUpdate;
import com.lorvino.pkt.mqtt.response.SymbolInfo;
import com.lorvino.popup.BilateralOrderSettingPopup;
import com.lorvino.popup.OrderConfirmExPopup;
import com.lorvino.popup.OrderTradeView;
import com.lorvino.popup.TextBinder;
import com.lorvino.popup.StrikeOrderView;
import com.lorvino.util.FileManager;

import app.core.MasterApplication;
import app.widget.badge.BadgeView;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuoteBilateralOptionFragment extends BaseFragment {
    /**
     * Shared string tokens for building and comparing cell text; DASH stands for a missing value
     * in the adapters, which also show it in place of a zero.
     */
    static final String EMPTY = "";

    static final String PLUS = "+";
    static final String DASH = "-";
    static final String DASH_DASH = "--";
    static final String DASH_PERCENT = "-%";
    static final String PERCENT = "%";
    static final String NEW_LINE = "\n";

    static final String ZERO = "0";
    static final String SPACE = " ";

    /**
     * Height of every strike row in the price list and in both row lists; fastScrollVertical turns
     * a pixel offset into a row index with it, so the rows must really be this tall for the three
     * lists to line up.
     */
    private static final int ROW_HEIGHT = (int) CommonUtils.dpToPx(40);
    /**
     * Width of each quote cell and each column title; it turns the shared horizontal offset into a
     * column index and bounds that offset in the horizontal listener.
     */
    private static final int COLUMN_WIDTH = (int) CommonUtils.dpToPx(70);

    /**
     * Written by reflection into the price, call and put lists by setMaxFlingVelocity, capping how
     * fast a fling can move them.
     */
    private static final int MAX_FLING_VELOCITY = 3000;

    private AppBarLayout m_AppBarLayout;
    /**
     * Retry countdown for the connection label; initTimer cancels the old one before starting
     * another, so at most one is held here.
     */
    private CountDownTimer m_CountDownTimer;
    private TextView m_TvConnection;
    private View m_TitleBarBg;
    private TextView m_TvTitle;
    private View m_Root;
    private Gson m_Gson;
    private CollapsingToolbarLayout m_CollapsingToolbarLayout;
    private TextBinder.Binding<ProductType> m_ProdSpinner;
    private TextBinder.Binding<String> m_AccountSpinner;
    private TextBinder.Binding m_MonthSpinner;
    /**
     * Ordered quote columns. The same list object is handed to both title adapters, both
     * ColumnAdapters and every row's QuoteQuoteAdapter, so a column's index here is its cell
     * position in every row, which onQuoteUpdate relies on when it maps a field to a cell.
     */
    private ArrayList<SymbolQuote.QuoteField> m_SymbolFieldList = new ArrayList<>();
    private View m_Prod;
    private TextView m_TvProd;
    private View m_SymbolMonth;
    private TextView m_TvSymbolMonth;
    private View m_Account;
    private TextView m_TvAccount;
    private TextView m_TvOrderQuantity;
    private TextView m_TvOrderStrategy;
    private EditText m_EdOrderQuantity;
    private RecyclerView m_RecyclerViewCallTitle;
    private RecyclerView m_RecyclerViewPutTitle;
    private RecyclerView m_RecyclerViewPrice;
    private RecyclerView m_RecyclerViewPut;
    private ImageView m_ImgTickAdd;
    private ImageView m_ImgTickLess;
    private TextView m_TvOrderTick;
    private EditText m_EdOrderTick;
    private RecyclerView m_RecyclerViewCall;
    private TextView m_TvNearbyMonthName;
    private TextView m_TvNearbyMonthAmount;
    private TextView m_TvNearbyMonthPrice;
    private TextView m_TvNearbyMonthUpDown;
    private TextView m_TvNearbyMonthUpDownMargin;
    private View m_ViewBodyPercent;
    private View m_ViewTitlePercent;
    private View m_Mask;
    private View m_RlProgress;
    private ProgressBar m_ProgressBar;
    private View m_RlInitProgress;
    private View m_RlConnectionProgress;
    private View m_ClSettingContainer;
    /**
     * At-the-money call and put for the current month, set in onSymbolInfoUpdate; their statuses
     * drive the title in updateMarketStatus, and they are added to each quote request even when
     * their rows are off screen.
     */
    private SymbolQuote m_CallAtTheMoneySymbol;
    private SymbolQuote m_PutAtTheMoneySymbol;

    /**
     * Shared horizontal and vertical scroll offsets in pixels; every list is moved to these
     * absolute values rather than by deltas, so all lists read the same position.
     */
    private int m_AmountAxisX = 0;
    private int m_AmountAxisY = 0;
    private BadgeView m_BadgeView;

    /**
     * One-shot flag: only the first build of the strike list centres the table on the at-the-money
     * strike.
     */
    private boolean m_IsMovePosition = true;

    /**
     * Strike prices as plain strings with trailing zeros stripped; an index here is a row position
     * in the price, put and call lists, and quote and work-order events find their row by string
     * equality against these entries.
     */
    private ArrayList<String> m_PriceList = new ArrayList<>();
    private String m_ProdId;
    /**
     * Selected contract month; it may start empty and is then filled in by onSymbolInfoUpdate.
     */
    private String m_Month;

    /**
     * Month values in the order of their sorted keys, supplied to the month binding.
     */
    private ArrayList<String> m_MonthList = new ArrayList<>();
    /**
     * Whether the fragment counts as visible in its pager; onPause and onResume only unsubscribe
     * or subscribe while it is true, and setUserVisibleHint sets it.
     */
    private boolean m_bInViewPager = true;
    /**
     * Popups currently showing; fastScrollVertical and fastScrollHorizontal clear and dismiss
     * both, and the two click handlers replace them.
     */
    private OrderTradeView m_PopupOptionBilateralOrderTip;
    private StrikeOrderView m_PopupOptionBilateralStrikePriceTip;
    /**
     * Order settings loaded in onCreateView and replaced from the settings popup; newOrder and the
     * cell popup read closeConfirm, closeTickFlag, orderRole and orderQuantity from it.
     */
    private CloseOrderSettings m_OrderOptionBilateralSetting;

    /**
     * Keys into the arguments bundle: onDestroyView stores the tick, quantity, order strategy and
     * app-bar state under them, and onCreateView reads them back when the view is rebuilt.
     */
    private final String TICK_CACHE_KEY = "Price_Tick_Cache_Key";
    private final String QUANTITY_CACHE_KEY = "Order_Quantity_Cache_Key";
    private final String ORDER_STRATEGY_CACHE_KEY = "Order_Strategy_Cache_Key";
    private final String APP_BAR_LAYOUT_EXPANDED_CACHE_KEY = "Bilateral_App_Bar_Layout_Expanded_Cache_Key";
    /**
     * Kept in step with the soft keyboard by the listener set in onViewCreated.
     */
    private boolean m_KeyboardUp = false;
    /**
     * Read by newOrder; change it only through setOrderStrategy so the strategy label matches.
     */
    private OrderForm.OrderStrategy m_OrderStrategy = OrderForm.OrderStrategy.NEW;

    /**
     * Read by the layout managers' canScroll overrides; ScrollSyncTouchListener sets them through
     * setScrollOrientation so that one drag moves only one axis.
     */
    private boolean m_CanScrollHorizontally = true;
    private boolean m_CanScrollVertically = true;
    /**
     * Near-month futures symbol shown in the header strip; null until onSymbolInfoUpdate finds a
     * target product, a month and a near month.
     */
    private SymbolQuote m_TargetSymbol;
    /**
     * Last confirmation popup, kept so a new order and the back key can close it.
     */
    private OrderConfirmExPopup m_PopupOptionOrderConfirmEx;
    /**
     * Built in onCreate. The vertical listener is attached to the price, call and put lists; the
     * horizontal one goes on both title lists and on every row list through setQuoteAdapter.
     */
    private RecyclerView.OnScrollListener m_VerticalScrollListener;
    private RecyclerView.OnScrollListener m_HorizontalScrollListener;

    public QuoteBilateralOptionFragment() {
    }

    /**
     * Stops the retry countdown and drops the reference; initTimer calls this first, so only one
     * countdown is held.
     */
    private void cancelTimer() {
        if (m_CountDownTimer != null) {
            m_CountDownTimer.cancel();
            m_CountDownTimer = null;
        }
    }

    /**
     * Handles the delete request from the strike popup for one strike and side. It looks the
     * option up in the first option account's records. When there are working orders, it lists
     * them in a dialog offering delete all, delete one by one or cancel. An empty collection opens
     * the LightningOption view for the contract straight away, and a null collection does nothing.
     */
    private void deleteAllWorkOrder(String price, SymbolQuote.OptionType cop) {
        final SymbolCache manager = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(SymbolCache.MarketType.Option);
        SymbolQuote sym = manager.getSymbol(m_ProdId, price, cop.getCode(), m_Month);


        final TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        final TradeRecords records = tradingReportManager.findAccountHandler(SymbolCache.MarketType.Option, tradingReportManager.getFirstOptionAccount());

        final Collection<OrderRecord> workOrderList = records.getSortedOrders(sym, false);
        // Each order becomes one line: label, order id, remaining quantity with unit, two spaces,
        // then side, price label and price.
        SpannableStringBuilder orderList = new SpannableStringBuilder();

        if (workOrderList != null) {
            if (workOrderList.size() > 0) {
                for (OrderRecord orderRecord : workOrderList) {
                    // The separator goes before every line except the first, so the text has no
                    // trailing newline.
                    if (orderList.length() > 0) {
                        orderList.append(NEW_LINE);
                    }
                    int startIdx = orderList.length();
                    orderList.append(BaseApplication.getInstance().getString(R.string.quote_bilateral_work_order_delete_order_id));
                    // Restarting at the current length makes the monospace span cover only the
                    // order id, not the label before it.
                    startIdx = orderList.length();
                    orderList.append(orderRecord.getOrderId());
                    orderList.setSpan(new TypefaceSpan("monospace"), startIdx, orderList.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    startIdx = orderList.length();
                    // Right-aligns the remaining quantity in three characters, so with the
                    // monospace span the units line up: 5 becomes "  5" and 12 becomes " 12".
                    orderList.append(String.format("%1$3s", orderRecord.getLeavesQty()));
                    orderList.setSpan(new TypefaceSpan("monospace"), startIdx, orderList.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    orderList.append(BaseApplication.getInstance().getString(R.string.quote_option_order_unit));

                    orderList.append(SPACE);
                    orderList.append(SPACE);
                    // Marks where the side name starts, so the colour span below covers side,
                    // price label and price together.
                    startIdx = orderList.length();
                    OrderForm.OrderSide side = orderRecord.getBsSide();
                    orderList.append(side.getDisplayName());

                    orderList.append(BaseApplication.getInstance().getString(R.string.quote_bilateral_work_order_delete_order_price));
                    orderList.append(orderRecord.getPrice());

                    // Buy and sell get their own colours; any other side leaves the text
                    // uncoloured.
                    switch (side) {
                        case BUY:
                            orderList.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.sys_buy, null)),
                                    startIdx, orderList.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                        case SELL:
                            orderList.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green7, null)),
                                    startIdx, orderList.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                    }
                }

                ArrayList<DialogButton> dialogButtons = new ArrayList<>();
                // Sends one cancel per order in the collection captured when the dialog was built,
                // so orders that appear after it opened are not included.
                dialogButtons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.delete_all), "0",
                        () -> {
                            //delete all
                            for (OrderRecord orderRecord : workOrderList) {
                                BaseApplication.getInstance().getModule(TradingReportManager.class).sendCancelOrder(new OrderForm(orderRecord));
                            }
                        }));

                // Passes product, month, call or put code and strike in a bundle to the view
                // opened by name as LightningOption.
                dialogButtons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.quote_bilateral_work_order_delete_individually_delete), "0",
                        () -> {
                            //individually;
                            Bundle data = new Bundle();
                            data.putString("LightningOptionKeySymbolProdId", m_ProdId);
                            data.putString("LightningOptionKeySymbolMonth", m_Month);
                            data.putString("LightningOptionKeySymbolCP", cop.getCode());
                            data.putString("LightningOptionKeySymbolStrikePrice", price);
                            BaseApplication.getInstance().getActivityManager().openView("LightningOption", data);
                        }));

                // Cancel closes the dialog with no action attached.
                dialogButtons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_cancel), "0", null));

                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                        BaseApplication.getInstance().getString(R.string.quote_bilateral_work_order_delete_order_title),
                        orderList,
                        dialogButtons,
                        Gravity.LEFT);
            } else {
                // With no orders listed, it opens the same view with the same bundle the
                // delete-individually button builds.
                Bundle data = new Bundle();
                data.putString("LightningOptionKeySymbolProdId", m_ProdId);
                data.putString("LightningOptionKeySymbolMonth", m_Month);
                data.putString("LightningOptionKeySymbolCP", cop.getCode());
                data.putString("LightningOptionKeySymbolStrikePrice", price);
                BaseApplication.getInstance().getActivityManager().openView("LightningOption", data);
            }
        }
    }

    /**
     * Aligns one row list to the shared horizontal offset; ColumnAdapter calls this through its
     * attach callback so a row entering the screen matches the rows already shown.
     */
    private void fastScrollHorizontal(RecyclerView rclView) {
        fastScrollHorizontal(m_AmountAxisX, rclView);
    }

    /**
     * Only direct children that are row lists are moved, that is the rows currently laid out; rows
     * attached later are aligned in onViewAttachedToWindow.
     */
    private void fastScrollHorizontalChildRecyclerView(int amount, RecyclerView rclView) {
        int childCount = rclView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = rclView.getChildAt(i);
            if (childAt instanceof RecyclerView) {
                fastScrollHorizontal(amount, (RecyclerView) childAt);
            }
        }
    }

    /**
     * Moves a vertical list to an absolute pixel offset by splitting it into a row index and an
     * in-row offset: with 100 px rows, an amount of 250 gives row 2 shifted up by 50 px. Any open
     * order or strike popup is closed too, so no popup stays over a row that has moved.
     */
    private void fastScrollVertical(int amount, RecyclerView rclView) {
        RecyclerView.LayoutManager layoutManager = rclView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(amount / ROW_HEIGHT, -amount % ROW_HEIGHT);
        }

        OrderTradeView popup = m_PopupOptionBilateralOrderTip;
        m_PopupOptionBilateralOrderTip = null;
        if (popup != null) {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }

        StrikeOrderView popupHistory = m_PopupOptionBilateralStrikePriceTip;
        m_PopupOptionBilateralStrikePriceTip = null;
        if (popupHistory != null) {
            if (popupHistory.isShowing()) {
                popupHistory.dismiss();
            }
        }
    }

    /**
     * Adds the first option account's buy and sell totals from getAccountTotal for one strike and
     * side. PriceAdapter shows its badge when the call and put results sum above zero, and the
     * strike popup is handed this as its count function.
     */
    private int getWorkOrderCount(String price, SymbolQuote.OptionType cop) {
        final SymbolCache manager = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(SymbolCache.MarketType.Option);
        SymbolQuote sym = manager.getSymbol(m_ProdId, price, cop.getCode(), m_Month);

        final TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        final TradeRecords records = tradingReportManager.findAccountHandler(SymbolCache.MarketType.Option, tradingReportManager.getFirstOptionAccount());

        return (int) ((int) records.getAccountTotal(sym, OrderForm.OrderSide.BUY)
                + records.getAccountTotal(sym, OrderForm.OrderSide.SELL));
    }

    /**
     * May be called from background threads, so it re-posts itself to the main thread before
     * touching views. INVISIBLE counts as hidden for hideMask and hideProgressBar, which only keep
     * their view while an overlay is VISIBLE.
     */
    private void hideConnectionLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlConnectionProgress.post(() -> hideConnectionLoading());
        } else {
            m_RlConnectionProgress.setVisibility(View.INVISIBLE);
            hideMask();
            hideProgressBar();
        }
    }

    /**
     * Clears the startup overlay; the shared progress bar goes only once no other loading overlay
     * is visible.
     */
    private void hideInitLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlInitProgress.post(() -> hideInitLoading());
        } else {
            m_RlInitProgress.setVisibility(View.GONE);
            hideProgressBar();
        }
    }

    private void hideMask() {
        //keep the mask while connection loading, setting panel or loading is visible.
        if (m_RlConnectionProgress.getVisibility() == View.VISIBLE ||
                m_ClSettingContainer.getVisibility() == View.VISIBLE ||
                m_RlProgress.getVisibility() == View.VISIBLE) {
            return;
        }

        m_Mask.setVisibility(View.GONE);
    }

    private void hideProgressBar() {
        //keep the progress bar while any loading view is visible.
        if (m_RlConnectionProgress.getVisibility() == View.VISIBLE ||
                m_RlInitProgress.getVisibility() == View.VISIBLE ||
                m_RlProgress.getVisibility() == View.VISIBLE) {
            return;
        }

        m_ProgressBar.setVisibility(View.GONE);
    }

    /**
     * Hides the settings panel from any thread; the mask goes too unless a loading overlay still
     * needs it.
     */
    private void hideSetting() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_ClSettingContainer.post(() -> hideSetting());
        } else {
            m_ClSettingContainer.setVisibility(View.GONE);
            hideMask();
        }
    }

    /**
     * Starts a countdown only while the sync manager reports no connection or there is no network.
     * The timer's onFinish calls this again, so the label cycles every four seconds until both
     * checks pass.
     */
    private void initTimer() {
        cancelTimer();
        boolean isConnected = ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected();
        boolean hasNetwork = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
        if (!isConnected || !hasNetwork) {
            m_CountDownTimer = new ConnectionRetryTimer(m_TvConnection).start();
        }
    }

    /**
     * Order callback from OrderTradeView. It fills the form with the time-in-force from the saved
     * settings, the current strategy, the quantity label, the given price and the first option
     * account. A non-numeric quantity or a NaN price returns false. Otherwise it returns true
     * after either sending at once, when closeConfirm is set, or showing the confirmation popup
     * behind the loading mask.
     */
    private boolean newOrder(OrderForm form, String price) {
        form.setTimeInForce(OrderForm.TimeInForce.fromValue(m_OrderOptionBilateralSetting.orderRole));

        form.setStrategy(m_OrderStrategy);
        long quantity;
        try {
            // Reads the committed label, not the edit box: typed text only moves to the label when
            // the box loses focus.
            quantity = Long.parseLong(m_TvOrderQuantity.getText().toString());
        } catch (Exception e) {
            return false;
        }
        form.setOrderQuantity(quantity);
        form.setPriceAndQuantity(price, null, null);
        form.setAccount(BaseApplication.getInstance().getModule(TradingReportManager.class).getFirstOptionAccount());
        // Only one confirmation popup is kept; a showing one is closed before the new form
        // replaces it.
        if (m_PopupOptionOrderConfirmEx != null && m_PopupOptionOrderConfirmEx.isShowing()) {
            m_PopupOptionOrderConfirmEx.dismiss();
        }
        m_PopupOptionOrderConfirmEx = new OrderConfirmExPopup(BaseApplication.getInstance().getString(R.string.quote_bilateral_order_confirm_title),
                form,
                true,
                true,
                false,
                true,
                false);
        // The loading mask shown with the popup is lifted whenever the popup is dismissed, however
        // it closes.
        m_PopupOptionOrderConfirmEx.setDismissCallback(o -> {
            hideLoading();
        });

        boolean close;
        // A NaN from getPriceValue stops here with false, before anything is sent.
        if (!Double.isNaN(form.getPriceValue())) {
            close = true;
        } else {
            return false;
        }
        final TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        // With closeConfirm set the order is sent without the popup; otherwise the popup shown
        // below takes over.
        if (m_OrderOptionBilateralSetting.closeConfirm) {
            tradingReportManager.sendNewOrder(form);
        } else {
            showLoading();
            m_PopupOptionOrderConfirmEx.show();
        }

        return close;
    }

    /**
     * Strike tap: replaces any showing strike popup with a new one anchored to the tapped row,
     * wired to deleteAllWorkOrder and getWorkOrderCount.
     */
    private void onItemClickListener(View view, String price) {
        if (m_PopupOptionBilateralStrikePriceTip != null) {
            if (m_PopupOptionBilateralStrikePriceTip.isShowing()) {
                m_PopupOptionBilateralStrikePriceTip.dismiss();
            }
        }
        StrikeOrderView priceTip = new StrikeOrderView(price,
                this::deleteAllWorkOrder,
                this::getWorkOrderCount);

        priceTip.showAtView(view);
        m_PopupOptionBilateralStrikePriceTip = priceTip;
    }

    /**
     * Reverse of resume: leaves all three event buses and drops quote subscriptions, so quote and
     * report events stop reaching this fragment, then closes the order popup.
     */
    private void pause() {
        ((MasterApplication) BaseApplication.getInstance()).getEventHandler().getEventBus().unregister(this);
        BaseApplication.getInstance().getModule(TradingReportManager.class).getEventBus().unregister(this);
        BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().unsubscribeQuotes();
        BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().getEventBus().unregister(this);

        OrderTradeView tipPopup = m_PopupOptionBilateralOrderTip;
        if (tipPopup != null) {
            if (tipPopup.isShowing()) {
                tipPopup.dismiss();
            }
        }
    }

    /**
     * Nudges the price list by one pixel. onScrolled then adds 1 to m_AmountAxisY and, once the
     * short scroll settles, the vertical listener's idle branch sends quote requests for the rows
     * on screen.
     */
    private void queryQuote() {
        m_RecyclerViewPrice.smoothScrollBy(0, 1);
    }

    /**
     * Subscribes before requesting symbol info so the reply handled by onSymbolInfoUpdate is not
     * missed; GetDealReportCount asks for the count that later arrives through onBadgeUpdate.
     */
    private void resume() {
        ((MasterApplication) BaseApplication.getInstance()).getEventHandler().getEventBus().register(this);
        ((MasterApplication) BaseApplication.getInstance()).getEventHandler().send(JsAction.GetDealReportCount);
        BaseApplication.getInstance().getModule(TradingReportManager.class).getEventBus().register(this);
        BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().getEventBus().register(this);

        updateConnectionUI(NetworkUtil.isNetworkAvailable(BaseApplication.getInstance()), BaseApplication.getInstance().getModule(HeartBeatManager.class).isConnected());
        BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Option, m_ProdId);
    }

    /**
     * Called by the product and month bindings only when the picked value differs from the current
     * one.
     */
    protected void changeSymbol(String productType, String month) {

    }

    /**
     * Square 1 dp grey outline with a transparent fill for the tick edit box.
     */
    private void setEditBackground(View editText) {
        final int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray5, null);
        final int strokeWidth = (int) CommonUtils.dpToPx(1);
        final float fillRadius = 0;

        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setCornerRadii(new float[]{fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius});
        shapeDrawable.setStroke(strokeWidth, strokeColor, 0, 0);
        shapeDrawable.setColor(Color.TRANSPARENT);

        ViewCompat.setBackground(editText, shapeDrawable);
    }

    /**
     * If the field cannot be set, the stack trace is printed and the list keeps its default fling
     * limit.
     */
    private void setMaxFlingVelocity(RecyclerView rclView, int flingVelocity) {
        // RecyclerView offers no setter for the fling limit
        try {
            Field f = RecyclerView.class.getDeclaredField("mMaxFlingVelocity");
            f.setAccessible(true);
            f.set(rclView, flingVelocity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the label and the field that newOrder reads in step.
     */
    private void setOrderStrategy(OrderForm.OrderStrategy orderStrategy) {
        m_TvOrderStrategy.setText(orderStrategy.getDisplayName());
        m_OrderStrategy = orderStrategy;
    }

    /**
     * Shows a tick value clamped to -10..10: "15" shows 10 and "-12" shows -10. Empty input
     * changes nothing, and non-numeric input leaves the label as it was. A snackbar appears only
     * when isUntilFocused is true, which the focus listener passes for typed input. The plus and
     * minus buttons pass false, so pressing plus at 10 silently stays at 10.
     */
    private void setOrderTick(String inputString, boolean isUntilFocused) {
        if (!TextUtils.isEmpty(inputString)) {
            try {
                long tick = Long.parseLong(inputString);
                if (-10 <= tick && tick <= 10) {
                    m_TvOrderTick.setText(String.valueOf(tick));
                } else if (tick > 10) {
                    m_TvOrderTick.setText(String.valueOf(10));
                    if (isUntilFocused) {
                        Snackbar.make(m_TvOrderTick, R.string.err_stop_tick, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    m_TvOrderTick.setText(String.valueOf(-10));
                    if (isUntilFocused) {
                        Snackbar.make(m_TvOrderTick, R.string.err_stop_tick, Snackbar.LENGTH_SHORT).show();
                    }
                }
            } catch (NumberFormatException e) {
                if (isUntilFocused) {
                    Snackbar.make(m_TvOrderTick, R.string.err_stop_tick, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Shows an order quantity between 1 and the option market limit. Above the limit the label
     * shows the limit, while zero, negatives, non-numbers and empty input leave the label
     * unchanged. Only input with byUser set raises a snackbar; the restore paths pass false, so
     * restoring cached or saved values shows none.
     */
    private void setQuantity(String quantity, boolean byUser) {
        if (!TextUtils.isEmpty(quantity)) {
            try {
                long qty = Long.parseLong(quantity);
                long maxQty = SymbolCache.MarketType.Option.getLimit();
                if (0 < qty && qty <= maxQty) {
                    m_TvOrderQuantity.setText(String.valueOf(qty));
                } else if (qty > maxQty) {
                    m_TvOrderQuantity.setText(String.valueOf(maxQty));
                    if (byUser) {
                        Snackbar.make(m_TvOrderQuantity, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    if (byUser) {
                        Snackbar.make(m_TvOrderQuantity, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                }
            } catch (NumberFormatException e) {
                if (byUser) {
                    Snackbar.make(m_TvOrderQuantity, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The edit box gets a rounded outline with a transparent fill, and the view behind it gets the
     * same 8 dp shape filled in the same colour.
     */
    private void setQuantityBackground(View editText, View backgroundView) {
        final int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        final int fillRadius = (int) CommonUtils.dpToPx(8);
        final int strokeWidth = (int) CommonUtils.dpToPx(0.5f);

        // background shape
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadii(new float[]{fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius});
        background.setStroke(strokeWidth, strokeColor, 0, 0);
        background.setColor(Color.TRANSPARENT);

        ViewCompat.setBackground(editText, background);

        final int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        final int outLineColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        // wrapper shape
        {
            GradientDrawable shapeDrawable = new GradientDrawable();
            shapeDrawable.setCornerRadii(new float[]{fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius});
            shapeDrawable.setStroke(strokeWidth, outLineColor, 0, 0);
            shapeDrawable.setColor(fillColor);

            ViewCompat.setBackground(backgroundView, shapeDrawable);
        }
    }

    /**
     * Wires a ColumnAdapter before it is set. The shared horizontal listener and the click
     * listener are read when a row is first bound, so they must be in place before the list binds
     * any row; the attach callback aligns each newly attached row to m_AmountAxisX.
     */
    private void setQuoteAdapter(RecyclerView rclView, ColumnAdapter adapter) {
        adapter.setScrollListener(m_HorizontalScrollListener);
        adapter.setAttachable((view) -> {
            fastScrollHorizontal(view);
        });
        adapter.setClickListener(this::onItemClickListener);
        rclView.setAdapter(adapter);
    }

    /**
     * Target of ScrollSyncTouchListener; the layout managers' canScroll overrides read the flags
     * live.
     */
    private void setScrollOrientation(boolean canScrollVertical, boolean canScrollHorizontal) {
        m_CanScrollVertically = canScrollVertical;
        m_CanScrollHorizontally = canScrollHorizontal;
    }

    /**
     * Rounded 8 dp block with a 1 dp outline in the same colour as its fill, used for the product,
     * month and account buttons.
     */
    private void setSpinnerButtonBackground(View buttonView) {
        final float fillRadius = CommonUtils.dpToPx(8);
        final int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        final int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        // shape
        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setCornerRadii(new float[]{fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius});
        shapeDrawable.setStroke((int) CommonUtils.dpToPx(1), strokeColor, 0, 0);
        shapeDrawable.setColor(fillColor);

        ViewCompat.setBackground(buttonView, shapeDrawable);
    }

    /**
     * Same rounded 8 dp shape as the spinner buttons, used for the order strategy button.
     */
    private void setWhiteButtonBackground(View buttonView) {
        final float fillRadius = CommonUtils.dpToPx(8);
        final int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        final int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        // shape
        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setCornerRadii(new float[]{fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius});
        shapeDrawable.setStroke((int) CommonUtils.dpToPx(1), strokeColor, 0, 0);
        shapeDrawable.setColor(fillColor);

        ViewCompat.setBackground(buttonView, shapeDrawable);
    }

    /**
     * Shows the connection overlay with mask and spinner from any thread; hideConnectionLoading
     * undoes it.
     */
    private void showConnectionLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlConnectionProgress.post(() -> showConnectionLoading());
        } else {
            m_RlConnectionProgress.setVisibility(View.VISIBLE);
            m_Mask.setVisibility(View.VISIBLE);
            m_ProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Startup overlay without the mask; shown in onCreateView and removed at the end of
     * onSymbolInfoUpdate.
     */
    private void showInitLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlInitProgress.post(() -> showInitLoading());
        } else {
            m_RlInitProgress.setVisibility(View.VISIBLE);
            m_ProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void showPopupOrderSetting(View anchor) {
        FileManager fileManager = BaseApplication.getInstance().getFileManager();
        BilateralOrderSettingPopup settingPopup = new BilateralOrderSettingPopup();
        settingPopup.setSelectionListener(options -> {
            CloseOrderSettings oldOption;
            if (options != null) {
                oldOption = m_OrderOptionBilateralSetting;
                m_OrderOptionBilateralSetting = options;
                // The settings quantity is applied without a snackbar, and an out-of-range value
                // is clamped or ignored as in setQuantity.
                setQuantity(String.valueOf(m_OrderOptionBilateralSetting.orderQuantity), false);

                // Compares against the replaced settings so the message appears only when
                // closeConfirm really changed.
                if (oldOption.closeConfirm != options.closeConfirm) {
                    anchor.postDelayed(() -> {
                        if (m_OrderOptionBilateralSetting.closeConfirm) {
                            BaseApplication.getInstance().getCurrentActivity().showMessageWithGravity(
                                    BaseApplication.getInstance().getString(R.string.sys_msg),
                                    BaseApplication.getInstance().getString(R.string.closed_order_confirm), Gravity.LEFT);
                        } else {
                            BaseApplication.getInstance().getCurrentActivity().showMessageWithGravity(
                                    BaseApplication.getInstance().getString(R.string.sys_msg),
                                    BaseApplication.getInstance().getString(R.string.opened_order_confirm), Gravity.LEFT);
                        }
                        try {
                            fileManager.writePersistenceData("BILATERAL_OPTION_ORDER_SETTING_KEY", m_Gson.toJson(m_OrderOptionBilateralSetting));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        hideLoading();
                    }, 1500);
                } else {
                    try {
                        fileManager.writePersistenceData("BILATERAL_OPTION_ORDER_SETTING_KEY", m_Gson.toJson(m_OrderOptionBilateralSetting));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    hideLoading();
                }
            } else {
                hideLoading();
            }
        });

        settingPopup.show();
        showLoading();
    }

    /**
     * Shows the settings panel with the mask; touching the mask hides the panel again.
     */
    private void showSetting() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_ClSettingContainer.post(() -> showSetting());
        } else {
            m_ClSettingContainer.setVisibility(View.VISIBLE);
            m_Mask.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enters the connected state only when the network is up, the flag is set and the fragment is
     * resumed, on the main thread. Otherwise, once the title bar exists, it shows the connection
     * overlay, disables the title bar, resets the title text and starts the retry countdown.
     */
    private void updateConnectionUI(boolean networkAvailable, boolean flag) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_TitleBarBg.post(() -> updateConnectionUI(networkAvailable, flag));
        } else if (networkAvailable && flag && isResumed()) {
            m_TitleBarBg.setEnabled(true);
            m_TvTitle.setVisibility(View.VISIBLE);
            m_TvConnection.setVisibility(View.GONE);
            hideConnectionLoading();
        } else if (m_TitleBarBg != null) {
            showConnectionLoading();
            m_TitleBarBg.setEnabled(false);
            m_TvTitle.setVisibility(View.GONE);
            m_TvTitle.setText(R.string.quote_bilateral_title);
            m_TvConnection.setVisibility(View.VISIBLE);
            initTimer();
        }
    }

    /**
     * The title shows the trading status label only when the put and call at-the-money statuses
     * are equal, non-null and not Status_0. Any other case, including both null, shows the default
     * title, and setText is skipped when the text is already the same.
     */
    private void updateMarketStatus() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_TvTitle.post(() -> updateMarketStatus());
        } else {

            SymbolQuote.TradeStatus putStatus = m_PutAtTheMoneySymbol == null ? null : m_PutAtTheMoneySymbol.getStatus();
            SymbolQuote.TradeStatus callStatus = m_CallAtTheMoneySymbol == null ? null : m_CallAtTheMoneySymbol.getStatus();
            if (putStatus == callStatus) {
                String title = BaseApplication.getInstance().getString(R.string.quote_bilateral_title);
                if (putStatus != null && putStatus != SymbolQuote.TradeStatus.Status_0) {
                    title = putStatus.getLabel();
                }
                if (!title.contentEquals(m_TvTitle.getText())) {
                    m_TvTitle.setText(title);
                }
            } else {
                //put and call status differ, show the default title
                String title = BaseApplication.getInstance().getString(R.string.quote_bilateral_title);
                if (!title.contentEquals(m_TvTitle.getText())) {
                    m_TvTitle.setText(title);
                }
            }
        }
    }

    /**
     * Posts the refresh to the row's own list because callers include event handlers off the main
     * thread; updateField is the column index in m_SymbolFieldList.
     */
    private void updateQuote(RecyclerView rcv, int updateField) {
        rcv.post(() -> rcv.getAdapter().notifyItemChanged(updateField));
    }

    /**
     * Posts one header field update to the main thread per call; callers send each of the five
     * fields separately.
     */
    private void updateTargetSymbolQuote(SymbolQuote targetSymbol, SymbolQuote.QuoteField field) {
        m_TvNearbyMonthName.post(() -> {
            if (field == SymbolQuote.QuoteField.PROD_NAME) {
                //商品名稱
                String prodName = targetSymbol.getValue(SymbolQuote.QuoteField.PROD_NAME);
                if (!TextUtils.isEmpty(prodName)) {
                    // A DASH name is shown as it is; any other name gets the nearby-month suffix
                    // appended. An empty name leaves the label untouched.
                    if (!DASH.equals(prodName))
                        m_TvNearbyMonthName.setText(String.format(Locale.ENGLISH, "%s%s", prodName, BaseApplication.getInstance().getString(R.string.nearby_month)));
                    else {
                        m_TvNearbyMonthName.setText(prodName);
                    }
                }
            } else if (field == SymbolQuote.QuoteField.VOLUME) {
                //成交數
                m_TvNearbyMonthAmount.setText(targetSymbol.getValue(SymbolQuote.QuoteField.VOLUME));
            } else if (field == SymbolQuote.QuoteField.UP_DOWN) {
                //漲跌點數
                String upDown = targetSymbol.getValue(SymbolQuote.QuoteField.UP_DOWN);
                // Only an upward trend gets a plus sign, and only when the value has no minus:
                // "12.5" becomes "+12.5" while "-3" stays as given.
                if (!TextUtils.isEmpty(upDown) && targetSymbol.getTrend(SymbolQuote.QuoteField.UP_DOWN) == SymbolQuote.PriceTrend.UP) {
                    if (!upDown.contains("-")) {
                        m_TvNearbyMonthUpDown.setText(String.format(Locale.ENGLISH, "%s%s", "+", upDown));
                    } else {
                        m_TvNearbyMonthUpDown.setText(upDown);
                    }
                } else {
                    m_TvNearbyMonthUpDown.setText(upDown);
                }

                m_TvNearbyMonthUpDown.setTextColor(targetSymbol.getTrend(SymbolQuote.QuoteField.UP_DOWN).getColor());
            } else if (field == SymbolQuote.QuoteField.UP_DOWN_MARGIN) {
                //漲跌百分比
                m_TvNearbyMonthUpDownMargin.setText(String.format(Locale.ENGLISH, "(%s%s)", targetSymbol.getValue(SymbolQuote.QuoteField.UP_DOWN_MARGIN), PERCENT));
                m_TvNearbyMonthUpDownMargin.setTextColor(targetSymbol.getTrend(SymbolQuote.QuoteField.UP_DOWN_MARGIN).getColor());
            } else if (field == SymbolQuote.QuoteField.DEAL_PRICE) {
                //成交價
                String value = targetSymbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                m_TvNearbyMonthPrice.setText(value);
                m_TvNearbyMonthPrice.setTextColor(targetSymbol.getTrend(SymbolQuote.QuoteField.DEAL_PRICE).getColor());
                m_TvNearbyMonthPrice.setBackgroundColor(targetSymbol.getTrend(SymbolQuote.QuoteField.DEAL_PRICE).getBgColor());
                // The futures deal price also marks the nearest strike at or above it in the price
                // list through PriceAdapter.highlight.
                RecyclerView.Adapter adapter = m_RecyclerViewPrice.getAdapter();
                if (adapter instanceof PriceAdapter) {
                    ((PriceAdapter) adapter).highlight(value);
                }
            }
        });
    }

    /**
     * On reconnect it asks for the product's symbol info again, which rebuilds the board through
     * onSymbolInfoUpdate.
     */
    @Override
    public void connectionStatusChange(boolean isConnected) {
        if (isConnected) {
            if (m_ProdId != null) {
                BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Option, m_ProdId);
            }
        }
        updateConnectionUI(NetworkUtil.isNetworkAvailable(BaseApplication.getInstance()), isConnected);
    }

    /**
     * Public so the confirmation popup's dismiss callback and the settings popup can lift the
     * loading mask from any thread.
     */
    public void hideLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlProgress.post(this::hideLoading);
        } else {
            m_RlProgress.setVisibility(View.GONE);
            hideMask();
            hideProgressBar();
        }
    }

    /**
     * Network changes reuse the heartbeat's current state as the connection flag.
     */
    @Override
    public void networkChange(NetworkStatus networkStatus) {
        boolean heartbeat = BaseApplication.getInstance().getModule(HeartBeatManager.class).isConnected();
        updateConnectionUI(networkStatus.m_IsAvailable, heartbeat);
    }

    /**
     * Delivered off the main thread (ThreadMode.BACKGROUND). Only updates naming the first option
     * account matter: they post a full refresh of the price list, whose badges depend on that
     * account's orders, and refresh the strike popup if one is open.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onAccountReportUpdate(Event_AccountReportUpdate event) {
        final RecyclerView rcvPrice = m_RecyclerViewPrice;
        final TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);

        if (rcvPrice != null) {
            if (event.m_Accounts.contains(tradingReportManager.getFirstOptionAccount())) {
                final RecyclerView.Adapter adapter = rcvPrice.getAdapter();
                if (adapter != null) {
                    rcvPrice.post(adapter::notifyDataSetChanged);
                }

                //refresh the strike price popup if present.
                StrikeOrderView popupStrikePrice = m_PopupOptionBilateralStrikePriceTip;
                if (popupStrikePrice != null) {
                    popupStrikePrice.refresh();
                }
            }
        }
    }

    /**
     * The inherited m_IsMainFragment is set before the base onAttach runs.
     */
    @Override
    public void onAttach(Activity activity) {
        m_IsMainFragment = false;
        super.onAttach(activity);
    }

    /**
     * Back closes the confirmation popup first, then the settings panel; false leaves back
     * handling to the caller.
     */
    @Override
    public boolean onBackPress() {
        if (m_PopupOptionOrderConfirmEx != null && m_PopupOptionOrderConfirmEx.isShowing()) {
            m_PopupOptionOrderConfirmEx.dismiss();
            return true;
        }

        if (m_ClSettingContainer.getVisibility() == View.VISIBLE) {
            hideSetting();
            return true;
        }
        return false;
    }

    /**
     * Only "dealReport" badge data is used. More than 30 shows an ellipsis, 10 to 30 the count as
     * given, and 1 to 9 the count padded with spaces, so 5 becomes " 5 ". Anything else, including
     * an unparsable count, hides the badge.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeUpdate(Event_BadgeUpdate event) {
        int count = 0;
        if (event.m_Data != null && "dealReport".equals(event.m_Data.kind)) {
            try {
                count = Integer.parseInt(event.m_Data.count);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (count > 30) {
                m_BadgeView.setText(" \u2026 ");
                m_BadgeView.show();
            } else if (count > 9) {
                m_BadgeView.setText(event.m_Data.count);
                m_BadgeView.show();
            } else if (count > 0) {
                m_BadgeView.setText(String.format(" %s ", event.m_Data.count));
                m_BadgeView.show();
            } else {
                m_BadgeView.setText(EMPTY);
                m_BadgeView.hide();
            }
        }
    }

    /**
     * Reads the arguments, which must be present. The product defaults to TXO when it is absent or
     * empty, and an empty month is resolved later in onSymbolInfoUpdate. It then loads the saved
     * column list and builds the three bindings and the two scroll listeners that onCreateView
     * attaches.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This Gson instance reads and writes only fields carrying @Expose; it handles the order
        // settings.
        m_Gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        Bundle argument = getArguments();
        Objects.requireNonNull(argument);
        m_ProdId = argument.getString("BilateralOptionKeySymbolProdId", "TXO");
        if (TextUtils.isEmpty(m_ProdId)) {
            m_ProdId = "TXO";
        }
        m_Month = argument.getString("BilateralOptionKeySymbolMonth", "");


        {
            FileManager fileManager = BaseApplication.getInstance().getFileManager();
            ArrayList<String> columnOption = new ArrayList<>();

            // Saved column names that fail valueOf are skipped with a stack trace; a missing,
            // empty or unreadable entry falls back to the ten default columns below.
            try {
                String optionStr = fileManager.readPersistenceData("BILATERAL_OPTION_COLUMN_SETTING_KEY");
                if (!TextUtils.isEmpty(optionStr)) {
                    Gson gson = new Gson();
                    columnOption = gson.fromJson(optionStr, new TypeToken<ArrayList<String>>() {
                    }.getType());
                }
            } catch (Exception e) {
            }

            if (columnOption != null && columnOption.size() > 0) {
                for (String option : columnOption) {
                    try {
                        m_SymbolFieldList.add(SymbolQuote.QuoteField.valueOf(option));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                //內定
                Collections.addAll(m_SymbolFieldList, new SymbolQuote.QuoteField[]{
                        SymbolQuote.QuoteField.DEAL_PRICE,
                        SymbolQuote.QuoteField.UP_DOWN,
                        SymbolQuote.QuoteField.UP_DOWN_MARGIN,
                        SymbolQuote.QuoteField.DEAL_COUNT,
                        SymbolQuote.QuoteField.PREV_CLOSE,
                        SymbolQuote.QuoteField.OPEN_PRICE,
                        SymbolQuote.QuoteField.REF_CLOSE,
                        SymbolQuote.QuoteField.HIGH_LIMIT,
                        SymbolQuote.QuoteField.LOW_LIMIT,
                        SymbolQuote.QuoteField.UPDATE_TIME});
            }
        }


        // Account choices come from the trading report manager. Picking one sets the futures
        // account alias and repaints the price list, whose badges count orders of the first option
        // account.
        m_AccountSpinner = new TextBinder.Binding<String>() {
            @Override
            protected List<String> getItems() {
                List<String> accounts = BaseApplication.getInstance().getModule(TradingReportManager.class)
                        .getFuturesAccountsForOption();
                if (accounts == null) {
                    return null;
                }
                return accounts;
            }

            @Override
            public String getValue() {
                return BaseApplication.getInstance().getModule(TradingReportManager.class).getFirstOptionAccount();
            }

            @Override
            protected String formatItem(String option) {
                return BaseApplication.getInstance().getModule(TradingReportManager.class)
                        .normalizeFuturesAccountCode(option);
            }

            @Override
            public void setValue(String value) {
                TradingReportManager trm = BaseApplication.getInstance().getModule(TradingReportManager.class);
                trm.setFuturesAccountAlias(value);

                final RecyclerView rcvPrice= m_RecyclerViewPrice;
                if (rcvPrice!=null){
                    final RecyclerView.Adapter adapter = rcvPrice.getAdapter();
                    if (adapter != null) {
                        rcvPrice.post(adapter::notifyDataSetChanged);
                    }
                }
            }

            @Override
            protected void apply(View buttonView, TextView labelView) {

            }
        };

        // Product choices are fixed to three products. The current value comes from m_ProdId and
        // is NON when that id matches none of them, which displays as an empty label.
        m_ProdSpinner = new TextBinder.Binding<ProductType>() {
            @Override
            protected List<ProductType> getItems() {
                return new ArrayList<ProductType>() {{
                    add(ProductType.TXO);
                    add(ProductType.TEO);
                    add(ProductType.TFO);
                }};
            }

            @Override
            public ProductType getValue() {
                return ProductType.fromName(m_ProdId);
            }

            @Override
            protected CharSequence formatItem(ProductType item) {
                if (ProductType.NON == item) {
                    return EMPTY;
                } else {
                    return item.getLabel();
                }
            }

            @Override
            public void setValue(ProductType value) {
                super.setValue(value);
                if (value != null) {
                    // changeSymbol runs only when the product actually changes.
                    if (!value.name().equals(m_ProdId)) {
                        changeSymbol(value.name(), EMPTY);
                    }
                }
            }

            @Override
            protected void apply(View buttonView, TextView labelView) {
            }
        };

        // Raw binding over m_MonthList in which each month string is its own label;
        // setValue(Object) forwards to the String overload.
        m_MonthSpinner = new TextBinder.Binding() {
            @Override
            protected CharSequence formatItem(Object item) {
                String month = (String) item;
                toLabel(month);
                return month;
            }

            @Override
            protected List<String> getItems() {
                return m_MonthList;
            }

            @Override
            public void setValue(Object item) {
                setValue((String) item);
            }

            // When applied, this binding removes the button's click listener and blanks the label.
            @Override
            protected void apply(View buttonView, TextView labelView) {
                buttonView.setOnClickListener(null);
                labelView.setText(null);
            }

            @Override
            public String getValue() {
                return m_Month;
            }

            // Empty picks and the current month are ignored.
            public void setValue(String month) {
                if (!TextUtils.isEmpty(month)) {
                    if (!month.equals(m_Month)) {
                        changeSymbol(m_ProdId, month);
                    }
                }
            }

            protected String toLabel(String month) {
                return month;
            }
        };


        // Shared by the price, call and put lists. When a scroll settles it requests quotes for
        // the visible strikes only, and while scrolling it moves all three lists to the same
        // offset.
        m_VerticalScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    LinearLayoutManager linearLayoutManager = null;
                    if (layoutManager instanceof LinearLayoutManager) {
                        linearLayoutManager = LinearLayoutManager.class.cast(layoutManager);
                        final int size = m_PriceList.size();
                        final int startScreenPosition = linearLayoutManager.findFirstVisibleItemPosition();
                        //+1 due to subList(fromIndex, toIndex) 包頭不包尾
                        final int endScreenPosition = linearLayoutManager.findLastVisibleItemPosition() + 1;
                        // Nothing is requested before strikes exist or while no row is laid out,
                        // when the first position is -1. With rows 3 to 7 visible, subList(3, 8)
                        // yields five strikes, so ten option symbols are requested plus the
                        // futures target and any at-the-money contracts.
                        if (size > 0 && startScreenPosition >= 0) {
                            final SymbolCache prodManager = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(SymbolCache.MarketType.Option);
                            List<String> visibleList = m_PriceList.subList(startScreenPosition, endScreenPosition);

                            // The two lists grow together, one mode added for each symbol, so they
                            // stay the same length and match index for index.
                            ArrayList<SymbolQuote> symbolQuoteList = new ArrayList<>();
                            ArrayList<QuoteManager.SubscribeMode> modeList = new ArrayList<>();
                            // The near-month futures symbol goes first with its own mode; each
                            // visible strike then adds its put and call with the five-level order
                            // book mode.
                            SymbolQuote nearbyMonth = m_TargetSymbol;
                            if (nearbyMonth != null) {
                                symbolQuoteList.add(nearbyMonth);
                                modeList.add(QuoteManager.SubscribeMode.INDEX_TARGET_MODE);
                            }
                            final int columnFieldSize = m_SymbolFieldList.size();
                            for (String strike : visibleList) {
                                SymbolQuote put = prodManager.getSymbol(m_ProdId, strike, SymbolQuote.OptionType.PUT.getCode(), m_Month);
                                symbolQuoteList.add(put);
                                modeList.add(QuoteManager.SubscribeMode.ORDER_BOOK_LV5_MODE);

                                SymbolQuote call = prodManager.getSymbol(m_ProdId, strike, SymbolQuote.OptionType.CALL.getCode(), m_Month);
                                symbolQuoteList.add(call);
                                modeList.add(QuoteManager.SubscribeMode.ORDER_BOOK_LV5_MODE);

                                // Visible put and call rows also have every column rebound from
                                // the symbols' current values.
                                int position = m_PriceList.indexOf(strike);
                                if (position >= 0) {
                                    RecyclerView.ViewHolder viewHolder = null;
                                    viewHolder = m_RecyclerViewPut.findViewHolderForAdapterPosition(position);
                                    if (viewHolder != null && viewHolder.itemView instanceof RecyclerView) {
                                        for (int i = 0; i < columnFieldSize; i++) {
                                            if (viewHolder.itemView instanceof RecyclerView) {
                                                updateQuote((RecyclerView) viewHolder.itemView, i);
                                            }
                                        }
                                    }
                                    viewHolder = m_RecyclerViewCall.findViewHolderForAdapterPosition(position);
                                    if (viewHolder != null && viewHolder.itemView instanceof RecyclerView) {
                                        for (int i = 0; i < columnFieldSize; i++) {
                                            if (viewHolder.itemView instanceof RecyclerView) {
                                                updateQuote((RecyclerView) viewHolder.itemView, i);
                                            }
                                        }
                                    }
                                }
                            }

                            // The header strip and the title are refreshed from current values on
                            // every settle as well.
                            if (nearbyMonth != null) {
                                updateTargetSymbolQuote(nearbyMonth, SymbolQuote.QuoteField.PROD_NAME);
                                updateTargetSymbolQuote(nearbyMonth, SymbolQuote.QuoteField.VOLUME);
                                updateTargetSymbolQuote(nearbyMonth, SymbolQuote.QuoteField.UP_DOWN);
                                updateTargetSymbolQuote(nearbyMonth, SymbolQuote.QuoteField.UP_DOWN_MARGIN);
                                updateTargetSymbolQuote(nearbyMonth, SymbolQuote.QuoteField.DEAL_PRICE);
                            }

                            updateMarketStatus();


                            // At-the-money contracts are appended with the level-zero mode unless
                            // already in the request, so they are requested even when their rows
                            // are off screen.
                            if (m_CallAtTheMoneySymbol != null && !symbolQuoteList.contains(m_CallAtTheMoneySymbol)) {
                                symbolQuoteList.add(m_CallAtTheMoneySymbol);
                                modeList.add(QuoteManager.SubscribeMode.ORDER_BOOK_LV0_MODE);
                            }
                            if (m_PutAtTheMoneySymbol != null && !symbolQuoteList.contains(m_PutAtTheMoneySymbol)) {
                                symbolQuoteList.add(m_PutAtTheMoneySymbol);
                                modeList.add(QuoteManager.SubscribeMode.ORDER_BOOK_LV0_MODE);
                            }
                            BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().sendQuoteRequests("1", symbolQuoteList, modeList);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Adds the delta to the shared offset and moves all three lists to it, including
                // the one being dragged. RecyclerView reports a 0,0 scroll after a layout, which
                // these position changes cause, so this early return keeps that report from
                // feeding back.
                if (dy == 0) {
                    return;
                }
                m_AmountAxisY += dy;
                //同步內側屬性
                fastScrollVertical(m_AmountAxisY, m_RecyclerViewPrice);
                //同步內側屬性
                fastScrollVertical(m_AmountAxisY, m_RecyclerViewPut);
                //同步內側屬性
                fastScrollVertical(m_AmountAxisY, m_RecyclerViewCall);
            }
        };

        // Listener on both title lists and on every row list. It turns the delta into the shared
        // offset, keeps that offset between 0 and the width of all columns minus the visible
        // width, then moves every laid-out row and both titles to it.
        m_HorizontalScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dx == 0) {
                    return;
                }

                final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = LinearLayoutManager.class.cast(layoutManager);
                    // The call side is laid out in reverse, so its deltas run the other way;
                    // subtracting them keeps both sides on one offset.
                    if (linearLayoutManager.getReverseLayout()) {
                        m_AmountAxisX -= dx;
                    } else {
                        m_AmountAxisX += dx;
                    }
                    //clamp scroll range
                    if (m_AmountAxisX < 0) {
                        m_AmountAxisX = 0;
                    }

                    // With 10 columns of 175 px and a 1000 px wide list, the offset stops at 1750
                    // - 1000 = 750.
                    int minScrollSize = (COLUMN_WIDTH * m_SymbolFieldList.size()) - recyclerView.getWidth();
                    if (m_AmountAxisX > minScrollSize) {
                        m_AmountAxisX = minScrollSize;
                    }

                    fastScrollHorizontalChildRecyclerView(m_AmountAxisX, m_RecyclerViewPut);
                    fastScrollHorizontalChildRecyclerView(m_AmountAxisX, m_RecyclerViewCall);
                    //同步屬性
                    fastScrollHorizontal(m_AmountAxisX, m_RecyclerViewPutTitle);
                    //同步屬性
                    fastScrollHorizontal(m_AmountAxisX, m_RecyclerViewCallTitle);
                }
            }
        };
    }

    /**
     * Loads the saved order settings first because the quantity default below reads them. It then
     * builds the title bar, settings panel, order inputs, app bar, seek bar and the five lists,
     * and attaches the touch listener that keeps them in step.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final FileManager fileManager = BaseApplication.getInstance().getFileManager();
        m_OrderOptionBilateralSetting = new CloseOrderSettings();
        try {
            String optionStr = fileManager.readPersistenceData("BILATERAL_OPTION_ORDER_SETTING_KEY");
            if (!TextUtils.isEmpty(optionStr)) {
                m_OrderOptionBilateralSetting = m_Gson.fromJson(optionStr, CloseOrderSettings.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        View root = inflater.inflate(R.layout.fragment_quote_bilateral_option, container, false);
        m_Root = root.findViewById(R.id.quote_bilateral_root);

        // A touch-down here while the keyboard is up only hides the keyboard and is consumed;
        // other touches pass through.
        final View checkView = root.findViewById(R.id.quote_bilateral_check_keyboard);
        checkView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Touch outside, check keyboard open?
                if (m_KeyboardUp) {
                    BaseApplication.getInstance().getActivityManager().hideKeyboard();
                    return true;
                }
            }
            return false;
        });
        m_ProgressBar = root.findViewById(R.id.quote_bilateral_progress_bar);
        m_Mask = root.findViewById(R.id.quote_bilateral_mask);
        // The mask consumes every touch and closes the settings panel, so the table beneath cannot
        // be used while it shows.
        m_Mask.setOnTouchListener((v, event) -> {
            hideSetting();
            return true;
        });
        m_ClSettingContainer = root.findViewById(R.id.quote_bilateral_setting_cl_container);
        m_RlProgress = root.findViewById(R.id.quote_bilateral_progress_rl);
        m_RlInitProgress = root.findViewById(R.id.quote_bilateral_init_progress_rl);
        m_RlConnectionProgress = root.findViewById(R.id.quote_bilateral_connection_progress_rl);
        //--- Setting PopupWindow ---
        LayoutTransition lt = new LayoutTransition();
        lt.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null);
        lt.setAnimator(LayoutTransition.CHANGE_APPEARING, null);
        lt.setAnimator(LayoutTransition.CHANGING, null);
        lt.setAnimator(LayoutTransition.DISAPPEARING, null);
        lt.setAnimator(LayoutTransition.APPEARING, ObjectAnimator.ofFloat(null, "translationY", -CommonUtils.dpToPx(70), 0));
        ((ViewGroup) root.findViewById(R.id.quote_bilateral_setting_rl_container)).setLayoutTransition(lt);

        // Vertical three-colour gradient for the settings background, rebuilt for the panel's size
        // each time the shader is resized.
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(
                        0, 0,
                        0, height,
                        new int[]{
                                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue19, null),
                                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue20, null),
                                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue21, null),
                        },
                        new float[]{
                                0,
                                0.5f,
                                1},
                        Shader.TileMode.CLAMP);

            }
        };

        PaintDrawable shape = new PaintDrawable();
        shape.setShape(new RectShape());
        shape.setShaderFactory(shaderFactory);
        ViewCompat.setBackground(root.findViewById(R.id.quote_bilateral_setting_bg), shape);

        root.findViewById(R.id.title_bar_back_mlimg).setOnClickListener(v -> {
            BaseApplication.getInstance().getCurrentActivity().onBackPressed();
        });

        root.findViewById(R.id.quote_bilateral_search_mlimg).setOnClickListener(v -> {
            Bundle data = new Bundle();
            data.putString("viewId", "MAPP001110");
            BaseApplication.getInstance().getActivityManager().openView("Cordova", data);
        });

        root.findViewById(R.id.title_bar_bell_mlimg).setOnClickListener(v -> {
            Bundle data = new Bundle();
            BaseApplication.getInstance().getActivityManager().openView("DealReportSummary", data);
        });

        root.findViewById(R.id.title_bar_setting_mlimg).setOnClickListener(v -> {
            if (m_ClSettingContainer.getVisibility() == View.VISIBLE) {
                hideSetting();
            } else {
                showSetting();
            }
        });

        root.findViewById(R.id.quote_bilateral_column_setting_rl).setOnClickListener(v -> {
            Bundle data = new Bundle();
            BaseApplication.getInstance().getActivityManager().openView("BilateralOptionColumnSetting", data);
        });

        // Hides the panel after opening the order settings popup, so only the popup's loading mask
        // remains.
        root.findViewById(R.id.quote_bilateral_order_setting_rl).setOnClickListener(v -> {
            showPopupOrderSetting(v);
            hideSetting();
        });
        //----- end Setting ----

        // --- 通知訊息 ---
        m_BadgeView = new BadgeView(container.getContext(), root.findViewById(R.id.title_bar_bell_mlimg));
        m_BadgeView.setIncludeFontPadding(false);
        m_BadgeView.setPadding((int) CommonUtils.dpToPx(1),
                (int) CommonUtils.dpToPx(0),
                (int) CommonUtils.dpToPx(1),
                (int) CommonUtils.dpToPx(1));
        m_BadgeView.setBadgePosition(1);
        m_BadgeView.setBadgeMargin((int) CommonUtils.dpToPx(27),
                (int) CommonUtils.dpToPx(8));
        m_BadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(14.5f));
        m_BadgeView.hide();
        //----  end 通知訊息  ---


        m_TitleBarBg = root.findViewById(R.id.title_bar);
        m_TvTitle = root.findViewById(R.id.title_bar_tv);
        m_TvConnection = root.findViewById(R.id.title_bar_connection_tv);

        m_CollapsingToolbarLayout = root.findViewById(R.id.quote_bilateral_collapsing_toolbar_layout);

        // The startup overlay stays until onSymbolInfoUpdate finishes its first pass.
        showInitLoading();

        m_TvNearbyMonthName = root.findViewById(R.id.quote_nearby_month_tv_name);
        m_TvNearbyMonthAmount = root.findViewById(R.id.quote_nearby_month_tv_amount);
        m_TvNearbyMonthPrice = root.findViewById(R.id.quote_nearby_month_tv_price);
        m_TvNearbyMonthUpDown = root.findViewById(R.id.quote_nearby_month_tv_up_down);
        m_TvNearbyMonthUpDownMargin = root.findViewById(R.id.quote_nearby_month_tv_up_down_margin);

        //商品
        m_Prod = root.findViewById(R.id.quote_bilateral_symbol_prod_rl);
        //商品
        m_TvProd = root.findViewById(R.id.quote_bilateral_symbol_prod_tv);
        setSpinnerButtonBackground(m_Prod);
        TextBinder.bind(m_Prod, m_TvProd, m_ProdSpinner);
        //月份
        m_SymbolMonth = root.findViewById(R.id.quote_bilateral_symbol_month_rl);
        m_TvSymbolMonth = root.findViewById(R.id.quote_bilateral_symbol_month_tv);
        setSpinnerButtonBackground(m_SymbolMonth);

        //帳號
        m_Account = root.findViewById(R.id.quote_bilateral_account_rl);
        m_TvAccount = root.findViewById(R.id.quote_bilateral_account_tv);
        setSpinnerButtonBackground(m_Account);
        TextBinder.bind(m_Account, m_TvAccount, m_AccountSpinner);

        //數量
        m_TvOrderQuantity = root.findViewById(R.id.quote_bilateral_order_quantity_tv);
        m_EdOrderQuantity = root.findViewById(R.id.quote_bilateral_order_quantity_ed);
        m_EdOrderQuantity.setLongClickable(false);
        setQuantityBackground(m_EdOrderQuantity, root.findViewById(R.id.quote_bilateral_order_quantity_rl));
        // The edit box and the label overlap. Focusing hides the label; losing focus passes the
        // typed text to setQuantity as user input, clears the box and shows the label again. The
        // visibility check makes that commit happen only after a focus that hid the label.
        m_EdOrderQuantity.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                m_TvOrderQuantity.setVisibility(View.INVISIBLE);
            } else if (m_TvOrderQuantity.getVisibility() != View.VISIBLE) {
                String input = m_EdOrderQuantity.getText().toString();
                m_EdOrderQuantity.setText(EMPTY);
                setQuantity(input, true);
                m_TvOrderQuantity.setVisibility(View.VISIBLE);
            }
        });

        // A quantity stored by onDestroyView wins; otherwise the saved settings' quantity is used.
        String cacheQuantityValue = getArguments().getString(QUANTITY_CACHE_KEY, String.valueOf(m_OrderOptionBilateralSetting.orderQuantity));
        setQuantity(cacheQuantityValue, false);

        //委託類別
        m_TvOrderStrategy = root.findViewById(R.id.quote_bilateral_order_strategy_tv);
        // Toggles between NEW and CLOSE; any other strategy goes back to NEW.
        m_TvOrderStrategy.setOnClickListener(v -> {
            switch (m_OrderStrategy) {
                case NEW:
                    setOrderStrategy(OrderForm.OrderStrategy.CLOSE);
                    break;
                case CLOSE:
                    setOrderStrategy(OrderForm.OrderStrategy.NEW);
                    break;
                default:
                    setOrderStrategy(OrderForm.OrderStrategy.NEW);
                    break;
            }
        });
        setWhiteButtonBackground(m_TvOrderStrategy);
        // Text shrinks from 16 dp down to 12 dp in 1 px steps to fit the button.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvOrderStrategy, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvOrderStrategy, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(16), 1, TypedValue.COMPLEX_UNIT_PX);
        String strategyCacheValue = getArguments().getString(ORDER_STRATEGY_CACHE_KEY, OrderForm.OrderStrategy.NEW.getCode());
        setOrderStrategy(OrderForm.OrderStrategy.fromCode(strategyCacheValue));

        m_EdOrderTick = root.findViewById(R.id.quote_bilateral_order_tick_ed);
        m_TvOrderTick = root.findViewById(R.id.quote_bilateral_order_tick_tv);
        setEditBackground(m_EdOrderTick);
        m_EdOrderTick.setLongClickable(false);
        // Restored tick, or 0 when none was stored.
        String cacheTickValue = getArguments().getString(TICK_CACHE_KEY, String.valueOf(0));
        setOrderTick(cacheTickValue, false);
        // Same overlay pattern as the quantity: typed input is clamped by setOrderTick with a
        // snackbar when out of range.
        m_EdOrderTick.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                m_TvOrderTick.setVisibility(View.INVISIBLE);
            } else if (m_TvOrderTick.getVisibility() != View.VISIBLE) {
                String input = m_EdOrderTick.getText().toString();
                m_EdOrderTick.setText(EMPTY);

                setOrderTick(input, true);
                m_TvOrderTick.setVisibility(View.VISIBLE);
            }
        });

        m_ImgTickAdd = root.findViewById(R.id.quote_bilateral_order_tick_add_img);
        // Plus adds one to the shown tick and clamps through setOrderTick without a snackbar, so
        // 10 stays 10; a label that is not a number is re-applied unchanged.
        m_ImgTickAdd.setOnClickListener(v -> {
            String input = m_TvOrderTick.getText().toString();
            if (!TextUtils.isEmpty(input)) {
                try {
                    setOrderTick(String.valueOf(Long.parseLong(input) + 1), false);
                } catch (Exception e) {
                    setOrderTick(input, false);
                }
            }
        });

        m_ImgTickLess = root.findViewById(R.id.quote_bilateral_order_tick_less_img);
        // Minus mirrors plus and stops at -10.
        m_ImgTickLess.setOnClickListener(v -> {
            String input = m_TvOrderTick.getText().toString();
            if (!TextUtils.isEmpty(input)) {
                try {
                    setOrderTick(String.valueOf(Long.parseLong(input) - 1), false);
                } catch (Exception e) {
                    setOrderTick(input, false);
                }
            }
        });

        CoordinatorLayout rlContainer = root.findViewById(R.id.quote_bilateral_coordinator_layout);
        // Scroll flags are set after the first layout pass: the toolbar scrolls away, returns as
        // soon as the user scrolls back, and snaps to fully shown or hidden.
        rlContainer.post(() -> {
            AppBarLayout.LayoutParams layoutParams =
                    (AppBarLayout.LayoutParams) m_CollapsingToolbarLayout.getLayoutParams();
            layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            m_CollapsingToolbarLayout.setLayoutParams(layoutParams);
        });
        m_AppBarLayout = root.findViewById(R.id.quote_bilateral_app_bar_layout);
        // Collapsed unless onDestroyView stored the app bar as expanded.
        m_AppBarLayout.setExpanded(getArguments().getBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false));
        CoordinatorLayout.LayoutParams appbarLayoutParams = (CoordinatorLayout.LayoutParams) m_AppBarLayout.getLayoutParams();


        // A drag callback that always allows dragging lets the app bar be dragged by touches on
        // itself.
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior() {
        };

        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return true;
            }
        });

        appbarLayoutParams.setBehavior(behavior);

        //占比欄
        m_ViewTitlePercent = root.findViewById(R.id.title_guideline);
        m_ViewBodyPercent = root.findViewById(R.id.body_guideline);


        //長條顏色
        {
            int fillColor = BaseApplication.getInstance().getColor(R.color.ml_red8);
            float fillRadius = 0;

            // Shape
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadii(new float[]{fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius});
            background.setColor(fillColor);
            background.setStroke(0, Color.TRANSPARENT, 0, 0);
            ViewCompat.setBackground(
                    root.findViewById(R.id.quote_bilateral_call_title_bg),
                    background);
        }

        //長條顏色
        {
            int fillColor = BaseApplication.getInstance().getColor(R.color.ml_green4);
            float fillRadius = 0;

            //shape
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadii(new float[]{fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius});
            background.setColor(fillColor);
            background.setStroke(0, Color.TRANSPARENT, 0, 0);
            ViewCompat.setBackground(
                    root.findViewById(R.id.quote_bilateral_put_title_bg),
                    background);
        }


        // The seek bar moves the split between the two sides. Its range is the screen width in
        // pixels and it starts in the middle, so progress divided by width is the guideline
        // percent: 540 of 1080 gives 0.5.
        SeekBar seekBar = root.findViewById(R.id.quote_bilateral_seek_bar);
        seekBar.setThumbOffset((int) CommonUtils.dpToPx(43.5f));
        seekBar.setMax(BaseApplication.getInstance().getResources().getDisplayMetrics().widthPixels);
        seekBar.setProgress(BaseApplication.getInstance().getResources().getDisplayMetrics().widthPixels / 2);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float percent = (Integer.valueOf(progress)).floatValue() / BaseApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
                ConstraintLayout.LayoutParams percentLayoutParams = (ConstraintLayout.LayoutParams) m_ViewBodyPercent.getLayoutParams();
                percentLayoutParams.guidePercent = percent;
                m_ViewBodyPercent.setLayoutParams(percentLayoutParams);

                percentLayoutParams = (ConstraintLayout.LayoutParams) m_ViewTitlePercent.getLayoutParams();
                percentLayoutParams.guidePercent = percent;
                m_ViewTitlePercent.setLayoutParams(percentLayoutParams);

                // Moving the split changes how much of each side is visible. When a side shows its
                // last column fully, the shared offset becomes that side's maximum, its scroll
                // range minus its visible extent, and is pushed to the other side. If both sides
                // show their last column, the wider side's maximum is used, and equal widths
                // change nothing.
                RecyclerView.LayoutManager putLayoutManager = m_RecyclerViewPutTitle.getLayoutManager();
                RecyclerView.LayoutManager callLayoutManager = m_RecyclerViewCallTitle.getLayoutManager();

                if (putLayoutManager instanceof LinearLayoutManager && callLayoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager putLinearLayoutManager = (LinearLayoutManager) putLayoutManager;
                    LinearLayoutManager callLinearLayoutManager = (LinearLayoutManager) callLayoutManager;

                    int putLastComplete = putLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                    int callLastComplete = callLinearLayoutManager.findLastCompletelyVisibleItemPosition();

                    if (putLastComplete == m_SymbolFieldList.size() - 1 && callLastComplete == m_SymbolFieldList.size() - 1) {
                        int putExtent = m_RecyclerViewPutTitle.computeHorizontalScrollExtent();
                        int callExtent = m_RecyclerViewCallTitle.computeHorizontalScrollExtent();

                        if (callExtent > putExtent) {
                            m_AmountAxisX = m_RecyclerViewCallTitle.computeHorizontalScrollRange() - m_RecyclerViewCallTitle.computeHorizontalScrollExtent();
                            //max scroll
                            fastScrollHorizontal(m_AmountAxisX, m_RecyclerViewPutTitle);
                            fastScrollHorizontalChildRecyclerView(m_AmountAxisX, m_RecyclerViewPut);
                        } else if (callExtent < putExtent) {
                            m_AmountAxisX = m_RecyclerViewPutTitle.computeHorizontalScrollRange() - m_RecyclerViewPutTitle.computeHorizontalScrollExtent();
                            //max scroll
                            fastScrollHorizontal(m_AmountAxisX, m_RecyclerViewCallTitle);
                            fastScrollHorizontalChildRecyclerView(m_AmountAxisX, m_RecyclerViewCall);
                        }
                    } else if (putLastComplete == m_SymbolFieldList.size() - 1 && callLastComplete != m_SymbolFieldList.size() - 1) {
                        //put right
                        m_AmountAxisX = m_RecyclerViewPutTitle.computeHorizontalScrollRange() - m_RecyclerViewPutTitle.computeHorizontalScrollExtent();
                        //max scroll
                        fastScrollHorizontal(m_AmountAxisX, m_RecyclerViewCallTitle);
                        fastScrollHorizontalChildRecyclerView(m_AmountAxisX, m_RecyclerViewCall);
                    } else if (callLastComplete == m_SymbolFieldList.size() - 1 && putLastComplete != m_SymbolFieldList.size() - 1) {
                        //call right
                        m_AmountAxisX = m_RecyclerViewCallTitle.computeHorizontalScrollRange() - m_RecyclerViewCallTitle.computeHorizontalScrollExtent();
                        //max scroll
                        fastScrollHorizontal(m_AmountAxisX, m_RecyclerViewPutTitle);
                        fastScrollHorizontalChildRecyclerView(m_AmountAxisX, m_RecyclerViewPut);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The call title is laid out in reverse so its columns mirror the put side; both title
        // lists scroll only while m_CanScrollHorizontally is set.
        m_RecyclerViewCallTitle = root.findViewById(R.id.quote_bilateral_call_title_recycler_view);
        m_RecyclerViewCallTitle.setNestedScrollingEnabled(false);
        //避免異常跳動
        m_RecyclerViewCallTitle.setAnimation(null);
        m_RecyclerViewCallTitle.setItemAnimator(null);
        //反向排列
        m_RecyclerViewCallTitle.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true) {
            //設定是否可滑動（開閉設定可拖左右）
            @Override
            public boolean canScrollHorizontally() {
                return m_CanScrollHorizontally;
            }
        });
        m_RecyclerViewCallTitle.addOnScrollListener(m_HorizontalScrollListener);
        // Both title adapters read m_SymbolFieldList, so they show the same columns as the rows.
        TitleAdapter callTitleAdapter = new TitleAdapter(m_SymbolFieldList);
        m_RecyclerViewCallTitle.setAdapter(callTitleAdapter);


        m_RecyclerViewPutTitle = root.findViewById(R.id.quote_bilateral_put_title_recycler_view);
        m_RecyclerViewPutTitle.setNestedScrollingEnabled(false);
        //避免異常跳動
        m_RecyclerViewPutTitle.setAnimation(null);
        m_RecyclerViewPutTitle.setItemAnimator(null);
        m_RecyclerViewPutTitle.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false) {
            //設定是否可滑動（開閉設定可拖左右）
            @Override
            public boolean canScrollHorizontally() {
                return m_CanScrollHorizontally;
            }
        });
        m_RecyclerViewPutTitle.addOnScrollListener(m_HorizontalScrollListener);
        TitleAdapter putTitleAdapter = new TitleAdapter(m_SymbolFieldList);
        m_RecyclerViewPutTitle.setAdapter(putTitleAdapter);

        // The strike list has no canScroll override, so it scrolls vertically even while the side
        // lists are locked to horizontal; it starts with the empty m_PriceList and gets a new
        // adapter in onSymbolInfoUpdate.
        m_RecyclerViewPrice = root.findViewById(R.id.quote_bilateral_price_recycler_view);
        m_RecyclerViewPrice.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        m_RecyclerViewPrice.setAnimation(null);
        m_RecyclerViewPrice.setItemAnimator(null);
        m_RecyclerViewPrice.addItemDecoration(new FooterDividerDecoration(root.getContext()));
        m_RecyclerViewPrice.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        m_RecyclerViewPrice.setAdapter(new PriceAdapter(m_PriceList, this::getWorkOrderCount, this::onItemClickListener));
        m_RecyclerViewPrice.addOnScrollListener(m_VerticalScrollListener);
        setMaxFlingVelocity(m_RecyclerViewPrice, MAX_FLING_VELOCITY);

        //Call
        m_RecyclerViewCall = root.findViewById(R.id.quote_bilateral_call_recycler_view);
        m_RecyclerViewCall.setHasFixedSize(true);
        m_RecyclerViewCall.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        m_RecyclerViewCall.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        //避免異常跳動
        m_RecyclerViewCall.setAnimation(null);
        m_RecyclerViewCall.setItemAnimator(null);
        m_RecyclerViewCall.addItemDecoration(new FooterDividerDecoration(root.getContext()));
        //設定是否可滑動（開閉設定可拖左右）
        m_RecyclerViewCall.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return m_CanScrollVertically;
            }

            @Override
            public boolean canScrollHorizontally() {
                return true;
            }
        });
        m_RecyclerViewCall.addOnScrollListener(m_VerticalScrollListener);
        // Starts with no rows until onSymbolInfoUpdate supplies the call symbols; the true flag
        // reverses each row's columns to match the call title.
        ColumnAdapter callAdapter = new ColumnAdapter(new ArrayList<>(), m_SymbolFieldList, true);
        setQuoteAdapter(m_RecyclerViewCall, callAdapter);
        setMaxFlingVelocity(m_RecyclerViewCall, MAX_FLING_VELOCITY);


        //Put
        m_RecyclerViewPut = root.findViewById(R.id.quote_bilateral_put_recycler_view);
        m_RecyclerViewPut.setHasFixedSize(true);
        m_RecyclerViewPut.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        //避免異常跳動
        m_RecyclerViewPut.setAnimation(null);
        m_RecyclerViewPut.setItemAnimator(null);
        m_RecyclerViewPut.addItemDecoration(new FooterDividerDecoration(root.getContext()));
        //設定是否可滑動（開閉設定可拖左右）
        m_RecyclerViewPut.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return m_CanScrollVertically;
            }

            @Override
            public boolean canScrollHorizontally() {
                return true;
            }

        });
        m_RecyclerViewPut.addOnScrollListener(m_VerticalScrollListener);
        // Put rows keep normal column order to match the put title.
        ColumnAdapter putAdapter = new ColumnAdapter(new ArrayList<>(), m_SymbolFieldList, false);
        setQuoteAdapter(m_RecyclerViewPut, putAdapter);
        setMaxFlingVelocity(m_RecyclerViewPut, MAX_FLING_VELOCITY);

        // One listener instance serves all five lists, so it can lock the first list touched and
        // replay its drags on the matching title.
        ScrollSyncTouchListener scrollSyncTouchListener = new ScrollSyncTouchListener(m_RecyclerViewCallTitle, m_RecyclerViewPutTitle, m_RecyclerViewCall, m_RecyclerViewPut, this::setScrollOrientation);
        m_RecyclerViewPrice.addOnItemTouchListener(scrollSyncTouchListener);
        m_RecyclerViewCall.addOnItemTouchListener(scrollSyncTouchListener);
        m_RecyclerViewPut.addOnItemTouchListener(scrollSyncTouchListener);
        m_RecyclerViewCallTitle.addOnItemTouchListener(scrollSyncTouchListener);
        m_RecyclerViewPutTitle.addOnItemTouchListener(scrollSyncTouchListener);
        return root;
    }

    /**
     * When symbol info is discarded, it is requested again for the current product.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDestroySymbolInfo(Event_DestroySymbolInfo event) {
        BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Option, m_ProdId);
    }

    /**
     * Stores view state in the arguments bundle, which outlives the view, so the next onCreateView
     * restores it; an app bar at y 0 counts as expanded. The keyboard listener and the retry
     * countdown are released with the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Bundle data = getArguments();
        Objects.requireNonNull(data);

        if (m_AppBarLayout.getY() == 0) {
            data.putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, true);
        } else {
            data.putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false);
        }
        data.putString(ORDER_STRATEGY_CACHE_KEY, m_OrderStrategy.getCode());
        data.putString(QUANTITY_CACHE_KEY, m_TvOrderQuantity.getText().toString());
        data.putString(TICK_CACHE_KEY, m_TvOrderTick.getText().toString());

        BaseApplication.getInstance().getActivityManager().setKeyboardListener(null);
        cancelTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // When not visible in the pager, setUserVisibleHint has already paused, so pausing again
        // is skipped.
        if (m_bInViewPager) {
            pause();
        }
    }

    /**
     * Runs on its own thread (ThreadMode.ASYNC). The header refreshes when the update is the
     * futures target and the title when it is an at-the-money contract. For option quotes, only
     * the changed cells of a row that is on screen are refreshed, and errors are printed rather
     * than thrown.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onQuoteUpdate(Event_QuoteUpdate event) {
        SymbolQuote symbolQuote = event.m_Symbol;
        SymbolQuote targetQuote = m_TargetSymbol;
        if (targetQuote != null) {
            if (symbolQuote == targetQuote) {
                updateTargetSymbolQuote(targetQuote, SymbolQuote.QuoteField.PROD_NAME);
                updateTargetSymbolQuote(targetQuote, SymbolQuote.QuoteField.VOLUME);
                updateTargetSymbolQuote(targetQuote, SymbolQuote.QuoteField.UP_DOWN);
                updateTargetSymbolQuote(targetQuote, SymbolQuote.QuoteField.UP_DOWN_MARGIN);
                updateTargetSymbolQuote(targetQuote, SymbolQuote.QuoteField.DEAL_PRICE);
            }
        }

        if (symbolQuote == m_PutAtTheMoneySymbol || symbolQuote == m_CallAtTheMoneySymbol) {
            updateMarketStatus();
        }


        if (symbolQuote.getMarket() == SymbolCache.MarketType.Option) {
            // The row lookup compares strings, so subcode1 must be written like the m_PriceList
            // entries, with trailing zeros stripped; subcode2 picks call or put. A row off screen
            // has no view holder and is skipped.
            final SymbolQuote.OptionType cp = SymbolQuote.OptionType.fromCode(symbolQuote.getSubcode2());
            int position = m_PriceList.indexOf(symbolQuote.getSubcode1());
            RecyclerView targetRcv = null;
            if (SymbolQuote.OptionType.CALL == cp) {
                targetRcv = m_RecyclerViewCall;
            } else if (SymbolQuote.OptionType.PUT == cp) {
                targetRcv = m_RecyclerViewPut;
            }
            if (position >= 0 && targetRcv != null) {
                try {

                    RecyclerView.ViewHolder viewHolder = targetRcv.findViewHolderForAdapterPosition(position);
                    if (viewHolder != null && viewHolder.itemView instanceof RecyclerView) {
                        for (SymbolQuote.QuoteField field : event.m_UpdateFileds) {
                            // Fields not shown as a column have index -1 and are ignored.
                            int updateField = m_SymbolFieldList.indexOf(field);
                            if (updateField >= 0) {
                                if (viewHolder.itemView instanceof RecyclerView) {
                                    updateQuote((RecyclerView) viewHolder.itemView, updateField);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming subscribes only while the fragment counts as visible in its pager.
        if (m_bInViewPager) {
            resume();
        }
    }

    /**
     * Runs on the main thread after a 500 ms delay posted through the root view, and ignores info
     * for other products. It rebuilds the month list and picks the month, finds the near-month
     * futures symbol and chooses the at-the-money strike. It rebuilds the strike and row lists
     * when their size changes, refreshes all adapters, requests quotes and hides the startup
     * overlay.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event) {

        m_Root.postDelayed(() -> {

            SymbolInfo symbolInfo = event.m_SymbolInfo;
            if (symbolInfo == null) {
                return;
            }

            if (!m_ProdId.equals(symbolInfo.id)) {
                return;
            }
            //整理月份 & At the Money的價格

            String month = m_Month;

            final SymbolCache manager = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(SymbolCache.MarketType.Option);
            String nearbyMonthQuery = EMPTY;

            if (event.m_SymbolInfo.months != null && event.m_SymbolInfo.months.size() > 0) {
                m_MonthList = new ArrayList<>();


                // Month values are taken in the order of their sorted keys. The near month is the
                // smallest value without a "W"; for values "M2", "M1W" and "M3" it is "M2".
                ArrayList<String> monthList = new ArrayList<>(event.m_SymbolInfo.months.keySet());
                //為了月份排序
                Collections.sort(monthList);
                for (String idx : monthList) {
                    String monthValue = event.m_SymbolInfo.months.get(idx);
                    if (monthValue != null) {

                        m_MonthList.add(monthValue);
                        //近月
                        if (!monthValue.contains("W")) {
                            if (TextUtils.isEmpty(nearbyMonthQuery) || nearbyMonthQuery.compareTo(monthValue) > 0) {
                                nearbyMonthQuery = monthValue;
                            }
                        }
                    }
                }


                // A month that is no longer offered is dropped. An empty month becomes the first
                // entry without a "W" in key order, which need not equal the near month chosen
                // above.
                if (!TextUtils.isEmpty(m_Month) && !m_MonthList.contains(m_Month)) {
                    //如果日期不存在
                    m_Month = EMPTY;
                }

                if (TextUtils.isEmpty(m_Month)) {
                    //選取第一個非週選月份
                    for (String idx : m_MonthList) {
                        if (!idx.contains("W")) {
                            m_Month = idx;
                            break;
                        }
                    }
                }

                month = m_Month;
            }
            String nearbyMonth = nearbyMonthQuery;
            String targetProdId = event.m_SymbolInfo.targetId;
            // The futures target is set only when the info names a target and both a month and a
            // near month were found; otherwise m_TargetSymbol keeps its previous value.
            if (!TextUtils.isEmpty(targetProdId) && !TextUtils.isEmpty(month) && !TextUtils.isEmpty(nearbyMonth)) {
                BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, targetProdId);
                SymbolCache futureManager = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures);
                SymbolQuote symbolQuote = futureManager.getSymbol(targetProdId, nearbyMonth);
                m_TargetSymbol = symbolQuote;
                updateTargetSymbolQuote(symbolQuote, SymbolQuote.QuoteField.PROD_NAME);
                updateTargetSymbolQuote(symbolQuote, SymbolQuote.QuoteField.VOLUME);
                updateTargetSymbolQuote(symbolQuote, SymbolQuote.QuoteField.UP_DOWN);
                updateTargetSymbolQuote(symbolQuote, SymbolQuote.QuoteField.UP_DOWN_MARGIN);
                updateTargetSymbolQuote(symbolQuote, SymbolQuote.QuoteField.DEAL_PRICE);
            }


            List<String> symbolStrikeList = new ArrayList<>();
            // Collects the strikes of the chosen month only.
            for (Map.Entry<String, ArrayList<String>> strikePrices : event.m_SymbolInfo.monthsPrice.entrySet()) {
                String monthValue = strikePrices.getKey();
                if (monthValue.equals(month)) {
                    symbolStrikeList.addAll(strikePrices.getValue());
                }
            }

            String strikePrice = EMPTY;

            BigDecimal target = null;

            // The at-the-money reference is the futures deal price when it is a number, otherwise
            // the info's atmStrikePrice; if neither parses, no strike is chosen.
            final SymbolQuote nearbySymbolQuote = m_TargetSymbol;
            if (nearbySymbolQuote != null) {
                String nearbyPrice = nearbySymbolQuote.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                if (!TextUtils.isEmpty(nearbyPrice) && !DASH.equals(nearbyPrice)) {
                    try {
                        target = new BigDecimal(nearbyPrice);
                    } catch (Exception ex) {
                    }
                }
            }

            if (target == null) {
                try {
                    target = new BigDecimal(event.m_SymbolInfo.atmStrikePrice);
                } catch (Exception ex) {
                }
            }

            // Picks the strike closest to the reference, and the >= comparison lets a later strike
            // win a tie: for reference 105 and strikes 100 and 110, both are 5 away and 110 is
            // chosen.
            for (String strStrikePrice : symbolStrikeList) {
                try {
                    if (target != null &&
                            (TextUtils.isEmpty(strikePrice) ||
                                    (target.subtract(new BigDecimal(strikePrice)).abs().doubleValue()
                                            >= target.subtract(new BigDecimal(strStrikePrice)).abs().doubleValue()))
                    ) {
                        strikePrice = strStrikePrice;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Stripping zeros makes the strike look like the m_PriceList entries, so "105.50"
            // becomes "105.5".
            if (!TextUtils.isEmpty(strikePrice)) {
                strikePrice = new BigDecimal(strikePrice).stripTrailingZeros().toPlainString();
            }
            m_CallAtTheMoneySymbol = manager.getSymbol(m_ProdId, strikePrice, SymbolQuote.OptionType.CALL.getCode(), m_Month);
            m_PutAtTheMoneySymbol = manager.getSymbol(m_ProdId, strikePrice, SymbolQuote.OptionType.PUT.getCode(), m_Month);

            //重新定義
            if (m_PriceList == null || m_PriceList.size() != symbolStrikeList.size()) {
                m_PriceList = new ArrayList<>();
                ArrayList<SymbolQuote> putSymbols = new ArrayList<SymbolQuote>();
                ArrayList<SymbolQuote> callSymbols = new ArrayList<SymbolQuote>();

                final int strikeSize = symbolStrikeList.size();
                if (strikeSize > 0) {
                    for (int i = 0; i < strikeSize; i++) {
                        m_PriceList.add(new BigDecimal(symbolStrikeList.get(i)).stripTrailingZeros().toPlainString());
                    }
                }
                for (String strike : m_PriceList) {
                    putSymbols.add(manager.getSymbol(m_ProdId, strike, SymbolQuote.OptionType.PUT.getCode(), m_Month));
                    callSymbols.add(manager.getSymbol(m_ProdId, strike, SymbolQuote.OptionType.CALL.getCode(), m_Month));
                }
                m_RecyclerViewPrice.setAdapter(new PriceAdapter(m_PriceList, this::getWorkOrderCount, this::onItemClickListener));
                setQuoteAdapter(m_RecyclerViewPut, new ColumnAdapter(putSymbols, m_SymbolFieldList, false));
                setQuoteAdapter(m_RecyclerViewCall, new ColumnAdapter(callSymbols, m_SymbolFieldList, true));


                //指定滾軸到中央
                if (m_IsMovePosition) {
                    m_IsMovePosition = false;
                    int position = m_PriceList.indexOf(strikePrice);
                    Fragment fragment = getParentFragment();
                    if (position != -1 && fragment != null) {
                        View parentView = fragment.getView();
                        if (parentView != null) {
                            if (parentView.isAttachedToWindow()) {
                                // Centring works on the area below a fixed 238 dp header. With 100
                                // px rows, 50 strikes (5000 px), a 1200 px area and the
                                // at-the-money strike at row 20, the offset is 2000 - 600 + 50 =
                                // 1450, bounded to 0..3800. If the strikes fit, or the parent is
                                // missing or detached, the current offset is reused.
                                int parentViewHeight = getParentFragment().getView().getHeight();
                                int columnViewHeight = ROW_HEIGHT * m_PriceList.size();
                                int titleHeight = (int) CommonUtils.dpToPx(238);
                                int newColumnHeight = parentViewHeight - titleHeight;

                                if (columnViewHeight > newColumnHeight) {
                                    int halfColumnHeight = newColumnHeight / 2;
                                    int halfRowHeight = ROW_HEIGHT / 2;
                                    int axisY = position * ROW_HEIGHT;
                                    int newAxisY = axisY - halfColumnHeight + halfRowHeight;
                                    if (newAxisY < 0) {
                                        m_AmountAxisY = 0;
                                    } else if (newAxisY > columnViewHeight - newColumnHeight) {
                                        m_AmountAxisY = columnViewHeight - newColumnHeight;
                                    } else {
                                        m_AmountAxisY = newAxisY;
                                    }
                                }
                            }
                        }
                    }

                    // All three lists are moved to the offset even when centring was skipped.
                    fastScrollVertical(m_AmountAxisY, m_RecyclerViewPrice);
                    //同步屬性
                    fastScrollVertical(m_AmountAxisY, m_RecyclerViewPut);
                    //同步屬性
                    fastScrollVertical(m_AmountAxisY, m_RecyclerViewCall);
                }
            }

            // After all three adapters are notified, queryQuote's one-pixel scroll triggers the
            // quote request for the rows now visible.
            RecyclerView.Adapter priceAdapter = m_RecyclerViewPrice.getAdapter();
            if (priceAdapter instanceof PriceAdapter) {
                priceAdapter.notifyDataSetChanged();
            }

            RecyclerView.Adapter putAdapter = m_RecyclerViewPut.getAdapter();
            if (putAdapter instanceof ColumnAdapter) {
                putAdapter.notifyDataSetChanged();
            }

            RecyclerView.Adapter callAdapter = m_RecyclerViewCall.getAdapter();
            if (callAdapter instanceof ColumnAdapter) {
                callAdapter.notifyDataSetChanged();
            }
            queryQuote();


            // The month binding is attached only now, once m_MonthList is filled.
            TextBinder.bind(m_SymbolMonth, m_TvSymbolMonth, m_MonthSpinner);



            // For a product outside the fixed list, the label shows the info's name with the
            // product id removed, or the id when there is no name.
            if (m_ProdSpinner.getValue() == ProductType.NON) {
                final String prodId = symbolInfo.id;
                String name = symbolInfo.name;
                String productName = prodId;
                if (!TextUtils.isEmpty(name)) {
                    productName = name.replace(prodId, EMPTY);
                }
                m_TvProd.setText(productName);
            }
            hideInitLoading();
        }, 500);
    }

    /**
     * Delivered off the main thread. A work-order change for the current product, month and a
     * listed strike repaints that strike's row, whose badge reflects the counts, and passes the
     * strike and side to the strike popup.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSymbolWorkOrderUpdate(Event_SymbolWorkOrderUpdate event) {
        RecyclerView recyclerView = m_RecyclerViewPrice;
        String targetProd = event.m_Symbol.getCode();
        String targetMonth = event.m_Symbol.getSuffix();
        String targetStrike = event.m_Symbol.getSubcode1();
        ArrayList<String> priceList = m_PriceList;

        if (recyclerView != null && priceList != null && priceList.size() > 0) {
            if (targetProd.equals(m_ProdId)) {
                if (targetMonth.equals(m_Month)) {
                    int position = priceList.indexOf(targetStrike);
                    if (position >= 0) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            recyclerView.post(() -> adapter.notifyItemChanged(position));
                        }

                        //refresh the strike price popup if present.
                        SymbolQuote.OptionType cp = SymbolQuote.OptionType.fromCode(event.m_Symbol.getSubcode2());

                        StrikeOrderView popupStrikePrice = m_PopupOptionBilateralStrikePriceTip;
                        if (popupStrikePrice != null) {
                            popupStrikePrice.onQuantityChanged(targetStrike, cp);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the keyboard closes, clearing focus from the edit box fires its focus listener,
        // which commits the typed quantity or tick.
        BaseApplication.getInstance().getActivityManager().setKeyboardListener(isOpen -> {
            m_KeyboardUp = isOpen;
            if (!isOpen) {
                View setFocusView = BaseApplication.getInstance().getCurrentActivity().getCurrentFocus();
                if (setFocusView instanceof EditText) {
                    setFocusView.clearFocus();
                }
            }
        });
    }

    /**
     * Pager visibility decides subscription: becoming visible resumes and becoming hidden pauses,
     * but only once the view exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.m_bInViewPager = isVisibleToUser;
        if (m_bInViewPager) {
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
     * Loading overlay with mask and spinner, callable from any thread; hideLoading undoes it.
     */
    public void showLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlProgress.post(this::showLoading);
        } else {
            m_RlProgress.setVisibility(View.VISIBLE);
            m_Mask.setVisibility(View.VISIBLE);
            m_ProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves a horizontal list to an absolute offset: with 175 px columns, 400 px becomes column 2
     * shifted left by 50 px. Like the vertical version it closes any order or strike popup, so
     * horizontal scrolling or a row attaching closes them.
     */
    private void fastScrollHorizontal(int amount, RecyclerView rclView) {
        final RecyclerView.LayoutManager layoutManager = rclView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(amount / COLUMN_WIDTH, -amount % COLUMN_WIDTH);
        }

        OrderTradeView popup = m_PopupOptionBilateralOrderTip;
        m_PopupOptionBilateralOrderTip = null;
        if (popup != null) {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }

        StrikeOrderView popupHistory = m_PopupOptionBilateralStrikePriceTip;
        m_PopupOptionBilateralStrikePriceTip = null;
        if (popupHistory != null) {
            if (popupHistory.isShowing()) {
                popupHistory.dismiss();
            }
        }

    }

    /**
     * Quote cell tap. Only deal-price cells pass the current tick to the popup; other cells pass
     * 0, as does an unreadable tick. The popup receives the confirmation and tick settings and
     * newOrder as its order callback, and is kept only if it actually showed.
     */
    private void onItemClickListener(View view, Pair<SymbolQuote, SymbolQuote.QuoteField> value) {
        if (m_PopupOptionBilateralOrderTip != null) {
            if (m_PopupOptionBilateralOrderTip.isShowing()) {
                m_PopupOptionBilateralOrderTip.dismiss();
            }
        }
        m_PopupOptionBilateralOrderTip = null;

        if (value != null) {
            int amountText = 0;
            if (value.second == SymbolQuote.QuoteField.DEAL_PRICE) {
                CharSequence text = m_TvOrderTick.getText();
                if (text != null) {
                    try {
                        amountText = Integer.parseInt(text.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            OrderTradeView popup = new OrderTradeView(
                    value,
                    amountText,
                    m_OrderOptionBilateralSetting.closeConfirm,
                    !m_OrderOptionBilateralSetting.closeTickFlag,
                    this::newOrder);

            if (popup.showAtView(view)) {
                m_PopupOptionBilateralOrderTip = popup;
            }
        }
    }

    /**
     * Products offered in the product binding. NON has label resource 0 and stands for anything
     * else: fromName returns it for unknown ids, and its getLabel returns an empty string after
     * catching the failed lookup.
     */
    enum ProductType {
        NON(0),
        TXO(R.string.option_tab_txo_symbol_name),
        TEO(R.string.option_tab_teo_symbol_name),
        TFO(R.string.option_tab_tfo_symbol_name);

        private int labelRes;

        ProductType(int labelRes) {
            this.labelRes = labelRes;
        }

        /**
         * Linear search by enum name: "TXO" gives TXO, while an unknown or null name gives NON.
         */
        public static ProductType fromName(String name) {
            {
                ProductType ret = NON;
                for (ProductType item : ProductType.values()) {
                    if (item.name().equals(name)) {
                        ret = item;
                        break;
                    }
                }
                return ret;
            }
        }

        public String getLabel() {
            String label = EMPTY;
            try {
                label = BaseApplication.getInstance().getResources().getString(this.labelRes);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            return label;
        }

    }

    /**
     * Outer adapter for one side: each row is a horizontal list showing one contract's columns
     * through a QuoteQuoteAdapter, and all rows share one view pool so cells are reused across
     * rows.
     */
    static class ColumnAdapter extends RecyclerView.Adapter<ColumnAdapter.RowHolder> {

        private BiConsumer<View, Pair<SymbolQuote, SymbolQuote.QuoteField>> clickListener;
        private ArrayList<SymbolQuote> symbols;
        private ArrayList<SymbolQuote.QuoteField> fields;
        /**
         * Shared by all rows this adapter creates, so each side pools its cells separately.
         */
        private RecyclerView.RecycledViewPool viewPool;
        /**
         * Passed to each row's layout manager; true on the call side.
         */
        private boolean reverseLayout;
        private RecyclerView.OnScrollListener scrollListener;
        private RecyclerAttachable attachable;

        ColumnAdapter(ArrayList<SymbolQuote> symbols, ArrayList<SymbolQuote.QuoteField> fields, boolean reverseLayout) {
            this.symbols = symbols;
            this.fields = fields;
            this.reverseLayout = reverseLayout;
            this.viewPool = new RecyclerView.RecycledViewPool();
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            SymbolQuote target = symbols.get(position);
            // A recycled row keeps its inner adapter and only swaps the symbol, refreshing when it
            // changed. A new row gets an adapter plus the current click and scroll listeners, so
            // both must be set before the first bind.
            RecyclerView.Adapter oldAdapter = holder.recyclerView.getAdapter();
            if (oldAdapter != null && oldAdapter instanceof QuoteQuoteAdapter) {
                QuoteQuoteAdapter vertAdapter = QuoteQuoteAdapter.class.cast(oldAdapter);
                if (vertAdapter.getSymbol() != target) {
                    vertAdapter.setSymbol(target);
                    oldAdapter.notifyDataSetChanged();
                }
            } else {
                QuoteQuoteAdapter vertAdapter = new QuoteQuoteAdapter(fields, target, reverseLayout);
                vertAdapter.setClickListener(clickListener);
                holder.recyclerView.setAdapter(vertAdapter);
                holder.recyclerView.addOnScrollListener(scrollListener);
            }
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView recyclerView = new RecyclerView(parent.getContext()) {
                @NonNull
                @Override
                public String toString() {
                    // Gives "Price = " followed by the row's strike when an inner adapter is
                    // present.
                    String val = "Price = ";
                    RecyclerView.Adapter adapter = getAdapter();
                    if (adapter != null && adapter instanceof QuoteQuoteAdapter) {
                        val = "Price = " + ((QuoteQuoteAdapter) adapter).getSymbol().getSubcode1();
                    }
                    return val;
                }
            };
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setRecycledViewPool(viewPool);

            recyclerView.setItemAnimator(null);
            recyclerView.setAnimation(null);

            // Row height is ROW_HEIGHT so offsets computed with it match the strike list.
            recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
            recyclerView.setLayoutManager(new LinearLayoutManager(parent.getContext(),
                    LinearLayoutManager.HORIZONTAL,
                    reverseLayout));
            recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
            //提升滚动效率
            recyclerView.setHasFixedSize(true);
            return new RowHolder(recyclerView);
        }

        @Override
        public int getItemCount() {
            return symbols.size();
        }

        void setScrollListener(RecyclerView.OnScrollListener newScrollListener) {
            this.scrollListener = newScrollListener;
        }

        void setAttachable(RecyclerAttachable newAttachable) {
            this.attachable = newAttachable;
        }

        @Override
        public void onViewAttachedToWindow(@NonNull RowHolder holder) {
            super.onViewAttachedToWindow(holder);
            // Each attaching row is aligned to the shared horizontal offset through the attach
            // callback.
            if (attachable != null) {
                attachable.attachToRecyclerView(holder.recyclerView);
            }
        }

        public void setClickListener(BiConsumer<View, Pair<SymbolQuote, SymbolQuote.QuoteField>> clickListener) {
            this.clickListener = clickListener;
        }

        class RowHolder extends RecyclerView.ViewHolder {

            RecyclerView recyclerView;

            RowHolder(@NonNull View itemView) {
                super(itemView);
                recyclerView = (RecyclerView) itemView;
            }
        }


    }

    /**
     * Adapter for the strike column: it shows each strike, a badge when the strike has orders on
     * either side, and a highlight on the strike nearest at or above the futures deal price.
     */
    private static class PriceAdapter extends RecyclerView.Adapter<PriceAdapter.PriceHolder> {


        private final ArrayList<String> prices;

        /**
         * Numeric lookup for highlight, keyed by strike value. A strike that fails to parse ends
         * the copy there, leaving only the earlier strikes in the map.
         */
        private ConcurrentSkipListMap<Double, String> sortedPrices = new ConcurrentSkipListMap<>();
        private final BiConsumer<View, String> clickListener;
        private String highlightedPrice;

        /**
         * Supplies the order count for a strike and side; the fragment passes getWorkOrderCount.
         */
        private BiFunction<String, SymbolQuote.OptionType, Integer> orderCountFunction;

        PriceAdapter(ArrayList<String> prices, BiFunction<String, SymbolQuote.OptionType, Integer> orderCountFunction, BiConsumer<View, String> clickListener) {
            try {
                prices.forEach(d -> {
                    sortedPrices.put(Double.valueOf(d), d);
                });
            } catch (Exception e) {
            }

            this.prices = prices;
            this.clickListener = clickListener;
            this.orderCountFunction = orderCountFunction;
        }


        private void onPriceClick(View view, int position) {
            if (clickListener != null) {
                clickListener.accept(view, prices.get(position));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull PriceHolder holder, int position) {
            // The position-to-price mapping happens here, so clicks report the strike string.
            holder.setClickConsumer(this::onPriceClick);
            holder.priceText.setText(prices.get(position));
            if (orderCountFunction != null) {
                int callCount = 0;
                int putCount = 0;

                callCount = orderCountFunction.apply(prices.get(position), SymbolQuote.OptionType.CALL);
                putCount = orderCountFunction.apply(prices.get(position), SymbolQuote.OptionType.PUT);

                // The badge shows when the call and put counts sum above zero; without a count
                // function it stays hidden.
                if (callCount + 0 + putCount > 0) {
                    holder.badge.setVisibility(View.VISIBLE);
                } else {
                    holder.badge.setVisibility(View.GONE);
                }
            } else {
                holder.badge.setVisibility(View.GONE);
            }
        }

        @NonNull
        @Override
        public PriceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Row layout: pressed and normal colours on the row, a badge layer filling the row
            // with a cut-corner image view on top that shares the row's pressed state, the centred
            // strike text, and a 1 dp line at the top.
            RelativeLayout container = new RelativeLayout(parent.getContext());
            {
                StateListDrawable background = new StateListDrawable();
                background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(BaseApplication.getInstance().getColor(R.color.ml_gray15)));
                background.addState(new int[]{}, new ColorDrawable(BaseApplication.getInstance().getColor(R.color.ml_gray23)));
                ViewCompat.setBackground(container, background);
            }
            RelativeLayout badgeContainer = new RelativeLayout(parent.getContext());
            {
                badgeContainer.setDuplicateParentStateEnabled(true);
                int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange11, null);

                badgeContainer.setBackgroundColor(fillColor);
                badgeContainer.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                );
                container.addView(badgeContainer);
            }


            ShapeAppearanceModel shapeAppearanceModel =
                    ShapeAppearanceModel.builder()
                            .setTopLeftCorner(CornerFamily.CUT, CommonUtils.dpToPx(12))
                            .setTopRightCornerSize(0)
                            .setBottomLeftCornerSize(0)
                            .setBottomRightCornerSize(0)
                            .build();

            ShapeableImageView imageView = new ShapeableImageView(parent.getContext());
            {
                StateListDrawable background = new StateListDrawable();
                background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(BaseApplication.getInstance().getColor(R.color.ml_gray15)));
                background.addState(new int[]{}, new ColorDrawable(BaseApplication.getInstance().getColor(R.color.ml_gray23)));
                ViewCompat.setBackground(imageView, background);

                imageView.setDuplicateParentStateEnabled(true);
                imageView.setShapeAppearanceModel(shapeAppearanceModel);

                int padding = (int) CommonUtils.dpToPx(1);
                imageView.setPadding(padding, padding + padding, padding, padding);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                );
                badgeContainer.addView(imageView);
            }


            TextView text = new TextView(parent.getContext());
            {
                text.setGravity(Gravity.CENTER);
                // Text colour is set only when a holder is made, so the highlighted strike uses
                // its own view type 999 to get a holder with the yellow colour.
                if (999 == viewType) {
                    text.setTextColor(BaseApplication.getInstance().getColor(R.color.ml_yellow8));
                } else {
                    text.setTextColor(Color.WHITE);
                }

                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(16));
                text.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                );
                container.addView(text);
            }

            View underLineView = new View(parent.getContext());
            {
                int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray31, null);
                underLineView.setBackgroundColor(fillColor);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) CommonUtils.dpToPx(1));
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                underLineView.setLayoutParams(layoutParams);
                container.addView(underLineView);
            }


            return new PriceHolder(container, text, badgeContainer);
        }

        @Override
        public int getItemCount() {
            return prices.size();
        }

        /**
         * Moving the highlight changes a row's view type, so the notifyDataSetChanged in highlight
         * makes the list use a holder with the right colour.
         */
        @Override
        public int getItemViewType(int position) {
            if (prices.get(position).equals(highlightedPrice)) {
                return 999;
            } else {
                return 0;
            }
        }

        /**
         * Highlights the smallest strike at or above the given price: with strikes 100, 105 and
         * 110, 103.5 marks 105 and 110 marks 110, while 111 finds none and clears the highlight.
         * Empty, DASH or unparsable values change nothing, and an unchanged result skips the
         * refresh.
         */
        void highlight(String value) {
            String oldPrice = highlightedPrice;
            Double doubleValue = null;

            try {
                if (!TextUtils.isEmpty(value) && !DASH.equals(value)) {
                    doubleValue = Double.valueOf(value);
                }
            } catch (Exception e) {
            }

            if (doubleValue != null) {
                Map.Entry<Double, String> findEntry = sortedPrices.ceilingEntry(doubleValue);
                if (findEntry != null) {
                    String newPrice = findEntry.getValue();
                    if (!newPrice.equals(oldPrice)) {
                        //並非相同
                        highlightedPrice = newPrice;
                        notifyDataSetChanged();
                    }
                } else if (oldPrice != null) {
                    highlightedPrice = null;
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Row holder; clicks report the adapter position to the consumer set at bind time.
         */
        static class PriceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            View badge;
            TextView priceText;
            BiConsumer<View, Integer> clickConsumer;

            PriceHolder(@NonNull View itemView, TextView priceText, View badgeView) {
                super(itemView);
                itemView.setOnClickListener(this);
                this.priceText = priceText;
                this.badge = badgeView;
                // Row height is ROW_HEIGHT to match the side lists.
                itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
            }

            void setClickConsumer(BiConsumer<View, Integer> clickConsumer) {
                this.clickConsumer = clickConsumer;
            }

            @Override
            public void onClick(View v) {
                if (clickConsumer != null) {
                    clickConsumer.accept(v, getBindingAdapterPosition());
                }
            }
        }
    }

    //建立標題欄
    private static class TitleAdapter extends RecyclerView.Adapter<TitleAdapter.TitleHolder> {

        /**
         * The same list the rows use, so titles and cells share column indexes.
         */
        private ArrayList<SymbolQuote.QuoteField> fields;

        TitleAdapter(ArrayList<SymbolQuote.QuoteField> fields) {
            this.fields = fields;
        }

        @Override
        public void onBindViewHolder(@NonNull TitleHolder holder, int position) {
            holder.titleText.setText(fields.get(position).getLabel());
        }

        @NonNull
        @Override
        public TitleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RelativeLayout container = new RelativeLayout(parent.getContext());

            TextView text = new TextView(parent.getContext());
            {
                text.setGravity(Gravity.CENTER);
                text.setTextColor(Color.WHITE);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(16));
                text.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                );
                container.addView(text);
            }

            return new TitleHolder(container, text);
        }

        @Override
        public int getItemCount() {
            return fields.size();
        }

        private static class TitleHolder extends RecyclerView.ViewHolder {

            TextView titleText;

            TitleHolder(@NonNull View itemView, TextView title) {
                super(itemView);
                titleText = title;
                // Title cells are COLUMN_WIDTH wide like the quote cells, so one offset lines up
                // both.
                itemView.setLayoutParams(new ViewGroup.LayoutParams(COLUMN_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Touch router for the five lists. The first body list touched is locked, and the others
     * intercept every event until release, so only one list moves at a time. The first movement
     * decides the axis, and drags on a side list are replayed on that side's title list so the
     * title follows.
     */
    private static class ScrollSyncTouchListener extends RecyclerView.SimpleOnItemTouchListener {

        private final Rect rect;
        private final int[] location;

        private final RecyclerView putList;
        private final RecyclerView callList;
        private final RecyclerView putTitleList;
        private final RecyclerView callTitleList;
        private final BiConsumer<Boolean, Boolean> orientationListener;
        float startX;
        float startY;
        private RecyclerView lockedView;
        boolean deciding;

        public ScrollSyncTouchListener(RecyclerView callTitle, RecyclerView putTitle, RecyclerView callList, RecyclerView putList, BiConsumer<Boolean, Boolean> orientationListener) {
            this.rect = new Rect();
            this.location = new int[2];
            this.deciding = true;

            this.putList = putList;
            this.callList = callList;
            this.putTitleList = putTitle;
            this.callTitleList = callTitle;
            this.orientationListener = orientationListener;
        }

        /**
         * Compares raw screen coordinates with the view's drawing rectangle moved to its on-screen
         * position.
         */
        private boolean isTouchInside(View view, MotionEvent me) {
            final int touchX = (int) me.getRawX();
            final int touchY = (int) me.getRawY();

            // Get view frame
            view.getDrawingRect(rect);

            // Convert frame position to screen position
            view.getLocationOnScreen(location);
            rect.offset(location[0], location[1]);
            return rect.contains(touchX, touchY);
        }


        /**
         * Null releases the lock and reopens the direction decision; a view is locked only when
         * nothing is locked yet, recording where the drag started.
         */
        private void setLocked(RecyclerView view, MotionEvent me) {
            if (view == null) {
                //exit
                lockedView = null;
                deciding = true;
            } else if (lockedView == null) {
                //enter
                lockedView = view;
                startY = me.getY();
                startX = me.getX();
            }
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            final int action = e.getActionMasked();

            // A touch-down on a title list re-enables both axes; title events are otherwise left
            // to the list.
            if (rv == callTitleList || rv == putTitleList) {
                if (action == MotionEvent.ACTION_DOWN) {
                    if (isTouchInside(rv, e)) {
                        if (orientationListener != null) {
                            orientationListener.accept(true, true);
                        }
                    }
                }
                return super.onInterceptTouchEvent(rv, e);
            } else {
                if (lockedView != null && rv != lockedView) {
                    //指定禁止移動
                    return true;
                }
                // A new touch-down locks the list and re-enables both axes until the direction is
                // known.
                if (action == MotionEvent.ACTION_DOWN) {
                    setLocked(rv, e);
                    if (orientationListener != null) {
                        orientationListener.accept(true, true);
                    }
                }

                // The angle of the first movement picks the axis: 45° to 135°, up or down, locks
                // vertical and anything else horizontal. yDelta is start minus current and xDelta
                // current minus start, so moving 3 px right and 10 px up gives about 73° and locks
                // vertical.
                if (action == MotionEvent.ACTION_MOVE && deciding) {
                    final float yDelta = startY - e.getY();
                    final float xDelta = e.getX() - startX;
                    if (yDelta != 0 || xDelta != 0) {
                        //判斷滑動趨勢
                        double angle = Math.abs(Math.atan2(yDelta, xDelta) * 180 / Math.PI);
                        if (angle > 45 && angle < 135) {
                            deciding = false;
                            if (orientationListener != null) {
                                orientationListener.accept(true, false);
                            }
                        } else {
                            deciding = false;
                            if (orientationListener != null) {
                                orientationListener.accept(false, true);
                            }
                        }
                    }
                }

                if (e.getPointerCount() == 1 && lockedView != null) {
                    //同步標題列的橫向拖曳
                    if (lockedView == putList) {
                        // On release the title receives the touch before the intercept call,
                        // otherwise intercept comes first; only single-pointer drags on the put or
                        // call list are replayed.
                        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                            putTitleList.onTouchEvent(e);
                            putTitleList.onInterceptTouchEvent(e);
                        } else {
                            putTitleList.onInterceptTouchEvent(e);
                            putTitleList.onTouchEvent(e);
                        }
                    } else if (lockedView == callList) {
                        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                            callTitleList.onTouchEvent(e);
                            callTitleList.onInterceptTouchEvent(e);
                        } else {
                            callTitleList.onInterceptTouchEvent(e);
                            callTitleList.onTouchEvent(e);
                        }
                    }
                }

                // Release or cancel ends the lock, and the next touch decides again.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    setLocked(null, null);
                }


                // Returning false lets the list handle the event itself.
                return false;
            }
        }

    }

    /**
     * Retry countdown of four seconds in half-second ticks that cycles through four connecting
     * messages, after which initTimer decides whether to run again.
     */
    class ConnectionRetryTimer extends CountDownTimer {
        TextView label;

        public ConnectionRetryTimer(TextView label) {
            super(4000, 500);
            this.label = label;
        }

        @Override
        public void onFinish() {
            initTimer();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Picks the message by time left: 3500 ms shows retrying_connect_to_server, 2500 ms
            // the ...1 string, 1500 ms ...2 and under 1000 ms ...3; updates are posted to the
            // label.
            label.post(() -> {
                if (millisUntilFinished < 1000) {
                    label.setText(R.string.retrying_connect_to_server3);
                } else if (millisUntilFinished < 2000) {
                    label.setText(R.string.retrying_connect_to_server2);
                } else if (millisUntilFinished < 3000) {
                    label.setText(R.string.retrying_connect_to_server1);
                } else if (millisUntilFinished < 4000) {
                    label.setText(R.string.retrying_connect_to_server);
                }
            });
        }
    }

    /**
     * Draws a divider under the last row only and reserves its height below that row.
     */
    private static class FooterDividerDecoration extends RecyclerView.ItemDecoration {

        private final Drawable divider;
        private final Paint paint;
        private final Rect bounds;

        public FooterDividerDecoration(Context context) {
            this.bounds = new Rect();
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            {
                paint.setStyle(Paint.Style.FILL);
                divider = ContextCompat.getDrawable(context, R.drawable.bilateral_option_main_recycle_view_footer_divider);
            }
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            RecyclerView.ViewHolder holder = parent.findContainingViewHolder(view);
            if (holder != null) {
                final RecyclerView.Adapter adapter = holder.getBindingAdapter();
                if (adapter != null) {
                    final int position = holder.getBindingAdapterPosition();
                    final int adapterItemCount = adapter.getItemCount();
                    // Only the last item gets the divider height below it; every other item gets
                    // zero.
                    if (position == adapterItemCount - 1) {
                        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
                    } else {
                        outRect.set(0, 0, 0, 0);
                    }
                } else {
                    outRect.set(0, 0, 0, 0);
                }
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }

        /**
         * Draws at the last row's bottom edge, including its translation, clipped to the padded
         * area when the list clips to padding.
         */
        @Override
        public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.onDraw(c, parent, state);
            c.save();

            int left = 0;
            int right = parent.getWidth();
            // clip to layout region
            if (parent.getClipToPadding()) {
                left = parent.getPaddingLeft();
                right -= parent.getPaddingRight();
                c.clipRect(left, parent.getPaddingTop(), right, parent.getHeight() - parent.getPaddingBottom());
            }

            final RecyclerView.Adapter adapter = parent.getAdapter();
            if (adapter != null) {
                final int lastPosition = adapter.getItemCount();

                if (lastPosition > 0) {
                    final RecyclerView.ViewHolder lastViewHolder = parent.findViewHolderForAdapterPosition(lastPosition - 1);
                    // make bounds
                    if (lastViewHolder != null) {
                        final View inflateView = lastViewHolder.itemView;
                        parent.getDecoratedBoundsWithMargins(inflateView, bounds);

                        final int bottom = bounds.bottom + Math.round(inflateView.getTranslationY());
                        final int top = bottom - divider.getIntrinsicHeight();
                        divider.setBounds(left, top, right, bottom);
                        //draw
                        divider.draw(c);
                    }
                }
            }

            c.restore();
        }

        @Override
        public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.onDrawOver(c, parent, state);
        }

    }

    /**
     * Inner adapter for one contract row, with one cell per column in the shared field list. It
     * formats values, colours them by trend, flashes an underline when a value changes and gives
     * limit-price cells a tinted background.
     */
    static class QuoteQuoteAdapter extends RecyclerView.Adapter<QuoteQuoteAdapter.CellHolder> {
        /**
         * UPDATE_TIME is shown as HH:mm:ss in GMT+8.
         */
        private SimpleDateFormat timeFormat;
        private SymbolQuote symbol;
        private ArrayList<SymbolQuote.QuoteField> fields;
        private BiConsumer<View, Pair<SymbolQuote, SymbolQuote.QuoteField>> clickListener;

        QuoteQuoteAdapter(ArrayList<SymbolQuote.QuoteField> fields, SymbolQuote symbol, boolean reverseLayout) {
            this.timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));

            this.fields = fields;
            this.symbol = symbol;
        }


        /**
         * Background for a down-limit cell, tagged DOWN_LIMIT so onBindViewHolder can tell whether
         * it is already set; its stroke is 1 px.
         */
        private StateDrawable downLimitDrawable() {
            int fillColor = SymbolQuote.PriceTrend.DOWN_LIMIT.getBgColor();

            int pressColor = SymbolQuote.PriceTrend.ORDER_BOOK_DOWN.getColor();
            int focusedColor = SymbolQuote.PriceTrend.ORDER_BOOK_DOWN.getColor();

            int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray31, null);
            int pressStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray31, null);
            int focusedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray31, null);

            float fillRadius = 0;
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadii(new float[]{fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius});
            background.setStroke(1, strokeColor, 0, 0);
            background.setColor(fillColor);

            GradientDrawable onPress = new GradientDrawable();
            onPress.setCornerRadii(new float[]{fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius});
            onPress.setStroke(1, pressStrokeColor, 0, 0);
            onPress.setColor(pressColor);

            GradientDrawable onFocus = new GradientDrawable();
            onFocus.setCornerRadii(new float[]{fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius});
            onFocus.setStroke(1, focusedStrokeColor, 0, 0);
            onFocus.setColor(focusedColor);

            StateDrawable drawable = buildStateDrawable(background, onPress, onFocus);
            drawable.setStatus(SymbolQuote.PriceTrend.DOWN_LIMIT);
            return drawable;
        }


        /**
         * Plain cell background, tagged NONE.
         */
        private StateDrawable noneDrawable() {
            int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_black4, null);

            int pressColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray11, null);
            int focusedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray11, null);

            int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_black4, null);
            int pressStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray11, null);
            int focusedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray11, null);

            float fillRadius = 0;
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadii(new float[]{fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius});
            background.setStroke(0, strokeColor, 0, 0);
            background.setColor(fillColor);

            GradientDrawable onPress = new GradientDrawable();
            onPress.setCornerRadii(new float[]{fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius});
            onPress.setStroke(0, pressStrokeColor, 0, 0);
            onPress.setColor(pressColor);

            GradientDrawable onFocus = new GradientDrawable();
            onFocus.setCornerRadii(new float[]{fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius});
            onFocus.setStroke(0, focusedStrokeColor, 0, 0);
            onFocus.setColor(focusedColor);

            StateDrawable drawable = buildStateDrawable(background, onPress, onFocus);
            drawable.setStatus(SymbolQuote.PriceTrend.NONE);
            return drawable;
        }


        /**
         * Up-limit background, tagged UP_LIMIT, with the same 1 px stroke as the down-limit one.
         */
        private StateDrawable upLimitDrawable() {

            int fillColor = SymbolQuote.PriceTrend.UP_LIMIT.getBgColor();

            int pressColor = SymbolQuote.PriceTrend.ORDER_BOOK_UP.getColor();
            int focusedColor = SymbolQuote.PriceTrend.ORDER_BOOK_UP.getColor();

            int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray31, null);
            int pressStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray31, null);
            int focusedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray31, null);

            float fillRadius = 0;
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadii(new float[]{fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius});
            background.setStroke(1, strokeColor, 0, 0);
            background.setColor(fillColor);

            GradientDrawable onPress = new GradientDrawable();
            onPress.setCornerRadii(new float[]{fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius});
            onPress.setStroke(1, pressStrokeColor, 0, 0);
            onPress.setColor(pressColor);

            GradientDrawable onFocus = new GradientDrawable();
            onFocus.setCornerRadii(new float[]{fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius, fillRadius});
            onFocus.setStroke(1, focusedStrokeColor, 0, 0);
            onFocus.setColor(focusedColor);

            StateDrawable drawable = buildStateDrawable(background, onPress, onFocus);
            drawable.setStatus(SymbolQuote.PriceTrend.UP_LIMIT);
            return drawable;
        }


        /**
         * Out-of-range positions and a null list give NA.
         */
        private SymbolQuote.QuoteField fieldAt(int position) {
            SymbolQuote.QuoteField field = SymbolQuote.QuoteField.NA;
            if (fields != null) {
                int fieldSize = fields.size();
                if (fieldSize > 0 && position >= 0 && fieldSize > position) {
                    field = fields.get(position);
                }
            }
            return field;
        }

        /**
         * Reports the tapped cell as the row's symbol paired with its column field.
         */
        private void onCellClick(View view, int index) {
            if (clickListener != null) {
                clickListener.accept(view, Pair.create(getSymbol(), fieldAt(index)));
            }
        }

        /**
         * A StateListDrawable uses the first state set that matches, so pressed comes first and
         * the empty set last as the fallback.
         */
        private StateDrawable buildStateDrawable(Drawable normal, Drawable pressed, Drawable focused) {
            StateDrawable mTestStateDrawable = new StateDrawable();
            mTestStateDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
            mTestStateDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, focused);
            mTestStateDrawable.addState(new int[]{android.R.attr.state_enabled}, normal);
            mTestStateDrawable.addState(new int[]{android.R.attr.state_focused}, focused);
            mTestStateDrawable.addState(new int[]{android.R.attr.state_window_focused}, normal);
            mTestStateDrawable.addState(new int[]{}, normal);
            return mTestStateDrawable;
        }

        @Override
        public int getItemCount() {
            return fields.size();
        }

        /**
         * Time and percentage columns get view type 888 and 14 dp text instead of 16 dp.
         */
        @Override
        public int getItemViewType(int position) {
            SymbolQuote.QuoteField field = fieldAt(position);
            if (field == SymbolQuote.QuoteField.UP_DOWN_MARGIN ||
                    field == SymbolQuote.QuoteField.SYS_TIME_SECOND ||
                    field == SymbolQuote.QuoteField.SYS_TIME ||
                    field == SymbolQuote.QuoteField.UPDATE_TIME) {
                return 888;
            }
            return 0;
        }

        public SymbolQuote getSymbol() {
            return symbol;
        }

        /**
         * Order matters here: the old text is read before the new one is set to detect a change,
         * and DASH replaces zero before the per-field formatting.
         */
        @Override
        public void onBindViewHolder(@NonNull CellHolder holder, int position) {
            holder.setClickConsumer(this::onCellClick);
            // previous text, used to detect a value change
            CharSequence preText = holder.valueText.getText();
            String preTextStr = null;
            if (preText != null) {
                preTextStr = preText.toString();
            }

            // Numbers lose trailing zeros, so "12.50" becomes "12.5" and "0.00" becomes "0";
            // values that are not numbers stay as they are.
            SymbolQuote.QuoteField field = fieldAt(position);
            String value = symbol.getValue(field);
            if (!DASH.equals(value)) {
                try {
                    value = new BigDecimal(value).stripTrailingZeros().toPlainString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A zero in any column, including UPDATE_TIME, shows DASH in the even colour and skips
            // the branches below.
            if (ZERO.equals(value)) {
                holder.valueText.setTextColor(SymbolQuote.PriceTrend.EVEN.getColor());
                value = DASH;
            } else if (field == SymbolQuote.QuoteField.UP_DOWN_MARGIN) {
                SymbolQuote.PriceTrend trend = symbol.getTrend(field);
                if (trend == SymbolQuote.PriceTrend.UP_LIMIT) {
                    trend = SymbolQuote.PriceTrend.UP;
                } else if (trend == SymbolQuote.PriceTrend.DOWN_LIMIT) {
                    trend = SymbolQuote.PriceTrend.DOWN;
                }

                if (!DASH.equals(value)) {
                    value = String.format(Locale.ENGLISH, "%s%s", value, PERCENT);
                }

                holder.valueText.setTextColor(trend.getColor());
            } else if (field == SymbolQuote.QuoteField.UP_DOWN) {
                SymbolQuote.PriceTrend trend = symbol.getTrend(field);
                if (trend == SymbolQuote.PriceTrend.UP_LIMIT) {
                    trend = SymbolQuote.PriceTrend.UP;
                } else if (trend == SymbolQuote.PriceTrend.DOWN_LIMIT) {
                    trend = SymbolQuote.PriceTrend.DOWN;
                }
                holder.valueText.setTextColor(trend.getColor());
            } else if (field == SymbolQuote.QuoteField.VOLUME ||
                    field == SymbolQuote.QuoteField.DEAL_COUNT ||
                    SymbolQuote.QuoteField.isVolumeField(field)) {
                holder.valueText.setTextColor(BaseApplication.getInstance().getColor(R.color.ml_yellow8));
            } else if (field == SymbolQuote.QuoteField.UPDATE_TIME) {
                // A zero timestamp shows "--"; otherwise the milliseconds are formatted with
                // timeFormat.
                long timestamp = symbol.getLong(field);
                if (timestamp == 0) {
                    value = "--";
                } else {
                    value = timeFormat.format(timestamp);
                }
                holder.valueText.setTextColor(symbol.getTrend(field).getColor());
            } else if (SymbolQuote.QuoteField.isPriceField(field)) {
                SymbolQuote.PriceTrend status = symbol.getTrend(field);
                if (status == SymbolQuote.PriceTrend.ORDER_BOOK_DEAL_PRICE) {
                    SymbolQuote.PriceTrend dealPriceTrend = symbol.getTrend(SymbolQuote.QuoteField.DEAL_PRICE);
                    if (dealPriceTrend == SymbolQuote.PriceTrend.DOWN_LIMIT) {
                        //make down color.
                        holder.valueText.setTextColor(SymbolQuote.PriceTrend.DOWN.getColor());
                    } else if (dealPriceTrend == SymbolQuote.PriceTrend.UP_LIMIT) {
                        //make up color.
                        holder.valueText.setTextColor(SymbolQuote.PriceTrend.UP.getColor());
                    } else {
                        holder.valueText.setTextColor(dealPriceTrend.getColor());
                    }
                } else if (status == SymbolQuote.PriceTrend.ORDER_BOOK_EVEN) {
                    //make font even color.
                    holder.valueText.setTextColor(SymbolQuote.PriceTrend.EVEN.getColor());
                } else if (status == SymbolQuote.PriceTrend.ORDER_BOOK_UP) {
                    //make font up color.
                    holder.valueText.setTextColor(SymbolQuote.PriceTrend.UP.getColor());
                } else if (status == SymbolQuote.PriceTrend.ORDER_BOOK_DOWN) {
                    //make font down color.
                    holder.valueText.setTextColor(SymbolQuote.PriceTrend.DOWN.getColor());
                } else {
                    holder.valueText.setTextColor(symbol.getTrend(field).getColor());
                }
            } else {
                holder.valueText.setTextColor(symbol.getTrend(field).getColor());
            }

            // Precomputes the text layout off the main thread on the library's default executor,
            // chosen by passing null, and applies it when the view is measured.
            holder.valueText.setTextFuture(PrecomputedTextCompat.getTextFuture(
                    value, holder.valueText.getTextMetricsParamsCompat(),
                    null));

            // SYS_TIME_SECOND and UPDATE_TIME cells do not flash. Other cells flash only when both
            // old and new text are real values that differ: "12.5" to "13" flashes, while "-" to
            // "13" does not.
            if (field != SymbolQuote.QuoteField.SYS_TIME_SECOND && field != SymbolQuote.QuoteField.UPDATE_TIME) {
                if (!TextUtils.isEmpty(preTextStr) &&
                        !DASH_PERCENT.equals(preTextStr) &&
                        !DASH.equals(preTextStr) &&
                        !TextUtils.isEmpty(value) &&
                        !DASH_PERCENT.equals(value) &&
                        !DASH.equals(value)) {
                    if (preTextStr != null && !preTextStr.equals(value)) {
                        holder.highlight();
                    }
                }
            }

            // Up and down columns keep the plain background, and other columns get a limit
            // background by trend. The status tag on the current drawable avoids building a new
            // drawable when the right one is already set.
            SymbolQuote.PriceTrend status = symbol.getTrend(field);
            Drawable back = holder.itemView.getBackground();

            if (field == SymbolQuote.QuoteField.UP_DOWN_MARGIN || field == SymbolQuote.QuoteField.UP_DOWN) {
                //up/down columns always use the normal background
                if (back instanceof QuoteQuoteAdapter.StateDrawable) {
                    if (((QuoteQuoteAdapter.StateDrawable) back).getStatus() != SymbolQuote.PriceTrend.NONE) {
                        StateDrawable stateDrawable = noneDrawable();
                        ViewCompat.setBackground(holder.itemView, stateDrawable);
                    }
                } else {
                    StateDrawable stateDrawable = noneDrawable();
                    ViewCompat.setBackground(holder.itemView, stateDrawable);
                }

            } else {
                if (status == SymbolQuote.PriceTrend.UP_LIMIT) {
                    //highlight background
                    if (back instanceof QuoteQuoteAdapter.StateDrawable) {
                        if (((QuoteQuoteAdapter.StateDrawable) back).getStatus() != SymbolQuote.PriceTrend.UP_LIMIT) {
                            StateDrawable stateDrawable = upLimitDrawable();
                            ViewCompat.setBackground(holder.itemView, stateDrawable);
                        }
                    } else {
                        StateDrawable stateDrawable = upLimitDrawable();
                        ViewCompat.setBackground(holder.itemView, stateDrawable);
                    }
                } else if (status == SymbolQuote.PriceTrend.DOWN_LIMIT) {
                    //highlight background
                    if (back instanceof QuoteQuoteAdapter.StateDrawable) {
                        if (((QuoteQuoteAdapter.StateDrawable) back).getStatus() != SymbolQuote.PriceTrend.DOWN_LIMIT) {
                            StateDrawable stateDrawable = downLimitDrawable();
                            ViewCompat.setBackground(holder.itemView, stateDrawable);
                        }
                    } else {
                        StateDrawable stateDrawable = downLimitDrawable();
                        ViewCompat.setBackground(holder.itemView, stateDrawable);
                    }
                } else {
                    if (back instanceof QuoteQuoteAdapter.StateDrawable) {
                        if (((QuoteQuoteAdapter.StateDrawable) back).getStatus() != SymbolQuote.PriceTrend.NONE) {
                            StateDrawable stateDrawable = noneDrawable();
                            ViewCompat.setBackground(holder.itemView, stateDrawable);
                        }
                    } else {
                        StateDrawable stateDrawable = noneDrawable();
                        ViewCompat.setBackground(holder.itemView, stateDrawable);
                    }
                }
            }
        }

        /**
         * Cell layout: centred text, a 1 dp line at the top, and a 1.5 dp highlight line near the
         * bottom, inset 10 dp and hidden until highlight().
         */
        @NonNull
        @Override
        public CellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RelativeLayout container = new RelativeLayout(parent.getContext());
            container.setLayoutParams(new ViewGroup.LayoutParams(COLUMN_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT));
            AppCompatTextView textView = new AppCompatTextView(parent.getContext());
            textView.setGravity(Gravity.CENTER);


            if (viewType == 888) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(14));
            } else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(16));
            }
            textView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            );
            container.addView(textView);

            View underLineView = new View(parent.getContext());
            {
                underLineView.setId(R.id.quote_bilateral_column_under_line);
                int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray31, null);
                underLineView.setBackgroundColor(fillColor);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) CommonUtils.dpToPx(1));
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                underLineView.setLayoutParams(layoutParams);
                container.addView(underLineView);
            }

            View highlightView = new View(parent.getContext());
            {
                int fillColor = BaseApplication.getInstance().getColor(R.color.ml_blue36);
                highlightView.setBackgroundColor(fillColor);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) CommonUtils.dpToPx(1.5f));
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.bottomMargin = (int) CommonUtils.dpToPx(1f);
                layoutParams.leftMargin = (int) CommonUtils.dpToPx(10f);
                layoutParams.rightMargin = (int) CommonUtils.dpToPx(10f);
                highlightView.setVisibility(View.INVISIBLE);
                highlightView.setLayoutParams(layoutParams);
                container.addView(highlightView);
            }


            return new CellHolder(container, textView, highlightView);
        }

        /**
         * Clears any running flash so a recycled cell does not show a leftover underline.
         */
        @Override
        public void onViewAttachedToWindow(@NonNull CellHolder holder) {
            super.onViewAttachedToWindow(holder);
            holder.resetHighlight();
        }

        public void setClickListener(BiConsumer<View, Pair<SymbolQuote, SymbolQuote.QuoteField>> clickListener) {
            this.clickListener = clickListener;
        }

        /**
         * Sets the symbol without notifying; ColumnAdapter calls notifyDataSetChanged after it.
         */
        public void setSymbol(SymbolQuote symbol) {
            this.symbol = symbol;
        }

        /**
         * Hides its view when the countdown ends and marks itself finished; ticks do nothing.
         */
        class HighlightTimer extends CountDownTimer {

            View target;
            boolean finished;

            HighlightTimer(long millisInFuture, long countDownInterval, View view) {
                super(millisInFuture, countDownInterval);
                finished = false;
                target = view;
            }

            public boolean isFinished() {
                return finished;
            }

            @Override
            public void onFinish() {
                target.setVisibility(View.INVISIBLE);
                finished = true;
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }
        }

        class CellHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            @Nullable
            private HighlightTimer highlightTimer;

            AppCompatTextView valueText;
            View highlightView;
            BiConsumer<View, Integer> clickConsumer;

            /**
             * The third argument is the highlight line, not the top line.
             */
            CellHolder(@NonNull View itemView, AppCompatTextView textView, View underLinerView) {
                super(itemView);
                this.valueText = textView;
                this.highlightView = underLinerView;
                itemView.setOnClickListener(this);
            }

            /**
             * Cancels the running timer and hides the line; used before a new flash and on attach.
             */
            void resetHighlight() {
                if (highlightTimer != null) {
                    highlightTimer.cancel();
                    highlightTimer = null;
                }
                highlightView.setVisibility(View.INVISIBLE);
            }

            void setClickConsumer(BiConsumer<View, Integer> clickConsumer) {
                this.clickConsumer = clickConsumer;
            }

            /**
             * A change during a running flash is ignored, so each flash lasts 500 ms from its
             * first change: a second change at 200 ms does not extend it.
             */
            void highlight() {
                HighlightTimer timer = highlightTimer;
                if (timer == null || timer.isFinished()) {
                    resetHighlight();
                    highlightView.setVisibility(View.VISIBLE);
                    highlightTimer = (HighlightTimer) new HighlightTimer(500, 100, highlightView).start();
                }
            }

            @Override
            public void onClick(View v) {
                if (clickConsumer != null) {
                    clickConsumer.accept(v, getBindingAdapterPosition());
                }
            }
        }

        /**
         * StateListDrawable tagged with the trend it was built for.
         */
        class StateDrawable extends StateListDrawable {
            private SymbolQuote.PriceTrend status;

            public SymbolQuote.PriceTrend getStatus() {
                return status;
            }

            public void setStatus(SymbolQuote.PriceTrend status) {
                this.status = status;
            }
        }

    }
}
