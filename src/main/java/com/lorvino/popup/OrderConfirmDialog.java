/*
 * Builds and shows a dialog filling its window that lets the user review an order form, adjust its
 * price, quantity, order type, time in force, strategy and day-trading flag, and then send it. The
 * constructor reads the starting values from the form and wires the step buttons and edit boxes
 * through setOrderPrice and setOrderQuantity, which validate input and write the accepted value
 * into a text view. It also binds four selectors through TextBinder. submitOrder copies the
 * selectors and those text views back into the form and hands it to the data store. A layout
 * listener tracks whether the soft keyboard is open, and on dismissal the state of the
 * close-confirm toggle goes to the callback given to setResultCallback.
 */
package com.lorvino.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;
import app.core.MasterApplication;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Owns one dialog for its lifetime; the constructor already shows it, so an instance is on screen
 * as soon as it is built.
 */
public class OrderConfirmDialog {

  /**
   * The form the dialog starts from and writes into on submit; its setters are called on this same
   * object, so the caller's form carries the user's edits.
   */
  private OrderForm order;

  /**
   * Its callback field receives the close-confirm toggle state when the dialog is dismissed.
   */
  private TouchDismissDialog<Boolean> dialog;
  /**
   * Toggled through its selected state on each tap; that state is the Boolean passed to the result
   * callback.
   */
  private RelativeLayout closeConfirmLayout;
  private TextView symbolNameView;

  /**
   * The price views work as a set: the text view holds the last accepted price and is what
   * submitOrder reads, the edit box takes typing while the text view is hidden, the display view
   * mirrors the accepted price or the market type name, and the group holds the controls hidden
   * when price editing is off.
   */
  private TextView orderPriceView;
  private EditText orderPriceEdit;
  private TextView orderPriceDisplayView;
  private View orderPriceGroup;

  /**
   * Same four roles as the price views, for the lot count.
   */
  private TextView orderQuantityView;
  private EditText orderQuantityEdit;
  private TextView orderQuantityDisplayView;
  private View orderQuantityGroup;

  private TextView dayTradingView;
  private TextView timeInForceView;
  private TextView strategyView;
  private TextView priceTypeView;

  private View dayTradingLayout;
  private View timeInForceLayout;
  private View strategyLayout;
  private View priceTypeLayout;


  /**
   * Written by the layout listener in watchKeyboard and read by the touch listener on the keyboard
   * check view.
   */
  private boolean keyboardVisible = false;

  /**
   * Lot count shown when typed or stepped text does not parse or is not positive.
   */
  private int fallbackQuantity = 1;

  /**
   * priceTypeSelector and timeInForceSelector refer to each other, so both must be assigned before
   * either value is set.
   */
  private TextBinder.Binding<OrderForm.DayTradingFlag> sideSelector;
  private TextBinder.Binding<OrderForm.OrderStrategy> strategySelector;
  private TextBinder.Binding<OrderForm.TimeInForce> timeInForceSelector;
  private TextBinder.Binding<OrderForm.OrderType> priceTypeSelector;

  /**
   * The enable flags only shape the UI: a false flag hides a group or disables a selector row, and
   * isPriceEditEnabled also gates the price group toggling inside priceTypeSelector.
   */
  public OrderConfirmDialog(String title, OrderForm order, boolean isDayTradingEnabled, boolean isPriceTypeEnabled, boolean isTimeInForceEnabled, boolean isStrategyEnabled, boolean isPriceEditEnabled, boolean isQuantityEditEnabled) {
    this.order = order;


    // Built on the activity that is current at construction time, and every view below is created
    // from that same activity.
    dialog = new TouchDismissDialog<>(BaseApplication.getInstance().getCurrentActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
    // ADJUST_RESIZE makes the window shrink when the soft keyboard opens, which is the height
    // change watchKeyboard measures.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION);

    View panel = new FrameLayout(BaseApplication.getInstance().getCurrentActivity());
    // Inflating with a root attaches the layout to panel and returns panel, so contentLayout and
    // panel are the same view.
    final View contentLayout = LayoutInflater.from(BaseApplication.getInstance().getCurrentActivity()).inflate(R.layout.popup_futures_order_confirm_ex, (ViewGroup) panel);

    TextView titleTv = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_title_tv);
    titleTv.setText(title);
    watchKeyboard(panel);

    // Consumes ACTION_DOWN only while the keyboard is open, closing it; because hideKeyboard
    // clears focus, this also commits the value being typed. Other touches pass through.
    contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_check_keyboard).setOnTouchListener((v, event) -> {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        if (keyboardVisible) {
          hideKeyboard();
          return true;
        } else
          return false;
      } else {
        return false;
      }
    });

    contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_back_mlimg).setOnClickListener(view -> dismissDialog());

    int color;
    // The side picks the colour for both the side label and the symbol code; any side other than
    // BUY or SELL falls back to white.
    OrderForm.OrderSide side = order.getSide();
    switch (side) {
      case BUY:
        color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.sys_buy, null);
        break;
      case SELL:
        color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.sys_sell, null);
        break;
      default:
        color = Color.WHITE;
    }
    TextView buySellTv = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_buy_sell_tv);
    buySellTv.setText(String.format("(%s)", side.getDisplayName()));
    buySellTv.setTextColor(color);

    TextView symbolTv = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_account_tv);
    symbolTv.setText(order.getAccount());

    symbolNameView = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_symbol_name_tv);
    String name = order.getSymbol().getName();
    // An empty or null name leaves the name view with its layout text.
    if (!TextUtils.isEmpty(name))
      symbolNameView.setText(String.format(Locale.ENGLISH, "[%s]", name));

    TextView symbolCodeView = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_symbol_code_tv);
    symbolCodeView.setText(String.format(Locale.ENGLISH, "%s %s", order.getSymbol().getCode(), order.getSymbol().getSuffix()));
    symbolCodeView.setTextColor(color);

    orderPriceView = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_price_tv);
    orderPriceEdit = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_price_ed);
    orderPriceDisplayView = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_price_display_tv);
    orderPriceGroup = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_price_group);

    styleInputBox(orderPriceEdit);

    // INVISIBLE keeps the group's space in the layout, unlike GONE.
    if (!isPriceEditEnabled)
      orderPriceGroup.setVisibility(View.INVISIBLE);
    // Steps from the last accepted price, not from the edit box. requestDepth writes the adjusted
    // price through the append callback; if it throws, the unchanged price is validated again, and
    // if it writes nothing, the empty string makes setOrderPrice do nothing.
    contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_price_add_img).setOnClickListener(view -> {
      String price = orderPriceView.getText().toString();
      if (!TextUtils.isEmpty(price)) {
        try {
          StringBuffer strBuf = new StringBuffer();
          order.getSymbol().requestDepth(SymbolQuote.AdjustMode.ADD, price, strBuf::append);
          price = strBuf.toString();
        } catch (Exception ignore) {
        }
        setOrderPrice(price, false);
      }
    });
    // Same flow as the add button, with SUBTRACT.
    contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_price_less_img).setOnClickListener(view -> {
      String price = orderPriceView.getText().toString();
      if (!TextUtils.isEmpty(price)) {
        try {
          StringBuffer strBuf = new StringBuffer();
          order.getSymbol().requestDepth(SymbolQuote.AdjustMode.SUBTRACT, price, strBuf::append);
          price = strBuf.toString();
        } catch (Exception ignore) {
        }
        setOrderPrice(price, false);
      }
    });
    // Gaining focus hides the accepted price so the edit box shows. Losing focus commits the typed
    // text with error messages on, clears the box and shows the text view again. The visibility
    // check makes the commit run once per focus gain, and an empty box keeps the previous price
    // because setOrderPrice ignores empty input.
    orderPriceEdit.setOnFocusChangeListener((view, focused) -> {
      if (focused) {
        orderPriceView.setVisibility(View.INVISIBLE);
      } else {
        if (orderPriceView.getVisibility() != View.VISIBLE) {
          String price = orderPriceEdit.getText().toString();
          orderPriceEdit.setText("");
          setOrderPrice(price, true);
          orderPriceView.setVisibility(View.VISIBLE);
        }
      }
    });
    // Seeds the price before the type selector is set, so for market types
    // priceTypeSelector.setValue later replaces the display text with the type name.
    setOrderPrice(order.getPrice(), false);

    orderQuantityView = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_quantity_tv);
    orderQuantityEdit = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_quantity_ed);
    orderQuantityDisplayView = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_quantity_display_tv);
    orderQuantityGroup = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_quantity_group);

    styleInputBox(orderQuantityEdit);

    if (!isQuantityEditEnabled)
      orderQuantityGroup.setVisibility(View.INVISIBLE);
    // Steps the last accepted lot count by one, and setOrderQuantity then clamps it without a
    // message. For example, 1 minus one gives 0, which is not positive, so fallbackQuantity 1 is
    // shown; the limit plus one is shown as the limit. Text that does not parse is passed on
    // unchanged and becomes fallbackQuantity.
    contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_quantity_add_img).setOnClickListener(view -> {
      String quantity = orderQuantityView.getText().toString();
      if (!TextUtils.isEmpty(quantity)) {
        try {
          long lots = Long.parseLong(quantity);
          quantity = String.valueOf(lots + 1L);
        } catch (NumberFormatException e) {
        }
        setOrderQuantity(quantity, false);
      }
    });
    contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_quantity_less_img).setOnClickListener(view -> {
      String quantity = orderQuantityView.getText().toString();
      if (!TextUtils.isEmpty(quantity)) {
        try {
          long lots = Long.parseLong(quantity);
          quantity = String.valueOf(lots - 1L);
        } catch (NumberFormatException e) {
        }
        setOrderQuantity(quantity, false);
      }
    });
    // Same commit-on-blur pattern as the price edit box, with out-of-range values reported.
    orderQuantityEdit.setOnFocusChangeListener((view, focused) -> {
      if (focused) {
        orderQuantityView.setVisibility(View.INVISIBLE);
      } else {
        if (orderQuantityView.getVisibility() != View.VISIBLE) {
          String quantity = orderQuantityEdit.getText().toString();
          orderQuantityEdit.setText("");
          setOrderQuantity(quantity, true);
          orderQuantityView.setVisibility(View.VISIBLE);
        }
      }
    });

    // The quantity field is seeded from order.getOrderQuantity(), and submitOrder writes the parsed
    // quantity back through setOrderQuantity, so these two calls must change together.
    setOrderQuantity(String.valueOf(order.getOrderQuantity()), false);

    closeConfirmLayout = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_close_order_confirm_rl);
    closeConfirmLayout.setOnClickListener(v -> {
      closeConfirmLayout.setSelected(!closeConfirmLayout.isSelected());
    });

    TextView cancelTitle = contentLayout.findViewById(R.id.order_futures_cancel_order_btn);
    cancelTitle.setText(BaseApplication.getInstance().getString(R.string.sys_cancel));
    styleButton(cancelTitle);
    // Runs the current activity's back handling first, then dismisses the dialog 200 ms later
    // through the button's message queue; the dismiss listener then reports the toggle.
    cancelTitle.setOnClickListener(view -> {
      BaseApplication.getInstance().getCurrentActivity().onBackPressed();
      cancelTitle.postDelayed(() -> {
        dialog.dismiss();
      }, 200);
    });

    TextView confirmTitle = contentLayout.findViewById(R.id.order_futures_ok_order_btn);
    confirmTitle.setText(BaseApplication.getInstance().getString(R.string.order_confirm));
    styleButton(confirmTitle);
    // submitOrder closes the dialog only once the order is sent. If the quantity does not parse or
    // placing the order fails, the dialog stays open and the error is shown.
    confirmTitle.setOnClickListener(view -> {
      submitOrder();
    });
    // The dialog is shown here, so showDialog only has an effect after a later dismissal.
    dialog.showWithLayout(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT), Gravity.CENTER);

    // Reads dialog.callback when the dismissal happens, so a callback set after construction is
    // still used; with none set, nothing is reported.
    dialog.setOnDismissListener((dialog) -> {
      if (this.dialog.callback != null)
        this.dialog.callback.onValue(closeConfirmLayout.isSelected());
    });

    dayTradingView = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_day_trading_tv);
    dayTradingLayout = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_day_trading_cl);
    // A disabled feature leaves its row disabled and removes its arrow image.
    if (!isDayTradingEnabled) {
      dayTradingLayout.setEnabled(false);
      contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_day_trading_img).setVisibility(View.GONE);
    }

    timeInForceView = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_role_tv);
    timeInForceLayout = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_role_cl);
    if (!isTimeInForceEnabled) {
      timeInForceLayout.setEnabled(false);
      contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_role_img).setVisibility(View.GONE);
    }

    strategyView = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_strategy_tv);
    strategyLayout = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_strategy_cl);
    if (!isStrategyEnabled) {
      strategyLayout.setEnabled(false);
      contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_strategy_img).setVisibility(View.GONE);
    }

    priceTypeView = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_type_tv);
    priceTypeLayout = contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_type_cl);
    // Price type can change only when both price editing and the price type feature are enabled.
    if (!isPriceEditEnabled || !isPriceTypeEnabled) {
      priceTypeLayout.setEnabled(false);
      contentLayout.findViewById(R.id.popup_order_futures_confirm_ex_order_type_img).setVisibility(View.GONE);
    }

    // Each binding lists its choices, formats each one for display, and hides the row's parent
    // view in apply.
    sideSelector = new TextBinder.Binding<OrderForm.DayTradingFlag>() {
      @Override
      protected List<OrderForm.DayTradingFlag> getItems() {
        return Arrays.asList(OrderForm.DayTradingFlag.values());
      }

      @Override
      protected void apply(View parentView, TextView textView) {
        parentView.setVisibility(View.INVISIBLE);
      }

      @Override
      protected String formatItem(OrderForm.DayTradingFlag orderForm) {
        return orderForm.getDisplayName();
      }
    };

    strategySelector = new TextBinder.Binding<OrderForm.OrderStrategy>() {
      @Override
      protected List<OrderForm.OrderStrategy> getItems() {
        return Arrays.asList(OrderForm.OrderStrategy.values());
      }

      @Override
      protected void apply(View parentView, TextView textView) {
        parentView.setVisibility(View.INVISIBLE);
      }

      @Override
      protected String formatItem(OrderForm.OrderStrategy orderForm) {
        return orderForm.getDisplayName();
      }
    };

    // The choices depend on the current price type: LIMIT allows every TimeInForce, and any other
    // type allows only FOK and IOC. It reads priceTypeSelector, which is assigned below, so it
    // must not run before that field is set.
    timeInForceSelector = new TextBinder.Binding<OrderForm.TimeInForce>() {
      @Override
      protected List<OrderForm.TimeInForce> getItems() {
        if (priceTypeSelector.getValue() == OrderForm.OrderType.LIMIT)
          return Arrays.asList(OrderForm.TimeInForce.values());
        else {
          ArrayList<OrderForm.TimeInForce> result = new ArrayList<>();
          result.add(OrderForm.TimeInForce.FOK);
          result.add(OrderForm.TimeInForce.IOC);
          return result;
        }
      }

      @Override
      protected void apply(View parentView, TextView textView) {
        parentView.setVisibility(View.INVISIBLE);
      }

      @Override
      protected String formatItem(OrderForm.TimeInForce orderForm) {
        return orderForm.name();
      }
    };

    priceTypeSelector = new TextBinder.Binding<OrderForm.OrderType>() {
      @Override
      protected List<OrderForm.OrderType> getItems() {
        return Arrays.asList(OrderForm.OrderType.LIMIT, OrderForm.OrderType.MARKET, OrderForm.OrderType.MARKET_PROTECTION);
      }

      @Override
      protected void prepare() {
        super.prepare();
        OrderForm.OrderType i = getValue();
        if (isPriceEditEnabled) {
          if (i != OrderForm.OrderType.MARKET && i != OrderForm.OrderType.MARKET_PROTECTION) {
            if (orderPriceGroup != null) {
              orderPriceGroup.setVisibility(View.VISIBLE);
            }
          } else {
            if (orderPriceGroup != null) {
              orderPriceGroup.setVisibility(View.INVISIBLE);
            }
          }
        }
      }

      @Override
      protected void apply(View parentView, TextView textView) {
        parentView.setVisibility(View.INVISIBLE);
      }

      @Override
      protected String formatItem(OrderForm.OrderType orderForm) {
        return orderForm.getDisplayName();
      }

      @Override
      public void setValue(OrderForm.OrderType item) {
        super.setValue(item);
        if (item == OrderForm.OrderType.MARKET || item == OrderForm.OrderType.MARKET_PROTECTION) {
          if (timeInForceSelector.getValue() != OrderForm.TimeInForce.IOC) {
            timeInForceSelector.setValue(OrderForm.TimeInForce.IOC);
            timeInForceView.setText(OrderForm.TimeInForce.IOC.getLabel());
          }

          if (isPriceEditEnabled) {
            if (orderPriceGroup != null) {
              orderPriceGroup.setVisibility(View.INVISIBLE);
            }
          }
          orderPriceDisplayView.setText(getValue().getDisplayName());
        } else {
          if (timeInForceSelector.getValue() != OrderForm.TimeInForce.ROD) {
            timeInForceSelector.setValue(OrderForm.TimeInForce.ROD);
            timeInForceView.setText(OrderForm.TimeInForce.ROD.getLabel());
          }


          if (isPriceEditEnabled) {
            if (orderPriceGroup != null) {
              orderPriceGroup.setVisibility(View.VISIBLE);
            }
          }
          orderPriceDisplayView.setText(orderPriceView.getText());
        }
      }
    };

    // Order matters here: priceTypeSelector.setValue forces IOC or ROD, and the next line then
    // sets the form's own time in force, which replaces the forced value.
    sideSelector.setValue(order.getDayTrading());
    priceTypeSelector.setValue(order.getOrderType());
    timeInForceSelector.setValue(order.getTimeInForce());
    strategySelector.setValue(order.getStrategy());


    TextBinder.bind(dayTradingLayout, dayTradingView, sideSelector);
    TextBinder.bind(timeInForceLayout, timeInForceView, timeInForceSelector);
    TextBinder.bind(strategyLayout, strategyView, strategySelector);
    TextBinder.bind(priceTypeLayout, priceTypeView, priceTypeSelector);

  }

  /**
   * Gives the button an 8 dp radius on all four corners (eight values, an x and a y radius per
   * corner) and a top-to-bottom gray gradient that reverses while pressed.
   */
  private void styleButton(View view) {
    int radius = (int) CommonUtils.dpToPx(8);

    int color1 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray17, null);
    int color2 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray18, null);

    GradientDrawable normalDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color1, color2});
    normalDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

    GradientDrawable pressedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color2, color1});
    pressedDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

    GradientDrawable disabledDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color2, color1});
    disabledDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

    StateListDrawable drawable = new StateListDrawable();
    // The pressed state is added before the empty state set, because a StateListDrawable uses the
    // first matching entry and the empty set matches every state.
    drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
    drawable.addState(new int[]{}, normalDrawable);
    ViewCompat.setBackground(view, drawable);
  }

  /**
   * Replaces any earlier callback; only the latest one is told about the dismissal.
   */
  public void setResultCallback(TouchDismissDialog.Listener<Boolean> callback) {
    dialog.callback = callback;
  }

  /**
   * Draws a 1 dp solid gray stroke (zero dash width and gap) with a transparent fill and square
   * corners.
   */
  private void styleInputBox(View view) {
    int color1 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray5, null);
    int lineHeight = (int) CommonUtils.dpToPx(1);

    GradientDrawable normalDrawable = new GradientDrawable();
    normalDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
    normalDrawable.setStroke(lineHeight, color1, 0, 0);
    normalDrawable.setColor(Color.TRANSPARENT);
    ViewCompat.setBackground(view, normalDrawable);
  }

  /**
   * Treats any space left between the screen height, less the status bar, and the watched view's
   * height as the keyboard being open; the view shrinks because of SOFT_INPUT_ADJUST_RESIZE.
   */
  private void watchKeyboard(View viewToWatch) {
    viewToWatch.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Compare the screen height (minus status bar) with the watched view's height
        int statusHeight = CommonUtils.getStatusBarHeight(BaseApplication.getInstance());
        Point realSize = new Point();
        Display display = BaseApplication.getInstance().getCurrentActivity().getWindowManager().getDefaultDisplay();
        display.getSize(realSize);
        // For example, a 2000 px screen with a 60 px status bar and a 1200 px panel leaves 740, so
        // the keyboard counts as open; a 1940 px panel leaves 0 and counts as closed.
        int available = realSize.y - statusHeight - viewToWatch.getHeight();
        if (available > 0) {
          if (!keyboardVisible) {
            keyboardVisible = true;
          }
        } else {
          // On the change from open to closed, clearing focus from an edit box fires its focus
          // listener, which commits the typed price or quantity.
          if (keyboardVisible) {
            keyboardVisible = false;
            View focused = dialog.getCurrentFocus();
            if (focused instanceof EditText) {
              focused.clearFocus();
            }
          }
        }
      }
    });
  }

  /**
   * Accepts only text that parses as a positive number and passes the symbol's checkSymbol.
   * Anything else leaves the shown price unchanged and shows an error only when showErr is set.
   * Empty text is ignored with no message.
   */
  private void setOrderPrice(String price, boolean showErr) {

    if (!TextUtils.isEmpty(price)) {
      SymbolQuote.CheckResult cr = SymbolQuote.CheckResult.ERROR;
      try {
        double priceVal = Double.parseDouble(price);
        if (0 < priceVal)
          cr = order.getSymbol().checkSymbol(price);
      } catch (Exception ignore) {
      }

      if (cr != SymbolQuote.CheckResult.ERROR) {
        // Trailing zeros are removed for display: 1500.50 becomes 1500.5, and 100.00 becomes 100
        // because toPlainString avoids the 1E+2 form.
        price = new BigDecimal(price).stripTrailingZeros().toPlainString();
        orderPriceView.setText(price);
        orderPriceDisplayView.setText(price);
      } else if (showErr) {
        Snackbar.make(orderPriceView, R.string.err_order_price, Snackbar.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Clamps the count into 1 to the Futures market type's limit. Above the limit, the limit is
   * shown; zero, negatives and unparseable text show fallbackQuantity. Only showErr decides
   * whether a message appears, and empty text changes nothing.
   */
  private void setOrderQuantity(String quantity, boolean showErr) {
    if (!TextUtils.isEmpty(quantity)) {
      try {
        long q = Long.parseLong(quantity);
        long max = SymbolCache.MarketType.Futures.getLimit();
        if (0 < q && q <= max) {
          orderQuantityView.setText(String.valueOf(q));
        } else if (q > max) {
          orderQuantityView.setText(String.valueOf(max));
          if (showErr) {
            Snackbar.make(orderQuantityView, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
          }
        } else {
          orderQuantityView.setText(String.valueOf(fallbackQuantity));
          if (showErr) {
            Snackbar.make(orderQuantityView, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
          }
        }
      } catch (NumberFormatException e) {
        orderQuantityView.setText(String.valueOf(fallbackQuantity));
        if (showErr) {
          Snackbar.make(orderQuantityView, R.string.touch_price_err_order_quantity, Snackbar.LENGTH_SHORT).show();
        }
      }
      // The display view follows the text view on every non-empty call, including after clamping.
      orderQuantityDisplayView.setText(orderQuantityView.getText());
    }
  }

  /**
   * The selector values and the shown price and quantity are copied into the form before
   * sendNewOrder. If the quantity does not parse, the order is not placed, but the earlier setters
   * have already run.
   */
  private void submitOrder() {
    order.setDayTrading(sideSelector.getValue());
    order.setStrategy(strategySelector.getValue());
    order.setTimeInForce(timeInForceSelector.getValue());
    order.setOrderType(priceTypeSelector.getValue());
    // Uses the last accepted price, so text still in the edit box that has not lost focus is not
    // included.
    order.setPrice(orderPriceView.getText().toString());
    try {
      long quantity = Long.parseLong(orderQuantityView.getText().toString());
      order.setOrderQuantity(quantity);

      ((MasterApplication) BaseApplication.getInstance()).getDataStore().sendNewOrder(order);
      dismissDialog();
    } catch (Exception e) {
      e.printStackTrace();
      String msg = e.getLocalizedMessage();
      // The message is the exception's localized message or, if that is null, its toString.
      Snackbar.make(orderPriceView, msg != null ? msg : e.toString(), Snackbar.LENGTH_LONG).show();
    }
  }

  /**
   * Reopens the dialog after a dismissal and does nothing while it is showing.
   */
  public void showDialog() {
    if (dialog != null) {
      if (!dialog.isShowing())
        dialog.show();
    }
  }

  /**
   * Dismisses only while showing, so repeated calls do nothing.
   */
  public void dismissDialog() {
    if (dialog != null) {
      if (dialog.isShowing())
        dialog.dismiss();
    }
  }

  /**
   * Clearing focus first makes an edit box commit its value through its focus listener before the
   * keyboard is hidden. With no focused view, nothing happens.
   */
  public void hideKeyboard() {
    View focused = dialog.getCurrentFocus();
    if (focused != null) {
      if (focused instanceof EditText) {
        focused.clearFocus();
      }
      InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(focused.getWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  public boolean isDialogShowing() {
    if (dialog != null) {
      if (dialog.isShowing()) {
        return true;
      }
    }
    return false;
  }
}
