/*
 * Shows a full-screen confirmation dialog for an out-board futures order held in an OrderForm,
 * lets the user adjust price, quantity, order type, day-trading flag and strategy, and then sends
 * the order. The constructor builds and shows the dialog at once, filling the labels from the
 * order. Each editable value is a TextView label with an EditText over it, and a typed value is
 * checked and copied into the label only when the edit loses focus. Price is entered as one
 * decimal when order.getQuantity() is NaN, and otherwise as an integer part plus a numerator over
 * order.getQuantityText(). submitOrder reads the labels and selectors back into the order, sends
 * it through TradingReportManager and dismisses, which passes the dismiss result to any registered
 * callback.
 */
package com.lorvino.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Every field is set in the constructor, except that the label and edit fields of the price mode
 * not in use stay null.
 */
public class FuturesOrderConfirmDialog {

    /**
     * Created in the constructor; its callback field holds the listener that receives the dismiss
     * result.
     */
    private TouchDismissDialog<DismissResult> dialog;
    /**
     * The form shown on open; submitOrder writes the user's choices into it and sends it.
     */
    private OrderForm order;
    /**
     * Editable decimal-price row; it is visible only in decimal mode with price editing on, and
     * otherwise displayPriceGroup is shown in its place.
     */
    private View priceGroup;
    /**
     * priceView holds the committed decimal price, which is what submitOrder sends; priceEdit sits
     * over it and is empty except while the user types.
     */
    private TextView priceView;
    private EditText priceEdit;
    private View displayPriceGroup;
    /**
     * Read-only copy of the price, or the order type's display name for MARKET and STOP_MARKET.
     */
    private TextView displayPriceView;
    private View fractionPriceGroup;
    /**
     * In fraction mode, integerView and numeratorView hold the committed parts, and the two edits
     * sit over them while the user types.
     */
    private EditText numeratorEdit;
    private TextView numeratorView;
    private EditText integerEdit;
    private TextView integerView;
    private TextView symbolNameView;
    private View quantityGroup;
    private View displayQuantityGroup;
    /**
     * quantityView holds the committed quantity, clamped by setQuantity; displayQuantityView
     * mirrors it for the read-only row.
     */
    private TextView quantityView;
    private EditText quantityEdit;
    private TextView displayQuantityView;
    /**
     * Bindings whose current values submitOrder copies into the order; the field named
     * sideSelector carries the day-trading flag.
     */
    private TextBinder.Binding<OrderForm.DayTradingFlag> sideSelector;
    private TextBinder.Binding<OrderForm.OrderStrategy> strategySelector;
    private TextView dayTradingView;
    private TextView strategyView;
    private View dayTradingLayout;
    private View strategyLayout;
    private TextView orderTypeView;
    private View orderTypeLayout;
    private TextBinder.Binding<OrderForm.OrderType> orderTypeSelector;
    /**
     * Shown when a typed or stepped quantity is below 1 or is not a whole number.
     */
    private int defaultQuantity = 1;
    /**
     * Handed to the result callback when the dialog dismisses; show replays it only when it is not
     * NONE.
     */
    private DismissResult dismissResult = DismissResult.NONE;
    /**
     * Written by the layout listener in watchKeyboard and read by the touch handler that hides the
     * keyboard.
     */
    private boolean keyboardVisible = false;

    /**
     * The flags choose what can change: isEditPrice and isEditQuantity pick editable rows over
     * read-only ones, and isDayTrading, isOrderType and isStrategy keep their selector rows
     * enabled. A false selector flag disables its row and hides the row's image. The dialog is
     * shown before the selector rows are wired.
     */
    public FuturesOrderConfirmDialog(OrderForm order, String title, boolean isDayTrading, boolean isOrderType, boolean isStrategy, boolean isEditPrice, boolean isEditQuantity) {
        this.order = order;
        dialog = new TouchDismissDialog<>(BaseApplication.getInstance().getCurrentActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
        // ADJUST_RESIZE shrinks the window while the soft keyboard shows, which is the height
        // change watchKeyboard measures.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        FrameLayout layout = new FrameLayout(BaseApplication.getInstance().getCurrentActivity());
        View contentView = LayoutInflater.from(BaseApplication.getInstance().getCurrentActivity()).inflate(R.layout.popup_out_board_futures_order_confirm, layout);

        ((TextView) contentView.findViewById(R.id.popup_out_board_futures_order_confirm_title_tv)).setText(title);
        // Tracking is attached to the outer frame, whose height changes when the window resizes.
        watchKeyboard(layout);
        // A touch that starts here while the keyboard is up hides the keyboard and clears EditText
        // focus, which commits the typed value, and the touch is consumed. Any other touch passes
        // through.
        contentView.findViewById(R.id.popup_out_board_futures_order_confirm_check_keyboard).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && keyboardVisible) {
                hideKeyboard();
                return true;
            }
            return false;
        });

        contentView.findViewById(R.id.popup_out_board_futures_order_confirm_back_mlimg).setOnClickListener(v -> {
            dismiss();
        });


        final OrderForm.OrderSide side = order.getSide();
        int buyOrSellColor;
        // Buy and sell color the side label and the symbol code; any other side falls back to
        // white.
        switch (side) {
            case BUY:
                buyOrSellColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.sys_buy, null);
                break;
            case SELL:
                buyOrSellColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.sys_sell, null);
                break;
            default:
                buyOrSellColor = Color.WHITE;
        }

        TextView buyOrSellView = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_buy_sell_tv);
        buyOrSellView.setText(String.format("(%s)", side.getDisplayName()));
        buyOrSellView.setTextColor(buyOrSellColor);

        TextView accountView = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_account_tv);
        // The account line shows the out-board id converted from order.getAccount().
        final String custId = order.getAccount();
        String outBoardCustId = BaseApplication.getInstance()
                .getModule(TradingReportManager.class)
                .toOutBoardCustId(custId);
        accountView.setText(outBoardCustId);

        symbolNameView = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_symbol_name_tv);
        String symbolName = order.getSymbol().getName();
        // With no name, the label keeps its layout text.
        if (!TextUtils.isEmpty(symbolName)) {
            symbolNameView.setText(String.format(Locale.ENGLISH,"[%s]",symbolName));
        }

        TextView exchangeView = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_exchange_tv);
        exchangeView.setText(order.getSymbol().getExchange());

        TextView symbolCodeView = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_symbol_code_tv);
        symbolCodeView.setText(String.format(Locale.ENGLISH, "%s %s", order.getSymbol().getCode(), order.getSymbol().getSuffix()));
        symbolCodeView.setTextColor(buyOrSellColor);


        priceGroup = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_price_group);
        displayPriceGroup = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_display_price_group);
        fractionPriceGroup = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_fraction_price_group);
        displayPriceView = (TextView) contentView.findViewById(R.id.popup_out_board_futures_order_confirm_display_price_tv);

        // A NaN order.getQuantity() selects decimal price entry, and any other value selects
        // fraction entry. submitOrder and the order-type selector make the same test, so the views
        // of the mode not in use are not touched.
        if (Double.isNaN(order.getQuantity())) {
            fractionPriceGroup.setVisibility(View.GONE);
            priceView = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_price_tv);
            priceEdit = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_price_ed);
            // Long press is disabled, so the text selection menu does not open on this field.
            priceEdit.setLongClickable(false);
            setEditBackground(priceEdit);

            if (!isEditPrice) {
                priceGroup.setVisibility(View.GONE);
                displayPriceGroup.setVisibility(View.VISIBLE);
            } else {
                priceGroup.setVisibility(View.VISIBLE);
                displayPriceGroup.setVisibility(View.GONE);
            }

            // Steps the committed price upward through requestDepth, which writes the new price
            // through the callback and returns true on success. If it returns false or throws, the
            // old text is kept. setPrice then rechecks and normalizes the result without a
            // snackbar.
            contentView.findViewById(R.id.popup_out_board_futures_order_confirm_price_add_img).setOnClickListener(v -> {
                String priceStr = priceView.getText().toString();
                if (!TextUtils.isEmpty(priceStr)) {
                    try {
                        final StringBuffer newPrice = new StringBuffer();
                        if (order.getSymbol().requestDepth(SymbolQuote.AdjustMode.ADD, priceStr, newPrice::append)) {
                            priceStr = newPrice.toString();
                        }
                    } catch (Exception e) {
                    }
                    setPrice(priceStr, false);
                }
            });

            // Same as the add button, but with SUBTRACT.
            contentView.findViewById(R.id.popup_out_board_futures_order_confirm_price_less_img).setOnClickListener(v -> {
                String priceStr = priceView.getText().toString();
                if (!TextUtils.isEmpty(priceStr)) {
                    try {
                        final StringBuffer newPrice = new StringBuffer();
                        if (order.getSymbol().requestDepth(SymbolQuote.AdjustMode.SUBTRACT, priceStr, newPrice::append)) {
                            priceStr = newPrice.toString();
                        }
                    } catch (Exception e) {
                    }
                    setPrice(priceStr, false);
                }
            });

            // Gaining focus hides the label so the edit shows. On a loss that follows a gain, the
            // typed text is taken and the edit is cleared for the next entry. Non-empty text is
            // checked by setPrice with a snackbar on error, while empty text keeps the old price.
            priceEdit.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    priceView.setVisibility(View.INVISIBLE);
                } else if (priceView.getVisibility() != View.VISIBLE) {
                    String priceStr = priceEdit.getText().toString();
                    priceEdit.setText("");
                    if (!TextUtils.isEmpty(priceStr)) {
                        setPrice(priceStr, true);
                    }
                    priceView.setVisibility(View.VISIBLE);
                }
            });

            // Initial price from the order, checked silently; if it fails the check, the labels
            // keep their layout text.
            setPrice(order.getPrice(), false);
        } else {
            priceGroup.setVisibility(View.GONE);

            if (!isEditPrice) {
                fractionPriceGroup.setVisibility(View.GONE);
                displayPriceGroup.setVisibility(View.VISIBLE);
            } else {
                fractionPriceGroup.setVisibility(View.VISIBLE);
                displayPriceGroup.setVisibility(View.GONE);
            }

            ((TextView) contentView.findViewById(R.id.popup_out_board_futures_order_confirm_denominator_price_tv)).setText(String.format("/%s", order.getQuantityText()));

            numeratorEdit = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_numerator_price_ed);
            numeratorEdit.setLongClickable(false);
            numeratorView = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_numerator_price_tv);
            setPriceBackground(numeratorEdit, contentView.findViewById(R.id.popup_out_board_futures_order_confirm_numerator_price_rl));

            integerEdit = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_integer_price_ed);
            integerEdit.setLongClickable(false);
            integerView = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_integer_price_tv);
            setPriceBackground(integerEdit, contentView.findViewById(R.id.popup_out_board_futures_order_confirm_integer_price_rl));

            // The typed integer part is combined with the committed numerator label, so only the
            // edited part changes. Empty text leaves both parts as they were.
            integerEdit.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    integerView.setVisibility(View.INVISIBLE);
                } else if (integerView.getVisibility() != View.VISIBLE) {
                    String integerStr = integerEdit.getText().toString();
                    String numeratorStr = numeratorView.getText().toString();
                    integerEdit.setText("");
                    if (!TextUtils.isEmpty(integerStr)) {
                        setFractionPrice(integerStr, numeratorStr, order.getQuantityText(), true);
                    }
                    integerView.setVisibility(View.VISIBLE);
                }
            });

            // Mirror of the integer listener: the typed numerator is combined with the committed
            // integer label.
            numeratorEdit.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    numeratorView.setVisibility(View.INVISIBLE);
                } else if (numeratorView.getVisibility() != View.VISIBLE) {
                    String numeratorStr = numeratorEdit.getText().toString();
                    String integerStr = integerView.getText().toString();
                    numeratorEdit.setText("");
                    if (!TextUtils.isEmpty(numeratorStr)) {
                        setFractionPrice(integerStr, numeratorStr, order.getQuantityText(), true);
                    }
                    numeratorView.setVisibility(View.VISIBLE);
                }
            });

            // The initial integer part comes from getPrice and the numerator from getStopPrice,
            // both checked silently.
            setFractionPrice(order.getPrice(), order.getStopPrice(), order.getQuantityText(), false);
        }

        final OrderForm.OrderType orderType = order.getOrderType();
        Group displayStopPriceGroup = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_display_stop_price_group);
        // Stop orders show a read-only stop-price line built from getMarketPrice. When
        // getMarketQuantityValue is not NaN, the line also gets getMarketStopPrice over
        // getMarketQuantity. An empty market price leaves the layout text, and types outside these
        // four keep the group's visibility as laid out.
        if (orderType == OrderForm.OrderType.STOP_MARKET || orderType == OrderForm.OrderType.STOP_LIMIT) {
            displayStopPriceGroup.setVisibility(View.VISIBLE);

            String displayStopPriceStr = order.getMarketPrice();
            if (!TextUtils.isEmpty(displayStopPriceStr)) {
                if (!Double.isNaN(order.getMarketQuantityValue())) {
                    displayStopPriceStr = String.format("%s %s/%s", displayStopPriceStr, order.getMarketStopPrice(), order.getMarketQuantity());
                }
                TextView displayPriceTxv = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_display_stop_price_tv);
                displayPriceTxv.setText(displayStopPriceStr);
            }
        } else if (orderType == OrderForm.OrderType.MARKET || orderType == OrderForm.OrderType.LIMIT) {
            displayStopPriceGroup.setVisibility(View.GONE);
        }

        quantityView = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_quantity_tv);
        quantityEdit = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_quantity_ed);

        quantityGroup = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_quantity_group);
        displayQuantityGroup = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_display_quantity_group);
        displayQuantityView = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_quantity_display_tv);

        quantityEdit.setLongClickable(false);
        setEditBackground(quantityEdit);

        if (!isEditQuantity) {
            quantityGroup.setVisibility(View.GONE);
            displayQuantityGroup.setVisibility(View.VISIBLE);
        } else {
            quantityGroup.setVisibility(View.VISIBLE);
            displayQuantityGroup.setVisibility(View.GONE);
        }

        // Adds one and lets setQuantity clamp the result, so a label already at the limit stays
        // there. A non-numeric label goes to setQuantity, which resets it to defaultQuantity.
        contentView.findViewById(R.id.popup_out_board_futures_order_confirm_quantity_add_img).setOnClickListener(v -> {
            String quantityStr = quantityView.getText().toString();
            if (!TextUtils.isEmpty(quantityStr)) {
                try {
                    long qty = Long.parseLong(quantityStr);
                    setQuantity(String.valueOf(qty + 1), false);
                } catch (NumberFormatException ex) {
                    setQuantity(quantityStr, false);
                }
            }
        });

        // Subtracts one; from 1 this gives 0, which setQuantity replaces with defaultQuantity, so
        // the label stays at 1.
        contentView.findViewById(R.id.popup_out_board_futures_order_confirm_quantity_less_img).setOnClickListener(v -> {
            String quantityStr = quantityView.getText().toString();
            if (!TextUtils.isEmpty(quantityStr)) {
                try {
                    long qty = Long.parseLong(quantityStr);
                    setQuantity(String.valueOf(qty - 1), false);
                } catch (NumberFormatException ex) {
                    setQuantity(quantityStr, false);
                }
            }
        });

        // Unlike the price edits, empty typed text still reaches setQuantity, which ignores it and
        // keeps the old label. Any other text is clamped, with a snackbar on error.
        quantityEdit.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                quantityView.setVisibility(View.INVISIBLE);
            } else if (quantityView.getVisibility() != View.VISIBLE) {
                String quantityStr = quantityEdit.getText().toString();
                quantityEdit.setText("");
                setQuantity(quantityStr, true);
                quantityView.setVisibility(View.VISIBLE);
            }
        });

        // The initial quantity comes from order.getOrderQuantity(). submitOrder writes the quantity
        // back through setOrderQuantity.
        setQuantity(String.valueOf(order.getOrderQuantity()), false);


        TextView cancelButton = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_cancel_btn);
        setButtonBackground(cancelButton);
        // Runs the activity's back handling first, then dismisses the dialog 200 ms later through
        // the button's message queue.
        cancelButton.setOnClickListener(view -> {
            BaseApplication.getInstance().getCurrentActivity().onBackPressed();

            cancelButton.postDelayed(() -> {
                dialog.dismiss();
            }, 200);

        });

        TextView orderButton = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_order_btn);
        setButtonBackground(orderButton);
        // submitOrder dismisses only once the order is sent, after it has read the labels and
        // selectors; dismiss fires the result callback. On a failure the dialog stays open.
        orderButton.setOnClickListener(view -> {
            submitOrder();
        });

        dialog.showWithLayout(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT), Gravity.CENTER);
        // Hands dismissResult to whatever callback is set when the dismissal happens, so
        // setResultCallback can be called after construction.
        dialog.setOnDismissListener(dialogInterface -> {
            if (dialog.callback != null)
                dialog.callback.onValue(dismissResult);
        });

        dayTradingView = (TextView) contentView.findViewById(R.id.popup_out_board_futures_order_confirm_order_day_trading_tv);
        dayTradingLayout = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_order_day_trading_cl);

        // Each of the three selector rows is disabled and loses its image when its flag is false;
        // its binding is still attached below.
        if (!isDayTrading) {
            dayTradingLayout.setEnabled(false);
            View dayTradingImg = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_order_day_trading_img);
            dayTradingImg.setVisibility(View.GONE);
        }

        strategyView = (TextView) contentView.findViewById(R.id.popup_out_board_futures_order_confirm_order_strategy_tv);
        strategyLayout = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_order_strategy_cl);

        if (!isStrategy) {
            strategyLayout.setEnabled(false);
            View strategyImg = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_order_strategy_img);
            strategyImg.setVisibility(View.GONE);
        }

        orderTypeView = (TextView) contentView.findViewById(R.id.popup_out_board_futures_order_confirm_order_type_tv);
        orderTypeLayout = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_order_type_cl);

        if (!isOrderType) {
            orderTypeLayout.setEnabled(false);
            View orderTypeImg = contentView.findViewById(R.id.popup_out_board_futures_order_confirm_order_type_img);
            orderTypeImg.setVisibility(View.GONE);
        }

        // Offers every DayTradingFlag constant by display name; apply hides the view it is given.
        sideSelector = new TextBinder.Binding<OrderForm.DayTradingFlag>() {

            @Override
            protected List<OrderForm.DayTradingFlag> getItems() {
                return Arrays.asList(OrderForm.DayTradingFlag.values());
            }

            @Override
            protected void apply(View view, TextView textView) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.DayTradingFlag item) {
                return item.getDisplayName();
            }
        };

        // Offers every OrderStrategy constant by display name; apply hides the view it is given.
        strategySelector = new TextBinder.Binding<OrderForm.OrderStrategy>() {

            @Override
            protected List<OrderForm.OrderStrategy> getItems() {
                return Arrays.asList(OrderForm.OrderStrategy.values());
            }

            @Override
            protected void apply(View view, TextView textView) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.OrderStrategy item) {
                return item.getDisplayName();
            }
        };

        // Because setValue is overridden, each value set through this binding, including the
        // initial one below, also switches the price rows.
        orderTypeSelector = new TextBinder.Binding<OrderForm.OrderType>() {
            @Override
            protected void apply(View view, TextView textView) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String formatItem(OrderForm.OrderType item) {
                return item.getDisplayName();
            }

            @Override
            public void setValue(OrderForm.OrderType value) {
                super.setValue(value);

                // Market types take no price, so the editable row is hidden whatever isEditPrice
                // says, and the read-only line shows the type's display name in place of a price.
                if (value == OrderForm.OrderType.MARKET || value == OrderForm.OrderType.STOP_MARKET) {
                    if (Double.isNaN(order.getQuantity())) {
                        if (priceGroup != null && displayPriceGroup != null) {
                            priceGroup.setVisibility(View.GONE);
                            displayPriceGroup.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (fractionPriceGroup != null && displayPriceGroup != null) {
                            fractionPriceGroup.setVisibility(View.GONE);
                            displayPriceGroup.setVisibility(View.VISIBLE);
                        }
                    }

                    displayPriceView.setText(getValue().getDisplayName());

                } else if (value == OrderForm.OrderType.LIMIT || value == OrderForm.OrderType.STOP_LIMIT) {
                    if (Double.isNaN(order.getQuantity())) {
                        if (isEditPrice) {
                            if (priceGroup != null && displayPriceGroup != null) {
                                priceGroup.setVisibility(View.VISIBLE);
                                displayPriceGroup.setVisibility(View.GONE);
                            }
                        }

                        setPrice(priceView.getText().toString(), false);
                    } else {
                        if (isEditPrice) {
                            if (fractionPriceGroup != null && displayPriceGroup != null) {
                                fractionPriceGroup.setVisibility(View.VISIBLE);
                                displayPriceGroup.setVisibility(View.GONE);
                            }
                        }

                        setFractionPrice(integerView.getText().toString(), numeratorView.getText().toString(), order.getQuantityText(), false);
                    }
                }
            }

            @Override
            protected List<OrderForm.OrderType> getItems() {

                // Choices stay within the family of the order's initial type: stop types switch
                // only between STOP_LIMIT and STOP_MARKET, plain types between LIMIT and MARKET,
                // and any other type gets all four.
                if (orderType == OrderForm.OrderType.STOP_MARKET || orderType == OrderForm.OrderType.STOP_LIMIT) {
                    return Arrays.asList(OrderForm.OrderType.STOP_LIMIT, OrderForm.OrderType.STOP_MARKET);
                } else if (orderType == OrderForm.OrderType.MARKET || orderType == OrderForm.OrderType.LIMIT) {
                    return Arrays.asList(OrderForm.OrderType.LIMIT, OrderForm.OrderType.MARKET);
                } else{
                    return Arrays.asList(OrderForm.OrderType.LIMIT, OrderForm.OrderType.MARKET, OrderForm.OrderType.STOP_LIMIT, OrderForm.OrderType.STOP_MARKET);
                }
            }
        };

        // Values come from the order before each binding is attached to its row.
        sideSelector.setValue(this.order.getDayTrading());
        orderTypeSelector.setValue(orderType);
        strategySelector.setValue(order.getStrategy());

        TextBinder.bind(dayTradingLayout, dayTradingView, sideSelector);
        TextBinder.bind(strategyLayout, strategyView, strategySelector);
        TextBinder.bind(orderTypeLayout, orderTypeView, orderTypeSelector);
    }


    /**
     * Copies the selector values into the order, then the committed price labels, then the
     * quantity label. The setters before the try stay on the order even if parsing or sending
     * fails. Decimal mode passes "0" and "0" in the positions that fraction mode fills with the
     * numerator and getQuantityText.
     */
    private void submitOrder() {

        order.setDayTrading(sideSelector.getValue());
        order.setStrategy(strategySelector.getValue());
        order.setOrderType(orderTypeSelector.getValue());

        if(Double.isNaN(order.getQuantity())) {
            order.setPriceAndQuantity(priceView.getText().toString(),"0","0");
        } else {
            order.setPriceAndQuantity(integerView.getText().toString(),numeratorView.getText().toString(),order.getQuantityText());
        }

        // A non-numeric quantity label or a failed send keeps the dialog open and shows the error.
        try {
            long quantity = Long.parseLong(quantityView.getText().toString());
            order.setOrderQuantity(quantity);
            BaseApplication.getInstance().getModule(TradingReportManager.class).sendNewOrder(order);
            dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
            String msg = ex.getLocalizedMessage();
            // Shows the exception's localized message, or its toString when that is null, anchored
            // to the quantity label.
            Snackbar.make(quantityView, msg != null ? msg : ex.toString(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Builds an 8 dp rounded vertical gradient whose two grays swap while the view is pressed.
     */
    private void setButtonBackground(View view) {
        int radius = (int) CommonUtils.dpToPx(8);
        int ml_gray17 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray17, null);
        int ml_gray18 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray18, null);

        GradientDrawable defaultDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ml_gray17, ml_gray18});
        defaultDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        GradientDrawable pressedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ml_gray18, ml_gray17});
        pressedDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        GradientDrawable disabledDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ml_gray18, ml_gray17});
        disabledDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        StateListDrawable background = new StateListDrawable();
        // The pressed entry has to come first, because StateListDrawable picks the first entry
        // that matches and the empty state set matches every state.
        background.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        background.addState(new int[]{}, defaultDrawable);
        ViewCompat.setBackground(view, background);
    }

    /**
     * Gives an edit a square, transparent box with a 1 dp ml_gray5 outline; a dash width of 0
     * draws the stroke as a solid line.
     */
    private void setEditBackground(View view) {
        int line = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray5, null);
        int strokeWeight = (int) CommonUtils.dpToPx(1);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        drawable.setStroke(strokeWeight, line, 0, 0);
        drawable.setColor(Color.TRANSPARENT);

        ViewCompat.setBackground(view, drawable);
    }

    /**
     * When enabled, the edit is transparent inside a 0.5 dp outline in the normal price color.
     * When disabled, it is filled with disabledInner and outlined in disabledOuter. The wrapper is
     * filled and outlined in the same normal price color, and all shapes have 8 dp corners.
     */
    private void setPriceBackground(View editView, View wrapperView) {
        int disabledInner = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_bg, null);
        int enabledInner = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int disabledOuter = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_disabled_price_stroke, null);

        int outerR = (int) CommonUtils.dpToPx(8);
        int lineW = (int) CommonUtils.dpToPx(0.5F);

        Drawable defaultPriceDrawable = buildDrawable(outerR, Color.TRANSPARENT, lineW, enabledInner);
        Drawable disabledPriceDrawable = buildDrawable(outerR, disabledInner, lineW, disabledOuter);

        ViewCompat.setBackground(editView, buildStateDrawable(defaultPriceDrawable, disabledPriceDrawable));


        int priceWrapper = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);
        int priceWrapperStroke = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_normal_price_bg, null);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{outerR,outerR,outerR, outerR, outerR,outerR,outerR, outerR});
        drawable.setStroke(lineW, priceWrapperStroke, 0, 0);
        drawable.setColor(priceWrapper);
        ViewCompat.setBackground(wrapperView, drawable);
    }

    /**
     * Builds a rounded rectangle with outerR on all four corners, inner as the fill and a solid
     * lineW stroke in lineColor.
     */
    private Drawable buildDrawable(int outerR,int inner, int lineW,int lineColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{outerR,outerR,outerR, outerR, outerR,outerR,outerR, outerR});
        drawable.setStroke(lineW, lineColor, 0, 0);
        drawable.setColor(inner);
        return drawable;
    }

    /**
     * Infers whether the keyboard is visible from the layout's height after each layout pass.
     */
    private void watchKeyboard(final View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int statusBarHeight = CommonUtils.getStatusBarHeight(BaseApplication.getInstance());

                // The layout is shorter than the usable screen height while the soft keyboard is shown.
                Point size = new Point();
                BaseApplication.getInstance().getCurrentActivity().getWindowManager().getDefaultDisplay().getSize(size);
                // With a 2000 px display, an 80 px status bar and a 1920 px layout, the difference
                // is 0 and the keyboard counts as hidden. If the resize shrinks the layout to 1200
                // px, the difference is 720 and the keyboard counts as shown.
                if (size.y - statusBarHeight - view.getHeight() > 0) {
                    if (!keyboardVisible) {
                        keyboardVisible = true;
                    }
                } else {
                    // Only the change from shown to hidden clears focus. Clearing focus from an
                    // EditText runs its focus-loss listener, so a keyboard closed other than
                    // through hideKeyboard still commits the typed value.
                    if (keyboardVisible) {
                        keyboardVisible = false;
                        View curFocus = dialog.getCurrentFocus();
                        if (curFocus instanceof EditText) {
                            curFocus.clearFocus();
                        }
                    }
                }
            }
        });
    }


    /**
     * Has the symbol format the integer, numerator and denominator into one price string, then
     * checks that string. An empty part, an empty formatted result or an exception counts as
     * ERROR. On success both labels and the read-only line update, so "101", "16" and "32" show
     * "101 16/32". On failure the labels keep their values, and a snackbar appears only when
     * isToastErr is true.
     */
    private void setFractionPrice(String integerStr, String numeratorStr, String denominator, boolean isToastErr) {
        SymbolQuote.CheckResult result = SymbolQuote.CheckResult.ERROR;
        try {
            if (!TextUtils.isEmpty(integerStr) && !TextUtils.isEmpty(numeratorStr) && !TextUtils.isEmpty(denominator)) {
                String priceToCheck = order.getSymbol().formatPrice(integerStr, numeratorStr, denominator);
                if (!TextUtils.isEmpty(priceToCheck)) {
                    result = order.getSymbol().checkSymbol(priceToCheck);
                }
            }
        } catch (Exception ex) {
        }

        if (result != SymbolQuote.CheckResult.ERROR) {
            integerView.setText(integerStr);
            numeratorView.setText(numeratorStr);
            displayPriceView.setText(String.format("%s %s/%s", integerStr, numeratorStr, denominator));
        } else if (isToastErr) {
            Snackbar.make(integerView, R.string.err_order_price, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Empty text or an exception from checkSymbol counts as ERROR, and any other result is
     * accepted. An accepted price is normalized through BigDecimal, so "12.500" becomes "12.5" and
     * "100.00" becomes "100" instead of "1E+2", because toPlainString avoids exponent form.
     */
    private void setPrice(String priceStr, boolean isToastErr) {
        SymbolQuote.CheckResult result = SymbolQuote.CheckResult.ERROR;
        try {
            if (!TextUtils.isEmpty(priceStr)) {
                result = order.getSymbol().checkSymbol(priceStr);
            }
        } catch (Exception ex) {
        }

        if (result != SymbolQuote.CheckResult.ERROR) {
            BigDecimal payPriceBigDecimal = new BigDecimal(priceStr);
            String payPriceString = payPriceBigDecimal.stripTrailingZeros().toPlainString();
            priceView.setText(payPriceString);
            displayPriceView.setText(payPriceString);
        } else if (isToastErr) {
            Snackbar.make(priceView, R.string.err_order_price, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Clamps a whole number into the range 1 to the OutBoardFutures limit. Above the limit the
     * label shows the limit, and below 1 or non-numeric text shows defaultQuantity. With a limit
     * of 50, "75" shows "50", and "-3" or "abc" shows "1". Each correction shows a snackbar only
     * when isToastErr is true, and empty text changes nothing, not even the read-only copy.
     */
    private void setQuantity(String quantityStr, boolean isToastErr) {
        if (!TextUtils.isEmpty(quantityStr)) {
            try {
                long qty = Long.parseLong(quantityStr);
                long maxMassQuantity = SymbolCache.MarketType.OutBoardFutures.getLimit();
                if (1 <= qty && qty <= maxMassQuantity) {
                    quantityView.setText(String.valueOf(qty));
                } else if (qty > maxMassQuantity) {
                    quantityView.setText(String.valueOf(maxMassQuantity));
                    if (isToastErr) {
                        Snackbar.make(quantityView, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    quantityView.setText(String.valueOf(defaultQuantity));
                    if (isToastErr) {
                        Snackbar.make(quantityView, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                    }
                }
            } catch (NumberFormatException ex) {
                quantityView.setText(String.valueOf(defaultQuantity));
                if (isToastErr) {
                    Snackbar.make(quantityView, R.string.err_order_quantity, Snackbar.LENGTH_SHORT).show();
                }
            }

            // The read-only copy follows the label for every non-empty input.
            displayQuantityView.setText(quantityView.getText());
        }
    }


    /**
     * The enabled entry comes first and the catch-all empty set last, so a view that is not
     * enabled gets disabledDrawable.
     */
    private StateListDrawable buildStateDrawable(Drawable defaultDrawable, Drawable disabledDrawable) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_enabled}, defaultDrawable);
        drawable.addState(new int[]{}, disabledDrawable);
        return drawable;
    }

    /**
     * Stored on the dialog and read when the dialog dismisses.
     */
    public void setResultCallback(TouchDismissDialog.Listener<DismissResult> callback) {
        dialog.callback = callback;
    }

    public void show() {
        // Replays a result other than NONE to the callback before showing, and shows the dialog
        // only if it is not already showing.
        if (dialog != null && dialog.callback != null && dismissResult != DismissResult.NONE)
            dialog.callback.onValue(dismissResult);
        if (dialog != null && !dialog.isShowing())
            dialog.show();
    }

    public void dismiss() {
        // Dismissing a dialog that is not showing does nothing; a real dismissal fires the result
        // callback.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Clears focus from a focused EditText, which commits its value through the focus-loss
     * listener, then asks the input method to hide the keyboard for that view's window. With no
     * focused view, nothing happens.
     */
    public void hideKeyboard() {
        View view = dialog.getCurrentFocus();
        if (view != null) {
            if (view instanceof EditText) {
                view.clearFocus();
            }
            InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance().getCurrentActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Result handed to the callback; NONE is its only constant.
     */
    public enum DismissResult {
        NONE
    }
}
