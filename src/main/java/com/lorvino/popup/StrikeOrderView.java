/*
 * Builds a popup with a call button above a put button for one symbol. Each button is labelled
 * either with a count from quantityProvider or with a plain title. Both labels are filled in the
 * constructor and can be redrawn later through refresh or onQuantityChanged. When called from
 * another thread, these post their work to the container so it runs on the main thread. A click
 * reports the symbol and option type to onChoose and closes the popup.
 */
package com.lorvino.popup;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.lorvino.common.CommonUtils;
import com.lorvino.core.model.SymbolQuote.OptionType;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;

public class StrikeOrderView extends TipPopup {
    LinearLayout container;
    TextView callButton, putButton;
    /**
     * Receives the symbol and the chosen type; it is skipped when null or when the symbol is
     * empty.
     */
    BiConsumer<String, OptionType> onChoose;
    /**
     * Supplies the count shown on a button; it must return a non-null Integer, because the result
     * is unboxed into an int.
     */
    BiFunction<String, OptionType, Integer> quantityProvider;
    String symbol;

    public StrikeOrderView(String symbol, BiConsumer<String, OptionType> onChoose, BiFunction<String, OptionType, Integer> quantityProvider) {
        super(-1);
        this.quantityProvider = quantityProvider;
        this.onChoose = onChoose;

        this.symbol = symbol;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) CommonUtils.dpToPx(5);
        container.setPadding(padding, padding, padding, padding);


        // The call button is added first, at 140 by 42 dp, so it sits at the top of the column.
        LinearLayout.LayoutParams sellLayout = new LinearLayout.LayoutParams((int) CommonUtils.dpToPx(140),
                (int) CommonUtils.dpToPx(42));

        callButton = new TextView(context);
        callButton.setPadding(0, 0, 0, 0);
        callButton.setIncludeFontPadding(false);
        callButton.setTextColor(Color.WHITE);
        callButton.setGravity(Gravity.CENTER);
        // quantityProvider is called here, during construction, before the popup is shown.
        refreshCall();
        applyBackground(OptionType.CALL, callButton);

        // These labels carry no size spans, so this 15 dp size applies to the whole text.
        callButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(15));
        // The popup closes on every click, whether or not onChoose was called.
        callButton.setOnClickListener((view) -> {

            BiConsumer<String, OptionType> listener = this.onChoose;

            if (listener != null && !TextUtils.isEmpty(this.symbol)) {
                listener.accept(this.symbol, OptionType.CALL);
            }

            dismiss();
        });
        container.addView(callButton, sellLayout);

        LinearLayout.LayoutParams buyLayout = new LinearLayout.LayoutParams((int) CommonUtils.dpToPx(140),
                (int) CommonUtils.dpToPx(42));
        // A 5 dp gap sits below the call button.
        buyLayout.topMargin = (int) CommonUtils.dpToPx(5);

        putButton = new TextView(context);
        putButton.setPadding(0, 0, 0, 0);
        putButton.setIncludeFontPadding(false);
        putButton.setTextColor(Color.WHITE);
        putButton.setGravity(Gravity.CENTER);
        refreshPut();
        applyBackground(OptionType.PUT, putButton);
        putButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(15));
        putButton.setOnClickListener((view) -> {

            BiConsumer<String, OptionType> listener = this.onChoose;

            if (listener != null && !TextUtils.isEmpty(this.symbol)) {
                listener.accept(this.symbol, OptionType.PUT);
            }

            dismiss();
        });
        container.addView(putButton, buyLayout);
    }

    /**
     * A positive count shows the call label, the working-order text and the count in parentheses;
     * for example, 3 ends the label with (3). Zero or a negative count falls back to the title
     * followed by the call label.
     */
    private void refreshCall() {
        int workingOrderQuantity = 0;

        if (this.quantityProvider != null) {
            workingOrderQuantity = this.quantityProvider.apply(this.symbol, OptionType.CALL);
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (workingOrderQuantity > 0) {
            ssb.append(OptionType.CALL.getLabel())
                    .append(" ")
                    .append(BaseApplication.getInstance().getString(R.string.popup_quote_bilateral_strike_price_tip_working_order_quantity))
                    .append(" ")
                    .append("(")
                    .append(String.valueOf(workingOrderQuantity))
                    .append(")");
        } else {
            ssb.append(BaseApplication.getInstance().getString(R.string.quote_lightning_option_title))
                    .append(" ")
                    .append(OptionType.CALL.getLabel());
        }
        callButton.setText(ssb);
    }

    /**
     * Each button gets its own background instance.
     */
    private void applyBackground(OptionType side, View button) {
        ViewCompat.setBackground(button, createButtonBackground(side));
    }

    /**
     * Same as refreshCall, for PUT.
     */
    private void refreshPut() {
        int workingOrderQuantity = 0;

        if (this.quantityProvider != null) {
            workingOrderQuantity = this.quantityProvider.apply(this.symbol, OptionType.PUT);
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (workingOrderQuantity > 0) {
            ssb.append(OptionType.PUT.getLabel())
                    .append(" ")
                    .append(BaseApplication.getInstance().getString(R.string.popup_quote_bilateral_strike_price_tip_working_order_quantity))
                    .append(" ")
                    .append("(")
                    .append(String.valueOf(workingOrderQuantity))
                    .append(")");
        } else {
            ssb.append(BaseApplication.getInstance().getString(R.string.quote_lightning_option_title))
                    .append(" ")
                    .append(OptionType.PUT.getLabel());
        }
        putButton.setText(ssb);
    }


    /**
     * Two layers with 3 dp corners and zero-width strokes: ml_red5 or ml_green2 underneath, and
     * ml_red4 or ml_green4 on top, inset 2 dp from the bottom. This leaves a 2 dp strip of the
     * lower layer visible. CALL uses red; PUT and any other type use green.
     */
    private Drawable createButtonBackground(OptionType side) {
        Drawable[] drawables = new Drawable[2];

        int bgColor, frameColor;

        if (side == OptionType.CALL) {
            bgColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red5, null);
            frameColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red5, null);
        } else {
            bgColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green2, null);
            frameColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green2, null);
        }

        int cornor = (int) CommonUtils.dpToPx(3);
        GradientDrawable frame = new GradientDrawable();
        frame.setCornerRadii(new float[]{cornor, cornor, cornor, cornor, cornor, cornor, cornor, cornor});
        frame.setStroke(0, frameColor, 0, 0);
        frame.setColor(bgColor);
        drawables[0] = frame;


        if (side == OptionType.CALL) {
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
     * Always shows, unlike the trade popup. The touch rect is the anchor's screen bounds with 10
     * dp trimmed from the top and 15 dp from the bottom. For example, an anchor at y 200 with
     * height 50 at one pixel per dp gives 210 to 235.
     */
    public void showAtView(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        int offsetY = (int) CommonUtils.dpToPx(10);
        int bottomOffset = (int) CommonUtils.dpToPx(5);
        Rect touchViewRect = new Rect(location[0],
                location[1] + offsetY,
                location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight() - offsetY - bottomOffset);
        this.addCustomView(touchViewRect, this.container);
    }

    public void refresh() {
        // The views are updated on the main thread; from any other thread the call is posted to
        // the container and rerun there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            container.post(this::refresh);
        } else {
            refreshCall();
            refreshPut();
        }
    }

    /**
     * Redraws only the button of the given type, and only when the symbol matches this popup's
     * non-empty symbol; other symbols, a null symbol and other types are ignored.
     */
    public void onQuantityChanged(String symbol, OptionType optionType) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            container.post(() -> this.onQuantityChanged(symbol, optionType));
        } else {
            if (!TextUtils.isEmpty(this.symbol) && this.symbol.equals(symbol)) {
                if (optionType == OptionType.CALL) {
                    refreshCall();
                } else if (optionType == OptionType.PUT) {
                    refreshPut();
                }
            }
        }
    }
}
