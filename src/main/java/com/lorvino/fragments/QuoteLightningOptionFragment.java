/*
 * Shows a one-screen price ladder for a single option contract. Each row is a price taken from the
 * symbol's getCodes(), and tapping a row's buy or sell cell places an order or a touch-price
 * order, while tapping a work-quantity cell cancels resting ones. Control starts in resume(): it
 * registers on three EventBus instances and requests symbol info. onSymbolInfoUpdate then settles
 * month, strike and call/put and subscribes quotes, and onQuoteUpdate builds the ladder once
 * through initData and refreshes the five-level book through updateAllPriceQuote. Events arrive on
 * background threads, so UI work is posted to the main thread. Mode, quantity, strategy and
 * app-bar state persist across view recreation through the arguments Bundle.
 */
package com.lorvino.fragments;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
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

import androidx.annotation.ColorInt;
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
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.OrderRecord;
import com.lorvino.core.order.TouchOrderSettings;
import com.lorvino.core.order.TouchPrice;
import com.lorvino.core.order.TradeRecords;
import com.lorvino.core.order.TradingReportManager;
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
import com.lorvino.pkt.js.OptionHistory;
import com.lorvino.pkt.mqtt.response.InventoryData;
import com.lorvino.popup.OpenInterestPopup;
import com.lorvino.popup.LightningOrderSettingDialog2;
import com.lorvino.popup.OrderConfirmExPopup;
import com.lorvino.popup.OrderConfirmPopup;
import com.lorvino.popup.TextBinder;
import com.lorvino.popup.TipPopup;
import com.lorvino.popup.TouchOrderSettingDialog;
import com.lorvino.popup.TouchPriceDialog;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OptionItemClickListener so the ladder adapter can report cell taps back through
 * onItemClick. That method receives the row position, which indexes m_PriceSortTable.
 */
public class QuoteLightningOptionFragment extends BaseFragment implements OptionItemClickListener {

    /**
     * One ladder row, keyed by its price in m_PriceSortTable. side and volume are filled only
     * while the price matches a current bid or ask level, and updateAllPriceQuote clears them on
     * its next pass through m_TempOrderBook.
     */
    class OptionRow {
        String price;
        OrderForm.OrderSide side;
        String volume;
    }

    // Intent Key
    private final String QUANTITY_CACHE_KEY = "Lightning_Quantity_Cache_Key";
    /**
     * Like QUANTITY_CACHE_KEY, these keys are written into getArguments() by onDestroyView and
     * read back in onCreateView, so a recreated view comes back with the same app-bar expansion,
     * mode and strategy.
     */
    private final String APP_BAR_LAYOUT_EXPANDED_CACHE_KEY = "Lightning_App_Bar_Layout_Expanded_Cache_Key";
    private final String LIGHTNING_MODE_CACHE_KEY = "Lightning_Mode_Cache_Key";
    private final String ORDER_STRATEGY_CACHE_KEY = "Order_Strategy_Cache_Key";
    // Data
    private boolean m_bInViewPager = true;
    /**
     * Set from the arguments in onCreate, defaulting to "TXO". It selects which symbol info
     * requestSymbolInfo asks for and which Event_SymbolInfoUpdate is accepted.
     */
    private String m_ProdId;
    /**
     * m_Month, m_CP and m_StrikePrice may arrive null or stale from the arguments.
     * onSymbolInfoUpdate replaces any value not found in the received lists before it builds the
     * symbol.
     */
    private String m_Month;
    private String m_CP;
    private String m_StrikePrice;
    /**
     * Null until the first accepted onSymbolInfoUpdate. Event handlers compare it with == against
     * the event's symbol, so they rely on the quote subscription handing out the same instance.
     */
    private SymbolQuote m_Symbol;
    /**
     * Read from persisted JSON in onCreateView, falling back to a default TouchOrderSettings. Both
     * settings dialogs replace it and newOrder changes it. It supplies the default quantities per
     * mode, the confirmation flag, the time-in-force value and the touch order type.
     */
    private TouchOrderSettings m_OptionLightningSetting;
    /**
     * Toggled between NEW and CLOSE by the strategy button. It is stamped onto every order built
     * by newOrder and newTouchPrice.
     */
    private OrderForm.OrderStrategy m_OrderStrategy = OrderForm.OrderStrategy.NEW;

    /**
     * Backing lists for the month and strike spinners, rebuilt on every accepted symbol-info
     * event. They stay null until that first event arrives.
     */
    private ArrayList<String> m_PriceList;
    private ArrayList<String> m_MonthList;

    /**
     * Created once in initData from the symbol's price codes. A key's index in this map is the
     * adapter position of its row, and every notifyItemChanged call in this class depends on that.
     */
    private LockedSortedMap<String, OptionRow> m_PriceSortTable;

    /**
     * Quote fields that matter to the ladder, filled in onCreate. onQuoteUpdate intersects them
     * with each event's updated fields to decide whether a refresh is needed.
     */
    private ArrayList<SymbolQuote.QuoteField> m_UpdateSymbolFields;

    /**
     * Kept so a new popup can replace a showing one and so onBackPress can dismiss it.
     * m_PopupInventory also receives position data from onInventoryUpdate.
     */
    private OpenInterestPopup m_PopupInventory;
    private OrderConfirmPopup m_PopupOptionOrderConfirm;
    private TouchPriceDialog<Boolean> m_PopupOptionTouchPrice;
    private OrderConfirmExPopup m_PopupOptionOrderConfirmEx;
    /**
     * Rows that currently carry bid or ask data, keyed by adapter index. updateAllPriceQuote
     * clears these first, so a price that has left the book stops showing its stale volume.
     */
    private HashMap<Integer, OptionRow> m_TempOrderBook = new HashMap<>();

    private Gson m_Gson;

    // UI
    private TextView m_TvTitle;
    private TextView m_TvConnection;
    private View m_TitleBarBg;

    private View m_RlConnectionProgress;
    private ProgressBar m_ConnectionProgressBar;
    private RelativeLayout m_RlProgressBar;
    private BadgeView m_BadgeView;
    private View m_Account;
    private View m_Prod;
    private View m_SymbolPrice;
    private View m_SymbolMonth;
    private View m_Position;
    private TextView m_TvAccount;
    private TextView m_TvProd;
    private TextView m_TvSymbolCP;
    private TextView m_TvSymbolPrice;
    private TextView m_TvSymbolMonth;
    private RecyclerView m_RecyclerView;
    private ImageView m_ImgLock;
    private TextView m_TvOrderQuantity;
    private EditText m_EdOrderQuantity;
    private TextView m_TvSellWorkOrderQuantity;
    private TextView m_TvBuyWorkOrderQuantity;
    private TextView m_TvOrderStrategy;
    private AppBarLayout m_AppBarLayout;
    /**
     * Visible height of the app bar in pixels, maintained by the offset listener. The position
     * button subtracts it so the centring accounts for the area the bar covers.
     */
    private int m_AppBarLayoutVerticalOffset;

    private View m_ClLightningMode;
    private TextView m_TvNormal;
    private TextView m_TvTouchPrice;

    private TextBinder.Binding<ProductType> m_ProdSpinner;
    private TextBinder.Binding<String> m_AccountSpinner;
    private TextBinder.Binding<String> m_MonthSpinner;
    private TextBinder.Binding<String> m_PriceSpinner;

    /**
     * The running ConnectionRetryTimer, or null. cancelTimer clears it before a new one starts and
     * when the view is torn down.
     */
    private CountDownTimer m_CountDownTimer;

    /**
     * Set by the keyboard listener in onViewCreated. The touch interceptor reads it so the first
     * tap while the keyboard is up only dismisses the keyboard.
     */
    private boolean m_KeyboardUp = false;

    /**
     * Interface mode of the ladder. NORMAL and TOUCH_PRICE are switched by the mode control.
     * NORMAL_FIX disables that control, and only its matching drawable and label colours are built
     * for it.
     */
    protected enum OptionPriceMode {
        NORMAL,
        TOUCH_PRICE,
        NORMAL_FIX,
    }

    /**
     * Null until onCreateView calls setLightningMode. Because setLightningMode acts only on a
     * change, that first call always runs its branch.
     */
    private OptionPriceMode m_LightningMode;

    /**
     * Product choices for the product spinner. NON carries resource id 0 and stands for an unknown
     * m_ProdId.
     */
    enum ProductType {
        NON(0),
        TXO(R.string.option_tab_txo_symbol_name),
        TEO(R.string.option_tab_teo_symbol_name),
        TFO(R.string.option_tab_tfo_symbol_name);

        private int labelResId;

        ProductType(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * Linear match on the enum constant names. A null or unknown name falls through to NON.
         */
        public static ProductType fromName(String name) {
            ProductType type = NON;
            for (ProductType m : ProductType.values()) {
                if (m.name().equals(name)) {
                    type = m;
                    break;
                }
            }
            return type;
        }

        /**
         * For NON the id 0 fails the resource lookup and an empty label is returned, although
         * formatItem already maps NON to "" before calling this.
         */
        public String getLabel() {
            try {
                return BaseApplication.getInstance().getResources().getString(labelResId);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    // Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        FileManager fileManager = BaseApplication.getInstance().getFileManager();
        // Default settings are kept when nothing is stored or when parsing throws. m_Gson is
        // already set because onCreate runs before onCreateView.
        m_OptionLightningSetting = new TouchOrderSettings();
        try {
            String str = fileManager.readPersistenceData("LIGHTNING_OPTION_ORDER_SETTING_KEY");
            if (!TextUtils.isEmpty(str)) {
                m_OptionLightningSetting = m_Gson.fromJson(str, TouchOrderSettings.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        View view = inflater.inflate(R.layout.fragment_quote_lightning_option, container, false);
        m_TitleBarBg = view.findViewById(R.id.title_bar);
        m_TvTitle = view.findViewById(R.id.title_bar_tv);
        m_TvConnection = view.findViewById(R.id.title_bar_connection_tv);
        m_RlConnectionProgress = view.findViewById(R.id.quote_lightning_option_connection_progress_rl);
        m_ConnectionProgressBar = view.findViewById(R.id.quote_lightning_option_connection_progress_bar);
        // The connection overlay consumes every touch, so the screen cannot be used while it is
        // shown, even when showConnectionLoading makes it transparent.
        m_RlConnectionProgress.setOnTouchListener((v, event) -> true);

        View container_view = view.findViewById(R.id.quote_lightning_option_check_keyboard);
        // While the keyboard is up, the first ACTION_DOWN only hides it and is consumed, so a
        // ladder cell cannot be hit by the same tap. All other touches pass through.
        container_view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (m_KeyboardUp) {
                    BaseApplication.getInstance().getActivityManager().hideKeyboard();
                    return true;
                }
            }
            return false;
        });

        m_RlProgressBar = view.findViewById(R.id.quote_lightning_option_progressBar_rl);
        // The general loading overlay also swallows touches. It is shown here until onQuoteUpdate
        // hides it after the first quote builds the ladder.
        m_RlProgressBar.setOnTouchListener((v, event) -> true);
        showLoading();

        m_AppBarLayout = view.findViewById(R.id.quote_lightning_option_app_bar_layout);
        // Restores the expansion saved by onDestroyView; a first creation starts collapsed.
        m_AppBarLayout.setExpanded(getArguments().getBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false));
        m_AppBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            // Example: total scroll range 300 px and verticalOffset -100 give 200 px of bar still
            // visible.
            m_AppBarLayoutVerticalOffset = appBarLayout.getTotalScrollRange() - Math.abs(verticalOffset);
        });
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) m_AppBarLayout.getLayoutParams();
        // Replaces the default behavior with one whose drag callback permits dragging in every
        // case, so the bar can be dragged by touch whatever the list content.
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return true;
            }
        });
        layoutParams.setBehavior(behavior);
        CoordinatorLayout coordinator_layout = view.findViewById(R.id.quote_lightning_option_coordinator_layout);
        // Scroll flags are applied in a posted runnable, after the coordinator has been laid out,
        // so the collapsing toolbar scrolls away, re-enters on any downward scroll and snaps.
        coordinator_layout.post(() -> {
            CollapsingToolbarLayout collapsing_toolbar_layout = view.findViewById(R.id.quote_lightning_option_collapsing_toolbar_layout);
            AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) collapsing_toolbar_layout.getLayoutParams();
            lp.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            collapsing_toolbar_layout.setLayoutParams(lp);
        });

        m_TvSymbolCP = view.findViewById(R.id.quote_lightning_option_symbol_cp_tv);
        setSpinnerButtonBackground(m_TvSymbolCP);
        // Flips between put and call for the same product, month and strike. Any subcode2 other
        // than "P" or "C" does nothing. This needs m_Symbol to be set.
        m_TvSymbolCP.setOnClickListener(v -> {
            if ("P".equals(m_Symbol.getSubcode2())) {
                changeSymbol(m_ProdId, m_Month, m_StrikePrice, "C");
            } else if ("C".equals(m_Symbol.getSubcode2())) {
                changeSymbol(m_ProdId, m_Month, m_StrikePrice, "P");
            }
        });

        m_SymbolPrice = view.findViewById(R.id.quote_lightning_option_symbol_price_rl);
        m_TvSymbolPrice = view.findViewById(R.id.quote_lightning_option_symbol_price_tv);
        setSpinnerButtonBackground(m_SymbolPrice);
        m_SymbolMonth = view.findViewById(R.id.quote_lightning_option_symbol_month_rl);
        m_TvSymbolMonth = view.findViewById(R.id.quote_lightning_option_symbol_month_tv);
        setSpinnerButtonBackground(m_SymbolMonth);
        m_Account = view.findViewById(R.id.quote_lightning_option_account_rl);
        m_TvAccount = view.findViewById(R.id.quote_lightning_option_account_tv);
        setSpinnerButtonBackground(m_Account);
        // Account and product spinners can be bound now because onCreate already built their
        // bindings. Month and strike are bound later in onSymbolInfoUpdate, once their lists
        // exist.
        TextBinder.bind(m_Account, m_TvAccount, m_AccountSpinner);
        m_Prod = view.findViewById(R.id.quote_lightning_option_symbol_prod_rl);
        m_TvProd = view.findViewById(R.id.quote_lightning_option_symbol_prod_tv);
        setSpinnerButtonBackground(m_Prod);
        TextBinder.bind(m_Prod, m_TvProd, m_ProdSpinner);
        view.findViewById(R.id.title_bar_back_mlimg).setOnClickListener(
                v -> BaseApplication.getInstance().getCurrentActivity().onBackPressed());
        view.findViewById(R.id.quote_lightning_option_search_mlimg).setOnClickListener(v -> {
            Bundle extras = new Bundle();
            extras.putString("viewId", "MAPP001110");
            BaseApplication.getInstance().getActivityManager().openView("Cordova", extras);
        });
        view.findViewById(R.id.title_bar_bell_mlimg).setOnClickListener(v -> {
            Bundle extras = new Bundle();
            BaseApplication.getInstance().getActivityManager().openView("DealReportSummary", extras);
        });
        ViewCompat.setBackground(view, null);
        // The settings button opens the order-setting dialog in NORMAL mode and the touch-setting
        // dialog in TOUCH_PRICE mode. In NORMAL_FIX it does nothing.
        view.findViewById(R.id.title_bar_setting_mlimg).setOnClickListener(v -> {
            if (m_LightningMode == OptionPriceMode.NORMAL){
                showPopupOptionLightningOrderSetting(v);
            }else if (m_LightningMode == OptionPriceMode.TOUCH_PRICE){
                showPopupOptionLightningTouchSetting();
            }
        });

        // The badge is anchored to the bell icon and starts hidden. onBadgeUpdate shows it once a
        // deal report count arrives.
        m_BadgeView = new BadgeView(container.getContext(), view.findViewById(R.id.title_bar_bell_mlimg));
        m_BadgeView.setIncludeFontPadding(false);
        m_BadgeView.setPadding((int) CommonUtils.dpToPx(1), (int) CommonUtils.dpToPx(0), (int) CommonUtils.dpToPx(1), (int) CommonUtils.dpToPx(1));
        m_BadgeView.setBadgePosition(1);
        m_BadgeView.setBadgeMargin((int) CommonUtils.dpToPx(27), (int) CommonUtils.dpToPx(8));
        m_BadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(14.5f));
        m_BadgeView.hide();

        m_RecyclerView = view.findViewById(R.id.quote_lightning_option_recycler_view);
        m_RecyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));
        // Item animations are off because rows are changed on every quote tick. Fixed size lets
        // the list skip relayout when only items change.
        m_RecyclerView.setAnimation(null);
        m_RecyclerView.setItemAnimator(null);
        m_RecyclerView.setHasFixedSize(true);

        LockedSortedMap<String, OptionRow> orderBook = new LockedSortedMap<>();
        for (int i = 0; i < 20; i++) {
            orderBook.put(String.valueOf(i), new OptionRow());
        }

        m_Position = view.findViewById(R.id.quote_lightning_option_position_img);
        // Scrolls the ladder to the last deal price, or to the reference close when the deal price
        // is not positive. Both are normalised with stripTrailingZeros so they match the table
        // keys; for example, "150.0" becomes "150".
        m_Position.setOnClickListener(v -> {
            String position = "";
            if (m_Symbol.getDouble(SymbolQuote.QuoteField.DEAL_PRICE) > 0) {
                position = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)).stripTrailingZeros().toPlainString();
            }
            if (TextUtils.isEmpty(position)) {
                position = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE)).stripTrailingZeros().toPlainString();
            }
            if (!TextUtils.isEmpty(position)) {
                LinearLayoutManager l = (LinearLayoutManager) m_RecyclerView.getLayoutManager();
                int index = m_PriceSortTable.indexOf(position);
                // The offset places the row near the middle of the part not covered by the bar.
                // Example: list height 1000 px with 200 px of bar visible gives an offset of 400
                // px.
                l.scrollToPositionWithOffset(index, (m_RecyclerView.getHeight() - m_AppBarLayoutVerticalOffset) / 2);

                int size = m_PriceSortTable.size();
                // Rows near the bottom cannot be scrolled to the middle, so the bar is collapsed
                // to free room. Example: size 50 and index 48 give 48 + 3 = 51 > 50, which
                // collapses the bar. Tables of three rows or fewer are left alone.
                if (size > 3) {
                    if (index + 3 > size) {
                        m_AppBarLayout.setExpanded(false);
                    }
                }
            }
        });

        m_TvOrderQuantity = view.findViewById(R.id.quote_lightning_option_order_quantity_tv);
        m_EdOrderQuantity = view.findViewById(R.id.quote_lightning_option_order_quantity_ed);
        setQuantityBackground(m_EdOrderQuantity, view.findViewById(R.id.quote_lightning_option_order_quantity_rl));
        // Gaining focus hides the display label so the user types into the edit text. Losing focus
        // moves the typed text through setQuantity, which shows a snackbar on bad input, then
        // clears the field and shows the label again.
        m_EdOrderQuantity.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                m_TvOrderQuantity.setVisibility(View.INVISIBLE);
            } else {
                // A visible label means no edit was in progress, so there is nothing to commit.
                if (m_TvOrderQuantity.getVisibility() == View.VISIBLE) {
                    return;
                }
                String str = m_EdOrderQuantity.getText().toString();
                m_EdOrderQuantity.setText("");
                setQuantity(str, true);

                m_TvOrderQuantity.setVisibility(View.VISIBLE);
            }
        });

        m_ImgLock = view.findViewById(R.id.quote_lightning_option_lock_img);
        m_ImgLock.setSelected(false); // As default, button is unlocked.
        // In NORMAL mode the lock toggles freely. In the other modes the first option account must
        // pass hasAccountCondition and checkTouchPriceProduct must accept the current symbol, or
        // else a no-permission message is shown.
        m_ImgLock.setOnClickListener(v -> {
            MasterApplication application = (MasterApplication) BaseApplication.getInstance();
            if (m_LightningMode == OptionPriceMode.NORMAL) {
                v.setSelected(!v.isSelected()); // Toggle
            } else {
                if (application.getSessionManager2().hasAccountCondition(application.getDataStore().getFirstOptionAccount())) {
                    if (checkTouchPriceProduct(m_Symbol)){
                        v.setSelected(!v.isSelected());// Toggle
                    }
                } else {
                    BaseApplication.getInstance().getCurrentActivity().showMessage(
                            BaseApplication.getInstance().getString(R.string.sys_msg),
                            BaseApplication.getInstance().getString(R.string.touch_price_account_no_permission));
                }
            }
        });

        // The first-run tip flag is read and then set to "N" at once. The tip therefore appears
        // only when nothing was stored, or when the read failed and str stayed empty.
        String str = "";
        try {
            str = fileManager.readPersistenceData("LIGHTNING_OPTION_LOCK_TIP_KEY");
            fileManager.writePersistenceData("LIGHTNING_OPTION_LOCK_TIP_KEY", "N");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(str)) {
            // Posted so the lock icon has been laid out before the tip is anchored to it.
            m_ImgLock.post(() -> {
                TipPopup tipPopup = new TipPopup();
                tipPopup.setRootBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_b2, null));
                tipPopup.showTipFor(m_ImgLock, true, BaseApplication.getInstance().getString(R.string.prompt_order_lock));
            });
        }

        m_TvBuyWorkOrderQuantity = view.findViewById(R.id.quote_lightning_option_delete_buy_work_order_quantity_tv);
        View delete_buy_work_order_ll = view.findViewById(R.id.quote_lightning_option_delete_buy_work_order_ll);
        setDeleteButtonBackground(delete_buy_work_order_ll);
        // Cancels every buy-side working item for this symbol in the first option account, after a
        // confirmation dialog. The lock must be armed first. Outside TOUCH_PRICE each OrderRecord
        // is cancelled through sendCancelOrder; in TOUCH_PRICE each TouchPrice is passed to
        // sendTransfer. Nothing is shown when the list is empty or the account is not found.
        delete_buy_work_order_ll.setOnClickListener(v -> {
            if (!m_ImgLock.isSelected()) {
                new TipPopup().showTipFor(m_ImgLock, false, BaseApplication.getInstance().getString(R.string.prompt_order_lock));
            } else {
                if (m_LightningMode != OptionPriceMode.TOUCH_PRICE) {
                    TradingReportManager reportManager = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
                    TradeRecords account = reportManager.findAccountHandler(SymbolCache.MarketType.Option, reportManager.getFirstOptionAccount());
                    // 全刪
                    if (account != null) {
                        // The collection is captured when the dialog opens, so the confirm button
                        // acts on the items present at that moment.
                        Collection<OrderRecord> list = account.getOrdersByAccountSide(m_Symbol, OrderForm.OrderSide.BUY);
                        if (list.size() > 0) {
                            ArrayList<DialogActivity.DialogButton> dialogButtons = new ArrayList<>();
                            dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_confirm), "0", () -> {
                                for (OrderRecord order : list) {
                                    reportManager.sendCancelOrder(new OrderForm(order));
                                }
                            }));
                            dialogButtons.add(new DialogActivity.DialogButton("", "0", 4, null));
                            dialogButtons.add(new DialogActivity.DialogButton(R.string.delete_order_cancel, "0", null));
                            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                    BaseApplication.getInstance().getString(R.string.delete_order),
                                    BaseApplication.getInstance().getString(R.string.delete_all_order_msg),
                                    dialogButtons,
                                    Gravity.LEFT);
                        }
                    }
                } else {
                    TradingReportManager reportManager = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
                    TradeRecords account = reportManager.findAccountHandler(SymbolCache.MarketType.Option, reportManager.getFirstOptionAccount());
                    // 全刪
                    if (account != null) {
                        Collection<TouchPrice> list = account.getTouchPricesBySide(m_Symbol, OrderForm.OrderSide.BUY);
                        if (list.size() > 0) {
                            ArrayList<DialogActivity.DialogButton> dialogButtons = new ArrayList<>();
                            dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_confirm), "0", () -> {
                                for (TouchPrice order : list) {
                                    reportManager.sendTransfer(order);
                                }
                            }));
                            dialogButtons.add(new DialogActivity.DialogButton("", "0", 4, null));
                            dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));
                            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                    BaseApplication.getInstance().getString(R.string.delete_order),
                                    BaseApplication.getInstance().getString(R.string.delete_all_order_msg),
                                    dialogButtons,
                                    Gravity.LEFT);
                        }
                    }
                }
            }
        });
        m_TvSellWorkOrderQuantity = view.findViewById(R.id.quote_lightning_option_delete_sell_work_order_quantity_tv);
        View delete_tv = view.findViewById(R.id.quote_lightning_option_delete_sell_work_order_ll);
        setDeleteButtonBackground(delete_tv);
        // Mirror of the buy-side bulk delete for the sell side. It has the same lock gate, the
        // same mode split between orders and touch prices, and the same confirmation flow.
        delete_tv.setOnClickListener(v -> {
            if (!m_ImgLock.isSelected()) {
                new TipPopup().showTipFor(m_ImgLock, false, BaseApplication.getInstance().getString(R.string.prompt_order_lock));
            } else {
                if (m_LightningMode != OptionPriceMode.TOUCH_PRICE) {
                    TradingReportManager reportManager = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
                    TradeRecords account = reportManager.findAccountHandler(SymbolCache.MarketType.Option, reportManager.getFirstOptionAccount());
                    // 全刪
                    if (account != null) {
                        Collection<OrderRecord> list = account.getOrdersByAccountSide(m_Symbol, OrderForm.OrderSide.SELL);
                        if (list.size() > 0) {
                            ArrayList<DialogActivity.DialogButton> dialogButtons = new ArrayList<>();
                            dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_confirm), "0", () -> {
                                for (OrderRecord order : list) {
                                    reportManager.sendCancelOrder(new OrderForm(order));
                                }
                            }));
                            dialogButtons.add(new DialogActivity.DialogButton("", "0", 4, null));
                            dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));
                            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                    BaseApplication.getInstance().getString(R.string.delete_order),
                                    BaseApplication.getInstance().getString(R.string.delete_all_order_msg),
                                    dialogButtons,
                                    Gravity.LEFT);
                        }
                    }
                } else {
                    TradingReportManager reportManager = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
                    TradeRecords account = reportManager.findAccountHandler(SymbolCache.MarketType.Option, reportManager.getFirstOptionAccount());
                    // 全刪
                    if (account != null) {
                        Collection<TouchPrice> list = account.getTouchPricesBySide(m_Symbol, OrderForm.OrderSide.SELL);
                        if (list.size() > 0) {
                            ArrayList<DialogActivity.DialogButton> dialogButtons = new ArrayList<>();
                            dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_confirm), "0", () -> {
                                for (TouchPrice order : list) {
                                    reportManager.sendTransfer(order);
                                }
                            }));
                            dialogButtons.add(new DialogActivity.DialogButton("", "0", 4, null));
                            dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));
                            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                    BaseApplication.getInstance().getString(R.string.delete_order),
                                    BaseApplication.getInstance().getString(R.string.delete_all_order_msg),
                                    dialogButtons,
                                    Gravity.LEFT);
                        }
                    }
                }
            }
        });

        TextView open_interest_tv = view.findViewById(R.id.quote_lightning_option_open_interest_tv);
        // Replaces any open inventory popup with a new one anchored under the ladder header. A
        // picked position is routed to closePosition. Positions are requested for the first option
        // account when one exists, and arrive later through onInventoryUpdate.
        open_interest_tv.setOnClickListener(v -> {
            if (m_PopupInventory != null && m_PopupInventory.isPopupShowing()) {
                m_PopupInventory.dismissIfShowing();
            }
            m_PopupInventory = new OpenInterestPopup(m_Symbol,
                    view.findViewById(R.id.quote_lightning_option_recycler_view_title_upper_line));
            m_PopupInventory.setSelectionListener(this::closePosition);
            m_PopupInventory.show();

            TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
            String account = dataStore.getFirstOptionAccount();
            if (!TextUtils.isEmpty(account)) {
                dataStore.requestFuturesInventory(account, m_Symbol);
            }
        });
        setButtonBackground(open_interest_tv);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(open_interest_tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(open_interest_tv, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(16), 1, TypedValue.COMPLEX_UNIT_PX);

        m_TvOrderStrategy = view.findViewById(R.id.quote_lightning_option_order_strategy_tv);
        // NEW and CLOSE alternate, and any other strategy resets to NEW.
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
        TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvOrderStrategy, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvOrderStrategy, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(16), 1, TypedValue.COMPLEX_UNIT_PX);
        // Restores the saved strategy code, or NEW on first creation.
        setOrderStrategy(OrderForm.OrderStrategy.fromCode(getArguments().getString(ORDER_STRATEGY_CACHE_KEY, OrderForm.OrderStrategy.NEW.getCode())));

        ImageView lightning_mode_background_img = view.findViewById(R.id.quote_lightning_option_lightning_mode_img);
        setLightningModeBackground(lightning_mode_background_img);
        m_ClLightningMode = view.findViewById(R.id.quote_lightning_option_lightning_mode_cl);
        // Switches between NORMAL and TOUCH_PRICE. In NORMAL_FIX the control is disabled and this
        // branch never matches.
        m_ClLightningMode.setOnClickListener(v -> {
            if (m_LightningMode == OptionPriceMode.NORMAL) {
                setLightningMode(OptionPriceMode.TOUCH_PRICE);
            } else if(m_LightningMode == OptionPriceMode.TOUCH_PRICE){
                setLightningMode(OptionPriceMode.NORMAL);
            }
        });
        m_TvNormal = view.findViewById(R.id.quote_lightning_option_normal_tv);
        // createColorStateList maps its second argument to enabled-and-selected and its first to
        // enabled only. Here the normal label is ml_blue17 when selected and white otherwise, and
        // the touch label is white when selected, ml_blue17 when only enabled and ml_gray11 when
        // disabled.
        m_TvNormal.setTextColor(createColorStateList(
                Color.WHITE,
                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue17, null),
                Color.WHITE
        ));

        m_TvTouchPrice = view.findViewById(R.id.quote_lightning_option_touch_price_tv);
        m_TvTouchPrice.setTextColor(createColorStateList(
                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue17, null),
                Color.WHITE,
                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray11, null)
        ));

        // The mode is restored by ordinal, so reordering OptionPriceMode would change what a saved
        // value means. setLightningMode sets the mode's default quantity, and the saved quantity
        // then overrides it when one exists.
        setLightningMode(OptionPriceMode.values()[getArguments().getInt(LIGHTNING_MODE_CACHE_KEY, OptionPriceMode.NORMAL.ordinal())]);
        if (m_LightningMode == OptionPriceMode.TOUCH_PRICE) {
            setQuantity(getArguments().getString(QUANTITY_CACHE_KEY, String.valueOf(m_OptionLightningSetting.touchOrderQuantity)), false);
        } else {
            setQuantity(getArguments().getString(QUANTITY_CACHE_KEY, String.valueOf(m_OptionLightningSetting.orderQuantity)), false);
        }

        return view;
    }

    /**
     * ColorStateList takes the first matching state set. The second argument colours
     * enabled-and-selected, the first colours enabled only, and the third colours every other
     * state through the empty set.
     */
    private ColorStateList createColorStateList(@ColorInt final int selected, @ColorInt final int normal, @ColorInt final int disabled) {
        final int[] colors = new int[] {normal, selected, disabled};
        final int[][] states = new int[3][];
        states[0] = new int[] {android.R.attr.state_enabled, android.R.attr.state_selected};
        states[1] = new int[] {android.R.attr.state_enabled};
        states[2] = new int[] {};
        return new ColorStateList(states, colors);
    }

    /**
     * Builds the background of the two-position mode switch from seven stacked layers: the outer
     * body, a shadow inset 1dp, a top reflection, a side fade and three nested knob layers.
     * TOUCH_PRICE puts the knob on the right half by insetting its left edge by width/2, and the
     * other modes put it on the left half. NORMAL_FIX swaps the blue colours for greys.
     */
    private LayerDrawable createLightningModeDrawable(OptionPriceMode type) {
        int width = (int) CommonUtils.dpToPx(120f);
        int height = (int) CommonUtils.dpToPx(39f);
        int oneDp = (int) CommonUtils.dpToPx(1f);
        int POneDp = (int) CommonUtils.dpToPx(0.5f);
        int fourDp = (int) CommonUtils.dpToPx(4f);
        int twoPointFiveDp = (int) CommonUtils.dpToPx(2.5f);
        int tenDp = (int) CommonUtils.dpToPx(10f);
        int defaultBorderRadius = (int) CommonUtils.dpToPx(10f);
        int roundBorderRadius = (int) CommonUtils.dpToPx(12.5f);
        int normalFixBorderRadius = (int) CommonUtils.dpToPx(7f);
        int normalBorderRadius = (int) CommonUtils.dpToPx(9f);
        int touchBorderRadius = (int) CommonUtils.dpToPx(7f);

        Drawable[] drawableArray = new Drawable[7];
        GradientDrawable outerBorderBackgroundDrawable = new GradientDrawable();
        // Corner radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // eight equal values give round corners.
        outerBorderBackgroundDrawable.setCornerRadii(new float[] {defaultBorderRadius, defaultBorderRadius, defaultBorderRadius, defaultBorderRadius, defaultBorderRadius, defaultBorderRadius, defaultBorderRadius, defaultBorderRadius});
        outerBorderBackgroundDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        if (type == OptionPriceMode.NORMAL_FIX){
            outerBorderBackgroundDrawable.setColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray11, null));
        }else {
            outerBorderBackgroundDrawable.setColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue9, null));
        }
        outerBorderBackgroundDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // Only this bottom layer gets an explicit size, 120 x 39 dp. The other layers are
        // positioned by the insets set below.
        outerBorderBackgroundDrawable.setSize(width, height);
        drawableArray[0] = outerBorderBackgroundDrawable;

        GradientDrawable outerShadowDrawable = new GradientDrawable();
        outerShadowDrawable.setCornerRadii(new float[] {defaultBorderRadius, defaultBorderRadius, defaultBorderRadius, defaultBorderRadius, defaultBorderRadius, defaultBorderRadius, defaultBorderRadius, defaultBorderRadius});
        outerShadowDrawable.setColor(Color.BLACK);
        drawableArray[1] = outerShadowDrawable;

        GradientDrawable reflectionDrawable = new GradientDrawable();
        // The top two corners are elliptical, 12.5dp wide and 7dp tall, and the bottom corners are
        // 10dp. The layer is also inset 2.5dp further from the top.
        reflectionDrawable.setCornerRadii(new float[] {roundBorderRadius, normalFixBorderRadius, roundBorderRadius, normalFixBorderRadius, defaultBorderRadius, defaultBorderRadius, defaultBorderRadius, defaultBorderRadius});
        reflectionDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        reflectionDrawable.setColors(new int[] {
                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray13, null),
                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_black5, null),
        });
        reflectionDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawableArray[2] = reflectionDrawable;

        GradientDrawable fadeBackgroundDrawable = new GradientDrawable();
        fadeBackgroundDrawable.setCornerRadii(new float[] {defaultBorderRadius, defaultBorderRadius, defaultBorderRadius, defaultBorderRadius, defaultBorderRadius, defaultBorderRadius, defaultBorderRadius, defaultBorderRadius});
        fadeBackgroundDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        // The transparent end of the fade sits on the side away from the knob, on the left for
        // TOUCH_PRICE and on the right otherwise. That layer is also inset 10dp on that side.
        if (type == OptionPriceMode.TOUCH_PRICE) {
            fadeBackgroundDrawable.setColors(new int[] {ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_00, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_80, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_80, null)
            });
        } else {
            fadeBackgroundDrawable.setColors(new int[] {ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_80, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_80, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_00, null)
            });
        }
        fadeBackgroundDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawableArray[3] = fadeBackgroundDrawable;


        GradientDrawable borderedBackgroundDrawable = new GradientDrawable();
        borderedBackgroundDrawable.setCornerRadii(new float[] {normalBorderRadius, normalBorderRadius, normalBorderRadius, normalBorderRadius, normalBorderRadius, normalBorderRadius, normalBorderRadius, normalBorderRadius});
        borderedBackgroundDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        if (type == OptionPriceMode.NORMAL_FIX) {
            borderedBackgroundDrawable.setColors(new int[] {ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray9, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray14, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray9, null)});
        } else {
            borderedBackgroundDrawable.setColors(new int[] {ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue10, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray14, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue11, null)});
        }
        borderedBackgroundDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawableArray[4] = borderedBackgroundDrawable;

        GradientDrawable innerBorderBackgroundDrawable = new GradientDrawable();
        innerBorderBackgroundDrawable.setCornerRadii(new float[] {normalBorderRadius, normalBorderRadius, normalBorderRadius, normalBorderRadius, normalBorderRadius, normalBorderRadius, normalBorderRadius, normalBorderRadius});
        innerBorderBackgroundDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        if (type == OptionPriceMode.NORMAL_FIX) {
            innerBorderBackgroundDrawable.setColors(new int[] {ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray15, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray12, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray16, null)
            });
        } else {
            innerBorderBackgroundDrawable.setColors(new int[] {ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue12, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue13, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue14, null)
            });
        }
        innerBorderBackgroundDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawableArray[5] = innerBorderBackgroundDrawable;

        GradientDrawable innerShadowDrawable = new GradientDrawable();
        innerShadowDrawable.setCornerRadii(new float[] {touchBorderRadius, touchBorderRadius, touchBorderRadius, touchBorderRadius, touchBorderRadius, touchBorderRadius, touchBorderRadius, touchBorderRadius});
        innerShadowDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        if (type == OptionPriceMode.NORMAL_FIX) {
            innerShadowDrawable.setColors(new int[] {ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray12, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray13, null)
            });
        } else {
            innerShadowDrawable.setColors(new int[] {ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue15, null),
                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue16, null)
            });
        }
        innerShadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawableArray[6] = innerShadowDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(drawableArray);
        layerDrawable.setLayerInset(0, 0, 0, 0, 0);
        layerDrawable.setLayerInset(1, oneDp, oneDp, oneDp, oneDp);
        layerDrawable.setLayerInset(2, oneDp, oneDp + twoPointFiveDp, oneDp, oneDp);
        if (type == OptionPriceMode.TOUCH_PRICE) {
            layerDrawable.setLayerInset(3, tenDp, 0, 0, 0);
            layerDrawable.setLayerInset(4, width / 2, oneDp, oneDp, oneDp);
            // Each knob layer shrinks inside the previous one. Example with width 240, oneDp 2,
            // POneDp 1 and fourDp 8 px: the left insets are 120, 121 and 129 px, and the other
            // edges go 2, 3 and 11 px.
            layerDrawable.setLayerInset(5, width / 2 + oneDp + POneDp - oneDp, oneDp + POneDp, oneDp + POneDp, oneDp + POneDp);
            layerDrawable.setLayerInset(6, width / 2 + oneDp + POneDp + fourDp - oneDp, oneDp + POneDp + fourDp, oneDp + POneDp + fourDp, oneDp + POneDp + fourDp);
        } else {
            // Mirror of the TOUCH_PRICE insets: the width/2 offset moves to the right edge, so the
            // knob fills the left half.
            layerDrawable.setLayerInset(3, 0, 0, tenDp, 0);
            layerDrawable.setLayerInset(4, oneDp, oneDp, width / 2, oneDp);
            layerDrawable.setLayerInset(5, oneDp + POneDp, oneDp + POneDp, width / 2 + oneDp + POneDp - oneDp, oneDp + POneDp);
            layerDrawable.setLayerInset(6, oneDp + POneDp + fourDp, oneDp + POneDp + fourDp, width / 2 + oneDp + POneDp + fourDp - oneDp, oneDp + POneDp + fourDp);
        }

        return layerDrawable;
    }

    /**
     * A StateListDrawable matches in the order added: enabled and selected show the TOUCH_PRICE
     * look, enabled alone shows NORMAL, and anything else shows NORMAL_FIX. These are the same
     * flags setLightningMode sets on m_ClLightningMode for each mode.
     */
    private void setLightningModeBackground(ImageView imgLightningModeBackground) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_selected}, createLightningModeDrawable(OptionPriceMode.TOUCH_PRICE));
        drawable.addState(new int[] {android.R.attr.state_enabled}, createLightningModeDrawable(OptionPriceMode.NORMAL));
        drawable.addState(new int[] {}, createLightningModeDrawable(OptionPriceMode.NORMAL_FIX));
        imgLightningModeBackground.setImageDrawable(drawable);
    }

    /**
     * Updates the label and the field together, so the button text and the strategy sent with
     * orders stay in step.
     */
    private void setOrderStrategy(OrderForm.OrderStrategy strategy) {
        m_TvOrderStrategy.setText(strategy.getDisplayName());
        m_OrderStrategy = strategy;
    }

    /**
     * Reposts itself to the main thread when called from elsewhere. A call with the current mode
     * is a no-op. A real change disarms the lock, resets the quantity to the new mode's default,
     * pushes the mode to the adapter and recomputes the side counters.
     */
    private void setLightningMode(OptionPriceMode lightningMode) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_ClLightningMode.post(() -> setLightningMode(lightningMode));
        } else {
            if (m_LightningMode != lightningMode) {
                m_LightningMode = lightningMode;
                // Disarming the lock means the first tap after a mode switch cannot place an order
                // until the lock is selected again.
                m_ImgLock.setSelected(false);
                if (m_LightningMode == OptionPriceMode.NORMAL) {
                    m_TvNormal.setShadowLayer(CommonUtils.dpToPx(5), 0, 0, Color.BLACK);
                    m_TvTouchPrice.setShadowLayer(CommonUtils.dpToPx(5), 0, 0, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue18, null));
                    m_ClLightningMode.setSelected(false);
                    m_ClLightningMode.setEnabled(true);
                    setQuantity(String.valueOf(m_OptionLightningSetting.orderQuantity), false);
                } else if (m_LightningMode == OptionPriceMode.TOUCH_PRICE) {
                    m_TvNormal.setShadowLayer(CommonUtils.dpToPx(5), 0, 0, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue18, null));
                    m_TvTouchPrice.setShadowLayer(CommonUtils.dpToPx(5), 0, 0, Color.BLACK);
                    m_ClLightningMode.setSelected(true);
                    m_ClLightningMode.setEnabled(true);
                    // Its result is ignored here. In TOUCH_PRICE it is also called from the lock
                    // click and onSymbolInfoUpdate.
                    checkTouchPriceProduct(m_Symbol);
                    setQuantity(String.valueOf(m_OptionLightningSetting.touchOrderQuantity), false);
                } else if (m_LightningMode == OptionPriceMode.NORMAL_FIX) {
                    m_TvNormal.setShadowLayer(0, 0, 0, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_00, null));
                    m_TvTouchPrice.setShadowLayer(0, 0, 0, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_00, null));
                    m_ClLightningMode.setEnabled(false);
                    setQuantity(String.valueOf(m_OptionLightningSetting.orderQuantity), false);
                }
                // The adapter exists only after initData has run, so an early mode change is
                // stored and passed to the adapter when initData constructs it.
                RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();
                if (adapter != null) {
                    if (adapter instanceof QuoteLightningOptionAdapter) {
                        ((QuoteLightningOptionAdapter) adapter).setPriceMode(m_LightningMode);
                        adapter.notifyDataSetChanged();
                    }
                }
                // Each counter method returns at once unless its own mode is active, so calling
                // all four refreshes exactly the pair that fits the new mode.
                updateBuyWorkOrderQuantity();
                updateSellWorkOrderQuantity();
                updateSellWorkTouchPriceQuantity();
                updateBuyWorkTouchPriceQuantity();
            }
        }
    }

    /**
     * Puts a validated quantity on the label that newOrder and newTouchPrice read. An empty string
     * changes nothing. Values from 1 to the Option market limit are shown as given, larger values
     * are clamped to the limit, and zero, negatives or unparseable text fall back to the current
     * mode's default. The snackbar appears only when isShowSnackBar is true.
     */
    private void setQuantity(String quantity, boolean isShowSnackBar) {
        if (!TextUtils.isEmpty(quantity)) {
            try {
                long quantityLong = Long.parseLong(quantity);
                long maxQuantity = SymbolCache.MarketType.Option.getLimit();
                // Example with a limit of 100: "25" shows 25; "150" shows 100 with a snackbar; "0"
                // or "abc" shows the setting's default.
                if (0 < quantityLong && quantityLong <= maxQuantity) {
                    m_TvOrderQuantity.setText(String.valueOf(quantityLong));
                } else if (quantityLong > maxQuantity) {
                    m_TvOrderQuantity.setText(String.valueOf(maxQuantity));
                    if (isShowSnackBar) {
                        Snackbar.make(m_TvOrderQuantity, BaseApplication.getInstance().getString(R.string.err_order_quantity), Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    // In NORMAL_FIX neither branch matches, so an invalid entry leaves the
                    // previous label text in place.
                    if (m_LightningMode == OptionPriceMode.NORMAL) {
                        m_TvOrderQuantity.setText(String.valueOf(m_OptionLightningSetting.orderQuantity));
                    } else if (m_LightningMode == OptionPriceMode.TOUCH_PRICE) {
                        m_TvOrderQuantity.setText(String.valueOf(m_OptionLightningSetting.touchOrderQuantity));
                    }
                    if (isShowSnackBar) {
                        Snackbar.make(m_TvOrderQuantity, BaseApplication.getInstance().getString(R.string.err_order_quantity), Snackbar.LENGTH_SHORT).show();
                    }
                }
            } catch (NumberFormatException e) {
                if (m_LightningMode == OptionPriceMode.NORMAL) {
                    m_TvOrderQuantity.setText(String.valueOf(m_OptionLightningSetting.orderQuantity));
                } else if (m_LightningMode == OptionPriceMode.TOUCH_PRICE) {
                    m_TvOrderQuantity.setText(String.valueOf(m_OptionLightningSetting.touchOrderQuantity));
                }
                if (isShowSnackBar) {
                    Snackbar.make(m_TvOrderQuantity, BaseApplication.getInstance().getString(R.string.err_order_quantity), Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The pressed state reverses the gradient so the button looks pushed. The pressed state is
     * added before the empty state set because the first matching entry wins.
     */
    private void setButtonBackground(View v) {
        int r = (int) CommonUtils.dpToPx(8);
        int buttonBackgroundTop = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(), R.color.ml_gray17, null);
        int buttonBackgroundBottom = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(), R.color.ml_gray18, null);

        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {buttonBackgroundTop, buttonBackgroundBottom});
        gradientDrawable.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});

        GradientDrawable pressedGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {buttonBackgroundBottom, buttonBackgroundTop});
        pressedGradientDrawable.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});

        GradientDrawable selectedGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {buttonBackgroundBottom, buttonBackgroundTop});
        selectedGradientDrawable.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedGradientDrawable);
        stateListDrawable.addState(new int[] {}, gradientDrawable);
        ViewCompat.setBackground(v, stateListDrawable);
    }

    /**
     * Stroke dash width and gap of 0 give a solid 1dp border. The pressed state is listed first so
     * it takes priority over the default.
     */
    private void setDeleteButtonBackground(View v) {
        int normalBackgroundColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(), R.color.lightning_delete_button_bg, null);
        int pressedBackgroundColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(), R.color.lightning_delete_button_pressed_bg, null);
        int normalBorderColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(), R.color.lightning_delete_button_stroke, null);
        int pressedBorderColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(), R.color.lightning_delete_button_pressed_stroke, null);
        int r = (int) CommonUtils.dpToPx(6);
        int t = (int) CommonUtils.dpToPx(1);

        GradientDrawable stateListBackgroundNormalDrawable = new GradientDrawable();
        stateListBackgroundNormalDrawable.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
        stateListBackgroundNormalDrawable.setStroke(t, normalBorderColor,
                0, 0);
        stateListBackgroundNormalDrawable.setColor(normalBackgroundColor);

        GradientDrawable stateListBackgroundPressedDrawable = new GradientDrawable();
        stateListBackgroundPressedDrawable.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
        stateListBackgroundPressedDrawable.setStroke(t, pressedBorderColor,
                0, 0);
        stateListBackgroundPressedDrawable.setColor(pressedBackgroundColor);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, stateListBackgroundPressedDrawable);
        stateListDrawable.addState(new int[] {}, stateListBackgroundNormalDrawable);
        ViewCompat.setBackground(v, stateListDrawable);
    }

    /**
     * Uses the same ml_white2 colour for fill and border, so the 1dp stroke blends into an 8dp
     * rounded white chip.
     */
    private void setWhiteButtonBackground(View textView) {
        float r = CommonUtils.dpToPx(8);
        int borderColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        int backgroundColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        int t = (int) CommonUtils.dpToPx(1);

        GradientDrawable buttonGradientDrawable = new GradientDrawable();
        buttonGradientDrawable.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
        buttonGradientDrawable.setStroke(t, borderColor,
                0, 0);
        buttonGradientDrawable.setColor(backgroundColor);
        ViewCompat.setBackground(textView, buttonGradientDrawable);
    }

    /**
     * Gives spinner anchors the same 8dp rounded ml_white2 shape as the strategy button.
     */
    private void setSpinnerButtonBackground(View textView) {
        float r = CommonUtils.dpToPx(8);
        int borderColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        int backgroundColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        int t = (int) CommonUtils.dpToPx(1);

        GradientDrawable buttonGradientDrawable = new GradientDrawable();
        buttonGradientDrawable.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
        buttonGradientDrawable.setStroke(t, borderColor,
                0, 0);
        buttonGradientDrawable.setColor(backgroundColor);
        ViewCompat.setBackground(textView, buttonGradientDrawable);
    }

    /**
     * The edit text gets a transparent fill with a 0.5dp border, while its container gets the
     * ml_white2 fill behind it.
     */
    private void setQuantityBackground(View qtyEditText, View qtyEditBackground) {
        int borderColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        int r = (int) CommonUtils.dpToPx(8);
        int t = (int) CommonUtils.dpToPx(0.5f);

        GradientDrawable qtyNormalDrawable = new GradientDrawable();
        qtyNormalDrawable.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
        qtyNormalDrawable.setStroke(t, borderColor,
                0, 0);
        qtyNormalDrawable.setColor(Color.TRANSPARENT);
        ViewCompat.setBackground(qtyEditText, qtyNormalDrawable);

        int editTextBackgroundColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        int editTextBorderColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        GradientDrawable qtyFocusDrawable = new GradientDrawable();
        qtyFocusDrawable.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
        qtyFocusDrawable.setStroke(t, editTextBorderColor,
                0, 0);
        qtyFocusDrawable.setColor(editTextBackgroundColor);
        ViewCompat.setBackground(qtyEditBackground, qtyFocusDrawable);
    }

    /**
     * Shows the buy-side working order total for the current symbol and first option account as
     * "(n)". It does nothing in TOUCH_PRICE mode, because the same label then shows touch-price
     * totals. With no symbol or account it shows "(0)", and a negative total is clamped; for
     * example, -2 shows "(0)".
     */
    private void updateBuyWorkOrderQuantity() {
        if (m_LightningMode != OptionPriceMode.TOUCH_PRICE) {
            // The mode is checked before the post and again when the posted call runs, so a mode
            // switch in between skips the stale update.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                m_TvBuyWorkOrderQuantity.post(this::updateBuyWorkOrderQuantity);
            } else {
                TradingReportManager reportManager = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
                TradeRecords account = reportManager.findAccountHandler(SymbolCache.MarketType.Option, reportManager.getFirstOptionAccount());
                long count = 0;
                if (m_Symbol != null && account != null) {
                    count = account.getAccountTotal(m_Symbol, OrderForm.OrderSide.BUY);
                    if (count < 0) {
                        count = 0;
                    }
                }
                m_TvBuyWorkOrderQuantity.setText(String.format("(%s)", count));
            }
        }
    }

    /**
     * Sell-side counterpart of updateBuyWorkOrderQuantity, using getAccountTotal for SELL. It
     * shares the label with updateSellWorkTouchPriceQuantity and yields to it in TOUCH_PRICE mode.
     */
    private void updateSellWorkOrderQuantity() {
        if (m_LightningMode != OptionPriceMode.TOUCH_PRICE) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                m_TvSellWorkOrderQuantity.post(this::updateSellWorkOrderQuantity);
            } else {
                TradingReportManager reportManager = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
                TradeRecords account = reportManager.findAccountHandler(SymbolCache.MarketType.Option, reportManager.getFirstOptionAccount());
                long count = 0;
                if (m_Symbol != null && account != null) {
                    count = account.getAccountTotal(m_Symbol, OrderForm.OrderSide.SELL);
                    if (count < 0) {
                        count = 0;
                    }
                }
                m_TvSellWorkOrderQuantity.setText(String.format("(%s)", count));
            }
        }
    }

    /**
     * In TOUCH_PRICE mode only, shows getTouchTotal for the sell side on the label that
     * updateSellWorkOrderQuantity uses in the other modes. The thread repost and the clamp at zero
     * work the same way.
     */
    private void updateSellWorkTouchPriceQuantity() {
        if (m_LightningMode == OptionPriceMode.TOUCH_PRICE) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                m_TvSellWorkOrderQuantity.post(this::updateSellWorkTouchPriceQuantity);
            } else {
                TradingReportManager reportManager = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
                TradeRecords account = reportManager.findAccountHandler(SymbolCache.MarketType.Option, reportManager.getFirstOptionAccount());
                long count = 0;
                if (m_Symbol != null && account != null) {
                    count = account.getTouchTotal(m_Symbol, OrderForm.OrderSide.SELL);
                    if (count < 0) {
                        count = 0;
                    }
                }
                m_TvSellWorkOrderQuantity.setText(String.format("(%s)", count));
            }
        }
    }

    /**
     * Buy-side touch-price total, written to the buy label only while TOUCH_PRICE is active.
     */
    private void updateBuyWorkTouchPriceQuantity() {
        if (m_LightningMode == OptionPriceMode.TOUCH_PRICE) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                m_TvBuyWorkOrderQuantity.post(this::updateBuyWorkTouchPriceQuantity);
            } else {
                TradingReportManager reportManager = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
                TradeRecords account = reportManager.findAccountHandler(SymbolCache.MarketType.Option, reportManager.getFirstOptionAccount());
                long count = 0;
                if (m_Symbol != null && account != null) {
                    count = account.getTouchTotal(m_Symbol, OrderForm.OrderSide.BUY);
                    if (count < 0) {
                        count = 0;
                    }
                }
                m_TvBuyWorkOrderQuantity.setText(String.format("(%s)", count));
            }
        }
    }

    /**
     * Shows the order-setting dialog and the loading overlay together. Every confirm path ends in
     * hideLoading. A non-null setting replaces m_OptionLightningSetting, resets the quantity and
     * is persisted. When closeConfirm changed, a notice is shown after 1500 ms, and only then is
     * the setting saved.
     */
    private void showPopupOptionLightningOrderSetting(View view) {
        FileManager fileManager = BaseApplication.getInstance().getFileManager();
        LightningOrderSettingDialog2 orderSettingDialog = new LightningOrderSettingDialog2();
        orderSettingDialog.setOnConfirmListener(setting -> {
            if (setting != null) {
                // The old setting is kept only to detect a change of closeConfirm, which decides
                // between the delayed notice path and the immediate save.
                final TouchOrderSettings oldSetting = m_OptionLightningSetting;
                m_OptionLightningSetting = setting;
                setQuantity(String.valueOf(m_OptionLightningSetting.orderQuantity), false);
                if (oldSetting.closeConfirm != m_OptionLightningSetting.closeConfirm) {
                    // Save and end loading after 1500ms
                    view.postDelayed(() -> {
                        if (m_OptionLightningSetting.closeConfirm) {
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
                            // The lambda reads m_OptionLightningSetting when it runs, so a newer
                            // setting applied during the 1500 ms delay is the one saved.
                            fileManager.writePersistenceData("LIGHTNING_OPTION_ORDER_SETTING_KEY", m_Gson.toJson(m_OptionLightningSetting));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        hideLoading();
                    }, 1500);
                } else {
                    try {
                        fileManager.writePersistenceData("LIGHTNING_OPTION_ORDER_SETTING_KEY", m_Gson.toJson(m_OptionLightningSetting));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    hideLoading();
                }
            } else {
                hideLoading();
            }
        });
        orderSettingDialog.show();
        showLoading();
    }

    /**
     * Touch-mode counterpart of the order-setting dialog. A confirmed setting is applied, its
     * touch quantity is shown and it is saved at once with no delayed notice, and the loading
     * overlay shown here is hidden on either outcome.
     */
    private void showPopupOptionLightningTouchSetting() {
        FileManager fileManager = BaseApplication.getInstance().getFileManager();
        TouchOrderSettingDialog touchOrderSettingDialog = new TouchOrderSettingDialog();
        touchOrderSettingDialog.setOnConfirmListener(setting -> {
            if (setting != null) {
                m_OptionLightningSetting = setting;
                setQuantity(String.valueOf(m_OptionLightningSetting.touchOrderQuantity), false);
                try {
                    fileManager.writePersistenceData("LIGHTNING_OPTION_ORDER_SETTING_KEY", m_Gson.toJson(m_OptionLightningSetting));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hideLoading();
            } else {
                hideLoading();
            }
        });
        touchOrderSettingDialog.show();
        showLoading();
    }


    // Data
    private void writeHistory() {
        // Maintains a per-user list of recently viewed options, newest first and at most 20
        // entries. The stored JSON is read with a plain Gson, any equal entry is removed, the
        // current symbol is inserted at the front and the list is written back. Any exception
        // skips the write.
        if (m_Symbol != null) {
            MasterApplication application = (MasterApplication) BaseApplication.getInstance();
            Gson gson = new Gson();

            String userId = application.getSessionManager2().getIdno();
            try {
                ArrayList<OptionHistory> list = new ArrayList<>();
                String str = application.getFileManager().readPersistenceData(
                        HistoryKey.HISTORY_OPTION.keyFor(userId));
                // A missing record or unparseable JSON leaves the list empty, so the history
                // restarts with this symbol.
                if (str != null) {
                    try {
                        list = gson.fromJson(str, new TypeToken<ArrayList<OptionHistory>>() {
                        }.getType());
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
                OptionHistory history = new OptionHistory();
                history.id = m_Symbol.getCode();
                history.month = m_Symbol.getSuffix();
                history.cp = m_Symbol.getSubcode2();
                history.strikePrice = m_Symbol.getSubcode1();
                history.name = m_Symbol.getName() + m_Symbol.getCode();

                // Removing a duplicate relies on OptionHistory equality, so a symbol revisited
                // moves to the front instead of appearing twice.
                if (list.contains(history)) {
                    ArrayList<OptionHistory> waitForRemove = new ArrayList<>();
                    waitForRemove.add(history);
                    list.removeAll(waitForRemove);
                }
                // With a stored list of 20, inserting makes 21, and removing index 20 drops the
                // oldest entry to bring the count back to 20.
                list.add(0, history);
                // Limit
                if (list.size() > 20) {
                    list.remove(20);
                }
                application.getFileManager().writePersistenceData(HistoryKey.HISTORY_OPTION.keyFor(userId), gson.toJson(list));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Connectivity counts as healthy only when the network is available, the sync connection is up
     * and the fragment is resumed. Otherwise the connection overlay is shown and the retry timer
     * starts. Calls from other threads are posted to the title bar.
     */
    private void updateConnectionUI(boolean isNetworkActive, boolean isApConnec) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_TitleBarBg.post(() -> updateConnectionUI(isNetworkActive, isApConnec));
        } else {
            // 連線正常
            if (isNetworkActive && isApConnec && isResumed()) {
                m_TitleBarBg.setEnabled(true);
                m_TvTitle.setVisibility(View.VISIBLE);
                m_TvConnection.setVisibility(View.GONE);
                hideConnectionLoading();
            } else {
                if (m_TitleBarBg != null) {
                    showConnectionLoading();
                    m_TitleBarBg.setEnabled(false);
                    m_TvTitle.setVisibility(View.GONE);
                    // The title is reset to the default here; onQuoteUpdate replaces it with a
                    // status label once quotes flow again.
                    m_TvTitle.setText(R.string.quote_lightning_option_title);
                    m_TvConnection.setVisibility(View.VISIBLE);
                    initTimer();
                }
            }
        }
    }

    /**
     * A 4-second countdown ticking every 500 ms that cycles the reconnect message. onFinish calls
     * initTimer, which starts another round only while still disconnected, so the message keeps
     * cycling until the connection returns.
     */
    class ConnectionRetryTimer extends CountDownTimer {
        TextView label;

        public ConnectionRetryTimer(TextView label) {
            super(4000L, 500L);
            this.label = label;
        }

        @Override
        public void onFinish() {
            initTimer();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            label.post(() -> {
                // The label follows the remaining time: for example 3500 ms shows the base
                // message, 2500 ms the "1" variant, 1500 ms the "2" variant and 500 ms the "3"
                // variant.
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
     * Cancels any running timer first so two countdowns never write the same label. It then starts
     * a new one only when the sync connection or the network is down.
     */
    private void initTimer() {
        cancelTimer();
        boolean isApConnec = ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected();
        boolean isNetworkActive = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
        if (!isApConnec || !isNetworkActive) {
            m_CountDownTimer = new ConnectionRetryTimer(m_TvConnection).start();
        }
    }

    private void cancelTimer() {
        if (m_CountDownTimer != null) {
            m_CountDownTimer.cancel();
            m_CountDownTimer = null;
        }
    }

    /**
     * Builds the ladder table from the symbol's price codes. It does so only when there are more
     * than two codes; otherwise the table stays null and the next quote tries again. The table is
     * filled on the calling thread, and the adapter is attached in a post, followed by a click on
     * the position button that centres the ladder.
     */
    private void initData() {
        ArrayList<String> priceList = m_Symbol.getCodes();
        if (priceList.size() > 2) {
            m_PriceSortTable = new LockedSortedMap<>();
            for (String price : priceList) {
                OptionRow row = new OptionRow();
                row.price = price;
                m_PriceSortTable.put(price, row);
            }
            m_RecyclerView.post(() -> {
                m_RecyclerView.setAdapter(
                        new QuoteLightningOptionAdapter(m_PriceSortTable, m_Symbol, m_LightningMode, this));
                m_Position.performClick();
            });
        }
    }

    /**
     * Refreshes the bid and ask marks in two passes. First it clears side and volume on every row
     * marked last time. Then it marks the row of each positive price field with its side and
     * matching volume. Every index touched in either pass is collected, and a single posted notify
     * covers them.
     */
    private void updateAllPriceQuote() {
        HashSet<Integer> changeRow = new HashSet<>();
        for (HashMap.Entry<Integer, OptionRow> entry : m_TempOrderBook.entrySet()) {
            changeRow.add(entry.getKey());
            entry.getValue().volume = null;
            entry.getValue().side = null;
        }
        m_TempOrderBook = new HashMap<>();

        // DEAL_PRICE is added so the last-trade row is repainted, but the switch below has no case
        // for it, so that row only gets marked as changed.
        ArrayList<SymbolQuote.QuoteField> fields = new ArrayList<SymbolQuote.QuoteField>(SymbolQuote.QuoteField.getPriceFields());
        fields.add(SymbolQuote.QuoteField.DEAL_PRICE);
        for (SymbolQuote.QuoteField field : fields) {
            if (m_Symbol.getDouble(field) > 0) {
                // Prices are normalised with stripTrailingZeros so a quote of "12.50" finds the
                // key "12.5".
                String price = new BigDecimal(m_Symbol.getValue(field)).stripTrailingZeros().toPlainString();
                int index = m_PriceSortTable.indexOf(price);
                OptionRow row = m_PriceSortTable.getAt(index);
                // Only a row that getAt returns is marked. A price outside the table adds nothing.
                if (row != null) {
                    changeRow.add(index);
                    m_TempOrderBook.put(index, row);
                    switch (field) {
                        case BUY_PRICE1:
                            row.volume = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL1);
                            long buy_vol1 = m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL1);
                            row.side = OrderForm.OrderSide.BUY;
                            break;
                        case BUY_PRICE2:
                            row.volume = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL2);
                            long buy_vol2 = m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL2);
                            row.side = OrderForm.OrderSide.BUY;
                            break;
                        case BUY_PRICE3:
                            row.volume = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL3);
                            long buy_vol3 = m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL3);
                            row.side = OrderForm.OrderSide.BUY;
                            break;
                        case BUY_PRICE4:
                            row.volume = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL4);
                            long buy_vol4 = m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL4);
                            row.side = OrderForm.OrderSide.BUY;
                            break;
                        case BUY_PRICE5:
                            row.volume = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL5);
                            long buy_vol5 = m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL5);
                            row.side = OrderForm.OrderSide.BUY;
                            break;
                        case SELL_PRICE1:
                            row.volume = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL1);
                            long sell_vol1 = m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL1);
                            row.side = OrderForm.OrderSide.SELL;
                            break;
                        case SELL_PRICE2:
                            row.volume = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL2);
                            long sell_vol2 = m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL2);
                            row.side = OrderForm.OrderSide.SELL;
                            break;
                        case SELL_PRICE3:
                            row.volume = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL3);
                            long sell_vol3 = m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL3);
                            row.side = OrderForm.OrderSide.SELL;
                            break;
                        case SELL_PRICE4:
                            row.volume = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL4);
                            long sell_vol4 = m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL4);
                            row.side = OrderForm.OrderSide.SELL;
                            break;
                        case SELL_PRICE5:
                            row.volume = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL5);
                            long sell_vol5 = m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL5);
                            row.side = OrderForm.OrderSide.SELL;
                            break;
                    }
                }
            }
        }
        m_RecyclerView.post(() -> {
            ArrayList<Integer> indicesArray = new ArrayList<Integer>(changeRow);
            Collections.sort(indicesArray);
            int indicesSize = indicesArray.size();
            if (indicesSize > 1) {
                int start = indicesArray.get(0);
                // Example: changed indices {3, 7, 9} give start 3 and count 9 - 3 + 1 = 7, so rows
                // 4, 5, 6 and 8 are redrawn as well.
                int updateCount = indicesArray.get(indicesSize - 1) - start + 1;
                m_RecyclerView.getAdapter().notifyItemRangeChanged(start, updateCount);
            } else if (indicesSize > 0) {
                m_RecyclerView.getAdapter().notifyItemChanged(indicesArray.get(0));
            }
        });
    }

    // Connection Loading
    private void showConnectionLoading() {
        // When the general loading overlay is already up, the connection overlay becomes
        // transparent and hides its spinner, so the screen is not dimmed twice. It still becomes
        // visible and keeps blocking touches.
        if (m_RlProgressBar.getVisibility() == View.VISIBLE) {
            m_RlConnectionProgress.setBackgroundColor(ResourcesCompat.getColor(
                    BaseApplication.getInstance().getResources(), R.color.black_transparent_00, null));
            m_ConnectionProgressBar.setVisibility(View.GONE);
        } else {
            m_RlConnectionProgress.setBackgroundColor(ResourcesCompat.getColor(
                    BaseApplication.getInstance().getResources(), R.color.black_transparent_b2, null));
            m_ConnectionProgressBar.setVisibility(View.VISIBLE);
        }
        m_RlConnectionProgress.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the overlay's layout space. The visibility checks in
     * showLoading and hideLoading read this state.
     */
    private void hideConnectionLoading() {
        m_RlConnectionProgress.setVisibility(View.INVISIBLE);
    }

    // UI
    public void showLoading() {
        // Callable from any thread: off the main thread it reposts itself.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlProgressBar.post(this::showLoading);
        } else {
            // Resets the connection overlay, then clears its dimming and spinner behind the
            // general one when it is showing, so repeated calls leave the same state.
            hideLoading();
            m_RlProgressBar.setVisibility(View.VISIBLE);
            if (m_RlConnectionProgress.getVisibility() == View.VISIBLE) {
                showConnectionLoading();
            }
        }
    }

    /**
     * Besides hiding the general overlay, it restores the dimming and spinner of a connection
     * overlay that is still showing, which undoes the transparency set by showConnectionLoading.
     */
    public void hideLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlProgressBar.post(this::hideLoading);
        } else {
            if (m_RlConnectionProgress.getVisibility() == View.VISIBLE) {
                m_RlConnectionProgress.setBackgroundColor(ResourcesCompat.getColor(
                        BaseApplication.getInstance().getResources(), R.color.black_transparent_b2, null));
                m_ConnectionProgressBar.setVisibility(View.VISIBLE);
            }
            m_RlProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Undoes resume: it stops the quote subscription and the retry timer and unregisters from the
     * quote, JS and data-store buses. Registration and unregistration must stay paired, or events
     * reach a paused fragment or are lost after resuming.
     */
    private void pause() {
        MasterApplication application = (MasterApplication) BaseApplication.getInstance();

        application.getEventTracker().getQuoteManager().unsubscribeQuotes();
        cancelTimer();

        application.getEventTracker().getQuoteManager().getEventBus().unregister(this);
        application.getEventHandler().getEventBus().unregister(this);
        application.getDataStore().getEventBus().unregister(this);


    }

    private void resume() {
        // The lock is disarmed on every resume, so returning to the screen needs a fresh arm
        // before any order.
        m_ImgLock.setSelected(false); // As default, button is unlocked.

        updateBuyWorkOrderQuantity();
        updateSellWorkOrderQuantity();
        updateSellWorkTouchPriceQuantity();
        updateBuyWorkTouchPriceQuantity();

        MasterApplication application = (MasterApplication) BaseApplication.getInstance();
        // The quote bus is registered before requestSymbolInfo so the resulting
        // Event_SymbolInfoUpdate is not missed.
        application.getEventTracker().getQuoteManager().getEventBus().register(this);
        application.getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Option, m_ProdId);

        JsMessageHandler handler = application.getEventHandler();
        handler.getEventBus().register(this);
        // The deal report count is answered through Event_BadgeUpdate on the JS bus, which is
        // registered just above.
        handler.send(JsMessageHandler.JsAction.GetDealReportCount);

        application.getDataStore().getEventBus().register(this);

        updateConnectionUI(NetworkUtil.isNetworkAvailable(BaseApplication.getInstance()),
                application.getSyncManager().isConnected());
    }

    // ActivityLifecycle
    @Override
    public void onResume() {
        // m_bInViewPager starts true, so outside a pager onResume and onPause drive resume and
        // pause. Inside a pager, setUserVisibleHint updates the flag, so a hidden page does not
        // subscribe.
        super.onResume();
        if (m_bInViewPager) {
            resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (m_bInViewPager) {
            pause();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only @Expose fields are serialised, which matters for every write of the lightning
        // settings.
        m_Gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        m_ProdId = getArguments().getString("LightningOptionKeySymbolProdId", "TXO");
        m_Month = getArguments().getString("LightningOptionKeySymbolMonth");
        m_CP = getArguments().getString("LightningOptionKeySymbolCP");
        m_StrikePrice = getArguments().getString("LightningOptionKeySymbolStrikePrice");

        // An account passed in the arguments is set as the futures account alias before any
        // spinner reads the current account.
        String account = getArguments().getString("LightningOptionKeyAccount");

        m_UpdateSymbolFields = new ArrayList<>();
        m_UpdateSymbolFields.addAll(SymbolQuote.QuoteField.getPriceFields());
        m_UpdateSymbolFields.addAll(SymbolQuote.QuoteField.getVolumeFields());
        m_UpdateSymbolFields.addAll(SymbolQuote.QuoteField.getPercentFields());
        // DEAL_PRICE and REF_CLOSE feed the position button, and the limit fields are included so
        // that a change to them also triggers a ladder refresh.
        m_UpdateSymbolFields.add(SymbolQuote.QuoteField.DEAL_PRICE);
        m_UpdateSymbolFields.add(SymbolQuote.QuoteField.REF_CLOSE);
        m_UpdateSymbolFields.add(SymbolQuote.QuoteField.HIGH_PRICE_LIMIT);
        m_UpdateSymbolFields.add(SymbolQuote.QuoteField.LOW_PRICE_LIMIT);

        if (!TextUtils.isEmpty(account)) {
            ((MasterApplication) BaseApplication.getInstance()).getDataStore().setFuturesAccountAlias(account);
        }

        // The month spinner lists m_MonthList and shows m_Month. Picking a different, non-empty
        // month calls changeSymbol with that month, an empty strike and the current call/put code.
        m_MonthSpinner = new TextBinder.Binding<String>() {
            @Override
            protected List<String> getItems() {
                return m_MonthList;
            }

            @Override
            public String getValue() {
                return m_Month;
            }

            @Override
            public void setValue(String value) {
                if (!TextUtils.isEmpty(value) && !value.equals(m_Month)) {
                    changeSymbol(m_ProdId, value, "", m_CP);
                }
            }

            @Override
            protected String formatItem(String item) {
                return formatText(item);
            }

            @Override
            protected void apply(View dropDown, TextView textView) {
                dropDown.setOnClickListener(null);
                textView.setText(null);
            }

            protected String formatText(String item) {
                return item;
            }
        };

        // Unlike the month spinner, setValue has no empty or same-value check and calls
        // changeSymbol with the chosen strike every time.
        m_PriceSpinner = new TextBinder.Binding<String>() {

            @Override
            protected List<String> getItems() {
                return m_PriceList;
            }

            @Override
            public String getValue() {
                return m_StrikePrice;
            }

            @Override
            public void setValue(String value) {
                changeSymbol(m_ProdId, m_Month, value, m_CP);
            }

            @Override
            protected String formatItem(String item) {
                return formatText(item);
            }

            @Override
            protected void apply(View dropDown, TextView textView) {
                dropDown.setOnClickListener(null);
                textView.setText(null);
            }

            protected String formatText(String item) {
                return item;
            }
        };

        // Lists the futures accounts usable for options and shows the first option account through
        // normalizeFuturesAccountCode. Choosing one sets the alias, refreshes the ladder and all
        // four counters, and disarms the lock, so the lock must be armed again before an order
        // goes to the new account.
        m_AccountSpinner = new TextBinder.Binding<String>() {

            @Override
            protected List<String> getItems() {
                MasterApplication application = (MasterApplication) BaseApplication.getInstance();
                return application.getDataStore().getFuturesAccountsForOption();
            }

            @Override
            public String getValue() {
                MasterApplication application = (MasterApplication) BaseApplication.getInstance();
                return application.getDataStore().getFirstOptionAccount();
            }

            @Override
            protected String formatItem(String item) {
                MasterApplication application = (MasterApplication) BaseApplication.getInstance();
                return application.getDataStore().normalizeFuturesAccountCode(item);
            }

            @Override
            public void setValue(String value) {
                MasterApplication application = (MasterApplication) BaseApplication.getInstance();
                application.getDataStore().setFuturesAccountAlias(value);

                RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();
                if (adapter != null) {
                    m_RecyclerView.post(adapter::notifyDataSetChanged);
                }
                updateBuyWorkOrderQuantity();
                updateSellWorkOrderQuantity();
                updateBuyWorkTouchPriceQuantity();
                updateSellWorkTouchPriceQuantity();

                m_ImgLock.setSelected(false);
            }

            @Override
            protected void apply(View dropDown, TextView textView) {
            }
        };

        // Offers a fixed list of three products. getValue maps m_ProdId through fromName, so an
        // unknown id yields NON, which formatItem shows as an empty label. Picking a different
        // product calls changeSymbol with empty month, strike and call/put.
        m_ProdSpinner = new TextBinder.Binding<ProductType>() {

            @Override
            protected List<ProductType> getItems() {
                // The list is built anew on each call as an anonymous ArrayList subclass with an
                // initializer block.
                return new ArrayList<ProductType>() {
                    {
                        add(ProductType.TXO);
                        add(ProductType.TEO);
                        add(ProductType.TFO);
                    }
                };
            }

            @Override
            public ProductType getValue() {
                if (m_ProdId != null) {
                    return ProductType.fromName(m_ProdId);
                }
                return super.getValue();
            }

            @Override
            protected String formatItem(ProductType item) {
                if (ProductType.NON == item) {
                    return "";
                }
                return item.getLabel();
            }

            @Override
            public void setValue(ProductType value) {
                if (value != null && !value.name().equals(m_ProdId)) {
                    changeSymbol(value.name(), "", "", "");
                }
            }

            @Override
            protected void apply(View dropDown, TextView textView) {
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Records keyboard visibility for the touch interceptor. When the keyboard closes, it
        // clears focus from a focused EditText, which sets off the focus listener that commits the
        // typed quantity.
        BaseApplication.getInstance().getActivityManager().setKeyboardListener(isUp -> {
            m_KeyboardUp = isUp;
            if (!isUp) {
                View d = BaseApplication.getInstance().getCurrentActivity().getCurrentFocus();
                if (d != null) {
                    if (d instanceof EditText) {
                        d.clearFocus();
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        m_IsMainFragment = false;
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        // Saves UI state into the arguments Bundle so onCreateView can restore it. The app bar
        // counts as expanded only when its Y is exactly 0; collapsed by 300 px gives Y = -300,
        // which saves false. The quantity is taken from the label, so text still being typed in
        // the edit field is not saved.
        super.onDestroyView();
        cancelTimer();
        if (m_AppBarLayout.getY() == 0f) {
            getArguments().putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, true);
        } else {
            getArguments().putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false);
        }
        getArguments().putString(QUANTITY_CACHE_KEY, m_TvOrderQuantity.getText().toString());
        // Stored as an ordinal, so it depends on the declaration order of OptionPriceMode.
        getArguments().putInt(LIGHTNING_MODE_CACHE_KEY, m_LightningMode.ordinal());
        getArguments().putString(ORDER_STRATEGY_CACHE_KEY, m_OrderStrategy.getCode());
    }

    /**
     * Dismisses the first showing popup in the order: order confirm, close-position confirm, touch
     * price. Returns true when one was dismissed, meaning the back press was handled.
     */
    @Override
    public boolean onBackPress() {
        if (m_PopupOptionOrderConfirm != null) {
            if (m_PopupOptionOrderConfirm.isShowing()) {
                m_PopupOptionOrderConfirm.dismiss();
                return true;
            }
        }
        if (m_PopupOptionOrderConfirmEx != null){
            if (m_PopupOptionOrderConfirmEx.isShowing()){
                m_PopupOptionOrderConfirmEx.dismiss();
                return true;
            }
        }
        if (m_PopupOptionTouchPrice != null){
            if (m_PopupOptionTouchPrice.isShowing()){
                m_PopupOptionTouchPrice.dismiss();
                return true;
            }
        }
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Pager visibility drives the same resume and pause as the lifecycle. getView() is checked
        // because the hint can arrive before the view exists, when the fields resume needs are
        // still null.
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
    public void connectionStatusChange(boolean isApConnected) {
        // On reconnect, symbol info is requested again so the symbol and its quote subscription
        // are rebuilt from fresh data.
        if (isApConnected) {
            MasterApplication application = (MasterApplication) BaseApplication.getInstance();
            application.getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Option, m_ProdId);
        }
        updateConnectionUI(NetworkUtil.isNetworkAvailable(BaseApplication.getInstance()), isApConnected);
    }

    @Override
    public void networkChange(NetworkStatus status) {
        // UpdateUI
        boolean isApConnec = ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected();
        // Network status comes from the event, while the sync connection state is queried at call
        // time.
        updateConnectionUI(status.m_IsAvailable, isApConnec);
    }

    // Events
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onQuoteUpdate(Event_QuoteUpdate event) {
        // Ignores quotes for any symbol other than m_Symbol, compared by identity. The title shows
        // the trade status label unless the status is Status_0, and it is posted only when the
        // text differs. The first matching quote builds the ladder and hides the loading overlay.
        // Later quotes refresh it only when an updated field is in m_UpdateSymbolFields.
        if (event.m_Symbol == m_Symbol) {

            if (m_TvTitle != null) {
                SymbolQuote.TradeStatus status = event.m_Symbol.getStatus();
                String str = BaseApplication.getInstance().getString(R.string.quote_lightning_option_title);
                if (status != SymbolQuote.TradeStatus.Status_0) {
                    str = status.getLabel();
                }
                if (!str.contentEquals(m_TvTitle.getText())) {
                    String title = str;
                    m_TvTitle.post(() -> m_TvTitle.setText(title));
                }
            }

            boolean isInit = false;
            // initData assigns m_PriceSortTable on this thread, so the following check sees the
            // table at once. Only the adapter attach is posted.
            if (m_PriceSortTable == null) {
                isInit = true;
                initData();
            }
            if (m_PriceSortTable != null) {
                ArrayList<SymbolQuote.QuoteField> targetFields = new ArrayList<>(m_UpdateSymbolFields);
                targetFields.retainAll(event.m_UpdateFileds);

                int targetFieldsCount = targetFields.size();

                if (isInit || targetFieldsCount > 0) {
                    updateAllPriceQuote();
                }
                // When the symbol has two or fewer price codes, the table stays null, so neither
                // branch runs and the loading overlay stays up.
                if (isInit) {
                    hideLoading();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event) {
        // Accepts symbol info only for m_ProdId. It settles the month, strike and call/put,
        // fetches the matching SymbolQuote and subscribes its quotes. It also refreshes the
        // labels, binds the month and strike spinners, updates the counters and records the symbol
        // in history.
        if (m_ProdId.equals(event.m_SymbolInfo.id)) {
            // Month List
            if (event.m_SymbolInfo.months != null && event.m_SymbolInfo.months.size() > 0) {
                LinkedTreeMap<String, String> tmp = event.m_SymbolInfo.months;
                m_MonthList = new ArrayList<>();
                ArrayList<String> keys = new ArrayList<String>(tmp.keySet());
                // Month values are taken in the sorted order of their keys, not the map's order.
                Collections.sort(keys);
                for (String key : keys) {
                    m_MonthList.add(tmp.get(key));
                }

                // A month not present in the new list is dropped, and the first month value
                // without the letter "W" replaces it. If every value contains "W", m_Month stays
                // empty and the strike section is skipped.
                if (!TextUtils.isEmpty(m_Month)) {
                    if (!m_MonthList.contains(m_Month)) {
                        m_Month = null;
                    }
                }
                if (TextUtils.isEmpty(m_Month)) {
                    for (String month : m_MonthList) {
                        if (!month.contains("W")) {
                            m_Month = month;
                            break;
                        }
                    }
                }
            }

            // Strike Price
            if (!TextUtils.isEmpty(m_Month)) {
                MasterApplication application = (MasterApplication) BaseApplication.getInstance();

                // Only strikes for the selected month are collected, normalised with
                // stripTrailingZeros so they compare as plain strings.
                m_PriceList = new ArrayList<>();
                for (Map.Entry<String, ArrayList<String>> entry : event.m_SymbolInfo.monthsPrice.entrySet()) {
                    if (entry.getKey().equals(m_Month)) {
                        for (String price : entry.getValue()) {
                            m_PriceList.add(new BigDecimal(price).stripTrailingZeros().toPlainString());
                        }
                    }
                }

                if (!TextUtils.isEmpty(m_StrikePrice)) {
                    if (!m_PriceList.contains(m_StrikePrice)) {
                        m_StrikePrice = null;
                    }
                }

                // The strike nearest atmStrikePrice is chosen. The comparison is strict, so on a
                // tie the earlier price wins: with an ATM of 17050 and a list of 17000 and 17100,
                // both are 50 away and 17000 is kept. If atmStrikePrice does not parse, wap stays
                // null and no strike is chosen.
                if (TextUtils.isEmpty(m_StrikePrice)) {
                    // 靠近加權可選履約價
                    BigDecimal wap = null;
                    try {
                        wap = new BigDecimal(event.m_SymbolInfo.atmStrikePrice);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    for (String price : m_PriceList) {
                        if (wap != null) {
                            try {
                                if (TextUtils.isEmpty(m_StrikePrice)) {
                                    m_StrikePrice = price;
                                } else {
                                    if (wap.subtract(new BigDecimal(m_StrikePrice)).abs().doubleValue() >
                                            wap.subtract(new BigDecimal(price)).abs().doubleValue()) {
                                        m_StrikePrice = price;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // An unknown or empty call/put code defaults to CALL.
                if (SymbolQuote.OptionType.fromCode(m_CP) == null) {
                    m_CP = SymbolQuote.OptionType.CALL.getCode();
                }

                SymbolQuote symbol = application.getEventTracker()
                        .getOrCreateQuoteSubscription(SymbolCache.MarketType.Option)
                        .getSymbol(m_ProdId, m_StrikePrice, m_CP, m_Month);

                // The touch-product check runs only for the first symbol received while in
                // TOUCH_PRICE mode.
                if (m_Symbol == null) {
                    if (m_LightningMode == OptionPriceMode.TOUCH_PRICE){
                        checkTouchPriceProduct(symbol);
                    }
                }
                m_Symbol = symbol;

                ArrayList<SymbolQuote> symbolQuotes = new ArrayList<>();
                symbolQuotes.add(symbol);
                // Subscribes the new symbol's quotes; its quote events then drive onQuoteUpdate.
                application.getEventTracker().getQuoteManager().subscribeQuotes(symbolQuotes);

                m_TvProd.post(() -> {
                    m_TvSymbolCP.setText(SymbolQuote.OptionType.fromCode(m_CP).getLabel());

                    if (m_ProdSpinner.getValue() == ProductType.NON) {
                        String name = symbol.getName();
                        // With no product label, the name with the code removed is shown, or the
                        // code itself when the name is empty. For example, name "XYZ1000C" with
                        // code "1000C" shows "XYZ".
                        String prodName = TextUtils.isEmpty(name) ? symbol.getCode() : name.replace(symbol.getCode(), "");
                        String str = String.format(Locale.ENGLISH, "%s", prodName);
                        m_TvProd.setText(str);
                    }
                });

                // The month and strike spinners are bound only here, after m_MonthList and
                // m_PriceList exist.
                TextBinder.bind(m_SymbolMonth, m_TvSymbolMonth, m_MonthSpinner);
                TextBinder.bind(m_SymbolPrice, m_TvSymbolPrice, m_PriceSpinner);

                updateBuyWorkOrderQuantity();
                updateSellWorkOrderQuantity();
                updateSellWorkTouchPriceQuantity();
                updateBuyWorkTouchPriceQuantity();

                writeHistory();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDestroySymbolInfo(Event_DestroySymbolInfo event) {
        // Any destroy-symbol-info event triggers a fresh request for the current product, whatever
        // the event's contents.
        MasterApplication application = (MasterApplication) BaseApplication.getInstance();
        application.getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Option, m_ProdId);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSymbolWorkOrderUpdate(Event_SymbolWorkOrderUpdate event) {
        // Handled only outside TOUCH_PRICE mode and for the current symbol. The row at the event's
        // price is redrawn, and the counter for the event's side is recomputed. The event price
        // must match a table key exactly, or no row is redrawn.
        if (m_LightningMode != OptionPriceMode.TOUCH_PRICE) {
            if (m_Symbol != null && event.m_Symbol == m_Symbol) {
                int index = m_PriceSortTable != null ? m_PriceSortTable.indexOf(event.m_Price) : -1;
                if (index >= 0) {
                    RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();
                    if (adapter != null) {
                        m_RecyclerView.post(() -> adapter.notifyItemChanged(index));
                    }
                }

                if (event.m_BSSide == OrderForm.OrderSide.BUY) {
                    updateBuyWorkOrderQuantity();
                } else if (event.m_BSSide == OrderForm.OrderSide.SELL) {
                    updateSellWorkOrderQuantity();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSymbolWorkTouchUpdate(Event_SymbolWorkTouchUpdate event) {
        // Touch-price counterpart: handled only in TOUCH_PRICE mode. It redraws the row at the
        // event price and recomputes the touch total for the event's side.
        if (m_LightningMode == OptionPriceMode.TOUCH_PRICE) {
            if (m_Symbol != null && event.m_Symbol == m_Symbol) {
                int index = m_PriceSortTable != null ? m_PriceSortTable.indexOf(event.m_Price) : -1;
                if (index >= 0) {
                    RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();
                    if (adapter != null) {
                        m_RecyclerView.post(() -> adapter.notifyItemChanged(index));
                    }
                }

                if (event.m_BSSide == OrderForm.OrderSide.BUY) {
                    updateBuyWorkTouchPriceQuantity();
                } else if (event.m_BSSide == OrderForm.OrderSide.SELL) {
                    updateSellWorkTouchPriceQuantity();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onInventoryUpdate(Event_InventoryUpdate event) {
        TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
        // Positions are forwarded only for the current symbol and the first option account, and
        // only to a popup that has been created at least once.
        if (event.m_Symbol == m_Symbol && !TextUtils.isEmpty(event.m_Account)) {
            if (event.m_Account.equals(dataStore.getFirstOptionAccount())) {
                if (m_PopupInventory != null) {
                    m_PopupInventory.updatePositions(
                            event.m_Time, event.m_Inventory1, event.m_Inventory2);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onAccountReportUpdate(Event_AccountReportUpdate event) {
        TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
        // Any report that includes the first option account redraws the whole ladder and
        // recomputes all counters. Each counter method skips work that does not fit the current
        // mode.
        if (event.m_Accounts.contains(dataStore.getFirstOptionAccount())) {
            RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();
            if (adapter != null) {
                m_RecyclerView.post(adapter::notifyDataSetChanged);
            }
            updateBuyWorkOrderQuantity();
            updateSellWorkOrderQuantity();
            updateBuyWorkTouchPriceQuantity();
            updateSellWorkTouchPriceQuantity();
        }
    }

    // Implementation Method
    @Override
    public void onItemClick(View v, int position, int adapterPosition) {
        // Every tap needs the lock armed; otherwise only the lock tip is shown. The row price
        // comes from m_PriceSortTable at the given position. Volume cells create an order or a
        // touch-price order depending on mode, and work-quantity cells cancel items at that exact
        // price after a confirmation.
        if (!m_ImgLock.isSelected()) {
            new TipPopup().showTipFor(m_ImgLock, false, BaseApplication.getInstance().getString(R.string.prompt_order_lock));
        } else {
            String price = m_PriceSortTable.keyAt(position);
            if (!TextUtils.isEmpty(price)) {
                int id = v.getId();
                if (id == R.id.lightning_row_buy_vol_tv) {
                    if (m_LightningMode != OptionPriceMode.TOUCH_PRICE){
                        newOrder(OrderForm.OrderSide.BUY, price);
                    }else {
                        newTouchPrice(OrderForm.OrderSide.BUY, price);
                    }
                } else if (id == R.id.lightning_row_sell_vol_tv) {
                    if (m_LightningMode != OptionPriceMode.TOUCH_PRICE){
                        newOrder(OrderForm.OrderSide.SELL, price);
                    }else {
                        newTouchPrice(OrderForm.OrderSide.SELL, price);
                    }
                } else if (id == R.id.lightning_row_buy_work_quantity_tv) {
                    // Same cancel flow as the bulk delete, narrowed to one price with
                    // getOrdersBySymbol or getTouchPricesBySymbol, and with the price in the
                    // dialog message.
                    TradingReportManager reportManager = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
                    TradeRecords account = reportManager.findAccountHandler(SymbolCache.MarketType.Option, reportManager.getFirstOptionAccount());
                    if (account != null) {
                        if (m_LightningMode != OptionPriceMode.TOUCH_PRICE) {
                            Collection<OrderRecord> list = account.getOrdersBySymbol(m_Symbol, OrderForm.OrderSide.BUY, price);

                            if (list.size() > 0) {
                                ArrayList<DialogActivity.DialogButton> dialogButtons = new ArrayList<>();
                                dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_confirm), "0", () -> {
                                    for (OrderRecord order : list) {
                                        reportManager.sendCancelOrder(new OrderForm(order));
                                    }
                                }));
                                dialogButtons.add(new DialogActivity.DialogButton("", "0", 4, null));
                                dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));
                                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                        BaseApplication.getInstance().getString(R.string.delete_order),
                                        String.format(BaseApplication.getInstance().getString(R.string.delete_all_order_by_price_msg), price),
                                        dialogButtons,
                                        Gravity.LEFT);
                            }
                        } else {
                            Collection<TouchPrice> list = account.getTouchPricesBySymbol(m_Symbol, OrderForm.OrderSide.BUY, price);

                            if (list.size() > 0) {
                                ArrayList<DialogActivity.DialogButton> dialogButtons = new ArrayList<>();
                                dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_confirm), "0", () -> {
                                    for (TouchPrice order : list) {
                                        reportManager.sendTransfer(order);
                                    }
                                }));
                                dialogButtons.add(new DialogActivity.DialogButton("", "0", 4, null));
                                dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));
                                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                        BaseApplication.getInstance().getString(R.string.delete_order),
                                        String.format(BaseApplication.getInstance().getString(R.string.delete_all_order_by_price_msg), price),
                                        dialogButtons,
                                        Gravity.LEFT);
                            }
                        }
                    }
                } else if (id == R.id.lightning_row_sell_work_quantity_tv) {
                    // Sell-side mirror of the per-price cancel.
                    TradingReportManager reportManager = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
                    TradeRecords account = reportManager.findAccountHandler(SymbolCache.MarketType.Option, reportManager.getFirstOptionAccount());
                    if (account != null) {
                        if (m_LightningMode != OptionPriceMode.TOUCH_PRICE) {
                            Collection<OrderRecord> list = account.getOrdersBySymbol(m_Symbol, OrderForm.OrderSide.SELL, price);

                            if (list.size() > 0) {
                                ArrayList<DialogActivity.DialogButton> dialogButtons = new ArrayList<>();
                                dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_confirm), "0", () -> {
                                    for (OrderRecord order : list) {
                                        reportManager.sendCancelOrder(new OrderForm(order));
                                    }
                                }));
                                dialogButtons.add(new DialogActivity.DialogButton("", "0", 4, null));
                                dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));
                                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                        BaseApplication.getInstance().getString(R.string.delete_order),
                                        String.format(BaseApplication.getInstance().getString(R.string.delete_all_order_by_price_msg), price),
                                        dialogButtons,
                                        Gravity.LEFT);
                            }
                        } else {
                            Collection<TouchPrice> list = account.getTouchPricesBySymbol(m_Symbol, OrderForm.OrderSide.SELL, price);

                            if (list.size() > 0) {
                                ArrayList<DialogActivity.DialogButton> dialogButtons = new ArrayList<>();
                                dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_confirm), "0", () -> {
                                    for (TouchPrice order : list) {
                                        reportManager.sendTransfer(order);
                                    }
                                }));
                                dialogButtons.add(new DialogActivity.DialogButton("", "0", 4, null));
                                dialogButtons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.delete_order_cancel), "0", null));
                                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                                        BaseApplication.getInstance().getString(R.string.delete_order),
                                        String.format(BaseApplication.getInstance().getString(R.string.delete_all_order_by_price_msg), price),
                                        dialogButtons,
                                        Gravity.LEFT);
                            }
                        }
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeUpdate(Event_BadgeUpdate event) {
        // Only "dealReport" badges are handled, on the main thread. Counts above 30 show an
        // ellipsis, 10 to 30 show the count, and 1 to 9 show the count padded with spaces. Zero,
        // negative or unparseable counts clear and hide the badge.
        if (event.m_Data != null) {
            if ("dealReport".equals(event.m_Data.kind)) {
                int badgeCount = 0;
                try {
                    badgeCount = Integer.parseInt(event.m_Data.count);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (badgeCount > 30) {
                    m_BadgeView.setText(" … ");
                    m_BadgeView.show();
                } else if (badgeCount > 9) {
                    m_BadgeView.setText(event.m_Data.count);
                    m_BadgeView.show();
                } else if (badgeCount > 0) {
                    m_BadgeView.setText(String.format(" %s ", event.m_Data.count));
                    m_BadgeView.show();
                } else {
                    m_BadgeView.setText("");
                    m_BadgeView.hide();
                }
            }
        }
    }

    // Client Method
    public void changeSymbol(String prodId, String month, String price, String cp) {

    }

    public boolean checkTouchPriceProduct(SymbolQuote symbol){
        return false;
    }

    private void closePosition(InventoryData data) {
        // Builds a close order for a position picked in the inventory popup. The side is the
        // opposite of the position's side, the strategy is CLOSE, the time in force is ROD and the
        // order is not day trading. The price is the normalised market price. The confirmation
        // popup opens only when that price is positive, with loading shown until it is dismissed.
        if (data != null && m_Symbol != null) {
            OrderForm order = new OrderForm();
            order.setDayTrading(OrderForm.DayTradingFlag.NOT_DAY_TRADING);
            order.setTimeInForce(OrderForm.TimeInForce.ROD);
            // A position side that is neither BUY nor SELL leaves the order side unset.
            switch (OrderForm.OrderSide.fromCode(data.buySell)) {
                case BUY:
                    order.setSide(OrderForm.OrderSide.SELL);
                    break;
                case SELL:
                    order.setSide(OrderForm.OrderSide.BUY);
                    break;
                default:
                    break;
            }
            order.setStrategy(OrderForm.OrderStrategy.CLOSE);
            order.setSymbol(m_Symbol);
            // The quantity defaults to 1 when the position's quantity does not parse. It is passed
            // through setOrderQuantity, as the other order paths do.
            long qty = 1L;
            try {
                qty = Long.parseLong(data.quantity);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            order.setOrderQuantity(qty);
            order.setPrice(new BigDecimal(data.marketPrice).stripTrailingZeros().toPlainString());
            // setAccount receives the first option account, as in newOrder and newTouchPrice.
            order.setAccount(((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstOptionAccount());

            m_PopupOptionOrderConfirmEx = new OrderConfirmExPopup(
                    BaseApplication.getInstance().getString(R.string.popup_inventory_close_order_title),
                    order,
                    true,
                    true,
                    false,
                    true,
                    true);
            m_PopupOptionOrderConfirmEx.setDismissCallback(confirmed -> {
                hideLoading();
            });
            // Showing loading before the popup matters because its dismiss callback is what hides
            // loading again. When the price is not positive, neither is shown.
            if (order.getPriceValue() > 0) {
                showLoading();
                m_PopupOptionOrderConfirmEx.show();
            }
        }
    }

    private void newTouchPrice(OrderForm.OrderSide orderSide, String price) {
        // Builds a touch-price order that triggers at the tapped price. Buy triggers on MORE_THAN
        // and sell on LESS_THAN, and the tapped price is both the trigger and the order price.
        // Quantity comes from the label, defaulting to 1 when it does not parse. The dialog is
        // shown only when the trigger price is positive.
        if (m_Symbol != null) {
            OrderForm order = new OrderForm();
            order.setTimeInForce(OrderForm.TimeInForce.IOC);
            order.setSide(orderSide);
            order.setStrategy(m_OrderStrategy);
            // The time in force first set to IOC is replaced here: LIMIT orders use ROD and every
            // other type uses IOC.
            OrderForm.OrderType orderType = OrderForm.OrderType.fromCodeOne(m_OptionLightningSetting.touchOrderType);
            order.setOrderType(orderType);
            if (orderType == OrderForm.OrderType.LIMIT) {
                order.setTimeInForce(OrderForm.TimeInForce.ROD);
            } else {
                order.setTimeInForce(OrderForm.TimeInForce.IOC);
            }
            order.setSymbol(m_Symbol);
            if (orderSide == OrderForm.OrderSide.BUY){
                order.setTouchCondition(OrderForm.TouchCondition.MORE_THAN);
            }else if(orderSide == OrderForm.OrderSide.SELL){
                order.setTouchCondition(OrderForm.TouchCondition.LESS_THAN);
            }
            long qty = 1L;
            try {
                qty = Long.parseLong(m_TvOrderQuantity.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            order.setOrderQuantity(qty);
            order.setPrice(price);
            order.setTriggerPrice(price);
            order.setAccount(((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstOptionAccount());
                // Any touch-price dialog still showing is dismissed before a new one is built from
                // this order.
                if (m_PopupOptionTouchPrice != null) {
                    if (m_PopupOptionTouchPrice.isShowing()) {
                        m_PopupOptionTouchPrice.dismiss();
                    }
                }
                m_PopupOptionTouchPrice = new TouchPriceDialog<Boolean>(BaseApplication.getInstance().getCurrentActivity(), order);
                m_PopupOptionTouchPrice.setResultListener(dismiss -> {
                    hideLoading();
                });
                // The result listener hides loading, so loading is shown only together with the
                // dialog it belongs to.
                if (order.getTriggerPriceValue() > 0){
                    m_PopupOptionTouchPrice.show();
                    showLoading();
                }
        }
    }

    private void newOrder(OrderForm.OrderSide orderSide, String price) {
        // Builds a regular order at the tapped price. The time in force comes from orderRole, the
        // strategy is the current one, the quantity comes from the label (defaulting to 1) and the
        // account is the first option account. When closeConfirm is true, the order is sent
        // directly; otherwise a confirmation popup is shown.
        if (m_Symbol != null) {
            OrderForm order = new OrderForm();
            order.setTimeInForce(OrderForm.TimeInForce.fromValue(m_OptionLightningSetting.orderRole));
            order.setSide(orderSide);
            order.setStrategy(m_OrderStrategy);
            order.setSymbol(m_Symbol);
            long qty = 1L;
            try {
                qty = Long.parseLong(m_TvOrderQuantity.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            order.setOrderQuantity(qty);
            order.setPrice(price);
            order.setAccount(((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstOptionAccount());

            if (m_OptionLightningSetting.closeConfirm) {
                ((MasterApplication) BaseApplication.getInstance()).getDataStore().sendNewOrder(order);
            } else {
                if (m_PopupOptionOrderConfirm != null) {
                    if (m_PopupOptionOrderConfirm.isShowing()) {
                        m_PopupOptionOrderConfirm.dismiss();
                    }
                }
                m_PopupOptionOrderConfirm = new OrderConfirmPopup(
                        BaseApplication.getInstance().getString(R.string.popup_lightning_option_order_confirm_title),
                        order);
                // A true result makes later taps send directly. After 1500 ms a notice is shown,
                // closeConfirm is set and the setting is persisted. A false result only hides
                // loading.
                m_PopupOptionOrderConfirm.setDismissCallback(confirmed -> {
                    if (confirmed) {
                        final View view = getView();
                        if (view != null) {
                            view.postDelayed(() -> {
                                BaseApplication.getInstance().getCurrentActivity().showMessageWithGravity(
                                        BaseApplication.getInstance().getString(R.string.sys_msg),
                                        BaseApplication.getInstance().getString(R.string.closed_order_confirm),
                                        Gravity.LEFT);
                                try {
                                    FileManager fileManager = BaseApplication.getInstance().getFileManager();
                                    m_OptionLightningSetting.closeConfirm = true;
                                    fileManager.writePersistenceData("LIGHTNING_OPTION_ORDER_SETTING_KEY", m_Gson.toJson(m_OptionLightningSetting));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                hideLoading();
                            }, 1500);
                        }
                    } else {
                        hideLoading();
                    }
                });
                // The popup and loading are shown only for a positive price. Otherwise the order
                // is built but nothing is shown.
                if (order.getPriceValue() > 0) {
                    showLoading();
                    m_PopupOptionOrderConfirm.show();
                }
            }
        }
    }
}
