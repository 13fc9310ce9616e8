/*
 * Displays a fixed table of risk profit-and-loss figures, one row per RiskUnrealizedPlItem
 * constant, each with a title from a string resource and the matching string field of
 * RiskProfitAndLossData. A position is turned into a constant by fromIndex, which matches the
 * declared index, and the switch in onBindViewHolder picks the field. getItemViewType gives
 * position 0 type 2, and onCreateViewHolder hides that holder's container, so the first row is an
 * empty head line. If the data object is null, every row still shows its title but an empty value.
 */
package com.lorvino.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.RiskProfitAndLossData;

class RiskUnrealizedPlAdapter extends RecyclerView.Adapter<RiskUnrealizedPlAdapter.RiskUnrealizedPlHolder> {
    /**
     * May be null; the titles are still bound, but every value stays an empty string.
     */
    private RiskProfitAndLossData profitAndLoss;

    RiskUnrealizedPlAdapter(RiskProfitAndLossData profitAndLoss) {
        this.profitAndLoss = profitAndLoss;
    }

    @Override
    public void onBindViewHolder(RiskUnrealizedPlHolder holder, int position) {
        // The lookup uses the declared index, not the ordinal; a position with no matching
        // constant leaves both title and value empty.
        RiskUnrealizedPlItem riskUnrealizedPlItem = RiskUnrealizedPlItem.fromIndex(position);
        CharSequence title = "";
        if (riskUnrealizedPlItem != null) {
            title = riskUnrealizedPlItem.getLabel();
        }
        String value = "";

        if (profitAndLoss != null && riskUnrealizedPlItem != null) {
            // HEAD_LINE has no field and falls to default, so the head row's value is empty; for
            // example position 2 maps to TOTAMT and shows profitAndLoss.totamt.
            switch (riskUnrealizedPlItem) {
                case TOTAMT_PRE: {
                    value = profitAndLoss.totamt_pre;
                    break;
                }
                case TOTAMT: {
                    value = profitAndLoss.totamt;
                    break;
                }
                case TONETBAL: {
                    value = profitAndLoss.tonetbal;
                    break;
                }
                case TAXAMT: {
                    value = profitAndLoss.taxamt;
                    break;
                }
                case OPTAMT: {
                    value = profitAndLoss.optamt;
                    break;
                }
                case BVALUE: {
                    value = profitAndLoss.bvalue;
                    break;
                }
                case SVALUE: {
                    value = profitAndLoss.svalue;
                    break;
                }
                case TIMEV: {
                    value = profitAndLoss.timev;
                    break;
                }
                case INCOME: {
                    value = profitAndLoss.income;
                    break;
                }
                case UNGAIN_BYMKT: {
                    value = profitAndLoss.ungainBymkt;
                    break;
                }
                case CALL_BALQTY: {
                    value = profitAndLoss.callBalqty;
                    break;
                }
                case PUT_BALQTY: {
                    value = profitAndLoss.putBalqty;
                    break;
                }
                default:
                    value = "";
                    break;
            }
        }

        holder.titleView.setText(title);
        holder.valueView.setText(value);
    }

    @Override
    public RiskUnrealizedPlHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the returned view to the parent itself.
        View case01 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_risk_unrealized_pl, parent, false);
        RiskUnrealizedPlHolder holder = new RiskUnrealizedPlHolder(case01);
        // Only type-2 holders are hidden, and RecyclerView reuses a holder only for the same view
        // type, so a hidden container never reaches a value row.
        if (viewType == 2) {
            holder.container.setVisibility(View.GONE);
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        // One row per constant, 13 in all; their indexes run 0 to 12, so every position resolves
        // to a constant.
        return RiskUnrealizedPlItem.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row, which is HEAD_LINE, gets the hidden layout.
        if (position == 0) {
            return 2;
        } else {
            return 4;
        }
    }

    public static class RiskUnrealizedPlHolder extends RecyclerView.ViewHolder {
        public View container;
        public TextView titleView;
        public TextView valueView;

        public RiskUnrealizedPlHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.risk_unrealized_pl_row_cl_container);
            titleView = itemView.findViewById(R.id.risk_unrealized_pl_title_tv);
            valueView = itemView.findViewById(R.id.risk_unrealized_pl_value_tv);
        }
    }

    private enum RiskUnrealizedPlItem {
        /**
         * The label value is never passed to getString, because getLabel returns an empty string
         * for HEAD_LINE.
         */
        HEAD_LINE(0, Integer.MAX_VALUE),
        TOTAMT_PRE(1, R.string.risk_unrealized_profit_and_loss_totamt_pre), // 昨權益總值
        TOTAMT(2, R.string.risk_unrealized_profit_and_loss_totamt), // 權益總值
        TONETBAL(3, R.string.risk_unrealized_profit_and_loss_tonetbal), // 今結存
        TAXAMT(4, R.string.risk_unrealized_profit_and_loss_taxamt), // 稅收總值
        OPTAMT(5, R.string.risk_unrealized_profit_and_loss_optamt), // 選擇權市值
        BVALUE(6, R.string.risk_unrealized_profit_and_loss_bvalue),
        SVALUE(7, R.string.risk_unrealized_profit_and_loss_svalue),
        TIMEV(8, R.string.risk_unrealized_profit_and_loss_timev),
        INCOME(9, R.string.risk_unrealized_profit_and_loss_income), // 選擇權賣權收入
        UNGAIN_BYMKT(10, R.string.risk_unrealized_profit_and_loss_ungain_by_mkt), // 未實現損益
        CALL_BALQTY(11, R.string.risk_unrealized_profit_and_loss_call_bal_qty), // call選擇權部位
        PUT_BALQTY(12, R.string.risk_unrealized_profit_and_loss_put_bal_qty); // put選擇權部位

        int index;
        int labelRes;

        RiskUnrealizedPlItem(int index, int labelRes) {
            this.index = index;
            this.labelRes = labelRes;
        }

        /**
         * Linear scan over all constants; returns null when no constant carries the given index.
         */
        static RiskUnrealizedPlItem fromIndex(final int index) {
            for (RiskUnrealizedPlItem itemItem : values()) {
                if (itemItem.getIndex() == index) {
                    return itemItem;
                }
            }

            return null;
        }

        public CharSequence getLabel() {
            // Resolves the label through the application's resources each time it is called.
            return HEAD_LINE == this ? "" : BaseApplication.getInstance().getString(labelRes);
        }

        public int getIndex() {
            return index;
        }
    }
}
