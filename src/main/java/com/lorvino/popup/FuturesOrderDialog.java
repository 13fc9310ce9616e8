/*
 * Confirmation popup for a futures order. The constructor fills the layout from the OrderForm and
 * wires two buttons: one only closes, the other sends the order through the application's data
 * store and closes. Showing registers this object on the quote manager's event bus and requests
 * symbol info for the order's code. Matching updates then replace the bracketed symbol name, and
 * dismissing unregisters the subscriber.
 */
package com.lorvino.popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.order.OrderForm;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import app.core.MasterApplication;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FuturesOrderDialog
{
	private TouchDismissDialog dialog;
	private Activity activity;
	private OrderForm order;
	private TextView symbolNameTv;

	public FuturesOrderDialog(Activity activity, OrderForm order)
	{
		this.activity = activity;
		this.order = order;
		dialog = new TouchDismissDialog(this.activity, R.style.MLDialogDesignedStyle);
		dialog.setCancelable(false);
		FrameLayout rView = new FrameLayout(this.activity);
		View view = LayoutInflater.from(this.activity).inflate(R.layout.popup_futures_order, rView);


		TextView strategy = view.findViewById(R.id.order_futures_order_strategy_tv);
		strategy.setText(order.getStrategy().getDisplayName());

		TextView timeInForceTv = view.findViewById(R.id.order_futures_order_role_tv);
		timeInForceTv.setText(order.getTimeInForce().getLabel());

		TextView dayTradingTv = view.findViewById(R.id.order_futures_order_day_trading_tv);
		dayTradingTv.setText(order.getDayTrading().getDisplayName());

		symbolNameTv = view.findViewById(R.id.order_futures_symbol_name_tv);
		String symbol = order.getSymbol().getName();
		// Left as the layout default when empty, until a symbol info update fills it in.
		if (!TextUtils.isEmpty(symbol))
		{
			symbolNameTv.setText(String.format(Locale.ENGLISH, "[%s]", symbol));
		}
		TextView buySellTv = view.findViewById(R.id.order_futures_buy_sell_tv);
		OrderForm.OrderSide side = order.getSide();
		buySellTv.setText(String.format(Locale.ENGLISH, "(%s)", side.getDisplayName()));
		TextView codeTv = view.findViewById(R.id.order_futures_symbol_code_tv);
		codeTv.setText(String.format(Locale.ENGLISH, "%s %s", order.getSymbol().getCode(), order.getSymbol().getSuffix()));
		// Sides other than BUY and SELL keep the layout's default text colors.
		switch (side)
		{
			case BUY:
				buySellTv.setTextColor(Color.parseColor("#f0595a"));
				codeTv.setTextColor(Color.parseColor("#f0595a"));
				break;
			case SELL:
				buySellTv.setTextColor(Color.parseColor("#00a249"));
				codeTv.setTextColor(Color.parseColor("#00a249"));
				break;
		}

		// Only the last 7 characters of the account are shown
		TextView accountTv = view.findViewById(R.id.order_futures_account_tv);
		String account = order.getAccount();

		if (!TextUtils.isEmpty(account))
		{
			// For example, "AB12345678" shows "2345678". Shorter accounts show whole, and an empty
			// or null account is passed to setText unchanged.
			if (account.length() >= 7)
			{
				accountTv.setText(account.substring(account.length() - 7));
			}
			else
			{
				accountTv.setText(account);
			}
		}
		else
		{
			accountTv.setText(account);
		}


		TextView priceTv = view.findViewById(R.id.order_futures_price_tv);
		priceTv.setText(order.getPrice());

		TextView quantityTv = view.findViewById(R.id.order_futures_quantity_tv);
		quantityTv.setText(String.valueOf(order.getOrderQuantity()));

		Button cancelOrderBtn = view.findViewById(R.id.order_futures_cancel_order_btn);
		cancelOrderBtn.setText("\u53d6\u6d88");
		cancelOrderBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dismissing here still runs the dismiss listener, so the event bus subscriber is
				// removed on cancel too.
				dialog.dismiss();
			}
		});

		Button okOrderButton = view.findViewById(R.id.order_futures_ok_order_btn);
		okOrderButton.setText("\u78ba\u8a8d\u4e0b\u55ae");
		// The order is placed before the dialog closes, and the result of sendNewOrder is not
		// checked here.
		okOrderButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MasterApplication) BaseApplication.getInstance()).getDataStore().sendNewOrder(order);
				dialog.dismiss();
			}
		});

		dialog.showWithLayout(rView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT), Gravity.CENTER);
		// Unregistering here balances the register call in show, so updates stop once the popup is
		// gone.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				((MasterApplication) BaseApplication.getInstance()).getEventTracker().getQuoteManager().getEventBus().unregister(FuturesOrderDialog.this);
			}
		});
	}

	public void dismissIfShowing()
	{
		// Safe to call repeatedly; it does nothing when the popup is already hidden.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	public boolean isShowing()
	{
		return dialog != null && dialog.isShowing();
	}

	public void show()
	{
		// The showing check keeps register from running twice for this object, which EventBus
		// rejects with an exception.
		if (dialog != null && !dialog.isShowing())
		{
			dialog.show();
			MasterApplication application = ((MasterApplication) BaseApplication.getInstance());
			application.getEventTracker().getQuoteManager().getEventBus().register(this);
			// The reply arrives as an Event_SymbolInfoUpdate handled by onSymbolInfoUpdate below.
			application.getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, order.getSymbol().getCode());
		}
	}

	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event)
	{
		// Updates for other symbols on the shared bus are ignored; only an id equal to the order's
		// code is used.
		if (order.getSymbol().getCode().equals(event.m_SymbolInfo.id))
		{
			// The name is copied into a local so the posted task uses the value from this event.
			String name = event.m_SymbolInfo.name;
			// Views may only be touched on the UI thread
			symbolNameTv.post(() -> symbolNameTv.setText(String.format(Locale.ENGLISH, "[%s]", name)));
		}
	}
}
