/*
 * Fills a fixed table with one row per MarketRowType, eleven in all, each showing a label and the
 * matching field from three RiskMarketAnalysisData objects in the low, datum-plane and high
 * columns. The position maps straight to a row type through fromCode, because codes run 0 to 10 in
 * step with positions. Row 0 is the header: its view type hides the row container and its cells
 * bind empty text. Cell text is precomputed through PrecomputedTextCompat futures, and null values
 * are shown as empty strings. The three data objects given at construction are read again on every
 * bind.
 */
package com.lorvino.fragments;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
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
import com.lorvino.pkt.mqtt.response.RiskMarketAnalysisData;

class RiskMarketAnalysisAdapter extends RecyclerView.Adapter<RiskMarketAnalysisAdapter.RowViewHolder> {
    /**
     * Read field by field on every non-header bind, so all three must be non-null for those rows.
     */
    private RiskMarketAnalysisData dataFirst, dataSecond, dataThird;

    RiskMarketAnalysisAdapter(RiskMarketAnalysisData dataFirst, RiskMarketAnalysisData dataSecond, RiskMarketAnalysisData dataThird) {
        this.dataFirst = dataFirst;
        this.dataSecond = dataSecond;
        this.dataThird = dataThird;
    }

    @Override
    public RiskMarketAnalysisAdapter.RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_risk_market_analysis, parent, false);
        RowViewHolder viewHolder = new RowViewHolder(view);
        // Only position 0 gets view type 2, and RecyclerView keeps holders pooled by type, so this
        // hidden holder is never reused for a data row.
        if (viewType == 2) {
            viewHolder.rowContainer.setVisibility(View.GONE);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RowViewHolder viewHolder, int position) {
        // Position equals code; for example, position 3 maps to open_delta, and getItemCount keeps
        // positions within 0 to 10.
        MarketRowType rowType = MarketRowType.fromCode(position);
        CharSequence title = rowType.getLabel();

        // The title layout is computed as a future from the view's own text metrics; setTextFuture
        // applies it before the view measures.
        viewHolder.titleView.setTextFuture(PrecomputedTextCompat.getTextFuture(title, viewHolder.titleView.getTextMetricsParamsCompat(), null));
        AppCompatTextView dataFirstView = viewHolder.lowView;
        AppCompatTextView dataSecondView = viewHolder.datumPlaneView;
        AppCompatTextView dataThirdView = viewHolder.highView;
        String dataFirst, dataSecond, dataThird;
        switch (rowType) {
            case head_line:
                dataFirst = "";
                dataSecond = "";
                dataThird = "";
                break;
            case idx_updn:
                // Adds "%" only to a non-null value that is not RiskManageFragment.EMPTY_DASH, so
                // "1.25" becomes "1.25%", the dash placeholder is left as is, and null stays null
                // until it is turned into "" below.
                dataFirst = this.dataFirst.idx_updn != null && !RiskManageFragment.EMPTY_DASH.equals(this.dataFirst.idx_updn) ? this.dataFirst.idx_updn + "%" : this.dataFirst.idx_updn;
                dataSecond = this.dataSecond.idx_updn != null && !RiskManageFragment.EMPTY_DASH.equals(this.dataSecond.idx_updn) ? this.dataSecond.idx_updn + "%" : this.dataSecond.idx_updn;
                dataThird = this.dataThird.idx_updn != null && !RiskManageFragment.EMPTY_DASH.equals(this.dataThird.idx_updn) ? this.dataThird.idx_updn + "%" : this.dataThird.idx_updn;
                break;
            case idx:
                dataFirst = this.dataFirst.idx;
                dataSecond = this.dataSecond.idx;
                dataThird = this.dataThird.idx;
                break;
            case open_delta:
                dataFirst = this.dataFirst.open_delta;
                dataSecond = this.dataSecond.open_delta;
                dataThird = this.dataThird.open_delta;
                break;
            case delta:
                dataFirst = this.dataFirst.delta;
                dataSecond = this.dataSecond.delta;
                dataThird = this.dataThird.delta;
                break;
            case gamma:
                dataFirst = this.dataFirst.gamma;
                dataSecond = this.dataSecond.gamma;
                dataThird = this.dataThird.gamma;
                break;
            case theta:
                dataFirst = this.dataFirst.theta;
                dataSecond = this.dataSecond.theta;
                dataThird = this.dataThird.theta;
                break;
            case vega:
                dataFirst = this.dataFirst.vega;
                dataSecond = this.dataSecond.vega;
                dataThird = this.dataThird.vega;
                break;
            case clzgain_bybalp:
                dataFirst = this.dataFirst.clzgain_bybalp;
                dataSecond = this.dataSecond.clzgain_bybalp;
                dataThird = this.dataThird.clzgain_bybalp;
                break;
            case clzgain_bymkt:
                dataFirst = this.dataFirst.clzgain_bymkt;
                dataSecond = this.dataSecond.clzgain_bymkt;
                dataThird = this.dataThird.clzgain_bymkt;
                break;
            case sumgain:
                dataFirst = this.dataFirst.sumgain;
                dataSecond = this.dataSecond.sumgain;
                dataThird = this.dataThird.sumgain;
                break;
            default:
                dataFirst = "";
                dataSecond = "";
                dataThird = "";
                break;
        }

        // Replaces nulls with "", so no cell is given null text.
        dataFirst = dataFirst == null ? "" : dataFirst;
        dataSecond = dataSecond == null ? "" : dataSecond;
        dataThird = dataThird == null ? "" : dataThird;

        dataFirstView.setTextFuture(PrecomputedTextCompat.getTextFuture(dataFirst, dataFirstView.getTextMetricsParamsCompat(), null));
        dataSecondView.setTextFuture(PrecomputedTextCompat.getTextFuture(dataSecond, dataSecondView.getTextMetricsParamsCompat(), null));
        dataThirdView.setTextFuture(PrecomputedTextCompat.getTextFuture(dataThird, dataThirdView.getTextMetricsParamsCompat(), null));
    }

    @Override
    public int getItemCount() {
        // One row per enum constant, so adding a constant adds a row and needs a matching switch
        // case.
        return MarketRowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // The values 2 and 4 only matter in that onCreateViewHolder checks for 2.
        if (position == 0)
            return 2;
        else
            return 4;
    }

    enum MarketRowType {
        /**
         * getLabel returns "" for this row before labelRes is looked up, so its resource value is
         * never used.
         */
        head_line(0, Integer.MAX_VALUE),
        idx_updn(1, R.string.risk_market_analysis_idx_updn),
        idx(2, R.string.risk_market_analysis_idx),
        open_delta(3, R.string.risk_market_analysis_open_delta),
        delta(4, R.string.risk_market_analysis_delta),
        gamma(5, R.string.risk_market_analysis_gamma),
        theta(6, R.string.risk_market_analysis_theta),
        vega(7, R.string.risk_market_analysis_vega),
        clzgain_bybalp(8, R.string.risk_market_analysis_clzgain_bybalp),
        clzgain_bymkt(9, R.string.risk_market_analysis_clzgain_bymkt),
        sumgain(10, R.string.risk_market_analysis_sumgain);

        /**
         * code must equal the adapter position that the row occupies.
         */
        int code, labelRes;

        MarketRowType(int code, int labelRes) {
            this.code = code;
            this.labelRes = labelRes;
        }

        /**
         * Linear scan over the constants; a code outside 0 to 10 gives null.
         */
        static MarketRowType fromCode(int code) {
            for (MarketRowType rowType : MarketRowType.values())
                if (rowType.getCode() == code)
                    return rowType;
            return null;
        }

        public CharSequence getLabel() {
            if (this == head_line)
                return "";

            // Read from the application's resources on each call, so it follows the current
            // locale.
            String label = BaseApplication.getInstance().getString(labelRes);

            // the part after the line break is drawn smaller
            if (this == clzgain_bybalp || this == clzgain_bymkt) {
                SpannableString small = new SpannableString(label);
                // Shrinks the text from the line break to the end to 0.75 size; for "A\nB" the
                // span covers "\nB".
                small.setSpan(new RelativeSizeSpan(0.75f), label.indexOf("\n"), label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return small;
            }

            return label;
        }

        public int getCode() {
            return code;
        }
    }

    static class RowViewHolder extends RecyclerView.ViewHolder {
        View rowContainer;
        AppCompatTextView titleView, lowView, datumPlaneView, highView;

        /**
         * Each of the four text views uniformly auto-sizes between 10 dp and 16 dp in 1-pixel
         * steps; the dp bounds are converted to pixels because the unit given is COMPLEX_UNIT_PX.
         */
        RowViewHolder(View view) {
            super(view);
            rowContainer = view.findViewById(R.id.risk_market_analysis_row_cl_container);
            titleView = view.findViewById(R.id.risk_market_analysis_title_tv);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(titleView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleView, (int) CommonUtils.dpToPx(10f), (int) CommonUtils.dpToPx(16f), 1, TypedValue.COMPLEX_UNIT_PX);
            lowView = view.findViewById(R.id.risk_market_analysis_low_tv);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(lowView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lowView, (int) CommonUtils.dpToPx(10f), (int) CommonUtils.dpToPx(16f), 1, TypedValue.COMPLEX_UNIT_PX);
            datumPlaneView = view.findViewById(R.id.risk_market_analysis_datum_plane_tv);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(datumPlaneView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(datumPlaneView, (int) CommonUtils.dpToPx(10f), (int) CommonUtils.dpToPx(16f), 1, TypedValue.COMPLEX_UNIT_PX);
            highView = view.findViewById(R.id.risk_market_analysis_high_tv);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(highView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(highView, (int) CommonUtils.dpToPx(10f), (int) CommonUtils.dpToPx(16f), 1, TypedValue.COMPLEX_UNIT_PX);
        }
    }
}
