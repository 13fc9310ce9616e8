/*
 * Shows a live futures quote screen and turns taps on it into pre-filled futures orders. The
 * screen has an index summary, the chosen contract's prices and a five-level order book with
 * volume bars. Resume registers the fragment on the quote manager's event bus and asks for symbol
 * info for m_ProdId. The symbol-info event then picks a contract month, subscribes to that
 * contract and pushes a full refresh, after which quote events update the views field by field.
 * Events arrive on a background thread, so every view write is posted to the UI thread, and pause
 * and resume are gated by the visibility flag that setUserVisibleHint maintains.
 */
package com.lorvino.fragments;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import app.core.MasterApplication;

import com.lorvino.common.CommonUtils;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.OrderForm.DayTradingFlag;
import com.lorvino.core.order.OrderForm.OrderSide;
import com.lorvino.core.order.OrderForm.OrderStrategy;
import com.lorvino.core.order.OrderForm.TimeInForce;
import com.lorvino.event.mqtt.Event_QuoteUpdate;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.popup.FuturesOrderDialog;
import com.lorvino.popup.TextBinder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A {@link Fragment} subclass.
 */

public class QuoteDetailFuturesFragment extends BaseFragment {
    ////////////////////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = "QuoteDetailStockFragmen";

    // Models
    private TextBinder.Binding<String> m_AccountSpinner;
    /**
     * Order-form option bindings: each is attached to a row in onCreateView, hides that row in
     * apply, and is read by newOrder through getValue. The values set in onCreate (AUTOMATIC
     * strategy, NOT_DAY_TRADING, ROD) are therefore what orders carry unless a binding's value is
     * changed elsewhere.
     */
    private TextBinder.Binding<OrderForm.OrderStrategy> m_OrderStrategySpinner;
    private TextBinder.Binding<OrderForm.DayTradingFlag> m_OrderDayTradingSpinner;
    /**
     * Holds the order's time-in-force; its items are TimeInForce values shown by their constant
     * names.
     */
    private TextBinder.Binding<OrderForm.TimeInForce> m_OrderRoleSpinner;
    /**
     * Month binding; its items come from m_MonthList, its value is m_Month, and picking a value
     * routes through changeSymbol rather than being stored here.
     */
    private TextBinder.Binding<String> m_MonthSpinner;
    /**
     * Contract months from the latest matching symbol-info event; null until one arrives, and
     * replaced only by a non-empty list.
     */
    private ArrayList<String> m_MonthList;
    /**
     * Selected contract month; may start null from the arguments and is resolved in
     * onSymbolInfoUpdate, where an empty value means no contract gets subscribed.
     */
    private String m_Month;
    /**
     * Product id such as FITX; keys the symbol-info request, the filter in onSymbolInfoUpdate and
     * which product button starts selected.
     */
    private String m_ProdId;
    /**
     * Quote of the subscribed contract, set once a month is known; onQuoteUpdate compares events
     * against it by reference, so until it is set contract events are ignored.
     */
    private SymbolQuote m_Symbol;
    /**
     * Index quote fetched once in onCreate and matched by reference against incoming events,
     * before the contract is checked.
     */
    private SymbolQuote m_IndexSymbol;
    /**
     * Keyboard visibility as last reported by the listener set in onViewCreated; the touch catcher
     * in onCreateView reads it to decide whether a press only dismisses the keyboard.
     */
    private boolean m_KeyboardUp= false;
    // Views
    private TextView m_TvIndexPrice;
    private TextView m_TvIndexUpDown;
    private TextView m_TvIndexUpDownMargin;
    private TextView m_TvIndexAmount;
    private TextView m_TvHighLimit;
    private TextView m_TvLowLimit;
    private TextView m_TvDealCount;
    private TextView m_TvDealPrice;
    private TextView m_TvUpDown;
    private TextView m_TvUpDownMargin;
    private TextView m_TvSymbolName;
    private TextView m_TvSysTime;
    private TextView m_TvSellPrice;
    private TextView m_TvBuyPrice;
    /**
     * Quantity shown to the user and read by newOrder; in this class only setQuantity writes its
     * text, and only values from 1 up to the futures limit.
     */
    private TextView m_TvOrderQuantity;
    /**
     * Edit box paired with m_TvOrderQuantity: while it has focus the text view is hidden, and when
     * focus leaves, its text is committed through setQuantity and then cleared.
     */
    private EditText m_EdOrderQuantity;
    private TextView m_TvMonth;
    private View m_RlMonth;
    /**
     * Most recent order dialog, kept so a new tap can dismiss one that is still showing before
     * opening another.
     */
    private FuturesOrderDialog m_PopupFuturesOrder;
    private View m_Buy;
    private View m_Sell;

    /**
     * Which panel button is highlighted; in this class only the selection state of the three
     * buttons follows it.
     */
    enum SubModule {
        ORDER_BOOK,
        TREND_CHART,
        TECHNICAL_CHART,
    }

    /**
     * Lives on the fragment rather than the view, so it survives view recreation and onCreateView
     * reapplies it through selectSubModule.
     */
    private SubModule m_SubModule = SubModule.ORDER_BOOK;
    /**
     * Volume bars for the five buy levels; updateSymbolVolBar drives their width percent inside a
     * PercentRelativeLayout, and tapping one opens a buy order at that level.
     */
    private View m_BuyVolBar1;
    private View m_BuyVolBar2;
    private View m_BuyVolBar3;
    private View m_BuyVolBar4;
    private View m_BuyVolBar5;
    /**
     * Volume bars for the five sell levels, sized and wired the same way as the buy bars but
     * opening sell orders.
     */
    private View m_SellVolBar1;
    private View m_SellVolBar2;
    private View m_SellVolBar3;
    private View m_SellVolBar4;
    private View m_SellVolBar5;
    /**
     * Volume and price cells of the order book; all of them forward taps to the shared order-book
     * listener, which maps the view id to a side and price level.
     */
    private TextView m_TvBuyVol1;
    private TextView m_TvBuyVol2;
    private TextView m_TvBuyVol3;
    private TextView m_TvBuyVol4;
    private TextView m_TvBuyVol5;
    private TextView m_TvSellVol1;
    private TextView m_TvSellVol2;
    private TextView m_TvSellVol3;
    private TextView m_TvSellVol4;
    private TextView m_TvSellVol5;
    private TextView m_TvSellPrice5;
    private TextView m_TvBuyPrice4;
    private TextView m_TvSellPrice4;
    private TextView m_TvBuyPrice3;
    private TextView m_TvSellPrice3;
    private TextView m_TvBuyPrice2;
    private TextView m_TvSellPrice2;
    private TextView m_TvBuyPrice1;
    private TextView m_TvSellPrice1;
    private TextView m_TvBuyPrice5;
    /**
     * Whether pause and resume follow the fragment lifecycle. It starts true so a fragment that
     * never gets a visibility hint still streams quotes, and setUserVisibleHint overwrites it on
     * each change.
     */
    private boolean m_bInViewPager = true;
    /**
     * Panel buttons; their selected state drives both the state-list background and the text
     * color.
     */
    private TextView m_TvOrderBookButton;
    private TextView m_TvTrendChartButton;
    private TextView m_TvTechnicalChartButton;

    /**
     * Futures products offered as quick-switch buttons, each with a display label; NON is the
     * fallback for unknown ids and has no button.
     */
    enum FuturesProduct {
        NON("NON"),
        FITX("台指"),
        FITE("電子"),
        FITF("金融"),
        FIMTX("小台");

        /**
         * Display text placed on the matching button by initDefFuturesButton.
         */
        private String label;

        FuturesProduct(String label) {
            this.label = label;
        }

        /**
         * Linear, case-sensitive match on the constant name; a null or unknown name such as "ABC"
         * falls through to NON.
         */
        public static FuturesProduct fromName(String name) {
            FuturesProduct product = NON;

            for (FuturesProduct candidate : FuturesProduct.values()) {
                if (candidate.name().equals(name)) {
                    product = candidate;
                    break;
                }
            }

            return product;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Builds a text color list in which selected or pressed uses the selected color and anything
     * else uses normal. State sets are matched top to bottom, so the empty set must stay last,
     * because as the first entry it would match every state.
     */
    private ColorStateList createColorStateList(int normal, int selected) {

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected}, // selected
                new int[]{android.R.attr.state_pressed},  // pressed
                new int[]{} // default
        };
        // Colors line up with the state rows by index, so both arrays must keep the same order and
        // length.
        int[] colors = new int[]{
                selected,
                selected,
                normal
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        return colorStateList;
    }

    /**
     * Follows the same first-match rule as createColorStateList: selected wins over pressed, and
     * the empty catch-all state is added last so normal shows only when neither applies.
     */
    public static StateListDrawable createStateDrawable(Drawable normal, Drawable selected, Drawable pressed) {

        StateListDrawable selectedDrawable = new StateListDrawable();
        selectedDrawable.addState(new int[]{android.R.attr.state_selected}, selected);
        selectedDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        selectedDrawable.addState(new int[]{}, normal);

        return selectedDrawable;
    }

    /**
     * Labels the four product buttons, gives them the shared pill style and text colors, wires
     * each to changeSymbol with its product name and a null month, and marks the button matching
     * m_ProdId as selected. m_ProdId must already be set, which onCreate does before the view is
     * built.
     */
    private void initDefFuturesButton( TextView tvFitx, TextView tvFite, TextView tvFitf, TextView tvFimtx) {
        tvFitx.setText(FuturesProduct.FITX.getLabel());
        setDefFuturesButtonBackground(tvFitx);
        setDefFuturesButtonTextColor(tvFitx);
        tvFitx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSymbol(FuturesProduct.FITX.name(), null);
            }
        });

        tvFite.setText(FuturesProduct.FITE.getLabel());
        setDefFuturesButtonBackground(tvFite);
        setDefFuturesButtonTextColor(tvFite);
        tvFite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSymbol(FuturesProduct.FITE.name(), null);
            }
        });

        tvFitf.setText(FuturesProduct.FITF.getLabel());
        setDefFuturesButtonBackground(tvFitf);
        setDefFuturesButtonTextColor(tvFitf);
        tvFitf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSymbol(FuturesProduct.FITF.name(), null);
            }
        });

        tvFimtx.setText(FuturesProduct.FIMTX.getLabel());
        setDefFuturesButtonBackground(tvFimtx);
        setDefFuturesButtonTextColor(tvFimtx);
        tvFimtx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSymbol(FuturesProduct.FIMTX.name(), null);
            }
        });

        // NON has no case, so an unrecognized product id leaves every button unselected.
        final FuturesProduct product = FuturesProduct.fromName(m_ProdId);

        switch (product) {
            case FITX:
                tvFitx.setSelected(true);
                break;
            case FITE:
                tvFite.setSelected(true);
                break;
            case FITF:
                tvFitf.setSelected(true);
                break;
            case FIMTX:
                tvFimtx.setSelected(true);
                break;
        }
    }

    /**
     * Builds an order for the current contract and opens the order dialog. Nothing happens until
     * m_Symbol exists, that is, until symbol info has picked a month. Side comes from the caller
     * and price from the given quote field, so tapping buy level 3 passes BUY and BUY_PRICE3,
     * while the other options come from the bindings.
     */
    private void newOrder(OrderForm.OrderSide side, SymbolQuote.QuoteField field) {
        if (m_Symbol != null) {
            OrderForm order = new OrderForm();
            order.setDayTrading(m_OrderDayTradingSpinner.getValue());
            order.setTimeInForce(m_OrderRoleSpinner.getValue());
            order.setSide(side);
            order.setStrategy(m_OrderStrategySpinner.getValue());
            order.setSymbol(m_Symbol);
            // Falls back to one contract when the shown quantity text does not parse as a whole
            // number.
            long quantity = 1;
            try {
                quantity = Long.parseLong(m_TvOrderQuantity.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            order.setOrderQuantity(quantity);
            // Price is the quote's current value for the chosen field, read at tap time rather
            // than when the view was last drawn.
            order.setPrice(m_Symbol.getValue(field));
            // Account comes from the data store's first futures account, which is the same source
            // m_AccountSpinner.getValue reads.
            order.setAccount(((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstFuturesAccount());
            // Dismissing the open dialog first means a second tap replaces the dialog instead of
            // stacking a new one on top.
            if ((m_PopupFuturesOrder != null) && m_PopupFuturesOrder.isShowing())
                m_PopupFuturesOrder.dismissIfShowing();
            m_PopupFuturesOrder = new FuturesOrderDialog(BaseApplication.getInstance().getCurrentActivity(), order);
            // A dialog is created and stored even when the price value is not positive, but it is
            // only shown for a positive price, so a level with no price opens nothing.
            if (order.getPriceValue() > 0) {
                m_PopupFuturesOrder.show();
            }
        }
    }

    /**
     * Stops quote traffic by unsubscribing quotes at the manager and unregistering from its event
     * bus, after which onQuoteUpdate and onSymbolInfoUpdate no longer fire.
     */
    private void pause() {
        MasterApplication application = (MasterApplication) BaseApplication.getInstance();
        application.getEventTracker().getQuoteManager().unsubscribeQuotes();
        application.getEventTracker().getQuoteManager().getEventBus().unregister(this);
    }

    /**
     * Registers for events before asking for symbol info so the reply reaches onSymbolInfoUpdate,
     * which then picks the month and subscribes to quotes.
     */
    private void resume() {
        MasterApplication application = (MasterApplication) BaseApplication.getInstance();

        application.getEventTracker().getQuoteManager().getEventBus().register(this);

        application.getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, m_ProdId);
    }

    /**
     * Marks exactly one of the three panel buttons as selected and remembers the choice, and the
     * buttons' state-list colors do the rest. It needs the button views, so it may only run after
     * onCreateView has found them.
     */
    private void selectSubModule(SubModule subModule) {
        switch (subModule) {
            case ORDER_BOOK:
                m_TvOrderBookButton.setSelected(true);
                m_TvTrendChartButton.setSelected(false);
                m_TvTechnicalChartButton.setSelected(false);
                break;
            case TREND_CHART:
                m_TvOrderBookButton.setSelected(false);
                m_TvTrendChartButton.setSelected(true);
                m_TvTechnicalChartButton.setSelected(false);
                break;
            case TECHNICAL_CHART:
                m_TvOrderBookButton.setSelected(false);
                m_TvTrendChartButton.setSelected(false);
                m_TvTechnicalChartButton.setSelected(true);
                break;
        }
        m_SubModule = subModule;
    }

    /**
     * Pill background for the buy or sell button: BUY gets one fixed color and any other side gets
     * another, plus a grey variant for the not-available state, all handed to
     * CommonUtils.buildStateDrawableWithDefault. Every state except not-available shares one color
     * here, so only that state changes the look.
     */
    private void setBuySellButtonBackground(OrderForm.OrderSide side, View v) {
        int body_pressed_color;
        int body_selected_color;
        int body_normal_color;
        int body_not_available_color;
        int stroke_pressed_color;
        int stroke_selected_color;
        int stroke_normal_color;
        int stroke_not_available_color;

        if (side == OrderForm.OrderSide.BUY) {
            body_pressed_color = Color.parseColor("#F0595A");
            body_selected_color = Color.parseColor("#F0595A");
            body_normal_color = Color.parseColor("#F0595A");
            body_not_available_color = Color.parseColor("#D1D1D1");

            stroke_pressed_color = Color.parseColor("#F0595A");
            stroke_selected_color = Color.parseColor("#F0595A");
            stroke_normal_color = Color.parseColor("#F0595A");
            stroke_not_available_color = Color.parseColor("#D1D1D1");
        } else {
            body_pressed_color = Color.parseColor("#00A249");
            body_selected_color = Color.parseColor("#00A249");
            body_normal_color = Color.parseColor("#00A249");
            body_not_available_color = Color.parseColor("#D1D1D1");

            stroke_pressed_color = Color.parseColor("#00A249");
            stroke_selected_color = Color.parseColor("#00A249");
            stroke_normal_color = Color.parseColor("#00A249");
            stroke_not_available_color = Color.parseColor("#D1D1D1");
        }

        // Corner radius is scaled from dp, while the stroke width of 1 is in raw pixels.
        int radius = (int) CommonUtils.dpToPx(15.f);
        int strokeWidth = 1;
        int gap = 0;

        // setCornerRadii takes an x and y radius for each of the four corners, hence eight equal
        // values; a dash width of 0 in setStroke draws a solid outline.
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        normal.setStroke(strokeWidth, stroke_normal_color, 0, gap);
        normal.setColor(body_normal_color);

        GradientDrawable selected = new GradientDrawable();
        selected.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        selected.setStroke(strokeWidth, stroke_selected_color, 0, gap);
        selected.setColor(body_selected_color);

        GradientDrawable pressed = new GradientDrawable();
        pressed.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        pressed.setStroke(strokeWidth, stroke_pressed_color, 0, gap);
        pressed.setColor(body_pressed_color);

        GradientDrawable notAvailable = new GradientDrawable();
        notAvailable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        notAvailable.setStroke(strokeWidth, stroke_not_available_color, 0, gap);
        notAvailable.setColor(body_not_available_color);

        Drawable background = CommonUtils.buildStateDrawableWithDefault(normal, selected, pressed, notAvailable);

        ViewCompat.setBackground(v, background);
    }

    /**
     * Pill style for the product buttons: white body with a grey outline normally, and one fixed
     * fill and outline when selected or pressed. It is paired with setDefFuturesButtonTextColor so
     * the label switches to white on the filled state.
     */
    private void setDefFuturesButtonBackground(View v) {
        int body_pressed_color = Color.parseColor("#67c2d5");
        int body_selected_color = Color.parseColor("#67c2d5");
        int body_normal_color = Color.parseColor("#FFFFFF");

        int stroke_pressed_color = Color.parseColor("#67c2d5");
        int stroke_selected_color = Color.parseColor("#67c2d5");
        int stroke_normal_color = Color.parseColor("#808080");

        int radius = (int) CommonUtils.dpToPx(15.f);
        int strokeWidth = (int) CommonUtils.dpToPx(1.f);
        int gap = 0;

        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        normal.setStroke(strokeWidth, stroke_normal_color, 0, gap);
        normal.setColor(body_normal_color);

        GradientDrawable selected = new GradientDrawable();
        selected.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        selected.setStroke(strokeWidth, stroke_selected_color, 0, gap);
        selected.setColor(body_selected_color);

        GradientDrawable pressed = new GradientDrawable();
        pressed.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        pressed.setStroke(strokeWidth, stroke_pressed_color, 0, gap);
        pressed.setColor(body_pressed_color);

        Drawable background = createStateDrawable(normal, selected, pressed);

        ViewCompat.setBackground(v, background);
    }

    /**
     * Grey text normally and platform white when selected or pressed, matching the filled
     * background from setDefFuturesButtonBackground.
     */
    private void setDefFuturesButtonTextColor(TextView tv) {
        int normal = Color.parseColor("#808080");
        int selected = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), android.R.color.white, null);
        ColorStateList colorStateList = createColorStateList(normal, selected);
        tv.setTextColor(colorStateList);
    }

    /**
     * Square, transparent box with a thin dp-scaled outline for the order-book price cells, so
     * neighbouring cells show grid lines without covering what lies behind them.
     */
    private void setOrderBookPriceStrokeBackground(View v) {
        int body_color = Color.TRANSPARENT;
        int stroke_color = Color.parseColor("#efefef");

        int radius = 0;
        int strokeWidth = (int) CommonUtils.dpToPx(1.f);
        int gap = 0;

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setStroke(strokeWidth, stroke_color, 0, gap);
        drawable.setColor(body_color);

        v.setBackground(drawable);
    }

    /**
     * Parses and applies a typed quantity. Values from 1 to the futures limit are shown as they
     * are, values above the limit show the limit and tell the user, and zero, negatives, blanks
     * and non-numbers leave the current value. With a limit of 100, for example, "250" shows 100
     * plus a message, while "0" or "abc" change nothing.
     */
    private void setQuantity(String strQuantity) {
        if (!TextUtils.isEmpty(strQuantity)) {
            try {
                long quantity = Long.parseLong(strQuantity);
                long maxQuantity = SymbolCache.MarketType.Futures.getLimit();
                if ((0 < quantity) && (quantity <= maxQuantity)) {
                    m_TvOrderQuantity.setText(String.valueOf(quantity));
                } else if (quantity > maxQuantity) {
                    m_TvOrderQuantity.setText(String.valueOf(maxQuantity));
                    // Needs a current activity to show the message; it is reached on the UI
                    // thread, from onCreateView or the quantity focus listener.
                    BaseApplication.getInstance().getCurrentActivity().showMessage("", BaseApplication.getInstance().getString(R.string.exceed_max_quantity));
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * Pill style for the panel buttons: the body is white in every state, and only the outline
     * switches from the medium grey resource to a different color resource when selected or
     * pressed.
     */
    private void setSubModuleButtonBackground(View v) {
        int body_pressed_color = Color.parseColor("#FFFFFF");
        int body_selected_color = Color.parseColor("#FFFFFF");
        int body_normal_color = Color.parseColor("#FFFFFF");

        int stroke_pressed_color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.masterlink_red, null);
        int stroke_selected_color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.masterlink_red, null);
        int stroke_normal_color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.medium_grey, null);

        int radius = (int) CommonUtils.dpToPx(17.f);
        int strokeWidth = (int) CommonUtils.dpToPx(1.f);
        int gap = 0;

        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        normal.setStroke(strokeWidth, stroke_normal_color, 0, gap);
        normal.setColor(body_normal_color);

        GradientDrawable selected = new GradientDrawable();
        selected.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        selected.setStroke(strokeWidth, stroke_selected_color, 0, gap);
        selected.setColor(body_selected_color);

        GradientDrawable pressed = new GradientDrawable();
        pressed.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        pressed.setStroke(strokeWidth, stroke_pressed_color, 0, gap);
        pressed.setColor(body_pressed_color);

        Drawable background = createStateDrawable(normal, selected, pressed);

        ViewCompat.setBackground(v, background);
    }

    /**
     * Text colors use the same two resources as the outline in setSubModuleButtonBackground, so a
     * selected button's label and border change together.
     */
    private void setSubModuleButtonTextColor(TextView tv) {
        int normal = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.medium_grey, null);
        int selected = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.masterlink_red, null);
        ColorStateList colorStateList = createColorStateList(normal, selected);
        tv.setTextColor(colorStateList);
    }

    /**
     * Fans a changed-field set out to the per-field index updater, which posts each change to the
     * UI thread.
     */
    private void updateIndexSymbolQuote(final HashSet<SymbolQuote.QuoteField> mUpdateFileds) {
        for (final SymbolQuote.QuoteField field : mUpdateFileds) {
            updateIndexSymbolQuote(field);
        }
    }

    /**
     * Fans a changed-field set out to the per-field contract updater, one posted runnable per
     * field.
     */
    private void updateSymbolQuote(final HashSet<SymbolQuote.QuoteField> mUpdateFileds) {
        for (final SymbolQuote.QuoteField field : mUpdateFileds) {
            updateSymbolQuote(field);
        }
    }

    /**
     * Resizes one order-book bar to the volume ratio of the given field. It runs on the UI thread
     * inside the runnable posted by updateSymbolQuote, and a ratio that fails to parse is drawn as
     * an empty bar. The view's layout params must be PercentRelativeLayout params for the cast to
     * hold.
     */
    private void updateSymbolVolBar(View v, SymbolQuote.QuoteField field) {
        float volumeRatio;
        try {
            volumeRatio = m_Symbol.getVolumeRatio(field);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            volumeRatio = 0;
        }

        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) v.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo percentInfo = params.getPercentLayoutInfo();

        // Small changes are ignored so the layout is not redone on every tick. With the bar at
        // 0.50, a ratio of 0.51 leaves it as it is, while 0.53 or 0.47 resizes it. The extremes 0
        // and 1 are always applied so empty and full bars are exact.
        float mStep = 0.02f;
        if ((volumeRatio == 0) || (volumeRatio == 1)) {
            percentInfo.widthPercent = volumeRatio;
            // A new widthPercent only takes effect after requestLayout.
            v.requestLayout();
        } else {
            if (volumeRatio > percentInfo.widthPercent + mStep) {
                percentInfo.widthPercent = volumeRatio;
                v.requestLayout();
            } else if (volumeRatio < percentInfo.widthPercent - mStep) {
                percentInfo.widthPercent = volumeRatio;
                v.requestLayout();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Overridden Methods
    ////////////////////////////////////////////////////////////////////////////////
    public void changeSymbol(String prodId, String month) {

    }

    /**
     * When the connection becomes visible again, symbol info is requested anew so
     * onSymbolInfoUpdate can resubscribe and refresh; nothing happens when it goes away.
     */
    @Override
    public void connectionStatusChange(boolean visible) {
        if (visible) {
            MasterApplication application = (MasterApplication) BaseApplication.getInstance();
            application.getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, m_ProdId);
        }
    }

    /**
     * Sets the base-class flag to false before delegating to the base onAttach.
     */
    @Override
    public void onAttach(Activity m_Activity) {
        m_IsMainFragment = false;
        super.onAttach(m_Activity);
    }

    @Override
    public boolean onBackPress() {
        return super.onBackPress();
    }

    /**
     * Reads the product id (default FITX) and an optional month from the arguments, which must be
     * present, then caches the index quote and builds the five bindings. Views do not exist yet,
     * so the bindings are attached in onCreateView, and the month binding only after symbol info
     * arrives.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_ProdId = getArguments().getString("QuoteDetailKeySymbolProdId", "FITX");
        m_Month = getArguments().getString("QuoteDetailKeySymbolMonth");
        MasterApplication application = (MasterApplication) BaseApplication.getInstance();
        // Index quote comes from the Index subscription under a fixed id; this class displays it
        // but never passes it to subscribeQuotes.
        m_IndexSymbol = application.getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Index).getSymbol("1000");
        // Account binding stores nothing itself: getValue and setValue go straight to the data
        // store, and apply hides the row.
        m_AccountSpinner = new TextBinder.Binding<String>() {

            @Override
            protected List<String> getItems() {
                MasterApplication application = (MasterApplication) BaseApplication.getInstance();
                return application.getDataStore().getFuturesAccounts();
            }

            @Override
            protected void apply(View view, TextView textView) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(String item) {
                // Shows only the last seven characters, so "12345678901" becomes "5678901"; a
                // shorter string throws inside substring and is returned whole.
                try {
                    item = item.substring(item.length() - 7);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return item;
            }

            @Override
            public String getValue() {
                MasterApplication application = (MasterApplication) BaseApplication.getInstance();
                return application.getDataStore().getFirstFuturesAccount();
            }

            @Override
            public void setValue(String value) {
                MasterApplication application = (MasterApplication) BaseApplication.getInstance();
                application.getDataStore().setFuturesAccount(value);
            }
        };
        (m_OrderStrategySpinner = new TextBinder.Binding<OrderForm.OrderStrategy>() {
            @Override
            protected List<OrderStrategy> getItems() {
                // Items are all strategy constants, and the call chained after the anonymous class
                // makes AUTOMATIC the starting value.
                return Arrays.asList(OrderStrategy.values());
            }

            @Override
            protected void apply(View view, TextView textView) {
                // The row is hidden, so newOrder uses the strategy value set at creation.
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderStrategy item) {
                return item.getDisplayName();
            }

        }).setValue(OrderStrategy.AUTOMATIC);
        (m_OrderDayTradingSpinner = new TextBinder.Binding<OrderForm.DayTradingFlag>() {
            @Override
            protected List<DayTradingFlag> getItems() {
                // All day-trading flags; NOT_DAY_TRADING is set right after construction.
                return Arrays.asList(DayTradingFlag.values());
            }

            @Override
            protected void apply(View view, TextView textView) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(DayTradingFlag item) {
                return item.getDisplayName();
            }

        }).setValue(DayTradingFlag.NOT_DAY_TRADING);
        (m_OrderRoleSpinner = new TextBinder.Binding<OrderForm.TimeInForce>() {
            @Override
            protected List<TimeInForce> getItems() {
                // All time-in-force values, shown by constant name; ROD is set right after
                // construction.
                return Arrays.asList(TimeInForce.values());
            }
            @Override
            protected void apply(View view, TextView textView) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(TimeInForce item) {
                return item.name();
            }
        }).setValue(TimeInForce.ROD);
        // Month binding backed by fragment state: items are m_MonthList, the value is m_Month, and
        // a new value goes to changeSymbol together with the current product.
        m_MonthSpinner = new TextBinder.Binding<String>() {

            @Override
            protected List<String> getItems() {
                return m_MonthList;
            }

            @Override
            protected void apply(View view, TextView textView) {
                // apply removes the row's click listener and blanks its text.
                view.setOnClickListener(null);
                textView.setText(null);
            }

            // Identity hook used by formatItem, so months are shown exactly as received.
            protected String normalizeMonth(String text) {
                return text;
            }

            @Override
            protected String formatItem(String text) {
                text = normalizeMonth(text);
                return text;
            }

            @Override
            public String getValue() {
                return m_Month;
            }

            @Override
            public void setValue(String value) {
                changeSymbol(m_ProdId, value);
            }
        };
    }

    /**
     * Inflates the layout, finds the views and wires styling and listeners for the product
     * buttons, index and contract fields, quantity pair, order-option rows, buy and sell buttons,
     * order-book cells, panel buttons and month pill. No quote values are drawn here; they appear
     * once onSymbolInfoUpdate pushes a full refresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_quote_derail_futures, container, false);

        //close keyboard
        View check_keyboard = root.findViewById(R.id.quote_futures_check_keyboard);
        // Touch catcher: a press while the keyboard is up only hides the keyboard and is consumed,
        // so it does not also act on what lies underneath, and otherwise the event passes through.
        check_keyboard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    if(m_KeyboardUp) {
                        BaseApplication.getInstance().getActivityManager().hideKeyboard();
                        return true;
                    }
                }
                return false;
            }
        });
        //Future Buttons
        TextView tvFitx = (TextView) root.findViewById(R.id.quote_futures_fitx_tv);
        TextView tvFite = (TextView) root.findViewById(R.id.quote_futures_fite_tv);
        TextView tvFitf = (TextView) root.findViewById(R.id.quote_futures_fitf_tv);
        TextView tvFimtx = (TextView) root.findViewById(R.id.quote_futures_fimtx_tv);
        // Relies on m_ProdId from onCreate to choose the selected button.
        initDefFuturesButton(tvFitx, tvFite, tvFitf, tvFimtx);

        //Index(加權)
        m_TvIndexPrice = (TextView) root.findViewById(R.id.quote_index_tv_price);
        m_TvIndexUpDown = (TextView) root.findViewById(R.id.quote_index_tv_up_down);
        m_TvIndexUpDownMargin = (TextView) root.findViewById(R.id.quote_index_tv_up_down_margin);
        m_TvIndexAmount = (TextView) root.findViewById(R.id.quote_index_tv_amount);

        //Symbol
        m_TvHighLimit = (TextView) root.findViewById(R.id.quote_futures_tv_high_limit);
        m_TvLowLimit = (TextView) root.findViewById(R.id.quote_futures_tv_low_limit);
        m_TvDealCount = (TextView) root.findViewById(R.id.quote_futures_tv_deal_count);
        m_TvDealPrice = (TextView) root.findViewById(R.id.quote_futures_tv_deal_price);
        m_TvUpDown = (TextView) root.findViewById(R.id.quote_futures_tv_up_down);
        m_TvUpDownMargin = (TextView) root.findViewById(R.id.quote_futures_tv_up_down_margin);
        m_TvSymbolName = (TextView) root.findViewById(R.id.quote_futures_tv_symbol_name);
        m_TvSysTime = (TextView) root.findViewById(R.id.quote_futures_tv_sys_time);
        m_TvSellPrice = (TextView) root.findViewById(R.id.quote_futures_sell_price_tv);
        m_TvBuyPrice = (TextView) root.findViewById(R.id.quote_futures_buy_price_tv);


        //Oder Quantity
        m_TvOrderQuantity = (TextView) root.findViewById(R.id.quote_futures_tv_order_quantity);
        // Starts at one contract and goes through setQuantity so the same range rules apply from
        // the start.
        setQuantity("1");
        m_EdOrderQuantity = (EditText) root.findViewById(R.id.quote_futures_ed_order_quantity);
        int radius = 0;
        int gap = 0;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke((int) CommonUtils.dpToPx(1.f), ResourcesCompat.getColor(getResources(), R.color.sys_grey, null), 0, gap);
        ViewCompat.setBackground(m_EdOrderQuantity, drawable);
        // Gaining focus hides the shown quantity so the edit box takes its place. Losing focus
        // commits the typed text through setQuantity, clears the box and shows the result again.
        // The visibility check makes the commit run once per editing session even if focus is lost
        // more than once.
        m_EdOrderQuantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    m_TvOrderQuantity.setVisibility(View.INVISIBLE);
                } else {
                    if (m_TvOrderQuantity.getVisibility() != View.VISIBLE) {
                        String strQuantity = m_EdOrderQuantity.getText().toString();
                        m_EdOrderQuantity.setText("");
                        setQuantity(strQuantity);
                        m_TvOrderQuantity.setVisibility(View.VISIBLE);
                    }
                }
            }
        });


        // One TextView variable is reused for the four rows, and each row container is bound to
        // its binding, whose apply hides the row.
        TextView accountline = (TextView) root.findViewById(R.id.quote_futures_order_account_tv);
        TextBinder.bind(root.findViewById(R.id.quote_futures_order_account_1l_container), accountline, m_AccountSpinner);
        accountline = (TextView) root.findViewById(R.id.quote_futures_order_order_type_tv);
        TextBinder.bind(root.findViewById(R.id.quote_futures_order_order_type_1l_container), accountline, m_OrderStrategySpinner);
        accountline = (TextView) root.findViewById(R.id.quote_futures_order_ady_trade_tv);
        TextBinder.bind(root.findViewById(R.id.quote_futures_order_ady_trade_1l_container), accountline, m_OrderDayTradingSpinner);
        accountline = (TextView) root.findViewById(R.id.quote_futures_order_order_role_tv);
        TextBinder.bind(root.findViewById(R.id.quote_futures_order_order_role_1l_container), accountline, m_OrderRoleSpinner);

        // The buy button orders at level-one SELL_PRICE1 and the sell button at level-one
        // BUY_PRICE1. updateSymbolQuote writes those same fields into m_TvBuyPrice and
        // m_TvSellPrice, so each button shows the price it will use.
        View vBuy = root.findViewById(R.id.quote_futures_ll_buy_container);
        setBuySellButtonBackground(OrderForm.OrderSide.BUY, vBuy);
        m_Buy = vBuy;
        m_Buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newOrder(OrderSide.BUY, SymbolQuote.QuoteField.SELL_PRICE1);
            }
        });

        View vSell = root.findViewById(R.id.quote_futures_ll_sell_container);
        setBuySellButtonBackground(OrderForm.OrderSide.SELL, vSell);
        m_Sell = vSell;
        m_Sell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newOrder(OrderSide.SELL, SymbolQuote.QuoteField.BUY_PRICE1);
            }
        });

        // One listener serves the 30 order-book views, and the bar, volume text and price text of
        // one row map to the same side and level. For example, any view of buy row 2 calls
        // newOrder with BUY and BUY_PRICE2, and ids not listed do nothing.
        View.OnClickListener m_OrderBookLinstener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                if ((viewId == R.id.order_book_buy_vol1_v) || (viewId == R.id.order_book_buy_vol1_tv) || (viewId == R.id.order_book_buy_price1_tv)) {
                    newOrder(OrderSide.BUY, SymbolQuote.QuoteField.BUY_PRICE1);
                } else if ((viewId == R.id.order_book_buy_vol2_v) || (viewId == R.id.order_book_buy_vol2_tv) || (viewId == R.id.order_book_buy_price2_tv)) {
                    newOrder(OrderSide.BUY, SymbolQuote.QuoteField.BUY_PRICE2);
                } else if ((viewId == R.id.order_book_buy_vol3_v) || (viewId == R.id.order_book_buy_vol3_tv) || (viewId == R.id.order_book_buy_price3_tv)) {
                    newOrder(OrderSide.BUY, SymbolQuote.QuoteField.BUY_PRICE3);
                } else if ((viewId == R.id.order_book_buy_vol4_v) || (viewId == R.id.order_book_buy_vol4_tv) || (viewId == R.id.order_book_buy_price4_tv)) {
                    newOrder(OrderSide.BUY, SymbolQuote.QuoteField.BUY_PRICE4);
                } else if ((viewId == R.id.order_book_buy_vol5_v) || (viewId == R.id.order_book_buy_vol5_tv) || (viewId == R.id.order_book_buy_price5_tv)) {
                    newOrder(OrderSide.BUY, SymbolQuote.QuoteField.BUY_PRICE5);
                } else if ((viewId == R.id.order_book_sell_vol1_v) || (viewId == R.id.order_book_sell_vol1_tv) || (viewId == R.id.order_book_sell_price1_tv)) {
                    newOrder(OrderSide.SELL, SymbolQuote.QuoteField.SELL_PRICE1);
                } else if ((viewId == R.id.order_book_sell_vol2_v) || (viewId == R.id.order_book_sell_vol2_tv) || (viewId == R.id.order_book_sell_price2_tv)) {
                    newOrder(OrderSide.SELL, SymbolQuote.QuoteField.SELL_PRICE2);
                } else if ((viewId == R.id.order_book_sell_vol3_v) || (viewId == R.id.order_book_sell_vol3_tv) || (viewId == R.id.order_book_sell_price3_tv)) {
                    newOrder(OrderSide.SELL, SymbolQuote.QuoteField.SELL_PRICE3);
                } else if ((viewId == R.id.order_book_sell_vol4_v) || (viewId == R.id.order_book_sell_vol4_tv) || (viewId == R.id.order_book_sell_price4_tv)) {
                    newOrder(OrderSide.SELL, SymbolQuote.QuoteField.SELL_PRICE4);
                } else if ((viewId == R.id.order_book_sell_vol5_v) || (viewId == R.id.order_book_sell_vol5_tv) || (viewId == R.id.order_book_sell_price5_tv)) {
                    newOrder(OrderSide.SELL, SymbolQuote.QuoteField.SELL_PRICE5);
                }
            }
        };

        //OrderBook
        m_BuyVolBar1 = root.findViewById(R.id.order_book_buy_vol1_v);
        m_BuyVolBar2 = root.findViewById(R.id.order_book_buy_vol2_v);
        m_BuyVolBar3 = root.findViewById(R.id.order_book_buy_vol3_v);
        m_BuyVolBar4 = root.findViewById(R.id.order_book_buy_vol4_v);
        m_BuyVolBar5 = root.findViewById(R.id.order_book_buy_vol5_v);
        m_BuyVolBar1.setOnClickListener(m_OrderBookLinstener);
        m_BuyVolBar2.setOnClickListener(m_OrderBookLinstener);
        m_BuyVolBar3.setOnClickListener(m_OrderBookLinstener);
        m_BuyVolBar4.setOnClickListener(m_OrderBookLinstener);
        m_BuyVolBar5.setOnClickListener(m_OrderBookLinstener);
        m_SellVolBar1 = root.findViewById(R.id.order_book_sell_vol1_v);
        m_SellVolBar2 = root.findViewById(R.id.order_book_sell_vol2_v);
        m_SellVolBar3 = root.findViewById(R.id.order_book_sell_vol3_v);
        m_SellVolBar4 = root.findViewById(R.id.order_book_sell_vol4_v);
        m_SellVolBar5 = root.findViewById(R.id.order_book_sell_vol5_v);
        m_SellVolBar1.setOnClickListener(m_OrderBookLinstener);
        m_SellVolBar2.setOnClickListener(m_OrderBookLinstener);
        m_SellVolBar3.setOnClickListener(m_OrderBookLinstener);
        m_SellVolBar4.setOnClickListener(m_OrderBookLinstener);
        m_SellVolBar5.setOnClickListener(m_OrderBookLinstener);
        m_TvBuyVol1 = (TextView) root.findViewById(R.id.order_book_buy_vol1_tv);
        m_TvBuyVol2 = (TextView) root.findViewById(R.id.order_book_buy_vol2_tv);
        m_TvBuyVol3 = (TextView) root.findViewById(R.id.order_book_buy_vol3_tv);
        m_TvBuyVol4 = (TextView) root.findViewById(R.id.order_book_buy_vol4_tv);
        m_TvBuyVol5 = (TextView) root.findViewById(R.id.order_book_buy_vol5_tv);
        m_TvBuyVol1.setOnClickListener(m_OrderBookLinstener);
        m_TvBuyVol2.setOnClickListener(m_OrderBookLinstener);
        m_TvBuyVol3.setOnClickListener(m_OrderBookLinstener);
        m_TvBuyVol4.setOnClickListener(m_OrderBookLinstener);
        m_TvBuyVol5.setOnClickListener(m_OrderBookLinstener);
        m_TvSellVol1 = (TextView) root.findViewById(R.id.order_book_sell_vol1_tv);
        m_TvSellVol2 = (TextView) root.findViewById(R.id.order_book_sell_vol2_tv);
        m_TvSellVol3 = (TextView) root.findViewById(R.id.order_book_sell_vol3_tv);
        m_TvSellVol4 = (TextView) root.findViewById(R.id.order_book_sell_vol4_tv);
        m_TvSellVol5 = (TextView) root.findViewById(R.id.order_book_sell_vol5_tv);
        m_TvSellVol1.setOnClickListener(m_OrderBookLinstener);
        m_TvSellVol2.setOnClickListener(m_OrderBookLinstener);
        m_TvSellVol3.setOnClickListener(m_OrderBookLinstener);
        m_TvSellVol4.setOnClickListener(m_OrderBookLinstener);
        m_TvSellVol5.setOnClickListener(m_OrderBookLinstener);
        m_TvBuyPrice1 = (TextView) root.findViewById(R.id.order_book_buy_price1_tv);
        m_TvBuyPrice2 = (TextView) root.findViewById(R.id.order_book_buy_price2_tv);
        m_TvBuyPrice3 = (TextView) root.findViewById(R.id.order_book_buy_price3_tv);
        m_TvBuyPrice4 = (TextView) root.findViewById(R.id.order_book_buy_price4_tv);
        m_TvBuyPrice5 = (TextView) root.findViewById(R.id.order_book_buy_price5_tv);
        m_TvBuyPrice1.setOnClickListener(m_OrderBookLinstener);
        m_TvBuyPrice2.setOnClickListener(m_OrderBookLinstener);
        m_TvBuyPrice3.setOnClickListener(m_OrderBookLinstener);
        m_TvBuyPrice4.setOnClickListener(m_OrderBookLinstener);
        m_TvBuyPrice5.setOnClickListener(m_OrderBookLinstener);
        // Only the price cells get the outlined box; bars and volume texts keep the backgrounds
        // from the layout.
        setOrderBookPriceStrokeBackground(m_TvBuyPrice1);
        setOrderBookPriceStrokeBackground(m_TvBuyPrice2);
        setOrderBookPriceStrokeBackground(m_TvBuyPrice3);
        setOrderBookPriceStrokeBackground(m_TvBuyPrice4);
        setOrderBookPriceStrokeBackground(m_TvBuyPrice5);
        m_TvSellPrice1 = (TextView) root.findViewById(R.id.order_book_sell_price1_tv);
        m_TvSellPrice2 = (TextView) root.findViewById(R.id.order_book_sell_price2_tv);
        m_TvSellPrice3 = (TextView) root.findViewById(R.id.order_book_sell_price3_tv);
        m_TvSellPrice4 = (TextView) root.findViewById(R.id.order_book_sell_price4_tv);
        m_TvSellPrice5 = (TextView) root.findViewById(R.id.order_book_sell_price5_tv);
        m_TvSellPrice1.setOnClickListener(m_OrderBookLinstener);
        m_TvSellPrice2.setOnClickListener(m_OrderBookLinstener);
        m_TvSellPrice3.setOnClickListener(m_OrderBookLinstener);
        m_TvSellPrice4.setOnClickListener(m_OrderBookLinstener);
        m_TvSellPrice5.setOnClickListener(m_OrderBookLinstener);
        setOrderBookPriceStrokeBackground(m_TvSellPrice1);
        setOrderBookPriceStrokeBackground(m_TvSellPrice2);
        setOrderBookPriceStrokeBackground(m_TvSellPrice3);
        setOrderBookPriceStrokeBackground(m_TvSellPrice4);
        setOrderBookPriceStrokeBackground(m_TvSellPrice5);

        //SubModule Buttons

        m_TvOrderBookButton = (TextView) root.findViewById(R.id.quote_futures_order_book_tv);
        m_TvTrendChartButton = (TextView) root.findViewById(R.id.quote_futures_trend_chart_tv);
        m_TvTechnicalChartButton = (TextView) root.findViewById(R.id.quote_futures_technical_chart_tv);

        m_TvOrderBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSubModule(SubModule.ORDER_BOOK);
            }
        });

        m_TvTrendChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSubModule(SubModule.TREND_CHART);
            }
        });

        m_TvTechnicalChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSubModule(SubModule.TECHNICAL_CHART);
            }
        });
        setSubModuleButtonBackground(m_TvOrderBookButton);
        setSubModuleButtonBackground(m_TvTrendChartButton);
        setSubModuleButtonBackground(m_TvTechnicalChartButton);
        setSubModuleButtonTextColor(m_TvOrderBookButton);
        setSubModuleButtonTextColor(m_TvTrendChartButton);
        setSubModuleButtonTextColor(m_TvTechnicalChartButton);
        // Restores the remembered panel after the views are recreated; on first creation that is
        // ORDER_BOOK.
        selectSubModule(m_SubModule);

        //Month
        m_TvMonth = (TextView) root.findViewById(R.id.quote_futures_tv_month);
        m_RlMonth = root.findViewById(R.id.quote_futures_rl_month);
        float month_radius = CommonUtils.dpToPx(17.5f);
        int month_stroke_color = Color.parseColor("#efefef");
        int month_body_color = Color.parseColor("#efefef");
        GradientDrawable monthDrawable = new GradientDrawable();
        monthDrawable.setCornerRadii(new float[]{month_radius, month_radius, month_radius, month_radius, month_radius, month_radius, month_radius, month_radius});
        // Stroke width 1 here is in raw pixels, and the outline uses the same color as the fill.
        monthDrawable.setStroke(1, month_stroke_color, 0, 0);
        monthDrawable.setColor(month_body_color);
        ViewCompat.setBackground(m_RlMonth, monthDrawable);
        return root;
    }
    /**
     * Drops the keyboard listener registered in onViewCreated, since that listener refers to this
     * fragment and its views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BaseApplication.getInstance().getActivityManager().setKeyboardListener(null);
    }

    /**
     * Quote traffic stops on pause only while the flag is set; when it is clear,
     * setUserVisibleHint has already called pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (m_bInViewPager)
            pause();
    }

    /**
     * Delivered on a background thread, it routes the event by object identity to the index or
     * contract updater, and those updaters post to the UI. Events for any other symbol are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onQuoteUpdate(final Event_QuoteUpdate event) {
        if (m_IndexSymbol == event.m_Symbol) {
            updateIndexSymbolQuote(event.m_UpdateFileds);
        } else if (m_Symbol == event.m_Symbol) {
            updateSymbolQuote(event.m_UpdateFileds);
        }
    }

    /**
     * Mirrors onPause by resuming quote traffic only while the flag is set.
     */
    @Override
    public void onResume() {

        super.onResume();
        if (m_bInViewPager)
            resume();
    }

    /**
     * Handles the symbol-info reply for m_ProdId on a background thread. It refreshes the month
     * list, drops a remembered month that is no longer offered, and otherwise takes the first
     * month without "W", so ["A1W", "B2", "C3"] with no month gives "B2". With a month it
     * subscribes to that contract, pushes a full refresh for the contract and the index, and posts
     * the name and month updates to the UI.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSymbolInfoUpdate(final Event_SymbolInfoUpdate event) {
        if (m_ProdId.equals(event.m_SymbolInfo.id)) {
            // A missing or empty month list keeps the previous list and month.
            if ((event.m_SymbolInfo.cmonth != null) && (event.m_SymbolInfo.cmonth.size() > 0)) {
                m_MonthList = event.m_SymbolInfo.cmonth;
                if (!TextUtils.isEmpty(m_Month) && (!event.m_SymbolInfo.cmonth.contains(m_Month))) {
                    m_Month = null;
                }
                // If every month contains "W", m_Month stays empty and nothing is subscribed.
                if (TextUtils.isEmpty(m_Month)) {
                    for (String month : event.m_SymbolInfo.cmonth) {
                        if (!month.contains("W")) {
                            m_Month = month;
                            break;
                        }
                    }
                }
            }

            if (!TextUtils.isEmpty(m_Month)) {
                MasterApplication application = (MasterApplication) BaseApplication.getInstance();
                // m_Symbol must be assigned before the refresh calls below, since onQuoteUpdate
                // matches events against it.
                m_Symbol = application.getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures).getSymbol(m_ProdId, m_Month);
                ArrayList<SymbolQuote> list = new ArrayList<>();
                list.add(m_Symbol);
                application.getEventTracker().getQuoteManager().subscribeQuotes(list);
                // Calling onQuoteUpdate directly with every field forces a full redraw from cached
                // values instead of waiting for the next ticks.
                onQuoteUpdate(new Event_QuoteUpdate(m_Symbol, new HashSet<SymbolQuote.QuoteField>(Arrays.asList(SymbolQuote.QuoteField.values()))));
                onQuoteUpdate(new Event_QuoteUpdate(m_IndexSymbol, new HashSet<SymbolQuote.QuoteField>(Arrays.asList(SymbolQuote.QuoteField.values()))));
                // Views may only change on the UI thread, hence the post; the name reads as "(id)
                // name".
                m_TvSymbolName.post(new Runnable() {
                    @Override
                    public void run() {
                        m_TvMonth.setText(m_Month);
                        m_TvSymbolName.setText(String.format(Locale.ENGLISH, "(%s) %s", event.m_SymbolInfo.id, event.m_SymbolInfo.name));
                        TextBinder.bind(m_RlMonth, m_TvMonth, m_MonthSpinner);
                    }
                });
            }
        }
    }

    /**
     * Registers the keyboard listener, and because the lambda parameter shadows the field, the
     * field is set explicitly. When the keyboard hides, an EditText holding focus loses it, which
     * fires the quantity focus listener and commits the typed amount.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        BaseApplication.getInstance().getActivityManager().setKeyboardListener(m_KeyboardUp -> {
            this.m_KeyboardUp = m_KeyboardUp;
            if(m_KeyboardUp==false) {
                View currentFocus = BaseApplication.getInstance().getCurrentActivity().getCurrentFocus();
                if(currentFocus!=null&&currentFocus instanceof  EditText){
                    BaseApplication.getInstance().getCurrentActivity().getCurrentFocus().clearFocus();
                }
            }
        });
    }

    /**
     * Visibility drives quote traffic: becoming visible calls resume and becoming hidden calls
     * pause, but only once the view exists, because events update views and onResume handles the
     * first start. The flag is stored either way for onResume and onPause.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        m_bInViewPager = isVisibleToUser;
        if (isVisibleToUser) {
            if (getView() != null)
                resume();
        } else {
            if (getView() != null)
                pause();
        }
    }
    ////////////////////////////////////////////////////////////////////////////////
    // Private Methods
    ////////////////////////////////////////////////////////////////////////////////
    private void updateIndexSymbolQuote(final SymbolQuote.QuoteField field) {
        // Posted through a view so the text changes run on the UI thread, and fields other than
        // the four handled are ignored. Values are read when the runnable runs, so a later tick
        // may already be the one shown.
        m_TvIndexAmount.post(new Runnable() {
            @Override
            public void run() {
                switch (field) {
                    case DEAL_PRICE:
                        m_TvIndexPrice.setText(m_IndexSymbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE));
                        m_TvIndexPrice.setTextColor(m_IndexSymbol.getTrend(SymbolQuote.QuoteField.DEAL_PRICE).getColor());
                        break;
                    case DEAL_COUNT:
                        m_TvIndexAmount.setText(m_IndexSymbol.getValue(SymbolQuote.QuoteField.DEAL_COUNT));
                        break;
                    // Adds a plus sign only when the trend is UP and the value has no minus:
                    // "12.5" becomes "+12.5", while "-3" or an empty value is shown unchanged.
                    case UP_DOWN: {
                        String upDown = m_IndexSymbol.getValue(SymbolQuote.QuoteField.UP_DOWN);
                        if (!TextUtils.isEmpty(upDown) && (m_IndexSymbol.getTrend(SymbolQuote.QuoteField.UP_DOWN) == SymbolQuote.PriceTrend.UP)) {
                            if (!upDown.contains("-")) {
                                m_TvIndexUpDown.setText(String.format(Locale.ENGLISH, "%s%s", "+", upDown));
                            } else {
                                m_TvIndexUpDown.setText(upDown);
                            }
                        } else {
                            m_TvIndexUpDown.setText(upDown);
                        }
                        m_TvIndexUpDown.setTextColor(m_IndexSymbol.getTrend(SymbolQuote.QuoteField.UP_DOWN).getColor());
                    }
                    break;
                    case UP_DOWN_MARGIN:
                        // Shown as "(1.23%)" with no inner spaces, unlike the contract's margin.
                        m_TvIndexUpDownMargin.setText(String.format(Locale.ENGLISH, "(%s%s)", m_IndexSymbol.getValue(SymbolQuote.QuoteField.UP_DOWN_MARGIN), "%"));
                        m_TvIndexUpDownMargin.setTextColor(m_IndexSymbol.getTrend(SymbolQuote.QuoteField.UP_DOWN_MARGIN).getColor());
                        break;
                }
            }
        });
    }

    /**
     * Contract counterpart of the index updater: for each field it posts one runnable that copies
     * the current value and trend color into its view, or resizes a volume bar.
     */
    private void updateSymbolQuote(final SymbolQuote.QuoteField field) {
        m_TvDealPrice.post(new Runnable() {
            @Override
            public void run() {
                switch (field) {
                    case BUY_PRICE1:
                        m_TvBuyPrice1.setText(m_Symbol.getValue(SymbolQuote.QuoteField.BUY_PRICE1));
                        m_TvBuyPrice1.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE1).getColor());
                        // The level-one buy price also feeds the sell button's label, since the
                        // sell button orders at that price in newOrder.
                        m_TvSellPrice.setText(m_Symbol.getValue(SymbolQuote.QuoteField.BUY_PRICE1));
                        break;
                    case BUY_PRICE2:
                        m_TvBuyPrice2.setText(m_Symbol.getValue(SymbolQuote.QuoteField.BUY_PRICE2));
                        m_TvBuyPrice2.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE2).getColor());
                        break;
                    case BUY_PRICE3:
                        m_TvBuyPrice3.setText(m_Symbol.getValue(SymbolQuote.QuoteField.BUY_PRICE3));
                        m_TvBuyPrice3.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE3).getColor());
                        break;
                    case BUY_PRICE4:
                        m_TvBuyPrice4.setText(m_Symbol.getValue(SymbolQuote.QuoteField.BUY_PRICE4));
                        m_TvBuyPrice4.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE4).getColor());
                        break;
                    case BUY_PRICE5:
                        m_TvBuyPrice5.setText(m_Symbol.getValue(SymbolQuote.QuoteField.BUY_PRICE5));
                        m_TvBuyPrice5.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE5).getColor());
                        break;
                    case SELL_PRICE1:
                        m_TvSellPrice1.setText(m_Symbol.getValue(SymbolQuote.QuoteField.SELL_PRICE1));
                        m_TvSellPrice1.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE1).getColor());
                        // The level-one sell price also feeds the buy button's label, matching the
                        // price newOrder uses for the buy button.
                        m_TvBuyPrice.setText(m_Symbol.getValue(SymbolQuote.QuoteField.SELL_PRICE1));
                        break;
                    case SELL_PRICE2:
                        m_TvSellPrice2.setText(m_Symbol.getValue(SymbolQuote.QuoteField.SELL_PRICE2));
                        m_TvSellPrice2.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE2).getColor());
                        break;
                    case SELL_PRICE3:
                        m_TvSellPrice3.setText(m_Symbol.getValue(SymbolQuote.QuoteField.SELL_PRICE3));
                        m_TvSellPrice3.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE3).getColor());
                        break;
                    case SELL_PRICE4:
                        m_TvSellPrice4.setText(m_Symbol.getValue(SymbolQuote.QuoteField.SELL_PRICE4));
                        m_TvSellPrice4.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE4).getColor());
                        break;
                    case SELL_PRICE5:
                        m_TvSellPrice5.setText(m_Symbol.getValue(SymbolQuote.QuoteField.SELL_PRICE5));
                        m_TvSellPrice5.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE5).getColor());
                        break;
                    // Volume cells only get text; their bars are driven by the percent fields
                    // further down.
                    case BUY_VOL1: {
                        m_TvBuyVol1.setText(m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL1));
                        break;
                    }
                    case BUY_VOL2: {
                        m_TvBuyVol2.setText(m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL2));
                        break;
                    }
                    case BUY_VOL3: {
                        m_TvBuyVol3.setText(m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL3));
                        break;
                    }
                    case BUY_VOL4: {
                        m_TvBuyVol4.setText(m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL4));
                        break;
                    }
                    case BUY_VOL5: {
                        m_TvBuyVol5.setText(m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL5));
                        break;
                    }
                    case SELL_VOL1: {
                        m_TvSellVol1.setText(m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL1));
                        break;
                    }
                    case SELL_VOL2: {
                        m_TvSellVol2.setText(m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL2));
                        break;
                    }
                    case SELL_VOL3: {
                        m_TvSellVol3.setText(m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL3));
                        break;
                    }
                    case SELL_VOL4: {
                        m_TvSellVol4.setText(m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL4));
                        break;
                    }
                    case SELL_VOL5: {
                        m_TvSellVol5.setText(m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL5));
                        break;
                    }
                    case DEAL_PRICE:
                        m_TvDealPrice.setText(m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE));
                        m_TvDealPrice.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.DEAL_PRICE).getColor());
                        break;
                    case DEAL_COUNT:
                        m_TvDealCount.setText(m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_COUNT));
                        break;
                    case UP_DOWN: {
                        String upDown = m_Symbol.getValue(SymbolQuote.QuoteField.UP_DOWN);
                        // Same sign rule as the index: a value with an UP trend and no minus gets
                        // a leading plus.
                        if (!TextUtils.isEmpty(upDown) && (m_Symbol.getTrend(SymbolQuote.QuoteField.UP_DOWN) == SymbolQuote.PriceTrend.UP)) {
                            if (!upDown.contains("-")) {
                                m_TvUpDown.setText(String.format(Locale.ENGLISH, "%s%s", "+", m_Symbol.getValue(SymbolQuote.QuoteField.UP_DOWN)));
                            } else {
                                m_TvUpDown.setText(m_Symbol.getValue(SymbolQuote.QuoteField.UP_DOWN));
                            }
                        } else {
                            m_TvUpDown.setText(m_Symbol.getValue(SymbolQuote.QuoteField.UP_DOWN));
                        }
                        m_TvUpDown.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.UP_DOWN).getColor());
                    }
                    break;
                    case UP_DOWN_MARGIN:
                        // Formatted with inner spaces, for example "( 1.23% )".
                        m_TvUpDownMargin.setText(String.format(Locale.ENGLISH, "( %s%s )", m_Symbol.getValue(SymbolQuote.QuoteField.UP_DOWN_MARGIN), "%"));
                        m_TvUpDownMargin.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.UP_DOWN_MARGIN).getColor());
                        break;
                    case HIGH_LIMIT:
                        m_TvHighLimit.setText(m_Symbol.getValue(SymbolQuote.QuoteField.HIGH_LIMIT));
                        m_TvHighLimit.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.HIGH_LIMIT).getColor());
                        break;
                    case LOW_LIMIT:
                        m_TvLowLimit.setText(m_Symbol.getValue(SymbolQuote.QuoteField.LOW_LIMIT));
                        m_TvLowLimit.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.LOW_LIMIT).getColor());
                        break;
                    // Trims milliseconds, so "09:15:30.123" shows as "09:15:30"; text in any other
                    // format fails to parse and is shown as received.
                    case SYS_TIME: {
                        String sysTime = m_Symbol.getValue(SymbolQuote.QuoteField.SYS_TIME);

                        String sysTimeFormated = sysTime;

                        SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
                        try {
                            Date dSysTime = inputFormat.parse(sysTime);
                            SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
                            sysTimeFormated = outputFormat.format(dSysTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        m_TvSysTime.setText(sysTimeFormated);
                    }
                    break;
                    // Percent fields size the bars through updateSymbolVolBar, which skips changes
                    // within 0.02 of the current width.
                    case SELL_VOL_PERCENT1: {
                        updateSymbolVolBar(m_SellVolBar1, SymbolQuote.QuoteField.SELL_VOL_PERCENT1);
                        break;
                    }

                    case SELL_VOL_PERCENT2: {
                        updateSymbolVolBar(m_SellVolBar2, SymbolQuote.QuoteField.SELL_VOL_PERCENT2);
                        break;
                    }

                    case SELL_VOL_PERCENT3: {
                        updateSymbolVolBar(m_SellVolBar3, SymbolQuote.QuoteField.SELL_VOL_PERCENT3);
                        break;
                    }

                    case SELL_VOL_PERCENT4: {
                        updateSymbolVolBar(m_SellVolBar4, SymbolQuote.QuoteField.SELL_VOL_PERCENT4);
                        break;
                    }

                    case SELL_VOL_PERCENT5: {
                        updateSymbolVolBar(m_SellVolBar5, SymbolQuote.QuoteField.SELL_VOL_PERCENT5);
                        break;
                    }

                    case BUY_VOL_PERCENT1: {
                        updateSymbolVolBar(m_BuyVolBar1, SymbolQuote.QuoteField.BUY_VOL_PERCENT1);
                        break;
                    }

                    case BUY_VOL_PERCENT2: {
                        updateSymbolVolBar(m_BuyVolBar2, SymbolQuote.QuoteField.BUY_VOL_PERCENT2);
                        break;
                    }

                    case BUY_VOL_PERCENT3: {
                        updateSymbolVolBar(m_BuyVolBar3, SymbolQuote.QuoteField.BUY_VOL_PERCENT3);
                        break;
                    }

                    case BUY_VOL_PERCENT4: {
                        updateSymbolVolBar(m_BuyVolBar4, SymbolQuote.QuoteField.BUY_VOL_PERCENT4);
                        break;
                    }

                    case BUY_VOL_PERCENT5: {
                        updateSymbolVolBar(m_BuyVolBar5, SymbolQuote.QuoteField.BUY_VOL_PERCENT5);
                        break;
                    }
                }
            }
        });

    }
}
