/*
 * A screen for entering a shift-style touch order on a futures contract: the user picks a product
 * and contract month, a trigger price, a tick offset, an order price, a quantity and order
 * options, then confirms in a popup. A product-list event fills the valid months and leads to a
 * symbol-info request. The reply creates m_Symbol and subscribes its quotes and inventory, and the
 * first quote fills the trigger price and ends the init overlay. Each numeric field pairs an
 * EditText with a TextView: focus hides the label, and losing focus validates the typed text into
 * the label, which newTouchPrice later reads. Event-bus registration happens in resume and is
 * undone in pause, driven by both the lifecycle and ViewPager visibility.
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
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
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
import app.core.MasterApplication;
import com.lorvino.ajax.manager.AjaxServiceManager;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.network.NetworkStatus;
import com.lorvino.common.network.NetworkUtil;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity.DialogButton;
import com.lorvino.popup.TextBinder;
import com.lorvino.popup.TouchPricePopup;
import com.lorvino.popup.TouchPricePopup2;
import com.lorvino.event.ajax.Event_GetTouchPriceProduct;
import com.lorvino.event.mqtt.Event_DestroySymbolInfo;
import com.lorvino.event.mqtt.Event_InventoryUpdate;
import com.lorvino.event.mqtt.Event_QuoteUpdate;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.pkt.mqtt.response.GetTouchPriceProductData;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TouchPriceExFuturesShiftFragment extends BaseFragment {
   /**
    * Retry countdown that initTimer starts while the sync link or network is down; cancelTimer
    * stops it and resets this to null, and pause cancels it.
    */
   private CountDownTimer m_CountDownTimer;
   /**
    * Side sent with the order; it changes only through selectBuySell, which also toggles the
    * selected state of the buy and sell buttons.
    */
   private OrderForm.OrderSide m_BSSide;
   private AppBarLayout m_AppBarLayout;
   private ProgressBar m_ProgressBar;
   private View m_TitleBarBg;
   private TextView m_TvTitle;
   private TextView m_TvConnection;
   private RelativeLayout m_RlInitProgress;
   private RelativeLayout m_RlConnectionProgress;
   private View m_SymbolMonth;
   private View m_TouchCond;
   private View m_OrderType;
   private View m_OrderStrategy;
   private View m_OrderRole;
   private View m_Mask;
   /**
    * Starts true, so onResume and onPause drive resume and pause until setUserVisibleHint reports
    * the page as hidden; a hidden page then skips both.
    */
   private boolean m_bInViewPager = true;
   /**
    * Confirmation popup from the last successful newTouchPrice; it is dismissed before a new form
    * is checked, so at most one is shown.
    */
   private TouchPricePopup2<Boolean> m_PopupFuturesTouchPrice;
   private TextView m_TvDealPrice;
   private TextView m_TvBuyPrice;
   private TextView m_TvSellPrice;
   private TextView m_TvSymbolName;
   private TextView m_TvSymbolMonth;
   /**
    * Month selector binding whose value is m_Month and whose setValue switches the contract
    * through changeSymbol instead of storing anything.
    */
   private TextBinder.Binding<String> m_MonthSpinner;
   private TextBinder.Binding<String> m_GetTouchPriceSpinner;
   private TextBinder.Binding<String> m_GetOrderPriceSpinner;
   /**
    * Day-trading flag copied into the order form; setOrderDayTrading keeps it and the displayed
    * label in step.
    */
   private OrderForm.DayTradingFlag m_OrderDayTrading;
   private TextView m_TvOrderQuantity;
   private EditText m_EdOrderQuantity;
   private TextView m_TvTouchCond;
   private TextBinder.Binding<OrderForm.TouchCondition> m_TouchCondSpinner;
   private TextBinder.Binding<OrderForm.OrderStrategy> m_OrderStrategySpinner;
   private TextBinder.Binding<OrderForm.TimeInForce> m_OrderRoleSpinner;
   private TextView m_TvTouchTickTitle;
   private TextView mTvGetOrderPrice;
   private TextView m_TvTouchPrice;
   private TextView m_TvTouchTick;
   private EditText m_EdTouchPrice;
   private EditText m_EdTouchTick;
   private EditText m_EdOrderPrice;
   private TextBinder.Binding<OrderForm.OrderType> m_OrderTypeSpinner;
   private TextView m_TvOrderRole;
   private TextView m_TvOrderStrategy;
   private TextView m_TvOrderPrice;
   private TextView m_TvOrderType;
   private TextView m_TvOrderDayTrading;
   private TextView m_TvBuy;
   private TextView m_TvSell;
   /**
    * Updated by the keyboard listener from onViewCreated; while true, a touch-down on the
    * keyboard-check view hides the keyboard and consumes the event.
    */
   private boolean m_KeyboardUp;
   /**
    * Requested product id, read from the arguments in onCreate with "FITX" as the fallback; it is
    * matched against the product list to find valid months.
    */
   private String m_ProdId;
   /**
    * Chosen contract month; it may arrive null, in which case onGetTouchPriceProductUpdate picks
    * one from m_ValidMonthList.
    */
   private String m_Month;
   /**
    * Latest product-list event; the search popup is built from it, and onSymbolInfoUpdate ignores
    * symbol info until it is set.
    */
   private Event_GetTouchPriceProduct m_TouchPriceProductEvent;
   /**
    * Null means the product list has not been handled yet; after the first product event it holds
    * the months of m_ProdId, or an empty list when none matched.
    */
   private ArrayList<String> m_ValidMonthList;
   /**
    * Set only when m_ProdId appears in the product list with at least one month; symbol info is
    * requested only while it is non-empty.
    */
   private String m_ValidProdId;
   /**
    * Quote object for the chosen contract, created the first time onSymbolInfoUpdate accepts a
    * reply; quote and inventory events are matched to it by reference.
    */
   private SymbolQuote m_Symbol;
   private TouchPricePopup<String> m_PopupTouchPriceProduct;
   private TextView m_TvInventoryEmpty;
   private TextView m_TvInventoryQueryTime;
   private TextView m_TvInventoryQuantity;
   private TextView m_TvInventoryAveragePrice;
   private ProgressBar m_InventoryProgressBar;
   private final int m_DefQuantity = 1;
   /**
    * Upper bound of the tick offset; setTouchTick and newTouchPrice both accept only the range 1
    * to 99.
    */
   private final int m_MaxTick = 99;
   /**
    * Names the arguments entry that onDestroyView writes and onCreateView reads to restore whether
    * the app bar was fully expanded.
    */
   private final String APP_BAR_LAYOUT_EXPANDED_CACHE_KEY = "Touch_Price_Ex_Futures_Shift_App_Bar_Layout_Expanded_Cache_Key";

   public TouchPriceExFuturesShiftFragment() {
      // Defaults that clearSetting also restores: buy side, not day trading, keyboard hidden.
      this.m_BSSide = OrderForm.OrderSide.BUY;
      this.m_OrderDayTrading = OrderForm.DayTradingFlag.NOT_DAY_TRADING;
      this.m_KeyboardUp = false;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // getArguments() must be non-null here; a missing product id falls back to "FITX".
      this.m_ProdId = this.getArguments().getString("TouchPriceFuturesExKeySymbolProdId", "FITX");
      // No default: a null month is resolved once the product list arrives.
      this.m_Month = this.getArguments().getString("TouchPriceFuturesExKeySymbolMonth");
      // Touch-condition selector offering only the two shift conditions; it gets no initial value,
      // so newTouchPrice refuses to submit until the user picks one.
      this.m_TouchCondSpinner = new TextBinder.Binding<OrderForm.TouchCondition>() {
         @Override
         protected List<OrderForm.TouchCondition> getItems() {
            return Arrays.asList(OrderForm.TouchCondition.SHIFT_MORE_THAN, OrderForm.TouchCondition.SHIFT_LESS_THAN);
         }

         @Override
         protected void apply(View container, TextView textView) {
            // The apply hook of this binding does nothing but hide its container.
            container.setVisibility(View.INVISIBLE);
         }

         @Override
         protected String formatItem(OrderForm.TouchCondition item) {
            String label;
            switch (item) {
               case SHIFT_MORE_THAN:
                  label = BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_more_than_sign);
                  break;
               case SHIFT_LESS_THAN:
                  label = BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_less_than_sign);
                  break;
               default:
                  label = "";
            }

            return label;
         }

         @Override
         protected String toLabel(OrderForm.TouchCondition touchCondition) {
            return touchCondition.getDisplayName();
         }

         @Override
         public void setValue(OrderForm.TouchCondition touchCondition) {
            super.setValue(touchCondition);
            if (touchCondition == OrderForm.TouchCondition.SHIFT_MORE_THAN) {
               TouchPriceExFuturesShiftFragment.this.m_TvTouchTickTitle.setText(BaseApplication.getInstance().getString(R.string.touch_price_shift_high_down));
            } else if (touchCondition == OrderForm.TouchCondition.SHIFT_LESS_THAN) {
               TouchPriceExFuturesShiftFragment.this.m_TvTouchTickTitle.setText(BaseApplication.getInstance().getString(R.string.touch_price_shift_low_up));
            } else {
               TouchPriceExFuturesShiftFragment.this.m_TvTouchCond.setText(null);
               TouchPriceExFuturesShiftFragment.this.m_TvTouchTickTitle.setText(null);
            }

         }
      };
      (this.m_OrderStrategySpinner = new TextBinder.Binding<OrderForm.OrderStrategy>() {
         @Override
         protected List<OrderForm.OrderStrategy> getItems() {
            return Arrays.asList(OrderForm.OrderStrategy.values());
         }

         @Override
         protected void apply(View container, TextView textView) {
            container.setVisibility(View.INVISIBLE);
         }

         @Override
         protected String formatItem(OrderForm.OrderStrategy item) {
            return item.getDisplayName();
         }
      }).setValue(OrderForm.OrderStrategy.AUTOMATIC);
      (this.m_OrderRoleSpinner = new TextBinder.Binding<OrderForm.TimeInForce>() {
         @Override
         protected List<OrderForm.TimeInForce> getItems() {
            List<OrderForm.TimeInForce> result;
            // m_OrderTypeSpinner is assigned further down in onCreate, so this read relies on the
            // list being built later, when the user opens the selector.
            if (TouchPriceExFuturesShiftFragment.this.m_OrderTypeSpinner.getValue() == OrderForm.OrderType.LIMIT) {
               result = Arrays.asList(OrderForm.TimeInForce.values());
            } else {
               result = new ArrayList<>();
               result.add(OrderForm.TimeInForce.FOK);
               result.add(OrderForm.TimeInForce.IOC);
            }

            return result;
         }

         @Override
         protected void apply(View container, TextView textView) {
            container.setVisibility(View.INVISIBLE);
         }

         @Override
         protected String formatItem(OrderForm.TimeInForce item) {
            return item.name();
         }
      }).setValue(OrderForm.TimeInForce.IOC);
      (this.m_OrderTypeSpinner = new TextBinder.Binding<OrderForm.OrderType>() {
         @Override
         protected List<OrderForm.OrderType> getItems() {
            return Arrays.asList(OrderForm.OrderType.LIMIT, OrderForm.OrderType.MARKET, OrderForm.OrderType.MARKET_PROTECTION);
         }

         @Override
         protected void prepare() {
            super.prepare();
            OrderForm.OrderType value = this.getValue();
            if (value != OrderForm.OrderType.MARKET && value != OrderForm.OrderType.MARKET_PROTECTION) {
               if (TouchPriceExFuturesShiftFragment.this.m_EdOrderPrice != null) {
                  TouchPriceExFuturesShiftFragment.this.m_EdOrderPrice.setEnabled(true);
               }

               if (TouchPriceExFuturesShiftFragment.this.mTvGetOrderPrice != null) {
                  TouchPriceExFuturesShiftFragment.this.mTvGetOrderPrice.setEnabled(true);
               }
            } else {
               if (TouchPriceExFuturesShiftFragment.this.m_EdOrderPrice != null) {
                  TouchPriceExFuturesShiftFragment.this.m_EdOrderPrice.setEnabled(false);
               }

               if (TouchPriceExFuturesShiftFragment.this.mTvGetOrderPrice != null) {
                  TouchPriceExFuturesShiftFragment.this.mTvGetOrderPrice.setEnabled(false);
               }
            }

         }

         @Override
         protected void apply(View container, TextView textView) {
            container.setVisibility(View.INVISIBLE);
         }

         @Override
         protected String formatItem(OrderForm.OrderType item) {
            return item.getDisplayName();
         }

         @Override
         public void setValue(OrderForm.OrderType value) {
            super.setValue(value);
            if (value != OrderForm.OrderType.MARKET && value != OrderForm.OrderType.MARKET_PROTECTION) {
               if (TouchPriceExFuturesShiftFragment.this.m_OrderRoleSpinner.getValue() != OrderForm.TimeInForce.ROD) {
                  TouchPriceExFuturesShiftFragment.this.m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.ROD);
                  TouchPriceExFuturesShiftFragment.this.m_TvOrderRole.setText(OrderForm.TimeInForce.ROD.getLabel());
               }

               if (TouchPriceExFuturesShiftFragment.this.m_EdOrderPrice != null) {
                  TouchPriceExFuturesShiftFragment.this.m_EdOrderPrice.setEnabled(true);
                  // Switching to LIMIT seeds the order price with the current trigger price label,
                  // so the limit starts at the touch level.
                  TouchPriceExFuturesShiftFragment.this.m_TvOrderPrice.setText(TouchPriceExFuturesShiftFragment.this.m_TvTouchPrice.getText());
               }

               if (TouchPriceExFuturesShiftFragment.this.mTvGetOrderPrice != null) {
                  TouchPriceExFuturesShiftFragment.this.mTvGetOrderPrice.setEnabled(true);
               }
            } else {
               if (TouchPriceExFuturesShiftFragment.this.m_OrderRoleSpinner.getValue() != OrderForm.TimeInForce.IOC) {
                  TouchPriceExFuturesShiftFragment.this.m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.IOC);
                  TouchPriceExFuturesShiftFragment.this.m_TvOrderRole.setText(OrderForm.TimeInForce.IOC.getLabel());
               }

               if (TouchPriceExFuturesShiftFragment.this.m_EdOrderPrice != null) {
                  TouchPriceExFuturesShiftFragment.this.m_EdOrderPrice.setEnabled(false);
               }

               if (TouchPriceExFuturesShiftFragment.this.mTvGetOrderPrice != null) {
                  TouchPriceExFuturesShiftFragment.this.mTvGetOrderPrice.setEnabled(false);
               }
            }

         }
      }).setValue(OrderForm.OrderType.MARKET_PROTECTION);
      // Trigger-price picker: the list comes from m_Symbol.getCodesFor around the deal price, or
      // the reference close when there is no deal price, and is empty when neither is a number.
      this.m_GetTouchPriceSpinner = new TextBinder.Binding<String>() {
         @Override
         protected List<String> getItems() {
            List<String> priceList = new ArrayList<>();
            if (!Double.isNaN(TouchPriceExFuturesShiftFragment.this.m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
               String dealPrice = TouchPriceExFuturesShiftFragment.this.m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
               priceList = TouchPriceExFuturesShiftFragment.this.m_Symbol.getCodesFor(21, dealPrice);
            } else if (!Double.isNaN(TouchPriceExFuturesShiftFragment.this.m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
               String refClose = TouchPriceExFuturesShiftFragment.this.m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
               priceList = TouchPriceExFuturesShiftFragment.this.m_Symbol.getCodesFor(21, refClose);
            }

            return priceList;
         }

         protected String normalizeText(String item) {
            return item;
         }

         @Override
         protected void apply(View container, TextView textView) {
         }

         @Override
         protected CharSequence formatItem(String item) {
            String price = item;
            this.normalizeText(item);
            return price;
         }

         @Override
         public void setValue(String value) {
            super.setValue(value);
            TouchPriceExFuturesShiftFragment.this.setTouchPrice(value, false);
         }

         @Override
         public String getValue() {
            String value = TouchPriceExFuturesShiftFragment.this.m_TvTouchPrice.getText().toString();
            if (TextUtils.isEmpty(value)) {
               if (!Double.isNaN(TouchPriceExFuturesShiftFragment.this.m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                  value = (new BigDecimal(TouchPriceExFuturesShiftFragment.this.m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE))).stripTrailingZeros().toPlainString();
               } else if (!Double.isNaN(TouchPriceExFuturesShiftFragment.this.m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                  value = (new BigDecimal(TouchPriceExFuturesShiftFragment.this.m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE))).stripTrailingZeros().toPlainString();
               }
            }

            return value;
         }
      };
      // Order-price picker built like the trigger picker, except that the list is centered on the
      // current order price that getValue reports.
      this.m_GetOrderPriceSpinner = new TextBinder.Binding<String>() {
         @Override
         protected List<String> getItems() {
            List<String> priceList = new ArrayList<>();
            String value = this.getValue();
            if (!TextUtils.isEmpty(value)) {
               priceList = TouchPriceExFuturesShiftFragment.this.m_Symbol.getCodesFor(21, value);
            } else if (!Double.isNaN(TouchPriceExFuturesShiftFragment.this.m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
               String dealPrice = TouchPriceExFuturesShiftFragment.this.m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
               priceList = TouchPriceExFuturesShiftFragment.this.m_Symbol.getCodesFor(21, dealPrice);
            } else if (!Double.isNaN(TouchPriceExFuturesShiftFragment.this.m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
               String refClose = TouchPriceExFuturesShiftFragment.this.m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
               priceList = TouchPriceExFuturesShiftFragment.this.m_Symbol.getCodesFor(21, refClose);
            }

            return priceList;
         }

         protected String normalizeText(String item) {
            return item;
         }

         @Override
         protected void apply(View container, TextView textView) {
         }

         @Override
         protected CharSequence formatItem(String item) {
            String price = item;
            this.normalizeText(item);
            return price;
         }

         @Override
         public void setValue(String value) {
            super.setValue(value);
            TouchPriceExFuturesShiftFragment.this.setOrderPrice(value, false);
         }

         @Override
         public String getValue() {
            String value = TouchPriceExFuturesShiftFragment.this.m_TvOrderPrice.getText().toString();
            if (TextUtils.isEmpty(value)) {
               if (!Double.isNaN(TouchPriceExFuturesShiftFragment.this.m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
                  value = (new BigDecimal(TouchPriceExFuturesShiftFragment.this.m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE))).stripTrailingZeros().toPlainString();
               } else if (!Double.isNaN(TouchPriceExFuturesShiftFragment.this.m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
                  value = (new BigDecimal(TouchPriceExFuturesShiftFragment.this.m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE))).stripTrailingZeros().toPlainString();
               }
            }

            return value;
         }
      };
      // Month selector over m_ValidMonthList, which may still be null before the first product
      // event.
      this.m_MonthSpinner = new TextBinder.Binding<String>() {
         @Override
         protected List<String> getItems() {
            return TouchPriceExFuturesShiftFragment.this.m_ValidMonthList;
         }

         protected String normalizeText(String item) {
            return item;
         }

         @Override
         protected void apply(View container, TextView textView) {
            container.setAlpha(0.4F);
            container.setOnClickListener(null);
            textView.setText(null);
         }

         @Override
         protected CharSequence formatItem(String item) {
            String month = item;
            this.normalizeText(item);
            return month;
         }

         @Override
         public void setValue(String value) {
            TouchPriceExFuturesShiftFragment.this.changeSymbol(TouchPriceExFuturesShiftFragment.this.m_ValidProdId, value);
         }

         @Override
         public String getValue() {
            return TouchPriceExFuturesShiftFragment.this.m_Month;
         }
      };
   }

   @Override
   @SuppressLint({"ClickableViewAccessibility"})
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      // Finds and styles every view, then wires listeners. Order matters: setTouchTick and
      // setQuantity run only after the labels they write have been found, and the first
      // setOrderDayTrading needs m_TvOrderDayTrading.
      View root = inflater.inflate(R.layout.fragment_touch_price_futures_shift_ex, container, false);
      this.m_TitleBarBg = root.findViewById(R.id.title_bar_bg);
      this.m_TvTitle = (TextView)root.findViewById(R.id.title_bar_title_tv);
      this.m_TvConnection = (TextView)root.findViewById(R.id.title_bar_connection_tv);
      this.m_InventoryProgressBar = (ProgressBar)root.findViewById(R.id.touch_price_futures_shift_ex_inventory_progressBar);
      this.m_TvInventoryEmpty = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_inventory_empty_tv);
      this.m_TvInventoryQueryTime = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_inventory_query_time_tv);
      this.m_TvInventoryQuantity = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_inventory_quantity_tv);
      this.m_TvInventoryAveragePrice = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_inventory_average_price_tv);
      this.m_Mask = root.findViewById(R.id.touch_price_futures_shift_ex_mask);
      this.m_ProgressBar = (ProgressBar)root.findViewById(R.id.touch_price_futures_shift_ex_progress_bar);
      // The mask swallows clicks while loading
      this.m_Mask.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
         }
      });
      this.m_RlInitProgress = (RelativeLayout)root.findViewById(R.id.touch_price_futures_shift_ex_init_progress_rl);
      this.m_RlConnectionProgress = (RelativeLayout)root.findViewById(R.id.touch_price_futures_shift_ex_connection_progress_rl);
      View back = root.findViewById(R.id.touch_price_futures_shift_ex_back_mlimg);
      back.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            BaseApplication.getInstance().getCurrentActivity().onBackPressed();
         }
      });
      View keyboard = root.findViewById(R.id.touch_price_futures_shift_ex_check_keyboard);
      // Lets a tap outside the fields close the soft keyboard; the touch is consumed only when the
      // keyboard is known to be up, so normal taps pass through.
      keyboard.setOnTouchListener(new OnTouchListener() {
         public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && TouchPriceExFuturesShiftFragment.this.m_KeyboardUp) {
               BaseApplication.getInstance().getActivityManager().hideKeyboard();
               return true;
            } else {
               return false;
            }
         }
      });
      View search = root.findViewById(R.id.touch_price_futures_shift_ex_search_mlimg);
      search.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            // Any popup still on screen is dismissed first, so each search tap shows exactly one
            // fresh popup.
            if (TouchPriceExFuturesShiftFragment.this.m_PopupTouchPriceProduct != null && TouchPriceExFuturesShiftFragment.this.m_PopupTouchPriceProduct.isShowing()) {
               TouchPriceExFuturesShiftFragment.this.m_PopupTouchPriceProduct.dismiss();
            }

            // The popup gets the last product event for its list and calls changeProduct with the
            // chosen id.
            TouchPriceExFuturesShiftFragment.this.m_PopupTouchPriceProduct = new TouchPricePopup<>(v.getContext(), SymbolCache.MarketType.Futures, false, TouchPriceExFuturesShiftFragment.this::changeProduct, TouchPriceExFuturesShiftFragment.this.m_TouchPriceProductEvent);
            TouchPriceExFuturesShiftFragment.this.m_PopupTouchPriceProduct.show();
         }
      });
      this.m_AppBarLayout = (AppBarLayout)root.findViewById(R.id.app_bar_layout);
      // Restores the expanded state saved by onDestroyView; the first time there is no entry, so
      // the bar starts collapsed.
      this.m_AppBarLayout.setExpanded(this.getArguments().getBoolean("Touch_Price_Ex_Futures_Shift_App_Bar_Layout_Expanded_Cache_Key", false));
      CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)this.m_AppBarLayout.getLayoutParams();
      // A fresh Behavior whose DragCallback always returns true, so the app bar can be dragged by
      // touch.
      AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
      behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
         @Override
         public boolean canDrag(AppBarLayout appBarLayout) {
            return true;
         }
      });
      layoutParams.setBehavior(behavior);
      TextView fitxProd = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_fitx_tv);
      TextView fiteProd = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_fite_tv);
      TextView fitfProd = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_fitf_tv);
      TextView fimtxProd = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_fimtx_tv);
      this.initDefFuturesButton(fitxProd, fiteProd, fitfProd, fimtxProd);
      View getTp = root.findViewById(R.id.touch_price_futures_shift_ex_get_touch_price_tv);
      // Opens the trigger-price picker only when the reference close is a number. The binding is
      // attached to a new detached View and clicked in code, and the choice comes back through
      // m_GetTouchPriceSpinner.setValue.
      getTp.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            if (!Double.isNaN(TouchPriceExFuturesShiftFragment.this.m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
               View placeholderView = new View(BaseApplication.getInstance().getCurrentActivity());
               TextBinder.bind(placeholderView, null, TouchPriceExFuturesShiftFragment.this.m_GetTouchPriceSpinner);
               placeholderView.performClick();
            }

         }
      });
      this.setGetPriceBackground(getTp);
      this.mTvGetOrderPrice = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_get_order_price_tv);
      // Same mechanism for the order price; prepare and setValue in the order-type binding disable
      // this button for the market types.
      this.mTvGetOrderPrice.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            if (!Double.isNaN(TouchPriceExFuturesShiftFragment.this.m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
               View placeholderView = new View(BaseApplication.getInstance().getCurrentActivity());
               TextBinder.bind(placeholderView, null, TouchPriceExFuturesShiftFragment.this.m_GetOrderPriceSpinner);
               placeholderView.performClick();
            }

         }
      });
      this.setGetPriceBackground(this.mTvGetOrderPrice);
      TextView account = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_account_tv);
      // Shows the first futures account in normalized form; newTouchPrice later sends that same
      // account un-normalized.
      account.setText(((MasterApplication)BaseApplication.getInstance()).getDataStore().normalizeFuturesAccountCode(((MasterApplication)BaseApplication.getInstance()).getDataStore().getFirstFuturesAccount()));
      float accountCorner = CommonUtils.dpToPx(6.0F);
      int accountStokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_account_bg, null);
      int accountFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_account_bg, null);
      GradientDrawable accountRectShape = new GradientDrawable();
      // Eight radii, one pair per corner, give all four corners the same 6dp rounding.
      accountRectShape.setCornerRadii(new float[]{accountCorner, accountCorner, accountCorner, accountCorner, accountCorner, accountCorner, accountCorner, accountCorner});
      accountRectShape.setStroke(1, accountStokeColor, 0.0F, 0.0F);
      accountRectShape.setColor(accountFillColor);
      ViewCompat.setBackground(account, accountRectShape);
      this.m_TvSymbolName = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_symbol_name_tv);
      float symbolNameCorner = CommonUtils.dpToPx(6.0F);
      int symbolNameStokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_symbol_stroke, null);
      int symbolNameFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_symbol_bg, null);
      GradientDrawable nameRectShape = new GradientDrawable();
      nameRectShape.setCornerRadii(new float[]{symbolNameCorner, symbolNameCorner, symbolNameCorner, symbolNameCorner, symbolNameCorner, symbolNameCorner, symbolNameCorner, symbolNameCorner});
      nameRectShape.setStroke((int)CommonUtils.dpToPx(1.0F), symbolNameStokeColor, 0.0F, 0.0F);
      nameRectShape.setColor(symbolNameFillColor);
      ViewCompat.setBackground(this.m_TvSymbolName, nameRectShape);
      this.m_TvBuyPrice = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_buy_price_tv);
      this.m_TvSellPrice = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_sell_price_tv);
      this.m_TvDealPrice = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_deal_price_tv);
      float cornerRadius = CommonUtils.dpToPx(8.0F);
      int stokeColor_1 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_setting_bg, null);
      int fillColor_1 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_setting_bg, null);
      View setting = root.findViewById(R.id.touch_price_futures_shift_ex_setting_cl);
      GradientDrawable settingDrawable = new GradientDrawable();
      settingDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
      settingDrawable.setStroke((int)CommonUtils.dpToPx(1.0F), stokeColor_1, 0.0F, 0.0F);
      settingDrawable.setColor(fillColor_1);
      ViewCompat.setBackground(setting, settingDrawable);
      View inventory = root.findViewById(R.id.touch_price_futures_shift_ex_inventory_cl);
      GradientDrawable inventoryDrawable = new GradientDrawable();
      inventoryDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
      inventoryDrawable.setStroke((int)CommonUtils.dpToPx(1.0F), stokeColor_1, 0.0F, 0.0F);
      inventoryDrawable.setColor(fillColor_1);
      ViewCompat.setBackground(inventory, inventoryDrawable);
      this.m_TvSymbolMonth = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_symbol_month_tv);
      // Month text shrinks uniformly from 16dp down to 12dp in 1px steps so long contract names
      // fit.
      TextViewCompat.setAutoSizeTextTypeWithDefaults(this.m_TvSymbolMonth, 1);
      TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this.m_TvSymbolMonth, (int)CommonUtils.dpToPx(12.0F), (int)CommonUtils.dpToPx(16.0F), 1, 0);
      this.m_SymbolMonth = root.findViewById(R.id.touch_price_futures_shift_ex_symbol_month_rl);
      this.setButtonBackground(this.m_SymbolMonth);
      this.m_TvTouchCond = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_touch_cond_tv);
      this.m_TouchCond = root.findViewById(R.id.touch_price_futures_shift_ex_touch_cond_rl);
      // Bound once here; clearSetting binds again after resetting the value so the label follows.
      TextBinder.bind(this.m_TouchCond, this.m_TvTouchCond, this.m_TouchCondSpinner);
      this.setButtonBackground(this.m_TouchCond);
      this.m_TvTouchTickTitle = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_touch_tick_title_tv);
      this.m_EdTouchPrice = (EditText)root.findViewById(R.id.touch_price_futures_shift_ex_touch_price_ed);
      this.m_TvTouchPrice = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_touch_price_tv);
      View touchPriceRect = root.findViewById(R.id.touch_price_futures_shift_ex_touch_price_rl);
      // The editor gets enabled and disabled looks, and the surrounding rect a plain filled shape;
      // the same helper styles the order price and tick fields.
      this.setPriceBackground(this.m_EdTouchPrice, touchPriceRect);
      this.m_TvOrderPrice = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_order_price_tv);
      this.m_EdOrderPrice = (EditText)root.findViewById(R.id.touch_price_futures_shift_ex_order_price_ed);
      View orderPriceRect = root.findViewById(R.id.touch_price_futures_shift_ex_order_price_rl);
      this.setPriceBackground(this.m_EdOrderPrice, orderPriceRect);
      this.m_TvTouchTick = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_touch_tick_tv);
      this.m_EdTouchTick = (EditText)root.findViewById(R.id.touch_price_futures_shift_ex_touch_tick_ed);
      View touchtickPriceRect = root.findViewById(R.id.touch_price_futures_shift_ex_touch_tick_rl);
      this.setPriceBackground(this.m_EdTouchTick, touchtickPriceRect);
      // Initial tick offset of 1, inside the accepted 1 to 99 range.
      this.setTouchTick("1", false);
      // Gaining focus hides the label so the editor shows through. Losing focus commits: the typed
      // text is read, the editor is cleared and setTouchPrice validates it with a snackbar. The
      // visibility check stops a second commit, and blank input leaves the previous label in
      // place.
      this.m_EdTouchPrice.setOnFocusChangeListener(new OnFocusChangeListener() {
         public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
               TouchPriceExFuturesShiftFragment.this.m_TvTouchPrice.setVisibility(View.INVISIBLE);
            } else if (TouchPriceExFuturesShiftFragment.this.m_TvTouchPrice.getVisibility() != View.VISIBLE) {
               String price = TouchPriceExFuturesShiftFragment.this.m_EdTouchPrice.getText().toString();
               TouchPriceExFuturesShiftFragment.this.m_EdTouchPrice.setText("");
               TouchPriceExFuturesShiftFragment.this.setTouchPrice(price, true);
               TouchPriceExFuturesShiftFragment.this.m_TvTouchPrice.setVisibility(View.VISIBLE);
            }

         }
      });
      // Same focus handoff for the order price, committed through setOrderPrice.
      this.m_EdOrderPrice.setOnFocusChangeListener(new OnFocusChangeListener() {
         public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
               TouchPriceExFuturesShiftFragment.this.m_TvOrderPrice.setVisibility(View.INVISIBLE);
            } else if (TouchPriceExFuturesShiftFragment.this.m_TvOrderPrice.getVisibility() != View.VISIBLE) {
               String price = TouchPriceExFuturesShiftFragment.this.m_EdOrderPrice.getText().toString();
               TouchPriceExFuturesShiftFragment.this.m_EdOrderPrice.setText("");
               TouchPriceExFuturesShiftFragment.this.setOrderPrice(price, true);
               TouchPriceExFuturesShiftFragment.this.m_TvOrderPrice.setVisibility(View.VISIBLE);
            }

         }
      });
      // Same handoff for the tick offset; for example, typing "120" clears the label and shows the
      // tick error.
      this.m_EdTouchTick.setOnFocusChangeListener(new OnFocusChangeListener() {
         public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
               TouchPriceExFuturesShiftFragment.this.m_TvTouchTick.setVisibility(View.INVISIBLE);
            } else if (TouchPriceExFuturesShiftFragment.this.m_TvTouchTick.getVisibility() != View.VISIBLE) {
               String price = TouchPriceExFuturesShiftFragment.this.m_EdTouchTick.getText().toString();
               TouchPriceExFuturesShiftFragment.this.m_EdTouchTick.setText("");
               TouchPriceExFuturesShiftFragment.this.setTouchTick(price, true);
               TouchPriceExFuturesShiftFragment.this.m_TvTouchTick.setVisibility(View.VISIBLE);
            }

         }
      });
      this.m_TvOrderQuantity = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_order_quantity_tv);
      // Initial quantity of 1, written before the editor is looked up because setQuantity only
      // touches the label.
      this.setQuantity(String.valueOf(1), false);
      this.m_EdOrderQuantity = (EditText)root.findViewById(R.id.touch_price_futures_shift_ex_order_quantity_ed);
      this.setQuantityBackground(this.m_EdOrderQuantity);
      View orderQuantityAdd = root.findViewById(R.id.touch_price_futures_shift_ex_order_quantity_add_img);
      // Adds one to the label and lets setQuantity clamp it without a snackbar; at the futures
      // limit L, L+1 stays L. A label that fails to parse is passed back as is, and setQuantity
      // turns it into "1".
      orderQuantityAdd.setOnClickListener(new OnClickListener() {
         public void onClick(View view) {
            String inputS = TouchPriceExFuturesShiftFragment.this.m_TvOrderQuantity.getText().toString();
            if (!TextUtils.isEmpty(inputS)) {
               try {
                  long tick = Long.parseLong(inputS);
                  ++tick;
                  TouchPriceExFuturesShiftFragment.this.setQuantity(String.valueOf(tick), false);
               } catch (NumberFormatException e) {
                  TouchPriceExFuturesShiftFragment.this.setQuantity(inputS, false);
               }
            }

         }
      });
      View orderQuantityLess = root.findViewById(R.id.touch_price_futures_shift_ex_order_quantity_less_img);
      // Subtracts one with the same clamping; from 1 the value 0 falls into setQuantity's low
      // branch and is reset to 1, so the quantity never drops below 1.
      orderQuantityLess.setOnClickListener(new OnClickListener() {
         public void onClick(View view) {
            String inputS = TouchPriceExFuturesShiftFragment.this.m_TvOrderQuantity.getText().toString();
            if (!TextUtils.isEmpty(inputS)) {
               try {
                  long tick = Long.parseLong(inputS);
                  --tick;
                  TouchPriceExFuturesShiftFragment.this.setQuantity(String.valueOf(tick), false);
               } catch (NumberFormatException e) {
                  TouchPriceExFuturesShiftFragment.this.setQuantity(inputS, false);
               }
            }

         }
      });
      // Same focus handoff for the quantity, validated by setQuantity with a snackbar.
      this.m_EdOrderQuantity.setOnFocusChangeListener(new OnFocusChangeListener() {
         public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
               TouchPriceExFuturesShiftFragment.this.m_TvOrderQuantity.setVisibility(View.INVISIBLE);
            } else if (TouchPriceExFuturesShiftFragment.this.m_TvOrderQuantity.getVisibility() != View.VISIBLE) {
               String quantity = TouchPriceExFuturesShiftFragment.this.m_EdOrderQuantity.getText().toString();
               TouchPriceExFuturesShiftFragment.this.m_EdOrderQuantity.setText("");
               TouchPriceExFuturesShiftFragment.this.setQuantity(quantity, true);
               TouchPriceExFuturesShiftFragment.this.m_TvOrderQuantity.setVisibility(View.VISIBLE);
            }

         }
      });
      this.m_TvOrderType = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_order_type_tv);
      this.m_OrderType = root.findViewById(R.id.touch_price_futures_shift_ex_order_type_cl);
      TextBinder.bind(this.m_OrderType, this.m_TvOrderType, this.m_OrderTypeSpinner);
      this.setButtonBackground(this.m_OrderType);
      this.m_TvOrderStrategy = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_order_strategy_tv);
      this.m_OrderStrategy = root.findViewById(R.id.touch_price_futures_shift_ex_order_strategy_rl);
      TextBinder.bind(this.m_OrderStrategy, this.m_TvOrderStrategy, this.m_OrderStrategySpinner);
      this.setButtonBackground(this.m_OrderStrategy);
      this.m_TvOrderDayTrading = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_order_day_trading_tv);
      TextViewCompat.setAutoSizeTextTypeWithDefaults(this.m_TvOrderDayTrading, 1);
      TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this.m_TvOrderDayTrading, (int)CommonUtils.dpToPx(12.0F), (int)CommonUtils.dpToPx(16.0F), 1, 0);
      View daytradRl = root.findViewById(R.id.touch_price_futures_shift_ex_order_day_trading_ll);
      // Tapping the row toggles between DAY_TRADING and NOT_DAY_TRADING; any other flag value is
      // left unchanged.
      daytradRl.setOnClickListener(new OnClickListener() {
         public void onClick(View view) {
            switch (TouchPriceExFuturesShiftFragment.this.m_OrderDayTrading) {
               case DAY_TRADING:
                  TouchPriceExFuturesShiftFragment.this.setOrderDayTrading(OrderForm.DayTradingFlag.NOT_DAY_TRADING);
                  break;
               case NOT_DAY_TRADING:
                  TouchPriceExFuturesShiftFragment.this.setOrderDayTrading(OrderForm.DayTradingFlag.DAY_TRADING);
                  break;
               default:
                  break;
            }

         }
      });
      this.setButtonBackground(daytradRl);
      this.setOrderDayTrading(OrderForm.DayTradingFlag.NOT_DAY_TRADING);
      this.m_TvOrderRole = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_order_role_tv);
      this.m_OrderRole = root.findViewById(R.id.touch_price_futures_shift_ex_order_role_rl);
      TextBinder.bind(this.m_OrderRole, this.m_TvOrderRole, this.m_OrderRoleSpinner);
      this.setButtonBackground(this.m_OrderRole);
      this.m_TvBuy = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_touch_buy_tv);
      this.setBuySellButtonBackground(OrderForm.OrderSide.BUY, this.m_TvBuy);
      this.setBuySellButtonTextColor(this.m_TvBuy);
      this.m_TvBuy.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            TouchPriceExFuturesShiftFragment.this.selectBuySell(OrderForm.OrderSide.BUY);
         }
      });
      this.m_TvSell = (TextView)root.findViewById(R.id.touch_price_futures_shift_ex_touch_sell_tv);
      this.setBuySellButtonBackground(OrderForm.OrderSide.SELL, this.m_TvSell);
      this.setBuySellButtonTextColor(this.m_TvSell);
      this.m_TvSell.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            TouchPriceExFuturesShiftFragment.this.selectBuySell(OrderForm.OrderSide.SELL);
         }
      });
      // Applies the side held in m_BSSide, which is BUY from the constructor, to the two buttons.
      this.selectBuySell(this.m_BSSide);
      View confirm = root.findViewById(R.id.touch_price_futures_shift_ex_order_ok_tv);
      confirm.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            TouchPriceExFuturesShiftFragment.this.newTouchPrice();
         }
      });
      this.setActionButtonBackground(confirm);
      View cancel = root.findViewById(R.id.touch_price_futures_shift_ex_cancel_tv);
      cancel.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            TouchPriceExFuturesShiftFragment.this.clearSetting();
         }
      });
      this.setActionButtonBackground(cancel);
      // The overlay stays up until the first quote for the symbol arrives in onQuoteUpdate.
      this.showInitLoading();
      // Posted so the query runs after the view is attached and this method has returned.
      root.post(this::queryProductList);
      return root;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      Bundle arguments = this.getArguments();
      // The arguments were already needed in onCreate, so a null here is a broken state and fails
      // fast.
      Objects.requireNonNull(arguments);
      // Remember whether the app bar was fully expanded
      if (this.m_AppBarLayout.getY() == 0.0F) {
         arguments.putBoolean("Touch_Price_Ex_Futures_Shift_App_Bar_Layout_Expanded_Cache_Key", true);
      } else {
         arguments.putBoolean("Touch_Price_Ex_Futures_Shift_App_Bar_Layout_Expanded_Cache_Key", false);
      }

      // Removes the listener set in onViewCreated.
      BaseApplication.getInstance().getActivityManager().setKeyboardListener(null);
   }

   public void queryProductList() {
   }

   @Override
   public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);
      this.m_bInViewPager = isVisibleToUser;
      if (this.m_bInViewPager) {
         if (this.getView() != null) {
            this.resume();
         }
      } else if (this.getView() != null) {
         this.pause();
      }

   }

   /**
    * Sets up the four product shortcut buttons; each switches to its product with a null month.
    * The button matching m_ProdId starts selected, and an unknown id maps to NON, so none is
    * selected.
    */
   private void initDefFuturesButton(TextView fitxProd, TextView fiteProd, TextView fitfProd, TextView fimtxProd) {
      fitxProd.setText(TouchPriceExFuturesFragment.FuturesProduct.FITX.getLabel());
      this.setDefFuturesButtonBackground(fitxProd);
      this.setDefFuturesButtonTextColor(fitxProd);
      fitxProd.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            TouchPriceExFuturesShiftFragment.this.changeSymbol(TouchPriceExFuturesFragment.FuturesProduct.FITX.name(), null);
         }
      });
      fiteProd.setText(TouchPriceExFuturesFragment.FuturesProduct.FITE.getLabel());
      this.setDefFuturesButtonBackground(fiteProd);
      this.setDefFuturesButtonTextColor(fiteProd);
      fiteProd.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            TouchPriceExFuturesShiftFragment.this.changeSymbol(TouchPriceExFuturesFragment.FuturesProduct.FITE.name(), null);
         }
      });
      fitfProd.setText(TouchPriceExFuturesFragment.FuturesProduct.FITF.getLabel());
      this.setDefFuturesButtonBackground(fitfProd);
      this.setDefFuturesButtonTextColor(fitfProd);
      fitfProd.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            TouchPriceExFuturesShiftFragment.this.changeSymbol(TouchPriceExFuturesFragment.FuturesProduct.FITF.name(), null);
         }
      });
      fimtxProd.setText(TouchPriceExFuturesFragment.FuturesProduct.FIMTX.getLabel());
      this.setDefFuturesButtonBackground(fimtxProd);
      this.setDefFuturesButtonTextColor(fimtxProd);
      fimtxProd.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            TouchPriceExFuturesShiftFragment.this.changeSymbol(TouchPriceExFuturesFragment.FuturesProduct.FIMTX.name(), null);
         }
      });
      FuturesProduct product = FuturesProduct.findByName(this.m_ProdId);
      switch (product) {
         case FITX:
            fitxProd.setSelected(true);
            break;
         case FITE:
            fiteProd.setSelected(true);
            break;
         case FITF:
            fitfProd.setSelected(true);
            break;
         case FIMTX:
            fimtxProd.setSelected(true);
            break;
         default:
            break;
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      if (this.m_bInViewPager) {
         this.resume();
      }

   }

   @Override
   public void onPause() {
      super.onPause();
      if (this.m_bInViewPager) {
         this.pause();
      }

   }

   /**
    * Square shortcut button: a solid fill normally and a top-to-bottom gradient when selected or
    * pressed, chosen through createStateDrawable.
    */
   private void setDefFuturesButtonBackground(View v) {
      GradientDrawable normal = new GradientDrawable();
      float cornerRadius = 0.0F;
      normal.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
      normal.setStroke(0, 0, 0.0F, 0.0F);
      normal.setColor(-1);
      GradientDrawable selected = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-13664861, -15382678});
      selected.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
      selected.setStroke(0, 0, 0.0F, 0.0F);
      GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-13664861, -15382678});
      pressed.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
      pressed.setStroke(0, 0, 0.0F, 0.0F);
      StateListDrawable drawable = this.createStateDrawable(normal, selected, pressed);
      ViewCompat.setBackground(v, drawable);
   }

   /**
    * Text colors for the shortcut buttons: one color when selected or pressed, another otherwise.
    */
   private void setDefFuturesButtonTextColor(TextView v) {
      int selectedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), 17170443, null);
      ColorStateList tickColor = this.createColorStateList(-16777216, selectedColor);
      v.setTextColor(tickColor);
   }

   /**
    * State sets are checked in order and the first match wins, so the empty set, which matches
    * anything, must come last; selected takes priority over pressed.
    */
   private ColorStateList createColorStateList(int normal, int selected) {
      int[][] states = new int[][]{{android.R.attr.state_selected}, {android.R.attr.state_pressed}, new int[0]};
      int[] colors = new int[]{selected, selected, normal};
      return new ColorStateList(states, colors);
   }

   /**
    * Rounded 8dp button shape whose stroke and fill share one color resource.
    */
   private void setButtonBackground(View v) {
      float cornerRadius = CommonUtils.dpToPx(8.0F);
      int stokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_button_bg, null);
      int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_button_bg, null);
      GradientDrawable normalRectShape = new GradientDrawable();
      normalRectShape.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
      normalRectShape.setStroke((int)CommonUtils.dpToPx(1.0F), stokeColor, 0.0F, 0.0F);
      normalRectShape.setColor(fillColor);
      ViewCompat.setBackground(v, normalRectShape);
   }

   /**
    * The side chooses the color resource used for both fill and stroke when selected or pressed;
    * the unselected look is the same for both sides.
    */
   private void setBuySellButtonBackground(OrderForm.OrderSide side, View v) {
      int selectedFillColor;
      int pressedFillColor;
      int selectedStrokeColor;
      int pressedStrokeColor;
      if (side == OrderForm.OrderSide.BUY) {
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

      int cornerRadius = (int)CommonUtils.dpToPx(8.0F);
      GradientDrawable normal = new GradientDrawable();
      normal.setCornerRadii(new float[]{(float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius});
      normal.setStroke(1, -1, 0.0F, 0.0F);
      normal.setColor(-1);
      GradientDrawable selected = new GradientDrawable();
      selected.setCornerRadii(new float[]{(float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius});
      selected.setStroke(1, selectedStrokeColor, 0.0F, 0.0F);
      selected.setColor(selectedFillColor);
      GradientDrawable pressed = new GradientDrawable();
      pressed.setCornerRadii(new float[]{(float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius});
      pressed.setStroke(1, pressedStrokeColor, 0.0F, 0.0F);
      pressed.setColor(pressedFillColor);
      StateListDrawable drawable = this.createStateDrawable(normal, selected, pressed);
      ViewCompat.setBackground(v, drawable);
   }

   /**
    * Selected or pressed buy and sell buttons use one text color, and all other states use a color
    * resource.
    */
   private void setBuySellButtonTextColor(TextView v) {
      int normalColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_buy_sell_button_text, null);
      int pressedColor = -1;
      ColorStateList textColorStateList = this.createColorStateList(normalColor, pressedColor);
      v.setTextColor(textColorStateList);
   }

   /**
    * Gradient action button: the normal state runs from the light to the dark color, while pressed
    * and selected reverse it.
    */
   private void setActionButtonBackground(View v) {
      int cornerRadius = (int)CommonUtils.dpToPx(8.0F);
      int topColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white1, null);
      int bottomColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray1, null);
      GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{topColor, bottomColor});
      normal.setCornerRadii(new float[]{(float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius});
      GradientDrawable selected = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{bottomColor, topColor});
      selected.setCornerRadii(new float[]{(float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius});
      GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{bottomColor, topColor});
      pressed.setCornerRadii(new float[]{(float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius});
      StateListDrawable drawable = this.createStateDrawable(normal, selected, pressed);
      ViewCompat.setBackground(v, drawable);
   }

   /**
    * Validates a price into the order label; blank input is ignored. Parsing, the positive check
    * and m_Symbol.checkSymbol all run inside the try, so "abc", "0" or a null m_Symbol all end as
    * ERROR. A valid "17250.50" is shown as "17250.5".
    */
   private void setOrderPrice(String price, boolean show) {
      if (!TextUtils.isEmpty(price)) {
         SymbolQuote.CheckResult checkResult = SymbolQuote.CheckResult.ERROR;

         try {
            double p = Double.parseDouble(price);
            if (0.0 < p) {
               checkResult = this.m_Symbol.checkSymbol(price);
            }
         } catch (Exception ignored) {
         }

         if (checkResult != SymbolQuote.CheckResult.ERROR) {
            // Normalizes through BigDecimal so trailing zeros and exponent notation do not reach
            // the label.
            this.m_TvOrderPrice.setText((new BigDecimal(price)).stripTrailingZeros().toPlainString());
         } else {
            if (show) {
               Snackbar.make(this.m_TvOrderPrice, R.string.touch_price_err_order_price, Snackbar.LENGTH_SHORT).show();
            }

            // An invalid price blanks the label, and newTouchPrice then rejects a LIMIT order
            // through getPriceValue.
            this.m_TvOrderPrice.setText("");
         }
      }

   }

   /**
    * Validates the trigger price the same way as setOrderPrice. A valid value is shown and copied
    * into the order price; an invalid one raises the optional snackbar and falls back to the deal
    * price, then the reference close, which also resets the order price.
    */
   private void setTouchPrice(String price, boolean show) {
      if (!TextUtils.isEmpty(price)) {
         SymbolQuote.CheckResult checkResult = SymbolQuote.CheckResult.ERROR;

         try {
            double p = Double.parseDouble(price);
            if (0.0 < p) {
               checkResult = this.m_Symbol.checkSymbol(price);
            }
         } catch (Exception ignored) {
         }

         if (checkResult != SymbolQuote.CheckResult.ERROR) {
            this.m_TvTouchPrice.setText((new BigDecimal(price)).stripTrailingZeros().toPlainString());
            this.setOrderPrice((new BigDecimal(price)).stripTrailingZeros().toPlainString(), show);
         } else {
            if (show) {
               Snackbar.make(this.m_TvTouchPrice, R.string.touch_price_err_touch_price, Snackbar.LENGTH_SHORT).show();
            }

            // With neither a deal price nor a reference close, the trigger label keeps its
            // previous text.
            if (!Double.isNaN(this.m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
               String dealPrice = this.m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
               this.m_TvTouchPrice.setText((new BigDecimal(dealPrice)).stripTrailingZeros().toPlainString());
               this.setOrderPrice(dealPrice, show);
            } else if (!Double.isNaN(this.m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
               String refClose = this.m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
               this.m_TvTouchPrice.setText((new BigDecimal(refClose)).stripTrailingZeros().toPlainString());
               this.setOrderPrice(refClose, show);
            }
         }
      }

   }

   /**
    * Keeps a tick offset only in the range 1 to 99. Larger, zero, negative or non-numeric input
    * blanks the label, with a snackbar when show is true; blank input is ignored.
    */
   private void setTouchTick(String inputTick, boolean show) {
      if (!TextUtils.isEmpty(inputTick)) {
         try {
            long tick = Long.parseLong(inputTick);
            if (0L < tick && tick <= 99L) {
               this.m_TvTouchTick.setText(String.valueOf(tick));
            } else if (tick > 99L) {
               this.m_TvTouchTick.setText(null);
               if (show) {
                  Snackbar.make(this.m_TvTouchTick, R.string.touch_price_err_touch_tick, Snackbar.LENGTH_SHORT).show();
               }
            } else {
               this.m_TvTouchTick.setText(null);
               if (show) {
                  Snackbar.make(this.m_TvTouchTick, R.string.touch_price_err_touch_tick, Snackbar.LENGTH_SHORT).show();
               }
            }
         } catch (NumberFormatException e) {
            this.m_TvTouchTick.setText(null);
            if (show) {
               Snackbar.make(this.m_TvTouchTick, R.string.touch_price_err_touch_tick, Snackbar.LENGTH_SHORT).show();
            }
         }
      }

   }

   /**
    * Accepts quantities from 1 up to the futures limit. Larger values clamp to the limit, and
    * zero, negatives or non-numbers reset to 1; show adds a snackbar in each corrected case.
    */
   private void setQuantity(String inputQuantity, boolean show) {
      if (!TextUtils.isEmpty(inputQuantity)) {
         try {
            long quantity = Long.parseLong(inputQuantity);
            long maxQuantity = SymbolCache.MarketType.Futures.getLimit();
            if (0L < quantity && quantity <= maxQuantity) {
               this.m_TvOrderQuantity.setText(String.valueOf(quantity));
            } else if (quantity > maxQuantity) {
               this.m_TvOrderQuantity.setText(String.valueOf(maxQuantity));
               if (show) {
                  Snackbar.make(this.m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
               }
            } else {
               this.m_TvOrderQuantity.setText(String.valueOf(1));
               if (show) {
                  Snackbar.make(this.m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
               }
            }
         } catch (NumberFormatException e) {
            this.m_TvOrderQuantity.setText(String.valueOf(1));
            if (show) {
               Snackbar.make(this.m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
            }
         }
      }

   }

   /**
    * The label and the field are set together, so the displayed flag always matches the one
    * submitted.
    */
   private void setOrderDayTrading(OrderForm.DayTradingFlag flag) {
      this.m_TvOrderDayTrading.setText(flag.getDisplayName());
      this.m_OrderDayTrading = flag;
   }

   /**
    * Square outline with a transparent fill around the quantity editor.
    */
   private void setQuantityBackground(View v) {
      int stokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_quantity_stroke, null);
      GradientDrawable normalRectShape = new GradientDrawable();
      float cornerRadius = 0.0F;
      normalRectShape.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
      normalRectShape.setStroke((int)CommonUtils.dpToPx(1.0F), stokeColor, 0.0F, 0.0F);
      normalRectShape.setColor(0);
      ViewCompat.setBackground(v, normalRectShape);
   }

   /**
    * Background for the price-picker buttons, with separate enabled and disabled shapes so
    * disabling them for market orders changes their look.
    */
   private void setGetPriceBackground(View v) {
      float cornerRadius = CommonUtils.dpToPx(8.0F);
      int stokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
      int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
      int pressedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_bg, null);
      int pressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_stroke, null);
      GradientDrawable def = new GradientDrawable();
      def.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
      def.setStroke((int)CommonUtils.dpToPx(0.5F), stokeColor, 0.0F, 0.0F);
      def.setColor(fillColor);
      GradientDrawable disabled = new GradientDrawable();
      disabled.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
      disabled.setStroke((int)CommonUtils.dpToPx(0.5F), pressedStrokeColor, 0.0F, 0.0F);
      disabled.setColor(pressedFillColor);
      StateListDrawable drawable = this.createStateDrawable(def, disabled);
      ViewCompat.setBackground(v, drawable);
   }

   // Enabled state uses def, every other state uses disabled
   private StateListDrawable createStateDrawable(Drawable def, Drawable disabled) {
      StateListDrawable drawable = new StateListDrawable();
      drawable.addState(new int[]{android.R.attr.state_enabled}, def);
      // Added after the enabled entry because an empty state set matches every state.
      drawable.addState(new int[0], disabled);
      return drawable;
   }

   /**
    * Selected is listed before pressed, so a selected view keeps its selected look while pressed.
    */
   private StateListDrawable createStateDrawable(Drawable normal, Drawable selected, Drawable pressed) {
      StateListDrawable drawable = new StateListDrawable();
      drawable.addState(new int[]{android.R.attr.state_selected}, selected);
      drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
      drawable.addState(new int[0], normal);
      return drawable;
   }

   /**
    * Enabled editors get a thin outline with a transparent fill, and disabled ones a filled,
    * differently stroked shape; the rect behind the label is a filled shape in the normal price
    * color.
    */
   private void setPriceBackground(View price, View rect) {
      int disabledFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_bg, null);
      int defFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
      int disabledStokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_stroke, null);
      int cornerRadius = (int)CommonUtils.dpToPx(8.0F);
      int stokeWidth = (int)CommonUtils.dpToPx(0.5F);
      GradientDrawable def = new GradientDrawable();
      def.setCornerRadii(new float[]{(float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius});
      def.setStroke(stokeWidth, defFillColor, 0.0F, 0.0F);
      def.setColor(0);
      GradientDrawable disabled = new GradientDrawable();
      disabled.setCornerRadii(new float[]{(float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius});
      disabled.setStroke(stokeWidth, disabledStokeColor, 0.0F, 0.0F);
      disabled.setColor(disabledFillColor);
      StateListDrawable priceDrawable = this.createStateDrawable(def, disabled);
      ViewCompat.setBackground(price, priceDrawable);
      int fillColor_1 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
      int stokeColor_1 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
      GradientDrawable rectShape = new GradientDrawable();
      rectShape.setCornerRadii(new float[]{(float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius, (float)cornerRadius});
      rectShape.setStroke(stokeWidth, stokeColor_1, 0.0F, 0.0F);
      rectShape.setColor(fillColor_1);
      ViewCompat.setBackground(rect, rectShape);
   }

   /**
    * Resets the three quote labels to "-" in white on a transparent background while the
    * connection is down.
    */
   private void clearQuote() {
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

   /**
    * Restores every input to its default. The order type is reset before the role, because its
    * setValue already forces IOC; each binding is rebound after its value changes so the label
    * follows.
    */
   private void clearSetting() {
      if (this.m_Symbol != null) {
         // Resets the trigger (and with it the order price) to the current deal price; if that is
         // not a valid price, setTouchPrice falls back to the reference close.
         this.setTouchPrice(this.m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE), false);
      }

      this.setTouchTick("1", false);
      this.setOrderDayTrading(OrderForm.DayTradingFlag.NOT_DAY_TRADING);
      this.setQuantity(String.valueOf(1), false);
      this.selectBuySell(OrderForm.OrderSide.BUY);
      // A null condition forces the user to choose again before newTouchPrice will submit.
      this.m_TouchCondSpinner.setValue(null);
      TextBinder.bind(this.m_TouchCond, this.m_TvTouchCond, this.m_TouchCondSpinner);
      this.m_OrderTypeSpinner.setValue(OrderForm.OrderType.MARKET_PROTECTION);
      TextBinder.bind(this.m_OrderType, this.m_TvOrderType, this.m_OrderTypeSpinner);
      this.m_OrderStrategySpinner.setValue(OrderForm.OrderStrategy.AUTOMATIC);
      TextBinder.bind(this.m_OrderStrategy, this.m_TvOrderStrategy, this.m_OrderStrategySpinner);
      this.m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.IOC);
      TextBinder.bind(this.m_OrderRole, this.m_TvOrderRole, this.m_OrderRoleSpinner);
   }

   /**
    * Marks the chosen button as selected and the other as not; m_BSSide is stored even for a value
    * neither case handles.
    */
   private void selectBuySell(OrderForm.OrderSide side) {
      switch (side) {
         case BUY:
            this.m_TvBuy.setSelected(true);
            this.m_TvSell.setSelected(false);
            break;
         case SELL:
            this.m_TvBuy.setSelected(false);
            this.m_TvSell.setSelected(true);
            break;
         default:
            break;
      }

      this.m_BSSide = side;
   }

   /**
    * Callback for the search popup; a null month leaves the month choice to changeSymbol.
    */
   public void changeProduct(String prodId) {
      this.changeSymbol(prodId, null);
   }

   public void changeSymbol(String prodId, String contractMonth) {
   }

   /**
    * Can be called from any thread: off the main looper it re-posts itself onto the view's thread
    * before touching views.
    */
   public void showInitLoading() {
      if (Looper.myLooper() != Looper.getMainLooper()) {
         this.m_RlInitProgress.post(this::showInitLoading);
      } else {
         this.m_RlInitProgress.setVisibility(View.VISIBLE);
         this.m_Mask.setVisibility(View.VISIBLE);
         this.m_ProgressBar.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Hides only the init overlay; the shared mask and spinner stay while the connection overlay is
    * still visible.
    */
   public void hideInitLoading() {
      if (Looper.myLooper() != Looper.getMainLooper()) {
         this.m_RlInitProgress.post(this::hideInitLoading);
      } else {
         this.m_RlInitProgress.setVisibility(View.GONE);
         this.hideMask();
         this.hideProgressBar();
      }

   }

   /**
    * Shows the connection overlay, mask and spinner, hopping to the main thread when called from
    * elsewhere.
    */
   private void showConnectionLoading() {
      if (Looper.myLooper() != Looper.getMainLooper()) {
         this.m_RlConnectionProgress.post(this::showConnectionLoading);
      } else {
         this.m_RlConnectionProgress.setVisibility(View.VISIBLE);
         this.m_Mask.setVisibility(View.VISIBLE);
         this.m_ProgressBar.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Uses INVISIBLE rather than GONE; hideMask and hideProgressBar treat any state other than
    * VISIBLE as hidden, so the result is the same for them.
    */
   private void hideConnectionLoading() {
      if (Looper.myLooper() != Looper.getMainLooper()) {
         this.m_RlConnectionProgress.post(() -> {
            this.hideConnectionLoading();
         });
      } else {
         this.m_RlConnectionProgress.setVisibility(View.INVISIBLE);
         this.hideMask();
         this.hideProgressBar();
      }

   }

   /**
    * True once the init overlay is no longer VISIBLE; onQuoteUpdate uses this to seed the trigger
    * price from the first quote only.
    */
   public boolean isInitialized() {
      return this.m_RlInitProgress.getVisibility() != View.VISIBLE;
   }

   /**
    * The spinner is shared by both overlays, so it goes away only when neither overlay is visible.
    */
   private void hideProgressBar() {
      if (this.m_RlConnectionProgress.getVisibility() != View.VISIBLE && this.m_RlInitProgress.getVisibility() != View.VISIBLE) {
         this.m_ProgressBar.setVisibility(View.GONE);
      }

   }

   /**
    * Same rule as hideProgressBar for the shared click-swallowing mask.
    */
   private void hideMask() {
      if (this.m_RlConnectionProgress.getVisibility() != View.VISIBLE && this.m_RlInitProgress.getVisibility() != View.VISIBLE) {
         this.m_Mask.setVisibility(View.GONE);
      }

   }

   private void cancelTimer() {
      if (this.m_CountDownTimer != null) {
         this.m_CountDownTimer.cancel();
         this.m_CountDownTimer = null;
      }

   }

   /**
    * Starts a retry countdown only while the sync link or the network is down;
    * ConnectionRetryTimer.onFinish calls back here, so the countdown repeats every 4 seconds until
    * both are up.
    */
   private void initTimer() {
      this.cancelTimer();
      boolean syncOk = ((MasterApplication)BaseApplication.getInstance()).getSyncManager().isConnected();
      boolean networkOk = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
      if (!syncOk || !networkOk) {
         this.m_CountDownTimer = (new ConnectionRetryTimer(this.m_TvConnection)).start();
      }

   }

   /**
    * Both checks passing while resumed restores the title and removes the connection overlay. Any
    * other case, including both up while not resumed, shows the overlay, clears quotes and
    * settings and starts the retry timer. Work is posted to the title bar's thread.
    */
   private void updateConnectionUI(final boolean networkOk, final boolean syncOk) {
      if (networkOk && syncOk && this.isResumed()) {
         this.m_TitleBarBg.post(() -> {
            this.m_TitleBarBg.setEnabled(true);
            this.m_TvTitle.setVisibility(View.VISIBLE);
            this.m_TvConnection.setVisibility(View.GONE);
            this.hideConnectionLoading();
         });
      } else if (this.m_TitleBarBg != null) {
         this.m_TitleBarBg.post(() -> {
            this.showConnectionLoading();
            this.m_TitleBarBg.setEnabled(false);
            this.m_TvTitle.setVisibility(View.GONE);
            this.m_TvConnection.setVisibility(View.VISIBLE);
            this.clearQuote();
            this.clearSetting();
            initTimer();
         });
      }

   }

   @Override
   public void onAttach(Activity activity) {
      // Set before super.onAttach so the base class already sees this fragment as not the main
      // one.
      this.m_IsMainFragment = false;
      super.onAttach(activity);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Tracks the keyboard state; when it closes, the focused EditText loses focus, which makes
      // its focus listener commit the typed value.
      BaseApplication.getInstance().getActivityManager().setKeyboardListener(showing -> {
         this.m_KeyboardUp = showing;
         if (!showing) {
            View focus = BaseApplication.getInstance().getCurrentActivity().getCurrentFocus();
            if (focus != null && focus instanceof EditText) {
               BaseApplication.getInstance().getCurrentActivity().getCurrentFocus().clearFocus();
            }
         }

      });
   }

   @Subscribe(
      threadMode = ThreadMode.MAIN
   )
   public void onDestroySymbolInfo(Event_DestroySymbolInfo event) {
      String prodId = this.m_ValidProdId;
      if (this.m_ValidMonthList != null && !TextUtils.isEmpty(prodId)) {
         BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, prodId);
      }

   }

   @Override
   public void connectionStatusChange(boolean connected) {
      if (connected) {
         String prodId = this.m_ValidProdId;
         if (this.m_ValidMonthList != null && !TextUtils.isEmpty(prodId)) {
            BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, prodId);
         }
      }

      this.updateConnectionUI(NetworkUtil.isNetworkAvailable(BaseApplication.getInstance()), connected);
   }

   @Override
   public void networkChange(NetworkStatus networkStatus) {
      boolean syncOk = ((MasterApplication)BaseApplication.getInstance()).getSyncManager().isConnected();
      this.updateConnectionUI(networkStatus.m_IsAvailable, syncOk);
   }

   @Subscribe(
      threadMode = ThreadMode.MAIN
   )
   public void onQuoteUpdate(Event_QuoteUpdate event) {
      SymbolQuote symbol = this.m_Symbol;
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
         if (!this.isInitialized()) {
            String refClose;
            if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
               refClose = symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
               this.setTouchPrice(refClose, false);
            } else if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
               refClose = symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
               this.setTouchPrice(refClose, false);
            }

            this.hideInitLoading();
         }

      }
   }

   @Subscribe(
      threadMode = ThreadMode.MAIN
   )
   public void onInventoryUpdate(Event_InventoryUpdate event) {
      TradingReportManager tradingReportManager = ((MasterApplication)BaseApplication.getInstance()).getDataStore();
      if (event.m_Symbol == this.m_Symbol && !TextUtils.isEmpty(event.m_Account) && event.m_Account.equals(tradingReportManager.getFirstFuturesAccount())) {
         this.m_InventoryProgressBar.setVisibility(View.GONE);
         // Long.parseLong fails on a non-numeric m_Time, so the event must carry milliseconds as a
         // string.
         this.m_TvInventoryQueryTime.setText(String.format("%s  %s", BaseApplication.getInstance().getString(R.string.touch_price_query_time), (new SimpleDateFormat("HH:mm", Locale.UK)).format(Long.parseLong(event.m_Time))));
         if (event.m_Inventory1 == null && event.m_Inventory2 == null) {
            this.m_TvInventoryEmpty.setVisibility(View.VISIBLE);
            this.m_TvInventoryQuantity.setText(null);
            this.m_TvInventoryAveragePrice.setText(null);
         } else {
            this.m_TvInventoryEmpty.setVisibility(View.GONE);
            SpannableStringBuilder sb = new SpannableStringBuilder();
            StringBuilder sbTitle = new StringBuilder();
            String title = BaseApplication.getInstance().getString(R.string.touch_price_inventory_average_price);
            String unit = BaseApplication.getInstance().getString(R.string.quote_futures_order_unit);
            String sideLabel2 = "";
            if (event.m_Inventory1 != null) {
               sbTitle.append(title);
               sbTitle.append("  ");
               sbTitle.append(event.m_Inventory1.avgPrice);
               OrderForm.OrderSide side = OrderForm.OrderSide.fromCode(event.m_Inventory1.buySell);
               String sideLabel;
               int color;
               switch (side) {
                  case BUY:
                     color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_buy, null);
                     sideLabel = BaseApplication.getInstance().getString(R.string.futures_touch_price_buy_price);
                     break;
                  case SELL:
                     color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_sell, null);
                     sideLabel = BaseApplication.getInstance().getString(R.string.futures_touch_price_sell_price);
                     break;
                  default:
                     sideLabel = "";
                     color = -1;
                     break;
               }

               sb.append(sideLabel);
               sb.append("  ");
               sb.append(event.m_Inventory1.quantity);
               sb.append(unit);
               // The first position's span starts at 0 because nothing precedes it in the builder.
               sb.setSpan(new ForegroundColorSpan(color), 0, sb.length(), 33);
            }

            if (event.m_Inventory2 != null) {
               // The newline goes in first, so when only the second position exists both texts
               // begin with an empty line.
               sbTitle.append("\n");
               sbTitle.append(title);
               sbTitle.append("  ");
               sbTitle.append(event.m_Inventory2.avgPrice);
               OrderForm.OrderSide side = OrderForm.OrderSide.fromCode(event.m_Inventory2.buySell);
               int color;
               switch (side) {
                  case BUY:
                     color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_buy, null);
                     sideLabel2 = BaseApplication.getInstance().getString(R.string.futures_touch_price_buy_price);
                     break;
                  case SELL:
                     color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_sell, null);
                     sideLabel2 = BaseApplication.getInstance().getString(R.string.futures_touch_price_sell_price);
                     break;
                  default:
                     color = -1;
                     break;
               }

               sb.append("\n");
               // The span starts after the newline so only the second line takes the second
               // position's color.
               int start = sb.length();
               sb.append(sideLabel2);
               sb.append("  ");
               sb.append(event.m_Inventory2.quantity);
               sb.append(unit);
               sb.setSpan(new ForegroundColorSpan(color), start, sb.length(), 33);
            }

            this.m_TvInventoryQuantity.setText(sb);
            this.m_TvInventoryAveragePrice.setText(sbTitle);
         }
      }

   }

   @Subscribe(
      threadMode = ThreadMode.MAIN
   )
   public void onGetTouchPriceProductUpdate(Event_GetTouchPriceProduct event) {
      this.m_TouchPriceProductEvent = event;
      TouchPricePopup<String> popup = this.m_PopupTouchPriceProduct;
      if (popup == null || !popup.isShowing()) {
         String prodId = this.m_ProdId;
         if (prodId != null) {
            String errMsg = event.m_ErrMsg;
            if (this.m_ValidMonthList == null) {
               if (TextUtils.isEmpty(errMsg)) {
                  ArrayList<GetTouchPriceProductData> result = event.m_DataList;
                  if (result != null) {
                     for (GetTouchPriceProductData data : result) {
                        String type = data.prodType;
                        // Only these two product types are searched; every other group is skipped.
                        if (!"0".equals(type) && !"2".equals(type)) {
                           continue;
                        }

                        ArrayList<GetTouchPriceProductData.Product> prods = data.prods;
                        if (prods != null) {
                           for (GetTouchPriceProductData.Product p : prods) {
                              if (prodId.equals(p.prodId)) {
                                 ArrayList<String> months = p.month;
                                 if (months != null && months.size() > 0) {
                                    this.m_ValidMonthList = months;
                                    this.m_ValidProdId = prodId;
                                    break;
                                 }
                              }
                           }
                        }
                     }
                  }
               } else {
                  // A server error message is shown as a dialog, and the valid id stays unset, so
                  // the unavailable dialog below is skipped.
                  ArrayList<DialogButton> buttons = new ArrayList<>();
                  buttons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
                  BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), errMsg, buttons, Gravity.LEFT);
               }
            }

            String validProdId = this.m_ValidProdId;
            String month = this.m_Month;
            if (!TextUtils.isEmpty(validProdId)) {
               if (TextUtils.isEmpty(month)) {
                  ArrayList<String> months = this.m_ValidMonthList;
                  if (months != null && months.size() > 0) {
                     // With no requested month, the first listed one is the starting choice.
                     month = months.get(0);
                  }

                  // Prefer a monthly contract over a weekly one
                  if (!TextUtils.isEmpty(month) && month.contains("W")) {
                     for (String m : months) {
                        if (!TextUtils.isEmpty(m) && !m.contains("W")) {
                           month = m;
                           break;
                        }
                     }
                  }

                  this.m_Month = month;
               }

               BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, validProdId);
            } else {
               // No valid id: the raw id is shown as the name, and the unavailable dialog appears
               // unless an error dialog was already shown.
               this.m_TvSymbolName.setText(prodId);
               if (TextUtils.isEmpty(errMsg)) {
                  ArrayList<DialogButton> buttons = new ArrayList<>();
                  buttons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
                  BaseApplication.getInstance().getCurrentActivity().showDialogInternal(this.toString(), BaseApplication.getInstance().getString(R.string.sys_msg), BaseApplication.getInstance().getString(R.string.touch_price_symbol_unavailable), buttons, Gravity.LEFT);
               }
            }
         }

         // An empty list marks the product list as handled, so later events skip the scan.
         if (this.m_ValidMonthList == null) {
            this.m_ValidMonthList = new ArrayList<>();
         }

         // Rebinds the month selector now that its item list is in place.
         TextBinder.bind(this.m_SymbolMonth, this.m_TvSymbolMonth, this.m_MonthSpinner);
      }

   }

   @Subscribe(
      threadMode = ThreadMode.MAIN
   )
   public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event) {
      String prodId = this.m_ValidProdId;
      String month = this.m_Month;
      if (this.m_TouchPriceProductEvent != null && prodId != null && prodId.equals(event.m_SymbolInfo.id)) {
         ArrayList<String> months = event.m_SymbolInfo.cmonth;
         if (TextUtils.isEmpty(month) || months == null || !months.contains(month)) {
            if (TextUtils.isEmpty(month)) {
               this.m_TvSymbolName.setText(prodId);
            } else {
               this.m_TvSymbolName.setText(String.format(Locale.ENGLISH, "%s  %s", prodId, month));
            }

            ArrayList<DialogButton> buttons = new ArrayList<>();
            buttons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
            BaseApplication.getInstance().getCurrentActivity().showDialogInternal(this.toString(), BaseApplication.getInstance().getString(R.string.sys_msg), BaseApplication.getInstance().getString(R.string.touch_price_symbol_unavailable), buttons, Gravity.LEFT);
            return;
         }

         SymbolQuote symbol = this.m_Symbol;
         if (symbol == null) {
            symbol = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures).getSymbol(prodId, month);
            this.m_Symbol = symbol;
            // Name, code and suffix are formatted with a fixed English locale so the label does
            // not vary with the device settings.
            this.m_TvSymbolName.setText(String.format(Locale.ENGLISH, "%s%s  %s", symbol.getName(), symbol.getCode(), symbol.getSuffix()));
         }

         ArrayList<SymbolQuote> symbols = new ArrayList<>();
         symbols.add(symbol);
         // Subscribed on every accepted reply because pause unsubscribes all quotes.
         BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().subscribeQuotes(symbols);
         TradingReportManager tradingReportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
         tradingReportManager.requestFuturesInventory(tradingReportManager.getFirstFuturesAccount(), this.m_Symbol);
      }

   }

   /**
    * Builds an OrderForm from the selectors and labels, then checks in a fixed order: tick 1 to
    * 99, a positive trigger price, a positive price for LIMIT orders and a chosen condition. The
    * first failure shows its snackbar and stops; success opens the confirmation popup. Nothing
    * happens until m_Symbol exists.
    */
   private void newTouchPrice() {
      if (this.m_Symbol != null) {
         OrderForm orderForm = new OrderForm();
         orderForm.setDayTrading(this.m_OrderDayTrading);
         orderForm.setTimeInForce(this.m_OrderRoleSpinner.getValue());
         orderForm.setSide(this.m_BSSide);
         orderForm.setStrategy(this.m_OrderStrategySpinner.getValue());
         orderForm.setOrderType(this.m_OrderTypeSpinner.getValue());
         orderForm.setTouchCondition(this.m_TouchCondSpinner.getValue());
         orderForm.setSymbol(this.m_Symbol);
         orderForm.setTriggerPrice(this.m_TvTouchPrice.getText().toString());
         long volume = 1L;

         try {
            // An unparsable quantity label falls back to 1.
            volume = Long.parseLong(this.m_TvOrderQuantity.getText().toString());
         } catch (NumberFormatException e) {
            e.printStackTrace();
         }

         orderForm.setOrderQuantity(volume);
         // Starts at 0 so an unparsable tick fails the range check below rather than sending a
         // default.
         int tick = 0;

         try {
            tick = Integer.parseInt(this.m_TvTouchTick.getText().toString());
         } catch (NumberFormatException e) {
            e.printStackTrace();
         }

         orderForm.setSequence(tick);
         orderForm.setPrice(this.m_TvOrderPrice.getText().toString());
         orderForm.setAccount(((MasterApplication)BaseApplication.getInstance()).getDataStore().getFirstFuturesAccount());
         if (this.m_PopupFuturesTouchPrice != null && this.m_PopupFuturesTouchPrice.isDialogShowing()) {
            this.m_PopupFuturesTouchPrice.dismissDialog();
         }

         if (orderForm.getSequence() <= 0 || orderForm.getSequence() > 99) {
            Snackbar.make(this.m_TvTouchTick, R.string.touch_price_err_touch_tick, Snackbar.LENGTH_SHORT).show();
         } else if (orderForm.getTriggerPriceValue() <= 0.0) {
            Snackbar.make(this.m_TvTouchPrice, R.string.touch_price_err_touch_price, Snackbar.LENGTH_SHORT).show();
         } else if (orderForm.getOrderType() == OrderForm.OrderType.LIMIT && orderForm.getPriceValue() <= 0.0) {
            Snackbar.make(this.m_TvOrderPrice, R.string.touch_price_err_order_price, Snackbar.LENGTH_SHORT).show();
         } else if (orderForm.getTouchCondition() == null) {
            View v = this.getView();
            if (v != null) {
               Snackbar.make(v, R.string.touch_price_err_touch_cond_empty, Snackbar.LENGTH_SHORT).show();
            }
         } else {
            this.m_PopupFuturesTouchPrice = new TouchPricePopup2<>(BaseApplication.getInstance().getCurrentActivity(), orderForm);
            this.m_PopupFuturesTouchPrice.setCallback((ok) -> {
               if (!ok) {
                  // Keyboard detection is switched off while the popup is shown and restored only
                  // when the callback reports false.
                  BaseApplication.getInstance().getActivityManager().setKeyboardDetection(true);
               }

            });
            this.m_PopupFuturesTouchPrice.show();
            BaseApplication.getInstance().getActivityManager().setKeyboardDetection(false);
         }
      }

   }

   /**
    * Registers this fragment on four event buses, asks for symbol info again when a product is
    * known, and refreshes the connection UI; pause undoes the registrations in any order.
    */
   private void resume() {
      MasterApplication masterApplication = (MasterApplication)BaseApplication.getInstance();
      masterApplication.getEventHandler().getEventBus().register(this);
      masterApplication.getEventTracker().getQuoteManager().getEventBus().register(this);
      masterApplication.getDataStore().getEventBus().register(this);
      BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().register(this);
      String prodId = this.m_ValidProdId;
      if (this.m_ValidMonthList != null && !TextUtils.isEmpty(prodId)) {
         BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, prodId);
      }

      boolean networkOk1 = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
      boolean syncOk1 = masterApplication.getSyncManager().isConnected();
      this.updateConnectionUI(networkOk1, syncOk1);
   }

   /**
    * Also unsubscribes all quotes and stops the retry timer, so no updates or timer ticks arrive
    * while hidden.
    */
   private void pause() {
      MasterApplication masterApplication = (MasterApplication)BaseApplication.getInstance();
      masterApplication.getEventHandler().getEventBus().unregister(this);
      BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().unregister(this);
      masterApplication.getDataStore().getEventBus().unregister(this);
      masterApplication.getEventTracker().getQuoteManager().getEventBus().unregister(this);
      masterApplication.getEventTracker().getQuoteManager().unsubscribeQuotes();
      this.cancelTimer();
   }

   /**
    * Four-second countdown ticking every 500ms that steps the connection label through four retry
    * messages by remaining time. Ticks at 4000ms or more change nothing, and onFinish calls
    * initTimer, which starts another round while the link is still down.
    */
   class ConnectionRetryTimer extends CountDownTimer {
      TextView statusView;

      public ConnectionRetryTimer(TextView statusView) {
         super(4000L, 500L);
         this.statusView = statusView;
      }

      @Override
      public void onTick(long millisUntilFinished) {
         // For example, 2400ms left matches the below-3000 branch and shows the first retry
         // message; 800ms left shows the last.
         if (millisUntilFinished < 1000L) {
            // Posted to the label's thread before the text is changed.
            this.statusView.post(() -> {
               this.statusView.setText(R.string.retrying_connect_to_server3);
            });
         } else if (millisUntilFinished < 2000L) {
            this.statusView.post(() -> {
               this.statusView.setText(R.string.retrying_connect_to_server2);
            });
         } else if (millisUntilFinished < 3000L) {
            this.statusView.post(() -> {
               this.statusView.setText(R.string.retrying_connect_to_server1);
            });
         } else if (millisUntilFinished < 4000L) {
            this.statusView.post(() -> {
               this.statusView.setText(R.string.retrying_connect_to_server);
            });
         }

      }

      @Override
      public void onFinish() {
         TouchPriceExFuturesShiftFragment.this.initTimer();
      }
   }

   /**
    * Local product ids used to pick the initially selected shortcut; NON is the result for any
    * unknown id. The constructor receives a name resource but does not store it.
    */
   enum FuturesProduct {
      NON(0),
      FITX(R.string.futures_tab_fitx_symbol_name),
      FITE(R.string.futures_tab_fite_symbol_name),
      FITF(R.string.futures_tab_fitf_symbol_name),
      FIMTX(R.string.futures_tab_fimtx_symbol_name);

      FuturesProduct(int nameRes) {
      }

      /**
       * Exact, case-sensitive match on the constant name; null or an unlisted id returns NON,
       * which selects no shortcut.
       */
      public static FuturesProduct findByName(String name) {
         FuturesProduct result = NON;
         for (FuturesProduct p : values()) {
            if (p.name().equals(name)) {
               result = p;
               break;
            }
         }

         return result;
      }
   }
}
