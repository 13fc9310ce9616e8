/*
 * Drives a screen for entering a pair of touch-price option orders marked OCO on one option
 * contract. Two blocks of trigger price, order price, type, strategy, time in force and side share
 * one symbol, one quantity and one account, and the confirm button packs both blocks into
 * OrderForm objects for a TwoSymbolTouchPriceDialog. Setup is event driven: the product-list event
 * picks a valid product id and month and requests symbol info, and that reply picks a strike,
 * creates m_Symbol and subscribes its quotes. The first matching quote seeds both touch prices and
 * ends the loading overlay. Event-bus registration follows pause and resume, and whenever
 * updateConnectionUI sees no network, no sync or a non-resumed fragment, it clears quotes and
 * inputs and starts a retry countdown.
 */
package com.lorvino.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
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
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.network.NetworkStatus;
import com.lorvino.common.network.NetworkUtil;
import com.lorvino.event.ajax.Event_GetTouchPriceProduct;
import com.lorvino.event.mqtt.Event_DestroySymbolInfo;
import com.lorvino.event.mqtt.Event_QuoteUpdate;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity.DialogButton;
import com.lorvino.pkt.mqtt.response.GetTouchPriceProductData;
import com.lorvino.popup.TextBinder;
import com.lorvino.popup.TouchPricePopup;
import com.lorvino.popup.TwoSymbolTouchPriceDialog;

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

/**
 * Overrides the BaseFragment hooks connectionStatusChange and networkChange, and both of them end
 * in updateConnectionUI, which decides whether the screen shows as usable or as reconnecting.
 */
public class TouchPriceExOptionOCO_Fragment extends BaseFragment {

    /**
     * Key into the fragment's own arguments bundle. onDestroyView writes whether the app bar sat
     * at its top position, and onCreateView reads it back, so the expanded state survives a view
     * rebuild while this fragment instance lives.
     */
    private final String APP_BAR_LAYOUT_EXPANDED_CACHE_KEY = "Touch_Price_Ex_Option_OCO_App_Bar_Layout_Expanded_Cache_Key";

    /**
     * Full-screen cover shown under either loading overlay; its no-op click listener swallows taps
     * so inputs beneath it cannot be used while loading.
     */
    private View m_Mask;
    private ProgressBar m_ProgressBar;
    /**
     * The initial and connection overlays share m_Mask and m_ProgressBar, so hideMask and
     * hideProgressBar only hide them once neither overlay is VISIBLE.
     */
    private RelativeLayout m_RlInitProgress;
    private RelativeLayout m_RlConnectionProgress;
    private TextView m_TvConnection;
    private TextView m_TvTitle;
    private View m_TitleBarBg;
    private AppBarLayout m_AppBarLayout;
    /**
     * Retry countdown started by initTimer; it is non-null only between start and cancelTimer,
     * which cancels it and resets the field to null.
     */
    private CountDownTimer m_CountDownTimer;

    /**
     * Symbol selection read from the arguments in onCreate. m_Month and m_StrikePrice may start
     * null and are filled in by the product-list and symbol-info event handlers.
     */
    private String m_ProdId;
    private String m_Month;
    private String m_CP;
    private String m_StrikePrice;

    private TextView m_TvSymbolCP;
    private TextView m_TvSymbolName;
    private TextView m_TvSymbolMonth;
    private TextView m_TvSymbolPrice;
    private View m_SymbolMonth;
    private View m_SymbolPrice;
    /**
     * Null until the first product-list event is handled; afterwards it holds the months of
     * m_ValidProdId, or an empty list when no product matched. A non-null list plus a non-empty
     * m_ValidProdId is the condition used everywhere before requesting symbol info.
     */
    private ArrayList<String> m_ValidMonthList;
    /**
     * Strike prices offered for m_Month; onSymbolInfoUpdate replaces the whole list, and the price
     * spinner reads this field whenever it asks for items.
     */
    private ArrayList<String> m_PriceList = new ArrayList<>();

    private TextView m_TvBuyPrice;
    private TextView m_TvSellPrice;
    private TextView m_TvDealPrice;
    /**
     * The get-order-price buttons are enabled or disabled by the order-type spinners, so market
     * order types block both the price edit and this picker.
     */
    private TextView mTvGetOrderPrice;
    private TextView mTvGetOrderPrice2;
    /**
     * Each price row pairs a label TextView holding the committed value with an EditText used only
     * while typing; the focus listeners in onCreateView move text from the edit into the label
     * through validation.
     */
    private TextView m_TvTouchPrice;
    private EditText m_EdTouchPrice;
    private TextView m_TvOrderPrice;
    private EditText m_EdOrderPrice;
    private TextView m_TvOrderQuantity;
    private EditText m_EdOrderQuantity;
    private TextView m_TvOrderType;
    private TextView m_TvOrderStrategy;
    private TextView m_TvOrderRole;
    private TextView m_TvBuy;
    private TextView m_TvSell;
    private TextView m_TvOrderPrice2;
    private EditText m_EdOrderPrice2;

    /**
     * Side of block one, read only when newTouchPrice builds the first OrderForm; selectBuySell
     * keeps it and the buttons' selected state in step.
     */
    private OrderForm.OrderSide m_BSSide;
    /**
     * TextBinder bindings for block one; the order-type binding also rewrites the time-in-force
     * binding and enables or disables the price inputs.
     */
    private TextBinder.Binding<String> m_GetTouchPriceSpinner;
    private TextBinder.Binding<String> m_GetOrderPriceSpinner;
    private TextBinder.Binding<String> m_MonthSpinner;
    private TextBinder.Binding<String> m_PriceSpinner;
    private TextBinder.Binding<OrderForm.OrderType> m_OrderTypeSpinner;
    private TextBinder.Binding<OrderForm.OrderStrategy> m_OrderStrategySpinner;
    private TextBinder.Binding<OrderForm.TimeInForce> m_OrderRoleSpinner;
    private View m_OrderType;
    private View m_OrderStrategy;
    private View m_OrderRole;

    /**
     * Bindings and views for block two, mirroring block one. Block two has only a quantity label
     * because setQuantity always writes the same value into both quantity labels.
     */
    private TextBinder.Binding<String> m_GetTouchPriceSpinner2;
    private TextBinder.Binding<String> m_GetOrderPriceSpinner2;
    private TextBinder.Binding<OrderForm.OrderType> m_OrderTypeSpinner2;
    private TextBinder.Binding<OrderForm.OrderStrategy> m_OrderStrategySpinner2;
    private TextBinder.Binding<OrderForm.TimeInForce> m_OrderRoleSpinner2;
    private TextView m_TvTouchPrice2;
    private EditText m_EdTouchPrice2;
    private TextView m_TvOrderQuantity2;
    private TextView m_TvOrderType2;
    private TextView m_TvOrderStrategy2;
    private TextView m_TvOrderRole2;
    private TextView m_TvBuy2;
    private TextView m_TvSell2;
    private View m_OrderType2;
    private View m_OrderStrategy2;
    private View m_OrderRole2;

    /**
     * Quote object of the chosen contract; null until onSymbolInfoUpdate resolves a strike. While
     * it is null the price setters and get-price buttons do nothing and newTouchPrice builds no
     * orders.
     */
    private SymbolQuote m_Symbol;
    /**
     * Last product-list event received; onSymbolInfoUpdate ignores every update until this is set.
     */
    private Event_GetTouchPriceProduct m_TouchPriceProductEvent;

    private TouchPricePopup<String> m_PopupTouchPriceProduct;

    /**
     * Starts true so a fragment used outside a pager still registers in onResume;
     * setUserVisibleHint(false) turns the lifecycle-driven pause and resume off.
     */
    private boolean m_bInViewPager = true;
    /**
     * Updated by the keyboard listener set in onViewCreated and read by the touch listener on the
     * keyboard-check view.
     */
    private boolean m_KeyboardUp = false;

    /**
     * Set only when the product list contains m_ProdId with at least one month; symbol-info
     * requests and month changes use this id rather than m_ProdId.
     */
    private String m_ValidProdId;

    /**
     * The chained assignment sets both m_BSSide and m_BSSide2 to BUY, so both blocks start on the
     * buy side before onCreateView applies it to the buttons.
     */
    private OrderForm.OrderSide m_BSSide2 = m_BSSide = OrderForm.OrderSide.BUY;
    /**
     * Kept so that a second press of the confirm button dismisses the previous dialog before a new
     * one is built.
     */
    private TwoSymbolTouchPriceDialog<Boolean> m_PopupOptionTouchPriceTwoSymbol;
    /**
     * Fallback quantity used whenever a quantity is missing, not positive or not a whole number;
     * it is also what the minus button bottoms out at.
     */
    private int m_DefQuantity = 1;

    @Override
    public void onAttach(Activity activity) {
        // Set before super.onAttach runs, so the base class already sees this fragment as not the
        // main one during attach.
        m_IsMainFragment = false;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must return a bundle here, or the next line throws. Product id defaults
        // to "TXO" and option-type code to "C", while month and strike price may be absent and are
        // resolved later from events.
        Bundle arguments = getArguments();
        m_ProdId = arguments.getString("TouchPriceOptionExKeySymbolProdId", "TXO");
        m_Month = arguments.getString("TouchPriceOptionExKeySymbolMonth");
        m_CP = arguments.getString("TouchPriceOptionExKeySymbolCP", "C");
        m_StrikePrice = arguments.getString("TouchPriceOptionExKeySymbolStrikePrice");
        // Strategy picker for block one offering NEW and CLOSE; its apply only hides the passed
        // view, and it starts on NEW.
        m_OrderStrategySpinner = new TextBinder.Binding<OrderForm.OrderStrategy>() {
            @Override
            protected List<OrderForm.OrderStrategy> getItems() {
                ArrayList<OrderForm.OrderStrategy> result = new ArrayList<>();
                result.add(OrderForm.OrderStrategy.NEW);
                result.add(OrderForm.OrderStrategy.CLOSE);

                return result;
            }

            @Override
            protected void apply(View disable, TextView label) {
                disable.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.OrderStrategy value) {
                return value.getDisplayName();
            }
        };
        m_OrderStrategySpinner.setValue(OrderForm.OrderStrategy.NEW);

        m_OrderStrategySpinner2 = new TextBinder.Binding<OrderForm.OrderStrategy>() {
            @Override
            protected List<OrderForm.OrderStrategy> getItems() {
                ArrayList<OrderForm.OrderStrategy> result = new ArrayList<>();
                result.add(OrderForm.OrderStrategy.NEW);
                result.add(OrderForm.OrderStrategy.CLOSE);

                return result;
            }

            @Override
            protected void apply(View disable, TextView label) {
                disable.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.OrderStrategy value) {
                return value.getDisplayName();
            }
        };
        m_OrderStrategySpinner2.setValue(OrderForm.OrderStrategy.NEW);

        // Time-in-force items depend on the type spinner's current value: LIMIT offers every
        // TimeInForce value, any other type offers only FOK and IOC. The value is read when items
        // are requested, not when this object is built.
        m_OrderRoleSpinner = new TextBinder.Binding<OrderForm.TimeInForce>() {
            @Override
            protected List<OrderForm.TimeInForce> getItems() {
                if (m_OrderTypeSpinner.getValue() == OrderForm.OrderType.LIMIT) {
                    return Arrays.asList(OrderForm.TimeInForce.values());
                } else {
                    ArrayList<OrderForm.TimeInForce> result = new ArrayList<>();
                    result.add(OrderForm.TimeInForce.FOK);
                    result.add(OrderForm.TimeInForce.IOC);

                    return result;
                }
            }

            @Override
            protected void apply(View disable, TextView label) {
                disable.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.TimeInForce value) {
                return value.name();
            }
        };
        // This must be IOC before the type spinner is created and set to MARKET_PROTECTION below:
        // that setValue only touches m_TvOrderRole, still null during onCreate, when the role
        // differs from IOC.
        m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.IOC);

        m_OrderRoleSpinner2 = new TextBinder.Binding<OrderForm.TimeInForce>() {
            @Override
            protected List<OrderForm.TimeInForce> getItems() {
                if (m_OrderTypeSpinner2.getValue() == OrderForm.OrderType.LIMIT) {
                    return Arrays.asList(OrderForm.TimeInForce.values());
                } else {
                    ArrayList<OrderForm.TimeInForce> result = new ArrayList<>();
                    result.add(OrderForm.TimeInForce.FOK);
                    result.add(OrderForm.TimeInForce.IOC);

                    return result;
                }
            }

            @Override
            protected void apply(View disable, TextView label) {
                disable.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.TimeInForce value) {
                return value.name();
            }
        };
        m_OrderRoleSpinner2.setValue(OrderForm.TimeInForce.IOC);

        // Order-type picker for block one offering LIMIT, MARKET and MARKET_PROTECTION.
        m_OrderTypeSpinner = new TextBinder.Binding<OrderForm.OrderType>() {
            @Override
            protected List<OrderForm.OrderType> getItems() {
                return Arrays.asList(OrderForm.OrderType.LIMIT, OrderForm.OrderType.MARKET, OrderForm.OrderType.MARKET_PROTECTION);
            }

            // Re-applies the enabled state of the order-price edit and its picker from the current
            // type; the null checks cover calls made before onCreateView has found those views.
            @Override
            protected void prepare() {
                super.prepare();
                OrderForm.OrderType selection = getValue();

                if ((selection == OrderForm.OrderType.MARKET) || (selection == OrderForm.OrderType.MARKET_PROTECTION)) {
                    if (m_EdOrderPrice != null) {
                        m_EdOrderPrice.setEnabled(false);
                    }

                    if (mTvGetOrderPrice != null) {
                        mTvGetOrderPrice.setEnabled(false);
                    }
                }
                else {
                    if (m_EdOrderPrice != null) {
                        m_EdOrderPrice.setEnabled(true);
                    }

                    if (mTvGetOrderPrice != null) {
                        mTvGetOrderPrice.setEnabled(true);
                    }
                }
            }

            @Override
            protected void apply(View disable, TextView label) {
                disable.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.OrderType value) {
                return value.getDisplayName();
            }

            // Keeps time in force consistent with type. Market types force IOC and disable the
            // price inputs; LIMIT forces ROD, enables them and copies the current touch-price
            // label text into the order-price label as a starting limit price. super.setValue runs
            // first, so the stored type is already new.
            @Override
            public void setValue(OrderForm.OrderType newValue) {
                super.setValue(newValue);

                if ((newValue == OrderForm.OrderType.MARKET) || (newValue == OrderForm.OrderType.MARKET_PROTECTION)) {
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
                }
                else {
                    if (m_OrderRoleSpinner.getValue() != OrderForm.TimeInForce.ROD) {
                        m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.ROD);
                        m_TvOrderRole.setText(OrderForm.TimeInForce.ROD.getLabel());
                    }

                    if (m_EdOrderPrice != null) {
                        m_EdOrderPrice.setEnabled(true);
                        // Copies the touch-price label text as it is, without passing it through
                        // setOrderPrice's validation.
                        m_TvOrderPrice.setText(m_TvTouchPrice.getText());
                    }

                    if (mTvGetOrderPrice != null) {
                        mTvGetOrderPrice.setEnabled(true);
                    }
                }
            }
        };
        // Default type; during onCreate the views are still null, so only the stored value changes
        // and the role stays IOC.
        m_OrderTypeSpinner.setValue(OrderForm.OrderType.MARKET_PROTECTION);

        // Same rules as the block-one type spinner, applied only to block two's role spinner,
        // price edit, price label and picker.
        m_OrderTypeSpinner2 = new TextBinder.Binding<OrderForm.OrderType>() {
            @Override
            protected List<OrderForm.OrderType> getItems() {
                return Arrays.asList(OrderForm.OrderType.LIMIT, OrderForm.OrderType.MARKET, OrderForm.OrderType.MARKET_PROTECTION);
            }

            @Override
            protected void prepare() {
                super.prepare();
                OrderForm.OrderType selection = getValue();

                if ((selection == OrderForm.OrderType.MARKET) || (selection == OrderForm.OrderType.MARKET_PROTECTION)) {
                    if (m_EdOrderPrice2 != null) {
                        m_EdOrderPrice2.setEnabled(false);
                    }

                    if (mTvGetOrderPrice2 != null) {
                        mTvGetOrderPrice2.setEnabled(false);
                    }
                }
                else {
                    if (m_EdOrderPrice2 != null) {
                        m_EdOrderPrice2.setEnabled(true);
                    }

                    if (mTvGetOrderPrice2 != null) {
                        mTvGetOrderPrice2.setEnabled(true);
                    }
                }
            }

            @Override
            protected void apply(View disable, TextView label) {
                disable.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.OrderType value) {
                return value.getDisplayName();
            }

            @Override
            public void setValue(OrderForm.OrderType newValue) {
                super.setValue(newValue);

                if ((newValue == OrderForm.OrderType.MARKET) || (newValue == OrderForm.OrderType.MARKET_PROTECTION)) {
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
                }
                else {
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
        };
        m_OrderTypeSpinner2.setValue(OrderForm.OrderType.MARKET_PROTECTION);

        // Touch-price picker for block one; items and current value both fall back to the deal
        // price, then the reference close, when nothing is entered yet.
        m_GetTouchPriceSpinner = new TextBinder.Binding<String>() {
            @Override
            protected CharSequence formatItem(String item) {
                return item;
            }

            @Override
            protected void apply(View disable, TextView label) {
            }

            // Asks the symbol's getCodesFor for the list belonging to the deal price, or to the
            // reference close when the deal price reads as NaN; the list stays empty when there is
            // no symbol or both fields are NaN.
            @Override
            protected List<String> getItems() {
                List<String> result = new ArrayList<>();

                SymbolQuote symbol = m_Symbol;

                if (symbol != null) {
                    if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                        result = symbol.getCodesFor(21, symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE));
                    } else if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                        result = symbol.getCodesFor(21, symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE));
                    }
                }

                return result;
            }

            // A chosen value goes through setTouchPrice with no snackbar, which validates it and
            // also copies it into the order price.
            @Override
            public void setValue(String newValue) {
                super.setValue(newValue);
                setTouchPrice(newValue, false);
            }

            // Returns the label text, or when that is empty the deal price or reference close
            // normalized by BigDecimal: "17000.00" strips to 1.7E+4 and prints as "17000". Without
            // a symbol or either field it returns the empty string.
            @Override
            public String getValue() {
                String value = m_TvTouchPrice.getText().toString();
                if (TextUtils.isEmpty(value)) {
                    SymbolQuote symbol = m_Symbol;

                    if (symbol != null) {
                        if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                            value = new BigDecimal(symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)).stripTrailingZeros().toPlainString();
                        } else if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                            value = new BigDecimal(symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE)).stripTrailingZeros().toPlainString();
                        }
                    }
                }
                return value;
            }
        };

        // Block-two twin of the touch-price picker; its setValue writes through setTouchPrice2.
        m_GetTouchPriceSpinner2 = new TextBinder.Binding<String>() {
            @Override
            protected CharSequence formatItem(String item) {
                return item;
            }

            @Override
            protected void apply(View disable, TextView label) {
            }

            @Override
            protected List<String> getItems() {
                List<String> result = new ArrayList<>();

                SymbolQuote symbol = m_Symbol;

                if (symbol != null) {
                    if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                        result = symbol.getCodesFor(21, symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE));
                    } else if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                        result = symbol.getCodesFor(21, symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE));
                    }
                }

                return result;
            }

            @Override
            public void setValue(String newValue) {
                super.setValue(newValue);
                setTouchPrice2(newValue, false);
            }

            @Override
            public String getValue() {
                String value = m_TvTouchPrice2.getText().toString();
                if (TextUtils.isEmpty(value)) {
                    SymbolQuote symbol = m_Symbol;

                    if (symbol != null) {
                        if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                            value = new BigDecimal(symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)).stripTrailingZeros().toPlainString();
                        } else if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                            value = new BigDecimal(symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE)).stripTrailingZeros().toPlainString();
                        }
                    }
                }
                return value;
            }
        };

        // Order-price picker for block one; unlike the touch-price picker, its item list is built
        // around its own current value.
        m_GetOrderPriceSpinner = new TextBinder.Binding<String>() {
            @Override
            protected CharSequence formatItem(String item) {
                return item;
            }

            @Override
            protected void apply(View disable, TextView label) {
            }

            // getValue supplies the order-price label, or the quote fallback when the label is
            // empty, and the items come from getCodesFor for that price.
            @Override
            protected List<String> getItems() {
                List<String> result = new ArrayList<>();

                SymbolQuote symbol = m_Symbol;

                if (symbol != null) {
                    String value = getValue();
                    if (!TextUtils.isEmpty(value)) {
                        result = symbol.getCodesFor(21, value);
                    } else {
                        if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                            result = symbol.getCodesFor(21, symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE));
                        } else if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                            result = symbol.getCodesFor(21, symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE));
                        }
                    }
                }

                return result;
            }

            // A chosen value goes through setOrderPrice with no snackbar; a rejected value clears
            // the order-price label.
            @Override
            public void setValue(String newValue) {
                super.setValue(newValue);
                setOrderPrice(newValue, false);
            }

            @Override
            public String getValue() {
                String value = m_TvOrderPrice.getText().toString();
                if (TextUtils.isEmpty(value)) {
                    SymbolQuote symbol = m_Symbol;

                    if (symbol != null) {
                        if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                            value = new BigDecimal(symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)).stripTrailingZeros().toPlainString();
                        } else if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                            value = new BigDecimal(symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE)).stripTrailingZeros().toPlainString();
                        }
                    }
                }
                return value;
            }
        };

        // Block-two twin of the order-price picker, reading and writing m_TvOrderPrice2.
        m_GetOrderPriceSpinner2 = new TextBinder.Binding<String>() {
            @Override
            protected CharSequence formatItem(String item) {
                return item;
            }

            @Override
            protected void apply(View disable, TextView label) {
            }

            @Override
            protected List<String> getItems() {
                List<String> result = new ArrayList<>();

                SymbolQuote symbol = m_Symbol;

                if (symbol != null) {
                    String value = getValue();
                    if (!TextUtils.isEmpty(value)) {
                        result = symbol.getCodesFor(21, value);
                    } else {
                        if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                            result = symbol.getCodesFor(21, symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE));
                        } else if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                            result = symbol.getCodesFor(21, symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE));
                        }
                    }
                }

                return result;
            }

            @Override
            public void setValue(String newValue) {
                super.setValue(newValue);
                setOrderPrice2(newValue, false);
            }

            @Override
            public String getValue() {
                String value = m_TvOrderPrice2.getText().toString();
                if (TextUtils.isEmpty(value)) {
                    SymbolQuote symbol = m_Symbol;

                    if (symbol != null) {
                        if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                            value = new BigDecimal(symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)).stripTrailingZeros().toPlainString();
                        } else if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                            value = new BigDecimal(symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE)).stripTrailingZeros().toPlainString();
                        }
                    }
                }
                return value;
            }
        };

        // Month picker: items are m_ValidMonthList and the value is m_Month. setValue stores
        // nothing itself; it calls changeSymbol with the valid product id, the new month, a null
        // strike price and the current option-type code.
        m_MonthSpinner = new TextBinder.Binding<String>() {
            @Override
            protected CharSequence formatItem(String item) {
                return item;
            }

            // Dims the passed view to 40% alpha, removes its click listener and clears the label
            // text.
            @Override
            protected void apply(View disable, TextView label) {
                disable.setAlpha(0.4f);
                disable.setOnClickListener(null);
                label.setText(null);
            }

            @Override
            protected List<String> getItems() {
                return m_ValidMonthList;
            }

            @Override
            public String getValue() {
                return m_Month;
            }

            @Override
            public void setValue(String newValue) {
                changeSymbol(m_ValidProdId, newValue, null, m_CP);
            }
        };

        // Strike-price picker: items are m_PriceList and the value is m_StrikePrice; setValue
        // calls changeSymbol with the current month and option-type code and the new strike.
        m_PriceSpinner = new TextBinder.Binding<String>() {
            @Override
            protected CharSequence formatItem(String item) {
                return item;
            }

            @Override
            protected void apply(View disable, TextView label) {
                disable.setAlpha(0.4f);
                disable.setOnClickListener(null);
                label.setText(null);
            }

            @Override
            protected List<String> getItems() {
                return m_PriceList;
            }

            @Override
            public String getValue() {
                return m_StrikePrice;
            }

            @Override
            public void setValue(String newValue) {
                changeSymbol(m_ValidProdId, m_Month, newValue, m_CP);
            }
        };
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Builds the screen, wires every input to the bindings created in onCreate, shows the
        // initial loading overlay and posts the product-list query.
        View root = inflater.inflate(R.layout.fragment_touch_price_option_oco_ex, container, false);

        // init title
        m_TitleBarBg = root.findViewById(R.id.title_bar_bg);
        m_TvTitle = (TextView) root.findViewById(R.id.title_bar_title_tv);
        m_TvConnection = (TextView) root.findViewById(R.id.title_bar_connection_tv);

        m_Mask = root.findViewById(R.id.touch_price_option_oco_ex_mask);
        m_ProgressBar = (ProgressBar) root.findViewById(R.id.touch_price_option_oco_ex_progress_bar);
        // The empty listener makes the mask consume taps instead of letting them reach views
        // underneath.
        m_Mask.setOnClickListener(v -> {
        });

        m_RlInitProgress = (RelativeLayout) root.findViewById(R.id.touch_price_option_oco_ex_init_progress_rl);
        m_RlConnectionProgress = (RelativeLayout) root.findViewById(R.id.touch_price_option_oco_ex_connection_progress_rl);

        View backMLImgV = root.findViewById(R.id.touch_price_option_oco_ex_back_mlimg);
        // Back goes through the current activity's onBackPressed rather than this fragment's own
        // activity reference.
        backMLImgV.setOnClickListener(v -> {
            BaseApplication.getInstance().getCurrentActivity().onBackPressed();
        });

        // On ACTION_DOWN while the keyboard is up, hides it and consumes the touch; otherwise
        // returns false so the touch continues. The keyboard listener set in onViewCreated clears
        // EditText focus when it reports the keyboard down, and that blur is what commits typed
        // values.
        root.findViewById(R.id.touch_price_option_oco_ex_check_keyboard).setOnTouchListener((v, event) -> {
            if ((event.getAction() == MotionEvent.ACTION_DOWN) && m_KeyboardUp) {
                BaseApplication.getInstance().getActivityManager().hideKeyboard();
                return true;
            }

            return false;
        });

        m_AppBarLayout = (AppBarLayout) root.findViewById(R.id.app_bar_layout);
        // Restores the expansion saved by onDestroyView; on first display the key is absent and
        // the bar starts collapsed.
        m_AppBarLayout.setExpanded(getArguments().getBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false));

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) m_AppBarLayout.getLayoutParams();
        // A fresh behavior whose drag callback always returns true, so the app bar can be dragged
        // directly by touch.
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return true;
            }
        });
        layoutParams.setBehavior(behavior);

        // init symbol info
        m_TvSymbolCP = (TextView) root.findViewById(R.id.touch_price_option_oco_ex_symbol_cp_tv);
        // fromCode may return null for an unknown code, in which case the label keeps its layout
        // text.
        SymbolQuote.OptionType optionType = SymbolQuote.OptionType.fromCode(m_CP);
        if (optionType != null) {
            m_TvSymbolCP.setText(optionType.getUpperCaseLabel());
        }
        setButtonBackground(m_TvSymbolCP);

        // Flips PUT to CALL and CALL to PUT, passing null for an unknown code; it passes m_ProdId
        // from the arguments, not m_ValidProdId.
        m_TvSymbolCP.setOnClickListener(v -> {
            if (SymbolQuote.OptionType.PUT == SymbolQuote.OptionType.fromCode(m_CP)) {
                changeSymbol(m_ProdId, m_Month, m_StrikePrice, SymbolQuote.OptionType.CALL.getCode());
            } else if (SymbolQuote.OptionType.CALL == SymbolQuote.OptionType.fromCode(m_CP)) {
                changeSymbol(m_ProdId, m_Month, m_StrikePrice, SymbolQuote.OptionType.PUT.getCode());
            } else {
                changeSymbol(m_ProdId, m_Month, m_StrikePrice, null);
            }
        });

        //option exchange txo
        TextView txoOptionTV = (TextView) root.findViewById(R.id.touch_price_option_oco_ex_txo_tv);
        initDefOptionButton(txoOptionTV);

        //set touch price 1
        View getTouchPriceTV = root.findViewById(R.id.touch_price_option_oco_ex_get_touch_price_tv);
        // Acts only with a symbol whose reference close is a number; the deal price is not
        // required. A throwaway View is bound to the spinner with no label and clicked, so the
        // binder's click handling runs, and any chosen value reaches setTouchPrice only through
        // the spinner's setValue override.
        getTouchPriceTV.setOnClickListener(v -> {
            SymbolQuote symbol = m_Symbol;
            if ((symbol != null) && !Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                View wv = new View(BaseApplication.getInstance().getCurrentActivity());
                TextBinder.bind(wv, null, m_GetTouchPriceSpinner);
                wv.performClick();
            }
        });
        setGetPriceBackground(getTouchPriceTV);

        //set touch price 2
        View getTouchPriceTV2 = root.findViewById(R.id.touch_price_option_oco_2_ex_get_touch_price_tv);
        // Same throwaway-view pattern for block two's touch price.
        getTouchPriceTV2.setOnClickListener(v -> {
            SymbolQuote symbol = m_Symbol;
            if ((symbol != null) && !Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                View wv = new View(BaseApplication.getInstance().getCurrentActivity());
                TextBinder.bind(wv, null, m_GetTouchPriceSpinner2);
                wv.performClick();
            }
        });
        setGetPriceBackground(getTouchPriceTV2);

        //set order price 1
        mTvGetOrderPrice = (TextView) root.findViewById(R.id.touch_price_option_oco_ex_get_order_price_tv);
        // Same pattern for the order price. The order-type spinner calls setEnabled(false) on this
        // view for market types, and a disabled view does not deliver taps to this listener.
        mTvGetOrderPrice.setOnClickListener(v -> {
            SymbolQuote symbol = m_Symbol;
            if ((symbol != null) && !Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                View wv = new View(BaseApplication.getInstance().getCurrentActivity());
                TextBinder.bind(wv, null, m_GetOrderPriceSpinner);
                wv.performClick();
            }
        });
        setGetPriceBackground(mTvGetOrderPrice);

        //set order price 2
        mTvGetOrderPrice2 = (TextView) root.findViewById(R.id.touch_price_option_oco_2_ex_get_order_price_tv);
        // Block-two order-price picker, enabled and disabled by m_OrderTypeSpinner2.
        mTvGetOrderPrice2.setOnClickListener(v -> {
            SymbolQuote symbol = m_Symbol;
            if ((symbol != null) && !Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                View wv = new View(BaseApplication.getInstance().getCurrentActivity());
                TextBinder.bind(wv, null, m_GetOrderPriceSpinner2);
                wv.performClick();
            }
        });
        setGetPriceBackground(mTvGetOrderPrice2);

        TextView accountTV = (TextView) root.findViewById(R.id.touch_price_option_oco_ex_account_tv);
        // Shows the first option account in the form returned by normalizeFuturesAccountCode;
        // newTouchPrice puts the raw account into the orders.
        accountTV.setText(((MasterApplication) BaseApplication.getInstance()).getDataStore().normalizeFuturesAccountCode(((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstOptionAccount()));

        // Account badge: 6dp rounded corners, fill and stroke taken from the same color, and a
        // stroke width of 1 raw pixel.
        float radius = CommonUtils.dpToPx(6);
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_account_bg, null);
        int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_account_bg, null);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        gradientDrawable.setStroke(1, strokeColor, 0, 0);
        gradientDrawable.setColor(fillColor);

        ViewCompat.setBackground(accountTV, gradientDrawable);

        m_TvSymbolName = (TextView) root.findViewById(R.id.touch_price_option_oco_ex_symbol_name_tv);

        radius = CommonUtils.dpToPx(6);
        strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_symbol_stroke, null);
        fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_symbol_bg, null);

        gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        gradientDrawable.setStroke((int) CommonUtils.dpToPx(1), strokeColor, 0, 0);
        gradientDrawable.setColor(fillColor);

        ViewCompat.setBackground(m_TvSymbolName, gradientDrawable);


        m_TvBuyPrice = (TextView) root.findViewById(R.id.touch_price_option_oco_ex_buy_price_tv);
        m_TvSellPrice = (TextView) root.findViewById(R.id.touch_price_option_oco_ex_sell_price_tv);
        m_TvDealPrice = (TextView) root.findViewById(R.id.touch_price_option_oco_ex_deal_price_tv);

        View oco1SettingRl = root.findViewById(R.id.touch_price_option_oco_ex_setting_cl);
        View oco2SettingRl = root.findViewById(R.id.touch_price_option_oco_2_ex_setting_cl);

        // One rounded panel drawable with a 1dp stroke is built and then set on both OCO setting
        // panels.
        radius = CommonUtils.dpToPx(8);
        strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_setting_bg, null);
        fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_setting_bg, null);

        gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        int pixelDensityDependentStrokeWidth = (int) CommonUtils.dpToPx(1);

        gradientDrawable.setStroke(pixelDensityDependentStrokeWidth, strokeColor, 0, 0);
        gradientDrawable.setColor(fillColor);

        ViewCompat.setBackground(oco1SettingRl, gradientDrawable);

        ViewCompat.setBackground(oco2SettingRl, gradientDrawable);

        // init symbol
        m_SymbolMonth = root.findViewById(R.id.touch_price_option_oco_ex_symbol_month_rl);
        m_TvSymbolMonth = (TextView) root.findViewById(R.id.touch_price_option_oco_ex_symbol_month_tv);

        // Month text auto-sizes between 12dp and 16dp in 1px steps; the sizes are already
        // converted to pixels, hence COMPLEX_UNIT_PX.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvSymbolMonth, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        int sizeMin = (int) CommonUtils.dpToPx(12);
        int sizeMax = (int) CommonUtils.dpToPx(16);

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvSymbolMonth, sizeMin, sizeMax, 1, TypedValue.COMPLEX_UNIT_PX);
        setButtonBackground(m_SymbolMonth);

        m_TvSymbolPrice = (TextView) root.findViewById(R.id.touch_price_option_oco_ex_symbol_price_tv);
        m_SymbolPrice = root.findViewById(R.id.touch_price_option_oco_ex_symbol_price_rl);
        setButtonBackground(m_SymbolPrice);

        View touch1ConditionRl = root.findViewById(R.id.touch_price_option_oco_ex_touch_cond_rl);
        setButtonBackground(touch1ConditionRl, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_black1, null));

        View touch2ConditionRl = root.findViewById(R.id.touch_price_option_oco_2_ex_touch_cond_rl);
        setButtonBackground(touch2ConditionRl, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_black1, null));

        // setPriceBackground gives the edit an enabled and a disabled look and gives its container
        // a fixed look, which is what the order-type spinner's setEnabled calls switch between.
        m_EdTouchPrice = (EditText) root.findViewById(R.id.touch_price_option_oco_ex_touch_price_ed);
        m_TvTouchPrice = (TextView) root.findViewById(R.id.touch_price_option_oco_ex_touch_price_tv);
        setPriceBackground(m_EdTouchPrice, root.findViewById(R.id.touch_price_option_oco_ex_touch_price_rl));

        m_EdTouchPrice2 = (EditText) root.findViewById(R.id.touch_price_option_oco_2_ex_touch_price_ed);
        m_TvTouchPrice2 = (TextView) root.findViewById(R.id.touch_price_option_oco_2_ex_touch_price_tv);
        setPriceBackground(m_EdTouchPrice2, root.findViewById(R.id.touch_price_option_oco_2_ex_touch_price_rl));

        m_TvOrderPrice = (TextView) root.findViewById(R.id.touch_price_option_oco_ex_order_price_tv);
        m_EdOrderPrice = (EditText) root.findViewById(R.id.touch_price_option_oco_ex_order_price_ed);
        setPriceBackground(m_EdOrderPrice, root.findViewById(R.id.touch_price_option_oco_ex_order_price_rl));

        m_TvOrderPrice2 = (TextView) root.findViewById(R.id.touch_price_option_oco_2_ex_order_price_tv);
        m_EdOrderPrice2 = (EditText) root.findViewById(R.id.touch_price_option_oco_2_ex_order_price_ed);
        setPriceBackground(m_EdOrderPrice2, root.findViewById(R.id.touch_price_option_oco_2_ex_order_price_rl));

        // Focus hides the label so the edit shows. On blur, a visible label means the value was
        // already committed, so it returns; otherwise the text moves out of the edit through
        // setTouchPrice with errors shown. Typing "-5" fails the positive check, shows a snackbar
        // and resets the label to the deal price or reference close; empty input leaves the old
        // label.
        m_EdTouchPrice.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                m_TvTouchPrice.setVisibility(View.INVISIBLE);
            } else {
                if (m_TvTouchPrice.getVisibility() == View.VISIBLE) {
                    return;
                }

                String value = m_EdTouchPrice.getText().toString();
                m_EdTouchPrice.setText("");
                setTouchPrice(value, true);
                m_TvTouchPrice.setVisibility(View.VISIBLE);
            }
        });

        // Same commit pattern for the order price, except that a rejected value clears the label
        // instead of falling back to a quote.
        m_EdOrderPrice.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                m_TvOrderPrice.setVisibility(View.INVISIBLE);
            } else {
                if (m_TvOrderPrice.getVisibility() == View.VISIBLE) {
                    return;
                }

                String value = m_EdOrderPrice.getText().toString();
                m_EdOrderPrice.setText("");
                setOrderPrice(value, true);
                m_TvOrderPrice.setVisibility(View.VISIBLE);
            }
        });

        // Block-two touch-price commit through setTouchPrice2.
        m_EdTouchPrice2.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                m_TvTouchPrice2.setVisibility(View.INVISIBLE);
            } else {
                if (m_TvTouchPrice2.getVisibility() == View.VISIBLE) {
                    return;
                }

                String value = m_EdTouchPrice2.getText().toString();
                m_EdTouchPrice2.setText("");
                setTouchPrice2(value, true);
                m_TvTouchPrice2.setVisibility(View.VISIBLE);
            }
        });

        // Block-two order-price commit through setOrderPrice2.
        m_EdOrderPrice2.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                m_TvOrderPrice2.setVisibility(View.INVISIBLE);
            } else {
                if (m_TvOrderPrice2.getVisibility() == View.VISIBLE) {
                    return;
                }

                String value = m_EdOrderPrice2.getText().toString();
                m_EdOrderPrice2.setText("");
                setOrderPrice2(value, true);
                m_TvOrderPrice2.setVisibility(View.VISIBLE);
            }
        });

        //order quantity 1
        m_TvOrderQuantity = (TextView) root.findViewById(R.id.touch_price_option_oco_ex_order_quantity_tv);
        // Only block one has a quantity edit; block two's label mirrors it through setQuantity.
        m_EdOrderQuantity = (EditText) root.findViewById(R.id.touch_price_option_oco_ex_order_quantity_ed);
        setQuantityBackground(m_EdOrderQuantity);

        //order quantity 2
        m_TvOrderQuantity2 = (TextView) root.findViewById(R.id.touch_price_option_oco_2_ex_order_quantity_tv);
        setButtonBackground(root.findViewById(R.id.touch_price_option_oco_2_ex_order_quantity_rl),
                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_black1, null));

        // Writes the default quantity of 1 into both quantity labels.
        setQuantity(String.valueOf(m_DefQuantity), false);

        // Adds one to the label value; setQuantity then clamps anything above the option limit
        // back to the limit. Unparsable label text is fed back as it is, which setQuantity
        // replaces with the default.
        root.findViewById(R.id.touch_price_option_oco_ex_order_quantity_add_img).setOnClickListener(v -> {
            String quantity = m_TvOrderQuantity.getText().toString();
            if (!TextUtils.isEmpty(quantity)) {
                try {
                    long num = Long.parseLong(quantity);
                    setQuantity(String.valueOf(num + 1), false);
                } catch (NumberFormatException exp) {
                    setQuantity(quantity, false);
                }
            }
        });
        // Subtracts one; at "1" this gives 0, which fails the positive check in setQuantity and
        // resets both labels to m_DefQuantity, so the quantity never drops below 1.
        root.findViewById(R.id.touch_price_option_oco_ex_order_quantity_less_img).setOnClickListener(v -> {
            String quantity = m_TvOrderQuantity.getText().toString();
            if (!TextUtils.isEmpty(quantity)) {
                try {
                    long num = Long.parseLong(quantity);
                    setQuantity(String.valueOf(num - 1), false);
                } catch (NumberFormatException exp) {
                    setQuantity(quantity, false);
                }
            }
        });

        // Same commit pattern as the price edits, going through setQuantity with errors shown.
        m_EdOrderQuantity.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                m_TvOrderQuantity.setVisibility(View.INVISIBLE);
            } else {
                if (m_TvOrderQuantity.getVisibility() == View.VISIBLE) {
                    return;
                }

                String value = m_EdOrderQuantity.getText().toString();
                m_EdOrderQuantity.setText("");
                setQuantity(value, true);
                m_TvOrderQuantity.setVisibility(View.VISIBLE);
            }
        });

        //order type 1
        m_TvOrderType = (TextView) root.findViewById(R.id.touch_price_option_oco_ex_order_type_tv);
        m_OrderType = root.findViewById(R.id.touch_price_option_oco_ex_order_type_cl);
        // Binds each picker row to its label and binding object; these rows are bound again in
        // clearSetting after a reset.
        TextBinder.bind(m_OrderType, m_TvOrderType, m_OrderTypeSpinner);
        setButtonBackground(m_OrderType);

        //order type 2
        m_TvOrderType2 = (TextView) root.findViewById(R.id.touch_price_option_oco_2_ex_order_type_tv);
        m_OrderType2 = root.findViewById(R.id.touch_price_option_oco_2_ex_order_type_cl);
        TextBinder.bind(m_OrderType2, m_TvOrderType2, m_OrderTypeSpinner2);
        setButtonBackground(m_OrderType2);

        // order strategy 1
        m_TvOrderStrategy = (TextView) root.findViewById(R.id.touch_price_option_oco_ex_order_strategy_tv);
        m_OrderStrategy = root.findViewById(R.id.touch_price_option_oco_ex_order_strategy_rl);
        TextBinder.bind(m_OrderStrategy, m_TvOrderStrategy, m_OrderStrategySpinner);
        setButtonBackground(m_OrderStrategy);

        // order strategy 2
        m_TvOrderStrategy2 = (TextView) root.findViewById(R.id.touch_price_option_oco_2_ex_order_strategy_tv);
        m_OrderStrategy2 = root.findViewById(R.id.touch_price_option_oco_2_ex_order_strategy_rl);
        TextBinder.bind(m_OrderStrategy2, m_TvOrderStrategy2, m_OrderStrategySpinner2);
        setButtonBackground(m_OrderStrategy2);

        // order role 1
        m_TvOrderRole = (TextView) root.findViewById(R.id.touch_price_option_oco_ex_order_role_tv);
        m_OrderRole = root.findViewById(R.id.touch_price_option_oco_ex_order_role_rl);
        TextBinder.bind(m_OrderRole, m_TvOrderRole, m_OrderRoleSpinner);
        setButtonBackground(m_OrderRole);

        // order role 2
        m_TvOrderRole2 = (TextView) root.findViewById(R.id.touch_price_option_oco_2_ex_order_role_tv);
        m_OrderRole2 = root.findViewById(R.id.touch_price_option_oco_2_ex_order_role_rl);
        TextBinder.bind(m_OrderRole2, m_TvOrderRole2, m_OrderRoleSpinner2);
        setButtonBackground(m_OrderRole2);

        //touch 1 buy
        m_TvBuy = (TextView) root.findViewById(R.id.touch_price_option_oco_ex_touch_buy_tv);
        // Buy and sell buttons get side-specific state backgrounds; their selected flag, set by
        // selectBuySell, decides which look and text color show.
        setBuySellButtonBackground(OrderForm.OrderSide.BUY, m_TvBuy);
        setBuySellButtonTextColor(m_TvBuy);

        m_TvBuy.setOnClickListener(v -> selectBuySell(OrderForm.OrderSide.BUY));

        //touch 2 buy
        m_TvBuy2 = (TextView) root.findViewById(R.id.touch_price_option_oco_2_ex_touch_buy_tv);
        setBuySellButtonBackground(OrderForm.OrderSide.BUY, m_TvBuy2);
        setBuySellButtonTextColor(m_TvBuy2);

        m_TvBuy2.setOnClickListener(v -> selectBuySell2(OrderForm.OrderSide.BUY));

        //touch 1 sell
        m_TvSell = (TextView) root.findViewById(R.id.touch_price_option_oco_ex_touch_sell_tv);
        setBuySellButtonBackground(OrderForm.OrderSide.SELL, m_TvSell);
        setBuySellButtonTextColor(m_TvSell);

        m_TvSell.setOnClickListener(v -> selectBuySell(OrderForm.OrderSide.SELL));

        //touch 2 sell
        m_TvSell2 = (TextView) root.findViewById(R.id.touch_price_option_oco_2_ex_touch_sell_tv);
        setBuySellButtonBackground(OrderForm.OrderSide.SELL, m_TvSell2);
        setBuySellButtonTextColor(m_TvSell2);

        m_TvSell2.setOnClickListener(v -> selectBuySell2(OrderForm.OrderSide.SELL));

        // Applies the initial BUY side of both blocks to the buttons' selected state.
        selectBuySell(m_BSSide);
        selectBuySell2(m_BSSide2);

        // bottom action
        View resetTv = root.findViewById(R.id.touch_price_option_oco_ex_order_ok_tv);
        // The confirm button builds, validates and submits both orders through newTouchPrice.
        resetTv.setOnClickListener(v -> {
            newTouchPrice();
        });
        setActionButtonBackground(resetTv);

        View cancelTV = root.findViewById(R.id.touch_price_option_oco_ex_cancel_tv);
        // Cancel resets the inputs through clearSetting; it does not close the screen.
        cancelTV.setOnClickListener(v -> {
            clearSetting();
        });
        setActionButtonBackground(cancelTV);

        // The initial overlay stays up until onQuoteUpdate sees the first quote for m_Symbol.
        showInitLoading();

        // Posted on the root view so the query runs after this method returns and the view
        // hierarchy is in place.
        root.post(this::queryProductList);

        return root;
    }

    /**
     * Changing product passes null for month, strike price and option-type code.
     */
    public void changeProduct(String newProdId) {
        changeSymbol(newProdId, null, null, null);
    }

    public void changeSymbol(String newProdId, String newMonth, String newStrikePrice, String newCP) {
    }

    @Override
    public void connectionStatusChange(boolean connect) {
        // On reconnect, asks again for symbol info when a product was already resolved; the reply
        // reaches onSymbolInfoUpdate, which resubscribes quotes.
        if (connect) {
            String prodId = m_ValidProdId;
            ArrayList<String> monthList = m_ValidMonthList;
            if ((monthList != null) && !TextUtils.isEmpty(prodId)) {
                BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Option, prodId);
            }
        }

        // Network availability is read fresh here, while sync state comes from the callback
        // argument.
        updateConnectionUI(NetworkUtil.isNetworkAvailable(BaseApplication.getInstance()), connect);
    }

    public void hideInitLoading() {
        // May be called from any thread; off the main thread it reposts itself onto
        // m_RlInitProgress and does the work there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlInitProgress.post(this::hideInitLoading);
        } else {
            m_RlInitProgress.setVisibility(View.GONE);
            hideMask();
            hideProgressBar();
        }
    }

    /**
     * Any non-VISIBLE state counts as hidden, so the INVISIBLE connection overlay and the GONE
     * init overlay both let the mask go.
     */
    private void hideMask() {
        if (!(m_RlConnectionProgress.getVisibility() == View.VISIBLE) && !(m_RlInitProgress.getVisibility() == View.VISIBLE)) {
            m_Mask.setVisibility(View.GONE);
        }
    }

    private void hideProgressBar() {
        if (!(m_RlConnectionProgress.getVisibility() == View.VISIBLE) && !(m_RlInitProgress.getVisibility() == View.VISIBLE)) {
            m_ProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the single TXO product button: label from TouchPriceExOptionFragment.ProductType,
     * click goes to changeProduct("TXO"). It shows as selected only when m_ProdId is exactly
     * "TXO"; NON has no case in the switch, so anything else stays unselected.
     */
    private void initDefOptionButton(TextView textView) {
        textView.setText(TouchPriceExOptionFragment.ProductType.TXO.getLabel());

        setDefOptionButtonBackground(textView);
        setDefOptionButtonTextColor(textView);

        textView.setOnClickListener(v -> {
            changeProduct(TouchPriceExOptionFragment.ProductType.TXO.name());
        });

        ProductType type = ProductType.find(m_ProdId);

        switch (type) {
            case TXO: {
                textView.setSelected(true);
                break;
            }
        }
    }

    /**
     * Replaces any running countdown and starts a new one only while sync or the network is down.
     * The timer's onFinish calls back here, so a fresh 4-second countdown follows each one until
     * both are up again.
     */
    private void initTimer() {
        cancelTimer();

        boolean syncResult = ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected();
        boolean connection = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
        if (!syncResult || !connection) {
            m_CountDownTimer = new RetryCountDownTimer(m_TvConnection);
            m_CountDownTimer.start();
        }
    }

    public void queryProductList() {
    }

    /**
     * Both blocks start from the same quote, and each setTouchPrice call also resets that block's
     * order price to it.
     */
    private void initTouchPrice(String quote) {
        setTouchPrice(quote, false);
        setTouchPrice2(quote, false);
    }

    /**
     * Builds two OrderForm objects sharing the symbol, the quantity and the account, each marked
     * with TouchCondition.OCO, validates them and opens the confirm dialog. It does nothing while
     * there is no symbol.
     */
    private void newTouchPrice() {
        SymbolQuote symbol = m_Symbol;
        if (symbol != null) {
            OrderForm orderForm = new OrderForm();
            orderForm.setTimeInForce(m_OrderRoleSpinner.getValue());
            orderForm.setSide(m_BSSide);
            orderForm.setStrategy(m_OrderStrategySpinner.getValue());
            orderForm.setOrderType(m_OrderTypeSpinner.getValue());
            orderForm.setTouchCondition(OrderForm.TouchCondition.OCO);
            orderForm.setSymbol(symbol);
            orderForm.setTriggerPrice(m_TvTouchPrice.getText().toString());

            // The quantity comes from block one's label and falls back to m_DefQuantity when it
            // cannot be parsed; both orders use it.
            long quantity = m_DefQuantity;
            try {
                quantity = Long.parseLong(m_TvOrderQuantity.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            orderForm.setOrderQuantity(quantity);
            orderForm.setPrice(m_TvOrderPrice.getText().toString());
            // The raw first option account goes into both orders, while the badge shows the
            // normalized form.
            String account = ((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstOptionAccount();
            orderForm.setAccount(account);

            OrderForm orderForm2 = new OrderForm();
            orderForm2.setTimeInForce(m_OrderRoleSpinner2.getValue());
            orderForm2.setSide(m_BSSide2);
            orderForm2.setStrategy(m_OrderStrategySpinner2.getValue());
            orderForm2.setOrderType(m_OrderTypeSpinner2.getValue());
            orderForm2.setTouchCondition(OrderForm.TouchCondition.OCO);
            orderForm2.setSymbol(symbol);
            orderForm2.setTriggerPrice(m_TvTouchPrice2.getText().toString());
            orderForm2.setOrderQuantity(quantity);
            orderForm2.setPrice(m_TvOrderPrice2.getText().toString());
            orderForm2.setAccount(account);

            // Any earlier dialog is dismissed before validation, so a failed check leaves no
            // dialog open.
            if (m_PopupOptionTouchPriceTwoSymbol != null && m_PopupOptionTouchPriceTwoSymbol.isShowing()) {
                m_PopupOptionTouchPriceTwoSymbol.dismiss();
            }

            // Both triggers must be positive before the prices are looked at; then only LIMIT
            // orders need a positive price, block one checked before block two, and only the first
            // failure is shown.
            if (orderForm.getTriggerPriceValue() <= 0 || orderForm2.getTriggerPriceValue() <= 0) {
                Snackbar.make(m_TvTouchPrice, R.string.touch_price_err_touch_price, Snackbar.LENGTH_SHORT).show();
            } else {
                if (orderForm.getOrderType() == OrderForm.OrderType.LIMIT && orderForm.getPriceValue() <= 0) {
                    Snackbar.make(m_TvOrderPrice, R.string.touch_price_err_order_price, Snackbar.LENGTH_SHORT).show();
                } else if (orderForm2.getOrderType() == OrderForm.OrderType.LIMIT && orderForm2.getPriceValue() <= 0) {
                    Snackbar.make(m_TvOrderPrice2, R.string.touch_price_err_order_price, Snackbar.LENGTH_SHORT).show();
                } else {
                    m_PopupOptionTouchPriceTwoSymbol = new TwoSymbolTouchPriceDialog<>(BaseApplication.getInstance().getCurrentActivity(), orderForm, orderForm2);

                    // When the dialog reports false, keyboard detection is resumed. It is disabled
                    // right after the dialog is shown.
                    m_PopupOptionTouchPriceTwoSymbol.setResultListener(event -> {
                        if (!event) {
                            BaseApplication.getInstance().getActivityManager().setKeyboardDetection(true);
                        }
                    });

                    m_PopupOptionTouchPriceTwoSymbol.show();

                    BaseApplication.getInstance().getActivityManager().setKeyboardDetection(false);
                }
            }
        }
    }

    /**
     * Unregisters from the four event buses, drops quote subscriptions and stops the retry timer.
     * greenrobot EventBus throws when a registered subscriber is registered again, so each resume
     * has to be followed by a pause before the next resume.
     */
    private void pause() {
        MasterApplication app = (MasterApplication) BaseApplication.getInstance();
        app.getEventHandler().getEventBus().unregister(this);
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().unregister(this);
        app.getDataStore().getEventBus().unregister(this);
        app.getEventTracker().getQuoteManager().getEventBus().unregister(this);
        app.getEventTracker().getQuoteManager().unsubscribeQuotes();
        cancelTimer();
    }

    /**
     * Registers on the four event buses, re-requests symbol info under the usual guard so the
     * symbol-info reply can resubscribe quotes, and refreshes the connection UI from current
     * network and sync state.
     */
    private void resume() {
        MasterApplication app = (MasterApplication) BaseApplication.getInstance();
        app.getEventHandler().getEventBus().register(this);
        app.getEventTracker().getQuoteManager().getEventBus().register(this);
        app.getDataStore().getEventBus().register(this);
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().register(this);

        String prodId = m_ValidProdId;
        ArrayList<String> monthList = m_ValidMonthList;
        if ((monthList != null) && !TextUtils.isEmpty(prodId)) {
            BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Option, prodId);
        }

        updateConnectionUI(NetworkUtil.isNetworkAvailable(BaseApplication.getInstance()), app.getSyncManager().isConnected());
    }

    /**
     * The selected flags drive the buttons' state-list background and text color; m_BSSide is what
     * newTouchPrice reads.
     */
    private void selectBuySell(OrderForm.OrderSide newSide) {
        switch (newSide) {
            case BUY: {
                m_TvBuy.setSelected(true);
                m_TvSell.setSelected(false);
                break;
            }

            case SELL: {
                m_TvBuy.setSelected(false);
                m_TvSell.setSelected(true);
                break;
            }
        }

        m_BSSide = newSide;
    }

    private void selectBuySell2(OrderForm.OrderSide newSide) {
        switch (newSide) {
            case BUY: {
                m_TvBuy2.setSelected(true);
                m_TvSell2.setSelected(false);
                break;
            }

            case SELL: {
                m_TvBuy2.setSelected(false);
                m_TvSell2.setSelected(true);
                break;
            }
        }

        m_BSSide2 = newSide;
    }

    /**
     * Top-to-bottom gradient from the white to the gray resource color; pressed and selected
     * states reverse it.
     */
    private void setActionButtonBackground(View view) {
        int radius = (int) CommonUtils.dpToPx(8);

        int startColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white1, null);
        int endColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray1, null);

        GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
        normal.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        GradientDrawable clicked = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{endColor, startColor});
        clicked.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{endColor, startColor});
        pressed.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        ViewCompat.setBackground(view, createStateDrawable(normal, clicked, pressed));
    }

    /**
     * Uses one color for both stroke and fill.
     */
    private void setButtonBackground(View view, int strokeColor) {
        setButtonBackground(view, strokeColor, strokeColor);
    }

    /**
     * Default button look: the button resource color as both stroke and fill.
     */
    private void setButtonBackground(View view) {
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_button_bg, null);
        setButtonBackground(view, strokeColor);
    }

    /**
     * Rounded 8dp background with a 1dp stroke.
     */
    private void setButtonBackground(View view, int strokeColor, int fillColor) {
        float radius = CommonUtils.dpToPx(8);

        int pixelDensityDependentStrokeWidth = (int) CommonUtils.dpToPx(1);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        gradientDrawable.setStroke(pixelDensityDependentStrokeWidth, strokeColor, 0, 0);
        gradientDrawable.setColor(fillColor);

        ViewCompat.setBackground(view, gradientDrawable);
    }

    /**
     * ColorStateList picks the first matching row: selected and pressed both map to selectedColor,
     * and the empty state array matches anything, so it has to stay last.
     */
    private ColorStateList createColorStateList(int normalColor, int selectedColor) {
        int[][] states = {{android.R.attr.state_selected}, {android.R.attr.state_pressed}, new int[0]};
        int[] colors = {selectedColor, selectedColor, normalColor};
        return new ColorStateList(states, colors);
    }

    /**
     * State order matters for the same reason: selected is tried before pressed, and the empty
     * state set is the catch-all.
     */
    private StateListDrawable createStateDrawable(Drawable normal, Drawable selected, Drawable pressed) {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_selected}, selected);
        s.addState(new int[]{android.R.attr.state_pressed}, pressed);
        s.addState(new int[]{}, normal);

        return s;
    }

    /**
     * Shows the enabled drawable while state_enabled is set and falls back to the disabled one
     * otherwise.
     */
    private StateListDrawable createStateDrawable(Drawable enabled, Drawable disabled) {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_enabled}, enabled);
        s.addState(new int[]{}, disabled);

        return s;
    }

    /**
     * Normal state is an opaque white fill with a 1px white stroke (-1 is 0xFFFFFFFF); selected
     * and pressed use the buy or sell color for both fill and stroke. The radius is truncated to
     * whole pixels before use.
     */
    private void setBuySellButtonBackground(OrderForm.OrderSide side, View view) {
        float radius = 0;
        int pixelDensityDependentStrokeWidth = 0;

        int normalFillColor = 0;

        int pressedStrokeColor = 0;

        int selectedStrokeColor = 0;
        int selectedFillColor = 0;

        if (side == OrderForm.OrderSide.BUY) {
            selectedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
            pressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
            selectedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
            normalFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
        } else {
            selectedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
            pressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
            selectedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
            normalFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
        }

        radius = (int) CommonUtils.dpToPx(8);
        pixelDensityDependentStrokeWidth = 1;

        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        normal.setStroke(pixelDensityDependentStrokeWidth, -1, 0, 0);
        normal.setColor(-1);

        GradientDrawable selected = new GradientDrawable();
        selected.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        selected.setStroke(pixelDensityDependentStrokeWidth, selectedStrokeColor, 0, 0);
        selected.setColor(selectedFillColor);

        GradientDrawable pressed = new GradientDrawable();
        pressed.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        pressed.setStroke(pixelDensityDependentStrokeWidth, pressedStrokeColor, 0, 0);
        pressed.setColor(normalFillColor);

        ViewCompat.setBackground(view, createStateDrawable(normal, selected, pressed));
    }

    /**
     * Text turns white when selected or pressed and uses the normal resource color otherwise.
     */
    private void setBuySellButtonTextColor(TextView view) {
        int selectedTextColor = -1;
        int normalTextColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_buy_sell_button_text, null);
        ColorStateList colorStateList = createColorStateList(normalTextColor, selectedTextColor);
        view.setTextColor(colorStateList);
    }

    /**
     * Square white background normally, and a top-to-bottom gradient between two fixed colors when
     * selected or pressed.
     */
    private void setDefOptionButtonBackground(View view) {
        int startColor = -13664861;
        int endColor = -15382678;

        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});

        normal.setStroke(0, 0, 0, 0);
        normal.setColor(0xffffffff);

        GradientDrawable clicked = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
        clicked.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        clicked.setStroke(0, 0, 0, 0);

        GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
        pressed.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        pressed.setStroke(0, 0, 0, 0);

        ViewCompat.setBackground(view, createStateDrawable(normal, clicked, pressed));
    }

    private void setDefOptionButtonTextColor(TextView view) {
        int selectedTextColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), android.R.color.white, null);
        int normalTextColor = 0xFF000000;
        ColorStateList colorStateList = createColorStateList(normalTextColor, selectedTextColor);
        view.setTextColor(colorStateList);
    }

    /**
     * Rounded 8dp picker button whose look follows its enabled state, which the order-type
     * spinners toggle.
     */
    private void setGetPriceBackground(View view) {
        float radius = CommonUtils.dpToPx(8);

        int normalStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int normalFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);

        int disabledFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_bg, null);
        int disabledStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_stroke, null);

        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        normal.setStroke((int) CommonUtils.dpToPx(0.5f), normalStrokeColor, 0, 0);
        normal.setColor(normalFillColor);

        GradientDrawable disabled = new GradientDrawable();
        disabled.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        disabled.setStroke((int) CommonUtils.dpToPx(0.5f), disabledStrokeColor, 0, 0);
        disabled.setColor(disabledFillColor);

        ViewCompat.setBackground(view, createStateDrawable(normal, disabled));
    }

    /**
     * Does nothing for empty input or without a symbol. The value must parse as a number above 0
     * and then pass checkSymbol; anything else, including an exception from either, counts as
     * ERROR and clears the label. An accepted "17050.0" is shown as "17050".
     */
    private void setOrderPrice(String value, boolean showError) {
        SymbolQuote symbol = m_Symbol;

        if (!TextUtils.isEmpty(value) && (symbol != null)) {
            SymbolQuote.CheckResult result = SymbolQuote.CheckResult.ERROR;

            try {
                double price = 0;

                if (price < Double.parseDouble(value)) {
                    result = symbol.checkSymbol(value);
                }
            } catch (Exception exp) {
            }

            if (result == SymbolQuote.CheckResult.ERROR) {
                if (showError) {
                    Snackbar.make(m_TvOrderPrice, R.string.touch_price_err_order_price, Snackbar.LENGTH_SHORT).show();
                }

                value = "";

                m_TvOrderPrice.setText(value);
            } else {
                m_TvOrderPrice.setText(new BigDecimal(value).stripTrailingZeros().toPlainString());
            }
        }
    }

    /**
     * Block-two twin of setOrderPrice writing m_TvOrderPrice2.
     */
    private void setOrderPrice2(String value, boolean showError) {
        SymbolQuote symbol = m_Symbol;

        if (!TextUtils.isEmpty(value) && (symbol != null)) {
            SymbolQuote.CheckResult result = SymbolQuote.CheckResult.ERROR;

            try {
                double price = 0;

                if (price < Double.parseDouble(value)) {
                    result = symbol.checkSymbol(value);
                }
            } catch (Exception exp) {
            }

            if (result == SymbolQuote.CheckResult.ERROR) {
                if (showError) {
                    Snackbar.make(m_TvOrderPrice2, R.string.touch_price_err_order_price, Snackbar.LENGTH_SHORT).show();
                }

                value = "";

                m_TvOrderPrice2.setText(value);
            } else {
                m_TvOrderPrice2.setText(new BigDecimal(value).stripTrailingZeros().toPlainString());
            }
        }
    }

    /**
     * Price edit: transparent fill with a thin stroke while enabled, disabled fill and stroke
     * otherwise. Its container gets a fixed fill and stroke of the normal price color.
     */
    private void setPriceBackground(View editText, View container) {
        int disabledFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_bg, null);
        int normalStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int disabledStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_stroke, null);

        int radius = (int) CommonUtils.dpToPx(8);
        int pixelDensityDependentStrokeWidth = (int) CommonUtils.dpToPx(0.5f);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        gradientDrawable.setStroke(pixelDensityDependentStrokeWidth, normalStrokeColor, 0, 0);
        gradientDrawable.setColor(0x00000000);

        GradientDrawable disabledGradientDrawable = new GradientDrawable();
        disabledGradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        disabledGradientDrawable.setStroke(pixelDensityDependentStrokeWidth, disabledStrokeColor, 0, 0);
        disabledGradientDrawable.setColor(disabledFillColor);

        ViewCompat.setBackground(editText, createStateDrawable(gradientDrawable, disabledGradientDrawable));


        int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);

        GradientDrawable containerGradientDrawable = new GradientDrawable();
        containerGradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        containerGradientDrawable.setStroke(pixelDensityDependentStrokeWidth, strokeColor, 0, 0);
        containerGradientDrawable.setColor(fillColor);

        ViewCompat.setBackground(container, containerGradientDrawable);
    }

    /**
     * Both quantity labels always get the same value. Empty input is ignored. 1 to the option
     * limit is written as it is; above the limit it is clamped to the limit with an optional
     * snackbar; 0, negatives and unparsable text become m_DefQuantity, also with an optional
     * snackbar.
     */
    private void setQuantity(String value, boolean showError) {
        if (!TextUtils.isEmpty(value)) {
            try {
                long qty = Long.parseLong(value);
                long maxQty = SymbolCache.MarketType.Option.getLimit();

                if ((0 < qty) && (qty <= maxQty)) {
                    m_TvOrderQuantity.setText(String.valueOf(qty));
                    m_TvOrderQuantity2.setText(String.valueOf(qty));
                } else if (qty > maxQty) {
                    m_TvOrderQuantity.setText(String.valueOf(maxQty));
                    m_TvOrderQuantity2.setText(String.valueOf(maxQty));

                    if (showError) {
                        Snackbar.make(m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    m_TvOrderQuantity.setText(String.valueOf(m_DefQuantity));
                    m_TvOrderQuantity2.setText(String.valueOf(m_DefQuantity));

                    if (showError) {
                        Snackbar.make(m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                }
            } catch (NumberFormatException exp) {
                m_TvOrderQuantity.setText(String.valueOf(m_DefQuantity));
                m_TvOrderQuantity2.setText(String.valueOf(m_DefQuantity));
                if (showError) {
                    Snackbar.make(m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Square, transparent quantity edit with a 1dp stroke.
     */
    private void setQuantityBackground(View view) {
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_quantity_stroke, null);
        int pixelDensityDependentStrokeWidth = (int) CommonUtils.dpToPx(1);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        gradientDrawable.setStroke(pixelDensityDependentStrokeWidth, strokeColor, 0, 0);
        gradientDrawable.setColor(0x00000000);

        ViewCompat.setBackground(view, gradientDrawable);
    }

    /**
     * Same acceptance rule as setOrderPrice. An accepted value is normalized and written to both
     * the touch label and, through setOrderPrice, the order label. A rejected value falls back to
     * the deal price, then the reference close; with neither available the label is left
     * unchanged.
     */
    private void setTouchPrice(String value, boolean showError) {
        SymbolQuote symbol = m_Symbol;
        if ((symbol != null) && !TextUtils.isEmpty(value)) {
            SymbolQuote.CheckResult result = SymbolQuote.CheckResult.ERROR;

            try {
                double price = 0;

                if (price < Double.parseDouble(value)) {
                    result = symbol.checkSymbol(value);
                }
            } catch (Exception exp) {

            }

            if (result == SymbolQuote.CheckResult.ERROR) {
                if (showError) {
                    Snackbar.make(m_TvTouchPrice, R.string.touch_price_err_touch_price, Snackbar.LENGTH_SHORT).show();
                }

                if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                    value = symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                    m_TvTouchPrice.setText(new BigDecimal(value).stripTrailingZeros().toPlainString());
                    // Passes the raw quote string; setOrderPrice normalizes it itself.
                    setOrderPrice(value, showError);
                } else if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    value = symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                    m_TvTouchPrice.setText(new BigDecimal(value).stripTrailingZeros().toPlainString());
                    setOrderPrice(value, showError);
                }
            } else {
                m_TvTouchPrice.setText(new BigDecimal(value).stripTrailingZeros().toPlainString());
                setOrderPrice(new BigDecimal(value).stripTrailingZeros().toPlainString(), showError);
            }
        }
    }

    /**
     * Block-two twin of setTouchPrice, seeding setOrderPrice2.
     */
    private void setTouchPrice2(String value, boolean showError) {
        SymbolQuote symbol = m_Symbol;
        if ((symbol != null) && !TextUtils.isEmpty(value)) {
            SymbolQuote.CheckResult result = SymbolQuote.CheckResult.ERROR;

            try {
                double price = 0;

                if (price < Double.parseDouble(value)) {
                    result = symbol.checkSymbol(value);
                }
            } catch (Exception exp) {

            }

            if (result == SymbolQuote.CheckResult.ERROR) {
                if (showError) {
                    Snackbar.make(m_TvTouchPrice2, R.string.touch_price_err_touch_price, Snackbar.LENGTH_SHORT).show();
                }

                if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                    value = symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                    m_TvTouchPrice2.setText(new BigDecimal(value).stripTrailingZeros().toPlainString());
                    setOrderPrice2(value, showError);
                } else if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    value = symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                    m_TvTouchPrice2.setText(new BigDecimal(value).stripTrailingZeros().toPlainString());
                    setOrderPrice2(value, showError);
                }
            } else {
                m_TvTouchPrice2.setText(new BigDecimal(value).stripTrailingZeros().toPlainString());
                setOrderPrice2(new BigDecimal(value).stripTrailingZeros().toPlainString(), showError);
            }
        }
    }

    /**
     * Thread-safe like hideInitLoading; shows the init overlay together with the shared mask and
     * progress bar.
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
     * Resets both blocks to their defaults. It runs from the cancel button and on every
     * disconnected pass of updateConnectionUI, so a lost connection wipes the user's inputs. An
     * empty deal price leaves the touch labels unchanged, and any other value that fails the check
     * falls back to a quote.
     */
    private void clearSetting() {
        SymbolQuote symbol = m_Symbol;
        if (symbol != null) {
            initTouchPrice(symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE));
        }

        setQuantity(String.valueOf(m_DefQuantity), false);

        selectBuySell(OrderForm.OrderSide.BUY);
        selectBuySell2(OrderForm.OrderSide.BUY);

        //order type 1
        m_OrderTypeSpinner.setValue(OrderForm.OrderType.MARKET_PROTECTION);
        TextBinder.bind(m_OrderType, m_TvOrderType, m_OrderTypeSpinner);

        //order type 2
        m_OrderTypeSpinner2.setValue(OrderForm.OrderType.MARKET_PROTECTION);
        TextBinder.bind(m_OrderType2, m_TvOrderType2, m_OrderTypeSpinner2);

        m_OrderStrategySpinner.setValue(OrderForm.OrderStrategy.NEW);
        TextBinder.bind(m_OrderStrategy, m_TvOrderStrategy, m_OrderStrategySpinner);

        m_OrderStrategySpinner2.setValue(OrderForm.OrderStrategy.NEW);
        TextBinder.bind(m_OrderStrategy2, m_TvOrderStrategy2, m_OrderStrategySpinner2);

        // IOC is set explicitly as well, matching the value the MARKET_PROTECTION reset already
        // forced.
        m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.IOC);
        TextBinder.bind(m_OrderRole, m_TvOrderRole, m_OrderRoleSpinner);

        m_OrderRoleSpinner2.setValue(OrderForm.TimeInForce.IOC);
        TextBinder.bind(m_OrderRole2, m_TvOrderRole2, m_OrderRoleSpinner2);
    }

    /**
     * Shows "-" in white on a transparent background for buy, sell and deal prices until the next
     * quote update.
     */
    private void clearQuote() {
        m_TvBuyPrice.setText("-");
        m_TvBuyPrice.setTextColor(-1);
        m_TvBuyPrice.setBackgroundColor(0x00000000);

        m_TvSellPrice.setText("-");
        m_TvSellPrice.setTextColor(-1);
        m_TvSellPrice.setBackgroundColor(0x00000000);

        m_TvDealPrice.setText("-");
        m_TvDealPrice.setTextColor(-1);
        m_TvDealPrice.setBackgroundColor(0x00000000);
    }

    /**
     * Work is posted to the title bar so it runs on the main thread. The screen counts as usable
     * only with network, sync and a resumed fragment; in every other case it shows the
     * reconnecting look, clears quotes and inputs and starts the retry timer.
     */
    private void updateConnectionUI(boolean isConnect, boolean isSync) {
        View titleBar = m_TitleBarBg;

        if (isConnect && isSync && isResumed()) {
            titleBar.post(() -> {
                m_TitleBarBg.setEnabled(true);

                m_TvTitle.setVisibility(View.VISIBLE);
                m_TvConnection.setVisibility(View.GONE);

                hideConnectionLoading();
            });
        } else {
            if (titleBar != null) {
                titleBar.post(() -> {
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
    }

    /**
     * Only pauses when the pager has marked this page visible; otherwise setUserVisibleHint
     * already did it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (m_bInViewPager) {
            pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_bInViewPager) {
            resume();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is held by the application-wide activity manager and cleared in
        // onDestroyView. When the keyboard goes down, clearing focus from the focused EditText
        // fires the focus listeners that commit the typed value.
        BaseApplication.getInstance().getActivityManager().setKeyboardListener(keyboardUp -> {
            m_KeyboardUp = keyboardUp;

            if (!keyboardUp && (BaseApplication.getInstance().getCurrentActivity().getCurrentFocus() instanceof EditText)) {
                BaseApplication.getInstance().getCurrentActivity().getCurrentFocus().clearFocus();
            }
        });
    }

    /**
     * Can arrive before the view exists, in which case only the flag is stored and onPause and
     * onResume act on it later.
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

    private void showConnectionLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlConnectionProgress.post(this::showConnectionLoading);
        } else {
            m_RlConnectionProgress.setVisibility(View.VISIBLE);
            m_Mask.setVisibility(View.VISIBLE);
            m_ProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE; hideMask treats both as hidden.
     */
    private void hideConnectionLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_RlConnectionProgress.post(this::hideConnectionLoading);
        } else {
            m_RlConnectionProgress.setVisibility(View.INVISIBLE);
            hideMask();
            hideProgressBar();
        }
    }

    private void cancelTimer() {
        if (m_CountDownTimer != null) {
            m_CountDownTimer.cancel();
            m_CountDownTimer = null;
        }
    }

    /**
     * True once the init overlay is no longer VISIBLE, which hideInitLoading causes after the
     * first quote.
     */
    public boolean isInitialized() {
        return !(m_RlInitProgress.getVisibility() == View.VISIBLE);
    }

    /**
     * Network state comes from the event, sync state from the sync manager.
     */
    @Override
    public void networkChange(NetworkStatus status) {
        boolean isSync = ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected();
        updateConnectionUI(status.m_IsAvailable, isSync);
    }

    /**
     * Runs on the main thread. Fields are copied into locals first, and the update is ignored
     * until a product-list event has been seen and the info's id matches the resolved product.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event) {
        String month = m_Month;
        String prodId = m_ValidProdId;
        String strikePrice = m_StrikePrice;
        Event_GetTouchPriceProduct productEvent = m_TouchPriceProductEvent;

        if ((productEvent != null) && (prodId != null) && prodId.equals(event.m_SymbolInfo.id)) {
            Collection<?> monthList = null;

            if (event.m_SymbolInfo.tmonths != null) {
                monthList = event.m_SymbolInfo.tmonths.values();
            }

            // The month must be one of the values of the info's tmonths. Otherwise the name label
            // shows the product, or product and month, a symbol-unavailable dialog appears, and it
            // returns before any subscription.
            if (TextUtils.isEmpty(month) || (monthList == null) || !monthList.contains(month)) {
                if (TextUtils.isEmpty(month)) {
                    m_TvSymbolName.setText(prodId);
                } else {
                    m_TvSymbolName.setText(String.format(Locale.ENGLISH, "%s  %s", prodId, month));
                }

                ArrayList<DialogButton> buttons = new ArrayList<>();
                buttons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));

                BaseApplication.getInstance().getCurrentActivity().showDialogInternal(toString(),
                        BaseApplication.getInstance().getString(R.string.sys_msg),
                        BaseApplication.getInstance().getString(R.string.touch_price_symbol_unavailable),
                        buttons, Gravity.LEFT);

                return;
            }

            SymbolQuote symbol = m_Symbol;

            ArrayList<String> priceList = new ArrayList<>();

            // Strike resolution and symbol creation run only while there is no symbol yet; with an
            // existing symbol the method only resubscribes it.
            if (symbol == null) {
                // The new list is stored before it is filled; it is the same object, so the price
                // spinner sees the entries added below.
                m_PriceList = priceList;

                HashMap<String, ArrayList<String>> monthsPrice = event.m_SymbolInfo.monthsPrice;

                if (monthsPrice != null) {
                    for (Map.Entry<String, ArrayList<String>> entry : monthsPrice.entrySet()) {
                        if (entry.getKey().equals(month)) {
                            priceList.addAll(entry.getValue());
                        }
                    }
                }

                // A strike from the arguments that is not offered for this month is dropped so a
                // new one is picked.
                if (!TextUtils.isEmpty(strikePrice) && !priceList.contains(strikePrice)) {
                    strikePrice = null;
                }

                // Picks the listed strike closest to the at-the-money price. With an ATM price of
                // 17000 and strikes 16900, 17050 and 17100: 16900 is taken first (distance 100),
                // 17050 replaces it (50), and 17100 (100) does not.
                if (TextUtils.isEmpty(strikePrice)) {
                    BigDecimal d1 = null;

                    try {
                        // If atmStrikePrice cannot be parsed, d1 stays null, the loop picks
                        // nothing and the strike stays null.
                        d1 = new BigDecimal(event.m_SymbolInfo.atmStrikePrice);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }

                    // pick the strike price closest to the at-the-money price
                    for (String item : priceList) {
                        if (d1 != null) {
                            try {
                                // The strict comparison keeps the earlier strike on a tie.
                                if (TextUtils.isEmpty(strikePrice) || (d1.subtract(new BigDecimal(strikePrice)).abs().doubleValue() > d1.subtract(new BigDecimal(item)).abs().doubleValue())) {
                                    strikePrice = item;
                                }
                            } catch (Exception exp) {
                                exp.printStackTrace();
                            }
                        }
                    }
                }

                // Stored even when null, so the price picker then shows no value.
                m_StrikePrice = strikePrice;

                TextBinder.bind(m_SymbolPrice, m_TvSymbolPrice, m_PriceSpinner);

                if (strikePrice != null) {
                    // The symbol comes from the option quote subscription for product, strike,
                    // option-type code and month; the name label shows its name, suffix, first
                    // subcode and the option type of its second subcode, separated by two spaces.
                    symbol = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(SymbolCache.MarketType.Option).getSymbol(prodId, strikePrice, m_CP, month);
                    m_Symbol = symbol;

                    m_TvSymbolName.setText(String.format(Locale.ENGLISH, "%s  %s  %s  %s", symbol.getName(), symbol.getSuffix(), symbol.getSubcode1(), SymbolQuote.OptionType.fromCode(symbol.getSubcode2()).getUpperCaseLabel()));
                } else {
                    // Without a strike the label shows product, month and option type when the
                    // code is known.
                    SymbolQuote.OptionType optionType = SymbolQuote.OptionType.fromCode(m_CP);
                    if (optionType != null) {
                        m_TvSymbolName.setText(String.format(Locale.ENGLISH, "%s  %s  %s", prodId, month, optionType.getUpperCaseLabel()));
                    } else {
                        m_TvSymbolName.setText(String.format(Locale.ENGLISH, "%s  %s", prodId, month));
                    }
                }
            }

            // Also runs when m_Symbol already existed, so a re-requested symbol info after resume
            // or reconnect restores the quote subscription.
            if (symbol != null) {
                ArrayList<SymbolQuote> symbolGroup = new ArrayList<>();
                symbolGroup.add(symbol);
                BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().subscribeQuotes(symbolGroup);
            }
        }
    }

    /**
     * Compares by identity, so only the exact SymbolQuote instance held in m_Symbol updates the
     * labels.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuoteUpdate(Event_QuoteUpdate event) {
        if (m_Symbol == event.m_Symbol) {
            m_TvBuyPrice.setText(CommonUtils.formatThousands(m_Symbol.getValue(SymbolQuote.QuoteField.BUY_PRICE)));
            m_TvBuyPrice.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE).getColor());
            m_TvBuyPrice.setBackgroundColor(m_Symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE).getBgColor());

            m_TvSellPrice.setText(CommonUtils.formatThousands(m_Symbol.getValue(SymbolQuote.QuoteField.SELL_PRICE)));
            m_TvSellPrice.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE).getColor());
            m_TvSellPrice.setBackgroundColor(m_Symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE).getBgColor());

            m_TvDealPrice.setText(CommonUtils.formatThousands(m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)));
            m_TvDealPrice.setTextColor(m_Symbol.getTrend(SymbolQuote.QuoteField.DEAL_PRICE).getColor());
            m_TvDealPrice.setBackgroundColor(m_Symbol.getTrend(SymbolQuote.QuoteField.DEAL_PRICE).getBgColor());

            // Only the first quote while the init overlay is up seeds both touch prices, from the
            // deal price or the reference close. The overlay is hidden even when neither is
            // available, and later quotes never overwrite the user's inputs.
            if (!isInitialized()) {
                String quote = null;
                if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                    quote = m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
                } else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                    quote = m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
                }
                if (quote != null) {
                    initTouchPrice(quote);
                }
                hideInitLoading();
            }
        }
    }

    /**
     * The event is stored before the popup check, so onSymbolInfoUpdate can proceed even when the
     * rest is skipped because the product popup is showing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetTouchPriceProductUpdate(Event_GetTouchPriceProduct event) {
        m_TouchPriceProductEvent = event;

        if ((m_PopupTouchPriceProduct == null) || !m_PopupTouchPriceProduct.isShowing()) {
            String targetProdId = m_ProdId;

            if (targetProdId != null) {
                ArrayList<GetTouchPriceProductData> dataList;
                String errMsg = event.m_ErrMsg;

                // The product list is parsed only once; after that m_ValidMonthList is non-null,
                // even if empty, and later events skip parsing.
                if (m_ValidMonthList == null) {
                    if (TextUtils.isEmpty(errMsg)) {
                        dataList = event.m_DataList;
                        if (dataList != null) {
                            for (GetTouchPriceProductData data : dataList) {
                                String type = data.prodType;
                                // Only data groups whose prodType is "1" or "3" are searched for
                                // the product.
                                if ("1".equals(type) || "3".equals(type)) {
                                    ArrayList<GetTouchPriceProductData.Product> prodList = data.prods;
                                    if (prodList != null) {
                                        for (GetTouchPriceProductData.Product prod : prodList) {
                                            if (targetProdId.equals(prod.prodId)) {
                                                ArrayList<String> prodMonths = prod.month;
                                                if (prodMonths != null && prodMonths.size() > 0) {
                                                    m_ValidMonthList = prodMonths;
                                                    m_ValidProdId = targetProdId;
                                                    // break leaves only the inner product loop, so a
                                                    // later group holding the same product id with
                                                    // months replaces this match.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // An error message from the query is shown as its own dialog.
                        ArrayList<DialogButton> buttons = new ArrayList<>();
                        buttons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
                        BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), errMsg, buttons, Gravity.LEFT);
                    }
                }

                String prodId = m_ValidProdId;
                String month = m_Month;

                // With no matching product the name shows the requested id, and the
                // symbol-unavailable dialog appears only when no error dialog was already shown.
                if (TextUtils.isEmpty(prodId)) {
                    m_TvSymbolName.setText(targetProdId);

                    if (TextUtils.isEmpty(errMsg)) {
                        ArrayList<DialogButton> buttons = new ArrayList<>();
                        buttons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));

                        BaseApplication.getInstance().getCurrentActivity().showDialogInternal(toString(),
                                BaseApplication.getInstance().getString(R.string.sys_msg),
                                BaseApplication.getInstance().getString(R.string.touch_price_symbol_unavailable),
                                buttons, Gravity.LEFT);
                    }
                } else {
                    // Without a month from the arguments, takes the first valid month; when that
                    // one contains "W", the first month without "W" is used instead, and the first
                    // one is kept if none qualifies.
                    if (TextUtils.isEmpty(month)) {
                        ArrayList<String> monthList = m_ValidMonthList;
                        if ((monthList != null) && (monthList.size() > 0)) {
                            month = monthList.get(0);
                        }
                        // prefer a month that is not a weekly contract
                        if (!TextUtils.isEmpty(month) && month.contains("W")) {
                            for (String item : monthList) {
                                if (!TextUtils.isEmpty(item) && !item.contains("W")) {
                                    month = item;
                                    break;
                                }
                            }
                        }
                        m_Month = month;
                    }

                    // The reply arrives in onSymbolInfoUpdate, which resolves the strike and
                    // subscribes quotes.
                    BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Option, prodId);
                }
            }

            // An empty list marks the product list as handled even when nothing matched, and the
            // price picker is bound with no items.
            if (m_ValidMonthList == null) {
                m_ValidMonthList = new ArrayList<>();
                TextBinder.bind(m_SymbolPrice, m_TvSymbolPrice, m_PriceSpinner);
            }

            // The month picker is bound again on every handled event so it reflects the current
            // months and m_Month.
            TextBinder.bind(m_SymbolMonth, m_TvSymbolMonth, m_MonthSpinner);
        }
    }

    /**
     * Requests symbol info again for the resolved product, under the same guard as resume and
     * reconnect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDestroySymbolInfo(Event_DestroySymbolInfo event) {
        String prodId = m_ValidProdId;
        ArrayList<String> monthList = m_ValidMonthList;
        if ((monthList != null) && !TextUtils.isEmpty(prodId)) {
            BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Option, prodId);
        }
    }

    /**
     * Saves whether the app bar sits at its top position (Y of 0), which onCreateView reads back,
     * and the arguments must be present. It also drops the application-wide keyboard listener and
     * stops the retry timer.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Bundle arguments = getArguments();
        Objects.requireNonNull(arguments);

        if (m_AppBarLayout.getY() == 0) {
            arguments.putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, true);
        } else {
            arguments.putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false);
        }

        BaseApplication.getInstance().getActivityManager().setKeyboardListener(null);
        cancelTimer();
    }

    /**
     * A 4000 ms countdown ticking every 500 ms that steps the connection label through four retry
     * texts and, on finish, asks initTimer whether another round is needed.
     */
    class RetryCountDownTimer extends CountDownTimer {

        TextView label;

        public RetryCountDownTimer(TextView label) {
            super(4000L, 500L);
            this.label = label;
        }

        @Override
        public void onFinish() {
            // initTimer cancels this finished timer and starts another only while sync or network
            // is still down.
            initTimer();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Remaining time picks the text: ticks near 3500 show the first text, 2500 the second,
            // 1500 the third and 500 the last. A tick at exactly 4000 or more matches no branch.
            if (millisUntilFinished < 1000) {
                label.post(() -> label.setText(R.string.retrying_connect_to_server3));
            } else if (millisUntilFinished < 2000) {
                label.post(() -> label.setText(R.string.retrying_connect_to_server2));
            } else if (millisUntilFinished < 3000) {
                label.post(() -> label.setText(R.string.retrying_connect_to_server1));
            } else if (millisUntilFinished < 4000) {
                label.post(() -> label.setText(R.string.retrying_connect_to_server));
            }
        }
    }

    /**
     * NON is the fallback for any product id that matches no constant.
     */
    enum ProductType {
        NON(0), TXO(R.string.option_tab_txo_symbol_name);

        ProductType(int label) {
        }

        /**
         * Matches the enum constant name exactly and case-sensitively; a null or unknown id
         * returns NON.
         */
        public static ProductType find(String prodId) {
            ProductType result = NON;

            for (ProductType item : values()) {
                if (item.name().equals(prodId)) {
                    result = item;
                    break;
                }
            }

            return result;
        }
    }
}
