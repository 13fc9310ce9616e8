/*
 * Shows a live quote screen for one stock plus one index from the Index market, and opens a stock
 * order popup when the user taps a price. onCreate resolves both SymbolQuote objects and builds
 * the account, order-kind and trade-mode bindings. onCreateView finds the views and wires their
 * listeners. onResume registers on the quote manager's event bus, subscribes the stock and
 * repaints from cached values, and onPause undoes the subscription and registration. Quote and
 * symbol-info events arrive off the UI thread, so each handler posts its view changes through a
 * view's post. The quantity in m_TvOrderQuantity is shared state: setQuantity validates it against
 * the trade mode, and newOrder reads it back with the selected mode and kind to build an
 * OrderForm.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import com.lorvino.event.mqtt.Event_QuoteUpdate;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity;
import com.lorvino.popup.StockOrderPopup;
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

public class QuoteDetailStockFragment extends BaseFragment {
    private static final String TAG = "QuoteDetailStockFragmen";

    /**
     * The stock shown and traded, resolved once in onCreate from m_ProdId. onQuoteUpdate compares
     * incoming events against this exact instance with ==, so it must be the same object the quote
     * subscription hands out with its events.
     */
    private SymbolQuote m_Symbol;
    /**
     * Index quote shown in the header row, looked up by a fixed id in the Index market. It is
     * never put on the subscribeQuotes list here, so it refreshes only through events the quote
     * manager posts for it or through the full repaints in onResume and connectionStatusChange.
     */
    private SymbolQuote m_IndexSymbol;

    /**
     * Header labels for the index row and for the stock's limits, last deal and change; each is
     * filled by updateIndexSymbolQuote or updateSymbolQuote.
     */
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
    /**
     * m_TvSellPrice is filled from BUY_PRICE1 and m_TvBuyPrice from SELL_PRICE1 (see
     * updateSymbolQuote). These are the same fields the Sell and Buy buttons pass to newOrder as
     * the order price.
     */
    private TextView m_TvSellPrice;
    private TextView m_TvBuyPrice;
    /**
     * Serves as both the symbol label and the search box. Gaining focus clears it for typing, and
     * losing focus restores the "(code) name" label.
     */
    private EditText m_EdSymbolName;
    private TextView m_TvSysTime;
    private TextView m_TvOrderBookButton;
    private TextView m_TvTrendChartButton;
    private TextView m_TvTechnicalChartButton;

    private View m_Buy;
    private View m_Sell;

    /**
     * m_TvOrderQuantity holds the accepted quantity that newOrder reads. m_EdOrderQuantity is only
     * the editing field; its text is moved through setQuantity when it loses focus.
     */
    private TextView m_TvOrderQuantity;
    private EditText m_EdOrderQuantity;
    private TextView m_TvUnit;

    /**
     * Bindings that TextBinder attaches to the account, order-kind and trade-mode rows. newOrder
     * reads the mode and kind values, and the mode binding's setValue also refreshes the unit
     * label and re-checks the quantity.
     */
    private TextBinder.Binding<String> m_AccountSpinner;
    private TextBinder.Binding<OrderForm.OrderKind> m_OrderKindSpinner;
    private TextBinder.Binding<OrderForm.TradeMode> m_OrderModeSpinner;

    /**
     * Only the most recently opened order popup is kept. newOrder dismisses a showing one before
     * replacing this reference.
     */
    private StockOrderPopup m_PopupStockOrder;

    /**
     * Five order-book levels per side, where suffix 1 of each group is the level filled by the
     * quote fields suffixed 1. updateSymbolVolBar sets the bars' widths, and every bar, volume and
     * price view of a level opens an order at that level's price.
     */
    private View m_BuyVolBar1;
    private View m_BuyVolBar2;
    private View m_BuyVolBar3;
    private View m_BuyVolBar4;
    private View m_BuyVolBar5;

    private TextView m_TvBuyVol1;
    private TextView m_TvBuyVol2;
    private TextView m_TvBuyVol3;
    private TextView m_TvBuyVol4;
    private TextView m_TvBuyVol5;

    private View m_SellVolBar1;
    private View m_SellVolBar2;
    private View m_SellVolBar3;
    private View m_SellVolBar4;
    private View m_SellVolBar5;

    private TextView m_TvSellVol1;
    private TextView m_TvSellVol2;
    private TextView m_TvSellVol3;
    private TextView m_TvSellVol4;
    private TextView m_TvSellVol5;

    private TextView m_TvBuyPrice1;
    private TextView m_TvBuyPrice2;
    private TextView m_TvBuyPrice3;
    private TextView m_TvBuyPrice4;
    private TextView m_TvBuyPrice5;

    private TextView m_TvSellPrice1;
    private TextView m_TvSellPrice2;
    private TextView m_TvSellPrice3;
    private TextView m_TvSellPrice4;
    private TextView m_TvSellPrice5;

    /**
     * Product id read from the fragment arguments, falling back to a fixed default id when the key
     * is absent.
     */
    private String m_ProdId;

    /**
     * The header tab whose button is selected. The field outlives the view, so onCreateView
     * reselects this tab when the view is created again.
     */
    private SubModule m_SubModule = SubModule.ORDER_BOOK;

    /**
     * The three header tabs. selectSubModule keeps exactly one of their buttons in the selected
     * state.
     */
    enum SubModule {
        ORDER_BOOK,
        TREND_CHART,
        TECHNICAL_CHART,
    }

    /**
     * Written by the keyboard listener set in onViewCreated. The touch listener on the
     * keyboard-check view reads it to decide whether a tap should only dismiss the keyboard.
     */
    private boolean m_KeyboardUp = false;

    @Override
    public void onAttach(Activity context) {
        // The inherited flag is cleared for this fragment before the base attach runs.
        m_IsMainFragment = false;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null, so this fragment has to be created with an arguments
        // bundle. Only a missing key falls back to the default id.
        m_ProdId = getArguments().getString("QuoteDetailKeySymbolProdId", "2888");

        // The application instance is cast to MasterApplication, so this fragment depends on that
        // application class for its event tracker and data store.
        MasterApplication masterApplication = (MasterApplication) BaseApplication.getInstance();
        // Both lookups go through getOrCreateQuoteSubscription for their market. The returned
        // instances are the ones onQuoteUpdate later compares events against.
        m_Symbol = masterApplication.getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Stock).getSymbol(m_ProdId);
        m_IndexSymbol = masterApplication.getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Index).getSymbol("1000");

        // Account row binding. getValue reads getFirstStockAccount from the data store and
        // setValue writes through setStockAccount; newOrder also takes its account from
        // getFirstStockAccount.
        m_AccountSpinner = new TextBinder.Binding<String>() {
            @Override
            protected List<String> getItems() {
                return ((MasterApplication) BaseApplication.getInstance()).getDataStore().getStockAccounts();
            }


            @Override
            protected void apply(View parentView, TextView textView) {
                // INVISIBLE hides the whole row but keeps its space in the layout. The kind and
                // mode rows do the same, yet their bindings still hold the values newOrder uses.
                parentView.setVisibility(View.INVISIBLE);
            }

            @Override
            public String getValue() {
                return ((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstStockAccount();
            }

            // Drops the first four characters for display, so "ABCD5678" shows as "5678". A string
            // shorter than four characters throws; the stack trace is printed and the full string
            // is shown instead.
            @Override
            protected String formatItem(String accountAgent) {
                try {
                    return accountAgent.substring(4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return accountAgent;
            }

            @Override
            public void setValue(String account) {
                ((MasterApplication) BaseApplication.getInstance()).getDataStore().setStockAccount(account);
            }
        };

        m_OrderKindSpinner = new TextBinder.Binding<OrderForm.OrderKind>() {
            @Override
            protected List<OrderForm.OrderKind> getItems() {
                return Arrays.asList(OrderForm.OrderKind.values());
            }

            @Override
            protected void apply(View parentView, TextView textView) {
                parentView.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.OrderKind item) {
                return item.getDisplayName();
            }
        };
        // Default order kind. newOrder rejects any other kind when the mode is ODD_LOT.
        m_OrderKindSpinner.setValue(OrderForm.OrderKind.GENERAL);

        m_OrderModeSpinner = new TextBinder.Binding<OrderForm.TradeMode>() {
            @Override
            protected List<OrderForm.TradeMode> getItems() {
                return Arrays.asList(OrderForm.TradeMode.values());
            }

            @Override
            protected void apply(View parentView, TextView textView) {
                parentView.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.TradeMode item) {
                return item.getDisplayName();
            }

            // The override is chained so every mode change, whether from the row or from code,
            // updates the unit label and re-validates the quantity against that mode's maximum.
            @Override
            public void setValue(OrderForm.TradeMode value) {
                super.setValue(value);
                changeUnit(value);
            }
        };
        // This runs during onCreate, before onCreateView has found m_TvUnit, so changeUnit returns
        // early. onCreateView calls changeUnit itself once the views exist.
        m_OrderModeSpinner.setValue(OrderForm.TradeMode.ROUND_LOT);
    }

    /**
     * Sets the unit label for the mode, then pushes the shown quantity back through setQuantity so
     * it is clamped to that mode's maximum. For example, switching to ODD_LOT with a quantity
     * above 999 shown sets it to 999 and shows the exceed message. FIXED_PRICE and every mode
     * other than ODD_LOT use the round-lot unit.
     */
    private void changeUnit(OrderForm.TradeMode mode) {
        // m_TvUnit is null until onCreateView runs. The early return covers the setValue call made
        // in onCreate.
        if (m_TvUnit == null) {
            return;
        }

        if (mode == OrderForm.TradeMode.ODD_LOT) {
            m_TvUnit.setText(R.string.quote_stock_order_odd_lot_unit);
            setQuantity(m_TvOrderQuantity.getText().toString());
        } else if (mode == OrderForm.TradeMode.FIXED_PRICE) {
            m_TvUnit.setText(R.string.quote_stock_order_round_lot_unit);
            setQuantity(m_TvOrderQuantity.getText().toString());
        } else {
            m_TvUnit.setText(R.string.quote_stock_order_round_lot_unit);
            setQuantity(m_TvOrderQuantity.getText().toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_quote_derail_stock, container, false);

        // While the keyboard is up, a press on this view only hides the keyboard, and returning
        // true consumes the touch. In every other case, returning false leaves the touch to the
        // view's normal handling.
        rootView.findViewById(R.id.quote_stock_check_keyboard).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (m_KeyboardUp) {
                        BaseApplication.getInstance().getActivityManager().hideKeyboard();
                        return true;
                    }
                }
                return false;
            }
        });

        // Each TextBinder.bind call pairs a row container, its text view and a binding. The same
        // local is reused below for the kind and mode rows.
        TextView textBinderTextView = rootView.findViewById(R.id.quote_stock_order_account_tv);
        TextBinder.bind(rootView.findViewById(R.id.quote_stock_order_account_1l_container), textBinderTextView, m_AccountSpinner);

        m_TvIndexPrice = rootView.findViewById(R.id.quote_index_tv_price);
        m_TvIndexUpDown = rootView.findViewById(R.id.quote_index_tv_up_down);
        m_TvIndexUpDownMargin = rootView.findViewById(R.id.quote_index_tv_up_down_margin);
        m_TvIndexAmount = rootView.findViewById(R.id.quote_index_tv_amount);
        m_TvHighLimit = rootView.findViewById(R.id.quote_stock_tv_high_limit);
        m_TvLowLimit = rootView.findViewById(R.id.quote_stock_tv_low_limit);
        m_TvDealCount = rootView.findViewById(R.id.quote_stock_tv_deal_count);
        m_TvDealPrice = rootView.findViewById(R.id.quote_stock_tv_deal_price);
        m_TvUpDown = rootView.findViewById(R.id.quote_stock_tv_up_down);
        m_TvUpDownMargin = rootView.findViewById(R.id.quote_stock_tv_up_down_margin);
        m_TvSellPrice = rootView.findViewById(R.id.quote_stock_sell_price_tv);
        m_TvBuyPrice = rootView.findViewById(R.id.quote_stock_buy_price_tv);

        m_EdSymbolName = rootView.findViewById(R.id.quote_stock_ed_symbol_name);
        // Only the search action starts a lookup. It hides the keyboard and, for non-empty text,
        // asks the quote manager for stock symbol info; the answer comes back as an
        // Event_SymbolInfoUpdate. Returning true consumes every editor action, including ones that
        // are not search.
        m_EdSymbolName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView pTextView, int pI, KeyEvent pKeyEvent) {
                if (EditorInfo.IME_ACTION_SEARCH == pI) {
                    BaseApplication.getInstance().getActivityManager().hideKeyboard();

                    String searchText = pTextView.getText().toString();

                    if (!TextUtils.isEmpty(searchText)) {
                        ((MasterApplication)BaseApplication.getInstance()).getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Stock, searchText);
                    }
                }
                return true;
            }
        });
        // Gaining focus gives an empty box for typing. Losing focus restores "(code) name" from
        // m_Symbol and discards any unsent search text; this happens, for example, when the
        // keyboard closes and onViewCreated's listener clears focus.
        m_EdSymbolName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    m_EdSymbolName.setText(String.format(Locale.ENGLISH, "(%s) %s", m_Symbol.getCode(), m_Symbol.getName()));
                } else {
                    m_EdSymbolName.setText("");
                }
            }
        });
        m_TvSysTime = rootView.findViewById(R.id.quote_stock_tv_sys_time);
        // m_TvOrderQuantity must be found before setQuantity("1") and before changeUnit, since
        // both read or write it. "1" is accepted as long as the current maximum is at least 1.
        m_TvOrderQuantity = rootView.findViewById(R.id.quote_stock_tv_order_quantity);
        setQuantity("1");
        m_EdOrderQuantity = rootView.findViewById(R.id.quote_stock_ed_order_quantity);
        m_TvUnit = rootView.findViewById(R.id.quote_stock_tv_order_unit);
        // Applies the unit label now that m_TvUnit exists, and re-checks the initial quantity
        // against the mode set in onCreate.
        changeUnit(m_OrderModeSpinner.getValue());


        // Square 1 dp outline in the system grey with a transparent fill, used as the quantity
        // field's background.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 });
        gradientDrawable.setColor(Color.TRANSPARENT);
        gradientDrawable.setStroke((int) CommonUtils.dpToPx(1),
                ResourcesCompat.getColor(getResources(), R.color.sys_grey, null),
                0,
                0);

        m_EdOrderQuantity.setBackground(gradientDrawable);
        // While the field has focus, the accepted-quantity label is hidden. On focus loss the
        // typed text goes through setQuantity, so an invalid entry leaves the previous quantity in
        // place, and the field is emptied before the label reappears. The visibility check lets
        // the commit run once per edit, even if focus loss is reported again.
        m_EdOrderQuantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    m_TvOrderQuantity.setVisibility(View.INVISIBLE);
                } else {
                    if (m_TvOrderQuantity.getVisibility() != View.VISIBLE) {
                        String quantity = m_EdOrderQuantity.getText().toString();

                        m_EdOrderQuantity.setText("");

                        setQuantity(quantity);

                        m_TvOrderQuantity.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        textBinderTextView = rootView.findViewById(R.id.quote_stock_order_order_kind_tv);
        TextBinder.bind(rootView.findViewById(R.id.quote_stock_order_order_kind_1l_container), textBinderTextView, m_OrderKindSpinner);

        textBinderTextView = rootView.findViewById(R.id.quote_stock_order_order_mode_tv);
        TextBinder.bind(rootView.findViewById(R.id.quote_stock_order_order_mode_1l_container), textBinderTextView, m_OrderModeSpinner);

        // The Buy and Sell buttons price their orders from the opposite side's first level: Buy
        // uses SELL_PRICE1 and Sell uses BUY_PRICE1.
        m_Buy = rootView.findViewById(R.id.quote_stock_ll_buy_container);
        setBuySellButtonBackground(OrderForm.OrderSide.BUY, m_Buy);
        m_Buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newOrder(OrderForm.OrderSide.BUY, SymbolQuote.QuoteField.SELL_PRICE1);
            }
        });


        m_Sell = rootView.findViewById(R.id.quote_stock_ll_sell_container);
        setBuySellButtonBackground(OrderForm.OrderSide.SELL, m_Sell);
        m_Sell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newOrder(OrderForm.OrderSide.SELL, SymbolQuote.QuoteField.BUY_PRICE1);
            }
        });

        // Shared handler for the order-book rows. The bar, volume and price views of one level all
        // make the same call, with the side of the row tapped, so tapping buy level 3 opens a BUY
        // order at BUY_PRICE3. Ids not listed match no case and do nothing.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.order_book_buy_vol1_v:
                    case R.id.order_book_buy_vol1_tv:
                    case R.id.order_book_buy_price1_tv: {
                        newOrder(OrderForm.OrderSide.BUY, SymbolQuote.QuoteField.BUY_PRICE1);
                        break;
                    }
                    case R.id.order_book_buy_vol2_v:
                    case R.id.order_book_buy_vol2_tv:
                    case R.id.order_book_buy_price2_tv: {
                        newOrder(OrderForm.OrderSide.BUY, SymbolQuote.QuoteField.BUY_PRICE2);
                        break;
                    }
                    case R.id.order_book_buy_vol3_v:
                    case R.id.order_book_buy_vol3_tv:
                    case R.id.order_book_buy_price3_tv: {
                        newOrder(OrderForm.OrderSide.BUY, SymbolQuote.QuoteField.BUY_PRICE3);
                        break;
                    }
                    case R.id.order_book_buy_vol4_v:
                    case R.id.order_book_buy_vol4_tv:
                    case R.id.order_book_buy_price4_tv: {
                        newOrder(OrderForm.OrderSide.BUY, SymbolQuote.QuoteField.BUY_PRICE4);
                        break;
                    }
                    case R.id.order_book_buy_vol5_v:
                    case R.id.order_book_buy_vol5_tv:
                    case R.id.order_book_buy_price5_tv: {
                        newOrder(OrderForm.OrderSide.BUY, SymbolQuote.QuoteField.BUY_PRICE5);
                        break;
                    }

                    case R.id.order_book_sell_vol1_v:
                    case R.id.order_book_sell_vol1_tv:
                    case R.id.order_book_sell_price1_tv: {
                        newOrder(OrderForm.OrderSide.SELL, SymbolQuote.QuoteField.SELL_PRICE1);
                        break;
                    }
                    case R.id.order_book_sell_vol2_v:
                    case R.id.order_book_sell_vol2_tv:
                    case R.id.order_book_sell_price2_tv: {
                        newOrder(OrderForm.OrderSide.SELL, SymbolQuote.QuoteField.SELL_PRICE2);
                        break;
                    }
                    case R.id.order_book_sell_vol3_v:
                    case R.id.order_book_sell_vol3_tv:
                    case R.id.order_book_sell_price3_tv: {
                        newOrder(OrderForm.OrderSide.SELL, SymbolQuote.QuoteField.SELL_PRICE3);
                        break;
                    }
                    case R.id.order_book_sell_vol4_v:
                    case R.id.order_book_sell_vol4_tv:
                    case R.id.order_book_sell_price4_tv: {
                        newOrder(OrderForm.OrderSide.SELL, SymbolQuote.QuoteField.SELL_PRICE4);
                        break;
                    }
                    case R.id.order_book_sell_vol5_v:
                    case R.id.order_book_sell_vol5_tv:
                    case R.id.order_book_sell_price5_tv: {
                        newOrder(OrderForm.OrderSide.SELL, SymbolQuote.QuoteField.SELL_PRICE5);
                        break;
                    }
                }
            }
        };

        // Each bar also gets the shared handler. These are the views whose widths
        // updateSymbolVolBar changes.
        m_BuyVolBar1 = rootView.findViewById(R.id.order_book_buy_vol1_v);
        m_BuyVolBar2 = rootView.findViewById(R.id.order_book_buy_vol2_v);
        m_BuyVolBar3 = rootView.findViewById(R.id.order_book_buy_vol3_v);
        m_BuyVolBar4 = rootView.findViewById(R.id.order_book_buy_vol4_v);
        m_BuyVolBar5 = rootView.findViewById(R.id.order_book_buy_vol5_v);

        m_BuyVolBar1.setOnClickListener(clickListener);
        m_BuyVolBar2.setOnClickListener(clickListener);
        m_BuyVolBar3.setOnClickListener(clickListener);
        m_BuyVolBar4.setOnClickListener(clickListener);
        m_BuyVolBar5.setOnClickListener(clickListener);

        m_SellVolBar1 = rootView.findViewById(R.id.order_book_sell_vol1_v);
        m_SellVolBar2 = rootView.findViewById(R.id.order_book_sell_vol2_v);
        m_SellVolBar3 = rootView.findViewById(R.id.order_book_sell_vol3_v);
        m_SellVolBar4 = rootView.findViewById(R.id.order_book_sell_vol4_v);
        m_SellVolBar5 = rootView.findViewById(R.id.order_book_sell_vol5_v);

        m_SellVolBar1.setOnClickListener(clickListener);
        m_SellVolBar2.setOnClickListener(clickListener);
        m_SellVolBar3.setOnClickListener(clickListener);
        m_SellVolBar4.setOnClickListener(clickListener);
        m_SellVolBar5.setOnClickListener(clickListener);

        m_TvBuyVol1 = rootView.findViewById(R.id.order_book_buy_vol1_tv);
        m_TvBuyVol2 = rootView.findViewById(R.id.order_book_buy_vol2_tv);
        m_TvBuyVol3 = rootView.findViewById(R.id.order_book_buy_vol3_tv);
        m_TvBuyVol4 = rootView.findViewById(R.id.order_book_buy_vol4_tv);
        m_TvBuyVol5 = rootView.findViewById(R.id.order_book_buy_vol5_tv);

        m_TvBuyVol1.setOnClickListener(clickListener);
        m_TvBuyVol2.setOnClickListener(clickListener);
        m_TvBuyVol3.setOnClickListener(clickListener);
        m_TvBuyVol4.setOnClickListener(clickListener);
        m_TvBuyVol5.setOnClickListener(clickListener);

        m_TvSellVol1 = rootView.findViewById(R.id.order_book_sell_vol1_tv);
        m_TvSellVol2 = rootView.findViewById(R.id.order_book_sell_vol2_tv);
        m_TvSellVol3 = rootView.findViewById(R.id.order_book_sell_vol3_tv);
        m_TvSellVol4 = rootView.findViewById(R.id.order_book_sell_vol4_tv);
        m_TvSellVol5 = rootView.findViewById(R.id.order_book_sell_vol5_tv);

        m_TvSellVol1.setOnClickListener(clickListener);
        m_TvSellVol2.setOnClickListener(clickListener);
        m_TvSellVol3.setOnClickListener(clickListener);
        m_TvSellVol4.setOnClickListener(clickListener);
        m_TvSellVol5.setOnClickListener(clickListener);


        m_TvBuyPrice1 = rootView.findViewById(R.id.order_book_buy_price1_tv);
        m_TvBuyPrice2 = rootView.findViewById(R.id.order_book_buy_price2_tv);
        m_TvBuyPrice3 = rootView.findViewById(R.id.order_book_buy_price3_tv);
        m_TvBuyPrice4 = rootView.findViewById(R.id.order_book_buy_price4_tv);
        m_TvBuyPrice5 = rootView.findViewById(R.id.order_book_buy_price5_tv);

        m_TvBuyPrice1.setOnClickListener(clickListener);
        m_TvBuyPrice2.setOnClickListener(clickListener);
        m_TvBuyPrice3.setOnClickListener(clickListener);
        m_TvBuyPrice4.setOnClickListener(clickListener);
        m_TvBuyPrice5.setOnClickListener(clickListener);

        // Price cells get a thin square outline. The volume views and bars keep whatever
        // background the layout gives them.
        setOrderBookPriceStrokeBackground(m_TvBuyPrice1);
        setOrderBookPriceStrokeBackground(m_TvBuyPrice2);
        setOrderBookPriceStrokeBackground(m_TvBuyPrice3);
        setOrderBookPriceStrokeBackground(m_TvBuyPrice4);
        setOrderBookPriceStrokeBackground(m_TvBuyPrice5);


        m_TvSellPrice1 = rootView.findViewById(R.id.order_book_sell_price1_tv);
        m_TvSellPrice2 = rootView.findViewById(R.id.order_book_sell_price2_tv);
        m_TvSellPrice3 = rootView.findViewById(R.id.order_book_sell_price3_tv);
        m_TvSellPrice4 = rootView.findViewById(R.id.order_book_sell_price4_tv);
        m_TvSellPrice5 = rootView.findViewById(R.id.order_book_sell_price5_tv);

        m_TvSellPrice1.setOnClickListener(clickListener);
        m_TvSellPrice2.setOnClickListener(clickListener);
        m_TvSellPrice3.setOnClickListener(clickListener);
        m_TvSellPrice4.setOnClickListener(clickListener);
        m_TvSellPrice5.setOnClickListener(clickListener);

        setOrderBookPriceStrokeBackground(m_TvSellPrice1);
        setOrderBookPriceStrokeBackground(m_TvSellPrice2);
        setOrderBookPriceStrokeBackground(m_TvSellPrice3);
        setOrderBookPriceStrokeBackground(m_TvSellPrice4);
        setOrderBookPriceStrokeBackground(m_TvSellPrice5);


        // Clicking a tab button only changes which button is selected, through selectSubModule.
        // Backgrounds and text colours follow that selected state.
        m_TvOrderBookButton = rootView.findViewById(R.id.quote_stock_order_book_tv);
        m_TvTrendChartButton = rootView.findViewById(R.id.quote_stock_trend_chart_tv);
        m_TvTechnicalChartButton = rootView.findViewById(R.id.quote_stock_technical_chart_tv);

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

        // Backgrounds and text colours are state lists keyed on selected and pressed. The call to
        // selectSubModule below then marks one button selected so the look switches.
        setSubModuleButtonBackground(m_TvOrderBookButton);
        setSubModuleButtonBackground(m_TvTrendChartButton);
        setSubModuleButtonBackground(m_TvTechnicalChartButton);

        setSubModuleButtonTextColor(m_TvOrderBookButton);
        setSubModuleButtonTextColor(m_TvTrendChartButton);
        setSubModuleButtonTextColor(m_TvTechnicalChartButton);

        // Restores the tab kept in m_SubModule. This is ORDER_BOOK unless an earlier view of this
        // fragment changed it.
        selectSubModule(m_SubModule);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the keyboard listener installed in onViewCreated. After this, keyboard changes
        // no longer write m_KeyboardUp or clear focus once this fragment's views are gone.
        BaseApplication.getInstance().getActivityManager().setKeyboardListener(null);
    }

    /**
     * On reconnection this repeats onResume apart from the event-bus registration: it re-requests
     * symbol info, resubscribes the stock and repaints. A false status does nothing.
     */
    @Override
    public void connectionStatusChange(boolean status) {
        if (status) {
            MasterApplication masterApplication = (MasterApplication) BaseApplication.getInstance();
            // When re-connected, subscribe again
            masterApplication.getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Stock, m_Symbol.getCode());

            ArrayList<SymbolQuote> needSubscribe = new ArrayList<>();
            needSubscribe.add(m_Symbol);
            masterApplication.getEventTracker().getQuoteManager().subscribeQuotes(needSubscribe);
            // An event listing every QuoteField makes the update methods redraw each view that has
            // a case, using the values already held in m_Symbol and m_IndexSymbol, without waiting
            // for new data.
            onQuoteUpdate(new Event_QuoteUpdate(m_Symbol, new HashSet<>(Arrays.asList(SymbolQuote.QuoteField.values()))));
            onQuoteUpdate(new Event_QuoteUpdate(m_IndexSymbol, new HashSet<>(Arrays.asList(SymbolQuote.QuoteField.values()))));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MasterApplication masterApplication = (MasterApplication) BaseApplication.getInstance();

        // Registration comes before the requests below, so the answers they trigger can reach
        // onQuoteUpdate and onSymbolInfoUpdate. Because onPause unregisters, events are handled
        // only between onResume and onPause.
        masterApplication.getEventTracker().getQuoteManager().getEventBus().register(this);
        // Asks for the stock's symbol info; the answer, through onSymbolInfoUpdate, refreshes the
        // name shown in the symbol box.
        masterApplication.getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Stock, m_Symbol.getCode());

        // Only the stock is put on the subscription list; the index is repainted from cached
        // values below.
        ArrayList<SymbolQuote> needSubscribe = new ArrayList<>();
        needSubscribe.add(m_Symbol);

        masterApplication.getEventTracker().getQuoteManager().subscribeQuotes(needSubscribe);
        onQuoteUpdate(new Event_QuoteUpdate(m_Symbol, new HashSet<>(Arrays.asList(SymbolQuote.QuoteField.values()))));
        onQuoteUpdate(new Event_QuoteUpdate(m_IndexSymbol, new HashSet<>(Arrays.asList(SymbolQuote.QuoteField.values()))));
    }

    @Override
    public void onPause() {
        super.onPause();

        MasterApplication masterApplication = (MasterApplication) BaseApplication.getInstance();

        // Drops the quote subscription and then stops event delivery. onResume rebuilds both.
        masterApplication.getEventTracker().getQuoteManager().unsubscribeQuotes();
        masterApplication.getEventTracker().getQuoteManager().getEventBus().unregister(this);
    }

    /**
     * The event bus calls this on a background thread, and onResume and connectionStatusChange
     * also call it directly. The update methods post every view change to the UI thread. The
     * event's symbol is matched by identity, with the index checked first, and events for any
     * other symbol are ignored.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onQuoteUpdate(Event_QuoteUpdate pEvent) {
        if (m_IndexSymbol == pEvent.m_Symbol) {
            updateIndexSymbolQuote(pEvent.m_UpdateFileds);
        } else if (m_Symbol == pEvent.m_Symbol) {
            updateSymbolQuote(pEvent.m_UpdateFileds);
        }

        String TAG_QUOTE_UPDATE = "onQuoteUpdate() called with: pEvent = [" + pEvent + "]";
    }

    /**
     * Handles the answer to requestSymbolInfo, and posts all view work to m_EdSymbolName. If the
     * returned id equals the current code, only the label text is refreshed, and a different id
     * goes to changeSymbol. With no info but an error message, the label is restored, focus
     * dropped and a one-button dialog shown; with no info and no message, nothing changes.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSymbolInfoUpdate(final Event_SymbolInfoUpdate event) {
        if (event.m_SymbolInfo != null) {
            if (m_Symbol.getCode().equals(event.m_SymbolInfo.id)) {
                m_EdSymbolName.post(new Runnable() {
                    @Override
                    public void run() {
                        m_EdSymbolName.setText(String.format(Locale.ENGLISH, "(%s) %s", event.m_SymbolInfo.id, event.m_SymbolInfo.name));
                    }
                });
            } else {
                m_EdSymbolName.post(new Runnable() {
                    @Override
                    public void run() {
                        changeSymbol(event.m_SymbolInfo.id);
                    }
                });
            }
        } else {
            m_EdSymbolName.post(new Runnable() {
                @Override
                public void run() {
                    if (event.m_ErrMsg != null) {
                        m_EdSymbolName.clearFocus();
                        m_EdSymbolName.setText(String.format(Locale.ENGLISH, "(%s) %s", m_Symbol.getCode(), m_Symbol.getName()));

                        ArrayList<DialogActivity.DialogButton> buttons = new ArrayList<>();
                        buttons.add(new DialogActivity.DialogButton(R.string.sys_ok, "0", null));

                        // The dialog opens on the current activity, tagged by the first argument,
                        // with the system message title, the event's error text and centred
                        // gravity.
                        BaseApplication.getInstance().getCurrentActivity().showDialogInternal("QuoteDetailStockSymbolInfoErr", BaseApplication.getInstance().getString(R.string.sys_msg), event.m_ErrMsg, buttons, Gravity.CENTER);
                    }
                }
            });
        }
    }

    public void changeSymbol(String symbolId) {

    }

    /**
     * The set-taking overloads loop and call the single-field versions. Each of those posts one
     * Runnable, so a full repaint queues one task per QuoteField.
     */
    private void updateIndexSymbolQuote(HashSet<SymbolQuote.QuoteField> quoteFields) {
        for (SymbolQuote.QuoteField quoteField : quoteFields) {
            updateIndexSymbolQuote(quoteField);
        }
    }

    private void updateSymbolQuote(HashSet<SymbolQuote.QuoteField> quoteFields) {
        for (SymbolQuote.QuoteField quoteField : quoteFields) {
            updateSymbolQuote(quoteField);
        }
    }

    /**
     * Posting through m_TvIndexAmount moves the work onto the UI thread. Only four fields affect
     * the index row; any other QuoteField matches no case, and its posted task does nothing.
     */
    private void updateIndexSymbolQuote(final SymbolQuote.QuoteField quoteField) {
        m_TvIndexAmount.post(new Runnable() {
            @Override
            public void run() {
                switch (quoteField) {
                    case DEAL_PRICE: {
                        m_TvIndexPrice.setText(m_IndexSymbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE));
                        m_TvIndexPrice.setTextColor(m_IndexSymbol.getTrend(SymbolQuote.QuoteField.DEAL_PRICE).getColor());
                        break;
                    }
                    case DEAL_COUNT: {
                        m_TvIndexAmount.setText(m_IndexSymbol.getValue(SymbolQuote.QuoteField.DEAL_COUNT));
                        break;
                    }
                    case UP_DOWN: {
                        String upDown = m_IndexSymbol.getValue(SymbolQuote.QuoteField.UP_DOWN);

                        // A leading "+" is added only when the trend is UP, the text is non-empty
                        // and it has no "-". For example, "12.5" shows as "+12.5", while "-3.0" or
                        // an empty value is shown as given. The colour always follows the trend.
                        if (!TextUtils.isEmpty(upDown) && m_IndexSymbol.getTrend(SymbolQuote.QuoteField.UP_DOWN) == SymbolQuote.PriceTrend.UP) {
                            if (!upDown.contains("-")) {
                                m_TvIndexUpDown.setText(String.format(Locale.ENGLISH, "%s%s", "+", upDown));
                            } else {
                                m_TvIndexUpDown.setText(upDown);
                            }
                        } else {
                            m_TvIndexUpDown.setText(upDown);
                        }

                        m_TvIndexUpDown.setTextColor(m_IndexSymbol.getTrend(SymbolQuote.QuoteField.UP_DOWN).getColor());
                        break;
                    }
                    case UP_DOWN_MARGIN: {
                        // Wraps the value as, for example, "(1.23%)". The stock row uses the
                        // spaced form "( 1.23% )".
                        m_TvIndexUpDownMargin.setText(String.format(Locale.ENGLISH, "(%s%s)", m_IndexSymbol.getValue(SymbolQuote.QuoteField.UP_DOWN_MARGIN), "%"));
                        m_TvIndexUpDownMargin.setTextColor(m_IndexSymbol.getTrend(SymbolQuote.QuoteField.UP_DOWN_MARGIN).getColor());
                        break;
                    }
                }
            }
        });
    }

    private void updateSymbolQuote(final SymbolQuote.QuoteField quoteField) {
        m_TvDealPrice.post(new Runnable() {
            @Override
            public void run() {
                switch (quoteField) {
                    // BUY_PRICE1 also fills m_TvSellPrice, the price shown with the Sell button,
                    // which newOrder uses for sell orders from that button.
                    case BUY_PRICE1: {
                        m_TvBuyPrice1.setText(m_Symbol.getValue(SymbolQuote.QuoteField.BUY_PRICE1));
                        m_TvBuyPrice1.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE1).getColor());

                        m_TvSellPrice.setText(m_Symbol.getValue(SymbolQuote.QuoteField.BUY_PRICE1));

                        break;
                    }

                    case BUY_PRICE2: {
                        m_TvBuyPrice2.setText(m_Symbol.getValue(SymbolQuote.QuoteField.BUY_PRICE2));
                        m_TvBuyPrice2.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE2).getColor());
                        break;
                    }

                    case BUY_PRICE3: {
                        m_TvBuyPrice3.setText(m_Symbol.getValue(SymbolQuote.QuoteField.BUY_PRICE3));
                        m_TvBuyPrice3.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE3).getColor());
                        break;
                    }

                    case BUY_PRICE4: {
                        m_TvBuyPrice4.setText(m_Symbol.getValue(SymbolQuote.QuoteField.BUY_PRICE4));
                        m_TvBuyPrice4.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE4).getColor());
                        break;
                    }

                    case BUY_PRICE5: {
                        m_TvBuyPrice5.setText(m_Symbol.getValue(SymbolQuote.QuoteField.BUY_PRICE5));
                        m_TvBuyPrice5.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE5).getColor());
                        break;
                    }

                    // SELL_PRICE1 also fills m_TvBuyPrice, the price shown with the Buy button,
                    // which newOrder uses for buy orders from that button.
                    case SELL_PRICE1: {
                        m_TvSellPrice1.setText(m_Symbol.getValue(SymbolQuote.QuoteField.SELL_PRICE1));
                        m_TvSellPrice1.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE1).getColor());

                        m_TvBuyPrice.setText(m_Symbol.getValue(SymbolQuote.QuoteField.SELL_PRICE1));

                        break;
                    }

                    case SELL_PRICE2: {
                        m_TvSellPrice2.setText(m_Symbol.getValue(SymbolQuote.QuoteField.SELL_PRICE2));
                        m_TvSellPrice2.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE2).getColor());
                        break;
                    }

                    case SELL_PRICE3: {
                        m_TvSellPrice3.setText(m_Symbol.getValue(SymbolQuote.QuoteField.SELL_PRICE3));
                        m_TvSellPrice3.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE3).getColor());
                        break;
                    }

                    case SELL_PRICE4: {
                        m_TvSellPrice4.setText(m_Symbol.getValue(SymbolQuote.QuoteField.SELL_PRICE4));
                        m_TvSellPrice4.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE4).getColor());
                        break;
                    }

                    case SELL_PRICE5: {
                        m_TvSellPrice5.setText(m_Symbol.getValue(SymbolQuote.QuoteField.SELL_PRICE5));
                        m_TvSellPrice5.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE5).getColor());
                        break;
                    }

                    // Volumes are shown as text only, with no trend colour. The bar widths come
                    // from the separate VOL_PERCENT fields further down.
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

                    case DEAL_PRICE: {
                        m_TvDealPrice.setText(m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE));
                        m_TvDealPrice.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.DEAL_PRICE).getColor());
                        break;
                    }
                    case DEAL_COUNT: {
                        m_TvDealCount.setText(m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_COUNT));
                        break;
                    }
                    case UP_DOWN: {
                        String upDown = m_Symbol.getValue(SymbolQuote.QuoteField.UP_DOWN);

                        // Same sign rule as the index row: "+" is added only for a non-empty UP
                        // value without a "-".
                        if (!TextUtils.isEmpty(upDown) && m_Symbol.getTrend(SymbolQuote.QuoteField.UP_DOWN) == SymbolQuote.PriceTrend.UP) {
                            if (!upDown.contains("-")) {
                                m_TvUpDown.setText(String.format(Locale.ENGLISH, "%s%s", "+", m_Symbol.getValue(SymbolQuote.QuoteField.UP_DOWN)));
                            } else {
                                m_TvUpDown.setText(m_Symbol.getValue(SymbolQuote.QuoteField.UP_DOWN));
                            }
                        } else {
                            m_TvUpDown.setText(m_Symbol.getValue(SymbolQuote.QuoteField.UP_DOWN));
                        }

                        m_TvUpDown.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.UP_DOWN).getColor());
                        break;
                    }
                    case UP_DOWN_MARGIN: {
                        m_TvUpDownMargin.setText(String.format(Locale.ENGLISH, "( %s%s )", m_Symbol.getValue(SymbolQuote.QuoteField.UP_DOWN_MARGIN), "%"));
                        m_TvUpDownMargin.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.UP_DOWN_MARGIN).getColor());
                        break;
                    }
                    case HIGH_LIMIT: {
                        m_TvHighLimit.setText(m_Symbol.getValue(SymbolQuote.QuoteField.HIGH_LIMIT));
                        m_TvHighLimit.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.HIGH_LIMIT).getColor());
                        break;
                    }
                    case LOW_LIMIT: {
                        m_TvLowLimit.setText(m_Symbol.getValue(SymbolQuote.QuoteField.LOW_LIMIT));
                        m_TvLowLimit.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.LOW_LIMIT).getColor());
                        break;
                    }
                    // Drops the milliseconds, so "09:30:15.250" becomes "09:30:15". Text that does
                    // not parse prints a stack trace and is shown unchanged.
                    case SYS_TIME: {
                        String time = m_Symbol.getValue(SymbolQuote.QuoteField.SYS_TIME);
                        try {
                            Date date = (new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH)).parse(time);
                            time = (new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)).format(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        m_TvSysTime.setText(time);
                        break;
                    }

                    // Each percent field resizes the bar of the same level on the same side.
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

    /**
     * Reads the level's volume ratio from m_Symbol and writes it into the bar's percent width. The
     * bar's layout params must be PercentRelativeLayout.LayoutParams, or the cast fails. A
     * NumberFormatException from the ratio leaves volPercent at 0, which the extreme branch
     * applies as an empty bar.
     */
    private void updateSymbolVolBar(View updateBar, SymbolQuote.QuoteField quoteField) {
        float volPercent = 0;
        try {
            volPercent = m_Symbol.getVolumeRatio(quoteField);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // The PercentLayoutInfo is changed in place, and requestLayout makes the parent apply the
        // new width.
        PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) updateBar.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = layoutParams.getPercentLayoutInfo();

        // Extremes are always applied; otherwise relayout only when the ratio moved by more than 0.02
        if(volPercent == 0 || volPercent == 1) {
            percentLayoutInfo.widthPercent = volPercent;
            updateBar.requestLayout();
        } else {
            // With a current width of 0.40, a new ratio of 0.41 changes nothing, while 0.43 or
            // 0.37 is applied. This keeps small fluctuations from relaying out the bar on every
            // tick.
            if (volPercent > percentLayoutInfo.widthPercent + 0.02f) {
                percentLayoutInfo.widthPercent = volPercent;
                updateBar.requestLayout();
            } else if (volPercent < percentLayoutInfo.widthPercent - 0.02f) {
                percentLayoutInfo.widthPercent = volPercent;
                updateBar.requestLayout();
            }
        }
    }

    /**
     * Builds an OrderForm from m_Symbol, the accepted quantity, the selected mode and kind, and
     * the price held in the given quote field, then shows it in a new StockOrderPopup. Nothing
     * happens when m_Symbol is null.
     */
    private void newOrder(OrderForm.OrderSide side, SymbolQuote.QuoteField quoteField) {
        if (m_Symbol != null) {
            OrderForm orderForm = new OrderForm();
            orderForm.setSymbol(m_Symbol);
            // The shown quantity goes to setOrderQuantity. The value 1 is used if the text does not
            // parse as a long.
            try {
                orderForm.setOrderQuantity(Long.parseLong(m_TvOrderQuantity.getText().toString()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                orderForm.setOrderQuantity(1);
            }

            OrderForm.TradeMode mode = m_OrderModeSpinner.getValue();
            OrderForm.OrderKind kind = m_OrderKindSpinner.getValue();

            // Odd-lot orders are allowed only with the GENERAL kind. Any other kind shows an error
            // message, and no popup is opened.
            if (mode == OrderForm.TradeMode.ODD_LOT && kind != OrderForm.OrderKind.GENERAL) {
                BaseApplication.getInstance().getCurrentActivity().showMessage("", BaseApplication.getInstance().getString(R.string.odd_lot_margin_purchase_and_short_sale_err));

                return;
            }

            orderForm.setMode(mode);
            orderForm.setKind(kind);

            // The price-limit type and ROD time in force are fixed here, so the popup receives
            // them preset.
            orderForm.setPriceLimit(OrderForm.PriceLimitType.PRICE_LIMIT);
            orderForm.setTimeInForce(OrderForm.TimeInForce.ROD);
            orderForm.setSide(side);
            // The price is the quote's current text for the chosen field at the moment of the tap;
            // for example, the Buy button passes SELL_PRICE1.
            orderForm.setPrice(m_Symbol.getValue(quoteField));

            // setAccount receives the current account from the data store.
            orderForm.setAccount(((MasterApplication)BaseApplication.getInstance()).getDataStore().getFirstStockAccount());

            // Dismisses a still-open popup so only one order form is shown, then replaces the
            // reference.
            if (m_PopupStockOrder != null && m_PopupStockOrder.isShowing()) {
                m_PopupStockOrder.dismissIfShowing();
            }
            m_PopupStockOrder = new StockOrderPopup(BaseApplication.getInstance().getCurrentActivity(), orderForm);
            m_PopupStockOrder.show();
        }
    }

    /**
     * Marks exactly one tab button selected and stores the choice. The state-list backgrounds and
     * text colours render that selected state.
     */
    private void selectSubModule(SubModule subModule) {
        switch (subModule) {
            case ORDER_BOOK: {
                m_TvOrderBookButton.setSelected(true);
                m_TvTrendChartButton.setSelected(false);
                m_TvTechnicalChartButton.setSelected(false);
                break;
            }
            case TREND_CHART: {
                m_TvOrderBookButton.setSelected(false);
                m_TvTrendChartButton.setSelected(true);
                m_TvTechnicalChartButton.setSelected(false);
                break;
            }
            case TECHNICAL_CHART: {
                m_TvOrderBookButton.setSelected(false);
                m_TvTrendChartButton.setSelected(false);
                m_TvTechnicalChartButton.setSelected(true);
                break;
            }
        }

        // Stored after the buttons change, so m_SubModule names the tab whose button is selected.
        m_SubModule = subModule;
    }

    /**
     * Empty, non-numeric, zero and negative input is ignored, and the previous quantity stays
     * shown. Values above the maximum are clamped to it and a message is shown. The maximum is 999
     * in ODD_LOT mode and otherwise the stock market's getLimit.
     */
    private void setQuantity(String newQuantity) {
        if (!TextUtils.isEmpty(newQuantity)) {
            try {
                // "12" is accepted, while "1.5" or "abc" throws NumberFormatException, which is
                // swallowed below.
                long quantity = Long.parseLong(newQuantity);

                // The limit is read on every call, and the mode check that follows uses the mode
                // current at that moment.
                long maxQuantity = SymbolCache.MarketType.Stock.getLimit();

                if (m_OrderModeSpinner.getValue() == OrderForm.TradeMode.ODD_LOT) {
                    maxQuantity = 999;
                }

                if (0 < quantity && quantity <= maxQuantity) {
                    m_TvOrderQuantity.setText(String.valueOf(quantity));
                } else if (quantity > maxQuantity) {
                    m_TvOrderQuantity.setText(String.valueOf(maxQuantity));
                    // The clamped value is written before the message is shown, so the label never
                    // holds more than the maximum.
                    BaseApplication.getInstance().getCurrentActivity().showMessage("", BaseApplication.getInstance().getString(R.string.exceed_max_quantity));
                }
            } catch (NumberFormatException ignoredException) {

            }
        }
    }

    /**
     * Builds the rounded background for the Buy or Sell button. BUY uses one colour set and every
     * other side uses the other, while the disabled colours are the same for both. Corners are 15
     * dp and the outline width passed to setStroke is 1 pixel.
     */
    private void setBuySellButtonBackground(OrderForm.OrderSide side, View view) {
        int buyFillColor = 0;
        int buyPressFillColor = 0;
        int buyPressFillColor2 = 0;
        int buyDisableFillColor = 0;

        int buyStrokeColor = 0;
        int buyPressStrokeColor = 0;
        int buyPressStrokeColor2 = 0;
        int buyDisableStrokeColor = 0;

        if (side == OrderForm.OrderSide.BUY) {
            buyFillColor = Color.parseColor("#F0595A");
            buyPressFillColor = Color.parseColor("#F0595A");
            buyPressFillColor2 = Color.parseColor("#F0595A");
            buyDisableFillColor = Color.parseColor("#D1D1D1");

            buyStrokeColor = Color.parseColor("#F0595A");
            buyPressStrokeColor = Color.parseColor("#F0595A");
            buyPressStrokeColor2 = Color.parseColor("#F0595A");
            buyDisableStrokeColor = Color.parseColor("#D1D1D1");
        } else {
            buyFillColor = Color.parseColor("#00A249");
            buyPressFillColor = Color.parseColor("#00A249");
            buyPressFillColor2 = Color.parseColor("#00A249");
            buyDisableFillColor = Color.parseColor("#D1D1D1");

            buyStrokeColor = Color.parseColor("#00A249");
            buyPressStrokeColor = Color.parseColor("#00A249");
            buyPressStrokeColor2 = Color.parseColor("#00A249");
            buyDisableStrokeColor = Color.parseColor("#D1D1D1");
        }

        int cornerRadius = (int) CommonUtils.dpToPx(15);

        GradientDrawable buy1 = new GradientDrawable();
        buy1.setCornerRadii(new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius });
        buy1.setStroke(1,
                buyStrokeColor,
                0,
                0);
        buy1.setColor(buyFillColor);

        GradientDrawable buy2 = new GradientDrawable();
        buy2.setCornerRadii(new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius });
        buy2.setStroke(1,
                buyPressStrokeColor,
                0, 0);
        buy2.setColor(buyPressFillColor);

        GradientDrawable buy3 = new GradientDrawable();
        buy3.setCornerRadii(new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius });
        buy3.setStroke(1,
                buyPressStrokeColor2,
                0, 0);
        buy3.setColor(buyPressFillColor2);

        GradientDrawable buy4 = new GradientDrawable();
        buy4.setCornerRadii(new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius });
        buy4.setStroke(1,
                buyDisableStrokeColor,
                0,
                0);
        buy4.setColor(buyDisableFillColor);

        // The four drawables go to CommonUtils.buildStateDrawableWithDefault in the order of the
        // colours they were built from: fill, press, second press, disable.
        ViewCompat.setBackground(view, CommonUtils.buildStateDrawableWithDefault(buy1,
                buy2,
                buy3,
                buy4));
    }

    /**
     * Square 1 dp light outline with a transparent fill, used for the order-book price cells.
     */
    private void setOrderBookPriceStrokeBackground(View view) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 });

        gradientDrawable.setStroke((int) CommonUtils.dpToPx(1),
                Color.parseColor("#efefef"),
                0,
                0);
        gradientDrawable.setColor(Color.TRANSPARENT);

        view.setBackground(gradientDrawable);
    }

    /**
     * Rounded tab background with a white fill in every state. The outline uses the medium grey
     * normally and the second colour resource when selected or pressed; corners are 17 dp and the
     * stroke is 1 dp.
     */
    private void setSubModuleButtonBackground(View view) {
        int fillColor = 0;
        int pressedFillColor = 0;
        int focusFillColor = 0;

        int strokeColor = 0;
        int pressedStrokeColor = 0;
        int focusStrokeColor = 0;

        fillColor = Color.parseColor("#FFFFFF");
        pressedFillColor = Color.parseColor("#FFFFFF");
        focusFillColor = Color.parseColor("#FFFFFF");

        strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.medium_grey, null);
        pressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.masterlink_red, null);
        focusStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.masterlink_red, null);

        int cornerRadius = (int) CommonUtils.dpToPx(17);
        int strokeWidth = (int) CommonUtils.dpToPx(1);

        GradientDrawable gradientDrawable1 = new GradientDrawable();
        gradientDrawable1.setCornerRadii(new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius });
        gradientDrawable1.setStroke(strokeWidth,
                strokeColor,
                0,
                0);
        gradientDrawable1.setColor(fillColor);

        GradientDrawable gradientDrawable2 = new GradientDrawable();
        gradientDrawable2.setCornerRadii(new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius });
        gradientDrawable2.setStroke(strokeWidth,
                pressedStrokeColor,
                0, 0);
        gradientDrawable2.setColor(pressedFillColor);

        GradientDrawable gradientDrawable3 = new GradientDrawable();
        gradientDrawable3.setCornerRadii(new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius });
        gradientDrawable3.setStroke(strokeWidth,
                focusStrokeColor,
                0, 0);
        gradientDrawable3.setColor(focusFillColor);

        int[] attr = { android.R.attr.state_selected };
        int[] attr2 = { android.R.attr.state_pressed };
        int[] attr3 = { };

        // A StateListDrawable uses the first entry whose states match. Selected is therefore
        // checked before pressed, and the empty set, which matches any state, must come last to
        // act as the default.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(attr, gradientDrawable2);
        stateListDrawable.addState(attr2, gradientDrawable3);
        stateListDrawable.addState(attr3, gradientDrawable1);

        ViewCompat.setBackground(view, stateListDrawable);
    }

    /**
     * Uses the same first-match order as the tab background: selected, then pressed, then the
     * empty default. Both active states get focusColor.
     */
    private ColorStateList createColorStateList(int defaultColor, int focusColor) {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected },
                new int[] { android.R.attr.state_pressed },
                new int[] {}
        };
        int[] colors = new int[] {
                focusColor,
                focusColor,
                defaultColor
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Text uses the medium grey normally and the second colour resource when selected or pressed,
     * matching the tab background outline.
     */
    private void setSubModuleButtonTextColor(TextView textView) {
        ColorStateList colorStateList = createColorStateList(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.medium_grey, null),
                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.masterlink_red, null));
        textView.setTextColor(colorStateList);
    }

    public static StateListDrawable createStateDrawable(Drawable normalDrawable, Drawable pressedDrawable, Drawable focusedDrawable) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, pressedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, focusedDrawable);
        stateListDrawable.addState(new int[]{}, normalDrawable);
        return stateListDrawable;
    }

    @Override
    public boolean onBackPress() {
        return super.onBackPress();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Installed once the view exists and removed in onDestroyView. It records whether the
        // keyboard is up. When the keyboard closes, a focused EditText loses focus, which fires
        // its focus listener: the symbol box restores its label, and the quantity field commits
        // through setQuantity.
        BaseApplication.getInstance().getActivityManager().setKeyboardListener(isUp -> {
            m_KeyboardUp = isUp;

            if (!isUp) {
                View focus = BaseApplication.getInstance().getCurrentActivity().getCurrentFocus();

                if (focus != null && focus instanceof EditText) {
                    BaseApplication.getInstance().getCurrentActivity().getCurrentFocus().clearFocus();
                }
            }
        });
    }
}
