/*
 * Drives a touch-price (trigger) order form for futures. The user picks a product and contract
 * month, watches live buy, sell and deal prices, and sets a trigger condition and price, an order
 * price, a quantity, an order type, a strategy, a time in force and a day-trading flag, then opens
 * a confirmation popup holding a filled OrderForm. Startup runs through event-bus callbacks in a
 * fixed order: a product-list event validates m_ProdId and picks a month, a symbol-info event
 * creates m_Symbol and subscribes its quotes, and the first quote seeds the touch price and
 * removes the init overlay. Typed prices pass through setTouchPrice and setOrderPrice, which check
 * them against m_Symbol. Bus registration and quote subscription follow resume and pause, gated by
 * page visibility, and a lost connection clears the form and starts a repeating retry timer.
 */
package com.lorvino.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity.DialogButton;
import com.lorvino.popup.TextBinder;
import com.lorvino.popup.TouchPricePopup;
import com.lorvino.popup.TouchPricePopup2;
import com.lorvino.event.ajax.Event_GetTouchPriceProduct;
import com.lorvino.event.mqtt.Event_DestroySymbolInfo;
import com.lorvino.event.mqtt.Event_QuoteUpdate;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.pkt.mqtt.response.GetTouchPriceProductData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// 觸價單 (期貨)
public class TouchPriceExFuturesFragment extends BaseFragment {

	/**
	 * Quick-pick futures products, each tied to a label string resource; NON stands for any
	 * product id that matches none of the four, and it carries resource 0.
	 */
	enum FuturesProduct {
		NON(0), FITX(R.string.futures_tab_fitx_symbol_name), FITE(R.string.futures_tab_fite_symbol_name), FITF(R.string.futures_tab_fitf_symbol_name), FIMTX(R.string.futures_tab_fimtx_symbol_name),;

		private int nameResId;

		FuturesProduct(int nameRes) {
			this.nameResId = nameRes;
		}

		/**
		 * Resolves the label through the application context, so it works before the fragment is
		 * attached.
		 */
		public String getLabel() {
			Context context = BaseApplication.getInstance();
			return context.getResources().getString(nameResId);
		}

		/**
		 * Matches the exact, case-sensitive constant name. Any other string, including null
		 * (equals returns false), yields NON, so callers can switch on the result without a null
		 * check.
		 */
		public static FuturesProduct fromName(String name) {
			FuturesProduct ret = FuturesProduct.NON;
			for (FuturesProduct f : values()) {
				if(f.name().equals(name)) {
					ret = f;
					break;
				}
			}
			return ret;
		}
	}

	/**
	 * Quantity shown at start and after a reset, and the value setQuantity falls back to for zero,
	 * negative or unparsable input.
	 */
	private final int m_DefQuantity = 1;

	/**
	 * Product id taken from the fragment arguments; it is only a candidate until
	 * onGetTouchPriceProductUpdate finds it in the product list.
	 */
	private String m_ProdId;
	/**
	 * Contract month; it may start null from the arguments and is then filled with a listed month
	 * by onGetTouchPriceProductUpdate.
	 */
	private String m_Month;

	/**
	 * Set only when m_ProdId was found in the product list with at least one month, so a non-empty
	 * value means symbol info may be requested for it.
	 */
	private String m_ValidProdId;
	/**
	 * Null until the first product-list event is handled, afterwards never null (an empty list
	 * when nothing matched). Several handlers treat a non-null list plus a non-empty m_ValidProdId
	 * as ready to request symbol info.
	 */
	private ArrayList<String> m_ValidMonthList;
	/**
	 * Quote object for the chosen product and month, created once in onSymbolInfoUpdate. Price
	 * checks, pickers and order submission all read from it.
	 */
	private SymbolQuote m_Symbol;

	/**
	 * Retry timer that exists only while disconnected; cancelTimer stops it and drops the
	 * reference.
	 */
	private CountDownTimer m_CountDownTimer;
	/**
	 * Latest product-list event, kept so the product search popup can be given the list without a
	 * new query.
	 */
	private Event_GetTouchPriceProduct m_TouchPriceProductEvent;

	private View m_TitleBarBg;
	private TextView m_TvTitle;
	private TextView m_TvConnection;

	/**
	 * The mask and progress bar are shared by the init and connection overlays, so hiding one
	 * overlay must not remove them while the other is still visible.
	 */
	private View m_Mask;
	private ProgressBar m_ProgressBar;
	private RelativeLayout m_RlInitProgress;
	private RelativeLayout m_RlConnectionProgress;

	/**
	 * Side placed in the order; selectBuySell keeps it in step with the selected state of the buy
	 * and sell buttons.
	 */
	private OrderForm.OrderSide m_BSSide = OrderForm.OrderSide.BUY;
	/**
	 * Whether this page is the one shown. onResume and onPause act only while it is true, and
	 * setUserVisibleHint updates it when paging.
	 */
	private boolean m_bInViewPager = true;

	private OrderForm.DayTradingFlag m_OrderDayTrading = OrderForm.DayTradingFlag.NOT_DAY_TRADING;

	private AppBarLayout m_AppBarLayout;

	private TextView m_TvSymbolName;
	private TextView m_TvSymbolMonth;
	private View m_SymbolMonth;
	private TextView m_TvBuyPrice;
	private TextView m_TvSellPrice;
	private TextView m_TvDealPrice;
	private TextView m_TvTouchCond;
	private View m_TouchCond;
	private EditText m_EdTouchPrice;
	private TextView m_TvTouchPrice;
	private EditText m_EdOrderPrice;
	private TextView m_TvOrderPrice;
	private TextView m_TvOrderQuantity;
	private EditText m_EdOrderQuantity;
	private TextView m_TvOrderType;
	private View m_OrderType;
	private TextView m_TvOrderStrategy;
	private View m_OrderStrategy;
	private TextView m_TvOrderDayTrading;
	private TextView m_TvOrderRole;
	private View m_OrderRole;
	private TextView m_TvBuy;
	private TextView m_TvSell;
	private TextBinder.Binding<String> m_GetTouchPriceSpinner;
	private TextBinder.Binding<String> m_GetOrderPriceSpinner;

	/**
	 * Confirmation popup of the last submission, kept so a second submission can dismiss the
	 * first.
	 */
	private TouchPricePopup2<Boolean> m_PopupFuturesTouchPrice;
	/**
	 * Product search popup, kept so opening search again can dismiss an earlier one.
	 */
	private TouchPricePopup<String> m_PopupTouchPriceProduct;

	private TextBinder.Binding<OrderForm.TouchCondition> m_TouchCondSpinner;
	private TextBinder.Binding<OrderForm.OrderStrategy> m_OrderStrategySpinner;
	private TextBinder.Binding<OrderForm.TimeInForce> m_OrderRoleSpinner;
	private TextBinder.Binding<OrderForm.OrderType> m_OrderTypeSpinner;
	private TextBinder.Binding<String> m_MonthSpinner;

	private TextView mTvGetOrderPrice;

	/**
	 * Arguments key under which onDestroyView saves whether the app bar was expanded, and from
	 * which onCreateView restores it.
	 */
	private static final String APP_BAR_LAYOUT_EXPANDED_CACHE_KEY = "Touch_Price_Ex_Futures_App_Bar_Layout_Expanded_Cache_Key";
	/**
	 * Mirrors the app-wide keyboard listener; while true, a touch on the check-keyboard view only
	 * hides the keyboard.
	 */
	private boolean m_KeyboardUp = false;

	/**
	 * Finds and styles every view and wires their listeners. The spinner bindings it binds to must
	 * already exist, which onCreate ensures, and m_ProdId must be set before initDefFuturesButton
	 * marks the selected product. It ends by showing the init overlay, which stays up until the
	 * first quote arrives.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View ret = inflater.inflate(R.layout.fragment_touch_price_futures_ex, container, false);


		m_TitleBarBg = ret.findViewById(R.id.title_bar_bg);

		m_TvTitle = ret.findViewById(R.id.title_bar_title_tv);
		m_TvConnection = ret.findViewById(R.id.title_bar_connection_tv);

		m_Mask = ret.findViewById(R.id.touch_price_futures_ex_mask);
		m_ProgressBar = ret.findViewById(R.id.touch_price_futures_ex_progress_bar);

		// The mask swallows clicks so the controls under it cannot be used while a loading overlay
		// is shown.
		m_Mask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// swallow clicks
			}
		});

		m_RlInitProgress = ret.findViewById(R.id.touch_price_futures_ex_init_progress_rl);
		m_RlConnectionProgress = ret.findViewById(R.id.touch_price_futures_ex_connection_progress_rl);

		ret.findViewById(R.id.touch_price_futures_ex_back_mlimg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseApplication.getInstance().getCurrentActivity().onBackPressed();
			}
		});


		// While the keyboard is up, the first ACTION_DOWN only hides it and is consumed. With the
		// keyboard down, returning false lets the touch reach the views below.
		ret.findViewById(R.id.touch_price_futures_ex_check_keyboard).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN && m_KeyboardUp) {
					BaseApplication.getInstance().getActivityManager().hideKeyboard();
					return true;
				}

				return false;
			}
		});

		// Any open product popup is dismissed before a new one is built, so at most one is shown.
		// The chosen product comes back through changeProduct, and the stored product-list event
		// is passed in.
		ret.findViewById(R.id.touch_price_futures_ex_search_mlimg).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TouchPricePopup<String> popup = m_PopupTouchPriceProduct;

				if (popup != null && popup.isShowing()) {
					popup.dismiss();
				}

				popup = new TouchPricePopup<>(v.getContext(), SymbolCache.MarketType.Futures, false, TouchPriceExFuturesFragment.this::changeProduct, m_TouchPriceProductEvent);
				popup.show();
				m_PopupTouchPriceProduct = popup;
			}
		});

		m_AppBarLayout = ret.findViewById(R.id.app_bar_layout);
		// Restores the expanded state saved by onDestroyView; it defaults to collapsed when the
		// key is absent, as on the first show.
		m_AppBarLayout.setExpanded(getArguments().getBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false));
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) m_AppBarLayout.getLayoutParams();
		// A custom behavior whose drag callback always returns true, so the app bar can be dragged
		// open or shut by touching the bar itself.
		AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
		behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
			@Override
			public boolean canDrag(AppBarLayout appBarLayout) {
				return true;
			}
		});
		params.setBehavior(behavior);

		initDefFuturesButton(ret.findViewById(R.id.touch_price_futures_ex_fitx_tv), ret.findViewById(R.id.touch_price_futures_ex_fite_tv), ret.findViewById(R.id.touch_price_futures_ex_fitf_tv), ret.findViewById(R.id.touch_price_futures_ex_fimtx_tv));

		View tv = ret.findViewById(R.id.touch_price_futures_ex_get_touch_price_tv);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens only when the reference close is a number, since its choices
				// are built from market prices, and m_Symbol must already have been set by
				// onSymbolInfoUpdate. A throwaway view is bound to the binding and clicked, which
				// shows the picker without a visible spinner.
				if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
					View btnGetPricePickerView = new View(BaseApplication.getInstance().getCurrentActivity());
					TextBinder.bind(btnGetPricePickerView, null, m_GetTouchPriceSpinner);
					btnGetPricePickerView.performClick();
				}
			}
		});
		setGetPriceBackground(tv);

		tv = mTvGetOrderPrice = ret.findViewById(R.id.touch_price_futures_ex_get_order_price_tv);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Works like the touch-price picker but feeds the order price. Its enabled state
				// follows the order type, and the background reflects that state.
				if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
					View btnGetPricePickerView = new View(BaseApplication.getInstance().getCurrentActivity());
					TextBinder.bind(btnGetPricePickerView, null, m_GetOrderPriceSpinner);
					btnGetPricePickerView.performClick();
				}
			}
		});
		setGetPriceBackground(tv);

		TextView accountTv = ret.findViewById(R.id.touch_price_futures_ex_account_tv);
		// Shows the first futures account in normalized form; newTouchPrice sends the raw first
		// account, not this text.
		accountTv.setText(((MasterApplication) BaseApplication.getInstance()).getDataStore().normalizeFuturesAccountCode(((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstFuturesAccount()));
		float cornerRadius = CommonUtils.dpToPx(6);
		int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_account_bg, null);
		int bgColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_account_bg, null);
		GradientDrawable gd = new GradientDrawable();
		gd.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
		gd.setStroke(1, strokeColor, 0, 0);
		gd.setColor(bgColor);
		ViewCompat.setBackground(accountTv, gd);

		m_TvSymbolName = ret.findViewById(R.id.touch_price_futures_ex_symbol_name_tv);
		cornerRadius = CommonUtils.dpToPx(6);
		strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_symbol_stroke, null);
		bgColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_symbol_bg, null);
		gd = new GradientDrawable();
		gd.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
		gd.setStroke((int) CommonUtils.dpToPx(1), strokeColor, 0, 0);
		gd.setColor(bgColor);
		ViewCompat.setBackground(m_TvSymbolName, gd);

		m_TvBuyPrice = ret.findViewById(R.id.touch_price_futures_ex_buy_price_tv);
		m_TvSellPrice = ret.findViewById(R.id.touch_price_futures_ex_sell_price_tv);
		m_TvDealPrice = ret.findViewById(R.id.touch_price_futures_ex_deal_price_tv);

		View cl = ret.findViewById(R.id.touch_price_futures_ex_setting_cl);
		cornerRadius = CommonUtils.dpToPx(8);
		strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_setting_bg, null);
		bgColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_setting_bg, null);
		gd = new GradientDrawable();
		gd.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
		gd.setStroke((int) CommonUtils.dpToPx(1), strokeColor, 0, 0);
		gd.setColor(bgColor);
		ViewCompat.setBackground(cl, gd);

		m_TvSymbolMonth = ret.findViewById(R.id.touch_price_futures_ex_symbol_month_tv);
		// Mode 1 is uniform auto-size. The size range is 12dp to 16dp in steps of 1, and unit 0 is
		// pixels, which matches the dpToPx conversion of both bounds.
		TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvSymbolMonth, 1);
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvSymbolMonth, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(16), 1, 0);
		View rl = m_SymbolMonth = ret.findViewById(R.id.touch_price_futures_ex_symbol_month_rl);
		setButtonBackground(rl);

		m_TvTouchCond = ret.findViewById(R.id.touch_price_futures_ex_touch_cond_tv);
		rl = m_TouchCond = ret.findViewById(R.id.touch_price_futures_ex_touch_cond_rl);
		// Tapping the row opens the touch-condition picker, and the label shows the chosen
		// condition.
		TextBinder.bind(rl, m_TvTouchCond, m_TouchCondSpinner);
		setButtonBackground(rl);

		m_EdTouchPrice = ret.findViewById(R.id.touch_price_futures_ex_touch_price_ed);
		m_TvTouchPrice = ret.findViewById(R.id.touch_price_futures_ex_touch_price_tv);
		rl = ret.findViewById(R.id.touch_price_futures_ex_touch_price_rl);
		setPriceBackground(m_EdTouchPrice, rl);

		m_TvOrderPrice = ret.findViewById(R.id.touch_price_futures_ex_order_price_tv);
		m_EdOrderPrice = ret.findViewById(R.id.touch_price_futures_ex_order_price_ed);
		rl = ret.findViewById(R.id.touch_price_futures_ex_order_price_rl);
		setPriceBackground(m_EdOrderPrice, rl);

		// Each price row pairs a display TextView with an EditText. Gaining focus hides the
		// display so the user types into the edit. Losing focus sends the typed text through
		// setTouchPrice with alerts, empties the edit and shows the display again. An already
		// visible display means nothing was being edited. Empty typed text keeps the previous
		// price, because setTouchPrice ignores empty input.
		m_EdTouchPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					m_TvTouchPrice.setVisibility(View.INVISIBLE);
				} else {
					if (m_TvTouchPrice.getVisibility() == View.VISIBLE) {
						// no change
					} else {
						String priceStr = m_EdTouchPrice.getText().toString();
						m_EdTouchPrice.setText("");
						setTouchPrice(priceStr, true);
						m_TvTouchPrice.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// Same commit cycle for the order price. Here an invalid entry blanks the price, since
		// setOrderPrice clears it instead of falling back.
		m_EdOrderPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					m_TvOrderPrice.setVisibility(View.INVISIBLE);
				} else {
					if (m_TvOrderPrice.getVisibility() == View.VISIBLE) {
						// no change
					} else {
						String priceStr = m_EdOrderPrice.getText().toString();
						m_EdOrderPrice.setText("");
						setOrderPrice(priceStr, true);
						m_TvOrderPrice.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		m_TvOrderQuantity = ret.findViewById(R.id.touch_price_futures_ex_order_quantity_tv);
		// Seeded with the default before the quantity edit is found; setQuantity writes only the
		// display view.
		setQuantity(String.valueOf(m_DefQuantity), false);
		tv = m_EdOrderQuantity = ret.findViewById(R.id.touch_price_futures_ex_order_quantity_ed);
		setQuantityBackground(tv);

		tv = ret.findViewById(R.id.touch_price_futures_ex_order_quantity_add_img);
		// Adds one to the displayed count and lets setQuantity clamp it, so at the market limit
		// another tap keeps the limit. Empty text is ignored. Unparsable text goes back through
		// setQuantity, which resets it to the default.
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String quantityStr = m_TvOrderQuantity.getText().toString();
				if (!TextUtils.isEmpty(quantityStr)) {
					try {
						setQuantity(String.valueOf(Long.parseLong(quantityStr) + 1), false);
					} catch (NumberFormatException e) {
						setQuantity(quantityStr, false);
					}
				}
			}
		});

		tv = ret.findViewById(R.id.touch_price_futures_ex_order_quantity_less_img);
		// Subtracts one. From 1 the result 0 is outside the accepted range, so setQuantity
		// silently restores 1 (alert is false).
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String quantityStr = m_TvOrderQuantity.getText().toString();
				if (!TextUtils.isEmpty(quantityStr)) {
					try {
						setQuantity(String.valueOf(Long.parseLong(quantityStr) - 1), false);
					} catch (NumberFormatException e) {
						setQuantity(quantityStr, false);
					}
				}
			}
		});

		// Commit cycle for the quantity: typed text is checked by setQuantity with alerts, then
		// the edit is emptied and the display shown again.
		m_EdOrderQuantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					m_TvOrderQuantity.setVisibility(View.INVISIBLE);
				} else {
					if (m_TvOrderQuantity.getVisibility() == View.VISIBLE) {
						// no change
					} else {
						String quantityStr = m_EdOrderQuantity.getText().toString();
						m_EdOrderQuantity.setText("");
						setQuantity(quantityStr, true);
						m_TvOrderQuantity.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		m_TvOrderType = ret.findViewById(R.id.touch_price_futures_ex_order_type_tv);
		rl = m_OrderType = ret.findViewById(R.id.touch_price_futures_ex_order_type_cl);
		TextBinder.bind(rl, m_TvOrderType, m_OrderTypeSpinner);
		setButtonBackground(rl);

		m_TvOrderStrategy = ret.findViewById(R.id.touch_price_futures_ex_order_strategy_tv);
		rl = m_OrderStrategy = ret.findViewById(R.id.touch_price_futures_ex_order_strategy_rl);
		TextBinder.bind(rl, m_TvOrderStrategy, m_OrderStrategySpinner);
		setButtonBackground(rl);

		m_TvOrderDayTrading = ret.findViewById(R.id.touch_price_futures_ex_order_day_trading_tv);
		TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvOrderDayTrading, 1);
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvOrderDayTrading, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(16), 1, 0);
		// Toggles between the two day-trading flags; any other flag is left unchanged.
		ret.findViewById(R.id.touch_price_futures_ex_order_day_trading_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (m_OrderDayTrading) {
				case NOT_DAY_TRADING:
					setOrderDayTrading(OrderForm.DayTradingFlag.DAY_TRADING);
					break;
				case DAY_TRADING:
					setOrderDayTrading(OrderForm.DayTradingFlag.NOT_DAY_TRADING);
					break;
				}
			}
		});
		setButtonBackground(ret.findViewById(R.id.touch_price_futures_ex_order_day_trading_ll));
		// Sets the label and the field together, so the shown text and the submitted flag agree
		// from the start.
		setOrderDayTrading(OrderForm.DayTradingFlag.NOT_DAY_TRADING);

		m_TvOrderRole = ret.findViewById(R.id.touch_price_futures_ex_order_role_tv);
		rl = m_OrderRole = ret.findViewById(R.id.touch_price_futures_ex_order_role_rl);
		TextBinder.bind(rl, m_TvOrderRole, m_OrderRoleSpinner);
		setButtonBackground(rl);

		tv = m_TvBuy = ret.findViewById(R.id.touch_price_futures_ex_touch_buy_tv);
		// The buy and sell backgrounds and text colors are state lists, so selectBuySell only has
		// to flip the selected state.
		setBuySellButtonBackground(OrderForm.OrderSide.BUY, tv);
		setBuySellButtonTextColor(m_TvBuy);
		m_TvBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectBuySell(OrderForm.OrderSide.BUY);
			}
		});

		tv = m_TvSell = ret.findViewById(R.id.touch_price_futures_ex_touch_sell_tv);
		setBuySellButtonBackground(OrderForm.OrderSide.SELL, tv);
		setBuySellButtonTextColor(m_TvSell);
		m_TvSell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectBuySell(OrderForm.OrderSide.SELL);
			}
		});

		// Applies the default BUY side to the buttons' selected state.
		selectBuySell(m_BSSide);

		tv = ret.findViewById(R.id.touch_price_futures_ex_order_ok_tv);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				newTouchPrice();
			}
		});
		setActionButtonBackground(tv);

		tv = ret.findViewById(R.id.touch_price_futures_ex_cancel_tv);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSetting();
			}
		});
		setActionButtonBackground(tv);

		// The init overlay stays until onQuoteUpdate sees the first quote. Posting
		// queryProductList defers it to the view's message queue, so it runs after onCreateView
		// has returned and the view is in place.
		showInitLoading();
		ret.post(this::queryProductList);

		return ret;
	}

	/**
	 * Installs the app-wide keyboard listener, which onDestroyView removes. When the keyboard
	 * hides, focus is cleared from the focused EditText, which fires the focus listeners above and
	 * commits the typed value.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		BaseApplication.getInstance().getActivityManager().setKeyboardListener(keyboardUp -> {
			m_KeyboardUp = keyboardUp;

			if(!keyboardUp && BaseApplication.getInstance().getCurrentActivity().getCurrentFocus() instanceof EditText) {
				BaseApplication.getInstance().getCurrentActivity().getCurrentFocus().clearFocus();
			}
		});
	}

	@Override
	public void onAttach(Activity context) {
		m_IsMainFragment = false;

		super.onAttach(context);
	}

	/**
	 * Reads the product id and month from the arguments and builds every spinner binding before
	 * any view exists. Creation order matters: the time-in-force binding must exist before the
	 * order-type binding's setValue runs, because that setValue reads it and may change it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without an argument, FITX's constant name is used; the month may stay null and is then
		// chosen in onGetTouchPriceProductUpdate.
		m_ProdId = getArguments().getString("TouchPriceFuturesExKeySymbolProdId", FuturesProduct.FITX.name());
		m_Month = getArguments().getString("TouchPriceFuturesExKeySymbolMonth");

		m_TouchCondSpinner = new TextBinder.Binding<OrderForm.TouchCondition>() {

			@Override
			protected List<OrderForm.TouchCondition> getItems() {
				// Only these two conditions are offered. clearSetting resets the value to null, so
				// the user must pick one again before newTouchPrice accepts the form.
				return Arrays.asList(OrderForm.TouchCondition.MORE_THAN, OrderForm.TouchCondition.LESS_THAN);
			}

			@Override
			protected void apply(View view, TextView textView) {
				view.setVisibility(View.INVISIBLE);
			}

			@Override
			protected String formatItem(OrderForm.TouchCondition touchCondition) {
				String ret = "";
				Context context = BaseApplication.getInstance();

				switch (touchCondition) {
				case MORE_THAN:
					ret = context.getResources().getString(R.string.order_touch_cond_more_than_sign);
					break;
				case LESS_THAN:
					ret = context.getResources().getString(R.string.order_touch_cond_less_than_sign);
					break;
				}

				return ret;
			}

			@Override
			public void setValue(OrderForm.TouchCondition value) {
				super.setValue(value);
				// A null value also blanks the condition label, so after clearSetting the row
				// shows nothing chosen.
				if(value == null) {
					m_TvTouchCond.setText(null);
				}
			}

			@Override
			protected String toLabel(OrderForm.TouchCondition touchCondition) {
				return touchCondition.getDisplayName();
			}
		};

		m_OrderStrategySpinner = new TextBinder.Binding<OrderForm.OrderStrategy>() {

			@Override
			protected List<OrderForm.OrderStrategy> getItems() {
				return Arrays.asList(OrderForm.OrderStrategy.values());
			}

			@Override
			protected void apply(View view, TextView textView) {
				view.setVisibility(View.INVISIBLE);
			}

			@Override
			protected String formatItem(OrderForm.OrderStrategy orderStrategy) {
				return orderStrategy.getDisplayName();
			}

		};

		m_OrderStrategySpinner.setValue(OrderForm.OrderStrategy.AUTOMATIC);

		m_OrderRoleSpinner = new TextBinder.Binding<OrderForm.TimeInForce>() {

			@Override
			protected List<OrderForm.TimeInForce> getItems() {
				// A LIMIT order may use every time-in-force value, other types only FOK and IOC.
				// The list is rebuilt from the order-type binding each time getItems is called, so
				// it follows the current type.
				if (m_OrderTypeSpinner.getValue() == OrderForm.OrderType.LIMIT) {
					return Arrays.asList(OrderForm.TimeInForce.values());
				} else {
					ArrayList<OrderForm.TimeInForce> ret = new ArrayList<>();
					ret.add(OrderForm.TimeInForce.FOK);
					ret.add(OrderForm.TimeInForce.IOC);

					return ret;
				}
			}

			@Override
			protected void apply(View view, TextView textView) {
				view.setVisibility(View.INVISIBLE);
			}

			@Override
			protected String formatItem(OrderForm.TimeInForce timeInForce) {
				return timeInForce.name();
			}

		};

		// IOC matches the MARKET_PROTECTION default set below, so that setValue finds IOC already
		// in place and skips writing m_TvOrderRole, which is still null at this point.
		m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.IOC);

		m_OrderTypeSpinner = new TextBinder.Binding<OrderForm.OrderType>() {

			@Override
			protected List<OrderForm.OrderType> getItems() {
				return Arrays.asList(OrderForm.OrderType.LIMIT, OrderForm.OrderType.MARKET, OrderForm.OrderType.MARKET_PROTECTION);
			}

			@Override
			protected void prepare() {
				super.prepare();

				OrderForm.OrderType orderType = this.getValue();

				if (orderType != OrderForm.OrderType.MARKET && orderType != OrderForm.OrderType.MARKET_PROTECTION) {
					if (m_EdOrderPrice != null) {
						m_EdOrderPrice.setEnabled(true);
					}

					if(mTvGetOrderPrice != null) {
						mTvGetOrderPrice.setEnabled(true);
					}
				} else {
					if (m_EdOrderPrice != null) {
						m_EdOrderPrice.setEnabled(false);
					}

					if(mTvGetOrderPrice != null) {
						mTvGetOrderPrice.setEnabled(false);
					}
				}
			}

			@Override
			protected void apply(View view, TextView textView) {
				view.setVisibility(View.INVISIBLE);
			}

			@Override
			public void setValue(OrderForm.OrderType value) {
				super.setValue(value);

				if (value != OrderForm.OrderType.MARKET && value != OrderForm.OrderType.MARKET_PROTECTION) {
					if (m_OrderRoleSpinner.getValue() != OrderForm.TimeInForce.ROD) {
						m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.ROD);
						m_TvOrderRole.setText(OrderForm.TimeInForce.ROD.getLabel());
					}
					if (m_EdOrderPrice != null) {
						m_EdOrderPrice.setEnabled(true);
						m_TvOrderPrice.setText(m_TvTouchPrice.getText());
					}

					if(mTvGetOrderPrice != null) {
						mTvGetOrderPrice.setEnabled(true);
					}
				} else {
					if (m_OrderRoleSpinner.getValue() != OrderForm.TimeInForce.IOC) {
						m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.IOC);
						m_TvOrderRole.setText(OrderForm.TimeInForce.IOC.getLabel());
					}
					if (m_EdOrderPrice != null) {
						m_EdOrderPrice.setEnabled(false);
					}
					if(mTvGetOrderPrice != null) {
						mTvGetOrderPrice.setEnabled(false);
					}
				}
			}

			@Override
			protected String formatItem(OrderForm.OrderType orderType) {
				return orderType.getDisplayName();
			}
		};

		// The form opens with MARKET_PROTECTION, so the order price starts disabled and time in
		// force starts as IOC.
		m_OrderTypeSpinner.setValue(OrderForm.OrderType.MARKET_PROTECTION);

		m_GetTouchPriceSpinner = new TextBinder.Binding<String>() {

			// Builds the choices with m_Symbol.getCodesFor from the deal price, or from the
			// reference close when there is no deal price. With neither, the list is empty.
			@Override
			protected List<String> getItems() {
				ArrayList<String> ret = new ArrayList<>();

				if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
					// get by dealPrice
					String value = m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
					ret = m_Symbol.getCodesFor(21, value);
				} else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
					// get by refClose
					String value = m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
					ret = m_Symbol.getCodesFor(21, value);
				}

				return ret;
			}

			protected CharSequence formatItem(String s) {
				toText(s);
				return s;
			}

			protected String toText(String s) {
				return s;
			}

			@Override
			public void setValue(String value) {
				super.setValue(value);
				setTouchPrice(value, false);
			}

			@Override
			protected void apply(View view, TextView textView) {
			}

			@Override
			public String getValue() {
				String touchPrice = m_TvTouchPrice.getText().toString();

				if (TextUtils.isEmpty(touchPrice)) {
					if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
						// get by dealPrice
						touchPrice = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)).stripTrailingZeros().toPlainString();
					} else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
						// get by refClose
						touchPrice = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE)).stripTrailingZeros().toPlainString();
					}
				}

				return touchPrice;
			}

		};

		m_GetOrderPriceSpinner = new TextBinder.Binding<String>() {

			// Builds the choices with getCodesFor from the current order price. getValue already
			// falls back to the deal price or the reference close when the field is empty.
			@Override
			protected List<String> getItems() {
				ArrayList<String> ret = new ArrayList<>();

				String str = this.getValue();

				if(!TextUtils.isEmpty(str)) {
					ret = m_Symbol.getCodesFor(21, str);
				} else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
					// get by dealPrice
					String value = m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
					ret = m_Symbol.getCodesFor(21, value);
				} else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
					// get by refClose
					String value = m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
					ret = m_Symbol.getCodesFor(21, value);
				}

				return ret;
			}

			protected CharSequence formatItem(String s) {
				toText(s);
				return s;
			}

			protected String toText(String s) {
				return s;
			}

			@Override
			public void setValue(String value) {
				// A chosen item goes through setOrderPrice without alerts; unlike the touch
				// picker, it leaves the touch price unchanged.
				super.setValue(value);
				setOrderPrice(value, false);
			}

			@Override
			protected void apply(View view, TextView textView) {
			}

			@Override
			public String getValue() {
				// Same fallback as the touch picker: the shown order price, else the deal price,
				// else the reference close, each normalized by BigDecimal.
				String str = m_TvOrderPrice.getText().toString();

				if (TextUtils.isEmpty(str)) {
					if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
						// get by dealPrice
						str = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)).stripTrailingZeros().toPlainString();
					} else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
						// get by refClose
						str = new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE)).stripTrailingZeros().toPlainString();
					}
				}

				return str;
			}

		};

		// Offers the validated month list. The current value is read from m_Month rather than
		// stored here, and choosing a month is not stored either: it is passed with m_ValidProdId
		// to changeSymbol.
		m_MonthSpinner = new TextBinder.Binding<String>() {

			@Override
			protected List<String> getItems() {
				return m_ValidMonthList;
			}

			protected CharSequence formatItem(String s) {
				toText(s);
				return s;
			}

			protected String toText(String s) {
				return s;
			}

			@Override
			public void setValue(String value) {
				changeSymbol(m_ValidProdId, value);
			}

			@Override
			protected void apply(View view, TextView textView) {
				// Dims the month row to 40% opacity, removes its click listener and clears the
				// month label.
				view.setAlpha(0.4F);
				view.setOnClickListener(null);

				textView.setText(null);
			}

			@Override
			public String getValue() {
				return m_Month;
			}

		};
	}

	/**
	 * Replaces any running timer. A new one starts only while the sync manager is disconnected or
	 * the network is unavailable. ConnectionRetryTimer calls this again when it finishes, so the
	 * check repeats every 4 seconds until both are up.
	 */
	private void initTimer() {
		cancelTimer();

		boolean connected = ((MasterApplication)BaseApplication.getInstance()).getSyncManager().isConnected()
		 && NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());

		if (!connected) {
			m_CountDownTimer = new ConnectionRetryTimer(m_TvConnection);
			m_CountDownTimer.start();
		}
	}

	@Override
	public void connectionStatusChange(boolean connected) {
		// After a reconnect, symbol info is requested again for a validated product, and
		// onSymbolInfoUpdate then subscribes the quote again. The connection UI is refreshed
		// either way.
		if (connected) {
			String prodId = m_ValidProdId;

			if (m_ValidMonthList != null && !TextUtils.isEmpty(prodId)) {
				BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, prodId);
			}
		}

		boolean networkAvailable = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
		updateConnectionUI(networkAvailable, connected);
	}

	@Override
	public void networkChange(NetworkStatus status) {
		// Combines the new network state with the sync manager's state; either one down counts as
		// disconnected.
		boolean initiated = ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected();
		updateConnectionUI(status.m_IsAvailable, initiated);
	}

	@Override
	public void onResume() {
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
	public void onDestroyView() {
		super.onDestroyView();

		// requireNonNull throws if the fragment has no arguments. A y of 0 means the app bar is
		// not scrolled away, so it is saved as expanded. The arguments bundle outlives the view,
		// so onCreateView can read the flag back.
		Bundle argsBundle = this.getArguments();
		Objects.requireNonNull(argsBundle);

		if(m_AppBarLayout.getY() == 0) {
			argsBundle.putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, true);
		} else {
			argsBundle.putBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false);
		}

		// Removes the app-wide keyboard listener set in onViewCreated, which refers to this
		// fragment's views.
		BaseApplication.getInstance().getActivityManager().setKeyboardListener(null);
	}

	/**
	 * When symbol info is dropped, it is requested again for a validated product, which leads to a
	 * fresh onSymbolInfoUpdate.
	 */
	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDestroySymbolInfo(Event_DestroySymbolInfo event) {
		String prodId = m_ValidProdId;

		if (m_ValidMonthList != null && !TextUtils.isEmpty(prodId)) {
			BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, prodId);
		}
	}

	/**
	 * Matches the event by object identity with m_Symbol, so quotes for any other SymbolQuote
	 * instance are ignored. Each of the three prices gets thousands-formatted text plus its
	 * trend's text and background colors.
	 */
	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onQuoteUpdate(Event_QuoteUpdate event) {
		if (m_Symbol == event.m_Symbol) {
			SymbolQuote symbol = m_Symbol;

			m_TvBuyPrice.setText(CommonUtils.formatThousands(symbol.getValue(SymbolQuote.QuoteField.BUY_PRICE)));
			m_TvBuyPrice.setTextColor(symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE).getColor());
			m_TvBuyPrice.setBackgroundColor(symbol.getTrend(SymbolQuote.QuoteField.BUY_PRICE).getBgColor());

			m_TvSellPrice.setText(CommonUtils.formatThousands(symbol.getValue(SymbolQuote.QuoteField.SELL_PRICE)));
			m_TvSellPrice.setTextColor(symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE).getColor());
			m_TvSellPrice.setBackgroundColor(symbol.getTrend(SymbolQuote.QuoteField.SELL_PRICE).getBgColor());

			m_TvDealPrice.setText(CommonUtils.formatThousands(symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE)));
			m_TvDealPrice.setTextColor(symbol.getTrend(SymbolQuote.QuoteField.DEAL_PRICE).getColor());
			m_TvDealPrice.setBackgroundColor(symbol.getTrend(SymbolQuote.QuoteField.DEAL_PRICE).getBgColor());

			// The first matching quote while the init overlay is up seeds the touch price from the
			// deal price, else the reference close (which also fills the order price), and then
			// removes the overlay. Later quotes leave the form alone.
			if (!isInitialized()) {
				if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
					setTouchPrice(symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE), false);
				} else if (!Double.isNaN(symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
					setTouchPrice(symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE), false);
				}

				hideInitLoading();
			}
		}
	}

	/**
	 * Acts only after a product-list event has arrived and only for info whose id equals the
	 * validated product. A month that is empty or missing from the info's month list is shown with
	 * the product and reported in a dialog. Otherwise the quote object is created once and
	 * subscribed on every matching update.
	 */
	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event) {
		String prodId = m_ValidProdId;
		String month = m_Month;

		if (m_TouchPriceProductEvent != null && prodId != null && prodId.equals(event.m_SymbolInfo.id)) {
			ArrayList<String> months = event.m_SymbolInfo.cmonth;

			if (TextUtils.isEmpty(month) || months == null || !months.contains(month)) {
				// invalid month
				if (TextUtils.isEmpty(month)) {
					m_TvSymbolName.setText(prodId);
				} else {
					// Product id and month are separated by two spaces, and Locale.ENGLISH keeps
					// the format independent of device settings.
					m_TvSymbolName.setText(String.format(Locale.ENGLISH, "%s  %s", prodId, month));
				}

				ArrayList<DialogButton> buttons = new ArrayList<>();
				buttons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
				BaseApplication.getInstance().getCurrentActivity().showDialogInternal(this.toString(), BaseApplication.getInstance().getString(R.string.sys_msg), BaseApplication.getInstance().getString(R.string.touch_price_symbol_unavailable), buttons, Gravity.LEFT);
			} else {
				SymbolQuote symbol = m_Symbol;

				if (symbol == null) {
					// Taken from the futures quote subscription for this product and month, then
					// kept for the fragment's life; later updates reuse it, even if m_Month has
					// changed since.
					symbol = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures).getSymbol(prodId, month);

					m_Symbol = symbol;

					// Name and code are joined directly, then two spaces and the suffix.
					String symbolName = String.format(Locale.ENGLISH, "%s%s  %s", symbol.getName(), symbol.getCode(), symbol.getSuffix());
					m_TvSymbolName.setText(symbolName);
				}

				ArrayList<SymbolQuote> symbols = new ArrayList<>();
				symbols.add(symbol);
				BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().subscribeQuotes(symbols);
			}
		}
	}

	/**
	 * The event is always stored for the search popup, but handling is skipped while that popup is
	 * showing. The product search runs once: after the first handled event, m_ValidMonthList is
	 * non-null (an empty list when nothing matched), so later events only choose a month if needed
	 * and request symbol info.
	 */
	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetTouchPriceProductUpdate(Event_GetTouchPriceProduct event) {
		m_TouchPriceProductEvent = event;

		TouchPricePopup<String> popup = m_PopupTouchPriceProduct;

		if(popup == null || !popup.isShowing()) {
			String prodId = m_ProdId;

			if(prodId != null) {
				String errMsg = event.m_ErrMsg;

				if(m_ValidMonthList == null) {
					if(TextUtils.isEmpty(errMsg)) {
						ArrayList<GetTouchPriceProductData> dataList = event.m_DataList;

						if(dataList != null) {
							for(GetTouchPriceProductData data : dataList) {
								String type = data.prodType;

								// Only product groups of type "0" or "2" are searched. The break
								// leaves only the product loop, so a match in a later group
								// replaces one found in an earlier group.
								if("0".equals(type) || "2".equals(type)) {
									ArrayList<GetTouchPriceProductData.Product> products = data.prods;

									if(products != null) {
										for(GetTouchPriceProductData.Product product : products) {
											if(prodId.equals(product.prodId)) {
												ArrayList<String> months = product.month;

												// A matching product with no months does not count
												// as found.
												if(months != null && months.size() > 0) {
													m_ValidMonthList = months;
													m_ValidProdId = prodId;
													break;
												}
											}
										}
									}
								}
							}
						}
					} else {
						// A server error message is shown as given. m_ValidProdId stays unset, and
						// the unavailable dialog further down is skipped because errMsg is not
						// empty.
						ArrayList<DialogButton> buttons = new ArrayList<>();
						buttons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
						BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), errMsg, buttons, Gravity.LEFT);
					}
				}

				String validProdId = m_ValidProdId;
				String month = m_Month;

				if(!TextUtils.isEmpty(validProdId)) {
					// A month from the arguments is kept even if it is not listed;
					// onSymbolInfoUpdate then reports it. Otherwise the first listed month is
					// used, skipping entries containing "W": ["A1W","B2","C3"] gives "B2", and if
					// every entry contains "W", the first one stays.
					if(TextUtils.isEmpty(month)) {
						ArrayList<String> months = m_ValidMonthList;

						if(months != null && months.size() > 0) {
							month = months.get(0);
						}

						// find the first without week
						if(!TextUtils.isEmpty(month) && month.contains("W")) {
							for(String one : m_ValidMonthList) {
								if(!TextUtils.isEmpty(one) && !one.contains("W")) {
									month = one;
									break;
								}
							}
						}

						m_Month = month;
					}

					// The request leads to onSymbolInfoUpdate, which creates and subscribes the
					// quote.
					BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, validProdId);
				} else {
					// The requested product was not validated, so only its raw id is shown. The
					// unavailable dialog appears unless a server error was already shown for this
					// event.
					m_TvSymbolName.setText(prodId);

					if(TextUtils.isEmpty(errMsg)) {
						ArrayList<DialogButton> buttons = new ArrayList<>();
						buttons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
						BaseApplication.getInstance().getCurrentActivity().showDialogInternal(this.toString(), BaseApplication.getInstance().getString(R.string.sys_msg), BaseApplication.getInstance().getString(R.string.touch_price_symbol_unavailable), buttons, Gravity.LEFT);
					}
				}
			}

			// Guarantees a non-null list for the month binding and marks the product search as
			// done, so later events skip it.
			if(m_ValidMonthList == null) {
				m_ValidMonthList = new ArrayList<>();
			}

			TextBinder.bind(m_SymbolMonth, m_TvSymbolMonth, m_MonthSpinner);
		}
	}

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
	 * The init overlay's visibility doubles as the initialized flag; it is hidden only by
	 * hideInitLoading after the first quote.
	 */
	public boolean isInitialized() {
		return m_RlInitProgress.getVisibility() != View.VISIBLE;
	}

	/**
	 * When called off the main thread it re-posts itself on the view's queue, since views may be
	 * changed only on the main thread.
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

	public void hideInitLoading() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			m_RlInitProgress.post(this::hideInitLoading);
		} else {
			// GONE here and INVISIBLE in hideConnectionLoading both count as hidden for hideMask
			// and hideProgressBar, which check only for VISIBLE.
			m_RlInitProgress.setVisibility(View.GONE);
			hideMask();
			hideProgressBar();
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

	private void hideConnectionLoading() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			m_RlConnectionProgress.post(this::hideConnectionLoading);
		} else {
			m_RlConnectionProgress.setVisibility(View.INVISIBLE);
			hideMask();
			hideProgressBar();
		}
	}

	private void hideMask() {
		// The shared mask is removed only when neither overlay is visible; otherwise hiding one
		// overlay would expose controls the other should still block.
		if(m_RlConnectionProgress.getVisibility() == View.VISIBLE || m_RlInitProgress.getVisibility() == View.VISIBLE) {
			// keep the mask while any progress is shown
		} else {
			m_Mask.setVisibility(View.GONE);
		}
	}

	private void hideProgressBar() {
		// Same rule as hideMask for the shared progress bar.
		if(m_RlConnectionProgress.getVisibility() == View.VISIBLE || m_RlInitProgress.getVisibility() == View.VISIBLE) {
			// keep the progress bar while any progress is shown
		} else {
			m_ProgressBar.setVisibility(View.GONE);
		}
	}

	private void cancelTimer() {
		if (m_CountDownTimer != null) {
			m_CountDownTimer.cancel();
			m_CountDownTimer = null;
		}
	}

	/**
	 * Registers on four event buses, then re-requests symbol info if a product is already
	 * validated, and refreshes the connection UI from the current network and sync state.
	 */
	private void resume() {
		MasterApplication application = (MasterApplication) BaseApplication.getInstance();

		application.getEventHandler().getEventBus().register(this);
		application.getEventTracker().getQuoteManager().getEventBus().register(this);
		application.getDataStore().getEventBus().register(this);
		BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().register(this);

		String validProdId = m_ValidProdId;
		ArrayList<String> validMonthList = m_ValidMonthList;

		if (validMonthList != null && !TextUtils.isEmpty(validProdId)) {
			BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, validProdId);
		}

		boolean networkAvailable = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
		boolean initiated = application.getSyncManager().isConnected();
		updateConnectionUI(networkAvailable, initiated);
	}

	/**
	 * Unregisters from the same four buses, drops quote subscriptions and stops the retry timer,
	 * so no events or timer callbacks reach the fragment while it is hidden.
	 */
	private void pause() {
		MasterApplication application = (MasterApplication) BaseApplication.getInstance();

		application.getEventHandler().getEventBus().unregister(this);
		BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().unregister(this);
		application.getDataStore().getEventBus().unregister(this);
		application.getEventTracker().getQuoteManager().getEventBus().unregister(this);
		application.getEventTracker().getQuoteManager().unsubscribeQuotes();
		cancelTimer();
	}

	/**
	 * Rounded 8dp shape with a 1dp stroke, used for every picker row.
	 */
	private void setButtonBackground(View view) {
		float cornerRadius = CommonUtils.dpToPx(8);
		int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_button_bg, null);
		int bgColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_button_bg, null);
		GradientDrawable gd = new GradientDrawable();
		gd.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
		gd.setStroke((int) CommonUtils.dpToPx(1), strokeColor, 0, 0);
		gd.setColor(bgColor);
		ViewCompat.setBackground(view, gd);
	}

	/**
	 * Unselected buttons are white. Selected or pressed buttons take the side's pressed color for
	 * both fill and border, buy and sell each with their own color.
	 */
	private void setBuySellButtonBackground(OrderForm.OrderSide BSSide, View view) {
		int selectedColor;
		int pressedColor;
		int selectedBorder;
		int pressedBorder;

		if (BSSide == OrderForm.OrderSide.BUY) {
			selectedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
			pressedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
			selectedBorder = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
			pressedBorder = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_buy_button_bg, null);
		} else {
			selectedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
			pressedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
			selectedBorder = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
			pressedBorder = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_pressed_sell_button_bg, null);
		}

		int cornerRadius = (int) CommonUtils.dpToPx(8);
		Drawable default_d = null, selected_d = null, pressed_d = null;

		GradientDrawable gd = new GradientDrawable();
		gd.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
		gd.setStroke(1, Color.WHITE, 0, 0);
		gd.setColor(Color.WHITE);
		default_d = gd;

		gd = new GradientDrawable();
		gd.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
		gd.setStroke(1, selectedBorder, 0, 0);
		gd.setColor(selectedColor);
		selected_d = gd;

		gd = new GradientDrawable();
		gd.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
		gd.setStroke(1, pressedBorder, 0, 0);
		gd.setColor(pressedColor);
		pressed_d = gd;

		ViewCompat.setBackground(view, createStateDrawable(default_d, selected_d, pressed_d));
	}

	/**
	 * Enabled views get the normal fill and stroke, disabled views the disabled ones; for the
	 * order-price picker, the order type decides which applies.
	 */
	private void setGetPriceBackground(View view) {
		float cornerRadius = CommonUtils.dpToPx(8);
		int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
		int bgColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
		int disabledBgColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_bg, null);
		int disabledStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_stroke, null);

		GradientDrawable default_d = new GradientDrawable();
		default_d.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
		default_d.setStroke((int) CommonUtils.dpToPx(0.5F), strokeColor, 0, 0);
		default_d.setColor(bgColor);

		GradientDrawable disabled_d = new GradientDrawable();
		disabled_d.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
		disabled_d.setStroke((int) CommonUtils.dpToPx(0.5F), disabledStrokeColor, 0, 0);
		disabled_d.setColor(disabledBgColor);

		ViewCompat.setBackground(view, createStateDrawable(default_d, disabled_d));
	}

	/**
	 * Square corners; white when idle and a top-to-bottom two-color gradient when selected or
	 * pressed.
	 */
	private void setDefFuturesButtonBackground(View view) {
		GradientDrawable default_d = new GradientDrawable();
		default_d.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
		default_d.setStroke(0, 0, 0, 0);
		default_d.setColor(0xFFFFFFFF);

		GradientDrawable selected_d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF2F7DA3, 0xFF15476A});
		selected_d.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
		selected_d.setStroke(0, 0, 0, 0);

		GradientDrawable pressed_d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF2F7DA3, 0xFF15476A});
		pressed_d.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
		pressed_d.setStroke(0, 0, 0, 0);

		ViewCompat.setBackground(view, createStateDrawable(default_d, selected_d, pressed_d));
	}

	/**
	 * While enabled, the edit shows only an outline in the normal price color over a transparent
	 * fill; when disabled it gets the disabled fill and stroke. The surrounding row gets a solid
	 * shape in the normal price color.
	 */
	private void setPriceBackground(View edView, View rlView) {
		int disabledEdColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_bg, null);
		int selectedRlColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
		int disabledRlColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_stroke, null);
		int cornerRadius = (int) CommonUtils.dpToPx(8);
		int strokeSize = (int) CommonUtils.dpToPx(0.5F);
		Drawable default_d = null, selected_d = null;

		GradientDrawable gd = new GradientDrawable();
		gd.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
		gd.setStroke(strokeSize, selectedRlColor, 0, 0);
		gd.setColor(Color.TRANSPARENT);
		default_d = gd;

		gd = new GradientDrawable();
		gd.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
		gd.setStroke(strokeSize, disabledRlColor, 0, 0);
		gd.setColor(disabledEdColor);
		selected_d = gd;

		ViewCompat.setBackground(edView, createStateDrawable(default_d, selected_d));

		int rlBgColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
		int rlStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);

		gd = new GradientDrawable();
		gd.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
		gd.setStroke(strokeSize, rlStrokeColor, 0, 0);
		gd.setColor(rlBgColor);

		ViewCompat.setBackground(rlView, gd);
	}

	/**
	 * A 1dp outline with a fully transparent fill (color 0) and square corners.
	 */
	private void setQuantityBackground(View view) {
		int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_quantity_stroke, null);
		int strokeWidth = (int) CommonUtils.dpToPx(1);

		GradientDrawable normal_d = new GradientDrawable();
		normal_d.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
		normal_d.setStroke(strokeWidth, strokeColor, 0, 0);
		normal_d.setColor(0);

		ViewCompat.setBackground(view, normal_d);
	}

	/**
	 * ColorStateList takes the first matching state set, so selected or pressed gives
	 * selectedColor, and the empty set, which matches everything, must stay last as the fallback.
	 */
	private ColorStateList createColorStateList(int defaultColor, int selectedColor) {
		int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{android.R.attr.state_pressed}, new int[]{}};

		int[] colors = new int[]{selectedColor, selectedColor, defaultColor};

		return new ColorStateList(states, colors);
	}

	/**
	 * StateListDrawable also takes the first matching entry: selected wins over pressed, and the
	 * empty catch-all comes last. Put first, it would match every state and hide the other two.
	 */
	private StateListDrawable createStateDrawable(Drawable defaultDrawable, Drawable selectedDrawable, Drawable pressedDrawable) {
		StateListDrawable stateListDrawable = new StateListDrawable();

		stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
		stateListDrawable.addState(new int[]{}, defaultDrawable);

		return stateListDrawable;
	}

	/**
	 * Enabled views get the first drawable; all others, meaning disabled ones, fall through to the
	 * second.
	 */
	private StateListDrawable createStateDrawable(Drawable enabledDrawable, Drawable disabledDrawable) {
		StateListDrawable stateListDrawable = new StateListDrawable();

		stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, enabledDrawable);
		stateListDrawable.addState(new int[]{}, disabledDrawable);

		return stateListDrawable;
	}

	/**
	 * Text turns white when selected or pressed, so it stays readable on the filled side color.
	 */
	private void setBuySellButtonTextColor(TextView tv) {
		int defaultColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_buy_sell_button_text, null);
		int selectedColor = Color.WHITE;
		tv.setTextColor(createColorStateList(defaultColor, selectedColor));
	}

	/**
	 * Each of the four buttons switches product through changeProduct with the enum's constant
	 * name. The button for m_ProdId is marked selected; an id outside the four (NON) selects none.
	 * m_ProdId is set in onCreate, before this runs.
	 */
	private void initDefFuturesButton(TextView tv1, TextView tv2, TextView tv3, TextView tv4) {
		tv1.setText(FuturesProduct.FITX.getLabel());
		setDefFuturesButtonBackground(tv1);
		setDefFuturesButtonTextColor(tv1);
		tv1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeProduct(FuturesProduct.FITX.name());
			}
		});

		tv2.setText(FuturesProduct.FITE.getLabel());
		setDefFuturesButtonBackground(tv2);
		setDefFuturesButtonTextColor(tv2);
		tv2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeProduct(FuturesProduct.FITE.name());
			}
		});

		tv3.setText(FuturesProduct.FITF.getLabel());
		setDefFuturesButtonBackground(tv3);
		setDefFuturesButtonTextColor(tv3);
		tv3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeProduct(FuturesProduct.FITF.name());
			}
		});

		tv4.setText(FuturesProduct.FIMTX.getLabel());
		setDefFuturesButtonBackground(tv4);
		setDefFuturesButtonTextColor(tv4);
		tv4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeProduct(FuturesProduct.FIMTX.name());
			}
		});

		FuturesProduct product = FuturesProduct.fromName(m_ProdId);

		switch (product) {
		case FITX:
			tv1.setSelected(true);
			break;
		case FITE:
			tv2.setSelected(true);
			break;
		case FITF:
			tv3.setSelected(true);
			break;
		case FIMTX:
			tv4.setSelected(true);
			break;
		}
	}

	private void setDefFuturesButtonTextColor(TextView tv) {
		int defaultColor = Color.BLACK;
		int selectedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), android.R.color.white, null);
		tv.setTextColor(createColorStateList(defaultColor, selectedColor));
	}

	/**
	 * A product switch always passes a null month.
	 */
	public void changeProduct(String productName) {
		changeSymbol(productName, null);
	}

	/**
	 * Idle buttons get a top-to-bottom gradient from the white resource to the gray one. Selected
	 * or pressed buttons get the reverse gradient.
	 */
	private void setActionButtonBackground(View view) {
		int cornerRadius = (int) CommonUtils.dpToPx(8);
		int selectedBgColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white1, null);
		int selectedLabelColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray1, null);
		int pressedBgColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray1, null);
		int pressedLabelColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white1, null);

		Drawable default_d = null, selected_d = null, pressed_d = null;

		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{selectedBgColor, selectedLabelColor});
		gd.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
		default_d = gd;

		gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{pressedBgColor, pressedLabelColor});
		gd.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
		selected_d = gd;

		gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{pressedBgColor, pressedLabelColor});
		gd.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
		pressed_d = gd;

		ViewCompat.setBackground(view, createStateDrawable(default_d, selected_d, pressed_d));
	}

	/**
	 * Acts only when m_Symbol exists. It builds an OrderForm from the current fields and pickers
	 * and then checks, in order, the touch condition, the trigger price and, for LIMIT, the order
	 * price. The first failure shows a snackbar and returns before any popup is created. Otherwise
	 * the confirmation popup opens.
	 */
	private void newTouchPrice() {
		SymbolQuote symbol = m_Symbol;

		if (symbol != null) {
			OrderForm orderForm = new OrderForm();
			orderForm.setDayTrading(m_OrderDayTrading);
			orderForm.setTimeInForce(m_OrderRoleSpinner.getValue());
			orderForm.setSide(m_BSSide);
			orderForm.setStrategy(m_OrderStrategySpinner.getValue());
			orderForm.setOrderType(m_OrderTypeSpinner.getValue());
			orderForm.setTouchCondition(m_TouchCondSpinner.getValue());
			orderForm.setSymbol(symbol);
			orderForm.setTriggerPrice(m_TvTouchPrice.getText().toString());

			// Unparsable quantity text falls back to 1; setQuantity normally keeps the display a
			// valid number.
			long quantity = 1;

			try {
				quantity = Long.parseLong(m_TvOrderQuantity.getText().toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			orderForm.setOrderQuantity(quantity);
			orderForm.setPrice(m_TvOrderPrice.getText().toString());
			orderForm.setAccount(((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstFuturesAccount());

			TouchPricePopup2<Boolean> popup = m_PopupFuturesTouchPrice;

			// An earlier confirmation still on screen is closed first, so only one is ever open.
			if (popup != null && popup.isDialogShowing()) {
				popup.dismissDialog();
			}

			// The condition error is anchored on the fragment's root view and skipped if the view
			// is gone.
			if (orderForm.getTouchCondition() == null) {
				View view = getView();

				if(view != null) {
					Snackbar snackbar = Snackbar.make(view, R.string.touch_price_err_touch_cond_empty, Snackbar.LENGTH_SHORT);
					snackbar.show();
				}
				return;
			} else if (orderForm.getTriggerPriceValue() <= 0) {
				Snackbar snackbar = Snackbar.make(m_TvTouchPrice, R.string.touch_price_err_touch_price, Snackbar.LENGTH_SHORT);
				snackbar.show();
				return;
			} else if (orderForm.getOrderType() == OrderForm.OrderType.LIMIT && orderForm.getPriceValue() <= 0) {
				Snackbar snackbar = Snackbar.make(m_TvOrderPrice, R.string.touch_price_err_order_price, Snackbar.LENGTH_SHORT);
				snackbar.show();
				return;
			}

			popup = new TouchPricePopup2<>(BaseApplication.getInstance().getCurrentActivity(), orderForm);
			m_PopupFuturesTouchPrice = popup;
			// A false result turns keyboard detection back on. Keyboard detection is switched off
			// once the dialog is shown.
			popup.setCallback(result -> {
				if (!result) {
					BaseApplication.getInstance().getActivityManager().setKeyboardDetection(true);
				}
			});
			popup.show();
			BaseApplication.getInstance().getActivityManager().setKeyboardDetection(false);
		}
	}

	/**
	 * The selected state drives the state-list background and text color of both buttons. A side
	 * other than BUY or SELL is still stored but leaves the buttons unchanged.
	 */
	private void selectBuySell(OrderForm.OrderSide BSSide) {
		switch (BSSide) {
		case BUY:
			m_TvBuy.setSelected(true);
			m_TvSell.setSelected(false);
			break;
		case SELL:
			m_TvBuy.setSelected(false);
			m_TvSell.setSelected(true);
			break;
		}

		m_BSSide = BSSide;
	}

	/**
	 * Accepts 1 up to the futures market limit. A larger value is clamped to the limit; zero,
	 * negatives and non-numbers reset to the default. Snackbars appear only when alert is true,
	 * that is when the user typed the value. With a limit of 100, "250" shows "100", "0" shows "1"
	 * and "abc" shows "1". Empty input leaves the display unchanged.
	 */
	private void setQuantity(String quantityStr, boolean alert) {
		if (!TextUtils.isEmpty(quantityStr)) {
			long quantity;

			try {
				quantity = Long.parseLong(quantityStr);

				long maxQuantity = SymbolCache.MarketType.Futures.getLimit();
				long minQuantity = 0;

				if (minQuantity < quantity && quantity <= maxQuantity) {
					m_TvOrderQuantity.setText(String.valueOf(quantity));
				} else if (quantity > maxQuantity) {
					m_TvOrderQuantity.setText(String.valueOf(maxQuantity));

					if (alert) {
						Snackbar snackbar = Snackbar.make(m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT);
						snackbar.show();
					}
				} else {
					m_TvOrderQuantity.setText(String.valueOf(m_DefQuantity));

					if (alert) {
						Snackbar snackbar = Snackbar.make(m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT);
						snackbar.show();
					}
				}
			} catch (NumberFormatException e) {
				m_TvOrderQuantity.setText(String.valueOf(m_DefQuantity));

				if (alert) {
					Snackbar snackbar = Snackbar.make(m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT);
					snackbar.show();
				}
			}
		}
	}

	/**
	 * Accepts a price that parses as a positive number and for which checkSymbol does not return
	 * ERROR; any exception counts as ERROR. Accepted text is normalized ("100.50" shows as
	 * "100.5") and also sent to setOrderPrice, so setting a touch price overwrites the order
	 * price. Rejected input may alert, then falls back to the deal price, else the reference
	 * close; with neither, the shown price stays.
	 */
	private void setTouchPrice(String priceStr, boolean alert) {
		if (!TextUtils.isEmpty(priceStr)) {
			SymbolQuote.CheckResult checkResult = SymbolQuote.CheckResult.ERROR;

			try {
				double price = Double.parseDouble(priceStr);

				if (0 < price) {
					checkResult = m_Symbol.checkSymbol(priceStr);
				}
			} catch (Exception e) {
			}

			if (checkResult != SymbolQuote.CheckResult.ERROR) {
				m_TvTouchPrice.setText(new BigDecimal(priceStr).stripTrailingZeros().toPlainString());
				setOrderPrice(new BigDecimal(priceStr).stripTrailingZeros().toPlainString(), alert);
			} else {
				if (alert) {
					Snackbar snackbar = Snackbar.make(m_TvTouchPrice, R.string.touch_price_err_touch_price, Snackbar.LENGTH_SHORT);
					snackbar.show();
				}

				// default to dealPrice
				if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN))) {
					String value = m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE);
					m_TvTouchPrice.setText(new BigDecimal(value).stripTrailingZeros().toPlainString());
					// The raw value is passed on, because setOrderPrice normalizes it itself.
					setOrderPrice(value, alert);
				} else if (!Double.isNaN(m_Symbol.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN))) {
					// default to refClose
					String value = m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE);
					m_TvTouchPrice.setText(new BigDecimal(value).stripTrailingZeros().toPlainString());
					setOrderPrice(value, alert);
				}
			}
		}
	}

	/**
	 * Uses the same acceptance rule as setTouchPrice, but rejected input blanks the order price
	 * instead of falling back, so a LIMIT order then fails the price check in newTouchPrice. Empty
	 * input changes nothing.
	 */
	private void setOrderPrice(String priceStr, boolean alert) {
		if (!TextUtils.isEmpty(priceStr)) {
			SymbolQuote.CheckResult checkResult = SymbolQuote.CheckResult.ERROR;

			try {
				double price = Double.parseDouble(priceStr);

				if (0 < price) {
					checkResult = m_Symbol.checkSymbol(priceStr);
				}
			} catch (Exception e) {
			}

			if (checkResult != SymbolQuote.CheckResult.ERROR) {
				m_TvOrderPrice.setText(new BigDecimal(priceStr).stripTrailingZeros().toPlainString());
			} else {
				if (alert) {
					Snackbar snackbar = Snackbar.make(m_TvOrderPrice, R.string.touch_price_err_order_price, Snackbar.LENGTH_SHORT);
					snackbar.show();
				}

				m_TvOrderPrice.setText("");
			}
		}
	}

	/**
	 * Writes the label and the field together so the display matches what newTouchPrice submits.
	 */
	private void setOrderDayTrading(OrderForm.DayTradingFlag dt) {
		m_TvOrderDayTrading.setText(dt.getDisplayName());
		m_OrderDayTrading = dt;
	}

	/**
	 * Dash placeholders with white text and no trend background, shown while disconnected.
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
	 * Resets the form: touch price to the deal price (which also resets the order price), not day
	 * trading, the default quantity, BUY, no condition, MARKET_PROTECTION with IOC, and AUTOMATIC.
	 * Each binding is bound again so its label shows the reset value. The order type is set before
	 * time in force, so the final IOC stands.
	 */
	private void clearSetting() {
		if (m_Symbol != null) {
			setTouchPrice(m_Symbol.getValue(SymbolQuote.QuoteField.DEAL_PRICE), false);
		}

		setOrderDayTrading(OrderForm.DayTradingFlag.NOT_DAY_TRADING);
		setQuantity(String.valueOf(m_DefQuantity), false);
		selectBuySell(OrderForm.OrderSide.BUY);
		m_TouchCondSpinner.setValue(null);
		TextBinder.bind(m_TouchCond, m_TvTouchCond, m_TouchCondSpinner);
		m_OrderTypeSpinner.setValue(OrderForm.OrderType.MARKET_PROTECTION);
		TextBinder.bind(m_OrderType, m_TvOrderType, m_OrderTypeSpinner);
		m_OrderStrategySpinner.setValue(OrderForm.OrderStrategy.AUTOMATIC);
		TextBinder.bind(m_OrderStrategy, m_TvOrderStrategy, m_OrderStrategySpinner);
		m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.IOC);
		TextBinder.bind(m_OrderRole, m_TvOrderRole, m_OrderRoleSpinner);
	}

	/**
	 * Connected means the network is available and the sync manager is connected; the normal title
	 * shows only while the fragment is also resumed. Otherwise the connection overlay appears, the
	 * quote and form are cleared, and the retry timer starts. Both paths run posted on the title
	 * bar's queue, after the current call returns.
	 */
	private void updateConnectionUI(boolean isNetworkAvailable, boolean isInitiated) {
		boolean connected = isNetworkAvailable && isInitiated;

		if (connected && isResumed()) {
			// connected
			m_TitleBarBg.post(new Runnable() {
				@Override
				public void run() {
					m_TitleBarBg.setEnabled(true);
					m_TvTitle.setVisibility(View.VISIBLE);
					m_TvConnection.setVisibility(View.GONE);
					hideConnectionLoading();
				}
			});
		} else {
			// disconnected or not resumed
			if (m_TitleBarBg != null) {
				m_TitleBarBg.post(new Runnable() {
					@Override
					public void run() {
						showConnectionLoading();
						m_TitleBarBg.setEnabled(false);
						m_TvTitle.setVisibility(View.GONE);
						m_TvConnection.setVisibility(View.VISIBLE);

						clearQuote();
						clearSetting();

						initTimer();
					}
				});
			}
		}
	}

	public void changeSymbol(String productName, String month) {

	}

	public void queryProductList() {

	}

	/**
	 * Runs for 4 seconds with 500ms ticks, changing the status text as time runs out, then calls
	 * initTimer, which starts another round only if the connection is still down.
	 */
	class ConnectionRetryTimer extends CountDownTimer {

		TextView statusView;

		public ConnectionRetryTimer(TextView statusView) {
			super(4000, 500);
			this.statusView = statusView;
		}

		@Override
		public void onFinish() {
			initTimer();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The text depends on the time left: 3500ms shows the first text, 2500ms the next,
			// 1500ms the third and 500ms the last. Each text is set by posting to the status view.
			if (millisUntilFinished < 1000) {
				statusView.post(new Runnable() {
					@Override
					public void run() {
						statusView.setText(R.string.retrying_connect_to_server3);
					}
				});
			} else if (millisUntilFinished < 2000) {
				statusView.post(new Runnable() {
					@Override
					public void run() {
						statusView.setText(R.string.retrying_connect_to_server2);
					}
				});
			} else if (millisUntilFinished < 3000) {
				statusView.post(new Runnable() {
					@Override
					public void run() {
						statusView.setText(R.string.retrying_connect_to_server1);
					}
				});
			} else if (millisUntilFinished < 4000) {
				statusView.post(new Runnable() {
					@Override
					public void run() {
						statusView.setText(R.string.retrying_connect_to_server);
					}
				});
			}
		}
	}
}
