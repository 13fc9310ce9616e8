/*
 * Shows an anchored popup under a quote view that lists up to two open positions, each with its
 * own close button. The constructor positions the popup just below targetView with a progress
 * spinner showing. updatePositions later fills the rows and hides the spinner. The listener stored
 * by setSelectionListener receives a row's InventoryData when its close button is tapped, and null
 * on every dismissal, including the one that follows a close tap. Tapping outside the popup
 * dismisses it.
 */
package com.lorvino.popup;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import com.lorvino.common.CommonUtils;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.InventoryData;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class OpenInterestPopup {

    private Context context;
    private TouchDismissDialog<InventoryData> dialog;
    private ProgressBar progressBar;
    private TextView updateTimeText;
    private TextView row1OpenInterestText;
    private TextView row1ProfitText;
    private TextView row1CloseButton;
    /**
     * The position shown in row 1, read when its close button is tapped. It stays null until
     * updatePositions runs, so earlier taps do nothing.
     */
    private InventoryData row1Position;
    private TextView row2OpenInterestText;
    private TextView row2ProfitText;
    private TextView row2CloseButton;
    private InventoryData row2Position;
    private TextView noDataText;
    private View row1View;
    /**
     * Row 2 is shown and hidden as a whole group, while row 1 uses its single row view.
     */
    private View row2GroupView;

    public OpenInterestPopup(SymbolQuote symbolQuote, View targetView) {
        this.context = targetView.getContext();

        // Create Dialog
        dialog = new TouchDismissDialog<>(BaseApplication.getInstance().getCurrentActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        FrameLayout layout = new FrameLayout(context);
        // A click anywhere on the full-window container dismisses the dialog. The popup's own
        // empty click listener below consumes clicks inside it so they don't reach the container.
        layout.setOnClickListener(v -> dialog.dismiss());

        // Popup view
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_lightning_open_interest, layout, false);
        // Starts invisible and is made visible on a later message-loop pass, once attached, so the
        // parent's LayoutTransition animates its appearance.
        popupView.setVisibility(View.INVISIBLE);
        layout.setLayoutTransition(new LayoutTransition());

        popupView.post(() -> popupView.setVisibility(View.VISIBLE));
        popupView.setOnClickListener(v -> {
            // Do nothing
        });
        progressBar = popupView.findViewById(R.id.popup_lightning_progressBar);
        updateTimeText = popupView.findViewById(R.id.popup_lightning_update_time_tv);
        // Shows the local time until updatePositions replaces it with the data timestamp.
        updateTimeText.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN).format(System.currentTimeMillis()));
        TextViewCompat.setAutoSizeTextTypeWithDefaults(updateTimeText, 1);
        // Uniform auto-size between 12dp and 18dp in 1-unit steps. The last argument 0 is
        // TypedValue.COMPLEX_UNIT_PX, matching the dpToPx conversions.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(updateTimeText, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(18), 1, 0);
        View row1View = popupView.findViewById(R.id.popup_lightning_interest_row1);
        row1OpenInterestText = row1View.findViewById(R.id.popup_lightning_open_interest_tv);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(row1OpenInterestText, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(row1OpenInterestText, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(18), 1, 0);
        row1ProfitText = row1View.findViewById(R.id.popup_lightning_pl_tv);
        row1CloseButton = row1View.findViewById(R.id.popup_lightning_close_position_button_tv);
        row1CloseButton.setOnClickListener(v -> {
            if (row1Position != null) {
                // Disabled so repeated taps in the 200ms before dismissal can't send the same
                // position twice; it is re-enabled once the dismiss has run.
                v.setEnabled(false);
                if (dialog.callback != null) {
                    dialog.callback.onValue(row1Position);
                }
                row1CloseButton.postDelayed(() -> {
                    dialog.dismiss();
                    v.setEnabled(true);
                }, 200L);
            }
        });
        applyCornerBackground(row1CloseButton);

        View row2View = popupView.findViewById(R.id.popup_lightning_interest_row2);
        row2OpenInterestText = row2View.findViewById(R.id.popup_lightning_open_interest_tv);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(row2OpenInterestText, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(row2OpenInterestText, (int) CommonUtils.dpToPx(12), (int) CommonUtils.dpToPx(18), 1, 0);
        row2ProfitText = row2View.findViewById(R.id.popup_lightning_pl_tv);
        row2CloseButton = row2View.findViewById(R.id.popup_lightning_close_position_button_tv);
        row2CloseButton.setOnClickListener(v -> {
            if (row2Position != null) {
                v.setEnabled(false);
                if (dialog.callback != null) {
                    dialog.callback.onValue(row2Position);
                }
                row2CloseButton.postDelayed(() -> {
                    dialog.dismiss();
                    v.setEnabled(true);
                }, 200L);
            }
        });
        applyCornerBackground(row2CloseButton);

        noDataText = popupView.findViewById(R.id.popup_lightning_no_data_tv);
        // Assigned separately because the earlier lookup went into a local of the same name;
        // updatePositions relies on this field.
        this.row1View = popupView.findViewById(R.id.popup_lightning_interest_row1);
        row2GroupView = popupView.findViewById(R.id.popup_lightning_interest_row2_group);

        // The top margin is the anchor's bottom on screen minus the status bar height, mapping
        // screen coordinates into the dialog layout. For example, an anchor bottom at 400px with a
        // 60px status bar gives 340px. The left margin follows the anchor's left edge, while the
        // width stays MATCH_PARENT.
        int statusBarHeight = CommonUtils.getStatusBarHeight(context);
        int[] targetViewLocation = new int[2];
        targetView.getLocationOnScreen(targetViewLocation);
        Rect targetViewRect = new Rect(targetViewLocation[0], targetViewLocation[1], targetViewLocation[0] + targetView.getWidth(), targetViewLocation[1] + targetView.getHeight());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(targetViewRect.left, targetViewRect.bottom - statusBarHeight, 0, 0);
        layout.addView(popupView, params);
        dialog.showWithLayout(layout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), Gravity.TOP);

        // Runs on every dismissal path: an outside tap, a close button, or dismissIfShowing.
        dialog.setOnDismissListener(di -> {
            if (dialog.callback != null) {
                dialog.callback.onValue(null);
            }
        });
    }

    /**
     * 8dp-rounded gradient from gray17 to gray18, reversed while pressed. The pressed entry
     * precedes the catch-all because the first match wins.
     */
    private void applyCornerBackground(View target) {
        int radius = (int) CommonUtils.dpToPx(8);
        int color1 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray17, null);
        int color2 = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray18, null);

        // Fill Color
        GradientDrawable first = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color1, color2});
        first.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        GradientDrawable second = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color2, color1});
        second.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        GradientDrawable third = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color2, color1});
        third.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, second);
        drawable.addState(new int[]{}, first);
        ViewCompat.setBackground(target, drawable);
    }

    public void dismissIfShowing() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isPopupShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Stores both rows at once, so close buttons act on the new data even before the posted view
     * update runs. The view changes are posted through progressBar to the UI thread. The timestamp
     * is parsed as epoch milliseconds; a non-numeric value throws inside the posted runnable.
     */
    public void updatePositions(String timestamp, InventoryData position1, InventoryData position2) {

        this.row1Position = position1;
        this.row2Position = position2;

        progressBar.post(() -> {
            updateTimeText.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.UK).format(Long.parseLong(timestamp)));

            final String orderUnit = BaseApplication.getInstance().getResources().getString(R.string.quote_futures_order_unit);
            // A null position leaves its row as it was, since rows are only ever made visible
            // here.
            if (position1 != null) {
                // Open Interest
                OrderForm.OrderSide orderSide = OrderForm.OrderSide.fromCode(position1.buySell);
                // Stays -1, which is opaque white as a colour int, when the side code maps to
                // neither BUY nor SELL.
                int color = -1;
                switch (orderSide) {
                    case BUY:
                        color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_buy, null);
                        break;
                    case SELL:
                        color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_sell, null);
                        break;
                }
                // The exclusive span covers only the quantity text, so the unit and the side code
                // appended after it keep the default size. For example, quantity "3" is drawn at
                // 20dp, followed by the unit and the side code in parentheses.
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(position1.quantity);
                builder.setSpan(new AbsoluteSizeSpan((int) CommonUtils.dpToPx(20)), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(String.format("%s (%s)", orderUnit, position1.buySell));
                row1OpenInterestText.setText(builder);
                row1OpenInterestText.setTextColor(color);

                // Profit
                row1ProfitText.setText(CommonUtils.formatThousands(position1.profit));

                row1View.setVisibility(View.VISIBLE);
            }

            if (position2 != null) {
                // Open Interest
                OrderForm.OrderSide orderSide = OrderForm.OrderSide.fromCode(position2.buySell);
                int color = -1;
                switch (orderSide) {
                    case BUY:
                        color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_buy, null);
                        break;
                    case SELL:
                        color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_sell, null);
                        break;
                }
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(position2.quantity);
                builder.setSpan(new AbsoluteSizeSpan((int) CommonUtils.dpToPx(20)), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(String.format("%s (%s)", orderUnit, position2.buySell));
                row2OpenInterestText.setText(builder);
                row2OpenInterestText.setTextColor(color);

                // Profit
                row2ProfitText.setText(CommonUtils.formatThousands(position2.profit));

                row2GroupView.setVisibility(View.VISIBLE);
            }

            // The no-data label is shown only when both positions are null; otherwise it is
            // removed from layout.
            if (position1 == null && position2 == null) {
                noDataText.setVisibility(View.VISIBLE);
            } else {
                noDataText.setVisibility(View.GONE);
            }

            // The spinner is hidden after every update, whatever data arrived.
            progressBar.setVisibility(View.GONE);
        });
    }

    public void setSelectionListener(TouchDismissDialog.Listener<InventoryData> selectionListener) {
        dialog.callback = selectionListener;
    }

    /**
     * Unlike dismissIfShowing, this does not check isShowing first.
     */
    public void show() {
        dialog.show();
    }
}
