/*
 * Builds a popup with a buy button above a sell button for one quote field of a symbol. Each
 * button shows a price stepped away from that field's current value. The constructor only lays out
 * the buttons and wires their clicks. The texts and the stored price strings stay unset until
 * showAtView adds the container and calls refreshSell, which runs refreshBuy and then refresh.
 * Both refresh methods walk the price through requestDepth by the absolute value of position, in
 * opposite directions for buy and sell. A click hands a new OrderForm and the resulting price
 * string to onConfirm, and a true result closes the popup.
 */
package com.lorvino.popup;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.lorvino.common.CommonUtils;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.model.SymbolQuote.AdjustMode;
import com.lorvino.core.model.SymbolQuote.QuoteField;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.OrderForm.OrderSide;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

import java.math.BigDecimal;
import java.util.function.BiPredicate;

public class OrderTradeView extends TipPopup {
    /**
     * One StyleSpan instance is attached to the number range of both button texts.
     */
    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    /**
     * The symbol, and the field of it whose value seeds both prices; showAtView only shows the
     * popup for price-type fields.
     */
    SymbolQuote series;
    QuoteField leg;

    LinearLayout container;
    TextView sellButton, buyButton;
    /**
     * Price strings last written by refreshBuy and refresh. They are null until the first refresh,
     * and the click handlers pass them to onConfirm as its second argument.
     */
    String sellQuantity, buyQuantity;

    /**
     * Signed step count: its sign picks the step direction for each side, and its absolute value
     * is the number of steps tried.
     */
    int position;
    boolean showLightning;
    /**
     * When true, a button label gets a signed step count such as (+2), but only if every requested
     * step succeeded.
     */
    boolean showQuantityDelta;
    /**
     * Receives the order and the price string; returning true dismisses the popup and false leaves
     * it open.
     */
    BiPredicate<OrderForm, String> onConfirm;

    public OrderTradeView(Pair<SymbolQuote, QuoteField> pair,
                          int depth,
                          boolean showLightning,
                          boolean showNumberOfGearShifts,
                          BiPredicate<OrderForm, String> onConfirm) {
        super(-1);
        this.series = pair.first;
        this.leg = pair.second;
        this.position = depth;
        this.showLightning = showLightning;
        this.showQuantityDelta = showNumberOfGearShifts;
        this.onConfirm = onConfirm;

        // Vertical column that addCustomView places in the popup; context here is inherited from
        // TipPopup.
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) CommonUtils.dpToPx(5);
        container.setPadding(padding, padding, padding, padding);

        // buy
        LinearLayout.LayoutParams sellLayout = new LinearLayout.LayoutParams((int) CommonUtils.dpToPx(150),
                (int) CommonUtils.dpToPx(56));
        // The buy button is added first, so it sits at the top of the column; zero padding and no
        // font padding leave the whole 150 by 56 dp box to the centered two-line text.
        buyButton = new TextView(context);
        buyButton.setPadding(0, 0, 0, 0);
        buyButton.setIncludeFontPadding(false);
        buyButton.setTextColor(Color.WHITE);
        buyButton.setGravity(Gravity.CENTER);

        applyBackground(OrderSide.BUY, buyButton);
        // With a listener, a click does nothing until a refresh has set buyQuantity. The form
        // carries only side and symbol, and the price travels as the string argument. With no
        // listener, the click simply closes the popup.
        buyButton.setOnClickListener((view) -> {
            BiPredicate<OrderForm, String> listener = this.onConfirm;
            if (listener != null) {
                if (!TextUtils.isEmpty(this.buyQuantity)) {
                    OrderForm orderForm = new OrderForm();
                    orderForm.setSide(OrderSide.BUY);
                    orderForm.setSymbol(series);

                    // The popup closes only when the listener accepts the order.
                    if (listener.test(orderForm, this.buyQuantity)) {
                        dismiss();
                    }
                }
            } else {
                dismiss();
            }
        });
        container.addView(buyButton, sellLayout);


        LinearLayout.LayoutParams buyLayout = new LinearLayout.LayoutParams((int) CommonUtils.dpToPx(150),
                (int) CommonUtils.dpToPx(56));
        // A 5 dp gap separates the sell button from the buy button above it.
        buyLayout.topMargin = (int) CommonUtils.dpToPx(5);
        // sell
        sellButton = new TextView(context);
        sellButton.setPadding(0, 0, 0, 0);
        sellButton.setIncludeFontPadding(false);
        sellButton.setTextColor(Color.WHITE);
        sellButton.setGravity(Gravity.CENTER);
        applyBackground(OrderSide.SELL, sellButton);
        // Same flow as the buy click, using SELL and sellQuantity.
        sellButton.setOnClickListener((view) -> {
            BiPredicate<OrderForm, String> listener = this.onConfirm;
            if (listener != null) {
                if (!TextUtils.isEmpty(this.sellQuantity)) {
                    OrderForm orderForm = new OrderForm();
                    orderForm.setSide(OrderSide.SELL);
                    orderForm.setSymbol(series);

                    if (listener.test(orderForm, this.sellQuantity)) {
                        dismiss();
                    }
                }
            } else {
                dismiss();
            }
        });
        container.addView(sellButton, buyLayout);
    }


    /**
     * Each button gets its own freshly built LayerDrawable.
     */
    private void applyBackground(OrderSide side, View button) {
        ViewCompat.setBackground(button, createButtonBackground(side));
    }

    /**
     * Computes the buy price by stepping position times from the field's value, then renders the
     * two-line buy label. A positive position steps with ADD, a negative one with SUBTRACT, and
     * zero leaves the value unchanged. Example: position 2 and a value of 10.50 start from 10.5.
     * Two successful steps give depth +2 and the suffix (+2), while a failed second step stops at
     * depth 1 and hides the suffix.
     */
    private void refreshBuy() {
        int quantity = Math.abs(position);
        AdjustMode adjustMode = AdjustMode.NON;
        if (position > 0) {
            adjustMode = AdjustMode.ADD;
        } else if (position < 0) {
            adjustMode = AdjustMode.SUBTRACT;
        }

        // Counts only the steps that actually succeeded, signed by direction.
        int depth = 0;
        // Stays - when the value is not above zero or cannot be parsed.
        String result = "-";
        try {
            BigDecimal bigDecimal = new BigDecimal(series.getValue(leg));
            if (bigDecimal.compareTo(BigDecimal.ZERO) > 0) {
                // stripTrailingZeros plus toPlainString turns 10.500 into 10.5 without switching
                // to exponent notation.
                result = bigDecimal.stripTrailingZeros().toPlainString();
                StringBuffer sb = new StringBuffer();
                sb.append(result);
                for (int i = 0; i < quantity; i++) {
                    // The buffer is cleared each round, so after a success it holds only the price
                    // appended by the requestDepth callback. That price then seeds the next step.
                    sb.delete(0, sb.length());


                    if (series.requestDepth(adjustMode, result, sb::append)) {
                        result = sb.toString();

                        if (adjustMode == AdjustMode.SUBTRACT) {
                            depth -= 1;
                        } else if (adjustMode == AdjustMode.ADD) {
                            depth += 1;
                        }

                    } else {
                        // A refused step ends the walk, keeping the last price reached.
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // keep the price and steps reached so far
        }

        // The price the walk ended on, or -, is what a buy click will send.
        this.buyQuantity = result;

        // Reset to 15 dp on every refresh, since the lightning branch below shrinks the base size
        // to 10 dp.
        buyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(15));
        SpannableStringBuilder buyString = new SpannableStringBuilder();
        buyString.append(BaseApplication.getInstance().getString(R.string.order_buy)).append(" ");
        buyString.append(leg.getLabel());

        // The suffix appears only when all steps succeeded, because depth falls short of the
        // position's magnitude after an early stop.
        if (this.showQuantityDelta && depth != 0 && quantity == Math.abs(depth)) {
            buyString.append(" ").append("(");

            if (depth > 0) {
                buyString.append("+");
            }
            buyString.append(String.valueOf(depth));
            buyString.append(")");
        }

        // The 15 dp span covers only the label; the line break appended next falls outside it and
        // uses the base size.
        buyString.setSpan(new AbsoluteSizeSpan((int) CommonUtils.dpToPx(15)), 0, buyString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        buyString.append("\n");

        int start = buyString.length();
        if (this.showLightning) {
            // With the icon shown, one space carries a 13 by 20 dp ImageSpan and the button's base
            // size drops to 10 dp. A second space, sized 20 dp, sits between the icon and the
            // price.
            Drawable drawable = ContextCompat.getDrawable(this.context, R.drawable.ic_lightning_order_tip_13_20);
            if (drawable != null) {
                drawable.setBounds(0, 0, (int) CommonUtils.dpToPx(13), (int) CommonUtils.dpToPx(20));
                buyString.append(" ");
                buyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(10));
                buyString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start, buyString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                start = buyString.length();
                buyString.append(" ");
                buyString.setSpan(new AbsoluteSizeSpan((int) CommonUtils.dpToPx(20)), start, buyString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
        }

        // The price goes on the second line, bold at 20 dp.
        int numberStart = buyString.length();
        buyString.append(result);
        buyString.setSpan(this.boldSpan, numberStart, buyString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        buyString.setSpan(new AbsoluteSizeSpan((int) CommonUtils.dpToPx(20)), numberStart, buyString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        buyButton.setText(buyString);
    }

    /**
     * Renders both buttons, buy first and then sell.
     */
    private void refreshSell() {
        refreshBuy();
        refresh();
    }

    /**
     * Sell counterpart of refreshBuy with the directions swapped: a positive position steps with
     * SUBTRACT and a negative one with ADD. Example: position 2 from 10.5 with two successful
     * steps gives depth -2 and the suffix (-2).
     */
    private void refresh() {
        int quantity = Math.abs(position);
        AdjustMode adjustMode = AdjustMode.NON;
        if (position > 0) {
            adjustMode = AdjustMode.SUBTRACT;
        } else if (position < 0) {
            adjustMode = AdjustMode.ADD;
        }

        int depth = 0;
        String result = "-";
        try {
            BigDecimal bigDecimal = new BigDecimal(series.getValue(leg));
            if (bigDecimal.compareTo(BigDecimal.ZERO) > 0) {
                result = bigDecimal.stripTrailingZeros().toPlainString();
                StringBuffer sb = new StringBuffer();
                sb.append(result);
                for (int i = 0; i < quantity; i++) {
                    sb.delete(0, sb.length());


                    // Same stepping loop as in refreshBuy; a refusal or an exception keeps the
                    // last price reached.
                    if (series.requestDepth(adjustMode, result, sb::append)) {
                        result = sb.toString();

                        if (adjustMode == AdjustMode.SUBTRACT) {
                            depth -= 1;
                        } else if (adjustMode == AdjustMode.ADD) {
                            depth += 1;
                        }

                    } else {
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // keep the price and steps reached so far
        }

        // Stored for the sell click.
        this.sellQuantity = result;

        sellButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(15));
        SpannableStringBuilder sellString = new SpannableStringBuilder();
        sellString.append(BaseApplication.getInstance().getString(R.string.order_sell)).append(" ");
        sellString.append(leg.getLabel());
        if (this.showQuantityDelta && depth != 0 && quantity == Math.abs(depth)) {
            sellString.append(" ").append("(");
            if (depth > 0) {
                sellString.append("+");
            }


            sellString.append(String.valueOf(depth));
            sellString.append(")");
        }
        sellString.setSpan(new AbsoluteSizeSpan((int) CommonUtils.dpToPx(15)), 0, sellString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sellString.append("\n");

        int start = sellString.length();
        if (this.showLightning) {
            Drawable drawable = ContextCompat.getDrawable(this.context, R.drawable.ic_lightning_order_tip_13_20);
            if (drawable != null) {
                drawable.setBounds(0, 0, (int) CommonUtils.dpToPx(13), (int) CommonUtils.dpToPx(20));

                sellString.append(" ");
                sellButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(10));
                sellString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start, sellString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                start = sellString.length();
                sellString.append(" ");
                sellString.setSpan(new AbsoluteSizeSpan((int) CommonUtils.dpToPx(20)), start, sellString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            }
        }


        int numberStart = sellString.length();
        sellString.append(result);
        sellString.setSpan(this.boldSpan, numberStart, sellString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sellString.setSpan(new AbsoluteSizeSpan((int) CommonUtils.dpToPx(20)), numberStart, sellString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sellButton.setText(sellString);
    }

    /**
     * Builds a two-layer background with 3 dp corners, BUY taking the red colors and any other
     * side the green ones. Layer 1 is inset 2 dp from the bottom, so layer 0 shows only as a 2 dp
     * strip along the lower edge.
     */
    private Drawable createButtonBackground(OrderSide side) {
        Drawable[] drawables = new Drawable[2];

        int bgColor, frameColor;

        if (side == OrderSide.BUY) {
            bgColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red5, null);
            frameColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red5, null);
        } else {
            bgColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green2, null);
            frameColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green2, null);
        }

        int cornor = (int) CommonUtils.dpToPx(3);
        GradientDrawable frame = new GradientDrawable();
        // The eight values give the x and y radius of each of the four corners.
        frame.setCornerRadii(new float[]{cornor, cornor, cornor, cornor, cornor, cornor, cornor, cornor});
        // The stroke has zero width, so no frame line is drawn.
        frame.setStroke(0, frameColor, 0, 0);
        frame.setColor(bgColor);
        drawables[0] = frame;


        if (side == OrderSide.BUY) {
            bgColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red4, null);
            frameColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red4, null);
        } else {
            bgColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green4, null);
            frameColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green4, null);
        }

        cornor = (int) CommonUtils.dpToPx(3);
        GradientDrawable shadow = new GradientDrawable();
        shadow.setCornerRadii(new float[]{cornor, cornor, cornor, cornor, cornor, cornor, cornor, cornor});
        shadow.setStroke(0, frameColor, 0, 0);
        shadow.setColor(bgColor);
        drawables[1] = shadow;

        int offset = (int) CommonUtils.dpToPx(2);
        LayerDrawable background = new LayerDrawable(drawables);
        background.setLayerInset(1, 0, 0, 0, offset);

        return background;
    }

    /**
     * Shows the popup over the anchor only for the listed price fields and returns true; any other
     * field returns false and nothing is added. Example at one pixel per dp: an anchor at y 100
     * with height 60 gives a touch rect from 110 to 145, trimming 10 dp at the top and 15 dp at
     * the bottom.
     */
    public boolean showAtView(View anchor) {
        boolean returnValue = true;
        switch (this.leg) {
            case DEAL_PRICE:
            case REF_CLOSE:
            case BUY_PRICE1:
            case BUY_PRICE2:
            case BUY_PRICE3:
            case BUY_PRICE4:
            case BUY_PRICE5:
            case SELL_PRICE1:
            case SELL_PRICE2:
            case SELL_PRICE3:
            case SELL_PRICE4:
            case SELL_PRICE5:
            case HIGH_LIMIT:
            case LOW_LIMIT:
            case OPEN_PRICE:
            case PREV_CLOSE: {
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);

                int offsetY = (int) CommonUtils.dpToPx(10);
                int bottomOffset = (int) CommonUtils.dpToPx(5);
                Rect touchViewRect = new Rect(location[0],
                        location[1] + offsetY,
                        location[0] + anchor.getWidth(),
                        location[1] + anchor.getHeight() - offsetY - bottomOffset);
                // The content is added before refreshSell fills the texts; until this point the
                // button labels are empty and both quantities are null.
                this.addCustomView(touchViewRect, this.container);
                refreshSell();

            }
            break;
            default:
                returnValue = false;
        }
        return returnValue;
    }
}
