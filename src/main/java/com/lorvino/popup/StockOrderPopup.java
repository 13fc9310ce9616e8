/*
 * Shows a confirmation dialog for a stock order held in an OrderForm, and sends that order through
 * the application's data store only when the confirm button is pressed. The constructor fills
 * every label from the order and lays out the dialog. show() then displays it, subscribes this
 * object to the quote manager's event bus and requests the symbol's info, so onSymbolInfoUpdate
 * can fill in the symbol name when it arrives. Every dismissal unregisters from the bus again
 * through the dismiss listener set in the constructor.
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

import app.core.MasterApplication;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.order.OrderForm;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StockOrderPopup {

    private Activity activity;
    private TouchDismissDialog dialog;
    private TextView symbolNameTv;
    private OrderForm order;

    public StockOrderPopup(Activity activity, OrderForm order) {
        this.activity = activity;
        this.order = order;

        // Not cancelable, so the back key does not close it; the cancel and confirm buttons and
        // dismissIfShowing are the exits this class wires up.
        this.dialog = new TouchDismissDialog<>(this.activity, R.style.MLDialogDesignedStyle);
        this.dialog.setCancelable(false);

        FrameLayout layoutParent = new FrameLayout(this.activity);

        // With a root given, inflate attaches the layout to layoutParent and returns layoutParent
        // itself, so the lookups below search inside that frame.
        View view = LayoutInflater.from(this.activity).inflate(R.layout.popup_stock_order, layoutParent);

        TextView tv_OrderMode = view.findViewById(R.id.order_stock_order_mode_tv);
        tv_OrderMode.setText(order.getMode().getDisplayName());

        TextView tv_OrderKind = view.findViewById(R.id.order_stock_order_kind_tv);
        tv_OrderKind.setText(order.getKind().getDisplayName());

        this.symbolNameTv = view.findViewById(R.id.order_stock_symbol_name_tv);

        // An empty name leaves the layout's own text until onSymbolInfoUpdate supplies one.
        String symbolName = order.getSymbol().getName();
        if (! TextUtils.isEmpty(symbolName)){
            this.symbolNameTv.setText(String.format(Locale.ENGLISH, "[%s]", symbolName));
        }

        TextView buySellTv = view.findViewById(R.id.order_stock_buy_sell_tv);
        OrderForm.OrderSide side = order.getSide();
        buySellTv.setText(String.format(Locale.ENGLISH, "(%s)", side.getDisplayName()));

        TextView symbolCodeTv = view.findViewById(R.id.order_stock_symbol_code_tv);
        symbolCodeTv.setText(String.format(Locale.ENGLISH, "%s", order.getSymbol().getCode()));


        int color;

        // Only BUY and SELL recolor the side label and the code; any other side keeps the layout's
        // colors.
        switch (side) {
            case BUY:
                color = Color.parseColor("#f0595a");
                buySellTv.setTextColor(color);
                symbolCodeTv.setTextColor(color);
                break;
            case SELL:
                color = Color.parseColor("#00a249");
                buySellTv.setTextColor(color);
                symbolCodeTv.setTextColor(color);
                break;
            default:
                break;
        }

        TextView accountTv = view.findViewById(R.id.order_stock_account_tv);

        String account = order.getAccount();

        // Null, empty and short accounts are shown as given; longer ones drop their first four
        // characters, so "12345678" shows as "5678".
        if (TextUtils.isEmpty(account) || account.length() < 4) {
            accountTv.setText(account);
        } else {
            accountTv.setText(account.substring(4));
        }

        TextView priceTitleTv = view.findViewById(R.id.order_stock_price_title_tv);
        TextView priceTv = view.findViewById(R.id.order_stock_price_tv);
        TextView quantityUnitTv = view.findViewById(R.id.order_stock_quantity_unit_tv);

        // Odd-lot orders get the odd-lot unit; fixed-price orders hide the price row and use the
        // round-lot unit; every other mode shows the price with the round-lot unit.
        if (order.getMode() == OrderForm.TradeMode.ODD_LOT) {
            quantityUnitTv.setText(R.string.quote_stock_order_odd_lot_unit);
        } else if (order.getMode() == OrderForm.TradeMode.FIXED_PRICE) {
            priceTitleTv.setVisibility(View.GONE);
            priceTv.setVisibility(View.GONE);
            quantityUnitTv.setText(R.string.quote_stock_order_round_lot_unit);
        } else {
            quantityUnitTv.setText(R.string.quote_stock_order_round_lot_unit);
        }

        priceTv.setText(order.getPrice());

        TextView quantityTv = view.findViewById(R.id.order_stock_quantity_tv);
        quantityTv.setText(String.valueOf(order.getOrderQuantity()));

        Button canceBtn = view.findViewById(R.id.order_stock_cancel_order_btn);
        canceBtn.setText("取消");
        canceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button okBtn = view.findViewById(R.id.order_stock_ok_order_btn);
        okBtn.setText("確認下單");
        // Sends the same OrderForm instance given to the constructor, then closes the dialog,
        // which also triggers the unregister listener.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MasterApplication) BaseApplication.getInstance()).getDataStore().sendNewOrder(order);
                dialog.dismiss();
            }
        });

        this.dialog.showWithLayout(layoutParent, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT), Gravity.CENTER);

        // Runs on every dismissal, whichever button or method caused it, and undoes the register
        // call made in show().
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ((MasterApplication) BaseApplication.getInstance()).getEventTracker()
                        .getQuoteManager().getEventBus().unregister(StockOrderPopup.this);
            }
        });

    }


    /**
     * Does nothing when the dialog is not open.
     */
    public void dismissIfShowing() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return (this.dialog != null && this.dialog.isShowing());
    }


    /**
     * Registration and the symbol info request happen only when this call actually shows the
     * dialog, so calling it again while open does not register twice.
     */
    public void show() {

        if (this.dialog != null && ! this.dialog.isShowing()) {
            this.dialog.show();

            ((MasterApplication) BaseApplication.getInstance()).getEventTracker()
                    .getQuoteManager().getEventBus().register(this);

            ((MasterApplication) BaseApplication.getInstance()).getEventTracker()
                    .getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Stock, order.getSymbol().getCode());
        }
    }


    /**
     * Delivered on the main thread, so the TextView is updated directly; events for other symbol
     * codes are ignored, and the name uses the same bracketed format as the constructor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate evt) {
        if (order.getSymbol().getCode().equals(evt.m_SymbolInfo.id)) {
            this.symbolNameTv.setText(String.format(Locale.ENGLISH, "[%s]", evt.m_SymbolInfo.name));
        }
    }
}
