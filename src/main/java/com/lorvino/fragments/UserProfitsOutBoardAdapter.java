/*
 * Shows a fixed list of account profit figures, one row per UserProfitsRow constant in index
 * order, each with a title from a string resource and the matching string field of
 * OutBoardGetUserProfitsData. onBindViewHolder maps the position to a constant, picks the field in
 * a switch, substitutes a dash text for null or empty values and sets both texts through
 * PrecomputedTextCompat futures, so text layout is prepared off the main thread and applied when
 * the view is measured. getItemViewType gives the last position type 2, and onCreateViewHolder
 * makes that holder's container invisible, leaving a blank trailing row. Each holder sets its
 * title and value views to auto-size uniformly between 10 and 16 dp.
 */
package com.lorvino.fragments;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.PrecomputedTextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvino.common.CommonUtils;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.OutBoardGetUserProfitsData;

class UserProfitsOutBoardAdapter extends RecyclerView.Adapter<UserProfitsOutBoardAdapter.UserProfitsRowHolder> {

    /**
     * Resolved once when the class is initialised and reused for every row with no value.
     */
    private static final String emptyDashText = BaseApplication.getInstance().getResources().getString(R.string.user_profits_out_board_empty_dash);

    /**
     * Dereferenced without a null check for every row except the trailing empty row, so it must be
     * non-null when rows are bound.
     */
    private final OutBoardGetUserProfitsData profits;

    UserProfitsOutBoardAdapter(final OutBoardGetUserProfitsData profits) {
        this.profits = profits;
    }

    @Override
    public void onBindViewHolder(UserProfitsRowHolder holder, int position) {

        // Relies on every position 0 to 19 matching a declared index; a null here would fail on
        // getLabel.
        final UserProfitsRow currentRow = UserProfitsRow.fromIndex(position);
        final CharSequence rowTitle = currentRow.getLabel();

        // A null executor lets PrecomputedTextCompat use its default background executor; the text
        // is measured with the view's own metrics params, so it must be set after the auto-size
        // setup in the holder.
        holder.titleView.setTextFuture( PrecomputedTextCompat.getTextFuture(rowTitle, holder.titleView.getTextMetricsParamsCompat(), null) );

        String rowValue = "";
        final AppCompatTextView valueView = holder.valueView;
        switch (currentRow) {
            case currency: {
                rowValue = profits.currency;
                // The literal "Base" from the data is replaced by a localised label; any other
                // currency value is shown as received.
                if ("Base".equals(rowValue)) {
                    rowValue = BaseApplication.getInstance().getString(R.string.user_profits_out_board_base_currency);
                }

                break;
            }
            case rate:
                rowValue = profits.rate;
                break;
            case maintenceRate:
                rowValue = profits.maintenceRate;
                break;
            case equity:
                rowValue = profits.equity;
                break;
            case amount:
                rowValue = profits.amount;
                break;
            case balance:
                rowValue = profits.balance;
                break;
            case rlzPL:
                rowValue = profits.rlzPL;
                break;
            case realizeCost:
                rowValue = profits.realizeCost;
                break;
            case deposit:
                rowValue = profits.deposit;
                break;
            case withdraw:
                rowValue = profits.withdraw;
                break;
            case yesterdayBalance:
                rowValue = profits.yesterdayBalance;
                break;
            case initialMargin:
                rowValue = profits.initialMargin;
                break;
            case maintainMargin:
                rowValue = profits.maintainMargin;
                break;
            case floatProfit:
                rowValue = profits.floatProfit;
                break;
            case premium:
                rowValue = profits.premium;
                break;
            case unPremium:
                rowValue = profits.unPremium;
                break;
            case bValue:
                rowValue = profits.bValue;
                break;
            case sValue:
                rowValue = profits.sValue;
                break;
            case liquidationValue:
                rowValue = profits.liquidationValue;
                break;
            // Reached only by the empty row, which leaves rowValue empty and so shows the dash in
            // an invisible container.
            default:
                break;
        }

        // For example, a null deposit field shows the dash text instead of a blank cell.
        final CharSequence dispStr = TextUtils.isEmpty(rowValue) ? emptyDashText : rowValue;

        valueView.setTextFuture( PrecomputedTextCompat.getTextFuture(dispStr, valueView.getTextMetricsParamsCompat(), null) );
    }

    @Override
    public UserProfitsRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_user_profits_out_board_row, parent, false);
        final UserProfitsRowHolder holder = new UserProfitsRowHolder(view);

        // INVISIBLE rather than GONE, so the trailing row keeps its height as blank space at the
        // end of the list.
        if (viewType == 2) {
            holder.container.setVisibility(View.INVISIBLE);
        }

        return holder;
    }

    @Override
    public int getItemCount() {
        return UserProfitsRow.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // With 20 constants the last position is 19, the empty row; every other row gets type 4.
        if (position == UserProfitsRow.values().length - 1) {
            return 2;
        } else {
            return 4;
        }
    }

    static class UserProfitsRowHolder extends RecyclerView.ViewHolder {
        View container;
        AppCompatTextView titleView;
        AppCompatTextView valueView;

        UserProfitsRowHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.user_profits_out_board_row_cl_container);
            titleView = itemView.findViewById(R.id.user_profits_out_board_row_title_tv);

            // Auto-size ranges from 10 dp to 16 dp in 1-pixel steps; the dp values are converted
            // to pixels first because the unit given is COMPLEX_UNIT_PX.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(titleView, AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleView, (int) CommonUtils.dpToPx(10), (int) CommonUtils.dpToPx(16), 1, TypedValue.COMPLEX_UNIT_PX);

            valueView = itemView.findViewById(R.id.user_profits_out_board_row_value_tv);

            TextViewCompat.setAutoSizeTextTypeWithDefaults(valueView, AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(valueView, (int) CommonUtils.dpToPx(10), (int) CommonUtils.dpToPx(16), 1, TypedValue.COMPLEX_UNIT_PX);
        }
    }

    /**
     * Declaration order matches the index values 0 to 19, which is also the display order since
     * getItemCount is the number of constants.
     */
    enum UserProfitsRow {
        currency(0, R.string.user_profits_out_board_currency), //幣別
        rate(1, R.string.user_profits_out_board_exchange_rate), //匯率
        maintenceRate(2, R.string.user_profits_out_board_maintenance_rate),
        equity(3, R.string.user_profits_out_board_equity),
        amount(4, R.string.user_profits_out_board_amount),
        balance(5, R.string.user_profits_out_board_balance),
        rlzPL(6, R.string.user_profits_out_board_realized_profit_and_loss),
        realizeCost(7, R.string.user_profits_out_board_realize_cost),
        deposit(8, R.string.user_profits_out_board_deposit),
        withdraw(9, R.string.user_profits_out_board_withdraw),
        yesterdayBalance(10, R.string.user_profits_out_board_yesterday_balance),
        initialMargin(11, R.string.user_profits_out_board_initial_margin),
        maintainMargin(12, R.string.user_profits_out_board_maintenance_margin),
        floatProfit(13, R.string.user_profits_out_board_unrealized_profit_and_loss),
        premium(14, R.string.user_profits_out_board_premium),
        unPremium(15, R.string.user_profits_out_board_prepaid_premium),
        bValue(16, R.string.user_profits_out_board_buyer_value),
        sValue(17, R.string.user_profits_out_board_seller),
        liquidationValue(18, R.string.user_profits_out_board_liquidation_value),
        // trailing blank row, its container is hidden
        empty(19, Integer.MAX_VALUE);

        int index;
        int labelRes;

        UserProfitsRow(int index, int labelRes) {
            this.index = index;
            this.labelRes = labelRes;
        }

        /**
         * Linear scan over all constants; returns null when no constant carries the given index.
         */
        static UserProfitsRow fromIndex(final int index) {
            for (UserProfitsRow row : values()) {
                if (row.getIndex() == index) {
                    return row;
                }
            }

            return null;
        }

        public CharSequence getLabel() {
            // The empty row's label value is never passed to getString; it always gets an empty
            // title.
            return empty == this ? "" : BaseApplication.getInstance().getString(labelRes);
        }

        public int getIndex() {
            return index;
        }
    }
}
