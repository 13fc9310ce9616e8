/*
 * Builds and immediately shows a full-screen confirmation dialog for a futures order over the
 * current activity, filling each label from the given OrderForm. Confirm passes the order to the
 * application's data store and dismisses. Cancel sends a back press to the activity and dismisses
 * 200 ms later. Whichever way the dialog closes, the dismiss listener reports the close-order
 * toggle's selected state to any callback set through setDismissCallback; the callback is read at
 * dismiss time, so it can be set after construction.
 */
package com.lorvino.popup;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.lorvino.common.CommonUtils;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.core.order.OrderForm;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import app.core.MasterApplication;

import java.util.Locale;

/**
 * Holds the order being confirmed and the dialog that displays it; the toggle field is kept so the
 * dismiss listener can read its final state.
 */
public class FuturesOrderConfirmDialog2 {

  private OrderForm order;
  private TouchDismissDialog<Boolean> dialog;

  private TextView symbolNameView;
  private RelativeLayout closeOrderCheckbox;

  public FuturesOrderConfirmDialog2(String addTitle, OrderForm order) {
    this.order = order;
    // The dialog is shown from inside this constructor, so the caller does not need to call show()
    // for the first display.
    dialog = new TouchDismissDialog<>(BaseApplication.getInstance().getCurrentActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
    FrameLayout fl = new FrameLayout(BaseApplication.getInstance().getCurrentActivity());
    View av =
        LayoutInflater.from(BaseApplication.getInstance().getCurrentActivity()).inflate(R.layout.popup_futures_order_confirm,fl);
    TextView title = av.findViewById(R.id.popup_order_futures_confirm_title_tv);
    title.setText(addTitle);

    av.findViewById(R.id.popup_order_futures_confirm_back_mlimg).setOnClickListener(v -> dismissDialog());

    // Stays -1 (opaque white as an ARGB int) if the side is neither BUY nor SELL.
    int color = -1;
    OrderForm.OrderSide side = this.order.getSide();
    switch (side) {
      case BUY:
        color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.sys_buy, null);
        break;
      case SELL:
        color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.sys_sell, null);
        break;
    }

    TextView sideTv = av.findViewById(R.id.popup_order_futures_confirm_buy_sell_tv);
    sideTv.setText(String.format("(%s)",side.getDisplayName()));
    sideTv.setTextColor(color);

    TextView accountTv = av.findViewById(R.id.popup_order_futures_confirm_account_tv);
    accountTv.setText(this.order.getAccount());

    symbolNameView = av.findViewById(R.id.popup_order_futures_confirm_symbol_name_tv);
    String symbolName = this.order.getSymbol().getName();
    // An empty or null name leaves the label with whatever text the layout gives it.
    if (!TextUtils.isEmpty(symbolName))
      symbolNameView.setText(String.format(Locale.ENGLISH,"[%s]",symbolName));

    TextView symbolTv = av.findViewById(R.id.popup_order_futures_confirm_symbol_code_tv);
    symbolTv.setText(String.format(Locale.ENGLISH,"%s %s",this.order.getSymbol().getCode(),this.order.getSymbol().getExchange()));
    symbolTv.setTextColor(color);

    TextView orderTypeTv = av.findViewById(R.id.popup_order_futures_confirm_order_type_tv);
    orderTypeTv.setText(String.format("%s  %s",this.order.getTimeInForce().getLabel(),this.order.getStrategy().getDisplayName()));

    TextView orderDayTradingTv = av.findViewById(R.id.popup_order_futures_confirm_order_day_trading_tv);
    orderDayTradingTv.setText(this.order.getDayTrading().getDisplayName());

    TextView priceTv = av.findViewById(R.id.popup_order_futures_confirm_price_tv);
    // Market and market-protection orders show the order type's name instead of a number; any
    // other order type leaves the price label unchanged.
    switch (this.order.getOrderType()) {
      case MARKET_PROTECTION:
      case MARKET:
        priceTv.setText(this.order.getOrderType().getDisplayName());
        break;
      case LIMIT:
        priceTv.setText(String.valueOf(this.order.getPrice()));
        break;
    }

    TextView quantityTv = av.findViewById(R.id.popup_order_futures_confirm_quantity_tv);
    quantityTv.setText(String.valueOf(this.order.getOrderQuantity()));

    closeOrderCheckbox = av.findViewById(R.id.popup_order_futures_confirm_close_order_confirm_rl);
    // Each tap flips the selected state; nothing is sent here, because the value is only read when
    // the dialog is dismissed.
    closeOrderCheckbox.setOnClickListener(v -> {
      closeOrderCheckbox.setSelected(!closeOrderCheckbox.isSelected());
    });

    TextView cancelbtn = av.findViewById(R.id.order_futures_cancel_order_btn);
    cancelbtn.setText(BaseApplication.getInstance().getString(R.string.sys_cancel));
    applyButtonBackground(cancelbtn);
    cancelbtn.setOnClickListener(view -> {
      BaseApplication.getInstance().getCurrentActivity().onBackPressed();
      // The dismiss is posted to the button's message queue 200 ms after the activity has handled
      // the back press.
      cancelbtn.postDelayed(() -> dialog.dismiss(), 200);
    });

    TextView confirmbtn = av.findViewById(R.id.order_futures_ok_order_btn);
    confirmbtn.setText(BaseApplication.getInstance().getString(R.string.order_confirm));
    applyButtonBackground(confirmbtn);
    confirmbtn.setOnClickListener(view -> {
      ((MasterApplication) BaseApplication.getInstance()).getDataStore().sendNewOrder(this.order);
      dismissDialog();
    });

    dialog.showWithLayout(fl, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), Gravity.CENTER);
    // Runs on every dismissal (confirm, cancel or touch), passing true when the close-order toggle
    // is selected.
    dialog.setOnDismissListener(di -> {
      if (dialog.callback != null)
        dialog.callback.onValue(closeOrderCheckbox.isSelected());
    });

  }

  /**
   * Gives a button 8 dp rounded corners with a vertical gray gradient whose direction is reversed
   * while it is pressed.
   */
  private void applyButtonBackground(View v) {
    int radius = (int) CommonUtils.dpToPx(8.0F);
    int dark = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray17, null);
    int light = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray18, null);
    GradientDrawable darkGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] { dark, light });
    darkGradient.setCornerRadii(new float[]{radius,radius,radius,radius,radius,radius,radius,radius});
    GradientDrawable lightGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] { light,dark });
    lightGradient.setCornerRadii(new float[]{radius,radius,radius,radius,radius,radius,radius,radius});
    GradientDrawable select = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] { light,dark });
    select.setCornerRadii(new float[]{radius,radius,radius,radius,radius,radius,radius,radius});
    StateListDrawable sld = new StateListDrawable();
    // The pressed state must be added before the empty state set, because a StateListDrawable uses
    // the first entry that matches and an empty set matches every state.
    sld.addState(new int[] { android.R.attr.state_pressed }, lightGradient);
    sld.addState(new int[] {}, darkGradient);
    ViewCompat.setBackground(v, sld);
  }


  /**
   * Safe to call repeatedly; it only dismisses when a dialog exists and is currently showing.
   */
  public void dismissDialog() {
    if (dialog != null && dialog.isShowing())
      dialog.dismiss();
  }

  public boolean isDialogShowing() {
    return dialog != null && dialog.isShowing();
  }

  /**
   * Takes effect at the next dismissal, since the dismiss listener looks up the callback only when
   * it fires.
   */
  public void setDismissCallback(TouchDismissDialog.Listener<Boolean> callback) {
    dialog.callback = callback;
  }

  /**
   * Only re-shows the dialog if it is not already visible.
   */
  public void show() {
    if (dialog != null && !dialog.isShowing())
      dialog.show();
  }
}
