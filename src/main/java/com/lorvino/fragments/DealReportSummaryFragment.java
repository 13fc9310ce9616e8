/*
 * Shows the account's executed deals as a scrolling list that three tabs narrow down: all four
 * market types, domestic futures and options, or out-board futures and options. The initial view
 * build, each tab click and each deal or account-report event read the merged deals from
 * TradingReportManager, filter them by market type and install a fresh DealReportAdapter. The
 * tabs' selected flags are the only record of which filter is active. While resumed, the fragment
 * is registered on the quote manager's and the report manager's event buses, and symbol-info
 * events only re-bind the rows already shown.
 */
package com.lorvino.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.MasterApplication;
import com.lorvino.common.CommonUtils;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.Deal;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.OrderRecord;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.event.mqtt.Event_AccountReportUpdate;
import com.lorvino.event.mqtt.Event_DealOrderUpdate;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.JsMessageHandler;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DealReportSummaryFragment extends BaseFragment {

    /**
     * These tab views' selected flags drive both their text color and their background state, and
     * refresh() reads them back to choose the market filter.
     */
    private TextView m_TvAllTab;
    private TextView m_TvFuturesTab;
    private TextView m_TvOutBoardFuturesTab;
    /**
     * The list's item data is never mutated in place; each filter change or data event gives it a
     * brand-new adapter.
     */
    private RecyclerView m_RecyclerView;

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the register calls in onResume so that events stop reaching this
        // fragment, and its views, once it leaves the foreground. Greenrobot EventBus rejects
        // registering the same subscriber twice, so the two calls must stay balanced.
        BaseApplication.getInstance().getModule(TradeDispatcher.class)
                .getQuoteManager().getEventBus().unregister(this);
        BaseApplication.getInstance().getModule(TradingReportManager.class)
                .getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is repeated on every resume because onPause removes it. Events posted while
        // paused are not delivered to this fragment, and nothing here rebuilds the list on resume,
        // so it changes again only on the next event or tab click.
        BaseApplication.getInstance().getModule(TradeDispatcher.class)
                .getQuoteManager().getEventBus().register(this);
        BaseApplication.getInstance().getModule(TradingReportManager.class)
                .getEventBus().register(this);
    }

    /**
     * The text is black normally and the framework white when the tab is selected or pressed, so
     * it reads against the orange selected background from setTabButtonBackground.
     */
    private void setTabButtonTextColor(TextView tv) {
        int normalColor = Color.BLACK;
        int selectedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                android.R.color.white, null);
        ColorStateList textColor = createColorStateList(normalColor, selectedColor);
        tv.setTextColor(textColor);
    }

    /**
     * State sets are matched in order and the first one that fits wins. Selected is therefore
     * checked before pressed, and the empty set, which matches every state, must stay last as the
     * fallback.
     */
    private ColorStateList createColorStateList(int normal, int selected) {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected },
                new int[] { android.R.attr.state_pressed },
                new int[] { },
        };
        int[] colors = new int[] {
                selected,
                selected,
                normal
        };
        return new ColorStateList(states, colors);
    }

    /**
     * As with the color list, the empty state set is added last because a StateListDrawable uses
     * the first matching entry. A tab that is both selected and pressed therefore shows the
     * selected drawable. Callers must pass the arguments in the order normal, selected, pressed.
     */
    private StateListDrawable createStateDrawable(Drawable normal, Drawable selected, Drawable pressed) {
        StateListDrawable statelistDrawable = new StateListDrawable();
        statelistDrawable.addState(new int[]{ android.R.attr.state_selected }, selected);
        statelistDrawable.addState(new int[]{ android.R.attr.state_pressed }, pressed);
        statelistDrawable.addState(new int[]{}, normal);
        return statelistDrawable;
    }

    /**
     * Builds the three-state background for one tab. The gravity decides which outer corners are
     * rounded, so the three tabs read as one segmented bar: START rounds the left side, END rounds
     * the right side, and any other value, CENTER here, leaves every corner square.
     */
    private void setTabButtonBackground(View v, int gravity) {
        // The radius is converted with spToPx, so it follows the user's font scale as well as the
        // screen density.
        int borderRadius = CommonUtils.spToPx(6f);

        // The shader is created in resize so that the vertical gradient spans the drawable's real
        // height. Stops at 0, 0.4 and 1 run from white through two grays.
        ShapeDrawable.ShaderFactory unselectedShaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, 0, height,
                        new int[]{
                                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                                        R.color.sys_white, null),
                                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                                        R.color.ml_gray27, null),
                                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                                        R.color.ml_gray24, null)
                        },
                        new float[] { 0, 0.4f, 1 }, Shader.TileMode.CLAMP);
            }
        };

        PaintDrawable unselected = new PaintDrawable();
        unselected.setShape(new RectShape());
        unselected.setShaderFactory(unselectedShaderFactory);
        // Corner radii are given as four x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left. So {r, r, 0, 0, 0, 0, r, r} rounds only the two left corners, and the END
        // array rounds only the two right corners.
        if (gravity == Gravity.START) {
            unselected.setCornerRadii(new float[] {
                    borderRadius, borderRadius, 0, 0, 0, 0, borderRadius, borderRadius
            });
        } else if (gravity == Gravity.END) {
            unselected.setCornerRadii(new float[] {
                    0, 0, borderRadius, borderRadius, borderRadius, borderRadius, 0, 0
            });
        } else {
            unselected.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 });
        }

        // The selected and pressed states use the same two-color orange top-to-bottom gradient, so
        // a press looks like selection.
        GradientDrawable selected = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {
                        ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                                R.color.ml_orange8, null),
                        ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                                R.color.ml_orange9, null)
                });
        if (gravity == Gravity.START) {
            selected.setCornerRadii(new float[] {
                    borderRadius, borderRadius, 0, 0, 0, 0, borderRadius, borderRadius
            });
        } else if (gravity == Gravity.END) {
            selected.setCornerRadii(new float[] {
                    0, 0, borderRadius, borderRadius, borderRadius, borderRadius, 0, 0
            });
        } else {
            selected.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 });
        }
        // A zero-width stroke draws no border around the gradient.
        selected.setStroke(0, 0, 0, 0);

        GradientDrawable pressed = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {
                        ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                                R.color.ml_orange8, null),
                        ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                                R.color.ml_orange9, null)
                });
        // Whichever gravity branch runs below replaces this all-round setting, so the pressed
        // corners end up matching the other two states.
        pressed.setCornerRadii(new float[] { borderRadius, borderRadius,
                borderRadius, borderRadius, borderRadius, borderRadius,
                borderRadius, borderRadius });
        if (gravity == Gravity.START) {
            pressed.setCornerRadii(new float[] {
                    borderRadius, borderRadius, 0, 0, 0, 0, borderRadius, borderRadius
            });
        } else if (gravity == Gravity.END) {
            pressed.setCornerRadii(new float[] {
                    0, 0, borderRadius, borderRadius, borderRadius, borderRadius, 0, 0
            });
        } else {
            pressed.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 });
        }
        pressed.setStroke(0, 0, 0, 0);

        ViewCompat.setBackground(v, createStateDrawable(unselected, selected, pressed));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is inflated with attachToRoot false because the fragment manager adds the
        // returned view to the container itself.
        View root = inflater.inflate(R.layout.fragment_deal_report_summary,
                container, false);

        // The back image hands off to the current activity's back handling instead of removing
        // this fragment directly.
        root.findViewById(R.id.deal_report_summary_back_mlimg).setOnClickListener(v -> {
            BaseApplication.getInstance().getCurrentActivity().onBackPressed();
        });

        m_RecyclerView = root.findViewById(R.id.deal_report_summary_recyclerview);
        m_TvAllTab = root.findViewById(R.id.deal_report_summary_all_tab_tv);
        // Type 1 is uniform auto-size. The next call limits it to between 10 and 16 dp with a step
        // of 1. Its last argument, 0, is the pixel unit, which is why the dp values go through
        // dpToPx first.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvAllTab, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvAllTab,
                (int) CommonUtils.dpToPx(10f),
                (int) CommonUtils.dpToPx(16f), 1, 0);
        setTabButtonTextColor(m_TvAllTab);
        // START rounds this first tab's left corners.
        setTabButtonBackground(m_TvAllTab, Gravity.START);
        m_TvFuturesTab = root.findViewById(R.id.deal_report_summary_futures_tab_tv);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvFuturesTab, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvFuturesTab,
                (int) CommonUtils.dpToPx(10f),
                (int) CommonUtils.dpToPx(16f), 1, 0);
        setTabButtonTextColor(m_TvFuturesTab);
        // CENTER gives the middle tab square corners on all sides.
        setTabButtonBackground(m_TvFuturesTab, Gravity.CENTER);
        m_TvOutBoardFuturesTab = root.findViewById(R.id.deal_report_summary_out_board_tab_tv);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvOutBoardFuturesTab, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvOutBoardFuturesTab,
                (int) CommonUtils.dpToPx(10f),
                (int) CommonUtils.dpToPx(16f), 1, 0);
        setTabButtonTextColor(m_TvOutBoardFuturesTab);
        // END rounds this last tab's right corners.
        setTabButtonBackground(m_TvOutBoardFuturesTab, Gravity.END);
        // The All tab starts selected, matching the four-market list built at the end of this
        // method. As a result, refresh() takes its else branch until another tab is clicked.
        m_TvAllTab.setSelected(true);

        // Each tab click selects exactly one tab, rereads the merged deals and replaces the
        // adapter. The market list in each handler must stay equal to the matching branch in
        // refresh(); otherwise an event-driven refresh would show a different set of deals than
        // the click did.
        m_TvAllTab.setOnClickListener(v -> {
            m_TvAllTab.setSelected(true);
            m_TvFuturesTab.setSelected(false);
            m_TvOutBoardFuturesTab.setSelected(false);

            Collection<Deal> originDeals = BaseApplication.getInstance().getModule(TradingReportManager.class)
                    .getMergedDeals();

            ArrayList markets = new ArrayList();
            markets.add(SymbolCache.MarketType.Futures);
            markets.add(SymbolCache.MarketType.Option);
            markets.add(SymbolCache.MarketType.OutBoardFutures);
            markets.add(SymbolCache.MarketType.OutBoardOption);
            // The three-argument collect always yields an ArrayList, which is why the cast holds.
            // A deal whose market type is not among the four added above is dropped.
            ArrayList<Deal> filteredDeals = (ArrayList<Deal>) originDeals
                    .stream()
                    .filter(t -> markets.contains(t.getMarketType()))
                    .collect(ArrayList<Deal>::new, ArrayList::add, ArrayList::addAll);

            // The list is copied once more so that the adapter holds its own list, separate from
            // the filtered one.
            m_RecyclerView.setAdapter(new DealReportAdapter(new ArrayList<>(filteredDeals)));
        });

        // The futures tab keeps only domestic Futures and Option deals.
        m_TvFuturesTab.setOnClickListener(v -> {
            m_TvAllTab.setSelected(false);
            m_TvFuturesTab.setSelected(true);
            m_TvOutBoardFuturesTab.setSelected(false);

            Collection<Deal> originDeals = BaseApplication.getInstance().getModule(TradingReportManager.class)
                    .getMergedDeals();

            ArrayList markets = new ArrayList();
            markets.add(SymbolCache.MarketType.Futures);
            markets.add(SymbolCache.MarketType.Option);
            ArrayList<Deal> filteredDeals = (ArrayList<Deal>) originDeals
                    .stream()
                    .filter(t -> markets.contains(t.getMarketType()))
                    .collect(ArrayList<Deal>::new, ArrayList::add, ArrayList::addAll);

            m_RecyclerView.setAdapter(new DealReportAdapter(new ArrayList<>(filteredDeals)));
        });

        // The out-board tab keeps only OutBoardFutures and OutBoardOption deals.
        m_TvOutBoardFuturesTab.setOnClickListener(v -> {
            m_TvAllTab.setSelected(false);
            m_TvFuturesTab.setSelected(false);
            m_TvOutBoardFuturesTab.setSelected(true);

            Collection<Deal> originDeals = BaseApplication.getInstance().getModule(TradingReportManager.class)
                    .getMergedDeals();

            ArrayList markets = new ArrayList();
            markets.add(SymbolCache.MarketType.OutBoardFutures);
            markets.add(SymbolCache.MarketType.OutBoardOption);
            ArrayList<Deal> filteredDeals = (ArrayList<Deal>) originDeals
                    .stream()
                    .filter(t -> markets.contains(t.getMarketType()))
                    .collect(ArrayList<Deal>::new, ArrayList::add, ArrayList::addAll);

            m_RecyclerView.setAdapter(new DealReportAdapter(new ArrayList<>(filteredDeals)));
        });

        // The first content mirrors the All tab, so the first screen matches the tab selected
        // above.
        Collection<Deal> originDeals = BaseApplication.getInstance().getModule(TradingReportManager.class)
                .getMergedDeals();

        ArrayList markets = new ArrayList();
        markets.add(SymbolCache.MarketType.Futures);
        markets.add(SymbolCache.MarketType.Option);
        markets.add(SymbolCache.MarketType.OutBoardFutures);
        markets.add(SymbolCache.MarketType.OutBoardOption);
        ArrayList<Deal> filteredDeals = (ArrayList<Deal>) originDeals
                .stream()
                .filter(t -> markets.contains(t.getMarketType()))
                .collect(ArrayList<Deal>::new, ArrayList::add, ArrayList::addAll);

        m_RecyclerView.setAdapter(new DealReportAdapter(new ArrayList<>(filteredDeals)));
        // A RecyclerView lays out no rows until it has a layout manager, so this line is needed
        // even though the adapter is already set.
        m_RecyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));

        return root;
    }

    /**
     * Rebuilds the list for the currently selected tab, testing the tabs' selected flags in the
     * order futures, then out-board, then all. The event handlers call this on a background
     * thread, so the filtering runs off the main thread and only the adapter swap is posted to the
     * view's thread.
     */
    private void refresh() {
        Collection<Deal> originDeals = BaseApplication.getInstance().getModule(TradingReportManager.class)
                .getMergedDeals();

        ArrayList markets = new ArrayList();
        if (m_TvFuturesTab.isSelected()) { // 期貨
            markets.add(SymbolCache.MarketType.Futures);
            markets.add(SymbolCache.MarketType.Option);
        } else if (m_TvOutBoardFuturesTab.isSelected()) { // 國外期
            markets.add(SymbolCache.MarketType.OutBoardFutures);
            markets.add(SymbolCache.MarketType.OutBoardOption);
        } else { // 全部
            markets.add(SymbolCache.MarketType.Futures);
            markets.add(SymbolCache.MarketType.Option);
            markets.add(SymbolCache.MarketType.OutBoardFutures);
            markets.add(SymbolCache.MarketType.OutBoardOption);
        }
        // The posted lambda below captures deals, so it is assigned once here. The copy made
        // inside the lambda gives the adapter its own list.
        ArrayList<Deal> deals = (ArrayList<Deal>) originDeals
                .stream()
                .filter(t -> markets.contains(t.getMarketType()))
                .collect(ArrayList<Deal>::new, ArrayList::add, ArrayList::addAll);

        // RecyclerView.post queues the adapter swap on the main thread, where view changes have to
        // happen.
        m_RecyclerView.post(() ->
                m_RecyclerView.setAdapter(new DealReportAdapter(new ArrayList<>(deals))));
    }

    /**
     * Deal/order and account-report events are delivered on a background thread through
     * ThreadMode.BACKGROUND, which is why refresh() posts its view change.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDealOrderUpdate(Event_DealOrderUpdate evt) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onAccountReportUpdate(Event_AccountReportUpdate evt) {
        refresh();
    }

    /**
     * Only re-binds the current rows; the deal list is not reread. Names, codes and suffixes are
     * read from the quotes again at bind time, so updated symbol info shows up in the rows already
     * listed.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate evt) {
        m_RecyclerView.post(() -> {
            RecyclerView.Adapter adapter = m_RecyclerView.getAdapter();
            // The check skips notifying when the RecyclerView has no adapter.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Handles back navigation from this fragment. If the topmost back-stack entry's name contains
     * "Cordova", a JsAction.onBackPressed message goes to the app's event handler first. In every
     * case the activity manager then goes back, and returning true reports the press as handled.
     */
    @Override
    public boolean onBackPress() {
        MasterApplication mainApp = (MasterApplication) BaseApplication.getInstance();
        FragmentActivity activity = getActivity();
        int currentBackStackEntryCount = activity.getSupportFragmentManager().getBackStackEntryCount();
        // Index count - 1 is the most recently added entry. With an empty back stack the JS
        // message is skipped.
        if (currentBackStackEntryCount > 0) {
            FragmentManager.BackStackEntry previousEntry =
                    activity.getSupportFragmentManager().getBackStackEntryAt(currentBackStackEntryCount - 1);
            if (previousEntry != null &&
                    previousEntry.getName().contains("Cordova")) {
                mainApp.getEventHandler().send(JsMessageHandler.JsAction.onBackPressed);
            }
        }

        mainApp.getActivityManager().goBack();

        return true;
    }

    @Override
    public void connectionStatusChange(boolean isConnected) {

    }

    /**
     * Binds a fixed list of deals into rows. Each adapter instance has its own four
     * SimpleDateFormat fields, which turn the compact raw date and time strings into display form
     * during binding.
     */
    static class DealReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        ArrayList<Deal> items;
        private SimpleDateFormat rawDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        private SimpleDateFormat displayDateFormat = new SimpleDateFormat("MM/dd", Locale.ENGLISH);
        /**
         * In SimpleDateFormat, S is milliseconds. A raw time such as 13052710 therefore parses as
         * 13:05:27 plus 10 ms and is displayed as 13:05:27.
         */
        private SimpleDateFormat rawTimeFormat = new SimpleDateFormat("HHmmssSS", Locale.ENGLISH);
        private SimpleDateFormat displayTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

        DealReportAdapter(ArrayList<Deal> items) {
            this.items = items;
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View itemView;
            RowViewHolder holder;
            // getItemViewType returns 4 for deals whose order has both legs. Every other type,
            // including 2, gets the single-leg layout. ComplexRowViewHolder extends RowViewHolder,
            // so binding treats both alike.
            if (viewType == 4) { // complex row
                itemView = LayoutInflater.from(context)
                        .inflate(R.layout.fragment_deal_report_summary_complex_row, parent, false);
                holder = new ComplexRowViewHolder(itemView);
            } else {
                itemView = LayoutInflater.from(context)
                        .inflate(R.layout.fragment_deal_report_summary_row, parent, false);
                holder = new RowViewHolder(itemView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // This test covers both holder kinds, because ComplexRowViewHolder is a subclass of
            // RowViewHolder.
            if (holder instanceof RowViewHolder) {
                RowViewHolder row = (RowViewHolder) holder;
                Deal deal = items.get(position);
                OrderRecord order = deal.getOrder();

                String rawDate = deal.getDate();
                String rawTime = deal.getTime();
                // The raw strings are shown first. If either conversion below fails, the exception
                // is logged and any field not yet converted keeps its raw text.
                row.dateView.setText(rawDate);
                row.timeView.setText(rawTime);
                try {
                    // The date is parsed as yyyyMMdd and shown as MM/dd, so the year is dropped.
                    // The time parse takes a ParsePosition, so it does not throw for bad time text
                    // itself.
                    row.dateView.setText(displayDateFormat.format(rawDateFormat.parse(rawDate)));
                    row.timeView.setText(displayTimeFormat.format(rawTimeFormat.parse(rawTime, new ParsePosition(0))));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                OrderForm.OrderStrategy strategy = order.getOrderStrategy();
                // The id line joins a localized label, the order id and the strategy's display
                // name with single spaces.
                row.orderIdView.setText(String.format("%s %s %s",
                        BaseApplication.getInstance().getString(R.string.deal_report_summary_order_id),
                        order.getOrderId(),
                        strategy.getDisplayName()));

                String quantity = deal.getDealQty();
                SymbolQuote quote = order.getContract1();
                SymbolCache.MarketType market = quote.getMarket();
                String price = deal.getDealPrice();

                String molecule = deal.getDealNumerator();
                String denominator = deal.getDealDenominator();
                // Out-board deals can carry a fractional price part. It is appended only when the
                // numerator or denominator is non-empty and the denominator parses to a number
                // above zero. For example, price 1250 with numerator 3 and denominator 8 becomes
                // "1250 3/8".
                if ((market == SymbolCache.MarketType.OutBoardFutures || market == SymbolCache.MarketType.OutBoardOption) &&
                        (!TextUtils.isEmpty(molecule) || !TextUtils.isEmpty(denominator))) {
                    try {
                        // parseDouble throws for a null or non-numeric denominator; the catch logs
                        // it and leaves the price unchanged. A denominator of zero or below
                        // appends nothing.
                        Double.parseDouble(denominator);
                        BigDecimal denom = new BigDecimal(denominator);
                        if (denom.compareTo(BigDecimal.ZERO) > 0) {
                            price += " " + molecule + "/" + denominator;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // -1 is opaque white as an ARGB int. For a side other than BUY or SELL, the color
                // stays at that value and the side bar drawable stays null, which clears the bar's
                // background.
                int color = -1;
                OrderForm.OrderSide side = order.getBsSide();
                GradientDrawable sideBarDrawable = null;
                switch (side) {
                    case BUY: {
                        color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                                R.color.sys_buy, null);
                        sideBarDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                new int[] {
                                        ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                                                R.color.ml_red8, null),
                                        ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                                                R.color.ml_red9, null)
                                });
                        break;
                    }
                    case SELL: {
                        color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                                R.color.sys_sell, null);
                        sideBarDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                new int[] {
                                        ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                                                R.color.ml_green7, null),
                                        ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                                                R.color.ml_green8, null)
                                });
                        break;
                    }
                }
                ViewCompat.setBackground(row.buySellBar, sideBarDrawable);

                String symbolName = quote.getName();
                // The subtitle is the code in parentheses plus extras chosen by market. Futures
                // markets add the suffix; option markets add the suffix, subcode1 and the option
                // type's label. Domestic and out-board markets get the same extras here.
                String subDesc = "(" + quote.getCode() + ")";
                if (market == SymbolCache.MarketType.Futures ||
                        market == SymbolCache.MarketType.OutBoardFutures) {
                    subDesc += " " + quote.getSuffix();
                }
                if (market == SymbolCache.MarketType.Option ||
                        market == SymbolCache.MarketType.OutBoardOption) {
                    SymbolQuote.OptionType optionType = SymbolQuote.OptionType.fromCode(
                            quote.getSubcode2());
                    subDesc += " " + quote.getSuffix() + " " + quote.getSubcode1() + " " + optionType.getLabel();
                }

                // Only the first character, the start of the side's display name, gets the side
                // color; the rest of the text keeps the view's own color.
                SpannableString orderInfoString = new SpannableString(
                        side.getDisplayName() + " " + symbolName + subDesc);
                orderInfoString.setSpan(new ForegroundColorSpan(color),
                        0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                row.orderInfoView.setText(orderInfoString);

                // The unit stays empty for any market other than the four checked below.
                String unit = "";
                if (market == SymbolCache.MarketType.Futures) {
                    unit = BaseApplication.getInstance().getString(R.string.quote_futures_order_unit);
                } else if (market == SymbolCache.MarketType.OutBoardFutures) {
                    unit = BaseApplication.getInstance().getString(R.string.out_board_futures_order_unit);
                } else if (market == SymbolCache.MarketType.Option) {
                    unit = BaseApplication.getInstance().getString(R.string.quote_option_order_unit);
                } else if (market == SymbolCache.MarketType.OutBoardOption) {
                    unit = BaseApplication.getInstance().getString(R.string.out_board_option_order_unit);
                }
                // The quantity label, the quantity and the unit are joined with no separator, and
                // a single space follows before the price label and again before the price. For
                // example, quantity 2 and price 1250 give label2unit priceLabel 1250, so any
                // spacing inside the first group has to come from the string resources.
                String dealInfoString = String.format("%s%s%s %s %s",
                        BaseApplication.getInstance().getString(R.string.deal_report_summary_deal_quantity),
                        quantity,
                        unit,
                        BaseApplication.getInstance().getString(R.string.deal_report_summary_deal_price),
                        price);
                row.dealInfoView.setText(dealInfoString);

                // The second-leg block needs both a two-leg order and a complex holder.
                // getItemViewType picks the layout with the same hasBothLegs test, so the two
                // agree for the same deal.
                if (order.hasBothLegs() && (row instanceof ComplexRowViewHolder)) {
                    // 複合單
                    ComplexRowViewHolder complexRow = (ComplexRowViewHolder) row;

                    SymbolQuote targetQuote = order.getContract2();
                    int targetColor = -1;
                    OrderForm.OrderSide targetSide = order.getBsSide2();
                    switch (targetSide) {
                        case BUY: {
                            targetColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                                    R.color.sys_buy, null);
                            break;
                        }
                        case SELL: {
                            targetColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                                    R.color.sys_sell, null);
                            break;
                        }
                    }
                    String targetSymbolName = targetQuote.getName();
                    String targetSubDesc = String.format("(%s)", targetQuote.getCode());
                    // The second leg's extras follow the first leg's market and apply only to
                    // domestic Futures and Option. An out-board second leg therefore shows just
                    // its name and code.
                    if (market == SymbolCache.MarketType.Futures) {
                        targetSubDesc += " " + targetQuote.getSuffix();
                    }
                    if (market == SymbolCache.MarketType.Option) {
                        SymbolQuote.OptionType optionType = SymbolQuote.OptionType.fromCode(
                                targetQuote.getSubcode2());
                        targetSubDesc += " " + targetQuote.getSuffix() + " " + targetQuote.getSubcode1() + " " +
                                optionType.getLabel();
                    }
                    SpannableString targetOrderInfoString = new SpannableString(
                            targetSide.getDisplayName() + " " + targetSymbolName + targetSubDesc);
                    // The second leg uses the same first-character coloring. targetColor stays at
                    // -1 for a side other than BUY or SELL.
                    targetOrderInfoString.setSpan(new ForegroundColorSpan(targetColor),
                            0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    complexRow.orderInfo2View.setText(targetOrderInfoString);

                    // The second leg shows the deal's own quantity and reuses the first leg's
                    // unit. Only its price comes from getDealPrice2().
                    String targetQuantity = deal.getDealQty();
                    String targetPrice = deal.getDealPrice2();
                    String targetDealInfoString = String.format("%s%s%s %s %s",
                            BaseApplication.getInstance().getString(R.string.deal_report_summary_deal_quantity),
                            targetQuantity,
                            unit,
                            BaseApplication.getInstance().getString(R.string.deal_report_summary_deal_price),
                            targetPrice);
                    complexRow.dealInfo2View.setText(targetDealInfoString);
                }
            }
        }

        /**
         * Returns 4 for two-leg orders and 2 otherwise. onCreateViewHolder tests only for 4, so
         * these numbers must change together.
         */
        @Override
        public int getItemViewType(int position) {
            int type;
            Deal item = items.get(position);
            if (item.getOrder().hasBothLegs()) {
                type = 4;
            } else {
                type = 2;
            }
            return type;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds one row's views, looked up once per inflated view. The complex holder runs this
         * constructor too, so both row layouts must contain all of these ids.
         */
        static class RowViewHolder extends RecyclerView.ViewHolder {

            TextView dateView;
            TextView timeView;
            TextView orderIdView;
            TextView orderInfoView;
            TextView dealInfoView;
            View buySellBar;

            public RowViewHolder(View itemView) {
                super(itemView);
                dateView = itemView.findViewById(R.id.deal_report_summary_order_date_tv);
                timeView = itemView.findViewById(R.id.deal_report_summary_order_time_tv);
                orderIdView = itemView.findViewById(R.id.deal_report_summary_order_id_tv);
                orderInfoView = itemView.findViewById(R.id.deal_report_summary_order_info_tv);
                dealInfoView = itemView.findViewById(R.id.deal_report_summary_deal_info_tv);
                buySellBar = itemView.findViewById(R.id.deal_report_summary_buy_sell_bar);

                // The row background gradient is also created in resize so that it spans the row's
                // measured height, with stops at 0, 0.6 and 1.
                ShapeDrawable.ShaderFactory bgShaderFactory = new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        return new LinearGradient(0, 0, 0, height,
                            new int[]{
                                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                                            R.color.ml_black6, null),
                                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                                            R.color.ml_gray25, null),
                                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(),
                                            R.color.ml_gray26, null)
                            },
                            new float[] { 0, 0.6f, 1 }, Shader.TileMode.CLAMP);
                    }
                };
                PaintDrawable bgDrawable = new PaintDrawable();
                bgDrawable.setShape(new RectShape());
                bgDrawable.setShaderFactory(bgShaderFactory);
                // The gradient is set on a dedicated row_bg child inside the row, not on the item
                // view itself.
                ViewCompat.setBackground(itemView.findViewById(R.id.deal_report_summary_row_bg), bgDrawable);
            }
        }

        /**
         * Adds the second leg's order-info and deal-info views, which are looked up from the
         * complex row layout.
         */
        static class ComplexRowViewHolder extends RowViewHolder {

            TextView orderInfo2View;
            TextView dealInfo2View;

            public ComplexRowViewHolder(View itemView) {
                super(itemView);
                orderInfo2View = itemView.findViewById(R.id.deal_report_summary_order_info2_tv);
                dealInfo2View = itemView.findViewById(R.id.deal_report_summary_deal_info2_tv);
            }
        }
    }
}
