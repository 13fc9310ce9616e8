/*
 * Runs a screen for building an option touch-price order, where a trigger price and condition
 * decide when an order with the chosen type, time-in-force, side and quantity is placed. onCreate
 * reads the starting product, month, call/put code and strike from the arguments and builds the
 * TextBinder bindings. onCreateView then wires and styles the views, shows the init overlay and
 * posts the product-list query. Events then run in a chain: the product list resolves the valid
 * months and requests symbol info, the symbol info picks a strike and subscribes a quote, and the
 * first quote seeds the touch price and removes the overlay. The selection fields and m_Symbol are
 * shared by all these handlers. Connection loss resets the form and starts a repeating retry
 * timer, and the OK button validates an OrderForm before opening a confirmation dialog.
 */
package com.lorvino.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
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
import com.google.android.material.appbar.AppBarLayout.Behavior;
import com.google.android.material.snackbar.Snackbar;
import app.core.MasterApplication;
import com.lorvino.ajax.manager.AjaxServiceManager;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.network.NetworkStatus;
import com.lorvino.common.network.NetworkUtil;
import com.lorvino.event.ajax.Event_GetTouchPriceProduct;
import com.lorvino.event.mqtt.Event_DestroySymbolInfo;
import com.lorvino.event.mqtt.Event_QuoteUpdate;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolCache.MarketType;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.model.SymbolQuote.CheckResult;
import com.lorvino.core.model.SymbolQuote.OptionType;
import com.lorvino.core.model.SymbolQuote.QuoteField;
import com.lorvino.core.order.OrderForm;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity.DialogButton;
import com.lorvino.pkt.mqtt.response.GetTouchPriceProductData;
import com.lorvino.popup.TextBinder;
import com.lorvino.popup.TouchPriceDialog;
import com.lorvino.popup.TouchPricePopup;

import java.math.BigDecimal;
import java.util.AbstractMap;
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

public class TouchPriceExOptionFragment extends BaseFragment {

	/**
	 * Key in the fragment arguments for whether the app bar was expanded. onDestroyView writes it
	 * and onCreateView reads it, so a recreated view gets the same app bar state back.
	 */
	private final String APP_BAR_LAYOUT_EXPANDED_CACHE_KEY = "Touch_Price_Ex_Option_App_Bar_Layout_Expanded_Cache_Key";

	/**
	 * Product choices for the product button, each holding a string resource id for its label. NON
	 * holds 0 and is the result when no name matches.
	 */
	enum ProductType {
		NON(0),
		TXO(R.string.option_tab_txo_symbol_name);

		private int labelRes;

		ProductType(int labelRes) {
			this.labelRes = labelRes;
		}

		public String getLabel() {
			Resources r = BaseApplication.getInstance().getResources();
			return r.getString(labelRes);
		}

		/**
		 * Matches exactly against the constant names and is case-sensitive, so "TXO" gives TXO
		 * while "txo", an unknown name or null gives NON.
		 */
		public static ProductType fromName(String name) {
			ProductType type = ProductType.NON;

			for (ProductType pt : ProductType.values()) {
				if (pt.name().equals(name)) {
					type = pt;
					break;
				}
			}

			return type;
		}
	}

	private TextView m_TvTitle;
	private TextView m_TvConnection;
	private TextView m_TvSymbolMonth;
	private TextView m_TvSymbolPrice;
	private TextView m_TvSymbolCP;

	private View m_SymbolPrice;
	private View m_SymbolMonth;
	private View m_OrderStrategy;
	private View m_OrderRole;
	private View m_OrderType;

	private View m_Mask;
	private ProgressBar m_ProgressBar;

	/**
	 * The running retry timer, or null. cancelTimer stops it and clears it, so initTimer never
	 * leaves two timers counting at once.
	 */
	private CountDownTimer m_CountDownTimer;

	private RelativeLayout m_RlInitProgress;
	private RelativeLayout m_RlConnectionProgress;
	private View m_TitleBarBg;
	/**
	 * Quote for the chosen option contract. It stays null until onSymbolInfoUpdate picks a strike,
	 * and it gates price validation, the get-price pickers, order submission and which quote
	 * updates are shown.
	 */
	private SymbolQuote m_Symbol;

	private TextBinder.Binding<OrderForm.TouchCondition> m_TouchCondSpinner;
	private TextBinder.Binding<OrderForm.TimeInForce>	 m_OrderRoleSpinner;
	private TextBinder.Binding<OrderForm.OrderType>		 m_OrderTypeSpinner;
	private TextBinder.Binding<OrderForm.OrderStrategy>	 m_OrderStrategySpinner;
	private TextBinder.Binding<String>	        m_MonthSpinner;
	private TextBinder.Binding<String>			m_PriceSpinner;
	private TextBinder.Binding<String> m_GetTouchPriceSpinner;
	private TextBinder.Binding<String> m_GetOrderPriceSpinner;

	/**
	 * Strike prices for the current month, filled by onSymbolInfoUpdate. The strike binding
	 * returns this field directly, so assigning a new list changes what the strike picker offers.
	 */
	private ArrayList<String>			m_PriceList				   = new ArrayList<>();
	/**
	 * Null until a product-list event is handled, then either the product's months or an empty
	 * list. A non-null value stops later events from resolving again, and the resume, reconnect
	 * and destroy-info handlers only ask for symbol info once it is set.
	 */
	private ArrayList<String>			m_ValidMonthList;

	private AppBarLayout m_AppBarLayout;
	private TextView	 m_TvSymbolName;
	private TextView m_TvOrderQuantity;
	private TextView m_TvOrderPrice;
	private TextView mTvGetOrderPrice;
	/**
	 * Each price and quantity has an EditText for typing and a TextView holding the committed
	 * value. The focus listeners in onCreateView move text from the edit field to the label
	 * through the matching setter.
	 */
	private EditText m_EdOrderPrice;
	private EditText   m_EdOrderQuantity;
	private TextView   m_TvTouchCond;
	private TextView	 m_TvOrderType;
	private TextView	 m_TvOrderStrategy;
	private TextView	 m_TvOrderRole;
	private TextView	 m_TvBuy;
	private TextView		 m_TvSell;
	private TextView		 m_TvBuyPrice;
	private TextView		 m_TvSellPrice;
	private TextView		 m_TvDealPrice;
	private View m_TouchCond;
	private EditText	 m_EdTouchPrice;
	private TextView		 m_TvTouchPrice;
	/**
	 * Last product-list event received. onSymbolInfoUpdate ignores symbol info until one has
	 * arrived.
	 */
	private Event_GetTouchPriceProduct m_TouchPriceProductEvent;
	/**
	 * Product id that the product list confirmed to have at least one month. It stays null when
	 * the product is missing or the list reported an error.
	 */
	private String						m_ValidProdId;
	private TouchPricePopup<String>		m_PopupTouchPriceProduct;
	private TouchPriceDialog<Boolean>	m_PopupOptionTouchPrice;
	/**
	 * The selection read from the arguments in onCreate. m_Month and m_StrikePrice may start null
	 * and are filled with defaults by the event handlers.
	 */
	private String						m_ProdId;
	private String						m_Month;
	private String						m_CP;
	private String						m_StrikePrice;
	private OrderForm.OrderSide			m_BSSide				   = OrderForm.OrderSide.BUY;
	/**
	 * Fallback quantity, used when input is empty of meaning, out of range or not a number, and
	 * when the form is reset.
	 */
	private int							m_DefQuantity              = 1;
	/**
	 * Starts true so that a fragment never given a visibility hint still resumes in onResume.
	 * setUserVisibleHint then keeps it in line with whether the page is showing.
	 */
	private boolean						m_bInViewPager             = true;
	/**
	 * Mirrors the keyboard state reported by the listener set in onViewCreated. The touch listener
	 * on the keyboard-check view reads it.
	 */
	private boolean						m_KeyboardUp			   = false;

	/**
	 * Ties event registration to page visibility inside a pager. The work is skipped when no view
	 * exists yet, because resume and pause touch views; onResume covers that case once the view is
	 * built.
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
	 * ColorStateList picks the first row whose states match, so selected and pressed both get the
	 * pressed colour and the empty row, kept last, is the default. For example, passing
	 * Color.WHITE as pressed makes a selected Buy button show white text.
	 */
	private ColorStateList createColorStateList(int normal, int pressed) {
		int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{android.R.attr.state_pressed}, new int[]{}};
		int[]	colors = new int[]{pressed, pressed, normal};
		return new ColorStateList(states, colors);
	}

	/**
	 * The first drawable is used while the view is enabled and the second in every other case,
	 * which makes the second drawable the disabled look. Callers pass their disabled background in
	 * that slot.
	 */
	private StateListDrawable createStateDrawable(Drawable normal, Drawable pressed) {
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[]{android.R.attr.state_enabled}, normal);
		d.addState(new int[]{}, pressed);
		return d;
	}

	/**
	 * Selected is tested before pressed, so a selected view keeps its selected look while pressed.
	 * The empty state matches everything and must stay last, or it would hide the other two.
	 */
	private StateListDrawable createStateDrawable(Drawable normal, Drawable selected, Drawable pressed) {
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[]{android.R.attr.state_selected}, selected);
		d.addState(new int[]{android.R.attr.state_pressed}, pressed);
		d.addState(new int[]{}, normal);
		return d;
	}

	/**
	 * Gives the edit field a transparent outlined box while enabled and the disabled fill and
	 * stroke when disabled, as happens to the order price under market orders. The surrounding
	 * frame gets a filled box with no states. The radii array holds an x and a y value per corner,
	 * so eight equal values round all four corners by 8dp.
	 */
	private void setPriceBackground(View editText, View flay) {
		Resources r = BaseApplication.getInstance().getResources();
		int disabledBg = ResourcesCompat.getColor(r, R.color.touch_price_disabled_price_bg, null);
		int normalStroke = ResourcesCompat.getColor(r, R.color.touch_price_normal_price_bg, null);
		int disabledStroke = ResourcesCompat.getColor(r, R.color.touch_price_disabled_price_stroke, null);
		int radius = (int) CommonUtils.dpToPx(8);
		int stroke = (int) CommonUtils.dpToPx(0.5f);

		{
			GradientDrawable normal = new GradientDrawable();
			normal.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
			// A dash width and gap of 0 draw a solid outline.
			normal.setStroke(stroke, normalStroke, 0, 0);
			normal.setColor(Color.TRANSPARENT);


			GradientDrawable disabled = new GradientDrawable();
			disabled.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
			disabled.setStroke(stroke, disabledStroke, 0, 0);
			disabled.setColor(disabledBg);
			ViewCompat.setBackground(editText, createStateDrawable(normal, disabled));
		}

		{
			int normalBg = ResourcesCompat.getColor(r, R.color.touch_price_normal_price_bg, null);

			GradientDrawable normal = new GradientDrawable();
			normal.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
			normal.setStroke(stroke, normalStroke, 0, 0);
			normal.setColor(normalBg);
			ViewCompat.setBackground(flay, normal);
		}
	}

	/**
	 * Square-cornered 1dp outline with a transparent fill, with no state changes.
	 */
	private void setQuantityBackground(View editText) {
		Resources r = BaseApplication.getInstance().getResources();
		int normalStroke = ResourcesCompat.getColor(r, R.color.touch_price_quantity_stroke, null);
		int stroke = (int) CommonUtils.dpToPx(1);

		GradientDrawable normal = new GradientDrawable();
		normal.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
		normal.setStroke(stroke, normalStroke, 0, 0);
		normal.setColor(Color.TRANSPARENT);
		ViewCompat.setBackground(editText, normal);
	}


	/**
	 * Uses the same enabled/disabled pair as the price fields, so the get-price buttons grey out
	 * when the order-type binding calls setEnabled(false) on them.
	 */
	private void setGetPriceBackground(View view) {
		Resources r = BaseApplication.getInstance().getResources();
		float corner = CommonUtils.dpToPx(8);
		int normalStroke = ResourcesCompat.getColor(r, R.color.touch_price_normal_price_bg, null);
		int normalBg = ResourcesCompat.getColor(r, R.color.touch_price_normal_price_bg, null);
		int disabledBg = ResourcesCompat.getColor(r, R.color.touch_price_disabled_price_bg, null);
		int disabledStroke = ResourcesCompat.getColor(r, R.color.touch_price_disabled_price_stroke, null);

		GradientDrawable normal = new GradientDrawable();
		normal.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
		normal.setStroke((int) CommonUtils.dpToPx(0.5f), normalStroke, 0, 0);
		normal.setColor(normalBg);

		GradientDrawable disabled = new GradientDrawable();
		disabled.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
		disabled.setStroke((int) CommonUtils.dpToPx(0.5f), disabledStroke, 0, 0);
		disabled.setColor(disabledBg);
		ViewCompat.setBackground(view, createStateDrawable(normal, disabled));
	}

	/**
	 * Normal is a top-to-bottom gradient from light to grey. Pressed and selected reverse the
	 * gradient, so the button looks inverted while touched.
	 */
	private void setActionButtonBackground(View view) {
		int corner = (int) CommonUtils.dpToPx(8);

		int startColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white1, null);
		int endColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray1, null);

		{
			GradientDrawable normal = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
			normal.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});

			GradientDrawable pressed = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{endColor, startColor});
			pressed.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});

			GradientDrawable selected = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{endColor, startColor});
			selected.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
			ViewCompat.setBackground(view, createStateDrawable(normal, selected, pressed));
		}
	}

	/**
	 * Single drawable with no states; the stroke and fill use the same colour resource.
	 */
	private void setButtonBackground(View view) {
		float corner = CommonUtils.dpToPx(8);
		int normalStroke = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_button_bg, null);
		int normalBg = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_button_bg, null);

		{
			GradientDrawable d = new GradientDrawable();
			d.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
			d.setStroke((int) CommonUtils.dpToPx(1), normalStroke, 0, 0);
			d.setColor(normalBg);
			ViewCompat.setBackground(view, d);
		}
	}

	/**
	 * Unselected buttons are white, while selected or pressed buttons are filled and outlined in
	 * the side's colour. The stroke width here is a literal 1 pixel, not a dp value.
	 */
	private void setBuySellButtonBackground(OrderForm.OrderSide side, View view) {
		int normalStroke = Color.WHITE;
		int normalBg = Color.WHITE;
		int selectedStroke = 0;
		int selectedBg = 0;
		int pressedStroke = 0;
		int pressedBg = 0;

		if (side == OrderForm.OrderSide.BUY) {
			pressedStroke = selectedStroke = ResourcesCompat
					.getColor(BaseApplication.getInstance().getResources(),
					   R.color.touch_price_pressed_buy_button_bg, null);
			pressedBg = selectedBg = ResourcesCompat
					.getColor(BaseApplication.getInstance().getResources(),
					   R.color.touch_price_pressed_buy_button_bg, null);
		} else {
			pressedStroke = selectedStroke = ResourcesCompat
					.getColor(BaseApplication.getInstance().getResources(),
					   R.color.touch_price_pressed_sell_button_bg, null);
			pressedBg = selectedBg = ResourcesCompat
					.getColor(BaseApplication.getInstance().getResources(),
					   R.color.touch_price_pressed_sell_button_bg, null);
		}

		int corner = (int) CommonUtils.dpToPx(8);

		{
			GradientDrawable normal = new GradientDrawable();
			normal.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
			normal.setStroke(1, normalStroke, 0, 0);
			normal.setColor(normalBg);

			GradientDrawable selected = new GradientDrawable();
			selected.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
			selected.setStroke(1, selectedStroke, 0, 0);
			selected.setColor(selectedBg);

			GradientDrawable pressed = new GradientDrawable();
			pressed.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
			pressed.setStroke(1, pressedStroke, 0, 0);
			pressed.setColor(pressedBg);

			ViewCompat.setBackground(view, createStateDrawable(normal, selected, pressed));
		}
	}



	/**
	 * Normal text uses the colour resource and turns white when selected or pressed, so it stays
	 * readable over the side-coloured fill.
	 */
	private void setBuySellButtonTextColor(TextView dv) {
		int normalTextColor = ResourcesCompat.getColor(BaseApplication.getInstance()
														.getResources(),
										   R.color.touch_price_normal_buy_sell_button_text, null);

		dv.setTextColor(createColorStateList(normalTextColor, Color.WHITE));
	}

	/**
	 * Normal is plain white with no outline or rounding. Selected and pressed share the same
	 * vertical gradient.
	 */
	private void setDefOptionButtonBackground(View parentView) {
		{
			GradientDrawable normal = new GradientDrawable();
			normal.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
			normal.setStroke(0, 0, 0, 0);
			normal.setColor(Color.WHITE);

			GradientDrawable selected = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{0xFF2F7DA3, 0xFF15476A});
			selected.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
			selected.setStroke(0, 0, 0, 0);

			GradientDrawable pressed = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{0xFF2F7DA3, 0xFF15476A});
			pressed.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
			pressed.setStroke(0, 0, 0, 0);

			ViewCompat.setBackground(parentView, createStateDrawable(normal, selected, pressed));
		}

	}

	/**
	 * Black text normally and white when selected or pressed, matching the gradient from
	 * setDefOptionButtonBackground.
	 */
	private void setDefOptionButtonTextColor(TextView dv) {
		dv.setTextColor(createColorStateList(Color.BLACK, ResourcesCompat
				.getColor(BaseApplication.getInstance()
										.getResources(), android.R.color.white, null)));
	}

	/**
	 * Shows the TXO label and sends taps to changeProduct with the constant's name. It preselects
	 * the button only when m_ProdId resolves to TXO, which is the case for the default product
	 * read in onCreate.
	 */
	private void initDefOptionButton(TextView parentView) {
		parentView.setText(ProductType.TXO.getLabel());
		setDefOptionButtonBackground(parentView);
		setDefOptionButtonTextColor(parentView);

		parentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeProduct(ProductType.TXO.name());
			}
		});

		ProductType type = ProductType.fromName(m_ProdId);

		switch (type) {
			case TXO:
				parentView.setSelected(true);
				break;
		}
	}

	/**
	 * Looks up every view, styles it, binds the pickers built in onCreate and installs the
	 * listeners. It ends with the init overlay shown and the product-list query posted.
	 */
	@SuppressLint("ClickableViewAccessibility") @Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.fragment_touch_price_option_ex, container, false);

		m_TitleBarBg = view.findViewById(R.id.title_bar_bg);
		m_TvTitle = (TextView) view.findViewById(R.id.title_bar_title_tv);
		m_TvConnection = (TextView) view.findViewById(R.id.title_bar_connection_tv);


		m_Mask = view.findViewById(R.id.touch_price_option_ex_mask);
		m_ProgressBar = (ProgressBar) view.findViewById(R.id.touch_price_option_ex_progress_bar);

		// An empty listener still makes the mask clickable, so taps on the overlay are consumed
		// and do not reach the form beneath while loading.
		m_Mask.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		m_RlInitProgress = (RelativeLayout) view.findViewById(R.id.touch_price_option_ex_init_progress_rl);
		m_RlConnectionProgress = (RelativeLayout) view.findViewById(R.id.touch_price_option_ex_connection_progress_rl);

		view.findViewById(R.id.touch_price_option_ex_back_mlimg).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseApplication.getInstance().getCurrentActivity().onBackPressed();
			}
		});

		// While the keyboard is up, the first touch-down only hides the keyboard and returns true
		// so that touch is consumed. Otherwise it returns false and the touch carries on as usual.
		view.findViewById(R.id.touch_price_option_ex_check_keyboard).setOnTouchListener(new OnTouchListener() {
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

		m_AppBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar_layout);
		// Restores the state saved by onDestroyView; on first open the key is absent and the app
		// bar starts collapsed.
		m_AppBarLayout.setExpanded(getArguments().getBoolean(APP_BAR_LAYOUT_EXPANDED_CACHE_KEY, false));

		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) m_AppBarLayout
				.getLayoutParams();

		// A drag callback that always returns true lets the user drag the app bar directly instead
		// of only through scrolling content.
		AppBarLayout.Behavior behavior = new Behavior();
		behavior.setDragCallback(new Behavior.DragCallback() {
			@Override
			public boolean canDrag(AppBarLayout appBarLayout) {
				return true;
			}
		});

		params.setBehavior(behavior);

		m_TvSymbolCP = (TextView) view.findViewById(R.id.touch_price_option_ex_symbol_cp_tv);
		// fromCode can return null for an unknown code, in which case the label keeps its layout
		// text.
		OptionType ot = OptionType.fromCode(m_CP);
		if (ot != null) {
			m_TvSymbolCP.setText(ot.getUpperCaseLabel());
		}

		setButtonBackground(m_TvSymbolCP);
		// Toggles the contract side: PUT goes to CALL, CALL goes to PUT, and any other code passes
		// null. Product, month and strike are kept.
		m_TvSymbolCP.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (OptionType.PUT == OptionType
						.fromCode(m_CP)) {
					changeSymbol(m_ProdId, m_Month, m_StrikePrice, OptionType.CALL.getCode());
				} else if (OptionType.CALL == OptionType.fromCode(m_CP)) {
					changeSymbol(m_ProdId, m_Month, m_StrikePrice, OptionType.PUT.getCode());
				} else {
					changeSymbol(m_ProdId, m_Month, m_StrikePrice, null);
				}

			}
		});

		View dv = view.findViewById(R.id.touch_price_option_ex_txo_tv);
		initDefOptionButton((TextView) dv);

		View getTouchPriceButton = view.findViewById(R.id.touch_price_option_ex_get_touch_price_tv);
		// The tap does nothing until a quote exists with a reference close. The throwaway view
		// only exists to let the binding open its list.
		getTouchPriceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_Symbol == null) {
					return;
				}

				double refClosePrice = m_Symbol.getDoubleOr(QuoteField.REF_CLOSE, Double.NaN);
				if (Double.isNaN(refClosePrice)) {
					return;
				}

				// temporary view used to open the spinner
				View parent = new View(BaseApplication.getInstance().getCurrentActivity());
				TextBinder.bind(parent, null, m_GetTouchPriceSpinner);
				parent.performClick();
			}
		});
		setGetPriceBackground(getTouchPriceButton);

		mTvGetOrderPrice = (TextView) view.findViewById(R.id.touch_price_option_ex_get_order_price_tv);
		// Same behaviour as the touch-price button, but for the order price. The order-type
		// binding also disables this button for market orders.
		mTvGetOrderPrice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (m_Symbol == null)
				{
					return;
				}

				double refClosePrice = m_Symbol.getDoubleOr(QuoteField.REF_CLOSE, Double.NaN);
				if (Double.isNaN(refClosePrice))
				{
					return;
				}

				// temporary view used to open the spinner
				View parent = new View(BaseApplication.getInstance().getCurrentActivity());
				TextBinder.bind(parent, null, m_GetOrderPriceSpinner);
				parent.performClick();
			}
		});

		setGetPriceBackground(mTvGetOrderPrice);

		TextView tv = (TextView) view.findViewById(R.id.touch_price_option_ex_account_tv);
		// The account label shows the first option account after the data store normalizes it.
		tv.setText(((MasterApplication) BaseApplication.getInstance()).getDataStore().normalizeFuturesAccountCode(((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstOptionAccount()));
		float radius = CommonUtils.dpToPx(6);
		int stroke = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_account_bg, null);
		int bg = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_account_bg, null);

		{
			GradientDrawable d = new GradientDrawable();
			d.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
			d.setStroke(1, stroke, 0, 0);
			d.setColor(bg);
			ViewCompat.setBackground(tv, d);
		}

		m_TvSymbolName = (TextView) view.findViewById(R.id.touch_price_option_ex_symbol_name_tv);
		radius = CommonUtils.dpToPx(6);
		stroke = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_symbol_stroke, null);
		bg = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_symbol_bg, null);

		{
			GradientDrawable d = new GradientDrawable();
			d.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
			d.setStroke((int) CommonUtils.dpToPx(1), stroke, 0, 0);
			d.setColor(bg);
			ViewCompat.setBackground(m_TvSymbolName, d);
		}

		m_TvBuyPrice = (TextView) view.findViewById(R.id.touch_price_option_ex_buy_price_tv);
		m_TvSellPrice = (TextView) view.findViewById(R.id.touch_price_option_ex_sell_price_tv);
		m_TvDealPrice = (TextView) view.findViewById(R.id.touch_price_option_ex_deal_price_tv);

		{
			View cl = view.findViewById(R.id.touch_price_option_ex_setting_cl);
			radius = CommonUtils.dpToPx(8);
			stroke = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_setting_bg, null);
			bg = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_touch_setting_bg, null);

			GradientDrawable d = new GradientDrawable();
			d.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
			d.setStroke((int) CommonUtils.dpToPx(1), stroke, 0, 0);
			d.setColor(bg);
			ViewCompat.setBackground(cl, d);
		}

		m_TvSymbolMonth = (TextView) view.findViewById(R.id.touch_price_option_ex_symbol_month_tv);
		// Auto-sizes the month text between 12dp and 16dp in 1px steps. The unit is PX because
		// dpToPx has already converted the bounds.
		TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvSymbolMonth, 1);
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvSymbolMonth, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(16), 1, TypedValue.COMPLEX_UNIT_PX);
		m_SymbolMonth = view.findViewById(R.id.touch_price_option_ex_symbol_month_rl);
		setButtonBackground(m_SymbolMonth);

		m_TvSymbolPrice = (TextView) view.findViewById(R.id.touch_price_option_ex_symbol_price_tv);
		m_SymbolPrice = view.findViewById(R.id.touch_price_option_ex_symbol_price_rl);
		setButtonBackground(m_SymbolPrice);

		m_TvTouchCond = (TextView) view.findViewById(R.id.touch_price_option_ex_touch_cond_tv);
		m_TouchCond = view.findViewById(R.id.touch_price_option_ex_touch_cond_rl);
		// The binding was created in onCreate, so it is non-null here and tapping the row opens
		// its choices.
		TextBinder.bind(m_TouchCond, m_TvTouchCond, m_TouchCondSpinner);
		setButtonBackground(m_TouchCond);

		m_EdTouchPrice = (EditText) view.findViewById(R.id.touch_price_option_ex_touch_price_ed);
		m_TvTouchPrice = (TextView) view.findViewById(R.id.touch_price_option_ex_touch_price_tv);
		setPriceBackground(m_EdTouchPrice, view.findViewById(R.id.touch_price_option_ex_touch_price_rl));

		m_TvOrderPrice = (TextView) view.findViewById(R.id.touch_price_option_ex_order_price_tv);
		m_EdOrderPrice = (EditText) view.findViewById(R.id.touch_price_option_ex_order_price_ed);
		setPriceBackground(m_EdOrderPrice, view.findViewById(R.id.touch_price_option_ex_order_price_rl));

		// Focus hides the label so the edit field can be typed in. On losing focus, a visible
		// label means there is nothing to commit. Otherwise the text goes through setTouchPrice
		// with errors shown, which validates it and also copies it to the order price. The edit
		// field is then cleared so the next edit starts empty.
		m_EdTouchPrice.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					m_TvTouchPrice.setVisibility(View.INVISIBLE);
				} else {
					if (m_TvTouchPrice.getVisibility() == View.VISIBLE) {
						return;
					}

					String text = m_EdTouchPrice.getText().toString();
					m_EdTouchPrice.setText("");
					setTouchPrice(text, true);
					m_TvTouchPrice.setVisibility(View.VISIBLE);
				}
			}
		});

		// Same swap as the touch price, but the text is committed through setOrderPrice only,
		// which leaves the touch price unchanged.
		m_EdOrderPrice.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					m_TvOrderPrice.setVisibility(View.INVISIBLE);
				} else {
					if (m_TvOrderPrice.getVisibility() == View.VISIBLE) {
						return;
					}

					String text = m_EdOrderPrice.getText().toString();
					m_EdOrderPrice.setText("");
					setOrderPrice(text, true);
					m_TvOrderPrice.setVisibility(View.VISIBLE);
				}
			}
		});

		m_TvOrderQuantity = (TextView) view.findViewById(R.id.touch_price_option_ex_order_quantity_tv);
		// Runs before the quantity edit field is looked up, which is fine because setQuantity only
		// writes the label.
		setQuantity(String.valueOf(m_DefQuantity), false);

		m_EdOrderQuantity = (EditText) view.findViewById(R.id.touch_price_option_ex_order_quantity_ed);
		setQuantityBackground(m_EdOrderQuantity);

		{
			View image = view.findViewById(R.id.touch_price_option_ex_order_quantity_add_img);
			// Adds one and re-applies the range check. "5" becomes "6", and max plus one is
			// clamped back to max with no snackbar. A non-numeric label is passed as-is and reset
			// to the default.
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String text = m_TvOrderQuantity.getText().toString();
					if (TextUtils.isEmpty(text)) {
						return;
					}

					try {
						long quantity = Long.parseLong(text);
						setQuantity(String.valueOf(++quantity), false);
					} catch (NumberFormatException e) {
						setQuantity(text, false);
					}
				}
			});

			image = view.findViewById(R.id.touch_price_option_ex_order_quantity_less_img);
			// Subtracts one with the same check. "1" becomes 0, which is outside the range and
			// resets to the default of 1, so the minus button never goes below 1.
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String text = m_TvOrderQuantity.getText().toString();
					if (TextUtils.isEmpty(text)) {
						return;
					}

					try {
						long quantity = Long.parseLong(text);
						setQuantity(String.valueOf(--quantity), false);
					} catch (NumberFormatException e) {
						setQuantity(text, false);
					}
				}
			});
		}

		// Same label/edit swap for quantity, with errors shown so typed values out of range give a
		// snackbar.
		m_EdOrderQuantity.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					m_TvOrderQuantity.setVisibility(View.INVISIBLE);
				} else {
					if (m_TvOrderQuantity.getVisibility() == View.VISIBLE) {
						return;
					}

					String text = m_EdOrderQuantity.getText().toString();
					m_EdOrderQuantity.setText("");
					setQuantity(text, true);
					m_TvOrderQuantity.setVisibility(View.VISIBLE);
				}
			}
		});

		m_TvOrderType = (TextView) view.findViewById(R.id.touch_price_option_ex_order_type_tv);
		m_OrderType = view.findViewById(R.id.touch_price_option_ex_order_type_cl);
		TextBinder.bind(m_OrderType, m_TvOrderType, m_OrderTypeSpinner);
		setButtonBackground(m_OrderType);

		m_TvOrderStrategy = (TextView) view.findViewById(R.id.touch_price_option_ex_order_strategy_tv);
		m_OrderStrategy = view.findViewById(R.id.touch_price_option_ex_order_strategy_rl);
		TextBinder.bind(m_OrderStrategy, m_TvOrderStrategy, m_OrderStrategySpinner);
		setButtonBackground(m_OrderStrategy);

		m_TvOrderRole = (TextView) view.findViewById(R.id.touch_price_option_ex_order_role_tv);
		m_OrderRole = view.findViewById(R.id.touch_price_option_ex_order_role_rl);
		TextBinder.bind(m_OrderRole, m_TvOrderRole, m_OrderRoleSpinner);
		setButtonBackground(m_OrderRole);

		{
			m_TvBuy = (TextView) view.findViewById(R.id.touch_price_option_ex_touch_buy_tv);
			setBuySellButtonBackground(OrderForm.OrderSide.BUY, m_TvBuy);
			setBuySellButtonTextColor(m_TvBuy);
			m_TvBuy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectBuySell(OrderForm.OrderSide.BUY);
				}
			});
		}

		{
			m_TvSell = (TextView) view.findViewById(R.id.touch_price_option_ex_touch_sell_tv);
			setBuySellButtonBackground(OrderForm.OrderSide.SELL, m_TvSell);
			setBuySellButtonTextColor(m_TvSell);
			m_TvSell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectBuySell(OrderForm.OrderSide.SELL);
				}
			});
		}

		// Must run after both the buy and sell buttons are assigned, because it sets the selection
		// on both.
		selectBuySell(m_BSSide);
		{
			View ok = view.findViewById(R.id.touch_price_option_ex_order_ok_tv);
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					newTouchPrice();
				}
			});

			setActionButtonBackground(ok);
		}
		{
			View cancel = view.findViewById(R.id.touch_price_option_ex_cancel_tv);
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clearSetting();
				}
			});

			setActionButtonBackground(cancel);
		}


		// The overlay stays until the first quote arrives, since onQuoteUpdate hides it.
		showInitLoading();

		// Posting runs the query after this method returns and the view is attached, rather than
		// during inflation.
		view.post(new Runnable() {
			@Override
			public void run() {
				queryProductList();
			}
		});
		return view;
	}

	/**
	 * When the keyboard hides, clearing focus from the focused EditText fires the focus listeners
	 * above. That commits the typed value, so dismissing the keyboard saves the input.
	 * onDestroyView removes this listener.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		BaseApplication.getInstance().getActivityManager().setKeyboardListener(b -> {
			m_KeyboardUp = b;
			if (!b) {
				if (BaseApplication.getInstance().getCurrentActivity().getCurrentFocus() instanceof EditText) {
					BaseApplication.getInstance().getCurrentActivity().getCurrentFocus().clearFocus();
				}
			}
		});
	}

	/**
	 * Defaults are product "TXO" and the CALL code; month and strike may be null and are picked by
	 * the event handlers. The bindings are built here so that onCreateView can bind them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ProdId = getArguments().getString("TouchPriceOptionExKeySymbolProdId", "TXO");
		m_Month = getArguments().getString("TouchPriceOptionExKeySymbolMonth");
		m_CP = getArguments().getString("TouchPriceOptionExKeySymbolCP", OptionType.CALL.getCode());
		m_StrikePrice = getArguments().getString("TouchPriceOptionExKeySymbolStrikePrice");

		// No default value is set, so the user must choose a condition; newTouchPrice rejects a
		// null condition.
		m_TouchCondSpinner = new TextBinder.Binding<OrderForm.TouchCondition>() {
			@Override
			protected void apply(View parent, TextView cal) {
				parent.setVisibility(View.INVISIBLE);
			}

			@Override
			protected String formatItem(OrderForm.TouchCondition tc) {
				String sign = "";

				switch (tc) {
					case MORE_THAN:
						sign = BaseApplication.getInstance()
										   .getResources().getString(R.string.order_touch_cond_more_than_sign);
						break;
					case LESS_THAN:
						sign = BaseApplication.getInstance()
										   .getResources().getString(R.string.order_touch_cond_less_than_sign);
						break;
				}

				return sign;
			}

			@Override
			protected String toLabel(OrderForm.TouchCondition tc) {
				return tc.getDisplayName();
			}

			@Override
			protected List<OrderForm.TouchCondition> getItems() {
				return Arrays.asList(OrderForm.TouchCondition.MORE_THAN, OrderForm.TouchCondition.LESS_THAN);
			}

			@Override
			public void setValue(OrderForm.TouchCondition value) {
				super.setValue(value);
				if (value == null) {
					TouchPriceExOptionFragment.this.m_TvTouchCond.setText(null);
				}
			}
		};

		m_OrderStrategySpinner = new TextBinder.Binding<OrderForm.OrderStrategy>() {
			@Override
			protected void apply(View parent, TextView cal) {
				parent.setVisibility(View.INVISIBLE);
			}

			@Override
			protected String formatItem(OrderForm.OrderStrategy strategy) {
				return strategy.getDisplayName();
			}

			@Override
			protected List<OrderForm.OrderStrategy> getItems() {
				ArrayList<OrderForm.OrderStrategy> list = new ArrayList<>();
				list.add(OrderForm.OrderStrategy.NEW);
				list.add(OrderForm.OrderStrategy.CLOSE);
				return list;
			}
		};

		m_OrderStrategySpinner.setValue(OrderForm.OrderStrategy.NEW);

		m_OrderRoleSpinner = new TextBinder.Binding<OrderForm.TimeInForce>() {
			@Override
			protected void apply(View parent, TextView cal) {
				parent.setVisibility(View.INVISIBLE);
			}

			@Override
			protected String formatItem(OrderForm.TimeInForce tif) {
				return tif.name();
			}

			@Override
			protected List<OrderForm.TimeInForce> getItems() {
				if (TouchPriceExOptionFragment.this.m_OrderTypeSpinner.getValue() == OrderForm.OrderType.LIMIT) {
					return Arrays.asList(OrderForm.TimeInForce.values());
				} else {
					ArrayList<OrderForm.TimeInForce> list = new ArrayList<>();
					list.add(OrderForm.TimeInForce.FOK);
					list.add(OrderForm.TimeInForce.IOC);
					return list;
				}
			}
		};

		m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.IOC);

		m_OrderTypeSpinner = new TextBinder.Binding<OrderForm.OrderType>() {
			@Override
			protected void prepare() {
				super.prepare();
				OrderForm.OrderType type = getValue();
				if (type == OrderForm.OrderType.MARKET || type == OrderForm.OrderType.MARKET_PROTECTION) {
					if (TouchPriceExOptionFragment.this.m_EdOrderPrice != null) {
						TouchPriceExOptionFragment.this.m_EdOrderPrice.setEnabled(false);
					}
					if (TouchPriceExOptionFragment.this.mTvGetOrderPrice != null) {
						TouchPriceExOptionFragment.this.mTvGetOrderPrice.setEnabled(false);
					}
				} else {
					if (TouchPriceExOptionFragment.this.m_EdOrderPrice != null) {
						TouchPriceExOptionFragment.this.m_EdOrderPrice.setEnabled(true);
					}
					if (TouchPriceExOptionFragment.this.mTvGetOrderPrice != null) {
						TouchPriceExOptionFragment.this.mTvGetOrderPrice.setEnabled(true);
					}
				}
			}

			@Override
			protected void apply(View parent, TextView cal) {
				parent.setVisibility(View.INVISIBLE);
			}

			@Override
			protected String formatItem(OrderForm.OrderType type) {
				return type.getDisplayName();
			}

			@Override
			protected List<OrderForm.OrderType> getItems() {
				return Arrays.asList(OrderForm.OrderType.LIMIT, OrderForm.OrderType.MARKET, OrderForm.OrderType.MARKET_PROTECTION);
			}

			@Override
			public void setValue(OrderForm.OrderType value) {
				super.setValue(value);

				// Market types force IOC and take no order price. Limit forces ROD and copies the
				// touch price label straight into the order price label, without running it
				// through checkSymbol.
				if (value == OrderForm.OrderType.MARKET || value == OrderForm.OrderType.MARKET_PROTECTION) {
					if (TouchPriceExOptionFragment.this.m_OrderRoleSpinner
							.getValue() != OrderForm.TimeInForce.IOC) {
						TouchPriceExOptionFragment.this.m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.IOC);
						TouchPriceExOptionFragment.this.m_TvOrderRole.setText(OrderForm.TimeInForce.IOC.getLabel());
					}

					if (TouchPriceExOptionFragment.this.m_EdOrderPrice != null) {
						TouchPriceExOptionFragment.this.m_EdOrderPrice.setEnabled(false);
					}
					if (TouchPriceExOptionFragment.this.mTvGetOrderPrice != null) {
						TouchPriceExOptionFragment.this.mTvGetOrderPrice.setEnabled(false);
					}
				} else {
					if (TouchPriceExOptionFragment.this.m_OrderRoleSpinner
							.getValue() != OrderForm.TimeInForce.ROD) {
						TouchPriceExOptionFragment.this.m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.ROD);
						TouchPriceExOptionFragment.this.m_TvOrderRole.setText(OrderForm.TimeInForce.ROD.getLabel());
					}

					if (TouchPriceExOptionFragment.this.m_EdOrderPrice != null) {
						TouchPriceExOptionFragment.this.m_EdOrderPrice.setEnabled(true);
						TouchPriceExOptionFragment.this.m_TvOrderPrice.setText(TouchPriceExOptionFragment.this.m_TvTouchPrice.getText());
					}

					if (TouchPriceExOptionFragment.this.mTvGetOrderPrice != null) {
						TouchPriceExOptionFragment.this.mTvGetOrderPrice.setEnabled(true);
					}
				}
			}
		};

		// The price views are still null at this point, so their disabled state for this default
		// is left to prepare.
		m_OrderTypeSpinner.setValue(OrderForm.OrderType.MARKET_PROTECTION);

		// Picker with no label of its own. Its items come from quote.getCodesFor using the deal
		// price, or the reference close when there is no deal, and the list is empty when there is
		// no quote or neither price.
		m_GetTouchPriceSpinner = new TextBinder.Binding<String>() {
			@Override
			protected void apply(View parent, TextView cal) {

			}

			@Override
			protected CharSequence formatItem(String value) {
				String price = formatValue(value);
				return price;
			}

			@Override
			protected List<String> getItems() {
				List<String> items = new ArrayList<>();

				SymbolQuote quote = TouchPriceExOptionFragment.this.m_Symbol;

				if (quote != null) {
					double dealPrice = quote.getDoubleOr(QuoteField.DEAL_PRICE, Double.NaN);

					if (!Double.isNaN(dealPrice)) {
						items = quote.getCodesFor(21, quote
								.getValue(QuoteField.DEAL_PRICE));
					} else {
						double refClosePrice = quote.getDoubleOr(QuoteField.REF_CLOSE, Double.NaN);

						if (!Double.isNaN(refClosePrice)) {
							items = quote.getCodesFor(21, quote
									.getValue(QuoteField.REF_CLOSE));
						}
					}
				}

				return items;
			}

			protected String formatValue(String value) {
				return value;
			}

			@Override
			public String getValue() {
				String currPrice = m_TvTouchPrice.getText().toString();
				if (TextUtils.isEmpty(currPrice)) {
					SymbolQuote quote = TouchPriceExOptionFragment.this.m_Symbol;
					if (quote != null) {
						double dealPrice = quote.getDoubleOr(QuoteField.DEAL_PRICE, Double.NaN);
						if (!Double.isNaN(dealPrice)) {
							currPrice = new BigDecimal(quote.getValue(QuoteField.DEAL_PRICE))
									.stripTrailingZeros().toPlainString();
						} else {
							double refClosePrice = quote.getDoubleOr(QuoteField.REF_CLOSE, Double.NaN);

							if (!Double.isNaN(refClosePrice)) {
								currPrice = new BigDecimal(quote.getValue(QuoteField.REF_CLOSE))
										.stripTrailingZeros().toPlainString();
							}
						}
					}
				}

				return currPrice;
			}

			@Override
			public void setValue(String value) {
				super.setValue(value);
				TouchPriceExOptionFragment.this.setTouchPrice(value, false);
			}
		};

		// Mirrors the touch-price picker for the order price. Its items are built from getValue,
		// which already falls back to the deal price and reference close, so the inner branches
		// run only when getValue returns empty.
		m_GetOrderPriceSpinner = new TextBinder.Binding<String>()
		{
			@Override
			protected void apply(View parent, TextView cal)
			{

			}

			@Override
			protected CharSequence formatItem(String value)
			{
				String price = formatValue(value);
				return price;
			}

			@Override
			protected List<String> getItems()
			{
				List<String> items = new ArrayList<>();
				SymbolQuote quote = TouchPriceExOptionFragment.this.m_Symbol;

				if (quote != null)
				{
					String currPrice = getValue();
					if (!TextUtils.isEmpty(currPrice))
					{
						items = quote.getCodesFor(21, currPrice);
					}
					else
					{
						double dealPrice = quote.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN);
						if (!Double.isNaN(dealPrice))
						{
							items = quote.getCodesFor(21, quote
									.getValue(SymbolQuote.QuoteField.DEAL_PRICE));
						}
						else
						{
							double refClosePrice = quote.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN);

							if (!Double.isNaN(refClosePrice))
							{
								items = quote.getCodesFor(21, quote
										.getValue(SymbolQuote.QuoteField.REF_CLOSE));
							}
						}
					}
				}
				return items;
			}

			protected String formatValue(String value)
			{
				return value;
			}

			@Override
			public String getValue()
			{
				String currPrice = m_TvOrderPrice.getText().toString();
				if (TextUtils.isEmpty(currPrice))
				{
					SymbolQuote quote = TouchPriceExOptionFragment.this.m_Symbol;
					if (quote != null)
					{
						double dealPrice = quote.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN);
						if (!Double.isNaN(dealPrice))
						{
							currPrice = new BigDecimal(quote.getValue(SymbolQuote.QuoteField.DEAL_PRICE))
									.stripTrailingZeros().toPlainString();
						}
						else
						{
							double refClosePrice = quote.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN);

							if (!Double.isNaN(refClosePrice))
							{
								currPrice = new BigDecimal(quote.getValue(SymbolQuote.QuoteField.REF_CLOSE))
										.stripTrailingZeros().toPlainString();
							}
						}
					}
				}
				return currPrice;
			}

			@Override
			public void setValue(String str)
			{
				super.setValue(str);
				TouchPriceExOptionFragment.this.setOrderPrice(str, false);
			}
		};
		// Stores no value of its own: getValue reads m_Month, and setValue hands the choice to
		// changeSymbol with the strike cleared and the current call/put code.
		m_MonthSpinner = new TextBinder.Binding<String>() {
			@Override
			protected void apply(View parent, TextView cal) {
				parent.setAlpha(0.4f);
				parent.setOnClickListener(null);
				cal.setText(null);
			}

			@Override
			protected CharSequence formatItem(String value) {
				String month = formatValue(value);
				return month;
			}

			@Override
			protected List<String> getItems() {
				return TouchPriceExOptionFragment.this.m_ValidMonthList;
			}

			@Override
			public String getValue() {
				return TouchPriceExOptionFragment.this.m_Month;
			}

			@Override
			public void setValue(String v) {
				TouchPriceExOptionFragment.this.changeSymbol(TouchPriceExOptionFragment.this.m_ValidProdId, v, null, TouchPriceExOptionFragment.this.m_CP);
			}

			protected String formatValue(String value) {
				return value;
			}
		};
		// Offers m_PriceList and reads m_StrikePrice. A choice goes to changeSymbol with the month
		// and call/put code kept.
		m_PriceSpinner = new TextBinder.Binding<String>() {
			@Override
			protected void apply(View parent, TextView cal) {
				parent.setAlpha(0.4f);
				parent.setOnClickListener(null);
				cal.setText(null);
			}

			@Override
			protected CharSequence formatItem(String value) {
				String strikePrice = formatValue(value);
				return strikePrice;
			}

			@Override
			protected List<String> getItems() {
				return TouchPriceExOptionFragment.this.m_PriceList;
			}

			@Override
			public String getValue() {
				return TouchPriceExOptionFragment.this.m_StrikePrice;
			}

			@Override
			public void setValue(String v) {
				TouchPriceExOptionFragment.this.changeSymbol(TouchPriceExOptionFragment.this.m_ValidProdId, TouchPriceExOptionFragment.this.m_Month, v, TouchPriceExOptionFragment.this.m_CP);
			}

			protected String formatValue(String value) {
				return value;
			}
		};
	}

	/**
	 * Only resumes while the page is visible; setUserVisibleHint handles the case where the page
	 * becomes visible after onResume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (m_bInViewPager) {
			resume();
		}
	}

	private void  resume()
	{
		MasterApplication app = (MasterApplication) BaseApplication.getInstance();
		app.getEventHandler().getEventBus().register(this);

		app.getEventTracker().getQuoteManager().getEventBus().register(this);

		app.getDataStore().getEventBus().register(this);
		BaseApplication.getInstance()
					   .getModule(AjaxServiceManager.class).getEventBus().register(this);

		String	     productId = m_ValidProdId;
		List<String> monthList = m_ValidMonthList;

		if (monthList != null && !TextUtils.isEmpty(productId)) {
			BaseApplication.getInstance().getModule(TradeDispatcher.class)
						   .getQuoteManager()
						   .requestSymbolInfo(SymbolCache.MarketType.Option,
														  productId);
		}

		boolean networkConnect = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
		boolean tradeConnect = app.getSyncManager().isConnected();
		updateConnectionUI(networkConnect, tradeConnect);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (m_bInViewPager)
		{
			pause();
		}
	}

	/**
	 * Unregisters from all four buses and unsubscribes quotes, so nothing updates while the page
	 * is hidden or paused.
	 */
	private void pause()
	{
		MasterApplication app = (MasterApplication) BaseApplication.getInstance();
		app.getEventHandler().getEventBus().unregister(this);
		BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().unregister(this);
		app.getDataStore().getEventBus().unregister(this);
		app.getEventTracker().getQuoteManager().getEventBus().unregister(this);
		app.getEventTracker().getQuoteManager().unsubscribeQuotes();
	}

	/**
	 * A Y of 0 means the app bar sits at the top, fully expanded; any other offset is saved as
	 * collapsed. requireNonNull throws if the fragment has no arguments. The keyboard listener and
	 * timer are also cleared so neither keeps referring to the destroyed layout.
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

		BaseApplication.getInstance().getActivityManager().setKeyboardListener(null);
		cancelTimer();
	}

	@Override
	public void onAttach(Activity activity) {
		// The inherited flag is set before super so the base class sees it during attach.
		m_IsMainFragment = false;
		super.onAttach(activity);
	}

	/**
	 * Stores the event, then resolves the product's months once, chooses a default month and
	 * either requests symbol info or reports the product as unavailable. Finally it binds the
	 * month picker, and the strike picker too when nothing resolved. While the product popup is
	 * open the event is only stored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetTouchPriceProductUpdate(Event_GetTouchPriceProduct evtData) {
		m_TouchPriceProductEvent = evtData;

		if (m_PopupTouchPriceProduct != null && m_PopupTouchPriceProduct.isShowing()) {
			return;
		}

		String prodId = m_ProdId;

		if (prodId != null) {
			ArrayList<GetTouchPriceProductData> v = evtData.m_DataList;
			String err = evtData.m_ErrMsg;

			// Resolution happens only while the list is null; later events skip this and reuse the
			// earlier result.
			if (m_ValidMonthList == null) {
				if (TextUtils.isEmpty(err)) {
					if (v != null) {
						for (GetTouchPriceProductData sp : v) {
							String spType = sp.prodType;

							if ("1".equals(spType) || "3".equals(spType)) {
								ArrayList<GetTouchPriceProductData.Product> products = sp.prods;

								if (products != null) {
									for (GetTouchPriceProductData.Product product : products) {
										// The break leaves only the inner loop, so a matching
										// product in a later group replaces an earlier match.
										if (prodId.equals(product.prodId)) {
											ArrayList<String> months = product.month;

											if (months != null && months.size() > 0) {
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
					// A server error is shown as a dialog. m_ValidProdId stays null, so control
					// reaches the unavailable branch, which skips its own dialog because err is
					// not empty.
					ArrayList<DialogButton> btns = new ArrayList<>();
					btns.add(new DialogButton(BaseApplication.getInstance()
																			  .getString(R.string.sys_ok),
						"0", null));
					BaseApplication.getInstance().getCurrentActivity()
								   .showDialogWithGravity(BaseApplication.getInstance()
																													  .getString(R.string.sys_msg), err, btns, Gravity.LEFT);
				}
			}

			String prodIdValid = m_ValidProdId;
			String month = m_Month;

			if (!TextUtils.isEmpty(prodIdValid)) {
				// A default month is chosen only when none was passed: the first entry, unless it
				// contains "W". For example, ["1W", "2"] gives "2", while a list in which every
				// month contains "W" keeps the first.
				if (TextUtils.isEmpty(month)) {
					List<String> monthList = m_ValidMonthList;

					if (monthList != null && monthList.size() > 0) {
						month = monthList.get(0);
					}

					// prefer a month without "W" in its code
					if (!TextUtils.isEmpty(month)) {
						if (month.contains("W")) {
							for (String m : monthList) {
								if (!TextUtils.isEmpty(m)) {
									if (!m.contains("W")) {
										month = m;
										break;
									}
								}
							}
						}
					}
					m_Month = month;
				}

				// The reply to this request arrives as Event_SymbolInfoUpdate.
				BaseApplication.getInstance().getModule(TradeDispatcher.class)
							   .getQuoteManager()
							   .requestSymbolInfo(SymbolCache.MarketType.Option,
														  prodIdValid);
			} else {
				// With an unresolved product, the name label shows the raw product id.
				m_TvSymbolName.setText(prodId);

				if (TextUtils.isEmpty(err)) {
					ArrayList<DialogButton> btns = new ArrayList<>();
					btns.add(new DialogButton(BaseApplication.getInstance()
																			  .getString(R.string.sys_ok),
						"0", null));
					BaseApplication.getInstance().getCurrentActivity()
								   .showDialogInternal(toString(), BaseApplication.getInstance()
																							   .getString(R.string.sys_msg),
											   BaseApplication.getInstance()
																												   .getString(R.string.touch_price_symbol_unavailable), btns,
										   Gravity.LEFT);
				}
			}
		}

		// An empty list marks the event as handled, so later events do not try to resolve again.
		if (m_ValidMonthList == null) {
			// no valid months: use an empty list
			m_ValidMonthList = new ArrayList<>();
			TextBinder.bind(m_SymbolPrice, m_TvSymbolPrice, m_PriceSpinner);
		}

		TextBinder.bind(m_SymbolMonth, m_TvSymbolMonth, m_MonthSpinner);
	}

	public void changeProduct(String prodName) {
		// Passes null month, strike and call/put code so they are all chosen again for the new
		// product.
		changeSymbol(prodName, null, null, null);
	}

	/**
	 * Keeps exactly one of the two buttons selected and records the side that newTouchPrice reads.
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

	/**
	 * Handles symbol info only after a product-list event has arrived and only for the resolved
	 * product id.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSymbolInfoUpdate(Event_SymbolInfoUpdate evtData) {
		String prodIdValid = m_ValidProdId;
		String month = m_Month;
		String strikePrice = m_StrikePrice;

		if (m_TouchPriceProductEvent == null) {
			return;
		}

		if (prodIdValid == null) {
			return;
		}

		if (!prodIdValid.equals(evtData.m_SymbolInfo.id)) {
			return;
		}

		// Only the map's values are compared with the month; its keys are ignored.
		AbstractMap<?, String> monthList = evtData.m_SymbolInfo.tmonths;
		Collection<String> availableMonths = null;
		if (monthList != null) {
			availableMonths = monthList.values();
		}

		// If the month is missing or not offered, the name shows the product (and the month, when
		// set), the unavailable dialog appears and no quote is chosen.
		if (TextUtils.isEmpty(month) || availableMonths == null || !availableMonths.contains(month)) {
			if (TextUtils.isEmpty(month)) {
				m_TvSymbolName.setText(prodIdValid);
			} else {
				m_TvSymbolName.setText(String.format(Locale.ENGLISH, "%s  %s", prodIdValid, month));
			}

			ArrayList<DialogButton> btns = new ArrayList<>();
			btns.add(new DialogButton(BaseApplication.getInstance()
																	  .getString(R.string.sys_ok),
				"0", null));
			BaseApplication.getInstance().getCurrentActivity()
						   .showDialogInternal(toString(), BaseApplication.getInstance()
																					   .getString(R.string.sys_msg),
									   BaseApplication.getInstance()
																										   .getString(R.string.touch_price_symbol_unavailable), btns,
								   Gravity.LEFT);
			return;
		}

		SymbolQuote quote = m_Symbol;
		ArrayList<String> strikePriceList = new ArrayList<>();

		// The strike and quote are chosen only while there is no quote. Once m_Symbol is set,
		// later updates just subscribe the same quote again.
		if (quote == null) {
			// prepare strike price list
			m_PriceList = strikePriceList;
			HashMap<String, ArrayList<String>> priceMap = evtData.m_SymbolInfo.monthsPrice;
			if (priceMap != null) {
				// Only the entry whose key equals the month adds strikes.
				for (Map.Entry<String, ArrayList<String>> m : priceMap.entrySet()) {
					if (m.getKey().equals(month)) {
						strikePriceList.addAll(m.getValue());
					}
				}
			}

			// A strike passed in but not listed for this month is dropped, so the strike nearest
			// the at-the-money price is chosen instead.
			if (!TextUtils.isEmpty(strikePrice) ) {
				if (!strikePriceList.contains(strikePrice)) {
					strikePrice = null;
				}
			}

			// pick the strike price closest to the at-the-money price
			if (TextUtils.isEmpty(strikePrice)) {
				BigDecimal atmStrikePrice = null;
				try {
					// An unparsable at-the-money value is caught, after which the loop skips every
					// entry and the strike stays null. The name is then shown without a strike and
					// no quote is subscribed.
					atmStrikePrice = new BigDecimal(evtData.m_SymbolInfo.atmStrikePrice);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Keeps the first strike with the smallest distance, since ties continue. With
				// at-the-money 10500 and [10400, 10500, 10600]: 10400 is taken first, 10500
				// replaces it because 100 is not <= 0, and 10600 is skipped because 0 <= 100,
				// giving 10500.
				for (String p : strikePriceList) {
					if (atmStrikePrice != null) {
						try {
							if (!TextUtils.isEmpty(strikePrice) &&
									atmStrikePrice
													   .subtract(new BigDecimal(strikePrice)).abs()
													   .doubleValue() <= atmStrikePrice
									.subtract(new BigDecimal(p)).abs().doubleValue()) {
								continue;
							}

							strikePrice = p;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			m_StrikePrice = strikePrice;
			TextBinder.bind(m_SymbolPrice, m_TvSymbolPrice, m_PriceSpinner);

			if (strikePrice != null) {
				// The quote is looked up by product, strike, call/put code and month, and the name
				// label is built from the quote's own fields.
				quote = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(SymbolCache.MarketType.Option).getSymbol(prodIdValid, strikePrice, m_CP, month);
				m_Symbol = quote;
				m_TvSymbolName.setText(String.format(Locale.ENGLISH, "%s  %s  %s  %s", quote.getName(), quote.getSuffix(), quote.getSubcode1(), OptionType.fromCode(quote.getSubcode2()).getUpperCaseLabel()));
			} else {
				OptionType ot = OptionType.fromCode(m_CP);
				if (ot != null) {
					m_TvSymbolName.setText(String.format(Locale.ENGLISH, "%s  %s  %s", prodIdValid, month, ot.getUpperCaseLabel()));
				} else {
					m_TvSymbolName.setText(String.format(Locale.ENGLISH, "%s  %s", prodIdValid, month));
				}
			}
		}

		// Subscribing is what makes onQuoteUpdate receive updates for this quote.
		if (quote != null) {
			ArrayList<SymbolQuote> subList = new ArrayList<>();
			subList.add(quote);

			BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().subscribeQuotes(subList);
		}
	}

	/**
	 * Puts "-" with white text and no background on the three price labels; used when the
	 * connection is lost.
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
	 * Resets the form to its defaults. The touch price is re-seeded from the deal price when a
	 * quote exists; an empty deal price makes setTouchPrice return early and leave the label as it
	 * is. Each binding is bound again so its label shows the reset value.
	 */
	private void clearSetting() {
		SymbolQuote quote = m_Symbol;
		if (quote != null) {
			String price = quote.getValue(QuoteField.DEAL_PRICE);
			initTouchPrice(price);
		}
		setQuantity(String.valueOf(m_DefQuantity), false);
		selectBuySell(OrderForm.OrderSide.BUY);
		m_TouchCondSpinner.setValue(null);
		TextBinder.bind(m_TouchCond, m_TvTouchCond, m_TouchCondSpinner);
		// MARKET_PROTECTION's setValue already forces IOC, so the explicit IOC reset below ends
		// with the same role.
		m_OrderTypeSpinner.setValue(OrderForm.OrderType.MARKET_PROTECTION);
		TextBinder.bind(m_OrderType, m_TvOrderType, m_OrderTypeSpinner);
		m_OrderStrategySpinner.setValue(OrderForm.OrderStrategy.NEW);
		TextBinder.bind(m_OrderStrategy, m_TvOrderStrategy, m_OrderStrategySpinner);
		m_OrderRoleSpinner.setValue(OrderForm.TimeInForce.IOC);
		TextBinder.bind(m_OrderRole, m_TvOrderRole, m_OrderRoleSpinner);
	}

	/**
	 * Builds an OrderForm from the form, validates it and opens the confirmation dialog. Without a
	 * quote the button does nothing.
	 */
	private void newTouchPrice() {
		SymbolQuote quote = m_Symbol;

		if (quote == null) {
			return;
		}

		OrderForm order = new OrderForm();

		order.setTimeInForce(m_OrderRoleSpinner.getValue());
		order.setSide(m_BSSide);
		order.setStrategy(m_OrderStrategySpinner.getValue());
		order.setOrderType(m_OrderTypeSpinner.getValue());
		order.setTouchCondition(m_TouchCondSpinner.getValue());
		order.setSymbol(quote);

		CharSequence currPrice = m_TvTouchPrice.getText();
		order.setTriggerPrice(currPrice.toString());

		// If the quantity label cannot be parsed, the default quantity is used.
		long qty = m_DefQuantity;

		try {
			qty = Long.parseLong(m_TvOrderQuantity.getText().toString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		order.setOrderQuantity(qty);

		currPrice = m_TvOrderPrice.getText();

		order.setPrice(currPrice.toString());

		String accountId = ((MasterApplication) BaseApplication.getInstance()).getDataStore().getFirstOptionAccount();

		order.setAccount(accountId);

		// Any earlier dialog is closed before validation, so at most one confirmation dialog is
		// open.
		if (m_PopupOptionTouchPrice != null && m_PopupOptionTouchPrice.isShowing()) {
			m_PopupOptionTouchPrice.dismiss();
		}

		if (order.getTouchCondition() == null) {
			View v = getView();
			if (v != null) {
				Snackbar.make(v, R.string.touch_price_err_touch_cond_empty, Snackbar.LENGTH_SHORT).show();
			}

			return;
		}

		// A non-positive trigger price is rejected with a snackbar anchored on the touch price
		// label.
		if (order.getTriggerPriceValue() <= 0) {
			Snackbar.make(m_TvTouchPrice, R.string.touch_price_err_touch_price, Snackbar.LENGTH_SHORT).show();

			return;
		}

		// The order price is checked only for LIMIT; market types are sent without one.
		if (order.getOrderType() == OrderForm.OrderType.LIMIT && order.getPriceValue() <= 0) {
			Snackbar.make(m_TvOrderPrice, R.string.touch_price_err_order_price, Snackbar.LENGTH_SHORT).show();
			return;
		}
		m_PopupOptionTouchPrice = new TouchPriceDialog<>(BaseApplication.getInstance()
																				  .getCurrentActivity(),
			order);
		// Keyboard detection is turned off while the dialog is open. The listener turns it back on
		// only for a failed result; a success leaves it off.
		m_PopupOptionTouchPrice.setResultListener(isSuccess -> {
			if (!isSuccess) {
				BaseApplication.getInstance().getActivityManager()
							   .setKeyboardDetection(true);
			}
		});

		m_PopupOptionTouchPrice.show();
		BaseApplication.getInstance().getActivityManager().setKeyboardDetection(false);
	}

	/**
	 * Accepts 1 through the Option limit. An empty string changes nothing, "0" or "-3" resets to
	 * the default, a value above the limit is clamped to the limit, and "abc" or a number too
	 * large for a long resets to the default. showError decides whether a snackbar explains the
	 * change.
	 */
	private void setQuantity(String qtyStr, boolean showError) {
		if (!TextUtils.isEmpty(qtyStr)) {
			try {
				long quantity = Long.parseLong(qtyStr);

				long max = MarketType.Option.getLimit();

				if (0 < quantity && quantity <= max) {
					m_TvOrderQuantity.setText(String.valueOf(quantity));
				} else {
					if (quantity > max) {
						m_TvOrderQuantity.setText(String.valueOf(max));

						if (showError) {
							Snackbar.make(m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
						}
					} else {
						m_TvOrderQuantity.setText(String.valueOf(m_DefQuantity));

						if (showError) {
							Snackbar.make(m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
						}
					}
				}
			} catch (NumberFormatException e) {
				m_TvOrderQuantity.setText(String.valueOf(m_DefQuantity));
				if (showError) {
					Snackbar.make(m_TvOrderQuantity, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Empty text or no quote leaves the label untouched. A non-positive or unparsable price counts
	 * as ERROR and clears the label. An accepted "12.50" is stored as "12.5".
	 */
	private void setOrderPrice(String orderPrice, boolean showError) {
		SymbolQuote quote = m_Symbol;

		if (TextUtils.isEmpty(orderPrice) || quote == null) {
			return;
		}

		CheckResult r = CheckResult.ERROR;

		try {
			if (0 < Double.parseDouble(orderPrice)) {
				r = quote.checkSymbol(orderPrice);
			}
		} catch (Exception e) {
		}

		if (r != CheckResult.ERROR) {
			m_TvOrderPrice.setText(new BigDecimal(orderPrice)
											   .stripTrailingZeros().toPlainString());
		} else {
			if (showError) {
				Snackbar.make(m_TvOrderPrice, R.string.touch_price_err_order_price, Snackbar.LENGTH_SHORT).show();
			}
			m_TvOrderPrice.setText("");
		}
	}

	/**
	 * An accepted touch price is also written to the order price through setOrderPrice with the
	 * same showError flag. A rejected one gives a snackbar and resets both labels to the deal
	 * price, or the reference close when there is no deal. With neither price available, the
	 * labels are left as they are.
	 */
	private void setTouchPrice(String touchPrice, boolean showError) {
		SymbolQuote quote = m_Symbol;

		if (quote == null) {
			return;
		}

		if (TextUtils.isEmpty(touchPrice)) {
			return;
		}

		CheckResult r = CheckResult.ERROR;

		try {
			// Non-positive or unparseable text is never passed to checkSymbol and counts as ERROR.
			// Any other check result is accepted.
			if (0 < Double.parseDouble(touchPrice)) {
				r = quote.checkSymbol(touchPrice);
			}
		} catch (Exception e) {

		}

		if (r != CheckResult.ERROR) {
			m_TvTouchPrice.setText(new BigDecimal(touchPrice)
											   .stripTrailingZeros().toPlainString());
			setOrderPrice(new BigDecimal(touchPrice)
								  .stripTrailingZeros().toPlainString(), showError);
		} else {
			if (showError) {
				Snackbar.make(m_TvTouchPrice, R.string.touch_price_err_touch_price, Snackbar.LENGTH_SHORT).show();
			}

			double dealPrice = quote.getDoubleOr(QuoteField.DEAL_PRICE, Double.NaN);
			if (!Double.isNaN(dealPrice)) {
				touchPrice = quote.getValue(QuoteField.DEAL_PRICE);
				m_TvTouchPrice.setText(new BigDecimal(touchPrice).stripTrailingZeros().toPlainString());
				setOrderPrice(touchPrice, showError);
			} else {
				double refClosePrice = quote.getDoubleOr(QuoteField.REF_CLOSE, Double.NaN);

				if (!Double.isNaN(refClosePrice)) {
					touchPrice = quote.getValue(QuoteField.REF_CLOSE);
					m_TvTouchPrice.setText(new BigDecimal(touchPrice).stripTrailingZeros().toPlainString());
					setOrderPrice(touchPrice, showError);
				}
			}
		}
	}

	/**
	 * Compares object references, so only updates for the exact quote object chosen by
	 * onSymbolInfoUpdate are shown.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onQuoteUpdate(Event_QuoteUpdate quoteUpdate) {
		SymbolQuote quote = m_Symbol;

		if (quote != quoteUpdate.m_Symbol) {
			return;
		}

		m_TvBuyPrice.setText(CommonUtils
											 .formatThousands(quote.getValue(QuoteField.BUY_PRICE)));
		m_TvBuyPrice.setTextColor(quote.getTrend(QuoteField.BUY_PRICE).getColor());
		m_TvBuyPrice.setBackgroundColor(quote.getTrend(QuoteField.BUY_PRICE).getBgColor());

		m_TvSellPrice.setText(CommonUtils.formatThousands(quote.getValue(QuoteField.SELL_PRICE)));
		m_TvSellPrice.setTextColor(quote.getTrend(QuoteField.SELL_PRICE).getColor());
		m_TvSellPrice.setBackgroundColor(quote.getTrend(QuoteField.SELL_PRICE).getBgColor());

		m_TvDealPrice.setText(CommonUtils
											  .formatThousands(quote.getValue(QuoteField.DEAL_PRICE)));
		m_TvDealPrice.setTextColor(quote.getTrend(QuoteField.DEAL_PRICE).getColor());
		m_TvDealPrice.setBackgroundColor(quote.getTrend(QuoteField.DEAL_PRICE).getBgColor());

		// isInitialized is false while the init overlay is visible. The first matching quote
		// therefore seeds the touch price and hides the overlay; later quotes only refresh the
		// three price labels.
		if (!isInitialized()) {
			// first quote: initialize the touch price
			String price = null;
			double dealPrice = quote.getDoubleOr(QuoteField.DEAL_PRICE, Double.NaN);
			if (!Double.isNaN(dealPrice)) {
				price = quote.getValue(QuoteField.DEAL_PRICE);
			} else {
				double refClosePrice = quote.getDoubleOr(QuoteField.REF_CLOSE, Double.NaN);
				if (!Double.isNaN(refClosePrice)) {
					price = quote.getValue(QuoteField.REF_CLOSE);
				}
			}
			if (price != null) {
				initTouchPrice(price);
			}

			hideInitLoading();
		}
	}

	/**
	 * Seeds the touch price silently, with no snackbar for a rejected value.
	 */
	private void initTouchPrice(String touchPrice) {
		setTouchPrice(touchPrice, false);
	}

	/**
	 * Cancels any running timer, then starts a new one only when sync or network is down.
	 * ConnectionRetryTimer calls initTimer when it finishes, so the check repeats every 4 seconds
	 * until both are up.
	 */
	private void initTimer() {
		cancelTimer();

		boolean isInitSyncSucceed = ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected();
		boolean isNetworkConnected = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
		if (!isInitSyncSucceed || !isNetworkConnected) {
			m_CountDownTimer = new ConnectionRetryTimer(m_TvConnection).start();
		}
	}

	/**
	 * Counts down 4000 ms with a tick every 500 ms and picks the retry text from the time left.
	 * For example, 3500 ms gives retrying_connect_to_server, 2500 gives server1, 1500 gives
	 * server2 and 500 gives server3; 4000 ms or more leaves the text unchanged.
	 */
	class ConnectionRetryTimer extends CountDownTimer {
		TextView connectionText;

		public ConnectionRetryTimer(TextView retry) {
			super(4 * 1000, 500);
			connectionText = retry;
		}

		@Override
		public void onFinish() {
			initTimer();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (millisUntilFinished < 1000) {
				connectionText.post(new Runnable() {
					@Override
					public void run() {
						connectionText.setText(R.string.retrying_connect_to_server3);
					}
				});
			} else if (millisUntilFinished < 2000) {
				connectionText.post(new Runnable() {
					@Override
					public void run() {
						connectionText.setText(R.string.retrying_connect_to_server2);
					}
				});
			} else if (millisUntilFinished < 3000) {
				connectionText.post(new Runnable() {
					@Override
					public void run() {
						connectionText.setText(R.string.retrying_connect_to_server1);
					}
				});
			} else if (millisUntilFinished < 4000) {
				connectionText.post(new Runnable() {
					@Override
					public void run() {
						connectionText.setText(R.string.retrying_connect_to_server);
					}
				});
			}
		}
	}

	/**
	 * On reconnect it asks for symbol info again when a product is resolved, then refreshes the UI
	 * using the current network state.
	 */
	@Override
	public void connectionStatusChange(boolean connected) {
		if (connected) {
			String	     productId = m_ValidProdId;
			List<String> monthList = m_ValidMonthList;

			if (monthList != null && !TextUtils.isEmpty(productId)) {
				BaseApplication.getInstance().getModule(TradeDispatcher.class)
							   .getQuoteManager()
							   .requestSymbolInfo(SymbolCache.MarketType.Option,
														  productId);
			}
		}

		boolean networkConnect = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());

		updateConnectionUI(networkConnect, connected);
	}

	/**
	 * Combines the new network availability with the current sync state.
	 */
	@Override
	public void networkChange(NetworkStatus status) {
		boolean tradeConnect = ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected();
		updateConnectionUI(status.m_IsAvailable, tradeConnect);
	}

	/**
	 * The connected look needs network, sync and a resumed fragment. In any other case it shows
	 * the connection overlay, clears the quote labels, resets the form through clearSetting and
	 * starts the retry timer. Posting to the title bar view runs the changes on the UI thread
	 * whatever thread called in.
	 */
	private void updateConnectionUI(final boolean networkConnect, final boolean tradeConnect) {
		if (networkConnect && tradeConnect && isResumed()) {
			// success
			m_TitleBarBg.post(() -> {
				m_TitleBarBg.setEnabled(true);
				m_TvTitle.setVisibility(View.VISIBLE);
				m_TvConnection.setVisibility(View.GONE);
				hideConnectionLoading();
			});
		} else {
			if (m_TitleBarBg != null) {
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
	}

	private void showConnectionLoading()
	{
		// When called off the main thread, it posts itself to the view and returns, so visibility
		// changes always run on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			m_RlConnectionProgress.post(() -> showConnectionLoading());
			return;
		}

		m_RlConnectionProgress.setVisibility(View.VISIBLE);
		m_Mask.setVisibility(View.VISIBLE);
		m_ProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideConnectionLoading() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			m_RlConnectionProgress.post(() -> hideConnectionLoading());
			return;
		}

		m_RlConnectionProgress.setVisibility(View.INVISIBLE);
		hideMask();
		hideProgressBar();
	}

	/**
	 * The init and connection overlays share one mask. It is hidden only when neither overlay is
	 * visible, so restoring the connection while init is still loading keeps the mask up.
	 */
	private void hideMask() {
		if (m_RlConnectionProgress.getVisibility() != View.VISIBLE && m_RlInitProgress.getVisibility() != View.VISIBLE) {
			m_Mask.setVisibility(View.GONE);
		}
	}

	/**
	 * Same rule as hideMask for the shared progress bar.
	 */
	private void hideProgressBar() {
		if (m_RlConnectionProgress.getVisibility() != View.VISIBLE && m_RlInitProgress.getVisibility() != View.VISIBLE) {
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
	 * Initialization counts as done once the init overlay is no longer visible; onQuoteUpdate uses
	 * this to detect the first quote.
	 */
	public boolean isInitialized() {
		return m_RlInitProgress.getVisibility() != View.VISIBLE;
	}

	public void showInitLoading() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			m_RlInitProgress.post(() -> showInitLoading());
			return;
		}

		m_RlInitProgress.setVisibility(View.VISIBLE);
		m_Mask.setVisibility(View.VISIBLE);
		m_ProgressBar.setVisibility(View.VISIBLE);
	}

	public void hideInitLoading() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			m_RlInitProgress.post(() -> hideInitLoading());
			return;
		}

		// Uses GONE while the connection overlay uses INVISIBLE; both count as not visible for
		// hideMask and hideProgressBar.
		m_RlInitProgress.setVisibility(View.GONE);
		hideMask();
		hideProgressBar();
	}

	/**
	 * When symbol info is dropped, it is requested again for the resolved product so the screen
	 * keeps receiving it.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDestroySymbolInfo(Event_DestroySymbolInfo evtData) {
		String	     productId = m_ValidProdId;
		List<String> monthList = m_ValidMonthList;

		if (monthList != null && !TextUtils.isEmpty(productId)) {
			BaseApplication.getInstance().getModule(TradeDispatcher.class)
						   .getQuoteManager()
						   .requestSymbolInfo(SymbolCache.MarketType.Option,
													  productId);
		}
	}

	public void changeSymbol(String prodName, String month, String strikePrice, String cp) {
	}

	public void queryProductList() {
	}
}
